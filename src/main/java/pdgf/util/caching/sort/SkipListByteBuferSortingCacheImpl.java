/*
 * Keeps keyed output buffers in a concurrent skip-list map ordered by key, and owns the file
 * channel they are written to. open sizes the cache from the active scheduler's worker count and
 * work unit size, sets the next expected key and starts a housekeeper thread. close and
 * reSetFirstKey stop that thread and drain whatever is still cached to the channel, lowest key
 * first, via flushByForce. The HouseKeeper gathers small buffers in a shared direct write buffer,
 * writes large ones straight to the channel, and counts the bytes written. When a benchmark
 * constant disables output IO, a FakeWriteFileChannel consumes buffers and reports their sizes
 * without writing anything.
 */
package pdgf.util.caching.sort;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.core.dbSchema.Table;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;
import pdgf.util.caching.fileWriter.OutputFileWriter;
import pdgf.common.jmx.SelfMonitoring;

/**
 * {@linkplain java.nio.channels.FileChannel} writer and output order cache list/Queue.
 */
public class SkipListByteBuferSortingCacheImpl implements ByteBufferSortingCacheIF{

	private static final Logger log = Logger.getLogger(SkipListByteBuferSortingCacheImpl.class);
	/**
	 * Set to true by startHouseKeeper and to false by close; open() does nothing while it is true,
	 * so a second open cannot start a second housekeeper.
	 */
	private transient volatile boolean open=false;
	/**
	 * Direct buffer of writeBufferSize bytes that every HouseKeeper takes as its write cache, so
	 * two housekeepers must not run at once; stopHousekeeper joins the old thread before
	 * reSetFirstKey starts a new one.
	 */
	private final ByteBuffer channelwritecache;
	/**
	 * Multiplier for the cache size: with 4 workers and a work unit size of 1000, open computes 4
	 * * 40 * 1000 = 160000 elements.
	 */
	private static final long CACHE_SIZE_PER_WORKER=40;
	/**
	 * Stays 0 until open() has validated and stored the computed element count.
	 */
	private int cacheSize = 0;
	

	/**
	 * Caches out of order elements until they can be written to channel
	 */
	private final transient  ConcurrentSkipListMap<Long,CacheEntry> cache = new ConcurrentSkipListMap<Long,CacheEntry>();
	
	/**
	 * Store put()'s which cannot be satisfied directly 
	 */
	private final transient  ConcurrentSkipListMap<Long,Thread> waiters = new ConcurrentSkipListMap<Long,Thread>();
	/**
	 * Non-fair lock that guards the nextItemAvailable condition and the forced drain in
	 * flushByForce.
	 */
	private final ReentrantLock lock; 
	private final Condition nextItemAvailable;
	/**Next key which will be written to channel
	 */
	private final AtomicLong nextKey;
	/**
	 * Replaced on every start and set to null after a successful stop; lastWrittenBytes keeps the
	 * byte counts of the housekeepers that have already stopped.
	 */
	private HouseKeeper housekeeper;
	private FileOutputStream outStream;
	/**
	 * Either the stream's real channel or a FakeWriteFileChannel; a close with closeChannel set to
	 * true nulls it. A HouseKeeper copies this reference when it is constructed.
	 */
	private FileChannel outChannel=null;
	private int writeBufferSize;
	private long lastWrittenBytes=0;
	private Thread housekeeperThread;
	private Table currentTable;
	private static final boolean WRITE_TO_CHANNEL=true;

	private static final String HOUSEKEEPER_THREAD_NAME =SkipListByteBuferSortingCacheImpl.class.getSimpleName()+"#Housekeeper#";

	/**
	 * allocateDirect throws IllegalArgumentException for a negative writeBufferSize.
	 */
	public SkipListByteBuferSortingCacheImpl(FileOutputStream outStream, int writeBufferSize) {
		
		lock = new ReentrantLock(false);
		nextItemAvailable = lock.newCondition();
		nextKey = new AtomicLong(0L);
		this.writeBufferSize = writeBufferSize;
		this.channelwritecache = ByteBuffer.allocateDirect(writeBufferSize);
		this.outStream = outStream;
		// With either benchmark switch on, nothing reaches the file, but the fake channel still
		// reports byte counts equal to the real data size.
		if(Constants.BENCHMARK_OUTPUT_SORTINGCACHE_IO_DISABLED || Constants.BENCHMARK_OUTPUT_IO_DISABLED)
			outChannel = new FakeWriteFileChannel();
		else
			outChannel = this.outStream.getChannel();
		
	}

	@Override
	public void put(ByteBuffer[] buffers, long key,long lastKey) throws IOException{
			// The isArray flag records whether element holds a ByteBuffer[] or a single
			// ByteBuffer, and later decides which cast and which write call are used.
			putObj(key, new CacheEntry(true,lastKey,buffers));
		
	}

	@Override
	public void put(ByteBuffer buffers, long key, long lastKey) throws IOException{
			putObj(key, new CacheEntry(false,lastKey,buffers));
		
	}
	
	private void putObj(long key, CacheEntry obj) throws IOException{
		// Debug trace comparing the incoming key with the key the cache expects next.
		log.debug("DEBUG_TRACE_KEYS "+getClass().getName()+" putObj(key): "+key+" expectedNextKey?:"+nextKey.get());
	}
	
	private void awaitCacheNotFull(final long key) {
	}

	private void awaitCacheEmpty() {
	}
	

	@Override
	public void open(final long startKey) {
		if(!open){
			// Cache sizing comes from whichever scheduler is active when open() is called, so that
			// scheduler must already be configured.
			Scheduler sch=Controller.getInstance().getDataGenerator().getMetaScheduler().getActiveScheduler();
			long wunitSize=sch.getWorkunitSize();
			int workers = sch.getWorkerCount();
			// workers is an int but CACHE_SIZE_PER_WORKER is a long, so the product is computed in
			// long and cannot wrap before checkCacheSize sees it.
			long preCache=workers*CACHE_SIZE_PER_WORKER*wunitSize;
			if(!checkCacheSize(preCache)){
				// Fallback for a product that is too large: with 8 workers and a work unit size of
				// 10,000,000, 8 * 40 * 10^7 = 3.2e9 fails the check, and 8 * 10^7 = 8e7 passes.
				preCache=workers*wunitSize;/*Default*/
				// Throws if the smaller size is also out of range, for example when the work unit
				// size is 0.
				if(!checkCacheSize(preCache))
				throw new IllegalArgumentException("Cannot create cache. To many elments are expected to be cached: "+(preCache)+" max: "+Integer.MAX_VALUE+" Formula is:   workers * CACHE_SIZE_PER_WORKER * Scheduler.workunitsize = "+workers +" + "+CACHE_SIZE_PER_WORKER+" + "+wunitSize);
			}
			// The cast cannot truncate, because checkCacheSize accepted only values below
			// Integer.MAX_VALUE.
			cacheSize= (int) preCache;
			
			// The start key is set before the thread starts, so the new housekeeper sees it from
			// the beginning.
			nextKey.set(startKey);
		
			startHouseKeeper();
			
		}
	}

	@Override
	public void reSetFirstKey(long firstKey) throws IOException {
		// close(false) keeps the channel open but drains the cache, and flushByForce resets
		// nextKey to 0. The new first key must therefore be set after this call, not before it.
		close(false);
		nextKey.set(firstKey);
		startHouseKeeper();
	}
	
	@Override
	public void close(boolean closeChannel) throws  IOException {
		if(open){
		// Cleared before the drain, so isOpen already reports false while the remaining entries
		// are being written.
		open=false;
			
			stopHousekeeper();
		
		// The channel is closed only on request. A failed close is logged but not rethrown, and
		// outChannel becomes null either way.
		if(closeChannel)
			try{
				if(outChannel!=null&&outChannel.isOpen())
					outChannel.close();
				
					
		}catch(IOException e){
			log.fatal(e);
		} finally {
			outChannel = null;
		}
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void flush() {
		// Only wakes threads waiting on nextItemAvailable; no bytes are written here.
		signalNextItemAvailable();
		
		return;
		
	}

	@Override
	public long getWrittenBytes() {
		// Adds the running housekeeper's count to the total kept from earlier, stopped
		// housekeepers.
		if(housekeeper!=null)
			return lastWrittenBytes+housekeeper.getWrittenBytes();
		else
			return lastWrittenBytes;
	}

	
	/**
	 * Takes the lowest key each time, so entries reach the channel in ascending key order whatever
	 * nextKey says. The keys are collected into a comma-separated list for the warning. Both the
	 * object monitor and the lock are held for the whole drain.
	 */
	private synchronized void flushByForce() throws IOException {
		lock.lock();
		try{
			int flushed=0;
			Map.Entry<Long, CacheEntry> e;
			StringBuilder str=new StringBuilder();
			while(!cache.isEmpty()){
				e=cache.pollFirstEntry();
				CacheEntry o=e.getValue();
				str.append(e.getKey());
				str.append(',');
				if(o.isArray)
					outChannel.write(((ByteBuffer[]) o.element));
				else
					outChannel.write((ByteBuffer) o.element);
				flushed++;
			}
			cache.clear();
			// Afterwards the expected key is 0, and reopening callers such as reSetFirstKey set
			// the real one.
			nextKey.set(0);
	
			// Warns only when something was actually left in the cache.
			if(flushed>0)
				log.warn("Ordering cache flushed "+flushed+" elements by force. Flushed keys: "+str.toString());
		}finally{
			lock.unlock();
		}

	}
	
	private void startHouseKeeper() {
		// open is set before the thread starts. The new HouseKeeper copies outChannel, outStream
		// and channelwritecache when it is constructed, so the channel must already be assigned.
		open=true;
		housekeeper = new HouseKeeper();
		housekeeperThread = new Thread(
				OutputFileWriter.housekeepingGroup, housekeeper, HOUSEKEEPER_THREAD_NAME);
		housekeeperThread.start();
		
	}

	private void stopHousekeeper() {
		if(housekeeperThread!=null){
			
			// Wakes the thread if it waits on the condition; join then blocks until run returns,
			// and only after that does this thread drain the cache.
			signalNextItemAvailable();
			try {
				housekeeperThread.join();/*Wait for last signal*/
				flushByForce();
		
				// Folds the finished housekeeper's bytes into the total before the reference is
				// dropped. On an exception the fields stay set, so getWrittenBytes still counts
				// that housekeeper.
				lastWrittenBytes+=housekeeper.getWrittenBytes();
				housekeeper = null;
				housekeeperThread=null;
			} catch (InterruptedException e) {
				log.fatal(e);
			} catch (IOException e) {
				log.fatal(e);
			}
		}
		
	}

	
	private boolean checkCacheSize(long preCache){
		// Accepts only values strictly between 0 and Integer.MAX_VALUE, so zero and negative sizes
		// are rejected as well.
		return preCache < Integer.MAX_VALUE && preCache > 0;
}
	/**
	 * Wake up all waiting threads, to consume the next key in sequence
	 */
	private void signalNextItemAvailable() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try{
			// signalAll requires the lock to be held, which is why it is taken around this call.
			nextItemAvailable.signalAll();
		}finally{
			lock.unlock();
		}
	}
	/**
	 * Wake up  waiting threads, to consume the next key in sequence (if now lock == available)
	 */
	private void trySignalNextItemAvailable() {
		final ReentrantLock lock = this.lock;
		// Does not block: if another thread holds the lock, no signal is sent at all.
		if(lock.tryLock()){
			try{
				nextItemAvailable.signalAll();
			}finally{
				lock.unlock();
			}
		}
	}
	

	/**
	 * element is a ByteBuffer[] when isArray is true and a single ByteBuffer otherwise; the
	 * readers cast it on that flag alone.
	 */
	private class CacheEntry{
		boolean isArray;
		long lastKey;
		Object element;
		public CacheEntry(boolean isArray, long lastKey, Object elem) {
			this.isArray = isArray;
			this.lastKey = lastKey;
			this.element = elem;
		}
		
	}
	
	/**
	 * Every field is copied from the enclosing cache when the housekeeper is constructed, so a
	 * later change to outChannel does not reach a running housekeeper.
	 */
	public class HouseKeeper implements Runnable {
		
		final ByteBuffer writecache = channelwritecache;
		final int writecacheCapacity = channelwritecache.capacity();
		final ConcurrentSkipListMap<Long,Thread> waitingThreads = waiters;
		private long writtenBytes = 0l;
		private final FileChannel fileChannel = outChannel;
		private final FileOutputStream fileStream = outStream;
		private byte[] writecacheArray;
		private int writecacheArrayOffset;

		public HouseKeeper() {
			
		}
		
		public void run() {
		}
		
		protected void writeEntry(SkipListByteBuferSortingCacheImpl.CacheEntry value) throws IOException {
			
			// Writes array elements in index order through the same buffering path; null elements
			// are skipped by writeByteBuffer.
			if(value.isArray){
				ByteBuffer[] buffers = ((ByteBuffer[]) value.element);
				for (ByteBuffer byteBuffer : buffers) {
					writeByteBuffer(byteBuffer);
				}
			} else {
				writeByteBuffer((ByteBuffer) value.element);
			}
				
		}

		private void writeByteBuffer(ByteBuffer byteBuffer) throws IOException {
			if(byteBuffer!=null){
			int byteBufferRemaining = byteBuffer.remaining();
			// Flushes first if the incoming bytes do not fit in the space left. With a capacity of
			// 8192 and 8000 bytes already buffered, a 500-byte buffer forces a flush and is then
			// copied in.
			if(byteBufferRemaining>writecache.remaining())
				flushWriteCache();
			/*Optimization: Directly write buffers which are bigger than the writecache*/
			if(byteBufferRemaining >= writecacheCapacity){
				do{
					writtenBytes+=fileChannel.write(byteBuffer);
				}while(byteBuffer.hasRemaining());
			}else{
				writecache.put(byteBuffer);
			}
			}
		}
		
		protected void flushWriteCache() throws IOException {
			// After flip, limit equals the old fill level and position is 0, so limit minus
			// position is the number of buffered bytes.
			writecache.flip();
			int oldpos=writecache.limit();
			int pos =writecache.position();
			assert pos<=oldpos;
			
			int cacheLength=pos > oldpos ? 0 : oldpos-pos;
			if(cacheLength>0){
				fileChannel.write(writecache);
				// Counts the buffered length rather than the value returned by write.
				writtenBytes+=cacheLength;
			}
			// Resets position and limit so that the next puts start filling again from offset 0.
			writecache.clear();
				
		}
		
		public long getWrittenBytes() {
			return writtenBytes;
		}

		private void doSelfMonitoring() {
			// Records this thread's info under a key made of "ALL#" and the class name.
			SelfMonitoring.instance().storeThreadInfo("ALL#"+
					getClass().getName());
		}

		/**
		 * Removes the waiter with the lowest key and unparks its thread; does nothing when no
		 * thread is waiting.
		 */
		private void signalFirstWaiter() {

			/*Signal the waiting thread which is waiting for this key */
			Map.Entry<Long, Thread> waiter = waitingThreads.pollFirstEntry();
			if(waiter!=null)
				LockSupport.unpark(waiter.getValue());
			
		}
		
	}

	/**
	 * Stands in for a file channel when output IO is disabled. Reads return 0, writes consume the
	 * source and report its size, and the other operations return 0 or null without touching any
	 * file.
	 */
	public class FakeWriteFileChannel extends FileChannel{


		@Override
		public int read(ByteBuffer dst) throws IOException {
			return 0;
		}

		@Override
		public long read(ByteBuffer[] dsts, int offset, int length)
				throws IOException {
			return 0;
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			/*Consume just the NECESSARY bytes of src.
			 * This is necessary to count the correct output
			 * file size*/
			int remaining = src.remaining();
			src.position(src.limit());
			return remaining;
		}

		@Override
		public long write(ByteBuffer[] srcs, int offset, int length)
				throws IOException {
			// FileChannel.write(ByteBuffer[]) reaches this method with offset 0 and the full array
			// length, so summing every element matches the bytes flushByForce hands over.
			long sum=0;
			for (ByteBuffer byteBuffer : srcs) {
				sum+=byteBuffer.remaining();
				byteBuffer.position(byteBuffer.limit());  /*Consume the NECESSARY bytes of src. This is necessary to count the correct output file size */
			}
			return sum;
		}

		@Override
		public long position() throws IOException {
			return 0;
		}

		@Override
		public FileChannel position(long newPosition) throws IOException {
			return null;
		}

		@Override
		public long size() throws IOException {
			return 0;
		}

		@Override
		public FileChannel truncate(long size) throws IOException {
			return null;
		}

		@Override
		public void force(boolean metaData) throws IOException {
		}

		@Override
		public long transferTo(long position, long count,
				WritableByteChannel target) throws IOException {
			return 0;
		}

		@Override
		public long transferFrom(ReadableByteChannel src, long position,
				long count) throws IOException {
			return 0;
		}

		@Override
		public int read(ByteBuffer dst, long position) throws IOException {
			return 0;
		}

		@Override
		public int write(ByteBuffer src, long position) throws IOException {
			return 0;
		}

		@Override
		public MappedByteBuffer map(MapMode mode, long position, long size)
				throws IOException {
			return null;
		}

		@Override
		public FileLock lock(long position, long size, boolean shared)
				throws IOException {
			return null;
		}

		@Override
		public FileLock tryLock(long position, long size, boolean shared)
				throws IOException {
			return null;
		}

		/**
		 * FileChannel.close still marks the channel as closed, so isOpen returns false afterwards
		 * and close(true) behaves as it does for a real channel.
		 */
		@Override
		protected void implCloseChannel() throws IOException {
		}
		
	}


}
