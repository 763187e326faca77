package pdgf.util.math;

import java.math.BigInteger;
import java.util.ArrayList;

import pdgf.common.NumberUtils;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * {@link BijectivePermutationLongPow2} implements a pseudorandom permutation
 * without repetition, but is only valid for a parameter p
 * that is a power of 2.
 * A pseudorandom permutation is a bijective map
 * from a finite set {0,1,....,len(A)} = A onto itself, such that for
 * different inputs i and j the outputs, which are themselves elements of
 * {0,1,...len(A)}, should not have any discernible pattern.
 *
 * The permutation is computed as <tt>(x * b + c) mod p</tt>, its inverse as
 * <tt>(y - c) * b_inv mod p</tt>, where mod p is done by masking with p - 1.
 *
 **/
public class BijectivePermutationLongPow2 extends BijectivePermutation {

	private final long b_invL;
	private final long bL;
	private final long cL;
	private final long pL;
	private final long pL_pow;

	/**
	 * Create a Instance of the {@link BijectivePermutationLongPow2} class.
	 * 
	 * The permutation is <tt>perm(x) = (x * b + c) mod p</tt>, with p a power
	 * of two.
	 * 
	 * @param parameterObject the initialize parameter got from {@link BijectivePermutation#getPermutationParameters}
	 * @throws IllegalArgumentException if p is not a power of two
	 */
	protected BijectivePermutationLongPow2(
			BijectivePermutationParameter parameterObject) {
		super(parameterObject, parameterObject.max);
		this.pL = parameterObject.p.longValue();
		this.bL = parameterObject.b.longValue();
		this.b_invL = parameterObject.b_inv.longValue();
		this.cL = parameterObject.c.longValue();

		// The check runs after the fields are set and rejects any p that is not a power of two,
		// because masking with p - 1 equals mod p only in that case.
		if(!NumberUtils.isPowOf2(pL)) {
			throw new IllegalArgumentException("Parameter pL=" + pL +
					" must be power of two, else this implementation will fail. " +
					parameterObject);
		}
		// bit mask replacing the modulo operation
		this.pL_pow = pL-1;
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
		// This delegates to the long overload, so a BigInteger input also gets the masked
		// reduction.
		return getPermutation(x.longValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPermutation(long x) {
		// With p = 2^k, masking with p - 1 keeps the low k bits, which is x*b + c mod p. Long
		// overflow wraps modulo 2^64, a multiple of 2^k, so the result stays correct even when the
		// product overflows. Example: p=8, 13 & 7 = 5.
		return ((x * bL + cL ) & pL_pow);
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
		long res = ((y - cL) * b_invL);
		// In two's complement, masking a negative res already gives its non-negative residue, and
		// adding p does not change the low bits, so both branches agree. Example: p=8, res=-3
		// gives -3 & 7 = 5 and (-3+8) & 7 = 5.
		return res < 0 ? (res + pL) & pL_pow : res & pL_pow;
	}

	/***********************************************************************
	 * Test functions
	 ***********************************************************************/

	/**
	 * Testing and examples. The example functions shows how to use the
	 * bijective permutation and usage of {@link Benchmarker}s.
	 *
	 * @param args without argument defined
	 */
	public static void main(String[] args) {
		PdgfDefaultRandom r = new PdgfDefaultRandom(12341234L);
		// max is a power of two, as the masked variant requires for p.
		long max = NumberUtils.pow(2L, 28);
		System.out.println("max: " + max + " is power of 2: " + NumberUtils.isPowOf2(max));
		// init random parameters for permutation
		BijectivePermutationParameter param =
				BijectivePermutation.getPermutationParameters(max, r);
		System.out.println(param);

		BijectivePermutationLongPow2 bp_pow = new BijectivePermutationLongPow2(param);
		BijectivePermutationLong bp = new BijectivePermutationLong(param);

		validate(bp, bp_pow);
		// Each call builds its own batch and starts its own executor run, so the two classes are
		// timed one after the other.
		runBenchmark(bp_pow);
		runBenchmark(bp);

	}

	/**
	 * Compares the general and the masked implementation on every input in [0, max). Mismatches
	 * are printed and the loop goes on.
	 */
	private static void validate(BijectivePermutationLong bp, BijectivePermutationLongPow2 bp_pow) {
		System.out.println("Validating.....");
		long max = bp.getMax();
		// With max = 2^28, this runs about 268 million iterations, each with four permutation
		// calls.
		for (long i = 0; i < max; i++) {
			if (bp.getInversePermutation(i) != bp_pow.getInversePermutation(i)) {
				System.out.println("getInversePermutation validationError: "
						+ "perm("+i+"): " + bp.getInversePermutation(i) +
						" powPerm: " + bp_pow.getInversePermutation(i));
			}
			if (bp.getPermutation(i) != bp_pow.getPermutation(i)) {
				System.out.println("getPermutation validationError: "
						+ "perm("+i+"): " + bp.getPermutation(i) +
						" powPerm: " + bp_pow.getPermutation(i));
			}
		}
		System.out.println("is valid!");
	}

	private static void runBenchmark(BijectivePermutation bp) {
		// run benchmark
		ArrayList<Benchmarker<Long>> batch =
				new ArrayList<Benchmarker<Long>>();
		batch.add(new Benchmarker<Long>(bp.getClass().getSimpleName()+"#getInversePermutation", "", .3) {
			BijectivePermutation perm = bp;

			@Override
			public Long calc(long i) {
				/* The permutation-function which is benchmarked */
				return perm.getInversePermutation(i);
			}
		});

		batch.add(new Benchmarker<Long>(bp.getClass().getSimpleName()+"#getPermutation", "", .3) {
			BijectivePermutation perm = bp;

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
		// x % modulus lies in (-modulus, modulus), and adding modulus before the final % gives a
		// result in [0, modulus).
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
		if( !(obj instanceof BijectivePermutationLongPow2) ) {
			return false;
		}
		BijectivePermutationLongPow2 o = (BijectivePermutationLongPow2) obj;
		// b_inv is left out because it follows from b and p.
		return 	o.pL == pL && o.bL == bL && o.cL == cL;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, with each long's high half folded onto its low
		// half.
		return (int)(pL^pL>>>32)^(int)(bL^bL>>>32)^(int)(cL^cL>>>32);
	}

}
