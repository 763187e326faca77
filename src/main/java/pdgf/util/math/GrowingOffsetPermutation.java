package pdgf.util.math;

import java.util.Arrays;
import java.util.Random;

import pdgf.util.StaticHelper;
import pdgf.util.bitset.BitSetFactory;
import pdgf.util.bitset.MyBitSet;

/**
 * Manages offsets where values don't appear in the permutation result. (Used for deleting values in the ID permutation process)
 */
public class GrowingOffsetPermutation {

	private final BijectivePermutation [] generationPermutations;
	private final long[] defaultDeleteOffsetSums;
	private final long[] defaultDeleteOffsets;
	private final long[] totalSizesPerGeneration;
	private final long[] generationPermutationsMAX;

	private static final boolean AVOID_OBJECT_CREATION = true;

	private final InverseElement cachedElement;

	private long TgetPermutation = 0;
	private long TgetInversePermutation = 0;
	private long TgetInversePermutation_cachedObj = 0;
	private long TgetInversePermutationOffsets_cachedObj = 0;
	private long TgetInversePermutationOffsets_1dim = 0;
	private long TgetInversePermutationOffsets_2dim = 0;
	private long TgetInversePermutationInGeneration = 0;
	private long TisInGenerationOffset = 0;
	private long TisInAnyGenerationOffset = 0;

	private Object parent;

	/**
	 *  Generates a new permutation for each entity.
	 * The first permutation uses Idx/(id before permutations) as input, every following generation uses the output of the previous generation as input.
	 * @param maxValidIDsPerGeneration Limitations for each generation. The value-space of the permutation in each generation is [0,maxValidIDsPerGeneration[k]]... (with k=any valid generation/array idx)
	 * @param deleteOffsets Values deleted by generation/array idx.
	 * @param rnd source of randomness for the permutations of all generations
	 */
	public GrowingOffsetPermutation(long[] maxValidIDsPerGeneration, long[] deleteOffsets, Random rnd, Object parent) {
		this.parent=parent;
		long[] deleteOffsetSums = new long[maxValidIDsPerGeneration.length];
		long[] generationPermutationsMAX = new long[maxValidIDsPerGeneration.length];
		BijectivePermutation[] permutations = new BijectivePermutation[maxValidIDsPerGeneration.length];
		permutations[0] = BijectivePermutation.newInstance(maxValidIDsPerGeneration[0], rnd);
		generationPermutationsMAX[0] = maxValidIDsPerGeneration[0];
		deleteOffsetSums[0] = 0; //there is no offset at generation 0;
		for ( int i = 1; i < maxValidIDsPerGeneration.length ; i++){
			// Prefix sum of deletions before generation i; deleteOffsets needs at least length-1
			// entries, its last entry is only read by the inverse lookups.
			deleteOffsetSums[i] = deleteOffsetSums[i-1]+deleteOffsets[i-1];
			// With maxValidIDsPerGeneration {10,13} and deleteOffsets {2,...}, generation 1
			// permutes 13-2=11 values, because the 2 ids deleted in generation 0 are never handed
			// out again.
			long permutationSize = maxValidIDsPerGeneration[i]-deleteOffsetSums[i]; //deleteoffsetSum: the number of id's actually deleted (cancelled) which can be interpreted as an offset
			if ( permutationSize < 0 ) 
				throw new IllegalArgumentException("Settings lead to degeneration of system. At generation "+i+", more id's would be deleted than remaining existing id's available.");
			permutations[i] = BijectivePermutation.newInstance(permutationSize, rnd);
			generationPermutationsMAX[i] = permutationSize;
		}
		this.totalSizesPerGeneration = maxValidIDsPerGeneration;
		this.defaultDeleteOffsets = deleteOffsets;
		this.defaultDeleteOffsetSums = deleteOffsetSums;
		this.generationPermutations = permutations;
		this.generationPermutationsMAX = generationPermutationsMAX;
		
		cachedElement = new InverseElement(-1,-1,-1);
	}

	/**Gets the permutation of x, while taking into account all previous generations.
	 */
	public long getPermutation(final long x, final int generation) {
		long permVal = x;

		BijectivePermutation[] generationPermutations = this.generationPermutations;
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets;
		long[] generationPermutationsMAX = this.generationPermutationsMAX;

		int currentGen=generation;
		// Walks backward from the requested generation: each step maps into the previous
		// generation's space shifted by that generation's delete offset, and stops as soon as the
		// value lands in the part of a generation that was newly added (at or above its
		// permutation size).
		do { //there will always be one permutation run, no matter the result
			permVal = generationPermutations[currentGen].getPermutation(permVal);

			if ( currentGen == 0)
				break;

			currentGen-- ;
			// The lowest deleteOffsets[currentGen] positions of that generation's permutation are
			// the deleted ids, so surviving values are shifted past them.
			permVal += defaultDeleteOffsets[currentGen]; //skipping this value
		} while ( permVal < generationPermutationsMAX[currentGen]); //only delete from the data space in the last generation (interval), i.e. the first we pulled the data out of (with getInversePermutation)

		// Adds back all ids deleted before the generation the value came from, turning the
		// position into a global id.
		return permVal+defaultDeleteOffsetSums[currentGen];
	}

	/**
	 * 
	 * @param maxSeekGeneration this generation bound is included in the search.
	 */
	public InverseElement getInversePermutationOffsets(final long x, final int maxSeekGeneration, long [][] additionalOffsets/*Array is:[offset_array_idx][generation]*/) {
		BijectivePermutation[] generationPermutations = this.generationPermutations;
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets; 
		
		// Each id first exists in exactly one generation; the inverse starts there, after removing
		// the ids deleted earlier, then replays later generations forward.
		int startGeneration = getStartGeneration(x);
		long result = x - defaultDeleteOffsetSums[startGeneration];
		
		int lastOffsetID=-1;
		int lastGeneration=startGeneration;
		int currentGen = startGeneration;
		
		do //later generations: all deleted offsets are added up
		{
			//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
			final long deleteOffset = defaultDeleteOffsets[currentGen];
			// Inverse is applied before the delete check, because deletion is defined on the
			// permuted positions of each generation.
			result = generationPermutations[currentGen].getInversePermutation(result);
			
			//CHECK DELETED ids 
			if ( result < deleteOffset )
				return new InverseElement( currentGen, result,0);
			
			long tmp = result - deleteOffset;
			//CHECK dependent DATA INSERTED ids (which must have the same or a later ID assigned)
			for (int offsetArrayID = 0 ;offsetArrayID < additionalOffsets.length ; offsetArrayID ++ ) {
				final long offset = additionalOffsets[offsetArrayID][currentGen];
				if ( tmp < offset)
					{
					lastOffsetID = offsetArrayID + 1; //Data offset ids start at 1. Base-offsets have the id=0
					lastGeneration = currentGen;
					break;
					}
				tmp -= offset;
			}
			// Unlike the delete check, an additional-offset match does not stop the walk; the last
			// matching generation up to maxSeekGeneration is reported.
			if ( currentGen >= maxSeekGeneration )
				return new InverseElement( lastGeneration, result, lastOffsetID);
			
			// The value surviving into the next generation excludes this generation's deleted ids,
			// matching the size reduction done in the constructor.
			result = result-deleteOffset;	
			currentGen++;
		}
		while ( true );
	}
	
	 /**
	  * Same as getInversePermutationOffsets but reuses one shared InverseElement: the returned
	  * object is overwritten by the next _cachedObj call and must not be kept or used from several
	  * threads.
	  */
	 public InverseElement getInversePermutationOffsets_cachedObj(final long x, final int maxSeekGeneration, long [][] additionalOffsets/*Array is:[offset_array_idx][generation]*/) {
			
			BijectivePermutation[] generationPermutations = this.generationPermutations;
			long[] defaultDeleteOffsets = this.defaultDeleteOffsets; 
			
			int startGeneration = getStartGeneration(x);
			long result = x - defaultDeleteOffsetSums[startGeneration];
			
			int lastOffsetID=-1;
			int lastGeneration=startGeneration;
			int currentGen = startGeneration;
			
			do //later generations: all deleted offsets are added up
			{
				//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
				final long deleteOffset = defaultDeleteOffsets[currentGen];
				result = generationPermutations[currentGen].getInversePermutation(result);
				
				//CHECK DELETED ids 
				if ( result < deleteOffset )
					return cachedElement.set(currentGen, result, 0);
				
				long tmp = result - deleteOffset;
				//CHECK dependent DATA INSERTED ids (which must have the same or a later ID assigned)
				for (int offsetArrayID = 0 ;offsetArrayID < additionalOffsets.length ; offsetArrayID ++ ) {
					final long offset = additionalOffsets[offsetArrayID][currentGen];
					if ( tmp < offset)
						{
						lastOffsetID = offsetArrayID + 1; //Data offset ids start at 1. Base-offsets have the id=0
						lastGeneration = currentGen;
						break;
						}
					tmp -= offset;
				}
				
				if ( currentGen >= maxSeekGeneration )
					return cachedElement.set( lastGeneration, result, lastOffsetID);
				
				result = result-deleteOffset;	
				currentGen++;
				
			}
			while ( true );
	 }
	 
	 /**
	  * Single-array variant: only one additional band per generation, reported as offsetArrayID 1;
	  * the inner break is not needed since there is one band.
	  */
	 public InverseElement getInversePermutationOffsets(final long x, final int maxSeekGeneration, long [] additionalOffsets/*Array is:[generation]*/) {
			
			BijectivePermutation[] generationPermutations = this.generationPermutations;
			long[] defaultDeleteOffsets = this.defaultDeleteOffsets; 
			
			int startGeneration = getStartGeneration(x);
			long result = x - defaultDeleteOffsetSums[startGeneration];
			
			int lastOffsetID=-1;
			int lastGeneration=startGeneration;
			
			for (int currentGen = startGeneration ; currentGen <= maxSeekGeneration ; currentGen++) //later generations: all deleted offsets are added up
			{
				//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
				result = generationPermutations[currentGen].getInversePermutation(result);
				
				final long deleteOffset = defaultDeleteOffsets[currentGen];
				//CHECK DELETED ids 
				if ( result < deleteOffset )
					return new InverseElement( currentGen, result,0);
				
				long tmp = result - deleteOffset;
				//CHECK dependent DATA INSERTED ids (which must have the same or a later ID assigned)
				final long offset = additionalOffsets[currentGen];
				if ( tmp < offset)
					{
					lastOffsetID = 1; //Data offset ids start at 1. Base-offsets have the id=0
					lastGeneration = currentGen;
					}
				
				if ( currentGen >= maxSeekGeneration ) {
				return new InverseElement( lastGeneration, result, lastOffsetID);
				}
				
				result = result-deleteOffset;	
			}
			return new InverseElement( lastGeneration, result, lastOffsetID);
	 }
	 
	 public InverseElement getInversePermutationOffsets_cachedObj(final long x, final int maxSeekGeneration, long [] additionalOffsets/*Array is:[generation]*/) {
			
			BijectivePermutation[] generationPermutations = this.generationPermutations;
			long[] defaultDeleteOffsets = this.defaultDeleteOffsets; 
			
			int startGeneration = getStartGeneration(x);
			long result = x - defaultDeleteOffsetSums[startGeneration];
			
			int lastOffsetID=-1;
			int lastGeneration=startGeneration;
			
			for (int currentGen = startGeneration ; currentGen <= maxSeekGeneration ; currentGen++) //later generations: all deleted offsets are added up
			{
				//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
				result = generationPermutations[currentGen].getInversePermutation(result);
				
				final long deleteOffset = defaultDeleteOffsets[currentGen];
				//CHECK DELETED ids 
				if ( result < deleteOffset )
					return cachedElement.set(currentGen, result, 0);
				
				long tmp = result - deleteOffset;
				//CHECK dependent DATA INSERTED ids (which must have the same or a later ID assigned)
				final long offset = additionalOffsets[currentGen];
				if ( tmp < offset)
					{
					lastOffsetID = 1; //Data offset ids start at 1. Base-offsets have the id=0
					lastGeneration = currentGen;
					}
				
				if ( currentGen >= maxSeekGeneration ) {
				return cachedElement.set(lastGeneration, result, lastOffsetID);
				}
				result = result-deleteOffset;	
			}
			return cachedElement.set(lastGeneration, result, lastOffsetID);
	 }
	 
	 /**
	  * The delete hit still allocates a new element; only the normal result reuses the shared
	  * cached element, which keeps the offsetArrayID of any previous set call.
	  */
	 public InverseElement getInversePermutation_cachedObj(final long x, final int maxSeekGeneration) {
		 
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets; 
		BijectivePermutation[] generationPermutations = this.generationPermutations;
		
		int startGeneration = getStartGeneration(x);
		long result = x - defaultDeleteOffsetSums[startGeneration];
		
		int currentGen;
		for ( currentGen = startGeneration ; currentGen <= maxSeekGeneration ; currentGen++) //later generations: all deleted offsets are added up
		{
			//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
			result = generationPermutations[currentGen].getInversePermutation(result);
			
			final long deleteOffset = defaultDeleteOffsets[currentGen];
			//CHECK DELETED ids 
			if ( result < deleteOffset )
				return new InverseElement( currentGen, result);
			
			// The offset is not subtracted in the last generation, so the returned result is the
			// position inside maxSeekGeneration's permutation including the delete band.
			if ( currentGen < maxSeekGeneration)
				result = result-deleteOffset;
		}

		// After the loop currentGen is maxSeekGeneration+1, hence the -1.
		return cachedElement.set(currentGen-1, result);
	 }
	 
	 public InverseElement getInversePermutation(final long x, final int maxSeekGeneration) {
		 
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets;
		BijectivePermutation[] generationPermutations = this.generationPermutations;
		
		int startGeneration = getStartGeneration(x);
		long result = x - defaultDeleteOffsetSums[startGeneration];
		
		int currentGen;
		for ( currentGen = startGeneration ; currentGen <= maxSeekGeneration ; currentGen++) //later generations: all deleted offsets are added up
		{
			//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
			result = generationPermutations[currentGen].getInversePermutation(result);
			
			final long deleteOffset = defaultDeleteOffsets[currentGen];
			//CHECK DELETED ids 
			if ( result < deleteOffset )
				return new InverseElement( currentGen, result);
			
			if ( currentGen < maxSeekGeneration)
				result = result-deleteOffset;
		}

		return new InverseElement( currentGen-1, result);
	 }
	
	/**
	 * Returns the position in the given generation, or -1 when the id was deleted in an earlier
	 * generation; an id deleted in that generation itself still returns its position.
	 */
	public long getInversePermutationInGeneration(final long x, int generation) {
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets;

		int startGeneration = getStartGeneration(x);
		long result = x - defaultDeleteOffsetSums[startGeneration];

		int currentGen;
		for ( currentGen = startGeneration ; currentGen <= generation ; currentGen++) //later generations: all deleted offsets are added up
		{
			//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
			result = generationPermutations[currentGen].getInversePermutation(result);
			//CHECK DELETED ids 
			final long deleteOffset = defaultDeleteOffsets[currentGen];
			if ( result < deleteOffset )
				return currentGen==generation?result:-1;

			if ( currentGen < generation)
				result = result-deleteOffset;
		}
		return result;
	}

	/**
	 * True only when x is deleted exactly in the given generation; deletions in earlier
	 * generations give false.
	 */
	public boolean isInGenerationOffset(final long x, int generation) {
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets;
		BijectivePermutation[] generationPermutations = this.generationPermutations;

		int startGeneration = getStartGeneration(x);
		long result = x - defaultDeleteOffsetSums[startGeneration];

		int currentGen;
		for ( currentGen = startGeneration ; currentGen <= generation ; currentGen++) //later generations: all deleted offsets are added up
		{
			//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
			result = generationPermutations[currentGen].getInversePermutation(result);
			//CHECK DELETED ids 
			final long deleteOffset = defaultDeleteOffsets[currentGen];
			if ( result < deleteOffset )
				return currentGen==generation;

			if ( currentGen < generation)
				result = result-deleteOffset;
		}
		// Reaching here means x survived every generation up to the given one.
		return false;//max values are valid
	}
	
	/**
	 * True when x was deleted in any generation from its start generation up to the given one.
	 */
	public boolean isInAnyGenerationOffset(final long x, int generation) {
		long[] defaultDeleteOffsets = this.defaultDeleteOffsets;
		BijectivePermutation[] generationPermutations = this.generationPermutations;

		int startGeneration = getStartGeneration(x);
		long result = x - defaultDeleteOffsetSums[startGeneration];

		int currentGen;
		for ( currentGen = startGeneration ; currentGen <= generation ; currentGen++) //later generations: all deleted offsets are added up
		{
			//offset of currentGen (lowers inputValue to a lower generationPermutationSize which is greater than Integer.MAX_VALUE (in theory)
			result = generationPermutations[currentGen].getInversePermutation(result);
			//CHECK DELETED ids 
			final long deleteOffset = defaultDeleteOffsets[currentGen];
			if ( result < deleteOffset )
				return true;

			if ( currentGen < generation)
				result = result-deleteOffset;
		}
		return false;//max values are valid
	}

	/**
	 * Finds the first generation whose total size range contains x.
	 */
	private int getStartGeneration(final long x) {
		long[] totalSizesPerGeneration = this.totalSizesPerGeneration;

		int startGeneration;
		for ( startGeneration = totalSizesPerGeneration.length-1 ; startGeneration > 0 ; startGeneration--) //moving values to interval 0 allow to calc the interval when inverse-permuting the value
			if ( x < totalSizesPerGeneration[startGeneration-1])
				continue;
			else
				break;
		return startGeneration;
	}

	/**
	 * Returns the internal array itself, not a copy; changing it changes every later lookup.
	 */
	public BijectivePermutation[] getInternalPermutations() {
		return generationPermutations;
	}

	public long getPermutationSize(final int generation)
	{
		return generationPermutationsMAX[generation];
	}

	/**
	 * Copy, so callers cannot alter the sizes used by getStartGeneration.
	 */
	public long[] getTotalSizesPerGeneration() {
		long[] copy = new long[totalSizesPerGeneration.length];
		System.arraycopy(totalSizesPerGeneration, 0, copy, 0, totalSizesPerGeneration.length);
		return copy;
	}

	/**
	 * Self-check run: 100 generations growing by 3 with 2 deletions each, printing forward and
	 * inverse mappings and flagging ids deleted twice.
	 */
	public static void main(String[] args) {
		int generations=100;
		long initSize=40;
		long growthFactor=3;

		long[] sizesPerGen = new long[generations];
		sizesPerGen[0] = initSize;
		for( int i=1;i<generations;i++)
			sizesPerGen[i]=sizesPerGen[i-1]+growthFactor;


		long[] offsets = new long[sizesPerGen.length];
		Arrays.fill(offsets,2);
		GrowingOffsetPermutation gp = new GrowingOffsetPermutation(sizesPerGen, offsets,new Random(1242), null);

		MyBitSet delIDs = BitSetFactory.getBitSet();
		for (int gen = 0 ;gen<generations;gen++)
		{
			System.out.println("Generation: "+gen+" max: "+sizesPerGen[gen]+" offset: "+(gen>0?offsets[gen-1]:0));
			for ( int i=0;i<gp.getInternalPermutations()[gen].getMax() ;i++)
			{
				int val=(int) gp.getPermutation(i, gen);
				
				InverseElement invPerm = gp.getInversePermutation(val, gen);
				System.out.print(" p: "+i+"->"+val+"("+(gen>0?(val+offsets[gen-1]):val)+")"+"->"+invPerm.permutationResult+"("+invPerm.generation+")"+(delIDs.get(val)?" !!!wasAlreadyDeleted!":"")+" isIn(anny)Offset? "+gp.isInAnyGenerationOffset(val, gen));
				
				// The first offsets[gen] permutation inputs map to the deleted positions of this
				// generation, so those are recorded as deleted ids.
				if ( i<offsets[gen])
				{
					delIDs.set(val);
					System.out.print(" del -> verify: "+invPerm.permutationResult+"("+invPerm.generation+")"+"<"+offsets[gen]+":"+(invPerm.permutationResult<offsets[gen]));
				}
				System.out.println();
			}
		}	
		
		for (int gen = 0 ;gen<generations;gen++)
		{
			System.out.println("Generation: "+gen+" max: "+sizesPerGen[gen]);
			for ( int id=0;id<sizesPerGen[gen];id++)
			{
				InverseElement invPerm = gp.getInversePermutation(id, gen);
				System.out.println(
						"ID="+id+" inv:"+invPerm.permutationResult+"(gen:"+invPerm.generation+")"
						+"\tdel? : "+delIDs.get(id)
						+"\t isInAnyGenOffset? "+ gp.isInAnyGenerationOffset(id, gen)
						+" \t isInGenerationOffset? "+gp.isInGenerationOffset(id, gen)
						+"\t getInversePermutationInGeneration:" + gp.getInversePermutationInGeneration(id, gen)
					);
			}
		}
			
	}


	/**
	 * Inner class: every instance is tied to a GrowingOffsetPermutation. The two-argument
	 * constructor leaves offsetArrayID at 0, the same value that marks a deleted id in the offsets
	 * lookups.
	 */
	public class InverseElement {
		public int generation;

		public long permutationResult;

		public int offsetArrayID;

		public InverseElement(int generation, long element) {
			this.generation = generation;
			this.permutationResult = element;
		}

		public InverseElement(int generation, long element, int offsetArrayID) {
			this.generation = generation;
			this.permutationResult = element;
			this.offsetArrayID = offsetArrayID;
		}
		
		protected InverseElement set(int generation, long element, int offsetArrayID) {
			this.generation = generation;
			this.permutationResult = element;
			this.offsetArrayID = offsetArrayID;
			return this;
		}
		
		/**
		 * Leaves offsetArrayID unchanged, so a shared element can still carry a value from an
		 * earlier call.
		 */
		protected InverseElement set(int generation, long element) {
			this.generation = generation;
			this.permutationResult = element;
			return this;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 31 * hash + (int)(this.permutationResult ^ (this.permutationResult >>> 32));
			hash = 31 * hash + this.offsetArrayID;
			hash = 31 * hash + this.generation;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if ( obj instanceof InverseElement)
			{
				InverseElement other = (InverseElement) obj;
				return ( other.generation == generation && other.offsetArrayID == offsetArrayID && other.permutationResult == permutationResult);
			}
			return false;
		}

		@Override
		public String toString() {
			return StaticHelper.toString_(this);
		}
	}
}
