/*
 * Drives a DefaultScheduler directly, with no data generation running, and a stub MetaScheduler
 * records the thread that sends each finished signal. Two rounds mirror the engine starting the
 * same scheduler again: each round configures a partition, starts the scheduler and lets worker 0
 * take every work unit. Both workers then ask once more and are told to pause. Exactly one signal
 * per round must come, only after the second worker pauses, and not on the test thread.
 */
package pdgf.core.dataGenerator.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import pdgf.ProgramStart;
import pdgf.core.dataGenerator.beans.WorkUnit;
import pdgf.core.dbSchema.Project;

public class DefaultSchedulerTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    @Test
    public void splitsThePartitionAndSignalsOnceAfterTheLastWorker() throws Exception {
        // its debug line reads the table from a loaded project
        Logger.getLogger(DefaultScheduler.class).setLevel(Level.INFO);
        final List<Thread> signals = new CopyOnWriteArrayList<Thread>();
        DefaultScheduler s = new DefaultScheduler();
        s.setMetaScheduler(new MetaScheduler(null) {
            @Override
            public void schedulerFinishedSignal() {
                signals.add(Thread.currentThread());
            }
        });
        // Two slots for two workers; the signal must wait until worker 1 has also been told to
        // pause.
        s.setPerThreadProjects(new Project[2]);
        int size = s.getWorkunitSize();
        // The last unit is cut short by lastRow: with a size of 1000, units 1 to 3 cover rows
        // 1000-1999, 2000-2999 and 3000-3009.
        long lastRow = 3 * size + 9;
        // the engine starts a scheduler again for every table and update
        for (int round = 1; round <= 2; round++) {
            s.configureWorkTask(new Partition(3, 0, size, lastRow));
            s.start();
            for (long sortingID = 1; sortingID <= 3; sortingID++) {
                // Worker 0 gets the units one after another, in sortingID order.
                WorkUnit wu = s.getNextWorkunit(0, new WorkUnit());
                assertFalse(wu.pause);
                assertEquals(sortingID, wu.sortingID);
                assertEquals(sortingID * size, wu.rowStart);
                assertEquals(Math.min(sortingID * size + size - 1, lastRow), wu.rowStop);
            }
            // With the units used up, worker 0 is told to pause.
            assertTrue(s.getNextWorkunit(0, new WorkUnit()).pause);
            Thread.sleep(100);
            // While worker 1 has not yet paused, this round must not have sent its signal.
            assertEquals(round - 1, signals.size());
            assertTrue(s.getNextWorkunit(1, new WorkUnit()).pause);
            // The signal arrives on another thread, so this polls for up to about two seconds.
            for (int i = 0; i < 200 && signals.size() < round; i++) {
                Thread.sleep(10);
            }
            // The extra wait gives a duplicate signal time to show up before the count is checked.
            Thread.sleep(100);
            assertEquals(round, signals.size());
            // The signal is sent from a thread other than the one that asked for work.
            assertNotSame(Thread.currentThread(), signals.get(round - 1));
        }
    }
}
