package pdgf.plugin;

import java.io.IOException;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;

/**
 * Base of all outputs. One instance per table is shared by all workers: append and flush are
 * called concurrently with different worker IDs (0..workers-1).
 */
public abstract class Output extends Element<Element> implements PDGFPlugin {

    /** The ID of the table this output was made for. */
    protected int outputID;

    /**
     * Outputs are created without a parent element.
     */
    public Output(String description) throws ConfigurationException {
        super("output", description, null, "generation");
    }

    /** Hands over one row of the work unit sortingID. The row objects are reused after the call. */
    public abstract void append(RowDataDTO row, long sortingID, int workerID) throws IOException;

    /** Called once by the worker that generated the work unit sortingID, after its last row. */
    public abstract void flush(long sortingID, int workerID) throws IOException;

    public abstract void open() throws IOException, ConfigurationException;

    /** May be called more than once, also on an output that was never opened. */
    public abstract void close() throws IOException;

    /**
     * Called before the workers start a table or update whose first work unit is firstSortingID;
     * tableID Integer.MIN_VALUE + 1 means the current table or generation is finished.
     */
    public abstract void tableChanged(int tableID, int updateID, long firstSortingID);

    /** True before the first open() and after close(). */
    public abstract boolean isClosed();

    /**
     * Outputs are active unless a subclass overrides this.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * The table ID stored here is what subclasses read from outputID.
     */
    public void setOutputID(int outputID) {
        this.outputID = outputID;
    }

    /**
     * Does nothing here; subclasses override it when they need the worker count.
     */
    @Override
    public void initStage7_SuperclassInitialize(int workers) throws ConfigurationException, XmlException {
    }

    /**
     * Final, so the element lifecycle always reaches initStage0_configParsers, which every output
     * must implement.
     */
    @Override
    protected final void initStage0_configParsers_() throws ConfigurationException {
        initStage0_configParsers();
    }

    protected abstract void initStage0_configParsers() throws ConfigurationException;
}
