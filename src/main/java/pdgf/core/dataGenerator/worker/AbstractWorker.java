package pdgf.core.dataGenerator.worker;

import static pdgf.util.StaticHelper.d;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.jmx.SelfMonitoring;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.scheduler.MetaScheduler;
import pdgf.core.dataGenerator.scheduler.SchedulerIF;
import pdgf.core.dataGenerator.seeding.SeedingStrategy;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.Output;
import pdgf.util.Constants;

public abstract class AbstractWorker extends Thread{

    private final Logger log = Logger.getLogger(AbstractWorker.class);
    protected transient volatile boolean running = false;
    public transient volatile boolean hasDied = false;
    protected transient volatile boolean paused = false;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumeCondition = pauseLock.newCondition();
    protected MetaScheduler metaScheduler;
    protected int nodeID;
    protected int workerCount;
    protected int workerID;
    
    protected GenerationContext generationContext_cached = new GenerationContext();
    private Output output;
    protected DataGenerator dg;
    protected SchedulerIF scheduler;
    protected SeedingStrategy seeding;
    protected Project project;
    private WorkUnit defaultWorkUnit;

    protected boolean logStatistics = true;
    protected long workerStartTime;
    private long timeElapsedWorker;
    private long timeElepasedWU;

    private int workUnitMaxSize;


    protected RowDataDTO[] rowDataDTOCache;
    private FieldValueDTO[][][] fieldValueDTOCache;

    public Throwable callerStackTrace;

    private long workCounter = 0L;

    public AbstractWorker(int workUnitMaxSize, Project p, int workerCount, int workerID, SchedulerIF scheduler, MetaScheduler metaScheduler) throws ConfigurationException {
        setProject(p);
        setPriority(Constants.CONCURRENT_WORKER_PRIORITY);
        setDaemon(false);
        this.workerCount = workerCount;
        this.workerID = workerID;
        this.scheduler = scheduler;
        this.metaScheduler = metaScheduler;
        setName(d("")+workerID+d("")+workerCount);
        this.workUnitMaxSize = workUnitMaxSize;
        
        // The field dtos need to be initialized only once....
        fieldValueDTOCache = new FieldValueDTO[p.getTables().length][][];
    }

    public void initialize() throws ConfigurationException {
        paused = false;
        defaultWorkUnit = getNewWorkUnit();
        nodeID = project.getNodeNumber();
        seeding = project.getSeedingStrategy();
        RowDataDTO[] tmp = new RowDataDTO[workUnitMaxSize];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = new RowDataDTO();
        }
        rowDataDTOCache = tmp;
        
        initialize_();
    }
    
    public abstract WorkUnit getNewWorkUnit();

    protected abstract void initialize_();

    @Override
    public void run() {
        running = true;
        log.debug(d("")+nodeID+d("")+(workerID+1)+d("")+workerCount+d(""));
        setWorkerStartTime(System.currentTimeMillis());
       
        try {
            while (running) {
                doWork();
            }
        } catch (Exception e) {
            running=false;
            log.fatal(d("")+this, e);
            assembleDebugInformation(e);
            Controller.getInstance().doQuitCMD(true);
            return;
        } finally{
            flushFVDTOCache();
            
            running=false;
            hasDied = true;
        }
        if (Constants.SELF_MONITORING_ENABLED) {
            long time = getTimeElapsedWorker();
            SelfMonitoring.instance().storeThreadInfo(getClass().getName()+d("")+getWorkerID());
            SelfMonitoring.instance().storeGenerationInfo(getClass().getName()+d("")+getWorkerID(), d(""), workCounter, d(""), workCounter * 1000L / time);
            SelfMonitoring.instance().storeThreadInfo(d("")+getWorkerID());
            SelfMonitoring.instance().storeGenerationInfo(d("")+getWorkerID(), d(""), workCounter, d(""), workCounter * 1000L / time);
        }
    }
    private final void doWork() throws Exception{
        WorkUnit workUnit = scheduler.getNextWorkunit(workerID, defaultWorkUnit);
        // Pause requested by the scheduler?
        if (workUnit.pause){
            paused = workUnit.pause;
            flushFVDTOCache();
            metaScheduler.workerPausedSignal(this);
            awaitContinue();
            workUnit.pause=false;
            paused = false;
        } else {
            workCounter++;
            doWorkUnit(workUnit);
        }
    }
    
    protected abstract void doWorkUnit(WorkUnit wu) throws IOException, Exception;
    

    /**
     * Delegates the call to the Output of this worker.
     * 
     * @param rowDatas
     * @param sortingID
     * @throws IOException 
     */
    protected void append(RowDataDTO rowDatas, long sortingID) throws IOException {
        output.append(rowDatas, sortingID, workerID);
    }
    
    protected void flush(long sortingID) throws IOException{
        output.flush(sortingID, workerID);
    }
    
    protected void assembleDebugInformation(Exception e) {
        StringBuilder commandHistory = new StringBuilder();
        List<String[]> history = Controller.getInstance().getCommandHistory();
        for (String s : Controller.getInstance().getStartArguments()) {
            commandHistory.append(s).append(' ');
        }
        commandHistory.append(d(""));
        for (String[] strings : history) {
            for (String string : strings) {
                commandHistory.append(string).append(' ');
            }
            commandHistory.append('\n');
        }
        log.fatal(d("") + getClass().getName() + d("") + (workerID + 1) + d("") + workerCount + d("") + nodeID + d(""), e);
        log.debug(commandHistory.toString());
        log.debug(Constants.toStringDebug());
    }
    
    private void awaitContinue() {
        try {
            pauseLock.lockInterruptibly();
            try {
                while (paused && running) {
                    resumeCondition.await();
                }
            } finally {
                pauseLock.unlock();
            }
        } catch (InterruptedException ex) {
        }
    }

    public void stopWorker() {
        callerStackTrace = new Throwable();
        pauseLock.lock();
        try {
            running = false;
            paused = false;
            resumeCondition.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    public void resumeWorker() {
        pauseLock.lock();
        try {
            paused = false;
            resumeCondition.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    public MetaScheduler getMetaScheduler() {
        return metaScheduler;
    }

    public void setMetaScheduler(MetaScheduler metaScheduler) {
        this.metaScheduler = metaScheduler;
    }

    public SchedulerIF getScheduler() {
        return scheduler;
    }

    public void setScheduler(SchedulerIF scheduler) {
        this.scheduler = scheduler;
    }

    public DataGenerator getDataGenerator() {
        return dg;
    }

    public void setDataGenerator(DataGenerator dg) {
        this.dg = dg;
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }


    public int getWorkerCount() {
        return workerCount;
    }

    public int getWorkerID() {
        return workerID;
    }

    public SeedingStrategy getSeedingStrategy() {
        return seeding;
    }
    
    public int getNodeID() {
        return nodeID;
    }

    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    public Project getProject() {
        return project;
    }

    public final void setProject(Project project) throws ConfigurationException {
        this.project = project;
        if (!project.isClone()) {
            throw new ConfigurationException(
                    d(""));
        }
    }

    public void setLogStatistics(boolean logStatistics) {
        this.logStatistics = logStatistics;
    }

    public boolean isLogStatistics() {
        return logStatistics;
    }

    public long getWorkerStartTime() {
        return workerStartTime;
    }
    public long getTimeElapsedWU() {
        return timeElepasedWU;
    }
    public void logStatistics(boolean doLogging) {
        log.setLevel(Level.WARN);
        setLogStatistics(doLogging);
    }

    public long getTimeElapsedWorker() {
        timeElapsedWorker = System.currentTimeMillis() - workerStartTime;
        timeElapsedWorker = (timeElapsedWorker == 0) ? 1 : timeElapsedWorker;
        return timeElapsedWorker;
    }

    private void setWorkerStartTime(long currentTimeMillis) {
        workerStartTime = currentTimeMillis;
    }

    private void flushFVDTOCache() {
        if(fieldValueDTOCache!=null) {
            for (int i = 0; i < fieldValueDTOCache.length; i++) {
                FieldValueDTO[][] sub = fieldValueDTOCache[i];
                if (sub!=null) {
                    for (int j = 0; j < sub.length; j++) {
                        FieldValueDTO[] subsub = sub[j];
                        if (subsub!=null) {
                            for (int k = 0; k < subsub.length; k++) {
                                FieldValueDTO f = subsub[k];
                                if (f != null) {
                                    f.reset();
                                }
                            }
                        }
                    }
                }
            }
        }
        if (rowDataDTOCache!=null) {
            for (int i = 0; i < rowDataDTOCache.length; i++) {
                RowDataDTO r = rowDataDTOCache[i];
                if (r!=null) {
                    r.reset();
                }
            }
        }
        
    }

    public FieldValueDTO[][] getFieldValueDTOs(int tableID) {
        FieldValueDTO[][] result;
        if ((result = fieldValueDTOCache[tableID]) == null) {
            Field[] fields = project.getTable(tableID).getFields();
            result = new FieldValueDTO[workUnitMaxSize][];
            for (int i = 0; i < result.length; i++) {
                FieldValueDTO[] tmp = new FieldValueDTO[fields.length];
                result[i] = tmp;
                for (int fieldID = 0; fieldID < fields.length; fieldID++) {
                    tmp[fieldID] = fields[fieldID].getNewFieldValueDTO();
                }
            }
            fieldValueDTOCache[tableID] = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getName()+d("")+workerID+d("")+(workerCount)+d("")+nodeID;
    }
    
}
