package pdgf.core.dataGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.common.Signaler;
import pdgf.common.events.GenerationEvent;
import pdgf.common.events.GenerationEventListener;
import pdgf.common.events.MetaSchedulerProgress;
import pdgf.common.events.ProgressEventListener;
import pdgf.common.io.IOUtil;
import pdgf.common.jmx.PDGFDebugger;
import pdgf.common.jmx.SelfMonitoring;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.scheduler.MetaScheduler;
import pdgf.core.dataGenerator.scheduler.ProgressStatistics;
import pdgf.core.dataGenerator.worker.AbstractWorker;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.DataGenerationException;
import pdgf.output.FileOutputIF;
import pdgf.output.FileOutputSkeleton;
import pdgf.plugin.Output;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;
import pdgf.util.caching.MemoryAllocatorIF;
import pdgf.util.caching.MemoryManager;
import pdgf.util.math.BijectivePermutation;

public class DataGenerator implements MemoryManager {
	/**
	 * Logger for this class
	 */
	private final static Logger log = Logger.getLogger(DataGenerator.class);
	private Project project = null;
	private Controller controller = null;
	private boolean closeAfterFinish = false;
	private MetaScheduler metaScheduler = null;
	private long starttime;
	private long endtime = Integer.MIN_VALUE;
	private boolean isInitialized = false;
	private boolean started = false;
	private boolean successfulFinished = false;
	private List<MemoryAllocatorIF> memoryAllocators = new ArrayList<MemoryAllocatorIF>();
	private boolean registeringAllowed = true;
	private Project[] perWorkerProjects = null;
	private Queue<GenerationEventListener> generationEventListener = new ConcurrentLinkedQueue<GenerationEventListener>();
	private Queue<ProgressEventListener> progressEventListeners = new ConcurrentLinkedQueue<ProgressEventListener>();
	private Signaler keepAliveSignaler;
	private GenerationEvent generationStatus;
	private ProgressStatistics updateProgressThread;
	private final static int BYTES_PER_THREAD_recomended = 7000000; // byte
	private final static int BYTES_PER_THREAD_min = 5000000; // byte

	public DataGenerator() {
		this.metaScheduler = new MetaScheduler(this);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				shutdown();
			}
		}, "" + StaticHelper.d("") + ""));
		startStatistics(metaScheduler, true);
	}

	public DataGenerator(Controller controller, Project p) {
		this();
		this.project = p;
		this.controller = controller;
	}

	public synchronized void initialize() throws ConfigurationException, XmlException {
		if (started) {
			log.warn("" + StaticHelper.d("") + "");
			return;
		}
		log.info("" + StaticHelper.d("") + "");
		long start = System.currentTimeMillis();
		this.isInitialized = false;
		if (project == null) {
			throw new ConfigurationException("" + StaticHelper.d("") + "");
		}

		int workerCount = initRootProject();

		setRegisteringMemoryAllocatorsAllowed(false);
		log.debug("" + StaticHelper.d("") + "" + BijectivePermutation.debug_GetInstanceCount());
		perWorkerProjects = null;
		perWorkerProjects = project.initStage5_ClonePerThread(workerCount);
		
		
		log.debug("" + StaticHelper.d("") + "" + BijectivePermutation.debug_GetInstanceCount());
		metaScheduler.initialize(project, perWorkerProjects, workerCount);
		
		this.isInitialized = true;

		notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.PARALLEL_INITIALIZATION_FINISHED));
		log.info("" + StaticHelper.d("") + "" + NumberUtils.formatTime(System.currentTimeMillis() - start));
	}

	public int initRootProject() throws ConfigurationException, XmlException {
		checkProjectConfigurationPreConds();
		int workerCount = project.getWorkers();
		if (workerCount == Integer.MIN_VALUE || workerCount < 1) {
			// sets workerCount acc. to available processors
			workerCount = Runtime.getRuntime().availableProcessors();
			project.setWorkers(workerCount);
			log.info(getNodeInfo() + "" + StaticHelper.d("") + "" + workerCount + "" + StaticHelper.d("") + "");
		}
		if (!project.isInitialized()) {
			project.initStage6_RNGs(workerCount);
			project.initStage7_SuperclassInitialize_(workerCount);
			project.initStage8_initialize_(workerCount);
		}

		if (!project.isInitialized()) {
			throw (new ConfigurationException("" + StaticHelper.d("") + "" + project.getWorkers()));
		}
		notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.INITIALIZATION_FINISHED));
		log.debug("" + StaticHelper.d("") + "");
		return workerCount;
	}

	public synchronized boolean pause() {
		if (!started) {
			log.info("" + StaticHelper.d("") + "");
			return false;
		}
		this.metaScheduler.pause();
		notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.GENERATION_PAUSED));
		return this.metaScheduler.isPaused();
	}

	public synchronized boolean start() throws DataGenerationException {
		if (started) {
			log.warn("" + StaticHelper.d("") + "");
			return false;
		}

		try {
			initialize();
			if (!isInitialized()) { // should not happen
				throw new ConfigurationException("" + StaticHelper.d("") + "");
			}
			log.warn("" + StaticHelper.d("") + "");
			this.successfulFinished = false;
			this.started = true;
			this.endtime = Integer.MIN_VALUE;
			this.starttime = System.currentTimeMillis();
			checktOutputs();
			log.info("" + StaticHelper.d("") + "" + NumberUtils.formatTime(System.currentTimeMillis() - Controller.getInstance().startTime));

			metaScheduler.start();
			notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.GENERATION_STARTED));
			resumeStatistics();

			return true;
		} catch (Exception e) {
			PDGFDebugger.addException(e, this);
			log.warn(e.getMessage(), e);
			log.debug("" + StaticHelper.d("") + "" + this.getClass().getName() + "" + StaticHelper.d("") + ""
					+ PDGFDebugger.fullDump());
			stop();
			throw new DataGenerationException(e);
		}
	}

	public synchronized boolean isStarted() {
		return this.started;
	}

	public void stop() {
		if (started) {
			this.started = false;
			stopStatistics(true);
			long timer = System.currentTimeMillis();
			shutdown();
			if (updateProgressThread != null) {
				updateProgressThread.sendStatisticsUpdateToListeners(progressEventListeners);
			}
			if (successfulFinished) {
				log.warn("" + StaticHelper.d("") + "" + getNodeInfo());
				notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.GENERATION_FINISHED));
				outputFinalGenerationReports();
			} else {
				log.warn("" + StaticHelper.d("") + "" + getNodeInfo());
				notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.GENERATION_ABORTED));
			}
			this.endtime = System.currentTimeMillis();
			log.debug("" + StaticHelper.d("") + "" + NumberUtils.formatTime(endtime - timer));
		}
	}

	private static void printGeneratorStatistis(Project[] perWorkerProjects) {
		// the first worker project serves as witness for the generation
		String result = StaticHelper.printGenStatisticsProject(perWorkerProjects[0], true);
		log.info(result);
	}

	private void shutdown() {
		if (this.metaScheduler != null) {
			metaScheduler.stop();
		}
		try {
			if (project != null) {
				Output[] outs = project.getTableOutputs();
				if (outs != null && outs.length > 0) {
					for (Output output : outs) {
						try {
							if (output != null) {
								output.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							successfulFinished = false;
						}
					}
				}
			}

			if (Constants.OUTPUT_FILE_CALCMD5) {

				Map<String, String> fileDigests = FileOutputSkeleton.digests;
				synchronized (fileDigests) {
					if (!fileDigests.isEmpty()) {
						MessageDigest mdALLFiles = null;
						try {
							mdALLFiles = MessageDigest.getInstance("" + StaticHelper.d("") + "");
						} catch (NoSuchAlgorithmException e1) {
							e1.printStackTrace();
						}

						StringBuilder digestsAsString = new StringBuilder();
						for (Map.Entry<String, String> e : fileDigests.entrySet()) {
							digestsAsString.append(e.getKey()).append("" + StaticHelper.d("") + "").append(e.getValue())
									.append(Constants.DEFAULT_LINESEPARATOR);
							mdALLFiles.update(e.getValue().getBytes("" + StaticHelper.d("") + ""));
						}
						fileDigests.clear();
						byte[] thedigest = mdALLFiles.digest();
						String allFilesDigest = StaticHelper.toHexString(thedigest);
						String fileName = new SimpleDateFormat("" + StaticHelper.d("") + "", Locale.GERMANY).format(new Date()) + ""
								+ StaticHelper.d("") + "" + allFilesDigest + "" + StaticHelper.d("") + "";
						File f = IOUtil.newFile(Constants.PDGF_LOG_FOLDER, fileName);
						FileWriter fw = new FileWriter(f);
						fw.write("" + StaticHelper.d("") + "" + StaticHelper.toHexString(thedigest) + Constants.DEFAULT_LINESEPARATOR);
						fw.write(digestsAsString.toString());
						fw.flush();
						fw.close();
						log.debug("" + StaticHelper.d("") + "" + BijectivePermutation.debug_GetInstanceCount());

						log.info("" + StaticHelper.d("") + "" + allFilesDigest + "" + StaticHelper.d("") + "" + fileName);
						log.debug(digestsAsString);
					}
				}
			}

		} catch (IOException e) {
			log.fatal(e);
		}
	}

	public synchronized boolean isInitialized() {
		return this.isInitialized;
	}

	public synchronized void setCloseAfterFinish(boolean b) {
		this.closeAfterFinish = b;
	}

	public synchronized boolean getCloseAfterFinish() {
		return this.closeAfterFinish;
	}

	public synchronized void configChanged(boolean schemaConfLoaded, boolean generationConfLoaded) {
		this.isInitialized = false;
		if (!schemaConfLoaded && !generationConfLoaded) {
			notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.NO_CONFIG_LOADED));
		} else if (schemaConfLoaded && !generationConfLoaded) {
			notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.SCHEMA_CONFIG_LOADED));
		} else if (schemaConfLoaded && generationConfLoaded) {
			notifyGenerationEventListners(new GenerationEvent(GenerationEvent.GenEvent.GENERATION_CONFIGLOADED));
		}
	}

	public MetaScheduler getMetaScheduler() {
		return this.metaScheduler;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		if (project != null) {
			this.project = project;
		}
	}

	/**
	 * Use to query for a VM restart.
	 */
	private void checkMemory_() {
		StaticHelper.collectGarbage();
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long memInUse = totalMemory - freeMemory;

		long desiredVM_EDEN_MemSize = BYTES_PER_THREAD_recomended;
		long desiredVM_EDEN_MemSize_min = BYTES_PER_THREAD_min;
		desiredVM_EDEN_MemSize *= project.getWorkers();
		desiredVM_EDEN_MemSize_min *= project.getWorkers();
		 
		// find out the largest memory requirement
		long maxAll = 0; // space needed for all non-table post/pre processors
		long[] maxTables = new long[project.getTables().length]; // space needed per table for all post/pre
																	// processors
		Table curTable = null;
		for (MemoryAllocatorIF allocator : memoryAllocators) {
			curTable = allocator.getParentTable();
			if (curTable == null) {
				maxAll += allocator.getMemorySize();
			} else {
				if (!curTable.isExcluded()) {
					maxTables[curTable.getTableID()] += allocator.getMemorySize();
				}
			}
		}
		long maxMemOfAllTables = 0;
		for (int i = 0; i < maxTables.length; i++) {
			maxMemOfAllTables = Math.max(maxMemOfAllTables, maxTables[i]);
		}
		long oldGenRequired = memInUse + Math.max(maxMemOfAllTables, maxAll);
		oldGenRequired += Math.max(1, Math.log(oldGenRequired / 1000 / 1000)) * 20 * 1000 * 1000;

		int oldNewRatio;
		long desiredVMMemSize_min, desiredVMMemSize;
		if (oldGenRequired < desiredVM_EDEN_MemSize) { // no need to worry
			oldNewRatio = 1;
			desiredVMMemSize_min = desiredVM_EDEN_MemSize_min * 2;
			desiredVMMemSize = desiredVM_EDEN_MemSize * 2;
		} else {
			oldNewRatio = (int) (oldGenRequired / desiredVM_EDEN_MemSize);

			desiredVMMemSize_min = oldGenRequired + (oldGenRequired / oldNewRatio);
			desiredVMMemSize = desiredVMMemSize_min;
		}
		// > 1024L * 1024L * 1000L / 1000L / 1000L; to calc 1024 based bytes to 1000 based
		if (maxMemory < desiredVMMemSize) { // add to be freed memory
			desiredVMMemSize_min += memInUse;
			desiredVMMemSize += memInUse;
			desiredVMMemSize = desiredVMMemSize * 1024L * 1024L / 1000L / 1000L;
			desiredVMMemSize_min = desiredVMMemSize_min * 1024L * 1024L / 1000L / 1000L;

			String jvmMemSize = "" + (long) Math.ceil((desiredVMMemSize / 1000000d)) + "" + StaticHelper.d("") + "";

			String jvmMemSize_min = "" + (long) Math.ceil((desiredVMMemSize_min / 1000000d)) + "" + StaticHelper.d("") + "";
			String[] args = Controller.getInstance().getStartArguments();
			StringBuilder mainArgumentsString = new StringBuilder();
			for (int i = 0; i < args.length; i++) {
				mainArgumentsString.append(args[i]).append(' ');
			}
			StringBuilder message = new StringBuilder();
			message.append("" + StaticHelper.d("") + "").append(project.getWorkers()).append("" + StaticHelper.d("") + "")
					.append(NumberUtils.formatBytes(maxMemory)).append("" + StaticHelper.d("") + "").append("" + StaticHelper.d("") + "")
					.append(jvmMemSize_min).append("" + StaticHelper.d("") + "").append(jvmMemSize).append("" + StaticHelper.d("") + "")
					.append("" + StaticHelper.d("") + "").append(jvmMemSize_min).append("" + StaticHelper.d("") + "")
					.append(jvmMemSize_min).append("" + StaticHelper.d("") + "").append(oldNewRatio).append("" + StaticHelper.d("") + "")
					.append(mainArgumentsString).append("" + StaticHelper.d("") + "").append(jvmMemSize)
					.append("" + StaticHelper.d("") + "").append(jvmMemSize).append("" + StaticHelper.d("") + "").append(oldNewRatio)
					.append("" + StaticHelper.d("") + "").append(mainArgumentsString);
			log.warn(message.toString());
			if (Constants.MEMORY_CHECK_RESTART_PROMT_ENABLED) {
				int action = -1;
				do {
					message.setLength(0);
					message.append("" + StaticHelper.d("") + "").append("").append("" + StaticHelper.d("") + "");
					log.warn(message.toString());
					try {
						action = Integer.parseInt(Controller.getInstance().getConsoleInputStream().readLine());
					} catch (IOException e) {
						log.fatal(e);
						Controller.getInstance().doQuitCMD(true);
					} catch (NumberFormatException e) {
						// invalid input is ignored
					}
				} while (action < 0 && action > 2);
				String[] jvmSettings = null;
				if (action == 1) {
					jvmSettings = new String[3];
					jvmSettings[0] = "" + StaticHelper.d("") + "" + oldNewRatio;
					jvmSettings[1] = "" + StaticHelper.d("") + "" + jvmMemSize_min;
					jvmSettings[2] = "" + StaticHelper.d("") + "" + jvmMemSize_min;
				} else if (action == 2) {
					jvmSettings = new String[3];
					jvmSettings[0] = "" + StaticHelper.d("") + "" + oldNewRatio;
					jvmSettings[1] = "" + StaticHelper.d("") + "" + jvmMemSize;
					jvmSettings[2] = "" + StaticHelper.d("") + "" + jvmMemSize;
				}
				if (jvmSettings != null) {
					this.perWorkerProjects = null;
					try {
						StaticHelper.restartApplication(jvmSettings, args, true);
					} catch (ConfigurationException e) {
						log.fatal(e);
						Controller.getInstance().doQuitCMD(true);
					}
					Controller.getInstance().doQuitCMD(false);
				}
				return;
			}
		}
	}

	private void checktOutputs() throws ConfigurationException, XmlException {
		for (Output output : project.getTableOutputs()) {
			if (output != null && output.isClosed()) {
				output.initialize(project.getWorkers());
			}
		}
	}

	private void checkProjectConfigurationPreConds() throws ConfigurationException {
		if (project == null) {
			throw new ConfigurationException("" + StaticHelper.d("") + "");
		} else if (!project.isSchemaConfigLoaded()) {
			throw new ConfigurationException("" + StaticHelper.d("") + "" + "schema" + "" + StaticHelper.d("") + "");
		} else if (!project.isGenerationConfigLoaded()) {
			throw new ConfigurationException("" + StaticHelper.d("") + "" + "generation" + "" + StaticHelper.d("") + "");
		} else if (project.getNodeCount() < 1) {
			throw new ConfigurationException("" + StaticHelper.d("") + "");
		} else if (project.getNodeNumber() < 1) {
			throw new ConfigurationException("" + StaticHelper.d("") + "");
		}
	}

	private void outputFinalGenerationReports() {
		long maxTime = 0, time, averageTime = 0, writtenBytes = 0;
		if (endtime == Integer.MIN_VALUE) {
			endtime = System.currentTimeMillis();
		}
		long overall = endtime - starttime;
		AbstractWorker[] workers = this.metaScheduler.getWorkers();
		if (workers != null && workers[0] != null) {
			for (int i = 0; i < workers.length; i++) {
				if (workers[i] != null) {
					time = workers[i].getTimeElapsedWorker();
					averageTime += time;
					maxTime = Math.max(maxTime, time);
				}
			}
			averageTime = averageTime / workers.length;
			String msg = "" + StaticHelper.d("") + "" + project.getNodeNumber() + "" + StaticHelper.d("") + ""
					+ NumberUtils.formatTime(maxTime) + "" + StaticHelper.d("") + "" + NumberUtils.formatTime(averageTime);
			log.debug(msg);
			msg = "" + StaticHelper.d("") + "" + project.getNodeNumber() + "" + StaticHelper.d("") + ""
					+ NumberUtils.formatTime(overall);
			log.debug(msg);

			Output[] outputs = project.getTableOutputs();
			for (Output output : outputs) {
				if (output != null) {
					if (output instanceof FileOutputIF) {
						FileOutputIF out = (FileOutputIF) output;
						if (out.getWritenBytes() > 0) {
							writtenBytes += out.getWritenBytes();
						}
					}
				}
			}

			log.warn("" + StaticHelper.d("") + "" + Constants.SELF_MONITORING_Comment + "" + StaticHelper.d("") + "" + getNodeInfo()
					+ "" + StaticHelper.d("") + "" + NumberUtils.formatTime(overall) + "" + StaticHelper.d("") + ""
					+ NumberUtils.formatBytes(writtenBytes) + "" + StaticHelper.d("") + ""
					+ NumberUtils.formatBytesPerMillisecond(overall, writtenBytes) + "" + StaticHelper.d("") + "");

			if (Constants.SELF_MONITORING_ENABLED) {
				SelfMonitoring.instance().storeGenerationInfo("" + StaticHelper.d("") + "", overall, writtenBytes,
						NumberUtils.formatBytesPerMillisecond(overall, writtenBytes));
				log.debug(getSelfMonitoringStatistics(overall, Constants.SELF_MONITORING_HUMANREADABLE).toString());
			}
		}
	}

	private String getNodeInfo() {
		if (project != null) {
			if (project.getNodeCount() > 1) {
				return project.getNodeNumber() + "" + StaticHelper.d("") + "" + project.getNodeCount();
			}
		}
		return "" + StaticHelper.d("") + "";
	}

	protected void writeStatisticsFile(String statisticsFileName, String header, StringBuilder csvOut) {
		File f = null;
		FileWriter fw = null;
		try {
			f = IOUtil.newFile(Constants.PDGF_LOG_FOLDER, statisticsFileName);

			fw = new FileWriter(f, true);
			if (header != null && f.length() <= 0) {
				fw.write(header);
			}
			fw.write(csvOut.toString());
			log.debug("" + StaticHelper.d("") + "" + getNodeInfo() + "" + StaticHelper.d("") + "" + f.getAbsolutePath());
			fw.close();
			fw = null;
			return;
		} catch (Exception e) {
			log.error("" + StaticHelper.d("") + "" + getNodeInfo() + "" + StaticHelper.d("") + "" + statisticsFileName + ""
					+ StaticHelper.d("") + "" + e.getMessage(), e);
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				log.trace(e);
			}
			fw = null;
		}
		// writing failed: dump the statistics to the log instead
		log.debug(f.getName() + "" + StaticHelper.d("") + "" + csvOut.toString());
	}

	protected StringBuilder getSelfMonitoringStatistics(long overall, boolean humanReadable) {
		StringBuilder statisticsBuffer = new StringBuilder();
		HashMap<String, ArrayList<SelfMonitoring.ThreadStatistic>> threadCache = SelfMonitoring.instance().getThreadCache();
		HashMap<String, ArrayList<Object>> generationCache = SelfMonitoring.instance().getGenerationCache();

		List<String> sortedThreadKeys = new ArrayList<String>();
		sortedThreadKeys.addAll(threadCache.keySet());
		Collections.sort(sortedThreadKeys);
		List<String> sortedGenerationKeys = new ArrayList<String>();
		sortedGenerationKeys.addAll(generationCache.keySet());
		Collections.sort(sortedGenerationKeys);
		long timeStamp = System.currentTimeMillis();

		String threadStatistics_header = "" + StaticHelper.d("") + "";

		if (project.getNodeNumber() == 1) {
			threadStatistics_header = "" + StaticHelper.d("") + "";
		}
		if (!Constants.GENERATION_STATISTICS_TO_FILE) {
			statisticsBuffer.append("" + StaticHelper.d("") + "");
			statisticsBuffer.append(threadStatistics_header);
		}

		long totalTime_ns = overall * 1000000L;
		for (String key : sortedThreadKeys) {
			ArrayList<SelfMonitoring.ThreadStatistic> list = threadCache.get(key);
			if (list == null) {
				continue;
			}
			long[] summs = new long[6];
			for (SelfMonitoring.ThreadStatistic stats : list) {
				summs[0] += stats.cpuTime;
				summs[1] += stats.userTime;
				if (stats.extendedThreadInfo != null) {
					summs[2] += stats.extendedThreadInfo.getBlockedCount();
					summs[3] += stats.extendedThreadInfo.getBlockedTime();
					summs[4] += stats.extendedThreadInfo.getWaitedCount();
					summs[5] += stats.extendedThreadInfo.getWaitedTime();
				}
			}
			summs[3] = summs[3] * 1000000L;
			summs[5] = summs[5] * 1000000L;
			statisticsBuffer.append(timeStamp).append(';');
			statisticsBuffer.append(this.getProject().getNodeNumber()).append(';');
			statisticsBuffer.append(this.getProject().getNodeCount()).append(';');
			statisticsBuffer.append(this.getProject().getName()).append(';');
			statisticsBuffer.append(getProject().getMainScaleFactor()).append(';');
			statisticsBuffer.append(this.getProject().getWorkers()).append(';');
			statisticsBuffer.append(key).append(';');
			if (humanReadable) {
				statisticsBuffer.append(NumberUtils.formatNanoTime(summs[0]));
			} else {
				statisticsBuffer.append(summs[0]);
			}
			statisticsBuffer.append(';');
			if (humanReadable) {
				statisticsBuffer.append(NumberUtils.formatNanoTime(summs[1]));
			} else {
				statisticsBuffer.append(summs[1]);
			}
			statisticsBuffer.append(';');

			if (list != null && !list.isEmpty() && list.get(0).extendedThreadInfo != null) {
				statisticsBuffer.append(summs[2]).append(';');
				if (humanReadable) {
					statisticsBuffer.append(NumberUtils.formatNanoTime(summs[3]));
				} else {
					statisticsBuffer.append(summs[3]);
				}
				statisticsBuffer.append(';');
				statisticsBuffer.append(summs[4]).append(';');
				if (humanReadable) {
					statisticsBuffer.append(NumberUtils.formatNanoTime(summs[5]));
				} else {
					statisticsBuffer.append(summs[5]);
				}
				statisticsBuffer.append(';');

				long summTimes = summs[5] + summs[3] + summs[0];
				double percentageRunning = (100d * summs[0]) / (summTimes + 1);

				if (humanReadable) {
					statisticsBuffer.append(NumberUtils.formatNanoTime(summTimes));
				} else {
					statisticsBuffer.append(summTimes);
				}
				statisticsBuffer.append(';');

				statisticsBuffer.append(NumberUtils.roundDoubleFastHalfUp(percentageRunning, 3)).append(';');

				double percentageRunningTotal = 100d * summs[0] / (totalTime_ns + 1);
				statisticsBuffer.append(NumberUtils.roundDoubleFastHalfUp(percentageRunningTotal, 3));
			}
			statisticsBuffer.append(';').append(Constants.SELF_MONITORING_Comment);

			statisticsBuffer.append('\n');
		}

		if (Constants.GENERATION_STATISTICS_TO_FILE) {
			String filename = "GenerationStatistics" + StaticHelper.d("") + "" + project.getNodeNumber() + "" + StaticHelper.d("") + "";
			writeStatisticsFile(filename, threadStatistics_header, statisticsBuffer);
		}

		StringBuilder tableStatistics = new StringBuilder();
		String header = "" + StaticHelper.d("") + "";

		if (project.getNodeNumber() == 1) {
			header = "" + StaticHelper.d("") + "";
		}
		if (!Constants.GENERATION_STATISTICS_TO_FILE) {
			tableStatistics.append("" + StaticHelper.d("") + "");
			tableStatistics.append(header);
		}
		for (String key : sortedGenerationKeys) {
			ArrayList<Object> list = generationCache.get(key);

			tableStatistics.append(timeStamp).append(';');
			tableStatistics.append(this.getProject().getNodeNumber()).append(';');
			tableStatistics.append(this.getProject().getNodeCount()).append(';');
			tableStatistics.append(this.getProject().getName()).append(';');
			tableStatistics.append(getProject().getMainScaleFactor()).append(';');
			tableStatistics.append(this.getProject().getWorkers()).append(';');
			tableStatistics.append(key).append(';');
			if (list != null && !list.isEmpty()) {
				for (Object o : list) {
					tableStatistics.append(o).append(';');
				}
			}

			tableStatistics.append(';').append(Constants.SELF_MONITORING_Comment);

			tableStatistics.append('\n');
		}
		if (Constants.GENERATION_STATISTICS_TO_FILE) {
			String tableStatisticsFileName = "TableGenerationStatistics" + StaticHelper.d("") + "" + project.getNodeNumber() + "" + StaticHelper.d("") + "";
			writeStatisticsFile(tableStatisticsFileName, header, tableStatistics);
		}

		return statisticsBuffer.append('\n').append(tableStatistics);
	}

	public synchronized void notifyGenerationFinished(String msg, boolean successful) {
		this.successfulFinished = successful;
		log.info(msg);
		stop();
		// just terminate PDGF if close after finish was selected by the user
		if (closeAfterFinish == true && controller != null) {
			controller.doQuitCMD(false);
		}
	}

	public boolean setRegisteringMemoryAllocatorsAllowed(boolean newVal) {
		boolean old = registeringAllowed;
		this.registeringAllowed = newVal;
		return old;
	}

	public List<MemoryAllocatorIF> getMemoryAlloccators() {
		return this.memoryAllocators;
	}

	public void registerMemoryAllocator(MemoryAllocatorIF allocator) {
		if (registeringAllowed) {
			if (allocator instanceof Element) {
				log.debug("" + StaticHelper.d("") + "" + ((Element) allocator).getNodeInfo());
			}
			this.memoryAllocators.add(allocator);
		}
	}

	public GenerationEvent getGenerationEvent() {
		return generationStatus;
	}

	public void registerGenerationEventListener(GenerationEventListener listener) {
		if (registeringAllowed) {
			log.info("" + StaticHelper.d("") + "" + listener.getClass().getName());
			this.generationEventListener.add(listener);
		}
	}

	public void removeGenerationEventListener(GenerationEventListener listener) {
		this.generationEventListener.remove(listener);
	}

	public void notifyGenerationEventListners(GenerationEvent event) {
		this.generationStatus = event; // set it necessary here, some listener may query the current status, e.g. GUI after
										// dialog opening
		for (GenerationEventListener listener : generationEventListener) {
			listener.newGenerationEvent(event);
		}
	}

	public Queue<ProgressEventListener> getProgressListeners() {
		return progressEventListeners;
	}

	public MetaSchedulerProgress getProgress() {
		if (metaScheduler != null) {
			return metaScheduler.getProgress();
		}
		return null;
	}

	public void notifyProgressUpdate() {
		if (updateProgressThread != null) {
			updateProgressThread.unscheduledProgressWakeUp();
		}
	}

	public void registerProgressEventListener(ProgressEventListener progressEventListener) {
		log.debug("" + StaticHelper.d("") + "" + StaticHelper.getCallerTree(3) + progressEventListener.getClass().getName());
		this.progressEventListeners.add(progressEventListener);
	}

	public void setGenerationProgressUpdateInterval(long milliseconds) {
		if (updateProgressThread != null) {
			updateProgressThread.setUpdateInterval(milliseconds);
		}
	}

	public long getGenerationProgressUpdateInterval() {
		if (updateProgressThread != null) {
			return updateProgressThread.getUpdateInterval();
		}
		return 0;
	}

	public void removeProgressEventListener(ProgressEventListener progressEventListener) {
		progressEventListeners.remove(progressEventListener);
	}

	public long getStartTime() {
		return starttime;
	}

	public long getRunningTime() {
		return ((endtime == Integer.MIN_VALUE) ? System.currentTimeMillis() : endtime) - starttime;
	}

	private void resumeStatistics() {
		if (updateProgressThread == null || !updateProgressThread.isAlive()) {
			updateProgressThread = null;
			startStatistics(metaScheduler, false);
		} else {
			updateProgressThread.resumeMe();
		}
	}

	@SuppressWarnings("unchecked")
	private void startStatistics(MetaScheduler scheduler, boolean paused) {
		if (updateProgressThread == null) {
			updateProgressThread = new ProgressStatistics(scheduler);
			if (paused) {
				updateProgressThread.pauseMe();
			}
			updateProgressThread.start();
		} else {
			updateProgressThread.resumeMe();
		}
	}

	private void stopStatistics(boolean kill) {
		if (updateProgressThread != null) {
			if (kill) {
				updateProgressThread.stopMe();
				updateProgressThread.interrupt();

				try {
					updateProgressThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				updateProgressThread.pauseMe();
			}
			updateProgressThread.clear();
		}
	}

}
