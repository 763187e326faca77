/*
 * Builds text reports of JVM threads from the platform ThreadMXBean. threadDump lists every live
 * thread, and findDeadlock lists only the threads the bean reports as deadlocked. Both go through
 * printThreadInfo, which appends one block per thread to a StringBuilder, so several reports can
 * be collected in one buffer.
 */
package pdgf.common.jmx;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread dump and deadlock detection through the ThreadMXBean, written into a StringBuilder.
 */
public class ThreadMonitor {

    private final ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();

    public StringBuilder threadDump() {
        // The header is written first, so the caller gets a titled dump even if no thread blocks
        // follow.
        StringBuilder sb = new StringBuilder("Full Java thread dump\n");
        dumpThreadInfoWithLocks(sb);
        return sb;
    }

    private void dumpThreadInfoWithLocks(StringBuilder sb) {
        // Both flags are true to ask for locked monitors and ownable synchronizers, which
        // printThreadInfo needs in order to show held locks.
        for (ThreadInfo ti : tmbean.dumpAllThreads(true, true)) {
            printThreadInfo(ti, sb);
        }
    }

    /** Appends the deadlocked threads to sb; true when there are any. */
    public boolean findDeadlock(StringBuilder sb) {
        // The bean returns null rather than an empty array when no thread is deadlocked, so null
        // is the only "none" case checked here.
        long[] ids = tmbean.findDeadlockedThreads();
        if (ids == null) {
            sb.append("No deadlock found.\n");
            return false;
        }
        sb.append("Deadlock found:\n");
        for (ThreadInfo ti : tmbean.getThreadInfo(ids, true, true)) {
            printThreadInfo(ti, sb);
        }
        return true;
    }

    private static void printThreadInfo(ThreadInfo ti, StringBuilder sb) {
        sb.append('"').append(ti.getThreadName()).append("\" Id=").append(ti.getThreadId()).append(" in ")
                .append(ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(" on lock=").append(ti.getLockName());
        }
        if (ti.getLockOwnerName() != null) {
            sb.append(" owned by ").append(ti.getLockOwnerName()).append(" Id=").append(ti.getLockOwnerId());
        }
        sb.append('\n');
        StackTraceElement[] stack = ti.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            sb.append("    at ").append(stack[i]).append('\n');
            // A monitor's locked stack depth is the index of the frame that took it, so each lock
            // is printed under the frame that holds it; a monitor whose depth matches no index is
            // not printed.
            for (MonitorInfo mi : ti.getLockedMonitors()) {
                if (mi.getLockedStackDepth() == i) {
                    sb.append("      - locked ").append(mi).append('\n');
                }
            }
        }
        // Synchronizers carry no frame, so they are listed once after the whole stack.
        for (LockInfo li : ti.getLockedSynchronizers()) {
            sb.append("    Locked synchronizer: ").append(li).append('\n');
        }
        sb.append('\n');
    }
}
