/*
 * Produces field values by running Java code written in the configuration. An optional static
 * expression is evaluated once at initialization and its result is handed to that code. Parsing
 * stores the code text from the getValue node and the static expression source from the
 * staticValue node. The static expression first has its dollar wrappers rewritten using
 * property.get(" and ") as the replacement pieces. initialize must run after parsing. It wraps the
 * project's XML properties, evaluates the static expression with them, and then builds the
 * next-value template from the code and initializes it with the static value and this generator.
 * nextValue hands every call to that template.
 */
package pdgf.generator;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.generator.template.NextValueTemplate;
import pdgf.generator.template.PropertiesWrapper;
import pdgf.generator.template.StaticValueEvaluatorTemplate;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.StaticHelper;

public class TemplateGenerator extends Generator {
    private static final Logger log = Logger.getLogger(TemplateGenerator.class);

    // ***** NODE PARSER *****
    private static final String NODE_PARSER_TemplateParser = "getValue";
    public static final String NODE_PARSER_staticValues = "staticValue";

    // ***** PARSED VALUES *****
    private String sourceFor_staticValue;
    private String code;
    private NextValueTemplate dinamicTemplate;
    private PropertiesWrapper property;
    private Object theStaticValue;


    public TemplateGenerator() throws ConfigurationException {
        super("Template based generator. Specify your javacode beteween <getValue><!-- " + " HERE --></getValue>\n"+
                "You are responsible for implementing the method body of:\n"+NextValueTemplate.getMethodSignature() + "\n...\n"+
                NextValueTemplate.getMethodTail());
    }

    /**
     * The steps must stay in this order: the static value has to exist before the dynamic template
     * is initialized with it.
     */
    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
    	//create and send all the VM-scoped property values with us
    	property = new PropertiesWrapper(getProject().getXMLProperties());
    	
    	//create instance, it will parse the expression as well
    	StaticValueEvaluatorTemplate staticValueEvaluator = StaticValueEvaluatorTemplate.instance(getNodeInfo(),sourceFor_staticValue);
    	//now evaluate it...
    	try {
			// The evaluator receives this generator and the properties wrapper. Any exception it
			// throws is turned into a configuration error carrying the exception text.
			this.theStaticValue = staticValueEvaluator.getStaticValue(this,property);
		} catch (Exception e) {
			error("Error executing <staticValue> "+e);
		}
    	
    	//now create and parse the nextValue generator
    	dinamicTemplate = NextValueTemplate.instance(getNodeInfo(),code);
        
        //now finish initialization
        dinamicTemplate.initialize(theStaticValue,this);

    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fvdto) throws Exception {
    	
    	// The compiled template receives the random source, field value and context; this method
    	// sets nothing on the field itself.
    	dinamicTemplate.getValue(rng,fvdto,gc);
    	
    	
    }

    /**
     * convenience method.
     * @return the evaluated static value
     */
    public Object getStaticValue() {
        // Holds whatever the static expression produced during initialize, and stays null before
        // that or if the expression yields null.
        return theStaticValue;
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        // Permits any number of sub-generators, from none up to Integer.MAX_VALUE, and no
        // distribution is needed.
        setSubGeneratorsUsed(0,Integer.MAX_VALUE);
        setDistributionRequired(false);

        addNodeParser(new TemplateParser(true, true, this));
        addNodeParser(new StaticValuesNodeParser(false, true, this));
    }

    /**Parser for the getValue template
     *
     */
    private class TemplateParser extends AbstractParser<Element> {

        public TemplateParser(boolean isRequired, boolean isUsed, Element output) throws ConfigurationException {
            super(isRequired, isUsed, NODE_PARSER_TemplateParser, output, "Template for output formating.");
        }
        @Override
        protected void parse(Node node) throws XmlException {

        	 // The code is read through the node's comment content, matching the <getValue><!--
        	 // ... --></getValue> form given in the constructor's description.
        	 code = XMLUtil.getXmlNodeTreeCommentAsString(node, getName());
        }
    }

    private class StaticValuesNodeParser extends AbstractParser<Generator> {

        /**
         * Starts as true, so the semicolon restriction below applies only when the attribute is
         * given explicitly as false.
         */
        private boolean unlockFullAccess = true;

        public StaticValuesNodeParser(boolean required, boolean used, Generator parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_staticValues, parent,
                  "here you can specify static values to be available to use. Example: " +
                        "<staticValue>new int{1,2,3,4,5}</staticValue>");

            addSubAttrParser(new BooleanParser(false, true, "unlockFullAccess", "omits complexity restriction", null){
                @Override
                public void retrieveParsedValues(boolean theParsedValue) throws XmlException, ConfigurationException {
                    unlockFullAccess = theParsedValue;
                }
            });
        }

        @Override
        protected void parse(Node node) throws XmlException {
            // Because && binds tighter than ||, an optional parser such as the one registered in
            // initStage0_configParsers always takes this branch. The else branch is reached only
            // for a required node that is missing or has no text.
            if (node != null && node.getTextContent() != null || !isRequired()) {
                //get static value (multi line supported)
                String text = XMLUtil.getXmlNodeTreeCommentAsString(node, getName());

                //simple test for unprivileged hackers
                if(unlockFullAccess == false){
                    //chop at ';'
                    int last = text.indexOf(';');
                    // Everything from the first ';' onward is dropped. For example, "1; int tmp =
                    // gc.getID(); result= 10 % tmp + tmp" becomes just "1", and a warning with the
                    // node path explains how to lift the restriction.
                    if(last > -1){
                        text = text.substring(0,last);
                        log.warn("COMPLEXITY_RESTRICTION active in:"+XMLUtil.getXmlNodePath(node)+".\n"+
                                "\tchar ';' is prohibited. To enter constructs like: <"+NODE_PARSER_staticValues+">" +
                                "1; int tmp = gc.getID(); result= 10 % tmp + tmp</"+NODE_PARSER_staticValues+">"+
                                " disable restriction with: <"+NODE_PARSER_staticValues+" unlockFullAccess=\"true\"> ");
                    }
                }

                try {
                    // A malformed dollar wrapper raises ParseException, which is reported as a
                    // configuration error with the parser's message.
                    sourceFor_staticValue = StaticHelper.stripAllDollarWrapers(text, " property.get(\"", "\") ");
                } catch (ParseException e) {
                    error(e.getMessage());
                }

            } else {
                error(" must not be empty.");
            }
        }
    }
    
    
    
    /**
     * Minimal static-value evaluator whose getStaticValue ignores both arguments and yields null.
     */
    private static class StaticTester extends StaticValueEvaluatorTemplate{

		@Override
		public Object getStaticValue(Generator parent, PropertiesWrapper property) throws Exception {
			return null;
		}
    }
    
    /**
     * Minimal next-value template whose getValue does nothing. Its nested inner class below has
     * the same empty body.
     */
    private static class Tester extends NextValueTemplate{

		@Override
		public void getValue(AbstractPDGFRandom RNG, FieldValueDTO fvdto, GenerationContext gc) throws Exception {
			
		} 
		
	    private class TemplateTester extends NextValueTemplate{

			@Override
			public void getValue(AbstractPDGFRandom RNG, FieldValueDTO fvdto, GenerationContext gc) throws Exception {
				
			} 
	    }
    }
}
