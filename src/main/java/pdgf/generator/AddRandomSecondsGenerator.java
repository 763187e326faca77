package pdgf.generator;

import java.util.ArrayList;

import pdgf.Controller;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.ReferenceIMPL;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.LongParser;
import pdgf.plugin.AbstractPDGFRandom;

/**
 * Adds a random number of seconds to a date retrieved via a reference to a field of the same
 * table.
 */
public class AddRandomSecondsGenerator extends DateTimeGenerator {

    /**
     * See {@link #setMin(long)} documentation.
     */
    public static final String NODE_PARSER_min = "min";

    /**
     * See {@link #setMin(long)} documentation.
     */
    public static final String NODE_PARSER_min_desc = "minimum value of seconds to add";

    /**
     * See {@link #setMax(long)} documentation.
     */
    public static final String NODE_PARSER_max = "max";

    /**
     * See {@link #setMax(long)} documentation.
     */
    public static final String NODE_PARSER_max_desc = "maximum value of seconds to add";

    /**
     * Description of the {@link AddRandomSecondsGenerator} generator.
     */
    private static final String GENERATOR_AddRandomSeconds_desc = String
            .format("Adds a random number (between [%s, %s] parameters) of seconds to a date retrieved by a reference.", NODE_PARSER_min, NODE_PARSER_max);

    /**
     * Inclusive span in milliseconds; for min=0 and max=10 this is 10000 - 0 + 1 = 10001. It is
     * not read in nextValue.
     */
    private long range;

    private long minInMilliseconds;

    private long maxInMilliseconds;

    private Reference sourceFieldReference;

    private long min = 0;

    private long max = 0;

    public AddRandomSecondsGenerator() throws ConfigurationException {
        super(GENERATOR_AddRandomSeconds_desc);
    }

    @Override
    synchronized public void initialize(final int workers) throws ConfigurationException, XmlException {

        // Registers with the data generator before the reference is checked; error() below may
        // abort initialization.
        Controller.getInstance().getDataGenerator().registerMemoryAllocator(this);

        myParentTable = getParentField().getParent();

        // Seconds are converted to milliseconds without an overflow check, so values beyond about
        // ±9.2e15 seconds wrap around.
        minInMilliseconds = getMin() * 1000;
        maxInMilliseconds = getMax() * 1000;
        range = maxInMilliseconds - minInMilliseconds + 1;

        sourceFieldReference = getReference(0);

        // Only references within the same tuple are allowed; the referenced value is read from the
        // row being generated.
        if (sourceFieldReference.isIntraTupelReference() == false) {
            error(((ReferenceIMPL) sourceFieldReference).getXmlNode(), " reference points to an foreign table. "
                    + "You must only specify fields of Table: '"
                    + getParentField().getParent().getName() + "'");
        }

    }

    @Override
    public void nextValue(final AbstractPDGFRandom rng, final GenerationContext gc, final FieldValueDTO currentFieldValue) throws XmlException {

        // Read before the reference lookup overwrites currentFieldValue. For multi-value fields
        // the plain value holds the list index.
        final Object currentIndex = currentFieldValue.getPlainValue();

        // fetch the referenced value into currentFieldValue
        sourceFieldReference.getReferencedValue(gc.getID(), gc.getUpdateID(), gc, currentFieldValue);

        Object tmp = currentFieldValue.getValue();

        // to handle reference values of multi value fields
        if (tmp instanceof ArrayList) {

            final ArrayList<?> valueList = (ArrayList<?>) tmp;

            if (currentIndex instanceof Integer) {
                final int i = (Integer) currentIndex;
                // No bounds check; an index outside the referenced list throws
                // IndexOutOfBoundsException.
                tmp = valueList.get(i);
            } else {
                error("When dealing with a list, the plain value must contain the current list index to process, but value was: " + currentIndex.getClass()
                        + " = " + currentIndex);
            }
        }
        if (tmp instanceof Number) {

            // The referenced value is taken as milliseconds and gets a random offset between
            // minInMilliseconds and maxInMilliseconds.
            final long currentDate = ((Number) tmp).longValue() + getRandomSample(minInMilliseconds, maxInMilliseconds, rng);

            currentFieldValue.setBothValues(dfValue.setValue(currentDate));
            return;
        } else {
            notANumberError();
        }

    }

    /**
     * Reports that the referenced value is not a number.
     * 
     * @throws XmlException
     */
    private void notANumberError() throws XmlException {
        error("Reference " + sourceFieldReference + " did not contain a Number");
    }

    /**
     * Minimum number of seconds to add.
     * 
     * @param value
     *            the new minimum
     */
    public void setMin(final long value) {
        min = value;
    }

    /**
     * Get the minimum number of seconds to add.
     * 
     * @return the min
     */
    public long getMin() {
        return min;
    }

    /**
     * Maximum number of seconds to add.
     * 
     * @param value
     *            the new maximum
     */
    public void setMax(final long value) {
        max = value;
    }

    /**
     * Get the maximum number of seconds to add.
     * 
     * @return the max
     */
    public long getMax() {
        return max;
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {

        super.initStage0_configParsers();

        setReferencesUsed(1, 1);

        addNodeParser(new LongParser(Long.MIN_VALUE, Long.MAX_VALUE, true, true, NODE_PARSER_min, NODE_PARSER_min_desc, this) {
            @Override
            public void retrieveParsedValues(final long theParsedValue) throws XmlException, ConfigurationException {
                AddRandomSecondsGenerator.this.setMin(theParsedValue);
            }
        });
        addNodeParser(new LongParser(Long.MIN_VALUE, Long.MAX_VALUE, true, true, NODE_PARSER_max, NODE_PARSER_max_desc, this) {
            @Override
            public void retrieveParsedValues(final long theParsedValue) throws XmlException, ConfigurationException {
                AddRandomSecondsGenerator.this.setMax(theParsedValue);
            }
        });

        /*
         * As a relative date generator, start and end dates are not required.
         */
        getNodeParser("startDate").setRequired(false);
        getNodeParser("endDate").setRequired(false);

    }
}
