/*
 * Computes the bijection x→(b*x+c) mod p and its inverse y→b_inv*(y-c) mod p using only long
 * arithmetic, keeping every intermediate value inside the long range. Each multiply splits a into
 * a high part a_mult*2^31 and a low part a_rem. Both parts are multiplied by b with Schrage's
 * method (a*b mod m = a*(b mod q) - r*(b div q), where q = m div a and r = m mod a). The high part
 * is then multiplied by 2^31 with the same method, using p_mult and p_rem, and negative partial
 * sums are folded back into [0, m). getPermutation and getInversePermutation call the static
 * multModAdd and subMultMod, while the _pre variants read the split of p and lowCorrection cached
 * by the constructor. main benchmarks this class against the BigInteger and long variants, then
 * cross-checks results for one minute.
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
 * This implementation uses long operations to implement the permutation 
 * x→(b*x+c)%p 
 * 
 * It replaces the use of BigIntegers by long operations.
 * 
 * long operations can overflow, which could break the functionality.
 * 
 * some long operations are easy to prevent overflows
 * * addition
 * * subtraction
 * 
 * multiplication and modulo are more difficult to divide in overflow free sub operations
 * 
 * WARNING: This implementation is experimental!
 *  -> alternatives: 
 *		* BijectivePermutationBigInt: does all calculations with BigInteger
 *		* BijectivePermutationLong
 */
public class BijectivePermutationModLong extends BijectivePermutation{

	/**
	 * Long copies of the parameter object's values, read with BigInteger.longValue, which keeps
	 * only the low 64 bits.
	 */
	private final long bL;
	private final long cL;
	private final long b_invL;
	private final long pL;
	
	//pre calculated values for modmult
	private final long p_mult;
	private final long p_rem;
	private final long b_mult;
	/**
	 * Caches b*2^31 mod p, the share that a high part a_mult of at least 2^31 adds in
	 * multModAdd_pre and subMultMod_pre.
	 */
	private final long lowCorrection;
	
	protected BijectivePermutationModLong(BijectivePermutationParameter parameterObject) {
		super(parameterObject, parameterObject.max);
		
		this.pL = parameterObject.p.longValue();
		this.bL = parameterObject.b.longValue();
		this.b_invL = parameterObject.b_inv.longValue();
		this.cL = parameterObject.c.longValue();
			
		// p_mult and p_rem split p as p_mult*2^31 + p_rem for Schrage multiplication by 2^31. For
		// p below 2^31, p_mult is 0; the values below are then never used, as every input is below
		// p and so below 2^31.
		p_mult = pL / (1L << 31);
		p_rem = pL - ((1L << 31) * p_mult);
		
		// The guard avoids a division by zero when p < 2^31; b_mult then stays 0.
		b_mult = p_mult == 0 ? 0 : bL / p_mult;
		// Schrage's step for b*2^31 mod p is 2^31*(b mod p_mult) - (b div p_mult)*p_rem, which is
		// congruent to b*2^31 but may come out negative.
		long lowCorrection = ((1L << 31) * (bL - (b_mult * p_mult))) - (b_mult * p_rem);
		
		if (lowCorrection < 0) {
			// Folds a negative value into [0, p). Adding 1 before % and subtracting 1 after makes
			// an exact multiple of p land on 0 instead of p, and adding p to a negative value
			// cannot overflow. Example with p=7: -3 gives (-2%7)+6 = 4, and -7 gives (-6%7)+6 = 0.
			lowCorrection = ((lowCorrection + 1) % pL) + pL - 1;
		}
		this.lowCorrection = lowCorrection;
	}

			
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("\nbl: ").append(bL).append(" b_invL: ").append(b_invL)
			.append(" cL: ").append(cL).append(" pl: ").append(pL);
		return sb.toString();
	}

	@Override
	public long getPermutation(BigInteger x) {
		// BigInteger.longValue keeps only the low 64 bits, so larger values are truncated before
		// the long path runs.
		return getPermutation(x.longValue());
	}

	@Override
	public long getInversePermutation(BigInteger y) {
		return getInversePermutation(y.longValue());
	}
		
	@Override
	final public long getPermutation(long x) {
		// Calls the static multModAdd with the stored fields, which recomputes the split of p on
		// each call instead of reading the cached values.
		return multModAdd(x, bL, cL, pL);
	}
	
	@Override
	public long getInversePermutation(long y) {
		// Subtracts c, then multiplies by b_invL modulo p, which undoes b*x+c whenever b*b_inv ≡ 1
		// mod p.
		return subMultMod(y, b_invL, cL, pL);
	}


	private void validationError(long x) {
		throw new IllegalArgumentException("x is out of bounds. Allowed range: [0,"+(pL-1)+"] x: "+x);
	}
	
	/**
	 * For a and b in [0, p), the difference lies in (-p, p), so one wrap by p is enough. Example
	 * with p=10: 3-8 = -5 becomes 5.
	 */
	static long modSub(long a, long b, long p){
		long result = a - b;
		if(result < 0){
			result = ((result + p) % p);
		}
		return result;
	}	
	
	/**
	 * For a and b in [0, p), a sum past Long.MAX_VALUE wraps negative. Subtracting p wraps it back
	 * to a+b-p, which is already in [0, p), so the final % leaves it unchanged.
	 */
	static long modAdd(long a, long b, long p){

		long result = a + b;

		if(result<0){
			result-=p;
		}
		
		return result % p;
	}
	
	/**
	 * Double-and-add loop that keeps the larger operand in a. While a stays below m, it doubles a
	 * and halves b, adding a to ret for each set low bit of b. It then subtracts m from a and
	 * reduces ret by repeated subtraction of m.
	 */
	static long modMul_defect(long a, long b, long m) {
		long ret = 0;
 
		if (a < b) {
			long tmp = b;
			b = a;
			a = tmp;
		}
 
		while (b > 0) {
			while (a < m) {
				if ((b & 1) > 0){
					ret += a;
				}
				a <<= 1;
				b >>= 1;
			}

			a -= m;
			
			three: for(;;){
				if(ret<m)break three;
				ret -= m;
			}
		
			if (a < b) {
				long tmp = b;
				b = a;
				a = tmp;
			}
		} 
		
		return ret;
	}

	/**
	 * (a*b+c)%p using the pre calculated values of this permutation
	 */
	public long multModAdd_pre(long a) {
		
		// tmp accumulates a*b mod p piece by piece, and a_rem holds the low 31 bits of a.
		long tmp, a_rem;
		
		// a = a_mult*2^31 + a_rem, both parts are multiplied with b separately
		if(a>=(1L << 31)){
			long a_mult = a / (1L << 31);
			a_rem = a-(a_mult*(1L << 31));	//remainder [0, 2^31)

			// Because a is below 2^63, a_mult is below 2^32. A high part of at least 2^31 is split
			// off here and its b*2^31 mod p share is taken from lowCorrection, so the Schrage step
			// below always sees a_mult below 2^31.
			if (a_mult >= (1L << 31)) {
				a_mult -= (1L << 31);
				tmp = lowCorrection;
			} else {
				tmp = 0;
			}
	        
			if (a_mult != 0 ) {
				// Schrage's method for a_mult*b mod p: q = p div a_mult, and the two products
				// below are r*(b div q), with r = p - a_mult*q, and a_mult*(b mod q).
				long pl_a_mult = pL / a_mult;
				long pL_a_rem = bL / pl_a_mult;
	            
				tmp -= pL_a_rem * (pL - (a_mult * pl_a_mult));
				// Pulling a positive tmp down by p keeps it in (-p, 0]. The next product,
				// a_mult*(b mod q), is below a_mult*q ≤ p, so adding it cannot overflow.
				if(tmp>0){ 
					tmp-=pL;
				}
	            	
				tmp += (a_mult * ((bL - pL_a_rem *pl_a_mult)));
				if (tmp < 0) {
					tmp = (tmp + 1) % pL + pL - 1;
				}
			}
          	  
			// multiply the high part by 2^31 modulo p
			long q = tmp / p_mult;
			// Schrage with multiplier 2^31, where p div 2^31 is p_mult and p mod 2^31 is p_rem, so
			// tmp*2^31 ≡ 2^31*(tmp mod p_mult) - p_rem*(tmp div p_mult).
			tmp = ((1L << 31) * (tmp - (q * p_mult))) - q * p_rem;
			if (tmp < 0) {
				tmp = (tmp + 1) % pL + pL - 1;			    
			}
		}else{
			// A value of a below 2^31 has no high part, so only the low-part step runs.
			tmp = 0;
			a_rem = a;
		}
		
		// The low part is multiplied by b with the same Schrage step, using a_rem as the
		// multiplier, and the result is added onto the high part's residue.
		if (a_rem != 0) {
			long aRemDivisor = pL / a_rem;
			long q = bL / aRemDivisor;
			tmp -= q * (pL - a_rem * aRemDivisor);
			if(tmp>0){tmp-=pL;}
			tmp += a_rem * (bL - q * aRemDivisor);
			if (tmp < 0) {
				tmp = (tmp + 1) % pL + pL - 1;
			}
		}
		
		// Adds c as tmp - p + c, which stays in [-p, p) instead of risking a sum above
		// Long.MAX_VALUE, then lifts a negative result by p. Example with p=10, tmp=7, c=5: 7-10+5
		// = 2.
		tmp = tmp - pL + cL;
		if (tmp < 0) {
			tmp += pL;
		}
		return tmp;
	}      
	
	
	/**
	 * Static form of multModAdd_pre that takes b, c and the modulus m as arguments and computes
	 * p_mult, p_rem and the b*2^31 share on each call. The steps assume a, b and c lie in [0, m).
	 */
	public static long multModAdd(long a, long b, long c, long m){		
		long tmp, a_rem;
		
		if(a>=(1L << 31)){
			long a_mult = a / (1L << 31);
			a_rem = a-(a_mult*(1L << 31));	//remainder [0, 2^31)
			
			long p_mult = m / (1L << 31);
			long p_rem = m - ((1L << 31) * p_mult);

			if (a_mult >= (1L << 31)) {
				a_mult -= (1L << 31);
				// Computes the same b*2^31 mod m term that the constructor caches as
				// lowCorrection.
				long b_mult = b / p_mult;
				long b_rem = b-(b_mult*p_mult);
		            
				/*
				 *  p = p_mult*(1 << 31) + p_rem =>  p_rem = p-(p_mult*(1 << 31))
				 *  corrected_base = (b - (b_mult * p_mult)) * (1 << 31) - (b_mult * p_rem)
				 */
				tmp = (b_rem * (1L << 31)) - (b_mult * p_rem);
				if (tmp < 0) {
					tmp = (tmp + 1) % m + m - 1;
				}
			} else {
				tmp = 0;
			}
		        
			if (a_mult != 0 ) {		           
				long pl_a_mult = m / a_mult;
				long pL_a_rem = b / pl_a_mult;
		            
				tmp -= pL_a_rem * (m - (a_mult * pl_a_mult));
				if(tmp>0){ 
					tmp-=m;
				}
		            	
				tmp += (a_mult * ((b - pL_a_rem *pl_a_mult)));
				if (tmp < 0) {
					tmp = (tmp + 1) % m + m - 1;
				}
			}
          	  
			// multiply the high part by 2^31 modulo m
			long q = tmp / p_mult;
			tmp = ((1L << 31) * (tmp - (q * p_mult))) - q * p_rem;
			if (tmp < 0) {
				tmp = (tmp + 1) % m + m - 1;			    
			}
		}else{
			tmp = 0;
			a_rem = a;
		}
		
		if(a_rem != 0){
			// Worked example with a_rem=3, b=5, m=7: aRemDivisor = 2 and q = 2, so tmp -= 2*(7-6)
			// gives -2, then tmp += 3*(5-4) gives 1, which equals 15 mod 7.
			long aRemDivisor = m / a_rem;
			long q = b / aRemDivisor;
			tmp -= q * (m - a_rem * aRemDivisor);
			if(tmp>0){tmp-=m;}
			tmp += a_rem * (b - q * aRemDivisor);
		        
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
	 * Same steps as multModAdd without the final +c, giving a*b mod m.
	 */
	public static long multMod(long a, long b, long m){		
		long tmp, a_rem;
		
		if(a>=(1L << 31)){
			long a_mult = a / (1L << 31);
			a_rem = a-(a_mult*(1L << 31));	//remainder [0, 2^31)
			
			long p_mult = m / (1L << 31);
			long p_rem = m - ((1L << 31) * p_mult);

			if (a_mult >= (1L << 31)) {
				a_mult -= (1L << 31);				
				long b_mult = b / p_mult;
				long b_rem = b-(b_mult*p_mult);
		            
				/*
				 *  p = p_mult*(1 << 31) + p_rem =>  p_rem = p-(p_mult*(1 << 31))
				 *  corrected_base = (b - (b_mult * p_mult)) * (1 << 31) - (b_mult * p_rem)
				 */
				tmp = (b_rem * (1L << 31)) - (b_mult * p_rem);
				if (tmp < 0) {
					tmp = (tmp + 1) % m + m - 1;
				}
			} else {
				tmp = 0;
			}
		        
			if (a_mult != 0 ) {		           
				long pl_a_mult = m / a_mult;
				long pL_a_rem = b / pl_a_mult;
		            
				tmp -= pL_a_rem * (m - (a_mult * pl_a_mult));
				if(tmp>0){ 
					tmp-=m;
				}
		            	
				tmp += (a_mult * ((b - pL_a_rem *pl_a_mult)));
				if (tmp < 0) {
					tmp = (tmp + 1) % m + m - 1;
				}
			}
          	  
			// multiply the high part by 2^31 modulo m
			long q = tmp / p_mult;
			tmp = ((1L << 31) * (tmp - (q * p_mult))) - q * p_rem;
			if (tmp < 0) {
				tmp = (tmp + 1) % m + m - 1;			    
			}
		}else{
			tmp = 0;
			a_rem = a;
		}
		
		// With no low part, the high part's residue is already the result.
		if(a_rem == 0){
			return tmp;
		}else{	
			long aRemDivisor = m / a_rem;
			long q = b / aRemDivisor;
			tmp -= q * (m - a_rem * aRemDivisor);
			if(tmp>0){tmp-=m;}
			tmp += a_rem * (b - q * aRemDivisor);
		        
			if (tmp < 0) {
				tmp = (tmp + 1) % m + m - 1;			    
			}
		        
			return tmp;
		}
	}    
	
	
	/**
	 * Computes (a - cL) * bL mod pL using the cached split of p and lowCorrection, with the same
	 * steps as multModAdd_pre after the subtraction.
	 */
	public long subMultMod_pre(long a){
		a-=cL;
		// For a and c in [0, p), the difference lies in (-p, p), so one addition of p brings it
		// into range.
		if(a < 0){
			a = (a + pL) % pL;
		}
		
		long tmp, a_rem;
		
		if(a>=(1L << 31)){
			long a_mult = a / (1L << 31);
			a_rem = a-(a_mult*(1L << 31));	//remainder [0, 2^31)

			if (a_mult >= (1L << 31)) {
				a_mult -= (1L << 31);
				tmp = lowCorrection;
			} else {
				tmp = 0;
			}
		        
			if (a_mult != 0 ) {
				long pl_a_mult = pL / a_mult;
				long pL_a_rem = bL / pl_a_mult;
		            
				tmp -= pL_a_rem * (pL - (a_mult * pl_a_mult));
				if(tmp>0){ 
					tmp-=pL;
				}
		            	
				tmp += (a_mult * ((bL - pL_a_rem *pl_a_mult)));
				if (tmp < 0) {
					tmp = (tmp + 1) % pL + pL - 1;
				}
			}
          	  
			// multiply the high part by 2^31 modulo p
			long q = tmp / p_mult;
			tmp = ((1L << 31) * (tmp - (q * p_mult))) - q * p_rem;
			if (tmp < 0) {
				tmp = (tmp + 1) % pL + pL - 1;			    
			}
		}else{
			tmp = 0;
			a_rem = a;
		}
		
		if (a_rem != 0) {
			long aRemDivisor = pL / a_rem;
			long q = bL / aRemDivisor;
	        
			tmp -= q * (pL - a_rem * aRemDivisor);
			if(tmp>0){tmp-=pL;}
			tmp += a_rem * (bL - q * aRemDivisor);
			if (tmp < 0) {
				tmp = (tmp + 1) % pL + pL - 1;
			}
		}

		return tmp;
	}      
	
	
	/**
	 * Computes (a - c) * b mod m with the same split and Schrage steps as multModAdd.
	 * getInversePermutation passes b_inv as b here.
	 */
	public static long subMultMod(long a, long b, long c, long m){

		a-=c;
		if(a < 0){
			a = (a + m) % m;
		}
		
		long tmp, a_rem;
		
		if(a>=(1L << 31)){
			long a_mult = a / (1L << 31);
			a_rem = a-(a_mult*(1L << 31));	//remainder [0, 2^31)
			
			long p_mult = m / (1L << 31);
			long p_rem = m - ((1L << 31) * p_mult);

			if (a_mult >= (1L << 31)) {
				a_mult -= (1L << 31);				
				long b_mult = b / p_mult;
				long b_rem = b-(b_mult*p_mult);
		            
				/*
				 *  p = p_mult*(1 << 31) + p_rem =>  p_rem = p-(p_mult*(1 << 31))
				 *  corrected_base = (b - (b_mult * p_mult)) * (1 << 31) - (b_mult * p_rem)
				 */
				tmp = (b_rem * (1L << 31)) - (b_mult * p_rem);
				if (tmp < 0) {
					tmp = (tmp + 1) % m + m - 1;
				}
			} else {
				tmp = 0;
			}
		        
			if (a_mult != 0 ) {		           
				long pl_a_mult = m / a_mult;
				long pL_a_rem = b / pl_a_mult;
		            
				tmp -= pL_a_rem * (m - (a_mult * pl_a_mult));
				if(tmp>0){ 
					tmp-=m;
				}
		            	
				tmp += (a_mult * ((b - pL_a_rem *pl_a_mult)));
				if (tmp < 0) {
					tmp = (tmp + 1) % m + m - 1;
				}
			}
          	  
			// multiply the high part by 2^31 modulo m
			long q = tmp / p_mult;
			tmp = ((1L << 31) * (tmp - (q * p_mult))) - q * p_rem;
			if (tmp < 0) {
				tmp = (tmp + 1) % m + m - 1;			    
			}
		}else{
			tmp = 0;
			a_rem = a;
		}
		
		if (a_rem != 0) {
			long aRemDivisor = m / a_rem;
			long q = b / aRemDivisor;
	        
			tmp -= q * (m - a_rem * aRemDivisor);
			if(tmp>0){tmp-=m;}

			tmp += a_rem * (b - (q * aRemDivisor));
			if(tmp < 0){
				tmp = (tmp + 1) % m + m - 1;
			}
		}
		
		if(tmp > m){
			throw new ArithmeticException();
		}
		return tmp;
	}      

	/**
	 * Builds one parameter set with p = Long.MAX_VALUE - 5, random b and c, and b and b_inv taken
	 * from getElementAndInverseElementModP. It runs the speed batch first, then the one-minute
	 * cross-check against the BigInteger version.
	 */
	public static void main(String[] args){
		PdgfDefaultRandom rng=new PdgfDefaultRandom();
		BigInteger pB=BigInteger.valueOf(9223372036854775802L);
		BigInteger bB=BigInteger.valueOf(Math.abs(rng.nextLong()));		
		BigInteger cB=BigInteger.valueOf(Math.abs(rng.nextLong()));
		BigIntTupel tuple=getElementAndInverseElementModP(rng, bB.longValue(), pB);
				 
		BijectivePermutationParameter params=
			new BijectivePermutationParameter(pB.longValue(), pB, tuple.b, tuple.b_inv, cB);
		System.out.println(params);
		BijectivePermutationBigInt big=new BijectivePermutationBigInt(params);
		BijectivePermutationModLong mod=new BijectivePermutationModLong(params);
		
		System.out.println(big);

		//* * * * Speed test Section * * * *
		
		Benchmarker[] batch = createSpeedTestBatch(params);
		
		BenchmarkExecutor.start(batch, 3000, 4);
		
		//* * * * Correctness test Section * * * *
		
		correctnessTest(rng, big, mod);
		System.out.println("starting correctness test (1min)");
	}


	/**
	 * Each Benchmarker owns its own permutation and PdgfDefaultRandom, so calc only draws y and
	 * makes one call. Default inputs are spread over [0, Long.MAX_VALUE-10). The small and big
	 * variants draw 1000 consecutive values, timing the path where a has no high part and the path
	 * where a_mult is at least 2^31.
	 */
	private static Benchmarker[] createSpeedTestBatch(BijectivePermutationParameter params) {
		ArrayList<Benchmarker<Object>> batch = new ArrayList<Benchmarker<Object>>();
		
		batch.add(new Benchmarker<Object>(BijectivePermutationBigInt.class.getName() + ".perm(y)", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationBigInt(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			
			@Override
			public Object calc(long i) {
				
				long y = (long) (rng.nextDouble()*(Long.MAX_VALUE-10));
									
				return perm.getPermutation(y);				
			}
		});
		batch.add(new Benchmarker<Object>(BijectivePermutationBigInt.class.getName() + ".invPerm(y)", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationBigInt(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			
			@Override
			public Object calc(long i) {
				
				long y = (long) (rng.nextDouble()*(Long.MAX_VALUE-10));
									
				return perm.getInversePermutation(y);				
			}					
		});

		batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName() + ".perm(y)", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationModLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			
			@Override
			public Object calc(long i) {
				
				long y = (long) (rng.nextDouble()*(Long.MAX_VALUE-10));
									
				return perm.getPermutation(y);				
			}
		});
		batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName() + ".invPerm(y)", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationModLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			
			@Override
			public Object calc(long i) {
				
				long y = (long) (rng.nextDouble()*(Long.MAX_VALUE-10));
									
				return perm.getInversePermutation(y);				
			}					
		});

		batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName() + ".perm(y) small y", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationModLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			// max is the lowest drawn y here (10 to 1009), not an upper bound.
			long max = 10;
			
			@Override
			public Object calc(long i) {
				
				long y = max+(long) (rng.nextDouble()*1000);
									
				return perm.getPermutation(y);			
			}
		});

		batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName() + ".perm(y) big y", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationModLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			// Draws y from the 1000 values starting at Long.MAX_VALUE-1001, all at least 2^62.
			long max = Long.MAX_VALUE-1001;
			
			@Override
			public Object calc(long i) {
				
				long y = max+(long) (rng.nextDouble()*1000);
									
				return perm.getPermutation(y);			
			}
		});

		batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName() + ".invPerm(y) small y", "", .3) {

			BijectivePermutation perm = new BijectivePermutationModLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			long max = 1;
			
			@Override
			public Object calc(long i) {
				
				long y = max+(long) (rng.nextDouble()*1000);
									
				return perm.getInversePermutation(y);			
			}
		});	
		
		batch.add(new Benchmarker<Object>(BijectivePermutationModLong.class.getName() + ".invPerm(y) big y", "", .3) {

			BijectivePermutation perm = new BijectivePermutationModLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			long max = Long.MAX_VALUE-1001;
			
			@Override
			public Object calc(long i) {
				
				long y = max+(long) (rng.nextDouble()*1000);
									
				return perm.getInversePermutation(y);			
			}
		});	

		batch.add(new Benchmarker<Object>(BijectivePermutationLong.class.getName() + ".perm(y)", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			
			@Override
			public Object calc(long i) {
				
				long y = (long) (rng.nextDouble()*(Long.MAX_VALUE-10));
									
				return perm.getPermutation(y);				
			}
		});
		batch.add(new Benchmarker<Object>(BijectivePermutationLong.class.getName() + ".invPerm(y)", "", .3) {
			
			BijectivePermutation perm = new BijectivePermutationLong(params);
			PdgfDefaultRandom rng = new PdgfDefaultRandom();
			
			@Override
			public Object calc(long i) {
				
				long y = (long) (rng.nextDouble()*(Long.MAX_VALUE-10));
									
				return perm.getInversePermutation(y);				
			}					
		});

		return batch.toArray(new Benchmarker[batch.size()]);
	}


	/**
	 * Runs batches of 10000 random y until the one-minute Timer stops, and the timer is checked
	 * only between batches. For both implementations it checks perm/invPerm round trips, and it
	 * also checks that the two give equal results. Mismatches are printed and the loop continues.
	 */
	private static void correctnessTest(PdgfDefaultRandom rng, 
			BijectivePermutationBigInt big, BijectivePermutationModLong mod) {
		
		Timer t=new Timer(TimeUnit.MINUTES.toMillis(1), "");
			
		t.start();	
		int i;
		long y;
		long validate;
		int r=0;
		long permBig,invBig,permMod,invMod;

		while(t.isRunning()){
			for(i=0;i<10000;i++){
				
				y=Math.abs(rng.nextLong());
					
				permBig=big.getPermutation(y);
				invBig=big.getInversePermutation(y);
					
				validate=big.getInversePermutation(permBig);
				if(y!=validate){System.out.println("ERR: Big invPerm(perm(y))=y missmatch. y: "+y+" perm(y): "
					+permBig+" invPerm(perm(y): "+validate);}
				validate=big.getPermutation(invBig);
				if(y!=validate){System.out.println("ERR: Big Perm(invPerm(y))=y missmatch. y: "+y+" invPerm(y): "
					+invBig+" perm(invPerm(y): "+validate);}
												
				permMod=mod.getPermutation(y);
				invMod=mod.getInversePermutation(y);
				
				validate=mod.getInversePermutation(permMod);
				if(y!=validate){System.out.println("ERR: MOD invPerm(perm(y))=y missmatch. y: "+y+" perm(y): "
						+permMod+" invPerm(perm(y): "+validate);}
				validate= mod.getPermutation(invMod);
				if(y!=validate){System.out.println("ERR: MOD Perm(invPerm(y))=y missmatch. y: "+y+" invPerm(y): "
						+invMod+" perm(invPerm(y): "+validate);}
				
				// The long version must match BigInteger exactly, not only invert itself.
				if(permBig != permMod){
					System.out.println("ERR: MOD big.perm(y)!=mod.perm(y) y: "+y+" big.perm(y): "
							+permBig+" mod.perm(y): "+permMod);}
				if(invBig != invMod){
					System.out.println("ERR: MOD big.invPerm(y)!=mod.invPerm(y) y: "+y+" big.invPerm(y): "
						+invBig+" mod.invPerm(y): "+invMod);}
			}
		}
	}
 
	
	/**
	 * Reference addition through BigInteger cannot overflow, and mod returns a value in [0, p) for
	 * positive p.
	 */
	public static long modAddBig(long a, long b, long p){
		return BigInteger.valueOf(a).add(BigInteger.valueOf(b))
							.mod(BigInteger.valueOf(p)).longValue();
	}

	/**
	 * Equality uses only pL, bL and cL. hashCode folds the same three fields with the
	 * Long.hashCode scheme, so equal objects hash alike.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj==this){return true;}
		if(!(obj instanceof BijectivePermutationModLong)){return false;}
		BijectivePermutationModLong o=(BijectivePermutationModLong)obj;
		return (o.pL==pL && o.bL==bL && o.cL==cL);
	}

	@Override
	public int hashCode(){
		return (int)(pL^(pL>>>32))^(int)(bL^(bL>>>32))^(int)(cL^(cL>>>32));
	}
}
