/*
 * Turns the configured value text, taken in by the value node parser set up in stage 0, into the
 * one object every row receives. initialize tries a Long, then a Double, and wraps a parsed number
 * together with its original text in a StaticValueWriteable; text that is neither stays a String,
 * and missing text stays null. nextValue then sets that same object as both values of each field
 * without drawing from the rng.
 */
package pdgf.generator;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.io.generator.StaticValueWriteable;

/**
 * Emits the same configured value in every row; a number keeps its text and is a Number for
 * generators that compute with it. Without a value node it emits null.
 */
public class StaticValueGenerator extends Generator {

    public static final String NODE_PARSER_value = "value";

    private String text;
    private Object staticValue;

    public StaticValueGenerator() throws ConfigurationException {
        super("Generates the same value in every row, as given in <" + NODE_PARSER_value + ">");
    }

    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
        staticValue = text;
        if (text != null) {
            try {
                // The trimmed text is parsed so " 42 " counts as a number while the untrimmed text
                // is kept; "3.5" fails here and is tried again as a Double.
                staticValue = new StaticValueWriteable(Long.valueOf(text.trim()), text);
            } catch (NumberFormatException e) {
                try {
                    staticValue = new StaticValueWriteable(Double.valueOf(text.trim()), text);
                } catch (NumberFormatException notANumber) {
                    // plain text
                }
            }
        }
    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) {
        fv.setBothValues(staticValue);
    }

    public Object getStaticValue() {
        return staticValue;
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        addNodeParser(new StringParser<StaticValueGenerator>(false, true, NODE_PARSER_value, "the value to generate", this) {
            @Override
            public void retrieveParsedValues(String value) {
                text = value;
            }
        });
    }
}
