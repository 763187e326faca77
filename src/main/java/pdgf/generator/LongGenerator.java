/*
 * Produces one 64-bit value per row by passing the configured min and max bounds and the row's
 * random generator to getRandomSample. Both bounds come from the "min" and "max" nodes parsed in
 * initStage0_configParsers, which write them through setMin and setMax. Both bounds start at 0, so
 * an unset pair samples from [0, 0]. initialize has no work to do, and a single LongWriteable is
 * reused for every row.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.LongParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.io.generator.LongWriteable;

public class LongGenerator extends Generator{

    /**
     * Generates an 64Bit Integer value within the range [min, max] Distribution of
     * values as specified in parameter distribution
     */
    
    public static final String NODE_PARSER_min = "min";
    public static final String NODE_PARSER_min_desc = "minimum value to generate (inclusive)";
        
    public static final String NODE_PARSER_max = "max";
    public static final String NODE_PARSER_max_desc = "maximum value to generate (inclusive)";
        
    //Parameters
    private long min = 0, max = 0;   
    
    /**
     * Passed to the superclass constructor as this generator's description.
     */
    public static final String GENERATOR_LongGenerator_DESC = "Generates an 64Bit Integer value within the range [min, max] Distribution of values as specified in parameter distribution";
    
    public LongGenerator() throws ConfigurationException {
            super(GENERATOR_LongGenerator_DESC);
    }
    
    @Override
    public void initialize(int workers) throws  ConfigurationException, XmlException {
            return;
    }

    /**
     * Reused for every row; setValue returns the same object, so nextValue needs no new allocation
     * per row.
     */
    private final LongWriteable value = new LongWriteable();
    
    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue) {
    	// The sample always lies within the current min and max; the value is stored both as the
    	// field's value and through setBothValues.
    	currentFieldValue.setBothValues(
    			value.setValue(getRandomSample(min, max, rng)));
    }	

    /**
     * @param theParsedValue the min to set
     */
    public void setMin(long theParsedValue) {
        this.min = theParsedValue;
    }

    /**
     * @return the min
     */
    public long getMin() {
        return min;
    }

    /**
     * @param theParsedValue the max to set
     */
    public void setMax(long theParsedValue) {
        this.max = theParsedValue;
    }

    /**
     * @return the max
     */
    public long getMax() {
        return max;
    }  
    

    @Override
    protected void initStage0_configParsers()throws ConfigurationException {
            //set min / max values
            addNodeParser(new LongParser(Long.MIN_VALUE, Long.MAX_VALUE, true, true, NODE_PARSER_min, NODE_PARSER_min_desc, this) {                
                    @Override
                    public void retrieveParsedValues(long theParsedValue) throws XmlException, ConfigurationException {
                            // The outer instance is named explicitly because this code runs inside
                            // the anonymous parser subclass.
                            LongGenerator.this.setMin(theParsedValue); //set min
                    }
            });
            
            addNodeParser(new LongParser(Long.MIN_VALUE, Long.MAX_VALUE, true, true, NODE_PARSER_max, NODE_PARSER_max_desc, this) {                
                    @Override
                    public void retrieveParsedValues(long theParsedValue) throws XmlException, ConfigurationException {
                            LongGenerator.this.setMax(theParsedValue); //set max
                    }
            });			
                    
            // The generator runs without a configured distribution element.
            setDistributionRequired(false);
    }	
}
