/*
 * Maps a long x in [0, p) to (b*x + c) mod p and back with (y - c)*b_inv mod p, using only 64-bit
 * long arithmetic. The constructor copies p, b, b_inv and c from the parameter object. It also
 * precomputes p split around 2^31, a seed value for large operands, and the bounds below which x*b
 * or y*b_inv cannot overflow. Each mapping method multiplies directly under its bound. Above it, a
 * static routine splits the operand into a high and a low 31-bit part and reduces each partial
 * product with the identity z*b ≡ z*(b mod q) - r*(b / q) (mod m), where q = m / z and r = m -
 * z*q. The main method benchmarks this class against other BijectivePermutation implementations
 * built from the same parameters.
 */
package pdgf.util.math;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import pdgf.common.Timer;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * Passes parameterObject.max to the superclass; equality and hashing below depend only on p, b and
 * c.
 */
public class BijectivePermutationModLongFallback extends BijectivePermutation {

    /**
     * Permutation Parameters as long element 0 < x < q
     */
    private final long bL, cL, b_invL, pL;

    /**
     * p_mult = p / 2^31 and p_rem = p - p_mult*2^31, so p = p_mult*2^31 + p_rem; b_mult = b /
     * p_mult is used only to build wrapOffset.
     */
    private final long p_mult /* upper_p */, p_rem /* lower_p */, b_mult /* bx1 */;
    // precomputed (2^31 * 2^31 * b) mod p, used when the upper part of x exceeds 2^31
    private final long wrapOffset;
    /**
     * Only x strictly below this bound is multiplied by b directly. Example: b = 2^40 gives (2^63
     * - 1) / 2^40 = 8388607, so x ≤ 8388606 and x*b stays below 2^63.
     */
    private long b_mulOverflowThreshold;
    /**
     * Same bound for b_inv, applied in getInversePermutation to y - c after it has been brought
     * into [0, p).
     */
    private long b_inv_mulOverflowThreshold;


    /**
     * Requires p ≥ 2^31, because otherwise p_mult is 0 and b / p_mult throws ArithmeticException;
     * b and b_inv must be nonzero for the threshold divisions.
     */
    protected BijectivePermutationModLongFallback(BijectivePermutationParameter parameterObject) {
        super(parameterObject, parameterObject.max);
        this.pL = parameterObject.p.longValue();
        this.bL = parameterObject.b.longValue();
        this.b_invL = parameterObject.b_inv.longValue();
        this.cL = parameterObject.c.longValue();

        // Example: p = 2^32 + 5 gives p_mult = 2 and p_rem = 5.
        p_mult = pL / (1L << 31);
        p_rem = pL - (1L << 31) * p_mult;
        b_mult = bL / p_mult;

        b_mulOverflowThreshold = Long.MAX_VALUE / bL;
        b_inv_mulOverflowThreshold = Long.MAX_VALUE / b_invL;

        // The identity with z = 2^31, q = p_mult and r = p_rem gives b*2^31 mod p, possibly as a
        // negative value that still needs normalising.
        long wrapOffset = ((1L << 31) * (bL - b_mult * p_mult)) - b_mult * p_rem;
        if (wrapOffset < 0) {
            // Maps a negative value into [0, p). Java's % keeps the dividend's sign, so (v + 1) %
            // p lies in (-p, 0], and adding p - 1 yields [0, p - 1]. The +1/-1 pair makes v = -p
            // land on 0 rather than p. Example p = 7: v = -1 gives 0 + 6 = 6, and v = -7 gives -6
            // + 6 = 0.
            wrapOffset = (wrapOffset + 1) % pL + pL - 1;
        }
        this.wrapOffset = wrapOffset;
    }

    @Override
    public String toString() {
        // Appends the long copies of b, b_inv, c and p to the superclass text.
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\nbl: ").append(bL).append(" b_invL: ").append(b_invL).append(" cL: ").append(cL).append(" pl: ").
                append(pL);
        return sb.toString();
    }

    @Override
    public long getPermutation(BigInteger x) {
        // BigInteger.longValue keeps only the low 64 bits, so the argument must already fit in a
        // long.
        return getPermutation(x.longValue());
    }

    @Override
    public long getInversePermutation(BigInteger y) {
        return getInversePermutation(y.longValue());
    }

    @Override
    public final long getPermutation(long x) {
        if (x < b_mulOverflowThreshold) {
            long tmp = (x * bL) % pL;
            // Subtracting p before adding c keeps the sum from overflowing when tmp and c are both
            // near 2^63. The value lies in [-p, p), and one conditional add brings it into [0, p).
            // Example p = 11, tmp = 9, c = 5: 9 - 11 + 5 = 3.
            tmp = tmp - pL + cL;
            if (tmp < 0) {
                tmp += pL;
            }
            return tmp;
        } else {
            // At or above the bound, x*b would overflow, so the split multiplication computes the
            // same (b*x + c) mod p.
            return multModAdd(x, bL, cL, pL);
        }
    }


    @Override
    public long getInversePermutation(long y) {
        // Undoes the addition of c first. Example p = 11, y = 3, c = 5: 3 - 5 = -2, which becomes
        // 9, the b*x mod p from the forward example.
        long tmp = y - cL;
        if (tmp < 0) {
            // With y and c in [0, p), the difference lies in (-p, 0) here, so adding p once
            // already suffices; the % p does not change it further.
            tmp = (tmp + pL) % pL;
        }
        if (tmp < b_inv_mulOverflowThreshold) {
            // The product fits in a long under the bound; otherwise multMod reduces it without
            // overflow.
            return (tmp * b_invL) % pL;
        }else{
            return multMod(tmp,b_invL,pL);
        }
    }


    private void validationError(long x) {
        // The message reports the inclusive allowed range [0, p - 1] together with the offending
        // value.
        throw new IllegalArgumentException("x is out of bounds. Allowed range: [0," + (pL - 1) + "] x: " + x);
    }

    /**
     * Assumes a and b lie in [0, p), so a - b cannot overflow and a negative difference is fixed
     * by one addition of p. Example p = 7: modSub(2, 5, 7) gives -3 + 7 = 4.
     */
    static long modSub(long a, long b, long p) {
        // (a - b) mod p
        long result = a - b;
        if (result < 0) {
            result = (result + p) % p;
        }
        return result;
    }

    static long modAdd(long a, long b, long p) {
       //(a + b) mod p
        long result = a + b;
        // Assuming a and b lie in [0, p), a negative sum means a + b passed Long.MAX_VALUE.
        // Subtracting p in wrapping long arithmetic then yields a + b - p exactly, and that value
        // is non-negative because a + b ≥ 2^63 > p.
        if(result <0){
            result = result - p;
        }
        return result % p;
    }

    /**
     * Modular Multiplication {@code a*b mod m} for 63bit positive numbers.
     *
     * Currently only 63bit positive numbers. (a>=b)
     *
     * @param a
     * @param b
     * @param m
     * @return {@code a*b mod m}
     */
    static long modMul_defect(long a, long b, long m) {
        long ret = 0;
        if (a < b) {
            // swap so a>b
            long tmp = b;
            b = a;
            a = tmp;
        }
       
        while (b > 0) {
           
            while (a < m) {
                if ((b & 1) > 0) {
                    ret += a;
                }              
                a <<= 1;
                b >>= 1;
            }
            a -= m;
            while(ret >= m)
                ret -= m;
            if(a<b){
                    // swap so a>b
                    long tmp = b;
                    b = a;
                    a = tmp;
            }
        }
        return ret;
    }

    /**
     * Computes the same value as multModAdd(a, bL, cL, pL), but takes p_mult, p_rem and wrapOffset
     * from the constructor instead of recomputing them; a must be non-negative.
     */
    public long multModAdd_pre(long a) {
        long tmp;
        long a_rem;
        // Below 2^31 there is no high part, so only the low-part step below runs.
        if (a < (1L << 31)) {
            tmp = 0;
            a_rem = a;
        } else {
            // a = a_mult*2^31 + a_rem with a_rem < 2^31; since a < 2^63, a_mult < 2^32.
            long a_mult = a / (1L << 31);
            a_rem = a - (1L << 31) * a_mult;

            // Removing the top bit keeps the multiplier below 2^31. The removed bit's share,
            // b*2^31 mod p, is seeded from wrapOffset and reaches b*2^62 after the shift step.
            if (a_mult >= (1L << 31)) {
                a_mult -= (1L << 31);
                tmp = wrapOffset;
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                // (bx1) % q
                long pl_a_mult = pL / a_mult; //q
                long pL_a_rem = bL / pl_a_mult; //bx1q
                tmp = tmp - (pL_a_rem * (pL - (a_mult * pl_a_mult)));
                // Pulling tmp to zero or below before adding the non-negative product keeps the
                // sum within long range.
                if (tmp > 0) {
                    tmp -= pL;
                }
                tmp = tmp + (a_mult * (bL - (pL_a_rem * pl_a_mult)));
                if (tmp < 0) {
                    tmp = (tmp + 1) % pL + pL - 1;
                }
            }


            // bx1 % p
            long quotient = tmp / p_mult; //q1
            tmp = (1L << 31) * (tmp - p_mult * quotient) - quotient * p_rem;
            if (tmp < 0) {
                tmp = (tmp + 1) % pL + pL - 1;
            }
        }


        // bx2 % q
        if (a_rem != 0) {
            // Adds a_rem*b mod p onto the high-part residue with the identity for z = a_rem; the
            // result stays congruent to a*b.
            long pa_div = pL / a_rem;
            long ba_div = bL / pa_div;
            tmp = tmp - (ba_div * (pL - (a_rem * pa_div)));
            if (tmp > 0) {
                tmp -= pL;
            }
            tmp = tmp + (a_rem * (bL - (ba_div * pa_div)));
            if (tmp < 0) {

                tmp = (tmp + 1) % pL + pL - 1;
            }
        }

        // (bx + c) % q
        tmp = tmp - pL + cL;
        if (tmp < 0) {
            tmp = tmp + pL;
        }
        return tmp;
    }

    /**
     * Returns (a*b + c) mod m for non-negative a, with b and c expected in [0, m). For a ≥ 2^31, m
     * must be at least 2^31 because m_mult is used as a divisor. Example: a = 5*2^31 + 7 splits
     * into a_mult = 5 and a_rem = 7. The result is reduced as ((5*b mod m)*2^31 + 7*b) mod m.
     */
    public static long multModAdd(long a, long b, long c, long m) {
        long result;
        long a_rem;
       
        if (a < (1L << 31)) {
            a_rem = a;
            
            result = 0;
        } else {
            long a_mult = a / (1L << 31);
            a_rem = a - (1L << 31) * a_mult;

            // Same split of m as p_mult and p_rem in the constructor, recomputed on every call
            // because m is a parameter.
            long m_mult = m / (1L << 31);
            long m_rem = m - (1L << 31) * m_mult;
            if (a_mult >= (1L << 31)) {
                a_mult -= (1L << 31);
                // Computes b*2^31 mod m here, the value the instance methods read from wrapOffset.
                long b_div =  b / (m_mult);
                result = (1L << 31) * (b - b_div * m_mult) - b_div * m_rem;
                
                if (result < 0) {
                    result = (result + 1) % m + m - 1;
                }
            } else {
                result = 0;
            }

            if (a_mult != 0) {
                // (bx1) % q
                long m_div_a = m / a_mult; //q
                long b_div_q = b / m_div_a; //bx1q
                result = result - (b_div_q * (m - (a_mult * m_div_a)));

                // As in the instance variant, forcing result to zero or below keeps the following
                // addition from overflowing.
                if (result > 0) {
                    result -= m;
                }

                result = result + (a_mult * (b - (b_div_q * m_div_a)));

                if (result < 0) {
                    result = (result + 1) % m + m - 1;
                }
            }


            // bx1 % p
            long r_mult = result / m_mult; //q1
            result = (1L << 31) * (result - m_mult * r_mult) - r_mult * m_rem;

            if (result < 0) {
                result = (result + 1) % m + m - 1;
            }
        }


        // bx2 % q
        if (a_rem != 0) {
            long m_div_rem = m / a_rem;
            long b_div_rem = b / m_div_rem;
            result = result - (b_div_rem * (m - (a_rem * m_div_rem)));

            if (result > 0) {
                result -= m;
            }

            result = result + (a_rem * (b - (b_div_rem * m_div_rem)));

            if (result < 0) {
                result = (result + 1) % m + m - 1;
            }
        }

        // (bx + c) % q
        result = result - m + c;
        if (result < 0) {
            result = result + m;
        }
        return result;
    }

    /**
     * Same split reduction as multModAdd without the final addition of c; getInversePermutation
     * uses it for (y - c)*b_inv beyond the direct-product bound.
     */
    public static long multMod(long a, long b, long m) {
        long result;
        long a_rem;
       
        if (a < (1L << 31)) {
            a_rem = a;
            
            result = 0;
        } else {
            long a_mult = a / (1L << 31);
            a_rem = a - (1L << 31) * a_mult;

            long m_mult = m / (1L << 31);
            long m_rem = m - (1L << 31) * m_mult;
            if (a_mult >= (1L << 31)) {
                a_mult -= (1L << 31);
                long b_div =  b / (m_mult);
                result = (1L << 31) * (b - b_div * m_mult) - b_div * m_rem;
                
                if (result < 0) {
                    result = (result + 1) % m + m - 1;
                }
            } else {
                result = 0;
            }

            if (a_mult != 0) {
                // (bx1) % q
                long m_div_a = m / a_mult; //q
                long b_div_q = b / m_div_a; //bx1q
                result = result - (b_div_q * (m - (a_mult * m_div_a)));

                if (result > 0) {
                    result -= m;
                }

                result = result + (a_mult * (b - (b_div_q * m_div_a)));

                if (result < 0) {
                    result = (result + 1) % m + m - 1;
                }
            }


            // bx1 % p
            long r_mult = result / m_mult; //q1
            result = (1L << 31) * (result - m_mult * r_mult) - r_mult * m_rem;

            if (result < 0) {
                result = (result + 1) % m + m - 1;
            }
        }


        // bx2 % q
        if (a_rem != 0) {
            long m_div_rem = m / a_rem;
            long b_div_rem = b / m_div_rem;
            result = result - (b_div_rem * (m - (a_rem * m_div_rem)));

            if (result > 0) {
                result -= m;
            }

            result = result + (a_rem * (b - (b_div_rem * m_div_rem)));

            if (result < 0) {
                result = (result + 1) % m + m - 1;
            }
        }

        return result;
    }


    /**
     * Computes ((a - cL) mod p) * bL mod p with the precomputed constants; it multiplies by bL.
     */
    public long subMultMod_pre(long a) {
        
       
        a -= cL;
        if (a < 0) {
            // Brings a - cL into [0, p) before the split, so the multiplier is non-negative.
            a = ((a + pL) % pL);
        }
        long tmp;
        long a_rem;
        if (a < (1L << 31)) {
            tmp = 0;
            a_rem = a;
        } else {
            long a_mult = a / (1L << 31);
            a_rem = a - (1L << 31) * a_mult;

            if (a_mult >= (1L << 31)) {
                a_mult -= (1L << 31);
                tmp = wrapOffset;
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                // (bx1) % q
                long pl_a_mult = pL / a_mult; //q
                long pL_a_rem = bL / pl_a_mult; //bx1q
                tmp = tmp - (pL_a_rem * (pL - (a_mult * pl_a_mult)));
                if (tmp > 0) {
                    tmp -= pL;
                }
                tmp = tmp + (a_mult * (bL - (pL_a_rem * pl_a_mult)));
                if (tmp < 0) {
                    tmp = (tmp + 1) % pL + pL - 1;
                }
            }


            // bx1 % p
            long quotient = tmp / p_mult; //q1
            tmp = (1L << 31) * (tmp - p_mult * quotient) - quotient * p_rem;
            if (tmp < 0) {
                tmp = (tmp + 1) % pL + pL - 1;
            }
        }


        // bx2 % q
        if (a_rem != 0) {
            long pa_div = pL / a_rem;
            long ba_div = bL / pa_div;
            tmp = tmp - (ba_div * (pL - (a_rem * pa_div)));
            if (tmp > 0) {
                tmp -= pL;
            }
            tmp = tmp + (a_rem * (bL - (ba_div * pa_div)));
            if (tmp < 0) {

                tmp = (tmp + 1) % pL + pL - 1;
            }
        }
        
        return tmp;
    }
    
 /**
  * Static form of subMultMod_pre: ((a - c) mod m) * b mod m with m_mult and m_rem recomputed from
  * m.
  */
 public static long subMultMod(long a, long b, long c, long m) {
        
       
        a -= c;
        if (a < 0) {
            a = ((a + m) % m);
        }
        long result;
        long a_rem;
        if (a < (1L << 31)) {
            result = 0;
            a_rem = a;
        } else {
            long a_mult = a / (1L << 31);
        
            a_rem = a - (1L << 31) * a_mult;

            long m_mult = m / (1L << 31);
            long  m_rem = m - (1L << 31) * m_mult;
            
            if (a_mult >= (1L << 31)) {
                a_mult -= (1L << 31);
                long b_div =  b / (m_mult);
                result = (1L << 31) * (b - b_div * m_mult) - b_div * m_rem;
                
                if (result < 0) {
                    result = (result + 1) % m + m - 1;
                }
            } else {
                result = 0;
            }

            if (a_mult != 0) {
                // (bx1) % q
                long m_div_a = m / a_mult; //q
                long b_div_q = b / m_div_a; //bx1q
                result = result - (b_div_q * (m - (a_mult * m_div_a)));

                if (result > 0) {
                    result -= m;
                }

                result = result + (a_mult * (b - (b_div_q * m_div_a)));

                if (result < 0) {
                    result = (result + 1) % m + m - 1;
                }
            }


            // bx1 % p
            long r_mult = result / m_mult; //q1
            result = (1L << 31) * (result - m_mult * r_mult) - r_mult * m_rem;

            if (result < 0) {
                result = (result + 1) % m + m - 1;
            }
        }


        // bx2 % q
        if (a_rem != 0) {
           
            long m_div_rem = m / a_rem;
            long b_div_rem = b / m_div_rem;
           
            result = result - (b_div_rem * (m - (a_rem * m_div_rem)));

            if (result > 0) {
                result -= m;
            }

            result = result + (a_rem * (b - (b_div_rem * m_div_rem)));

            if (result < 0) {
                result = (result + 1) % m + m - 1;
            }
        }
        // A result above m throws ArithmeticException instead of being returned.
        if ( result > m){
            throw new ArithmeticException();
        }
        return result;
    }
    
    public static void main(String[] args) {

        PdgfDefaultRandom rng = new PdgfDefaultRandom();
        // b and c come from absolute values of random longs, and getElementAndInverseElementModP
        // pairs b with its inverse modulo p.
        BigInteger pB = BigInteger.valueOf(0x7fff_ffff_ffff_fffaL);
        BigInteger bB = BigInteger.valueOf(Math.abs(rng.nextLong()));
        BigInteger cB = BigInteger.valueOf(Math.abs(rng.nextLong()));
        BigIntTupel tuple = BijectivePermutation.getElementAndInverseElementModP(rng, bB.longValue(), pB);
        BijectivePermutationParameter params = new BijectivePermutationParameter(pB.longValue(), pB, tuple.b, tuple.b_inv, cB);
        System.out.println(params);
      
        BijectivePermutationBigInt big = new BijectivePermutationBigInt(params);
        new BijectivePermutationModLongFallback(params);
        System.out.println(big);

        // speed test
        Benchmarker[] batch = createSpeedTestBatch(params);
        // Runs the batch built below.
        BenchmarkExecutor.start(batch, 3000, 4);
        
        System.out.println("starting correctness test (1min)");
    }

    
    /**
     * Each Benchmarker holds its own permutation instance and random generator. Full-range cases
     * draw y as (long)(nextDouble() * Long.MAX_VALUE). The "small y" cases draw from [10, 1009]
     * for perm and [1, 1000] for invPerm. The "big y" cases draw from [Long.MAX_VALUE - 1001,
     * Long.MAX_VALUE - 2].
     */
    private static Benchmarker[] createSpeedTestBatch(final BijectivePermutationParameter params) {
        ArrayList<Benchmarker<Object>> batch = new ArrayList<>();
        batch.add(new Benchmarker<Object>(BijectivePermutationBigInt.class.getName() + ".perm(y)", "",0.30){


            BijectivePermutation perm = new BijectivePermutationBigInt(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getPermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationBigInt.class.getName() + ".invPerm(y)", "",0.30){

            BijectivePermutation perm = new BijectivePermutationBigInt(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getInversePermutation(y);
            }
        });
        
         batch.add(new Benchmarker<Object>(BijectivePermutationModLongFallback.class.getName() + ".perm(y)", "",0.30){

            BijectivePermutation perm = new BijectivePermutationModLongFallback(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getPermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationModLongFallback.class.getName() + ".invPerm(y)", "",0.30){

            BijectivePermutation perm = new BijectivePermutationModLongFallback(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getInversePermutation(y);
            }
        });
        batch.add(new Benchmarker<Object>(BijectivePermutationModLongFallback.class.getName() + ".perm(y) small y", "",0.30){

            BijectivePermutation perm = new BijectivePermutationModLongFallback(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = 10;
            @Override
            public Object calc(long i) {
                long y = max+ (long) (rng.nextDouble() * 1000d);
                return perm.getPermutation(y);
            }
        });
        batch.add(new Benchmarker<Object>(BijectivePermutationModLongFallback.class.getName() + ".perm(y) big y", "",0.30){

            BijectivePermutation perm = new BijectivePermutationModLongFallback(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1000L - 1L;
            @Override
            public Object calc(long i) {
                long y = max+ (long) (rng.nextDouble() * 1000d);
                return perm.getPermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationModLongFallback.class.getName() + ".invPerm(y) small y", "",0.30){

            BijectivePermutation perm = new BijectivePermutationModLongFallback(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = 1;
            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000d);
                return perm.getInversePermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationModLongFallback.class.getName() + ".invPerm(y) big y", "",0.30){

            BijectivePermutation perm = new BijectivePermutationModLongFallback(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1000L - 1L;
            @Override
            public Object calc(long i) {
                long y = max+ (long) (rng.nextDouble() * 1000d);
                return perm.getInversePermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName()+ ".perm(y)", "",0.30){

            BijectivePermutation perm =new BijectivePermutationModLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getPermutation(y);
            }
        });
        
         batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName()+ ".invPerm(y)", "",0.30){

            BijectivePermutation perm =new BijectivePermutationModLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getInversePermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName()+ ".perm(y) small y", "",0.30){

            BijectivePermutation perm =new BijectivePermutationModLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = 10;
            @Override
            public Object calc(long i) {
                long y = max+ (long) (rng.nextDouble() * 1000d);
                return perm.getPermutation(y);
            }
        });
        
        batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName()+ ".perm(y) big y", "",0.30){

            BijectivePermutation perm =new BijectivePermutationModLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1000L - 1L;
            @Override
            public Object calc(long i) {
                long y = max+ (long) (rng.nextDouble() * 1000d);
                return perm.getPermutation(y);
            }
        });
        
         batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName()+ ".invPerm(y) small y", "",0.30){

            BijectivePermutation perm =new BijectivePermutationModLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = 1;
            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000d);
                return perm.getInversePermutation(y);
            }
        });
         
         batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName()+ ".invPerm(y) big y", "",0.30){

            BijectivePermutation perm =new BijectivePermutationModLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1000L - 1L;
            @Override
            public Object calc(long i) {
                long y = max+ (long) (rng.nextDouble() * 1000d);
                return perm.getInversePermutation(y);
            }
        });
        
        
        batch.add(new Benchmarker<Object>(BijectivePermutationLong.class.getName()+ ".perm(y)", "",0.30){

            BijectivePermutation perm =new BijectivePermutationLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getPermutation(y);
            }
        });
         batch.add(new Benchmarker<Object>(BijectivePermutationLong.class.getName()+ ".invPerm(y)", "",0.30){

            BijectivePermutation perm =new BijectivePermutationLong(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * ((double) Long.MAX_VALUE));
                return perm.getInversePermutation(y);
            }
        });
        
        // Returns a raw-typed array holding the entries in insertion order.
        return batch.toArray(new Benchmarker[batch.size()]);
        
    }

    /**
     * For the timer's run time, checks random y values in batches of 10000. Each side must satisfy
     * invPerm(perm(y)) = y and perm(invPerm(y)) = y, and both results must agree with the
     * BigInteger implementation. Every mismatch is printed; nothing is thrown.
     */
    private static void correctnessTest(PdgfDefaultRandom rng, BijectivePermutationBigInt big, BijectivePermutationModLongFallback mod) {
        Timer t = new Timer(TimeUnit.MINUTES.toMillis(1), "");
        t.start();
        int r = 0;
        while (t.isRunning()) {
            for (int i = 0; i < 10000; i++) {
                long y = Math.abs(rng.nextLong());
                long permBig = big.getPermutation(y);
                long invBig = big.getInversePermutation(y);
                long validate = big.getInversePermutation(permBig);
                if (y != validate) {
                    System.out.println("ERR: Big invPerm(perm(y))=y missmatch. y: " + y + " perm(y): " + permBig + " invPerm(perm(y): " + validate);
                }
                validate = big.getPermutation(invBig);
                if (y != validate) {
                    System.out.println("ERR: Big Perm(invPerm(y))=y missmatch. y: " + y + " invPerm(y): " + invBig + " perm(invPerm(y): " + validate);
                }
                long permMod = mod.getPermutation(y);
                long invMod = mod.getInversePermutation(y);
                validate = mod.getInversePermutation(permMod);
                if (y != validate) {
                    System.out.println("ERR: MOD invPerm(perm(y))=y missmatch. y: " + y + " perm(y): " + permMod + " invPerm(perm(y): " + validate);
                }
                validate = mod.getPermutation(invMod);
                if (y != validate) {
                    System.out.println("ERR: MOD Perm(invPerm(y))=y missmatch. y: " + y + " invPerm(y): " + invMod + " perm(invPerm(y): " + validate);
                }
                // Comparing against the BigInteger results catches cases where both round trips
                // agree but the mapping itself differs.
                if (permBig != permMod) {
                    System.out.println("ERR: MOD big.perm(y)!=mod.perm(y) y: " + y + " big.perm(y): " + permBig + " mod.perm(y): " + permMod);
                }
                if (invBig != invMod) {
                    System.out.println("ERR: MOD big.invPerm(y)!=mod.invPerm(y) y: " + y + " big.invPerm(y): " + invBig + " mod.invPerm(y): " + invMod);
                }
                
            }
        }
    }
    
    
    
    public static long modAddBig(long a, long b, long p){
        // BigInteger.mod always returns a non-negative value, which makes this a reference result
        // for modAdd.
        return BigInteger.valueOf(a).add(BigInteger.valueOf(b)).mod(BigInteger.valueOf(p)).longValue();
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when p, b and c match; b_inv and the precomputed fields are not
        // compared.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BijectivePermutationModLongFallback)) {
            return false;
        }
        BijectivePermutationModLongFallback o = (BijectivePermutationModLongFallback) obj;
        return (o.pL == pL && o.bL == bL && o.cL == cL);
    }

    @Override
    public int hashCode() {
        // Folds each of p, b and c to an int by XOR of its high and low halves and combines them,
        // matching the three fields compared in equals.
        return (int) (pL ^ (pL >>> 32)) ^ (int) (bL ^ (bL >>> 32)) ^ (int) (cL ^ (cL >>> 32));
    }
    
    
}
