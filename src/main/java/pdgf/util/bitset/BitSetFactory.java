/*
 * Hands out a new, empty MyBitSet on each call, never a shared one.
 */
package pdgf.util.bitset;

public class BitSetFactory {

    public static MyBitSet getBitSet() {
        return new MyBitSet();
    }
}
