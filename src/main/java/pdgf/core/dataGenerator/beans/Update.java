package pdgf.core.dataGenerator.beans;

import java.util.Arrays;

import org.apache.log4j.Logger;

import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

public class Update {

    private static final Logger log = Logger.getLogger(Update.class);
    //Update Information
    private long id; //row id which is affected by update
    private int updateID;
    private UpdateBlackBox.ACTION action; //current action
    private long inUpdateRowID; //row/count number of actions done so far in current update
    private long rowsTillLastUpdate; //rows inserted/changed in all previous updates
    private long rowsThisUpdate;
    private int tableID; //current tableID
    private int[] cachedFieldUpdateIDs;
    private UpdateBlackBox updateBB;
    private boolean isLastUpdate = false;
    //ground truth
    private long idx = Integer.MIN_VALUE;
    //updates
    protected UpdateInitializer initializer;

    /**
     * Empty Update representing last update
     *
     * @param isLastUpdate
     */
    public Update(boolean isLastUpdate) {
        this.isLastUpdate = isLastUpdate;
    }

    /**
     * Copy-Constructor
     *
     * @param other
     */
    public Update(Update other) {
        this.id = other.id;
        this.action = other.action;
        this.updateID = other.updateID;
        this.inUpdateRowID = other.inUpdateRowID;
        this.cachedFieldUpdateIDs = other.cachedFieldUpdateIDs;
        this.updateBB = other.updateBB;
        this.isLastUpdate = other.isLastUpdate;
        this.rowsThisUpdate = other.rowsThisUpdate;
        this.tableID = other.tableID;
        this.rowsTillLastUpdate = other.rowsTillLastUpdate;
    }

    public Update(UpdateBlackBox.ACTION action, int updateID, long inUpdateRowID, long rowsThisUpdate, long rowsTillLastUpdate, int tableID, UpdateBlackBox updateBlackBox, long idx) {

        this.idx = idx;
        this.id = Integer.MIN_VALUE; //not initialized yet
        this.action = action;
        this.updateID = updateID;
        this.inUpdateRowID = inUpdateRowID;
        this.updateBB = updateBlackBox;
        this.tableID = tableID;
        this.rowsTillLastUpdate = rowsTillLastUpdate;
        this.rowsThisUpdate = rowsThisUpdate;
        if (Constants.VALIDATE_MODE) {
            initializeIDFromIndex(updateBlackBox);
        }
    }

    public Update(long id, UpdateBlackBox.ACTION action, int updateID, long inUpdateRowID, long rowsThisUpdate, long rowsTillLastUpdate, int tableID, UpdateBlackBox updateBlackBox) {
        this.id = id;
        this.action = action;
        this.updateID = updateID;
        this.inUpdateRowID = inUpdateRowID;
        this.updateBB = updateBlackBox;
        this.tableID = tableID;
        this.rowsTillLastUpdate = rowsTillLastUpdate;
        this.rowsThisUpdate = rowsThisUpdate;

    }

    public void initialize(UpdateBlackBox ubb) {
        if (initializer == null) {
            runDefaultInitializer(ubb);
        } else {
            initializer.initialize(this, ubb);
        }
        if (Constants.VALIDATE_MODE) {
            validate(ubb);
        }
    }

    private void validate(UpdateBlackBox ubb) {
        UpdateBlackBox.ACTION verify = ubb.isAction(getId(), getUpdateID());
        if (getAction() != verify) {
            log.warn("" + StaticHelper.d("") + "" + verify + "" + StaticHelper.d("") + "" + this);
        }        
        switch (getAction()) {
            case ACTION_NEW:
                if (!ubb.isNew(getId(), getUpdateID())) {
                    throw new IllegalArgumentException("" + StaticHelper.d("") + "" + getId() + "" + StaticHelper.d("") + "" + verify + "" + StaticHelper.d("") + "" + ubb.getNewInWhichUpdateID(getId()) + "" + StaticHelper.d("") + "" + this);
                }
                break;
            case ACTION_CHANGE:
                if (!ubb.isChanged(getId(), getUpdateID())) {
                    throw new IllegalArgumentException("" + StaticHelper.d("") + "" + getId() + "" + StaticHelper.d("") + "" + verify + "" + StaticHelper.d("") + "" + this);
                }
                break;
            case ACTION_DELETE:
                if (!ubb.isDeleted(getId(), getUpdateID())) {
                    throw new IllegalArgumentException("" + StaticHelper.d("") + "" + getId() + "" + StaticHelper.d("") + "" + verify + "" + StaticHelper.d("") + "" + ubb.getLastAction(getId(), ubb.getLastUpdateID()) + "" + StaticHelper.d("") + "" + this);
                }
                break;
            default:
                throw new IllegalArgumentException("" + StaticHelper.d("") + "" + getAction());
        }
    }

    public boolean isLastUpdate() {
        return isLastUpdate;
    }

    public UpdateBlackBox.ACTION getAction() {
        return action;
    }

    public long getId() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public UpdateBlackBox getUpdateBlackBox() {
        return updateBB;
    }

    public int getFieldUpdateID(int fieldID) {
        if (cachedFieldUpdateIDs == null) {
            return updateBB.getUpdateIDofLastFieldChange(this.action, this.id, this.updateID, fieldID);
        } else {
            return cachedFieldUpdateIDs[fieldID];
        }
    }

    public int[] getFieldUpdateIDs() {
        return cachedFieldUpdateIDs;
    }

    /**
     * Used during generation of high initial rows (references for an update)
     *
     * @return the highest row ID already generated
     */
    public long getHighestRowIDLastUpdate() {
        if (Constants.VALIDATE_MODE) {
            if (rowsTillLastUpdate < 0) {
                throw new IllegalAccessError("" + StaticHelper.d("") + "" + rowsTillLastUpdate);
            }
        }
        return rowsTillLastUpdate;
    }

    public long getGlobalRowID() {
        //negative count: only the row inside this update is known
        if (rowsTillLastUpdate < 0) {
            return inUpdateRowID;
        } else {
            return inUpdateRowID + rowsTillLastUpdate + 1;
        }
    }

    public void setInUpdateRowID(long rowID) {
        inUpdateRowID = rowID;
    }

    public long getInUpdateRowID() {
        if (inUpdateRowID == Integer.MIN_VALUE) {
            inUpdateRowID = updateBB.getRowID(id, updateID, action);
        }
        return inUpdateRowID;
    }

    public void setRowsThisUpdate(long rowsThisUpdate) {
        this.rowsThisUpdate = rowsThisUpdate;
    }

    public long getRowsThisUpdate() {
        return rowsThisUpdate;
    }

    public void setUpdateID(int updateID) {
        this.updateID = updateID;
    }

    public int getUpdateID() {
        return updateID;
    }

    public int getTableID() {
        return tableID;
    }

    public void setUpdateInitializer(UpdateInitializer ui) {
        initializer = ui;
    }

    public long getIDX() {
        if (idx < 0) {
            throw new IllegalAccessError("" + StaticHelper.d("") + "");
        }
        return idx;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(getClass().getSimpleName());
        buf.append("" + StaticHelper.d("") + "");
        if (isLastUpdate()) {
            buf.append("" + StaticHelper.d("") + "");
        }
        buf.append("" + StaticHelper.d("") + "");
        buf.append(id);
        buf.append("" + StaticHelper.d("") + "");
        buf.append(updateID);
        buf.append("" + StaticHelper.d("") + "");
        buf.append(action);
        buf.append("" + StaticHelper.d("") + "");
        buf.append(inUpdateRowID);
        buf.append("" + StaticHelper.d("") + "");
        buf.append(getGlobalRowID());
        buf.append("" + StaticHelper.d("") + "");
        buf.append(rowsTillLastUpdate);
        buf.append("" + StaticHelper.d("") + "");
        buf.append(getRowsThisUpdate());
        //table
        buf.append("" + StaticHelper.d("") + "");
        buf.append(updateBB == null ? "" + StaticHelper.d("") + "" : updateBB.getTable().getName());
        //max in previous update
        buf.append("" + StaticHelper.d("") + "");
        buf.append(updateBB == null ? "" + StaticHelper.d("") + "" : updateID > 0 ? updateBB.getMaxID(updateID - 1) : "" + StaticHelper.d("") + "");
        buf.append("" + StaticHelper.d("") + "");
        if (cachedFieldUpdateIDs != null) {
            buf.append(Arrays.toString(cachedFieldUpdateIDs));
        } else {
            buf.append("" + StaticHelper.d("") + "");
        }
        buf.append("" + StaticHelper.d("") + "");
        return buf.toString();
    }

    public boolean isInitialized() {
        return cachedFieldUpdateIDs != null;
    }

    public void runDefaultInitializer(UpdateBlackBox ubb) {
        if (isInitialized()) {
            throw new IllegalAccessError("" + StaticHelper.d("") + "");
        }
        this.updateBB = ubb;
        initializeIDFromIndex(ubb);
        cachedFieldUpdateIDs = ubb.getFieldUpdateIDs(action, id, updateID);
    }

    private void initializeIDFromIndex(UpdateBlackBox updateBB) {
        if (this.id == Integer.MIN_VALUE) {
            switch (action) {
                case ACTION_NEW:
                    this.id = updateBB.getNewID(updateID, idx);
                    break;
                case ACTION_CHANGE:
                    this.id = updateBB.getChangedID(updateID, idx);
                    break;
                case ACTION_DELETE:
                    this.id = updateBB.getDeletedID(updateID, idx);
                    break;
                default:
                    throw new IllegalArgumentException("" + StaticHelper.d("") + "" + action);
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 31 * hash + this.updateID;
        hash ^= action.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Update) {
            final Update otherUpdate = (Update) obj;
            return id == otherUpdate.id && updateID == otherUpdate.updateID && action == otherUpdate.action;
        }
        return false;
    }

    /**
     * faster alternative
     *
     * @param otherUpdate
     */
    public boolean equals(Update otherUpdate) {
        if (otherUpdate == null) {
            return false;
        }
        return id == otherUpdate.id && updateID == otherUpdate.updateID && action == otherUpdate.action;
    }
    
    public boolean equals(long otherId, int otherUpdateID, int refTableID) {
        return id == otherId && updateID == otherUpdateID && tableID == refTableID;
    }

    public interface UpdateInitializer {

        void initialize(Update update, UpdateBlackBox ubb);
    }

    public boolean isNew() {
        return action == UpdateBlackBox.ACTION.ACTION_NEW;
    }

    public boolean isChange() {
        return action == UpdateBlackBox.ACTION.ACTION_CHANGE;
    }

    public boolean isDelete() {
        return action == UpdateBlackBox.ACTION.ACTION_DELETE;
    }
}
