/*
 * Holds a mutable snapshot of generation progress, covering rows, timings, completion percentage,
 * bytes written, current table, a pause flag and an update ID, and renders it as a one-line status
 * text. The set methods replace the row, timing, table and byte values together. Pause and the
 * update ID change only through their own setters, so they survive a set call. toString leaves out
 * values marked as unknown.
 */
package pdgf.core.dataGenerator.beans;

import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.util.StaticHelper;

public class Progress {
  private long currentRow;
  private long rowStart;
  private long rowStop;
  private long runningTime;
  private long runningTimeWorkunit;
  private long timeRemaining;
  private double percentageDone;
  private long writtenBytes;
  private Table currentTable;
  private boolean pause;
  private long updateID;
  /**
   * rowsPerSecond, like currentRow, rowStart, rowStop and runningTimeWorkunit, is not part of
   * toString and reaches callers only through its getter.
   */
  private double rowsPerSecond;

  public Progress() {

  }

  public Progress(double rowsPerSecond, long currentRow, long rowStart, long rowStop,
      long runningTime, long runningTimeWorkunit, long timeRemaining, double percentageDone,
      Table currentTable, long writtenBytes) {
    set(rowsPerSecond, currentRow, rowStart, rowStop, runningTime, runningTimeWorkunit, timeRemaining,
        percentageDone, currentTable, writtenBytes);
  }
  
  /**
   * Builds an optional PAUSED marker, then the node and table position, percentage, remaining and
   * elapsed time, and throughput. Percentage and times are skipped when negative, and throughput
   * is skipped unless writtenBytes is positive.
   */
  @Override
  public String toString(){
    StringBuilder b = new StringBuilder();
    if(this.pause)
      b.append("PAUSED ");
    
    if(this.currentTable == null)
      b.append(" No Table ");
    else {
      // The node position and the table total come from the table's parent project.
      Project p = this.currentTable.getParent();
      b.append("Node ");
      b.append(p.getNodeNumber());
      b.append("/");
      b.append(p.getNodeCount());

      b.append(" | \"");
      b.append(currentTable.getName());
      b.append("\" ");
      // Table IDs are shown one-based: table ID 0 in a project of 3 tables prints 1/3.
      b.append(currentTable.getTableID()+1);
      b.append("/");
      b.append(p.getTables().length);
      b.append(" | ");
    }
    // percentageDone is printed as stored followed by a percent sign, e.g. 42.5 prints 42.5%.
    if(percentageDone>=0) {
      b.append(percentageDone);
      b.append("%");
    }
    if(timeRemaining>=0) {
      b.append(" remaining: ");
      b.append(StaticHelper.formatTime(timeRemaining));
    }
    if(this.runningTime>=0) {
      b.append(" elapsed: ");
      b.append(StaticHelper.formatTime(runningTime));
    }
    if(writtenBytes>0) {
      b.append(" | ");
      // Throughput is computed by StaticHelper from runningTime and writtenBytes.
      b.append(StaticHelper.formatBytesPerMillisecond(runningTime, writtenBytes));
    }
    return b.toString();
  }

  /**
   * Passes Long.MIN_VALUE as writtenBytes, so toString prints no throughput for this snapshot.
   */
  public void set(double rowsPerSecond, long currentRow, long rowStart, long rowStop,
      long runningTime, long runningTimeWorkunit, long timeRemaining, double percentageDone,
      Table currentTable) {
    set(rowsPerSecond, currentRow, rowStart, rowStop, runningTime, runningTimeWorkunit, timeRemaining,
        percentageDone, currentTable, Long.MIN_VALUE);
  }

  /**
   * Also called by the constructor; because the method is final, a subclass cannot change what
   * construction assigns.
   */
  public final void set(double rowsPerSecond, long currentRow, long rowStart, long rowStop, long runningTime,
      long runningTimeWorkunit, long timeRemaining, double percentageDone, Table currentTable,
      long writtenBytes) {
    this.rowsPerSecond = rowsPerSecond;
    this.currentRow = currentRow;
    this.rowStart = rowStart;
    this.rowStop = rowStop;
    this.runningTime = runningTime;
    this.percentageDone = percentageDone;
    this.currentTable = currentTable;
    this.runningTimeWorkunit = runningTimeWorkunit;
    this.timeRemaining = timeRemaining;
    this.writtenBytes = writtenBytes;
  }
  
  public long getCurrentRow() {
    return currentRow;
  }

  public void setCurrentRow(long currentRow) {
    this.currentRow = currentRow;
  }

  public long getRowStart() {
    return rowStart;
  }

  public void setRowStart(long rowStart) {
    this.rowStart = rowStart;
  }

  public long getRowStop() {
    return rowStop;
  }

  public void setRowStop(long rowStop) {
    this.rowStop = rowStop;
  }

  public long getRunningTime() {
    return runningTime;
  }

  public void setRunningTime(long runningTime) {
    this.runningTime = runningTime;
  }

  public double getPercentageDone() {
    return percentageDone;
  }

  public void setPercentageDone(double percentageFinished) {
    this.percentageDone = percentageFinished;
  }

  public Table getCurrentTable() {
    return currentTable;
  }

  public void setCurrentTable(Table currentTable) {
    this.currentTable = currentTable;
  }

  public void setRunningTimeWorkunit(long runningTimeWorkunit) {
    this.runningTimeWorkunit = runningTimeWorkunit;
  }

  public long getRunningTimeWorkunit() {
    return runningTimeWorkunit;
  }

  public void setTimeRemaining(long remainingTime) {
    this.timeRemaining = remainingTime;
  }

  public long getTimeRemaining() {
    return timeRemaining;
  }

  public void setWrittenBytes(long writtenBytes) {
    this.writtenBytes = writtenBytes;
  }

  public long getWrittenBytes() {
    return writtenBytes;
  }

  public void setPause(boolean pause) {
    this.pause = pause;
  }

  public boolean isPause() {
    return pause;
  }

  public void setCurrentUpdateID(long updateID){
    this.updateID = updateID;
  }
  
  public long getCurrentUpdateID(){
    return updateID;
  }

  public void setRowsPerSecond(double rowsPerSecond) {
    this.rowsPerSecond = rowsPerSecond;
  }

  public double getRowsPerSecond() {
    return rowsPerSecond;
  }
}
