package pdgf.core.dataGenerator.beans;

import pdgf.util.Constants;
import pdgf.util.StaticHelper;

/**
 * - context holder
 */
public class GenerationContext implements Cloneable {

    private static boolean VALIDATE = false;
    private long currentRow = Integer.MIN_VALUE; //row number of current row
    private int updateID = 0; //current/real Update ID (index change)
    private long id = Integer.MIN_VALUE;
    //updates
    private Update update = null;

    public GenerationContext() {
    }

    public GenerationContext(GenerationContext context) {
        this.set(context);
    }

    public final void set(GenerationContext context) {
        this.currentRow = context.currentRow;
        this.updateID = context.updateID;
        this.id = context.id;
        this.update = context.update;
    }

    public void setRowIDinfo(long currentRow, long id) {
        this.currentRow = currentRow;
        this.id = id;
    }

    public void setRowIDinfo(long currentRow, long id, int updateID) {
        this.currentRow = currentRow;
        this.id = id;
        this.updateID = updateID;
    }
    
    public void setByReference(long currentRow, long id, int updateID) {
        this.currentRow = currentRow;
        this.updateID = updateID;
        this.id = id;
    }

    public long getID() {
        if (VALIDATE && id < 0) {
            throw new IllegalArgumentException("" + StaticHelper.d("") + "" + id);
        }
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public void setUpdateID(int updateID) {
        this.updateID = updateID;
    }

    public int getUpdateID() {
        if (VALIDATE && updateID < 0) {
            throw new IllegalArgumentException("" + StaticHelper.d("") + "" + updateID);
        }
        return updateID;
    }

    public void setCurRow(long currentRow) {
        this.currentRow = currentRow;
    }

    public long getCurRow() {
        if (currentRow < 0) {
            //if NO row+1 but part of an update-> adjust
            if (update != null) {
                return update.getInUpdateRowID();
            } else {
                throwFailedRowCheckException(currentRow);
            }
        } else {
            if (Constants.VALIDATE_MODE) {
               validateUpdateRow();
            }
        }
        return currentRow;
    }

    public void validateUpdateRow() {
        if (update != null) {
            long tmp = update.getInUpdateRowID();
            if (tmp != currentRow) {
                System.out.println("" + StaticHelper.d("") + "" + this);
                return;
            }
        } 
    }

    private void throwFailedRowCheckException(long row) {
        throw new RuntimeException("" + StaticHelper.d("") + "" + row + "" + StaticHelper.d("") + "");
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update currentUpdate) {
        update = currentUpdate;
        updateID = currentUpdate.getUpdateID();
        id = currentUpdate.getId();
        //mark row as unset while the update is working
        currentRow = Integer.MIN_VALUE;
    }

    public void setCurRowAndUpdate(long currentRowID, Update currentUpdate) {
        update = currentUpdate;
        updateID = currentUpdate.getUpdateID();
        id = currentUpdate.getId();
        this.currentRow = currentRowID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "" + StaticHelper.d("") + "" + id + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + "" + currentRow + "" + StaticHelper.d("") + "" + (update != null) + "" + StaticHelper.d("") + "" + (update != null ? "" + StaticHelper.d("") + "" + update.toString() : "" + StaticHelper.d("") + "");
    }
}
