package pdgf.util.messageing;

import java.io.IOException;
import java.io.Writer;

/**
 * A {@link Writer} that writes into a {@link StringBuilder}.
 */
public class StringBuilderWriter extends Writer {


    /** The StringBuilderWriter's buffer */
    private StringBuilder buf;

    /**
     * Construct a new {@link StringBuilder} instance with the specified capacity.
     *
     * @param capacity The initial capacity of the underlying {@link StringBuilder}
     */
    public StringBuilderWriter(final int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative buffer size");
        }
        buf = new StringBuilder(capacity);
        // Writer's synchronized methods lock on this, so they share the builder's monitor.
        lock = buf;
    }

    /**
     * Construct a new {@link StringBuilder} instance with a default capacity.
     */
    public StringBuilderWriter() {
        buf = new StringBuilder();
        lock = buf;
    }

    /**
     * Write a single character.
     */
    @Override
    public void write(final int value) {
        // The cast keeps only the low 16 bits, e.g. 0x10041 becomes 'A'.
        buf.append((char) value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        // The last check catches int overflow, e.g. offset 1 and length Integer.MAX_VALUE.
        if (offset < 0 || offset > value.length || length < 0 ||
                offset + length > value.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return;
        }
        buf.append(value, offset, length);
    }

    /**
     * Write a String.
     */
    @Override
    public void write(final String value) {
        // A null value appends the text "null".
        buf.append(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final String value, final int offset, final int length) {
        // Throws StringIndexOutOfBoundsException for an invalid range and NullPointerException for
        // a null value.
        buf.append(value.substring(offset, offset + length));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilderWriter append(
            final CharSequence value) {
        if (value == null) {
            write("null");
        } else {
            write(value.toString());
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilderWriter append(
            final CharSequence value, final int start, final int end) {
        // A null value is treated as the text "null" before slicing, so start and end index into
        // it.
        final CharSequence cs = value == null ? "null" : value;
        write(cs.subSequence(start, end).toString());
        return this;
    }

    /**
     * Append a single character to this Writer.
     */
    @Override
    public StringBuilderWriter append(final char value) {
        // Goes through write(int), so the char is stored unchanged.
        write(value);
        return this;
    }

    /**
     * Return the underlying builder's contents
     *
     * @return The contents of the {@link StringBuilder}
     */
    @Override
    public String toString() {
        return buf.toString();
    }

    /**
     * Return the underlying builder's contents and clears writer
     *
     * @return The contents of the {@link StringBuilder}
     */
    public String flushToString() {
      // Returns the contents and empties the builder; its capacity is kept.
      String str = buf.toString();
      buf.setLength(0);
      return str;
    }
    
    /**
     * Returns the underlying StringBuilder.
     *
     * @return The underlying {@link StringBuilder}
     */
    public StringBuilder getBuffer() {
        // The live builder; changes through it show up in this writer.
        return buf;
    }

    /**
     * Flush the stream.
     */
    @Override
    public void flush() {
    }

    /**
     * Closing a {@link StringBuilder} has no effect. The methods in this
     * class can be called after the stream has been closed without
     * generating an {@link IOException}.
     */
    @Override
    public void close() throws IOException {
    }
    
    public void clear(){
      buf.setLength(0);
    }
}
