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
import pdgf.common.Timer;
import pdgf.common.jmx.SelfMonitoring;

/**
 * 
 * Implementation of @link{ByteBufferSortingCacheIF} using a priority Lock based search tree for
 * sorting.<br>
 * This implementation additionally supports writing using arrays of @link{ByteBuffer}s.
 * 
 */
public class PriorLockSkipListByteBuferSortingCacheImpl
    implements
      ByteBufferSortingCacheIF {

  private static final Logger log = Logger.getLogger(
      PriorLockSkipListByteBuferSortingCacheImpl.class);

  /* init */

  private transient volatile boolean open = false;

  private static final boolean CACHED_MODE_USE_NATIVE_BUFFER = false;

  private static final boolean CACHED_WRITE_MODE = true;

  /** holds the buffered buffers */
  private final ByteBuffer channelwritecache;

  /**
   * How many cache entries a single worker will fill. For 8 worker with a scheduler blocksize of 100 entries,
   * this will result in a cache size of 8*100*40 = 32000 entries.
   */
  private static final long CACHE_SIZE_PER_WORKER = 40;

  /** calculated to a fixed value */
  private int cacheSize = 0;

  /* core (thread-safe maybe) */
  private final ConcurrentSkipListMap<Long, CacheEntry> cache = new ConcurrentSkipListMap<Long, CacheEntry>();

  private final ConcurrentSkipListMap<Long, Thread> waiters = new ConcurrentSkipListMap<Long, Thread>();

  private final java.util.concurrent.locks.ReentrantLock lock = new ReentrantLock(
      false);

  private final Condition nextItemAvailable = lock.newCondition();

  private final AtomicLong nextKey = new AtomicLong(0L);

  /** first write error seen by the housekeeper or the forced flush, reported to callers */
  private volatile IOException writeFailure = null;

  /** Inner class, not thread-safe */
  private HouseKeeper housekeeper;
  
  /* access to the fileChanel is done brutally directly (not using a sync-lock) */
  
  private FileOutputStream outStream;

  private FileChannel outChannel = null;

  /**
   * influences the size of the channelwrite cache
   */
  private int writeBufferSize;

  /* statistics */

  private long lastWrittenBytes = 0;

  /* threads */

  /**
   * The housekeeper is the inner class threas that runs the internal flush loop
   */
  private Thread housekeeperThread;

  private Table currentTable;

  private static final String HOUSEKEEPER_THREAD_NAME = PriorLockSkipListByteBuferSortingCacheImpl.class
      .getSimpleName() + "#Housekeeper#";

  /**
   * 
   * @param outStream
   * @param writeBufferSize
   */
  public PriorLockSkipListByteBuferSortingCacheImpl(
                                              final FileOutputStream outStream,
                                              final int writeBufferSize) {
    this.writeBufferSize = writeBufferSize;
    this.channelwritecache = ByteBuffer.allocate(writeBufferSize);
    this.outStream = outStream;

    if (!Constants.BENCHMARK_OUTPUT_SORTINGCACHE_IO_DISABLED && !Constants.BENCHMARK_OUTPUT_IO_DISABLED) {
      outChannel = this.outStream.getChannel();
    } else {
      this.outChannel = new FakeWriteFileChannel();

    }

  }

  /**
   * Put a whole array of bytebuffers into the cache. All buffers point to the same position in the current
   * data store<br>
   * see: {@link ByteBuffer#array()}
   * 
   * 
   * @param buf
   * @param key
   * @param lastKey
   * @throws IOException
   */
  @Override
  public void put(final ByteBuffer[] buf, final long key,
      final long lastKey) throws IOException {
    // Array entries are written as a unit; the whole array is one cache entry keyed by key, and
    // the next expected key becomes lastKey + 1.
    this.putObj(key, new CacheEntry(true, lastKey, buf));
  }

  /**
   * Puts a new entry into the cache. After the entry is written, the next expected key is lastKey + 1.
   * 
   * @param buf
   * @param key
   * @param lastKey
   * @throws IOException
   */
  @Override
  public void put(final ByteBuffer buf, final long key, final long lastKey)
      throws IOException {
    this.putObj(key, new CacheEntry(false, lastKey, buf));
  }

  /**
   * Insert first, then wake the housekeeper, then block: a producer whose own key is the next
   * expected one must have made it visible before it may park, or nothing would ever advance
   * nextKey.
   */
  private void putObj(final long key, final CacheEntry entry)
      throws IOException {
    log.debug("DEBUG_TRACE_KEYS " + this.getClass().getName()
        + " putObj(key): " + key + " expectedNextKey?:" + nextKey.get());

    this.cache.put(key, entry);
    // Uses tryLock so producers never block on the lock; if it is busy, the housekeeper still
    // re-checks within its 100 microsecond timed wait.
    trySignalNextItemAvailable();

    this.awaitCacheNotFull(key);
    final IOException failure = this.writeFailure;
    if (failure != null) {
      throw new IOException(failure);
    }
  }

  /**
   * Parks the calling thread as long as its key is more than cacheSize ahead of the next expected key.
   */
  private void awaitCacheNotFull(final long key) {
    ConcurrentSkipListMap<Long, Thread> waiters = this.waiters;
    AtomicLong refnext = this.nextKey;
    while (true) {
      Long index = key;
      long nextKey = refnext.get();
      // Example: with nextKey 1000 and cacheSize 32000, key 33001 parks and key 33000 proceeds.
      // The loop re-checks after every wake-up because unpark may be spurious or meant for an
      // earlier key.
      if ((index - nextKey) > this.cacheSize) {
        // One waiter per key; a later put with the same key replaces the thread, so the earlier
        // one only wakes when park returns on its own.
        waiters.put(index, Thread.currentThread());
        if (this.writeFailure != null) {
          return;
        }
        LockSupport.park(this);
      } else {
        return;
      }
    }
  }

  /**
   * Blocks until the housekeeper has drained the cache, giving up after the timer's 10000 budget
   * and then writing the remainder unordered via flushByForce.
   */
  private void awaitCacheEmpty() {
    ConcurrentSkipListMap<Long, Thread> waiters = this.waiters;
    ConcurrentSkipListMap<Long, CacheEntry> cache = this.cache;
    
    final Timer timer = new Timer(10000, "AwaitCacheEmtpyTimer");
    timer.start();
    
    while (!cache.isEmpty() && timer.isRunning()) {
      // Long.MAX_VALUE - 1 sorts after every real key, so this thread is unparked only after all
      // earlier waiters.
      waiters.put(Long.MAX_VALUE - 1, Thread.currentThread());
      LockSupport.park(this);
    }

    // timed out: write out whatever is still cached
    if (!timer.isRunning()) {
      System.out.println("Cache is empty: " + cache.isEmpty());
      System.out.println("next: " + nextKey.get());
      try {
        flushByForce();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  

  @Override
  public void open(final long firstkey) {

    if (!open) {
      final Scheduler activeScheduler = Controller.getInstance()
                                                  .getDataGenerator()
                                                  .getMetaScheduler()
                                                  .getActiveScheduler();

      final long wU = activeScheduler.getWorkunitSize();
      final int workerNum = activeScheduler.getWorkerCount();

      // Example from the field comment: 8 workers * 40 * 100 = 32000 entries; the product is long,
      // so overflow shows up as a value outside int range rather than a wrap.
      long candidateCacheSize = workerNum * PriorLockSkipListByteBuferSortingCacheImpl.CACHE_SIZE_PER_WORKER
          * wU;

      if (!checkCacheSize(candidateCacheSize)) {
        // factor 8 workers * 100 entries
        candidateCacheSize = workerNum * wU;
        if (!checkCacheSize(candidateCacheSize)) {
          // no more decrements possible here. 
          throw new IllegalArgumentException(
              "Cannot create cache. To many elments are expected to be cached: "
                  + candidateCacheSize + " max: " + Integer.MAX_VALUE
                  + " Formula is:   workers * CACHE_SIZE_PER_WORKER * Scheduler.workunitsize = "
                  + workerNum + " + " + PriorLockSkipListByteBuferSortingCacheImpl.CACHE_SIZE_PER_WORKER
                  + " + " + wU);
        }
      }
      // Cast is safe only because checkCacheSize ensured 0 < c < Integer.MAX_VALUE.
      this.cacheSize = (int) candidateCacheSize;
      this.nextKey.set(firstkey);
      startHouseKeeper();
    }

  }

  /**
   * Stops and drains the current housekeeper, then restarts it at firstkey; entries still below
   * the new key would never match nextKey.
   */
  @Override
  public void reSetFirstKey(final long firstkey) throws IOException {
    if (this.open) {
      this.close(false);
    }

    this.nextKey.set(firstkey);
    startHouseKeeper();
  }

  /**
   * closes the cache. It can be started/stopped again by setting first keys via {@link #reSetFirstKey(long)}.
   * 
   */
  @Override
  public void close(boolean close) throws IOException {

    // close(false) only stops the housekeeper and keeps the channel for a later reSetFirstKey;
    // close(true) also closes the channel.
    if (this.open) {
      open = false;
      stopHousekeeper();

      if (close) {
        try {
          if (this.outChannel != null && this.outChannel.isOpen()) {
            this.outChannel.close();
          }

        } catch (final IOException ioex) {
          PriorLockSkipListByteBuferSortingCacheImpl.log.fatal(ioex);
        } finally {
          this.outChannel = null;
        }
      }
      final IOException failure = this.writeFailure;
      if (failure != null) {
        this.writeFailure = null;
        throw new IOException(failure);
      }
    }
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void flush() {
    this.signalNextItemAvailable();
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public long getWrittenBytes() {
    if (this.housekeeper != null) {
      return lastWrittenBytes + this.housekeeper.getWrittenBytes();
    } else {
      return lastWrittenBytes;
    }
  }

  /**
   * Writes every remaining entry in key order directly to the channel, skipping gaps and bypassing
   * the housekeeper's write cache, then resets nextKey to 0.
   */
  private synchronized void flushByForce() throws IOException{
    //acquire lock in order to ensure that we are alone
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      
      int counter = 0;

      final StringBuilder sb = new StringBuilder();
      while (!cache.isEmpty()) {
        final Map.Entry<Long, CacheEntry> poll = cache.pollFirstEntry();
        final CacheEntry v = poll.getValue();
        sb.append(poll.getKey()).append(',');
        
          if (v.isArray) {
            outChannel.write((ByteBuffer[]) v.element);
          } else {
            outChannel.write((ByteBuffer) v.element);
          }
        
        ++counter;

      }
      cache.clear();
      // After this, nextKey must be set again (open or reSetFirstKey) before ordered writing
      // resumes.
      nextKey.set(0L);
    
      if (counter > 0) {
        log.warn("Ordering cache flushed " + counter
            + " elements by force. Flushed keys: " + sb.toString());
      }
    } finally{
      lock.unlock();
    }
    
  }
  
  
  /**
   * Starts a new housekeeper thread.
   */
  private void startHouseKeeper() {
    // open must be true before the thread starts, otherwise its loop sees open == false and exits
    // immediately.
    this.open = true;
    housekeeper = new HouseKeeper();
    housekeeperThread = new Thread(housekeeper, HOUSEKEEPER_THREAD_NAME);

    housekeeperThread.start();
  }

  /**
   * stops the current housekeeper
   */
  private void stopHousekeeper() {
    if (housekeeperThread != null) {
      // Wakes the housekeeper so it notices open == false without waiting out its timed wait.
      this.signalNextItemAvailable();
      try {
        housekeeperThread.join();
        //should be empty, but check nontheless
        this.flushByForce();
        
        // Accumulates the finished housekeeper's count, since the next one starts from zero.
        this.lastWrittenBytes += this.housekeeper.getWrittenBytes();

        
        this.housekeeper = null;
        housekeeperThread = null;

      } catch (final InterruptedException e) {
        PriorLockSkipListByteBuferSortingCacheImpl.log.fatal(e);
      } catch (IOException e) {
        PriorLockSkipListByteBuferSortingCacheImpl.log.fatal(e);
        this.writeFailure = e;
        this.lastWrittenBytes += this.housekeeper.getWrittenBytes();
        this.housekeeper = null;
        housekeeperThread = null;
      }
    }
  }

  /**
   * checks that the cache size is in range
   * 
   * @param c
   * @return
   */
  private boolean checkCacheSize(final long c) {
    // Rejects zero and negative values as well as sizes that do not fit an int.
    return c < Integer.MAX_VALUE && c > 0;
  }


  private void signalNextItemAvailable() {
    final ReentrantLock lock = this.lock;
    lock.lock();
    try {
      this.nextItemAvailable.signalAll();
    } finally {
      lock.unlock();
    }
  }


  private void trySignalNextItemAvailable() {
    final ReentrantLock lock = this.lock;
    // Hopefully, somebody will take it
    if (lock.tryLock()) {
      try {
        this.nextItemAvailable.signalAll();
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * The housekeeper thread. It uses the inner locking mechanism to wait for signals from arriving data and
   * sleeping threads.
   * 
   */
  public class HouseKeeper
      implements
        Runnable {

    /**
     * Shares the outer write cache; only one housekeeper may run at a time or they would corrupt
     * it.
     */
    final ByteBuffer channelwritecache = PriorLockSkipListByteBuferSortingCacheImpl.this.channelwritecache;

    /** convenience final variable, will not change over lifetime */
    final int channelwriteCacheSize = PriorLockSkipListByteBuferSortingCacheImpl.this.channelwritecache.capacity();

    final ConcurrentSkipListMap<Long, Thread> waiters = PriorLockSkipListByteBuferSortingCacheImpl.this.waiters;

    private long writtenBytes = 0L;

    /**
     * Captured when the housekeeper is created; a channel closed or replaced later is not seen by
     * this instance.
     */
    private final FileChannel fileChannel = PriorLockSkipListByteBuferSortingCacheImpl.this.outChannel;
    private final FileOutputStream fileStream = PriorLockSkipListByteBuferSortingCacheImpl.this.outStream;

    @Override
    public void run() {
      this.channelwritecache.clear();

      final ConcurrentSkipListMap<Long, PriorLockSkipListByteBuferSortingCacheImpl.CacheEntry> cache = PriorLockSkipListByteBuferSortingCacheImpl.this.cache;

      final ReentrantLock lock = PriorLockSkipListByteBuferSortingCacheImpl.this.lock;

      try {

        while (true) {
          // Writes only the entry whose key equals nextKey, so output stays in key order; later
          // keys stay cached until the gap is filled.
          if (!cache.isEmpty()
              && cache.firstKey() == PriorLockSkipListByteBuferSortingCacheImpl.this.nextKey.get()) {
            final Map.Entry<Long, PriorLockSkipListByteBuferSortingCacheImpl.CacheEntry> poll = cache.pollFirstEntry();
            final CacheEntry v = poll.getValue();

            writeEntry(v);

            // Advance by lastKey + 1, so a single entry may cover a range of keys.
            PriorLockSkipListByteBuferSortingCacheImpl.this.nextKey.set(v.lastKey + 1);

            // Wakes the lowest parked producer, which re-checks the cache bound itself.
            signalFirstWaiter();

            continue;

          }

          // not open -- terminate
          if (!PriorLockSkipListByteBuferSortingCacheImpl.this.open) {
            flushWriteCache();
            if (Constants.SELF_MONITORING_ENABLED) {
              doSelfMonitoring();
            }
            break;
          }
          signalFirstWaiter();
          lock.lock();
          try {
            // Timed wait of 100 microseconds caps the delay when a tryLock signal was missed.
            PriorLockSkipListByteBuferSortingCacheImpl.this.nextItemAvailable.awaitNanos(100000L);
          } finally {
            lock.unlock();
          }

        } // while(true)
      } catch (final IOException ioex) {
        PriorLockSkipListByteBuferSortingCacheImpl.log.fatal(ioex);
        PriorLockSkipListByteBuferSortingCacheImpl.this.writeFailure = ioex;
        for (final Thread t : this.waiters.values()) {
          LockSupport.unpark(t);
        }
      } catch (final InterruptedException e) {
        PriorLockSkipListByteBuferSortingCacheImpl.log.fatal(e);
      }
    }

    /**
     * @param v
     * @throws IOException
     */
    protected void writeEntry(final CacheEntry v) throws IOException {
      if (v.isArray) {
        final ByteBuffer[] bufarr = (ByteBuffer[]) v.element;

        for (final ByteBuffer b : bufarr) {
          writeByteBufferCached(b);
        }
      } else {
        // single buffer
        final ByteBuffer dataBuff = (ByteBuffer) v.element;
        writeByteBufferCached(dataBuff);
      }
    }

    private void writeByteBufferCached(final ByteBuffer dataBuff)
        throws IOException {
      if (dataBuff != null) {
        final int remaining = dataBuff.remaining();
        // byte bufferes arrive at an exact size. they will never be too bug even if the writebuffer is smaller
        if (remaining > this.channelwritecache.remaining()) {
          this.flushWriteCache();
        }
        // Buffers as large as the cache bypass it and go straight to the channel; the loop handles
        // partial writes.
        if (remaining < channelwriteCacheSize) {
          // written to cache
          this.channelwritecache.put(dataBuff);
        } else {
          // buffer too big for cache. not to be expected in most cases
          do {
            this.writtenBytes += fileChannel.write(dataBuff);
          } while (dataBuff.hasRemaining());
        }
      }
    }

    /**
     * @throws IOException
     */
    protected void flushWriteCache() throws IOException {
      this.channelwritecache.flip();
      final int limit = this.channelwritecache.limit();
      final int pos = this.channelwritecache.position();
      assert pos <= limit;
      // Counts the flipped content, e.g. 4096 cached bytes give position 0, limit 4096, size 4096.
      final int size = pos <= limit ? limit - pos : 0;
      if (size > 0) {
        this.fileChannel.write(this.channelwritecache);
        this.writtenBytes += size;
      }
      this.channelwritecache.clear();
    }

    public long getWrittenBytes() {
      return this.writtenBytes;
    }

    private void doSelfMonitoring() {
      final String name = this.getClass()
                              .getName();
      // for general threads, make their stats public
      SelfMonitoring.instance()
                    .storeThreadInfo("ALL#" + name);
    }


    private void signalFirstWaiter() {
      final Map.Entry<Long, Thread> waiterWithLowestKey = this.waiters.pollFirstEntry();
      if (waiterWithLowestKey != null) {
        LockSupport.unpark(waiterWithLowestKey.getValue());
      }
    }


  }


  public class FakeWriteFileChannel
      extends
        FileChannel {

    @Override
    public int read(ByteBuffer buffer) throws IOException {
      return 0;
    }

    @Override
    public long read(ByteBuffer[] buffers, int offset, int length) throws IOException {
      return 0;
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
      // Consuming the buffer matters: callers loop on hasRemaining and would spin forever
      // otherwise.
      int p = buffer.remaining();
      // increase the position to make it lok as if the buffer content would have been written
      buffer.position(buffer.limit());

      return p;
    }

    @Override
    public long write(ByteBuffer[] buffers, int offset, int length)
        throws IOException {
      long p = 0;
      // Ignores offset and length and consumes every buffer in the array.
      for (ByteBuffer a : buffers) {
        p += a.remaining();
        // increase the position to make it lok as if the buffer content would have been written
        a.position(a.limit());
      }
      return p;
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
    public long transferTo(long position, long count, WritableByteChannel target)
        throws IOException {
      return 0;
    }

    @Override
    public long transferFrom(ReadableByteChannel source, long position, long count)
        throws IOException {

      return 0;
    }

    @Override
    public int read(ByteBuffer buffer, long position) throws IOException {
      return 0;
    }

    @Override
    public int write(ByteBuffer buffer, long position) throws IOException {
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

    @Override
    protected void implCloseChannel() throws IOException {

    }

  }

  // Common structure for cache entries
  private class CacheEntry {
    boolean isArray;
    long lastKey;
    Object element;

    public CacheEntry(final boolean isArray, final long lastKey,
                      final Object element) {
      this.isArray = isArray;
      this.lastKey = lastKey;
      this.element = element;
    }

  }

}
