/*
 * Implements the bijection x = (b * y + c) mod p and its inverse y = b_inv * (x - c) mod p in long
 * arithmetic instead of BigInteger, by splitting each operand at 2^31 and reducing every product
 * with Schrage-style steps. The constructor narrows p, b, b_inv and c from the parameter object
 * and precomputes the split of p and (b * 2^31) mod p. multModAdd_pre reuses those values on every
 * forward call, and subMultMod_pre serves the inverse. The static multModAdd, multMod and
 * subMultMod run the same steps for arbitrary arguments and recompute the splits on each call. A
 * main method times this class against the BigInteger, ModLong and Long variants through
 * Benchmarker objects, and a one-minute loop cross-checks round trips and agreement with the
 * BigInteger version.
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
 * uses precalc for params (b,b_inv,c)
 */
public class BijectivePermutationModLongPrecalc extends BijectivePermutation {

    /**
     * linear param b
     * x = (b * y + c) mod p
     */
    private final long bL;

    /**
     * linear inverse param b_inv
     * x = (b_inv * (y - c+p)) mod p
     * modInverse(b,p)
     */
    private final long b_invL;

    /**
     * linear param c
     * x = (b * y + c) mod p
     */
    private final long cL;

    /**
     * modulus <p> as well as upper bound
     * for permutation
     * <code> x is element of [0,p[</code>
     */
    private final long pL;

    /**
     * p split at 2^31 as p = p_mult * 2^31 + p_rem, so p_mult is the Schrage quotient and p_rem
     * the remainder whenever a partial result is multiplied by 2^31 mod p; b_mult is b div p_mult
     * and is needed only to build l20.
     */
    private final long p_mult;
    private final long p_rem;
    private final long b_mult;

    /**
     * precalculated (b * 2^31) mod p, used for the high part of large inputs
     */
    private final long l20;

    /**
     * Long.MAX_VALUE / b and Long.MAX_VALUE / b_inv, the largest factors whose product with b or
     * b_inv still fits in a long; a zero b or b_inv makes these divisions throw
     * ArithmeticException during construction.
     */
    private long b_mulOverflowThreshold = 0l;
    private long b_inv_mulOverflowThreshold = 0l;

    /**
     * 
     * @param params permutation parameters (max, p, b, b_inv, c)
     */
    protected BijectivePermutationModLongPrecalc(
            BijectivePermutationParameter params) {
        super(params, params.max);

        // longValue keeps only the low 64 bits of each BigInteger, so p, b, b_inv and c are
        // expected to fit in a long.
        pL = params.p.longValue();
        bL = params.b.longValue();
        b_invL = params.b_inv.longValue();
        cL = params.c.longValue();

        // p must be at least 2^31: a smaller p makes p_mult zero, and the division b / p_mult two
        // lines below then throws ArithmeticException.
        p_mult = pL / 0x80000000l;
        p_rem = pL - 0x80000000l * p_mult;
        b_mult = bL / p_mult;
        b_mulOverflowThreshold = Long.MAX_VALUE / bL;
        b_inv_mulOverflowThreshold = Long.MAX_VALUE / b_invL;
        // Schrage's identity with q = p_mult and r = p_rem gives b * 2^31 ≡ 2^31 * (b mod q) - r *
        // (b div q) (mod p); the difference can be negative and is lifted into [0, p) next.
        long l20 = (0x80000000l * (bL - b_mult * p_mult) - b_mult * p_rem);
        if (l20 < 0l) {
            // (v + 1) % p + p - 1 maps any negative v to its residue in [0, p): v = -1 gives 0 + p
            // - 1 = p - 1, and v = -p gives (1 - p) + p - 1 = 0, where the plainer v % p + p would
            // return p.
            l20 = (l20 + 1) % pL + pL - 1;
        }
        this.l20 = l20;

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Appends the narrowed long copies of the parameters after the base class text.
        sb.append(super.toString());
        sb.append("\nbl: ").append(bL).append(" b_invL: ").append(b_invL)
                .append(" cL: ").append(cL).append(" pl: ").append(pL);
        return sb.toString();
    }

    @Override
    public long getPermutation(BigInteger y) {
        // BigInteger.longValue keeps only the low 64 bits, so a larger y wraps before it is
        // permuted.
        return getPermutation(y.longValue());
    }

    @Override
    public final long getPermutation(long y) {

        // Delegates to multModAdd_pre, which expects a non-negative y.
        return multModAdd_pre(y);
    }

    @Override
    public long getInversePermutation(BigInteger y) {
        // Same narrowing as the forward BigInteger overload.
        return getInversePermutation(y.longValue());
    }

    @Override
    public long getInversePermutation(long x) {

        // Delegates to subMultMod_pre; composing it with getPermutation returns the original value
        // when b * b_inv ≡ 1 (mod p).
        return subMultMod_pre(x);
    }

    /**
     * Builds the message from the bound p - 1 and throws IllegalArgumentException, so it never
     * returns normally.
     */
    private void validationError(long y) {
        throw new IllegalArgumentException(
                "x is out of bounds. Allowed range: [0," + (this.pL - 1)
                        + "] x: " + y);
    }

    static long modSub(long x, long y, long p) {
        // For x and y in [0, p) the difference lies in (-p, p); a negative one is lifted by adding
        // p, e.g. x = 2, y = 5, p = 7 gives -3 and then 4.
        long tmp = x - y;
        if (tmp < 0) {
            tmp = (tmp + p) % p;
        }
        return tmp;
    }

    static long modAdd(long x, long y, long p) {
        // For x and y in [0, p) a sum of at least 2^63 wraps to a negative long; subtracting p
        // wraps it back to the true x + y - p, which is non-negative, and % p then leaves the sum
        // mod p.
        long tmp = x + y;
        if (tmp < 0) {
            tmp -= p;
        }
        return tmp % p;
    }

    static long modMul_defect(long a, long b, long m) {
        long ret = 0;

        if (a < b) {
            long tmp = b;
            b = a;
            a = tmp;
        }
        while (b > 0) {
            while (a < m) {
                if ((b & 1l) > 0) {
                    ret += a;
                }
                a <<= 1;
                b >>= 1;
            }
            // mod branch
            a -= m;
            while (ret >= m) {
                ret -= m;
            }
            // reset
            if (a < b) {
                long tmp = b;
                b = a;
                a = tmp;
            }
        }
        return ret;
    }

    /**
     * Returns (b * a + c) mod p for non-negative a by splitting a = a_mult * 2^31 + a_rem, so each
     * product has a factor below 2^31: the high part forms (b * a_mult) mod p and multiplies it by
     * 2^31 mod p, then the low part adds (b * a_rem) mod p.
     */
    public long multModAdd_pre(long a) {
        long tmp;
        long a_rem;
        // Inputs below 2^31 skip the high part; tmp starts at 0 and only the low-part step runs.
        if (a < 0x80000000l) {
            a_rem = a;
            tmp = 0;
        } else {
            long a_mult = a / 0x80000000l;
            a_rem = a - 0x80000000l * a_mult;
            // a_mult can reach 2^32 - 1 for a near Long.MAX_VALUE, too large for one multiplier
            // below 2^31, so its top 2^31 is removed and its share b * 2^31 mod p is taken from
            // l20; e.g. a = 2^62 gives a_mult = 2^31, reduced to 0 with tmp = l20.
            if (a_mult >= 0x80000000l) {
                a_mult -= 0x80000000l;
                tmp = l20;
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                // Schrage with multiplier a_mult: q = p div a_mult and r = p - a_mult * q give
                // a_mult * b ≡ a_mult * (b mod q) - r * (b div q) (mod p); the subtracted term
                // comes first and, if tmp is still positive, p is removed so tmp lies in (-p, 0],
                // and the added term, below a_mult * q <= p, keeps the sum under p.
                long pl_a_mult = pL / a_mult;
                long pL_a_rem = bL / pl_a_mult;
                tmp -= (pL_a_rem * (pL - a_mult * pl_a_mult));
                if (tmp > 0) {
                    tmp = (tmp - pL);
                }
                tmp += a_mult * (bL - pL_a_rem * pl_a_mult);
                // A negative sum is mapped into [0, p) with the (v + 1) % p + p - 1 form used
                // throughout.
                if (tmp < 0) {
                    tmp = (tmp + 1) % pL + pL - 1;
                }
            }
            // Multiplies the accumulated (b * a_mult) mod p by 2^31 mod p with the same identity,
            // here with q = p_mult and r = p_rem: 2^31 * (tmp mod p_mult) - p_rem * (tmp div
            // p_mult).
            long tmp_p_mult = tmp / p_mult;
            tmp = (0x80000000l * (tmp - tmp_p_mult * p_mult) - tmp_p_mult
                    * p_rem);
            // The shifted high part is brought back into [0, p) so the low-part step starts from a
            // reduced value.
            if (tmp < 0) {
                tmp = (tmp + 1) % pL + pL - 1;
            }

        }

        // Low part adds (b * a_rem) mod p onto the high part with the same Schrage step; an a_rem
        // of 0 adds nothing and is skipped, which also avoids dividing p by zero.
        if (a_rem != 0) {
            long pl_a_rem = pL / a_rem;
            long b_a_rem = bL / pl_a_rem;

            tmp -= (b_a_rem * (pL - a_rem * pl_a_rem));
            // Keeps tmp in (-p, 0] before the non-negative term is added, as in the high part.
            if (tmp > 0) {
                tmp = (tmp - pL);
            }
            tmp += a_rem * (bL - b_a_rem * pl_a_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % pL + pL - 1;
            }
        }
        // Adds c as tmp - p + c so the sum never passes Long.MAX_VALUE: with tmp and c in [0, p)
        // the value lies in [-p, p) and one addition of p corrects the negative case; e.g. p = 7,
        // tmp = 5, c = 4 gives 2, while tmp = 1, c = 2 gives -4 and then 3.
        tmp = tmp - pL + cL;
        if (tmp < 0) {
            tmp += pL;
        }

        return tmp;
    }

    /**
     * Same computation as multModAdd_pre for any multiplier b and modulus m, giving (a * b + c)
     * mod m; once a reaches 2^31, m must be at least 2^31 because m_mult is used as a divisor, and
     * the split of m is recomputed per call.
     */
    public static long multModAdd(long a, long b, long c, long m) {
        long tmp;
        long a_rem;
        if (a < 0x80000000l) {
            a_rem = a;
            tmp = 0;
        } else {
            long a_mult = a / 0x80000000l;
            a_rem = a - 0x80000000l * a_mult;
            long m_mult = m / 0x80000000l;
            long m_rem = m - 0x80000000l * m_mult;

            if (a_mult >= 0x80000000l) {
                a_mult -= 0x80000000l;
                // Computes b * 2^31 mod m inline; multModAdd_pre reads this value from l20
                // instead.
                long b_m_mult = b / m_mult;
                tmp = (0x80000000l * (b - b_m_mult * m_mult) - b_m_mult
                        * m_rem);
                if (tmp < 0) {
                    tmp = (tmp + 1) % m + m - 1;
                }
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                long pl_a_mult = m / a_mult;
                long pL_a_rem = b / pl_a_mult;
                tmp -= (pL_a_rem * (m - a_mult * pl_a_mult));
                if (tmp > 0) {
                    tmp = (tmp - m);
                }
                tmp += a_mult * (b - pL_a_rem * pl_a_mult);
                if (tmp < 0) {
                    tmp = (tmp + 1) % m + m - 1;
                }
            }
            long tmp_m_mult = tmp / m_mult;
            tmp = (0x80000000l * (tmp - tmp_m_mult * m_mult) - tmp_m_mult
                    * m_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % m + m - 1;
            }

        }

        if (a_rem != 0) {
            long pl_a_rem = m / a_rem;
            long b_a_rem = b / pl_a_rem;

            tmp -= (b_a_rem * (m - a_rem * pl_a_rem));
            if (tmp > 0) {
                tmp = (tmp - m);
            }
            tmp += a_rem * (b - b_a_rem * pl_a_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % m + m - 1;
            }
        }
        tmp = tmp - m + c;
        if (tmp < 0) {
            tmp += m;
        }

        return tmp;
    }

    /**
     * Returns (a * b) mod m with the same split as multModAdd but without adding c; subMultMod_pre
     * uses it to get 2^31 * b_inv mod p.
     */
    public static long multMod(long a, long b, long m) {
        long tmp;
        long a_rem;
        if (a < 0x80000000l) {
            a_rem = a;
            tmp = 0;
        } else {
            long a_mult = a / 0x80000000l;
            a_rem = a - 0x80000000l * a_mult;
            long m_mult = m / 0x80000000l;
            long m_rem = m - 0x80000000l * m_mult;

            if (a_mult >= 0x80000000l) {
                a_mult -= 0x80000000l;
                long b_m_mult = b / m_mult;
                tmp = (0x80000000l * (b - b_m_mult * m_mult) - b_m_mult
                        * m_rem);
                if (tmp < 0) {
                    tmp = (tmp + 1) % m + m - 1;
                }
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                long pl_a_mult = m / a_mult;
                long pL_a_rem = b / pl_a_mult;
                tmp -= (pL_a_rem * (m - a_mult * pl_a_mult));
                if (tmp > 0) {
                    tmp = (tmp - m);
                }
                tmp += a_mult * (b - pL_a_rem * pl_a_mult);
                if (tmp < 0) {
                    tmp = (tmp + 1) % m + m - 1;
                }
            }
            long tmp_m_mult = tmp / m_mult;
            tmp = (0x80000000l * (tmp - tmp_m_mult * m_mult) - tmp_m_mult
                    * m_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % m + m - 1;
            }

        }

        if (a_rem != 0) {
            long pl_a_rem = m / a_rem;
            long b_a_rem = b / pl_a_rem;

            tmp -= (b_a_rem * (m - a_rem * pl_a_rem));
            if (tmp > 0) {
                tmp = (tmp - m);
            }
            tmp += a_rem * (b - b_a_rem * pl_a_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % m + m - 1;
            }
        }

        return tmp;
    }

    /**
     * Inverse map: subtracts c, brings the difference into [0, p), then multiplies by b_inv mod p
     * with the same two-part scheme as multModAdd_pre; an input equal to c yields 0, matching
     * getPermutation(0) = c.
     */
    public long subMultMod_pre(long a) {
        a -= cL;
        if (a < 0) {
            // For a and c in [0, p) the difference lies in (-p, 0) here, so adding p lands it in
            // (0, p).
            a = (a + pL) % pL;
        }
        long tmp;
        long a_rem;
        if (a < 0x80000000l) {
            a_rem = a;
            tmp = 0;
        } else {
            long a_mult = a / 0x80000000l;
            a_rem = a - 0x80000000l * a_mult;

            if (a_mult >= 0x80000000l) {
                a_mult -= 0x80000000l;
                // The top 2^31 of a_mult contributes 2^31 * b_inv mod p, which this direction
                // obtains through multMod on each call rather than from a field.
                tmp = multMod(0x80000000l, b_invL, pL);
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                long pl_a_mult = pL / a_mult;
                long pL_a_rem = b_invL / pl_a_mult;
                tmp -= (pL_a_rem * (pL - a_mult * pl_a_mult));
                if (tmp > 0) {
                    tmp = (tmp - pL);
                }
                tmp += a_mult * (b_invL - pL_a_rem * pl_a_mult);
                if (tmp < 0) {
                    tmp = (tmp + 1) % pL + pL - 1;
                }
            }
            long tmp_p_mult = tmp / p_mult;
            tmp = (0x80000000l * (tmp - tmp_p_mult * p_mult) - tmp_p_mult
                    * p_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % pL + pL - 1;
            }

        }

        if (a_rem != 0) {
            long pl_a_rem = pL / a_rem;
            long b_a_rem = b_invL / pl_a_rem;

            tmp -= (b_a_rem * (pL - a_rem * pl_a_rem));
            if (tmp > 0) {
                tmp = (tmp - pL);
            }
            tmp += a_rem * (b_invL - b_a_rem * pl_a_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % pL + pL - 1;
            }
        }

        return tmp;
    }

    /**
     * Static form of subMultMod_pre for any b and m, returning ((a - c) * b) mod m; a result above
     * m after the multiplication raises ArithmeticException.
     */
    public static long subMultMod(long a, long b, long c, long m) {
        a -= c;
        if (a < 0) {
            a = (a + m) % m;
        }

        long tmp;
        long a_rem;
        if (a < 0x80000000l) {
            a_rem = a;
            tmp = 0;
        } else {
            long a_mult = a / 0x80000000l;
            a_rem = a - 0x80000000l * a_mult;
            long m_mult = m / 0x80000000l;
            long m_rem = m - 0x80000000l * m_mult;

            if (a_mult >= 0x80000000l) {
                a_mult -= 0x80000000l;
                long b_m_mult = b / m_mult;
                tmp = (0x80000000l * (b - b_m_mult * m_mult) - b_m_mult
                        * m_rem);
                if (tmp < 0) {
                    tmp = (tmp + 1) % m + m - 1;
                }
            } else {
                tmp = 0;
            }

            if (a_mult != 0) {
                long pl_a_mult = m / a_mult;
                long pL_a_rem = b / pl_a_mult;
                tmp -= (pL_a_rem * (m - a_mult * pl_a_mult));
                if (tmp > 0) {
                    tmp = (tmp - m);
                }
                tmp += a_mult * (b - pL_a_rem * pl_a_mult);
                if (tmp < 0) {
                    tmp = (tmp + 1) % m + m - 1;
                }
            }
            long tmp_m_mult = tmp / m_mult;
            tmp = (0x80000000l * (tmp - tmp_m_mult * m_mult) - tmp_m_mult
                    * m_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % m + m - 1;
            }

        }

        if (a_rem != 0) {
            long pl_a_rem = m / a_rem;
            long b_a_rem = b / pl_a_rem;

            tmp -= (b_a_rem * (m - a_rem * pl_a_rem));
            if (tmp > 0) {
                tmp = (tmp - m);
            }
            tmp += a_rem * (b - b_a_rem * pl_a_rem);
            if (tmp < 0) {
                tmp = (tmp + 1) % m + m - 1;
            }
        }

        if (tmp > m) {
            throw new ArithmeticException();
        }
        return tmp;
    }

    /**
     * Benchmark driver: builds one parameter set with a fixed modulus, random b and c and the
     * matching b_inv, prints it, and runs the speed batch through BenchmarkExecutor.
     */
    public static void main(String[] args) {
        PdgfDefaultRandom rng = new PdgfDefaultRandom();

        BigInteger pB = BigInteger.valueOf(9223372036854775802L);
        BigInteger bB = BigInteger.valueOf(Math.abs(rng.nextLong()));
        BigInteger cB = BigInteger.valueOf(Math.abs(rng.nextLong()));
        // getElementAndInverseElementModP returns b together with b_inv in one tuple, and the
        // parameter object takes both as they are.
        BigIntTupel tuple = getElementAndInverseElementModP(rng,
                bB.longValue(), pB);
        // max is passed as p itself, so the permutation range is [0, p).
        BijectivePermutationParameter params = new BijectivePermutationParameter(
                pB.longValue(), pB, tuple.b, tuple.b_inv, cB);

        System.out.println(params);
        BijectivePermutationBigInt big = new BijectivePermutationBigInt(params);
        BijectivePermutationModLongPrecalc mod = new BijectivePermutationModLongPrecalc(
                params);

        System.out.println(big);

        Benchmarker[] batch = createSpeedTestBatch(params);

        BenchmarkExecutor.start(batch, 3000, 4);
        System.out.println("starting correctness test (1min)");
    }

    /**
     * Builds one Benchmarker per implementation and direction; each anonymous subclass owns its
     * own permutation instance and PdgfDefaultRandom, and every calc call also draws its own y;
     * all variants receive the same params.
     */
    private static Benchmarker[] createSpeedTestBatch(
            BijectivePermutationParameter params) {

        ArrayList<Benchmarker<Object>> batch = new ArrayList<Benchmarker<Object>>();

        // BIG INT

        batch.add(new Benchmarker<Object>(
                BijectivePermutationBigInt.class.getName() + ".perm(y)", "",
                0.3) {
            BijectivePermutation perm = new BijectivePermutationBigInt(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                // rng.nextDouble() * Long.MAX_VALUE spreads y over the non-negative long range, so
                // nearly every draw takes the two-part path above 2^31.
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getPermutation(y);
            }
        });

        batch.add(new Benchmarker<Object>(
                BijectivePermutationBigInt.class.getName()
                        + ".invPerm(y)", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationBigInt(params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getInversePermutation(y);
            }
        });

        // END BIG


        // MOD LONG PRECALC
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLongPrecalc.class.getName() + ".perm(y)",
                "", 0.3) {
            // The precalculated variant is timed on full-range, small and large y in both
            // directions, separating the single-step path below 2^31 from the l20 path near
            // Long.MAX_VALUE.
            BijectivePermutation perm = new BijectivePermutationModLongPrecalc(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getPermutation(y);
            }
        });

        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLongPrecalc.class.getName()
                        + ".invPerm(y)", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLongPrecalc(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getInversePermutation(y);
            }
        });

        // test for small y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLongPrecalc.class.getName()
                        + ".perm(y) small y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLongPrecalc(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            // Small-y case: y = 10 + [0, 1000), so each call stays below 2^31 and runs only the
            // low-part step.
            long max = 10L;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getPermutation(y);
            }
        });
        // test for big y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLongPrecalc.class.getName()
                        + ".perm(y) big y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLongPrecalc(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            // Big-y case: y runs from Long.MAX_VALUE - 1001 to Long.MAX_VALUE - 2, where a_mult is
            // at least 2^31 and the branch through l20 runs.
            long max = Long.MAX_VALUE - 1001;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getPermutation(y);
            }
        });

        // test for small y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLongPrecalc.class.getName()
                        + ".invPerm(y) small y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLongPrecalc(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            // The inverse small case starts at 1, but subMultMod_pre first subtracts c, so the
            // value it multiplies is generally not small.
            long max = 1L;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getInversePermutation(y);
            }
        });
        // test for big y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLongPrecalc.class.getName()
                        + ".invPerm(y) big y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLongPrecalc(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1001;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getInversePermutation(y);
            }
        });
        // END MOD LONG PRECALC

        // MOD LONG
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLong.class.getName() + ".perm(y)",
                "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getPermutation(y);
            }
        });

        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLong.class.getName()
                        + ".invPerm(y)", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getInversePermutation(y);
            }
        });

        // test for small y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLong.class.getName()
                        + ".perm(y) small y", "", 0.3) {
            // The ModLong variant repeats the same small and big y patterns, so both long
            // implementations are timed on equal inputs.
            BijectivePermutation perm = new BijectivePermutationModLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = 10L;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getPermutation(y);
            }
        });
        // test for big y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLong.class.getName()
                        + ".perm(y) big y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1001;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getPermutation(y);
            }
        });

        // test for small y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLong.class.getName()
                        + ".invPerm(y) small y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = 1L;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getInversePermutation(y);
            }
        });
        // test for big y
        batch.add(new Benchmarker<Object>(
                BijectivePermutationModLong.class.getName()
                        + ".invPerm(y) big y", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationModLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();
            long max = Long.MAX_VALUE - 1001;

            @Override
            public Object calc(long i) {
                long y = max + (long) (rng.nextDouble() * 1000);
                return perm.getInversePermutation(y);
            }
        });
        // END MOD LONG

        // LINEAR
        batch.add(new Benchmarker<Object>(
                BijectivePermutationLong.class.getName() + ".perm(y)",
                "", 0.3) {
            // The Long variant is measured only over full-range y, in both directions.
            BijectivePermutation perm = new BijectivePermutationLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getPermutation(y);
            }
        });

        batch.add(new Benchmarker<Object>(
                BijectivePermutationLong.class.getName()
                        + ".invPerm(y)", "", 0.3) {
            BijectivePermutation perm = new BijectivePermutationLong(
                    params);
            PdgfDefaultRandom rng = new PdgfDefaultRandom();

            @Override
            public Object calc(long i) {
                long y = (long) (rng.nextDouble() * Long.MAX_VALUE);
                return perm.getInversePermutation(y);
            }
        });
        // END LINEAR

        return batch
                .toArray(new Benchmarker[batch.size()]);
    }

    /**
     * Runs in batches of 10,000 random y until the one-minute Timer stops; for each y it checks
     * that invPerm(perm(y)) and perm(invPerm(y)) return y for both implementations and that both
     * give the same forward and inverse values, printing each mismatch and continuing.
     */
    private static void correctnessTest(PdgfDefaultRandom rng,
            BijectivePermutationBigInt big, BijectivePermutationModLongPrecalc mod) {
        Timer t = new Timer(TimeUnit.MINUTES.toMillis(1l), "");
        t.start();
        int r = 0;
        while (t.isRunning()) {
            // The Timer is checked only between batches, so a run can exceed one minute by up to
            // one batch.
            for (int i = 0; i < 10000; i++) {
                long y = Math.abs(rng.nextLong());
                long permBig = big.getPermutation(y);
                long invBig = big.getInversePermutation(y);
                long validate = big.getInversePermutation(permBig);
                if (y != validate) {
                    System.out
                            .println("ERR: Big invPerm(perm(y))=y missmatch. y: "
                                    + y
                                    + " perm(y): "
                                    + permBig
                                    + " invPerm(perm(y): " + validate);
                }
                validate = big.getPermutation(invBig);
                if (y != validate) {
                    System.out
                            .println("ERR: Big Perm(invPerm(y))=y missmatch. y: "
                                    + y
                                    + " invPerm(y): "
                                    + invBig
                                    + " perm(invPerm(y): " + validate);
                }

                long permMod = mod.getPermutation(y);
                long invMod = mod.getInversePermutation(y);
                validate = mod.getInversePermutation(permMod);
                if (y != validate) {
                    System.out
                            .println("ERR: MOD invPerm(perm(y))=y missmatch. y: "
                                    + y
                                    + " perm(y): "
                                    + permBig
                                    + " invPerm(perm(y): " + validate);
                }
                validate = mod.getPermutation(invMod);
                if (y != validate) {
                    System.out
                            .println("ERR: MOD Perm(invPerm(y))=y missmatch. y: "
                                    + y
                                    + " invPerm(y): "
                                    + invBig
                                    + " perm(invPerm(y): " + validate);
                }

                // Cross-check of the long results against the BigInteger results for the same y.
                if (permBig != permMod) {
                    System.out
                            .println("ERR: MOD big.perm(y)!=mod.perm(y) y: "
                                    + y
                                    + " big.perm(y): "
                                    + permBig
                                    + " mod.perm(y): " + permMod);
                }
                if (invBig != invMod) {
                    System.out
                            .println("ERR: MOD big.invPerm(y)!=mod.invPerm(y) y: "
                                    + y
                                    + " big.invPerm(y): "
                                    + invBig
                                    + " mod.invPerm(y): " + invMod);
                }
            }
        }
    }

    /**
     * BigInteger form of (a + b) mod m: the sum cannot overflow and BigInteger.mod returns a value
     * in [0, m), so its results can be compared with modAdd.
     */
    public static long modAddBig(long a, long b, long m) {
        return BigInteger.valueOf(a).add(BigInteger.valueOf(b))
                .mod(BigInteger.valueOf(m)).longValue();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only p, b and c; b_inv and max are not consulted.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BijectivePermutationModLongPrecalc)) {
            return false;
        }
        BijectivePermutationModLongPrecalc o = (BijectivePermutationModLongPrecalc) obj;
        return o.pL == this.pL && o.bL == this.bL
                && o.cL == this.cL;
    }

    @Override
    public int hashCode() {
        // XOR-folds each of p, b and c to 32 bits and combines them, using the same three fields
        // as equals so equal objects hash alike.
        return (int) (this.pL ^ (this.pL >>> 32)) ^ (int) (this.bL
                ^ (this.bL >>> 32)) ^ (int) (this.cL ^ (this.cL >>> 32));
    }
}
