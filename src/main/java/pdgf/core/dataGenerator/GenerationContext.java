/*
 * Holds the position of the row being generated: its row number, its id, the update ID and, when
 * set, the Update it came from. Callers fill it through setRowIDinfo, setByReference and the
 * setters, or derive it from an Update with setUpdate or setCurRowAndUpdate. They later read it
 * through getters that throw IllegalArgumentException on negative values while VALIDATE is true.
 * Because the row and id start at Long.MIN_VALUE, reading them before they are assigned fails
 * instead of yielding that value.
 */
package pdgf.core.dataGenerator;

public class GenerationContext implements Cloneable{
  private static boolean VALIDATE = true;
  private long currentRow = Long.MIN_VALUE;
  private int updateID = 0;
  private long id = Long.MIN_VALUE;
  private Update update = null;
  
  public GenerationContext() {
    
  }
  
  public GenerationContext(GenerationContext gc) {
    set(gc);
  }
  
  /**
   * Copies the three numbers only; the Update reference is not taken from context.
   */
  public final void set(pdgf.core.dataGenerator.GenerationContext context) {
    this.currentRow = context.currentRow;
    this.updateID = context.updateID;
    this.id = context.id;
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
    if(VALIDATE && id<0)
      throw new IllegalArgumentException("ID is invalid: "+this.id);
    return id;
  }
  
  public void setID(long id) {
    this.id = id;
  }
  
  public void setUpdateID(int updateID) {
    this.updateID = updateID;
  }
  
  public int getUpdateID() {
    if(VALIDATE && updateID<0)
      throw new IllegalArgumentException("UpdateID is invalid: "+this.updateID);
    return updateID;
  }
  
  public void setCurRow(long row) {
    currentRow = row;
  }
  
  public long getCurRow() {
    if(VALIDATE && currentRow<0)
      throw new IllegalArgumentException("currentRow is invalid: "+this.currentRow);
    return currentRow;
  }
  
  public pdgf.core.dataGenerator.Update getUpdate() {
    return update;
  }
  
  public void setUpdate(pdgf.core.dataGenerator.Update update) {
    this.update = update;
    this.updateID = this.update.getUpdateID();
    this.id = this.update.getId();
    
    // A negative in-update row ID keeps the earlier currentRow, e.g. -1 leaves 42 as is, whereas
    // setCurRowAndUpdate always overwrites it.
    long tmp = this.update.getInUpdateRowID();
    if(tmp >= 0)
      this.currentRow = tmp;
  }
  
  public void setCurRowAndUpdate(long curRow, pdgf.core.dataGenerator.Update update) {
    this.update = update;
    this.updateID = this.update.getUpdateID();
    this.id = this.update.getId();
    
    this.currentRow = curRow;
  }
  
  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{"
      + "id:"+id+" updateID:"+updateID+" currentRow:"+currentRow+" update obj exists:"+(update!=null)+" } "
      +(update != null ? ("\n "+update.toString()) : "");
  }
}
