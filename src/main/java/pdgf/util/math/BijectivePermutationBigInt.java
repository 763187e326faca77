/*
 * Maps x to (b*x+c) mod p and back with x=(b_inv*(y-c)) mod p in BigInteger arithmetic, so
 * intermediate products cannot overflow a long; the factory wraps other implementations against it
 * in validation mode.
 */
package pdgf.util.math;

import java.math.BigInteger;

public class BijectivePermutationBigInt extends BijectivePermutation {
    private BigInteger b, c, b_inv,p;
    
	protected BijectivePermutationBigInt(BijectivePermutationParameter parameterObject) {
        super(parameterObject, parameterObject.max);
        p=parameterObject.p; b=parameterObject.b;b_inv=parameterObject.b_inv;c=parameterObject.c;
    }

	@Override
	public long getPermutation(BigInteger x){
		return x.multiply(b).add(c).mod(p).longValue();
	}
	@Override
	public long getPermutation(long x){
		return BigInteger.valueOf(x).multiply(b).add(c).mod(p).longValue();
	}

	@Override
	public long getInversePermutation(BigInteger y){
		// BigInteger.mod never returns a negative value, so y<c still lands in range: p=10, b=7,
		// b_inv=3, c=7, y=2 gives (2-7)*3=-15, mod 10 is 5, and 7*5+7=42 maps back to 2.
		return y.subtract(c).multiply(b_inv).mod(p).longValue() ;
	}
	@Override
	public long getInversePermutation(long y){
		return BigInteger.valueOf(y).subtract(c).multiply(b_inv).mod(p).longValue() ;
	}

	@Override
	public boolean equals( Object obj ) {
		if (obj==this){
			return true;
		}
		if (obj instanceof BijectivePermutationBigInt){
			BijectivePermutationBigInt o=(BijectivePermutationBigInt) obj;
			// b_inv is left out because it is fixed by b and p.
			return o.p.equals(p) && o.b.equals(b) && o.c.equals(c) ;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return p.hashCode() ^ b.hashCode()^ c.hashCode();
	}
}
