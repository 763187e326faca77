/*
 * Collects per-thread CPU, user and contention times through the JVM thread management bean and
 * keeps them in named lists for later reporting. A single shared instance is created when the
 * class loads, and its constructor switches on CPU-time and contention measurement for the whole
 * JVM where supported. Callers either append a formatted line for the current thread to a
 * StringBuilder or capture a ThreadStatistic snapshot, which storeThreadInfo files under a name.
 * Arbitrary generation data is filed the same way, and both caches are exposed through getters.
 */
package pdgf.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pdgf.util.StaticHelper;

public class SelfMonitoring {

    /**
     * Created eagerly, so the JVM-wide measurement settings in the constructor take effect on
     * first use of the class.
     */
    private static final SelfMonitoring instance = new SelfMonitoring();
    private HashMap<String, ArrayList<ThreadStatistic>> threadInfoCache = new HashMap<String, ArrayList<ThreadStatistic>>();
    private HashMap<String, ArrayList<Object>> generationInfoCache = new HashMap<String, ArrayList<Object>>();
    private ThreadMXBean threadMXBean;
    /**
     * Only true when thread CPU time is supported. Both getThreadInfo variants produce nothing
     * when it is false.
     */
    private boolean supported = false;
    private boolean logContention;

    private SelfMonitoring() {
        threadMXBean = ManagementFactory.getThreadMXBean();
        if (threadMXBean.isThreadCpuTimeSupported()) {
            if (!threadMXBean.isThreadCpuTimeEnabled()) {
                threadMXBean.setThreadCpuTimeEnabled(true);
            }
            supported = true;
        } else {
            System.out.println("SelfMonitoring isThreadCpuTimeSupported: " + false);
        }
        // Contention monitoring is turned on by default, so blocked and waited times are available
        // without further calls.
        setThreadContentionMonitoringEnabled(true);
    }

    public static SelfMonitoring instance() {
        return instance;
    }

    /**
     * Where the JVM cannot monitor contention, logContention stays false whatever state is
     * requested.
     */
    public void setThreadContentionMonitoringEnabled(boolean state) {
        if (threadMXBean.isThreadContentionMonitoringSupported()) {
            threadMXBean.setThreadContentionMonitoringEnabled(state);
            logContention = state;
        } else {
            logContention = false;
        }
    }

    /**
     * The output is semicolon separated and ends with a newline. When CPU time is unsupported,
     * nothing at all is appended.
     */
    public void getThreadInfo(StringBuilder sb) {
        if (supported) {
            sb.append(";CPU TIME:; ");
            sb.append(StaticHelper.formatNanoTime(threadMXBean.getCurrentThreadCpuTime()));
            sb.append(" ;User TIME:; ");
            sb.append(StaticHelper.formatNanoTime(threadMXBean.getCurrentThreadUserTime()));
            if (logContention) {
                sb.append(" ;contention TIME:; ");
                ThreadInfo ti = threadMXBean.getThreadInfo(Thread.currentThread().getId());
                // Blocked and waited times are reported in milliseconds, so their sum is scaled to
                // nanoseconds for formatNanoTime. For example, 3 ms blocked plus 2 ms waited gives
                // 5,000,000 ns.
                sb.append(StaticHelper.formatNanoTime((ti.getBlockedTime() + ti.getWaitedTime()) * 1000000L));
            }
            sb.append('\n');
        }
    }

    /**
     * Returns null when CPU time is unsupported. The ThreadInfo is left null when contention
     * logging is off.
     */
    public ThreadStatistic getThreadInfo(long threadID) {
        if (supported) {
            ThreadInfo contention = null;
            long cpu = threadMXBean.getThreadCpuTime(threadID);
            long user = threadMXBean.getThreadUserTime(threadID);
            if (logContention) {
                contention = threadMXBean.getThreadInfo(threadID);
            }
            return new ThreadStatistic(cpu, user, contention);
        } else {
            return null;
        }
    }

    public ThreadStatistic getThreadSelfInfo() {
        return getThreadInfo(Thread.currentThread().getId());
    }

    /**
     * The snapshot is appended to the list for this name, so repeated names accumulate entries.
     * The name is set after storing, but the listed object is the same one, so the name shows
     * there too.
     */
    public ThreadStatistic storeThreadInfo(String name) {
        ThreadStatistic ret = getThreadSelfInfo();
        if (ret != null) {
            store(threadInfoCache, name, ret);
            ret.name = name;
        }
        return ret;
    }

    /**
     * Each argument becomes its own entry under the name. With no arguments, nothing is stored and
     * no list is created.
     */
    public void storeGenerationInfo(String name, Object... args) {
        for (Object arg : args) {
            store(generationInfoCache, name, arg);
        }
    }

    /**
     * Locks on the map itself so that threads storing concurrently cannot lose entries or create
     * duplicate lists for one name.
     */
    private <T> void store(HashMap<String, ArrayList<T>> map, String name, T o) {
        synchronized (map) {
            ArrayList<T> list = map.get(name);
            if (list == null) {
                list = new ArrayList<T>();
                map.put(name, list);
            }
            list.add(o);
        }
    }

    /**
     * Unfinished estimate of the CPU usage of the current thread; the result is not used.
     */
    void estimateCurrentThreadCpuUsage() {
        // Wall-clock milliseconds times 1,000,000 give a nanosecond value comparable with thread
        // CPU time.
        long startTime = new Date().getTime() * 1000000L;

        long prevTotalCpuTime = 0;
        double cpuUsage = -1;

        if (threadMXBean.isThreadCpuTimeSupported()) {
            // Time in nanoseconds since last measure
            long timeNow = new Date().getTime() * 1000000L - startTime;
            // The threshold is one second expressed in nanoseconds.
            if (timeNow > 1000000000) {
                startTime = new Date().getTime() * 1000000L;
                // cpu time of the current thread at the start of the measure
                prevTotalCpuTime = threadMXBean.getCurrentThreadCpuTime();
            }
            if (!threadMXBean.isThreadCpuTimeEnabled()) {
                threadMXBean.setThreadCpuTimeEnabled(true);
            }
            // Time in nanoseconds since last measure
            timeNow = new Date().getTime() * 1000000L - startTime;

            if (timeNow != 0) {
                cpuUsage = (threadMXBean.getCurrentThreadCpuTime() - prevTotalCpuTime) / (new Date().getTime() * 1000000d - startTime) * 100d;
            }
        } else {
            cpuUsage = -2;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, ArrayList<ThreadStatistic>> getThreadCache() {
        return threadInfoCache;
    }

    public HashMap<String, ArrayList<Object>> getGenerationCache() {
        return generationInfoCache;
    }

    /**
     * CPU and user times are in nanoseconds. The ThreadInfo blocked and waited times are in
     * milliseconds.
     */
    public class ThreadStatistic {

        public String name = null;
        public long cpuTime;
        public long userTime;
        public ThreadInfo extendedThreadInfo;

        public ThreadStatistic(long cpu, long user, ThreadInfo extendedThreadInfo) {
            this.cpuTime = cpu;
            this.userTime = user;
            this.extendedThreadInfo = extendedThreadInfo;
        }

        public ThreadStatistic(String name, long cpu, long user, ThreadInfo extendedThreadInfo) {
            this.name = name;
            this.cpuTime = cpu;
            this.userTime = user;
            this.extendedThreadInfo = extendedThreadInfo;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("SELF_MONITORING");
            if (name != null) {
                sb.append(" name: ").append(name);
            }
            sb.append(" CPUTIME(ns): ");
            sb.append(cpuTime);
            sb.append(" UserTIME(ns): ");
            sb.append(userTime);
            // Extended info is present only if contention logging was on when the snapshot was
            // taken.
            if (extendedThreadInfo != null) {
                sb.append(" Blocked#: ").append(extendedThreadInfo.getBlockedCount());
                sb.append(" Blocke Time(ms): ").append(extendedThreadInfo.getBlockedTime());
                sb.append(" Waited#:").append(extendedThreadInfo.getWaitedCount());
                sb.append(" Waited Time(ms): ").append(extendedThreadInfo.getWaitedTime());
            }
            return sb.toString();
        }
    }
}
