/*
 * Runs two GrowingCrossProduct implementations side by side and returns the first one's answer
 * only after the second agrees. In validate mode, GrowingCrossProduct.newInstance builds it with
 * the chosen implementation as gcp_a and a BigInt one as gcp_b. Each method queries both objects
 * and calls validateError on any mismatch. Any Exception from either object is wrapped in a
 * RuntimeException carrying both parameter dumps.
 */
package pdgf.util.math;

import java.util.concurrent.atomic.AtomicLong;

public class GrowingCrossProductValidateWraper extends GrowingCrossProduct{
  private GrowingCrossProduct gcp_a;
  private GrowingCrossProduct gcp_b;

  GrowingCrossProductValidateWraper(GrowingCrossProduct a, GrowingCrossProduct b) {
    // The inherited fields are all zero, so the inherited toString does not describe the wrapped
    // objects; every value comes from gcp_a and gcp_b.
    super(0,0,0,0,0);
    gcp_a = a;
    gcp_b = b;
    System.out.println("GrowingCrossProductValidateWraper " + a.getClass().getName() + " <-->" + b.getClass().getName() + " active!");
  }

  @Override
  public Pair getPair(long id) {
    Pair a = null;
    try {
      // Cross-checks the generation of id first, so a generation mismatch is reported before the
      // pairs are compared; this also increments validGetGeneration.
      getGeneration(id);
      a = gcp_a.getPair(id);
      Pair b = gcp_b.getPair(id);
      // Pair.equals compares the left and right values, not identity.
      if (!a.equals(b)) {
        validateError("getPair", a, b);
      }
      return a;
    } catch (Exception e) {
      // validateError throws an Error, which is not an Exception, so mismatches pass this catch
      // unwrapped and only exceptions raised by the implementations are wrapped.
      throw new RuntimeException("Validation wrapper\n" +
              "Long:\n" +
              "================\n" +
              gcp_a + "\n" +
              "Big:\n" +
              "================\n" +
              gcp_b, e);
    }
  }

  private void validateError(String name, Object a, Object b){
    throw new Error("Validation miss match in: " + name + " \n" +
            gcp_a.getClass().getName() + " value: " + a + "\n" +
            gcp_b.getClass().getName() + " value: " + b + "\n" + "\n" +
            "Parameters:\n" +
            "Long:\n" +
            "================" +
            gcp_a + "\n" +
            "Big:\n" +
            "================" +
            gcp_b
    );
  }

  /**
   * Counts getGeneration calls whose two results matched; the count is put into mismatch and
   * exception messages to show how many checks passed before the failure. AtomicLong keeps the
   * count exact under concurrent calls.
   */
  AtomicLong validGetGeneration = new AtomicLong();

  @Override
  public long getGeneration(long id) {
    long a;
    try {
      a = gcp_a.getGeneration(id);
      long b = gcp_b.getGeneration(id);
      if (a != b) {
        validateError("getGeneration (valid since now:"+validGetGeneration.get()+")", a, b);
      }
    } catch (Exception e) {
      throw new RuntimeException("(valid since now:"+validGetGeneration.get()+")Validation wrapper\n" +
              "Long:\n" +
              "================" +
              gcp_a + "\n" +
              "Big:\n" +
              "================" +
              gcp_b, e);
    }
    // Reached only when both results matched and neither call threw.
    validGetGeneration.incrementAndGet();
    return a;
  }

  @Override
  public long getLeftSize(long generation) {
    try {
      long a = gcp_a.getLeftSize(generation);
      long b = gcp_b.getLeftSize(generation);
      if(a != b) {
        validateError("getLeftSize", a, b);
      }
      return a;
    } catch (Exception e) {
      throw new RuntimeException("Validation wrapper\n" +
              "Long:\n" +
              "================\n" +
              gcp_a + "\n" +
              "Big:\n" +
              "================\n" +
              gcp_b, e);
    }
  }

  @Override
  public long getRightSize(long generation) {
    try {
      long a = gcp_a.getRightSize(generation);
      long b = gcp_b.getRightSize(generation);
      if(a != b) {
        validateError("getRightSize", a, b);
      }
      return a;
    } catch (Exception e) {
      throw new RuntimeException("Validation wrapper\n" +
              "Long:\n" +
              "================\n" +
              gcp_a + "\n" +
              "Big:\n" +
              "================\n" +
              gcp_b, e);
    }
  }

  @Override
  public long getTotalSize(long generation) {
    try {
      long a = gcp_a.getTotalSize(generation);
      long b = gcp_b.getTotalSize(generation);
      if(a != b) {
        validateError("getTotalSize", a, b);
      }
      return a;
    } catch (Exception e) {
      throw new RuntimeException("Validation wrapper\n" +
              "Long:\n" +
              "================\n" +
              gcp_a + "\n" +
              "Big:\n" +
              "================\n" +
              gcp_b, e);
    }
  }
}
