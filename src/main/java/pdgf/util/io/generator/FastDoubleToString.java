/*
 * Rounds the value with BigDecimal and then builds the text itself: sign, grouped integer digits,
 * and the fraction after decimalSep.
 */
package pdgf.util.io.generator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import pdgf.util.caching.AppendableCache;

/**
 * Formats a double with a fixed number of decimals (HALF_UP, like the DecimalFormat variant of
 * DoubleFormaterWriteable), a grouping separator every groupSize integer digits, and a sign
 * character; plus is written unless it is '\uffff'.
 */
public class FastDoubleToString {

    public static void appendFormatted(StringBuilder sb, double v, int decimals, char decimalSep, char groupSep, int groupSize, char minus, char plus) {
        sb.append(format(v, decimals, decimalSep, groupSep, groupSize, minus, plus));
    }

    public static void appendFormatted(AppendableCache cache, double v, int decimals, char decimalSep, char groupSep, int groupSize, char minus, char plus) {
        cache.append(format(v, decimals, decimalSep, groupSep, groupSize, minus, plus));
    }

    static String format(double v, int decimals, char decimalSep, char groupSep, int groupSize, char minus, char plus) {
        // BigDecimal cannot hold NaN or infinity, so these are printed as Double.toString gives
        // them.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return Double.toString(v);
        }
        // new BigDecimal(v) takes the exact binary value, so 0.125 with 2 decimals rounds up to
        // 0.13. Negative decimals are treated as 0.
        BigDecimal bd = new BigDecimal(v).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
        String digits = bd.abs().toPlainString();
        int dot = digits.indexOf('.');
        String intPart = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder sb = new StringBuilder(digits.length() + 8);
        // The sign comes from the rounded value: -0.004 with 2 decimals becomes 0.00, which gets
        // no minus sign.
        if (bd.signum() < 0) {
            sb.append(minus);
        } else if (plus != '\uffff') {
            sb.append(plus);
        }
        for (int i = 0; i < intPart.length(); i++) {
            // For "1234567" and groupSize 3, separators go before index 1 (6 digits left) and
            // index 4 (3 left), giving 1,234,567.
            if (i > 0 && groupSize > 0 && (intPart.length() - i) % groupSize == 0) {
                sb.append(groupSep);
            }
            sb.append(intPart.charAt(i));
        }
        if (dot >= 0) {
            sb.append(decimalSep).append(digits, dot + 1, digits.length());
        }
        return sb.toString();
    }
}
