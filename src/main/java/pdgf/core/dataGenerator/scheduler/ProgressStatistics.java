/*
 * Runs as a daemon thread that pushes the meta scheduler's current progress to the data
 * generator's progress listeners. Its loop waits on the object's own monitor until the update
 * interval passes or until a wake-up, resume or stop call notifies it. It then sends one update
 * unless it is paused or stopped. The wakeUp flag is guarded by the monitor, so a wake-up
 * requested while an update is being sent still triggers an immediate next send.
 */
package pdgf.core.dataGenerator.scheduler;

import java.util.Queue;

import pdgf.common.events.MetaSchedulerProgress;
import pdgf.common.events.ProgressEventListener;
import pdgf.util.Constants;

/**
 * Sends the meta scheduler's progress to the DataGenerator's progress listeners every update
 * interval (never if it is 0 or less) and on {@link #unscheduledProgressWakeUp()}, unless paused.
 */
public class ProgressStatistics extends Thread {

    private final MetaScheduler metaScheduler;
    /**
     * This is volatile so that an interval set from another thread is seen by the next wait
     * without locking.
     */
    private volatile long updateInterval = Constants.GENERATION_PROGRESS_UPDATE_INTERVALL;
    private volatile boolean paused = false;
    private volatile boolean running = true;
    /**
     * Only read and written while holding the monitor, so it needs no volatile.
     */
    private boolean wakeUp = false;

    public ProgressStatistics(MetaScheduler metaScheduler) {
        super(ProgressStatistics.class.getSimpleName());
        this.metaScheduler = metaScheduler;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            synchronized (this) {
                try {
                    // The value is read once so the wait uses one consistent number; wait(0) has
                    // no timeout, so an interval of 0 or less leaves updates to notifications
                    // alone.
                    long interval = updateInterval;
                    // The wait is skipped when a wake-up arrived while the last update was being
                    // sent; otherwise that request would be lost.
                    if (!wakeUp) {
                        wait(interval > 0 ? interval : 0);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread.
                    return;
                }
                wakeUp = false;
            }
            // Both flags are checked again after waking, because stopMe or pauseMe may have been
            // called during the wait; a paused thread still wakes each interval but sends nothing.
            if (running && !paused) {
                // The update is sent outside the monitor, so slow listeners do not block callers
                // of the synchronized methods.
                sendStatisticsUpdateToListeners(metaScheduler.getDataGenerator().getProgressListeners());
            }
        }
    }

    public void sendStatisticsUpdateToListeners(Queue<ProgressEventListener> listeners) {
        MetaSchedulerProgress progress = metaScheduler.getProgress();
        // A null progress sends nothing to any listener.
        if (progress != null) {
            for (ProgressEventListener listener : listeners) {
                listener.newGenerationProgress(progress);
            }
        }
    }

    public synchronized void unscheduledProgressWakeUp() {
        // The flag is set under the monitor, so the loop sees it either in its wait or in its next
        // check of wakeUp.
        wakeUp = true;
        notifyAll();
    }

    /**
     * This method is not synchronized: the volatile flag is enough because pausing needs no
     * wake-up.
     */
    public void pauseMe() {
        paused = true;
    }

    public synchronized void resumeMe() {
        paused = false;
        notifyAll();
    }

    public synchronized void stopMe() {
        // The notify lets a waiting loop end at once instead of after the interval.
        running = false;
        notifyAll();
    }

    /** Drops a wake-up that was asked for but not yet served. */
    public synchronized void clear() {
        wakeUp = false;
    }

    /** Takes effect from the next wait. */
    public void setUpdateInterval(long milliseconds) {
        updateInterval = milliseconds;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }
}
