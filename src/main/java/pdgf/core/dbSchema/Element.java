/*
 * Base of the configuration tree. Each element holds parsers for its XML attributes and child
 * nodes, a parent and children, a seed and a random generator. A subclass registers its parsers in
 * initStage0_configParsers_, which the constructor calls last. initStage1_parseConfig then runs
 * the parsers of one config block over an XML node, and the later stages walk the children in
 * order. Each stage walks a copy of the child list, so children added or removed during a stage do
 * not disturb the walk. A seed that is not set is derived from the parent's seed and the element's
 * position, and the random generator is built lazily from that seed.
 */
package pdgf.core.dbSchema;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.InvalidElementException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.LongParser;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.util.StaticHelper;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * Base of every configurable part of a project. Parsers are kept per config block (the schema
 * config, or "generation"); parsers registered without a block go to the element's own block.
 */
public abstract class Element<P extends Element> {

    /**
     * The default block name; it equals the root tag of the schema config handled by Project.
     */
    public static final String SCHEMA_BLOCK = "schema";

    /**
     * Null until a seed node is parsed or getSeed derives one; Project clears it on reset.
     */
    protected Long seed;
    private String nodeTagName;
    private String description;
    private String name;
    private String elementID;
    private P parent;
    private final String configBlock;
    private final List<Element> children = new ArrayList<>();
    /**
     * Keyed first by config block, then by parser name; each inner map keeps registration order.
     */
    private final Map<String, Map<String, AbstractParser>> nodeParsers = new HashMap<>();
    private final Map<String, Map<String, AbstractParser>> attrParsers = new HashMap<>();
    private Node xmlNode;
    private AbstractPDGFRandom rng;
    private boolean initialized;
    /**
     * Cached by getCloneSource once found.
     */
    private Element cloneSource;

    public Element(String nodeTagName, String description) throws ConfigurationException {
        this(nodeTagName, description, null);
    }

    public Element(String nodeTagName, String description, P parent) throws ConfigurationException {
        this(nodeTagName, description, parent, null);
    }

    public Element(String nodeTagName, String description, P parent, String configBlock) throws ConfigurationException {
        this.nodeTagName = nodeTagName;
        this.description = description;
        this.parent = parent;
        // A null block falls back to the schema block, so elements without a block of their own
        // read only the schema config.
        this.configBlock = configBlock == null ? SCHEMA_BLOCK : configBlock;
        // "name" and "seed" are registered before initStage0_configParsers_ runs, so subclasses
        // can already look them up there, as Project does with the seed parser.
        addAttrParser(new StringParser<Element>(false, true, "name", "Name of this element", this) {
            @Override
            public void retrieveParsedValues(String value) {
                setName(value);
            }
        });
        addNodeParser(new LongParser<Element>(Long.MIN_VALUE, Long.MAX_VALUE, false, false, "seed", "Seed of this element", this) {
            @Override
            public void retrieveParsedValues(long value) {
                seed = value;
            }
        });
        // Called from inside this constructor, so a subclass's own field initializers and
        // constructor body have not run yet when it registers its parsers.
        initStage0_configParsers_();
    }

    protected abstract void initStage0_configParsers_() throws ConfigurationException;

    public abstract void initStage7_SuperclassInitialize(int workers) throws ConfigurationException, XmlException;

    public abstract void initialize(int workers) throws ConfigurationException, XmlException;

    // parser registry

    private static Map<String, AbstractParser> block(Map<String, Map<String, AbstractParser>> m, String block) {
        // Creates the block's map on first use, so callers of block never get null, but an empty
        // map stays behind.
        return m.computeIfAbsent(block, k -> new LinkedHashMap<>());
    }

    public void addNodeParser(AbstractParser p) {
        addNodeParser(p, configBlock);
    }

    public void addNodeParser(AbstractParser p, String block) {
        p.setIsAttrParser(false);
        // A parser with the same name in the same block replaces the earlier one.
        block(nodeParsers, block).put(p.getName(), p);
    }

    public void addAttrParser(AbstractParser p) {
        addAttrParser(p, configBlock);
    }

    public void addAttrParser(AbstractParser p, String block) {
        p.setIsAttrParser(true);
        block(attrParsers, block).put(p.getName(), p);
    }

    public AbstractParser getNodeParser(String name) {
        // Looks only in this element's own block; the two-argument form reaches other blocks.
        return getNodeParser(name, configBlock);
    }

    public AbstractParser getNodeParser(String name, String block) {
        Map<String, AbstractParser> m = nodeParsers.get(block);
        return m == null ? null : m.get(name);
    }

    public AbstractParser getAttrParser(String name) {
        // Only the element's own block is searched.
        Map<String, AbstractParser> m = attrParsers.get(configBlock);
        return m == null ? null : m.get(name);
    }

    public AbstractParser removeAttrParser(String name) {
        Map<String, AbstractParser> m = attrParsers.get(configBlock);
        return m == null ? null : m.remove(name);
    }

    public List<AbstractParser> getNodeParserList() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<>(block(nodeParsers, configBlock).values());
    }

    public List<AbstractParser> getAttrParserList() {
        return new ArrayList<>(block(attrParsers, configBlock).values());
    }

    // init stages

    public void initStage1_parseConfig(Node node) throws XmlException, ConfigurationException {
        initStage1_parseConfig(node, configBlock);
    }

    /** Parses node with the parsers of the given config block; their counts start from zero. */
    public void initStage1_parseConfig(Node node, String block) throws XmlException, ConfigurationException {
        // Kept for getNodeInfo and error messages, and by Project as the node from which clones
        // are made.
        xmlNode = node;
        Map<String, AbstractParser> attrs = block(attrParsers, block), nodes = block(nodeParsers, block);
        for (Map<String, AbstractParser> m : List.of(attrs, nodes)) {
            for (AbstractParser p : m.values()) {
                // Counts are reset only for this block, so parsing the generation block leaves the
                // schema block's counts as they were.
                p.resetExectuionCount();
            }
        }
        AbstractParser.findParsersForNode(node, nodeTagName, attrs, nodes, false, false);
    }

    protected void initStage2_NodeRelations() throws XmlException, ConfigurationException {
        for (Element c : new ArrayList<>(children)) {
            c.initStage2_NodeRelations();
        }
    }

    protected void initStage3_Referenzes() throws XmlException, ConfigurationException {
        for (Element c : new ArrayList<>(children)) {
            c.initStage3_Referenzes();
        }
    }

    public void initStage7_SuperclassInitialize_(int workers) throws ConfigurationException, XmlException {
        // The element's own step runs before its children's, so each parent is prepared before the
        // elements under it.
        initStage7_SuperclassInitialize(workers);
        for (Element c : new ArrayList<>(children)) {
            c.initStage7_SuperclassInitialize_(workers);
        }
    }

    /** Initializes this element, unless it is already done, then its children. */
    public void initStage8_initialize_(int workers) throws ConfigurationException, XmlException {
        if (!isInitialized()) {
            initialize(workers);
            Project p = getProject();
            // An element whose initialize asked the project to retry it later stays uninitialized
            // until the project's retry loop marks it; an element with no project is marked done
            // at once.
            if (p == null || !p.isInitializeLaterQueued(this)) {
                setInitialized();
            }
        }
        // Children are visited even when this element was already initialized or is still waiting.
        for (Element c : new ArrayList<>(children)) {
            c.initStage8_initialize_(workers);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void setInitialized() {
        initialized = true;
    }

    // identity and tree

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeTagName() {
        return nodeTagName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getElementID() {
        return elementID;
    }

    public void setElementID(String elementID) {
        this.elementID = elementID;
    }

    public Node getXmlNode() {
        return xmlNode;
    }

    public P getParent() {
        return parent;
    }

    public void setParent(P parent) {
        this.parent = parent;
    }

    public List<Element> getChildren() {
        return children;
    }

    /** Attaches child; a child already attached here is kept once. */
    public void addChild(Element child) throws InvalidElementException {
        // Null and self are refused, since either would break the tree walks.
        if (child == null || child == this) {
            throw new InvalidElementException(" invalid child element: " + child);
        }
        // A child of another parent is refused, while one already under this element is accepted
        // again without error.
        if (child.getParent() != null && child.getParent() != this) {
            throw new InvalidElementException(" element " + child.getNodeInfo() + " already belongs to " + child.getParent().getNodeInfo());
        }
        child.setParent(this);
        // The check compares identity, so an equal but distinct element is still added.
        for (Element c : children) {
            if (c == child) {
                return;
            }
        }
        children.add(child);
    }

    public Project getProject() {
        Element e = this;
        // Walks up the parents until it finds a Project; returns null for an element outside any
        // project.
        while (e != null && !(e instanceof Project)) {
            e = e.getParent();
        }
        return (Project) e;
    }

    /** The element at the same place in the root project: the same rank among siblings of its class. */
    public Element getCloneSource() {
        Project p;
        // Only elements inside a clone project resolve a source; in the root project, or without a
        // parent, this returns null. Project overrides this method to return its own source
        // directly.
        if (cloneSource == null && parent != null && (p = getProject()) != null && p.isClone()) {
            Element src = parent.getCloneSource();
            if (src != null) {
                // Rank counts earlier siblings of exactly this class. Example: for the second
                // Table among its parent's children, with an element of another class between the
                // two Tables, rank is 1, so the match is the second Table under the source parent.
                int rank = 0;
                for (Object c : parent.getChildren()) {
                    if (c == this) {
                        break;
                    }
                    if (c.getClass() == getClass()) {
                        rank++;
                    }
                }
                for (Object o : src.getChildren()) {
                    // rank-- tests before it decrements, so the match is the child whose
                    // same-class position equals rank; if there is none, cloneSource stays null
                    // and the search runs again on the next call.
                    if (o.getClass() == getClass() && rank-- == 0) {
                        cloneSource = (Element) o;
                        break;
                    }
                }
            }
        }
        return cloneSource;
    }

    public String getNodeInfo() {
        // Uses the XML path once a node is parsed; otherwise it chains the parents' info with this
        // tag and name, giving something like <schema> <table name="orders"> .
        if (xmlNode != null) {
            return XMLUtil.getXmlNodePath(xmlNode);
        }
        StringBuilder sb = new StringBuilder();
        if (parent != null) {
            sb.append(parent.getNodeInfo());
        }
        sb.append('<').append(nodeTagName);
        if (name != null) {
            sb.append(" name=\"").append(name).append('"');
        }
        return sb.append("> ").toString();
    }

    // errors: always throw

    public void error(String msg) throws XmlException {
        // Every error variant throws, prefixing the config location so the message points to the
        // offending place.
        throw new XmlException(getNodeInfo() + "\n" + msg);
    }

    public void error(Node node, String msg) throws XmlException {
        // A null node falls back to this element's own location.
        throw new XmlException((node == null ? getNodeInfo() : XMLUtil.getXmlNodePath(node)) + "\n" + msg);
    }

    public void error(Node node, String msg, Throwable t) throws XmlException {
        throw new XmlException((node == null ? getNodeInfo() : XMLUtil.getXmlNodePath(node)) + "\n" + msg, t);
    }

    // seeds, RNG, properties

    /** The parsed seed, or one derived from the parent's seed and this element's place in it. */
    public Long getSeed() {
        // Project overrides getSeed; for other elements, pos is the index of this element among
        // its parent's children, by identity. Example: as the third child, pos is 2, so the seed
        // is nextLongForSeed(3, parentSeed). Because the generator is built from 0, the derived
        // seed depends only on the position and the parent's seed, and the result is cached in
        // seed.
        if (seed == null && parent != null) {
            int pos = 0;
            for (Object c : parent.getChildren()) {
                if (c == this) {
                    break;
                }
                pos++;
            }
            seed = getNewElementRng(0).nextLongForSeed(pos + 1, parent.getSeed());
        }
        return seed;
    }

    public AbstractPDGFRandom getRNG() {
        if (rng == null) {
            // Built once from the seed and cached; resetRNG drops it so that the next call
            // rebuilds it.
            rng = getNewElementRng(getSeed());
        }
        return rng;
    }

    /**
     * Package-private; Project calls it when it resets every generator in the tree.
     */
    void resetRNG() {
        rng = null;
    }

    /**
     * Both getSeed and getRNG create generators here, so a subclass that overrides this changes
     * the generator type for both.
     */
    public AbstractPDGFRandom getNewElementRng(long seed) {
        return new PdgfDefaultRandom(seed);
    }

    public double evaluateStringToDouble(String s) throws ParseException {
        // The element must sit in a project, because the term's properties come from that project.
        return StaticHelper.parsePropertiesTerm(s, this, getProject().getXMLProperties());
    }

    public long evaluateStringToLong(String s) throws ParseException {
        // The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
        return (long) evaluateStringToDouble(s);
    }

    public long evaluateStringToFloorLong(String s) throws ParseException {
        // This goes through LongParser's own parsing rather than the double evaluation above.
        return LongParser.parseStringToLong(s, this);
    }
}
