/*
 * Emits, as a long, a choice already recorded by another generator in the same row. initialize
 * resolves the single reference, asks the referenced generator to keep its last-value cache, and
 * decides once which read to use: the int choice when that cache implements
 * MakeAChoiceLastValueCache, otherwise its last random ID. nextValue resolves the intra-row
 * reference first and only then reads the cache.
 */
package pdgf.generator;

import org.apache.log4j.Logger;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.Constants;
import pdgf.util.io.generator.LongWriteable;

public class LastChoiceGenerator extends Generator{

	private static final Logger log = Logger.getLogger( LastChoiceGenerator.class );
    
	/**
	 * The single reference required by initStage0_configParsers; it is resolved in initialize and
	 * used on every row.
	 */
	private Reference reference;
	
	/**
	 * The referenced generator's cache; it is always set and is read through getLastRandomID when
	 * isMakeAChoice is false.
	 */
	private LastValueCache samechoiceAsLVC;
	/**
	 * The same object as samechoiceAsLVC, cast once so nextValue does not repeat the instanceof
	 * test.
	 */
	private MakeAChoiceLastValueCache makeAChoiceLVC;
	private boolean isMakeAChoice;
	
    public LastChoiceGenerator() throws ConfigurationException {
		super("Outputs the last numeric choice metadata as value");                
    }
    
    /**
     * One holder reused for every row; setValue returns it, so it can be handed straight to
     * setBothValues.
     */
    private LongWriteable value =  new LongWriteable(); 
	/**
     * Run generator.
     * 
     * @param rng permutation random generator
     * @param generationContext
     *            the objects generated so far
     *  @param currentFieldValue
     *            the resulting FieldValue
     */   
    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue) throws Exception {
    	
    	// This runs before either cache read, so the value taken is the one the referenced column
    	// holds for the current row.
    	reference.getIntraTupelReference(generationContext, currentFieldValue);
        if(isMakeAChoice)
           currentFieldValue.setBothValues(value.setValue(makeAChoiceLVC.getChoice()));
        else
           currentFieldValue.setBothValues(value.setValue(samechoiceAsLVC.getLastRandomID()));
    }

    @Override    
    protected void initStage0_configParsers() throws ConfigurationException {        
        // Exactly one reference is accepted: at least one and at most one.
        setReferencesUsed(1, 1);
    }

    @Override
    public void initialize(int workers) throws  ConfigurationException, XmlException {                
        reference = getReference(0);
        samechoiceAsLVC = reference.getLastValueCacheOfGenByID();
        // The hint asks the referenced generator to maintain the cache that nextValue reads.
        reference.getReferencedGenerator().enableLastValueCacheHint();
        // The cache's type fixes the path for the whole run: a MakeAChoiceLastValueCache yields
        // getChoice(), any other cache yields getLastRandomID().
        if(samechoiceAsLVC instanceof MakeAChoiceLastValueCache){
        	makeAChoiceLVC = (MakeAChoiceLastValueCache) samechoiceAsLVC;
        	isMakeAChoice=true;
        }
        else isMakeAChoice=false;
        
        // Only a reference to another column of the same table and row passes; any other target is
        // reported through error.
        if(!reference.isIntraTupelReference()){
        	error("Invalid Reference. Only intra tuple references (other column in same table and row) are allowed.: "+ reference);
        }
        	
        if(Constants.DEBUG) log.debug(getNodeInfo() + " lvc: " + this.samechoiceAsLVC.getClass().getName() + " ref: " + this.reference.getReferencedGenerator().getNodeInfo());       
    }
}
