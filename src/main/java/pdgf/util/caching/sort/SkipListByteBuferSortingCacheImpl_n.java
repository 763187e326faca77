/*
 * Reorders byte buffers handed in by concurrent producers under long sequence keys and writes them
 * to a gathering channel in key order. Producers call put with an entry's first and last key, and
 * the entry goes into a concurrent skip list. A producer blocks while its key lies more than
 * cacheSize beyond nextKey, which is the next key due for output. A HouseKeeper thread takes the
 * lowest entry once its key equals nextKey, advances nextKey past the entry's last key and writes
 * the entry, optionally through a staging buffer. One lock with two conditions links the sides:
 * isNotFull wakes producers when the window moves, and isNotEmpty wakes the housekeeper when an
 * entry arrives.
 */
package pdgf.util.caching.sort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.jmx.SelfMonitoring;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;

/*
 * Cache implementation using ConcurrentSkipListMap as PriorityQueue
 */
public class SkipListByteBuferSortingCacheImpl_n implements ByteBufferSortingCacheIF {
	private static final Logger log = Logger.getLogger(SkipListByteBuferSortingCacheImpl_n.class);
	/**
	 * Multiplied with the worker count and the work unit size in open to size the producer window.
	 */
	private static final long CACHE_SIZE_PER_WORKER = Constants.CONCURRENT_ORDERING_CACHE_SIZE_PER_WORKER;
	private static final boolean CACHED_MODE_USE_NATIVE_BUFFER = Constants.OUTPUT_CACHEWRITES_NATIVEBUFFER;
	private static final boolean CACHED_WRITE_MODE = Constants.OUTPUT_CACHEWRITES;

	private final transient ConcurrentSkipListMap<Long, CacheEntry> cache = 
			new ConcurrentSkipListMap<Long, SkipListByteBuferSortingCacheImpl_n.CacheEntry>();
	private final ReentrantLock lock = new ReentrantLock(false);
	private final Condition isNotFull = lock.newCondition();
	private final Condition isNotEmpty = lock.newCondition();
	private transient volatile boolean open = false;
	/**
	 * Width of the producer window in keys, set by open; a put whose key is greater than nextKey +
	 * cacheSize waits.
	 */
	private long cacheSize = 0L; // element count
	/**
	 * Key the housekeeper must write next; it becomes an entry's lastKey + 1 once that entry is
	 * taken, and flushByForce resets it to 0.
	 */
	private final AtomicLong nextKey = new AtomicLong(0L);
	private java.nio.channels.GatheringByteChannel outChannel;

	private final ByteBuffer channelwritecache;
	private int writeBufferSize;
	/**
	 * Bytes counted by housekeepers already stopped; getWrittenBytes adds the live housekeeper's
	 * count to it.
	 */
	private long lastWrittenBytes = 0;
	private HouseKeeper housekeeper;
	private String fileName;
	private final String HOUSEKEEPER_THREAD_NAME;

	public SkipListByteBuferSortingCacheImpl_n(String fileName, int buffersize, java.nio.channels.GatheringByteChannel newout) {
		this.fileName = fileName;
		this.HOUSEKEEPER_THREAD_NAME = 
				SkipListByteBuferSortingCacheImpl_n.class.getSimpleName() + "#Housekeeper#" + fileName;
		this.writeBufferSize = buffersize;
		if (CACHED_MODE_USE_NATIVE_BUFFER)
			channelwritecache = ByteBuffer.allocateDirect(writeBufferSize);
		else
			channelwritecache = ByteBuffer.allocate(writeBufferSize);
		this.outChannel = newout;
	}

	/**
	 * Stores a group of buffers covering keys key through lastKey; the housekeeper writes them in
	 * array order as one entry.
	 */
	@Override
	public void put(ByteBuffer[] buf, long key, long lastKey) throws IOException {
		CacheEntry entry = new CacheEntry(true, lastKey, buf);
		putObj(key, entry);
	}

	@Override
	public void put(ByteBuffer buf, long key, long lastKey) throws IOException {
		CacheEntry entry = new CacheEntry(false, lastKey, buf);
		putObj(key, entry);
	}

	/**
	 * Example: with nextKey 100 and cacheSize 50, key 150 is stored at once, while key 151 waits
	 * until the housekeeper advances nextKey. The signal after storing wakes the housekeeper,
	 * which may be waiting for exactly this key.
	 */
	private void putObj(long key, CacheEntry entry) throws IOException {
		if (!open) {
			throw new IOException("is closed");
		}
		ReentrantLock lock = this.lock;
		AtomicLong nextKey = this.nextKey;
		lock.lock();
		try {
			while (key > (nextKey.get() + cacheSize)) {
				// cache is full
				isNotFull.await();
			}
			// there is space in the cache for the new element
			cache.put(key, entry);
			isNotEmpty.signal();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void open(long firstKey) {
		if(!open) {
			// get custom cache size setting
			Scheduler scheduler = Controller.getInstance().getDataGenerator().getMetaScheduler().getActiveScheduler();
			long workunitsize = scheduler.getWorkunitSize();
			int workers = scheduler.getWorkerCount();

			// Example: 4 workers, a per-worker factor of 2 and a work unit size of 1000 give 8000
			// keys. If the product is not strictly between 0 and Integer.MAX_VALUE, the factor is
			// dropped and 4 * 1000 is tried before failing.
			long cache = workers * CACHE_SIZE_PER_WORKER * workunitsize;
			if (!checkCacheSize(cache)) {
				cache = workers * workunitsize;
				if (!checkCacheSize(cache)) {
					throw new IllegalArgumentException(
							"Cannot create cache. To many elments are expected to be cached: " + cache 
							+ " max: " + Integer.MAX_VALUE 
							+ " Formula is:   workers * CACHE_SIZE_PER_WORKER * Scheduler.workunitsize = "
							+ workers + " + " + CACHE_SIZE_PER_WORKER +" + " + workunitsize );
				}
			}
			// The cast keeps the value, since checkCacheSize has already bounded it below
			// Integer.MAX_VALUE.
			this.cacheSize = (int) cache;
			nextKey.set(firstKey);
			open = true;
			// The housekeeper starts after nextKey and open are set, so its first comparison is
			// against firstKey.
			startHouseKeeper();
		}
	}

	/**
	 * Pauses the housekeeper so it writes nothing concurrently, writes out all remaining entries,
	 * moves nextKey to firstKey, and then wakes blocked producers to re-test their window before
	 * the housekeeper resumes. Returns at once when nextKey already equals firstKey.
	 */
	@Override
	public void reSetFirstKey(long firstKey) throws IOException {
		if (nextKey.get() == firstKey)
			return;

		housekeeper.pause();
		flushByForce();
		nextKey.set(firstKey);
		lock.lock();
		try {
			isNotFull.signalAll();
		} finally {
			lock.unlock();
		}
		housekeeper.continueHK();
	}

	/**
	 * Clears open first so further puts fail, then stops the housekeeper without joining it and
	 * writes leftover entries. It closes the channel only when asked, logging a close failure and
	 * dropping the reference either way.
	 */
	@Override
	public void close(boolean closeChannel) throws IOException {
		if (open) {
			open = false;
			stopHousekeeper(false);
			if (closeChannel) {
				try {
					if (outChannel != null && outChannel.isOpen()) {
						outChannel.close();
					}
				} catch (IOException e) {
					log.fatal(e);
				} finally {
					outChannel = null;
				}
			}
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}
	
	/**
	 * Bytes reach the channel only through the housekeeper or the forced flush in reSetFirstKey
	 * and close.
	 */
	@Override
	public void flush() {
		// do nothing
	}

	@Override
	public long getWrittenBytes() {
		if (housekeeper != null)
			return lastWrittenBytes+housekeeper.getWrittenBytes();
		else
			return lastWrittenBytes;
	}

	/**
	 * @warning: potential missorting
	 * @throws IOException
	 */
	private void flushByForce() throws IOException {
		// Holding the lock keeps producers out while entries are polled in ascending key order and
		// written straight to the channel. This bypasses the housekeeper's staging buffer and byte
		// count, and a single entry with a null buffer is skipped.
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int count = 0;
			StringBuilder flushedKeys = new StringBuilder();
			while (!cache.isEmpty()) {
				Map.Entry<Long, CacheEntry> entry = cache.pollFirstEntry();
				CacheEntry val = entry.getValue();
				flushedKeys.append(entry.getKey()).append(',');
				if (val.isArray)
					outChannel.write((ByteBuffer[]) val.element);
				else
					if (val.element!=null)
						outChannel.write((ByteBuffer) val.element);
				count++;
			}
			cache.clear();
			// Callers that continue afterwards must set nextKey again, as reSetFirstKey does.
			nextKey.set(0L);
		} finally {
			lock.unlock();
		}
	}

	private void startHouseKeeper() {
		housekeeper = new HouseKeeper(HOUSEKEEPER_THREAD_NAME);
		housekeeper.start();
	}

	/**
	 * The housekeeper's close ends its loop and drains its staging buffer. Its byte count is then
	 * added to lastWrittenBytes before the reference is cleared, so getWrittenBytes keeps the
	 * total.
	 */
	private void stopHousekeeper(boolean waitToDie)	throws IOException {
		if (housekeeper != null) {
			housekeeper.close();
			try {
				if (waitToDie)
					housekeeper.join();
				flushByForce();
				lastWrittenBytes+=housekeeper.getWrittenBytes();
				housekeeper = null;
			} catch (InterruptedException e) {
				log.fatal(e);
			} catch (IOException e) {
				log.fatal(e);
			}
		}
	}
	
	/**
	 * Sizes of zero or below, as well as Integer.MAX_VALUE or above, are rejected.
	 */
	private boolean checkCacheSize(long cacheSize) {
		return (cacheSize < Integer.MAX_VALUE) && (cacheSize > 0);
	}
	
	/**
	 * One stored item: isArray tells whether element is a ByteBuffer or a ByteBuffer array, and
	 * lastKey is the last key it covers.
	 */
	private class CacheEntry {
		boolean isArray;
		long lastKey;
		Object element;
		public CacheEntry(boolean isArray, long lastKey, Object element) {
			this.isArray = isArray;
			this.lastKey = lastKey;
			this.element = element;
		}
	}

	/**
	 * Its fields copy the outer staging buffer and channel at construction, so it writes to the
	 * channel set when it was started. hkRunning ends the thread, hkOpen pauses it, and
	 * sortingLoopRunning tells pause whether the inner loop has yet to notice the pause.
	 */
	public class HouseKeeper extends Thread {
		/* maximum buffer for a channel write */
		final ByteBuffer writecache = channelwritecache;
		final int writecacheCapacity = channelwritecache.capacity();
		private long writtenBytes = 0L;
		private final java.nio.channels.GatheringByteChannel fileChannel = outChannel;
		private boolean hkOpen = true;

		private boolean hkRunning = true;
		private Object openWaiter = new Object();

		private boolean sortingLoopRunning = false;

		public HouseKeeper(String HOUSEKEEPER_THREAD_NAME) {
			super(HOUSEKEEPER_THREAD_NAME);
			setPriority(Constants.CONCURRENT_OUTPUT_PRIORITY);
			setDaemon(false);
		}

		/**
		 * Alternates between waiting on openWaiter while paused and running sortingLoop, which
		 * returns once hkOpen is cleared.
		 */
		@Override
		public void run() {
			// thread loop - only exited if close() is called
			while (hkRunning) {
				// waiting until it gets the right to run
				synchronized (openWaiter) {
					while (hkRunning && !hkOpen) {
						try {
							openWaiter.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (hkRunning) {
					// housekeeper only works if one hold the open rights
					if (hkOpen) {
						sortingLoop();
					}
				}
			}
		}

		/**
		 * The due entry is removed and nextKey advanced before writing, and the write happens
		 * outside the lock so producers are not held up by channel I/O. When the first key is not
		 * nextKey, the thread waits on isNotEmpty and re-checks hkOpen on every wake, so pause can
		 * end it.
		 */
		private void sortingLoop() {
			sortingLoopRunning = true;
			writecache.clear();
			final ConcurrentSkipListMap<Long, CacheEntry> prioritycache = cache;
			final ReentrantLock localLock = lock;
			final Condition NotFull = isNotFull;
			final Condition NotEmpty = isNotEmpty;
			try {
				// Doing our business
				while (true) {
					// The entry with the expected key is written without waiting
					if (!prioritycache.isEmpty()
							&& prioritycache.firstKey() == nextKey.get()) {
						CacheEntry cacheEntry = prioritycache.pollFirstEntry().getValue();
						// Example: an entry stored under key 10 with lastKey 19 moves nextKey to
						// 20.
						nextKey.set(cacheEntry.lastKey + 1);
						localLock.lock();
						try {
							// Advancing nextKey widens the producers' window, so all waiting
							// producers are woken.
							NotFull.signalAll();
						} finally {
							localLock.unlock();
						}
						writeEntry(cacheEntry);
						continue;
					}
					// In case of close request, empty everything and return
					// do not wait for the next entry
					if (!hkOpen) {
						cleanUp();
						return;
					}
					// First, fetch lock
					localLock.lock();
					try {
						// Second, wait while queue is empty or not have the
						// correct id as first
						while (prioritycache.isEmpty()
								|| prioritycache.firstKey() != nextKey.get()) {
							if (!hkOpen) { // in case of close request,
											// empty everything and return
											// do not wait for the next entry
								cleanUp();
								return;
							}
							// waits only if the right id is not there or the
							// cache is empty
							NotEmpty.await();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						localLock.unlock();
					}
				}
			} catch (IOException e) {
				log.fatal(e);
				// the loop has ended, so a waiting pause must not spin on the flag
				sortingLoopRunning = false;
			}
		}

		/**
		 * In uncached mode each write repeats until the buffer is drained, since one channel write
		 * may take fewer bytes than remain.
		 */
		protected void writeEntry(CacheEntry cacheEntry) throws IOException {
			if (cacheEntry.isArray) { // is Array
				ByteBuffer bufarray[]= (ByteBuffer[]) cacheEntry.element;
				for (ByteBuffer src : bufarray) {
					if (CACHED_WRITE_MODE) {
						writeByteBufferCached(src);
					} else {
						do{
							this.writtenBytes += fileChannel.write(src);
						}while (src.hasRemaining());
					}
				}
			} else {
				if (CACHED_WRITE_MODE)
					writeByteBufferCached((ByteBuffer) cacheEntry.element);
				else {
					ByteBuffer src = (ByteBuffer) cacheEntry.element;
					do {
						this.writtenBytes += fileChannel.write(src);
					}
					while (src.hasRemaining());
				}
			}
		}

		/**
		 * Example with capacity 100 and 70 bytes staged: a 40-byte buffer does not fit, so the 70
		 * are flushed and the 40 staged. A 150-byte buffer, or one of exactly 100, also triggers
		 * the flush and is then written directly.
		 */
		private void writeByteBufferCached(ByteBuffer src) throws IOException {
			if (src != null) {
				// for batches which are bigger than one writecache write them at once
				int rem = src.remaining();
				if (rem > writecache.remaining()) {
					flushWriteCache();
				}
				if (rem >= writecacheCapacity) {
					do {
						this.writtenBytes += fileChannel.write(src);
					} while (src.hasRemaining());
				} else {
					// put into cache
					writecache.put(src);
				}
			}
		}

		/**
		 * Flips the buffer to read what was staged, writes it with one channel call, adds the
		 * staged length to writtenBytes, and clears it for new puts; with nothing staged it writes
		 * nothing.
		 */
		protected void flushWriteCache() throws IOException {
			writecache.flip();
			int lim = writecache.limit();
			int pos = writecache.position();
			assert (pos <= lim);
			int rem = (pos <= lim ? lim - pos : 0);
			if (rem > 0) {
				fileChannel.write(writecache);
				writtenBytes+=rem;
			}
			writecache.clear();
		}

		public long getWrittenBytes() {
			return writtenBytes;
		}

		public void continueHK() {
			// hkOpen is set before notifying so the run loop's wait condition sees it on waking.
			hkOpen = true;
			synchronized (openWaiter) {
				openWaiter.notify();
			}
		}

		public void close() throws IOException {
			// hkRunning is cleared before pause, so once the sorting loop returns, run does not
			// start it again.
			hkRunning = false;
			pause();
			if (Constants.SELF_MONITORING_ENABLED) {
				doSelfMonitoring();
			}
		}

		private void doSelfMonitoring() {
			String key = this.getClass().getName();
			SelfMonitoring.instance().storeThreadInfo("ALL#" + key);
		}

		/**
		 * Keeps signalling isNotEmpty until the sorting loop sees hkOpen false and clears
		 * sortingLoopRunning in cleanUp, then drains the staging buffer itself, which also covers
		 * a loop that was not running.
		 */
		public void pause() throws IOException {
			hkOpen = false;
			while (sortingLoopRunning) {
				signalHK_NextItemAvailable();
			}
			cleanUp();
		}

		private void cleanUp() throws IOException {
			flushWriteCache();
			sortingLoopRunning = false;
		}

		private void signalHK_NextItemAvailable() {
			lock.lock();
			try {
				isNotEmpty.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}
	
}
