package pdgf.plugin;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.exceptions.ConfigurationException;

/**
 * Base of the distributions a generator may draw its random samples from (node "distribution").
 */
public abstract class Distribution extends Element<Generator> implements PDGFPlugin {

    public Distribution(String description) throws ConfigurationException {
        super(Generator.NODE_PARSER_distribution, description);
    }

    /**
     * Must return a value in [min, max], both included, as getRandomSample promises. It is only
     * called with max > min.
     */
    public abstract long getLongSample(long min, long max, AbstractPDGFRandom rng);

    @Override
    public void initStage7_SuperclassInitialize(int workers) throws ConfigurationException, XmlException {
    }
}
