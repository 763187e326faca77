/*
 * Carries the values a permutation is built from, max plus p, b, b_inv and c as BigInteger, in
 * public fields read directly by the constructor of BijectivePermutationModLongPrecalc.
 */
package pdgf.util.math;

import java.math.BigInteger;

public class BijectivePermutationParameter {

    /**
     * max alone is non-final and can change after construction.
     */
    public long max;
    public final BigInteger p;
    public final BigInteger b;
    public final BigInteger b_inv;
    public final BigInteger c;

    public BijectivePermutationParameter(long max, BigInteger p, BigInteger b,
            BigInteger b_inv, BigInteger c) {
        this.max = max;
        this.p = p;
        this.b = b;
        this.b_inv = b_inv;
        this.c = c;
    }

    @Override
    public String toString() {
        return "PermuationParameters: max/p: " + p + " b: " + b + " b_inv: " + b_inv + " c: " + c;
    }
}
