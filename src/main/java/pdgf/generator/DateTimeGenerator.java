/*
 * Produces a random date-time between two configured dates, printed with a date format. The node
 * parsers only store startDate, endDate and format as strings. initialize later parses both dates
 * with the final format into epoch milliseconds and checks their order, so the XML nodes may come
 * in any order. nextValue draws a millisecond value from start to end and passes it to dfValue for
 * printing.
 */
package pdgf.generator;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.Constants;
import pdgf.util.caching.MemoryAllocatorIF;
import pdgf.util.io.generator.DateFormaterWriteable;

/**
 * Generates a random point in time in [startDate, endDate] (millisecond steps), printed with
 * format. Both dates are written in that format.
 */
public class DateTimeGenerator extends Generator implements MemoryAllocatorIF {

    public static final String NODE_PARSER_startDate = "startDate";
    public static final String NODE_PARSER_endDate = "endDate";
    public static final String NODE_PARSER_format = "format";

    /**
     * Starts with the default and is replaced together with format by the format node.
     */
    protected DateFormaterWriteable dfValue = DateFormaterWriteable.getDateFormater(Constants.DATETIME_FORMAT_DEFAULT);
    protected Table myParentTable;
    private String format = Constants.DATETIME_FORMAT_DEFAULT;
    private String startDate;
    private String endDate;
    /**
     * Epoch milliseconds, set by initialize; nextValue needs initialize to have run first.
     */
    private long start;
    private long end;

    public DateTimeGenerator() throws ConfigurationException {
        this("Generates a random date and time between <" + NODE_PARSER_startDate + "> and <" + NODE_PARSER_endDate
                + ">, printed in <" + NODE_PARSER_format + "> (default: " + Constants.DATETIME_FORMAT_DEFAULT + ")");
    }

    public DateTimeGenerator(String description) throws ConfigurationException {
        super(description);
    }

    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {
        Field f = getParentField();
        // Without a parent field, the parent table stays null.
        myParentTable = f == null ? null : f.getParent();
        start = parseDate(NODE_PARSER_startDate, startDate);
        end = parseDate(NODE_PARSER_endDate, endDate);
        if (end < start) {
            error(NODE_PARSER_endDate + " " + endDate + " is before " + NODE_PARSER_startDate + " " + startDate);
        }
    }

    private long parseDate(String node, String date) throws XmlException {
        try {
            // SimpleDateFormat uses the JVM's default time zone and is lenient by default, so
            // out-of-range fields such as month 13 roll over instead of failing.
            return new SimpleDateFormat(format).parse(date).getTime();
        } catch (ParseException e) {
            getNodeParser(node).error(node + " '" + date + "' does not match the format '" + format + "'");
            // Reached only if the node parser's error call returns instead of throwing; the date
            // then becomes epoch 0.
            return 0;
        }
    }

    @Override
    public void nextValue(AbstractPDGFRandom rng, GenerationContext gc, FieldValueDTO fv) throws Exception {
        fv.setBothValues(dfValue.setValue(getRandomSample(start, end, rng)));
    }

    @Override
    public Table getParentTable() {
        return myParentTable;
    }

    @Override
    public long getMemorySize() {
        return 0;
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        addNodeParser(new StringParser<Generator>(true, true, NODE_PARSER_startDate, "first possible date", this) {
            @Override
            public void retrieveParsedValues(String value) {
                startDate = value;
            }
        });
        addNodeParser(new StringParser<Generator>(true, true, NODE_PARSER_endDate, "last possible date", this) {
            @Override
            public void retrieveParsedValues(String value) {
                endDate = value;
            }
        });
        addNodeParser(new StringParser<Generator>(false, true, NODE_PARSER_format, "date and time format, as in java.text.SimpleDateFormat", this) {
            @Override
            public void retrieveParsedValues(String value) throws XmlException {
                // If the pattern is rejected, neither dfValue nor format changes, so the dates are
                // still parsed with the earlier format.
                try {
                    dfValue = DateFormaterWriteable.getDateFormater(value);
                    format = value;
                } catch (IllegalArgumentException e) {
                    error(e);
                }
            }
        });
    }
}
