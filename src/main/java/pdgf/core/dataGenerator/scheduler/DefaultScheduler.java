package pdgf.core.dataGenerator.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pdgf.common.events.UpdateProgress;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.worker.AbstractWorker;
import pdgf.core.dataGenerator.worker.RowWorker;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.NotSupportedException;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

/**
 * Standard Scheduler. Used for regular data.
 */
public class DefaultScheduler extends Scheduler {

    private final boolean DEBUG = false;
    
    private final Logger log = Logger.getLogger(DefaultScheduler.class);
    /** how many rows are handed out per work unit*/
    private static final int WORKUNIT_SIZE = Constants.
            CONCURRENT_SCHED_DEFAULT_WORKUNIT_SIZE;
    /** current row in the current scheduler WU */
    private AtomicLong curRow = new AtomicLong(0);
    private Table currentTable = null;
    
    public DefaultScheduler() throws ConfigurationException {
        super(WORKUNIT_SIZE,
                ""
                + StaticHelper.d("")
                + "" + Constants.CONCURRENT_SCHED_DEFAULT_WORKUNIT_SIZE + ""
                + StaticHelper.d("")
                + "", false);
    }
    
    
    @Override
    public WorkUnit getNextWorkunit(int workerID, WorkUnit wu) {
        Partition schedWU = schedulerWU;
        long wuFirstRow = curRow.getAndAdd(WORKUNIT_SIZE);
        // once we exceeded the scheduler partition set finished to true
        if (wuFirstRow <= schedWU.rowStop && !stopped) {
            long wuLastRow = wuFirstRow+WORKUNIT_SIZE-1;
            if (wuLastRow > schedWU.rowStop) {
                wuLastRow = schedWU.rowStop;
            }
            wu.set(schedWU.tableID, schedWU.updateID, wuFirstRow,
                   wuLastRow, calculateSortingID(wuFirstRow));
        } else {
            // finished with the workload -> stop worker + information about
            // finished workers
            wu.set(schedWU.tableID, schedWU.updateID, -1, -1);
            wu.pause = true;
            generationFinished(schedWU);
        }
        return wu;
    }

    protected void generationFinished(Partition schedWU) {
        if (finishedWorkers.incrementAndGet() == workerCount) {
            stopped = true;
            this.stopTime = System.currentTimeMillis();
            if (log.isEnabledFor(Level.DEBUG)) {
             log.debug("" + StaticHelper.d("") + "" +
                     schedWU.rowStop+"" + StaticHelper.d("") + "" +
                    schedWU.rowStop*getProject().getTable(schedWU.tableID).getFields().length *1000L/
                    ((this.stopTime-startTime)+1));
            }
            // notify the metascheduler about our status
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    metascheduler.schedulerFinishedSignal();
                }
            });
            t.setPriority(Constants.CONCURRENT_SCHEDULER_SIGNALR_PRIORITY);
            t.start();
        }
    }

    @Override
    public void start() {
        super.start();
    }

     @Override
    public boolean isPauseSupported() {
        return false;
    }

    @Override
    public void stop() throws NotSupportedException {
        stopped = true;
    }

    @Override
    public void pause() throws NotSupportedException {
        throw new NotSupportedException("" + StaticHelper.d("")
                + "");
    }

    @Override
    public UpdateProgress getProgress() throws NotSupportedException {
        if (curRow==null || schedulerWU==null) return null;
        int tableID = schedulerWU.tableID;
        if (tableID < 0) {
            return null;
        }
        long currentRow = curRow.get();
        long elapsedTime = 1+ (stopped ?
            stopTime-startTime :
            System.currentTimeMillis()-startTime);
        String tableName = getProject().getTable(tableID).getName();
        return new UpdateProgress(tableName, schedulerWU.updateID,
                startTime, elapsedTime, schedulerWU.rowStart, schedulerWU.rowStop,
                currentRow);
    }

    @Override
    public void schedulerWorkUnitChanged(Partition schedulerWU) throws ConfigurationException {
        super.schedulerWorkUnitChanged(schedulerWU);
        curRow.set(schedulerWU.rowStart);
    }

    @Override
    public long getFirstSortingIDForPartition(Partition schedulerWU) {
        return calculateSortingID(schedulerWU.rowStart);
    }

    /**
     * Returns the sorting ID (work unit index) for the given row.
     */
    private long calculateSortingID(long currentRow) {
        return  (currentRow/WORKUNIT_SIZE);
    }

    @Override
    public Class getSchedulerWorkerClass() {
        return RowWorker.class;
    }

    @Override
    public AbstractWorker getNewSchedulerWorker(
            Project project, int workerCount, int workerID,
            SchedulerIF scheduler, MetaScheduler metaScheduler) 
            throws ConfigurationException {
        return new RowWorker(
                getWorkunitSize(), project, workerCount, workerID, scheduler,
                metaScheduler);
    }

    @Override
    public void initialize(int workers) throws ConfigurationException,
            XmlException {
    }

    @Override
    protected void initStage0_configParsers() {
    }
}
