package pdgf.util.caching.sort;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cache that takes ByteBuffers under a long key and passes them on in key order; lastKey lets one
 * put cover a whole range of keys.
 */
public interface ByteBufferSortingCacheIF {

	/**
	 * Puts the ByteBufferArray into the Cache. The ordergency of the write is given by the
	 * <code>priority</code>.
	 * 
	 * @param buf
	 *            Contents the data
	 * @param startKey
	 *            Priority of the ByteBuffer
	 * @throws IOException if writing goes wrong
	 */
	public void put (ByteBuffer[] buf, long startKey, long lastKey)
			throws IOException;

	/**
	 * Puts the ByteBuffer into the Cache. The ordergency of the write is given by the
	 * <code>priority</code>.
	 * 
	 * @param buf
	 *            Contents the data
	 * @param priority
	 *            Priority of the ByteBuffer
	 * @throws IOException if writing goes wrong
	 */
	public void put (ByteBuffer buf, long priority, long lastKey) throws IOException;

	/**
	 * Opens the Cache to theme... We are now waiting for the keys...
	 */
	public void open (long firstKey);
	
	/**
	 * Tells whether the cache has been opened and not yet closed.
	 */
	public boolean isOpen();
	
	public void flush();

	/**
	 * gives the number of Bytes that are written to the output channel
	 * @return the number of written bytes
	 */
	public long getWrittenBytes ();

	/**
	 * closeChannel decides whether the underlying output channel is closed along with the cache.
	 */
	public void close (boolean closeChannel) throws IOException;

	/**
	 * Resets the firstKey Value of the Cache. This can cause, that everythink in cache will flushed 
	 * @param firstRowID
	 */
	public void reSetFirstKey (long firstRowID) throws IOException;

}
