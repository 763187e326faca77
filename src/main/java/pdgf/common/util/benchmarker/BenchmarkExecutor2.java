/*
 * Runs a batch of Benchmarker2 instances the same way BenchmarkExecutor runs Benchmarker. A warmup
 * per benchmarker fixes an iteration count, each round reruns that count and adds the elapsed
 * milliseconds into times, and the totals become BenchmarkResult2 rates sorted ascending and
 * printed fastest first. It has no sink-setting helpers and computes the runtime estimate inline.
 * Its example printing reads each value back from the benchmarker's sink.
 */
package pdgf.common.util.benchmarker;

import java.util.Arrays;
import java.util.List;

import pdgf.common.NumberUtils;

public class BenchmarkExecutor2 {

	private static final double WARMUP_TIMER_PERCENTAGE = 0.30d;

	private static final long def_singleRunningTime = 1000;
	private static final int def_bechmarkIterations = 5;



	/**
	 * An int sum that wraps on overflow; start prints it even when results are not printed.
	 */
	public static int getSinkVals(Benchmarker2... list){
		int sink = 0;
		for (Benchmarker2 benchmarker : list) {
			sink += benchmarker.getSinkValue();
		}
		return sink;
	}

	public static BenchmarkResult2[] start(List<Benchmarker2> batch, long runningTimePerBenchmark, int bechmarkIterations, boolean printBenchmarkResults){
		return start(batch.toArray(new Benchmarker2[batch.size()]), runningTimePerBenchmark, bechmarkIterations, printBenchmarkResults);
	}
	public static BenchmarkResult2[] start(List<Benchmarker2> batch, long runningTimePerBenchmark, int bechmarkIterations){
		return start(batch.toArray(new Benchmarker2[batch.size()]), runningTimePerBenchmark, bechmarkIterations, true);
	}

	public static BenchmarkResult2[] start(Benchmarker2[] batch, long runningTimePerBenchmark, int bechmarkIterations){
		return start(batch, runningTimePerBenchmark, bechmarkIterations, true);
	}

	/**
	 * Returns null after an error message for a null or empty batch; otherwise the warmup counts
	 * from doWarmUpRun feed every doBenchBatch round.
	 */
	public static BenchmarkResult2[] start(Benchmarker2[] batch, long runningTimePerBenchmark, int bechmarkIterations, boolean printResults){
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
		// The warmup duration equals runningTimePerBenchmark, so each later round runs about that
		// long per benchmarker.
		long[] iterationsPerBatch = doWarmUpRun(batch, runningTimePerBenchmark);

		System.out.println("going to run ");

		// Zero rounds leave every time at 0, and getBenchmarkResults then divides by zero and
		// throws ArithmeticException.
		for (int i = 0; i < bechmarkIterations; i++) {
			System.out.println("running batch iteration " + (i+1) + "/" + bechmarkIterations);
			doBenchBatch(times, batch, iterationsPerBatch);
		}

		BenchmarkResult2[] results = getBenchmarkResults(batch, times, iterationsPerBatch, bechmarkIterations);
		if (printResults) {
			printOverview(batch);
			printResults(results);
			System.out.println("\nwhole thing took " + NumberUtils.formatTime(System.currentTimeMillis()-start));
		}
		System.out.println("ignore me:" + getSinkVals(batch));
		return results;
	}
	public static long estimatedBatchRunntime(Benchmarker2[] batch, long runningTimePerBenchmark, int bechmarkIterations) {
		// One warmup plus bechmarkIterations rounds per benchmarker; e.g. 4 benchmarkers, 500 ms
		// and 3 iterations give 4 * 500 * 4 = 8000 ms.
		return (bechmarkIterations + 1) * runningTimePerBenchmark * batch.length;
	}
	public static void printResults(List<BenchmarkResult2> results){
		printResults(results.toArray(new BenchmarkResult2[results.size()]));
	}
	public static void printResults(BenchmarkResult2[] results){
		int maxNameLen = 0;
		long maxVal = 0;
		for (int i = 0; i < results.length; i++) {
			maxNameLen = Math.max(maxNameLen, results[i].getName().length());
			maxVal = Math.max(maxVal, results[i].getValue());
		}
		// column width: digits plus room for grouping separators
		maxVal = Long.toString(maxVal).length();
		// Width is the digit count plus one per three digits; e.g. 12345678 has 8 digits and gets
		// 8 + 2 = 10, enough for "12,345,678".
		maxVal = (maxVal/3) + maxVal;

		String formatString = "%-3d| %" + maxNameLen + "s | values/s: %," + maxVal +"d\n";
		System.out.println("\nTimeings:\n-----------------");
		// Reverses the ascending sort, so the highest rate comes first.
		for (int i = results.length-1; i >= 0; i--) {

			System.out.print(results[i].toString(formatString));
		}

	}


	private static BenchmarkResult2[] getBenchmarkResults(Benchmarker2[] batch, long[] times,	long[] iterationsPerBatch, int it) {
		BenchmarkResult2[] results = new BenchmarkResult2[batch.length];
		for (int i = 0; i < batch.length; i++) {
			long valuesTotal = iterationsPerBatch[i] *it;
			// values/s = calls per round * rounds * 1000 / total ms; e.g. 300 * 4 * 1000 / 600 =
			// 2000.
			long valuesPerSecond = (valuesTotal*1000)/times[i];
			results[i] = new BenchmarkResult2(valuesPerSecond,  (i+1), batch[i]);
		}

		Arrays.sort(results);

		return results;
	}
	private static void printOverview(Benchmarker2[] batch) {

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
	private static long[] doWarmUpRun(Benchmarker2[] batch, long time) {

		long[] innerIterations = new long[batch.length];

		for (int i = 0; i < batch.length; i++) {
			innerIterations[i] = batch[i].doTimedBenchmark(time);
		}
		return innerIterations;
	}
	private static void doBenchBatch(long[] times, Benchmarker2[] batch, long[] innerIterations) {
		for (int i = 0; i < batch.length; i++) {
			// Adds to the running total held in times across rounds.
			times[i]+= batch[i].doBenchmark(innerIterations[i]);
		}
	}
	public static void printExampleValues(List<Benchmarker2> batch, long... calcI) {
		printExampleValues(batch.toArray(new Benchmarker2[(batch.size())]), calcI);
	}
	public static void printExampleValues(Benchmarker2[] batch,
			long... calcI) {
		int maxNameLen = getBatchMaxNameLen(batch);
		System.out.println("ExampleValues\n=================");
		String formatString = "%-3d| %"+ maxNameLen+"s | value: %s\n";
		for (long val : calcI) {
			System.out.println("for value: " + val);
			for (int i = 0; i < batch.length; i++) {
				// The value of calc is not used here; the printed value comes from the sink's
				// getLastValue.
				batch[i].calc(val);
				System.out.printf(formatString, (i+1),batch[i].getName(), batch[i].getSink().getLastValue().toString());
			}
		}

	}


	private static int getBatchMaxNameLen(Benchmarker2[] batch) {
		int maxNameLen = 0;
		for (int i = 0; i < batch.length; i++) {
			maxNameLen = Math.max(maxNameLen, batch[i].getName().length());
		}
		return maxNameLen;
	}
}
