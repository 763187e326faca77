package pdgf.generator;

import org.apache.log4j.Logger;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

/**
 * Runs one subgenerator and records its numeric result as the last random ID, for use by reference
 * generators in sameChoiceAs mode.
 */
public class AsReferenceChoiceGenerator extends Generator {

    private static final Logger log = Logger.getLogger(AsReferenceChoiceGenerator.class);

    /**
     * Set the last runs ID as choice in the{@link LastValueCache} of this generator. That is used
     * by reference generators with 'sameChoiceAs' attribute. The {@link LastValueCache} is relied
     * upon here.
     * 
     * @throws ConfigurationException
     */
    public AsReferenceChoiceGenerator() throws ConfigurationException {
        super("Sets the value returned from a child generator as \'last choice\' "
                + "which is used by reference generators sameChoiceAs mode");
    }

    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {

    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO currentFieldValue) throws Exception {
        // run the Generator
        runSubGenerator(0, rng, gc, currentFieldValue);

        LastValueCache thisLVC = getLastValueCache();
        // The reference IDs are bound to subgenerator 0, so sameChoiceAs readers resolve against
        // that generator.
        thisLVC.setReferenceIDs(this.getSubGenerators()[0]);

        // Non-numeric results are reported through error() and the cached last ID is left
        // unchanged.
        if (currentFieldValue.getValue() instanceof Number) {
            // the subgenerator's value is used as the random id
            long randomID = ((Number) currentFieldValue.getValue()).longValue();

            thisLVC.setLastRandomID(randomID);

        } else {
            error("SubGenerator did not return a number which can be used as \'referencedIDToUse\' in lastValue cache. Value was: " + currentFieldValue.getValue());
        }

    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        setSubGeneratorsUsed(1, 1);
    }

}
