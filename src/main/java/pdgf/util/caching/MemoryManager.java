package pdgf.util.caching;

/**
 * Keeps track of the elements that hold large amounts of memory during a generation.
 */
public interface MemoryManager {

    /**
     * Each allocator reports its needs through getParentTable and getMemorySize.
     */
    void registerMemoryAllocator(MemoryAllocatorIF allocator);
}
