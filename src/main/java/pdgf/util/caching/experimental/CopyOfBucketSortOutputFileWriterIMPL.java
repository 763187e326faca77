package pdgf.util.caching.experimental;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.common.jmx.SelfMonitoring;
import pdgf.output.FileOutputSkeleton;
import pdgf.util.Constants;
import pdgf.util.caching.AppendableCache;
import pdgf.util.caching.LockingEncodingAppendableCacheImpl;
import pdgf.util.caching.MemoryManager;
import pdgf.util.caching.fileWriter.OutputFileWriter;

public class CopyOfBucketSortOutputFileWriterIMPL extends OutputFileWriter {

	private static final boolean DEBUG = false;
	private static final Logger log = Logger.getLogger(
			CopyOfBucketSortOutputFileWriterIMPL.class);

	private static final boolean CACHED_WRITE_MODE = Constants.OUTPUT_CACHEWRITES;
	private static final boolean CACHED_MODE_USE_NATIVE_BUFFER = Constants.OUTPUT_CACHEWRITES_NATIVEBUFFER;

	private HouseKeeper hk;

	private int bucketModulo;
	private LockingEncodingAppendableCacheImpl[] buckets;

	private long sumHKWrittenBytes = 0;

	/**
	 *
	 * @param fileName
	 *            FIle on disk
	 * @param append
	 *            should we append data to the file?
	 * @param encoding
	 *            which encoding should be used?
	 * @param bufferSize
	 *            size of buffers to mitigate the performance impact of disk
	 *            access
	 */
	public CopyOfBucketSortOutputFileWriterIMPL(FileOutputSkeleton parent,
			String fileName,
			boolean append,
			Charset encoding,
			int bufferSize,
			int workerCount) throws IOException {
		super(parent, fileName, append,
				initSortingBuckets(encoding, workerCount, Controller.getInstance().getDataGenerator()),
				encoding, bufferSize, workerCount);

		// this nasty cast is ok in this case.
		this.buckets = (LockingEncodingAppendableCacheImpl[]) this.perThreadOutputBuilderCache;

		final int cacheSize = buckets.length;
		// getBucketIDX masks with count-1, which maps every sort ID to a bucket only when the
		// count is a power of two.
		if (!NumberUtils.isPowOf2(cacheSize)) {
			throw new IllegalArgumentException(
					"bucket size " +  cacheSize + " not a power of two");
		}
		this.bucketModulo = cacheSize - 1;
	}

	protected static AppendableCache[] initSortingBuckets(
			Charset charset, int workers, MemoryManager mm) {
	    // bucket count is a power of two (simplifies lookup with modulo-bitwise-and)
	    final int finalSize = ceilingNextPowerOfTwo(Constants.CONCURRENT_BUCKETSORT_BUCKETS_PER_WORKER * workers);
		final LockingEncodingAppendableCacheImpl[] threadLineBuffers = new LockingEncodingAppendableCacheImpl[finalSize];
		for (int i=0; i<threadLineBuffers.length; i++) {
		    threadLineBuffers[i] = new LockingEncodingAppendableCacheImpl(charset, mm, i);
		}
		return threadLineBuffers;
	}

	private static int ceilingNextPowerOfTwo(int x) {
	    // Rounds x up to a power of two: x=6 gives 1 << (32 - nlz(5)) = 1 << 3 = 8, and x=8 stays
	    // 8. x=1 gives 1 << 0 = 1. For x <= 0, x-1 has no leading zeros, so the shift is 32, which
	    // Java masks to 0 and yields 1.
	    return 1 << (32 - Integer.numberOfLeadingZeros(x - 1));
	}

	@Override
	public OutputFileWriter setFirstRow(long firstRowID) throws IOException {
		// The housekeeper must be paused before the buckets are reconfigured, so it is not
		// draining a bucket while its sort ID changes.
		if (hk != null) {
			// stop housekeeper/flush
			hk.doPause();
		}
		// A negative first row ID only pauses the writer; buckets are neither reconfigured nor
		// restarted.
		if (firstRowID >= 0L) {
			// create all mappings here.
			long tmpSortID = firstRowID;
			for (int i = 0; i < buckets.length; i++) {
				// Bucket IDs are taken from consecutive sort IDs, so with 8 buckets and firstRowID
				// 13 the loop configures buckets 5,6,7,0,1,2,3,4 with sort IDs 13 to 20. Each
				// bucket is given the bucket count as its step to later IDs.
				this.buckets[getBucketIDX(tmpSortID)].configure(tmpSortID, buckets.length);
				tmpSortID++;
			}

			// and start again - or start first time ...
			startOrContinueHouseKeeper(firstRowID);
		}
		return this;
	}

	@Override
	public void close(Object footer) throws IOException {
		/*
		 * 1. set all buckets to closed - not necessary, but better for
		 * possible sanity checks
		 */
		final HouseKeeper stopped = hk;
		if (open) {
			// Stopping waits until the housekeeper has flushed its write cache and all full
			// buckets, so super.close sees every byte already sent to the channel.
			stopHouseKeeper();
		}

		this.perThreadOutputBuilderCache = null;
		this.buckets = null;
		this.hk = null; // already stopped before - see stopHouseKeeper()
		super.close(footer);
		if (stopped != null && stopped.failure != null) {
			throw stopped.failure;
		}
	}

	@Override
	public void notifyEntryFinished(int threadID, long sortID)
			throws IOException {
		buckets[getBucketIDX(sortID)].release();
		final HouseKeeper keeper = hk;
		if (keeper != null && keeper.failure != null) {
			throw keeper.failure;
		}
	}

	@Override
	public void flush() {
		// nop
		// housekeeper is doing this for us.
	}

	@Override
	public AppendableCache getOutputBuilderCache(long sortID, int threadID) {
		final int idx = getBucketIDX(sortID);
		final LockingEncodingAppendableCacheImpl tmp = buckets[idx];
		if (DEBUG)
			trace_getOutputBuilderCache(sortID, threadID, idx);
		// acquire takes the sort ID so the bucket can hold writers whose row is not next in line;
		// notifyEntryFinished must call release on the same bucket, found by the same mask.
		tmp.acquire(sortID);
		return tmp;
	}

	private void trace_getOutputBuilderCache(final long sortID, int threadID, int idx) {
		log.debug("DEBUG_TRACE_KEYS " + getClass().getName()
					+ " getOutputBuilderCache bucket[" + idx + "] sortingID:"
					+ sortID + " thread: " + threadID);
	}

	private int getBucketIDX(long idx) {
		return (int) (idx & bucketModulo);
	}

	@Override
	public long getWrittenBytes() {
		if (hk != null) {
			// not really thread safe, but we dont need to care   
			return sumHKWrittenBytes + hk.getWrittenBytes() + this.writtenBytes;
		} else {
			return sumHKWrittenBytes + this.writtenBytes;
		}
	}

	// ============================================================

	private static final String HOUSEKEEPER_THREAD_NAME = CopyOfBucketSortOutputFileWriterIMPL.class
			.getSimpleName() + "#HouseKeeper#";

	private void startOrContinueHouseKeeper(long firstSortingID) throws IOException {
		if (hk == null) {
			// The first call creates and starts the thread; later calls only resume it with the
			// new first sort ID.
			hk = new HouseKeeper(this.channel, this.buckets, bufferSize,
					HOUSEKEEPER_THREAD_NAME + fileName, firstSortingID);
			hk.start();
		} else {
			hk.doContinue(firstSortingID);
		}
	}

	private void stopHouseKeeper() {
		if (hk != null) {
			hk.doStop();
			// The housekeeper's count is added before the reference is dropped, so getWrittenBytes
			// keeps counting bytes from a stopped housekeeper.
			sumHKWrittenBytes += hk.getWrittenBytes();
			hk = null;
		}
	}

	private static class HouseKeeper extends Thread {

		private LockingEncodingAppendableCacheImpl[] cache;
		private java.nio.ByteBuffer channelwritecache;
		private int writeBufferSize;
		private GatheringByteChannel outChannel;
		private volatile boolean open = true;
		private volatile boolean isClean = true;
		private long writtenBytes;

		private ReentrantLock lock = new ReentrantLock();
		private Condition continueFromPause = lock.newCondition();
		private Condition cleandUp = lock.newCondition();
		private volatile long firstSortingID;
		private boolean paused;
		private volatile IOException failure;

		public HouseKeeper(GatheringByteChannel newout,
				LockingEncodingAppendableCacheImpl[] cache,
				int writeBufferSize, String hk_THREAD_NAME,
				long firstSortingID) {
			super(hk_THREAD_NAME);
			this.setPriority(Constants.CONCURRENT_OUTPUT_PRIORITY);
			this.setDaemon(false);
			this.cache = cache;
			this.writeBufferSize = writeBufferSize;
			this.firstSortingID = firstSortingID;

			if (CACHED_WRITE_MODE) {
				if (CACHED_MODE_USE_NATIVE_BUFFER) {
					channelwritecache = ByteBuffer
							.allocateDirect(writeBufferSize);
				} else {
					channelwritecache = ByteBuffer.allocate(writeBufferSize);
				}
			}

			this.outChannel = newout;
		}

		public void run() {
			while (this.open) {
				// Cleared before draining, so doPause and doStop block on cleandUp until cleanUp
				// sets it again.
				this.isClean = false;
				/* core loop */
				drainLoop();
				// paused again.
				/*
				 * Cleanup: 1. all remaining buckets 2. clean flag
				 */
				this.lock.lock();
				try {
					cleanUp();
					this.paused = true;
					cleandUp.signalAll();
					// The thread sleeps here while paused; doContinue wakes it with a new first
					// ID, and doStop wakes it with open false so the outer loop ends.
					while (this.open && this.paused) {
						// put the housekeeper to sleep
						continueFromPause.await();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					this.lock.unlock();
				}
			}

			/* nullify instance attributes */
			this.cache = null;
			this.channelwritecache = null;

			if (Constants.SELF_MONITORING_ENABLED) {
				doSelfMonitoring();
			}
		}

		/** this drains all non-empty non-active cache's to the outchannel */
		private void cleanUp() {

			// Bytes still held in the channel cache are written before the full buckets, keeping
			// output order.
			if (CACHED_WRITE_MODE) {
				try {
					flipAndWriteBufferToChannel(channelwritecache, outChannel);
				} catch (IOException e) {
					e.printStackTrace();
					if (failure == null) failure = e;
				}
			}

			ArrayList<LockingEncodingAppendableCacheImpl> drain = null;
			for (LockingEncodingAppendableCacheImpl currentBucket : cache) {
				// check if flush is required - remove all buckets which still
				// have
				// a thread participating.
				if (currentBucket.isFull()) {
					if (drain == null) {
						drain = new ArrayList<>();
					}
					drain.add(currentBucket);
				}
			}

			if (drain != null) {
				// Full buckets are sorted before flushing so the leftover rows are written in
				// their natural order, not in array order.
				Collections.sort(drain);
				for (LockingEncodingAppendableCacheImpl cur : drain) {

					try {
						cur.flushToChannel(outChannel);
					} catch (IOException e) {
						e.printStackTrace();
						if (failure == null) failure = e;
					}
				}
			}
			this.isClean = true;
		}

		private void drainLoop() {
			// keep the id in a local variable to avoid array lookups from heap
			if (DEBUG)
				traceInit();

			WritableByteChannel out = this.outChannel;
			LockingEncodingAppendableCacheImpl[] cache = this.cache;
			final int len = cache.length - 1;

			// The ring walk must start at the bucket of the first expected sort ID, so rows come
			// out in sort order; len is a bit mask here, not a count.
			int currentBucketID = (int) (this.firstSortingID & len);
			try {
				while (true) {
					// idea: busy drain with occasional cleanup.

					LockingEncodingAppendableCacheImpl currentBucket = cache[currentBucketID];
					int bytes;
					if (CACHED_WRITE_MODE) {
						// we use a cached channel buffer.
						bytes = currentBucket.flushToChannelCached(
								channelwritecache, out);
					} else {
						bytes = currentBucket.flushToChannel(out);
					}
					// A result of -1 ends the busy loop; doPause and doStop close every bucket
					// before waiting, so -1 is read here as that close.
					if (bytes == -1) {
						break;
					} else {
						writtenBytes += bytes;
					}

					// move to next bucket on the ring
					currentBucketID = (currentBucketID + 1) & len;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (failure == null) failure = e;
				return;
			}
		}

		private void traceInit() {
			log.debug("DEBUG_TRACE_KEYS " + getClass().getName()
					+ " start drainLoop(), first key: " + this.firstSortingID);
		}

		private void traceBucket(String action, String bucketInfo) {
			log.debug("DEBUG_TRACE_KEYS " + getClass().getName() + " " + action
					+ " " + bucketInfo);
		}

		private void writeByteBufferCached(ByteBuffer src) throws IOException {
			if (src != null) {
				final int rem = src.remaining();
				// The cache is flushed first when the new data would not fit, so earlier bytes
				// reach the channel before these.
				if (rem > channelwritecache.remaining()) {
					// flush remaining bytes to io channel
					flushWriteCache();
				}

				// Data at least as large as the whole cache skips copying and is written straight
				// out, looping because one channel write may be partial.
				if (rem >= writeBufferSize) {
					/*
					 * Dont copy into the channel cache - just provide the data
					 * as it is - user data seems to be larger anyway.
					 */
					do {
						writtenBytes += outChannel.write(src);
					} while (src.hasRemaining());
					return;
				} else {
					/* put it into the channel cache buffer */
					channelwritecache.put(src);
				}
			}
		}

		// calls flip, write and clear on the channelwritecache, which is a
		// bytebuffer in write mode
		private void flushWriteCache() throws IOException {
			final ByteBuffer writecache = this.channelwritecache;
			writecache.flip();
			final int lim = writecache.limit();
			final int pos = writecache.position();
			assert pos <= lim;
			// If the asserted rule pos <= lim breaks, nothing is written rather than writing a
			// negative length.
			final int rem = (pos <= lim ? lim - pos : 0);

			if (rem > 0) {
				outChannel.write(writecache);
				// Counts the bytes remaining before the write, which equals the bytes written only
				// when a single write drains the buffer.
				writtenBytes += rem;
			}
			writecache.clear();
		}

		// does the same as flushWriteCache(), but is state less and does not
		// count the written bytes
		private static int flipAndWriteBufferToChannel(ByteBuffer channelwritecache,
				WritableByteChannel outChannel) throws IOException {
			final ByteBuffer writecache = channelwritecache;
			writecache.flip();
			final int lim = writecache.limit();
			final int pos = writecache.position();
			assert pos <= lim;
			final int rem = (pos <= lim ? lim - pos : 0);

			if (rem > 0) {
				outChannel.write(writecache);
			}
			writecache.clear();
			// The count is returned rather than added to writtenBytes, so cleanUp's flushed bytes
			// are not in getWrittenBytes.
			return rem;
		}

		// ==================== thread control functions ========================

		public void doContinue(long newFirstSortingID) throws IOException {
			// Once stopped the thread cannot be revived; a new HouseKeeper would be needed.
			if (!open) {
				throw new IOException(
						"cannot continue. Housekeeper thread closed");
			}
			this.lock.lock();
			try {
				/**
				 * 1. set first ID to be first sorting ID
				 */
				this.firstSortingID = newFirstSortingID;
				this.paused = false;
				continueFromPause.signalAll();
			} finally {
				this.lock.unlock();
			}
		}

		public void doPause() throws IOException {
			if (!open) {
				throw new IOException(
						"cannot continue. Housekeeper thread closed");
			}
			this.lock.lock();
			try {
				// pause the workers
				for (LockingEncodingAppendableCacheImpl bucket : cache)
					bucket.close();

				// Waits until cleanUp has run after the buckets were closed; a loop guards against
				// spurious wakeups.
				while (!this.isClean) {
					/*
					 * wait here for housekeeper thread to cleanup the remaining
					 * cache
					 */
					this.cleandUp.await();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				this.lock.unlock();
			}
		}

		public void doStop() {

			this.lock.lock();
			try {
				// Set under the lock before signalling, so the woken thread sees open false and
				// leaves run.
				this.open = false;
				// close all buckets
				for (LockingEncodingAppendableCacheImpl bucket : cache)
					bucket.close();

				while (!this.isClean) {
					/*
					 * wait here for housekeeper thread to cleanup the remaining
					 * cache
					 */
					this.cleandUp.await();
				}

				// signal that unpausing is ok - the opn flag is false.
				// -> mainloop has to stop
				this.continueFromPause.signalAll();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				this.lock.unlock();
			}
		}

		private void doSelfMonitoring() {
			final String key = this.getClass().getName();
			SelfMonitoring.instance().storeThreadInfo("ALL#" + key);
		}

		public long getWrittenBytes() {
			return this.writtenBytes;
		}
	}
}
