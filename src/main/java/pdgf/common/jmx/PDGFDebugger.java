/*
 * Gathers debugging state into printable text. A static list records exceptions together with the
 * object that caused them. Static helpers render that list, the PDGF constants, the controller's
 * start arguments and command history, a thread dump with a deadlock check, and optionally
 * self-monitoring statistics. fullDump joins these sections between banner lines. All state is
 * static, so every caller shares one exception list, guarded by the class lock. A static
 * initializer can also start a daemon thread that logs a thread dump at a fixed interval.
 */
package pdgf.common.jmx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.core.dbSchema.Project;
import pdgf.util.Constants;

/**
 * The debugger collects a list of exception objects used for debugging.
 * It additionaly stores the controller command history by 
 * {@link #getControllerConfigAndCommandHistory()} which is printed 
 * in {@link #fullDump()}.
 * 
 */
public class PDGFDebugger {

    private static final Logger log = Logger.getLogger(PDGFDebugger.class);
    

    static {
        // The constant serves both as the switch and as the sleep interval in milliseconds; zero
        // or less means no periodic dump thread is started.
        if(Constants.DEBUG_PRINT_PERIODIC_THREAD_DUMPS > 0) {
            Thread t = new Thread(new Runnable() {
               public void run() {
                   int num = 1;
                    // An interrupt only prints its stack trace, and the loop then goes on to the
                    // next dump.
                    while (true) {
                        try {
                            Thread.sleep(Constants.DEBUG_PRINT_PERIODIC_THREAD_DUMPS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        StringBuilder sb = new StringBuilder("\n----------- PDGFDebugger Periodic thread dump ");
                        // num counts dumps from 1, so consecutive log entries can be told apart.
                        sb.append(num++);
                        sb.append(" ----------------\n");
                        sb.append(JstackSimulator.dump());
                        sb.append("--------------------------------------------------------");
                        log.info(sb.toString());
                    }
                } 
            });
            // Daemon status lets the JVM exit while this endless loop is still running.
            t.setDaemon(true);
            t.start();
        }
    }
    
    /**
     * Pairs a recorded exception with the object blamed for it; both are fixed at construction.
     */
    public static class DebugEntry {

        private Exception e;
        private Object culprit;

        public Exception getE() {
            return e;
        }

        public Object getCulprit() {
            return culprit;
        }

        public DebugEntry(Exception e, Object culprit) {
            super();
            this.e = e;
            this.culprit = culprit;
        }

        @Override
        public String toString() {
            StringWriter sw = new StringWriter();
            // A null exception gives an empty stack trace section, but culprit must not be null,
            // because its class name is read unconditionally.
            if(e != null)
                e.printStackTrace(new PrintWriter(sw));
            return "Causing object: " + culprit.getClass().getName()
                    + '\n' + "Stacktrace:" + '\n'
                    + sw.toString();
        }
    }

    /**
     * Separator written under each section heading of the dumps.
     */
    private static final String LINE = "\n===========================================\n";

    /**
     * Entries are only ever appended here, and every access goes through the synchronized static
     * methods, which lock on the class.
     */
    private static List<DebugEntry> entrys = new ArrayList<DebugEntry>();

    /**
     * Keeps arrival order; the same exception added twice becomes two entries.
     */
    public synchronized static void addException(Exception e, Object culprit) {
        entrys.add(new DebugEntry(e, culprit));
    }

    /**
     * Returns a snapshot copy, so callers iterate without holding the class lock and do not see
     * later additions.
     */
    public synchronized static List<DebugEntry> getExceptions() {
        return new ArrayList<DebugEntry>(entrys);
    }

    public synchronized static int getExceptionsCount() {
        return entrys.size();
    }

    /**
     * The index is zero-based in insertion order; an index outside 0 to count minus 1 makes the
     * list throw IndexOutOfBoundsException.
     */
    public synchronized static DebugEntry getExceptions(int idx) {
        return entrys.get(idx);
   }

    /**
     * Returns null when nothing has been recorded yet, instead of throwing.
     */
    public synchronized static DebugEntry getLastException() {
        if (entrys.isEmpty())
            return null;
        return entrys.get(entrys.size() - 1);
    }

    /**
     * Returns the current controler configuration as a String, including PDGF
     * system properties, application start arguments, and the input command
     * history.
     */
    public static String getControllerConfigAndCommandHistory() {
        final StringBuilder commandHistory = new StringBuilder();

        // Each element of the history is one command as an argument array, later printed
        // space-separated on its own line.
        final List<String[]> l = Controller.getInstance().getCommandHistory();
        commandHistory.append('\n').append("Startup arguments:").append(PDGFDebugger.LINE);
        // All JVM system properties come first, in the Properties toString form, followed by the
        // start arguments separated by spaces.
        commandHistory.append(System.getProperties().toString())
                .append("\n\n");
        for (String s : Controller.getInstance().getStartArguments())
            commandHistory.append(s).append(' ');
        commandHistory.append('\n').append('\n').append("Command history:").append(PDGFDebugger.LINE);

        // For example, an entry {"a", "b"} becomes the line "a b " with a trailing space.
        for (String[] strings : l) {
            for (String string : strings)
                commandHistory.append(string).append(' ');
            commandHistory.append('\n');

        }
        return commandHistory.toString();
    }

    /**
     * Returns a full dump of the PDGF runtime state, including exceptions,
     * constants, thread dump and the controller command line and state. The
     * format should be fine for printing to the console.
     */
    public static String fullDump() {
        // The sections come in a fixed order: constants, controller config and history,
        // exceptions, thread dump, and then self-monitoring statistics. The statistics are added
        // only when enabled, and then use the human-readable time format.
        return '\n'
                + "#############################################"
                + '\n' + "PDGF DEBUG DUMP" + '\n'
                + "#############################################" + '\n'
                + getPDGFConstants() + '\n'
                + getControllerConfigAndCommandHistory() + '\n'
                + getExceptionsAsString() + '\n'
                + getThreadDump()
                + (Constants.SELF_MONITORING_ENABLED ? ('\n' + getSelfMonitoringStatistics(true)) : "")

                + "#############################################" + '\n'
                + " END PDGF DEBUG DUMP" + '\n'
                + "#############################################" + '\n';
    }

    public static String getPDGFConstants() {
        return Constants.toStringDebug();
    }
    
    public static String getThreadDump(){
        // findDeadlock is handed the same builder that threadDump returned, so anything it writes
        // follows the Deadlocks heading.
        ThreadMonitor tm = new ThreadMonitor();
        StringBuilder sb = tm.threadDump();

        sb.append('\n').append("Deadlocks:").append(LINE);
        tm.findDeadlock(sb);
        sb.append('\n');
        return sb.toString();
    }

    public static String getExceptionsAsString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Exceptions:").append(LINE);

        // Loops over the copy from getExceptions, so concurrent addException calls cannot disturb
        // the iteration.
        for (DebugEntry entry : getExceptions()) {
            sb.append(entry.toString()).append('\n');
        }
        return sb.toString();
    }
    
    /**
     * Builds two semicolon-separated tables. The first has one row per self-monitoring thread key,
     * with summed CPU, user, blocked and waited figures and running percentages. The second has
     * one row per generation key with its cached values. Keys are sorted so rows appear in
     * alphabetical order. humanReadable switches the time columns between formatted text and raw
     * nanosecond numbers.
     */
    public static String getSelfMonitoringStatistics(boolean humanReadable) {
        final Controller c = Controller.getInstance();
        // overall is multiplied by 1,000,000 below to give nanoseconds, so it is treated as
        // milliseconds.
        final long overall = c.getDataGenerator().getRunningTime();
        final Project p = c.getProject();
        final HashMap<String, ArrayList<SelfMonitoring.ThreadStatistic>> threadCache = SelfMonitoring.instance().getThreadCache();
        final HashMap<String, ArrayList<Object>> generationCache = SelfMonitoring.instance().getGenerationCache();
        
        List<String> sortedThreadKeys = new ArrayList<>();
        sortedThreadKeys.addAll(threadCache.keySet());
        Collections.sort(sortedThreadKeys);
        
        List<String> sortedGenerationKeys = new ArrayList<>();
        sortedGenerationKeys.addAll(generationCache.keySet());
        Collections.sort(sortedGenerationKeys);
 
        final StringBuilder threadStatistics = new StringBuilder();
        long timeStamp = System.currentTimeMillis();
        String threadStatistics_header = "";
        threadStatistics_header = "TimeStamp;NodeID;NodeCount;Schema;SF;WorkerCount;Item name;CPU ns;USER ns;"
                + "BLOCKED#;BLOCKED ns;WAITED#;WAITED ns;SUMM all times;"
                + "Running %;Running total%\n";
        threadStatistics.append("SELF_MONITORING statistics (all times in nano seconds):").append(LINE);
        threadStatistics.append(threadStatistics_header);
        // For example, a 2,000 ms run becomes 2,000,000,000 ns. This value is the base for the
        // running total percentage.
        long totalTime_ns = overall * 1000000l;
        for (String key : sortedThreadKeys) {
            ArrayList<SelfMonitoring.ThreadStatistic> list = threadCache.get(key);
            // Slots: 0 CPU ns, 1 user ns, 2 blocked count, 3 blocked time, 4 waited count, 5
            // waited time. Each slot sums over every sample stored for the key.
            long summs[] = new long[6];
            for(SelfMonitoring.ThreadStatistic stats : list) {
                summs[0] += stats.cpuTime;
                summs[1] += stats.userTime;
                // Samples without extended info add only to the CPU and user sums.
                if(stats.extendedThreadInfo != null) {
                    summs[2] += stats.extendedThreadInfo.getBlockedCount();
                    summs[3] += stats.extendedThreadInfo.getBlockedTime();
                    summs[4] += stats.extendedThreadInfo.getWaitedCount();
                    summs[5] += stats.extendedThreadInfo.getWaitedTime();
                }
            }
            // blocked and waited times are reported in ms
            summs[3] *= 1000000l;
            // After scaling, all time columns share one unit; for example, 3 ms of waiting becomes
            // 3,000,000 ns.
            summs[5] *= 1000000l;
            threadStatistics.append(timeStamp).append(';');
            threadStatistics.append(p.getNodeNumber()).append(';');
            threadStatistics.append(p.getNodeCount()).append(';');
            threadStatistics.append(p.getName()).append(';');
            threadStatistics.append(p.getMainScaleFactor()).append(';');
            threadStatistics.append(p.getWorkers()).append(';');
            threadStatistics.append(key).append(';');
            if(humanReadable)
                threadStatistics.append(NumberUtils.formatNanoTime(summs[0])); //CPU
            else
                threadStatistics.append(summs[0]);
            threadStatistics.append(';');
            if(humanReadable)
                threadStatistics.append(NumberUtils.formatNanoTime(summs[1])); //USER
            else
                threadStatistics.append(summs[1]);
            threadStatistics.append(';');
            // The blocked, waited, sum and percentage columns are written only when the first
            // sample carries extended info. Otherwise the row ends after the user time column.
            if( list != null && !list.isEmpty() && list.get(0).extendedThreadInfo != null) {
                threadStatistics.append(summs[2]).append(';'); // BLOCK#
if(humanReadable)
                threadStatistics.append(NumberUtils.formatNanoTime(summs[3])); // BLOCK ns
else
    threadStatistics.append(summs[3]); // BLOCK ns
threadStatistics.append(';');
                threadStatistics.append(summs[4]).append(';'); // WAIT#
if(humanReadable)
                threadStatistics.append(NumberUtils.formatNanoTime(summs[5])); // WAIT ns
else
    threadStatistics.append(summs[5]); // WAIT ns
threadStatistics.append(';');
                
                // The sum covers CPU, blocked and waited time; user time is not added.
                long summTimes = summs[5] + summs[3] + summs[0];
                // The +1 in the divisor avoids division by zero when every sum is zero. For
                // example, CPU 600, blocked 300 and waited 99 give 100*600/1000 = 60.0 percent.
                double percentageRunning = (100.0 * (double) summs[0]) / ((double)(summTimes + 1l));
                if(humanReadable)
                    threadStatistics.append(NumberUtils.formatNanoTime(summTimes)); // Summ of all
                else
                    threadStatistics.append(summTimes); // Summ of all
                threadStatistics.append(';');
                threadStatistics.append(NumberUtils.roundDoubleFastHalfUp(percentageRunning,3)).append(';'); // Running %
                // Share of the whole run spent on CPU by this key, again with +1 against a zero
                // run time. For example, 1,000,000,000 ns of CPU over a 2,000,000,000 ns run
                // rounds to 50.0.
                double percentageRunningTotal = 100.0*(double)summs[0] / (double)(totalTime_ns + 1l);
                threadStatistics.append(NumberUtils.roundDoubleFastHalfUp(percentageRunningTotal,3)); // Running total %
            }
            threadStatistics.append('\n');            
        }
        
        final StringBuilder tableStatistics = new StringBuilder();
        String header = "";
        // Only node 1 gets a header line; on every other node, header stays empty.
        if(p.getNodeNumber() == 1)
            header = "TimeStamp;NodeID;NodeCount;Schema;SF;WorkerCount;"
                    + "Table name;time in ms;size in byte;speed\n";
        
        // When GENERATION_STATISTICS_TO_FILE is set, the heading and header line are left out, so
        // only data rows are produced.
        if(!Constants.GENERATION_STATISTICS_TO_FILE) {
            tableStatistics.append("TABLE_SELF_MONITORING statistics :").append(LINE);
            tableStatistics.append(header);
        }
        
        for (String key : sortedGenerationKeys) {
            ArrayList<Object> list = generationCache.get(key);
            
            tableStatistics.append(timeStamp).append(';');
            tableStatistics.append(p.getNodeNumber()).append(';');
            tableStatistics.append(p.getNodeCount()).append(';');
            tableStatistics.append(p.getName()).append(';');
            tableStatistics.append(p.getMainScaleFactor()).append(';');

            tableStatistics.append(p.getWorkers()).append(';');
            tableStatistics.append(key).append(';');
            // Each cached value is appended through its toString with a trailing semicolon, so the
            // number of columns follows the list length.
            if(list != null && !list.isEmpty())
                for(Object o : list)
                    tableStatistics.append(o).append(';');
            tableStatistics.append('\n');
        }
        // Result is the thread table, a blank line, and then the table statistics.
        return threadStatistics.append('\n').append(tableStatistics).toString();        
    }
    
}
