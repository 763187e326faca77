/*
 * Writeable that takes a double through setValue, which returns a WriteableDouble.
 */
package pdgf.util.io.generator;

public interface WriteableDouble extends Writeable {
    public WriteableDouble setValue(double value);
}
