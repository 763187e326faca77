package pdgf.core.dataGenerator.scheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.common.PDGFProperties;
import pdgf.common.Signaler;
import pdgf.common.events.MetaSchedulerProgress;
import pdgf.common.events.TableProgress;
import pdgf.common.events.UpdateProgress;
import pdgf.common.jmx.SelfMonitoring;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dataGenerator.worker.AbstractWorker;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.NotSupportedException;
import pdgf.output.FileOutputIF;
import pdgf.plugin.Output;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

/**
 * The meta scheduler is responsible for generating all tables from the given
 * {@link Project}. Therefore each table has an associated scheduler, see
 * {@link Project#getTableSchedulers()}. Table generation might be interrupted
 * by {@link #stop()} or {@link #pause()}.</br>
 * The {@link MetaScheduler} holds all {@link AbstractWorker} which process data
 * for the currently active table. If the next table should be processed already
 * running workers will be removed and replaced by such from the new {@link #currentlyActiveScheduler}
 */
public class MetaScheduler  {

	private final Logger log = Logger.getLogger(MetaScheduler.class);

	private static final int UPDATID_HISTORICAL = 0;
	private static final int UPDATID_FIRST_INCREMENTAL = 0;

	/** Debug mode switch */
	private static final boolean DEBUG = false;

    private DataGenerator dataGenerator;

    /** The {@link Project} that is to be generated on this node */
    private Project p;

    /** Per worker {@link Project} copies */
    private Project[] perWorkerProjects;

    /** All {@link AbstractWorker} which are to be used to process a single table */
    private AbstractWorker[] workers = null;

    /** The {@link Scheduler} instances of all {@link Table}s within {@link #p} */
    private Scheduler[] schedulers;

    /** The index of the currently running table in {@link #tablesToGenerate} */
    private int currentTableID;

    /** {@link Partition}s of all tables that are to be generated on this node */
    private Partition[] tablesToGenerate;

    /** Names of all tables that are to be generated on this node */
    private String[] tableToGenerateNames;

    /** Reference to the currently active {@link Scheduler} */
    private Scheduler currentlyActiveScheduler;

    /** The current generation update interval id for the currently running table */
    private int currTableUpdateID = UPDATID_HISTORICAL;

    private long starttime = -1;
    private long tableStartTime = Integer.MIN_VALUE;

    /** The start time of the last nextSchedulerWorkUnit call */
    private long updateStartTime = 0;

    /** Flag for pausing current table generation */
    private boolean isPaused;

    private long lastUpdateOutputSize = 0;

    /** The total number of bytes written up to the end of the last table */
    private long lastTableOutputSize = 0;

    /** Moment in time where the generation progress was printed last */
    private long lastProgressReportTime;

    /** The last table update ID that was reported as finished */
    private int progressReport_lastUpdateID;

    private CyclicBarrier allPausedBarrier;

    private Output currentlyActiveOutput;

    private Signaler contextSwitchThread;

	private boolean printContinousInformationOnUpdate = false;

    /** A carriage return followed by blanks */
    private static final String blankLine;

    static {
        char[] blank = new char[80];
        Arrays.fill(blank, ' ');
        blank[0] = '\r';
        blankLine = new String(blank);
    }

    public MetaScheduler(DataGenerator dataGenerator) {
        this.dataGenerator = dataGenerator;
   }

    public void initialize(Project p, Project[] perWorkerProjects, int threadCount) throws ConfigurationException, XmlException {
        this.p = p;
        this.perWorkerProjects = perWorkerProjects;

        tableStartTime = Integer.MIN_VALUE;

        currentTableID = -1;
        currTableUpdateID = UPDATID_HISTORICAL;

        lastUpdateOutputSize = 0;
        updateStartTime = 0;
        lastTableOutputSize = 0;
        starttime = -1;
        currentlyActiveOutput = null;

        workers = new AbstractWorker[threadCount];

        // initialize all schedulers
        schedulers = p.getTableSchedulers();

        for (int tableID = 0; tableID < schedulers.length; tableID++) {
            schedulers[tableID].setMetaScheduler(this);
            schedulers[tableID].setPerThreadProjects(perWorkerProjects);
        }
    }

   /**
    * Starts to generate all tables that are not excluded.
    * @throws ConfigurationException 
    */
    public void start() throws ConfigurationException {
        ArrayList<Table> tablesToGenerate =new ArrayList<Table>();
        
        for (Table table: p.getTables()) {
            if (!table.isExcluded()) {            
                tablesToGenerate.add(table);
            }
        }

        start(tablesToGenerate.toArray(new Table[tablesToGenerate.size()]));
    }
    
   /**
    * Starts to generate tables.
    * Warning: The tables must not be a full list and specify the complete DML!
    * @param tables
    * @throws ConfigurationException 
    */
    public void start(Table[] tables) throws ConfigurationException {
        String[] tableNames = new String[tables.length];
        tablesToGenerate = new Partition[tables.length];

        // build names and row ranges for the tables to process on this node
        for (int i = 0; i < tableNames.length; i++) {
            Table t = tables[i];
            tableNames[i] = t.getName();

            // compute per node row start and end positions from the local knowledge only
            Partition prePartition = t.getScheduler().getPartitioner().getPrePartition(t.getProject(), t);
            // narrowing the pre partition to the part of this node
            Partition nodePartition = t.getScheduler().getPartitioner().getNodePartition(t.getProject(), prePartition);

            tablesToGenerate[i] = nodePartition;
        }

        this.tableToGenerateNames = tableNames;

        // if the system property is set, print the partitions to generate
        if (PDGFProperties.getSystemProperty(StaticHelper.d(""), false)) {
            System.out.println(StaticHelper.d(""));
            for (int i = 0; i < tablesToGenerate.length; i++) {
                System.out.println(tablesToGenerate[i]);
            }
        }

        tableStartTime = Integer.MIN_VALUE;
        currentTableID = -1;
        currTableUpdateID = UPDATID_HISTORICAL;
        lastUpdateOutputSize = 0;
        starttime = -1;

        // initialize workers
        reInitializeWorkers(schedulers[0], p, perWorkerProjects);

        ThreadGroup tg = new ThreadGroup(getClass().getSimpleName() + StaticHelper.d(""));

        isPaused = false;

        contextSwitchThread = new Signaler(StaticHelper.d(""), tg, false, new Signaler.SignalDispatcher() {
            @Override
            public void doSignal() {
               if (!MetaScheduler.this.isPaused()) {
                    try {
                        nextSchedulerWorkUnit();
                   } catch (ConfigurationException e) {
                        MetaScheduler.this.log.fatal(StaticHelper.d(""), e);
                        Controller.getInstance().getDataGenerator().stop();
                    }
               }
            }
        }) {
            @Override
            public void run() {
                super.run();
                // if self monitoring is enabled
                if (Constants.SELF_MONITORING_ENABLED) {
                    SelfMonitoring.instance().storeThreadInfo(StaticHelper.d(""));
                }
            }
        };

        contextSwitchThread.setPriority(Constants.CONCURRENT_MEATASCHEDULER_SIGNALR_PRIORITY);
        
        // start the context switch thread
        contextSwitchThread.start();

        Runnable pausedThread = new Runnable() {
            @Override
            public void run() {
                contextSwitchThread.signal();
            }
        };

        allPausedBarrier = new CyclicBarrier(workers.length +1, pausedThread);

        starttime = System.currentTimeMillis();
        nextSchedulerWorkUnit();
        String msg = StaticHelper.d("") + p.getNodeNumber()
                + StaticHelper.d("") + p.getNodeCount()
                + StaticHelper.d("") + workers.length
                + StaticHelper.d("");
        log.debug(msg);
    }

    public void stop() {
        isPaused = true;
        if (currentlyActiveScheduler != null) {
            currentlyActiveScheduler.stop();
        }
        if (workers != null) {
            for (int i = 0; i < workers.length; i++) {
                if (workers[i] != null) {
                    log.trace(StaticHelper.d("") + p.getNodeNumber()
                            + StaticHelper.d("") + (i + 1)
                            + StaticHelper.d("") + workers[i].isAlive());
                    workers[i].stopWorker();
                    log.trace(StaticHelper.d("") + p.getNodeNumber()
                            + StaticHelper.d(""));
                    long start = System.currentTimeMillis();
                    try {
                        workers[i].join(100);
                    } catch (InterruptedException e) {
                    }
                    if (System.currentTimeMillis() - start > 100) {
                        log.trace(StaticHelper.d("") + p.getNodeNumber()
                                + StaticHelper.d("") + (i + 1)
                                + StaticHelper.d(""));
                        try {
                            workers[i].interrupt();
                            workers[i].join(100);
                        } catch (InterruptedException e) {
                        } catch (SecurityException e) {
                            log.warn(StaticHelper.d("") + p.getNodeNumber()
                                    + StaticHelper.d("") + (i + 1)
                                    + StaticHelper.d(""));
                        }
                    }
                }
            }

            String msg = StaticHelper.d("") + p.getNodeNumber()
                    + StaticHelper.d("");
            log.debug(msg);
        }
        // stop the context switch thread
        stopContextSwitchThread();
    }

    public void pause() {
        isPaused = false;
        if (currentlyActiveScheduler.isPauseSupported()) {
            try {
                currentlyActiveScheduler.pause();
                isPaused = true;
            } catch (NotSupportedException e) {
            }
        }
        if (!isPaused) {
            String msg = StaticHelper.d("")
                    + getTableToGenerate(currentTableID).getName()
                    + StaticHelper.d("") + currentlyActiveScheduler.getName();
            log.warn(msg);
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    public AbstractWorker[] getWorkers() {
        return workers;
    }

    private Table getTableToGenerate(int currentTableID) {
        return getTableToGenerate(tablesToGenerate[currentTableID]);
    }

    private Table getTableToGenerate(Partition wu) {
        return p.getTable(wu.tableID);
    }

    /**
     * Callback method, that is called when a {@link SchedulerIF} has finished
     * This method is called once per paralleled generated table or partition of
     * it. If the last of all the workers finished the related {@link SchedulerIF}
     * this method is called and calls the {@link #contextSwitchThread}
     */
    public void schedulerFinishedSignal() {

        // if self monitring is enabled
        if(Constants.SELF_MONITORING_ENABLED) {

            String key;
            if (currentTableID >= 0){
                key = currentlyActiveScheduler.getClass().getName() + StaticHelper.d("") + getTableToGenerate(currentTableID).getName();
            } else {
                key = currentlyActiveScheduler.getClass().getName();
            }

            SelfMonitoring.instance().storeThreadInfo(key);
            SelfMonitoring.instance().storeThreadInfo(StaticHelper.d(""));
        }

        try {
           allPausedBarrier.await();
        } catch (InterruptedException e) {
        } catch (BrokenBarrierException e) {
        }
    }

     public void schedulerPausedSignal() {
        try {
            allPausedBarrier.await();
        } catch (InterruptedException e) {
        } catch (BrokenBarrierException e) {
        }
    }

    public void workerPausedSignal(AbstractWorker w) {
        try {
            allPausedBarrier.await();
        } catch (InterruptedException e) {
        } catch (BrokenBarrierException e) {
        }
    }

    public DataGenerator getDataGenerator() {
        return dataGenerator;
    }

    /**
     * Get the meta scheduler progress information
     * @return the progress information
     */
    public MetaSchedulerProgress getProgress() {
        if (starttime <= 0) {
            return null;
        }
        TableProgress tableProgress = null;
        UpdateProgress updateProgress = null;
        if (currentlyActiveScheduler != null) {
            try {
                updateProgress = currentlyActiveScheduler.getProgress();
            } catch (NotSupportedException e) {
            }
        }
        // not thread safe currently
        long totalWrittenBytes = getTotalWrittenBytes();

        long currentTime = System.currentTimeMillis();
        if (tablesToGenerate != null && currentTableID < tablesToGenerate.length && currentTableID >= 0) {
            Table currentTable = getTableToGenerate(currentTableID);
            boolean isupdateTable = currentTable.isIncrementalUpdate();

            int updateFirstID;
            int updateLastID;
            if (isupdateTable) {
                updateFirstID = currentTable.getUpdateFirstID();
                updateLastID = currentTable.getUpdateLastID();
            } else {
                updateFirstID = UPDATID_HISTORICAL;
                updateLastID = UPDATID_HISTORICAL;
            }

            long currentUpdateSize = totalWrittenBytes - lastUpdateOutputSize;
            long currentTableByteSize = totalWrittenBytes - lastTableOutputSize;
            long tableProccessingTime = 1+currentTime - tableStartTime;
            tableProgress = new TableProgress(currentTable.getName(), isupdateTable, tableStartTime, tableProccessingTime, updateFirstID, updateLastID, currTableUpdateID, currentTableByteSize, updateProgress);
        }
        long totalElapasedTime = 1+currentTime - starttime;
        return new MetaSchedulerProgress(tableToGenerateNames, currentTableID, starttime, totalElapasedTime, totalWrittenBytes, tableProgress);
    }

    public Scheduler getActiveScheduler() {
        return currentlyActiveScheduler;
    }


    private void reInitializeWorkers(SchedulerIF s, Project p, Project[] perWorkerProjects) throws ConfigurationException {
        for (int threadID = 0; threadID < workers.length; threadID++) {
            if (workers[threadID] != null) {
                workers[threadID].stopWorker();
                workers[threadID] = null;
            }

        }
        for (int threadID = 0; threadID < workers.length; threadID++) {
            workers[threadID] = s.getNewSchedulerWorker(
                    perWorkerProjects[threadID],
                    workers.length,
                    threadID, s, this);
            workers[threadID].initialize();
        }
    }

    /**
     * Switches to the next {@link SchedulerIF} or to the next re-generation id
     * of the existing one.
     * <ul>
     * <li> if updates are enabled and updates are left: next update of the current table, else
     * <li> next table
     * </ul>
     *
     * @throws ConfigurationException
     */
    private void nextSchedulerWorkUnit() throws ConfigurationException {
        // notify all listeners about updated progress
        notifyProgressListeners();
        
        
        // general info for comprehensive progress update below
        int oldTableID = currentTableID;
        int oldTableUpId = currTableUpdateID;

        // if we have a table and the table is set to be updated
        boolean nextTableAvailable = true;
        boolean isNextTable = false;
        if (currentTableID >= 0
                && getTableToGenerate(currentTableID).isIncrementalUpdate()) {
            // advance to the next update, or to the next table after the last update
            currTableUpdateID++;
            if (currTableUpdateID > getTableToGenerate(currentTableID)
                    .getUpdateLastID()) {
                nextTableAvailable = nextTable();
                isNextTable = true;
            }
        } else {
            // this is the historical run of the first table or all the following tables
            nextTableAvailable = nextTable();
            isNextTable = true;
        }

        // configure the scheduler and execute the next workunit
        if (nextTableAvailable) {
            Partition schedulerWU = tablesToGenerate[currentTableID];
            Partition updatePartition = new Partition(schedulerWU);
            updatePartition.setUpdateID(currTableUpdateID);

            // configure the scheduler for the partition to generate
            currentlyActiveScheduler.configureWorkTask(updatePartition);

            // inform output extensions about update to proceed
            currentlyActiveOutput.tableChanged(getTableToGenerate(currentTableID).getTableID(),
                    currTableUpdateID, currentlyActiveScheduler.getFirstSortingIDForPartition(updatePartition));

            // print comprehensive progress report to the screen
            printProgressReport(oldTableID, oldTableUpId, isNextTable);

            currentlyActiveScheduler.start();
            continueWorkers();
            
            // notify all listeners about updated progress
            notifyProgressListeners();
            
        } else {
            // generation has actually finished

            // print comprehensive progress report to the screen
            cleanAfterSuccesfullFinished(oldTableID, oldTableUpId);
        }
    }

    private void notifyProgressListeners() {
    }

    /**
     * Called when the generation has finished.
     * @param oldTableID
     * @param oldTableUpId
     */
    private void cleanAfterSuccesfullFinished(int oldTableID, int oldTableUpId) {
        // notify all listeners, that we have finished
        currentTableID = Table.LAST_TABLE_ID;
        printProgressReport(oldTableID, oldTableUpId, false);

        if (currentlyActiveOutput != null) {
            currentlyActiveOutput.tableChanged(Table.LAST_TABLE_ID, -1, -1);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                stopContextSwitchThread();
                getDataGenerator().notifyGenerationFinished(StaticHelper.d(""), true);
            }
        }, StaticHelper.d("")).start();
    }

    private void stopContextSwitchThread() {
        if (contextSwitchThread != null) {
            contextSwitchThread.stopMe();
            // a stop on the context switch thread itself must not wait for that thread
            if (contextSwitchThread != Thread.currentThread()) {
                try {
                    contextSwitchThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            contextSwitchThread = null;
        }
    }

    /**
     * Selects the next table to generate and switches scheduler and output to it
     * @return false if no table is left to generate
     * @throws ConfigurationException 
     */
    private boolean nextTable() throws ConfigurationException {
        while( (++currentTableID < tablesToGenerate.length) && tablesToGenerate[currentTableID].isExcluded()) ;
        if (currentTableID == tablesToGenerate.length) {
            return false;
        }
        if (getTableToGenerate(currentTableID).isIncrementalUpdate()) {
            currTableUpdateID = getTableToGenerate(currentTableID)
                    .getUpdateFirstID();
        } else {
            currTableUpdateID = UPDATID_HISTORICAL;
        }
        tableChanged();
        return true;
    }

    private void tableChanged() throws ConfigurationException {
        currentlyActiveScheduler = getTableToGenerate(currentTableID)
                .getScheduler();
        if (getTableToGenerate(currentTableID).isIncrementalUpdate()
                && !currentlyActiveScheduler.updatesSupported()) {
            throw new NotSupportedException(
                    StaticHelper.d("") + getTableToGenerate(currentTableID).getNodeInfo()
                            + StaticHelper.d("")
                            + currentlyActiveScheduler.getNodeInfo()
                            + StaticHelper.d(""));
        }
        if (!currentlyActiveScheduler.getSchedulerWorkerClass().isInstance(
                workers[0])) {
            reInitializeWorkers(currentlyActiveScheduler, p, perWorkerProjects);
        }
        Output out = getTableToGenerate(currentTableID).getOutput();
        if (out == null) {
            throw new ConfigurationException(StaticHelper.d("") + getTableToGenerate(currentTableID) + StaticHelper.d(""));
        }
        
        if (currentlyActiveOutput != out && currentlyActiveOutput != null) {
            try {
                currentlyActiveOutput.tableChanged(Table.LAST_TABLE_ID, -1, -1);
            } catch (Exception e) {
                log.fatal(e);
                Controller.getInstance().getDataGenerator().stop();
            }
        }
        currentlyActiveOutput = out;
        
        if (currentlyActiveOutput.isClosed()) {
            try {
                currentlyActiveOutput.open();
            } catch (IOException e) {
                log.fatal(e);
                Controller.getInstance().getDataGenerator().stop();
            } catch (ConfigurationException e) {
                log.fatal(e);
                Controller.getInstance().getDataGenerator().stop();
            }
        }
        
        for (int i = 0; i < workers.length; i++) {
            workers[i].setScheduler(currentlyActiveScheduler);
            workers[i].setOutput(currentlyActiveOutput);
        }
    }

    private final void continueWorkers() {
        for (int i = 0; i < workers.length; i++) {
            if (!workers[i].isRunning()) {
                if (workers[i].hasDied) {
                    log.fatal(StaticHelper.d(""));
                    log.debug(StaticHelper.d(""), workers[i].callerStackTrace);
                }
                workers[i].start();
            } else {
                workers[i].resumeWorker();
            }
        }
    }

    private long getTotalWrittenBytes() {
        long size = -1;
        Output[] outputs = p.getTableOutputs();
        for (Output output: outputs) {
            if (output != null && output instanceof FileOutputIF) {
                if (size > -1) {
                    size += ((FileOutputIF)output).getWritenBytes();
                } else {
                    size = ((FileOutputIF)output).getWritenBytes();
                }
            }
        }

        return size;
    }

    /**
     * Concurrency issue:
     * ==================
     * This method accesses getTableToGenerate(currentTableID) which is initially changed by nextTable().
     * Since the context switch thread waits until every worker is paused and only starts a switch after
     * that there is no way for threads to be in different table contexts in the same time.
     * 
     * @param generateTableIDX
     * @param generateTableIDXupdateID
     *  The update ID which generation just finished
     * @param isNextTable
     */
    private void printProgressReport(int generateTableIDX, int generateTableIDXupdateID, boolean isNextTable) {
        // report only on a new table or when the progress interval has elapsed
        long currentTime = System.currentTimeMillis();

        if (isNextTable||
                (Constants.GENERATION_PROGRESS_UPDATE_INTERVALL > 0 && currentTime - lastProgressReportTime >= Constants.GENERATION_PROGRESS_UPDATE_INTERVALL)) {
            lastProgressReportTime = currentTime;

            if (tableStartTime != Integer.MIN_VALUE) {
                long updateProccessingTime = currentTime - updateStartTime;
                updateProccessingTime = (updateProccessingTime == 0) ? 1 : updateProccessingTime; // we are in milliseconds

                long totalWrittenBytes = getTotalWrittenBytes();
                long currentUpdateSize = totalWrittenBytes - lastUpdateOutputSize;
                lastUpdateOutputSize += currentUpdateSize;

                StringBuilder sb = new StringBuilder();
                if(printContinousInformationOnUpdate) {
                    printUpdateGenerationProgress(generateTableIDX, generateTableIDXupdateID, updateProccessingTime, currentUpdateSize, sb);
                }

                // if we moved on to the next table or the whole generation has finished
                if (isNextTable && generateTableIDX >= 0 || currentTableID == Table.LAST_TABLE_ID) {
                    // have finished the whole current table
                    if(p.getNodeCount() > 1){
                        sb.append(StaticHelper.d("")).append(p.getNodeNumber()).append(StaticHelper.d("")).append(p.getNodeCount()).append(StaticHelper.d(""));
                    }

                    long tableProccessingTime = currentTime - tableStartTime;
                    sb.append(StaticHelper.d("")).append(generateTableIDX + 1).append(StaticHelper.d("")).append(tablesToGenerate.length);
                    sb.append(StaticHelper.d("")).append(getTableToGenerate(generateTableIDX).getName());
                    sb.append(StaticHelper.d("")).append(NumberUtils.formatTime(tableProccessingTime));

                    long currentTableSize = totalWrittenBytes - lastTableOutputSize;
                    lastTableOutputSize += currentTableSize;

                    if (currentTableSize > 0) {
                        sb.append(StaticHelper.d("")).append(NumberUtils.formatBytes(currentTableSize));
                        sb.append(StaticHelper.d("")).append(NumberUtils.formatBytesPerMillisecond(tableProccessingTime, currentTableSize));
                    }

                    // if self monitoring is enabled
                    if(Constants.SELF_MONITORING_ENABLED){

                        SelfMonitoring.instance().storeGenerationInfo(getTableToGenerate(generateTableIDX).getName(),
                            tableProccessingTime, currentTableSize, NumberUtils.formatBytesPerMillisecond(tableProccessingTime, currentTableSize));
                    }
                }

                // if self monitoring is enabled and this table update is not incremental
                if (Constants.SELF_MONITORING_ENABLED && !getTableToGenerate(generateTableIDX).isIncrementalUpdate()){
                    SelfMonitoring.instance().storeGenerationInfo(getTableToGenerate(generateTableIDX).getName(),
                            updateProccessingTime, currentUpdateSize, NumberUtils.formatBytesPerMillisecond(updateProccessingTime, currentUpdateSize));
                }

                if (sb.length() > 0) {
                    log.info(sb.toString());
                }
            }
            updateStartTime = currentTime;

            // have a new table
            if (isNextTable) {
                tableStartTime = currentTime;
                progressReport_lastUpdateID = UPDATID_HISTORICAL;

                StringBuilder sb = new StringBuilder();
                sb.append(StaticHelper.d(""));
                if(p.getNodeCount() > 1){
                    sb.append(StaticHelper.d("")).append(p.getNodeNumber()).append(StaticHelper.d("")).append(p.getNodeCount()).append(StaticHelper.d(""));
                }
                sb.append(StaticHelper.d("")).append(currentTableID + 1).append(StaticHelper.d("")).append(tablesToGenerate.length);
                sb.append(StaticHelper.d("")).append(getTableToGenerate(currentTableID).getName());

                sb.append(StaticHelper.d(""));
                if (getTableToGenerate(currentTableID).isIncrementalUpdate()) {
                    sb.append(StaticHelper.d(""));
                    if (currTableUpdateID == UPDATID_HISTORICAL) {
                        sb.append(StaticHelper.d(""));
                    }else {
                        sb.append(currTableUpdateID).append('/').append(getTableToGenerate(currentTableID).getUpdateLastID());
                    }
                } else {
                    sb.append(StaticHelper.d(""));
                    sb.append(tablesToGenerate[currentTableID].rowStart + 1).append('-').append(
                            tablesToGenerate[currentTableID].rowStop + 1);
                    sb.append(StaticHelper.d("")).append(getTableToGenerate(currentTableID).getSize());
                }
                if (sb.length() > 0) {
                    log.info(sb.toString());
                }
            }
        }
    }

    private void printUpdateGenerationProgress(int tableID, int updateID, long updateProccessingTime, long totalOutputSize, StringBuilder sb) {
        sb.append(StaticHelper.d(""));
        if(p.getNodeCount() > 1){
            sb.append(StaticHelper.d("")).append(p.getNodeNumber()).append(StaticHelper.d("")).append(p.getNodeCount()).append(StaticHelper.d(""));
        }

        if (getTableToGenerate(tableID).isIncrementalUpdate()){
            sb.append(StaticHelper.d(""));
        } else {
            sb.append(StaticHelper.d(""));
        }
        sb.append(tableID + 1).append(StaticHelper.d("")).append(tablesToGenerate.length);
        sb.append(StaticHelper.d("")).append(getTableToGenerate(tableID).getName());
        sb.append(StaticHelper.d(""));
        if (getTableToGenerate(tableID).isIncrementalUpdate()) {
            sb.append(StaticHelper.d(""));
            if (updateID == UPDATID_HISTORICAL) {
                sb.append(StaticHelper.d(""));
            } else {
                // write the range that we generated
                sb.append(progressReport_lastUpdateID).append('-');
                sb.append(updateID).append('/').append(getTableToGenerate(tableID).getUpdateLastID());
                progressReport_lastUpdateID = updateID;
            }
        }
        sb.append(StaticHelper.d(""));
        sb.append(NumberUtils.formatTime(updateProccessingTime));
        if (totalOutputSize > 0){
            sb.append(StaticHelper.d(""));
            sb.append(NumberUtils.formatBytes(totalOutputSize));
            sb.append(StaticHelper.d(""));
            sb.append(NumberUtils.formatBytesPerMillisecond(updateProccessingTime, totalOutputSize));
        }
    }

    /**
     * @return the currently active Output extension
     */
    public Output getActiveOutput() {
        return currentlyActiveOutput;
    }

    /**
     * The PauseThread waits all the time for a thread generating data to finish and than changes to the next workunit
     * if necessary.
     */
    private class PausedThread_ extends Thread {

        ReentrantLock lock = new ReentrantLock();
        Condition nextSignal = lock.newCondition();

        private boolean doContextSwitch;
        private boolean running = true;

        public PausedThread_(ThreadGroup tg) {
            super(tg, StaticHelper.d(""));
            doContextSwitch = false;
        }

        @Override
        public void run() {
           while (running) {
                awaitNextSignal();
            
           }
        }

        private void awaitNextSignal() {
            lock.lock();
            try {
                while (!doContextSwitch && running) nextSignal.await();
                doContextSwitch = false;

                // check if we have been stopped while waiting or just now
                if (running) {
                    dispatchNextSchedulerWorkUnitCall();
                }
            } catch (InterruptedException e) {
                running = false;
                return;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Calls the {@link MetaScheduler#nextSchedulerWorkUnit()} method
         */
        private void dispatchNextSchedulerWorkUnitCall() {
           if (!MetaScheduler.this.isPaused()) {
                try {
                    nextSchedulerWorkUnit();
                } catch (ConfigurationException e) {
                    MetaScheduler.this.log.fatal(StaticHelper.d(""), e);
                    Controller.getInstance().getDataGenerator().stop();
                }
            }

            // if self monitoring is enabled
            if (Constants.SELF_MONITORING_ENABLED) {
                SelfMonitoring.instance().storeThreadInfo(StaticHelper.d(""));
            }
        }

        public void doContextSwitch() {
            lock.lock();
            try {
                doContextSwitch = true;
                nextSignal.signal();
            } finally {
                lock.unlock();
            }
        }

        public void stopMe() {
            lock.lock();
            try {
                doContextSwitch = false;
                running = false;
                nextSignal.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}
