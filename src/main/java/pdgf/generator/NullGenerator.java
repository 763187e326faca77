/*
 * Wraps one sub generator and replaces its output with null on some rows. Each row either draws a
 * decision by comparing rng.nextDouble() with probability, or, when sameChoiceAs points to another
 * NullGenerator, copies the decision that generator recorded for this row. The decision is always
 * stored in this generator's own NullLastValueCache, so a further NullGenerator can follow it in
 * turn. A null is written as an empty string or as a Java null, depending on
 * Constants.GENERATOR_REPRESENT_NULL_AS_EMPTY_STRING.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.ReferenceIMPL;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.DoubleParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.Constants;

/**
 * Outputs a null value with the configured probability, otherwise the value
 * of its sub generator.
 * 
 */
public class NullGenerator extends Generator {

	public static final String NODE_PARSER_probability = "probability";
	
	/**
	 * Stays NaN if the attribute is never parsed; rng.nextDouble() <= NaN is always false, so that
	 * case never yields null.
	 */
	private double probability = Double.NaN;
	
	protected NullLastValueCache sameChoiceAsLVC;
	protected Reference sameChoiceAsReference = null;
	/**
	 * Set in initialize only when sameChoiceAsReference targets a NullGenerator; it selects the
	 * copying branch in nextValue.
	 */
	private boolean sameChoiceAs;
	private NullLastValueCache localLastValueCache;
	

	private static final String NODE_PARSER_sameChoiceAs = "sameChoiceAs";	
	private static final String NODE_PARSER_sameChoiceAs_desc = "Another '"+ NullGenerator.class.getSimpleName()+ " within the same "
			+ "table to pick his choice from. If specified, this generator does "
			+ "not decide upon 'null' on its own, but it uses the same choice "
			+ "as the referenced "+ NullGenerator.class.getSimpleName() +" made";
	
	public NullGenerator() throws ConfigurationException {
		super("Generates a NULL value with probability <probability>");
	}

	@Override
	public void initialize(int workers) throws ConfigurationException, XmlException {
		// The reference is optional; without it each row decides on its own.
		if(this.sameChoiceAsReference!=null){
		   if(sameChoiceAsReference.getReferencedGenerator() instanceof NullGenerator){
			   this.sameChoiceAs=true;
			   // The target is asked to keep its last-value cache, which this generator reads on
			   // every row.
			   this.sameChoiceAsReference.getReferencedGenerator().enableLastValueCacheHint();
			   this.sameChoiceAsLVC = (NullLastValueCache) this.sameChoiceAsReference.getReferencedGenerator().getLastValueCache();
		   }
		   else
			   error("sameChoiceAs reference target -> '" + sameChoiceAsReference.getReferencedGenerator().getNodeInfo() + " is not another " + WeightedListGenerator.class.getName() + " generator. ");
		}
		
		// The own cache receives every row's decision, whichever branch made it.
		this.localLastValueCache = (NullLastValueCache) this.getLastValueCache();
		
		// The parser allows zero or one sub generator, but initialization accepts only exactly
		// one, because non-null rows delegate to sub generator 0.
		if(this.getNumberOfSubGenerators()!=1){
			error("One generator needs to be defined to generate a non-null value");
		}			
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue) throws Exception {
		boolean nullWasGenerated;
		if(this.sameChoiceAs){
			 // The reference is resolved before the target's cache is read, so the decision copied
			 // is the one for the current row.
			 this.sameChoiceAsReference.getIntraTupelReference(generationContext, currentFieldValue);
			 nullWasGenerated = this.sameChoiceAsLVC.getGenerateNull();
		}
		else{
			// A probability of 0 skips the draw entirely, so no random number is consumed. For
			// example, with 0.25, a draw of 0.1 gives null and 0.3 runs the sub generator. With
			// 1.0, every draw from nextDouble, which is below 1, gives null.
			if(this.probability<=0d)
				nullWasGenerated = false;
			else
				nullWasGenerated = rng.nextDouble() <= this.probability; 
			
		}
		
		// The decision is recorded before any output, in both branches, for generators that copy
		// this one.
		this.localLastValueCache.setGenerateNull(nullWasGenerated);
		if(nullWasGenerated)
			currentFieldValue.setBothValues(Constants.GENERATOR_REPRESENT_NULL_AS_EMPTY_STRING ? "" : null);
		else
			runSubGenerator(0, rng, generationContext, currentFieldValue);
	}

	/**
	 * @return the probability
	 */
	public double getProbability() {
		return probability;
	}

	
	@Override
	public LastValueCache getNewLastValueCacheInstance() {
		// Supplies the cache type that the casts in initialize expect.
		return new NullLastValueCache();
	}
	
	
	@Override
	protected void initStage0_configParsers() throws ConfigurationException {
		setSubGeneratorsUsed(0, 1);
		// Parsed as an attribute, not a child node; values outside [0.0, 1.0] are outside the
		// parser's range.
		addAttrParser(new DoubleParser(0d, 1d, true, true, NODE_PARSER_probability, "Sets the probability [0.0, 1.0] for 'NULL'", NullGenerator.this) {				
			@Override
			public void retrieveParsedValues(double theParsedValue) throws XmlException, ConfigurationException {
				NullGenerator.this.probability = theParsedValue;
			}
		});
		
		addNodeParser(new ReferenceNodeParser(false, true, NODE_PARSER_sameChoiceAs, NODE_PARSER_sameChoiceAs_desc, NullGenerator.this) { 					                
        	@Override
        	protected void retrieveParsedValue(ReferenceIMPL reference)	throws XmlException {						
        		
        		// The reference is tagged with the node name before being stored for initialize.
        		reference.setElementID(NODE_PARSER_sameChoiceAs);
        		NullGenerator.this.sameChoiceAsReference = reference;
        	}
        });
	}

	
	 /**
	  * Holds only the last null decision, one per generator, for sharing with other
	  * NullGenerators.
	  */
	 protected class NullLastValueCache extends LastValueCache{

		private boolean generateNull;
		
		protected NullLastValueCache(){
			super();
		}
		
		public boolean getGenerateNull() {
			return this.generateNull;
		}

		public void setGenerateNull(boolean generateNull) {
			this.generateNull = generateNull;
		}		
	}
}
