/*
 * Root of the configuration tree. It loads a schema config and, after that, a generation config,
 * each read from bytes and told apart by its root tag. A schema load resets the project, parses
 * properties first and then runs all schema-block parsers, which build one Table per child of
 * tables. A generation load applies the generation block to those same tables; it reparses the
 * schema first when a generation config was already loaded, and returns to the schema alone on
 * failure. The raw bytes of both configs are kept so initStage5_ClonePerThread can parse one
 * separate project per worker. Each clone gets its seeding strategy and random generators, then
 * runs the initialization stages, where elements may ask to be retried later.
 */
package pdgf.core.dbSchema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pdgf.Controller;
import pdgf.common.util.xml.XMLUtil;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.DataGenerator;
import pdgf.core.dataGenerator.seeding.SeedingStrategy;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.InvalidElementException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.DoubleParser;
import pdgf.core.parser.LongParser;
import pdgf.core.parser.StringParser;
import pdgf.plugin.Output;
import pdgf.plugin.Scheduler;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

/**
 * The root element. It loads a schema config (root node &lt;schema&gt;) and a generation config
 * (root node &lt;generation&gt;) and holds the tables with their schedulers and outputs.
 */
public class Project extends Element<Project> {

    /**
     * Passed to Element as this element's tag name, so parseBytes compares the config root against
     * it.
     */
    public static final String NODE_PARSER_project = "schema";
    public static final String NODE_PARSER_generation = "generation";
    public static final String NODE_PARSER_tables = "tables";
    public static final String NODE_PARSER_property = "property";
    public static final String NODE_PARSER_output_desc = "Output of the generated rows";
    public static final String NODE_PARSER_scheduler_desc = "Scheduler that distributes the rows to the workers";

    /**
     * Used to notify the data generator after each load and to create a new project for byte
     * configs.
     */
    private final Controller controller;
    /**
     * Null for the root project; set for each per-worker clone.
     */
    private final Project cloneSource;
    /**
     * Insertion order follows the order of parsing, and each new term is evaluated against the
     * entries already present.
     */
    private final Map<String, Double> xmlProperties = new LinkedHashMap<>();
    private final Map<String, Table> tablesByName = new HashMap<>();
    /**
     * Elements waiting for a later initialization, each with the reason it gave; insertion order
     * sets the retry order.
     */
    private final Map<Element, String> initializeLater = new LinkedHashMap<>();
    private Table[] tables = new Table[0];
    private Scheduler[] tableSchedulers = new Scheduler[0];
    private Output[] tableOutputs = new Output[0];
    /**
     * Stays at Integer.MIN_VALUE until a workers node is parsed or setWorkers is called.
     */
    private int workers = Integer.MIN_VALUE;
    private int nodeNumber = 1;
    private int nodeCount = 1;
    private double scaleFactor = 1;
    private Node defaultSchedulerNode;
    private Node defaultOutputNode;
    private boolean schemaLoaded;
    private boolean generationLoaded;
    private boolean initialized;
    private byte[] rawSchema;
    private byte[] rawGeneration;
    private SeedingStrategy seedingStrategy;

    public Project(Controller c, Object o) throws ConfigurationException {
        this(c, (Project) null);
    }

    private Project(Controller c, Project cloneSource) throws ConfigurationException {
        // The super constructor calls initStage0_configParsers_ before this class's fields are set
        // or initialized; the parsers it registers only read those fields later, while parsing.
        super(NODE_PARSER_project, "The project: properties, seed and tables");
        this.controller = c;
        this.cloneSource = cloneSource;
    }

    @Override
    protected void initStage0_configParsers_() throws ConfigurationException {
        // Element's constructor registered the seed parser already, so it can be looked up here.
        getNodeParser("seed").setUsed(true);
        addNodeParser(new PropertyParser());
        // The bounds stop at Integer.MAX_VALUE, so the cast to int below keeps the value whole.
        addNodeParser(new LongParser<Project>(1, Integer.MAX_VALUE, false, true, "workers", "Number of worker threads", this) {
            @Override
            public void retrieveParsedValues(long value) {
                workers = (int) value;
            }
        });
        addNodeParser(new LongParser<Project>(1, Integer.MAX_VALUE, false, true, "nodeNumber", "Number of this cluster node, from 1", this) {
            @Override
            public void retrieveParsedValues(long value) {
                nodeNumber = (int) value;
            }
        });
        addNodeParser(new LongParser<Project>(1, Integer.MAX_VALUE, false, true, "nodeCount", "Number of cluster nodes", this) {
            @Override
            public void retrieveParsedValues(long value) {
                nodeCount = (int) value;
            }
        });
        addNodeParser(new DoubleParser<Project>(0, Double.MAX_VALUE, false, true, "scaleFactor", "Main scale factor", this) {
            @Override
            public void retrieveParsedValues(double value) {
                scaleFactor = value;
            }
        });
        // Registered in the schema block; the generation-block instance below only applies
        // settings to tables that already exist.
        addNodeParser(new TablesParser(false));
        // Stored in the generation block, so these nodes are read only from a generation config.
        addNodeParser(new NodeKeeper("scheduler", NODE_PARSER_scheduler_desc, Scheduler.class), NODE_PARSER_generation);
        addNodeParser(new NodeKeeper("output", NODE_PARSER_output_desc, Output.class), NODE_PARSER_generation);
        addNodeParser(new TablesParser(true), NODE_PARSER_generation);
    }

    /** &lt;property name="x"&gt;term&lt;/property&gt;: a value for ${x} terms; it may use earlier properties. */
    private class PropertyParser extends AbstractParser<Project> {
        private String propName;

        PropertyParser() throws ConfigurationException {
            super(0, Integer.MAX_VALUE, true, NODE_PARSER_property, Project.this, "A named value, used as ${name} in later values", null);
            addSubAttrParser(new StringParser<Project>(true, true, "name", "Name of the property", Project.this) {
                @Override
                public void retrieveParsedValues(String value) {
                    propName = value;
                }
            });
        }

        @Override
        protected void parse(Node node) throws XmlException {
            try {
                // The term sees only the properties parsed so far, so a later property can use an
                // earlier one: with a="2" and then b="${a}", b becomes 2. A repeated name
                // overwrites the earlier value.
                xmlProperties.put(propName, StaticHelper.parsePropertiesTerm(node.getTextContent(), Project.this, xmlProperties));
            } catch (ParseException e) {
                // error always throws, so a property whose term fails is never stored.
                error(node, "property '" + propName + "': ", e);
            }
        }
    }

    /** Keeps the node of the default scheduler or output; every table builds its own instance from it. */
    private class NodeKeeper extends AbstractParser<Project> {
        NodeKeeper(String name, String desc, Class<? extends Element> type) throws ConfigurationException {
            super(true, true, name, Project.this, desc, type);
        }

        @Override
        protected void parse(Node node) {
            // One class serves both tags and tells them apart by parser name; any name other than
            // "scheduler" is taken as the output.
            if (getName().equals("scheduler")) {
                defaultSchedulerNode = node;
            } else {
                defaultOutputNode = node;
            }
        }
    }

    /**
     * The tables container. In the schema config each child becomes a new Table; in the generation
     * config each child is applied to the loaded table of the same name.
     */
    private class TablesParser extends AbstractParser<Project> {
        private final boolean generation;
        private final List<Table> parsed = new ArrayList<>();

        TablesParser(boolean generation) throws ConfigurationException {
            super(!generation, true, NODE_PARSER_tables, Project.this, "Container of the tables", Table.class);
            this.generation = generation;
        }

        @Override
        protected void parse(Node node) throws XmlException, ConfigurationException {
            // Cleared on each parse so that tables from an earlier tables node do not carry over.
            parsed.clear();
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);
                // Skips text, comments and any other non-element children.
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (generation) {
                    // Generation entries are matched to loaded tables by their name attribute.
                    String tableName = XMLUtil.getXmlNodeNameAttr(child);
                    Table t = getTable(tableName);
                    if (t == null) {
                        // error always throws, so t is not null below.
                        error(child, "No table named '" + tableName + "' in the loaded schema config. Tables: " + tablesByName.keySet());
                    }
                    t.initStage1_parseConfig(child, NODE_PARSER_generation);
                } else {
                    Table t = new Table(Project.this);
                    // The new table is parsed with its own default block.
                    t.initStage1_parseConfig(child);
                    parsed.add(t);
                }
            }
        }

        @Override
        public void retrieveParsedValues() throws XmlException {
            if (generation) {
                // Generation tables were registered by the schema load, so nothing is rebuilt
                // here.
                return;
            }
            // The arrays are replaced; the scheduler and output arrays match the table count, and
            // their slots are filled later through setTableScheduler and setTableOutput.
            tables = parsed.toArray(new Table[0]);
            tableSchedulers = new Scheduler[tables.length];
            tableOutputs = new Output[tables.length];
            for (int i = 0; i < tables.length; i++) {
                // The table ID is its index in tables, which follows the order of the children in
                // the config.
                tables[i].setTableID(i);
                // A second table with an existing name makes error throw, which aborts the load
                // and resets the project.
                if (tablesByName.put(tables[i].getName(), tables[i]) != null) {
                    tables[i].error("A table with this name exists already");
                }
                try {
                    addChild(tables[i]);
                } catch (InvalidElementException e) {
                    throw new XmlException(e);
                }
            }
        }
    }

    // loading

    /** Loads a schema config (root &lt;schema&gt;) or a generation config (root &lt;generation&gt;). */
    public void parseConfig(File file) throws ConfigurationException, XmlException, IOException, SAXException {
        parseBytes(Files.readAllBytes(file.toPath()));
    }

    private void parseBytes(byte[] raw) throws ConfigurationException, XmlException, IOException, SAXException {
        Node root = rootOf(raw);
        try {
            // The root tag decides the kind of config: the schema tag or "generation"; any other
            // root throws.
            if (root.getNodeName().equals(getNodeTagName())) {
                parseSchemaConfig(root, raw);
            } else if (root.getNodeName().equals(NODE_PARSER_generation)) {
                parseGenerationXMLTree(root, raw);
            } else {
                throw new XmlException(XMLUtil.getXmlNodePath(root) + "\nUnknown config root node <" + root.getNodeName()
                    + ">. Expected <" + getNodeTagName() + "> or <" + NODE_PARSER_generation + ">");
            }
        } finally {
            // Runs whether parsing succeeded or failed, so the data generator always learns the
            // current load state.
            DataGenerator dg = controller == null ? null : controller.getDataGenerator();
            if (dg != null) {
                dg.configChanged(schemaLoaded, generationLoaded);
            }
        }
    }

    private static Node rootOf(byte[] raw) throws IOException, SAXException {
        Document doc = (Document) XMLUtil.getXMLNodeFromByteArray(raw);
        // A null result is turned into an IOException so callers deal with one failure type.
        if (doc == null) {
            throw new IOException("The config could not be read");
        }
        return doc.getDocumentElement();
    }

    private void parseSchemaConfig(Node root, byte[] raw) throws XmlException, ConfigurationException {
        // Each schema load starts from an empty project, which also drops any generation config
        // loaded before.
        reset();
        try {
            // properties first, so that values anywhere in the config can use them
            AbstractParser props = getNodeParser(NODE_PARSER_property);
            // Only direct children of the root are scanned for properties.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals(NODE_PARSER_property)) {
                    props.parseNode(n);
                }
            }
            // Then the stages run in order: parse, then node relations, then references.
            initStage1_parseConfig(root);
            initStage2_NodeRelations();
            initStage3_Referenzes();
            // Stored only after every stage succeeds, so rawSchema is non-null exactly when
            // schemaLoaded is true.
            rawSchema = raw;
            schemaLoaded = true;
        } catch (XmlException | ConfigurationException | RuntimeException e) {
            // A failed load leaves an empty project rather than a half-built one.
            reset();
            throw e;
        }
    }

    private void parseGenerationXMLTree(Node root, byte[] raw) throws XmlException, ConfigurationException, IOException, SAXException {
        if (!schemaLoaded) {
            throw new ConfigurationException("Load the " + getNodeTagName() + " config before the " + NODE_PARSER_generation + " config");
        }
        // Held in a local variable because parseSchemaConfig resets rawSchema before parsing
        // again, and the failure path still needs the bytes.
        byte[] schema = rawSchema;
        if (generationLoaded) {
            // A repeated generation load applies to a freshly parsed schema, so settings from the
            // earlier generation config do not stay.
            parseSchemaConfig(rootOf(schema), schema);
        }
        try {
            initStage1_parseConfig(root, NODE_PARSER_generation);
            // Set before the later stages run; if they fail, the schema reload below sets it back
            // to false.
            generationLoaded = true;
            // tables build their schedulers and outputs now
            initStage2_NodeRelations();
            initStage3_Referenzes();
            rawGeneration = raw;
        } catch (XmlException | ConfigurationException | RuntimeException e) {
            // After a failure the schema is parsed again, which leaves the project with the schema
            // alone; if that reparse throws, its exception replaces e.
            parseSchemaConfig(rootOf(schema), schema);
            throw e;
        }
    }

    /** Back to an empty project; the parsed node of the last load is kept for error paths. */
    private void reset() {
        xmlProperties.clear();
        tablesByName.clear();
        initializeLater.clear();
        getChildren().clear();
        tables = new Table[0];
        tableSchedulers = new Scheduler[0];
        tableOutputs = new Output[0];
        seed = null;
        workers = Integer.MIN_VALUE;
        nodeNumber = 1;
        nodeCount = 1;
        scaleFactor = 1;
        defaultSchedulerNode = null;
        defaultOutputNode = null;
        schemaLoaded = false;
        generationLoaded = false;
        initialized = false;
        rawSchema = null;
        rawGeneration = null;
        seedingStrategy = null;
    }

    public final void initStage1_parseByteConfig(byte[] b) throws org.xml.sax.SAXException, pdgf.common.util.xml.XmlException, pdgf.core.exceptions.ConfigurationException, java.io.IOException {
        // The controller replaces its project, and the bytes are then parsed into that new
        // project, not into this one.
        controller.createNewProject(new Object() {
        });
        controller.getProject().parseBytes(b);
    }

    public void loadhc(Object o) {
        // Constants.HARD_CODED_SCHEMA_BUILD is false: no hard-coded config is built into this program.
    }

    public boolean isSchemaConfigLoaded() {
        return schemaLoaded;
    }

    public boolean isGenerationConfigLoaded() {
        return generationLoaded;
    }

    // clones and init stages

    public boolean isClone() {
        return cloneSource != null;
    }

    @Override
    public Project getCloneSource() {
        return cloneSource;
    }

    /** One project per worker, parsed from the same configs and initialized after the root. */
    public Project[] initStage5_ClonePerThread(int workers) throws ConfigurationException, XmlException {
        Project[] clones = new Project[workers];
        for (int i = 0; i < workers; i++) {
            Project c = new Project(controller, this);
            try {
                // Each clone parses both configs from the raw bytes the root kept, then runs the
                // same stages as the root.
                Document schema = (Document) XMLUtil.getXMLNodeClone(getXmlNode(), rawSchema);
                c.parseSchemaConfig(schema.getDocumentElement(), rawSchema);
                Document generation = (Document) XMLUtil.getXMLNodeClone(getXmlNode(), rawGeneration);
                c.parseGenerationXMLTree(generation.getDocumentElement(), rawGeneration);
            } catch (Exception e) {
                // XmlException and ConfigurationException pass through unchanged, while any other
                // exception, such as IOException or SAXException, is wrapped in a
                // ConfigurationException.
                if (e instanceof XmlException) {
                    throw (XmlException) e;
                }
                throw e instanceof ConfigurationException ? (ConfigurationException) e : new ConfigurationException(e);
            }
            // The worker count comes from the argument and overrides any workers value parsed from
            // the config.
            c.setWorkers(workers);
            c.initStage6_RNGs(workers);
            c.initStage7_SuperclassInitialize_(workers);
            // Each clone is fully initialized before the next one is built.
            c.initStage8_initialize_(workers);
            clones[i] = c;
        }
        return clones;
    }

    public void initStage6_RNGs(int workers) throws ConfigurationException, XmlException {
        // A clone's strategy is built from the root's, so the root must have run initStage6_RNGs
        // first.
        seedingStrategy = isClone() ? new SeedingStrategy(cloneSource.getSeedingStrategy(), this) : new SeedingStrategy(this);
        resetRNGs(this);
    }

    private static void resetRNGs(Element<?> e) {
        // Drops every cached generator in the tree; unless lazy init is on, each non-project
        // element rebuilds its generator at once from its seed.
        e.resetRNG();
        if (!Constants.ELEMENT_LAZY_RNG_INIT && !(e instanceof Project)) {
            e.getRNG();
        }
        for (Element c : e.getChildren()) {
            resetRNGs(c);
        }
    }

    @Override
    public void initStage7_SuperclassInitialize(int workers) {
    }

    @Override
    public void initialize(int workers) {
    }

    /** Initializes all elements; those that asked to wait are retried until none makes progress. */
    @Override
    public void initStage8_initialize_(int workers) throws ConfigurationException, XmlException {
        // Cleared first, so only requests made during this run are retried.
        initializeLater.clear();
        for (Element c : new ArrayList<>(getChildren())) {
            c.initStage8_initialize_(workers);
        }
        // Each round retries the waiting elements in the order they asked, and one that asks again
        // stays queued. A round in which none finishes throws, listing each element with its
        // reason, which ends what would otherwise loop forever. Example: if A waits for B and B
        // finishes in round 1, then A finishes in round 2.
        while (!initializeLater.isEmpty()) {
            Map<Element, String> round = new LinkedHashMap<>(initializeLater);
            initializeLater.clear();
            boolean progress = false;
            for (Element e : round.keySet()) {
                e.initialize(workers);
                // An element that queued itself again during its own initialize is not marked as
                // done.
                if (!initializeLater.containsKey(e)) {
                    e.setInitialized();
                    progress = true;
                }
            }
            if (!progress) {
                StringBuilder sb = new StringBuilder("These elements could not be initialized:");
                for (Map.Entry<Element, String> e : initializeLater.entrySet()) {
                    sb.append('\n').append(e.getKey().getNodeInfo()).append(": ").append(e.getValue());
                }
                throw new ConfigurationException(sb.toString());
            }
        }
        // Reached only with an empty queue, so initialized means every element finished.
        initialized = true;
    }

    public void initializeMeLater(Element e, String reason) {
        initializeLater.put(e, reason);
    }

    boolean isInitializeLaterQueued(Element e) {
        // Element.initStage8_initialize_ checks this to decide whether to mark itself initialized.
        return initializeLater.containsKey(e);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    // model

    @Override
    public Long getSeed() {
        // Without a parsed seed the project seed is 0, the base from which element seeds are
        // derived.
        return seed == null ? 0L : seed;
    }

    public SeedingStrategy getSeedingStrategy() {
        return seedingStrategy;
    }

    public long getTableSeed(int tableID) {
        // Requires initStage6_RNGs to have run, since the strategy is null before that.
        return getSeedingStrategy().getTableSeed(tableID);
    }

    public Table getTable(int id) {
        // IDs are array indexes, from 0 to the table count minus 1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return tables[id];
    }

    public Table getTable(String name) {
        return tablesByName.get(name);
    }

    public Table[] getTables() {
        return tables;
    }

    public Node getDefaultSchedulerNode() {
        return defaultSchedulerNode;
    }

    public Node getDefaultOutputNode() {
        return defaultOutputNode;
    }

    public void setTableScheduler(int tableID, Scheduler s) {
        // The array is sized by the last schema load, so tableID must be below the table count.
        tableSchedulers[tableID] = s;
    }

    public Scheduler getTableScheduler(int tableID) {
        return tableSchedulers[tableID];
    }

    public Scheduler[] getTableSchedulers() {
        return tableSchedulers;
    }

    public void setTableOutput(int tableID, Output o) {
        tableOutputs[tableID] = o;
    }

    public Output getTableOutput(int tableID) {
        return tableOutputs[tableID];
    }

    public Output[] getTableOutputs() {
        return tableOutputs;
    }

    public Map<String, Double> getXMLProperties() {
        // Returns the live map, so changes to it affect later term evaluations.
        return xmlProperties;
    }

    public double getXMLProperty(String name) throws XmlException {
        Double d = xmlProperties.get(name);
        if (d == null) {
            // error always throws, so the return below never unboxes a null.
            error("Unknown property '" + name + "'. Properties: " + xmlProperties.keySet());
        }
        return d;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getWorkers() {
        return workers;
    }

    public void setWorkers(int workers) {
        this.workers = workers;
    }

    public double getMainScaleFactor() {
        return scaleFactor;
    }
}
