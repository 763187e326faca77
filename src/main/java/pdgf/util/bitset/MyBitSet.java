package pdgf.util.bitset;

import java.util.BitSet;

/**
 * A growing set of bits with long indices (up to Integer.MAX_VALUE).
 */
public class MyBitSet {

    private final BitSet bits = new BitSet();

    public boolean get(long index) {
        // toIntExact throws ArithmeticException for an index beyond the int range instead of
        // wrapping it.
        return bits.get(Math.toIntExact(index));
    }

    public void set(long index) {
        bits.set(Math.toIntExact(index));
    }
}
