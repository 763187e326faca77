/*
 * Writes a long's decimal text into a preallocated buffer of exactly that length, then returns one
 * shared String overwritten with that buffer.
 */
package pdgf.util.io.generator.unsafe;

import pdgf.common.NumberUtils;
import pdgf.util.caching.MutableString;

public class UnsafeLongToString {

    private char[][] buffers;
    private String carrier = new String();

    public UnsafeLongToString() {
        // There is one buffer for each length from 1 up to the 20 chars of Long.MIN_VALUE's text.
        int maxLen = Long.toString(Long.MIN_VALUE).length();
        buffers = new char[maxLen][];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new char[i + 1];
        }
    }

    public String unsafeToString(long i) {
        // Long.MIN_VALUE cannot be negated, since -MIN_VALUE overflows back to itself.
        if (i == Long.MIN_VALUE) {
            return "-9223372036854775808";
        }
        int size = (i < 0) ? NumberUtils.longStringSize(-i) + 1 : NumberUtils.longStringSize(i);
        char[] buf = buffers[size - 1];

        NumberUtils._getLongChars(i, size, buf);
        // the same String instance is reused and overwritten on every call
        MutableString.setValue(carrier, buf);
        return carrier;
    }

}
