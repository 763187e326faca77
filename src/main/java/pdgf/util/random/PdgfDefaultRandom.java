package pdgf.util.random;

import pdgf.plugin.AbstractPDGFRandom;

/**
 * Default generator: one 64-bit state advanced by a Weyl step and scrambled by a 64-bit mix
 * (SplitMix64 style).
 */
public class PdgfDefaultRandom extends AbstractPDGFRandom {

    /**
     * An odd increment: adding it modulo 2^64 visits all 2^64 states before any repeats.
     */
    private static final long GOLDEN = 0x9E3779B97F4A7C15L;
    // Set by setSeed, which java.util.Random's constructor calls; so no field initializer here.
    private long state;

    public PdgfDefaultRandom() {
        super();
    }

    public PdgfDefaultRandom(long seed) {
        super(seed);
    }

    @Override
    public void setSeed(long seed) {
        super.setSeed(seed); // clears Random's cached Gaussian
        state = seed;
    }

    public long getInternalState() {
        return state;
    }

    @Override
    public long nextLong() {
        // The state advances first and wraps on overflow. Only the mixed value leaves the
        // generator.
        return hash(state += GOLDEN);
    }

    @Override
    protected int next(int bits) {
        // Takes the top bits of the mixed value, so next(32) returns the upper half.
        return (int) (nextLong() >>> (64 - bits));
    }

    @Override
    public double nextDouble() {
        // The top 53 bits times 2^-53 give evenly spaced doubles in [0, 1). The largest is 1 -
        // 2^-53.
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    @Override
    public long nextLongForSeed(long id, long seed) {
        return nextLongForSeed_(id, seed);
    }

    /**
     * This does not touch the state, so the same id and seed always give the same value.
     */
    public static long nextLongForSeed_(long id, long seed) {
        return hash(seed + hash(id + GOLDEN) * GOLDEN);
    }

    /** 64-bit mixing function (bijective). */
    public static long hash(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
