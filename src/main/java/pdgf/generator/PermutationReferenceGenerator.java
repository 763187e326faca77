/*
 * Wraps configured reference selection in a permutation so that the current row number, not a
 * fresh random draw, decides which referenced ID is returned. initialize builds the permutations
 * once. For an incrementally updated referenced table it builds one per update, each sized to that
 * update's existing-ID count; for a static table it builds a single one. Clones reuse the source
 * generator's array. getRandomIDForReference can first check the row against the referenced
 * table's max ID for the update. It then maps the row through the permutation, and for incremental
 * tables it turns the permuted position into a real ID through the table's update black box.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.seeding.SeedingStrategy;
import pdgf.core.dbSchema.Reference;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.BooleanParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.util.math.BijectivePermutation;

/*
 * Generate each id only once -> sampling without replacement
 */
public class PermutationReferenceGenerator extends DefaultReferenceGenerator {

	/**
	 * Config node name; it is also spliced into the error text so the user sees exactly which node
	 * switches the check off.
	 */
	private static final String NODE_PARSER_overrideBoundsCheck = "boundsCheckEnabledOverride";

	/**
	 * Starts enabled; only the boolean node parser registered in initStage0_configParsers can
	 * change it.
	 */
	private boolean boundsCheckEnabled = true;
	
	public PermutationReferenceGenerator() throws ConfigurationException {
		super();
	}

	/**
	 * Indexed by update ID when the referenced table is incremental, otherwise a single entry used
	 * for every update; a clone holds the same array object as its clone source.
	 */
	private BijectivePermutation[] permutations = null;

	private Reference reference = null;

	private UpdateBlackBox refUpdateBB;
	
	/**
	 * Read once in initialize; it decides both how many permutations are built and whether
	 * permuted positions are translated through refUpdateBB.
	 */
	private boolean refTableIsIncrementalUpdate;

	@Override
	public void initialize(int workers) throws ConfigurationException,
			XmlException {
		super.initialize(workers);
		this.reference = super.getReference();
		
		
		// create the needed reference generation blackbox

		this.refTableIsIncrementalUpdate = this.reference.getRefTable()
				.isIncrementalUpdate();
		this.refUpdateBB = this.reference.getRefTable().getUpdateBlackBox();

		// Clones skip the seeding work and take the already built permutations from the source
		// generator, whose class must match for the cast to hold.
		if (this.getProject().isClone()) {
			PermutationReferenceGenerator that = (PermutationReferenceGenerator) this
					.getCloneSource();

			permutations = that.permutations;

		} else {
			SeedingStrategy seedStrat = this.getProject().getSeedingStrategy();
			int fieldID = this.getParentField().getFieldID();
			int tableID = this.getParentField().getParent().getTableID();

			// prepare the rng
			AbstractPDGFRandom permuationRNG = getNewElementRng(Long
					.valueOf(0));

			BijectivePermutation[] tmp;
			// For example, with getLastUpdateID() returning 2, three permutations are built for
			// updates 0, 1 and 2, each over that update's existing-ID count.
			if (this.refTableIsIncrementalUpdate) {
				// incremental update -> one table for each update
				tmp = new BijectivePermutation[this.refUpdateBB.getLastUpdateID() + 1];

				for (int i = 0; i < tmp.length; i++) {
					
					// Reseeding from the seeding strategy with update, field and table IDs ties
					// every permutation to those three values rather than to the order in which
					// they are built.
					permuationRNG.setSeed(seedStrat
							.getUpdateSeed(i, fieldID, tableID));
					
					tmp[i] = BijectivePermutation.newInstance(
							this.refUpdateBB.getExistingIDsCount(i),
							permuationRNG);
				}
			} else {
				// static table -> only one table for the whole generator
				permuationRNG.setSeed(seedStrat.getUpdateSeed(0, fieldID,
						tableID));
				

				// tOdo double check if this is intended behavior? cant tell if
				// intended to work here...
				tmp = new BijectivePermutation[] { BijectivePermutation
						.newInstance(reference.getRefTableMaxID(0) - 1,
								permuationRNG) };
			}
			// The field is assigned only after every permutation has been built.
			permutations = tmp;
		}

	}

	@Override
	protected long getRandomIDForReference(AbstractPDGFRandom rng,
			GenerationContext generationContext, final int updateID)
			throws XmlException {

		// The row number is the input to the permutation, so rows of this field read successive
		// permutation positions.
		final long curRow = generationContext.getCurRow();
		// The check compares against getRefTableMaxID for the given update, which is not the count
		// the incremental permutations were sized with.
		if (boundsCheckEnabled) {
			// if curRow is largr than the refTables exisitingIDsCount -> exit
			boundariesCheck(generationContext, updateID, curRow,
					reference.getRefTableMaxID(updateID));
		}

		// generate the id in the actual reference table
		long choosenID;
		// Incremental: the permuted value is a position among the update's existing IDs and is
		// converted to an actual ID; static: the permuted value is returned as is, and updateID
		// plays no part in the lookup.
		if (this.refTableIsIncrementalUpdate) {
			choosenID = refUpdateBB.getExistingID(permutations[updateID]
					.getPermutation(curRow), updateID);
		}else{choosenID = permutations[0].getPermutation(curRow);}
		return choosenID;
	}

	private void boundariesCheck(GenerationContext generationContext,
			final int updateID, final long curRow,
			long existingIdsCountInUpdate)
			throws XmlException {
		// if curRow is largr than the refTables exisitingIDsCount -> exit
		if (curRow > existingIdsCountInUpdate) {
			// The comparison is strict: with a max ID of 100, row 100 passes and row 101 triggers
			// the error.
			boundariesCheckError(generationContext, updateID, curRow,
					existingIdsCountInUpdate);
		}
	}

	private void boundariesCheckError(GenerationContext generationContext,
			final int updateID, final long curRow,
			long existingIdsCountInUpdate) throws XmlException {
		// Reported through the inherited error method, with the node name, table, row, ID bound
		// and both update IDs in the message.
		error("Permutation exhausted!. The source table has not enough unique ID's in update to do a sampling without replacement. To override this check add a <"+ NODE_PARSER_overrideBoundsCheck +">0</"+ NODE_PARSER_overrideBoundsCheck +"> node."
				+ "\nrefTable: "
				+ this.reference.getRefTable().getName()
				+ "\nCurRow: "
				+ curRow
				+ "\nrefTableExistingID's: "
				+ existingIdsCountInUpdate
				+ "\nprovided updateID: "
				+ updateID + " gc.upID: " + generationContext.getUpdateID());
	}		
	
    @Override
    protected void initStage0_configParsers() throws pdgf.core.exceptions.ConfigurationException {
        super.initStage0_configParsers();
        // Registers an optional boolean node whose parsed value is copied into boundsCheckEnabled;
        // false turns the check off.
        addNodeParser(new BooleanParser(false, true, NODE_PARSER_overrideBoundsCheck, 
    			"disables check, if to much unique samples are requeste "
    			+ "form this permuation based reference generator. "
    			+ "If the permuations 'wraps' an error is thrown.", this ) {
			
			@Override
			public void retrieveParsedValues(boolean value) throws XmlException,
					ConfigurationException {
				boundsCheckEnabled  = value;
			}
		});
    };

}
