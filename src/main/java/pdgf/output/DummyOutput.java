/*
 * An output whose append, flush, tableChanged and initialize do nothing, so generated rows are
 * simply dropped. Only open and close have an effect: they toggle the flag that isClosed reports.
 */
package pdgf.output;

import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.Output;

/**
 * Discards all rows; replaces the configured output when Constants.BENCHMARK_OUTPUT_DUMMY is set.
 */
public class DummyOutput extends Output {

    /**
     * Starts true, so the output counts as closed until open is called; volatile so isClosed sees
     * a change made by another thread.
     */
    private volatile boolean closed = true;

    public DummyOutput() throws ConfigurationException {
        super("Discards all rows");
    }

    @Override
    public void append(RowDataDTO row, long sortingID, int workerID) {
    }

    @Override
    public void flush(long sortingID, int workerID) {
    }

    @Override
    public void open() {
        closed = false;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void tableChanged(int tableID, int updateID, long firstSortingID) {
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void initialize(int workers) {
    }

    @Override
    protected void initStage0_configParsers() {
    }
}
