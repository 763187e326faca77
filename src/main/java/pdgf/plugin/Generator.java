/*
 * Each field's generator produces its value through getNextValue, which answers from the last
 * value cache when the hint is on and the row matches. Otherwise it reseeds its rng from the
 * project's seeding strategy with the update, row, field and table IDs, calls the subclass's
 * nextValue, and stores a copy of the result in the cache. Sub generators run through
 * runSubGenerator with the caller's rng, so their draws continue the parent's sequence, and each
 * records its result in its own cache. Stage 7 links the generator to its field's seeding and IDs,
 * which getNextValue needs.
 */
package pdgf.plugin;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.seeding.SeedingStrategy;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.ReferenceIMPL;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.GenerationException;
import pdgf.core.exceptions.InvalidElementException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.GeneratorNodeParser;
import pdgf.util.ElementFactory;
import pdgf.util.io.generator.Writeable;

/**
 * Base of all value generators. A field's generator is reseeded per row (getNextValue); sub
 * generators run with the same rng. The parsers for sub generators, references and a distribution
 * are only built once a subclass asks for them: the reference parser's name is hidden, so building
 * it always would stop every generator at construction.
 */
public abstract class Generator extends Element<Element> implements PDGFPlugin {

    public static final String NODE_PARSER_reference = ReferenceIMPL.NODE_PARSER_reference;
    public static final String NODE_PARSER_distribution = "distribution";

    // Set in stage 0, which runs inside Element's constructor: no field initializers here.
    private GeneratorNodeParser<Generator> subGeneratorParser;
    private ReferenceNodeParser referenceParser;
    private AbstractParser<Generator> distributionParser;
    private Generator[] subGenerators;
    private List<ReferenceIMPL> references;
    private Distribution distribution;
    private LastValueCache lastValueCache;
    private boolean lastValueCacheHint;
    private SeedingStrategy seeding;
    private int fieldID;
    private int tableID;

    public Generator(String description) throws ConfigurationException {
        super("gen", description);
    }

    public abstract void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) throws Exception;

    protected abstract void initStage0_configParsers() throws ConfigurationException;

    /**
     * final, so subclasses set up their parsers only through the abstract
     * initStage0_configParsers.
     */
    @Override
    protected final void initStage0_configParsers_() throws ConfigurationException {
        initStage0_configParsers();
    }

    @Override
    public void initStage7_SuperclassInitialize(int workers) throws ConfigurationException, XmlException {
        Field f = getParentField();
        // seeding and the IDs are set only for a generator under a field of a project, and
        // getNextValue relies on them for the reseed.
        if (f != null && getProject() != null) {
            seeding = getProject().getSeedingStrategy();
            fieldID = f.getFieldID();
            tableID = f.getParentTableID();
        }
    }

    /**
     * Generates the value of row id (of update updateID) with this generator's rng, seeded for
     * that row, and records it in the last value cache.
     */
    public final void getNextValue(long id, int updateID, GenerationContext gc, FieldValueDTO fv) {
        LastValueCache lvc = getLastValueCache();
        // The hint short-circuits only when the cache holds the same id and updateID, so asking
        // twice for one row returns the first result without reseeding.
        if (lastValueCacheHint && lvc.isCacheHit(gc)) {
            lvc.retriveCachedValues(fv);
            return;
        }
        AbstractPDGFRandom rng = getRNG();
        // Because setSeed resets the rng from the row's IDs, the value does not depend on what was
        // drawn for earlier rows on this rng.
        rng.setSeed(seeding.getRowSeed(updateID, id, fieldID, tableID));
        try {
            nextValue(rng, gc, fv);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass unchanged; checked ones are wrapped in a
            // GenerationException naming this node.
            throw e;
        } catch (Exception e) {
            throw new GenerationException(getNodeInfo() + " " + e.getMessage(), e);
        }
        lvc.set(gc, fv);
        // the row keeps the cache's copy, not the object the generator reuses for its next value
        lvc.retriveCachedValues(fv);
    }

    public void runSubGenerator(int idx, AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) throws Exception {
        // idx must lie within the parsed sub generators; runSubGeneratorIfPresent is the
        // bounds-checked variant.
        runSubGenerator(subGenerators[idx], rng, gc, fv);
    }

    public void runSubGenerator(Generator g, AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) throws Exception {
        // Unlike getNextValue there is no reseed and no cache lookup: the sub generator draws from
        // the caller's rng state, and only its cache is updated.
        g.nextValue(rng, gc, fv);
        g.getLastValueCache().set(gc, fv);
    }

    public boolean runSubGeneratorIfPresent(int idx, AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) throws Exception {
        if (subGenerators == null || idx >= subGenerators.length) {
            return false;
        }
        runSubGenerator(subGenerators[idx], rng, gc, fv);
        return true;
    }

    /** @return the parsed sub generators, or null if there are none */
    public Generator[] getSubGenerators() {
        return subGenerators;
    }

    public int getNumberOfSubGenerators() {
        return subGenerators == null ? 0 : subGenerators.length;
    }

    protected void setSubGeneratorsUsed(int min, int max) throws ConfigurationException {
        if (subGeneratorParser == null) {
            // A max of 0 adds nothing while no parser exists; once one exists, max 0 marks it
            // unused rather than removing it.
            if (max <= 0) {
                return;
            }
            subGeneratorParser = new GeneratorNodeParser<Generator>(min, max, true, this) {
                @Override
                public void retrieveGenerators(Generator[] generators) {
                    subGenerators = generators;
                }
            };
            addNodeParser(subGeneratorParser);
        }
        subGeneratorParser.setUsed(max > 0);
        subGeneratorParser.setRequiredExecutions(min, max);
    }

    protected void setReferencesUsed(int min, int max) throws ConfigurationException {
        if (referenceParser == null) {
            if (max <= 0) {
                return;
            }
            referenceParser = new ReferenceNodeParser(min > 0, true, NODE_PARSER_reference, "reference to a field", this) {
                @Override
                protected void retrieveParsedValue(ReferenceIMPL reference) {
                    // The list is created on the first parsed reference, so getReference returns
                    // null until then.
                    if (references == null) {
                        references = new ArrayList<>();
                    }
                    references.add(reference);
                }
            };
            addNodeParser(referenceParser);
        }
        referenceParser.setUsed(max > 0);
        referenceParser.setRequiredExecutions(min, max);
    }

    /** @return the idx-th parsed reference, or null */
    public Reference getReference(int idx) {
        return references == null || idx >= references.size() ? null : references.get(idx);
    }

    protected void setDistributionRequired(boolean required) throws ConfigurationException {
        if (distributionParser == null) {
            // Built on the first call; later calls only change whether the node is required.
            distributionParser = new AbstractParser<Generator>(required, true, NODE_PARSER_distribution, this,
                    "distribution of the random samples; uniform if not given", Distribution.class) {
                @Override
                protected void parse(Node node) throws XmlException, ConfigurationException {
                    distribution = ElementFactory.instance().getElementInstance(node, Distribution.class, Generator.this);
                }
            };
            addNodeParser(distributionParser);
        }
        distributionParser.setRequired(required);
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public boolean usesDistribution() {
        return distribution != null;
    }

    /** @return a sample in [min, max], both inclusive; max if max is below min */
    public long getRandomSample(long min, long max, AbstractPDGFRandom rng) {
        // A single-point or reversed range returns max without drawing: (5, 5) gives 5 and (7, 3)
        // gives 3.
        if (max <= min) {
            return max;
        }
        if (distribution != null) {
            return distribution.getLongSample(min, max, rng);
        }
        // span counts the values inclusively: min 10 and max 12 give span 3, and nextLong(3) plus
        // 10 gives 10 to 12. If max - min + 1 overflows to zero or below, the range holds more
        // than Long.MAX_VALUE values.
        long span = max - min + 1;
        if (span > 0) {
            return min + rng.nextLong(span);
        }
        long r; // the range exceeds Long.MAX_VALUE
        // Rejection sampling over all longs; as the range covers more than half of them, each draw
        // is accepted with probability above one half.
        do {
            r = rng.nextLong();
        } while (r < min || r > max);
        return r;
    }

    public int getRandomSample(int min, int max, AbstractPDGFRandom rng) {
        // The bounds are widened to long first, so max - min + 1 cannot overflow for ints and a
        // uniform result fits back into an int.
        return (int) getRandomSample((long) min, (long) max, rng);
    }

    /** @return a sample in [min, max) */
    public double getRandomSample(double min, double max, AbstractPDGFRandom rng) {
        // No distribution is used here: nextDouble lies in [0, 1), so the result is uniform in
        // [min, max), and min equal to max gives min.
        return min + rng.nextDouble() * (max - min);
    }

    public Field getParentField() {
        Element e = getParent();
        // Walks up through every ancestor that is not a Field, so a nested generator also finds
        // its field; the result is null when none is.
        while (e != null && !(e instanceof Field)) {
            e = e.getParent();
        }
        return (Field) e;
    }

    public int getParentFieldID() {
        // Throws NullPointerException when the generator has no field ancestor.
        return getParentField().getFieldID();
    }

    public LastValueCache getLastValueCache() {
        // Created lazily through the overridable factory method, so a subclass can supply its own
        // cache type.
        if (lastValueCache == null) {
            lastValueCache = getNewLastValueCacheInstance();
        }
        return lastValueCache;
    }

    public LastValueCache getNewLastValueCacheInstance() {
        return new LastValueCache();
    }

    /** Lets getNextValue hand out the cached value when asked again for the same row. */
    public void enableLastValueCacheHint() {
        lastValueCacheHint = true;
    }

    /**
     * The row (id, updateID, update) and value a generator produced last, and the IDs it chose
     * (for sameChoiceAs).
     */
    public static class LastValueCache {

        /**
         * The MIN_VALUE sentinels make isCacheHit false for the first row unless the context
         * reports those exact values.
         */
        private long id = Long.MIN_VALUE;
        private int updateID = Integer.MIN_VALUE;
        private Update update;
        private Object value;
        private Object plainValue;
        private long lastRandomID;
        private int lastRandomUpdateID;
        private Update lastRandomUpdate;

        public LastValueCache() {
        }

        private void set(GenerationContext gc, FieldValueDTO fv) {
            id = gc.getID();
            updateID = gc.getUpdateID();
            update = gc.getUpdate();
            value = copy(fv.value);
            // When value and plainValue are one object, one copy serves both, so they stay
            // identical in the cache as they were in fv.
            plainValue = fv.plainValue == fv.value ? value : copy(fv.plainValue);
        }

        /** A Writeable is reused by its generator for the next value: a copy keeps this one. */
        private static Object copy(Object o) {
            if (!(o instanceof Writeable)) {
                return o;
            }
            try {
                return ((Writeable) o).clone();
            } catch (CloneNotSupportedException e) {
                throw new GenerationException("value " + o + " cannot be copied", e);
            }
        }

        public boolean isCacheHit(GenerationContext gc) {
            // Only the two IDs are compared, not the Update object.
            return id == gc.getID() && updateID == gc.getUpdateID();
        }

        public void retriveCachedValues(FieldValueDTO fv) {
            fv.setBothValues(value, plainValue);
        }

        public Update getUpdate() {
            return update;
        }

        /**
         * Stores the row a referencing generator picked, so another field can repeat the same
         * choice.
         */
        public void setReferenceIDs(long id, int updateID, Update u) {
            lastRandomID = id;
            lastRandomUpdateID = updateID;
            lastRandomUpdate = u;
        }

        public void setReferenceIDs(LastValueCache other) {
            setReferenceIDs(other.lastRandomID, other.lastRandomUpdateID, other.lastRandomUpdate);
        }

        public void setReferenceIDs(Generator g) {
            setReferenceIDs(g.getLastValueCache());
        }

        public long getLastRandomID() {
            return lastRandomID;
        }

        public void setLastRandomID(long lastRandomID) {
            this.lastRandomID = lastRandomID;
        }

        public int getLastRandomUpdateID() {
            return lastRandomUpdateID;
        }

        public void setLastRandomUpdateID(int lastRandomUpdateID) {
            this.lastRandomUpdateID = lastRandomUpdateID;
        }

        public Update getLastRandomUpdate() {
            return lastRandomUpdate;
        }

        public String toString(boolean withValue) {
            return getClass().getSimpleName() + "[id=" + id + ", updateID=" + updateID + ", lastRandomID=" + lastRandomID
                    + ", lastRandomUpdateID=" + lastRandomUpdateID + (withValue ? ", value=" + value : "") + "]";
        }

        @Override
        public String toString() {
            return toString(true);
        }
    }

    /**
     * Parses a reference node into a ReferenceIMPL child of the generator. The ReferenceIMPL is
     * made in parse, never before: its own parser names are hidden and stop its construction.
     */
    public static abstract class ReferenceNodeParser extends AbstractParser<Generator> {

        /**
         * Passed to each ReferenceIMPL in parse, so a change only affects references parsed after
         * it.
         */
        private boolean autoActivateLastValueCache = true;
        private List<ReferenceIMPL> parsed;

        public ReferenceNodeParser(boolean required, boolean used, String nodeName, String description, Generator parent) throws ConfigurationException {
            super(required, used, nodeName, parent, description, ReferenceIMPL.class);
        }

        protected abstract void retrieveParsedValue(ReferenceIMPL reference) throws XmlException;

        public void setAutoActivateLastValueCacheOnReferencedGenerator(boolean activate) {
            autoActivateLastValueCache = activate;
        }

        @Override
        protected void parse(Node node) throws XmlException, ConfigurationException {
            ReferenceIMPL ref = new ReferenceIMPL(getParserParent(), getName());
            ref.setAutoActivateLastValueCacheOnReferencedGenerator(autoActivateLastValueCache);
            try {
                getParserParent().addChild(ref);
            } catch (InvalidElementException e) {
                error(node, "", e);
            }
            // The reference is added as a child before it parses its node, so it already has its
            // parent while reading its configuration.
            ref.initStage1_parseConfig(node);
            if (parsed == null) {
                parsed = new ArrayList<>();
            }
            parsed.add(ref);
        }

        @Override
        public void retrieveParsedValues() throws XmlException {
            // Hands each parsed reference, in the order the nodes were parsed, to
            // retrieveParsedValue.
            for (ReferenceIMPL ref : parsed) {
                retrieveParsedValue(ref);
            }
        }
    }
}
