package pdgf.util.caching;

/**
 * A value that can write its text straight into an AppendableCache.
 */
public interface AppendableCacheAware {

    /**
     * Lets a value append its text straight into the cache without building a String first.
     */
    public void toString(AppendableCache cache);
}
