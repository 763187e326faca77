package pdgf.util.math;

import java.util.HashMap;
import java.util.Random;

/**
 * Draws distinct values of [0, n) in random order: a Fisher-Yates shuffle that only stores the
 * swapped positions.
 */
public class SamplingWithoutReplacement {

    private final int n;
    private int drawn;
    private final HashMap<Integer, Integer> swapped = new HashMap<>();

    public SamplingWithoutReplacement(int n) {
        this.n = n;
    }

    public int nextSample(Random r) {
        if (drawn >= n) {
            throw new IllegalStateException("All " + n + " values were drawn already");
        }
        // j lies in [drawn, n), the slots not yet drawn. A slot with no entry in the map still
        // holds its own index.
        int j = drawn + r.nextInt(n - drawn);
        Integer value = swapped.get(j);
        Integer atDrawn = swapped.remove(drawn);
        // This is the Fisher-Yates swap: the value in slot drawn moves to slot j, and slot drawn
        // is never read again. With n=5, a first draw of j=3 returns 3 and slot 3 then holds 0.
        swapped.put(j, atDrawn == null ? drawn : atDrawn);
        drawn++;
        return value == null ? j : value;
    }
}
