/*
 * Snapshot of one generation's progress, handed to ProgressEventListener; all fields are final and
 * set once in the constructor. It nests the current table's TableProgress, which nests the
 * UpdateProgress of the part in work, and all three types are Serializable.
 */
package pdgf.common.events;

import java.io.Serializable;

/**
 * Progress of a whole generation on this node. Times in milliseconds.
 */
public class MetaSchedulerProgress implements Serializable {

    private final String[] tablesToGenerate;
    private final int currentTableID;
    private final long startTime;
    /**
     * elapsedTime and writtenBytes fit NumberUtils.formatBytesPerMillisecond(elapsedTime,
     * writtenBytes): 2000 ms and 1048576 bytes give 524288 bytes per second, shown as "512.0
     * KiB/s".
     */
    private final long elapsedTime;
    private final long writtenBytes;
    private final TableProgress tableProgress;

    public MetaSchedulerProgress(String[] tablesToGenerate, int currentTableID, long startTime, long elapsedTime,
            long writtenBytes, TableProgress tableProgress) {
        this.tablesToGenerate = tablesToGenerate;
        this.currentTableID = currentTableID;
        this.startTime = startTime;
        this.elapsedTime = elapsedTime;
        this.writtenBytes = writtenBytes;
        this.tableProgress = tableProgress;
    }

    /**
     * The array is returned as stored, not copied, so a change through it shows in this snapshot.
     */
    public String[] getTablesToGenerate() {
        return tablesToGenerate;
    }

    /** Index into {@link #getTablesToGenerate()} of the table being generated */
    public int getCurrentTableID() {
        return currentTableID;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    /** The table being generated, or null */
    public TableProgress getTableProgress() {
        return tableProgress;
    }
}
