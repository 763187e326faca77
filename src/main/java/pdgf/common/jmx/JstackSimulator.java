/*
 * Builds a text thread dump resembling jstack output from the platform ThreadMXBean and
 * RuntimeMXBean: a timestamp line, a VM header, then for each thread its name, id, state, stack
 * frames with lock notes, and its locked synchronizers. dump gathers the data and returns the
 * text, while the private helpers all write into the one PrintWriter it passes down.
 */
package pdgf.common.jmx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Generates jstack-like thread dump output using JMX MX-Beans.
 */
public class JstackSimulator {

    /**
     * Pattern for the timestamp on the first line of every dump.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    private static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

    public static String dump() {

        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);

        // Both flags ask for locked monitors and synchronizers; without them getLockedMonitors and
        // getLockedSynchronizers would come back empty.
        final ThreadInfo[] threads = threadMxBean.dumpAllThreads(true, true);
        out.println(df.format(new Date()));
        out.print(vmInfo(getProperties(runtimeMxBean)));
        out.println(':');

        for (ThreadInfo t : threads) {
            printThreadInfo(t, out);
        }

        out.close();

        return sw.toString();
    }

    /**
     * A missing property shows as the text null in the header, through string concatenation.
     */
    private static String vmInfo(Properties prop) {

        String vmName = prop.getProperty("java.vm.name");
        String vmVer = prop.getProperty("java.vm.version");
        String vmInfo = prop.getProperty("java.vm.info");

        return "Full thread dump" + ' ' + vmName + ' ' + vmVer + ' ' + vmInfo;
    }

    private static Properties getProperties(RuntimeMXBean runtimeMxBean) {

        Properties systemProperties = new Properties();
        // Copies the bean's string map into Properties so values can be read with getProperty.
        systemProperties.putAll(runtimeMxBean.getSystemProperties());

        return systemProperties;
    }

    static int curPos = 0;
    static int[] array = {1, 2, 3};
    static long sumTime = 0;
    static long sumInvocations = 0;

    /**
     * Prints a single thread's state, stack trace, held monitors and locked synchronizers.
     *
     * @param thread the {@link ThreadInfo}.
     * @param out    the {@link java.io.PrintWriter} to write to.
     */
    private static void printThreadInfo(ThreadInfo thread, PrintWriter out) {

        // Fetched once, then matched to frames by stack depth in printMonitors.
        MonitorInfo[] monitors = thread.getLockedMonitors();

        out.println();
        out.print('\"');
        out.print(thread.getThreadName());
        out.print("\" tid=");
        out.println(thread.getThreadId());
        out.print("\tjava.lang.Thread.State: ");
        out.println(thread.getThreadState());

        LockInfo lock = thread.getLockInfo();

        String lockOwner = thread.getLockOwnerName();
        // Counts frames from 0; only the top frame, index 0, gets the waiting or blocking note.
        int index = -1;
        for (StackTraceElement st : thread.getStackTrace()) {
            index++;
            out.print("\t\tat ");
            out.println(st);
            if (index == 0) {
                // A top frame in Object.wait means waiting on the lock; otherwise a lock with no
                // owner name is printed as parked, and one with an owner as blocked on a monitor
                // held by that thread.
                if ("java.lang.Object".equals(st.getClassName()) && "wait".equals(st.getMethodName())) {
                    if (lock != null) {
                        out.print("\t\t- waiting on ");
                        printLock(lock, out);
                        out.println();
                    }
                } else if (lock != null) {
                    if (lockOwner == null) {
                        out.print("\t\t- parking to wait for ");
                        printLock(lock, out);
                        out.println();
                    } else {
                        out.print("\t\t- waiting to lock ");
                        printLock(lock, out);
                        out.print(" owned by \"");
                        out.print(lockOwner);
                        out.print("\" t@");
                        out.println(thread.getLockOwnerId());
                    }
                }
            }

            // Prints under each frame the monitors locked at that depth; a monitor with depth 2
            // appears under the third frame, and one with depth -1, which has no frame, is never
            // printed.
            printMonitors(monitors, index, out);
        }


        LockInfo[] synchronizers = thread.getLockedSynchronizers();

        out.println();
        printSynchronizers(synchronizers, out);
    }

    private static void printSynchronizers(LockInfo[] synchronizers, PrintWriter out) {

        out.println("\tLocked ownable synchronizers:");

        // A null or empty array prints a single "- None" line.
        if (synchronizers == null || (synchronizers.length == 0)) {
            out.println("\t- None");
        } else {
            for (int i = 0; i < synchronizers.length; i++) {
                LockInfo li = synchronizers[i];

                out.print("\t- locked ");
                printLock(li, out);
                out.println();
            }
        }
    }

    private static void printMonitors(MonitorInfo[] monitors, int index, PrintWriter out) {

        if (monitors != null) {
            for (int i = 0; i < monitors.length; i++) {
                MonitorInfo mi = monitors[i];

                if (mi.getLockedStackDepth() == index) {
                    out.print("\t\t- locked ");
                    printLock(mi, out);
                    out.println();
                }
            }
        }
    }

    private static void printLock(LockInfo lockInfo, PrintWriter out) {

        // The identity hash in hex, so 305419896 prints as <0x12345678> (a java.lang.Object) for a
        // plain Object lock.
        String id = Integer.toHexString(lockInfo.getIdentityHashCode());
        String className = lockInfo.getClassName();

        out.print("<0x");
        out.print(id);
        out.print("> (a ");
        out.print(className);
        out.print(")");
    }
}
