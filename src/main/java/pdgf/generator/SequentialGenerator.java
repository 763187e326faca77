package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.BooleanParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/**
 * The Sequential Generator runs multiple generators one after another and optionally keeps interim results.
 * When concatenateResults is set, the string values of all sub generators are concatenated.
 * 
 */
public class SequentialGenerator extends Generator {
	
	/**
	 * When this is false, the field ends with whatever the last sub-generator wrote.
	 */
	private boolean concatenateResults;
	/**
	 * A single buffer per instance is reused for every value. Calls to nextValue that overlap on
	 * one instance would share it.
	 */
	private StringBuilder buffer;
	private int subGenLen;

	/**
     * Creates a SequentialGenerator instance
     */
	public SequentialGenerator() throws ConfigurationException {
		super("Runs multiple generators one after another and optionally keeps interim results.");
	}
	
	@Override
    public synchronized void initialize(int workers) throws ConfigurationException, XmlException {
		this.buffer = new StringBuilder();		
		this.subGenLen = getNumberOfSubGenerators();
	}
	@Override
	public void nextValue(final AbstractPDGFRandom rng,
			final GenerationContext generationContext,
			final FieldValueDTO currentFieldValue) throws Exception {
        final int subGenCount = subGenLen ;
		if(concatenateResults){
			final StringBuilder buf=buffer;
			buf.setLength(0);
			//run every sub generator and collect its value
			for (int i = 0; i<subGenCount; i++) {
				//we need to pass the result along for generators which work on parent results
				runSubGenerator(i, rng, generationContext, currentFieldValue);
				Object o;
				// Null values are skipped rather than appended as the text "null".
				if((o=currentFieldValue.getValue())!=null){
					buf.append(o.toString());
				}
			}
			// set concatenated result
			currentFieldValue.setValue(buf.toString());
		}else{
			//only keep last value
			for (int i = 0; i<subGenCount; i++) {
				//we need to pass the result along for generators which work on parent results
				runSubGenerator(i, rng, generationContext, currentFieldValue);
			}
		}
	}

	@Override
	protected void initStage0_configParsers() throws ConfigurationException {
		setSubGeneratorsUsed(1, Integer.MAX_VALUE);
		addAttrParser(new BooleanParser(false, true, "concatenateResults",
				"Concatenate all sub-generator values as string.", this) {

			@Override
			public void retrieveParsedValues(boolean value)
					throws XmlException, ConfigurationException {
				concatenateResults = value;
			}
		});

	}
}
