/*
 * Gives DOM helpers for reading and reporting on configuration XML. Attribute lookups raise
 * XmlException with a message built by getXmlNodePath, which lists the node and its ancestors as
 * tags, each preceded by its source line number when getXMLNodeLocation finds one. Other methods
 * print a tree to a PrintStream, turn a node into text through one shared Transformer and cut out
 * the text of a comment inside it, or parse raw bytes with PositionalDOMReader. getXMLNodeClone
 * re-parses raw bytes and adds the time it takes to parseTime.
 */
package pdgf.common.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.AttrNSImpl;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtil {

public static String getXmlNodeNameAttr(Node node) throws XmlException {
	return getXmlNodeAttributeValue(node, "name");
}

public static String getXmlNodeAttributeValue(Node node, String attribute) throws XmlException {

	Node attr = node.getAttributes().getNamedItem(attribute);
	// A missing attribute becomes an XmlException whose message starts with the node's path, so
	// the user can find the element in the source file.
	if(attr == null) {
		throw new XmlException(
				getXmlNodePath(node) + " this node is missing the required \"" + attribute + "\" attribute.");
	}

	return attr.getNodeValue();
}

/**
 * Returns a DOM node representing an attribute. This attribute will be searched for under the given node.
 * @param node The node in which the attribute is expected.
 * @param attribute The name of the attribute you want in the node. The name is case sensitive.
 * @return The DOM node of the attribute.
 * @throws XmlException  If the attribute could not be found under the given node.
 */
public static Node getXmlNodeAttribute(Node node, String attribute) throws XmlException {
	// Unlike getXmlNodeAttributeValue, this returns the attribute node itself, so the caller can
	// use its path or its user data.
	Node attributeNode = node.getAttributes().getNamedItem(attribute);
	if(attributeNode == null) {
		throw new XmlException(
				getXmlNodePath(node) + " this node is missing the required \"" + attribute + "\" attribute.");
	}
	return attributeNode;
}

public static String getXmlNodePath(Node currentNode) {
	return getXmlNodePath(currentNode, false, true);
}
public static String getXmlNodePath(Node currentNode, boolean inOneLine) {
	return getXmlNodePath(currentNode, inOneLine, true);
}

public static String getXmlNodePath(Node currentNode, boolean inOneLine, boolean printLineNo) {
	StringBuilder sb = new StringBuilder();
	getXmlNodePath(currentNode, inOneLine, printLineNo, sb);
	return sb.toString();
}

/**
 * Returns the depth reached by the recursion, not the path length in characters.
 */
public static int getXmlNodePath(Node currentNode, StringBuilder buf) {
	return getXmlNodePath(currentNode, false, true, buf, 0);
}

public static void getXmlNodePath(Node currentNode, boolean inOneLine, boolean printLineNo, StringBuilder sb) {
	getXmlNodePath(currentNode, inOneLine, printLineNo, sb, 0);
}

/**
 * Appends the path from the root down to the given node to the buffer.
 * @return the depth of the root, used to indent the tags
 */
private static int getXmlNodePath(Node currentNode, boolean inOneLine, boolean printLineNo,
			StringBuilder buf, int pos) {
	// Ends the recursion above the topmost ancestor. Each level passes pos+1, so the value
	// returned here is the same for the whole chain. For an element under the root element under
	// the document, that value is 3. The root element, at pos 1, is indented 3-1=2 spaces, and the
	// element, at pos 0, is indented 3.
	if(currentNode == null) return pos;
	Node parent = null;

	// Attributes have no parent node in DOM, so the owner element stands in as the parent. For
	// attribute classes other than AttrNSImpl, parent stays null and the path starts at the
	// attribute.
	if(currentNode.getNodeType() == Node.ATTRIBUTE_NODE) {
		if(currentNode instanceof AttrNSImpl) {
				parent = ((AttrNSImpl)currentNode).getOwnerElement();
		}
	} else {
		parent = currentNode.getParentNode();
	}
	//print the parents first and get the depth to indent the tag
	int deepth = getXmlNodePath(parent, inOneLine, printLineNo, buf, pos+1);

	int lineNo = getXMLNodeLocation(currentNode);

	// In multi-line mode each entry starts with a newline, so the result also starts with one.
	if(!inOneLine) buf.append('\n');

	if(printLineNo && lineNo > -1) {
		buf.append(lineNo);
		buf.append(":");
	}
	// An attribute entry follows its owner element's tag and names only the attribute, with no tag
	// or indentation.
	if((currentNode.getNodeType() == Node.ATTRIBUTE_NODE)) {
		buf.append(" at attribute: '").append(currentNode.getNodeName()).append("'. ");
	} else if(!currentNode.getNodeName().equals("#document")) {
		//document has to be ignored. In DOM structure its the root node.
		if(!inOneLine) {
			for (int i = 0; i < deepth-pos; i++) buf.append(' ');
		}
		buf.append('<');
		buf.append(currentNode.getNodeName());
		// All attributes are printed so the tag can be matched against the source text.
		if(currentNode.hasAttributes()) {

			Node attr;
			NamedNodeMap attrs = currentNode.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				attr = attrs.item(i);
				buf.append(' ');
				buf.append(attr.getNodeName());
				buf.append("=\"");
				buf.append(attr.getNodeValue());
				buf.append("\"");
			}
		}
		buf.append('>');
	}
	return deepth;
}

//dump methods
public static void getXmlNodeTreeAsStream(Node node, PrintStream out) {
	// Prints the subtree recursively in document order. Element children are printed inside the
	// switch, before the closing tag is added below it.
	int type = node.getNodeType();

    switch (type) {
        case Node.ELEMENT_NODE: {
            out.print("<");
            out.print(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                out.print(" " + attr.getNodeName() +
                                "=\"" + attr.getNodeValue() + "\"");
            }
            out.print(">");

            NodeList children = node.getChildNodes();
            if (children != null) {
                int len = children.getLength();
                for (int i = 0; i < len; i++) {
                    getXmlNodeTreeAsStream(children.item(i), out);
                }
            }

            break;
        }
        case Node.ENTITY_REFERENCE_NODE: {
	        out.print("&");
	        out.print(node.getNodeName());
	        out.print(";");
            break;
        }
        case Node.CDATA_SECTION_NODE: {
            out.print("<![CDATA[");
            out.print(node.getNodeValue());
            out.print("]]>");

            break;
        }
        case Node.TEXT_NODE: {
            out.print(node.getNodeValue());
            break;
        }
        case Node.PROCESSING_INSTRUCTION_NODE: {
            out.print("<?");
            out.print(node.getNodeName());
            String data = node.getNodeValue();
            {
                out.print(" ");
                out.print(data);
            }
            out.print("?>");
            break;
        }
        case Node.COMMENT_NODE: {
        	out.print("<!--");
	        out.print(" ");
	        out.print(node.getNodeValue());
        	out.print("-->");
        	break;
        }
        case Node.DOCUMENT_NODE: {
        	// Only the document element is printed, so comments or processing instructions outside
        	// it do not appear.
        	getXmlNodeTreeAsStream(((Document) node).getDocumentElement(),out);
        	break;
        }
        default: {
        	// Unhandled node types are reported on System.out, not on the given stream.
        	System.out.println("NODE UNKNOWN: " + node);
        }
    }

    // The closing tag is printed after the switch, once all children have been printed.
    if (type == Node.ELEMENT_NODE) {
        out.print("</");
        out.print(node.getNodeName());
        out.print('>');
    }

}

public static Node getXMLNodeFromByteArray( byte[] data ) throws SAXException, IOException
{
	PositionalDOMReader 	domParser;
	Document 				doc;
	ByteArrayInputStream 	byteStream = null;

	// XML_FILE_PARSING_IGNORE_DTD is true, so a DOCTYPE does not drive validation here.
	domParser = new PositionalDOMReader(XML_FILE_PARSING_IGNORE_DTD);

	doc = null;
	try {
		byteStream = new ByteArrayInputStream(data);

		// A SAXException propagates to the caller. An IOException is only printed, and null is
		// returned.
		doc = domParser.parse(byteStream);

	} catch (IOException e) {
		e.printStackTrace();
	}

	return doc;
}

/**
 * A holder class, so the factory and transformer are built on first use. On a configuration error
 * TRANSFORMER is left null. The single instance is shared by every call, and JAXP transformers are
 * not meant for concurrent use.
 */
private static class TransFacInstance {
	static TransformerFactory transfac;
	static Transformer TRANSFORMER;
	static {
		try {
			transfac = TransformerFactory.newInstance(
				"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
				null);
			TRANSFORMER = transfac.newTransformer();
			// With no XML declaration, the output starts with the node's own tag, which the
			// parent-tag check below relies on.
			TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "no");
		} catch (TransformerConfigurationException e) {
			TRANSFORMER = null;
			e.printStackTrace();
		}
	}
}

public static String getXmlNodeTreeCommentAsString(Node node) {
	StringWriter sw = new StringWriter();
	StreamResult result = new StreamResult(sw);
	DOMSource source = new DOMSource(node);
	try {
		// Errors are only printed, and whatever was written so far, possibly nothing, is returned.
		TransFacInstance.TRANSFORMER.transform(source, result);
	} catch (TransformerConfigurationException e) {
		e.printStackTrace();
	} catch (TransformerException e) {
		e.printStackTrace();
	}
	return sw.toString();
}

public static String getXmlNodeTreeCommentAsString(Node node, String parrentTagName) {
	String text = getXmlNodeTreeCommentAsString(node);


	int start = 0;
	// Example: for "<p a="1"><!-- hi --></p>" and "p", start becomes 9, just after the first '>',
	// and the text is cut to "<!-- hi -->" before the closing tag.
	if(text.startsWith('<'+parrentTagName)) {
		//remove parrent start tag
		start = text.indexOf('>') + 1;
	}
	String endTag = "</" + parrentTagName + ">";

	int end = text.lastIndexOf(endTag, text.length());
	// When the closing tag is missing, lastIndexOf gives -1, which is at most start, so the text
	// runs to its end.
	if(end <= start) {
		//can not find end tag
		end = text.length();
	}
	text = text.substring(start, end);
	// Keeps only the text between the first "<!--" and the last "-->", which is " hi " in the
	// example above.
	int idx = text.indexOf("<!--");
	if(idx > -1) {
		//start inside comment
		start = idx + 4; //get text after comment start
		end = text.lastIndexOf("-->", text.length());
		text = text.substring(start, end);
	}
	// The pattern matches only CRLF pairs and turns each into the two characters backslash and n.
	// Lone LF characters stay as they are.
	text = text.replaceAll("[\\r]\\n", "\\\\n");//replace line breaks
	return text;
}

public static int getXMLNodeLocation(Node node) {
			// A value stored as an Integer is used directly, and any other value is parsed from
			// its toString form. Absent or unparsable values give -1, which getXmlNodePath treats
			// as "no line number".
			Object userObj = node.getUserData("startLine");
			if(userObj != null) {
				if(userObj instanceof Integer) {
					return (Integer) userObj;
				} else {
					int value = -1;
					try {
						value = Integer.parseInt(userObj.toString());
					} catch(NumberFormatException e) {}

					return value;
				}
			}
			return -1;
	}
//end dump methods

public static long transFacTime = 0;
public static long dbImportime = 0;
/**
 * Milliseconds of parsing added up by getXMLNodeClone. It is a plain static, shared by all
 * callers.
 */
public static long parseTime = 0;


/**
 * DOM reports these as the node names of text and comment nodes.
 */
public static final String XML_TEXT_NODE= "#text";
public static final String XML_COMMENT_NODE= "#comment";
public static final String XML_DEFAULT = "default";
public static final boolean XML_FILE_PARSING_IGNORE_DTD = true;

public static Node getXMLNodeClone(Node sourceNode, byte[] rawConfigFile) throws TransformerException, ParserConfigurationException
{
	long 	time;
	Node	clone;

	time = System.currentTimeMillis();
	clone = null;
	// The result is a newly parsed tree built from the raw bytes. If parsing fails, the error is
	// printed and null is returned.
	try {
		clone = getXMLNodeFromByteArray(rawConfigFile);
	} catch (SAXException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}

	parseTime += System.currentTimeMillis() - time;

	return clone;
}


}
