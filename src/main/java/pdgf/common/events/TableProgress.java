/*
 * Snapshot of the current table's progress inside a MetaSchedulerProgress, held in public final
 * fields that the constructor sets once; it carries the UpdateProgress of the partition or update
 * in work.
 */
package pdgf.common.events;

import java.io.Serializable;

/**
 * Progress of the table being generated. Times in milliseconds.
 */
public class TableProgress implements Serializable {

    public final String tableName;
    public final boolean isUpdateTable;
    public final long tableStartTime;
    public final long tableElapsedTime;
    public final int updateFirstID;
    public final int updateLastID;
    public final int currentUpdateID;
    public final long tableWrittenBytes;
    /** The update or partition being generated, or null */
    public final UpdateProgress updateProgress;

    /**
     * Arguments are stored unchecked: nothing makes currentUpdateID lie between updateFirstID and
     * updateLastID, or makes updateProgress non-null.
     */
    public TableProgress(String tableName, boolean isUpdateTable, long tableStartTime, long tableElapsedTime,
            int updateFirstID, int updateLastID, int currentUpdateID, long tableWrittenBytes, UpdateProgress updateProgress) {
        this.tableName = tableName;
        this.isUpdateTable = isUpdateTable;
        this.tableStartTime = tableStartTime;
        this.tableElapsedTime = tableElapsedTime;
        this.updateFirstID = updateFirstID;
        this.updateLastID = updateLastID;
        this.currentUpdateID = currentUpdateID;
        this.tableWrittenBytes = tableWrittenBytes;
        this.updateProgress = updateProgress;
    }
}
