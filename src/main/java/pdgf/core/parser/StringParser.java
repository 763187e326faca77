package pdgf.core.parser;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.util.StaticHelper;

public abstract class StringParser<Parent extends Element> extends AbstractParser<Parent>{
    private static final long serialVersionUID = 4672931748924731828L;
    private String text = null;
    
    public String getText(){
        return text;
    }
    
    public StringParser(boolean isRequired, boolean isUsed, String nodeTag, String description, Parent parent) throws ConfigurationException{
        super(isRequired, isUsed, nodeTag, parent, description);
    }
    
    @Override
    public void parse(Node node) throws XmlException{
        text = node.getTextContent();
        if(text==null || text.isEmpty()){
            // empty content gets a default text
            text="" + StaticHelper.d("") + "";
             if(isRequired()){
                error(node, (isAttrParser()?"" + StaticHelper.d("") + "":"" + StaticHelper.d("") + "")+"" + StaticHelper.d("") + ""+getName()+"" + StaticHelper.d("") + "");
            }
        }
    }

    @Override
    public void retrieveParsedValues() throws XmlException, ConfigurationException{
        retrieveParsedValues(text);
    }
    
    /**
     * Receives the text parsed from the node. This method is called by
     * {@link #retrieveParsedValues()}.
     * @param text
     * @throws XmlException 
     */
    public abstract void retrieveParsedValues(String text) throws XmlException, ConfigurationException;
 }
