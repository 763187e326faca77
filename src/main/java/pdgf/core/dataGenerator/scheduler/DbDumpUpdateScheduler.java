package pdgf.core.dataGenerator.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import pdgf.common.events.UpdateProgress;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.worker.AbstractWorker;
import pdgf.core.dataGenerator.worker.DbDumpRowWorker;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.NotSupportedException;
import pdgf.core.parser.BooleanParser;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;
import pdgf.util.bitset.MyBitSet;

public class DbDumpUpdateScheduler extends Scheduler {
  private final static boolean DEBUG = false;
  private final Logger log;

  public DbDumpUpdateScheduler() throws ConfigurationException {
    super(
        Constants.CONCURRENT_SCHED_DEFAULT_WORKUNIT_SIZE,
        "" + StaticHelper.d("") + "",
        true);
    log = Logger.getLogger(DefaultScheduler.class);
  }

  /**
   * Uses a poison pill (Update array with one Update that isLast) to signal the
   * end of the Updates
   */
  private BlockingQueue<WorkUnit> updatesQueue = null;

  private boolean withoutDeletedIDs;

  @Override
  public WorkUnit getNextWorkunit(int workerID, WorkUnit workerWU) {
    try {
      WorkUnit wu = updatesQueue.take();
      if (wu.updates != null && wu.updates[0].isLastUpdate()) {
        wu.pause = true;
        generationFinished();
      } else {
        rowsDone.addAndGet(wu.subWus.length);
      }
      return wu;
    } catch (InterruptedException e) {
      log.fatal(e);
    }
    return null;
  }

  private DbDumpProducer producer;
  private AtomicLong rowsDone = new AtomicLong(0);
  private long generatingRowCount;

  @Override
  public void start() {
    super.start();
    if (updatesQueue == null) {
      updatesQueue = Constants.BLOCKING_QUEUES_STRATEGY.getDefaultInstance(
          Constants.CONCURRENT_SCHED_QUEUE_SIZE_PER_WORKER * this.getWorkerCount(),
          WorkUnit.class);
    }
    Partition schedulerWU = getCurrentSchedulerWU();
    generatingRowCount = DbDumpProducer.getRowsInUpdate(
        schedulerWU.updateID,
        this.getProject().getTable(schedulerWU.tableID).getUpdateBlackBox(),
        withoutDeletedIDs);

    producer = new DbDumpProducer(
        updatesQueue, getWorkunitSize(), getWorkerCount(), getProject(),
        schedulerWU.tableID, schedulerWU.updateID, withoutDeletedIDs);
    producer.start();
  }

  @Override
  public boolean isPauseSupported() {
    return false;
  }

  @Override
  public void stop() throws NotSupportedException {
    if (this.producer != null) {
      producer.stopMe();
    }
    super.stop();
  }

  @Override
  public void pause() throws NotSupportedException {
    throw new NotSupportedException(
        "" + StaticHelper.d("") + "");
  }

  @Override
  public UpdateProgress getProgress() throws NotSupportedException {
    if (this.rowsDone != null && schedulerWU != null) {
      long currentRow = rowsDone.get();
      long elapsedTime = 1 + (stopped ? stopTime - startTime : System
          .currentTimeMillis() - startTime);
      String tableName = getProject().getTable(schedulerWU.tableID).getName();
      return new UpdateProgress(
          tableName, schedulerWU.updateID, startTime, elapsedTime, 0,
          generatingRowCount, currentRow);
    } else {
      return null;
    }
  }

  @Override
  public AbstractWorker getNewSchedulerWorker(
      Project p, int workerCount, int workerID, SchedulerIF scheduler,
      MetaScheduler metaScheduler) throws ConfigurationException {
    return new DbDumpRowWorker(
        this.getWorkunitSize(),
        p, workerCount, workerID, scheduler, metaScheduler);
  }

  @Override
  public Class getSchedulerWorkerClass() {
    return DbDumpRowWorker.class;
  }

  @Override
  public void initialize(int workers) throws ConfigurationException,
      XmlException {
  }

  @Override
  protected void initStage0_configParsers() throws ConfigurationException {
    addNodeParser(new BooleanParser(
        false, true,
        NODE_PARSER_excludeDeletedIds, NODE_PARSER_excludeDeletedIds_desc, this) {
      @Override
      public void retrieveParsedValues(boolean value) throws XmlException,
          ConfigurationException {
        withoutDeletedIDs = value;
      }
    });
  }

  @Override
  public long getFirstSortingIDForPartition(Partition wu) {
    return 0;
  }

  private static final String NODE_PARSER_excludeDeletedIds =
      "" + StaticHelper.d("") + "";
  private static final String NODE_PARSER_excludeDeletedIds_desc =
      "" + StaticHelper.d("") + "";

  static class DbDumpProducer extends Thread {
    WorkUnit[] batch;
    int batch_pos = 0;
    private int sortingID;
    private int workUnitSize;
    private BlockingQueue<WorkUnit> queue;
    AtomicBoolean finished = new AtomicBoolean(false);
    private boolean notStoped = true;
    private int workerCount;
    private Project project;
    private int tableID;
    private int updateID;
    private boolean withoutDeleted;

    public DbDumpProducer(
        BlockingQueue<WorkUnit> q, int workUnitSize, int workers, Project p,
        int tableID, int updateID, boolean withoutDeleted) {
      setPriority(Constants.CONCURRENT_PRODUCER_PRIORITY);
      setDaemon(false);
      queue = q;
      this.workUnitSize = workUnitSize;
      workerCount = workers;
      project = p;
      this.tableID = tableID;
      this.updateID = updateID;
      this.withoutDeleted = withoutDeleted;
      batch = new WorkUnit[workUnitSize];
      setName(getClass().getName());
    }

    public void stopMe() {
      notStoped = false;
    }

    public boolean finished() {
      return finished.get();
    }

    @Override
    public void run() {
      sortingID = 0;
      notStoped = true;
      finished.set(false);
      UpdateBlackBox updateBB = project.getTable(tableID).getUpdateBlackBox();
      long maxID = updateBB.getMaxID(updateID);
      long time = System.currentTimeMillis();
      long currentRow = 0;
      for (long id = 0; id <= maxID && notStoped; id++) {
        if (withoutDeleted && updateBB.isAlreadyDeleted(id, updateID)) {
          continue;
        }
        WorkUnit wu = new WorkUnit(id, currentRow, tableID, updateID,
            currentRow, currentRow);
        currentRow++;
        enqueue(wu);
      }
      time = System.currentTimeMillis() - time + 1;
      finish();
      finished.set(true);
    }

    public static long getRowsInUpdate(
        int updateID, UpdateBlackBox updateBB, boolean withoutDeleted) {
      if (withoutDeleted) {
        return updateBB.getExistingIDsCount(updateID);
      } else {
        return updateBB.getMaxID(updateID);
      }
    }

    protected void enqueue(WorkUnit u) {
      batch[batch_pos++] = u;
      if (batch_pos == workUnitSize) {
        try {
          queue.put(new WorkUnit(sortingID++, batch));
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        batch = new WorkUnit[workUnitSize];
        batch_pos = 0;
      }
    }

    protected void finish() {
      if (batch_pos > 0) {
        WorkUnit[] lastUpdates = new WorkUnit[batch_pos];
        System.arraycopy(batch, 0, lastUpdates, 0, batch_pos);
        try {
          queue.put(new WorkUnit(sortingID++, lastUpdates));
        } catch (InterruptedException e) {
        }
      }
      Update[] poisonPill = new Update[1];
      poisonPill[0] = new Update(true);
      try {
        for (int i = 0; i < workerCount; i++) {
          WorkUnit wu = new WorkUnit(sortingID++, poisonPill);
          wu.pause = true;
          queue.put(wu);
        }
      } catch (InterruptedException e) {
      }
      batch = new WorkUnit[workUnitSize];
      batch_pos = 0;
    }
  }

  private int deletedIDsCache_tableID = -1;
  private int deletedIDsCache_lastUpdateID = 0;
  private MyBitSet deletedIDsCache = null;
}
