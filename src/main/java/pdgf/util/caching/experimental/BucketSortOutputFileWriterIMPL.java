/*
 * Writes rows produced by many worker threads into one output file in row order, using a ring of
 * lockable buckets whose count is a power of two. A row id picks its bucket by masking with the
 * bucket count minus one, so consecutive rows land in consecutive buckets; a worker acquires the
 * bucket for its row, fills it and releases it through notifyEntryFinished. One housekeeper thread
 * cycles through the buckets starting at the bucket of the first row, flushing each to the
 * channel, and can be paused, resumed with a new first row, or stopped. Bytes written are summed
 * across housekeepers and the superclass.
 */
package pdgf.util.caching.experimental;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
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

public class BucketSortOutputFileWriterIMPL extends OutputFileWriter{
    
    private static final boolean DEBUG = false;
    private static final Logger log = Logger.getLogger(BucketSortOutputFileWriterIMPL.class);
        
    private HouseKeeper hk;
    private int cacheSize; 
    /**
     * The same array the superclass holds as perThreadOutputBuilderCache, kept with its concrete
     * type.
     */
    private LockingEncodingAppendableCacheImpl[] buckets;
    /**
     * Bytes from housekeepers already stopped, so the total survives a stop.
     */
    private long sumHKWrittenBytes = 0;
    /**
     * Bucket count minus one, used as a bit mask in place of a modulo.
     */
    private int bucketModulo;
    
    
    public BucketSortOutputFileWriterIMPL(FileOutputSkeleton parent, String fileName, boolean append, Charset charset, int bufferSize, int workerCount) throws IOException {
        // initSortingBuckets runs before the superclass constructor, so the bucket array is handed
        // into it; the data generator serves as the MemoryManager.
        super(parent, fileName, append
                , initSortingBuckets(charset,workerCount,Controller.getInstance().getDataGenerator())
                , charset, bufferSize, workerCount);
       
        this.buckets=(LockingEncodingAppendableCacheImpl[])perThreadOutputBuilderCache;
        this.cacheSize=buckets.length;
        // Masking equals modulo only for a power-of-two count; e.g. with 16 buckets the mask is 15
        // and row 37 maps to 37 & 15 = 5.
        if(!NumberUtils.isPowOf2(cacheSize)){
           throw new IllegalArgumentException("bucket size "+cacheSize+" not a power of two");
        }
        bucketModulo=cacheSize-1;
        
    }
    
    protected static AppendableCache[] initSortingBuckets(Charset charset,int workers, MemoryManager mm){
            // Rounds buckets-per-worker times workers up to a power of two, so the constructor's
            // check holds for the arrays built here.
            int finalSize=BucketSortOutputFileWriterIMPL.ceilingNextPowerOfTwo(Constants.CONCURRENT_BUCKETSORT_BUCKETS_PER_WORKER*workers);
             LockingEncodingAppendableCacheImpl[] threadLineBuffers= new LockingEncodingAppendableCacheImpl[finalSize];
             for(int i=0;i<threadLineBuffers.length;i++){
                    threadLineBuffers[i]= new LockingEncodingAppendableCacheImpl(charset,mm,i);
             }
             return threadLineBuffers;
    }
    
    private static int ceilingNextPowerOfTwo(int x) {
        // For x = 12, x - 1 = 11 has 28 leading zeros and 1 << 4 = 16; for x = 16, 15 also has 28
        // leading zeros, so 16 is kept.
        return 1 << (32 - Integer.numberOfLeadingZeros(x - 1));
    }

    @Override
    public OutputFileWriter setFirstRow(long firstRowID) throws IOException {
        if(hk != null){
            // Pausing closes every bucket and waits until the housekeeper has drained and parked,
            // so buckets are not reconfigured while it still reads them.
            hk.doPause();
        }
        // only non-negative row ids configure the buckets and (re)start the housekeeper
        if(firstRowID >= 0){
            long tmpSortID = firstRowID;
            for (int i = 0; i < buckets.length; i++) {
                // Each bucket gets its first sort id and the stride of the bucket count; e.g. with
                // 16 buckets and first row 100, bucket 4 starts at 100, bucket 5 at 101 and bucket
                // 3 at 115.
                buckets[getBucketIDX(tmpSortID)].configure(tmpSortID,buckets.length);
                tmpSortID++;
            }
            // A negative firstRowID leaves the housekeeper paused with no restart.
            startOrContinueHouseKeeper(firstRowID);
        }
        return this;
    }

    @Override
    public void close(Object footer) throws IOException {
        if (open) {
            stopHouseKeeper();
        }
        perThreadOutputBuilderCache=null;
        buckets=null;
        hk=null;
        super.close(footer); 
    }
   

    @Override
    public void notifyEntryFinished(int threadID,long sortID) throws IOException{
        // The sort id selects the same bucket that getOutputBuilderCache handed out for that row.
        this.returnCache(buckets[getBucketIDX(sortID)]);
    }
    
    @Override
    public void flush(){
    }

    /**
     * Returns the cache for the given position
     * @param rowID the row index
     * @param threadID the id of the requesting worker thread
     * @return a reference to the cache for this rowid
     */
    @Override
    public AppendableCache getOutputBuilderCache(long rowID, int threadID) {
        int idx = getBucketIDX(rowID);
        LockingEncodingAppendableCacheImpl tmp = buckets[idx];
        // The bucket is acquired for this row before it is returned; the caller releases it
        // through notifyEntryFinished.
        tmp.acquire(rowID);
        return tmp;
    }

    @Override
    public long getWrittenBytes() {
	// Sums stopped housekeepers, the running one and the bytes counted by the superclass.
	if (hk!=null)
		return sumHKWrittenBytes + hk.getWrittenBytes() + writtenBytes;
	else
		return sumHKWrittenBytes + writtenBytes;
    }
    
    //================================= Housekeeper =============================================
    private static final String HOUSEKEEPER_THREAD_NAME = BucketSortOutputFileWriterIMPL.class.getSimpleName() +"#HouseKeeper#";

    private void startOrContinueHouseKeeper(long firstSortingID) throws IOException{
        if(hk == null){
            // Uses the superclass channel and buffer size; the thread name is suffixed with the
            // file name.
            hk = new HouseKeeper(channel,buckets,bufferSize,HOUSEKEEPER_THREAD_NAME+fileName,firstSortingID);
            hk.start();
        }else{
            // A paused housekeeper is reused with the new first row instead of starting another
            // thread.
            hk.doContinue(firstSortingID);
        }
    }
    
    /**
     * Read once when the class loads, so changing the constants later has no effect on this
     * writer.
     */
    private static final boolean CACHED_WRITE_MODE = Constants.OUTPUT_CACHEWRITES;
    private static final boolean CACHED_MODE_USE_NATIVE_BUFFER = Constants.OUTPUT_CACHEWRITES_NATIVEBUFFER;
    
    private void stopHouseKeeper(){
        if(hk != null){
            // doStop returns only after the final drain, so the byte count read next is complete.
            hk.doStop();
            sumHKWrittenBytes += hk.getWrittenBytes();
            hk = null;
        }
    }
    
    private void returnCache(AppendableCache c) {
        ((LockingEncodingAppendableCacheImpl) c).release();
    }
    
     private int getBucketIDX(long idx){
            return (int)(idx & bucketModulo);
    }



    
    /**
    * The only purpose of this class is to write all data in the threadLineBuffers to the file (ordering).
    * The HouseKeeper will flush the Cache on its own until doPause/doStop is called
    *  Call doPause to wait til the working thread has cleaned up he buffer
    *  Call doStop to wait for a full flush and then stop the the thread
    *  To make sure the HouseKeeper is working again, use doContinue.
    *   
     *  This class also provides the writtenByte property to analyse the speed of this writer
     */
    private static class HouseKeeper extends Thread{

        private LockingEncodingAppendableCacheImpl[] cache;
        private ByteBuffer channelwritecache;
        private int writeBufferSize;
        private GatheringByteChannel outChannel;
        /**
         * Both flags are read and written across threads, so they are volatile; changes are also
         * made under pauseLock.
         */
        private volatile boolean paused = false;
        private volatile boolean open = true;
        private long writtenBytes;
        private final ReentrantLock pauseLock = new ReentrantLock();
        private final Condition continueFromPause = pauseLock.newCondition();
        /**
         * The housekeeper signals isPaused when it parks; doContinue and doStop signal
         * continueFromPause to release it.
         */
        private final Condition isPaused = pauseLock.newCondition();

        private long firstSortingID;
        
        public HouseKeeper(GatheringByteChannel newout, LockingEncodingAppendableCacheImpl[] cache, int writeBufferSize, String HOUSEKEEPER_THREAD_NAME,long firstSortingID) {
            super(HOUSEKEEPER_THREAD_NAME);
            setPriority(Constants.CONCURRENT_OUTPUT_PRIORITY);
            // Not a daemon, so the JVM waits for this thread to end.
            setDaemon(false);
            this.cache =cache;
            this.writeBufferSize=writeBufferSize;
            this.firstSortingID = firstSortingID;
            // A staging buffer is allocated only in cached write mode, direct or on the heap as
            // configured.
            if(CACHED_WRITE_MODE){
                if(CACHED_MODE_USE_NATIVE_BUFFER){
                    channelwritecache = ByteBuffer.allocateDirect(writeBufferSize);
                }else{
                    channelwritecache=ByteBuffer.allocate(writeBufferSize);
                }
            }
            outChannel = newout;

        }
        
        
        @Override
        public void run() {
            final ReentrantLock pauseLock = this.pauseLock;
            
            // Each pass drains buckets until a flush reports -1, writes leftovers, then parks
            // until continued or stopped.
            while(open){
                drainLoop();
                cleanUp();
                //signal that we are paused
                pauseLock.lock();
                try {
                    // Setting paused and signalling under the lock releases doPause or doStop
                    // waiting in isPaused.await.
                    paused = true;
                    isPaused.signalAll();
			// The 3 second timed wait rechecks both flags even if a signal is missed.
			while (open && paused) {
				// a) in pause mode
				// b) waiting for continue command
				continueFromPause.await(3000, TimeUnit.MILLISECONDS);
			}
                }catch (InterruptedException e) {
                   e.printStackTrace();
                }finally{
                    pauseLock.unlock();
                }
            }
            cache=null;
            channelwritecache=null;
            if(Constants.SELF_MONITORING_ENABLED){
                doSelfMonitoring();
            }
        }
  
        /**
         * Finally writes all left buffers data to the channel
         */
        private void cleanUp(){
            // Writes whatever the staging buffer still holds before flushing the remaining full
            // buckets.
            if(CACHED_WRITE_MODE){
		try {
                      flipAndWriteBufferToChannel(channelwritecache,outChannel);
                } catch (IOException e) {
                        e.printStackTrace();
                }
            }
            ArrayList<LockingEncodingAppendableCacheImpl> drain = null;
            for(LockingEncodingAppendableCacheImpl currentBucket:cache){
                if(currentBucket.isFull()){
                    if(drain==null){
                        drain = new ArrayList<LockingEncodingAppendableCacheImpl>();
                    }
                    drain.add(currentBucket);
                }
            }
            if(drain != null){
                // Full buckets are sorted by their natural ordering before flushing, so they reach
                // the channel in that order rather than array order.
                Collections.sort(drain);
                for(LockingEncodingAppendableCacheImpl cur:drain){
                    try {
                        cur.flushToChannel(outChannel);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        private void drainLoop() {
            final WritableByteChannel out = outChannel;
            final LockingEncodingAppendableCacheImpl[] cache = this.cache;
            final int len = cache.length-1;
            // Starts at the bucket of the first sort id; len is the mask, as the bucket count is a
            // power of two.
            int currentBucket = (int)(firstSortingID & len);
            try{
                for(;;){
                    LockingEncodingAppendableCacheImpl curBucket = cache[currentBucket];
                    int bytes;
                    if(CACHED_WRITE_MODE){
                        bytes = curBucket.flushToChannelCached(channelwritecache,out);
                    }else{
                        bytes = curBucket.flushToChannel(out);
                    }
                    // A flush returning -1 ends this pass.
                    if(bytes == -1){
                        break;
                    }
                    writtenBytes += bytes;
                    // Advances round-robin, wrapping from the last bucket to bucket 0 through the
                    // mask.
                    currentBucket = ((currentBucket+1) & len);
                }
            } catch (IOException e) {
                cleanUp();
                e.printStackTrace();
                // Marks the thread closed and paused and signals, so a doPause or doStop waiting
                // on isPaused is released before the thread dies.
                pauseLock.lock();
                try {
                    open = false;
                    paused = true;
                    isPaused.signalAll();
                } finally {
                    pauseLock.unlock();
                }
                throw new RuntimeException("Unrecoverable I/O error in file writer "+this.getName(),e);
            }
        }

        /**
         * Flushes staged bytes if src does not fit, writes buffers at least as large as the
         * staging buffer directly, and stages smaller ones.
         */
        private void writeByteBufferCached(ByteBuffer src) throws IOException{
             if(src!=null){
                 final  int rem = src.remaining();            
                 if(rem > channelwritecache.remaining()){
                     flushWriteCache();
                 }
                 if(rem >= writeBufferSize){
                     do{
                         writtenBytes += outChannel.write(src);
                     }while(src.hasRemaining());
                 }else{
                     channelwritecache.put(src);
                 }
             }
        }
        
        private void flushWriteCache() throws IOException{
            final ByteBuffer writecache = channelwritecache;
            writecache.flip();
            final int lim = writecache.limit();
            final int pos = writecache.position();
            assert pos <= lim;
            // rem is the number of staged bytes, and that is what is added to writtenBytes.
            final int rem = (pos <= lim ? lim - pos : 0);
            if(rem > 0){
            	outChannel.write(writecache);
                writtenBytes += rem;
            }
            writecache.clear();
            
        }
        /**
         * Static form of the flush that returns the staged byte count without adding it to
         * writtenBytes.
         */
        private static int flipAndWriteBufferToChannel(ByteBuffer channelwritecache, WritableByteChannel outChannel) throws IOException{
            final ByteBuffer writecache = channelwritecache;
            writecache.flip();
            final int lim = writecache.limit();
            final int pos = writecache.position();
            assert pos <= lim;
            final int rem = (pos <= lim ? lim - pos : 0);
            if(rem > 0){
            	outChannel.write(writecache);
            }
            writecache.clear();
            return rem;
            
        }    
        
        public void doStop() {
            final ReentrantLock pauseLock = this.pauseLock;
            pauseLock.lock();
            try{
            	// Closing every bucket is what lets the drain loop end its pass.
            	initCleanup();
                while(!paused){
                    isPaused.await();
                }
            		
                open = false;
                // paused is cleared with open false, so run leaves its wait and then its outer
                // loop.
                paused = false;
                continueFromPause.signalAll();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }finally{
                pauseLock.unlock();
            }
        }

        /**
         * Returns once run has parked; paused stays true until doContinue or doStop.
         */
        public void doPause() {
            final ReentrantLock pauseLock = this.pauseLock;
            pauseLock.lock();
            try{
            	initCleanup();
                while(!paused){
                    isPaused.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }finally{
                pauseLock.unlock();
            }
        }

	private void initCleanup() {
		for(LockingEncodingAppendableCacheImpl bucket:cache){
			bucket.close();
		}
	}
        
        public void doContinue(long newFirstSortingId) throws IOException {
            final ReentrantLock pauseLock = this.pauseLock;
            // A housekeeper closed by doStop or an I/O error cannot be resumed.
            if(!open){
                throw new IOException("cannot continue. Housekeeper thread closed");
            }
            pauseLock.lock();

            try {
                // The next drain pass starts at the bucket of this id.
                this.firstSortingID=newFirstSortingId;
                paused = false;
                continueFromPause.signalAll();
            }  finally{
                pauseLock.unlock();
            }
        }
        
        private void doSelfMonitoring(){
            String key = this.getClass().getName();
            SelfMonitoring.instance().storeThreadInfo("ALL#"+key);
        }
        
        public long getWrittenBytes() {
            return writtenBytes;
        }

    }//<-- End of Housekeeper Thread

}
