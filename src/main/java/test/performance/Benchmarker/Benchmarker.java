/*
 * Base class for a benchmarked computation: subclasses supply calc, and the class times it in one
 * of two ways. It either runs calc for a fixed span and counts the calls, or runs a fixed number
 * of calls and measures the milliseconds. startBenchmark chains the two, using a shortened timed
 * run to pick the call count for the measured run.
 */
package test.performance.Benchmarker;

import pdgf.util.StaticHelper;
import pdgf.common.Timer;

public abstract class Benchmarker<T>
{

    long time; // time needed for the benchmark (in ms)
    public String name;
    public String desc;
    // a ratio of running time for a warm up benchmark before start the actual one

    private double warmupTimeRatio;

    public Benchmarker(String aName, String aDescription, double aWarmupTimerRatio)
    {
        setName(aName);
        setDesc(aDescription);
        warmupTimeRatio = aWarmupTimerRatio;
    }

    public long getTime()
    {
        return time;
    }

    public BenchmarkerResult startBenchmark(long aSingleRunningTime)
    {
        // The warm-up runs for only the given ratio of the time, and its call count is scaled back
        // up. With 1000 ms and a ratio of 0.3 the warm-up lasts 300 ms, and 600 calls there give
        // 600 / 0.3 = 2000 iterations.
        long iterations = (long) (doTimedBenchmark((long) (aSingleRunningTime * warmupTimeRatio)) / warmupTimeRatio);

        long elapsedMs = doBenchmark(iterations);

        return new BenchmarkerResult(elapsedMs, iterations);
    }

    public long doBenchmark(long aIterations)
    {
        long start = System.currentTimeMillis();

        for (long i = 0; i < aIterations; i++)
        {
            calc(i);
        }
        // Also kept in the time field for getTime.
        time = (System.currentTimeMillis() - start);
        return time;
    }

    public long doTimedBenchmark(long aSingleRunningTime)
    {
        long i = 0;
        Timer t = new Timer(aSingleRunningTime, "");
        t.start();
        while (t.isRunning())
        {
            // Inputs count up from zero, the same sequence doBenchmark feeds calc.
            calc(i++);
        }
        return i;
    }

    public abstract T calc(long aValue);

    public void setName(String aName)
    {
        name = aName;
    }

    public String getName()
    {
        return name;
    }

    public void setDesc(String aDescription)
    {
        desc = aDescription;
    }

    public String getDesc()
    {
        return desc;
    }

    class BenchmarkerResult
    {

        public long time, iterations;

        public BenchmarkerResult(long aTime, long aIterations)
        {
            time = aTime;
            iterations = aIterations;
        }

        @Override
        public String toString()
        {
            // Dividing by at least 1 avoids division by zero when a run finishes within a
            // millisecond. For example, 2000 calls in 400 ms show 5000 iter/sec.
            return "Time: "
                    + StaticHelper.formatTime(time)
                    + " Vals: "
                    + iterations
                    + " iter/sec: "
                    + iterations * 1000
                    / Math.max(time, 1);
        }
    }
}
