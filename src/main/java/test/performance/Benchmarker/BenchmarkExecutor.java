/*
 * Runs a set of benchmarks in two phases and prints their throughput, fastest first. A warm-up
 * pass lets each benchmark run for a fixed time and records how many calc calls it managed. That
 * count is then replayed a given number of times, and the elapsed milliseconds are summed per
 * benchmark. Counts and summed times become values per second, which are sorted and printed after
 * an index, name and description table. The arrays passed between these steps are indexed in the
 * same order as the benchmark array.
 */
package test.performance.Benchmarker;

import java.util.Arrays;

import pdgf.util.StaticHelper;

public class BenchmarkExecutor
{

    private final static double WARMUP_TIMER_PERCENTAGE = 0.3;
    private final static long def_singleRunningTime = 1000;
    private final static int def_bechmarkIterations = 5;

    public static BenchmarkResult[] start(Benchmarker[] aBenchmarkerArr, long aSingleRunningTime, int aBenchmarkIterations)
    {
        long startTime = System.currentTimeMillis();
        // check settings
        if (aBenchmarkerArr == null || aBenchmarkerArr.length < 1)
        {
            System.out.println("ERROR!: Batches are Null or empty");
            // Null or empty input prints an error and returns null instead of results.
            return null;
        }

        long[] timePerBatch = new long[aBenchmarkerArr.length];
        System.out.printf("All ok! start benchmark..\n"
                + "this will take: %s\n Go and grab some coffee! "
                + "nothing interesting will happen until its finished, I promise!\n\n",
                StaticHelper.formatTime(estimatedBatchRunntime(aBenchmarkerArr, aSingleRunningTime, aBenchmarkIterations)));

        System.out.println("warmup and loop timeing..");
        // Each entry is the number of calc calls benchmark a completed in aSingleRunningTime. It
        // becomes the fixed loop count for every timed iteration.
        long[] loopBatch = doWarmUpRun(aBenchmarkerArr, aSingleRunningTime);

        System.out.println("going to run ");

        for (int a = 0; a < aBenchmarkIterations; a++)
        {
            System.out.println("running batch iteration " + (a + 1) + "/" + aBenchmarkIterations);
            // timePerBatch starts at zero and is added to, so after the loop each entry holds the
            // total time across all iterations.
            doBenchBatch(timePerBatch, aBenchmarkerArr, loopBatch);
        }

        BenchmarkResult[] result = getBenchmarkResults(aBenchmarkerArr, timePerBatch, loopBatch, aBenchmarkIterations);

        printOverview(aBenchmarkerArr);
        printResults(result);

        System.out.println("\nwhole thing took " + StaticHelper.formatTime(System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * estimates the Runtime for the benchmark.
     */
    public static long estimatedBatchRunntime(Benchmarker[] aBatch, long aSingleRunningTime, int aBenchmarkIterations)
    {
        // Counts one warm-up run plus aBenchmarkIterations timed runs per benchmark, each taken as
        // about aSingleRunningTime. For example, 3 benchmarks at 1000 ms with 5 iterations give 6
        // * 1000 * 3 = 18000 ms.
        return (aBenchmarkIterations + 1) * aSingleRunningTime * aBatch.length;
    }

    public static void printResults(BenchmarkResult[] aResult)
    {
        int l = 0;
        for (int a = 0; a < aResult.length; a++)
        {
            l = Math.max(l, aResult[a].getName().length());
        }
        // Pads names to the longest one so the columns line up.
        String lFormat = "%-3d| %" + l + "s | values/s: %s\n";
        System.out.println("\nTimeings:\n-----------------");

        // Results arrive sorted ascending by value, so walking backwards prints the fastest first.
        for (int a = aResult.length - 1; a >= 0; a--)
        {
            System.out.print(aResult[a].toString(lFormat));
        }
    }

    private static BenchmarkResult[] getBenchmarkResults(Benchmarker[] aBenchmarkerArr, long[] aTimePerBatch, long[] aLoopBatch, int aBenchmarkIterations)
    {
        BenchmarkResult[] result = new BenchmarkResult[aBenchmarkerArr.length];
        for (int a = 0; a < aBenchmarkerArr.length; a++)
        {
            // Total calls over total milliseconds, scaled to seconds. For example, 2000 loops * 5
            // iterations * 1000 / 2500 ms gives 4000 values/s.
            long v = aLoopBatch[a] * aBenchmarkIterations * 1000 / aTimePerBatch[a];
            // The stored index is the position plus one before sorting, matching the numbering
            // printOverview uses.
            result[a] = new BenchmarkResult(v, ( a + 1), aBenchmarkerArr[a]);
        }
        Arrays.sort(result);
        return result;
    }

    private static void printOverview(Benchmarker[] aBatch)
    {
        System.out.println("\nResults:\n=================\nIndex | Name | Description:\n---------------");
        int l = 0;
        for (int a = 0; a < aBatch.length; a++)
        {
            l = Math.max(l, aBatch[a].name.length());
        }
        String lFormat = "%-3d| %" + l + "s | %s\n";
        for (int a = 0; a < aBatch.length; a++)
        {
            System.out.format(lFormat, (a + 1),//index
                    aBatch[a].name,//name
                    aBatch[a].desc);
        }
    }

    private static long[] doWarmUpRun(Benchmarker[] aBenchmarker, long aSingleRunningTime)
    {
        long[] result = new long[aBenchmarker.length];
        for (int a = 0; a < aBenchmarker.length; a++)
        {
            result[a] = aBenchmarker[a].doTimedBenchmark(aSingleRunningTime);
        }
        return result;
    }

    private static void doBenchBatch(long[] aTimePerBatch, Benchmarker[] aBenchmarkerArr, long[] aLoopBatch)
    {
        for (int a = 0; a < aBenchmarkerArr.length; a++)
        {
            // run a benchmark and add
            aTimePerBatch[a] += aBenchmarkerArr[a].doBenchmark(aLoopBatch[a]);
        }
    }

    public static void printExampleValues(Benchmarker[] aBatch, Long... aValues)
    {
        int mLen = getBatchMaxNameLen(aBatch);
        System.out.println("ExampleValues\n=================");
        String lFormat = "%-3d| %" + mLen + "s | value: %s\n";
        // For each sample input, prints every benchmark's calc result next to its index and name.
        for (Long v : aValues)
        {
            System.out.println("for value: " + v);
            for (int a = 0; a < aBatch.length; a++)
            {
                System.out.printf(lFormat, a + 1, aBatch[a].getName(), aBatch[a].calc(v).toString());
            }
        }
    }

    /**
     * gets the length of the longest benchmark name.
     */
    private static int getBatchMaxNameLen(Benchmarker[] aBatch)
    {
        int l = 0;
        for (int a = 0; a < aBatch.length; a++)
        {
            l = Math.max(l, aBatch[a].getName().length());
        }
        return l;
    }
}
