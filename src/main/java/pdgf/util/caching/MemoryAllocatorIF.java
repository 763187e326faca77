package pdgf.util.caching;

import pdgf.core.dbSchema.Table;

/**
 * An element that holds a large amount of memory during a generation.
 */
public interface MemoryAllocatorIF {

    /** The table whose generation needs the memory, or null if all tables need it */
    Table getParentTable();

    /** The memory needed, in bytes */
    long getMemorySize();
}
