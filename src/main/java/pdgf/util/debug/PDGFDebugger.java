/*
 * Builds plain-text debug reports from the running Controller. The reports cover JVM properties,
 * start arguments and command history, the exceptions recorded in DebugHelper, a thread dump with
 * a deadlock check, and optional self-monitoring statistics. fullDump joins these sections in a
 * fixed order between banner lines. Every method is static and reads current state on each call,
 * so repeated dumps reflect later changes.
 */
package pdgf.util.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.core.dbSchema.Project;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

public class PDGFDebugger {
	
	private static final Logger log = Logger.getLogger(PDGFDebugger.class);
	private static final String LINE = "\n===========================================\n";
	
	public static String getControllerConfigAndCommandHistory(){
		StringBuilder sb = new StringBuilder();
		// Each history entry is a String[]; it is printed as one line of space-separated words.
		List<String[]> commandHistory = Controller.getInstance().getCommandHistory();
		sb.append("\nStartup arguments:").append(LINE);
		// Properties.toString puts every JVM system property on a single brace-enclosed line.
		sb.append(System.getProperties().toString()).append("\n\n");
		
		String[] startArg = Controller.getInstance().getStartArguments();
		for (String i : startArg)
			sb.append(i).append(' ');
		
		startArg = Controller.getInstance().getStartArguments();
		for (String i : startArg)
			sb.append(i).append(' ');
		sb.append("\n\nCommand history:").append(LINE);
		
		for (String[] values : commandHistory) {
			for (String i: values) {
				sb.append(i).append(' ');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
	
	public static String fullDump(){
		return "\n#############################################\n" +
				"PDGF DEBUG DUMP\n" +
				"#############################################\n" +
				getPDGFConstants() + "\n" +
				getControllerConfigAndCommandHistory() + "\n" +
				allExceptions() + "\n" +
				getThreadDump() +
				(Constants.SELF_MONITORING_ENABLED ? getSelfMonitoringStatistics(true) : "")+
				"#############################################\n" +
				" END PDGF DEBUG DUMP\n" +
				"#############################################\n";
	}
	
	public static String getPDGFConstants() {
		return Constants.toStringDebug();
	}

	public static String getThreadDump() {
		ThreadMonitor tm = new ThreadMonitor();
		StringBuilder dump = tm.threadDump();
		dump.append("\nDeadlocks:").append(LINE);
		// Deadlock findings are appended to the same builder as the thread dump, after their own
		// heading.
		tm.findDeadlock(dump);
		dump.append("\n");
		return dump.toString();
	}
	
	public static String lastException(){
		// Returns an empty string when no exception has been recorded, because getLastEntry
		// then returns null.
		Object last = DebugHelper.instance().getLastEntry();
		return last == null ? "" : last.toString();
		
	}
	
	public static String allExceptions(){
		StringBuilder all = new StringBuilder();
		all.append("Exceptions:").append(LINE);
		// One entry per line, each rendered by DebugEntry.toString, which fails if an entry's
		// culprit is null.
		for (DebugHelper.DebugEntry i : DebugHelper.instance().getEntrys())
			all.append(i.toString()).append("\n");
		return all.toString();
	}

	@SuppressWarnings("unchecked")
	public static String getSelfMonitoringStatistics(boolean humanReadable) {
		Controller c = Controller.getInstance();
		long timeMesSeconds = c.getDataGenerator().getRunningTime();
		// The running time is scaled by 1,000,000 and used as the denominator of the last column,
		// the CPU share of the whole run.
		timeMesSeconds*=1000000;
		Project p = c.getProject();
		HashMap threadResults = SelfMonitoring.instance().getThreadCache();
		HashMap tableResults = SelfMonitoring.instance().getGenerationCache();
		ArrayList<String> t = new ArrayList<String>();
		t.addAll(threadResults.keySet());
		// The keys are sorted so that rows come out in a stable alphabetical order.
		Collections.sort(t);
		ArrayList<String> tn = new ArrayList<String>();
		tn.addAll(tableResults.keySet());
		Collections.sort(tn);
		
		StringBuilder sb = new StringBuilder();
		long currentTimeMillis = System.currentTimeMillis();
		
		String tblHeader="";
		String tblAppend ="";
		String tableHeader="TimeStamp;NodeID;NodeCount;Schema;SF;WorkerCount;Item name;CPU ns;USER ns;BLOCKED#;BLOCKED ns;WAITED#;WAITED ns;SUMM all times;Running %;Running total%\n";
		// The table header line is only set on node 1; on other nodes tblAppend stays empty.
		if(p.getNodeNumber()==1){
			tblAppend ="TimeStamp;NodeID;NodeCount;SF;WorkerCount;Table name;time in ms;size in byte;speed\n";
		}
		sb.append("SELF_MONITORING statistics (all times in nano seconds):").append(LINE);
		sb.append(tableHeader);
		ArrayList stats;	
		//Building thread Stats
		for (String i : t) {
			 stats = (ArrayList) threadResults.get(i);
			 long cpu = 0; 
			 long user = 0;
			 long blockedCount = 0L;
			 long blockedTime = 0L;
			 long waitedCount = 0L;
			 long waitedTime = 0L;
			 // Adds up every sample for this thread key; the blocked and waited figures are
			 // counted only from samples that carry extended info.
			 for (Object o : stats) {
				SelfMonitoring.ThreadStatistic stat = (SelfMonitoring.ThreadStatistic) o;
				cpu+=stat.cpuTime;
				user+=stat.userTime; 
				if(stat.extendedThreadInfo!=null){
					blockedCount += stat.extendedThreadInfo.getBlockedCount();
					blockedTime += stat.extendedThreadInfo.getBlockedTime();
					waitedCount += stat.extendedThreadInfo.getWaitedCount();
					waitedTime += stat.extendedThreadInfo.getWaitedTime();
				}	
				
			}
			// Blocked and waited times are scaled by 1,000,000, treating them as milliseconds, so
			// they can be added to the nanosecond CPU time.
			blockedTime*=1000000;
			waitedTime*=1000000;

			sb.append(currentTimeMillis).append(';');
			sb.append(p.getNodeNumber()).append(';');
			sb.append(p.getNodeCount()).append(';');
			sb.append(p.getName()).append(';');
			sb.append(p.getMainScaleFactor()).append(';');
			sb.append(p.getWorkers()).append(';');
			sb.append(i).append(';');
			 
			 // humanReadable switches each time column between StaticHelper.formatNanoTime output
			 // and the raw nanosecond count.
			 if(humanReadable){
				 long time = cpu;
				 sb.append(StaticHelper.formatNanoTime(time));
			 }else
				 sb.append(cpu);
				sb.append(';');
				
				if(humanReadable){
					long time = user;
					sb.append(StaticHelper.formatNanoTime(time));
				}else
					sb.append(user);
					
				sb.append(';');

				// The extended columns are written only when the first sample has extended info;
				// otherwise the row ends after the USER column and has fewer fields than the
				// header.
				if(stats!=null && !stats.isEmpty() && ((SelfMonitoring.ThreadStatistic) stats.get(0)).extendedThreadInfo!=null){
					
					sb.append(blockedCount).append(';');		
					if(humanReadable){
						long time = blockedTime;
						sb.append(StaticHelper.formatNanoTime(time));
					}else
						sb.append(blockedTime);
					
					sb.append(';').append(waitedCount).append(';');	
					
					if(humanReadable){
						long time = waitedTime;
						sb.append(StaticHelper.formatNanoTime(time));
					}else
						sb.append(waitedTime);
					
					sb.append(';');	
					long summ=(waitedTime+blockedTime+cpu);
					// Running % is the CPU share of CPU plus blocked plus waited time, and the +1
					// avoids division by zero. For example, cpu 600, blocked 300 and waited 100
					// give 600 * 100 / 1001 ≈ 59.94.
					double cpuPercentage = (double) cpu*100/(double)(summ+1);
					
					if(humanReadable){
						long time = summ;
						sb.append(StaticHelper.formatNanoTime(time));
					}else
						sb.append(summ);
					
					sb.append(';');	
					sb.append(StaticHelper.roundDouble(cpuPercentage,3)).append(';');
					// Running total% divides the same CPU time by the scaled run time, again plus
					// 1, and is rounded to 3 decimals.
					cpuPercentage = (double) cpu*100/(double)(timeMesSeconds+1);
					sb.append(StaticHelper.roundDouble(cpuPercentage,3));
				}
		sb.append('\n');

		}
		StringBuilder tsb = new StringBuilder();
		// The header is added only when generation statistics are not going to a file.
		if(!Constants.GENERATION_STATISTICS_TO_FILE){
			tsb.append("TABLE_SELF_MONITORING statistics :").append(LINE);
			tsb.append(tblAppend);
		}
		//building table stats
		for (String i : tn) {
			 stats = (ArrayList) tableResults.get(i);
			 tsb.append(currentTimeMillis).append(';');
			 tsb.append(p.getNodeNumber()).append(';');
			 tsb.append(p.getNodeCount()).append(';');
			 sb.append(p.getName()).append(';');
			 tsb.append(p.getMainScaleFactor()).append(';');
			 tsb.append(p.getWorkers()).append(';');
			 tsb.append(i).append(';');
			 if(stats!=null && !stats.isEmpty())
			for (Object o : stats) 
				tsb.append(o).append(';');
			tsb.append('\n');
		}
		// The table section comes after the thread rows, separated by one blank line.
		sb.append('\n').append(tsb);
		return sb.toString();
		
		
	}


}
