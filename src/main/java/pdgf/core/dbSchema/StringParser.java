/*
 * Base for parsers whose value is the text content of a node or attribute. parse stores the text,
 * and the no-argument retrieveParsedValues hands it to the subclass's
 * retrieveParsedValues(String); Parser.validateAndFinalize makes that call after parsing.
 */
package pdgf.core.dbSchema;

import org.w3c.dom.Node;

import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.XmlException;
import pdgf.core.parser.Parser;

public abstract class StringParser extends Parser
{
    private String text = null;
    
    public String getText()
    {
        return text;
    }

    public abstract void retrieveParsedValues(String text) throws XmlException, ConfigurationException;
    
    
            public StringParser(boolean required, boolean used, 
                            String nodeName, String description, Element parent) throws ConfigurationException
    {
        super(required, used, nodeName, parent, description);
    }    
    
    @Override
    public void parse(Node node) throws XmlException 
    {
        // getTextContent yields an attribute's value, or an element's concatenated text.
        text = node.getTextContent();
        
        // Null and empty text are both stored as "", so a subclass never receives null after a
        // parse. A required parser then fails through error(Node, String), whose message appends
        // the parser description.
        if(text == null || text.isEmpty())
        {
            text = "";
            if(isRequired())
            {
                error(node,(isAttrParser()?"Attribute":"Node")+" "+getName()+" is required but text content was empty");
            }            
        }
    }
    
    @Override
    public void retrieveParsedValues() throws XmlException, ConfigurationException
    {
        retrieveParsedValues(text);
    }    
}
