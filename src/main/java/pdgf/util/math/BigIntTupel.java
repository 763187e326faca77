/*
 * Pair of BigInteger references, b and b_inv, fixed once at construction.
 */
package pdgf.util.math;

import java.math.BigInteger;

public class BigIntTupel {
	public final BigInteger b;

	public final BigInteger b_inv;

	public BigIntTupel(BigInteger b, BigInteger b_inv) {
		this.b = b;
		this.b_inv = b_inv;
	}
}
