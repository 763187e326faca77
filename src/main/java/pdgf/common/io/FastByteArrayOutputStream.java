package pdgf.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Byte array output stream whose content can be read back without a copy.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /** The bytes written so far, not copied. */
    public InputStream getInputStream() {
        // The stream shares buf and is bounded by count at this call. Bytes written later are not
        // seen, and a reset followed by writes overwrites what it reads.
        return new ByteArrayInputStream(buf, 0, count);
    }
}
