/*
 * Maps zero to zero and any other input to one, for both directions and for long and BigInteger
 * arguments. It passes null parameters to the superclass and keeps only max.
 */
package pdgf.util.math;

import java.math.BigInteger;

public class DummyBijectivePermutation extends BijectivePermutation{

  public DummyBijectivePermutation(long max) {
    super(null, max);
  }

  @Override
  public long getPermutation(BigInteger x) {
    // intValue keeps only the low 32 bits, so a BigInteger of 2^32 yields 0 here and maps to 0.
    if(x.intValue() == 0){
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public long getPermutation(long x) {
    if(x == 0){
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public long getInversePermutation(BigInteger y) {
    if(y.intValue() == 0){
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public long getInversePermutation(long y) {
    if(y == 0){
      return 0;
    } else {
      return 1;
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode both rest only on getMax(), with the hash truncating max to an int.
    if(obj instanceof DummyBijectivePermutation){
      return ((DummyBijectivePermutation) obj).getMax() == this.getMax();
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return (int)this.getMax();
  }
}
