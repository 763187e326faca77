/*
 * Accessor contract: get reads a long from a bean, set takes an int.
 */
package pdgf.util.io.generator.testing;

public interface LongPropertyAccessor {
    public long get(Object bean);

    public void set(Object bean, int value);
}
