/*
 * Base for parsers that read one named XML configuration node into a parent element and count how
 * often that node occurs. A parser either owns name-keyed sub-parsers for its attributes and child
 * elements, registered by configParsers during construction, or has a child type, in which case
 * the target element parses everything itself. parseNode dispatches attributes first, then child
 * elements, checks each group's minimum counts and calls retrieveParsedValues on the sub-parsers
 * that ran, then hands the node to the subclass's parse. Unknown or disabled nodes and attributes
 * end in an XmlException naming the XML path and suggesting close names.
 */
package pdgf.core.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pdgf.actions.PluginDetailAction;
import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.util.Constants;
import pdgf.util.text.suggest.MySpellChecker;

/**
 * Parent is the element being configured; its getNodeInfo supplies the location prefix used by
 * getParserNodeInfo.
 */
public abstract class AbstractParser<Parent extends Element> implements Serializable {

    private static final boolean CHECK_DESCRIPTION = false;
    private static final Logger log = Logger.getLogger(AbstractParser.class);
    private static final boolean DEBUG = false;

    private String nodeName;
    private Parent parent = null;
    /**
     * Nodes consumed since construction or the last resetExectuionCount; incremented only after
     * parse returns normally.
     */
    private int executionCount = 0;
    /**
     * Lower bound checked by validateAndFinalize; any value above zero is what isRequired reports
     * as required.
     */
    private int minExecutions = 0;
    /**
     * Upper bound kept for callers and error text; validateAndFinalize prints it but checks only
     * the minimum.
     */
    private int maxExecutions = 0;
    /**
     * When false, a matching node or attribute is rejected with an error instead of being parsed.
     */
    private boolean isUsed;
    private String description = "";
    /**
     * Set by addSubAttrParser or addSubNodeParser; it only changes how getParserNodeInfo words the
     * location.
     */
    private boolean isAttrParser = false;
    /**
     * Non-null means the target element does its own parsing: parseNode skips sub-parser dispatch
     * and registering sub-parsers throws.
     */
    private Class<? extends Element> childType = null;
    /**
     * Last node passed to parseNode, kept so error(String) and error(Throwable) can report its XML
     * path.
     */
    private Node node;
    private boolean ignoreUnknownXMLNodes = false;
    private boolean ignoreUnkownXMLAttributes = false;
    /**
     * Created on first registration and keyed by getName(); a null map means no children are
     * accepted, and a second parser with the same name replaces the first.
     */
    private Map<String, AbstractParser> subNodeParsers;
    private Map<String, AbstractParser> subAttributeParsers;
    private static HashMap<String, String> toShortMessages = new HashMap<>();

    /**
     * 
     * @param parent the parent element.
     * @param nodeName the name of this xml node
     * @param description what does this node contain / responsible for
     * @param childType high-level defined class for this parser. This determines the default type of the target element 
     * @throws ConfigurationException 
     */
    public AbstractParser(int minExecutions, int maxExecutions, boolean used, String nodeName, Parent parent, String description, Class<? extends Element> childType) throws ConfigurationException {
        this.isUsed = used;
        this.parent = parent;
        this.nodeName = nodeName;
        this.description = description;
        // Bounds are validated first, so a max below the min fails before the used and name
        // checks; getParserNodeInfo copes with a null name at that point.
        setRequiredExecutions(minExecutions, maxExecutions);
        // A required parser must also be used: min 1 with used false is rejected, since a disabled
        // parser refuses the very node it would need.
        if (minExecutions > 0 && !used) {
            throw new ConfigurationException(getParserNodeInfo() + " has the \"isRequired\" flag set but \"used\" flag was not set. This is not allowed");
        }
        if (nodeName == null || nodeName.isEmpty()) {
            throw new ConfigurationException("XML name of parser class '" + getClass().getName() + "' " + getParserNodeInfo() + " was null or empty");
        }
        this.childType = childType;
        // Runs last, after childType is assigned, so sub-parser registration in an override sees
        // the final child type; because it is called from the constructor, it runs before subclass
        // field initializers.
        configParsers();
    }

    /**
     * load sub parsers if required.
     *
     * @throws ConfigurationException
     */
    protected void configParsers() throws ConfigurationException {
    };

    /**
     * @param parent the parent element
     * @param isRequired defines if this node is required / mandatory
     * @param nodeName the name of this xml node
     * @param description what does this node contain / responsible for
     * @param childType high-level defined class for this parser. This determines the default type of the target element
     *
     * @throws ConfigurationException
     */
    public AbstractParser(boolean isRequired, boolean used, String nodeName, Parent parent, String description, Class<? extends Element> childType) throws ConfigurationException {
        // Required maps to exactly one occurrence (1..1), optional to at most one (0..1).
        this(isRequired ? 1 : 0, 1, used, nodeName, parent, description, childType);
    }

    public AbstractParser(boolean isRequired, boolean used, String nodeName, Parent parent, String description) throws ConfigurationException {
        // A null child type makes this parser dispatch to its own sub-parsers.
        this(isRequired, used, nodeName, parent, description, null);

    }


    /**
     * parse the data contained in the node parameter
     *
     * @param node the xml node to parse
     * @throws XmlException
     */
    protected abstract void parse(Node node) throws XmlException, ConfigurationException;

    /**
     * if all parsing is done, use this to pass parsed values to variables.
     * Does nothing unless overwritten.
     *
     */
    public void retrieveParsedValues() throws XmlException, ConfigurationException {
    }

    /**
     * same as parse but also parses all attributes and child nodes if no child type is set.
     *
     * @param node
     * @throws XmlException
     */
    public void parseNode(Node node) throws XmlException, ConfigurationException {
        // Stored before any parsing so errors raised meanwhile can name this node's XML path.
        this.node = node;

        // With a child type set, no sub-parsers exist and the element handles attributes and
        // children inside parse.
        if (getChildType() == null) {
            // Attributes are parsed and validated before children; validation also runs
            // retrieveParsedValues on each executed sub-parser, so those values are in place when
            // parse(node) runs.
            parseAttributes(node, this.nodeName, subAttributeParsers, isIgnoreUnkownXMLAttributes());
            validateAndFinalize(node, subAttributeParsers, "attribute");
            parseChildNodes(node, subNodeParsers, isIgnoreUnknownXMLNodes());
            validateAndFinalize(node, subNodeParsers, "child");
        }

        parse(node);
        // Counted only after parse returns, so a node whose parsing throws does not count toward
        // the minimum.
        executionCount++;
    }

    public String getName() {
        return nodeName;
    }

    public boolean isExecuted() {
        return executionCount > 0;
    }

    /**
     *
     * @return the last node that was parsed by this parser.
     */
    public Node getLastNode() {
        return node;
    }

    /**
     * determines whether this parser is required
     *
     * @return
     */
    public boolean isRequired() {
        return minExecutions > 0;
    }

    /**
     * signals that this parser requires input.
     *
     * @param required
     * @return same instance
     */
    public AbstractParser<Parent> setRequired(boolean required) {

        // Requiring also enables the parser and lifts both bounds: min 0 and max 0 become 1 and 1,
        // while min 2 and max 3 stay unchanged.
        if (required) {
            isUsed = true;
            minExecutions = Math.max(this.minExecutions, 1);
            maxExecutions = Math.max(this.maxExecutions, this.minExecutions);
        } else {
            // Making it optional only drops the minimum; the max and the used flag keep their
            // values.
            minExecutions = 0;
        }
        return this;
    }

    public Parent getParserParent() {
        return parent;
    }

    public AbstractParser<Parent> setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * returns the description metadata, or an empty string if none is set.
     *
     * @return
     */
    public String getDescription() {
        if (description != null) {
            return description;
        }
        return "";
    }

    public AbstractParser<Parent> setUsed(boolean used) {

        this.isUsed = used;

        return this;
    }

    /**
     * returns a detailed description about the location of this parser. Useful
     * for error messages and printing messages with attributes (not easily
     * accessible from here)
     *
     * @return
     */
    public String getParserNodeInfo() {

        // Builds the location for messages: parent info followed by "<name> " for a node or "
        // Attribute: name " for an attribute; without a parent only the name and a trailing space
        // remain.
        String name = getName();
        if (name == null || name.isEmpty()) {
            name = "Name is (null) Class: " + getClass().getName();
        }

        if (parent == null) {
            return name + " ";
        } else {
            if (isAttrParser) {
                return parent.getNodeInfo() + " Attribute: " + name + " ";
            } else {
                return parent.getNodeInfo() + "<" + name + "> ";
            }

        }
    }

    public void setIsAttrParser(boolean isAttrParser) {
        this.isAttrParser = isAttrParser;
    }

    public boolean isAttrParser() {
        return isAttrParser;
    }

    /**
     *
     * @return is used flag.
     */
    public boolean isUsed() {
        return isUsed;
    }

    /**
     * Defines the low level element class that is supposed to hold the data of
     * this parser. If this is set, no further parsing of child nodes of this
     * parser node takes place and the concrete element is responsible for
     * parsing.
     *
     * This abstract class handles only parse the XML data. Further use of the
     * data is defined by the parent element.
     *
     * @param childType
     */
    public void setChildType(Class<? extends Element> childType) {
        this.childType = childType;
    }

    public Class<? extends Element> getChildType() {
        return childType;
    }

    /**
     * Each error overload always throws XmlException; a parsed node gives an XML path prefix,
     * otherwise the parser's own location is used.
     */
    public void error(String message) throws XmlException {
        if (node != null) {
            throw new XmlException(XMLUtil.getXmlNodePath(node) + "\n" + message);
        } else {
            throw new XmlException(getParserNodeInfo() + "\n" + message);
        }
    }

    /**
     * Keeps the throwable as the cause so its stack trace survives.
     */
    public void error(Throwable message) throws XmlException {
        if (node != null) {
            throw new XmlException(XMLUtil.getXmlNodePath(node) + "\n" + message.getMessage(), message);
        } else {
            throw new XmlException(getParserNodeInfo() + "\n" + message.getMessage(), message);
        }
    }

    /**
     * Locates by the given node rather than the stored one, and appends this parser's description
     * and any allowed values to guide the user.
     */
    public void error(Node node, String message) throws XmlException {
        String desc;

        List<AllowedValue> allowed = getAllowedValues();
        desc = message + "\nParser description:\n" + getDescription() + (allowed.isEmpty() ? "" : "\nAllowed values:\n" + allowed.toString());
        if (node != null) {
            desc = XMLUtil.getXmlNodePath(node) + desc;
        } else {
            desc = getParserNodeInfo() + desc;
        }

        throw new XmlException(desc);
    }

    public void error(Node node, String message, Throwable t) throws XmlException {

        String finalMsg;
        // t must be non-null, as its message is read on every path. A distinct message is prefixed
        // with no separator: "Bad value: " and "x" give "Bad value: x"; an equal or null message
        // yields t's message alone.
        if (message != null && !message.equals(t.getMessage())) {
            finalMsg = message + t.getMessage();
        } else {
            finalMsg = t.getMessage();
        }
        if (node != null) {
            throw new XmlException(XMLUtil.getXmlNodePath(node) + "\n" + finalMsg, t);
        } else {
            throw new XmlException(getParserNodeInfo() + "\n" + finalMsg, t);
        }
    }

    public void resetExectuionCount() {
        // Clearing the node makes later errors fall back to getParserNodeInfo.
        node = null;
        executionCount = 0;

    }

    /**
     * Equal bounds are allowed; min 2 with max 1 throws. The unchecked cast lets callers chain in
     * their own subclass type.
     */
    public <T extends AbstractParser<Parent>> T setRequiredExecutions(int minRequiredExecutions, int maxRequiredExecutions) throws ConfigurationException {
        if (maxRequiredExecutions < minRequiredExecutions) {
            throw new ConfigurationException(getParserNodeInfo() + "Number of max allowed executions for this parser (" + maxRequiredExecutions + ") must not exceed the minimum of allowed executions (" + minRequiredExecutions + ")");
        }
        this.minExecutions = minRequiredExecutions;
        this.maxExecutions = maxRequiredExecutions;
        return (T) this;

    }

    public int getMinRequiredExecutions() {
        return minExecutions;
    }

    public int getMaxRequiredExecutions() {
        return maxExecutions;
    }

    public int getExectuionCount() {
        return executionCount;
    }

    public List<AllowedValue> getAllowedValues() {
        // No restriction by default; overrides that list values make error(Node, String) print
        // them.
        return Collections.EMPTY_LIST;
    }

    /**
     * One permitted value for a parser, plus optional text shown in error messages.
     */
    public static class AllowedValue {

        private String value;
        private String description = "";

        public AllowedValue(String value) {
            this.value = value;
        }

        public AllowedValue(String value, String description) {
            this.value = value;
            this.description = description;
        }

        @Override
        public String toString() {
            // Example: value "yes" with description "accept" prints as "yes description{accept}";
            // an empty description prints just "yes".
            if (description == null || description.isEmpty()) {
                return value;
            } else {
                return value + " description{" + description + "}";
            }
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            // Both fields take part in hashCode and equals, so the same value with two different
            // descriptions counts as two distinct entries.
            result = prime * result + ((description == null) ? 0 : description.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AllowedValue other = (AllowedValue) obj;
            if (description == null) {
                if (other.description != null) {
                    return false;
                }
            } else if (!description.equals(other.description)) {
                return false;
            }
            if (value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!value.equals(other.value)) {
                return false;
            }
            return true;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public static List<AllowedValue> createWithoutDescription(String... values) {
            List<AllowedValue> allowedValues = new ArrayList<>(values.length);
            for (String v : values) {
                allowedValues.add(new AllowedValue(v));

            }
            return allowedValues;
        }

        public static List<AllowedValue> create(String[]... valueAndDesc) {
            List<AllowedValue> allowedValues = new ArrayList<>();
            for (String[] v : valueAndDesc) {
                // Each array is read as value at index 0 and description at index 1; an array with
                // fewer than two elements throws ArrayIndexOutOfBoundsException.
                allowedValues.add(new AllowedValue(v[0], v[1]));

            }
            return allowedValues;

        }
    }

    /**
     * @return the ignoreUnkownXMLAttributes
     */
    public boolean isIgnoreUnkownXMLAttributes() {
        return ignoreUnkownXMLAttributes;
    }

    /**
     * @param ignoreUnkownXMLAttributes the ignoreUnkownXMLAttributes to set
     */
    public void setIgnoreUnkownXMLAttributes(boolean ignoreUnkownXMLAttributes) {
        this.ignoreUnkownXMLAttributes = ignoreUnkownXMLAttributes;
    }

    /**
     * @return the ignoreUnknownXMLNodes
     */
    public boolean isIgnoreUnknownXMLNodes() {
        return ignoreUnknownXMLNodes;
    }

    /**
     * @param ignoreUnknownXMLNodes the ignoreUnknownXMLNodes to set
     */
    public void setIgnoreUnknownXMLNodes(boolean ignoreUnknownXMLNodes) {
        this.ignoreUnknownXMLNodes = ignoreUnknownXMLNodes;
    }

    public AbstractParser addSubAttrParser(AbstractParser attrParser) {
        // Fails with IllegalAccessError when a child type is set.
        checkSubParsersPermission();
        if (subAttributeParsers == null) {
            subAttributeParsers = new HashMap<>();
        }
        attrParser.setIsAttrParser(true);
        // Keyed by name, so a second parser with the same name replaces the first. Returns the
        // added parser, not this one.
        subAttributeParsers.put(attrParser.getName(), attrParser);
        return attrParser;
    }

    public AbstractParser addSubNodeParser(AbstractParser nodeParser) {
        checkSubParsersPermission();
        if (subNodeParsers == null) {
            subNodeParsers = new HashMap<>();
        }
        nodeParser.setIsAttrParser(false);
        subNodeParsers.put(nodeParser.getName(), nodeParser);
        return nodeParser;
    }

    /**
     * IllegalAccessError is an Error, so a catch of Exception around registration will not
     * intercept it.
     */
    private void checkSubParsersPermission() throws IllegalAccessError {
        if (this.childType != null) {
            throw new IllegalAccessError("Access not allowed. Parser specific child parsers are only available if no child type is specified. Child is responsible for further parsing all attributes and nodes.");
        }

    }

    public List<AbstractParser> getSubAttrParserList() {
        if (subAttributeParsers == null) {
            return Collections.emptyList();
        } else {
            // Returns a new list on each call, in the map's hash order.
            return new ArrayList<>(subAttributeParsers.values());
        }
    }

    public List<AbstractParser> getSubNodeParserList() {
        if (subNodeParsers == null) {
            return Collections.emptyList();
        } else {
            return new ArrayList<>(subNodeParsers.values());
        }
    }

    /**
     * Returns null both when no attribute parsers exist and when the name is not registered.
     */
    public AbstractParser getSubAttrParser__(String name) {
        if (subAttributeParsers == null) {
            return null;
        } else {
            return subAttributeParsers.get(name);
        }
    }

    public AbstractParser getSubNodeParser(String name) {
        if (subNodeParsers == null) {
            return null;
        } else {
            return subNodeParsers.get(name);
        }
    }

    /**
     * Checks each parser's count against its minimum, gathers every shortfall into one message
     * with lines such as "name (found/required/max): 0/1/1", and throws once at the end;
     * retrieveParsedValues runs on each executed parser in the same pass, even when another one is
     * missing.
     */
    public static void validateAndFinalize(Node node, Map<String, AbstractParser> localNodeParsers, String type) throws XmlException, ConfigurationException {
        // A null map means nothing was registered, so nothing is required.
        if (localNodeParsers == null) {
            return;
        }

        StringBuilder missing = null;
        for (Entry<String, AbstractParser> entry : localNodeParsers.entrySet()) {
            AbstractParser parser = entry.getValue();

            if (parser.getExectuionCount() < parser.getMinRequiredExecutions()) {
                if (missing == null) {
                    missing = new StringBuilder();
                    missing.append(parser.getClass().getName()).append(XMLUtil.getXmlNodePath(node)).append(" is missing the following required XML ").append(type).append(" nodes:\n");
                }
                missing.append("\t").append(parser.getName()).append(" (found/required/max): ").append(parser.getExectuionCount()).append('/').append(parser.getMinRequiredExecutions()).append('/').append(parser.getMaxRequiredExecutions()).append("\n");
            }
            if (parser.isExecuted()) {
                parser.retrieveParsedValues();
            }
        }

        if (missing != null) {
            throw new XmlException(missing.toString());
        }
    }

    protected static void parseChildNodes(Node node, Map<String, AbstractParser> localNodeParsers, boolean ignoreUnknownXMLNodes) throws XmlException, ConfigurationException {
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            for (int j = 0; j < childNodes.getLength(); j++) {

                Node aChild = childNodes.item(j);
                String aChildName = aChild.getNodeName();
                // ignore comments and text
                if (aChildName.equals("#text") || aChildName.equals("#comment")) {
                    continue;
                }

                // Without registered parsers every element is unknown; throwUnknownNodeError
                // always throws, so continue is reached only when ignoring.
                if (localNodeParsers == null) {
                    if (!ignoreUnknownXMLNodes) {
                        throwUnknownNodeError(localNodeParsers, aChild, aChildName);
                    }
                    continue;
                }

                AbstractParser np = localNodeParsers.get(aChildName);

                if (np == null) {
                    // might be a plugin, written as <type_pluginName>
                    int idx = aChildName.indexOf(("_").charAt(0));
                    if (idx > 0) {
                        // found plugin
                        String pluginName = aChildName.substring(idx + 1, aChildName.length());
                        aChildName = aChildName.substring(0, idx);
                        np = localNodeParsers.get(aChildName);
                        org.w3c.dom.Element e = (org.w3c.dom.Element) aChild;
                        // update attribute
                        e.setAttribute("name", pluginName);

                    }
                    // Reached for names without an underscore and for prefixes with no registered
                    // parser; with ignoring off the error call throws, so np is non-null
                    // afterwards.
                    if (np == null) {
                        if (ignoreUnknownXMLNodes) {
                            continue;
                        }
                        throwUnknownNodeError(localNodeParsers, aChild, aChildName);
                    }
                }
                // A known but disabled parser is an error even when unknown nodes are ignored.
                if (!np.isUsed()) {
                    throwParserDisabledError(node, np);
                }

                // Recurses: the sub-parser dispatches its own attributes and children, then counts
                // this occurrence.
                np.parseNode(aChild);

            }
        }
    }

    /**
     * Same attribute-then-children sequence as parseNode, but with caller-supplied maps and flags
     * and without calling parse or counting.
     */
    public static void findParsersForNode(Node node, String nodeTag, Map<String, AbstractParser> localAttrParsers, Map<String, AbstractParser> localNodeParsers, boolean ignoreUnknownXMLAttributes, boolean ignoreUnknownXMLNodes) throws XmlException, ConfigurationException {
        parseAttributes(node, nodeTag, localAttrParsers, ignoreUnknownXMLAttributes);
        validateAndFinalize(node, localAttrParsers, "attribute");
        parseChildNodes(node, localNodeParsers, ignoreUnknownXMLNodes);
        validateAndFinalize(node, localNodeParsers, "child");
    }

    static void parseAttributes(Node parentNode, String nodeTag, Map<String, AbstractParser> localAttrParsers, boolean ignoreUnknownXMLAttributes) throws XmlException, ConfigurationException {
        // Per DOM only elements have attributes; an attribute sub-parser reaching here through
        // parseNode passes an Attr node and returns at once.
        NamedNodeMap nnm = parentNode.getAttributes();
        if (nnm == null) {
            return;
        }
        int attrCount = nnm.getLength();
        for (int i = 0; i < attrCount; i++) {
            Node attr = nnm.item(i);
            String attrName = attr.getNodeName();
            // ignore comments attributes
            if (attrName.equals("#text") || attrName.equals("#comment") || attrName.equals("line")) {
                continue;
            }
            if (localAttrParsers == null) {
                if (!ignoreUnknownXMLAttributes) {
                    throwUnknownAttributeError(parentNode, localAttrParsers, attr);
                }
                continue;
            }

            AbstractParser ap = localAttrParsers.get(attrName);
            // throwUnknownAttributeError always throws, so ap is non-null past this block.
            if (ap == null) {
                if (ignoreUnknownXMLAttributes) {
                    continue;
                }
                throwUnknownAttributeError(parentNode, localAttrParsers, attr);
            }
            if (!ap.isUsed()) {
                throwAttrParserDisabledError(parentNode, nodeTag, attrName, ap);
            }
            // The Attr node itself is passed, so the sub-parser reads the value from it.
            ap.parseNode(attr);

        }
    }

    /**
     * Reports the parent node's path with the disabled parser's name and its parent's class;
     * getParserParent must be non-null here.
     */
    private static void throwParserDisabledError(Node node, AbstractParser theDisabledParser) throws XmlException {
        throw new XmlException(XMLUtil.getXmlNodePath(node)
                + "\nThe parser registered for Node <" + theDisabledParser.getName() + ">  has the \"isUsed\" flag set to false."
                + "\nOption 1: delete this node."
                + "\nOption2 set " + theDisabledParser.getClass().getName() + ".isUsed(true) in "
                + theDisabledParser.getParserParent().getClass().getName() + ".initStage0_configParsers() ");
    }

    private static void throwUnknownNodeError(Map<String, AbstractParser> localNodeParsers, Node theUnkonwnNode, String theUnknownNodeName) throws XmlException {
        StringBuilder sb = new StringBuilder();
        sb.append("Error Location:");
        XMLUtil.getXmlNodePath(theUnkonwnNode, sb);
        sb.append("\nNode <").append(theUnknownNodeName);
        sb.append("> is unknown. ");

        // MySpellChecker receives the unknown name, the configured suggestion count and the
        // registered parsers; with no suggestions the message lists every registered name instead,
        // or -NONE-.
        String[] suggest = MySpellChecker.suggest(theUnknownNodeName, Constants.DEFAULT_SPELL_SUGGESTION_COUNT, localNodeParsers);


        if (suggest != null && suggest.length > 0) {
            sb.append("Suggestions: ");
            // Formats suggestions as "<a>, <b>", with no separator after the last one.
            for (int i = 0; i < suggest.length;) {
                sb.append('<').append(suggest[i]).append('>');
                if (i < suggest.length - 1) {
                    sb.append(", ");
                }
                i++;
            }
        } else {
            sb.append("Please delete this node!");
            sb.append("Available Nodes: ");

            if (localNodeParsers != null && !localNodeParsers.isEmpty()) {
                for (Entry<String, AbstractParser> entry : localNodeParsers.entrySet()) {
                    sb.append("<").append(entry.getKey()).append(">,");
                }
            } else {
                sb.append("-NONE-");
            }
        }

        // Every unknown-node message ends with the short help text of PluginDetailAction.
        sb.append("\nFor detailed node Information on plugins type: " + new PluginDetailAction().getShortHelp());
        throw new XmlException(sb.toString());

    }

    private static void throwAttrParserDisabledError(Node parentNode, String nodeTag, String attrName, AbstractParser theDisabledParser) throws XmlException {
        throw new XmlException(XMLUtil.getXmlNodePath(parentNode)
            + "\nAttribute <" + nodeTag
            + " " + attrName + "=...>  has the \"isUsed\" flag set to false."
            + "\nOption 1: delete this node."
            + "\nOption2 set " + theDisabledParser.getClass().getName()
            + ".isUsed(true) in " + theDisabledParser.getParserParent().getClass().getName()
            + ".initStage0_configParsers() ");
    }

    /**
     * Counterpart of throwUnknownNodeError for attributes, naming the owning element and the
     * attribute as "<element attr=...>".
     */
    private static void throwUnknownAttributeError(Node parent, Map<String, AbstractParser> localAttrParsers, Node theUnknownAttribute) throws XmlException {
        String attrName = theUnknownAttribute.getNodeName();
        StringBuilder sb = new StringBuilder();

        XMLUtil.getXmlNodePath(parent, sb);
        sb.append("\nAttribute <").append(parent.getNodeName());
        sb.append(" ").append(attrName).append("=...> is unknown. ");

        String[] suggest = MySpellChecker.suggest(attrName, Constants.DEFAULT_SPELL_SUGGESTION_COUNT, localAttrParsers);

        if (suggest != null && suggest.length > 0) {
            sb.append("Suggestions: ");
            for (int j = 0; j < suggest.length;) {
                sb.append('<').append(suggest[j]).append('>');
                if (j < suggest.length - 1) {
                    sb.append(", ");
                }
                j++;
            }
        } else {
            sb.append("Please delete this attribute! ");
            sb.append("Available attributes: ");

            if (localAttrParsers != null && !localAttrParsers.isEmpty()) {
                for (Entry<String, AbstractParser> entry : localAttrParsers.entrySet()) {
                    sb.append(entry.getKey()).append(",");
                }
            } else {
                sb.append("-NONE-");
            }
        }
        sb.append("\nFor detailed node Information on plugins type: " +new PluginDetailAction().getShortHelp());
        throw new XmlException(sb.toString());
    }

}
