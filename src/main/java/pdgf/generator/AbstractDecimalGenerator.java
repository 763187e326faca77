/*
 * Generators built on this produce a double that can be cut to a fixed number of decimal places.
 * Subclasses compute a number and pass it to setResult. setResult picks one of three writeables
 * held in fields: an unformatted one, a formatter built for the decimal places, or a
 * long-to-double formatter fed with a scaled long. initStage0_configParsers registers the
 * decimalPlaces parser before the subclass hook, and that parser carries two sub-attributes that
 * set roundPlainValue and roundingMode. No formatted path is used until setDecimalPlaces has run,
 * because it turns formatting on and builds both formatting writeables.
 */
package pdgf.generator;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pdgf.common.NumberUtils;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.core.parser.BooleanParser;
import pdgf.core.parser.LongParser;
import pdgf.core.parser.StringParser;
import pdgf.plugin.Generator;
import pdgf.util.Constants;
import pdgf.util.io.generator.DoubleFormaterWriteable;
import pdgf.util.io.generator.DoubleWriteable;
import pdgf.util.io.generator.LongToDoubleFormatWriteable;
import pdgf.util.io.generator.Writeable;

abstract public class AbstractDecimalGenerator extends Generator {

    /**
     * Compile-time switch read in setResult. While it is true, a rounded plain value goes through
     * NumberUtils.doubleToScaledLongFast into ltdfw. The innermost else branch is reached only
     * when it is false.
     */
    private static final boolean DOUBLE_TO_SCALED_LONG = true;

    public static final String NODE_PARSER_decimalPlaces = "decimalPlaces";

    public static final String NODE_PARSER_decimalPlaces_desc = "Used to format the calculation result. Example: calculation result 3.644345345;  decimalPlaces=3;  formated result -> 3.642";

    public static final String NODE_PARSER_roundPlainValue_desc = "Do rounding to specified 'decimalPlaces' on generated value. "
            + "If false: retain full precision. Generators using this generators output (e.g. by reference or another ComputeGenerator) "
            + "will work with the full precision value. If true, other generators will work with the rounded value. Only available "
            + "if 'decimalPlaces' parameter is specified.";

    public static final String NODE_PARSER_operator = "operator";

    public static final String NODE_PARSER_roundPlainValue = "roundPlainValue";

    public static final String NAN = "NAN";

    public static final String NODE_PARSER_roundPlainValue_roundingMode = "roundingMode";

    /**
     * Meaningful only after setDecimalPlaces has run, which also sets formatDoubleValue.
     */
    private int decimalPlaces;

    /**
     * Stays null until setDecimalPlaces builds it. setResult reads it only when formatDoubleValue
     * is true, and that flag is set in the same call.
     */
    private DoubleFormaterWriteable formatedDoubleValue = null;

    /**
     * A single instance serves every unformatted setResult call, and each call hands it the new
     * double through setValue.
     */
    private final DoubleWriteable unformatedDoubleValue = new DoubleWriteable();

    private boolean formatDoubleValue = false;

    /**
     * Defaults to true. With decimalPlaces set and no roundPlainValue attribute, setResult takes
     * the scaled-long path. The parser's description text also shows this default.
     */
    private boolean roundPlainValue = true;

    private RoundingMode roundingMode = Constants.DEFAULT_ROUNDING_MODE;

    /**
     * Created with the decimal count in setDecimalPlaces and null before that. setResult uses it
     * only on the rounded path, which also requires formatDoubleValue, so it is never read while
     * null.
     */
    LongToDoubleFormatWriteable ltdfw;

    public AbstractDecimalGenerator(final String description) throws ConfigurationException {
        super(description);

    }

    /**
     * Set the result with the specified number of rounding digits.
     * 
     * @param numberResult
     *            The result of the calculation to set.
     */
    protected void setResult(final double numberResult, final FieldValueDTO currentFieldValue) {

        // Each branch assigns this exactly once, and the chosen writeable becomes the field's
        // plain and output value.
        final Writeable result;

        // Without decimalPlaces the raw double is stored at full precision. Example: with
        // decimalPlaces=2 and roundPlainValue true, the value goes to the scaled-long branch; with
        // roundPlainValue false it goes to the formatter built for two places.
        if (isFormatDoubleValue() == false) {
            result = getUnFormatedWriteable().setValue(numberResult);
        } else {

            if (DOUBLE_TO_SCALED_LONG) {
                if (isRoundPlainValue()) {

                    // Both values are read on every call, so this path uses the rounding mode
                    // current at generation time, whenever setRoundingMode ran.
                    final int decimalPlaces = getDecimalPlaces();

                    final RoundingMode roundingMode = getRoundingMode();
                    result = ltdfw.setValue(
                            NumberUtils.doubleToScaledLongFast(numberResult, decimalPlaces, roundingMode));
                } else {

                    result = getFormatedWriteable().setValue(numberResult);
                }

            } else {
                result = getFormatedWriteable().setValue(numberResult);
            }
        }

        // setBothValues takes the single writeable for both the plain and the output value, so
        // both reflect the branch chosen above.
        currentFieldValue.setBothValues(result);
    }

    /**
     * If the {@link #decimalPlaces} attribute is specified, return true.
     * 
     * @return true if the {@link #decimalPlaces} attribute is specified, false if not.
     */
    public boolean isFormatDoubleValue() {
        return formatDoubleValue;
    }

    /**
     * @return the decimalPlaces
     */
    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * @param decimalPlaces
     *            the decimalPlaces to set
     */
    public void setDecimalPlaces(final int decimalPlaces) {
        // Setting any count turns formatting on, including 0. The formatter below is built with
        // the rounding mode current at this call.
        this.decimalPlaces = decimalPlaces;
        // set flag
        formatDoubleValue = true;
        setFormatedWriteable(DoubleFormaterWriteable.getDoubleFormater(decimalPlaces, getRoundingMode()));

        // ltdfw is assigned only here, so it is rebuilt with the latest decimalPlaces whenever
        // this setter runs.
        ltdfw = new LongToDoubleFormatWriteable(decimalPlaces);

    }

    public void setFormatedWriteable(final DoubleFormaterWriteable doubleFormater) {
        this.formatedDoubleValue = doubleFormater;
    }

    public DoubleFormaterWriteable getFormatedWriteable() {
        return formatedDoubleValue;
    }

    public DoubleWriteable getUnFormatedWriteable() {
        return unformatedDoubleValue;
    }

    public void setRoundingMode(final RoundingMode rm) {
        this.roundingMode = rm;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    /**
     * @param roundPlainValue
     *            the roundPlainValue to set
     */
    public void setRoundPlainValue(final boolean roundPlainValue) {
        this.roundPlainValue = roundPlainValue;
    }

    /**
     * @return the roundPlainValue
     */
    public boolean isRoundPlainValue() {
        return roundPlainValue;
    }

    /**
     * Because this method is final, the decimalPlaces parser is registered before any parser a
     * subclass adds through _initStage0_configParsers.
     */
    @Override
    protected final void initStage0_configParsers() throws ConfigurationException {

        addNodeParser(new DecimalPlacesParser(this));

        _initStage0_configParsers();

    }

    /**
     * Subclass hook for its own parsers, called from initStage0_configParsers after the
     * decimalPlaces parser has been added.
     */
    protected abstract void _initStage0_configParsers() throws ConfigurationException;

    /**
     * Parser to retrieve the {@value #NODE_PARSER_decimalPlaces} value.
     * 
     */
    public class DecimalPlacesParser extends LongParser<AbstractDecimalGenerator> {

        /**
         * Accepts 0 to Integer.MAX_VALUE. The attribute is optional, so without it the generator
         * stays unformatted.
         */
        public DecimalPlacesParser(final AbstractDecimalGenerator parent) throws ConfigurationException {
            this(0, Integer.MAX_VALUE, false, true, NODE_PARSER_decimalPlaces,
                    "number of decimal places of output. Example: places=2 -> output: 3.64; places=3 -> 3.642. Default: noLimit",
                    parent);
        }

        public DecimalPlacesParser(final long min, final long max, final boolean isRequired, final boolean isUsed,
                final String nodeTag, final String desc, final AbstractDecimalGenerator parent)
                throws ConfigurationException {
            super(min, max, isRequired, isUsed, nodeTag, desc, parent);

            // The description text embeds the enclosing generator's roundPlainValue as read when
            // this parser is constructed.
            final AbstractParser roundPlainValueParser = new BooleanParser<AbstractDecimalGenerator>(false, true,
                    NODE_PARSER_roundPlainValue,
                    "Do rounding of generated double. if decimalPlaces attribute is specified. Default rounding mode is: "
                            + Constants.DEFAULT_ROUNDING_MODE + ". Default for '" + NODE_PARSER_roundPlainValue
                            + "' is:" + AbstractDecimalGenerator.this.roundPlainValue,
                    parent) {

                @Override
                public void retrieveParsedValues(final boolean value) throws XmlException, ConfigurationException {
                    getParserParent().setRoundPlainValue(value);
                }

            };

            // The value must match a RoundingMode constant name exactly, for example HALF_UP,
            // because RoundingMode.valueOf is case-sensitive.
            final AbstractParser roundingModeParser = new StringParser<AbstractDecimalGenerator>(false, true,
                    NODE_PARSER_roundPlainValue_roundingMode,
                    "Set rounding mode.  Default rounding mode is: " + Constants.DEFAULT_ROUNDING_MODE
                            + " Possible values: " + Arrays.toString(RoundingMode.values()),
                    parent) {

                @Override
                public void retrieveParsedValues(final String value) throws XmlException, ConfigurationException {
                    // RoundingMode.valueOf throws IllegalArgumentException for an unknown name.
                    // That becomes a configuration error listing the allowed names, and
                    // setRoundingMode is not reached.
                    try {
                        getParserParent().setRoundingMode(RoundingMode.valueOf(value));
                    } catch (final IllegalArgumentException e) {
                        error("Rounding mode '" + value + "' does not exist. Default: '"
                                + Constants.DEFAULT_ROUNDING_MODE + "'. Allowed values are: " + getAllowedValues());
                    }

                }

                /**
                 * Calculates the allowed values from {@link RoundingMode#values()}.
                 */
                private List<AllowedValue> calcAllowedVals() {
                    // Builds one AllowedValue per enum constant, in declaration order.
                    // getAllowedValues rebuilds the list on each call.
                    final List<AllowedValue> allowed = new ArrayList<AllowedValue>(RoundingMode.values().length);
                    for (final RoundingMode r : RoundingMode.values()) {
                        allowed.add(new AllowedValue(r.name()));
                    }
                    return allowed;
                }

                @Override
                public List<AllowedValue> getAllowedValues() {
                    return calcAllowedVals();
                };

            };

            // Both parsers are attached as attributes of the decimalPlaces node. setResult reads
            // their values only on the formatted path.
            addSubAttrParser(roundPlainValueParser);
            addSubAttrParser(roundingModeParser);
        }

        @Override
        public void retrieveParsedValues(final long theDecimalPlaces) throws XmlException, ConfigurationException {
            // The int cast is lossless because this parser's maximum is Integer.MAX_VALUE.
            getParserParent().setDecimalPlaces((int) theDecimalPlaces);
        }

    }


}
