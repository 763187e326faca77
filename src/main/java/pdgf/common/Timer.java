package pdgf.common;

/**
 * Thread that stays in the running state until a given amount of time has passed.
 */
public class Timer extends Thread {
    // time to wait

    private long waitTime;
    // running this timer?
    private transient volatile boolean running = true;

    /**
     * Create a timer for a given amount of time in ms.
     * 
     * @param waitTime the time to wait for this timer
     */
    public Timer(long waitTime, String name) {
        super("Timer#" + name);
        this.waitTime = waitTime;
    }

    /**
     * The timer is executed as a thread
     * we sleep until the wait time has passed and then stop
     */
    public void run() {
        try {
            sleep(waitTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Also cleared after an interrupted sleep, so isRunning can turn false before waitTime has
        // passed.
        running = false;
    }

    /**
     * running is volatile, so threads polling this see the change.
     */
    public boolean isRunning() {
        return running;
    }
}
