package pdgf.core.dbSchema;

import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dataGenerator.beans.Update;
import pdgf.core.dataGenerator.scheduler.Partition;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.GenerationException;
import pdgf.core.exceptions.ReferenceExecption;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.LongParser;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Distribution;
import pdgf.plugin.Generator;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

public class ReferenceIMPL extends Element<Generator> implements Reference {

    private static final Logger log = Logger.getLogger(ReferenceIMPL.class);

    public static final String NODE_PARSER_referencedField = "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_referencedTable = "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_reference = "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_generatorByID = "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_minID = "" + StaticHelper.d("") + "";
    public static final String NODE_PARSER_maxID = "" + StaticHelper.d("") + "";


    public static final String NODE_PARSER_minID_desc =
            NODE_PARSER_minID + "" + StaticHelper.d("") + "" + NODE_PARSER_minID + "" + StaticHelper.d("") + ""
            + NODE_PARSER_maxID + "" + StaticHelper.d("") + "";

    public static final String NODE_PARSER_maxID_desc =
            NODE_PARSER_maxID + "" + StaticHelper.d("") + "" + NODE_PARSER_minID + "" + StaticHelper.d("") + ""
            + NODE_PARSER_maxID + "" + StaticHelper.d("") + "";

    private static final String ATTR_PARSER_minIDFromSchedulerPrepartitioner = "" + StaticHelper.d("") + "";
    private static final String ATTR_PARSER_minIDFromSchedulerPrepartitioner_desc = "" + StaticHelper.d("") + ""
            + NODE_PARSER_minID + "" + StaticHelper.d("") + "";
    private static final String ATTR_PARSER_maxIDFromSchedulerPrepartitioner = "" + StaticHelper.d("") + "";
    private static final String ATTR_PARSER_maxIDFromSchedulerPrepartitioner_desc = "" + StaticHelper.d("") + ""
            + NODE_PARSER_maxID + "" + StaticHelper.d("") + "";

    
    private boolean minIDFromPrepartitioner = false;
    private boolean maxIDFromPrepartitioner = false;

    private String minIDString = null;
    private String maxIDString = null;
    private long minID = 0;
    private long maxID = Integer.MIN_VALUE;

    private String generatorID;
    private int refTableID;
    private Table refTable;
    private String refTableName = null;
    private Field refField;
    private Generator refFieldGenerator;
    private String refFieldName;
    private FieldValueDTO refFieldLocalDTO;
    private UpdateBlackBox refTableUpdateBlackBox;
    private boolean refTableIsIncrementalUpdate;
    private boolean isIntraTupelReference;
    private GenerationContext internalCachedGC = new GenerationContext();
    private int refFieldID;
    private Generator generatorByID;

    
    private Object parentHasDistribution;
    private Distribution parentDistribution;
    private Generator parent;
    private boolean activateLastValueCacheOnReferencedGenerator;


    public ReferenceIMPL() throws XmlException, ConfigurationException {
        this(null);
    }

    public ReferenceIMPL(Generator parent) throws XmlException, ConfigurationException {
        this(parent, NODE_PARSER_reference);
    }

    public ReferenceIMPL(Generator parent, String nodeTagName) throws XmlException, ConfigurationException {
        super(nodeTagName, "" + StaticHelper.d("") + "", parent);
        setName("" + StaticHelper.d("") + "");
    }

    @Override
    protected void initStage3_Referenzes() throws XmlException, ConfigurationException {
        Element e;
        Project p = getProject();
        if (refTableName == null) {//no table given: use the enclosing table
            for (e = this; !(e instanceof Table) && e != null; e = e.getParent()) {
            }
            if (e == null) {
                error("" + StaticHelper.d("") + "");
            }
            refTable = (Table) e;
        } else {//search referenced table
            refTable = p.getTable(refTableName);
        }
        if (refTable == null) {
            throw new XmlException(getNodeInfo() + "" + StaticHelper.d("") + ""
                    + "" + StaticHelper.d("") + "" + refTableName + "" + StaticHelper.d("") + "");
        }
        refField = refTable.getField(refFieldName);
        if (refField == null) {
            throw new XmlException(getNodeInfo() + "" + StaticHelper.d("") + ""
                    + "" + StaticHelper.d("") + "" + refFieldName + "" + StaticHelper.d("") + "" + refTableName + "" + StaticHelper.d("") + "");
        }
        super.initStage3_Referenzes();
    }

    @Override
    public void initStage7_SuperclassInitialize(int workers) throws ConfigurationException, XmlException {
        refTableID = refTable.getTableID();
        refFieldID = refField.getFieldID();
        refFieldGenerator = refField.getGenerator();
        isIntraTupelReference = (getParent().getParentField().getParent() == refTable);
        if ((isIntraTupelReference && activateLastValueCacheOnReferencedGenerator) || Constants.ENABLE_LAST_VALUE_CACHE_FOR_ALL_REFERENCES) {
            refFieldGenerator.enableLastValueCacheHint();
        }
        refFieldLocalDTO = refField.getNewFieldValueDTO();
        refTableIsIncrementalUpdate = refTable.isIncrementalUpdate();
        //try to find generator to match GeneratorID
        if (!(generatorID == null || generatorID.isEmpty())) {
            Element e = StaticHelper.getElementByID(refField, generatorID);
            if (e instanceof Generator) {
                generatorByID = (Generator) e;
            } else {
                error("" + StaticHelper.d("") + "" + generatorID + "" + StaticHelper.d("") + "" + refField.getNodeInfo());
            }
        }
        else 
            generatorByID = refFieldGenerator;
        
        if(activateLastValueCacheOnReferencedGenerator){
            enableLastValueCache();
        }

        //cache parent generator data
        parentHasDistribution = getParent().usesDistribution();
        parentDistribution = getParent().getDistribution();
        parent = getParent();

        if (getProject().isClone()) {
            ReferenceIMPL source = (ReferenceIMPL) getCloneSource();
            this.minID = source.minID;
            this.maxID = source.maxID;

        } else {

            if (minIDFromPrepartitioner) {
                Partition prePartition = refTable.getScheduler().getPartitioner().getPrePartition(getProject(), refTable);
                this.minID = prePartition.rowStart;
                if (log.isDebugEnabled()) {
                    log.debug("" + StaticHelper.d("") + "" + minID + "" + StaticHelper.d("") + "" + refTable.getSize() + "" + StaticHelper.d("") + "" + this);
                }
            }
            if (maxIDFromPrepartitioner) {
                Partition prePartition = refTable.getScheduler().getPartitioner().getPrePartition(getProject(), refTable);
                this.maxID = prePartition.rowStop;
                if (log.isDebugEnabled()) {
                    log.debug("" + StaticHelper.d("") + "" + maxID + "" + StaticHelper.d("") + "" + refTable.getSize() + "" + StaticHelper.d("") + "" + this);
                }
            }

            if (minIDString != null) {
                try {
                    minID = LongParser.parseStringToLong(minIDString, this);
                } catch (ParseException e) {
                    getNodeParser(NODE_PARSER_minID).error(e);
                }
                if (minID < 0) {
                    getNodeParser(NODE_PARSER_minID).error("" + StaticHelper.d("") + "" + minID);
                }
            }
            if (maxIDString != null) {
                try {
                    maxID = LongParser.parseStringToLong(maxIDString, this);
                } catch (ParseException e) {
                    getNodeParser(NODE_PARSER_maxID).error(e);
                }
                if (maxID < 0) {
                    getNodeParser(NODE_PARSER_maxID).error("" + StaticHelper.d("") + "" + maxID);
                }
            }
            if (maxID < 0) {
                maxID = refTable.getSize() - 1;
            }
            if (maxID < minID) {
                throw new ConfigurationException(NODE_PARSER_maxID + "" + StaticHelper.d("") + "" + maxID + "" + StaticHelper.d("") + "" + NODE_PARSER_minID + "" + StaticHelper.d("") + "" + minID + "" + StaticHelper.d("") + "");
            }
        }
    }

    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
        if (refTableIsIncrementalUpdate) {
            refTableUpdateBlackBox = refTable.getUpdateBlackBox();
            if (refTableUpdateBlackBox == null) {
                error("" + StaticHelper.d("") + "");
            }
        }
    }

    @Override
    public FieldValueDTO getReferencedValue(long id, int updateID, GenerationContext currentGC) throws ReferenceExecption {
        getReferencedValue(id, updateID, currentGC, refFieldLocalDTO, null);
        return refFieldLocalDTO;
    }

    @Override
    public GenerationContext getReferencedValue(long id, int updateID, GenerationContext currentGC, FieldValueDTO currentFieldValue) throws ReferenceExecption {
        return getReferencedValue(id, updateID, currentGC, currentFieldValue, null);
    }

    @Override
    public GenerationContext getReferencedValue(long id, int updateID, GenerationContext providedGC, FieldValueDTO currentFieldValue, Update providedUpdate) throws ReferenceExecption {

        if (updateID < 0) {
            throw new GenerationException("" + StaticHelper.d("") + "" + updateID);
        }

        final int fieldUpdateID;
        final GenerationContext gcToUse;

        if (!refTableIsIncrementalUpdate) {

            fieldUpdateID = 0;
            gcToUse = internalCachedGC;
            gcToUse.setRowIDinfo(id, id, 0);

        } else {
            //an intra tuple reference may reuse the update of the provided generation context
            //if it holds the same row ID and table ID; this avoids blackbox requests

            if (isIntraTupelReference && validateUpdate(providedGC.getUpdate(), id, updateID, refTableID)) {
                /*
                 * in tuple reference: the provided gc can be used as it is
                */
                gcToUse = providedGC;
                /* we will use the inner update in the gc */
                final Update updateToUse = gcToUse.getUpdate();
                //ask the generator 
                fieldUpdateID = updateToUse.getFieldUpdateID(refFieldID);
                if (Constants.VALIDATE_MODE) {
                    verifyChosenIds(id, fieldUpdateID, updateToUse);
                }
            } else if (validateUpdate(providedUpdate, id, updateID, refTableID)) {
                /*
                *  the update provided by the caller is still valid, so no blackbox request is needed,
                *  but it has to be put into the internal gc.
                 */
                final Update updateToUse = providedUpdate;
                gcToUse = internalCachedGC;
                gcToUse.setUpdate(updateToUse);
                //ask the generator 
                fieldUpdateID = updateToUse.getFieldUpdateID(refFieldID);
                if (Constants.VALIDATE_MODE) {
                    verifyChosenIds(id, fieldUpdateID, updateToUse);
                }
            } else {
                /*
                 * no matching update available: request it from the blackbox
                 */
                final Update updateToUse = refTableUpdateBlackBox.getUpdate(id, updateID);
                gcToUse = internalCachedGC;
                gcToUse.setUpdate(updateToUse);
                //ask the generator 
                fieldUpdateID = updateToUse.getFieldUpdateID(refFieldID);
                if (Constants.VALIDATE_MODE) {
                    verifyChosenIds(id, fieldUpdateID, updateToUse);
                }
            }
        }
        refFieldGenerator.getNextValue(id, fieldUpdateID, gcToUse, currentFieldValue);
 
        if (!getLastValueCacheOfGenByID().isCacheHit(gcToUse)) {
            throwInvalidReferenceExcpetion(gcToUse);
        }
        getLastValueCacheOfGenByID().retriveCachedValues(currentFieldValue);
        return gcToUse;
    }

    private void throwInvalidReferenceExcpetion(GenerationContext gcToUse) {
        throw new ReferenceExecption("" + StaticHelper.d("") + "" + this + "" + StaticHelper.d("") + "" + generatorByID + ""
                + "" + StaticHelper.d("") + "" + gcToUse + "" + StaticHelper.d("") + "" + getLastValueCacheOfGenByID());
    }
    static final AtomicLong reuseUpdateObjcounter = new AtomicLong();

    /**
     * Fills the value of the referenced field from the same tuple, using the
     * provided generation context.
     *
     * @param providedGC
     * @param currentFieldValue
     */
    @Override
    public void getIntraTupelReference(GenerationContext providedGC, FieldValueDTO currentFieldValue) {
        if (Constants.VALIDATE_MODE) {
            if (!isIntraTupelReference) {
                notIntraTupleRefError();
            }
        }
        final int fieldUpdateID = refTableIsIncrementalUpdate
                ? providedGC.getUpdate().getFieldUpdateID(refFieldID)
                : 0;

        refFieldGenerator.getNextValue(providedGC.getID(), fieldUpdateID, providedGC, currentFieldValue);
    }

    public void notIntraTupleRefError() throws IllegalAccessError {
        throw new IllegalAccessError("" + StaticHelper.d("") + "");
    }


    private void verifyChosenIds(long id, int fieldUpdateID, Update updateToUse) {
        final int updateID = updateToUse.getUpdateID();
        final int lastvalidUpdateID = refTableUpdateBlackBox.getLastUpdateID();
        final int newInUpdateID = refTableUpdateBlackBox.getNewInWhichUpdateID(id);
        final long maxID = refTableUpdateBlackBox.getMaxID(updateID);
        final long maxID_minusOneUpdateID = updateID > 0 ? refTableUpdateBlackBox.getMaxID(updateID - 1) : -1;

        //chain of position checks
        final boolean updateIDBoundsCheck = updateID >= 0 && updateID <= lastvalidUpdateID;//global count of updates
        final boolean fieldUpdateIDBoundsCheck = fieldUpdateID >= 0 && fieldUpdateID <= updateID;
        final boolean fieldUpdateIDBeforeNewCheck = fieldUpdateID >= newInUpdateID && fieldUpdateID <= updateID;
        final boolean idBoundsCheck = 0 <= id && id <= maxID;
        final boolean idActionBoundsCheck = updateToUse.getAction() == UpdateBlackBox.ACTION.ACTION_NEW || id <= maxID_minusOneUpdateID;
        final boolean actionNewIdBoundsCheck = updateToUse.getAction() != UpdateBlackBox.ACTION.ACTION_NEW || (updateToUse.getAction() == UpdateBlackBox.ACTION.ACTION_NEW && id > maxID_minusOneUpdateID && id <= maxID);
        final boolean actionNewUpdateIDMatchCheck = updateToUse.getAction() != UpdateBlackBox.ACTION.ACTION_NEW || (refTableUpdateBlackBox.getNewInWhichUpdateID(id) == fieldUpdateID && fieldUpdateID == updateToUse.getUpdateID());

        if (!updateIDBoundsCheck
                || !fieldUpdateIDBoundsCheck
                || !fieldUpdateIDBeforeNewCheck
                || !idBoundsCheck
                || !idActionBoundsCheck
                || !actionNewIdBoundsCheck
                || !actionNewUpdateIDMatchCheck) {
            throw new GenerationException("" + StaticHelper.d("") + "" + getNodeInfo() + "" + StaticHelper.d("") + "" + refField.getNodeInfo() + "" + StaticHelper.d("") + "" + id + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + "" + fieldUpdateID
                    + "" + StaticHelper.d("") + ""
                    + "" + (updateIDBoundsCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                    + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + ""
                    + "" + lastvalidUpdateID + "" + StaticHelper.d("") + ""
                    + "" + (fieldUpdateIDBoundsCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                    + "" + StaticHelper.d("") + ""
                    + "" + "" + StaticHelper.d("") + "" + fieldUpdateID + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + ""
                    + "" + (fieldUpdateIDBeforeNewCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                    + "" + StaticHelper.d("") + ""
                    + "" + "" + StaticHelper.d("") + "" + newInUpdateID + "" + StaticHelper.d("") + "" + fieldUpdateID + "" + StaticHelper.d("") + ""
                    + "" + updateID + "" + StaticHelper.d("") + ""
                    + "" + (idBoundsCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                    + "" + StaticHelper.d("") + ""
                    + ("" + ("" + StaticHelper.d("") + "" + id + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + "" + maxID + ""
                            + "" + (idActionBoundsCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                            + "" + StaticHelper.d("") + "" + "" + "" + StaticHelper.d("") + "" + id + "" + StaticHelper.d("") + "" + (updateID - 1) + "" + StaticHelper.d("") + ""
                            + "" + maxID_minusOneUpdateID + "" + StaticHelper.d("") + ""
                            + "" + (actionNewIdBoundsCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                            + "" + StaticHelper.d("") + "" + "" + "" + StaticHelper.d("") + "" + (updateID - 1) + "" + StaticHelper.d("") + ""
                            + "" + maxID_minusOneUpdateID + "" + StaticHelper.d("") + "" + id + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + "" + maxID + "" + StaticHelper.d("") + ""
                            + "" + (actionNewUpdateIDMatchCheck ? ("" + StaticHelper.d("") + "") : ("" + StaticHelper.d("") + ""))
                            + "" + StaticHelper.d("") + "" + "" + "" + StaticHelper.d("") + "" + id + "" + StaticHelper.d("") + "" + refTableUpdateBlackBox.getNewInWhichUpdateID(id) + "" + StaticHelper.d("") + ""
                            + "" + fieldUpdateID + "" + StaticHelper.d("") + "" + updateToUse.getUpdateID() + "" + StaticHelper.d("") + "") + "") + ""
                    + "" + "" + StaticHelper.d("") + "" + updateID + "" + StaticHelper.d("") + "" + refTableUpdateBlackBox.getNewIDsCountInUpdate(updateID) + "" + StaticHelper.d("") + ""
                    + "" + updateID + "" + StaticHelper.d("") + "" + refTableUpdateBlackBox.getChangedIDsCountInUpdate(updateID) + "" + StaticHelper.d("") + ""
                    + "" + updateID + "" + StaticHelper.d("") + "" + refTableUpdateBlackBox.getDeletedIDsCountInUpdate(updateID) + "" + StaticHelper.d("") + ""
                    + "" + updateToUse);
        }
    }

    private static boolean validateUpdate(Update providedUpdate, long id, int updateID, int refTableID) {
        return providedUpdate != null && providedUpdate.equals(id, updateID, refTableID);
    }

    @Override
    public Field getRefField() {
        return refField;
    }

    @Override
    public Table getRefTable() {
        return refTable;
    }

    @Override
    public String getRefTableName() {
        return refTableName;
    }

    @Override
    public boolean getRefTableIsIncrementalUpdateTable() {
        return this.refTableIsIncrementalUpdate;
    }

    @Override
    public String getRefFieldName() {
        return this.refFieldName;
    }

    @Override
    public Generator getReferencedGenerator() {
        return generatorByID;
    }

    @Override
    public long getRandomExistingID(AbstractPDGFRandom rng, int updateID) {
        if (refTableIsIncrementalUpdate) {
            return refTableUpdateBlackBox.getRandomExistingID(rng, parentDistribution, updateID);
        }
        return parent.getRandomSample(minID, maxID, rng);

    }

    @Override
    public long getRefTableMaxID(int updateID) {
        if (refTableIsIncrementalUpdate) {
            return refTableUpdateBlackBox.getMaxID(updateID);
        }
        return maxID;
    }

    @Override
    public int getRefTableID() {
        return refTableID;
    }

    @Override
    public boolean isIntraTupelReference() {
        return isIntraTupelReference;
    }

    public String toString_Debug() {
        return this.getClass().getSimpleName() + "" + StaticHelper.d("") + "" + isIntraTupelReference + ""
                + StaticHelper.d("") + "" + refTableIsIncrementalUpdate + "" + StaticHelper.d("") + ""
                + getNodeInfo() + "" + StaticHelper.d("") + "" + refFieldGenerator.getNodeInfo() + "" + StaticHelper.d("") + "";
    }

    @Override
    protected void initStage0_configParsers_() throws ConfigurationException {
        this.getAttrParser("").setUsed(true);
        removeAttrParser("name");
        addAttrParser(new BooleanParser<Element>(false, true, ATTR_PARSER_minIDFromSchedulerPrepartitioner, ATTR_PARSER_minIDFromSchedulerPrepartitioner_desc, this) {

            @Override
            public void retrieveParsedValues(boolean theParsedValue) throws XmlException, ConfigurationException {
                minIDFromPrepartitioner = theParsedValue;
            }
        });
        addAttrParser(new BooleanParser<Element>(false, true, ATTR_PARSER_maxIDFromSchedulerPrepartitioner, ATTR_PARSER_maxIDFromSchedulerPrepartitioner_desc, this) {

            @Override
            public void retrieveParsedValues(boolean theParsedValue) throws XmlException, ConfigurationException {
                maxIDFromPrepartitioner = theParsedValue;
            }
        });
        addAttrParser(new ForeignFieldNodeParser(true, true, this));
        addAttrParser(new ForeignTableNodeParser(false, true, this));
        addAttrParser(new GeneratorByID(false, true, this));

        addNodeParser(new StringParser(false, true, NODE_PARSER_minID, NODE_PARSER_minID_desc, this) {

            @Override
            public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                minIDString = value;
            }
        });
        addNodeParser(new StringParser(false, true, NODE_PARSER_maxID, NODE_PARSER_maxID_desc, this) {

            @Override
            public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                maxIDString = value;
            }
        });
    }

    private class ForeignTableNodeParser extends AbstractParser<ReferenceIMPL> {

        public ForeignTableNodeParser(boolean required, boolean used, ReferenceIMPL parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_referencedTable, parent, "" + StaticHelper.d("") + "");
        }

        @Override
        protected void parse(Node node) throws XmlException {
            refTableName = node.getTextContent();
        }
    }

    private class ForeignFieldNodeParser extends AbstractParser<ReferenceIMPL> {

        public ForeignFieldNodeParser(boolean required, boolean used, ReferenceIMPL parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_referencedField, parent, "" + StaticHelper.d("") + "");
        }

        @Override
        protected void parse(Node node) throws XmlException {
            refFieldName = node.getTextContent();
        }
    }

    private class GeneratorByID extends AbstractParser<ReferenceIMPL> {

        public GeneratorByID(boolean required, boolean used, ReferenceIMPL parent) throws ConfigurationException {
            super(required, used, NODE_PARSER_generatorByID, parent, "" + StaticHelper.d("") + "");
        }

        @Override
        protected void parse(Node node) throws XmlException {

            generatorID = node.getTextContent();
        }
    }
    /**
     * If the generator ID attribute is set, this generator may be another one
     * than the generator of the referenced field.
     *
     * @return the last value cache of the generator selected by ID
     */
    @Override
    public Generator.LastValueCache getLastValueCacheOfGenByID() {
        return generatorByID.getLastValueCache();
    }

    public void enableLastValueCache() {
        this.refFieldGenerator.enableLastValueCacheHint();
        if (generatorByID != null) {
            this.generatorByID.enableLastValueCacheHint();
        }

    }

    @Override
    public void setAutoActivateLastValueCacheOnReferencedGenerator(boolean activateLastValueCacheOnReferencedGenerator) {
        this.activateLastValueCacheOnReferencedGenerator = activateLastValueCacheOnReferencedGenerator;
    }
}
