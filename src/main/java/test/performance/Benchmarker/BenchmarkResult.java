/*
 * Holds one benchmark's throughput figure together with its display index and name. Results are
 * ordered by that figure, so sorting an array of them goes from slowest to fastest.
 */
package test.performance.Benchmarker;

public class BenchmarkResult implements Comparable<BenchmarkResult>
{
    private long value;
    private String name;
    private Benchmarker batch;
    private int idx;

    public BenchmarkResult(long aValue, int aIndex, Benchmarker aBenchmarker)
    {
        this(aValue, aIndex, aBenchmarker.getName());
    }

    public BenchmarkResult(long aValue, int aIndex, String aName)
    {
        idx = aIndex;
        value = aValue;
        name = aName;
    }

    @Override
    public int compareTo(BenchmarkResult o)
    {
        // Explicit comparison keeps the sign correct for any pair of long values.
        return this.value < o.value ? -1
                : this.value == o.value ? 0
                        : 1;
    }

    @Override
    public String toString()
    {
        return name + " == " + value;
    }

    public String toString(String aFormat)
    {
        // Expects a format with an integer slot, a string slot and then a number slot, as
        // printResults builds.
        return String.format(aFormat, idx, name, value);
    }

    public String getName()
    {
        return name;
    }

    public long getValue()
    {
        return value;
    }
}
