/*
 * Writes generated rows to an output file in key order, even when several worker threads finish
 * their entries out of order. Each worker fills its own buffer in the inherited per-thread array.
 * notifyEntryFinished turns that buffer into a ByteBuffer and hands it to a sorting cache keyed by
 * the entry's first element. setFirstRow opens the cache with the first expected key on the first
 * call and resets that key on later calls. close shuts the cache before the parent closes the
 * file.
 */
package pdgf.util.caching.fileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import pdgf.Controller;
import pdgf.util.caching.sort.ByteBufferSortingCacheIF;
import pdgf.util.caching.sort.SkipListByteBuferSortingCacheImpl_n;

class SortingOutputFileWriterIMPL extends OutputFileWriter {


  private ByteBufferSortingCacheIF sortingCache = null;

  
  public SortingOutputFileWriterIMPL(File outputFile, String dataFileName,
                                     boolean deleteOnFail, Charset charset, int lineBatchCount, int threadCount)
      throws IOException, FileNotFoundException {
    super(
        outputFile,
        dataFileName,
        deleteOnFail,
        initThreadLineBuffers(charset, threadCount, Controller.getInstance()
                                                              .getDataGenerator()),

        charset, lineBatchCount, threadCount);

    // Every method below goes through the cache, which writes to this writer's channel in key order.
    this.sortingCache = new SkipListByteBuferSortingCacheImpl_n(dataFileName, bufferSize, channel);

  }


  @Override
  public long getWrittenBytes() {
    // Bytes written through the cache are counted apart from the writer's own count, so both are
    // added.
    return sortingCache.getWrittenBytes() + writtenBytes;
  }

  @Override
  public void close(Object object) throws IOException {
    if(this.open){
      // Only an open writer has a cache to close, and the cache is closed before the parent's
      // close runs.
      sortingCache.close(false);
    }
    super.close(object);
  }

  @Override
  public OutputFileWriter setFirstRow(long firstRow) throws IOException {
    if(!sortingCache.isOpen()){
      sortingCache.open(firstRow);
    } else {
      sortingCache.reSetFirstKey(firstRow);
    }
    
    return this;
  }

  @Override
  public void flush() {
    this.sortingCache.flush();
  }

  @Override
  public void notifyEntryFinished(int threadIndex, long firstElement) throws IOException {
    // The same value is passed as key and last key, so each entry covers one key.
    sortingCache.put(this.perThreadOutputBuilderCache[threadIndex].flushToNewByteBuffer(),firstElement, firstElement);
  }

}
