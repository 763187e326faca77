/*
 * Runs a batch of Benchmarker instances in two phases. First, a timed warmup fixes, for each
 * benchmarker, how many calc calls it reached in runningTimePerBenchmark. Then every measured
 * round reruns exactly that count and adds the elapsed milliseconds into a times array indexed
 * like the batch. The summed times become values-per-second BenchmarkResults, sorted ascending and
 * printed fastest first. List overloads convert to arrays and delegate to the array version, and
 * the sink totals are printed last.
 */
package pdgf.common.util.benchmarker;

import java.util.Arrays;
import java.util.List;

import pdgf.common.NumberUtils;

public class BenchmarkExecutor {
	
	private static final double WARMUP_TIMER_PERCENTAGE = 0.30d;
	
	private static final long def_singleRunningTime = 1000;
	private static final int def_bechmarkIterations = 5;
	
	
	/**
	 * Every benchmarker gets the same sink instance, so all their values accumulate into one
	 * shared total.
	 */
	public static <T> void setSink(Benchmarker.Sink<T> sink, List<Benchmarker<T>>list){
		for (Benchmarker<T> benchmarker : list) {
			benchmarker.setSink(sink);
		}
	}
	
	public static <T> void setSink(Benchmarker.Sink<T> sink, Benchmarker<T>...list){
		for (Benchmarker<T> benchmarker : list) {
			benchmarker.setSink(sink);
		}
	}
	
	/**
	 * Sums in an int, so large totals wrap around.
	 */
	public static <T> int getSinkVals(Benchmarker<T>...list){
		int sink = 0;
		for (Benchmarker<T> benchmarker : list) {
			sink += benchmarker.getSinkValue();
		}
		return sink;
	}
	
	
	public static <T> BenchmarkResult[] start(List<Benchmarker<T>> batch, long runningTimePerBenchmark, int bechmarkIterations, boolean printBenchmarkResults){
		return start(batch.toArray(new Benchmarker[batch.size()]), runningTimePerBenchmark, bechmarkIterations, printBenchmarkResults);
	}
	public static <T> BenchmarkResult[] start(List<Benchmarker<T>> batch, long runningTimePerBenchmark, int bechmarkIterations){
		return start(batch.toArray(new Benchmarker[batch.size()]), runningTimePerBenchmark, bechmarkIterations, true);
	}
	
	public static BenchmarkResult[] start(Benchmarker[] batch, long runningTimePerBenchmark, int bechmarkIterations){
		return start(batch, runningTimePerBenchmark, bechmarkIterations, true);
	}
	
	/**
	 * Warmup must run first because its counts drive every measured round; a null or empty batch
	 * prints an error and returns null.
	 */
	public static BenchmarkResult[] start(Benchmarker[] batch, long runningTimePerBenchmark, int bechmarkIterations, boolean printResults){
		long start = System.currentTimeMillis();
		if ( batch == null || batch.length < 1 ){
			System.out.println("ERROR!: Batches are Null or empty");
			return null;
		}
		long[] times = new long[batch.length];
		System.out.printf("All ok! start benchmark..\n" +
				"this will take: %s\n Go and grab some coffee! nothing interesting will happen until its finished, I promise!\n\n",
				NumberUtils.formatTime(estimatedBatchRunntime(batch, runningTimePerBenchmark, bechmarkIterations)));
		
		System.out.println("warmup and loop timeing..");
		// These counts are reused unchanged in every round, so each measured run lasts roughly
		// runningTimePerBenchmark.
		long[] iterationsPerBatch = doWarmUpRun(batch, runningTimePerBenchmark);

		System.out.println("going to run ");
		
		// With zero rounds the times stay 0, and the long division in getBenchmarkResults throws
		// ArithmeticException.
		for (int i = 0; i < bechmarkIterations; i++) {
			System.out.println("running batch iteration " + (i+1) + "/" + bechmarkIterations);
			doBenchBatch(times, batch, iterationsPerBatch);
		}
		
		BenchmarkResult[] results = getBenchmarkResults(batch, times, iterationsPerBatch, bechmarkIterations);
		if (printResults) {
			printOverview(batch);
			printResults(results);
			System.out.println("\nwhole thing took " + NumberUtils.formatTime(System.currentTimeMillis()-start));
		}
		// Printed even when printResults is false.
		System.out.println("ignore me:" + getSinkVals(batch));
		return results;
	}
	public static long estimatedBatchRunntime(Benchmarker[] batch, long runningTimePerBenchmark, int bechmarkIterations) {
		return estimatedBatchRunntime(batch.length, runningTimePerBenchmark, bechmarkIterations);
	}
	/**
	 * batchSize * (1 warmup run + bechmarkIterations) * runningTimePerBenchmark
	 */
	public static long estimatedBatchRunntime(int batchSize, long runningTimePerBenchmark, int bechmarkIterations) {
		// Example: 3 benchmarkers, 1000 ms and 5 iterations give 6 * 1000 * 3 = 18000 ms.
		return (bechmarkIterations + 1) * runningTimePerBenchmark * batchSize;
	}
	public static void printResults(List<BenchmarkResult> results){
		printResults(results.toArray(new BenchmarkResult[results.size()]));
	}
	public static void printResults(BenchmarkResult[] results){
		int maxNameLen = 0;
		long maxVal = 0;
		for (int i = 0; i < results.length; i++) {
			maxNameLen = Math.max(maxNameLen, results[i].getName().length());
			maxVal = Math.max(maxVal, results[i].getValue());
		}
		// column width: digits plus room for grouping separators
		maxVal = Long.toString(maxVal).length();
		// Example: a maximum of 1234567 has 7 digits; adding 7/3 = 2 separators gives width 9,
		// enough for "1,234,567".
		maxVal = (maxVal/3) + maxVal;
		
		// BenchmarkResult.toString(String) fills these fields as index, name, value.
		String formatString = "%-3d| %" + maxNameLen + "s | values/s: %," + maxVal +"d\n";
		System.out.println("\nTimeings:\n-----------------");
		// Walks the ascending sort backwards so the highest rate prints first.
		for (int i = results.length-1; i >= 0; i--) {
			
			System.out.print(results[i].toString(formatString));
		}
		
	}
	

	private static BenchmarkResult[] getBenchmarkResults(Benchmarker[] batch, long[] times,	long[] iterationsPerBatch, int it) {
		BenchmarkResult[] results = new BenchmarkResult[batch.length];
		for (int i = 0; i < batch.length; i++) {
			// Example: 2000 calls per round over 5 rounds is 10000 values; in 2500 ms total that
			// is 10000*1000/2500 = 4000 values/s. The 1-based index i+1 keeps the batch position
			// through the sort.
			long valuesTotal = iterationsPerBatch[i] *it;
			long valuesPerSecond = (valuesTotal*1000)/times[i];
			results[i] = new BenchmarkResult(valuesPerSecond,  (i+1), batch[i]);
		}
		
		Arrays.sort(results);
		
		return results;
	}
	private static void printOverview(Benchmarker[] batch) {
		
		System.out.println("\nResults:\n=================\nIndex | Name | Description:\n---------------");
		int maxNameLen = 0;
		for (int i = 0; i < batch.length; i++) {
			maxNameLen = Math.max(maxNameLen, batch[i].name.length());
		}
		String formatString = "%-3d| %"+ maxNameLen+"s | %s\n";
		for (int i = 0; i < batch.length; i++) {
			System.out.format(formatString, (i+1),batch[i].name, batch[i].desc);
		}
	}
	private static long[] doWarmUpRun(Benchmarker[] batch, long time) {
		
		long[] innerIterations = new long[batch.length];
		
		for (int i = 0; i < batch.length; i++) {
			innerIterations[i] = batch[i].doTimedBenchmark(time);
		}
		return innerIterations;
	}
	private static void doBenchBatch(long[] times, Benchmarker[] batch, long[] innerIterations) {
		for (int i = 0; i < batch.length; i++) {
			// The += keeps a running total over all rounds, because the same times array is passed
			// to every call.
			times[i]+= batch[i].doBenchmark(innerIterations[i]);
		}
	}
	public static <T> void printExampleValues(List<Benchmarker<T>> batch, long... calcI) {
		printExampleValues(batch.toArray(new Benchmarker[(batch.size())]), calcI);
	}
	public static void printExampleValues(Benchmarker[] batch,
			long... calcI) {
		int maxNameLen = getBatchMaxNameLen(batch);
		System.out.println("ExampleValues\n=================");
		String formatString = "%-3d| %"+ maxNameLen+"s | value: %s\n";
		// Calls calc directly for each given input, bypassing the sink and the timing, and prints
		// the result's toString, so a null result throws NullPointerException.
		for (Long val : calcI) {
			System.out.println("for value: " + val);
			for (int i = 0; i < batch.length; i++) {
				
				System.out.printf(formatString, (i+1),batch[i].getName(), batch[i].calc(val).toString());
			}
		}
		
	}
	

	private static int getBatchMaxNameLen(Benchmarker[] batch) {
		int maxNameLen = 0;
		for (int i = 0; i < batch.length; i++) {
			maxNameLen = Math.max(maxNameLen, batch[i].getName().length());
		}
		return maxNameLen;
	}
}
