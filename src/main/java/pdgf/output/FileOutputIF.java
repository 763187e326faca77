package pdgf.output;

/**
 * An output that writes files.
 */
public interface FileOutputIF {

    /** Bytes written to the files so far; may be read while the workers write. */
    long getWritenBytes();
}
