package pdgf.core.dataGenerator.beans;

import pdgf.util.StaticHelper;

public class WorkUnit {
  public WorkUnit(int tableID, int updateID, long startRow, long stopRow) {
    this.tableID = tableID;
    this.updateID = updateID;
    rowStart = startRow;
    rowStop = stopRow;
    pause = false;
  }

  public WorkUnit() {
  }

  public WorkUnit(long sortingID, int tableID, int updateID, long startRow,
      long stopRow) {
    this.sortingID = sortingID;
    this.tableID = tableID;
    this.updateID = updateID;
    rowStart = startRow;
    rowStop = stopRow;
    pause = false;
  }

  public WorkUnit(long id, long sortingID, int tableID, int updateID,
      long startRow, long stopRow) {
    this.id = id;
    this.sortingID = sortingID;
    this.tableID = tableID;
    this.updateID = updateID;
    rowStart = startRow;
    rowStop = stopRow;
    pause = false;
  }

  public WorkUnit(long sortingID, Update[] updates) {
    this.sortingID = sortingID;
    this.updates = updates;
    tableID = Integer.MIN_VALUE;
    pause = false;
  }

  public WorkUnit(long sortingID, WorkUnit[] subWus) {
    this.sortingID = sortingID;
    this.subWus = subWus;
    tableID = Integer.MIN_VALUE;
    pause = false;
  }

  public WorkUnit(int tableID, int updateID, long startRow, long stopRow,
      Update[] updates) {
    this.tableID = tableID;
    this.updateID = updateID;
    rowStart = startRow;
    rowStop = stopRow;
    this.updates = updates;
    pause = false;
  }

  public long id;
  public long sortingID;
  public int tableID = Integer.MIN_VALUE;
  public int updateID = Integer.MIN_VALUE;
  public long rowStart = Integer.MIN_VALUE;
  public long rowStop = Integer.MIN_VALUE;
  public Update[] updates;
  public boolean pause = false;
  public WorkUnit[] subWus;

  public void set(WorkUnit wu) {
    if (wu != null) {
      tableID = wu.tableID;
      rowStart = wu.rowStart;
      rowStop = wu.rowStop;
      updateID = wu.updateID;
      pause = wu.pause;
      updates = wu.updates;
    }
  }

  public void set(int tableID, int updateID, long startRow, long stopRow,
      long id) {
    this.tableID = tableID;
    this.rowStart = startRow;
    this.rowStop = stopRow;
    this.updateID = updateID;
    this.sortingID = id;
  }

  public void set(int tableID, int updateID, long startRow, long stopRow) {
    this.tableID = tableID;
    this.rowStart = startRow;
    this.rowStop = stopRow;
    this.updateID = updateID;
  }

  public void set(int tableID, int updateID, long startRow, long stopRow,
      Update[] updates) {
    this.tableID = tableID;
    this.rowStart = startRow;
    this.rowStop = stopRow;
    this.updateID = updateID;
    this.updates = updates;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append(this.getClass().getSimpleName());
    s.append("" + StaticHelper.d("") + "").append(tableID);
    s.append("" + StaticHelper.d("") + "").append(updateID);
    s.append("" + StaticHelper.d("") + "").append(rowStart);
    s.append("" + StaticHelper.d("") + "").append(rowStop);
    s.append("" + StaticHelper.d("") + "").append(sortingID);
    s.append("" + StaticHelper.d("") + "").append(pause);
    if (updates != null) {
      s.append("" + StaticHelper.d("") + "").append(updates.length).append("" + StaticHelper.d("") + "");
      for (int i = 0; i < updates.length; i++) {
        s.append(i).append("" + StaticHelper.d("") + "").append(updates[i]).append("" + StaticHelper.d("") + "");
      }
      s.append("" + StaticHelper.d("") + "");
    }
    s.append('}');
    return s.toString();
  }

  public boolean isExcluded() {
    return false;
  }

}
