/*
 * Wraps a Process in a daemon thread whose run blocks until the process ends, recording the exit
 * code and clearing an alive flag. The process's standard output is wrapped in a
 * MultiOutputStream, to which callers add sinks or string handlers before or while it runs. The
 * process's error stream gets its own handler object per call.
 */
package pdgf.common.io;

import java.io.IOException;
import java.io.OutputStream;

public class ProcessWorker extends Thread {

    private final Process process;
    /**
     * Stays null until waitFor returns normally inside run, so it is also null if that wait is
     * interrupted.
     */
    private Integer exit;
    /**
     * Volatile so other threads see run's updates; false before start and again once the wait
     * ends, however it ends.
     */
    private volatile boolean _isAlive;
    private StreamIOUtil.MultiOutputStream processMultiOutputStream;

    private ProcessWorker(Process process, String name) {
        super("ProcessWorker" + name);
        // Daemon, so this thread alone does not keep the JVM running.
        setDaemon(true);
        this.process = process;
        this.processMultiOutputStream = StreamIOUtil.toMultiOutputStream(process.getInputStream(), null);
    }
    public ProcessWorker(Process process) {
        this(process, "");
    }

    public StreamIOUtil.MultiOutputStream getMultiOutputStream() {
        return processMultiOutputStream;
    }

    public void addOutputStreamToProcessInputStream(OutputStream os) throws IOException {
        processMultiOutputStream.addOutputStream(os);
    }

    public ProcessWorker addErrStreamHandler(String prefix, StreamIOUtil.StringHandler sh) {
        // The handler is built here but not kept, so no reference to it remains in this class.
        new StreamIOUtil.InputStreamHandler(process.getErrorStream(), prefix, false, sh);
        return this;
    }

    public ProcessWorker addInputstreamHandler(String prefix, StreamIOUtil.StringHandler sh) throws IOException {
        getMultiOutputStream().addOutputStream(new StreamIOUtil.StringHandlerOutputStream(prefix, false, sh));
        return this;
    }

    public void destroyProcess() {
        try {
            // An IOException on any close skips the later closes, but the finally block still
            // destroys the process.
            process.getOutputStream().close();
            process.getErrorStream().close();
            processMultiOutputStream.close();
            process.getInputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            process.destroy();
        }
    }

    @Override
    public void run() {
        _isAlive = true;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
        } finally {
            _isAlive = false;
        }
    }

    /**
     * Blocks the calling thread on the process directly; it does not depend on this thread having
     * been started.
     */
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    public boolean isProcessAlive() {
        return _isAlive;
    }

    public Integer getExitCode() {
        return exit;
    }
}
