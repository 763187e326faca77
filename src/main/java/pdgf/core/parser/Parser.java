/*
 * Parses one XML element or attribute of a configuration file and dispatches its attributes and
 * child nodes to sub parsers registered by XML name. parseNode fixes the order: attributes are
 * matched and validated, then child nodes likewise, then the subclass's parse runs and the
 * execution count rises. validateAndFinalize compares each sub parser's count with its minimum and
 * calls retrieveParsedValues on those that ran. It then throws a single XmlException naming every
 * missing required sub parser. Unknown names fail with spelling suggestions unless the ignore
 * flags are set, and a child type bypasses the sub-parser maps entirely.
 */
package pdgf.core.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.XmlException;
import pdgf.util.StaticHelper;
import pdgf.util.textSuggest.MySpellChecker;

/*
 * Abstract class to parse in configuration files.
 * It checks if parsing is correct by correctly implementing the methods
 * retrieveParsedValues() and parse(Node node)
 */
public abstract class Parser<Parent extends Element> implements Serializable
{
    private final static boolean CHECK_DESCRIPTION = false;
    private static final Logger log = Logger.getLogger(Parser.class);
    // configuration parameters
    private String nodeName;
    private Parent parent = null;
    /**
     * Incremented once for each parseNode call that completes without throwing. Only
     * resetExectuionCount clears it, so counts from earlier parses of the same parser persist.
     */
    private int executionCount = 0;
    /**
     * Set through setRequiredExecutions or setRequired. isExecuted checks only the minimum; the
     * maximum appears in validation messages.
     */
    private int minExecutions = 0;
    private int maxExecutions = 0;
    private boolean isRequired;
    private boolean isUsed;
    private static final boolean DEBUG = false;    
    private String description = "";
    /**
     * Set when the parser is registered as a sub parser; it decides whether getParserNodeInfo
     * formats it as an attribute or as a node.
     */
    private boolean isAttrParser = false;
    /*
     * when a child type is set, no sub parsers are used here;
     * the child is responsible for parsing its attributes and nodes
     */
    private Class<? extends Element> childType = null;
    /**
     * Last node given to parseNode. error(String) uses it as the message prefix, and
     * resetExectuionCount clears it.
     */
    private Node node;
    private boolean ignoreUnknownXMLNodes = false;
    private boolean ignoreUnkownXMLAttributes = false;
    /**
     * Keyed by each sub parser's getName and created on the first add. A null map means nothing
     * was registered, which parseAttributes and parseChildNodes treat as every name being unknown.
     */
    private Map<String, Parser> subNodeParsers;
    private Map<String, Parser> subAttributeParsers;
    private static HashMap<String, String> toShortMessages = new HashMap<String, String>();

    /**
     * isRequired is derived from minExecutions > 0, and a required parser must also be used.
     * setRequiredExecutions runs before the name check. Both error paths call getParserNodeInfo,
     * which tolerates a null name; at that point isAttrParser is still false.
     */
    public Parser(int minExecutions, int maxExecutions, boolean isUsed, String nodeName, Parent parent,
                  String description, Class<? extends Element> childType) throws ConfigurationException
    {
        this.isUsed = isUsed;
        this.parent = parent;
        this.nodeName = nodeName;
        this.description = description;
        setRequiredExecutions(minExecutions, maxExecutions);
        this.isRequired = minExecutions > 0;
        if (isRequired && !isUsed)
        {
            throw new ConfigurationException(getParserNodeInfo() + " has the \"isRequired\" flag set but \"used\" flag was not set. This is not allowed");
        }

        if (nodeName == null || nodeName.isEmpty())
        {
            throw new ConfigurationException("XML name of parser class '" + getClass().getName() + "' " + getParserNodeInfo() + " was null or empty");
        }
        this.childType = childType;
    }

    /**
     * Constructor of the parser
     *
     * @param required tells me if this parameter is required
     * @param used tells me if this parameter will be used or parsed if
     * encountered
     * @param nodeName name of the node, which is described by this instance
     * @param parent Can be used to throw a better error message.
     * @param description Short single line description. Markdown allowed
     */
    public Parser(boolean required, boolean used, String nodeName, Parent parent, 
                    String description, Class<? extends Element> childType) throws ConfigurationException
    {
        // Maps the flag to bounds: required gives min 1 and max 1, optional gives min 0 and max 1.
        this(required ? 1 : 0, 1, used, nodeName, parent, description, childType);
 
    }
            
    public Parser(boolean required, boolean used, String nodeName, Parent parent, 
                    String description) throws ConfigurationException
    {
        // No child type is set, so sub parsers may be registered on this instance.
        this(required, used, nodeName, parent, description,null);
 
    }

    /*
     * Basic parsing ... all POJO things are set from the configuration file.
     */
    protected abstract void parse(Node node) throws XmlException, ConfigurationException;

    /*
     * Called after parsing to process the parsed values.
     */
    public void retrieveParsedValues() throws XmlException, ConfigurationException
    {
    }

    /**
     * Unless a child type is set, attributes are parsed and validated before child nodes, so
     * attribute sub parsers have already retrieved their values when children are parsed. The
     * subclass parse runs last. The count rises only if nothing threw, so a failed node is not
     * counted as an execution.
     */
    public void parseNode(Node node) throws XmlException, ConfigurationException
    {
        this.node = node;
        // With a child type, the child element handles its own attributes and nodes. The maps are
        // skipped even if they were filled before setChildType was called.
        if(getChildType()==null)
        {
            parseAttributes(node, nodeName,subAttributeParsers, isIgnoreUnkownXMLAttributes());
            validateAndFinalize(node, subAttributeParsers, "attribute");
            parseChildNodes(node, subNodeParsers, isIgnoreUnknownXMLNodes());
            validateAndFinalize(node, subNodeParsers, "child");
        }
        
        parse(node);
        ++executionCount;
    }

    /*
     * do not forget to set the nodeName in the constructor, or
     * overwrite this function.
     */
    public String getName()
    {
        return nodeName;
    }

    /*
     * @return true if this parser was executed at least the minimum number of times
     */
    public boolean isExecuted()
    {
        // Zero executions gives false even when minExecutions is 0. For example, min 2 with count
        // 1 is false, and min 0 with count 1 is true.
        return executionCount > 0 ? executionCount >= minExecutions : false;
    }

    public Node getLastNode()
    {
        return node;
    }

    public boolean isRequired()
    {
        return isRequired;
    }

    /**
     * Requiring forces the used flag and raises both bounds to at least 1: min 0/max 0 becomes
     * 1/1, while min 2/max 3 is kept. Clearing the flag resets the bounds to 0/1 regardless of
     * earlier values. Unlike the constructor, this raises no ConfigurationException.
     */
    @SuppressWarnings("unchecked")
    public Parser<Parent> setRequired(boolean isRequired)
    {
        this.isRequired = isRequired;
        if (isRequired)
        {
            isUsed = true;
            minExecutions = Math.max(minExecutions, 1);
            maxExecutions = Math.max(maxExecutions, minExecutions);
        }
        else
        {
            minExecutions = 0;
            maxExecutions = 1;
        }
        return this;
    }

    public Parent getParent()
    {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public Parser<Parent> setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    @SuppressWarnings("unchecked")
    public Parser<Parent> setUsed(boolean isUsed)
    {
        this.isUsed = isUsed;
        return this;
    }

    public String getParserNodeInfo()
    {
        // Falls back to the class name when the name is missing; the constructor may call this
        // before the name has been checked.
        String name = getName();
        if (name == null || name.isEmpty())
        {
            name = "Name is (null) Class: " + getClass().getName();
        }
        // Without a parent only the name is returned. Otherwise the parent's node info is
        // prefixed: with parent info "X", a node parser named size gives "X<size> ", and an
        // attribute parser gives "X Attribute: size ".
        if (parent == null)
        {
            return name + " ";
        }
        else if (isAttrParser)
        {
            return parent.getNodeInfo() + " Attribute: " + name + " ";
        }
        else
        {
            return parent.getNodeInfo() + "<" + name + "> ";
        }
    }

    public void setIsAttrParser(boolean isAttrParser)
    {
        this.isAttrParser = isAttrParser;
    }

    public boolean isAttrParser()
    {
        return isAttrParser;
    }

    public boolean isUsed()
    {
        return isUsed;
    }

    public void setChildType(Class<? extends Element> childType)
    {
        this.childType = childType;
    }

    public Class<? extends Element> getChildType()
    {
        return childType;
    }

    /**
     * Always throws. It prefers the path of the last parsed node and falls back to the parser's
     * location. Unlike error(Node, String), it appends no description or allowed values.
     */
    public void error(String message) throws XmlException
    {
        if(node!=null)
        {
            throw new XmlException(StaticHelper.getXmlNodePath(node) + message);
        }
        else
        {
            throw new XmlException(getParserNodeInfo() + message);
        }
    }

    public void error(Node node, String message) throws XmlException
    {
        // getAllowedValues returns null here, so the allowed-values section appears only for
        // subclasses that override it.
        String allowedValues[] = getAllowedValues();
        String message2 = message + "\nParser description:\n" + getDescription()
                        + (allowedValues!=null?"\nAllowed values:\n"+Arrays.toString(allowedValues):"");
        if(node!=null)
        {
            throw new XmlException(StaticHelper.getXmlNodePath(node) + message2);
        }
        else
        {
            throw new XmlException(getParserNodeInfo() + message2);
        }
    }

    public void error(Node node, String message, Throwable e) throws XmlException
    {
        // Avoids repeating the cause text. If the message is null or equal to the cause's message,
        // the cause's message is used alone. Otherwise the two are joined without a separator, so
        // "Bad value: " and "x" give "Bad value: x".
        String msg = (message == null || message.equals(e.getMessage())) ? e.getMessage() : message + e.getMessage();
        if(node!=null)
        {
            throw new XmlException(StaticHelper.getXmlNodePath(node) + "\n" + msg, e);
        }
        else
        {
            throw new XmlException(getParserNodeInfo() + "\n" + msg, e);
        }
    }

    /**
     * Prepares the parser for reuse on another element. The counts of its own sub parsers are left
     * untouched.
     */
    public void resetExectuionCount()
    {
        this.node = null;
        this.executionCount = 0;
    }

    /**
     * Rejects a max below the min: (2,1) throws, while equal bounds such as (1,1) are accepted.
     * isRequired is not updated here.
     */
    public void setRequiredExecutions(int minExecutions, int maxExecutions) throws ConfigurationException
    {
        if (maxExecutions < minExecutions)
        {
            throw new ConfigurationException(getParserNodeInfo() + "Number of max allowed executions for this parser (" + maxExecutions 
                                             + ") must not exceed the minimum of allowed executions ("+minExecutions+")");
        }
        this.minExecutions = minExecutions;
        this.maxExecutions = maxExecutions;
    }

    public int getMinRequiredExecutions()
    {
        return minExecutions;
    }

    public int getMaxRequiredExecutions()
    {
        return maxExecutions;
    }

    public int getExectuionCount()
    {
        return executionCount;
    }
    
    /**
     * Hook for subclasses; a non-null array is listed in the messages of error(Node, String).
     */
    public String[] getAllowedValues()
    {
        return null;
    }

    public boolean isIgnoreUnkownXMLAttributes()
    {
        return ignoreUnkownXMLAttributes;
    }

    public void setIgnoreUnkownXMLAttributes(boolean ignoreUnkownXMLAttributes)
    {
        this.ignoreUnkownXMLAttributes = ignoreUnkownXMLAttributes;
    }

    public boolean isIgnoreUnknownXMLNodes()
    {
        return ignoreUnknownXMLNodes;
    }

    public void setIgnoreUnknownXMLNodes(boolean ignoreUnknownXMLNodes)
    {
        this.ignoreUnknownXMLNodes = ignoreUnknownXMLNodes;
    }

    /**
     * Marks the parser as an attribute parser and files it under getName, so a second parser with
     * the same name replaces the first. Throws IllegalAccessError when a child type is set.
     * Returns its argument for chaining.
     */
    public Parser addSubAttrParser(Parser parser)
    {
        checkSubParsersPermission();
        if(subAttributeParsers == null)
        {
            subAttributeParsers = new HashMap<String, Parser>();
        }
        parser.setIsAttrParser(true);
        subAttributeParsers.put(parser.getName(), parser);
        return parser;
    }

    /**
     * Same as addSubAttrParser, but for child elements; it clears the attribute flag so location
     * messages show the name as a node.
     */
    public Parser  addSubNodeParser(Parser parser)
    {
        checkSubParsersPermission();
        if(subNodeParsers == null)
        {
            subNodeParsers = new HashMap<String, Parser>();
        }
        parser.setIsAttrParser(false);
        subNodeParsers.put(parser.getName(), parser);
        return parser;
    }

    private void checkSubParsersPermission() throws IllegalAccessError
    {
        if(childType != null)
        {
            throw new IllegalAccessError("Access not allowed. "
                            + "Parser specific child parsers are only available if no "
                            + "child type is specified. Child is responsible for further "
                            + "parsing all attributes and nodes.");
        }
    }
    
    /**
     * Returns a new list of the registered values in HashMap order, or null when none were added.
     */
    public List<Parser> getSubAttrParserList()
    {
        if(subAttributeParsers == null)
        {
            return null;
        }
        return new ArrayList<Parser>(subAttributeParsers.values());
    }

    public List<Parser> getSubNodeParserList()
    {
        if(subNodeParsers == null)
        {
            return null;
        }
        return new ArrayList<Parser>(subNodeParsers.values());
    }

    public Parser getSubAttrParser(String name)
    {
        if(subAttributeParsers == null)
        {
            return null;
        }        
        return subAttributeParsers.get(name);
    }

    public Parser getSubNodeParser(String name)
    {
        if(subNodeParsers == null)
        {
            return null;
        }
        return subNodeParsers.get(name);
    }
    
    /**
     * Checks if the parser cluster is valid and calls
     * {@link Parser#retrieveParsedValues()} on each executed parser.
     * <UL>
     * <LI>Does the parser cluster contain all required parsers?
     * </UL>
     * @param parsers
     * @throws XmlException If required parsers were not executed, listing
     * the missing ones.
     */
    public static void validateAndFinalize(Node node, Map<String,Parser> parsers, String kind) throws XmlException, ConfigurationException
    {
        // A null map means there are no sub parsers of this kind, so nothing can be missing.
        if (parsers == null)
        {
            return;
        }
        StringBuilder validationErrors = null;
        // HashMap iteration order is unspecified, so neither the listed names nor the
        // retrieveParsedValues calls follow a fixed order.
        for (Map.Entry<String, Parser> e : parsers.entrySet())
        {
            Parser parser = e.getValue();
            if (parser.isRequired() && !parser.isExecuted())
            {
                // The header is written once, from the first missing parser's class name and the
                // node path. Each further missing parser adds one tab-indented line.
                if (validationErrors == null)
                {
                    validationErrors = new StringBuilder();
                    validationErrors.append(parser.getClass().getName());
                    validationErrors.append(StaticHelper.getXmlNodePath(node));
                    validationErrors.append(" is missing the following required XML ").append(kind).append(" nodes:\n");
                }
                validationErrors.append("\t");
                validationErrors.append(parser.getName());
                validationErrors.append(" (found/required/max): ");
                // A required parser that never ran produces a line such as "size
                // (found/required/max): 0/1/1".
                validationErrors.append(parser.getExectuionCount()).append('/').append(parser.getMinRequiredExecutions())
                                .append('/').append(parser.getMaxRequiredExecutions()).append("\n");
            }
            // Values are retrieved for every executed parser even while errors accumulate, so
            // retrieveParsedValues may already have run when the exception below is thrown.
            if(parser.isExecuted())
            {
                parser.retrieveParsedValues();
            }
        }
        if (validationErrors != null)
        {
            throw new XmlException(validationErrors.toString());
        }
        
    }

    /**
     * Parses all XML child nodes of the passed node with the matching
     * parsers of the given map.
     *
     * @param node all child nodes will be matched
     * @throws XmlException
     */
    protected static void parseChildNodes(Node node, Map<String, Parser> parsers, boolean ignoreUnknownNodes) throws XmlException, ConfigurationException
    {
        if (node.hasChildNodes())
        {
            NodeList childNodes = node.getChildNodes();
            for (int n = 0; n < childNodes.getLength(); ++n)
            {
                Node child = childNodes.item(n);
                String nodeName = child.getNodeName();
                // Whitespace text and comments between elements are never dispatched; every other
                // node kind is looked up by name.
                if (nodeName.equals("#text") || nodeName.equals("#comment"))
                {
                    continue;
                }
                // With no map, an unknown node is either skipped or reported by
                // throwUnknownNodeError, which always throws. The lookup below is therefore never
                // reached with a null map.
                if (parsers == null)
                {
                    if (ignoreUnknownNodes)
                    {
                        continue;
                    }
                    else
                    {
                        throwUnknownNodeError(parsers, child, nodeName);
                    }

                }
                Parser parser = parsers.get(nodeName);
                if (parser == null) // retrying and splitting _ names
                {
                    // Retries with the prefix before the first underscore, so "table_2" is looked
                    // up as "table". An underscore at index 0, or none at all, leaves the name
                    // unchanged. Any error below reports the shortened name.
                    int id = nodeName.indexOf("_".charAt(0));
                    if (id > 0)
                    {
                        nodeName = nodeName.substring(0, id);
                        parser = parsers.get(nodeName);
                    }                   
                    
                    if( parser == null)
                    {
                                        
                        if (ignoreUnknownNodes)
                        {
                            continue;
                        }
                        throwUnknownNodeError(parsers, child, nodeName);
                    }
                }
                // A matched but disabled parser is an error even when unknown nodes are ignored.
                if (!parser.isUsed())
                {
                    throwParserDisabledError(node, parser);
                }
                // Recurses: the sub parser handles its own attributes and children, then
                // increments its own count.
                parser.parseNode(child);
            }
        }
    }
    
    /**
     * Parses the attributes and child nodes of the node with the given
     * parsers and validates the results.
     * @param node
     * @param elementName
     * @param attributeParsers - may be null in case of a childless node
     * @param childParsers may be null in case of a childless node
     * @throws XmlException
     * @throws ConfigurationException 
     */
    public static void findParsersForNode(Node node, 
                                          String elementName,
                                          Map<String, Parser> attributeParsers,
                                          Map<String, Parser> childParsers,
                                          boolean ignoreUnknownAttributes,
                                          boolean ignoreUnknownNodes) throws XmlException, ConfigurationException
    {
        
        // Same attribute-then-child order as parseNode, but with maps supplied by the caller and
        // without running any parse of its own or counting an execution.
        parseAttributes(node, elementName, attributeParsers, ignoreUnknownAttributes);
        validateAndFinalize(node, attributeParsers, "attribute");
        parseChildNodes(node, childParsers, ignoreUnknownNodes);   
        validateAndFinalize(node, childParsers, "child");
    }

    static void parseAttributes(Node node,String elementName, Map<String, Parser> parsers, boolean ignoreUnknownAttributes) throws XmlException, ConfigurationException
    {

        // Only element nodes return a map; for other DOM node kinds, such as attributes, this is
        // null and the loop is skipped.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null)

        {
            int numAttributes = attributes.getLength();
            for (int n = 0; n < numAttributes; ++n)
            {
                Node attr = attributes.item(n);
                String attrName = attr.getNodeName();
                // Names "#text", "#comment" and "line" are never dispatched; "line" is skipped
                // even if a parser with that name is registered.
                if (attrName.equals("#text")
                                || attrName.equals("#comment")
                                || attrName.equals("line"))
                {
                    continue;
                }
                if (parsers == null)
                {
                    if (ignoreUnknownAttributes)
                    {
                        continue;
                    }
                    else
                    {
                        throwUnknownAttributeError(node, parsers, attr);
                    }
                }
                // The ignore flag is checked per name, so a known attribute is still parsed while
                // unknown ones on the same element are skipped.
                Parser parser = parsers.get(attrName);
                if (parser == null)
                {
                    if (ignoreUnknownAttributes)
                    {
                        continue;
                    }
                    else
                    {
                        throwUnknownAttributeError(node, parsers, attr);
                    }
                }
                if (!parser.isUsed())
                {
                    throwAttrParserDisabledError(node, elementName, attrName, parser);
                }
                // The attribute node itself is passed, so the sub parser reads the value from it,
                // as StringParser does through getTextContent.
                parser.parseNode(attr);
            }
        }
    }

    private static void throwParserDisabledError(Node node, Parser parser) throws XmlException
    {
        // The message names the parser's class and its parent's class so the flag can be located;
        // it dereferences getParent().
        throw new XmlException(StaticHelper.getXmlNodePath(node) + "\nThe parser registered for Node <" + parser.getName() + ">  has the \"isUsed\" flag set to false."
                                      + "\nOption 1: delete this node."
                                      + "\nOption" + "2 set " + parser.getClass().getName() + ".isUsed(true) in " + parser.getParent().getClass().getName() + ".initStage0_configParsers() ");
    }

    private static void throwUnknownNodeError(Map<String, Parser> parsers, Node node, String nodeName) throws XmlException
    {
        StringBuilder xmlFormatException = new StringBuilder();
        StaticHelper.getXmlNodePath(node, xmlFormatException);
        xmlFormatException.append("\nNode <").append(nodeName).append("> is unknown. ");
        // Suggestions come from MySpellChecker.suggest, given the unknown name and the registered
        // parsers; a null map is passed on as it is.
        String suggestions[] = MySpellChecker.suggest(nodeName, 2, parsers);
        if (suggestions != null && suggestions.length > 0)
        {
            xmlFormatException.append("Suggestions: ");
            // Joins the suggestions with ", " and stops after the last one, so ["table","tables"]
            // gives "<table>, <tables>". The length check above keeps the first access in range.
            for (int i = 0;; ++i)
            {
                xmlFormatException.append('<').append(suggestions[i]).append('>');
                if (i >= suggestions.length - 1)
                {
                    break;
                }
                else
                {
                    xmlFormatException.append(", ");
                }
            }
        }
        else
        {
            xmlFormatException.append("Please delete this node!");
        }
        throw new XmlException(xmlFormatException.toString());
    }

    private static void throwAttrParserDisabledError(Node node, String elementName, String attrName, Parser parser) throws XmlException
    {

        throw new XmlException(StaticHelper.getXmlNodePath(node) + "\nAttribute "+"<" + elementName+" "+ attrName + "="+"...>"+ "  has the \"isUsed\" flag set to false."
                                      + "\nOption 1: delete this node."
                                      + "\nOption" + "2 set " + parser.getClass().getName() + ".isUsed(true) in " + parser.getParent().getClass().getName() + ".initStage0_configParsers() ");

    }

    private static void throwUnknownAttributeError(Node node, Map<String, Parser> parsers, Node attr) throws XmlException
    {
        String attrName = attr.getNodeName();

        StringBuilder xmlFormatException = new StringBuilder();
        StaticHelper.getXmlNodePath(node, xmlFormatException);
        // Shows the owning element's name next to the attribute, for example "<field size=...>".
        xmlFormatException.append("\nAttribute <").append(node.getNodeName()).append(" ").append(attrName).append("=...> is unknown. ");
        // Same suggestion lookup as for nodes, applied to the attribute name against the attribute
        // parsers.
        String suggestions[] = MySpellChecker.suggest(attrName, 2, parsers);
        if (suggestions != null && suggestions.length > 0)
        {
            xmlFormatException.append("Suggestions: ");
            for (int i = 0;; ++i)
            {
                xmlFormatException.append('<').append(suggestions[i]).append('>');
                if (i >= suggestions.length - 1)
                {
                    break;
                }
                else
                {
                    xmlFormatException.append(", ");
                }
            }
        }
        else
        {
            xmlFormatException.append("Please delete this attribute!");
        }
        throw new XmlException(xmlFormatException.toString());
    }
    
}
