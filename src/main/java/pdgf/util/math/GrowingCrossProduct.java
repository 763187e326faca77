package pdgf.util.math;

import java.util.ArrayList;
import java.util.HashMap;

import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.Constants;

/**
 * Generation g spans left ids [0, start_left + g*growth_left) and right ids [0, start_right +
 * g*growth_right). Ids up to getTotalSize(g-1) keep the pairs they had in the earlier generations,
 * and each generation appends its new pairs after them.
 */
public abstract class GrowingCrossProduct {
  //initial size left
  final long start_left;
  //initial size right
  final long start_right;
  //growth left per generation
  final long growth_left;
  //growth right per generation
  final long growth_right;
  //generational depth
  final long generations;

  GrowingCrossProduct(long start_left, long start_right, long growth_left, long growth_right, long generations) {
    this.start_left = start_left;
    this.start_right = start_right;
    this.growth_left = growth_left;
    this.growth_right = growth_right;
    this.generations = generations;
  }

  /**
   * Factory method
   * @param start_left Initial left size of sets. Must be > 0
   * @param start_right Initial right size of sets. Must be > 0
   * @param growth_left Growth per generations in the left set. Must be >= 0
   * @param growth_right Growth per generations in the right set. Must be >= 0
   * @param generations Depth of the generations/amount of generations
   * @return an implementation of GrowingCrossProduct to meet the requested demands
   */
  public static GrowingCrossProduct newInstance(long start_left, long start_right, long growth_left, long growth_right, long generations) {
    // The long implementation is preferred. BigInt is used only when the long checks report
    // overflow and BigInt's own check passes.
    GrowingCrossProduct result;
    //long mult overflow check
    if(GrowingCrossProductLong.checkOverflow(start_left, start_right, growth_left, growth_right, generations)){
      //also only big int really checks..
      if(GrowingCrossProductBigInt.checkOverflow(start_left, start_right, growth_left, growth_right, generations)){
        throw new ArithmeticException(GrowingCrossProduct.class.getName() + " number of ID's in cross Product exceeds Long.maxValue" +
                                              "\nLongMax:\t " +  Long.MAX_VALUE +
                                              "\nmaxID:\t " + GrowingCrossProductBigInt.getTotalSize_B(start_left, start_right, growth_left, growth_right, generations) +
                                              "\nNo alternative implementation available.\n" +
                                              "Parameters:\n" +
                                              "startLeft: " + start_left + "\n" +
                                              "startRight: " + start_right + "\n" +
                                              "growthLeft: " + growth_left + "\n" +
                                              "growthRight: " + growth_right + "\n" +
                                              "generations: " + generations
                                              );
      } else {
        result = new GrowingCrossProductBigInt(start_left, start_right, growth_left, growth_right, generations);
      }
    } else {
      result = new GrowingCrossProductLong(start_left, start_right, growth_left, growth_right, generations);
    }

    // In validate mode every query is answered by both the chosen implementation and a BigInt one,
    // and any mismatch raises an Error.
    if(Constants.VALIDATE_MODE){
      GrowingCrossProduct validate = new GrowingCrossProductBigInt(start_left, start_right, growth_left, growth_right, generations);
      result = new GrowingCrossProductValidateWraper(result, validate);
    }

    return result;
  }

  public static void main(String[] args) {

    //testing Parameters start_left: 200 start_right: 300 size_left:2000 size_right:2000  generations: 100
    newInstance(200,300,2000,2000,100);

    //Test1
    long generations = 2;
    // With these parameters the totals are 2*3=6, 4*5=20 and 6*7=42 for generations 0, 1 and 2.
    GrowingCrossProduct gcp = newInstance(2, 3, 2, 2, generations);
    System.out.println("Test1: Sizes in generations");
    for (int i = 0; i < generations; i++) {
      System.out.println(i + ":" + gcp.getTotalSize(i));
    }
    //Test2
    System.out.println("Test2: Generation for ID's");
    for (long i = 0; i < gcp.getTotalSize(generations); i++) {
      System.out.println(i + ":" + gcp.getGeneration(i));
    }
    //Test3
    System.out.println("Test3: Pairs for for ID's");
    for (long i = 0; i < gcp.getTotalSize(generations); i++) {
      System.out.println(i + ":" + gcp.getPair(i));
    }
    //Test4
    generations = 13;
    gcp = newInstance(3, 4, 5, 10, generations);
    // Test4 checks that getPair is a bijection. Ids below the final total must give distinct
    // pairs, and every pair of the final left × right grid must be hit.
    HashMap<Pair,Pair> pairStore = new HashMap<Pair, Pair>();
    Pair tmp = null;
    long size = gcp.getTotalSize(generations);
    System.out.println("Test4: correctness. Checking " + size + " pairs.");
    long errCounter = 0;
    for (long i = 0; i < size; i++) {
      tmp = gcp.getPair(i);
      // put returns the pair already stored under an equal key, so a non-null result means two ids
      // produced the same pair.
      tmp = pairStore.put(tmp, tmp);
      if(tmp != null){
        System.out.println("dupplicate pair! id="+i + " " + tmp);
        errCounter++;
      }
    }
    if(errCounter > 0){
      System.out.println("detected "+ errCounter + " dupplicates");
    }
    errCounter = 0;
    long leftGenSize = gcp.getLeftSize(generations);
    long rightGenSize = gcp.getRightSize(generations);
    for(long i = 0; i < leftGenSize; i++){
      for(long j = 0; j < rightGenSize; j++){
        // Pair is an inner class and needs an enclosing instance. Equality compares only left and
        // right, so this lookup finds the pairs built by getPair.
        tmp = pairStore.get(gcp.new Pair(i,j));
        if(tmp == null){
          System.out.println("missing pair ("+i+":"+j+")");
          errCounter++;
        }
      }
    }

    if(errCounter > 0){
      System.out.println("detected "+ errCounter + " missing pairs");
    } else {
      System.out.println("All ok");
    }

    //testing Parameters start_left: 200 start_right: 300 size_left:2000 size_right:2000  generations: 100
    long start_left = 200;
    long start_right = 300;
    long growth_left = 2000;
    long growth_right = 2000;
    long gen = 100;
    GrowingCrossProduct[] gcps = new GrowingCrossProduct[3];
    gcps[0] = (new GrowingCrossProductInt128(start_left, start_right, growth_left, growth_right, gen));
    gcps[1] = (new GrowingCrossProductBigInt(start_left, start_right, growth_left, growth_right, gen));
    gcps[2] = (new GrowingCrossProductLong(start_left, start_right, growth_left, growth_right, gen));
    ArrayList<Benchmarker<Long>> batch = Benchmarker.createBatch(Long.class);

    for(int i = 0; i < gcps.length; i++){
      final GrowingCrossProduct p = gcps[i];
      batch.add(new Benchmarker<Long>(p.getClass().getSimpleName() + ".getGeneration()", "") {
        final GrowingCrossProduct gp = p;
        // 100 matches gen, so i % maxID keeps every id inside the final generation's range.
        final long maxID = gp.getTotalSize(100);

        @Override
        public Long calc(long i) {
          return gp.getGeneration(i % maxID);
        }
      });

      batch.add(new Benchmarker<Long>(p.getClass().getSimpleName() + ".getPair()", "") {
        final GrowingCrossProduct gp = p;
        final long maxID = gp.getTotalSize(100);

        @Override
        public Long calc(long i) {
          return gp.getPair(i % maxID).left;
        }
      });
    }
    BenchmarkExecutor.setSink(new Benchmarker.LongSink(), batch);
    BenchmarkExecutor.start(batch, 3000, 4);
  }

  /**
   *
   * @param id a number between 0 and getTotalSize(generations)
   * @return the IDs of the left and right side in cross product
   */
  public abstract Pair getPair(long id);

  /**
   * Get the generation in which this id object was reserved.
   * @param id identifier identifier of an entity
   * @return id identifier of the generation
   */
  public abstract long getGeneration(long id);

  /**
   * Get the size of the set on the left side in a given generation.
   */
  public abstract long getLeftSize(long generation);
  /**
   * Get the size of the set on the right side in a given generation.
   */
  public abstract long getRightSize(long generation);
  /**
   * Get the size of the cross product in a given generation.
   */
  public abstract long getTotalSize(long generation);

  public class Pair{
    public long left;
    public long right;

    public Pair(long left, long right) {
      this.left = left;
      this.right = right;
    }

    public String toString(){
      return "Pair("+left+","+right+")";
    }

    /**
     * Equal pairs have equal fields, so this hash agrees with equals. Every pair with left ==
     * right hashes to 0.
     */
    public int hashCode() {
      return (int) (left ^ right);
    }

    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      else if(obj instanceof GrowingCrossProduct.Pair) {
        Pair p = (Pair) obj;
        return p.left == left && p.right == right;
      }
      return false;
    }
  }

  public String toString(){
    return "\nParameters:\n" +
            "startLeft: " + start_left + "\n" +
            "startRight: " + start_right + "\n" +
            "growthLeft: " + growth_left + "\n" +
            "growthRight: " + growth_right + "\n" +
            "generations: " + generations;
  }
}
