package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/**
 * Outputs the value of the referenced field in a row of the referenced table, by default a random
 * existing row (of the current update, if that table is an incremental update table).
 */
public class DefaultReferenceGenerator extends Generator {

    public DefaultReferenceGenerator() throws ConfigurationException {
        super("Outputs the value of the referenced field in a random existing row of the referenced table");
    }

    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
        // nextValue uses the reference without a null check, so its absence must be rejected here.
        if (getReference() == null) {
            error("no reference defined");
        }
    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) throws Exception {
        Reference reference = getReference();
        // Rows of an incremental update table are chosen within the current update; other tables
        // always use update 0.
        int updateID = reference.getRefTableIsIncrementalUpdateTable() ? gc.getUpdateID() : 0;
        long id = getRandomIDForReference(rng, gc, updateID);
        GenerationContext used = reference.getReferencedValue(id, updateID, gc, fv);
        // Records the chosen row and its update so that sameChoiceAs can pick the same row.
        getLastValueCache().setReferenceIDs(id, updateID, used.getUpdate());
    }

    /** @return the row of the referenced table to take the value from */
    protected long getRandomIDForReference(AbstractPDGFRandom rng, GenerationContext gc, int updateID) throws XmlException {
        return getReference().getRandomExistingID(rng, updateID);
    }

    public Reference getReference() {
        return getReference(0);
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        // Exactly one reference, and the distribution node is optional.
        setReferencesUsed(1, 1);
        setDistributionRequired(false);
    }
}
