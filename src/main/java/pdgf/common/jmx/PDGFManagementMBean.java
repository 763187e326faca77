/*
 * Declares the JMX management interface that PDGFManagement implements. It offers operations to
 * start, stop and quit generation and to run commands, read-only progress and status attributes,
 * and a writable progress update interval. Its constants fix the object name, the ready marker and
 * the attribute names used in change notifications.
 */
package pdgf.common.jmx;

import pdgf.common.events.GenerationEvent;
import pdgf.common.events.MetaSchedulerProgress;
import pdgf.core.exceptions.ActionRunPreconditionException;
import pdgf.core.exceptions.DataGenerationException;

/**
 * JMX interface definitions for the PDGF console. 
 * parts of the backend for bidirectional communication 
 *
 */
public interface PDGFManagementMBean {
    
    /**
     * Built from the package and simple interface names, giving
     * pdgf.common.jmx:type=PDGFManagementMBean.
     */
    public static final String JMX_OBJECT_NAME =
            PDGFManagementMBean.class.getPackage().getName()
            + ":type=" +
            PDGFManagementMBean.class.getSimpleName();
    public static final String PDGF_JMX_READY = "JMX_READY"+JMX_OBJECT_NAME;
    
    public static final String ATR_GENERATION_PROGRESS = "metaSchedulerProgress";
    public static final String ATR_GENERATION_EVENT = "generationEvent";
    
    public void startPDGFGeneration() throws DataGenerationException;
    public void stopPDGFGeneration();
    public void quitPDGF();
    public void execCommand(String[] args)throws ActionRunPreconditionException, Exception;
    public void execCMDArgs(String[] args) throws ActionRunPreconditionException, Exception;
    /* attributes */
    public MetaSchedulerProgress getMetaSchedulerProgress();
    public long getGenerationProgressUpdateInterval();
    public void setGenerationProgressUpdateInterval(long milliseconds);
    public GenerationEvent getGenerationEvent();
}
