/*
 * An AtomicLong with six extra long fields, so that nearby hot values are less likely to share its
 * cache line; the sum method keeps the padding referenced.
 */
package pdgf.util.concurrent;

import java.util.concurrent.atomic.AtomicLong;

public class PaddedAtomicLong extends AtomicLong{
	/** Prevent false cache line sharing */
	@SuppressWarnings("unused")
	private long p1, p2, p3, p4, p5;
	@SuppressWarnings("unused")
	private long p6 = 7L; 
	
	public PaddedAtomicLong(long l) {
		super(l);
	}

	public long sumPaddingToPreventOptimisation() {
		return p1 + p2 + p3 + p4 + p5 + p6;  
	}
	
}
