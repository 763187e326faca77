/*
 * Wraps another SAX reader and adds one extra attribute to each element start it forwards, holding
 * the source line the parser reports for that element. The parser's locator is kept from
 * setDocumentLocator and read again at each element start.
 */
package pdgf.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2Impl;
import org.xml.sax.helpers.XMLFilterImpl;

public class LocationFilterSAXReader
        extends XMLFilterImpl
{
    public static final String LOCATION_NAMESPACE = "line";

    private Locator locator = null;

    public LocationFilterSAXReader(XMLReader aXMLReader)
    {
        super(aXMLReader);
    }

    @Override
    public void setDocumentLocator(Locator aLocator)
    {
        super.setDocumentLocator(aLocator);
        locator = aLocator;
    }

    @Override
    public void startElement(String aURI, String aLocalName, String aQName,
            Attributes aAttributes)
            throws SAXException
    {
        // Uses the locator saved in setDocumentLocator, so the parser must supply one before the
        // first element. Its current line number becomes the attribute's string value.
        String lLocationenValue = "" + locator.getLineNumber();
        Attributes2Impl lRevisedAttributes = new Attributes2Impl(aAttributes);

        lRevisedAttributes.addAttribute("http://myNamespace",
                "location",
                LOCATION_NAMESPACE,
                "CDATA",
                lLocationenValue);

        super.startElement(aURI, aLocalName, aQName, lRevisedAttributes);
    }
}
