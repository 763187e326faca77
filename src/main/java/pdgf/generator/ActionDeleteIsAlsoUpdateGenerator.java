/*
 * Wraps one subgenerator. When the current update action is a delete, it re-seeds the random
 * generator from its own next long before running that subgenerator, so the subgenerator computes
 * a value other than the one the unchanged stream would give. For any other action the
 * subgenerator runs on the generator as given.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.UpdateBlackBox;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.CycleException;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;

public class ActionDeleteIsAlsoUpdateGenerator extends Generator {

    public ActionDeleteIsAlsoUpdateGenerator() throws ConfigurationException {
        super("Transforms a 'delete' action into a 'change' action. "
                + "In Action=='delete': instead of retrieving the last state of a field, "
                + "re-seed the RandomNumberGenerator and run the specified subgenerator. "
                + "Because of the re-seed the subgenerator will calculate a new (updated) value.");
    }

    @Override
    public void initialize(final int workers) throws ConfigurationException, XmlException {

    }

    @Override
    public void nextValue(final AbstractPDGFRandom rng, final GenerationContext generationContext, final FieldValueDTO currentFieldValue)
            throws CycleException, Exception {

        // Only the delete action alters the stream. Drawing the new seed from rng itself keeps the
        // result tied to the incoming generator state.
        if (generationContext.getUpdate().getAction() == UpdateBlackBox.ACTION.ACTION_DELETE) {

            /*
             * Re-seed so that the subgenerator computes a new value
             */
            rng.setSeed(rng.nextLong());
        }
        runSubGenerator(0, rng, generationContext, currentFieldValue);
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        // nextValue runs only index 0, matching the count of one configured here.
        setSubGeneratorsUsed(1, 1);
    }

}
