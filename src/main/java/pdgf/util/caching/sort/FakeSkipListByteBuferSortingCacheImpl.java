package pdgf.util.caching.sort;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.jmx.SelfMonitoring;
import pdgf.core.dbSchema.Table;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;

/**
 * This class is a simple implementation of the ByteBufferSortingCacheIF.
 *
 */
public class FakeSkipListByteBuferSortingCacheImpl implements
		ByteBufferSortingCacheIF {

	private static final Logger log = Logger
			.getLogger(FakeSkipListByteBuferSortingCacheImpl.class);

	/**
	 * Volatile because the housekeeper thread reads it without the lock; setting it false lets the
	 * housekeeper drain and return.
	 */
	private transient volatile boolean open = false;

	/**
	 * The buffer used to transfer the data into the channel
	 */
	private final ByteBuffer channelwritecache;
	/**
	 * the Size that the Cache is allowed to have per Worker. This is used to
	 * calculate the {@link #cacheSize} Attribute of the Object
	 */
	private final static long CACHE_SIZE_PER_WORKER = 20;

	/**
	 * given in number of Objects the Cache can contain.
	 */
	private int cacheSize = 0;

	/**
	 * the map for the ByteBuffers that are hold in order to write them to the
	 * channel in the right order
	 */
	private final ConcurrentSkipListMap<Long, CacheEntry> cache = new ConcurrentSkipListMap<Long, CacheEntry>();

	/**
	 * the map of Waiters that are waiting to be able to set or get elements
	 */
	private final ConcurrentSkipListMap<Long, Thread> waiters = new ConcurrentSkipListMap<Long, Thread>();

	/**
	 * The Lock of this Instance
	 */
	private final ReentrantLock lock = new ReentrantLock(false);
	
	/**
	 * The housekeeper waits on this with a short timeout, and put signals it.
	 */
	private final Condition nextItemAvailable = lock.newCondition();

	/**
	 * The next key the HouseKeeper is waiting for
	 */
	private final AtomicLong nextKey = new AtomicLong(0);

	/**
	 * the runnable Class that does the work
	 */
	private HouseKeeper housekeeper;
	
	private FileOutputStream outStream;
	
	/**
	 * The channel that is to be used to write the Data to
	 */
	private FileChannel outChannel = null;

	/**
	 * The size that a ByteBuffer is to be allocated
	 */
	private int writeBufferSize;
	
	/**
	 * The number of bytes that are written to the output channel
	 */
	private long lastWrittenBytes;
	
	/**
	 * The Thread that is managing the housekeeping
	 */
	private Thread housekeeperThread;

	private Table currentTable;

	
	
	/**
	 * This class holds the information of a CacheEntry, it is to be stored in
	 * the Cache. It can handle and Array of {@link ByteBuffer} or a single 
	 * {@link ByteBuffer} 
	 * 
	 */
	private class CacheEntry {
		/**
		 * if the element is an array of ByteBuffer
		 */
		boolean isArray;
		/**
		 * the highest key of the Object, needed for houskeeping
		 */
		long lastKey;
		/**
		 * The Element itself, it can be a ByteBuffer[] or a single ByteBuffer
		 */
		Object element;
		public CacheEntry (boolean isArray, long lastKey, Object element) {
			this.isArray = isArray;
			this.lastKey = lastKey;
			this.element = element;
		}
	}
	
	
	/**
	 * This class implements the Housekeeping. It transfers the Objects in the Cache to
	 * the channel
	 */
	private class HouseKeeper implements Runnable {

		/**
		 * the inner ByteBuffer, used for writing to the channel
		 */
		final ByteBuffer writecache = channelwritecache;
		
		/**
		 * The capacity of the {@link #writecache} Buffer 
		 */
		final int writecacheCapacity = channelwritecache.capacity();

		/**
		 * Producers parked because their key is too far ahead, keyed by that key and woken lowest
		 * key first.
		 */
		final ConcurrentSkipListMap<Long , Thread> waitingThreads = waiters ;

		private long writtenBytes = 0;

		private byte[] writecacheArray;

		private int writecacheArrayOffset;


		/**
		 * Counts waits that ran out without a signal; it is only logged.
		 */
		private int timeoutCounter;

		
		@Override
		public void run () {
			timeoutCounter = 0;
			writecache.clear();
			final ConcurrentSkipListMap<Long, CacheEntry> prioritycache = cache;
			final ReentrantLock localLock = lock ;
			try {
				while (true) {
					// Only the entry whose key equals nextKey is taken. Out-of-order entries stay
					// in the sorted map until the gap fills, e.g. with nextKey 10 and keys 12 and
					// 15 present, nothing moves until 10 arrives.
					if (!prioritycache.isEmpty() && prioritycache.firstKey() == nextKey.get()) {
						CacheEntry cacheEntry = prioritycache.pollFirstEntry().getValue();
						if (cacheEntry.isArray) {
							ByteBuffer[] bufarray = ((ByteBuffer[]) cacheEntry.element);
							for (ByteBuffer byteBuffer : bufarray) {
								write(byteBuffer);
							}
						} else {
							write(((ByteBuffer) cacheEntry.element));
						}
						// Skips the whole range of the entry: an entry for keys 10..19 makes 20
						// the next expected key.
						nextKey.set(cacheEntry.lastKey+1);
						signalFirstWaiter();
					} else {
						// Leaves only once closed and the next key is absent; entries left behind
						// are written by flushByForce after the join.
						if (!open) {
							flushWriteCache();
							if (Constants.SELF_MONITORING_ENABLED) {
								String key = getClass().getName() + "" ;
								SelfMonitoring.instance().storeThreadInfo(key + '#' + currentTable);
								SelfMonitoring.instance().storeThreadInfo(key);
							}
							log.debug("Timeoutcounter: " + timeoutCounter);
							return;
						} else {
							// Wakes a waiter before sleeping. If it is still too far ahead, the
							// waiter re-registers and parks again, so an early wake does no harm.
							signalFirstWaiter();
							localLock.lock();
							try {
								// wait shortly for the next item, count timeouts
								if (nextItemAvailable.awaitNanos(100000) < 1) {
									timeoutCounter++;
								}
							} finally {
								localLock.unlock();
							}
						}
					}
				}
			} catch (IOException e) {
				log.fatal(e);
		    } catch (InterruptedException e) {
			    log.fatal(e);
		    }
		}

		private void write (ByteBuffer src) throws IOException {
			// Null buffers are skipped.
			if (src == null) {
				return ;
			}
			int rem = src.remaining();
			if(rem >  writecache.remaining()) {
				flushWriteCache();
			}
			// Buffers not smaller than the capacity bypass writecache and are only counted, so put
			// never gets more than the cleared buffer holds.
			if (rem >= writecacheCapacity) {
				writtenBytes += src.remaining();
			} else {
				writecache.put(src);
			}
		}
		private void flushWriteCache2() throws IOException {
			writecache.flip();
			writtenBytes += writecache.remaining();
			writecache.clear();
		}

		/**
		 * Counts the bytes between position and limit, then empties the buffer for refilling; only
		 * the byte count changes.
		 */
		private void flushWriteCache() throws IOException {
			writecache.flip();
			int lim = writecache.limit();
			int pos = writecache.position();
			assert pos <= lim;
			int rem = (pos <= lim ? lim - pos : 0);
			if (rem > 0 ) {
				writtenBytes +=writecache.remaining();
			}
			writecache.clear();
		}

		public long getWrittenBytes () {
			return writtenBytes;
		}
		
		/**
		 * The waiter is removed before it is unparked, so each registration is woken at most once.
		 */
		private void signalFirstWaiter() {
			Map.Entry<Long, Thread> e = waitingThreads.pollFirstEntry();
			if(e!=null)
			LockSupport.unpark(e.getValue());
		}
	}

	/**
	 * Creates a new Instance of this class
	 * The {@link #outChannel} is created with the Given FileOutPutStream
	 * 
	 * @param newout
	 * 				The FileOutputStream to get the channel from
	 * @param writeBufferSize
	 * 				the size of the buffer used to write to the channel
	 */
	public FakeSkipListByteBuferSortingCacheImpl (FileOutputStream newout, int writeBufferSize) {
		this.writeBufferSize = writeBufferSize;
		this.channelwritecache = ByteBuffer.allocateDirect(writeBufferSize);
		this.outStream = newout ;
	}

	@Override
	public void put (ByteBuffer[] buf, long startKey, long lastKey)
			throws IOException {
		putObj(startKey, new CacheEntry(true, lastKey, buf));
	}
	
	@Override
	public void put (ByteBuffer buf, long startKey, long lastKey)
			throws IOException {
		putObj(startKey, new CacheEntry(false, lastKey, buf));
	}
	
	private void putObj(long key, CacheEntry entry) throws IOException {
		log.debug("DEBUG_TRACE_KEYS " + getClass().getName() + " putObj(key): " + key + " expectedNextKey?:" + nextKey.get());
		// A second put under the same key replaces the first entry.
		cache.put(key, entry);
		// tryLock keeps producers from blocking on the housekeeper's lock; a missed signal is
		// covered by the housekeeper's timed wait.
		trySignalNextItemAvailable();
		//TODO restructure the calls
		while (key - nextKey.get() > cacheSize) {
			// Back-pressure: with cacheSize 400 and nextKey 1000, key 1401 parks here and key 1400
			// does not.
			awaitCacheNotFull(key);
		}
	}

	private void awaitCacheNotFull (long key) {
		// Registers before parking. If the unpark has already happened, park returns at once
		// because of the LockSupport permit.
		waiters.put(key, Thread.currentThread());
		LockSupport.park(this);
	}

	/**
	 * A call while the cache is already open is ignored.
	 */
	@Override
	public synchronized void open (long firstKey) {
		// load the sizes
		if (!open) {
			nextKey.set(firstKey);
			Scheduler s = Controller.getInstance().getDataGenerator()
					.getMetaScheduler().getActiveScheduler();
			currentTable = s.getProject().getTable(s.getCurrentSchedulerWU().tableID);
			long workunitsize = s.getWorkunitSize();
			int workers = s.getWorkerCount();
			// e.g. 4 workers * 20 * workunit size 1000 = 80000 keys. If this is out of int range
			// or not positive, it falls back to workers * workunitsize.
			long cache = workers * CACHE_SIZE_PER_WORKER * workunitsize;
			if (!checkCacheSize(cache)) {
				cache = workers * workunitsize;
				if (!checkCacheSize(cache)) {
					throw new IllegalArgumentException("Cannot create cache. To many elments are expected to be cached: " + cache + 
							" max: " + Integer.MAX_VALUE + " Formula is: " +
							"  workers * CACHE_SIZE_PER_WORKER * Scheduler.workunitsize = "+ workers + " + "+ CACHE_SIZE_PER_WORKER + " + " + workunitsize);
				}
			}
			// checkCacheSize has ensured the value fits an int.
			cacheSize = (int) cache;
			// The channel is reused across opens and fetched again only after close(true) has
			// cleared it.
			if(outChannel == null) {
			outChannel = outStream.getChannel();
			}
			// start houskeeper
			startHouseKeeper();
		}
	}

	@Override
	public synchronized void close (boolean closeChannel) throws IOException {
		// The housekeeper is stopped first so that leftovers written by flushByForce reach the
		// channel while it is still open.
		stopHousekeeper();
		if (closeChannel) {
			try {
				if (outChannel != null && outChannel.isOpen()) {
					outChannel.close();
				}
			} catch (IOException e) {
				log.fatal(e);
			} finally {
				outChannel = null; // this may cause NPEs and be hard to find..
			}
		}
	}

	@Override
	public boolean isOpen () {
		return this.open;
	}

	@Override
	public void flush () {
		signalNextItemAvailable();
	}

	/**
	 * Writes all remaining entries straight to the channel in key order, jumping over gaps, under
	 * the lock.
	 */
	private synchronized void flushByForce (boolean close) throws IOException {
		lock.lock();
		try {
			int count = 0;
			StringBuilder flushedKeys = new StringBuilder();
			while(!cache.isEmpty()) {						
				Map.Entry<Long, CacheEntry> entry = cache.pollFirstEntry();
				CacheEntry val = entry.getValue();
				flushedKeys.append(entry.getKey());
				flushedKeys.append(',');					
				if (val.isArray ) {
					outChannel.write(((ByteBuffer[]) val.element));
				} else {
					outChannel.write(((ByteBuffer) val.element));
				}
				count++;
			}
			cache.clear();
			// The next open sets the real first key.
			nextKey.set(0);
			if (count > 0) {
				log.warn("Ordering cache flushed " + count + " elements by force. Flushed keys: " + flushedKeys.toString());
			}
		} finally {
			lock.unlock();
		}
	}
	

	private static final String HOUSEKEEPER_THREAD_NAME = FakeSkipListByteBuferSortingCacheImpl.class.getSimpleName() +'#'+ "Housekeeper"+'#';

	private void startHouseKeeper() {
		// Set before the thread starts; otherwise the housekeeper could see a closed cache and
		// return at once.
		this.open = true;
		housekeeper = new HouseKeeper();
		housekeeperThread = new Thread(housekeeper, HOUSEKEEPER_THREAD_NAME);
		housekeeperThread.start();
	}

	private boolean checkCacheSize (long cacheSize) {
		// Rejects zero and negative sizes as well as sizes beyond int range.
		return cacheSize < Integer.MAX_VALUE && cacheSize > 0;
	}

	@Override
	public long getWrittenBytes () {
		// While running, adds the housekeeper's live count; stopHousekeeper later folds it into
		// lastWrittenBytes.
		if (housekeeper != null) {
			return lastWrittenBytes + housekeeper.getWrittenBytes();
		} else {
			return lastWrittenBytes;
		}
	}

	public void stopHousekeeper () {
		// Clear open, signal, then join, so the housekeeper has exited before flushByForce writes
		// and the two never write at the same time.
		this.open = false;
		if (housekeeperThread != null) {
			signalNextItemAvailable();
			try {
				housekeeperThread.join();
				flushByForce(false);
				// the write counter is set here:
				lastWrittenBytes += housekeeper.getWrittenBytes();
				housekeeper = null;
				housekeeperThread = null;
			} catch (InterruptedException e) {
				log.fatal(e);
			} catch (IOException e) {
				log.fatal(e);
			}
		}
	}

	@Override
	public void reSetFirstKey (long firstRowID) {
		
	}
	private void signalNextItemAvailable() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			nextItemAvailable.signalAll();
		} finally {
			lock.unlock();
		}
	}
	private void trySignalNextItemAvailable() {
		final ReentrantLock lock = this.lock;
		if(lock.tryLock()) {
			try {
				nextItemAvailable.signalAll();		
			} finally {
				lock.unlock();
			}
		}
	}
}
