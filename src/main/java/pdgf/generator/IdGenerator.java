/*
 * Emits a long ID equal to the offset min plus GenerationContext.getID(), e.g. min 5 gives 5, 6, 7
 * for IDs 0, 1, 2. The optional min node feeds setMin during configuration; without it min stays
 * 0.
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

public class IdGenerator extends Generator {
	
	private static final long DEFAULT_MIN=0;
	public static final String NODE_PARSER_min = "min";
	public static final String NODE_PARSER_min_desc = "start offset for ID's. Default: 0 If min = 5, generated ID's will range from [5,6,..,n] ";
	
	public static final String IdGenerator_desc="Simple ID generator. ID equals GenerationContext.getID(), starting at 0. Starting point can be modified with"+NODE_PARSER_min+" parameter";

	public IdGenerator() throws ConfigurationException {
		super(IdGenerator_desc);
	}
	/*
	 * ID offset
	 */
	private long min = DEFAULT_MIN;

	/**
	 * One writeable per instance, set again on every call and handed to the field value.
	 */
	private final LongWriteable value = new LongWriteable();
	
	@Override
	public void initialize(int workers) throws ConfigurationException, XmlException {
		// A min equal to Integer.MIN_VALUE becomes 0 here; every other value, including
		// Long.MIN_VALUE, is kept.
		if(min == Integer.MIN_VALUE){
			min=0;
		}
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng,
			GenerationContext gc,
			FieldValueDTO currentFieldValue) {
		// Plain long addition, so a sum beyond Long.MAX_VALUE wraps around to a negative number.
		currentFieldValue.setBothValues(value.setValue(min+gc.getID()));
	}
	
    /**
     * <code>min</code>
     * @param value <code>long</code>
     */
    public void setMin(long value) {
        this.min = value;
    }
    
    public long getMin(){
    	return min;
    }

	@Override
	protected void initStage0_configParsers() throws ConfigurationException {
		// Accepts the full long range and is optional; the parsed value reaches min only through
		// setMin.
		this.addNodeParser(new LongParser(Long.MIN_VALUE, Long.MAX_VALUE, false, true, NODE_PARSER_min, NODE_PARSER_min_desc, this){
			@Override
			public void retrieveParsedValues(long theParsedValue)
					throws XmlException, ConfigurationException {
				setMin(theParsedValue);
			}
		});
	}

}
