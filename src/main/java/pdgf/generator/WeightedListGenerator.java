/*
 * Generates values by picking a row of a named weighted list and emitting that row's entry in a
 * chosen value column. The row comes from a weighted random draw over a weight column, or it is
 * copied from the choice another generator made through an optional sameChoiceAs reference. The
 * config parsers in initStage0_configParsers store the list name, the column selectors, the
 * optional file and the reference; initialize then resolves these into the list object and column
 * indexes. nextValue records each choice in this generator's last value cache so other generators
 * can share it. It hands out a reusable WeightedListWriteable whose text is looked up only when
 * toString is called.
 */
package pdgf.generator;

import java.text.ParseException;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.ReferenceIMPL;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.StringParser;
import pdgf.distribution.WeightedList;
import pdgf.distribution.WeightedListStore;
import pdgf.generator.template.NextValueTemplate;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/**
 * A dictionary with weights. example:
 * 
 * Example file:
 * 
 *
 SIMPLE:
create terminators;
set types = (varchar);
set weights = 1;
add (".": 10);
add ("\;": 2);
add (" --": 1);
add (":": 1);

 
 Complex:

--	fields	weights (aliases in parens)
-- =============
-- 1: FIPS code	(fips)		1: uniform (uniform)
-- 2: county name (name) 		2: population (population)
-- 3: state abreviation (st)	3: timezone weighting (tz)
-- 4: full state name (state)	4: in zone1 (tz90)
-- 5: ZIP prefix (zone)		5: in zone2 (tz9)
-- 6: gmt offset (gmt)			6 in zone3 (tz1)
--
create fips_county;
set types = (int, varchar, varchar, varchar, varchar, int);
set weights = 6; 
set names = (fips, county, st, state, zone, gmt:uniform, population, tz, tz90, tz9, tz1);
add (47187,"Williamson County", "TN", "Tennesee", "3", -5:1, 117569, 1387, 1, 0, 0);
add (46137,"Ziebach County", "SD", "South Dakota", "5", -6:1, 2176, 1148, 1, 0, 0);
add (01127,"Walker County", "AL", "Alabama", "3", -6:1, 71027, 1148, 1, 0, 0);
add (45039,"Fairfield County", "SC", "South Carolina", "2", -5:1, 22394, 1387, 1, 0, 0);
add (39139,"Richland County", "OH", "Ohio", "4", -5:1, 127342, 1387, 1, 0, 0);
add (22041,"Franklin Parish", "LA", "Louisiana", "7", -6:1, 22163, 1148, 1, 0, 0);
add (29061,"Daviess County", "MO", "Mosourri", "6", -6:1, 7842, 1148, 1, 0, 0);

 * 
 */
public class WeightedListGenerator extends Generator {

    /**
     * Help text for the optional sameChoiceAs node; the generator's simple name is spliced in so
     * the text matches the class.
     */
    private static final String NODE_PARSER_sameChoiceAs_desc = "Another '" + WeightedListGenerator.class.getSimpleName() + " within the same table to pick his choice from. If specified, this generator does not" 
            + " decide upon the row in the weightedList on its own, but it uses the same choice as the referenced " + WeightedListGenerator.class.getSimpleName() + " made";
    /**
     * Key under which initialize looks up the list in the shared WeightedListStore.
     */
    public static final String NODE_PARSER_WEIGHETLIST_NAME = "list";
    public static final String NODE_PARSER_WEIGHETLIST_NAME_desc = "list";
    /**
     * Column selectors accept either a numeric index or a column name; initialize decides which by
     * trying to parse a number first.
     */
    public static final String NODE_PARSER_VALUE_COLUMN = "valueColumn";
    public static final String NODE_PARSER_VALUE_COLUMN_desc = "";
    public static final String NODE_PARSER_WEIGHT_COLUMN = "weightColumn";
    public static final String NODE_PARSER_WEIGHT_COLUMN_desc = "";
    
    /**
     * Parsing this attribute loads every list in the file into the shared store, which is what
     * makes the name given under "list" resolvable.
     */
    public static final String NODE_PARSER_FILE_NAME = "filename";
    /**
     * Also appended to the generator description passed to the superclass constructor, so the
     * example file appears in the generator's help.
     */
    public static final String NODE_PARSER_FILE_NAME_desc = "Example file:\n\n"
            + " SIMPLE:\n"
            + "create terminators;\r\n"
            + "set types = (varchar);\r\n"
            + "set weights = 1;\r\n"
            + "add (\".\": 10);\r\n"
            + "add (\"\\;\": 2);\r\n"
            + "add (\" --\": 1);\r\n"
            + "add (\":\": 1);\n\n\n"
            + " Complex:"
            + "-- fields\tweights (aliases in parens)\r\n"
            + "-- =============\r\n"
            + "-- 1: FIPS code\t(fips)\t\t1: uniform (uniform)\r\n"
            + "-- 2: county name (name) \t\t2: population (population)\r\n"
            + "-- 3: state abreviation (st)\t3: timezone weighting (tz)\r\n"
            + "-- 4: full state name (state)\t4: in zone1 (tz90)\r\n"
            + "-- 5: ZIP prefix (zone)\t\t5: in zone2 (tz9)\r\n"
            + "-- 6: gmt offset (gmt)\t\t\t6 in zone3 (tz1)\r\n"
            + "--\r\n"
            + "create fips_county;\r\n"
            + "set types = (int, varchar, varchar, varchar, varchar, int);\r\n"
            + "set weights = 6; \r\n"
            + "set names = (fips, county, st, state, zone, gmt:uniform, population, tz, tz90, tz9, tz1);\r\n"
            + "add (47187,\"Williamson County\", \"TN\", \"Tennesee\", \"3\", -5:1, 117569, 1387, 1, 0, 0);\r\n"
            + "add (46137,\"Ziebach County\", \"SD\", \"South Dakota\", \"5\", -6:1, 2176, 1148, 1, 0, 0);\r\n"
            + "add (01127,\"Walker County\", \"AL\", \"Alabama\", \"3\", -6:1, 71027, 1148, 1, 0, 0);\r\n"
            + "add (45039,\"Fairfield County\", \"SC\", \"South Carolina\", \"2\", -5:1, 22394, 1387, 1, 0, 0);\r\n"
            + "add (39139,\"Richland County\", \"OH\", \"Ohio\", \"4\", -5:1, 127342, 1387, 1, 0, 0);\r\n"
            + "add (22041,\"Franklin Parish\", \"LA\", \"Louisiana\", \"7\", -6:1, 22163, 1148, 1, 0, 0);\r\n"
            + "add (29061,\"Daviess County\", \"MO\", \"Mosourri\", \"6\", -6:1, 7842, 1148, 1, 0, 0);";

    /**
     * Null until initialize runs; nextValue and the last value cache both dereference it.
     */
    private WeightedList wl;
    private String weightedListName;
    private String weightColumnName;
    private String valueColumnName;
    /**
     * Resolved indexes into the list's weight and value columns, fixed once initialize finishes.
     */
    private int weightColumnID;
    private int valueColumnID;
    private String weightedListFileName;

    /**
     * True only when a reference was configured and its target's cache is a
     * MakeAChoiceLastValueCache; it selects the branch taken in nextValue.
     */
    private boolean sameChoiceAs;
    private Reference sameChoiceAsReference;
    /**
     * The referenced generator's cache, read in nextValue after the referenced value has been
     * fetched for the current row.
     */
    private MakeAChoiceLastValueCache sameChoiceAsLVC;
    //primary for internal use
    private WeightedListLastValueCache localLVC;
    //writeable
    private WeightedListWriteable writeable;

    public WeightedListGenerator() throws ConfigurationException {
        super(
                "A dictionary with weights. example:" + NODE_PARSER_FILE_NAME_desc);
    }

    /**
     * Needs the parser callbacks to have filled the name fields first; a list or column that
     * cannot be resolved is reported through error with the offending XML node.
     */
    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
        if (sameChoiceAsReference != null) {
            //check if referecned is of correct type
            if (sameChoiceAsReference.getReferencedGenerator().getLastValueCache() instanceof MakeAChoiceLastValueCache) {
                sameChoiceAs = true;
                // Both the referenced field's generator and the referenced generator are asked to
                // keep a last value cache, so getChoice reflects the row just generated.
                sameChoiceAsReference.getRefField().getGenerator().enableLastValueCacheHint();//make sure, other generator keeps track of last choice
                sameChoiceAsReference.getReferencedGenerator().enableLastValueCacheHint();
                sameChoiceAsLVC = (MakeAChoiceLastValueCache) sameChoiceAsReference.getReferencedGenerator().getLastValueCache();
            } else {
                error("sameChoiceAs reference target -> '" + sameChoiceAsReference.getReferencedGenerator().getNodeInfo() + " is not a generator that supports sharing choices");
            }
        }

        //probe last value cache here, to let WeightedListLVC being initialized
        localLVC = (WeightedListLastValueCache) getLastValueCache();
        // The filename node is optional, so the list may already be in the store from a file
        // loaded by another generator's configuration.
        wl = WeightedListStore.instance().getWeightedList(weightedListName);
        if (wl == null) {
            error(getAttrParser(NODE_PARSER_WEIGHETLIST_NAME).getLastNode(), "Weighted List '" + weightedListName + "' does not exist."
                    + " Please specify a weighted list file contain such a list. You can do this by adding a <"
                    + NODE_PARSER_FILE_NAME + "> node.");
        }
        // A numeric string is used as the index directly, e.g. "1" gives column 1; a name such as
        // "population" throws ParseException and is looked up instead, and a negative result means
        // no such column.
        try {
            weightColumnID = (int) evaluateStringToLong(weightColumnName);
        }catch (ParseException e) {
            //did not parse long. this means we've got a name
            weightColumnID = wl.getWeightIDForName(weightColumnName);
            if (weightColumnID < 0) {
                error(getAttrParser(NODE_PARSER_WEIGHT_COLUMN).getLastNode(), "Weight column  '" + weightColumnName + "' does not exist in weighted list '" + weightedListName + "' " + WeightedListStore.instance().getSourceFileForWLKey(weightedListFileName));
            }
        }
        // Same number-or-name resolution as for the weight column, against the list's value
        // columns.
        try {
            valueColumnID = (int)evaluateStringToLong(valueColumnName);
        }catch (ParseException e) {
            valueColumnID = wl.getValueIDForName(valueColumnName);
            if (valueColumnID < 0) {
                error(getAttrParser(NODE_PARSER_VALUE_COLUMN).getLastNode(), "Value column  '" + valueColumnName + "' does not exist in weighted list '" + weightedListName + "' " + WeightedListStore.instance().getSourceFileForWLKey(weightedListFileName));
            }
        }
        
        // One instance per generator; nextValue updates its choice and returns it each time.
        writeable = new WeightedListWriteable(wl, valueColumnID);
    }
    /**
     * Uses sub-generator 0 to obtain a WeightedListWriteable, then reads weight column 1 of that
     * row in this generator's list. A plain weight of 0 takes sub-generator 1's value, any other
     * weight takes sub-generator 2's value.
     */
    private class TemplateTester extends NextValueTemplate {

        @Override
        public void getValue(AbstractPDGFRandom rng, FieldValueDTO fvdto, GenerationContext gc) throws Exception {
            WeightedListWriteable w;
            w = (WeightedListWriteable) generator(0, rng, gc, fvdto).getValue();
            //check weight
            long plainWeight = writeable.getWl().getPlainWeightValue(1, w.getChoice());
            if (plainWeight == 0) {
                fvdto.setBothValues(generator(1, rng, gc, fvdto));
            } else {
                fvdto.setBothValues(generator(2, rng, gc, fvdto));
            }

        }
    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO currentFieldValue) throws Exception {
        int choice;
        // Shared mode follows the other generator's row instead of drawing, so both fields
        // describe the same list entry.
        if (this.sameChoiceAs) {
            // Fetching the referenced value forces the other generator to produce, or take from
            // its cache, the value for this row id and update id. Only then does its cache hold
            // the matching choice.
            sameChoiceAsReference.getReferencedValue(gc.getID(), gc.getUpdateID(), gc);//value will be auto-cached in reference
            choice = sameChoiceAsLVC.getChoice();
        } else {//make own decision, using weights
            // Weighted random row index drawn from the configured weight column using the supplied
            // generator.
            choice = wl.getWeighted(weightColumnID, rng);
        }

        // Written before the value is set so that generators referencing this one see the choice
        // for the current row.
        localLVC.lastWeightedListChoice = choice;
        // The same writeable object is handed out on every call, so its rendered text depends on
        // the choice it holds when toString is called.
        currentFieldValue.setBothValues(writeable.setValue(choice));
    }

    /**
     * Pairs a list and a value column with a row index; the value text is resolved only when
     * rendered.
     */
    public static class WeightedListWriteable {

        private int valueColumnID;
        private int choice;
        private WeightedList wl;

        public WeightedListWriteable(WeightedList weightedList, int valueColumnID) {
            super();
            this.wl = weightedList;
            this.valueColumnID = valueColumnID;
        }

        /**
         * @return the valueColumnID
         */
        public int getValueColumnID() {
            return valueColumnID;
        }

        /**
         * @param valueColumnID the valueColumnID to set
         */
        public void setValueColumnID(int valueColumnID) {
            this.valueColumnID = valueColumnID;
        }

        /**
         * @return the choice
         */
        public int getChoice() {
            return choice;
        }

        /**
         * @param choice the choice to set
         */
        public void setChoice(int choice) {
            this.choice = choice;
        }

        /**
         * @return the wl
         */
        public WeightedList getWl() {
            return wl;
        }

        /**
         * @param wl the wl to set
         */
        public void setWl(WeightedList wl) {
            this.wl = wl;
        }

        /**
         * Returns this so the updated holder can be passed straight to setBothValues.
         */
        public WeightedListWriteable setValue(int choice) {
            this.choice = choice;
            return this;
        }

        @Override
        public String toString() {
            // Looks up the entry at the value column and current choice, e.g. choice 2 with column
            // 0 renders the third row's first value.
            return wl.getValue(valueColumnID, choice).toString();
        }
    }

    /**
     * initialize casts getLastValueCache() to WeightedListLastValueCache, which relies on this
     * factory returning that type.
     */
    @Override
    public Generator.LastValueCache getNewLastValueCacheInstance() {
        return new WeightedListLastValueCache();
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {

        // Not required, so a list can come from a file loaded elsewhere; any exception while
        // parsing the file is passed to error.
        addAttrParser(new StringParser<WeightedListGenerator>(false, true, NODE_PARSER_FILE_NAME,
                NODE_PARSER_FILE_NAME_desc, this) {//declared not required, explanation is set for this node. (!)

            @Override
            public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                try {
                    weightedListFileName = value;
                    WeightedListStore.instance().parse(value);
                } catch (Exception e) {
                    error(e);
                }
            }
        });
        
        // The value column, weight column and list name parsers are all required; they only store
        // strings, and resolution waits for initialize.
        addAttrParser(new StringParser<WeightedListGenerator>(true, true, NODE_PARSER_VALUE_COLUMN,
                NODE_PARSER_VALUE_COLUMN_desc, this) {

            @Override
            public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                valueColumnName = value;
            }
        });
        addAttrParser(new StringParser<WeightedListGenerator>(true, true, NODE_PARSER_WEIGHT_COLUMN,
                NODE_PARSER_WEIGHT_COLUMN_desc, this) {

            @Override
            public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                weightColumnName = value;
            }
        });
        addAttrParser(new StringParser<WeightedListGenerator>(true, true, NODE_PARSER_WEIGHETLIST_NAME,
                NODE_PARSER_WEIGHETLIST_NAME_desc, this) {

            @Override
            public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                weightedListName = value;
            }
        });
        // reference sameChoiceAs
        addNodeParser(new Generator.ReferenceNodeParser(false, true, "sameChoiceAs", NODE_PARSER_sameChoiceAs_desc, this) {

            @Override
            protected void retrieveParsedValue(ReferenceIMPL reference) throws XmlException {
                reference.setElementID("sameChoiceAs");
                sameChoiceAsReference = reference;
            }
        });

    }

    /**
     * Non-static so getChoiceMax can reach the outer generator's list; other generators read the
     * shared choice through the MakeAChoiceLastValueCache methods.
     */
    protected class WeightedListLastValueCache extends Generator.LastValueCache implements MakeAChoiceLastValueCache {

        private int lastWeightedListChoice;

        protected WeightedListLastValueCache() {
            super();
        }

        @Override
        public int getChoice() {
            return lastWeightedListChoice;
        }

        /**
         * @param lastWeightedListChoice the lastWeightedListChoice to set
         */
        public void setLastWeightedListChoice(int lastWeightedListChoice) {
            this.lastWeightedListChoice = lastWeightedListChoice;
        }

        @Override
        public int getChoiceMax() {
            // Reports the size of weight column 0 of the outer list, whichever weight column is
            // configured; wl is set only in initialize.
            return wl.getWeightSize(0);
        }
    }
}
