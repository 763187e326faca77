package pdgf.plugin;

import java.util.Random;

/**
 * Base of the random number generators the project seeds per element and row.
 */
public abstract class AbstractPDGFRandom extends Random implements PDGFPlugin {

    /**
     * Seeded unpredictably; getNextValue reseeds it before every row.
     */
    public AbstractPDGFRandom() {
        super();
    }

    public AbstractPDGFRandom(long seed) {
        super(seed);
    }

    /**
     * @return a seed derived deterministically from (id, seed), used for the seed hierarchy
     *         project, table, field, update and row.
     */
    public abstract long nextLongForSeed(long id, long seed);
}
