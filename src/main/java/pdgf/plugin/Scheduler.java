package pdgf.plugin;

import java.util.concurrent.atomic.AtomicInteger;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dataGenerator.scheduler.DefaultPartitioner;
import pdgf.core.dataGenerator.scheduler.MetaScheduler;
import pdgf.core.dataGenerator.scheduler.Partition;
import pdgf.core.dataGenerator.scheduler.SchedulerIF;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Partitioner;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.GenerationException;
import pdgf.util.Constants;

/**
 * Base of all schedulers: hands the rows of the current partition (a table or one update of it)
 * to the workers. Each worker asks for work units until it gets one with the pause flag set.
 */
public abstract class Scheduler extends Element<Element> implements SchedulerIF, PDGFPlugin {

    /** The partition being generated */
    protected volatile Partition schedulerWU;
    /**
     * Volatile because workers read it while another thread sets it.
     */
    protected volatile boolean stopped = false;
    protected long startTime;
    protected long stopTime;
    /** Workers that got their last work unit since {@link #start()} */
    protected final AtomicInteger finishedWorkers = new AtomicInteger();
    /**
     * Set from the per-thread project array; generationFinished signals once this many workers
     * have finished.
     */
    protected int workerCount;
    protected MetaScheduler metascheduler;

    private final int workunitSize;
    private final boolean updatesSupported;
    private boolean isDefaultScheduler;
    private DataGenerator dataGenerator;
    private Partitioner partitioner;
    private int schedulerID;

    public Scheduler(int workunitSize, String description, boolean updatesSupported) throws ConfigurationException {
        super("scheduler", description, null, "generation");
        this.workunitSize = workunitSize;
        this.updatesSupported = updatesSupported;
    }

    /** The most rows a work unit may have; the workers size their row caches by it. */
    public int getWorkunitSize() {
        return workunitSize;
    }

    public Partition getCurrentSchedulerWU() {
        return schedulerWU;
    }

    /**
     * Volatile write, so workers that read schedulerWU afterwards see the new partition.
     */
    public void schedulerWorkUnitChanged(Partition schedulerWU) throws ConfigurationException {
        this.schedulerWU = schedulerWU;
    }

    @Override
    public void configureWorkTask(Partition job) throws ConfigurationException {
        // Goes through schedulerWorkUnitChanged, so subclasses need to override only that hook.
        schedulerWorkUnitChanged(job);
    }

    public abstract long getFirstSortingIDForPartition(Partition partition);

    /** Starts the configured partition; a scheduler is started again for every table and update. */
    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        stopped = false;
        // The reset is required: the previous partition ended with the count at workerCount, so
        // without it the count would never match workerCount again.
        finishedWorkers.set(0);
    }

    @Override
    public void stop() {
        stopped = true;
    }

    /**
     * Called once per worker that got its last work unit. After the last worker the meta scheduler
     * is signalled on a new thread, because it waits for all workers at a barrier.
     */
    protected void generationFinished() {
        // incrementAndGet is atomic, so exactly one worker, the last, sees the count equal
        // workerCount and sends the signal.
        if (finishedWorkers.incrementAndGet() == workerCount) {
            stopped = true;
            // stopped and stopTime are set before t.start(), so the signal thread sees both.
            stopTime = System.currentTimeMillis();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    metascheduler.schedulerFinishedSignal();
                }
            });
            t.setDaemon(Constants.CONCURRENT_SCHEDULER_SIGNALR_DEAMON);
            t.setPriority(Constants.CONCURRENT_SCHEDULER_SIGNALR_PRIORITY);
            t.start();
        }
    }

    @Override
    public void setMetaScheduler(MetaScheduler metaScheduler) {
        this.metascheduler = metaScheduler;
    }

    /** One project clone per worker. */
    public void setPerThreadProjects(Project[] perThreadProjects) {
        this.workerCount = perThreadProjects.length;
    }

    @Override
    public int getWorkerCount() {
        return workerCount;
    }

    @Override
    public boolean updatesSupported() {
        return updatesSupported;
    }

    @Override
    public DataGenerator getDataGenerator() {
        return dataGenerator;
    }

    @Override
    public void setDataGenerator(DataGenerator dg) {
        this.dataGenerator = dg;
    }

    @Override
    public void isDefaultScheduler(boolean is) {
        this.isDefaultScheduler = is;
    }

    @Override
    public boolean isDefaultScheduler() {
        return isDefaultScheduler;
    }

    public void setSchedulerID(int schedulerID) {
        this.schedulerID = schedulerID;
    }

    /** The partitioner of this scheduler, a {@link DefaultPartitioner} made on first use. */
    @Override
    public Partitioner getPartitioner() {
        // Made lazily. It is stored only after setParent succeeds, so a failed attempt is retried
        // on the next call.
        if (partitioner == null) {
            try {
                Partitioner p = new DefaultPartitioner();
                p.setParent(this);
                partitioner = p;
            } catch (ConfigurationException e) {
                // Rethrown unchecked, because this method declares no checked exceptions.
                throw new GenerationException(e.getMessage(), e);
            }
        }
        return partitioner;
    }

    @Override
    public void initStage7_SuperclassInitialize(int workers) throws ConfigurationException, XmlException {
    }

    @Override
    protected final void initStage0_configParsers_() throws ConfigurationException {
        initStage0_configParsers();
    }

    protected abstract void initStage0_configParsers() throws ConfigurationException;
}
