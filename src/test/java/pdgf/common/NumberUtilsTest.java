/*
 * Checks rounding of doubles to scaled longs by their decimal value, and the formatters for times,
 * byte sizes and byte rates. The Controller is started behind the terms prompt before any test
 * runs.
 */
package pdgf.common;

import static org.junit.Assert.assertEquals;

import java.math.RoundingMode;

import org.junit.BeforeClass;
import org.junit.Test;

import pdgf.ProgramStart;

public class NumberUtilsTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    @Test
    public void scaledLongAndRoundingAreDecimalCorrect() {
        // 3.645 scaled by two digits is 364.5 in decimal, so HALF_UP gives 365 and HALF_EVEN gives
        // 364; 1.005 rounds up to 101 even though the nearest double lies just below 1.005.
        assertEquals(365, NumberUtils.doubleToScaledLongFast(3.645, 2, RoundingMode.HALF_UP));
        assertEquals(364, NumberUtils.doubleToScaledLongFast(3.645, 2, RoundingMode.HALF_EVEN));
        assertEquals(101, NumberUtils.doubleToScaledLongFast(1.005, 2, RoundingMode.HALF_UP));
        assertEquals(-365, NumberUtils.doubleToScaledLongFast(-3.645, 2, RoundingMode.HALF_UP));
        assertEquals(1.01, NumberUtils.roundDoubleFastHalfUp(1.005, 2), 0);
    }

    @Test
    public void timesAndSizesAreHumanReadable() {
        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms; as 4ms shows, the leading units that are zero
        // are left out.
        assertEquals("1h 02m 03s 004ms", NumberUtils.formatTime(3723004));
        assertEquals("4ms", NumberUtils.formatTime(4));
        // 12897484 / 1048576 is about 12.30, shown with one decimal; 512 is below 1024 and stays
        // in bytes.
        assertEquals("12.3 MiB", NumberUtils.formatBytes(12897484));
        assertEquals("512 B", NumberUtils.formatBytes(512));
        // 1024 bytes in 500 ms is 2048 B/s, which is 2.0 KiB/s; 0 ms is handled like 1 ms, giving
        // 1024 B/ms = 1000 KiB/s.
        assertEquals("2.0 KiB/s", NumberUtils.formatBytesPerMillisecond(500, 1024));
        assertEquals("1000.0 KiB/s", NumberUtils.formatBytesPerMillisecond(0, 1024));
    }
}
