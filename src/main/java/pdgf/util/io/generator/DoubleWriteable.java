/*
 * Holds one mutable double that setValue overwrites and returns, so a call can be chained into a
 * write. toString gives Double.toString's text, for example 1.0E10 for ten billion.
 */
package pdgf.util.io.generator;

/**
 * Reusable double value of a generator, printed with full precision.
 */
public class DoubleWriteable extends Number implements WriteableDouble {

    private double value;

    public DoubleWriteable() {
    }

    @Override
    public DoubleWriteable setValue(double value) {
        this.value = value;
        return this;
    }

    @Override
    public Writeable clone() throws CloneNotSupportedException {
        return (Writeable) super.clone();
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }

    /**
     * The casts truncate toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    public int intValue() { return (int) value; }
    public long longValue() { return (long) value; }
    public float floatValue() { return (float) value; }
    public double doubleValue() { return value; }
}
