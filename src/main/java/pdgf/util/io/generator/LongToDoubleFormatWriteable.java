/*
 * Keeps the scaled long unchanged. toString uses BigDecimal.valueOf(value, decimalPlaces), so the
 * text is exact and keeps trailing zeros: 300 at 2 places prints "3.00". The Number views divide
 * by 10^decimalPlaces as a double.
 */
package pdgf.util.io.generator;

import java.math.BigDecimal;

/**
 * A decimal held as a scaled long: with 2 decimal places, 365 is 3.65 and prints as "3.65".
 */
public class LongToDoubleFormatWriteable extends Number implements WriteableLong {

    private final int decimalPlaces;
    private final double divisor;
    private long value;

    public LongToDoubleFormatWriteable(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        this.divisor = Math.pow(10, decimalPlaces);
    }

    @Override
    public LongToDoubleFormatWriteable setValue(long scaledValue) {
        this.value = scaledValue;
        return this;
    }

    @Override
    public Writeable clone() throws CloneNotSupportedException {
        return (Writeable) super.clone();
    }

    @Override
    public String toString() {
        return BigDecimal.valueOf(value, decimalPlaces).toPlainString();
    }

    /**
     * These go through the double and truncate toward zero: -365 at 2 places gives -3.
     */
    public int intValue() { return (int) doubleValue(); }
    public long longValue() { return (long) doubleValue(); }
    public float floatValue() { return (float) doubleValue(); }
    public double doubleValue() { return value / divisor; }
}
