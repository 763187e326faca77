/*
 * Passes on the value that another field of the same table produced for the current row.
 * initialize looks up the referenced field generator's last-value cache and this generator's own
 * cache. Each nextValue resolves the intra-row reference, then copies the reference IDs from the
 * other cache into the local one.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/**
 * OtherFieldValueGenerator 
 * <br/>Writes out the value generated in another field of the same table.
 *
 */
public class OtherFieldValueGenerator extends Generator {

	public final String NODE_PARSER_field = "otherField";	
	private String field = null;
	
	private Generator.LastValueCache fieldObjectGenCache;
	private Generator.LastValueCache localGenCache;
	
	private Reference reference;

	
    public OtherFieldValueGenerator() throws ConfigurationException {
        super("Writes out the field value generated in another field in the same table");
    }
	
    @Override
    public synchronized void initialize(int workers) throws  ConfigurationException, XmlException {                
        // The only reference; initStage0_configParsers requires exactly one.
        reference = getReference(0);            
        fieldObjectGenCache = reference.getRefField().getGenerator().getLastValueCache();
        localGenCache = getLastValueCache();
    }
        
    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue) {
    	// This must come before the copy, so the other cache holds the current row's IDs when they
    	// are read.
    	reference.getIntraTupelReference(generationContext, currentFieldValue);
    	localGenCache.setReferenceIDs(fieldObjectGenCache);      
    }
    
       
    @Override    
    protected void initStage0_configParsers() throws ConfigurationException {
        // Exactly one reference is accepted.
        setReferencesUsed(1, 1);
    }    
}
