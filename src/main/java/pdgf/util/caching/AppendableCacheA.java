package pdgf.util.caching;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import pdgf.core.dataGenerator.beans.FieldValueDTO;

/**
 * Provides an API that has similar functionality as Java's {@code Appendable}
 * class, while also allowing object types not derived from {@code Appendable}
 * 
 */
public abstract class AppendableCacheA {

  /**
   * Appends the given value; each overload returns a cache for chaining.
   */
  public abstract AppendableCacheA append(FieldValueDTO value);

  public abstract AppendableCacheA append(Object obj);

  public abstract AppendableCacheA append(String str);

  public abstract AppendableCacheA append(StringBuffer sb);

  public abstract AppendableCacheA append(CharSequence csq);

  public abstract AppendableCacheA append(CharSequence csq, int start, int end);

  public abstract AppendableCacheA append(char[] str);
  
  public abstract AppendableCacheA append(char str[], int offset, int len);

  public abstract AppendableCacheA append(boolean b);

  public abstract AppendableCacheA append(char c);

  public abstract AppendableCacheA append(int i);

  public abstract AppendableCacheA append(long l);

  public abstract AppendableCacheA append(float f);

  public abstract AppendableCacheA append(double d);

  /**
   * Current number of cached units not yet flushed.
   */
  public abstract int length();

  /**
   * Moves the cached content into a new buffer, for handing off to a sorting cache.
   */
  public abstract ByteBuffer flushToNewByteBuffer();
  
  /**
   * Writes the cached content to channel and returns the number of bytes written.
   */
  public abstract int flushToChannel(WritableByteChannel channel) throws IOException;

}
