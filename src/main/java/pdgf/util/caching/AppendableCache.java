/*
 * Declares an abstract buffer that collects appended content, from generator field values and
 * objects to character data and primitives, and later hands that content out either as a new
 * ByteBuffer or by writing it to a byte channel.
 */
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
public abstract class AppendableCache {

  /**
   * Appends a generated field value; like every append overload, it returns an AppendableCache, so
   * calls can be chained.
   */
  public abstract AppendableCache append(FieldValueDTO value);

  public abstract AppendableCache append(Object obj);

  public abstract AppendableCache append(String str);

  public abstract AppendableCache append(StringBuffer sb);

  public abstract AppendableCache append(CharSequence csq);

  public abstract AppendableCache append(CharSequence csq, int start, int end);

  public abstract AppendableCache append(char[] str);
  
  public abstract AppendableCache append(char str[], int offset, int len);

  public abstract AppendableCache append(boolean b);

  public abstract AppendableCache append(char c);

  public abstract AppendableCache append(int i);

  public abstract AppendableCache append(long l);

  public abstract AppendableCache append(float f);

  public abstract AppendableCache append(double d);

  public abstract int length();

  /**
   * SortingOutputFileWriterIMPL calls this once for each finished entry of a worker thread and
   * passes the returned buffer to its sorting cache.
   */
  public abstract ByteBuffer flushToNewByteBuffer();
  
  public abstract int flushToChannel(WritableByteChannel channel) throws IOException;

}
