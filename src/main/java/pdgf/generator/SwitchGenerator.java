/*
 * Picks the generator that fills a field by looking up the string form of a value that is already
 * in the field when generation starts. Configuration parsing fills a map from each case node's
 * "value" attribute to the generator built from that node's first child whose name starts with
 * "gen", and may also build one default generator. For each value, sub-generator 0 runs first, its
 * result is turned into a string and looked up in the map. The matching case generator, or the
 * default when nothing matches, then runs on the same field value object.
 */
package pdgf.generator;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.ElementFactory;

public class SwitchGenerator extends Generator {

    // ***** NODE PARSER *****
    private final String NODE_PARSER_case = "case";
    private final String NODE_PARSER_default = "default";

    // ***** PARSED VALUES *****
    /**
     * case value to generator lookup
     */
    private HashMap<String, Generator> cases = new HashMap<String, Generator>();

    /**
     * this generator gets executed if nothing has been found to handle the switch at runtime.
     */
    private Generator defaultGenerator = null;

    // ***** INTERNAL *****
    private LastValueCache localGenCache;
    private LastValueCache defaultGeneratorGenCache;

    public SwitchGenerator() throws ConfigurationException {
        super("Generates a value based on the output of another generator.");
    }

    @Override
    public synchronized void initialize(int workers) throws ConfigurationException, XmlException {

        // Walks the configured cases without acting on them; the lookup map is only read in
        // nextValue.
        for (String key : cases.keySet()) {
            Generator caseGen =  cases.get(key);
        }

        if (defaultGenerator != null) {
            defaultGeneratorGenCache = defaultGenerator.getLastValueCache();
        }

        //get our own cache
        localGenCache = getLastValueCache();

    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue)
                                            throws Exception {

        //run the sub generator, if present, to get the value to switch on
        runSubGeneratorIfPresent(0, rng, generationContext, currentFieldValue);
        // The switch key is whatever the field value holds after the sub-generator call, so the
        // case generator run below overwrites the value it was chosen by.
        Object generatedValue = currentFieldValue.getValue();
        String result = null;
        // A null value skips the lookup entirely and goes to the default, and the error message
        // then shows 'null' as the unhandled case.
        if (generatedValue != null) {
            // Matching is by exact toString text: an Integer or Long 3 gives "3" and selects a
            // case with value="3", but a Double 3.0 gives "3.0" and does not.
            result = generatedValue.toString();
            Generator g = cases.get(result);
            if (g != null) {
                runSubGenerator(g, rng, generationContext, currentFieldValue);
                // Returning here keeps the default generator from also running and overwriting the
                // case's result.
                return;
            }
        }

        // Only reached when the value was null or had no case. Without a default node this is
        // reported as a configuration error naming the key.
        if (defaultGenerator == null)
            error("Unhandled switch case: '" + result + "' and no <" + NODE_PARSER_default +
                        "> fall back generator specified.");
        runSubGenerator(defaultGenerator, rng, generationContext, currentFieldValue);
    }


@Override
protected void initStage0_configParsers() throws ConfigurationException {
        // Allows zero or one sub-generator; that is the one whose output selects the case.
        setSubGeneratorsUsed(0,1);
        // At least one case node is required, while the default node is optional.
        addNodeParser(new CaseNodeParser(true, true, this));
        addNodeParser(new DefaultCaseNodeParser(false, true, this));
    }

    /**
     * Handles a Case clause for the switch Generator.
     * */
    private class CaseNodeParser extends AbstractParser {

        /**
         * @param required  cadinality
         * @param used      always used
         * @param parent    the outer Element
         * @throws ConfigurationException
         */
        public CaseNodeParser(boolean required, boolean used, SwitchGenerator parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_case, parent,
                  "A case to check", Generator.class);
        }

        @Override
        protected void parse(Node node) throws XmlException, ConfigurationException {
            // Child nodes are scanned in document order, and only the first one whose name starts
            // with "gen" is used; any later ones are ignored because of the return below.
            NodeList childNodes = node.getChildNodes();
            Node child = null;
            String childName = "";

            for (int i = 0; i < childNodes.getLength(); i++) {
                     child = childNodes.item(i);
                     childName = child.getNodeName();

                if (childName.startsWith("gen")) {

                     // The case generator is built with this switch as its parent element.
                     Generator caseGenerator = ElementFactory.instance().getElementInstance(child, Generator.class, getParserParent());

                    // The key is the case node's "value" attribute. If two cases share a value,
                    // the one parsed later replaces the earlier one in the map.
                    cases.put(XMLUtil.getXmlNodeAttributeValue(node, "value"), caseGenerator);


                    return;
                }
            }
            // A case node that has no generator child is rejected, so every map entry holds a
            // generator built here.
            error("No <gen_ > node found");
        }
    }

    /**
     * Handles the default clause for the switch Generator.
     * */
    private class DefaultCaseNodeParser extends AbstractParser {

        /**
         * @param required  cadinality
         * @param used      always used
         * @param parent    the outer Element
         * @throws ConfigurationException
         */
        public DefaultCaseNodeParser(boolean required, boolean used, SwitchGenerator parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_default, parent,
                  "The Generator to use to generate the default value, if none of the cases match", Generator.class);
        }

        @Override
        protected void parse(Node node) throws XmlException, ConfigurationException {
            // Uses the same first-"gen"-child rule as the case parser, but a default node with no
            // such child reports no error and leaves defaultGenerator as it was.
            NodeList childNodes = node.getChildNodes();
            Node child = null;
            String childName = "";

            for (int i = 0; i < childNodes.getLength(); i++) {
                     child = childNodes.item(i);
                     childName = child.getNodeName();

                if (childName.startsWith("gen")) {

                     defaultGenerator = ElementFactory.instance().getElementInstance(child, Generator.class, getParserParent());
                    return;
                }
            }
        }
    }

}
