/*
 * Produces values for a referencing field by choosing a row ID and an update ID in the referenced
 * table and asking the Reference to recompute that row's value. Two attributes select the
 * behaviour: "choose" picks a ReferenceMode and "from" picks a TimeFrameMode, and "choose" must be
 * parsed first. initialize() checks the reference and the table types, then initializes the time
 * frame mode and then the reference mode, which is handed that time frame mode. On each nextValue
 * the reference mode fills one reused ReferenceResult, usually asking the time frame mode for the
 * update ID. A negative update ID marks the result invalid, which leads to the optional
 * subgenerator or an error. Permutation-based modes share their permutations with clones through
 * cloneStore.
 */
package pdgf.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.Controller;
import pdgf.common.NumberUtils;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.seeding.SeedingScope;
import pdgf.core.dataGenerator.seeding.SeedingStrategy;
import pdgf.core.dataGenerator.seeding.SeedingStrategyField;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.ReferenceIMPL;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.LongParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;
import pdgf.util.math.BijectivePermutation;

/**
 * Creates values for referencing field by following the reference and randomly
 * (following the specified distribution) picking a row from the value set (rows)
 * of the referenced Table and recalculating its value.
 * 
 * 
 */
public class ReferenceGenerator extends Generator {

	
	/**
	 * Used only in the error text of IntraTupelMode; that mode registers itself under the name
	 * passed to its own constructor, not under this value.
	 */
	public static final String MODE_INTRA_TUPEL = "IntraTupelReference";
	
	/**
	 * Attribute that selects the TimeFrameMode; its text content is looked up by name in
	 * timeFrameModes.
	 */
	public static final String NODE_PARSER_TimeFrameMode= "from";
	/**
	 * Attribute that selects the ReferenceMode; TimeFrameModeParser checks that the parser for
	 * this name has already run.
	 */
	public static final String NODE_PARSER_referenceMode = "choose";
	/**
	 * The offset is read by the time frame modes and by UniqueGlobalMode; initialize rejects a
	 * non-zero offset unless the referenced table is an incremental update table.
	 */
	public static final String NODE_PARSER_updateIDOffset = "updateIDOffset";
	public static final String NODE_PARSER_updateIDOffset_desc = " Offset for UpdateID this this Generator is going to use. e.g. If fixed time frame mode is used: refUpdateID = offset + gc.updateID. (Default offset is 0)";
	/**
	 * The parsed value of this attribute is stored in updateIDLast through
	 * setReferenceTableLastUpdateID.
	 */
	public static final String NODE_PARSER_updateIDMAX = "updateIDMAX";
	public static final String NODE_PARSER_updateIDMAX_desc = " Maximal chosen updateID this Generator is going to use  relatively to the current UpdateID in GenerationContext.getUpdateID() (or Default max is 'last updateID in table'";
		
	/**
	 * Read by the random and randomPermuted modes to decide between sampling up to the max ID and
	 * sampling only existing IDs.
	 */
	public static final String NODE_PARSER_includeDeletedIDs="includeDeletedIDs";	
	public static final String NODE_PARSER_includeDeletedIDs_desc="when generating references to an update table, also include already deleted IDs.";

	
    /**
     * Describes the optional sameChoiceAs node; SameChoiceAsMode.configure makes it required when
     * that mode is chosen.
     */
    public static final String NODE_PARSER_sameChoiceAs_desc="Requires a <"+ReferenceIMPL.NODE_PARSER_referencedField+">  and a <"+ReferenceIMPL.NODE_PARSER_generatorByID+"> node ( in same Table) to pick the row number from. " +
    		"If specified this "+ReferenceGenerator.class.getSimpleName()+" does not choose a random row," +
    		" but it uses the same row as the "+ReferenceGenerator.class.getSimpleName()+" of the specified field/generator. ";
    
	
	/**
	 * Objects shared with clones of this generator (e.g. the permutations of the
	 * unique and permuted reference modes).
	 */
	public final HashMap<String,Object> cloneStore = new HashMap<>();
	
	
	/**
	 * Filled by the sameChoiceAs node parser and read by SameChoiceAsMode.init; it stays null when
	 * the node is absent.
	 */
	private ReferenceIMPL sameChoiceAsReference = null;
	/**
	 * Set in initialize from the first configured reference; every mode reads the referenced table
	 * through it.
	 */
	private Reference reference = null;
	/**
	 * Zero unless the updateIDOffset attribute is given; FixedTimeFrameMode uses it as its
	 * absolute update ID.
	 */
	private int updateIDOffset = 0;
	/**
	 * Integer.MIN_VALUE is the sentinel for "updateIDMAX not configured"; initialize then replaces
	 * it with the referenced table's last update ID.
	 */
	private int updateIDLast = Integer.MIN_VALUE;
	private boolean refTableIsUpdateTable = false;
	/**
	 * True when a distribution is configured; the distribution itself is optional because
	 * setDistributionRequired(false) is set.
	 */
	private boolean useDistribution;
	private boolean includeDeletedIDS = false;
	/**
	 * A fresh instance per generator, created by ReferenceModeParser from the plugin template, so
	 * per-mode caches are not shared between generators.
	 */
	private ReferenceMode selectedReferenceMode;
	/**
	 * Stays null when choose is sameChoiceAs, because the parser returns before creating a time
	 * frame mode.
	 */
	private TimeFrameMode selectedTimeFrameMode;
	/**
	 * The same object is reused for every row. setResult overwrites id, updateID and valid, but
	 * only SameChoiceAsMode writes its update field.
	 */
	ReferenceResult cachedResult = new ReferenceResult();
	
	private static final Logger log = Logger.getLogger(ReferenceGenerator.class);
	
    /**
     * When this flag is true, nextValue prefixes each value with the chosen IDs through
     * addDebugInfo.
     */
    private static final boolean DEBUG = false;
	
	/**
	 * Creates a new empty ReferenceGenerator; no reference set.
	 * 
	 * @throws pdgf.core.exceptions.ConfigurationException
	 */
	public ReferenceGenerator() throws ConfigurationException {
		// This text is the generator description that the base class holds.
		super(
				"Generates values for referencing field by following the reference and "
						+ "randomly (following the specified distribution) picking a row "
						+ "from the value set (rows) of the referenced Table and "
						+ "recalculating its Value. Default updateIDOffset = 0");
		
	}
	
	/**
	 * Order matters: the reference, the table type and the default updateIDMAX are settled first,
	 * because both mode initializers read them from this generator.
	 */
	@Override
	public void initialize(int workers) throws ConfigurationException, XmlException {
		
		//get references that where set in configuration file
		reference = getReference(0);
		
		//if there is no reference set, this generator is nonsense configuration
		if (reference == null) {
			// Without a reference the later calls on reference.getRefTable() cannot proceed, so
			// this configuration is reported as an error.
			error(" no reference defined for parent field! You can not use this Generator if reference is not defined.");
		}
		
		//save if table that is referenced is an updateTable or a historical table
		setRefTableIsUpdateTable(reference.getRefTable().isIncrementalUpdate());
		
		// The choice of whether a distribution shapes sampling is fixed once here from the
		// configuration.
		useDistribution = getDistribution() != null;
		
		/*
		 * check if updateIDOffset feature compatible if updateIDoffset is used but referenced table is not an incremental update table => error
		 */
		if (getUpdateIDOffset() != 0
				&& !reference.getRefTable().isIncrementalUpdate()) {
			// The error is attached to the XML node last parsed by the updateIDOffset parser, so
			// the message points at the attribute that caused it.
			error(getNodeParser(NODE_PARSER_updateIDOffset).getLastNode(),
					" updateID offset feature can only be used if referenced table is an incremental update table, but table '" +
					reference.getRefTable().getName() + " is of type: "+ reference.getRefTable().getTableType());
		}
		
		// default updateIDMAX: last updateID of the referenced table
		if (getReferenceTableLastUpdateID() == Integer.MIN_VALUE) {
			// The default applies only when no updateIDMAX attribute was parsed, because an
			// explicit value replaces the sentinel beforehand.
			setReferenceTableLastUpdateID(reference.getRefTable().getUpdateLastID());
		}
		
		//initialize the TimeFrameMode
		if (selectedTimeFrameMode != null){
			// The time frame mode is initialized before the reference mode, which receives it and
			// calls it on every row.
			selectedTimeFrameMode.initialize(this);
		}
		
		//initialize the ReferenceMode
		this.selectedReferenceMode.initialize(this, selectedTimeFrameMode, reference);

	}

	
	/**
	 * Per-row flow: the mode picks the IDs, a valid choice is resolved by the Reference into the
	 * field value, and an invalid one falls back to the subgenerator or an error.
	 */
	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext gc,
			FieldValueDTO currentFieldValue) throws Exception {
		// The cached result is not cleared between rows; each mode's setResult replaces the id,
		// the update ID and the validity flag.
		ReferenceResult referenceResult = cachedResult;
		selectedReferenceMode.chooseIDs(rng, gc, currentFieldValue, referenceResult);
		long referencedIDToUse = referenceResult.id;
		int updateIDToUse = referenceResult.updateID;
		
		Update usedUpdate = null;

		// Validity depends only on the update ID being non-negative; the row ID itself is not
		// range-checked here.
		if (referenceResult.isValidReference()) {
			// The Reference recomputes the referenced row's value into currentFieldValue; the
			// Update from the result is passed along and is non-null only when SameChoiceAsMode
			// supplied one.
			usedUpdate = reference.getReferencedValue(referencedIDToUse,
					updateIDToUse, gc, currentFieldValue, referenceResult.update).getUpdate();
			// When the referenced value came from a concrete Update, that Update's own ID replaces
			// the chosen update ID so that the cache records where the value really came from.
			if (usedUpdate != null) {
				updateIDToUse = usedUpdate.getUpdateID();
			}
		} else {
			// Subgenerator 0 is the fallback for invalid results; when no subgenerator is
			// configured, generation is stopped with illegalRefError.
			if(! runSubGeneratorIfPresent(0, rng, gc, currentFieldValue)) { //fallback: run sub generator if provided
				illegalRefError(referenceResult);
			}
		}
		
		// The cache records the IDs and the Update for every row, including invalid ones, so that
		// generators reading this cache see the same choice.
		getLastValueCache().setReferenceIDs(referencedIDToUse,updateIDToUse,usedUpdate);

		if (DEBUG)
			addDebugInfo(currentFieldValue,referencedIDToUse, updateIDToUse);
	}

	/**
	 * Builds a debug prefix from the referenced field's last cached Update and puts it before the
	 * normal value.
	 */
	private void addDebugInfo(FieldValueDTO currentFieldValue, long referencedIDToUse,
			int updateIDToUse) {
		Update u = reference.getRefField().getGenerator().getLastValueCache().getUpdate();
		currentFieldValue.value = 
				"(refID:" + referencedIDToUse 
				+ " upID:" + updateIDToUse
				+ " refUpdate_uId:" + 
				(u != null? reference.getRefField().getGenerator().getLastValueCache().getUpdate().getUpdateID() : "")
				+ u + ")"
				+ currentFieldValue;
	}
	

	public ReferenceMode getReferenceMode() {
		return this.selectedReferenceMode;
	}

	
	public TimeFrameMode getTimeFrameMode() {
		return this.selectedTimeFrameMode;
	}

	// ================================ Getter / Setter =============================//
	
	@Override
	public String getNodeInfo() {
		// Appends "->table:field" of the reference, or "NULL" before a reference is set, to the
		// base node info.
		return super.getNodeInfo()
		+ ((getReference() == null) ? "NULL" : ("->"
				+ getReference().getRefTableName() + ":" + getReference()
				.getRefFieldName()));
	}
	
	/**
	 * signal error, that no illegal references are allowed and therefore further generation breaks down
	 * @param referenceResult
	 * @throws XmlException
	 */
	public void illegalRefError(ReferenceResult referenceResult) throws XmlException {
		// The message includes the ReferenceResult, so the rejected ID, the update ID and the
		// validity flag are shown to the user.
		error("Illegal Reference! " +
				"Illegal references can occur for multiple reasons e.g." +
				" in 'Unique mode' the space of available ID from the reference table is not big enought to prevent repetition." +
				" There was no SubGenerator specified. " +
				"You can define a SubGenerator node to prevent this exception from showing. The SubGenerator will be executed in case of an Illegal References.\n"
				+ referenceResult
				);
	}

	public Reference getReference() {
		return this.reference;
	}

	public boolean isUseDistribution() {
		return this.useDistribution;
	}
	
	public boolean isIncludeDeletedIDS(){
		return includeDeletedIDS;
	}
	
	/**
	 * @param superclass
	 * @return a map of all available plugins from plugin storage, mapping from name to instance
	 */
	private static <T extends Mode> HashMap<String,T> fetchAllowedValues(Class<T> superclass){
		// Each registered plugin class is created once with its no-arg constructor and keyed by
		// getName(). A later class with the same name replaces an earlier one. A class that fails
		// to instantiate has its stack trace printed and is left out of the map.
		List<Class> list = Controller.getInstance().getPlugins(superclass);
		HashMap<String,T> allowed = new HashMap<>();
		
		for (Class<T> clazz : list) {
			try {
				// These instances serve only as templates for names and descriptions; the parsers
				// create new instances of the same class for each generator.
				T choosenMode = clazz.newInstance();
				allowed.put(choosenMode.getName(),choosenMode);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return allowed;
	}

	
	/**
	 * Both maps are built once when the class is initialized, from the plugin lists of the
	 * Controller singleton; the parsers' allowed values and descriptions come from them.
	 */
	private static final HashMap<String,TimeFrameMode> timeFrameModes = fetchAllowedValues(TimeFrameMode.class);
	private static final HashMap<String,ReferenceMode> referenceModes = fetchAllowedValues(ReferenceMode.class);
	
	public int getUpdateIDOffset() {
		return this.updateIDOffset;
	}

	public void setUpdateIDOffset(int updateIDOffset) {
		this.updateIDOffset = updateIDOffset;
	}

	/**
	 * Returns the configured updateIDMAX, or after initialize the referenced table's last update
	 * ID when none was configured.
	 */
	public int getReferenceTableLastUpdateID() {
		return this.updateIDLast;
	}

	public void setReferenceTableLastUpdateID(int updateIDMAx) {
		this.updateIDLast = updateIDMAx;
	}

	public boolean isRefTableIsUpdateTable() {
		return this.refTableIsUpdateTable;
	}

	public void setRefTableIsUpdateTable(boolean refTableIsUpdateTable) {
		this.refTableIsUpdateTable = refTableIsUpdateTable;
	}
	

	// ================================ Parser =============================//
	@Override
	protected void initStage0_configParsers() throws ConfigurationException {
		
		
		
		//check that reference is set in xml
		setReferencesUsed(1, 1);
		
		//subgenerator is optional (fallback for illegal references)
		setSubGeneratorsUsed(0, 1);
		
		// A distribution is optional; the random modes use it through getRandomSample when
		// present.
		setDistributionRequired(false);
		
		//reference mode parser
		addAttrParser(new ReferenceModeParser(true, true, this));
		
		//time frame mode parser
		addAttrParser(new TimeFrameModeParser(true, true, this));
		

		// The sameChoiceAs node is optional here; its parsed reference is only consumed by
		// SameChoiceAsMode.
		addNodeParser(new ReferenceNodeParser(false, true,
				"sameChoiceAs", NODE_PARSER_sameChoiceAs_desc, this) {

			@Override
			protected void retrieveParsedValue(ReferenceIMPL reference) {
				sameChoiceAsReference = reference;
				// Tags the parsed reference with the node name, separately from the main
				// reference.
				sameChoiceAsReference.setElementID("sameChoiceAs");
			}

		});

		// The parser's bounds are the int range, so the narrowing cast below cannot wrap.
		addAttrParser(new LongParser(Integer.MIN_VALUE, Integer.MAX_VALUE, false, true, NODE_PARSER_updateIDOffset, NODE_PARSER_updateIDOffset_desc, this){
			@Override
			public void retrieveParsedValues(long parsedValue) throws XmlException,
					ConfigurationException {
				setUpdateIDOffset((int)parsedValue);
			}
			
		} );
		
		// Same int bounds as the offset parser; the value becomes the upper limit checked by the
		// same-time-frame and relative-time-frame modes.
		addAttrParser(new LongParser(Integer.MIN_VALUE, Integer.MAX_VALUE, false, true, NODE_PARSER_updateIDMAX, NODE_PARSER_updateIDMAX_desc, this){
			@Override
			public void retrieveParsedValues(long parsedValue) throws XmlException,
					ConfigurationException {
				setReferenceTableLastUpdateID((int) parsedValue);
			}
		} );
		
		// The value is stored straight into the field read by the random and randomPermuted modes.
		addAttrParser(new BooleanParser(false, true, NODE_PARSER_includeDeletedIDs, NODE_PARSER_includeDeletedIDs_desc, this){
			@Override
			public void retrieveParsedValues(boolean parsedValue)
					throws XmlException, ConfigurationException {
				includeDeletedIDS = parsedValue;
			}
		});
		
	}
	
	/**
	 * Parses the "from" attribute into a new TimeFrameMode instance; it depends on the
	 * ReferenceModeParser having run before it.
	 */
	private static class TimeFrameModeParser extends AbstractParser<Generator> {

		/**
		 * An alias of the outer static map, so both hold the same plugin instances.
		 */
		private static final HashMap<String,TimeFrameMode> allowedValues = timeFrameModes;
		
		/**
		 * Built once when this class is loaded, so the listed names are the modes available at
		 * that time.
		 */
		private static final String description = "supported modes: " + allowedValues.keySet();
		
		public TimeFrameModeParser(boolean isRequired, boolean used,
				Generator parent) throws ConfigurationException {
			super(isRequired, used, NODE_PARSER_TimeFrameMode, parent, description);
		}

		@Override
		protected void parse(Node node) throws XmlException, ConfigurationException {
			// The text content is used exactly as written; no trimming or case folding is applied.
			String name = node.getTextContent();
			ReferenceGenerator parrent = (ReferenceGenerator)getParserParent();
			// The reference mode must already be chosen, because sameChoiceAs changes what this
			// attribute may contain.
			ReferenceMode selectedRefMode = ((ReferenceGenerator) getParserParent()).selectedReferenceMode;
			/*
			 * the reference mode must be parsed first; the sameChoiceAs mode takes no time frame (from="")
			 */
			if (!getParserParent().getAttrParser(NODE_PARSER_referenceMode).isExecuted()){
				// Enforces the attribute order, because the sameChoiceAs check below needs the
				// reference mode.
				error("Wrong attribute order. Attribute '"+NODE_PARSER_referenceMode+"' must be specified before this attribute.");
			}
			// For sameChoiceAs the update ID comes from the other generator's cache, so no time
			// frame mode is created and selectedTimeFrameMode stays null.
			if (selectedRefMode instanceof ReferenceGenerator.SameChoiceAsMode
					){
				// Any non-empty value is rejected, because it would be ignored in this mode.
				if(!name.isEmpty()){
					error("in choose '"+selectedRefMode.getName()+", value of "+ NODE_PARSER_TimeFrameMode+" must be empty.");
				}
				return;
			}
			
			if (allowedValues.containsKey(name)) {
				try {
					// Creates a fresh instance of the template's class, so each generator keeps
					// its own mode state.
					parrent.selectedTimeFrameMode =  (allowedValues.get(name)).getClass().newInstance();
					return;
				} catch (InstantiationException e) {
					throw new XmlException(e);
				} catch (IllegalAccessException e) {
					throw new XmlException(e);
				}
			}
			// Reached for unknown names; the message lists the names registered in allowedValues.
			error("value '"+name+"' is unsupported. Choose one of the following: " + Arrays.toString(allowedValues.keySet().toArray()));
		}
		
		@Override
		public List<AllowedValue> getAllowedValues() {
			return allowedValue();
		}

		/**
		 * Lists every registered time frame mode with its description, for the parser's
		 * allowed-value documentation.
		 */
		private static List<AllowedValue> allowedValue(){
			List<AllowedValue> values = new ArrayList<>();
			for(Map.Entry<String, TimeFrameMode> e : allowedValues.entrySet()){
				values.add(new AllowedValue(e.getKey(), e.getValue().getDescription()));
			}
			return values;
					
		}
	}
	
	/**
	 * Parses the "choose" attribute into a new ReferenceMode instance and lets it register any
	 * extra parsers it needs.
	 */
	private static class ReferenceModeParser extends AbstractParser<Generator> {
		
		private static final HashMap<String,ReferenceMode> allowedValues = referenceModes;
		
		private static final String description = "supported modes: " + allowedValues.keySet();
		
		public ReferenceModeParser(boolean isRequired, boolean used,
				Generator parent) throws ConfigurationException {
			super(isRequired, used, NODE_PARSER_referenceMode, parent, description);
		}

		
		@Override
		protected void parse(Node node) throws XmlException, ConfigurationException {
			ReferenceGenerator parrent = (ReferenceGenerator)getParserParent();
			String name = node.getTextContent();
			if (allowedValues.containsKey(name)) {
				try {
					// A fresh instance per generator, because modes such as directRowMapping or
					// the unique modes keep per-generator caches.
					parrent.selectedReferenceMode = allowedValues.get(name).getClass().newInstance();
					// configure runs during parsing, so the parsers it adds or changes
					// (samePermutationAs, useValueAsIDsource, the required sameChoiceAs) take
					// effect for this generator's configuration.
					parrent.selectedReferenceMode.configure((ReferenceGenerator)getParserParent());
					return;
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			// Also reached when instantiation failed: the exception is only printed, and then the
			// name is reported as unsupported.
			error("value '"+name+"' is unsupported. Choose one of the following: " + Arrays.toString(allowedValues.keySet().toArray()));
			
		}

		
		@Override
		public List<AllowedValue> getAllowedValues() {
			return allowedValue();
		}

		/**
		 * Lists every registered reference mode with its description, the same way as the time
		 * frame parser.
		 */
		private static List<AllowedValue> allowedValue(){
			List<AllowedValue> values = new ArrayList<>();
			for(Map.Entry<String, ReferenceMode> e : allowedValues.entrySet()){
				values.add(new AllowedValue(e.getKey(), e.getValue().getDescription()));
			}
			return values;
					
		}
	}
	
	
	//================================================MODES===============
	
	/**
	 * 
	 * Standard tables: the reference will be unique. 
	 * For 'update table': the choose reference id will be unique over all update ids  
	 *  
	 */
	private static class UniqueGlobalMode extends ReferenceMode{
		/**
		 * One permutation per update ID of the referenced table, indexed by update ID; indices 0
		 * through updateIDOffset share the same historical permutation.
		 */
		private BijectivePermutation[] uniqes;
		/**
		 * thisUBB describes the table that owns this field, and refUBB describes the referenced
		 * table.
		 */
		private UpdateBlackBox refUBB,thisUBB;
		/**
		 * Copied from the generator in init; update IDs up to and including it use the historical
		 * permutation.
		 */
		private int updateIDOffset;
		
		public UniqueGlobalMode() {
			super("globalUnique", 
					"Standard tables: the reference will be unique. " +
					"For 'update table': the choose reference id will be unique over all update ids ");
		}
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			/*
			 * Algorithm:
			 * I.
			 * - get current row in updateID
			 * - compute the offset in result table
			 * - compute the permutation based on the curRowInResultTable 
			 * II.
			 * - get updateID
			 */
			
			UpdateBlackBox ubb = thisUBB;
			// The update in which the current row was inserted decides how the row ID is turned
			// into an index within that update.
			int newInUpdatedID = ubb.getNewInWhichUpdateID(gc.getID());
			long id;
			// The index is made relative to the update in which this row was new. Rows new in
			// update 0 keep their ID; later rows subtract the max ID of the previous update and 1,
			// so each update's rows start at 0 within their own permutation.
			if(newInUpdatedID==0){
				id = gc.getID();
			}else{
				// Example: if update 1's max ID is 99, a row with ID 120 that is new in update 2
				// gets index 120 - 99 - 1 = 20.
				id = gc.getID()-ubb.getMaxID(newInUpdatedID-1)-1;
			}
			
			// The chosen update ID indexes uniqes directly, so the time frame mode must return a
			// value from 0 to the referenced table's last update ID.
			int updateIDToUse = chooseUpdateID(r, gc, dto);
			
			BijectivePermutation perm = uniqes[updateIDToUse];
			long choosenID;
			// Once an index reaches the permutation size, no unused target is left; both values
			// become -1, which makes the result invalid and triggers the fallback.
			if(id>= perm.getMax()){
				choosenID=-1;
				updateIDToUse=-1;
			}else{
				// Historical part: the permutation spans all IDs new in updates 0 through offset,
				// its output is used as the ID, and the update ID becomes the one in which that ID
				// was inserted.
				if(updateIDToUse <= updateIDOffset){
					choosenID = perm.getPermutation(id);
					updateIDToUse = refUBB.getNewInWhichUpdateID(choosenID);
				}else{
					// For a later update the permuted index selects the index-th ID that is new in
					// that update.
					long index = perm.getPermutation(id);
					choosenID = refUBB.getNewID(updateIDToUse, index);
				}
			}
			result.setResult(choosenID,updateIDToUse);
			
		}
		@Override
		public void init(ReferenceGenerator parent) throws XmlException {
			// All permutations in this mode draw on the generator's own RNG, in creation order.
			AbstractPDGFRandom r = parent.getRNG();
			this.thisUBB = parent.getParentField().getParent().getUpdateBlackBox();
			this.refUBB = parent.getReference(0).getRefTable().getUpdateBlackBox();
			updateIDOffset = parent.getUpdateIDOffset();
			
			// Example: with offset 1 and updates 0 and 1 adding 100 and 20 new IDs, the historical
			// permutation has size 120.
			long newIDsHist =0;
			int lastRefUpdateID = refUBB.getLastUpdateID();
			
			for (int i = 0; i <= updateIDOffset; i++) {
				
				newIDsHist+=refUBB.getNewIDsCountInUpdate(i);
			}
			BijectivePermutation histPartPermuation = BijectivePermutation.newInstance(newIDsHist, r);
			
			// Sized by the referenced table's last update ID plus one, so there is one slot for
			// each update ID from 0.
			uniqes = new BijectivePermutation[lastRefUpdateID+1];
			for (int i = 0; i < uniqes.length; i++) {
				if(i<=updateIDOffset){
					uniqes[i] = histPartPermuation;
				}else{
					uniqes[i] = BijectivePermutation.newInstance(refUBB.getNewIDsCountInUpdate(i), r);
				}
			}
			
		}
		
	}

	/**
	 * 
	 * Standard tables: the reference will be unique. 
	 * For 'update table': the choose reference id will be unique within the current update id  
	 *  
	 */
	private static class UniqueRelativeMode extends ReferenceMode {

		private UpdateBlackBox refUpdateBB;
		private boolean refTableIsIncrementalUpdate;
		/**
		 * One permutation per update ID of an incremental referenced table, or a single one at
		 * index 0 otherwise.
		 */
		private BijectivePermutation[] permutations;
		
	
		public UniqueRelativeMode() {
			super("relativeUnique", 
					"Standard tables: the reference will be unique. " +
					"For 'update table': the choose reference id will be unique within the current update id ");
		}
		
		/**
		 * The key includes the class name, so this mode and randomPermuted store their
		 * permutations under different cloneStore keys.
		 */
		private String permutationKey = getClass().getName()+"_Permutations";
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			// The update ID comes from the time frame mode and selects both the permutation and
			// the range check.
			int updateIDToUse = chooseUpdateID(r, gc, dto);

			result.setResult(getRandomIDForReference(r, gc, updateIDToUse),updateIDToUse);
		}
		
		
		// generate a random id for the reference table
		private long getRandomIDForReference( AbstractPDGFRandom rng, GenerationContext generationContext, int updateID) throws XmlException {
			// The current row number is the input to the permutation; distinct rows give distinct
			// outputs, which is what makes the choices unique.
			long curRow = generationContext.getCurRow();
			// The range is checked against the referenced table's max ID for that update before
			// the permutation is used.
			validateIDRange(updateID, curRow);
		
			if(refTableIsIncrementalUpdate ){
					// The permuted position is turned into an actual existing ID in the referenced
					// table at that update.
					return refUpdateBB.getExistingID(permutations[updateID].getPermutation(curRow), updateID);
			}
			
			return permutations[0].getPermutation(curRow);
		}
		
		public void validateIDRange(int updateID, long curRow) throws XmlException{
			// Example: if the referenced table has 500 IDs up to this update, rows 0 to 499 pass
			// and row 500 is reported as exhausted.
			long existingIds_tilCurUpdateID = reference.getRefTableMaxID(updateID);
			if(curRow>=existingIds_tilCurUpdateID ){
				getParentReferenceGenerator().error("Permutation exhausted!. " +
						"The source table has not enough unique ID's in update to do a sampling without replacement.\n" +
								"CurRow: "+ curRow
								+ " refTable: " + reference.getRefTable().getName()
								+ " refTableExistingID's: " +existingIds_tilCurUpdateID
								+ " provided updateID: " + updateID
						);
			}
		}


		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			// The update black box is read even for non-incremental tables, but it is used only
			// when the flag below is set.
			this.refUpdateBB = this.getReference().getRefTable().getUpdateBlackBox();
			this.refTableIsIncrementalUpdate = reference.getRefTableIsIncrementalUpdateTable();
			BijectivePermutation[] permutations;
			// A clone takes the permutation array from its clone source's cloneStore, so it picks
			// the same IDs as the source.
			if (parent.getProject().isClone()) {
				ReferenceGenerator that = (ReferenceGenerator) parent.getCloneSource();
				permutations = (BijectivePermutation[]) that.cloneStore.get(permutationKey);

			} else {

				parent.getProject().getSeedingStrategy();
				parent.getParentField().getFieldID();
				parent.getParentField().getParent().getTableID();
				// The generator's seed drives a separate element RNG, so building permutations
				// does not consume the row RNG.
				long parentSeed = parent.getSeed();
				AbstractPDGFRandom permuationRNG = parent.getNewElementRng(parentSeed);
				if(refTableIsIncrementalUpdate ){	
						permutations = new BijectivePermutation[refUpdateBB.getLastUpdateID()+1];
						for (int i = 0; i < permutations.length; i++) {
							// Each update's permutation is reseeded from the parent seed and the
							// update index, so it is the same regardless of how many permutations
							// were built before.
							permuationRNG.setSeed(SeedingStrategy.getGenericSeed(parentSeed,i));
							// Each permutation's size is the number of IDs that exist at update i.
							permutations[i] = BijectivePermutation.newInstance(refUpdateBB.getExistingIDsCount(i),permuationRNG );
						}
				}else{
					permuationRNG.setSeed(SeedingStrategy.getGenericSeed(parentSeed,0));	
					// For non-incremental tables one permutation is built from seed index 0, sized
					// from the referenced table's max ID at update 0 minus one.
					permutations = new BijectivePermutation[]{BijectivePermutation.newInstance(getReference().getRefTableMaxID(0)-1l, permuationRNG)};
				}
				
			}
			// Stored for clones of this generator, including the case where this generator is
			// itself a clone.
			parent.cloneStore.put(permutationKey, permutations);
			this.permutations = permutations;
		}


	}
	
	/**
	 * This mode is should be used for an incremental update table, where this field 
	 * is referencing an other id in the same updateID (as the current one) but does 
	 * NOT pick, from rows where entries of the next update will be deleted. 
	 *  
	 *
	 */
	private static class UniqueRelativeWithoutDeletedNextUpdateMode extends ReferenceMode{

		private long permutationSeed_;
		private AbstractPDGFRandom permuationRNG;
		private UpdateBlackBox refUpdateBB;
		/**
		 * The cached range and update ID decide when the permutation has to be rebuilt; the
		 * MIN_VALUE start forces a build on first use.
		 */
		private long cached_validRange;
		private int cached_updateID = Integer.MIN_VALUE;
		private BijectivePermutation shuffel;
		private SeedingStrategyField seedStrat;
		
		public UniqueRelativeWithoutDeletedNextUpdateMode() {
			super("relativeUnique_withoutDeletedInNextUpdate", 
					"Standard tables: the reference will be unique. " +
					"For 'update table': the choose reference id will be unique within the same update, and will not choose id's which will be deleted in the next update");
		}

		
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			
			// As in relativeUnique, the time frame mode decides which update is sampled.
			int updateIDToUse = chooseUpdateID(r, gc, dto);
			
			result.setResult(getRandomIDForReference(r, gc, updateIDToUse),updateIDToUse);
		}

		
		private long getRandomIDForReference( AbstractPDGFRandom rng, GenerationContext generationContext, int updateID) throws XmlException {
			long curRow = generationContext.getCurRow();
			// The number of IDs deleted in the next update is subtracted from the IDs existing now
			// to get the positions that may be chosen.
			long deletedCountNextUpdate = refUpdateBB.getDeletedIDsCountInUpdate(updateID+1);
			long existingIDs_TillCurrentUpdate = refUpdateBB.getExistingIDsCount(updateID);
			// Example: 1000 IDs existing at this update with 50 deleted in the next update leaves
			// 950 positions, so rows 0 to 949 can be served uniquely.
			long validRange= existingIDs_TillCurrentUpdate-deletedCountNextUpdate;
 			
 			if(curRow>=validRange ){
				throwPermutationExhaustedError(generationContext, updateID, curRow,
						existingIDs_TillCurrentUpdate, validRange);
			}
 			
			// The permutation is rebuilt when the update or the valid range size changes.
			// Reseeding from the update seed makes a rebuilt permutation
			// repeatable. A range of 0 never gets here, because curRow >= 0 has already raised the
			// exhausted error.
			if(cached_validRange!=validRange || cached_updateID!=updateID){
				cached_validRange=validRange;
				cached_updateID=updateID;
				permuationRNG.setSeed(seedStrat.getUpdateSeed(updateID));
				shuffel=BijectivePermutation.newInstance(validRange, permuationRNG);
			}
			
			long shuffelValue = shuffel.getPermutation(curRow);
			// Positions are shifted past the first deletedCountNextUpdate existing-ID positions,
			// so shuffled values 0 to validRange-1 land on positions deletedCountNextUpdate to
			// existing-1.
			long choosenID =  refUpdateBB.getExistingID(deletedCountNextUpdate+shuffelValue, updateID);
			// When validation is on, the chosen ID is checked not to be deleted in this update or
			// the next one.
			if(Constants.VALIDATE_MODE)validate(updateID, deletedCountNextUpdate, shuffelValue, choosenID);
			return choosenID; 
			
		}


		/**
		 * Only logs a detailed message, listing the internal permutation's first entries for this
		 * update; it does not stop generation.
		 */
		private void validate(int updateID, long deletedCountNextUpdate,
				long shuffelValue, long choosenID) {
			if(refUpdateBB.isDeleted(choosenID, updateID) || refUpdateBB.isDeleted(choosenID, updateID+1)){
				
				String message =
				"\n\n===============================\n" +
				"ERROR!!!!!!!!!!" +
				" shuffelValue: "+shuffelValue+
				" ChoosenID:  "+choosenID + " is deleted in updateID: "+(updateID+1) +"?="+refUpdateBB.getLastAction(choosenID,updateID+5)+
				" curUpdateID: "+updateID+
				" deletedCountNextUpdate:"+deletedCountNextUpdate+
				" deleted("+updateID+"): " +
				" deleted("+(updateID+1)+"): " +
				" deleted(over internal perm): "
				;
				// Appends the first deletedCountNextUpdate values of the update black box's
				// internal permutation for this update.
				for (int i=0;i<deletedCountNextUpdate;i++) {
					message+=refUpdateBB.getInternalPermutation().getPermutation(i, updateID)+", ";				
				}
				log.error(message
						+"\n"+refUpdateBB.getExistingID(0, updateID-1)
						+" "+refUpdateBB.getExistingID(0, updateID)
						+" "+refUpdateBB.getExistingID(0, updateID+1)
						);
			}
		}


		public void throwPermutationExhaustedError(
				GenerationContext generationContext, int updateID, long curRow,
				long existingIDs_TillCurrentUpdate, long validRange)
				throws XmlException {
			// The message shows the row, both update IDs, the referenced table's counts and the
			// computed valid range for diagnosis.
			getParentReferenceGenerator().error("Permutation exhausted!. " +
					"Source table has not enough unique ID's in update to do a sampling without replacement.\n"
					+" target table relative updateID: "+updateID
					+"\n gc.upID: "+generationContext.getUpdateID()
					+"\n gc.CurrentRow: "+ curRow
					+"\t lastRowInUpdate("+generationContext.getUpdateID()+"): "+generationContext.getUpdate().getRowsThisUpdate()
					+"\n refTable: '"+ reference.getRefTable().getName()+"'\n "
					+reference.getRefTable().getName()+".maxValidID("+updateID+")="+refUpdateBB.getMaxID(updateID)
					+"\n "+reference.getRefTable().getName()+".existingIDs_TillCurrentUpdate="+existingIDs_TillCurrentUpdate+"'\n "
					
					+" validPermuationRange(existing-deletedNextUpdate): " + validRange +
					" <--ERROR!"
					);
		}

		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			
			// Uses the field-scope seeding strategy of this field's table and field, so the
			// permutation seeds are tied to this field.
			seedStrat = (SeedingStrategyField)getParentReferenceGenerator().getProject().getSeedingStrategy().
					getSeedingStrategy(SeedingScope.FIELD, parent.getParentField().getParent().getTableID(),parent.getParentField().getFieldID());
			// The RNG starts from update 0's seed; each rebuild in getRandomIDForReference reseeds
			// it for its own update.
			permuationRNG = parent.getNewElementRng(this.seedStrat.getUpdateSeed(0));
			// The reference is set again here from the generator; initialize has already stored
			// the same reference object.
			this.reference = parent.getReference();
		
			// Deletion counts only exist for incremental update tables, so other table types are
			// rejected.
			if(!reference.getRefTableIsIncrementalUpdateTable()){
				parent.error("Mode '"+getName()
						+"' requires a reference to an incremental update table " +
						"in order to function correctly. " +
						"Referenced table does not match required criteria. "+
						(reference instanceof ReferenceIMPL 
								? ((ReferenceIMPL)reference).toString_Debug(): reference.toString())
				);
			}
			this.refUpdateBB = reference.getRefTable().getUpdateBlackBox();
			
		}
		
		
	}
	

	/**
	 *   Instead of random, do a 1:1 (true for tables of equal size) mapping of id's between tables.
	 *   Tables with differing sizes will use a ratio mapping. ratio = refTableSize / thisTableRows; 
	 *   ref_id=ratio*currentRow
	 *  
	 */
	private static class RelativeRowMappingMode extends ReferenceMode{

		private Table refTable;
		private Table thisTable;
		private double refTableSize;
		private double thisTableSize;
		private boolean thisIsUpdateTable;
		/**
		 * Only set when this table is not an update table; the update-table path computes its
		 * ratio for each row instead.
		 */
		private double histRatio;
		
		public RelativeRowMappingMode() {
			super("relativeRowMapping", "Instead of random, do a"
					+" 1:1 (true for tables of equal size) mapping of id's between tables."
					+" Tables with differing sizes will use a ratio mapping."
					+" ratio = refTableSize / thisTableRows; "
					+" ref_id=ratio*currentRow");		
		}
		
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			int updateIDToUse = chooseUpdateID(r, gc, dto);
			result.setResult(selectIDForReference(r, gc, updateIDToUse), updateIDToUse);
			
		}
		
		protected long selectIDForReference( AbstractPDGFRandom rng, GenerationContext gc, int updateID) throws XmlException {
			// Example: with a referenced table of size 1000 and 250 rows in this update, the ratio
			// is 4.0 and row 10 maps to ID 40.
			if(thisIsUpdateTable){
				long thisTableRows = gc.getUpdate().getRowsThisUpdate();
				double ratio = refTableSize/ ((double) thisTableRows);
				return (long) Math.floor((ratio *  (double) gc.getCurRow()));
			}
			
			// Example: with 1000 referenced rows and 4000 rows here, histRatio is 0.25 and row 7
			// maps to floor(1.75) = 1.
			return (long) Math.floor((histRatio *  (double) gc.getCurRow()));
		}

		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			// The sizes are kept as doubles so that the ratio division below is not integer
			// division.
			refTable = parent.reference.getRefTable();
			refTableSize = refTable.getSize();
			thisTable = parent.getParentField().getParent();
			thisTableSize = thisTable.getSize();
			thisIsUpdateTable = thisTable.isIncrementalUpdate();
			
			if(!thisIsUpdateTable){
				histRatio = refTableSize/thisTableSize;
			}
			
			
			// Only standard referenced tables are supported, because the mapping uses the plain
			// table size.
			if(refTable.isIncrementalUpdate()){
				parent.error("Selected mode " + this + " does not support the referenced table to be of type: "+ refTable.getTableType());
			}
		}

		
	}
	
	/**
	 * 1:1 mapping between rows of two tables
	 */
	private static class DirectRowMappingMode extends ReferenceMode{
		
		private Table refTable;
		private boolean isUpdateTable;
		/**
		 * The IDs-per-row array is fetched again only when the update ID changes; the MIN_VALUE
		 * start forces the first fetch.
		 */
		private int cachedUpdateID=Integer.MIN_VALUE;
		private long[] cached_IDinRow;
		
		public DirectRowMappingMode() {
			super("directRowMapping", "1:1 mapping between rows of two tables");
		}
		
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			int updateIDToUse = chooseUpdateID(r, gc, dto);
			result.setResult(selectIDForReference(r, gc, updateIDToUse), updateIDToUse);
			
		}
		
		protected long selectIDForReference( AbstractPDGFRandom rng, GenerationContext gc, int updateID) throws XmlException {
			if(isUpdateTable){
				if(updateID!= cachedUpdateID){
					cachedUpdateID=updateID;
					// The array comes from the referenced table's update black box for the chosen
					// update.
					cached_IDinRow= refTable.getUpdateBlackBox().getIDsPerRow(updateID);
				}
				
				// Row numbers wrap around the array; for example, with a length of 3, row 7 uses
				// index 1.
				return cached_IDinRow[((int)(gc.getCurRow()%cached_IDinRow.length))];
				
			}
			// Standard referenced tables map by row number modulo size; for example, row 250 with
			// size 100 gives ID 50.
			return gc.getCurRow()%refTable.getSize();
		}

		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			refTable = parent.reference.getRefTable();
			isUpdateTable = refTable.isIncrementalUpdate();
			
		}

	}

	
	/**
	 * Same as random, but random sample is additionaly feed through a
	 * permutation. This is helpful if you use a distribution to alter the
	 * randomness, and want to spread out the values. (you still get your
	 * distribution's properties, but spread over the whole id range of the
	 * target table
	 * 
	 */
	private static class PermutedRandom extends ReferenceMode {
		private UpdateBlackBox refUpdateBB;
		private boolean refTableIsIncrementalUpdate;
		private BijectivePermutation[] permutations;

		public PermutedRandom() {
			super("randomPermuted", "same as random, but random sample is "
					+ "additionaly feed through a permutation. This "
					+ "is helpful if you use a distribution to alter "
					+ "the randomness, and want to spread out the "
					+ "values. (you still get your distribution's "
					+ "properties, but spread over the whole id range "
					+ "of the target table");
		}

		/**
		 * Set only when the samePermutationAs node is present; it names another reference
		 * generator whose permutations are reused.
		 */
		private ReferenceIMPL samePermutationAsReference = null;
		private ReferenceNodeParser samePermutationAsReferenceNodeParser;

		@Override
		public void configure(ReferenceGenerator parent)
				throws ConfigurationException {
			// This node is registered while the choose attribute is parsed, so it only exists for
			// generators that use this mode.
			samePermutationAsReferenceNodeParser = new ReferenceNodeParser(
					false, true, "samePermutationAs",
					"use the same permutation as the referenced generator",
					parent) {

				@Override
				protected void retrieveParsedValue(
						ReferenceIMPL theParsedValue) throws XmlException {
					samePermutationAsReference = theParsedValue;
				}

			};
			// default must be false
			samePermutationAsReferenceNodeParser
					.setAutoActivateLastValueCacheOnReferencedGenerator(false);
			parent.addNodeParser(samePermutationAsReferenceNodeParser);
		}

		private String permutationKey = getClass().getName() + "_Permutations";

		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			this.refUpdateBB = this.getReference().getRefTable()
					.getUpdateBlackBox();
			this.refTableIsIncrementalUpdate = reference
					.getRefTableIsIncrementalUpdateTable();
			BijectivePermutation[] permutations;
			// Clones reuse the source generator's permutations, so they follow the same mapping.
			if (parent.getProject().isClone()) {
				ReferenceGenerator that = (ReferenceGenerator) parent
						.getCloneSource();
				permutations = (BijectivePermutation[]) that.cloneStore.get(permutationKey);
				if (permutations == null) {
					parent.error(" Clonestore of  " + ReferenceGenerator.class.getName() + " does not have any permutation to copy from. "
									+ "This should not happen and is an internal bug.");
				}
			} else {
				// The borrowed generator must be a reference generator with a permutation already
				// stored under the same key.
				if (samePermutationAsReferenceNodeParser.isExecuted()
						&& samePermutationAsReference != null) {
					if (!(samePermutationAsReference
							.getReferencedGenerator() instanceof ReferenceGenerator)) {
						parent.error(samePermutationAsReferenceNodeParser
								.getLastNode(),
								" Reference must point to a Generator of type: "
										+ ReferenceGenerator.class.getName());
					}

					ReferenceGenerator that = (ReferenceGenerator) samePermutationAsReference
							.getReferencedGenerator();

					// If the other generator is not initialized yet, this generator asks the
					// project to initialize it later and returns without storing any permutation.
					if (!that.isInitialized()) {
						// try to initialize later
						parent.getProject()
								.initializeMeLater(
										parent,
										"Referenced generator"
												+ samePermutationAsReference
														.getReferencedGenerator()
												+ " not initialized,"
												+ " but value from it is required.");
						return;
					}

					// Looks up the permutation array under this mode's key, so only randomPermuted
					// generators can be borrowed from.
					permutations = (BijectivePermutation[]) that.cloneStore
							.get(permutationKey);
					if (permutations == null) {
						parent.error(samePermutationAsReferenceNodeParser
								.getLastNode(),
								" Referenced "
										+ ReferenceGenerator.class.getName()
										+ " does not have any permutation to "
										+ "copy from. Only certain reference modes use "
										+ "permutations.(e.g. " + getName()
										+ ")");
					}

				} else {

					parent.getProject().getSeedingStrategy();

					long parentSeed = parent.getSeed();
					AbstractPDGFRandom permuationRNG = parent
							.getNewElementRng(parentSeed);
					// Seeding matches relativeUnique: one permutation per update, each seeded from
					// the generator seed and the update index.
					if (refTableIsIncrementalUpdate) {
						permutations = new BijectivePermutation[refUpdateBB
								.getLastUpdateID() + 1];
						for (int i = 0; i < permutations.length; i++) {
							permuationRNG.setSeed(SeedingStrategy
									.getGenericSeed(parentSeed, i));
							permutations[i] = BijectivePermutation
									.newInstance(
											refUpdateBB.getExistingIDsCount(i),
											permuationRNG);
						}
					} else {
						permuationRNG.setSeed(SeedingStrategy.getGenericSeed(
								parentSeed, 0));
						permutations = new BijectivePermutation[] { BijectivePermutation
								.newInstance(
										getReference().getRefTableMaxID(0) - 1l,
										permuationRNG) };
					}
				}
			}
			// Stored for clones and for generators that name this one in samePermutationAs.
			parent.cloneStore.put(permutationKey, permutations);
			this.permutations = permutations;
		}

		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			int updateIDToUse = chooseUpdateID(r, gc, dto);
			result.setResult(getRandomIDForReference(r, gc, updateIDToUse),
					updateIDToUse);
		}

		// generate a random id for the reference table
		private long getRandomIDForReference(AbstractPDGFRandom rng,
				GenerationContext generationContext, int updateID)
				throws XmlException {

			/*
			 * Random id.
			 */
			long sample;
			/*
			 * has this Reference to include deleted IDs when generating a
			 * reference to an update table?
			 */
			if (getParentReferenceGenerator().includeDeletedIDS) {
				// include deleted IDs
				long idsPrimTable = reference.getRefTableMaxID(updateID);
				// The sample is drawn between 0 and the referenced table's max ID for this update,
				// which can include deleted IDs.
				sample = getParentReferenceGenerator().getRandomSample(0,
						idsPrimTable, rng);
			} else {// do not include deleted IDs
					// pick an existing (not deleted) id
				sample = reference.getRandomExistingID(rng, updateID);
			}

			long result = -1;

			if (refTableIsIncrementalUpdate) {
				// The permutation of the chosen update spreads the sample over that update's ID
				// range, so a skewed distribution still covers the whole range.
				result = permutations[updateID].getPermutation(sample);
			} else {
				// does not depend on a time frame.
				// only one permutation applies for standard tables
				result = permutations[0].getPermutation(sample);
			}

			// The permuted value is returned as the referenced ID without a further range check.
			return result;
		}
	}
	

	/**
	 * Pick a tuple from the referenced table using the id provided by a subgenerator
	 */
	private static class SubGeneratorMode extends ReferenceMode {

		/**
		 * The subgenerator is required in this mode; it supplies the ID instead of a random pick.
		 */
		public SubGeneratorMode() {
			super("idFromSubGenerator", 
					"Randomly pick a tuple from the referenced table using the id provided by a subgenerator");
		}
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			int updateIDToUse = chooseUpdateID(r, gc, dto);

			result.setResult(getRandomIDForReference(r, gc, updateIDToUse, dto),updateIDToUse);
		}
		
		// take the id for the reference table from the subgenerator
		protected long getRandomIDForReference( AbstractPDGFRandom rng, GenerationContext gc, int updateID, FieldValueDTO dto) throws Exception {
			
			long id =-1;
			long idsPrimTable = reference.getRefTableMaxID(updateID); // max ID
			// The subgenerator writes its output into dto, which is then read back as the
			// candidate ID.
			getParentReferenceGenerator().runSubGenerator(0, rng, gc, dto); 	
			Object v = dto.getValue();
			
			if(v instanceof Number){
				id= ((Number)v).longValue();
				// Accepted IDs range from 0 through the max ID inclusive; non-numbers and values
				// outside that range go to the error.
				if (id >=0 && id <= idsPrimTable) { 
					return id;
				} 
			}
			getParentReferenceGenerator().error("Subgenerator returned a value ("+v+") that exceeds the number of available id's within the referenced table ("+idsPrimTable+") or is not a postive number.");
			
			return id;
		}
		@Override
		protected void init(ReferenceGenerator parent) throws XmlException, ConfigurationException {
			// The subgenerator becomes mandatory here, so this mode's subgenerator is also the one
			// nextValue uses as its fallback.
			parent.setSubGeneratorsUsed(1, 1);
			
		}
	}
	
	/**
	 * Randomly pick a tuple from the referenced table
	 */
	private static class RandomMode extends ReferenceMode {

		public RandomMode() {
			super("random", "Randomly pick a tuple from the referenced table");
		}
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			int updateIDToUse = chooseUpdateID(r, gc, dto);
			result.setResult(getRandomIDForReference(r, gc, updateIDToUse),updateIDToUse);
		}
		
		// generate a random id for the reference table
		protected long getRandomIDForReference( AbstractPDGFRandom rng, GenerationContext generationContext, int updateID) throws XmlException {
			// With deleted IDs included, any ID up to the max ID at this update may be drawn;
			// otherwise the Reference picks only an existing ID.
			if(getParentReferenceGenerator().includeDeletedIDS){
				long idsPrimTable = reference.getRefTableMaxID(updateID); // max ID
				return getParentReferenceGenerator().getRandomSample(0,idsPrimTable, rng);
			}else{
				return reference.getRandomExistingID(rng, updateID);
			}
		}

		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {}		
	}

	private static class SameChoiceAsMode extends ReferenceMode {

		/**
		 * Last-value cache of the generator named by sameChoiceAs; it supplies the ID, the update
		 * ID and the Update to reuse.
		 */
		private Generator.LastValueCache sameIDAsReferenceGen_lvc;
		private ReferenceIMPL sameChoiceAsReference;
		private boolean refTableIsUpdateTable;
		/**
		 * When true, the ID comes from the value written into dto instead of from the other
		 * generator's cached ID.
		 */
		private boolean useValueAsIDsource;

		public SameChoiceAsMode(){
			super("sameChoiceAs","Instead of choosing, take the decision for a different "+ReferenceGenerator.class.getSimpleName());
		}
		
		@Override
		public void configure(ReferenceGenerator parent)
				throws ConfigurationException {
			// sameChoiceAs is required
			parent.getNodeParser("sameChoiceAs").setRequired(true);
			
			parent.addNodeParser(new BooleanParser<ReferenceGenerator>(false,true,"useValueAsIDsource"
					,"use the value returned by the referenced generator as 'id' instead of the value from the metadata stream."
					,parent) {
				@Override
				public void retrieveParsedValues(boolean theParsedValue)
						throws XmlException, ConfigurationException {
					useValueAsIDsource = theParsedValue;
				}
			});
		}
		
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			
			// Evaluates the referenced field of the same tuple into dto first, so its cache and
			// value reflect the current row before they are read.
			sameChoiceAsReference.getIntraTupelReference(gc, dto);
			
			long referencedIDToUse = -1;
			// In value mode the other field's value must be a Number, which is then used as the
			// ID.
			if(useValueAsIDsource){
				if(dto.getValue() instanceof Number){
					referencedIDToUse = ((Number)dto.getValue()).longValue();
				}else{
					getParentReferenceGenerator().error("SubGenerator did not return a number which can be used as 'referencedIDToUse' in lastValue cache. Value was: "+dto.getValue());
				}
			}else{
				referencedIDToUse = sameIDAsReferenceGen_lvc.getLastRandomID();;	
			}
			
			// The update ID and the Update always come from the other generator's cache, so both
			// generators point to the same version of a row.
			int updateIDToUse = sameIDAsReferenceGen_lvc.getLastRandomUpdateID();

			final Update cachedUpdate = sameIDAsReferenceGen_lvc.getLastRandomUpdate();

			// For a standard referenced table the update ID is forced to 0, whatever the other
			// generator recorded.
			if(!refTableIsUpdateTable){
				updateIDToUse = 0;
			} 
			
			// Passing the cached Update lets nextValue hand it to getReferencedValue, so the same
			// version is resolved.
			result.setResult(referencedIDToUse,updateIDToUse);
			result.update = cachedUpdate;
		}


		
		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			this.refTableIsUpdateTable = parent.isRefTableIsUpdateTable();

			// Copies the parsed sameChoiceAs reference from the generator; the node is required in
			// this mode, so it was parsed.
			this.sameChoiceAsReference = parent.sameChoiceAsReference;
			// Only fields of the same table are allowed, because the choice is shared within one
			// tuple.
			if(! sameChoiceAsReference.isIntraTupelReference()){
				parent.error(parent.getNodeParser("sameChoiceAs").getLastNode(), 
						" reference points to an foreign table."
						+ " You must only specify fields of Table: '"
						+ parent.getParentField().getParent().getName()
						+ "'");
			}
			
			// Last-value caching is switched on for both the referenced field's generator and the
			// referenced generator, because chooseIDs reads their cached choice.
			sameChoiceAsReference.getRefField().getGenerator().enableLastValueCacheHint();
			sameChoiceAsReference.getReferencedGenerator().enableLastValueCacheHint();
			this.sameIDAsReferenceGen_lvc = sameChoiceAsReference.getReferencedGenerator().getLastValueCache();
		}
		
		/**
		 * Reports a negative update ID, or an ID outside 0 to the max ID at that update, as an
		 * error with the cache contents.
		 */
		protected void validateChoosenIDValues(long referencedIDToUse, int updateIDToUse) throws XmlException{
			final ReferenceGenerator refGen = getParentReferenceGenerator();
			if (updateIDToUse<0){
				refGen.error(assembleErrorMsg_InvalidUpdateID(updateIDToUse));
			}
			if (!checkReferencedID(referencedIDToUse, updateIDToUse)) {
				refGen.error(assembleErrorMSG_invalidReferenceID(referencedIDToUse,updateIDToUse));
			}
		}

		private boolean checkReferencedID(long referencedIDToUse, int updateIDToUse) throws XmlException{
			// The upper bound is inclusive, the same as in idFromSubGenerator.
			if(referencedIDToUse < 0 || referencedIDToUse> reference.getRefTableMaxID(updateIDToUse)){
				return false;
			}
			return true;
		}
		/**
		 * The message includes the XML path of the other generator and its cache contents, so the
		 * wrong update ID can be traced.
		 */
		private String assembleErrorMsg_InvalidUpdateID(int updateIDToUse){
			return new StringBuilder()
					.append("\n\n")
					.append(getClass().getName())
					.append(" detected an error in <")
					.append("sameChoiceAs")
					.append("> feature." +
							" Generator returned a erronous update ID :'")
					.append(updateIDToUse)
					.append("'\nused ")
					.append("sameChoiceAs")
					.append(" Generator: ")
					.append(StaticHelper.getXmlNodePath(sameChoiceAsReference.getReferencedGenerator()))
					.append("\nLastValueCache contents of  <")
					.append("sameChoiceAs")
					.append("> generator: ")
					.append(this.sameIDAsReferenceGen_lvc.toString())
					.toString();
		}
		
		/**
		 * This message reports the referenced table's size, not its max ID for the update.
		 */
		private String assembleErrorMSG_invalidReferenceID(long referencedIDToUse, int updateIDToUse) {
			return new StringBuilder()
					.append("\n")
					.append(getClass().getName())
					.append(" detected an error in <")
					.append("sameChoiceAs")
					.append("> feature. Selected generator returned an invalid ID:'")
					.append(referencedIDToUse).append("'. Referenced table has only ")
					.append(getParentReferenceGenerator().reference.getRefTable().getSize())
					.append(" ID's in selected updateID ")
					.append(updateIDToUse)
					.append("\nused ")
					.append("sameChoiceAs")
					.append(" generator: ")
					.append(StaticHelper.getXmlNodePath(sameChoiceAsReference.getReferencedGenerator()))
					.append("\nLastValueCache contents of  <")
					.append("sameChoiceAs")
					.append("> generator: ")
					.append(this.sameIDAsReferenceGen_lvc.toString())
					.toString();
		}
		
	}
	
	private static class IntraTupelMode extends ReferenceMode {

		public IntraTupelMode(){
			super("intraTupel", "choose from same row in same table");
		}
		
		@Override
		public void chooseIDs(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto, ReferenceResult result) throws Exception {
			// The current row's own ID is used, so the referenced field is read from the same row;
			// only the update ID varies.
			result.setResult(gc.getID(),chooseUpdateID(r, gc, dto));
			
		}

		@Override
		protected void init(ReferenceGenerator parent) throws XmlException {
			// This mode is valid only for a reference to the same table.
			if(!parent.getReference().isIntraTupelReference()){
				parent.error(parent.getNodeParser(NODE_PARSER_reference).getLastNode(), 
						" reference points to an foreign table."
						+ " Only intra tuple references are allowed in mode: " + MODE_INTRA_TUPEL);
			}
		}
	}



	//=============================================================================//
	
	private static class FixedTimeFrameMode extends TimeFrameMode{

		/**
		 * The update ID returned for every row; it is copied from updateIDOffset in initialize.
		 */
		private int fixedUpdateID;
		
		public FixedTimeFrameMode() {
			super("fixedTimeFrame", "use "+NODE_PARSER_updateIDOffset+" as the fixed time.");
		}
		
		@Override
		public void initialize(ReferenceGenerator parent) throws XmlException {
			this.fixedUpdateID = parent.getUpdateIDOffset();
			
			// The fixed update ID must not exceed the referenced table's last update ID; there is
			// no lower-bound check here.
			if (fixedUpdateID > parent.reference.getRefTable().getUpdateLastID()) {
				parent.error("FixedTimeFrameMode: fixedTimeframe("+NODE_PARSER_updateIDOffset+")=" +
						fixedUpdateID +
						" 'exceeds available updatesID's in referenced table: '"
						+parent.reference.getRefTable().getName()+"'. " +
						"last validID:"+parent.reference.getRefTable().getUpdateLastID()
						);
			}

		}
		
		@Override
		public int chooseUpdateID(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto) throws XmlException {
			return fixedUpdateID;
		}
	}
	
	private static class HistoricalTimeFrameMode extends TimeFrameMode{

		public HistoricalTimeFrameMode() {
			super("historical", "default for standard tables, if no update tables are involved. Pick from historical (updateID=0)");		
		}
		
		@Override
		public void initialize(ReferenceGenerator parent) throws XmlException {}
		
		@Override
		public int chooseUpdateID(AbstractPDGFRandom r, GenerationContext gc,FieldValueDTO dto) throws XmlException{
			// Standard tables only have the historical state, so update ID 0 is always returned.
			return 0;
		}
	}
	
	private static class AtActionNewTimeFrameMode extends TimeFrameMode{
		private UpdateBlackBox ubb;
		
		public AtActionNewTimeFrameMode() {
			super("atInsert", "fechtch point in time (updateID) when referenced tuple was first created."
					+ " Only available in choose='"+(new IntraTupelMode()).getName()+"' ");
		}
		
		@Override
		public void initialize(ReferenceGenerator parent) throws XmlException {
			// Only meaningful within the same tuple, because the insert update is looked up by the
			// current row's ID.
			if(!parent.getReference().isIntraTupelReference()){
				parent.error("Mode from='"+getName()+"' only available in "+NODE_PARSER_referenceMode+"='"+(new IntraTupelMode()).getName()+"' ");
			}
			
			Table t = parent.getReference().getRefTable();
			if (!t.isIncrementalUpdate()) {
				parent.error("Mode from='"+getName()+"' only available for incremental update tables ");
			}
			// The update black box belongs to the referenced table, which is this same table in
			// intraTupel mode.
			this.ubb = t.getUpdateBlackBox();
		}
		
		@Override
		public int chooseUpdateID(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto) throws XmlException {
			// updateID in which the tuple with the current id was inserted
			int newInThisUpdateID = ubb.getNewInWhichUpdateID(gc.getID());
			return newInThisUpdateID;
		}
	}
	
	private static class SameTimeFrameMode extends TimeFrameMode{

		private int parentFieldID;
		private boolean refTableIsUpdateTable;
		private int offset;
		private int lastUpdateID;
		private ReferenceGenerator parent;

		public SameTimeFrameMode() {
			super("sameTimeFrame", "choose from same time frame (updateID)");
		}
		
		@Override
		public void initialize(ReferenceGenerator parent) throws XmlException {
			this.parent=parent;
			this.offset = parent.getUpdateIDOffset();
			this.lastUpdateID = parent.getReferenceTableLastUpdateID();
			this.parentFieldID = parent.getParentFieldID();
			this.refTableIsUpdateTable = parent.isRefTableIsUpdateTable();
		}
		
		@Override
		public int chooseUpdateID(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto) throws XmlException {
			int result = 0;
			// Example: with offset 2 and a field update ID of 3, update 5 is chosen; for a
			// standard referenced table the result stays 0.
			if (this.refTableIsUpdateTable) {
				Update u;
				// The Update in the context, when present, gives this field's own update ID;
				// otherwise the context's update ID is used.
				if((u =   gc.getUpdate())!=null){
					result = offset+ u.getFieldUpdateID(parentFieldID);
				}else{
					result = offset + gc.getUpdateID();
				}
			}
			// Only the upper limit updateIDMAX is checked; an offset that makes the result
			// negative is not reported here.
			if(result>lastUpdateID)validationErrorMaxUpdateIDExceeded(result);
			return result;
		}
		
		private void validationErrorMaxUpdateIDExceeded(int choosenUpdateID) throws XmlException{
			int tableLastUpdateID = parent.reference.getRefTable().getUpdateLastID();
			parent.error("SameTimeFrameMode: chosen updateID=\'" +choosenUpdateID
					+ "\'exceeds allowed values. " +
					"Allowed interval defined by ["+NODE_PARSER_updateIDOffset+", "+NODE_PARSER_updateIDMAX+"] is: "+
					" ["+offset+", "+lastUpdateID+"] "
					+ "Last valid updateID in referenced table=\'"+parent.reference.getRefTable().getName()+"\'"
					+ " is:"+tableLastUpdateID);
			
		}
	}
	
	private static class RelativeTimeFrameMode extends TimeFrameMode{

		private int offset;
		private int refTableLastUpdateID;
		private int parentFieldID;
		private double updateIDRatio;
		private boolean refTableIsUpdateTable;
		private ReferenceGenerator parent;

		public RelativeTimeFrameMode() {
			super("relativeTimeFrame", "chose from relative time frame, based on the ratio between number this table and referenced table updateIDs."+
					" Ratio=(refTableMaxUpdateID - offset) / thisTableMaxUpdateID");
		}
		
		@Override
		public void initialize(ReferenceGenerator parent) throws XmlException {
			this.parent=parent;
			this.offset = parent.getUpdateIDOffset();
			this.refTableLastUpdateID = parent.getReferenceTableLastUpdateID();
			this.parentFieldID = parent.getParentFieldID();
			final Reference reference = parent.reference;
			this.refTableIsUpdateTable = parent.isRefTableIsUpdateTable();

			if (!reference.getRefTable().isIncrementalUpdate()) {
				parent.error(" relative updateID feature can only be used if referenced table is an incremental update table"
						+ ", but table '"+reference.getRefTable().getName() + " is of type: "+ reference.getRefTable().getTableType());
			}

			// Only a warning: the first chosen update IDs would come out below zero with this
			// offset.
			if (parent.getParentField().getParent().getUpdateFirstID()+ offset < 0) {
				log.warn(parent.getNodeInfo() + "<" + NODE_PARSER_updateIDOffset + ">"
						+ "\n\tReferenced updateID may be to small."
						+ " UpdateID is chosen with: gc.getUpdateID() + "+ NODE_PARSER_updateIDOffset 
						+ ". But <Table><" + Table.NODE_PARSER_updateFirstID+ "> " 
						+ "is: " + parent.getParentField().getParent().getUpdateFirstID() +". "
						+ "Therefore"
						+ " the first chosen UpdateID('s) will be < 0. You may want to choose "
						+ "a bigger value for <"+ NODE_PARSER_updateIDOffset + ">.");
			}
			
			// The last update ID of this table is used as its number of updates in the ratio.
			final int numberOfThisTableUpdates = parent.getParentField().getParent().getUpdateLastID();
			this.updateIDRatio = calculateUpdateIDRatio(offset, this.refTableLastUpdateID,numberOfThisTableUpdates);
			// Checks that this table's last update maps exactly onto the referenced table's limit.
			// Example: offset 2, limit 12 and last update 5 give a ratio of 2.0, and 2 + 5*2 = 12
			// passes.
			int updateIDToUse = getRelativeUpdateID( numberOfThisTableUpdates);
			if (!validateChoosenUpdateID(updateIDToUse) || updateIDToUse != refTableLastUpdateID) {
				parent.error("WARNING! updateID boundaries check violation during initialization of:\n"
						+ parent.getNodeInfo()
						+ "\n==========================================================================="
						+ "\nRelative updateID ratio calculation error!" +
								" offset+(numberOfThisTableUpdates/updateIDRatio) != numberOfTargetTableUpdates" +
								"\nRunning with this settings might still work, depending on your configuration."
						+ "\nnumberOfThisTableUpdates: " + numberOfThisTableUpdates
						+ "\nnumberOfTargetTableUpdates: "
						+ reference.getRefTable().getUpdateLastID()
						+ "\ntargetTable_UpdateIDMAX: "
						+ parent.getReferenceTableLastUpdateID()
						+ "\n"+NODE_PARSER_updateIDOffset+": "
						+ parent.getUpdateIDOffset()
						+ "\nupdateIDRatio (targetTable_UpdateIDMAX - offset) / numberOfThisTableUpdates: "
						+ updateIDRatio+"\n"
						+ "numberOfThisTableUpdates * updateIDRatio: "
						+ updateIDToUse
						+" <------- ERROR!\n");
			}
			// A ratio close to zero would map every update to the offset, so it is reported as an
			// error.
			if(NumberUtils.compareDoubleWithPrecision(updateIDRatio, 0)){
				parent.error("ERROR! during initialization of:\n" + parent.getNodeInfo()
						+ "\n==========================================================================="
					+ "\n Time Frame Mode: '"+this.getName()+"'.  Calculated updateIDRation equals 0.0d  (or nearly zero within an error margin of compare precision of: "+Constants.DOUBLE_EVALUATION_PRECISION
						+ "\nnumberOfThisTableUpdates: " + numberOfThisTableUpdates
						+ "\nnumberOfTargetTableUpdates: "
						+ reference.getRefTable().getUpdateLastID()
						+ "\ntargetTable_UpdateIDMAX: "
						+ parent.getReferenceTableLastUpdateID()
						+ "\n"+NODE_PARSER_updateIDOffset+": "
						+ parent.getUpdateIDOffset()
						+ "\nupdateIDRatio (targetTable_UpdateIDMAX - offset) / numberOfThisTableUpdates: "
						+ updateIDRatio+""
						+" <------- ERROR!"
						);
			}
		}
		
		private boolean validateChoosenUpdateID(int updateID) throws XmlException{
			// Reports IDs outside the interval from offset to updateIDMAX through error; the
			// method itself always returns true.
			if(updateID<offset)parent.error("RelativeTimeFrameMode: chosen updateID \'"+updateID
					+"\' is smaller then specified "+NODE_PARSER_updateIDOffset
					+" \'"+offset+"\'");
			if(updateID>refTableLastUpdateID)parent.error("RelativeTimeFrameMode: chosen updateID \'"+updateID
					+"\' is bigger then specified "+NODE_PARSER_updateIDMAX
					+" \'"+refTableLastUpdateID+"\'");
			return true;
		}

		@Override
		public int chooseUpdateID(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto) throws XmlException {
			// For a standard referenced table every row uses update 0.
			if (this.refTableIsUpdateTable) {
				Update u;
				int currentUpdateID;
				if((u =   gc.getUpdate())!=null){
					currentUpdateID = u.getFieldUpdateID(parentFieldID);
				}else{
					currentUpdateID = gc.getUpdateID();
				}
				
				return getRelativeUpdateID(currentUpdateID);
			}
			
			return 0;
		}

		private int getRelativeUpdateID(int currentUpdateID) {
			// Rounds down. Example: with offset 1, ratio 1.5 and current update 3, the result is 1
			// + floor(4.5) = 5.
			return offset + (int) Math.floor(currentUpdateID * updateIDRatio);
		}
		
		private double calculateUpdateIDRatio(int offset, int refTableMaxUpdateID, int numberOfThisTableUpdates) throws XmlException{
			// An offset above the referenced table's limit would make the ratio negative, so it is
			// reported.
			if(refTableMaxUpdateID<offset){
				parent.error(NODE_PARSER_updateIDOffset + "='"
						+ offset
						+ "' exceeds number of of available updateIDs "
						+ Table.NODE_PARSER_updateLastID + "='"
						+ refTableMaxUpdateID 
						+ "' in referenced table '"
						+ parent.reference.getRefTableName()
						+ "'"
						);
			}
			
			// The double cast makes the division fractional; for example, (12 - 2) / 4 gives 2.5.
			return (refTableMaxUpdateID - offset) / (double)numberOfThisTableUpdates ;
		}
		
	}

	/**
	 * Shared base for both mode kinds, holding the lookup name and the description shown in the
	 * parser's allowed values.
	 */
	private static abstract class Mode{

		private String name;
		private String description;
		public Mode(String name, String description) {
			this.name = name;
			this.description = description;
		}
		
		public final String getName() {
			return name;
		}
		
		public final String getDescription() {
			return description;
		}
		
	}
	
	/**
	 * Strategy for picking the row ID. configure runs while parsing, and initialize runs after the
	 * generator's own initialize checks.
	 */
	private static abstract class ReferenceMode extends Mode{

		protected String name;
		protected TimeFrameMode tfm;
		protected ReferenceGenerator parentReferenceGenerator;
		protected Reference reference;
		
		public ReferenceMode(String name, String description) {
			super(name, description);
		}
		
		public void configure(ReferenceGenerator parent) throws ConfigurationException{}
		
		/**
		 * Stores the time frame mode, the generator and the reference before calling init, so
		 * subclass init and chooseIDs can use them.
		 */
		public void initialize(ReferenceGenerator parent, TimeFrameMode tfm, Reference ref) throws XmlException, ConfigurationException{
			this.tfm = tfm;
			this.parentReferenceGenerator = parent;
			this.reference = ref;
			init(parent);
		}
		
		public ReferenceGenerator getParentReferenceGenerator() {
			return this.parentReferenceGenerator;
		}
		
		public Reference getReference() {
			return this.reference;
		}
		
		/**
		 * Delegates to the time frame mode; SameChoiceAsMode never calls this, because it runs
		 * without one.
		 */
		public int chooseUpdateID(AbstractPDGFRandom r, GenerationContext gc,
				FieldValueDTO dto) throws Exception {
			return this.tfm.chooseUpdateID(r, gc, dto);
		}
		
		protected abstract void init(ReferenceGenerator parent)
				throws XmlException, ConfigurationException;;
		public abstract void chooseIDs(AbstractPDGFRandom rng,
				GenerationContext gc, FieldValueDTO dto, ReferenceResult result) throws Exception;
		
	}
	
	/**
	 * Strategy for picking the update ID; initialize runs before the reference mode is
	 * initialized.
	 */
	public static abstract class TimeFrameMode extends Mode{

		private String name;
		public TimeFrameMode(String name, String description) {
			super(name, description);
		}

		public abstract void initialize(ReferenceGenerator parent) throws XmlException;
		public abstract int chooseUpdateID(AbstractPDGFRandom r,
				GenerationContext gc, FieldValueDTO dto) throws Exception;
		
		
	}

	/**
	 * Holds the row ID and the update ID chosen for one row; a single instance is reused by the
	 * generator.
	 */
	private static class ReferenceResult{
		private int updateID;
		private long id;
		/**
		 * Filled only by SameChoiceAsMode; nextValue passes it to getReferencedValue.
		 */
		private Update update = null;
		private boolean valid;
		private boolean isValidReference(){
			return valid;
		}
		public void setResult(long choosenId, int chossenUpdateID){
			this.id=choosenId;
			this.updateID=chossenUpdateID;
			// The validity flag depends only on the update ID: -1, as set by globalUnique when it
			// runs out, makes the result invalid.
			this.valid=(chossenUpdateID>=0);
		}
		@Override
		public String toString() {
			return "ReferenceResult{id:"+id+" UpdateID:"+updateID+" valid:"+valid+"}";
		}
	}


}
