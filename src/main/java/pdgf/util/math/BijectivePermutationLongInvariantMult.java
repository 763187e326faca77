package pdgf.util.math;

import java.math.BigInteger;
import java.util.ArrayList;

import pdgf.common.NumberUtils;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * {@link BijectivePermutationLongInvariantMult} implements a pseudorandom
 * permutation without repetition on long values.
 * A pseudorandom permutation is a bijective map
 * from a finite set {0,1,....,len(A)} = A onto itself, such that for
 * different inputs i and j the outputs, which are themselves elements of
 * {0,1,...len(A)}, should not have any discernible pattern.
 *
 * The permutation is computed as <tt>(x * b + c) mod p</tt>, its inverse as
 * <tt>(y - c) * b_inv mod p</tt>. Instead of a division, the reduction
 * modulo p multiplies with a precomputed double reciprocal of p.
 *
 **/
public class BijectivePermutationLongInvariantMult extends BijectivePermutation {

	private final long b_invL;
	private final double p_inv_d;
	private final long bL;
	private final long cL;
	private final long pL;

	/**
	 * Create a Instance of the {@link BijectivePermutationLongInvariantMult}
	 * class.
	 * 
	 * The permutation is <tt>perm(x) = (x * b + c) mod p</tt>. The result of
	 * x * b is computed in long arithmetic.
	 * 
	 * @param parameterObject the initialize parameter got from {@link BijectivePermutation#getPermutationParameters}
	 */
	protected BijectivePermutationLongInvariantMult(
			BijectivePermutationParameter parameterObject) {
		super(parameterObject, parameterObject.max);
		this.pL = parameterObject.p.longValue();
		this.bL = parameterObject.b.longValue();
		this.b_invL = parameterObject.b_inv.longValue();
		this.cL = parameterObject.c.longValue();
		// The reciprocal is computed once here, so each reduction needs a multiplication instead
		// of a division.
		this.p_inv_d = 1.0 / pL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("\n").append("bl: ").append(bL).append(" b_invL: ")
				.append(b_invL).append(" cL: ").append(cL).append(" pl: ")
				.append(pL);
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPermutation(BigInteger x) {
		// This overload reduces with plain %, not with the reciprocal.
		return (x.longValue() * bL + cL) % pL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPermutation(long x) {
		// x*b + c must fit in a long and be non-negative for the result to land in [0, p).
		long tmp = x*bL + cL;
		// subtract the estimated quotient times p, then correct a remaining p
		tmp -= ((long)(tmp * p_inv_d))*pL;
		// One correction step is taken each way, so the estimate may be one short or one over,
		// which leaves tmp in [p, 2p) or [-p, 0) before these lines.
		tmp = (tmp >= pL) ? tmp - pL : tmp;
		tmp = (tmp < 0) ? tmp + pL : tmp;
		return tmp;
	}

	/**
	 * Test if x is in range.
	 * 
	 * @param x
	 */
	public void checkParameterBounds(long x) {
		if (x >= pL) {
			throw new IllegalArgumentException(
					"x is out of bounds. Allowed range: [0," + (pL - 1)
							+ "] x: " + x + this);
		}
	}

	/**
	 * Find value i, inverse to permutation(i)
	 * 
	 * @param y
	 * @return the value i with permutation(i) == y
	 */
	@Override
	public long getInversePermutation(BigInteger y) {
		return getInversePermutation(y.longValue());
	}

	/**
	 * Find value i, inverse to permutation(i)
	 * 
	 * @param y
	 * @return the value i with permutation(i) == y
	 */
	@Override
	public long getInversePermutation(long y) {
		// For y < c the product is negative and truncation goes toward zero, so the remainder
		// below can lie in (-p, 0).
		long tmp = (y - cL) * b_invL;
		long res = tmp - ((long)(tmp * p_inv_d))*pL;
		// A negative remainder is lifted by one addition of p, one of p or more lowered by one subtraction.
		res = (res < 0) ? res + pL : res;
		res = (res >= pL) ? res - pL : res;
		return res;
	}

	/***********************************************************************
	 * Test functions
	 ***********************************************************************/
	/**
	 * Testing and examples.
	 * The example functions shows how to use the bijective permutation and
	 * usage of {@link Benchmarker}s.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		PdgfDefaultRandom r = new PdgfDefaultRandom(12341234L);
		long max = NumberUtils.pow(2L, 34) + 1;
		System.out.println("max: " + max + " is power of 2: " + NumberUtils.isPowOf2(max));
		// init random parameters for permutation
		BijectivePermutationParameter param =
				BijectivePermutation.getPermutationParameters(max, r);
		System.out.println(param);

		BijectivePermutationLongInvariantMult bp = new BijectivePermutationLongInvariantMult(param);

		// run benchmark
		ArrayList<Benchmarker<Long>> batch = new ArrayList<Benchmarker<Long>>();
		// Both implementations get the same parameters in one batch, so their timings compare
		// directly.
		runBenchmark(batch, new BijectivePermutationLongInvariantMult(param));
		runBenchmark(batch, new BijectivePermutationLong(param));
		// now lets start the benchmarks
		BenchmarkExecutor.start(batch, 3000L, 3);
	
	}

	private static void runBenchmark(ArrayList<Benchmarker<Long>> batch,
			BijectivePermutation bp) {
		// The class name prefix keeps the entries of the two implementations apart in the output.
		batch.add(new Benchmarker<Long>(bp.getClass().getSimpleName()+".getInversePermutation", "", .3) {
			BijectivePermutation perm = bp;

			@Override
			public Long calc(long i) {
				/* The permutation-function which is benchmarked */
				return perm.getInversePermutation(i);
			}
		});

		batch.add(new Benchmarker<Long>(bp.getClass().getSimpleName()+".getPermutation", "", .3) {
			BijectivePermutation perm = bp;

			@Override
			public Long calc(long i) {
				/* The permutation-function which is benchmarked */
				return perm.getPermutation(i);
			}
		});
	}

	/***********************************************************************
	 * Special math function implementations.
	 ***********************************************************************/

	/**
	 * {@link BigInteger#mod(BigInteger)} implemented for long.
	 * <ul>
	 * <li>mathematicalMod(5, 3) -&gt; 2</li>
	 * <li>mathematicalMod(-5, 3) -&gt; 1</li>
	 * </ul>
	 *
	 * @param x
	 * @param modulus
	 *            Mathematical mod must be positive.
	 * @return x mod modulus
	 */
	public static long mathematicalMod(long x, long modulus) {
		return ((x % modulus) + modulus) % modulus;
	}

	/**
	 * {@link BigInteger#mod(BigInteger)} implemented for int.
	 *
	 * @param x
	 * @param modulus
	 *            Mathematical mod parameter must be positive.
	 * @return x mod modulus
	 */
	public static int mathematicalMod(int x, int modulus) {
		return ((x % modulus) + modulus) % modulus;
	}
	/**
	 * compare
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if( !(obj instanceof BijectivePermutationLongInvariantMult) ) {
			return false;
		}
		BijectivePermutationLongInvariantMult o = (BijectivePermutationLongInvariantMult) obj;
		// p_inv_d and b_inv are left out because both follow from p and b.
		return 	o.pL == pL && o.bL == bL && o.cL == cL;
	}

	@Override
	public int hashCode() {
		return (int)(pL^pL>>>32)^(int)(bL^bL>>>32)^(int)(cL^cL>>>32);
	}

}
