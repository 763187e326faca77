package pdgf.util.math;

/**
 * This class calculates id's in a cross product.
 */
public class GrowingCrossProduct_old extends GrowingCrossProduct{

  /**
   *
   * @param start_left initial left size
   * @param start_right initial right size
   * @param growth_left growth of left side per generation
   * @param growth_right growth of right side per generation
   * @param generations depth of the cross product
   */
  public GrowingCrossProduct_old(long start_left, long start_right, long growth_left, long growth_right, long generations) {
    super(start_left, start_right, growth_left, growth_right, generations);

    long left = start_left + growth_left * generations;
    long right = start_right + growth_right * generations;
    long result = left * right;
    // Dividing undoes the product, so if the multiplication wrapped, result/left no longer equals
    // right. left == 0 skips the test to avoid dividing by zero.
    if (left != 0 && result / left != right) {
        throw new ArithmeticException("long overflow");
    }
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

    // Same layout as GrowingCrossProductLong, but the generation-0 size is recomputed on every
    // call.
    if(id < start_left * start_right){
      left = id / start_right;
      right = id % start_right;
    } else {
      /**
       * Matrix does not contain the id yet.
       */
      long x;
      long generation    = getGeneration(id);
      long sizePreviousGen = getTotalSize(generation-1);
      long leftPreviousGenSize = getLeftSize(generation-1);
      long rightPreviousGenSize = getRightSize(generation-1);
      long rightCurrentGenSize = rightPreviousGenSize + growth_right;
      x = id - sizePreviousGen;
      long leftPartOffset = leftPreviousGenSize * growth_right;
      if (x < leftPartOffset){
        left  = (x % leftPreviousGenSize);
        right = (x / leftPreviousGenSize) + rightPreviousGenSize;
      } else {
        x-=leftPartOffset;
        left  = (x / rightCurrentGenSize) + leftPreviousGenSize;
        // id % width equals x % width, because the ids before this part are a multiple of the
        // current width.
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
    if(id < start_left * start_right){
      return 0;
    } else {
      final long a, b, A, B;
      a = start_left;//setA1
      b = start_right;//setB1
      A = growth_left;
      B = growth_right;
      //*(idAB-(A1B1)) + (a*A_i+b*B_i)^2
      //**idAB - (A_i B_i*id - (a^2 B_i^2 - 2abA_iB_i + A_i^2b^2)) + -(a*A_i+b*B_i)^2
      //idAB >= 1  ? getGeneration(idAB - 1) + 1 : 0
      //**i^2*(4A_i*B_i)+i*(-A_i*b-a*B_i)+(0 - 2abA_iB_i + A_i^2b^2 + a^2 B_i^2)

      final double G = ((-A * b - a * B) + Math.sqrt(a * a * B * B - 2 * a * A * b * B + A * A * b * b + 4 * A * B * id)) / (2 * A * B) + 1;
      // The coefficients, including 4*A*B*id, are recomputed in long arithmetic on every call. The
      // numerator becomes double before dividing by 2*A*B.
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
}
