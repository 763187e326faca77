/*
 * Base for a benchmark: subclasses supply calc, which maps an iteration number to a value. The
 * base runs calc in loops and passes each result to a Sink, whose int total can be read
 * afterwards. doTimedBenchmark counts how many calls fit into a fixed duration; doBenchmark times
 * a fixed number of calls and stores the milliseconds in time; startBenchmark chains the two. Each
 * Sink reduces a value to an int, such as a length, size, numeric value or identity hash, and adds
 * it up.
 */
package pdgf.common.util.benchmarker;

import java.util.ArrayList;
import java.util.List;

import pdgf.common.NumberUtils;
import pdgf.common.Timer;

public abstract class Benchmarker<T> {
	
	/**
	 * Set only by doBenchmark and read by getTime.
	 */
	long time;
	public String name;
	public String desc;
	
	/**
	 * A raw-typed default that accepts any object type.
	 */
	private Sink sink = new IdentityHashCodeSink();
	
	
	
	public static interface Sink<T> {
		public void sink(T in);
		public int getSinkValue();
	}
	
	public static class IdentityHashCodeSink implements Sink {
		private int sinkVal = 0;
		@Override
		public void sink(Object t) {
			// identityHashCode(null) is 0, so null results add nothing.
			this.sinkVal += System.identityHashCode(t); 
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class StringSink implements Sink<String> {
		private int sinkVal = 0;
		@Override
		public void sink(String t) {
			sinkVal += t.length(); 
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class NumberSink implements Sink<Number> {
		private int sinkVal = 0;
		@Override
		public void sink(Number t) {
			// intValue truncates fractions, and the sum wraps on overflow.
			sinkVal += t.intValue(); 
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class IntegerSink implements Sink<Integer> {
		private int sinkVal = 0;
		@Override
		public void sink(Integer t) {
			sinkVal += t.intValue(); 
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class LongSink implements Sink<Long> {
		private long sinkVal = 0;
		@Override
		public void sink(Long t) {
			sinkVal += t;
		}
		@Override
		public int getSinkValue() {
			// Keeps only the low 32 bits of the long total.
			return (int)sinkVal;
		}
	}
	public static class ObjArraySink implements Sink<Object[]> {
		private int sinkVal = 0;
		@Override
		public void sink(Object[] t) {
			sinkVal += t.length;
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class IntArraySink implements Sink<int[]> {
		private int sinkVal = 0;
		@Override
		public void sink(int[] t) {
			sinkVal += t.length;
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class LongArraySink implements Sink<long[]> {
		private int sinkVal = 0;
		@Override
		public void sink(long[] t) {
			sinkVal += t.length;
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class CharArraySink implements Sink<char[]> {
		private int sinkVal = 0;
		@Override
		public void sink(char[] t) {
			sinkVal += t.length;
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	public static class ListSink implements Sink<List> {
		private int sinkVal = 0;
		@Override
		public void sink(List t) {
			sinkVal += t.size();
		}
		@Override
		public int getSinkValue() {
			return sinkVal;
		}
	}
	
	
	/**
	 * The two-argument constructor runs first, then the default sink is replaced by s.
	 */
	public Benchmarker(String name, String desc, Sink s){
		this(name,desc);
		this.sink = s;
	}
	
	public Benchmarker(String name, String desc){
		setName(name);
		setDesc(desc);
	}
	
	/**
	 * The warmup percentage argument is ignored.
	 */
	@Deprecated
	public Benchmarker(String name, String desc, double warmupTimePercentage){
		this(name, desc);
	}
	
	/** returns last {@link Benchmarker#doBenchmark(long)} result */
	public long getTime(){
		return time;
	}
	
	/**
	 * Does a timed warmup run and scales the number of iterations reached by the ratio of
	 * desired running time to warmup time, then runs {@link Benchmarker#doBenchmark(long)}
	 * with the adjusted number of iterations.
	 */
	public Benchmarker<T>.BenchmarkerResult startBenchmark(long desiredRunningTime, long warmupTime){
		// Example: running for 1000 ms after a 250 ms warmup that reached 400 iterations gives a
		// ratio of 4, so 1600 iterations run.
		double warmupTimeRatio =  (double) desiredRunningTime / warmupTime;
		// get warmup
		long benchIterations = (long) ((doTimedBenchmark(warmupTime) * warmupTimeRatio));
		// Run adjusted number of Iterations.
		long benchIterationsTime = doBenchmark(benchIterations);
		
		// benchIterationsTime is the value doBenchmark returned, so getTime returns the same value
		// afterwards.
		return new BenchmarkerResult(benchIterationsTime,benchIterations);
	}
	
	public long doBenchmark(long iterations) {
		// This is a millisecond clock, so runs shorter than about 1 ms record 0.
		long start = System.currentTimeMillis();
		for (long i = 0; i < iterations; i++) {
			sink(calc(i));					
		}
		time = System.currentTimeMillis()-start;
		return time;
	}
	public void sink(T calc){
		sink.sink(calc);
	}
	public int getSinkValue(){
		return sink.getSinkValue();
	}
	
	/**
	 * Iteration numbers start at 0, as in doBenchmark, so both phases feed calc the same inputs.
	 * This method leaves time unchanged and writes to the sink field directly.
	 */
	public long doTimedBenchmark(long durationInMs) {
		long iter = 0;
		Timer timer = new Timer(durationInMs, "");
		timer.start();
		// The count includes the call that is in progress when the timer stops.
		while ( timer.isRunning() ) {
			sink.sink(calc(iter++));
		}
		return iter;
	}
	
	
	/**
	 * Replacing the sink drops the previous running total from getSinkValue.
	 */
	public void setSink(Sink<T> sink){
		this.sink = sink;
	}
	public abstract T calc(long val); 
	
	
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName(){
		return name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getDesc(){
		return desc;
	}
	class BenchmarkerResult {
		public long time;
		public long iterations;
		
		
		public BenchmarkerResult(long time, long iterations) {
			this.time = time;
			this.iterations = iterations;
		}


		/**
		 * A zero time makes the rate Infinity, or NaN when iterations is also 0.
		 */
		@Override
		public String toString() {
			// This is iterations divided by the elapsed time in seconds.
			return "Time: " + NumberUtils.formatTime(time) + " Vals: " + iterations + " iter/sec: " + (double) iterations*1000/time;
		}
		
	
		
	}

	/**
	 * The Class argument only fixes E; the returned list is new and empty.
	 */
	public static <E> ArrayList<Benchmarker<E>> createBatch(Class<E> class1) {
		return new ArrayList<Benchmarker<E>>();
	}


}
