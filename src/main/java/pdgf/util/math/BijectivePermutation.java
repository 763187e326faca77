package pdgf.util.math;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import pdgf.common.NumberUtils;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.BenchmarkResult;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * Static factory class for creating bijective permutations.
 * It is a invertible linear function like: y=(b*x+c) mod p.
 * Which must be a bijective mapping from x=0,..,m-1 to 0,..,m-1. <br>
 * This mapping creates a sequence of numbers which are reproducible but appearing to be random.
 * The inverse function is <code>x=(b_inv(y-c)) mod p</code>. <br>
 *
 */

public abstract class BijectivePermutation {
    /**
     * Both flags are compile-time constants, so code guarded by them is dropped while they stay
     * false.
     */
    protected static final boolean DO_CHECKS = false; //do check if potential long overflow during calculation

    protected static final boolean TRACE_INVOCATIONS = false; //to measure the number of method invocations

    private interface  ValueAccessor{
        // interface for methods from BijectivePermutation class
        long get(long x);
    }


    /** Wrapper class to measure the number of method calls */
    private static class BijectivePermuationInvocationsnWrapper extends BijectivePermutation{
        // count invocations of methods
        private AtomicLong getPermutationCounter=new AtomicLong();
        private AtomicLong getInversePermutationCounter=new AtomicLong();
        private BijectivePermutation child;

        BijectivePermuationInvocationsnWrapper(BijectivePermutation child) {
            // Reuses the child's parameters and range, so getMax() and toString() report the
            // child's values.
            super(child.parameters, child.max);
            this.child=child;
        }

        /**
         * The BigInteger overloads go through longValue(), so every call is counted once in the
         * long overload.
         */
        @Override
        public long getPermutation( BigInteger x ) {
            return getPermutation(x.longValue());
        }

        @Override
        public long getPermutation( long x ) {
            getPermutationCounter.incrementAndGet();
            return child.getPermutation(x);
        }

        @Override
        public long getInversePermutation( BigInteger y ) {
            return getInversePermutation(y.longValue());
        }

        @Override
        public long getInversePermutation( long y ) {
            getInversePermutationCounter.incrementAndGet();
            return child.getInversePermutation(y);
        }

        /**
         * Equality and hash delegate to the child, so a wrapper equals what it wraps.
         */
        @Override
        public boolean equals( Object obj ) {
            return child.equals(obj);
        }

        @Override
        public int hashCode() {
            return child.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +" Permutation size (max): "+getMax()+" getPerm() invoc: "+getPermutationCounter.get()+" getInvPerm() invoc: "+getInversePermutationCounter.get()+" "+ parameters;
        }

    }

    private static final Logger log = Logger.getLogger(BijectivePermutation.class);
    public static final long MAX_VALUE=Long.MAX_VALUE;
    /** One as long value */
    public static final long ONE_L=1L;
    /** Largest long value as BigInteger. For overflow checks.*/
    public static final BigInteger BIG_LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    /** Maximum possible value of range to permute */
    // min value is 0
    private final long max;

    protected final BijectivePermutationParameter parameters;

    /**
     * maxValue is the exclusive upper bound of the permuted range; the lower bound is always 0.
     */
    BijectivePermutation(BijectivePermutationParameter parameterObject, long maxValue) {
        parameters=parameterObject;
        max=maxValue;
    }

    /**
     * Per-implementation instance counters, reported by debug_GetInstanceCount().
     */
    private static AtomicLong big=new AtomicLong();
    private static AtomicLong longmod=new AtomicLong();
    private static AtomicLong llong=new AtomicLong();
    private static AtomicLong longPow=new AtomicLong();
    private static boolean traceInstance=false;

    /**
     *
     * @return a string containing the number of instances created by this factory for each implementation
     */
    public static String debug_GetInstanceCount() {
        return BijectivePermutationLongPow2.class.getName()+": "+longPow.get()+"\n"+
                BijectivePermutationLong.class.getName()+": "+llong.get()+"\n"+
                BijectivePermutationModLong.class.getName()+": "+longmod.get()+"\n"+
                BijectivePermutationBigInt.class.getName()+": "+big.get();
    }

    /**
     * Creates a new instance of a bijective permutation.
     * @param max the size of the range to permute
     * @param r a random generator used to generate the parameter b, b_inv, c
     *          and p of the permutation. Remember to supply reproducible instances of r
     *          to guarantee reproducible permutations.
     * @return a new object of bijective permutation
     */
    public static BijectivePermutation newInstance(long max, Random r){
        BijectivePermutationParameter permParams=getPermutationParameters(max, r);
        return newInstance(permParams);
    }

    /**
     * Creates a new instance of a bijective permutation
     * @param permParams parameter set of the permutation
     * @return a new object of bijective permutation
     */
    public static BijectivePermutation newInstance(BijectivePermutationParameter permParams){
        // Order matters: ranges of size 2 or less never need arithmetic, and the long-based
        // variants are only chosen once the worst-case intermediates are known to fit in a long.
        if (traceInstance) log.info("Caller:\n"+ StaticHelper.getCallerTree(5));

        BijectivePermutation perm;
        // if no permutation is needed, return a dummy object
        if (permParams.max <=2 ) {
            perm= new DummyBijectivePermutation(permParams.max);
        } else if (hasNoLongOverflow(permParams)) {
            // A power-of-two range gets its own long implementation; the others fall back to the
            // general long version.
            if (NumberUtils.isPowOf2(permParams.max)){
                perm=new BijectivePermutationLongPow2(permParams);
                longPow.incrementAndGet();
            }else{
                perm=new BijectivePermutationLong(permParams);
                llong.incrementAndGet();
            }
        }else{
            // Parameters whose intermediates may exceed a long use the overflow-aware
            // implementation.
            perm=new BijectivePermutationModLong(permParams);
            longmod.incrementAndGet();
        }
        // In validation mode the chosen implementation is wrapped and checked against the
        // BigInteger reference, which is always correct but slow.
        if (Constants.VALIDATE_MODE) {
            perm=new BijectivePermuationValidationWrapper(perm, new BijectivePermutationBigInt(permParams));
            big.incrementAndGet();
        }
        return perm;
    }
    /**
     * Checks the largest intermediates the long implementations can produce. Since x < p, x*b+c is
     * at most p*b+c. Since y < p, (y-c)*b_inv is at most (p-c)*b_inv. The third bound covers a
     * remainder mod p after p has been added to it.
     */
    private static boolean hasNoLongOverflow(BijectivePermutationParameter param){
        BigInteger permMAXResult = param.p.multiply(param.b).add(param.c);
        BigInteger invpermResult= param.p.subtract(param.c).multiply(param.b_inv);
        BigInteger invpermResult2= invpermResult.mod(param.p).add(param.p);
        if (permMAXResult.compareTo(BIG_LONG_MAX)<=0  &&
            invpermResult.compareTo(BIG_LONG_MAX)<=0  &&
            invpermResult2.compareTo(BIG_LONG_MAX)<=0){
            return true;
        }
        return false;
    }

    /**
     * Gets a parameter object containing the modulus p,<br>
     * the elements b,c and its inverse element b_inv.
     * @param max the size of the range to permute, used as modulus p
     * @param r random generator to use for the parameter calculation
     * @return a parameter object that can be used to instantiate an bijective permutation
     */
    public static BijectivePermutationParameter getPermutationParameters(long max, Random r) {
        // Ranges below 3 get fixed parameters b = b_inv = c = 1 and p = max. newInstance never
        // uses them for arithmetic, because such ranges become a dummy permutation.
        if (max<3){
            // a permutation for max equal 2 does not make sense
            return new BijectivePermutationParameter(max, BigInteger.valueOf(max), BigInteger.valueOf(1L), BigInteger.valueOf(1L), BigInteger.valueOf(1L));
        }
        if (r==null){throw new IllegalArgumentException("random was NULL");}
        // P is not required to be prime, especially for the integer implementations it does not make sense,
        // because even if p is a prime, p+1 is not
        BigInteger p= BigInteger.valueOf(max);
        // Keeping b below both max and Integer.MAX_VALUE keeps the product x*b small enough that
        // the long implementations can often be used.
        long limit_b=Math.min(max, Integer.MAX_VALUE);
        BigIntTupel result = getElementAndInverseElementModP(r, limit_b, p);
        BigInteger b = result.b;
        BigInteger b_inv = result.b_inv;

        // set c somewhat with minimizing long overflow in mind
        long limit_c=Math.min(Long.MAX_VALUE-max, Math.min(max, Integer.MAX_VALUE));
        // nextDouble() lies in [0,1), so tmp_c lies in [0, limit_c) and c may be 0.
        long tmp_c=(long) (r.nextDouble() * limit_c);
        if (tmp_c < 0) { // should be never true
            throw new ArithmeticException("Parameter candidate c out of bounds: "+tmp_c);
        }
        BigInteger c=BigInteger.valueOf(tmp_c);
        return new BijectivePermutationParameter(max, p, b, b_inv, c);
    }
    /**
     * Generates a pair of elements which are inverse to each other in ring p.
     * @param r the Random object used for parameter generation. Must be reproducible to reproduce the permutation.
     * @param limit_b limit of the biggest possible element as long
     * @param p the modulus
     * @return the permutation parameter
     * @throws ArithmeticException if there is no multiplicative inverse for the tested parameter candidates.
     */
    static BigIntTupel getElementAndInverseElementModP( Random r, long limit_b, BigInteger p ) throws ArithmeticException {
        long p_long=p.longValue();
        // An even p shares the factor 2 with every even b, so even candidates can never be
        // invertible.
        boolean p_IsEven=((p_long&1)==0);
        int trys=0;
        do{
            // The candidate lies in [0, limit_b). A candidate of 0 fails the gcd test below unless
            // p is 1.
            long tmp_b=(long) (r.nextDouble()* limit_b );

            // if p is even pick odd value for b
            if (p_IsEven && (tmp_b&1)==0){
                // For an even p the even candidate is at most p-2, so adding one stays below p.
                tmp_b+=ONE_L;
            }
            // compute gcd as a cheap necessary condition for b having a multiplicative inverse mod p
            if ( gcd(tmp_b, p_long)==ONE_L ){
                // gcd yields 1 if p and b are relatively prime
                try{
                    // modInverse throws when no inverse exists; that exception is caught below and
                    // the loop moves to the next candidate.
                    BigInteger b=BigInteger.valueOf(tmp_b);
                    BigInteger b_inv=b.modInverse(p);
                    // A zero inverse is rejected, and b*b_inv mod p is then verified to be 1
                    // before the pair is accepted.
                    if (b_inv.signum()==1){
                        // check if b_inv is a multiplicative inverse of b
                        if ( (b.multiply(b_inv).mod(p)).compareTo(BigInteger.ONE)==0 ){
                            // finished here, values valid
                            return new BigIntTupel(b, b_inv);
                        }
                    }
                }catch(ArithmeticException e){
                    // precondition for invertibility not met, keep going
                }
            }
        }while(trys++<1000);
        throw new ArithmeticException("Inversion of Permutation is not possible because there is no multiplicative inverse element in Ring Z"+p);
    }

    /**
     * True when a+b >= max. The test is written as b >= max-a so that a+b is never formed and
     * cannot overflow. For example, a=5, b=7, max=10 gives 7 >= 5, which is true.
     */
    protected static boolean checkForAddOverflow(long b, long a, long max){
        //a+b>=max
        return (b >= max-a);
    }

    /**
     * computes the greates common divisor
     * using the binary GCD algorithm
     *
     * @param p first number
     * @param q second number
     * @return gcd(p,q)
     */
    private static long gcd( long p, long q ) {
        long u=p, v=q;
        // gcd(x,0) is |x|. Math.abs(Long.MIN_VALUE) would overflow, so that input throws instead.
        if (u==0 || v==0)
            if (u==Long.MIN_VALUE || v==Long.MIN_VALUE)
                throw new ArithmeticException("GCD_OVERFLOW_64_BITS"+" p: "+p+" q:"+q);
            else
                return Math.abs(u)+Math.abs(v);

		  /* for efficient loop bottom */
        if (u > 0) u = -u;
        if (v > 0) v = -v;

        int k=0;
        // k counts the shared factors of two. It stops at 63 because a gcd of 2^63 does not fit in
        // a long.
        while ((u&ONE_L)==0 && (v&ONE_L)==0 && k<63) { /* while u AND v are both even */
            u/=2L; v/=2L; k++; /* cast out pairs of 2 */
        }
        if (k==63) {
            throw new ArithmeticException("GCD_OVERFLOW_64_BITS"+" p: "+p+" q:"+q);
        }

        // t starts as the magnitude of whichever value still has to be reduced. Its sign decides
        // whether u or v is replaced.
        long t = ((u&ONE_L)==ONE_L) ? v : -(u/2L);
        do{
				/* here u or t is negative */
            while ((t&ONE_L)==0)  /* while t is even..*/
                t/=2L;            /* cast out twos */
            if(t>0) u = -t;     /* if t is positive */
            else v = t;         /* if t is negative */

            t = (v - u)/2L;         /* change where u,v are positive */
        } while (t!=0);

        // -u is the odd part of the gcd, and the shift restores the 2^k removed earlier.
        return -u*(ONE_L<<k);    /* gcd is -u*2^k */
    }

    /**
     * Returns a number a in range {0,..,max-1}.
     * The permutation is deterministic and bijective.
     * It is reproducible for the same parameters p, b, c, max.
     * @param x a value in range {0,..,max-1} to permute.
     * @return The permutation a of x.
     */
    public abstract long getPermutation( BigInteger x );

    /**
     * Returns a number a in range {0,..,max-1}.
     * The permutation is deterministic and bijective.
     * It is reproducible for the same parameters p, b, c, max.
     * @param x a value in range {0,..,max-1} to permute.
     * @return The permutation a of x.
     */
    public abstract long getPermutation( long x );

    /**
     * Returns a number x in range {0,..,max-1}.
     * The inverse permutation is deterministic and bijective.
     * It is reproducible for the same parameters p, b, c, max.
     * @param y a value in range {0,..,max-1} to map back.
     * @return The value x whose permutation is y.
     */
    public abstract long getInversePermutation( BigInteger y );
    /**
     * Returns a number x in range {0,..,max-1}.
     * The inverse permutation is deterministic and bijective.
     * It is reproducible for the same parameters p, b, c, max.
     * @param y a value in range {0,..,max-1} to map back.
     * @return The value x whose permutation is y.
     */
    public abstract long getInversePermutation( long y );

    /**
     * Mathematical correct modulo operation for negative numbers.
     * @param x first number
     * @param modulus second number
     * @return x mod modulus
     */
    static long mathematicalMod( long x, long modulus ) {
        return ((x%modulus)+modulus)%modulus;
    }

    /**
     * Mathematical correct modulo operation for negative numbers.
     * @param x first number
     * @param modulus second number
     * @return x mod modulus
     */
    static int mathematicalMod( int x, int modulus ) {
        return ((x%modulus)+modulus)%modulus;
    }

    /**
     * @return An exclusive bound on the values produced by {@link #getPermutation(long)}
     */
    public final long getMax() {
        return max;
    }

    @Override
    public String toString() {
        // Lists the first min(20, max) values with their inverse, so a broken inverse shows as a
        // mismatch in the third column.
        StringBuilder sb=new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(parameters).append(" Permutation size (max): ").append(getMax()).append("\n");
        sb.append("x \t=>y=perm(x) \tinvperm(y)\n");
        long count=Math.min(20,getMax());
        for (int i = 0; i < count; i++) {
            long result=getPermutation(i);
            sb.append(i).append(" \t=> ").append((result)).append(" \t").append((getInversePermutation(result)));
            sb.append("\n");
        }
        return sb.toString();
    }
    public static void main( String[] args ) throws InterruptedException {
        runAllTest();
    }

    private static void runAllTest() {
        PdgfDefaultRandom r=new PdgfDefaultRandom(1001261L);
        // if no error message pops up, tests were successful
        System.out.println("start Test batch. \n\t" +
                "First: speed comparison test of different implementations. \n\t" +
                "Second: individual correctness tests. \n\t" +
                "Third: validate all implementations agains "+ BijectivePermutationBigInt.class.getName()+" "
                                                                                                                  + "If no 'error' Message pops up, the tests are successful\n");
        System.out.println("###############################################\n" +
                                   " Test 1:  speed comparison test of different implementations\n" +
                                   "###############################################");
        // Tests use a power-of-two range because the benchmarks mask inputs with max-1. The
        // power-of-two implementation also needs such a range.
        long max_Perf=NumberUtils.pow(2L, 30);

        BijectivePermutationParameter permParams=getTestParameters(max_Perf, r);

        BijectivePermutation[] permsToTest=new BijectivePermutation[]{new BijectivePermutationLongInvariantMult(permParams),
                                                                             new BijectivePermutationLongPow2(permParams),
                                                                             new BijectivePermutationLong(permParams),
                                                                             new BijectivePermutationModLong(permParams),
                                                                             new BijectivePermutationBigInt(permParams)
        };
        runBenchmarks(permsToTest, 6000, 3, 0.3);

        System.out.println("###############################################\n" +
                                   "Test 2:   individual correctness tests of implementations\n" +
                                    "###############################################");
        for (int i=0; i<permsToTest.length;i++) {
            runCorectnessTests(permsToTest[i]);
        }
        System.out.println("###############################################\n" +
                                   "Test 3:  validate all implementations agains BijectivePermutationBigInt\n" +
                                   "###############################################");


        max_Perf=NumberUtils.pow(2L, 28);
        BijectivePermutationParameter validationPermParams=getTestParameters(max_Perf, r);
        permsToTest=new BijectivePermutation[]{new BijectivePermutationLongInvariantMult(validationPermParams),
                                                      new BijectivePermutationLongPow2(validationPermParams),
                                                      new BijectivePermutationLong(validationPermParams),
                                                      new BijectivePermutationModLong(validationPermParams)
        };
        validateImplementationsAgainstBigInteger(permsToTest, validationPermParams);
    }

    /**
     * Only prints a warning when the parameters are unsuitable; the parameters are still returned
     * and used.
     */
    public static BijectivePermutationParameter getTestParameters( long max_Perf, PdgfDefaultRandom r ) {
        BijectivePermutationParameter permParams=getPermutationParameters(max_Perf, r);
        if (!hasNoLongOverflow(permParams)){
            System.out.println("Parameters produce long overflow. Parameters not valid to test all implementations.");
        }
        if (!NumberUtils.isPowOf2(permParams.max)){
            System.out.println("Parameter max is not a power of two. Parameters not valid to test all implementations.");
        }
        return permParams;
    }

    /**
     * Run a throughput measurement of the perm and inverse perm function.
     * @param permsToTest the permutations to test
     * @param runningTime the time each benchmark runs
     * @param iter the count of successful runs that values are averaged over
     * @param warmup ratio of warmup runs compared to iterations for the cache
     */
    public static void runBenchmarks(BijectivePermutation[] permsToTest, long runningTime, int iter, double warmup) {
        ArrayList<BenchmarkResult> all=new ArrayList<BenchmarkResult>();
        for (int i=0;i<permsToTest.length;i++) {
            all.addAll(Arrays.asList(runBenchmark(permsToTest[i], runningTime, iter, warmup)));
        }
        // result output
        System.out.println("\nTOTAL:\n====================");
        BenchmarkExecutor.printResults(all);
    }

    /**
     * Starts a benchmark test with a specified BijectivePermutation
     * @param p BijectivePermutation to test
     * @param runningTime time period in ms each iteration is running for
     * @param iter number of times the benchmark gets executed to average the resulting values
     * @param warmup ratio of warmup runs compared to iterations for the cache
     * @return the results of the benchmarks
     */
    public static BenchmarkResult[] runBenchmark(final BijectivePermutation p, long runningTime, int iter, double warmup) {
        BenchmarkResult[] batchResult;
        System.out.println("\ncurrently benchmarking: "+p.getClass().getName());
        // The counter i is ANDed with max-1. This keeps it in 0..max-1 only when max is a power of
        // two. For example, max=2^30 gives the mask 2^30-1.
        ArrayList<Benchmarker<Long>> batch=new ArrayList<Benchmarker<Long>>();
        batch.add(new Benchmarker<Long>(p.getClass().getSimpleName() + ".getPermutation()", "", warmup){

            BijectivePermutation perm=p;
            long max_Pow=p.max-ONE_L;

            @Override
            public Long calc( long i ) {
                // using bitwise and with max-1 value for pow of 2 is faster than checking each value if its less then max
                return perm.getPermutation(i& max_Pow);
            }
        });
        batch.add(new Benchmarker<Long>(p.getClass().getSimpleName() + ".getInversePermutation()", "", warmup){
            BijectivePermutation perm=p;
            long max_Pow=p.max-ONE_L;

            @Override
            public Long calc( long i ) {
                return perm.getInversePermutation(i& max_Pow);
            }
        });

        // run benchmarks
        batchResult = BenchmarkExecutor.start(batch, runningTime, iter, false);

        return batchResult;
    }

    private static void runCorectnessTests( final BijectivePermutation perm ) {
        // simple correctness tests
        long start=System.currentTimeMillis();
        System.out.println("\nSTART correctness tests for: "+perm.getClass().getName()+"\n#####################################");
        // The checks index an int BitSet and cast max to int, so the range must fit in an int.
        if (perm.max>Integer.MAX_VALUE){throw new IllegalArgumentException("Permutation range only valid from 2 to Integer.maxValue");}
        System.out.println("test getPermuation()");
        corectnessTest((int)perm.getMax(), new ValueAccessor() {
            private BijectivePermutation p=perm;
            @Override
            public long get( long x ) {
                return p.getPermutation(x);
            }});
        System.out.println("test getInversePermuation()");
        corectnessTest((int)perm.getMax(), new ValueAccessor() {
            private BijectivePermutation p=perm;
            @Override
            public long get( long x ) {
                return p.getInversePermutation(x);
            }});
        System.out.println("test getInversePermutation(getPermutation(x))");
        // Checks the round trip, and also returns y so that the forward values get the range and
        // duplicate checks too.
        corectnessTest((int)perm.getMax(), new ValueAccessor() {
            private BijectivePermutation p=perm;
            @Override
            public long get( final long x ) {
                final long y=p.getPermutation(x);
                final long tmp = p.getInversePermutation(y);
                if (tmp!=x) {
                    System.out.println(x+":\t getInversePermutation(getPermutation(x="+x+")="+y+")="+tmp+" != x");
                }
                return y;
            }});
        System.out.println("finished. Time: "+NumberUtils.formatTime(System.currentTimeMillis()-start));
    }

    /**
     * A test intended for small permutation ranges, because the bit set used needs one bit per value.
     * @param max the size of the range to check
     * @param value the function whose values are checked
     */
    public static void corectnessTest(final int max, final ValueAccessor value) {
        // use bit set to save memory
        final BitSet checkPerm=new BitSet(max);
        int nThreads=Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(nThreads);
        List<FutureTask> taskList=new ArrayList<FutureTask>();
        for (int threadID=0; threadID<nThreads; threadID++) {
            // Thread ids are passed to the partition helpers 1-based. Each thread then covers i
            // from start up to, but not including, stop.
            final int start = (int) (StaticHelper.getPartitionStart(max, nThreads, threadID+1)-1);
            final int stop = (int) (StaticHelper.getPartitionStop(max, nThreads, threadID+1));
            taskList.add( (FutureTask<?>) executor.submit(new Runnable(){
                @Override
                public void run() {
                    long permVal;
                    for (int i=start; i < stop; i++) {
                        permVal=value.get(i);
                        // An out-of-range value is reported and not recorded, so its slot may also
                        // be reported as missing below.
                        if (permVal<0 || permVal>=max){
                            System.out.println(i+":\t Permutation value exceeds max: "+value+"\t permVal: "+permVal);
                            continue;
                        }
                        // the bit set is shared between the threads
                        synchronized (checkPerm) {
                            if( checkPerm.get((int) permVal)) {
                                System.out.println(i+": Duplicate permutation value: "+permVal);
                            } else {
                                checkPerm.set((int) permVal);
                            }
                        }
                    }
                }
            }));
        }
        // All tasks must finish before the bit set is scanned; otherwise values still being
        // produced would be reported as missing.
        awaitCompletion(taskList);
        executor.shutdown();
        // report values that were never produced
        int idx=-1;
        // nextClearBit returns the next unset index. The loop ends at max because the BitSet may
        // report clear bits beyond its logical size.
        while ( (idx=checkPerm.nextClearBit(idx+1)) < max) {
            System.out.println(idx+": missing permutation value for : "+idx+"\n");
        }
    }
    public static void validateImplementationsAgainstBigInteger(BijectivePermutation[] toValidate, BijectivePermutationParameter params){

        long max=params.max;
        // Reference values are stored as int, which is exact only while every value is below
        // Integer.MAX_VALUE.
        if (max>Integer.MAX_VALUE){throw new IllegalArgumentException("Permutation range only valid from 2 to Integer.maxValue");}

        // Four bytes per value. For example, max=2^28 needs 1 GiB for the reference array.
        System.out.println("max is: "+max+" required size:"+NumberUtils.formatBytes(max*32/8)+". This value plus a few hundreds of MB more is the HeapSpace -Xmx required to run this test");

        // get valid values
        System.out.println("Computing valid reference values using "+ BijectivePermutationBigInt.class.getName()+". Other implementations will be tested against this reference");
        final int[] compareValues=new int[(int)max];

        try {Thread.sleep(10000);} catch (InterruptedException e) {e.printStackTrace();}
        int nThreads=Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(nThreads);
        List<FutureTask> fillTasks=new ArrayList<FutureTask>();
        // fill compare values
        final BijectivePermutationBigInt validValuesSource=new BijectivePermutationBigInt(params);
        for (int threadID=0; threadID<nThreads; threadID++) {
            final int start = (int) (StaticHelper.getPartitionStart(max, nThreads, threadID+1)-1);
            final int stop = (int) (StaticHelper.getPartitionStop(max, nThreads, threadID+1));
            fillTasks.add( (FutureTask<?>) executor.submit(new Runnable(){
                @Override
                public void run() {
                    for (int i=start;i<stop;i++) {
                        // Each thread writes a disjoint index range, so the array needs no
                        // locking.
                        compareValues[i]=(int)validValuesSource.getPermutation(i);
                    }

                }
            }));
        }
        // wait for tasks to  complete
        awaitCompletion(fillTasks);

        // test implementations
        for (final BijectivePermutation permToValidate : toValidate){
            System.out.println("Validating: "+permToValidate.getClass().getName());
            // check values concurrent
            for (int threadID=0; threadID<nThreads; threadID++) {
                final int start = (int) (StaticHelper.getPartitionStart(max, nThreads, threadID+1)-1);
                final int stop = (int) (StaticHelper.getPartitionStop(max, nThreads, threadID+1));
                // The task list keeps growing across implementations. Waiting again on tasks that
                // have already finished returns at once.
                fillTasks.add( (FutureTask<?>) executor.submit(new Runnable(){
                    @Override
                    public void run() {
                        for (int i=start;i<stop;i++) {
                            long val=permToValidate.getPermutation(i);
                            if (compareValues[i]!=val){
                                System.out.println("error in getPermutation("+i+"). value was: "+val+" should be: "+compareValues[i]);
                            }else{
                                // The inverse is only checked when the forward value already
                                // matches the reference.
                                if (permToValidate.getInversePermutation(val)!=i){ //check inverse function
                                    System.out.println("error in getInversePermutation("+val+"). value was: "+permToValidate.getInversePermutation(val)+" should be: "+i);
                                }
                            }
                        }
                    }
                }));
            }
            // wait for tasks to  complete
            awaitCompletion(fillTasks);
        }
        executor.shutdown();
    }

    /**
     * Failures are printed and not rethrown, so one failing task does not stop the wait for the
     * others.
     */
    public static void awaitCompletion( List<FutureTask> fillTasks ) {
        // wait for tasks to  complete
        for (FutureTask t : fillTasks){
            try {
                t.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public abstract boolean equals( Object obj );


    @Override
    public abstract int hashCode() ;


    public static void traceInstances( boolean b ) {
        traceInstance=b;
    }
}
