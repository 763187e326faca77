package pdgf.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import pdgf.util.Constants;

/**
 * Number helpers: rounding, comparison with a precision, and human-readable times and sizes.
 */
public class NumberUtils {

    private static final String[] TIME_UNITS = {"d ", "h ", "m ", "s ", "ms"};
    private static final String[] BYTE_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private NumberUtils() {
    }

    /** For example "4ms", "2s 005ms" or "1h 02m 03s 004ms". */
    public static String formatTime(long millis) {
        long m = Math.abs(millis);
        // Days, hours, minutes, seconds, ms. Example: 3723004 gives {0, 1, 2, 3, 4}, shown as "1h
        // 02m 03s 004ms".
        long[] v = {m / Constants.ONE_DAY_IN_ms, m / 3600000L % 24, m / 60000L % 60, m / 1000L % 60, m % 1000};
        int i = 0;
        // Leading zero units are skipped. The loop stops at ms, so 0 gives "0ms".
        while (i < 4 && v[i] == 0) {
            i++;
        }
        StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "").append(v[i]).append(TIME_UNITS[i]);
        for (i++; i < v.length; i++) {
            // Units after the first are padded, ms to 3 digits and the rest to 2. The leading unit
            // is never padded.
            sb.append(String.format(i == 4 ? "%03d" : "%02d", v[i])).append(TIME_UNITS[i]);
        }
        return sb.toString();
    }

    /** Below a millisecond in ns, else as formatTime. */
    public static String formatNanoTime(long nanos) {
        // 999999 gives "999999ns". Above that, the rest below a millisecond is cut: 1500000 gives
        // "1ms".
        return Math.abs(nanos) < 1000000L ? nanos + "ns" : formatTime(nanos / 1000000L);
    }

    /** For example "512 B" or "12.3 MiB". */
    public static String formatBytes(long bytes) {
        return bytesText(bytes);
    }

    /** Throughput per second, for example "12.3 MiB/s"; a time of 0 or less counts as 1 ms. */
    public static String formatBytesPerMillisecond(long millis, long bytes) {
        // Example: 2000 ms and 4096 bytes give 2048 B/s, shown as "2.0 KiB/s". Double arithmetic
        // keeps bytes * 1000 from overflowing a long.
        return bytesText(bytes * 1000d / Math.max(millis, 1L)) + "/s";
    }

    private static String bytesText(double b) {
        int u = 0;
        // Division stops at EiB. 1023 stays "1023 B" and 1536 gives "1.5 KiB".
        while (Math.abs(b) >= 1024 && u < BYTE_UNITS.length - 1) {
            b /= 1024;
            u++;
        }
        // In bytes the fraction is cut (512.7 gives "512 B"). Locale.ROOT always prints a dot as
        // the decimal sign.
        return u == 0 ? (long) b + " B" : String.format(Locale.ROOT, "%.1f %s", b, BYTE_UNITS[u]);
    }

    /** Rounds half up in decimal: 1.005 to 2 places gives 1.01. */
    public static double roundDoubleFastHalfUp(double value, int decimals) {
        // BigDecimal rejects NaN and infinities, so they are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf goes through Double.toString, so 1.005 counts as the decimal 1.005, not the
        // binary value just below it.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /** Equal within 1 / Constants.DOUBLE_EVALUATION_PRECISION. */
    public static boolean compareDoubleWithPrecision(double a, double b) {
        return compareDoubleWithPrecision(a, b, 1d / Constants.DOUBLE_EVALUATION_PRECISION);
    }

    public static boolean compareDoubleWithPrecision(double a, double b, double epsilon) {
        // The bound is inclusive: a difference of exactly epsilon counts as equal.
        return Math.abs(a - b) <= epsilon;
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static boolean isPowOf2(long v) {
        // v & (v - 1) clears the lowest set bit, so it is 0 only for a single bit: 8 & 7 is 0, 6 &
        // 5 is 4. Zero and negatives give false.
        return v > 0 && (v & (v - 1)) == 0;
    }

    public static long pow(long base, int exp) {
        long result = 1;
        // Square and multiply: exp 5 (binary 101) gives base * base^4. A negative exp gives 1, and
        // results beyond long range wrap.
        for (; exp > 0; exp >>= 1, base *= base) {
            if ((exp & 1) != 0) {
                result *= base;
            }
        }
        return result;
    }

    /**
     * value * 10^decimalPlaces rounded by mode, in decimal: 3.645 with 2 places and HALF_UP gives
     * 365, with HALF_EVEN 364.
     */
    public static long doubleToScaledLongFast(double value, int decimalPlaces, RoundingMode mode) {
        // The decimal point moves exactly in decimal, so no binary error enters before rounding.
        return BigDecimal.valueOf(value).movePointRight(decimalPlaces).setScale(0, mode).longValue();
    }

    /** The decimal digits of v, most significant first. */
    public static char[] longToChars(long v) {
        return Long.toString(v).toCharArray();
    }

    /** hi in the upper, lo in the lower 16 bits. */
    public static int pack(short hi, short lo) {
        // The mask keeps a negative lo from sign-extending over hi: pack(1, -1) is 0x0001FFFF.
        return (hi << 16) | (lo & 0xFFFF);
    }
}
