/*
 * Holds one mutable long. setValue overwrites it and returns this for chaining, and toString
 * prints its decimal digits.
 */
package pdgf.util.io.generator;

/**
 * Reusable long value of a generator.
 */
public class LongWriteable extends Number implements WriteableLong {

    private long value;

    public LongWriteable() {
    }

    @Override
    public LongWriteable setValue(long value) {
        this.value = value;
        return this;
    }

    @Override
    public Writeable clone() throws CloneNotSupportedException {
        return (Writeable) super.clone();
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    /**
     * intValue keeps only the low 32 bits, so 4294967297 gives 1.
     */
    public int intValue() { return (int) value; }
    public long longValue() { return value; }
    public float floatValue() { return value; }
    public double doubleValue() { return value; }
}
