/*
 * Exposes the PDGF controller over JMX as an MBean that emits notifications. getRegisteredInstance
 * builds the bean and registers it with the platform MBean server under the interface's object
 * name. The constructor attaches listeners to the data generator, so generation events and
 * progress are pushed into cached fields. Each update, and each change of the progress interval,
 * sends an AttributeChangeNotification with the old value, the new value and an increasing
 * sequence number. Start, stop and command operations run on new daemon threads, so the JMX call
 * returns at once.
 */
package pdgf.common.jmx;

import java.lang.management.ManagementFactory;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import pdgf.Controller;
import pdgf.common.events.GenerationEvent;
import pdgf.common.events.GenerationEventListener;
import pdgf.common.events.MetaSchedulerProgress;
import pdgf.common.events.ProgressEventListener;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.core.exceptions.DataGenerationException;
import pdgf.util.Constants;

/**
 * Implements PDGF management interfaces. 
 * This may use listener patterns to avoid 
 * unnecessary, possibly expensive update calls.
 *
 */
public class PDGFManagement extends NotificationBroadcasterSupport implements PDGFManagementMBean{

    private static final boolean DEBUG = false;
    /**
     * May be null, as in main. The operations that reach the controller then require it to be set.
     */
    private Controller controller;
    
    /**
     * The listeners push status and progress into this bean, so JMX reads do not have to query the
     * generator. Without a controller no listeners are registered.
     */
    public PDGFManagement(Controller c) {
        this.controller = c;
        // The interval is read from the constants before the null check, so it is set even when
        // there is no controller.
        generationProgressUpdateInterval = Constants.GENERATION_PROGRESS_UPDATE_INTERVALL;
        if (controller == null) {
            return;
        }
        controller.getDataGenerator().registerGenerationEventListener(new GenerationEventListener() {
            public void newGenerationEvent(GenerationEvent event) {
                updateGenerationStatus(event);
            }
        });
        controller.getDataGenerator().registerProgressEventListener(new ProgressEventListener() {
            public void newGenerationProgress(MetaSchedulerProgress progress) {
                updateProgress(progress);
            }
        });
    }

    public static void main(String[] args) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException, InterruptedException {
        // Passing null registers a bean with no controller; testBean then feeds it simulated
        // values.
        PDGFManagement mb = getRegisteredInstance(null);
        testBean(mb);
        // JMX endpoint is now registered
        Thread.currentThread().sleep(10000000000000000l);
    }

    public static PDGFManagement getRegisteredInstance(Controller c) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        System.out.println(" ManagementFactory.getPlatformMBeanServer();; " + mbs.getClass().getName());
        // The name comes from the interface constant, in the form package:type=SimpleName.
        // Registering a second bean under it makes the server throw
        // InstanceAlreadyExistsException.
        ObjectName mbeanName = new ObjectName(JMX_OBJECT_NAME);
        System.out.println(mbeanName);
        // Create the server endpoint
        PDGFManagement mbean = new PDGFManagement(c);
        mbs.registerMBean(mbean, mbeanName);
        // The ready marker, which embeds the object name, is printed only when the remote JMX
        // agent property is set.
        if (System.getProperty("com.sun.management.jmxremote") != null) {
            System.out.println(PDGF_JMX_READY);
        }
        return mbean;
    }

    /*
     * test server backend, e.g. if CLI tools provide values and listen to
     * changes
     */
    private static void testBean(final PDGFManagement mbean) {
        // A positive interval makes getMetaSchedulerProgress return the cached value rather than
        // asking the generator, and there is no controller to ask here.
        mbean.generationProgressUpdateInterval = 1000;
        mbean.updateGenerationStatus(new GenerationEvent(GenerationEvent.GenEvent.GENERATION_FINISHED));
        mbean.updateProgress(new MetaSchedulerProgress(new String[]{"TableFoo", "TableBar"}, 1, System.currentTimeMillis(), 0, 100, null));
        new Thread() {

            @Override
            public void run() {
                while (true) {
                    System.out.println("updating mbean");
                    // Cycles through the GenEvent values in declaration order; the modulo wraps
                    // from the last value back to the first.
                    int id = (mbean.getGenerationEvent().getEvent().ordinal() + 1) % GenerationEvent.GenEvent.values().length;
                    mbean.updateGenerationStatus(new GenerationEvent(GenerationEvent.GenEvent.values()[id]));
                    MetaSchedulerProgress old = mbean.getMetaSchedulerProgress();
                    // Copies the old progress, adding 2000 to elapsed time and 100 to written
                    // bytes, in step with the 2000 ms sleep below.
                    MetaSchedulerProgress newProg = new MetaSchedulerProgress(
                            old.getTablesToGenerate(),
                            old.getCurrentTableID(),
                            old.getStartTime(),
                            old.getElapsedTime() + 2000,
                            old.getWrittenBytes() + 100,
                            old.getTableProgress());
                    mbean.updateProgress(newProg);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Declares that this bean emits a single notification type: attribute changes.
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        super.getNotificationInfo();
        String[] types = new String[]{
            AttributeChangeNotification.ATTRIBUTE_CHANGE
        };
        final String name = AttributeChangeNotification.class.getName();
        final String description = "An attribute of this MBean has changed.";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        System.out.println("getNotificationInfo(): " + info);
        return new MBeanNotificationInfo[]{info};
    }
    /**
     * One counter serves all notifications from this bean and advances on every update, whichever
     * attribute changed.
     */
    private long sequenceNumber = 1;
    /*
     * ATTRIBUTES
     */
    private MetaSchedulerProgress currentProgress;

    /**
     * Returns at once, and the generator starts on a separate daemon thread. Failures are printed
     * in that thread rather than thrown to the JMX caller.
     */
    public void startPDGFGeneration() throws DataGenerationException {
        Thread t = new Thread(getClass().getName() + ".execCommand()") {
            @Override
            public void run() {
                try {
                    controller.getDataGenerator().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Mirrors startPDGFGeneration: the stop runs on its own daemon thread, and exceptions are only
     * printed there.
     */
    public void stopPDGFGeneration() {
        Thread t = new Thread(getClass().getName() + ".execCommand()") {
            @Override
            public void run() {
                try {
                    controller.getDataGenerator().stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Unlike start and stop, this runs on the calling JMX thread.
     */
    public void quitPDGF() {
        controller.doQuitCMD(false);
    }

    /**
     * Hands the arguments to the controller on a daemon thread. Both catch blocks print inside
     * that thread, so the declared exceptions do not reach the caller.
     */
    public void execCommand(final String[] args) throws ActionRunPreconditionException, Exception {
        Thread t = new Thread(getClass().getName() + ".execCommand()") {
            @Override
            public void run() {
                try {
                    controller.executeCommand(args);
                } catch (ActionRunPreconditionException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Same pattern as execCommand, but the arguments go to the controller's command-line parser.
     */
    public void execCMDArgs(final String[] args) throws ActionRunPreconditionException, Exception {
        Thread t = new Thread(getClass().getName() + ".execCommand()") {
            @Override
            public void run() {
                try {
                    controller.parseCmdLineArgs(args);
                } catch (ActionRunPreconditionException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stores the new progress and notifies listeners about the attribute change.
     * @param newProg the progress to update with
     */
    public void updateProgress(final MetaSchedulerProgress newProg) {
        // The previous value is kept, so the notification carries both old and new progress under
        // the metaSchedulerProgress attribute name.
        MetaSchedulerProgress old = currentProgress;
        currentProgress = newProg;
        Notification n =
                new AttributeChangeNotification(this,
                sequenceNumber++,
                System.currentTimeMillis(),
                "automatic progress update",
                ATR_GENERATION_PROGRESS,
                MetaSchedulerProgress.class.getSimpleName(),
                old,
                currentProgress);
        sendNotification(n);
    }

    /**
     * With an interval of zero or less, progress is read live from the generator. Otherwise the
     * value cached by the last update is returned, which is null before the first update.
     */
    public MetaSchedulerProgress getMetaSchedulerProgress() {
        if (generationProgressUpdateInterval <= 0) {
            return controller.getDataGenerator().getProgress();
        }
        return currentProgress;
    }

    /*
     * ATRIBUTE GENERATION_STATUS 
     */
    private GenerationEvent currentEvent;

    /**
     * Same pattern as updateProgress, using the generationEvent attribute name and the shared
     * sequence counter.
     */
    public void updateGenerationStatus(GenerationEvent newEvent) {
        GenerationEvent old = currentEvent;
        currentEvent = newEvent;
        Notification n =
                new AttributeChangeNotification(this,
                sequenceNumber++,
                System.currentTimeMillis(),
                "Generation Status changed",
                ATR_GENERATION_EVENT,
                GenerationEvent.class.getSimpleName(),
                old,
                currentEvent);
        sendNotification(n);
    }

    /**
     * Returns null until the first generation event arrives.
     */
    public GenerationEvent getGenerationEvent() {
        return currentEvent;
    }
    /*
     * CONFIGURATION 
     */
    private long generationProgressUpdateInterval;

    public long getGenerationProgressUpdateInterval() {
        return generationProgressUpdateInterval;
    }

    /**
     * Stores the value locally, forwards it to the generator, and then notifies listeners with the
     * old and new values as longs.
     */
    public void setGenerationProgressUpdateInterval(long milliseconds) {
        long old = generationProgressUpdateInterval;
        generationProgressUpdateInterval = milliseconds;
        controller.getDataGenerator().setGenerationProgressUpdateInterval(milliseconds);
        Notification n =
                new AttributeChangeNotification(this,
                sequenceNumber++,
                System.currentTimeMillis(),
                "automatic generation progress update interval",
                "generationProgressUpdateInterval",
                "long",
                old,
                generationProgressUpdateInterval);
        sendNotification(n);
    }
}
