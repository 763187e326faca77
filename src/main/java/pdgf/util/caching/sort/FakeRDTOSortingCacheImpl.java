/*
 * Sends each row straight to the output in the order put is called, with no buffering or
 * reordering; open, close and both flushes do nothing, and isOpen always reports true.
 */
package pdgf.util.caching.sort;

import java.io.IOException;

import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.plugin.Output;

public class FakeRDTOSortingCacheImpl implements RDTOSortingCacheIF {

	private static final int THREAD_ID = 0;
	private Output output;
	private Output parentOutput;


	public FakeRDTOSortingCacheImpl (Output output, Output parentOutput) {
		this.output = output;
		this.parentOutput = parentOutput;
	}

	@Override
	public void put (RowDataDTO rdto, long sortingID) throws IOException {
		// The sorting ID is passed through unchanged, and every row is tagged with thread 0.
		output.append(rdto, sortingID, THREAD_ID);
	}

	@Override
	public void open (long firstRowID) {
		// nothing happens here
	}

	@Override
	public void close () {
		// same here
	}

	@Override
	public boolean isOpen () {
		// Always true, because close changes no state.
		return true;
	}
	@Override
	public void flushByForce () throws IOException {
		// nothing happens here
	}
	@Override
	public void flushByForce (boolean close) throws IOException {
		// nothing happens here
	}
	

}
