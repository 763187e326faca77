package pdgf.generator;

import java.util.ArrayList;

import org.w3c.dom.Node;

import pdgf.common.NumberUtils;
import pdgf.common.util.benchmarker.BenchmarkExecutor;
import pdgf.common.util.benchmarker.Benchmarker;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/**<h2>PDGF internal format number generator.</h2>
 * Formats a number according to a format string that only contains %d specifiers.<br>
 * Each %d is replaced by one decimal digit of the number, the output is not internationalized.
 */
public class SimpleFormatNumberGenerator extends Generator {
	
	

	//NODE PARSERS
    private final String NODE_PARSER_format = "format";
    
    //PARSED VALUES
    /**
     * The format string, only %d specifiers are allowed
     */
    String formatString = "";
   
    /**
     * Cached form of formatString, filled by initialize(); the static format helpers read it
     * together with positions and numberOfDigits.
     */
    private char[] formatStringCharArray;
	private int numberOfDigits;
	private int[] tmpNumberArray;
	private StringBuilder buf = new StringBuilder();

	/**
	 * Index of each '%' in the format string, followed by one sentinel equal to the string length.
	 * With "A%dB%d" this gives {1, 4, 6}.
	 */
	private int[] positions;   
    
    public SimpleFormatNumberGenerator() throws ConfigurationException {
        super("No other format specifiers then %d are allowed! Generates a number and formats it according to the " +
                "format string.");

    }
    
    @Override
    public synchronized void initialize(int workers) throws ConfigurationException, XmlException {
    	// Every later field is derived from formatString, so initialize() has to run again if
    	// formatString is changed.
    	formatStringCharArray = formatString.toCharArray();
    	//check how many numbers we want to render
    	numberOfDigits = 0;
    	ArrayList<Integer> positionList = new ArrayList<Integer>();
		for(int i = 0 ; i < formatStringCharArray.length ; i++){
			// Only '%' is checked; the character after it is never looked at. Each '%' is counted
			// as a two-char "%d" and as one digit slot, so a '%' followed by anything else still
			// consumes two characters.
			if(formatStringCharArray[i] == '%' ) {
				numberOfDigits++;
				positionList.add(i);
			}
		}
		// The sentinel lets the formatting loops read positions[j] after the last specifier, which
		// sizes the literal tail.
		positionList.add(formatStringCharArray.length);
		positions = new int[positionList.size()];
		int i = 0;
		for (int value: positionList) {
			positions[i++] = value;
		}
    	
    	tmpNumberArray = new int[numberOfDigits];
    }
    

	/**
     * Convenience method. Useful in {@link Generator#nextValue(AbstractPDGFRandom, GenerationContext, FieldValueDTO)}.
     * @param itemLong long to format according to the format string.
     * @return String
     */
    public String format(long  itemLong) {
        // Every call reuses the one shared buf, so concurrent calls on the same instance corrupt
        // each other's output.
        return format(itemLong, numberOfDigits, formatStringCharArray, positions, buf);
    }
    
    /**
     * Convenience method. Useful in {@link Generator#nextValue(AbstractPDGFRandom, GenerationContext, FieldValueDTO)}.
     * @param itemLong long to format according to the format string.
     * @return String
     */
    public String format_old(long  itemLong) {
        return format_old(itemLong, numberOfDigits, formatStringCharArray, positions, buf);
    }
    
    /**
     * Convenience method. Useful in {@link Generator#nextValue(AbstractPDGFRandom, GenerationContext, FieldValueDTO)}.
     * @param itemLong long to format according to the format string.
     * @return String
     */
    public String formatNEW(long  itemLong) {
        return format_new(itemLong, numberOfDigits, formatStringCharArray, positions, buf);
    }
    
    /** static instance with generator configured to format a number with given format string.<br> 
     * No support for Sub-Generators may be added!!!
     * 
     * @param formatString string that contains the format information
     * @return a SimpleFormatNumberGenerator instance ready to use
     * @throws ConfigurationException 
     */
    public static SimpleFormatNumberGenerator instance(String formatString) throws ConfigurationException{
        // Builds the generator without XML parsing. Only formatString is set, and no sub generator
        // is attached.
        SimpleFormatNumberGenerator g = new SimpleFormatNumberGenerator();
        g.formatString = formatString;
        try{
            g.initialize(1);
        }catch(XmlException e){
            throw new ConfigurationException(e);
        }
        return g;
    }

    public static void main(String[] args) throws ConfigurationException {
		String format =  "CUSTOMER#%d#%d(%d%d%d)%d";
		Benchmarker<String>[] batch = createBatch(format);
		BenchmarkExecutor.printExampleValues(batch, 321L, 987654321L, 876543210987654321L);
		BenchmarkExecutor.start(batch, 3000L, 3);
	}
    
    
	/**
	 * Creates Benchmarkers for this class...
	 * @return the benchmarkers for the format variants
	 * @throws ConfigurationException 
	 */
	private static Benchmarker<String>[] createBatch(final String format) throws ConfigurationException {
		ArrayList<Benchmarker> batch = new ArrayList<Benchmarker>();
		
		// All three benchmarkers use the same format string, so their outputs for the example
		// values can be compared directly.
		batch.add(new Benchmarker<String>("NEW format()", "", .3) {

			SimpleFormatNumberGenerator sfn = SimpleFormatNumberGenerator.instance(format);
	        
	        @Override
	        public String calc(long i) {
				return sfn.formatNEW(i);
			}

		});
		
		batch.add(new Benchmarker<String>("format()", "", .3) {

			SimpleFormatNumberGenerator sfn = SimpleFormatNumberGenerator.instance(format);
	        
	        @Override
	        public String calc(long i) {
				return sfn.format(i);
			}

		});
		
		batch.add(new Benchmarker<String>("OLD format()", "", .3) {

			SimpleFormatNumberGenerator sfn = SimpleFormatNumberGenerator.instance(format);
	        
	        @Override
	        public String calc(long i) {
				return sfn.format_old(i);
			}

		});
		
				
		return batch.toArray(new Benchmarker[batch.size()]);
	}
	
	/**
	 * renders a number to a {@link StringBuilder} according to the format String passed by {@link #initialize(int)}<br>
	 * The digits are calculated into a char array by repeated division by 10.<br>
	 */
	public static String format(long number, int numberOfDigits, char[] formatStringCharArray, int[] positions, StringBuilder buf){
		
		buf.setLength(0);
		// Digits are produced right to left by taking number%10 and dividing by ten. If the number
		// has more digits than there are slots, the high digits are dropped; if it has fewer, the
		// slots are padded with '0'. With three slots, 98765 becomes "765" and 7 becomes "007". A
		// negative number gives characters below '0', because Java's % keeps the sign.
		char[] digits = new char[numberOfDigits];
		for(int i = numberOfDigits -1 ; i >= 0 ; i--){
			digits[i] = (char) ( '0' + (number%10) );
			number /= 10;
		}
		
		//iterator over positions...
		int j = 0;
		int offset = 0;
		// This is the literal prefix before the first '%'. If the string has no specifiers, it is
		// the whole string, since the sentinel equals the length.
		int len = positions[j++] - offset;
		buf.append(formatStringCharArray,offset, len);
		for(int i = numberOfDigits -1 ; i >= 0 ; i--){
			
			buf.append(digits[numberOfDigits -i -1]);
			// offset moves past the previous literal and the two-char specifier, so it now points
			// to the next literal.
			offset += len + 2; //2 is for the '%d'
			
			len = positions[j++] - offset;
			//the >0 check is a hack
			//jumping over characters will result in messed up position values
			if(len > 0 && offset < formatStringCharArray.length){
				buf.append(formatStringCharArray,offset, len);
			}
		}
		// After the loop, offset is moved past the last computed segment. The append below only
		// runs if characters remain beyond it.
		offset += len + 2;//2 is for the '%d'
		if(offset < formatStringCharArray.length){
			buf.append(formatStringCharArray,offset, formatStringCharArray.length - offset);
		}
        return buf.toString();	
	}
	
	/**
	 * renders a number to a {@link StringBuilder} according to the format String passed by {@link #initialize(int)}<br>
	 * Does apply the {@link NumberUtils#longToChars(long)} implementation to get the digits.<br>
	 * Missing leading digits are rendered as '0'.<br>
	 */
	public static String format_new(long number, int numberOfDigits, char[] formatStringCharArray, int[] positions, StringBuilder buf){
		buf.setLength(0);
		
		// Unlike format(), this takes its digits from NumberUtils.longToChars. The slots are
		// filled from the low end of that array, and any slot the number does not reach becomes
		// '0'.
		char[] digits = NumberUtils.longToChars(number);
		
		
		//iterator over positions...
		int j = 0;
		int offset = 0;
		int len = positions[j++] - offset;
		buf.append(formatStringCharArray,offset, len);
		for(int i = numberOfDigits -1 ; i >= 0 ; i--){
			
			// With i counted from the most significant slot, i >= digits.length means the number
			// is too short for this slot. For example, 42 with three slots gives "042".
			buf.append( i >= digits.length ? '0' : digits[digits.length -i -1]);
			offset += len + 2; //2 is for the '%d'
			
			len = positions[j++] - offset;
			//the >0 check is a hack
			//jumping over characters will result in messed up position values
			if(len > 0 && offset < formatStringCharArray.length){
				buf.append(formatStringCharArray,offset, len);
			}
		}
		offset += len + 2;//2 is for the '%d'
		if(offset < formatStringCharArray.length){
			buf.append(formatStringCharArray,offset, formatStringCharArray.length - offset);
		}
        return buf.toString();	
	}
	
	
	/**
	 * renders a number to a {@link StringBuilder} according to the format String passed by {@link #initialize(int)}<br>
	 * We also have {@link #splitNumber(long, int)} to calculate the digits<br>
	 * This is the slow variant. 
	 */
	private static String format_old(long number, int numberOfDigits, char[] formatStringCharArray, int[] positions, StringBuilder buf) {
        buf.setLength(0);
        
        //splitNumber
        int[] tmpNumberArray = splitNumber(number,numberOfDigits);
        
        
		//iterator over positions...
		int j = 0;
		int offset = 0;
		int len = positions[j++] - offset;
		buf.append(formatStringCharArray,offset, len);
		for(int i = numberOfDigits -1 ; i >= 0 ; i--){
			
			// An int is appended, so each value is written as its decimal text, not as a char.
			buf.append(tmpNumberArray[numberOfDigits -i -1]);
			offset += len + 2; //2 is for the '%d'
			
			len = positions[j++] - offset;
			//the >0 check is a hack
			//jumping over characters will result in messed up position values
			if(len > 0 && offset < formatStringCharArray.length){
				buf.append(formatStringCharArray,offset, len);
			}
		}
		offset += len + 2;//2 is for the '%d'
		if(offset < formatStringCharArray.length){
			buf.append(formatStringCharArray,offset, formatStringCharArray.length - offset);
		}
        return buf.toString();
	}

	/**
	 * Returns the last numberOfDigits decimal digits, most significant first. splitNumber(1234, 2)
	 * gives {3, 4}. For a negative number the digits are negative.
	 */
	public static int[] splitNumber(long number, int numberOfDigits) {
		int[] tmpNumberArray = new int[numberOfDigits];
        for(int i = numberOfDigits -1 ; i >= 0 ; i--){
        	tmpNumberArray[i] = (int) (number%10);
        	number /= 10;
        }
        
		return tmpNumberArray;
	}
	
    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue) throws Exception {
    	    	
        runSubGeneratorIfPresent(0, rng, generationContext, currentFieldValue);
        // If the sub generator leaves a value that is not a Number, 0 is formatted instead. With
        // three slots that is "000".
        long generatedNumber = 0;
        Object val = currentFieldValue.getPlainValue();
        //safety check
        if( val instanceof Number){
        	generatedNumber = ((Number) val).longValue();
        }
        
        //FIXME remove object allocation...
        currentFieldValue.setValue(format(generatedNumber));
    }

    
	@Override
	protected void initStage0_configParsers() throws ConfigurationException {

        // Allows zero or one sub generator. The sub generator's plain value is the number that
        // gets formatted.
        setSubGeneratorsUsed(0,1);
        addNodeParser(new FormatNodeParser(true, true, this));

	}

    
    

    /**Parser for the format string
     *
     */
    private class FormatNodeParser extends AbstractParser<Generator> {

        /**
         * @param required optional
         * @param used always used?
         * @param parent the outer Element
         * @throws ConfigurationException
         */
        public FormatNodeParser(boolean required, boolean used, Generator parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_format, parent,
                  "Date or time format");
        }

        @Override
        protected void parse(Node node) throws XmlException {
            // The assignment inside the condition stores the text as formatString. The error is
            // raised only when the parser is required.
            if((node == null || (formatString =  node.getTextContent()) == null || formatString.isEmpty()) && isRequired()){
                error(node," is required but is empty.");
           }
        }
    }

}
