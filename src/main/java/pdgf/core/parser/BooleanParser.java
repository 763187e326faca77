package pdgf.core.parser;

import java.text.ParseException;
import java.util.List;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.util.StaticHelper;

/**
 * <p>
 * Abstract base class for boolean parsers; used to configure parser that 
 * expect boolean values.
 * </p>
 * <p>
 * {@link AbstractParser} for further explanation on parsers and the parser 
 * hierarchy.
 * </p>
 *
 */
public abstract class BooleanParser<Parent extends Element> extends AbstractParser<Parent>{
    protected boolean parsedBooleanValue=false;

    /**
     * Creates a {@link BooleanParser} parsing configuration values for the tag dom
     * represented by the parse of the parent parser. 
     * 
     * @param isRequired
     * @param isUsed
     * @param nodeTag
     * @param desc
     * @param parent
     * @throws ConfigurationException 
     */
    public BooleanParser(boolean isRequired, boolean isUsed, String nodeTag, String desc, Parent parent) throws ConfigurationException{
        super(isRequired, isUsed, nodeTag, parent, desc);
    }

    protected void parse(Node node) throws XmlException{
        String nodeText = null;
        if(node==null || (nodeText = node.getTextContent()) == null || nodeText.isEmpty()){
            if(isRequired()){
                error(node, "" + StaticHelper.d("") + "");
            }
        }
        else if(nodeText.equalsIgnoreCase("" + StaticHelper.d("") + "") || (nodeText.length()==1 && nodeText.charAt(0)=='0')){
            parsedBooleanValue=false;
        }
        else if(nodeText.equalsIgnoreCase("" + StaticHelper.d("") + "") || (nodeText.length()==1 && nodeText.charAt(0)=='1')){
            parsedBooleanValue=true;
        }
        else{
            // anything else is evaluated as a property term; 1 means true
            try {
                parsedBooleanValue=(StaticHelper.parsePropertiesTerm(nodeText, getParserParent(), getParserParent().getProject().getXMLProperties())==1.0);
            } catch (ParseException e) {
                error("" + StaticHelper.d("") + "" + nodeText + "" + StaticHelper.d("") + "" + e.getMessage());
            }
        }
    }
    
    public boolean getParsedValue(){
        return parsedBooleanValue;
    }

    @Override
    public void retrieveParsedValues() throws XmlException, ConfigurationException {
        retrieveParsedValues(getParsedValue());
    }

    /**
     * Receives the value parsed from the node. This method is called by
     * {@link #retrieveParsedValues()}.
     * @param value the parsed value
     * @throws XmlException 
     */
    public abstract void retrieveParsedValues(boolean value) throws XmlException, ConfigurationException;
    
    @Override
    public List<AllowedValue> getAllowedValues(){
        return AllowedValue.createWithoutDescription(Boolean.toString(true), Boolean.toString(false), "" + StaticHelper.d("") + "", "" + StaticHelper.d("") + "");
    }
}
