package pdgf.common.util.benchmarker;

import java.util.ArrayList;
import java.util.List;

import pdgf.common.NumberUtils;
import pdgf.common.Timer;

/**
 * Base class for micro benchmarks. Subclasses implement {@link #calc(long, Sink)} and pass their results
 * into the given sink so the computation can not be optimized away.
 */
public abstract class Benchmarker2 <T extends Benchmarker2.Sink> {

	/**
	 * Milliseconds taken by the last doBenchmark run; stays 0 until one has run.
	 */
	long time; //the result of the last benchmark
	public String name;
	public String desc;
	private T sink;

	/**
	 * A sink takes each calc result so the JIT cannot drop the computation as dead code;
	 * getSinkValue exposes the running total.
	 */
	public interface Sink {
		public int getSinkValue();
		public Object getLastValue();
	}

	/**
	 * Sinks objects by accumulating their identity hash codes.
	 */
	public static class IdentityHashCodeSink implements Sink {

		protected int sinkVal = 0;
		private Object last;
		@Override
		public Object getLastValue() { return last; }
		/**
		 * Sums use int arithmetic and wrap silently on overflow, which is harmless because only
		 * the value's use matters.
		 */
		public void sink(Object t) { last = t; sinkVal += System.identityHashCode(t); };
		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks strings by accumulating their hash codes.
	 */
	public static class StringSink implements Sink {

		private int sinkVal = 0;
		private String last;
		@Override
		public Object getLastValue() { return last; }
		public void sink(String t) { last = t; sinkVal += t.hashCode(); };
		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks numbers by accumulating their int values.
	 */
	public static class NumberSink implements Sink {

		private int sinkVal = 0;
		private Number last;
		@Override
		public Object getLastValue() { return last; }
		public void sink(Number t) { last = t; sinkVal += t.intValue(); };
		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks int values by accumulating them.
	 */
	public static class IntegerSink implements Sink {

		private int sinkVal = 0;
		private int last;
		@Override
		public Object getLastValue() { return last; }
		public void sink(int t) { last = t; sinkVal += t; };
		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks long values by accumulating them.
	 */
	public static class LongSink implements Sink {

		/**
		 * Summed as long but getSinkValue keeps only the low 32 bits of the total.
		 */
		private long sinkVal = 0L;
		private long last;
		@Override
		public Object getLastValue() { return last; }
		public void sink(long t) { last = t; sinkVal += t; };
		@Override
		public int getSinkValue() { return (int) sinkVal;	}
	}

	/**
	 * Sinks double values by accumulating them.
	 */
	public static class DoubleSink  implements Sink {
		/**
		 * getSinkValue casts toward zero, clamps to the int range and yields 0 for NaN.
		 */
		private double sinkVal = 0;
		private double last;
		@Override
		public Object getLastValue() { return last; }
		public void sink(double t) { last = t; sinkVal += t; };
		@Override
		public int getSinkValue() { return (int) sinkVal;	}
	}

	/**
	 * Sinks object arrays by accumulating their lengths.
	 */
	public static class ObjArraySink  implements Sink {

		private int sinkVal = 0;
		private Object[] last;
		@Override
		public Object getLastValue() { return last; }
		public void sink(Object[] t) { last = t; sinkVal += t.length; };
		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks int arrays by accumulating their lengths.
	 */
	public static class IntArraySink  implements Sink {

		private int sinkVal = 0;
		private int[] last;

		@Override
		public Object getLastValue() { return last; }

		public void sink(int[] t) { last = t; sinkVal += t.length; };

		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks long arrays by accumulating their lengths.
	 */
	public static class LongArraySink  implements Sink {

		private int sinkVal = 0;
		private long[] last;

		@Override
		public Object getLastValue() { return last; }

		public void sink(long[] t) { last = t; sinkVal += t.length; };

		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks char arrays by accumulating their lengths.
	 */
	public static class CharArraySink  implements Sink {

		private int sinkVal = 0;
		private char[] last;

		@Override
		public Object getLastValue() { return last; }

		public void sink(char[] t) { last = t; sinkVal += t.length; };
		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	/**
	 * Sinks lists by accumulating their sizes.
	 */
	public static class ListSink  implements Sink {

		private int sinkVal = 0;
		private List last;

		@Override
		public Object getLastValue() { return last; }

		public void sink(List t) { last = t; sinkVal += t.size(); };

		@Override
		public int getSinkValue() { return sinkVal;	}
	}

	public Benchmarker2(String name, String desc, T sink) {
		this.setName(name);
		this.setDesc(desc);
		this.setSink(sink);
	}
	/*------------------------------------------------------------------------------------------------------------
	Sinking variable and methods.
	------------------------------------------------------------------------------------------------------------*/
	/**
	 * Sets the sink used during the benchmark.
	 */
	public void setSink(T sink) { this.sink = sink; }

	/**
	 * Returns the sink used during the benchmark.
	 */
	public T getSink() { return sink; }

	/*------------------------------------------------------------------------------------------------------------
	Benchmark methods
	------------------------------------------------------------------------------------------------------------*/

	/**
	 * Returns the time of the last benchmark run.
	 */
	public long getTime() { return time; }

	/**
	 * Warms up for warmupTime ms, then derives an iteration count from the warmup count and the
	 * ratio of the two times and runs it untimed by the clock.
	 */
	public BenchmarkerResult startBenchmark(long desiredRunningTime, long warmupTime) {
		// The quotient is computed in floating point, so 2500/1000 gives 2.5. A warmupTime of 0
		// gives an infinite or NaN ratio.
		double warmupTimeRatio = (double) desiredRunningTime/warmupTime;
		// For example, 5,000,000 warmup iterations with a ratio of 10.0 give 50,000,000 iterations.
		long benchIterations = (long) (doTimedBenchmark(warmupTime) * warmupTimeRatio);
		long benchIterationsTime = doBenchmark(benchIterations);

		return new BenchmarkerResult(benchIterationsTime, benchIterations);
	}

	/**
	 * Wall-clock milliseconds, so very short runs can report 0. calc sees 0 to iterations-1, and
	 * zero or negative iterations run nothing.
	 */
	public long doBenchmark(long iterations) {
		long start = System.currentTimeMillis();
		for(long i = 0; i < iterations; i+=1L) calc(i, sink);
		time  = System.currentTimeMillis() - start;
		return time;
	}

	public int getSinkValue() { return sink.getSinkValue(); }

	/**
	 * Does a iterative benchmark where the time was set and the count of iterations returned.
	 */
	public long doTimedBenchmark(long durationInMs) {
		long iter = 0;
		Timer timer = new Timer(durationInMs, "");
		timer.start();
		while(timer.isRunning()) calc(iter++, sink);
		return iter;
	}

	/**
	 * Calls calc with the internal sink.
	 */
	public void calc(long val) {
		calc(val, sink);
	}
	/**
	 * Implementations must pass their result into the sink, or the measured work may be optimized
	 * away.
	 */
	public abstract void calc(long val, T sink);

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}


	/**
	 * sinkClass only fixes the type parameter; the returned list is always empty.
	 */
	public static <E extends Sink>ArrayList<Benchmarker2<E>> createBatch(Class<E> sinkClass) {
		return new ArrayList<Benchmarker2<E>>();
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing Benchmarker2.
	 */
	class BenchmarkerResult {
		public BenchmarkerResult(long time, long iterations) {
			this.time = time;
			this.iterations = iterations;
		}
		public long time;
		public long iterations;
		@Override
		public String toString() {
			// Rate is iterations*1000/time, for example 2,000,000 in 500 ms gives 4,000,000. A
			// time of 0 prints 0 rather than dividing by zero.
			return "Time: " + NumberUtils.formatTime(time) + " Vals: " + iterations +" iter/sec: " + (time > 0 ? iterations*1000L/time : 0L);
		}
	}
}
