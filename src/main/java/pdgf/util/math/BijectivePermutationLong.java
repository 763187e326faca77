package pdgf.util.math;

import java.math.BigInteger;
import java.util.ArrayList;

import pdgf.common.NumberUtils;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * {@link BijectivePermutationLong} implements a pseudorandom permutation
 * without repetition on long values.
 * A pseudorandom permutation is a bijective map
 * from a finite set {0,1,....,len(A)} = A onto itself, such that for
 * different inputs i and j the outputs, which are themselves elements of
 * {0,1,...len(A)}, should not have any discernible pattern.
 *
 * The permutation is computed as <tt>(x * b + c) mod p</tt>, its inverse as
 * <tt>(y - c) * b_inv mod p</tt>.
 *
 **/
public class BijectivePermutationLong extends BijectivePermutation {

	private final long b_invL;
	private final long bL;
	private final long cL;
	private final long pL;

	/**
	 * Create a Instance of the {@link BijectivePermutationLong} class.
	 * 
	 * The permutation is <tt>perm(x) = (x * b + c) mod p</tt>. The result of
	 * x * b is computed in long arithmetic.
	 * 
	 * @param parameterObject the initialize parameter got from {@link BijectivePermutation#getPermutationParameters}
	 */
	protected BijectivePermutationLong(
			BijectivePermutationParameter parameterObject) {
		super(parameterObject, parameterObject.max);
		this.pL = parameterObject.p.longValue();
		this.bL = parameterObject.b.longValue();
		this.b_invL = parameterObject.b_inv.longValue();
		this.cL = parameterObject.c.longValue();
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
		// longValue keeps only the low 64 bits of x, so x must already be a long-sized value below
		// p.
		return (x.longValue() * bL + cL) % pL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPermutation(long x) {
		// The result lies in [0, p) only while x*b + c stays non-negative and fits in a long.
		return (x * bL + cL) % pL;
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
							+ "] x: " + x);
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
		// Java's % keeps the sign of the dividend, so y < c gives a remainder in (-p, 0) and one
		// addition of p brings it into [0, p). Example: p=7, c=5, b_inv=3, y=2 gives (2-5)*3 = -9,
		// -9 % 7 = -2, and -2 + 7 = 5.
		long res = ((y - cL) * b_invL) % pL;
		return res < 0 ? res + pL : res;
	}

	/***********************************************************************
	 * Test functions
	 ***********************************************************************/

	/**
	 * Testing and examples
	 * 
	 * The example functions shows how to use the bijective permutation and
	 * usage of {@link Benchmarker}s.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		PdgfDefaultRandom r = new PdgfDefaultRandom(12341234L);
		// 2^34 + 1 is not a power of two, so this run exercises the general modulus.
		long max = NumberUtils.pow(2L, 34) + 1;
		System.out.println("max: " + max + " is power of 2: " + NumberUtils.isPowOf2(max));
		// init random parameters for permutation
		BijectivePermutationParameter param =
				BijectivePermutation.getPermutationParameters(max, r);
		System.out.println(param);

		BijectivePermutationLong bp = new BijectivePermutationLong(param);

		runBenchmark(bp);
	}

	private static void runBenchmark(BijectivePermutationLong bp) {
		// run benchmark
		ArrayList<Benchmarker<Long>> batch =
				new ArrayList<Benchmarker<Long>>();
		batch.add(new Benchmarker<Long>("getInversePermutation", "", .3) {
			BijectivePermutationLong perm = bp;

			@Override
			public Long calc(long i) {
				/* The permutation-function which is benchmarked */
				return perm.getInversePermutation(i);
			}
		});

		batch.add(new Benchmarker<Long>("getPermutation", "", .3) {
			BijectivePermutationLong perm = bp;

			@Override
			public Long calc(long i) {
				/* The permutation-function which is benchmarked */
				return perm.getPermutation(i);
			}
		});

		// now lets start the benchmarks
		BenchmarkExecutor.start(batch, 3000L, 3);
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
		// x % modulus lies in (-modulus, modulus), adding modulus makes it positive, and the final
		// % maps it into [0, modulus). Example: -5 % 3 = -2, -2 + 3 = 1, 1 % 3 = 1.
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
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if( !(obj instanceof BijectivePermutationLong) ) {
			return false;
		}
		BijectivePermutationLong o = (BijectivePermutationLong) obj;
		// b_inv is left out because, as the inverse of b modulo p, it is fixed by b and p. Only
		// the same class can match, so equal parameters in another subclass never compare equal.
		return 	o.pL == pL && o.bL == bL && o.cL == cL;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits of each field onto the low bits and XORs the three, using the
		// same fields as equals.
		return (int)(pL^pL>>>32)^(int)(bL^bL>>>32)^(int)(cL^cL>>>32);
	}

}
