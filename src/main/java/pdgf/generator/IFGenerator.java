/*
 * Picks a field value by evaluating a compiled boolean condition and then running either the then
 * generator or the else generator into the same field value. Node parsers collect the if formula,
 * an optional staticValue expression and the two required branch generators. initialize
 * substitutes project properties into the formula, builds both evaluators, computes the static
 * value once, and passes it with the properties to the condition evaluator. For each value,
 * nextValue gathers one operand per child generator, picking a list element by index when a child
 * returns an ArrayList. The condition's boolean result then chooses which branch fills the field.
 */
package pdgf.generator;

import java.text.ParseException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.NamedGeneratorNodeParser;
import pdgf.generator.template.IFFormulaEvaluatorTemplate;
import pdgf.generator.template.PropertiesWrapper;
import pdgf.generator.template.StaticValueEvaluatorTemplate;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.StaticHelper;

public class IFGenerator extends Generator {

	private static final Logger log = Logger.getLogger(IFGenerator.class);
	private static final String NODE_PARSER_IF = "if";
	private static final String NODE_PARSER_THEN = "then";
	private static final String NODE_PARSER_ELSE = "else";
	public static final String NODE_PARSER_staticValues = "staticValue";
	
	private String formulaSource;
	private IFFormulaEvaluatorTemplate formulaEvaluator;
	/**
	 * holds some key,value pairs from the project XML file
	 */
	private PropertiesWrapper properties;
	/**
	 * whether child generators are present
	 */
	private boolean subGeneratorsPresent;

	/**
	 * Will be invoked if the condition evaluates to FALSE
	 */
	private Generator elseGenerator = null;

	/**
	 * Will be invoked if the condition evaluates to TRUE
	 */
	private Generator thenGenerator = null;
	/**
	 * last value caches of this, the then and the else generator
	 */
	private LastValueCache localGenCache;
	private LastValueCache thenGeneratorGenCache;
	private LastValueCache elseGeneratorGenCache;
	
	/** holds child generators */
	private Generator[] generators;
	private String staticValueSource;
	private StaticValueEvaluatorTemplate staticValueEvaluator;

	/**
	 * Operand buffer reused for every row, with one slot per child generator.
	 */
	private Object[] operands;

	public IFGenerator() throws ConfigurationException {
		super("Generates a value based on the output of another generator.");
	}

	@Override
	public synchronized void initialize(int workers)
			throws ConfigurationException, XmlException {

		generators = getSubGenerators();

		// A non-null child array counts as present even when it is empty; the operand loop then
		// simply runs zero times.
		subGeneratorsPresent = (generators != null);

		properties = new PropertiesWrapper(getProject().getXMLProperties());

		
		// Both branch generators are dereferenced here, so the required then and else parsers must
		// already have stored them.
		elseGeneratorGenCache = elseGenerator.getLastValueCache();
		thenGeneratorGenCache = thenGenerator.getLastValueCache();
		localGenCache = this.getLastValueCache();
		
		// The array is shared across rows, so nextValue is not reentrant per instance.
		operands = new Object[subGeneratorsPresent ? generators.length : 0];
		
		staticValueEvaluator = StaticValueEvaluatorTemplate.instance(getNodeInfo(), staticValueSource);
		
		// Stays null if evaluation throws and error returns; that null is then what configure
		// receives.
		Object theStaticValue = null;
		try {
			theStaticValue = staticValueEvaluator.getStaticValue(this, properties);
		} catch (Exception e) {
			error("Error executing <staticValue> " + e);
		}
		
		String formulaSourceEvaluated;
		try {
			// Property terms are replaced before the condition is built; a ParseException becomes
			// an XmlException carrying a debug rendering of the raw formula.
			formulaSourceEvaluated = StaticHelper.replacePropertiesTermsWithValues(formulaSource,getProject());
		}catch(ParseException e1){
			throw new XmlException(IFFormulaEvaluatorTemplate.getDebugTemplate(formulaSource, e1),e1);
		}
		formulaEvaluator = IFFormulaEvaluatorTemplate.instance(getNodeInfo(), formulaSourceEvaluated);
		// The static value and properties are handed over once here instead of on every
		// evaluation.
		formulaEvaluator.configure(this, properties, theStaticValue);
	}

	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext gc,
			FieldValueDTO currentFieldValue) throws Exception {

		// Captured before any child runs, because each child overwrites currentFieldValue; this
		// entry plain value serves as the list index below.
		Object currentIndex = currentFieldValue.getPlainValue();
		Object[] operands = this.operands;
		if (subGeneratorsPresent) {
			Generator[] generators = this.generators;
			int len = generators.length;
			// for each generator run it and get its result
			for (int i = 0; i < len; i++) {
				
				runSubGenerator(generators[i], rng, gc, currentFieldValue);
				
				// The value, not the plain value, becomes the operand; an ArrayList is replaced by
				// its element at currentIndex, e.g. index 2 with list [a, b, c] gives c.
				Object tmp = currentFieldValue.getValue();
				
				if(tmp instanceof java.util.ArrayList){
					@SuppressWarnings("rawtypes")
					ArrayList valueList = (java.util.ArrayList)tmp;
					int x;
					
					if(currentIndex instanceof Integer){
						x= (Integer) currentIndex;
						tmp = valueList.get(x);
					} else{
						// A non-Integer index is passed to error; if error returns, the whole list
						// stays as the operand.
						error("When dealing with a list, the plain value must contain the current list index to process, but value was: "+(currentIndex != null ? currentIndex.getClass() : null)+" = "+currentIndex);
					}
				}
				
				operands[i] = tmp;
			}
		}

		// Only one branch generator runs per value, and its output in currentFieldValue is this
		// generator's result.
		if (formulaEvaluator.getValue(rng, gc, operands)) {
			runSubGenerator(thenGenerator, rng, gc, currentFieldValue);
		} else {
			runSubGenerator(elseGenerator, rng, gc, currentFieldValue);
		}
	}

	@Override
	protected void initStage0_configParsers() throws ConfigurationException {
		// register this node parser and tell how many sub-generators we need
		setSubGeneratorsUsed(0, Integer.MAX_VALUE);
		// parse some xml node
		addNodeParser(new IFFormulaNodeParser(true, true, this));
		addNodeParser(new StaticValuesNodeParser(false, true, this));
		
		// then and else are both required; each callback stores its parsed generator in the
		// matching branch field.
		addNodeParser(new NamedGeneratorNodeParser(true, true,
				NODE_PARSER_THEN,
				"Contains generator node to execute if <then> formula evaluates to TRUE",
				this) {
			@Override
			public void retrieveParsedValue(Generator parsedGen) {
				thenGenerator = parsedGen;
			}
		});
		addNodeParser(new NamedGeneratorNodeParser(true, true,
				NODE_PARSER_ELSE,
				"Contains generator node to execute if <else> formula evaluates to FALSE",
				this) {
			@Override
			public void retrieveParsedValue(Generator parsedGen) {
				elseGenerator = parsedGen;
			}
		});
	}

	/**
	 * Stores the if node's text in formulaSource; unlockFullAccess defaults to true, so the cut at
	 * the first ';' happens only when the attribute is false, and the warning reports the cut
	 * position and the kept text.
	 */
	private class IFFormulaNodeParser extends AbstractParser<Generator> {
		
		private boolean unlockFullAccess = true;

		public IFFormulaNodeParser(boolean required, boolean used,
				Generator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_IF, parent,
					"The formula to evaluate. Example: (300 * ( generator[1] + 4 ))/ generator[0] ");
			
			addSubAttrParser(new BooleanParser(false, true, "unlockFullAccess", 
					"override complexity restrictions", parent){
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
	                            + XMLUtil.getXmlNodePath(node) + ".\n\t"
	                            + "char ';' at pos "+last+" is prohibited in: "
	                            + text
	                            + "\n. To enter constructs like: <" + NODE_PARSER_IF
	                            + ">" + "true; int tmp = gc.getID();"
	                            + " result= (10 % tmp + tmp) < 5 </" + NODE_PARSER_IF
	                            + ">"
	                            + " disable restriction with: <" + NODE_PARSER_IF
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
 * Stores the optional staticValue text in staticValueSource, cutting at the first ';' only when
 * unlockFullAccess is false.
 */
private class StaticValuesNodeParser extends AbstractParser<Generator> {
		
		private boolean unlockFullAccess = true;

		public StaticValuesNodeParser(boolean required, boolean used,
				Generator parent) throws ConfigurationException {
			super(required, used, NODE_PARSER_staticValues, parent,
					"here you can specify static values to be available to use. Example: <staticValue>new int{1,2,3,4,5}</staticValue>");

			addSubAttrParser(new BooleanParser(false, true, "unlockFullAccess",
					"omits complexity restriction", null) {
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
				
				if (!unlockFullAccess) {
					int last = text.indexOf(';');
					if (last > -1) {
						text = text.substring(0, last);

						log.warn("COMPLEXITY_RESTRICTION active in:"
								+ XMLUtil.getXmlNodePath(node)
								+ ".\n\t"
								+ "char ';' is prohibited. To enter constructs like: <"
								+ NODE_PARSER_staticValues
								+ ">1;"
								+ " int tmp = gc.getID(); result= 10 % tmp + tmp</"
								+ NODE_PARSER_staticValues 
								+ ">"
								+ " disable restriction with: <"
								+ NODE_PARSER_staticValues + " unlockFullAccess=\"true\"> ");
					}
				}

				try {

					// Fragments forming a property.get("...") call are passed to
					// StaticHelper.stripAllDollarWrapers; a ParseException is passed to error and
					// leaves staticValueSource unchanged.
					staticValueSource = StaticHelper.stripAllDollarWrapers(text,
							" property.get(\"", "\") ");
				} catch (ParseException e) {
					error(e.getMessage());
				}
			} else {
				error(" must not be empty.");
			}
		}
	}
}
