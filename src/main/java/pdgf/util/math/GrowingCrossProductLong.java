package pdgf.util.math;

import pdgf.util.Constants;

/**
 * A class to calculate id's in an outer product of two sets.
 * (idAB, idSA, idSB) <=> A_i X B_j
 * where
 * A_0 = setA1
 * A_i = A_i-1 + growth_left
 * B_0 = setB_1
 * B_i = B_i-1 + growth_right
 */
public class GrowingCrossProductLong extends GrowingCrossProduct{

  private final long partA;
  private final long partB;
  private final long partC;
  private final long partD;
  private final double partAD;
  /**
   * Number of ids in generation 0. These ids fill the start_left × start_right block row by row.
   */
  private long histSize;

  GrowingCrossProductLong(long start_left, long start_right, long growth_left, long growth_right, long generations) {
    super(start_left, start_right, growth_left, growth_right, generations);
    if(checkOverflow(start_left,start_right,growth_left, growth_right, generations)){
      throw new ArithmeticException("long mult overflow. Re");
    }
    histSize = start_left * start_right;
    final long a, b, A, B;
    a = start_left;//setA1
    b = start_right;//setB1
    A = growth_left;
    B = growth_right;
    //*(idAB-(A1B1)) + (a*A_i+b*B_i)^2
    //**idAB - (A_i B_i*id - (a^2 B_i^2 - 2abA_iB_i + A_i^2b^2)) + -(a*A_i+b*B_i)^2
    //idAB >= 1  ? getGeneration(idAB - 1) + 1 : 0
    //**i^2*(4A_i*B_i)+i*(-A_i*b-a*B_i)+(0 - 2abA_iB_i + A_i^2b^2 + a^2 B_i^2)


    partA = -A * b - a * B;
    // Solving (a+A*g)(b+B*g) = id gives A*B*g^2 + (a*B+A*b)*g + a*b - id = 0. Its discriminant
    // simplifies to (a*B-A*b)^2 + 4*A*B*id, so these precomputed coefficients leave one sqrt per
    // call.
    partB = a * a * B * B - 2 * a * A * b * B + A * A * b * b;
    partC = 4 * A * B;
    partD = 2 * A * B;
    partAD = ((double) partA) / ((double) partD);
  }

  /**
   * calculate the requested Pair for a given ID.
   * @param id a number between 0 and getTotalSize(generations)
   * @return a Pair object containing the left and right side of the pair
   */
  @Override
  public Pair getPair(long id) {
    long left;
    long right;

    // Example: with start_right=3, id 4 is (1,1).
    if(id < histSize){
      left = id / start_right;
      right = id % start_right;
    } else {

      /**
       * Matrix does not contain the id yet.
       */
      long x;
      // generation is at least 1 here, because id >= histSize puts the root at or above 0.
      long generation    = getGeneration(id);
      long sizePreviousGen = getTotalSize(generation-1);
      long leftPreviousGenSize = getLeftSize(generation-1);
      long rightPreviousGenSize = getRightSize(generation-1);
      long rightCurrentGenSize = rightPreviousGenSize + growth_right;
      x = id - sizePreviousGen;
      // A generation first adds growth_right new columns beside the previous L rows
      // (L*growth_right ids). It then adds growth_left full rows of the widened width.
      long leftPartOffset = leftPreviousGenSize * growth_right;

      if(Constants.VALIDATE_MODE){
        if(id < 0 || sizePreviousGen < 0 || leftPreviousGenSize < 0 || rightPreviousGenSize < 0 || rightCurrentGenSize < 0 || x < 0 || leftPartOffset < 0){
          throw new ArithmeticException("Over-/underflow.\n" +
                  "id: " + id + "\n" +
                  "sizePreviousGen: " + sizePreviousGen + "\n" +
                  "leftPreviousGenSize: " + leftPreviousGenSize + "\n" +
                  "rightPreviousGenSize: " + rightPreviousGenSize + "\n" +
                  "rightCurrentGenSize: " + rightCurrentGenSize + "\n" +
                  "x: " + x + "\n" +
                  "leftPartOffset: " + leftPartOffset + "\n" + this.toString());
        }
      }

      if (x < leftPartOffset) {
        left  = (x % leftPreviousGenSize);
        right = (x / leftPreviousGenSize) + rightPreviousGenSize;
      } else {
        x-=leftPartOffset;
        left  = (x / rightCurrentGenSize) + leftPreviousGenSize;
        // id % width equals x % width, because the ids before this part number L*R +
        // L*growth_right = L*width. Example with (2,3,2,2): id 10 is in generation 1, the offset
        // is 4, x becomes 0, and the pair is (2,0).
        right  = (id % rightCurrentGenSize);
      }
    }
    return new Pair(left, right);
  }

  /**
   * Get the generation the id was reserved for.
   */
  @Override
  public long getGeneration(long id) {
    if(id < histSize){
      return 0;
    } else {
      // This is the floor of the real root of T(g)=id, plus one. With (2,3,2,2), id 19 gives about
      // 1.94, so generation 1. Id 20 (=T(1)) gives exactly 2, the first id of generation 2.
      if (partD == 0) {
        // With one growth value zero, T(g) is linear: histSize + (a*B+A*b)*g.
        return (id - histSize) / -partA + 1;
      }
      final double G = partAD + (Math.sqrt(partB + partC * id) / partD) + 1;
      return (long) Math.floor(G);
    }
  }

  @Override
  public long getLeftSize(long generation){
    return start_left + growth_left * (generation);
  }
  @Override
  public long getRightSize(long generation){
    return start_right + growth_right * (generation);
  }
  @Override
  public long getTotalSize(long generation){
    return (start_left+growth_left * generation)*(start_right+growth_right*generation);
  }

  private static long getTotalSize_(long start_left, long start_right, long growth_left, long growth_right, long generation){
    return ((start_left + growth_left * (generation))*(start_right + growth_right * (generation)));
  }

  static boolean checkOverflow(long start_left, long start_right, long growth_left, long growth_right, long generations) {
    long left  = start_left  + growth_left  * generations;
    long right = start_right + growth_right * generations;

    if(checkMultOverflow(left,right)){
      return true;
    }
    long maxID  = getTotalSize_(start_left, start_right, growth_left, growth_right, generations);

    long part1 = start_left  + growth_left  * generations;
    long part2 = start_right + growth_right * generations;

    if(checkMultOverflow(part1,part2)){
      return true;
    }

    // getGeneration forms partC*id in long arithmetic, so 4*growth_left*growth_right times the
    // largest id must fit as well.
    if(checkMultOverflow(4 * growth_left * growth_right, maxID)){
      return true;
    }
    return false;
  }

  // a zero divisor is reported as overflow
  private static boolean checkMultOverflow(long a, long b){
    // The >= also counts products sitting right at the edge of the long range as overflow.
    return b == 0 || a >= Long.MAX_VALUE / b;
  }

  public String toString(){
    return super.toString() +
            "\npartA: " + partA +
            "\npartB: " + partB +
            "\npartC: " + partC +
            "\npartD: " + partD +
            "\npartAD:" + partAD;
  }
}
