/*
 * Computes a numeric field value by running a compiled formula over the numeric outputs of its
 * child generators. During configuration the node parsers capture the formula text and an optional
 * static-value expression. initialize then substitutes project property terms into the formula,
 * builds the formula and static-value evaluators, evaluates the static value once, stores it on
 * the formula evaluator, and sizes the operand buffer. Each nextValue call runs every child
 * generator in index order and converts each plain value to a double in that buffer. It then hands
 * the buffer to the formula evaluator, whose result goes to setResult.
 */
package pdgf.generator;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.CycleException;
import pdgf.core.exceptions.GenerationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.generator.template.FormulaEvaluatorTemplate;
import pdgf.generator.template.PropertiesWrapper;
import pdgf.generator.template.StaticValueEvaluatorTemplate;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.CompileableTemplateFactory;
import pdgf.util.StaticHelper;

public class FormulaGenerator extends AbstractDecimalGenerator {

	private final Logger log = Logger.getLogger(FormulaGenerator.class);

	public static final String NODE_PARSER_formula = "formula";
	public static final String NODE_PARSER_staticValues = "staticValue";
	/**
	 * Attribute name and help text for the flag that turns non-numeric child values into
	 * Double.NaN instead of an error; the parsed value lands in ignoreNonNumber, which stays false
	 * when the attribute is absent.
	 */
	private static final String ATTR_PARSER_ignoreNonNumbers="ignoreInvalidValues", ATTR_PARSER_ignoreNonNumbers_desc="tells this generator to ignore invalid values from other generators. Instead of throwing an exception, the invalid value for generator[] is to:  Double.NaN";
	private boolean ignoreNonNumber = false;
	
	private static final String FORMULA_TEMPLATE_DEBUG_HELPER_CLASS ="public class FormulaEvaluatorTemplateTester extends"
			+ "\t pdgf.generator.FormulaGenerator.FormulaEvaluatorTemplate{\n public static void main(String[] args) {"
			+ "\n\t\tpdgf.util.random.PdgfDefaultRandom random = new pdgf.util.random.PdgfDefaultRandom(1L);"
			+ "\n\t\tpdgf.core.dataGenerator.beans.GenerationContext gc = new pdgf.core.dataGenerator.beans.GenerationContext();"
			+ "\n\t\tgc.set(10, 0, 10, 0);" 
			+ "\n\t\tgc.setCurRow(5);" 
			+ "\n\t\tnew FormulaEvaluatorTemplateTester().getValue(random, null, gc, null, null);"
			+ "\n\t}\n"; 

	private static final String StaticValue_TEMPLATE_DEBUG_HELPER_CLASS ="";
	
	private CompileableTemplateFactory templateFactory = CompileableTemplateFactory.instance();
	/** holds child generators */
	private Generator[] generators;

	private String formulaSource;
	/**
	 * Source given to the static-value evaluator as-is when no staticValue node replaces it.
	 */
	private String staticValueSource="null";
	protected FormulaEvaluatorTemplate formulaEvaluator;
	private StaticValueEvaluatorTemplate staticValueEvaluator;
	/** holds some key,value pairs from the project XML file */
	protected PropertiesWrapper properties;
	/** whether child generators are present */
	private boolean subGeneratorsPresent;
	/** number of child generators */
	protected int numberOfSubGens;
	/**
	 * Operand buffer sized in initialize to numberOfSubGens and overwritten by every nextValue
	 * call, so one instance must not run nextValue on several threads at once.
	 */
	private double[] operandsCache;

	public FormulaGenerator() throws ConfigurationException {
		super("Computes result by evaluating the specified formula. Can access child generators with generator[index].");
	}

	@Override
	public synchronized void initialize(int workers)
			throws ConfigurationException, XmlException {
		// Reads formulaSource and staticValueSource, which only the node parsers below assign, so
		// those parsers must have run before this method.
		properties = new PropertiesWrapper(getProject().getXMLProperties());
		numberOfSubGens = getNumberOfSubGenerators();
		subGeneratorsPresent = (numberOfSubGens > 0);
		

		String formulaSourceEvaluated;
		try {
			// Property terms in the formula are replaced by project values before the evaluator is
			// built; a ParseException is rethrown as an XmlException carrying a debug rendering of
			// the raw formula text.
			formulaSourceEvaluated = StaticHelper.replacePropertiesTermsWithValues(formulaSource,getProject());
		}catch(ParseException e1){
			throw new XmlException(FormulaEvaluatorTemplate.getDebugTemplate(formulaSource, e1),e1);
		}
		formulaEvaluator = FormulaEvaluatorTemplate.instance(getNodeInfo(), formulaSourceEvaluated);
		
		staticValueEvaluator = StaticValueEvaluatorTemplate.instance(getNodeInfo(), staticValueSource);
		
		try{
		  //holds the static values
		  formulaEvaluator.staticValue = staticValueEvaluator.getStaticValue(this, properties);
		}catch(Exception e){
            error(getNodeParser(NODE_PARSER_staticValues).getLastNode(), "Error evaluating the static value formula: ", e);
        }
		
		//cache for operand values before doing calculation
		operandsCache = new double[numberOfSubGens];
		
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext gc,
			FieldValueDTO currentFieldValue) throws CycleException, Exception{


		final double[] operands = operandsCache;
		
		if (numberOfSubGens > 0) {
			// for each generator run it, get its result and put it into the
			// array
			for (int i = 0; i < numberOfSubGens; i++) {
				// Every child writes into the same currentFieldValue, so each plain value has to
				// be read right after its child runs, before the next child overwrites it.
				runSubGenerator(i, rng, gc, currentFieldValue);

				Object generatedValue = currentFieldValue.getPlainValue();

				operands[i] = toNumber(generatedValue, i);
			}
		}

		// The formula always runs, even without children, and sees the operands of the current row
		// only.
		double result = formulaEvaluator.getValue(rng, this, gc, operands,	properties);
		
		setResult(result, currentFieldValue);
	}

	/**
	 * Returns a Number's double value, e.g. Integer 7 gives 7.0; any other value, including null,
	 * gives NaN when ignoreInvalidValues is true and otherwise throws the exception built by
	 * getInvalidNumberError for child index i.
	 */
	protected double toNumber(Object generatedValue, int i) {
		if(generatedValue instanceof Number){
			return ((Number) generatedValue).doubleValue();
		}
		if(ignoreNonNumber){
			return Double.NaN;
		}
		throw getInvalidNumberError(i, generatedValue, null);
	}

	/**
	 * Builds the exception without throwing it; the message holds this generator's XML path, the
	 * child index, the value's class (empty for null) and value, the XML location of child i, and
	 * e when not null, so i must be a valid child index.
	 */
	protected GenerationException getInvalidNumberError(int i,
			Object val, Exception e) {
		return new GenerationException(
				StaticHelper.getXmlNodePath(this)
				+ ": Plain value of returned from sub generator["+i+"] was not a number. Value was: "+(val!=null?val.getClass().getName():"")+" := " + val+"\n"
				+"Responsible generator:"+XMLUtil.getXMLNodeLocation(getSubGenerators()[i].getXmlNode())
				+(e!=null?" Sub-Exception: "+e:"")+"\n");
	}

	/**
	 * Allows zero up to Integer.MAX_VALUE child generators, requires the formula node, and makes
	 * the staticValue node and the ignoreInvalidValues attribute optional.
	 */
	@Override
	protected void _initStage0_configParsers() throws ConfigurationException {
		// register this node parser and tell how many sub-generators we need
		setSubGeneratorsUsed(0, Integer.MAX_VALUE);
		// parse some xml node
		addNodeParser(new FormulaNodeParser(true, true, this));
		addNodeParser(new StaticValuesNodeParser(false, true, this));
		
		addAttrParser(new BooleanParser(false, true, ATTR_PARSER_ignoreNonNumbers, ATTR_PARSER_ignoreNonNumbers_desc, this){
			@Override
			public void retrieveParsedValues(boolean value) throws XmlException,
					ConfigurationException {
				ignoreNonNumber = value;
			}
		});		
	}

	/**
	 * Stores the formula node's text in formulaSource; unlockFullAccess defaults to false here, so
	 * the semicolon cut applies unless the attribute is set to true.
	 */
	private class FormulaNodeParser extends AbstractParser<Generator> {
		private boolean unlockFullAccess = false;

		public FormulaNodeParser(boolean required, boolean used,
				Generator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_formula, parent,
					"The formula to evaluate. Example: (300 * ( generator[1] + 4 ))/ generator[0] ");
			
			addSubAttrParser(new BooleanParser(false, true, "unlockFullAccess", 
					"omits complexity restriction", null){

				@Override
				public void retrieveParsedValues(boolean theParsedValue)
						throws XmlException, ConfigurationException {
					unlockFullAccess = theParsedValue;					
				}
			});
		}

		@Override
		protected void parse(Node node) throws XmlException {
			
			if (node != null && node.getTextContent() != null || !isRequired()) {

				String text = XMLUtil.getXmlNodeTreeCommentAsString(node, getName());
				
				// Without unlockFullAccess the text is cut before the first ';'. For "1;x" the
				// result is "1".
				if(!unlockFullAccess){
					int last = text.indexOf(';');
					if(last > -1){
						text = text.substring(0, last);
						
	                    // The cut is only logged as a warning, so configuration continues with the
	                    // shortened formula.
	                    log.warn("COMPLEXITY_RESTRICTION active in:"
	                            + XMLUtil.getXmlNodePath(node)
	                            + ".\n\t" 
	                            + "char ';' is prohibited. To enter constructs like: <"
	                            + NODE_PARSER_formula + ">1;"
	                            + " int tmp = gc.getID(); result= 10 % tmp + tmp</"
	                            + NODE_PARSER_formula + ">"
	                            + " disable restriction with: <"
	                            + NODE_PARSER_formula
	                            + " unlockFullAccess=\"true\"> ");
					}
				}
				
				formulaSource = text;
			} else {
				error(" must not be empty.");
			}
		}

	}
	
	/**
	 * Stores the optional staticValue text in staticValueSource; unlockFullAccess defaults to true
	 * here, so the text is cut at the first ';' only when the attribute is explicitly false.
	 */
	private class StaticValuesNodeParser extends AbstractParser<Generator> {
		private boolean unlockFullAccess = true;

		public StaticValuesNodeParser(boolean required, boolean used,
				Generator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_staticValues, parent,
					"here you can specify static values to be available to use. Example: <staticValue>new int{1,2,3,4,5}</staticValue>");
			
			addSubAttrParser(new BooleanParser(false, true, "unlockFullAccess", 
					"omits complexity restriction", null){
				@Override
				public void retrieveParsedValues(boolean theParsedValue)
						throws XmlException, ConfigurationException {
					unlockFullAccess = theParsedValue;					
				}
			});
		}

		@Override
		protected void parse(Node node) throws XmlException {
			
			if (node != null && node.getTextContent() != null || !isRequired()) {

				String text = XMLUtil.getXmlNodeTreeCommentAsString(node, getName());
				
				if(!unlockFullAccess){
					int last = text.indexOf(';');
					if(last > -1){
						text = text.substring(0, last);
						
	                    log.warn("COMPLEXITY_RESTRICTION active in:"
	                            + XMLUtil.getXmlNodePath(node)
	                            + ".\n\t" 
	                            + "char ';' is prohibited. To enter constructs like: <"
	                            + NODE_PARSER_staticValues + ">1;"
	                            + " int tmp = gc.getID(); result= 10 % tmp + tmp</"
	                            + NODE_PARSER_staticValues + ">"
	                            + " disable restriction with: <"
	                            + NODE_PARSER_staticValues
	                            + " unlockFullAccess=\"true\"> ");
					}
				}
				
				try {
					
					// The text goes through StaticHelper.stripAllDollarWrapers with fragments that
					// form a property.get("...") call; a ParseException is passed to error and
					// leaves staticValueSource unchanged.
					staticValueSource = StaticHelper.stripAllDollarWrapers(text," property.get(\"","\") ");
				}catch(ParseException e){
					error(e.getMessage());
				}
			} else {
				error(" must not be empty.");
			}
			
		}

	}

	/**
	 * Sample evaluator whose result is parent.getRandomSample drawn between the first two
	 * operands, so it needs an operand array of length two or more.
	 */
	private static class Foo extends FormulaEvaluatorTemplate{

		@Override
		public double getValue(AbstractPDGFRandom random, Generator parent,
				GenerationContext gc, double[] generator,
				PropertiesWrapper property) {
			
			double result =0;
			long min = 1;
			long max = 5;
			long sample =parent.getRandomSample(min, max, random);
			
			result = sample;
			
			result = parent.getRandomSample(generator[0],generator[1], random);

			return result;
		}
		
	}
	
}
