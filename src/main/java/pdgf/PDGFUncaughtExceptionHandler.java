package pdgf;

import org.apache.log4j.Logger;

/**
 * Logs exceptions that no code caught. Installed before log4j is set up, so the logger is taken
 * when an exception arrives.
 */
public class PDGFUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The logger is looked up on each call, so it uses whatever log4j setup exists by then.
        Logger.getLogger(PDGFUncaughtExceptionHandler.class).error("Uncaught exception in thread \"" + t.getName() + "\"", e);
    }
}
