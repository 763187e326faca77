/*
 * Snapshot of one partition's or update's rows, held in public final fields set once by the
 * constructor and nested in TableProgress.updateProgress.
 */
package pdgf.common.events;

import java.io.Serializable;

/**
 * Progress of a scheduler on its current partition or update. Times in milliseconds.
 */
public class UpdateProgress implements Serializable {

    public final String tableName;
    public final int updateID;
    public final long startTime;
    public final long elapsedTime;
    public final long rowStart;
    public final long rowStop;
    public final long currentRow;

    /**
     * The constructor checks no order among rowStart, currentRow and rowStop, and no sign of the
     * times.
     */
    public UpdateProgress(String tableName, int updateID, long startTime, long elapsedTime, long rowStart,
            long rowStop, long currentRow) {
        this.tableName = tableName;
        this.updateID = updateID;
        this.startTime = startTime;
        this.elapsedTime = elapsedTime;
        this.rowStart = rowStart;
        this.rowStop = rowStop;
        this.currentRow = currentRow;
    }
}
