package pdgf.core.parser;

import java.text.ParseException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.util.StaticHelper;

/**
 * <p>
 * Abstract class used to configure parsing double values.
 * </p>
 * 
 */
public abstract class DoubleParser<Parent extends Element> extends AbstractParser<Parent>{
    private double value=Double.NaN;
    private double parserMin;
    private double parserMax;

    public double getParserMin() {
        return parserMin;
    }

    public void setParserMin(long parserMin) {
        this.parserMin = parserMin;
    }

    public double getParserMax() {
        return parserMax;
    }

    public void setParserMax(long parserMax) {
        this.parserMax = parserMax;
    }

    public DoubleParser(double min, double max, boolean isRequired, boolean isUsed, String nodeTag, String desc, Parent parent) throws ConfigurationException{
        super(isRequired, isUsed, nodeTag, parent, desc);
        parserMax=max;
        parserMin=min;
    }

    @Override
    protected void parse(Node node) throws XmlException {
        String text = node.getTextContent();
        boolean valid = false;
        double d = Double.NaN;
        if(text!=null && !text.isEmpty()){
            try {
                d = StaticHelper.parsePropertiesTerm(node.getTextContent(), getParserParent(), getParserParent().getProject().getXMLProperties());
                valid = true;
            } catch (DOMException e) {
                error(node, e.getMessage(), e);
            } catch (ParseException e) {
                error(node, e.getMessage(), e);
            }
            if(!valid || !StaticHelper.validateRange(parserMin, parserMax, d)){
                StringBuilder errMsg = new StringBuilder();
                errMsg.append(XMLUtil.getXmlNodePath(node)).append("" + StaticHelper.d("") + "").append(parserMin).append("" + StaticHelper.d("") + "").append(parserMax).append("" + StaticHelper.d("") + "").append(d).append("" + StaticHelper.d("") + "").append(text);
                throw new XmlException(errMsg.toString());
            }
        }
        else if(isRequired()){
            StringBuilder errMsg = new StringBuilder();
                    errMsg.append("" + StaticHelper.d("") + "").append(node.getNodeName()).append("" + StaticHelper.d("") + "").append(node.getNodeName()).append('>');
                    error(node, errMsg.toString());
        }
        setParsedValue(d);
    }

    private void setParsedValue(double value){
        this.value=value;
    }

    public double getParsedValue() {
        return value;
    }
    
    @Override
    public void retrieveParsedValues() throws XmlException, ConfigurationException{
        retrieveParsedValues(getParsedValue());
    }
    
    /**
     * Receives the value parsed from the node. This method is called by
     * {@link #retrieveParsedValues()}.
     * 
     * @param value
     * @throws XmlException 
     */
    public abstract void retrieveParsedValues(double value) throws XmlException, ConfigurationException;
}
