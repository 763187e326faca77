/*
 * Runs each call on two BijectivePermutation instances and compares their results; when they
 * differ it throws an Error naming the method, the argument, both classes and both values, and
 * otherwise it returns the first instance's result. The four permutation methods, equals and
 * hashCode all follow this pattern.
 */
package pdgf.util.math;

import java.math.BigInteger;

/**
 * This class is a dummy wrapper needed for validation of the different algorithms.
 *
 */
public class BijectivePermuationValidationWrapper extends BijectivePermutation {

	BijectivePermutation a;
	BijectivePermutation b;
	
	public BijectivePermuationValidationWrapper(BijectivePermutation a,
			BijectivePermutation b) {
		// Parameters and maximum are taken from a, so the wrapper's own state matches the first
		// instance.
		super(a.parameters, a.getMax());
		this.a = a;
		this.b = b;
	}

	/**
	 * Never returns normally; Error is unchecked, so it propagates past callers that catch only
	 * Exception.
	 */
	private void validateError(String name, Object aa, Object bb) {
		throw new Error("Validation miss match in: " + name + " \n"
				+ a.getClass().getName() + " value: " + aa + "\n"
				+ b.getClass().getName() + " value: " + bb + "\nParameter:" + a);
	}

	@Override
	public long getPermutation(BigInteger x) {
		long theA, theB;
		// Both calls always run before the comparison, so b is exercised even though its value is
		// discarded on a match.
		if ((theA = a.getPermutation(x)) != (theB = b.getPermutation(x))) {
			validateError("getPermutation(BigInteger " + x + ")", theA, theB);
		};
		return theA;
		
	
	}

	@Override
	public long getPermutation(long x) {
		long theA, theB;
		if ((theA = a.getPermutation(x)) != (theB = b.getPermutation(x))) {
			validateError("getPermutation(long  " + x + ")", theA, theB);
		};
		return theA;	
	}

	@Override
	public long getInversePermutation(BigInteger y) {
		long theA, theB;
		if ((theA = a.getInversePermutation(y)) != (theB = b.getInversePermutation(y))) {
			validateError("getInversePermutation(BigInteger " + y + ")", theA, theB);
		};
		return theA;	
	}

	@Override
	public long getInversePermutation(long y) {
		long theA, theB;
		if ((theA = a.getInversePermutation(y)) != (theB = b.getInversePermutation(y))) {
			validateError("getInversePermutation(long " + y + ")", theA, theB);
		};
		return theA;
	}

	@Override
	public boolean equals(Object x) {
		boolean theA, theB;
		if ((theA = a.equals(x)) != (theB = b.equals(x))) {
			validateError("equals(Object x)", theA, theB);
		};
		return theA;
	}

	@Override
	public int hashCode() {
		int theA, theB;
		if ((theA = a.hashCode()) != (theB = b.hashCode())) {
			validateError("hashCode()", theA, theB);
		};
		return theA;
	}
}
