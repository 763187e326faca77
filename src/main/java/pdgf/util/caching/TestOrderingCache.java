/*
 * Buffers handed to the cache are queued as entries in a bounded FIFO queue and written to a file
 * channel by one background housekeeper thread, in the order they were queued. open sizes the
 * queue from the active scheduler, binds the channel from the output stream and starts the
 * housekeeper; put blocks while the queue is full. The housekeeper gathers small buffers in a
 * direct staging buffer and writes large ones straight through, until it takes the key -1 sentinel
 * or sees open turn false. close stops the housekeeper, writes any entries still queued directly
 * to the channel, and can also close the channel.
 */
package pdgf.util.caching;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.plugin.Scheduler;
import pdgf.util.caching.sort.ByteBufferSortingCacheIF;

public class TestOrderingCache implements ByteBufferSortingCacheIF {
	
	private static final Logger log = Logger.getLogger(TestOrderingCache.class);
    /**
     * Set true just before the housekeeper starts and false by stopHousekeeper; the housekeeper's
     * loop reads it from another thread, hence volatile.
     */
    private transient volatile boolean open = false;
    /**
     * Staging buffer of writeBufferSize bytes, allocated once and reused by every housekeeper
     * started on this cache.
     */
    private final ByteBuffer channelwritecache;
    /**
     * The Cache will hold CACHE_SIZE_PER_WORKER*workers*worktunitsizeRows elements in the worst case
     */
    private static final long CACHE_SIZE_PER_WORKER = 20;
	private int cacheSize = 0;
    /**
     * Created in open with capacity cacheSize, so put must not be called before open has run.
     */
    private BlockingQueue<CacheEntry> cache = null;
    private final ReentrantLock lock = new ReentrantLock(false);
    /** Condition for waiting takes */
    private final Condition nextItemAvailable = lock.newCondition();
    /**
     * Set to firstKey by open and reset to 0 after a forced flush.
     */
    private final AtomicLong nextKey = new AtomicLong(0);
    private HouseKeeper housekeeper;
    
	private FileOutputStream out;    
    private FileChannel channel=null;
	private int writeBufferSize;
	/**
	 * Bytes written by housekeepers that were already stopped, so the total survives a stop and
	 * restart.
	 */
	private long lastWrittenBytes;
	private Thread housekeeperThread;
	
    public TestOrderingCache(FileOutputStream newout, int writeBufferSize){
    	   	
    	this.writeBufferSize=writeBufferSize;
    	channelwritecache = ByteBuffer.allocateDirect(writeBufferSize);
    	out = newout;		    			    	
    }
    
	@Override
	public void put(ByteBuffer[] buf, long key,long lastKey) throws IOException{
		
		// isArray tells the housekeeper whether to cast element to ByteBuffer[] or to a single
		// ByteBuffer.
		putObj(key, new CacheEntry(true,key,lastKey,buf));
	}
	
	@Override
	public void put(ByteBuffer buf, long key, long lastKey) throws IOException{
		
		putObj(key, new CacheEntry(false,key,lastKey,buf));
		    		
	}
     
    private void putObj(long key, CacheEntry entry) throws IOException{
    	
    	try {
			// Blocks while the queue holds cacheSize entries, which holds producers to the
			// housekeeper's pace; if interrupted, the entry is not queued and only the log line
			// remains.
			cache.put(entry);
		} catch (InterruptedException e) {			
			log.fatal(e);
		}
		    	
    }
    
    @Override
	public synchronized void open(long firstKey) {
    	if (!open) {
			Scheduler s = Controller.getInstance().getDataGenerator().getMetaScheduler().getActiveScheduler();
			long workunitsize = s.getWorkunitSize();
			int workers = s.getWorkerCount();
			// CACHE_SIZE_PER_WORKER is a long, so the product is computed in long and is
			// range-checked before the int cast; e.g. 4 workers and a work unit of 1000 rows give
			// 4 * 20 * 1000 = 80000 entries.
			long cache = workers * CACHE_SIZE_PER_WORKER * workunitsize;
			if (!checkCacheSize(cache)) {
				// Fallback of one work unit per worker, e.g. 4 * 1000 = 4000, when the larger size
				// is out of range.
				cache = workers * workunitsize;
				if (!checkCacheSize(cache)) {
					throw new IllegalArgumentException(
							"Cannot create cache. To many elments are expected to be cached: "
									+ cache + " max: "
									+ Integer.MAX_VALUE
									+ " Formula is:   workers * "
									+ "CACHE_SIZE_PER_WORKER" + " * "
									+ "Scheduler.workunitsize" + " = "
									+ workers + " + " + CACHE_SIZE_PER_WORKER
									+ " + " + workunitsize);
				}
			}
			cacheSize = (int) cache;
			this.cache = new LinkedBlockingQueue<CacheEntry>(cacheSize);
			// The channel is kept after close(false) and fetched again after close(true) cleared
			// it; it must be set before startHouseKeeper because the housekeeper copies it when
			// constructed.
			if(channel == null){
				channel = out.getChannel();
			}
			nextKey.set(firstKey);
			startHouseKeeper();
		}
	}
    
    @Override
	public synchronized void close(boolean closeChannel) throws IOException {		
		
    	// Stopping first lets the housekeeper and the forced flush finish writing before the
    	// channel may be closed.
    	stopHousekeeper();
		if (closeChannel)
			try {
				if (channel != null && channel.isOpen()) {
					channel.close();
				}
			}catch(IOException e){			
				log.fatal(e);
			}finally {
			// Cleared so the next open takes the channel from the stream again.
			channel=null;
		}
	}
	
    @Override
	public boolean isOpen() {
		return open;
	}
	
	@Override
	public void flush() {
		
		// Only wakes threads waiting on nextItemAvailable; queued data is written by the
		// housekeeper, not here.
		signalNextItemAvailable();
		
	}
	
	/**
	 * Writes whatever the housekeeper left queued directly to the channel, bypassing the staging
	 * buffer, and stops at the first sentinel. It holds both the monitor and the lock for the
	 * whole drain.
	 */
	private synchronized void flushByForce(boolean close) throws IOException {

		int count = 0;
		final ReentrantLock lock = this.lock;
		lock.lock();
		StringBuilder flushedKeys = new StringBuilder();
		try {
			while (!cache.isEmpty()) {
				CacheEntry val = cache.poll();
				if (val != null) {
					if (val.key == -1) {
						// Returning here skips the clear, the nextKey reset and the warning; the
						// finally block still unlocks.
						return;
					}
					flushedKeys.append(val.key);
					flushedKeys.append(',');
					if (val.isArray) {
						channel.write((ByteBuffer[]) val.element);
					} else {
						channel.write((ByteBuffer) val.element);
					}
				}
				count++;
			}
			cache.clear();
			nextKey.set(0);
			if (count > 0) {
				log.warn("Ordering cache flushed " + 
						count + " elements by force."
						+ " Flushed keys: "+flushedKeys.toString());
			}
		} finally {
			lock.unlock();
		}
	}
    
	
    //================================= Housekeeper =============================================
    private static final String HOUSEKEEPER_THREAD_NAME = TestOrderingCache.class.getSimpleName() +"#Housekeeper#";
    
    private class CacheEntry{
        boolean isArray;
        long lastKey;
        long key;
        Object element;
        
        public CacheEntry(boolean isArray, long key, long lastKey, Object element){
        	this.key=key;
            this.isArray=isArray;
            this.lastKey=lastKey;
            this.element=element;            
        }
    }
    
    private void startHouseKeeper() {
    	// Set before the thread starts so the housekeeper's while(open) loop is entered.
    	open = true;
		housekeeper = new HouseKeeper();
		housekeeperThread = new Thread(housekeeper, HOUSEKEEPER_THREAD_NAME);
		housekeeperThread.start();
	}
    
    private boolean checkCacheSize(long cacheSize){
    	// Both bounds are strict, so a size of 0 (e.g. zero workers or a work unit of 0) and
    	// Integer.MAX_VALUE itself are rejected.
    	return (cacheSize < Integer.MAX_VALUE && cacheSize > 0);
    }
    
    @Override
    public long getWrittenBytes() {
    	// Adds the running housekeeper's count to the totals of those already stopped.
    	if (housekeeper != null)
    		return lastWrittenBytes + housekeeper.getWrittenBytes();
    	else
    		return lastWrittenBytes;
    }
    
    public void stopHousekeeper() {
    	open=false;
    	if (housekeeperThread != null) {
			// offer does not block; if the queue is full the sentinel is dropped and the
			// housekeeper ends through the open flag after its next take instead.
			cache.offer(new CacheEntry(false, -1, -1,null));
			signalNextItemAvailable();
			try {
				// wait for consumed cache entries
				housekeeperThread.join();
				// Runs only after join, so the forced flush and the housekeeper never write to the
				// channel at the same time.
				flushByForce(false);
				// Folded into lastWrittenBytes before the housekeeper reference is dropped, so
				// getWrittenBytes loses nothing.
				lastWrittenBytes += housekeeper.getWrittenBytes();
				housekeeper = null;
				housekeeperThread = null;
			} catch (InterruptedException e) {
				log.fatal(e);
			}catch (IOException e){				
				log.fatal(e);
			}
		}
    }
    
	/**
     * Signals all threads waiting for the next item.
     */
    private void signalNextItemAvailable() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            nextItemAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }
    
    private void trySignalNextItemAvailable(){
    	final ReentrantLock lock = this.lock;
        if(lock.tryLock()){
	        try {
	            nextItemAvailable.signalAll();
	        } finally {
	            lock.unlock();
	        }
        }
    }
    
	private class HouseKeeper implements Runnable
	{

		final ByteBuffer writecache = channelwritecache;
		final int writecacheCapacity = channelwritecache.capacity();
		private long writtenBytes=0;
        /** Channel the cached data is written to */
        private final FileChannel fileChannel = channel;
        
		@Override
		public void run()
		{										
			CacheEntry bench = null;	
			try {
				while(open){					
					bench = cache.take();
					// The sentinel ends the loop without writing anything for it.
					if (bench.key == -1) {
						break;
					}
					if(bench.isArray){
						ByteBuffer[] array= (ByteBuffer[]) bench.element;
						for(int i=0;i<array.length;i++){
							write(array[i]);
						}
					}else{
						write((ByteBuffer)bench.element);
					}
				}
				// Writes out what is still staged before the thread ends, whichever way the loop
				// was left.
				flush();
			} catch (InterruptedException e) {				
				log.fatal(e);
			} catch (IOException e) {
				log.fatal(e);
			}
							
		}
		
		 /**
	     * Writes data from src to the channel.
	     * @param src The bytebuffer containing the data to be write
	     * @throws IOException
	     */
	    private void write(ByteBuffer src) throws IOException{
	        final  int rem = src.remaining();            
            // Flushes first if src does not fit the free space; e.g. capacity 8192 with 8000 bytes
            // staged and a 500-byte src writes the 8000 bytes, then stages the 500.
            if(rem > writecache.remaining()){
                flush();
            }
            // Buffers at least as large as the whole staging buffer bypass it, looping because one
            // channel write may not drain src.
            if(rem >= writecacheCapacity){
                do{
                    writtenBytes+=fileChannel.write(src);
                }while(src.hasRemaining());
            }else{
                writecache.put(src);
            }            
	    }
	    
         /**
            * Flips the writecache, writes its data to the channel and clears the cache
            * @throws IOException Any IO Error that the Channel throws
            */
            private void flush() throws IOException{
                // Flip switches the buffer from filling to draining; on an empty buffer the loop
                // writes zero bytes once and ends.
                writecache.flip();
                do{
                    writtenBytes+=fileChannel.write(writecache);
                }while(writecache.hasRemaining());
                writecache.clear();
            }

        public long getWrittenBytes() {
			return writtenBytes;
		}	

	}//<-- End of Housekeeper Thread
}
