/*
 * Reads a long from a given object and writes an int into it.
 */
package pdgf.util.generatorIO.testing;

public interface LongPropertyAccessor {
  public long get(Object bean);
  public void set(Object bean, int value);
}
