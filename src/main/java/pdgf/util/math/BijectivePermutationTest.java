/*
 * Times the forward and inverse mapping of three BijectivePermutation implementations built from
 * one shared parameter object. main only creates an instance, and the constructor builds the batch
 * and passes it to BenchmarkExecutor with the running time and iteration count held in the fields.
 */
package pdgf.util.math;

import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.random.PdgfDefaultRandom;

public class BijectivePermutationTest {
  private static final double WARMUPTIME_PERCENTAGE = 0.3;//discard the first 30% of results
  private long singleRunningTime = 3000; //ms
  private int bechmarkIterations = 3;

  public static void main(String[] args) {
    new BijectivePermutationTest();
  }

  private BijectivePermutationTest(){
    BenchmarkExecutor.start(configureBatch(),singleRunningTime,bechmarkIterations);
  }
  private Benchmarker[] configureBatch(){
    int max = 954634;
    PdgfDefaultRandom r = new PdgfDefaultRandom(1001261);
    // All three implementations below take this same parameter object, so they are timed on the
    // same permutation.
    BijectivePermutationParameter permParams = BijectivePermutation.getPermutationParameters(max, r);
    BijectivePermutation[] permsToTest = new BijectivePermutation[]{
            new BijectivePermutationModLong(permParams),
            new BijectivePermutationLong(permParams),
            new BijectivePermutationBigInt(permParams)
    };

    // Each implementation gets two benchmarks, forward then inverse, and curBench advances once
    // per benchmark so the array fills in pairs.
    Benchmarker[] benches = new Benchmarker[permsToTest.length * 2 ];
    int curBench=0;
    for(int i = 0; i < permsToTest.length; i++) {
      final BijectivePermutation curPerm = permsToTest[i];
      benches[curBench++] = new Benchmarker(curPerm.getClass().getSimpleName()+".getPermutation","",WARMUPTIME_PERCENTAGE) {
        private BijectivePermutation p = curPerm;
        private long max = curPerm.getMax();
        @Override
        public Object calc(long i) {
          // The modulo keeps a non-negative counter within [0, max); for example, if getMax()
          // returns 954634, i = 1000000 becomes 45366. The result is discarded.
          curPerm.getPermutation(i % max);
          return null;
        }
      };
      benches[curBench++] = new Benchmarker(curPerm.getClass().getSimpleName()+".getInversePermutation()","",WARMUPTIME_PERCENTAGE) {
        private BijectivePermutation p = curPerm;
        private long max = curPerm.getMax();
        @Override
        public Object calc(long i) {
          curPerm.getInversePermutation( i % max);
          return null;
        }
      };
    }

    return benches;
  }
}
