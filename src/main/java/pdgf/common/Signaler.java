package pdgf.common;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread that calls its {@link SignalDispatcher} once per {@link #signal()}, until
 * {@link #stopMe()}. A signal given while the thread is busy or not yet waiting is not lost.
 */
public class Signaler extends Thread {

    public interface SignalDispatcher {
        void doSignal();
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition nextSignal = lock.newCondition();
    private final SignalDispatcher dispatcher;
    /**
     * A single flag, not a count: several signals before the thread wakes merge into one dispatch.
     */
    private boolean signalPending = false;
    private boolean running = true;

    public Signaler(String name, ThreadGroup tg, boolean daemon, SignalDispatcher dispatcher) {
        super(tg, name);
        setDaemon(daemon);
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        while (awaitNextSignal()) {
            // The dispatcher runs without the lock, so signal() never waits for a dispatch to
            // finish.
            dispatcher.doSignal();
        }
    }

    /** Waits for a signal; false once stopped. */
    private boolean awaitNextSignal() {
        lock.lock();
        try {
            // The loop covers spurious wakeups and a signal given before await began.
            while (!signalPending && running) {
                nextSignal.await();
            }
            // The flag is cleared before dispatching, so a signal during the dispatch gives
            // exactly one more round.
            signalPending = false;
            // After stopMe this returns false even if a signal came in.
            return running;
        } catch (InterruptedException e) {
            // An interrupt ends the thread the same way stopMe does.
            running = false;
            return false;
        } finally {
            lock.unlock();
        }
    }

    public void signal() {
        lock.lock();
        try {
            signalPending = true;
            nextSignal.signal();
        } finally {
            lock.unlock();
        }
    }

    /** Ends the thread after the current dispatch, if any. */
    public void stopMe() {
        lock.lock();
        try {
            // A pending signal is dropped, so nothing is dispatched after stopMe.
            signalPending = false;
            running = false;
            nextSignal.signal();
        } finally {
            lock.unlock();
        }
    }
}
