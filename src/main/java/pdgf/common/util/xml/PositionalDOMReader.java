/*
 * Parses XML into a DOM and records, on each element node, the line the parser had reached when
 * that element's start tag was read. Xerces passes the document locator to startDocument, which
 * keeps it. Each startElement first lets the parser build the element, then tags the current
 * element node with the locator's line. parse(InputStream) wraps the stream and returns the
 * finished Document.
 */
package pdgf.common.util.xml;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Xerces DOM parser that stores the line of each element's start tag as user data "startLine"
 * (read by {@link XMLUtil#getXMLNodeLocation(Node)}).
 */
public class PositionalDOMReader extends DOMParser {

    private XMLLocator locator;

    public PositionalDOMReader(boolean ignoreDTD) throws SAXException {
        // Deferred expansion is turned off so that nodes are built during parsing, which lets
        // markLine fetch the element node while its start tag is being handled.
        setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        if (ignoreDTD) {
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
    }

    @Override
    public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext, Augmentations augs) throws XNIException {
        super.startDocument(locator, encoding, namespaceContext, augs);
        // Stored after the super call; the same locator is read at every later start tag.
        this.locator = locator;
    }

    @Override
    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        super.startElement(element, attributes, augs);
        // This must run after super.startElement, because the element node the property returns is
        // only created there.
        markLine();
    }

    private void markLine() {
        try {
            Node node = (Node) getProperty("http://apache.org/xml/properties/dom/current-element-node");
            // Both checks guard against callbacks outside a normal document start, in which case
            // no line is stored.
            if (node != null && locator != null) {
                // The null handler means nothing is told when the node is later cloned or
                // imported.
                node.setUserData("startLine", locator.getLineNumber(), null);
            }
        } catch (SAXException e) {
            // XNIException is unchecked, which lets the SAXException escape a callback that cannot
            // declare it.
            throw new XNIException(e);
        }
    }

    public Document parse(InputStream in) throws SAXException, IOException {
        parse(new InputSource(in));
        return getDocument();
    }
}
