/*
 * Scales the numeric output of one sub generator by a correction factor and by
 * targetSize/sourceSize, floors it to a long, and records it in the last-value cache. For example,
 * sourceSize 1000, targetSize 250, correctionFactor 2.0 and a sub value of 37 give
 * 0.25*2.0*37=18.5, stored as 18. initialize requires either both sizes or the correction factor,
 * and for incremental update tables each value is also tagged with its update ID.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.DoubleParser;
import pdgf.core.parser.LongParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

public class RelativeGenerator extends Generator
{
	private static final String NODE_PARSER_sourceSize = "sourceSize";
	private static final String NODE_PARSER_targetSize = "targetSize";
	private static final String NODE_PARSER_correctionFactor = "correctionFactor";
	
	/**
	 * Sentinel until parsed; only read once both size attributes have been executed.
	 */
	private long sourceSize = Integer.MIN_VALUE;
	private long targetSize = Integer.MIN_VALUE;
	private double relativeFactor = 1.0;
	private double staticFactor = 1.0;
	private boolean isUpdateTable;

	/**
	 * Generates a target value relative to the size of the source table.
	 * result= (long) Math.floor( staticFactor * relativeFactor * generatedDouble).
	 * If not explicitly specified, every factor has a default value of 1.0
	 * 
	 * @throws ConfigurationException
	 */
	public RelativeGenerator() throws ConfigurationException{
		super("Generates a target value relative to the size of the source table. result= (long) Math.floor( staticFactor * relativeFactor * generatedDouble). " +
				"If not explicitly specified, every factor has a default value of 1.0");
	}
	/* (non-Javadoc)
	 * @see pdgf.plugin.Generator#initialize(int)
	 */
	@Override
	public void initialize(int workers) throws ConfigurationException, XmlException 
	{
		if(getAttrParser(NODE_PARSER_sourceSize).isExecuted() && 
				getAttrParser(NODE_PARSER_targetSize).isExecuted() )
		{
			// Casting both operands avoids long division, which would turn 250/1000 into 0.
			relativeFactor = (double)targetSize / (double)sourceSize;
		}else if (!getAttrParser(NODE_PARSER_correctionFactor).isExecuted())
		{
			error("Either sourceSize and targetSize or correctionFactor must be set");
		}
		
		// Decides once whether nextValue must record update IDs with each value.
		isUpdateTable = getParentField().getParent().isIncrementalUpdate();
		if(!isUpdateTable)
		{
			// Tables without incremental updates start the cache's update ID at 0.
			getLastValueCache().setLastRandomUpdateID(0);
		}
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext gc,
			FieldValueDTO currentFieldValue) throws Exception
	{
		// Index 0 is the only sub generator, as fixed by setSubGeneratorsUsed(1, 1).
		runSubGenerator(0, rng, gc, currentFieldValue);
		
		Object generatedValue = currentFieldValue.getPlainValue();
		double generatedDouble = 0.0;
		if (generatedValue instanceof Number) {
			generatedDouble = ((Number)generatedValue).doubleValue();
		}else{
			error("Generated value must be numeric.");
		}				
		
		double result = staticFactor*relativeFactor*generatedDouble;
		// Floor rounds toward negative infinity, so -18.5 becomes -19, not -18.
		long roundedResult = (long) Math.floor(result);
		currentFieldValue.setBothValues(roundedResult);
		// The stored ID is the floored value, not the raw sub generator output.
		getLastValueCache().setLastRandomID(roundedResult);
		if(isUpdateTable)
		{
			getLastValueCache().setLastRandomUpdateID(gc.getUpdateID());
		}
	}


	@Override
	protected void initStage0_configParsers() throws ConfigurationException 
	{
		// Exactly one sub generator is allowed.
		setSubGeneratorsUsed(1, 1);
		
		addAttrParser(new LongParser(0, Long.MAX_VALUE, false, 
				true, NODE_PARSER_sourceSize, "Sets the size of the source table", this) 
		{	
			@Override
			public void retrieveParsedValues(long theParsedValue) throws XmlException,
					ConfigurationException {
				sourceSize = theParsedValue;
			}
		});
		
		addAttrParser(new LongParser(0, Long.MAX_VALUE, false, 
				true, NODE_PARSER_targetSize, "Sets the size of the target table", this) 
		{	
			@Override
			public void retrieveParsedValues(long theParsedValue) throws XmlException,
					ConfigurationException {
				targetSize = theParsedValue;
			}
		});
		
		// The correction factor is unbounded, so negative or zero factors are accepted.
		addAttrParser(new DoubleParser(Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, false, true, NODE_PARSER_correctionFactor, 
				"Sets a static correction factor", this) {
			
			@Override
			public void retrieveParsedValues(double theParsedValue)
					throws XmlException, ConfigurationException {
				staticFactor = theParsedValue;
			}
		});
	}
}
