/*
 * Writeable that takes a long through setValue, which returns a WriteableLong.
 */
package pdgf.util.io.generator;

public interface WriteableLong extends Writeable {
    public WriteableLong setValue(long value);
}
