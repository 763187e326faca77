package pdgf.core.dataGenerator.scheduler;

import pdgf.common.events.UpdateProgress;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dataGenerator.worker.AbstractWorker;
import pdgf.core.dbSchema.Partitioner;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.NotSupportedException;

/**
 * General interface for all schedulers
 */
public interface SchedulerIF {
	
	/** fills the work unit "wu" with start/stopRow and returns it. If there are no jobs available also
	 * sets the "pause" flag.
	 */
	WorkUnit getNextWorkunit(int workerID, WorkUnit wu);
	/** start generation*/
	void start();
	/** stop generation*/
	void stop() throws NotSupportedException;
	/** pause generation*/
	void pause() throws NotSupportedException;
	/** returns true if pause is supported*/
	boolean isPauseSupported();
	/** returns progress information*/
	UpdateProgress getProgress() throws NotSupportedException;
	/** get the dataGenerator bound to this scheduler*/
	DataGenerator getDataGenerator();
	/** sets a new dataGenerator */
	void setDataGenerator(DataGenerator dg);
	/** set's whether we are the default scheduler in the metascheduler or not (we need to set this)*/
	void isDefaultScheduler(boolean is);
	/** returns whether we are the default metascheduler (needs to be set from outside!)*/
	boolean isDefaultScheduler();
	/** sets the metascheduler reference*/
	void setMetaScheduler(MetaScheduler metaScheduler);
	/** initializes a new Scheduler worker*/
	AbstractWorker getNewSchedulerWorker(Project project, 
                                             int workerCount, int workerID, SchedulerIF scheduler, MetaScheduler metascheduler) throws
					ConfigurationException;
	/** returns the Class of the worker*/
	Class getSchedulerWorkerClass();
	/** return the number of configured workers*/
	public int getWorkerCount();
	/** returns whether we can be used with updates*/
	public boolean updatesSupported();
        /** prepares a workTask*/
	public void configureWorkTask(Partition job) throws ConfigurationException;
	/** return's the partitioner*/
	public Partitioner getPartitioner();
}
