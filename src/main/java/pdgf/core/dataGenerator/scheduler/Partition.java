package pdgf.core.dataGenerator.scheduler;

import pdgf.util.StaticHelper;

/** Holds infos about a table Partition.*/
public class Partition {
    /** the actual table for which we perform the update*/
    public int tableID;
    /** which update are we running (0 for full tables)?*/
    public int updateID;
    /** starting row of the update*/
    public long rowStart;
    /** ending row of the update*/
    public long rowStop;
    /** whether this partition is marked as excluded*/
    public boolean isExcluded;

    public Partition(int tableID, int updateID, long rowStart, long rowStop, boolean isExcluded) {
        this.tableID = tableID;
        this.updateID = updateID;
        this.rowStart = rowStart;
        this.rowStop = rowStop;
        this.isExcluded = isExcluded;
    }

    public Partition(int tableID, int updateID, long rowStart, long rowStop) {
        this(tableID, updateID, rowStart, rowStop, false);
    }

    /**
     * creates a copy of the given partition.
     * @param source
     */
    public Partition(Partition source) {
        this.tableID = source.tableID;
        this.updateID = source.updateID;
        this.rowStart = source.rowStart;
        this.rowStop = source.rowStop;
        this.isExcluded = source.isExcluded;
    }

    /**
     * @return the tableID
     */
    public int getTableID() {
        return tableID;
    }

    /**
     * @param tableID the tableID to set
     */
    public void setTableID(int tableID) {
        this.tableID = tableID;
    }

    /**
     * @return the updateID
     */
    public int getUpdateID() {
        return updateID;
    }

    /**
     * @param updateID the updateID to set
     */
    public void setUpdateID(int updateID) {
        this.updateID = updateID;
    }

    /**
     * @return the rowStart
     */
    public long getRowStart() {
        return rowStart;
    }

    /**
     * @param rowStart the rowStart to set
     */
    public void setRowStart(long rowStart) {
        this.rowStart = rowStart;
    }

    /**
     * @return the rowStop
     */
    public long getRowStop() {
        return rowStop;
    }

    /**
     * @param rowStop the rowStop to set
     */
    public void setRowStop(long rowStop) {
        this.rowStop = rowStop;
    }

    /**
     * @param isExcluded the isExcluded to set
     */
    public void setExcluded(boolean isExcluded) {
        this.isExcluded = isExcluded;
    }

    /**
     * @return the isExcluded
     */
    public boolean isExcluded() {
        return isExcluded;
    }
 @Override
    public String toString() {
        return "" + StaticHelper.d("") + "" + tableID + ""
                + StaticHelper.d("") + "" + updateID + ""
                + StaticHelper.d("") + "" + isExcluded + ""
                + StaticHelper.d("") + "" + rowStart + ""
                + StaticHelper.d("") + "" + rowStop + ""
                + StaticHelper.d("") + "" + super.toString();
    }}
