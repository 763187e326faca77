/*
 * Describes one update event for a single entity: whether it is new, changed or deleted, in which
 * update, at which row position and for which table, together with the UpdateBlackBox that answers
 * questions about it. The entity id is either given directly or resolved lazily from idx through
 * the black box. initialize either delegates to a custom UpdateInitializer or runs
 * runDefaultInitializer, which stores the black box, resolves the id and caches per-field update
 * IDs. When Constants.VALIDATE_MODE is on, initialize cross-checks the stored action against the
 * black box and throws on disagreement. Equality and hashing use id, updateID and action.
 */
package pdgf.core.dataGenerator;

import java.util.Arrays;

import org.apache.log4j.Logger;

import pdgf.util.Constants;

public class Update {
  private static final Logger log = Logger.getLogger(pdgf.core.dataGenerator.Update.class);  
  
  private long id;
  private int updateID;
  private UpdateBlackBox.ACTION action;
  private long inUpdateRowID;
  protected long rowsTillLastUpdate; 
  protected long rowsThisUpdate;
  private int tableID; // used by equals(long, int, int)
  private int[] cachedFieldUpdateIDs;
  private UpdateBlackBox updateBB;
  private boolean isLastUpdate = false;
  
  /**
   * Index passed to the black box's getNewID, getChangedID or getDeletedID to resolve id;
   * Long.MIN_VALUE, which every constructor except the one taking idx leaves in place, makes
   * getIDX throw.
   */
  private long idx = Long.MIN_VALUE;
  
  //UpdateInitializer for lazy initialization
  protected UpdateInitializer initializer;
  
  public Update(final boolean isLastUpdate) {
    this.isLastUpdate = isLastUpdate;
  }
  
  public Update(Update clone) {
    this.id = clone.id;
    this.action = clone.action;
    this.updateID = clone.updateID;
    this.inUpdateRowID = clone.inUpdateRowID;
    // The cached array is shared with the source, not copied, so both objects see the same field
    // update IDs.
    this.cachedFieldUpdateIDs = clone.cachedFieldUpdateIDs;
    this.updateBB = clone.updateBB;
    this.isLastUpdate = clone.isLastUpdate;
    this.rowsThisUpdate = clone.rowsThisUpdate;
    this.tableID = clone.tableID;
    this.rowsTillLastUpdate = clone.rowsTillLastUpdate;
  }
  
  public Update(UpdateBlackBox.ACTION action, int updateID, long inUpdateRowID,
                long rowsThisUpdate, long rowsTillLastUpdate, int tableID,
                UpdateBlackBox updateBB, long idx) {
    this.idx = idx;
    // Long.MIN_VALUE marks the id as unresolved so that initializeIDFromIndex fills it from idx
    // later; in validation mode it is resolved at once.
    this.id = Long.MIN_VALUE;
    this.action = action;
    this.updateID = updateID;
    this.inUpdateRowID = inUpdateRowID;
    this.updateBB = updateBB;
    this.tableID = tableID;
    this.rowsTillLastUpdate = rowsTillLastUpdate;
    this.rowsThisUpdate = rowsThisUpdate;
    
    if(Constants.VALIDATE_MODE) {
      initializeIDFromIndex(updateBB);
    }
  }
    
  public Update(long id, UpdateBlackBox.ACTION action, int updateID, long inUpdateRowID,
                long rowsThisUpdate,long rowsTillLastUpdate, int tableID, UpdateBlackBox updateBB) {
    this.id = id;
    this.action = action;
    this.updateID = updateID;
    this.inUpdateRowID = inUpdateRowID;
    this.updateBB = updateBB;
    this.tableID = tableID;
    this.rowsTillLastUpdate = rowsTillLastUpdate;
    this.rowsThisUpdate = rowsThisUpdate;
  }
  
  /**
   * The validation block runs after initialization so that it sees the id resolved there.
   */
  public void initialize(UpdateBlackBox updateBead) {
    if(this.initializer==null)
      runDefaultInitializer(updateBead);
    else 
      this.initializer.initialize(this, updateBead);
    
    if(Constants.VALIDATE_MODE) { //Check validationMode including action, id etc.
      // A mismatch with the black box's own verdict is only logged; the per-action check below is
      // what throws.
      UpdateBlackBox.ACTION isAction = updateBead.isAction(this.getId(), this.getUpdateID());
      if(this.getAction() != isAction)
        log.warn("VALIDATION_MODE FATAL ERROR Action missmatch! verify: "+isAction+"\n"+this);
      switch(this.getAction()) {
        case ACTION_NEW:
          if(!updateBead.isNew(this.getId(), this.getUpdateID())) {
            throw new IllegalArgumentException("\nVALIDATION_MODE FATAL ERROR Action missmatch! id "
            + this.getId() + " isNotNew shouldBe: " + isAction + 
            "\n newInUpdate: " + updateBead.getNewInWhichUpdateID(this.getId()) + "\n" + this);
          } break;
        case ACTION_CHANGE:
          if(!updateBead.isChanged(this.getId(), this.getUpdateID())) {
            throw new IllegalArgumentException("\nVALIDATION_MODE FATAL ERROR Action missmatch! id "
                + this.getId() + " isNotChanged shouldBe: " + isAction + "\n" + this);
          } break;
        case ACTION_DELETE:
          if(!updateBead.isDeleted(this.getId(), this.getUpdateID())) {
            throw new IllegalArgumentException("\nVALIDATION_MODE FATAL ERROR Action missmatch! id "
                + this.getId() + " isNotDeleted shouldBe: " + isAction + "\n lastAction:"
                + updateBead.getLastAction(this.getId(), updateBead.getLastUpdateID()) + "\n" + this);
          } break;
        default:throw new IllegalArgumentException("VALIDATION_MODE FATAL ERROR Illegal action: "+this.getAction());
      }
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
    // Before initialization the array is null and each call asks the black box; afterwards the
    // value is read from the cache by field index.
    return (this.cachedFieldUpdateIDs == null) ? 
        updateBB.getUpdateIDofLastFieldChange(this.action, id, this.updateID, fieldID) 
        : cachedFieldUpdateIDs[fieldID];
  }
  
  public int[] getFieldUpdateIDs() {
    return cachedFieldUpdateIDs;
  }
  
  public long getHighestRowIDLastUpdate() {
    if(Constants.VALIDATE_MODE && rowsTillLastUpdate<0)
      throw new IllegalAccessError("Check all uses of this method! rowsTillLastUpdate=="+rowsTillLastUpdate);
    return rowsTillLastUpdate;
  }
  
  public long getGlobalRowID() {
    // A negative rowsTillLastUpdate makes inUpdateRowID count as the global row; otherwise rows
    // continue after the previous highest row, e.g. rowsTillLastUpdate 99 and inUpdateRowID 5 give
    // 99+1+5 = 105.
    return (rowsTillLastUpdate<0) ? (inUpdateRowID) : (rowsTillLastUpdate+1+inUpdateRowID);
  }

  public void setInUpdateRowID(long inUpdateRowID) {
    this.inUpdateRowID = inUpdateRowID;
  }
  
  public long getInUpdateRowID() {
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
    return this.updateID;
  }

  public int getTableID() {
    return tableID;
  }
  
  public void setUpdateInitializer(UpdateInitializer initializer) {
    this.initializer = initializer;
  }
  
  public long getIDX() {
    if(idx<0)
      throw new IllegalAccessError("INDEX is not specified!");
    return idx;
  }
  
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder(this.getClass().getSimpleName());
    b.append("{");
    if(this.isLastUpdate())
      b.append("isLastUpdate:TRUE ");
    b.append(" id:");
    b.append(this.id);
    b.append(" updateID:");
    b.append(this.updateID);
    b.append(" inUpdateRowID:");
    b.append(this.inUpdateRowID);
    b.append(" globalRowID:");
    b.append(this.getGlobalRowID());
    b.append(" rowsTilLastUpdate:");
    b.append(this.rowsTillLastUpdate);
    b.append(" rowsTHISUpdate:");
    b.append(this.getRowsThisUpdate());
    b.append(" fieldUpdateIDS:");
    b.append(" table:'");
    b.append(this.updateBB==null ? "" : this.updateBB.getTable().getName());
    b.append("' action:");
    b.append(this.action);
    b.append(" maxIDLastUpdate:");
    // The previous update's highest id is only looked up for an updateID above 0; update 0 prints
    // NAN.
    b.append(this.updateBB==null ? "" : (this.updateID>0 ? this.updateBB.getMaxID(this.updateID-1) : "NAN"));
    if(cachedFieldUpdateIDs!=null)
      b.append(Arrays.toString(cachedFieldUpdateIDs));
    else
      b.append("null");
    return b.append(" }").toString();
  }
  
  //It is important that all fields that are used in this method are initialized before accessing this method!
  //see Update.UpdateInitializer
  public void runDefaultInitializer(UpdateBlackBox updateBead) {  
    // A non-null cache marks an initialized instance, so a second call throws IllegalAccessError.
    if(this.cachedFieldUpdateIDs!=null)
      throw new IllegalAccessError("This update is allready initialized. Calling this method is only allowed once!");
    this.updateBB = updateBead;
    // The id is resolved before the field update IDs are fetched, because that lookup is keyed by
    // action, id and updateID.
    initializeIDFromIndex(updateBead);
    this.cachedFieldUpdateIDs = updateBead.getFieldUpdateIDs(action, id, updateID);
  }
  
  private void initializeIDFromIndex(UpdateBlackBox updateBead) {
    // An id given to the constructor or set via setID is kept; only the unresolved marker triggers
    // the lookup by action, and an action outside the three cases throws.
    if(id == Long.MIN_VALUE) {
      switch(action) {
      case ACTION_NEW: id = updateBead.getNewID(updateID, idx); break;
      case ACTION_CHANGE:id = updateBead.getChangedID(updateID, idx); break;
      case ACTION_DELETE:id = updateBead.getDeletedID(updateID, idx); break;
      default: throw new IllegalArgumentException("Invalid action: "+action);
      }
    }
  }
  
  /**
   * Replaces runDefaultInitializer when set through setUpdateInitializer; it receives this Update
   * and the black box passed to initialize.
   */
  public interface UpdateInitializer {
    public void initialize(Update u, UpdateBlackBox bb);
  }
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj)
      return true;
    if(obj instanceof pdgf.core.dataGenerator.Update) {
     pdgf.core.dataGenerator.Update tmp = (pdgf.core.dataGenerator.Update) obj;
      return (this.id == tmp.id && this.updateID == tmp.updateID && 
          this.action == tmp.action );
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR of its halves, then mixes in updateID and action, the
    // same fields that equals compares.
    int h = (int) (this.id ^ (this.id >>> 32));
    h = 31 * h + this.updateID;
    h = 31 * h + (this.action == null ? 0 : this.action.hashCode());
    return h;
  }
  
  /**
   * @param id
   * @param updateID
   * @param tableID
   * @return true if id, updateID and tableID match,
   * false otherwise
   */
  public boolean equals(long id, int updateID, int tableID) {
    // Unlike equals(Object), this compares tableID instead of action.
    return this.id == id && this.updateID == updateID && this.tableID == tableID;
  }
}
