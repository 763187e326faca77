/*
 * Produces a text value whose length is drawn uniformly from the inclusive range min..max, built
 * by appending pseudo-grammar sentences and truncating to that length. The configuration parsers
 * fill the fields, initialize validates them and optionally builds a row permutation, and
 * nextValue then runs once per row. When both complaints and recommends are configured, the
 * permuted row ID picks a fixed set of rows that get " Customer " followed later by " Complaints "
 * or " Recommends " inserted at random positions.
 */
package pdgf.generator;

import java.io.IOException;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.LongParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.math.BijectivePermutation;
import pdgf.util.text.PseudoTextGenerator;

public class RandomSentence extends Generator{
	public static final String NODE_PARSER_min="min";
	public static final String NODE_PARSER_min_desc="minimum string length to generate (inclusive)";
	public static final String NODE_PARSER_max="max";
	public static final String NODE_PARSER_max_desc="maximum string length to generate (inclusive)";
	private static final String NODE_PARSER_complaints="complaints";
    private static final String NODE_PARSER_complaints_desc  = null;
	private static final String NODE_PARSER_recommends="recommends";
	private static final String NODE_PARSER_recomends_desc  = null;
	private static char[] CUSTOMER=" Customer ".toCharArray();
	private static char[] COMPLAINTS=" Complaints ".toCharArray();
	private static char[] RECOMMENDS=" Recommends ".toCharArray();
	
	private long complaintsOffset;
	private long recommendsOffset;
	private long complaints;
	private long recommends;
	private  BijectivePermutation permutation;
	private boolean isComplaintsRecommendsPresent;
	
	private long min=0, max=0;
	/** just cast this to int */
	private int minLength=0,maxLength=0;
	/**
	 * Static, so every instance shares one grammar generator, and each constructor call reassigns
	 * it.
	 */
	private static PseudoTextGenerator ptg = null;

	/**
	 * Reused output buffer, cleared at the start of each nextValue call.
	 */
	private StringBuilder text= new StringBuilder();
	/**
     * Creates a RandomSentence instance
     * @throws ConfigurationException 
     */
	public RandomSentence() throws IOException, ConfigurationException{
		super("Generates an text based on a pseudo text grammar. The length of the string is varied with a random from min to max. The output of the pseudo text grammar is truncated at the selected length.");
		ptg = PseudoTextGenerator.instance();
	}
	
	@Override
	public void initialize(int workers) throws ConfigurationException,XmlException {
		// These checks keep the casts below from wrapping, since min and max are parsed over the
		// full long range.
		if(max<min){ error("min value must be smaller than max value"); }
		if(min>Integer.MAX_VALUE || min<Integer.MIN_VALUE){ error("min value is outside of integer range"); }
		if(max>Integer.MAX_VALUE || max<Integer.MIN_VALUE){ error("max value is outside of integer range"); }
		minLength = (int)min;
		maxLength = (int)max;
		
		@SuppressWarnings("unchecked")
		LongParser<RandomSentence> complaintsParser = (LongParser<RandomSentence>) getNodeParser(NODE_PARSER_complaints);
		@SuppressWarnings("unchecked")
		LongParser<RandomSentence> recommendsParser = (LongParser<RandomSentence>) getNodeParser(NODE_PARSER_recommends);
		// Markers are enabled only when both counts were parsed; if either is absent, rows get
		// plain text only.
		if(complaintsParser.isExecuted() && recommendsParser.isExecuted()){
			isComplaintsRecommendsPresent=true;
			Table parentTable = getParentField().getParent();
			complaintsOffset = complaints;
			// Offsets split the permuted range, e.g. complaints=5 and recommends=3 give
			// complaintsOffset=5 and recommendsOffset=8: values 0..4 are complaint rows, 5..7
			// recommend rows, and the rest are plain.
			recommendsOffset = complaintsOffset + recommends;
			// Permuting row IDs over the parent table size makes the marked rows spread across the
			// table, while their number is fixed by the parameters.
			permutation = BijectivePermutation.newInstance(parentTable.getSize(), getRNG());
		}
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng,GenerationContext generationContext, FieldValueDTO currentFieldValue){
		text.setLength(0);
		// Both bounds are inclusive. For example, min=10 and max=20 yields lengths 10..20.
		int maximumStringLength = minLength+rng.nextInt(maxLength-minLength+1);
		boolean isComplaint=false;
		boolean isRecommend=false;
		int stringToDrawFromTextGenLength=maximumStringLength;
		
		if(isComplaintsRecommendsPresent){
			long permVal = permutation.getPermutation(generationContext.getID());
			if(permVal < complaintsOffset){
				//this row has complaints
				isComplaint=true;
				// Reserves room for the inserted markers: " Complaints " is 12 chars and "
				// Customer " is 10, so a 100-char target draws at least 78 chars of sentences.
				stringToDrawFromTextGenLength -= COMPLAINTS.length + CUSTOMER.length;
			}else if(permVal < recommendsOffset){
				//recommends
				isRecommend=true;
				stringToDrawFromTextGenLength -= RECOMMENDS.length + CUSTOMER.length;
			}
		}
		
		//note that generating sentences which are too short will allways fail - we assume that these parameters only make sense when they are large enough to accomodate the generated text
		while (text.length()< stringToDrawFromTextGenLength ) {
			ptg.newSentence(text, rng);
		}
		if (isComplaint) {
			int lastPossibleStart = maximumStringLength - (COMPLAINTS.length + CUSTOMER.length);
			// startComplaints is at most maximumStringLength-23, so after the customer insert
			// shifts it right by 10 the marker ends by index maximumStringLength-1, inside the
			// truncated result.
			int startComplaints = rng.nextInt(lastPossibleStart);
			text.insert(startComplaints,COMPLAINTS);
			lastPossibleStart=startComplaints;
			// Inserting at or before the complaints start keeps " Customer " ahead of the other
			// marker.
			int startCustomer = rng.nextInt(lastPossibleStart + 1);
			text.insert(startCustomer,CUSTOMER);
		}else if(isRecommend){
			int lastPossibleStart = maximumStringLength - (RECOMMENDS.length + CUSTOMER.length);
			int startRecommends = rng.nextInt(lastPossibleStart);
			text.insert(startRecommends,RECOMMENDS);
			lastPossibleStart=startRecommends;
			int startCustomer = rng.nextInt(lastPossibleStart + 1);
			text.insert(startCustomer,CUSTOMER);
		}
		
		// Drawn text plus the 22 inserted chars always reaches maximumStringLength, so this
		// substring is in range.
		currentFieldValue.setValue(text.substring(0,maximumStringLength));
	}

	public void setMin(long value) {
		this.min = value;
	}
	public long getMin() {
		return min; 
	}
	public void setMax(long value) {
		this.max = value;
	}
	public long getMax() {
		return max;
	}
	
	@Override
	protected void initStage0_configParsers() throws ConfigurationException{
		addNodeParser(new LongParser(Long.MIN_VALUE,Long.MAX_VALUE,true,true,NODE_PARSER_min,NODE_PARSER_min_desc,this){
			@Override
			public void retrieveParsedValues(long theParsedValue) throws XmlException,ConfigurationException{
				setMin(theParsedValue);
			}
		});
		addNodeParser(new LongParser(Long.MIN_VALUE,Long.MAX_VALUE,true,true,NODE_PARSER_max,NODE_PARSER_max_desc,this){
			@Override
			public void retrieveParsedValues(long theParsedValue) throws XmlException,ConfigurationException{
				setMax(theParsedValue);
			}
		});
		// The range caps the value at Integer.MAX_VALUE, so the int cast below cannot wrap.
		addNodeParser(new LongParser(0,Integer.MAX_VALUE,false,true,NODE_PARSER_complaints,NODE_PARSER_complaints_desc,this){
			@Override
			public void retrieveParsedValues(long theParsedValue) throws XmlException,ConfigurationException{
				complaints=(int)theParsedValue;
			}
		});
		addNodeParser(new LongParser(0,Integer.MAX_VALUE,false,true,NODE_PARSER_recommends,NODE_PARSER_recomends_desc,this){
			@Override
			public void retrieveParsedValues(long theParsedValue) throws XmlException,ConfigurationException{
				recommends=(int)theParsedValue;
			}
		});
	}
}
