package pdgf.util.caching.sort;

import java.io.IOException;

import pdgf.core.dataGenerator.beans.RowDataDTO;

/**
 * Interface for unified Caches used for the inner Rage to sort the
 * RowDataTransferObjects before they to the IO Rage
 *
 */
public interface RDTOSortingCacheIF {

	/**
	 * Puts the RDTO into the Cache. The ordergency of the write is given by the
	 * <code>priority</code>.
	 * 
	 * @param rdto
	 *            Contents the data
	 * @param priority
	 *            Priority of the RDTO
	 * @throws IOException if writing goes wrong
	 */
	public void put (RowDataDTO rdto, long priority) throws IOException;

	/**
	 * Opens the Cache to theme... We are now waiting for the keys...
	 */
	public void open (long firstRowID);

	/**
	 * closes the Cache. All {@link RowDataDTO}s in the Cache are flushed to the
	 * IO Rage before the cache closes
	 */
	public void close ();

	/**
	 * checks if the cache is open of not. False means, nothing can be put into
	 * this cache.
	 * 
	 * @return true if the cache is open
	 */
	public boolean isOpen ();

	/**
	 * Flushes the Cache on request into the next Rage. This is used for the
	 * inerst tage when the worker stesl idle whule there are still elemnts
	 * waiting fornext ID
	 * @throws IOException 
	 */
	public void flushByForce() throws IOException;

	/**
	 * Flushes the Cache on request into the next Rage. This is used for the
	 * inerst tage when the worker stesl idle whule there are still elemnts
	 * waiting fornext ID
	 * @param close if the cache should be called after
	 * @throws IOException 
	 */
	public void flushByForce(boolean close) throws IOException;
	
}
