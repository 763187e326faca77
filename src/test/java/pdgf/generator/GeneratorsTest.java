/*
 * Tests generator plugins end to end: each case builds a generator from an XML fragment through
 * ElementFactory, runs its two init stages, then draws values row by row with a random source
 * reseeded per row, and asserts on the string form of each value. The values helper runs generate
 * twice with seed 42 and compares the lists, so every case that uses it also checks that output is
 * deterministic. The error helper draws one row and returns the exception's message. The shared
 * Controller is set once before any test and is handed to a new Project for each fragment. One
 * test reads values through the last-value cache, and one instantiates each non-abstract,
 * non-nested generator plugin class by reflection.
 */
package pdgf.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import pdgf.Controller;
import pdgf.ProgramStart;
import pdgf.common.util.xml.XMLUtil;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.AbstractParser;
import pdgf.distribution.WeightedListBuilder;
import pdgf.plugin.Generator;
import pdgf.util.ElementFactory;
import pdgf.util.random.PdgfDefaultRandom;

/**
 * Generators made from XML fragments by ElementFactory and initialized as the program does; each
 * row is generated with an rng seeded for that row, as a worker's getNextValue does.
 */
public class GeneratorsTest {

    /**
     * Static and set in start, because the static helpers need it to build each Project.
     */
    private static Controller controller;

    @BeforeClass
    public static void start() {
        controller = ProgramStart.controller();
    }

    /** The values of rows 0..rows-1, after checking that the same seed gives the same values. */
    private static List<String> values(String xml, int rows) throws Exception {
        // A mismatch between two fresh runs with the same seed fails the calling test here, before
        // its own assertions run.
        List<String> first = generate(xml, rows, 42);
        assertEquals(first, generate(xml, rows, 42));
        return first;
    }

    private static Generator generator(String xml) throws Exception {
        // The fragment is encoded as UTF-8 bytes and parsed into a DOM, whose root element names
        // the generator to build.
        Document doc = (Document) XMLUtil.getXMLNodeFromByteArray(xml.getBytes(StandardCharsets.UTF_8));
        Project project = new Project(controller, new Object() {});
        Generator g = ElementFactory.instance().getElementInstance(doc.getDocumentElement(), Generator.class, project);
        // Both init stages run, stage 7 before stage 8, before any value is drawn; error() also
        // catches exceptions thrown here, because generate() calls this method inside its try
        // block.
        g.initStage7_SuperclassInitialize_(1);
        g.initStage8_initialize_(1);
        return g;
    }

    private static List<String> generate(String xml, int rows, long seed) throws Exception {
        Generator g = generator(xml);
        // One context, one DTO and one rng are reused for every row, so each row must set or reset
        // all three.
        GenerationContext gc = new GenerationContext();
        FieldValueDTO fv = new FieldValueDTO();
        PdgfDefaultRandom rng = new PdgfDefaultRandom();
        List<String> out = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            gc.setRowIDinfo(row, row);
            // The DTO is shared across rows, so it is reset before each draw.
            fv.reset();
            // Reseeding from the row number and the base seed makes a row's random stream
            // independent of how many rows were drawn before it.
            rng.setSeed(PdgfDefaultRandom.nextLongForSeed_(row, seed));
            g.nextValue(rng, gc, fv);
            // String.valueOf turns a null value into the text "null", which the NullGenerator
            // checks count.
            out.add(String.valueOf(fv.getValue()));
        }
        return out;
    }

    private static String error(String xml) throws Exception {
        try {
            // One row is drawn with seed 0; the exception may come from the init stages or from
            // nextValue.
            generate(xml, 1, 0);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error: " + xml);
        // Unreachable after fail, but the compiler still needs a return.
        return null;
    }

    private static int count(List<String> values, String v) {
        return Collections.frequency(values, v);
    }

    @Test
    public void numbers() throws Exception {
        // 300 draws over the range -3 to 3 must cover all seven values, both bounds included.
        List<String> longs = values("<gen_LongGenerator><min>-3</min><max>3</max></gen_LongGenerator>", 300);
        assertEquals(new TreeSet<>(Arrays.asList("-3", "-2", "-1", "0", "1", "2", "3")), new TreeSet<>(longs));
        // Another seed must give a different sequence.
        assertTrue(!longs.equals(generate("<gen_LongGenerator><min>-3</min><max>3</max></gen_LongGenerator>", 300, 7)));
        // The value is the row number plus min: rows 0, 1, 2 give 5, 6, 7.
        assertEquals(Arrays.asList("5", "6", "7"), values("<gen_IdGenerator><min>5</min></gen_IdGenerator>", 3));
        // The span from Long.MIN_VALUE to Long.MAX_VALUE does not fit in a long; the test expects
        // 50 distinct values in 50 rows.
        List<String> full = values("<gen_LongGenerator><min>-9223372036854775808</min><max>9223372036854775807</max></gen_LongGenerator>", 50);
        assertEquals(50, new TreeSet<>(full).size());
        // Both end dates are included, and the range crosses a month boundary.
        for (String d : values("<gen_DateTimeGenerator><startDate>2020-01-30</startDate><endDate>2020-02-01</endDate>"
                + "<format>yyyy-MM-dd</format></gen_DateTimeGenerator>", 30)) {
            assertTrue(d, d.equals("2020-01-30") || d.equals("2020-01-31") || d.equals("2020-02-01"));
        }
    }

    @Test
    public void stringsPaddingAndFormat() throws Exception {
        // Left padding with '0' to size 5: row 0 gives "00000".
        assertEquals(Arrays.asList("00000", "00001"), values("<gen_PaddingGenerator><size>5</size><character>0</character>"
                + "<padToLeft>true</padToLeft><gen_IdGenerator/></gen_PaddingGenerator>", 2));
        // A value longer than size is expected to be cut: 1234 becomes "12".
        assertEquals(Arrays.asList("12"), values("<gen_PaddingGenerator><size>2</size><gen_IdGenerator><min>1234</min></gen_IdGenerator></gen_PaddingGenerator>", 1));
        assertEquals(Arrays.asList("ID-0!", "ID-1!"), values("<gen_PrePostfixGenerator><prefix>ID-</prefix><postfix>!</postfix><gen_IdGenerator/></gen_PrePostfixGenerator>", 2));
        // first_uppercase lowercases the rest: "aBC" becomes "Abc".
        assertEquals(Arrays.asList("Abc"), values("<gen_UpperLowerCaseGenerator><mode>first_uppercase</mode>"
                + "<gen_StaticValueGenerator><value>aBC</value></gen_StaticValueGenerator></gen_UpperLowerCaseGenerator>", 1));
        // Three %d placeholders and the value 7 give "C-007", so missing leading digits are
        // expected to be 0.
        assertEquals(Arrays.asList("C-007"), values("<gen_SimpleFormatNumberGenerator><format>C-%d%d%d</format>"
                + "<gen_IdGenerator><min>7</min></gen_IdGenerator></gen_SimpleFormatNumberGenerator>", 1));
        // With concatenateResults the sub-results are joined in order: row 0 gives "0" plus "x".
        assertEquals(Arrays.asList("0x", "1x"), values("<gen_SequentialGenerator concatenateResults=\"1\"><gen_IdGenerator/>"
                + "<gen_StaticValueGenerator><value>x</value></gen_StaticValueGenerator></gen_SequentialGenerator>", 2));
    }

    @Test
    public void switchProbabilityAndNullChoices() throws Exception {
        // IdGenerator yields 0, 1, 2; only row 1 matches the case, and the others fall to default.
        assertEquals(Arrays.asList("other", "one", "other"), values("<gen_SwitchGenerator><gen_IdGenerator/>"
                + "<case value=\"1\"><gen_StaticValueGenerator><value>one</value></gen_StaticValueGenerator></case>"
                + "<default><gen_StaticValueGenerator><value>other</value></gen_StaticValueGenerator></default></gen_SwitchGenerator>", 3));
        String probability = "<gen_ProbabilityGenerator>"
                + "<probability value=\"0.25\"><gen_StaticValueGenerator><value>a</value></gen_StaticValueGenerator></probability>"
                + "<probability value=\"%s\"><gen_StaticValueGenerator><value>b</value></gen_StaticValueGenerator></probability></gen_ProbabilityGenerator>";
        // Expected count of "a" is 0.25 × 1000 = 250, and the test accepts 181 to 319.
        List<String> ab = values(String.format(probability, "0.75"), 1000);
        assertTrue(ab.toString(), count(ab, "a") > 180 && count(ab, "a") < 320 && count(ab, "a") + count(ab, "b") == 1000);
        // 0.25 + 0.5 = 0.75, so the weights fail the sum check.
        assertTrue(error(String.format(probability, "0.5")).contains("do not sum up to 1.0"));
        // Probability 0.5 over 1000 rows is about 500 nulls, and the test accepts 401 to 599.
        List<String> nulls = values("<gen_NullGenerator probability=\"0.5\"><gen_IdGenerator/></gen_NullGenerator>", 1000);
        assertTrue(count(nulls, "null") > 400 && count(nulls, "null") < 600);
        assertEquals(0, count(values("<gen_NullGenerator probability=\"0\"><gen_IdGenerator/></gen_NullGenerator>", 100), "null"));
    }

    @Test
    public void formulaIfAndTemplateCompiledWithJavassist() throws Exception {
        // The formula sits in an XML comment; row 0 gives 0 * 2 + 0.5 = 0.50 and row 1 gives 2.50,
        // both with two decimal places.
        assertEquals(Arrays.asList("0.50", "2.50"), values("<gen_FormulaGenerator><formula><!-- generator[0] * 2 + 0.5 --></formula>"
                + "<decimalPlaces>2</decimalPlaces><gen_IdGenerator/></gen_FormulaGenerator>", 2));
        // 2.9 rounded HALF_UP to zero places gives 3.
        assertEquals(Arrays.asList("3"), values("<gen_FormulaGenerator><formula><!-- 2.9 --></formula>"
                + "<decimalPlaces roundPlainValue=\"0\" roundingMode=\"HALF_UP\">0</decimalPlaces></gen_FormulaGenerator>", 1));
        // without unlockFullAccess a formula is cut at its first ';', and what stands before it stays
        assertEquals(Arrays.asList("7"), values("<gen_FormulaGenerator><formula><!-- 7; int tmp = 1; --></formula>"
                + "<decimalPlaces>0</decimalPlaces></gen_FormulaGenerator>", 1));
        // A shared then/else pair for the IF cases below.
        String then = "<then><gen_StaticValueGenerator><value>even</value></gen_StaticValueGenerator></then>"
                + "<else><gen_StaticValueGenerator><value>odd</value></gen_StaticValueGenerator></else>";
        // Parity of the row id: rows 0, 1, 2 give even, odd, even.
        assertEquals(Arrays.asList("even", "odd", "even"), values("<gen_IFGenerator><if><!-- ((Number) generator[0]).longValue() % 2 == 0 --></if>"
                + then + "<gen_IdGenerator/></gen_IFGenerator>", 3));
        // With unlockFullAccess set to 0 and no operand generator, the condition "true;" still
        // picks then.
        assertEquals(Arrays.asList("even"), values("<gen_IFGenerator><if unlockFullAccess=\"0\"><!-- true; --></if>" + then + "</gen_IFGenerator>", 1));
        // no operand generators; the static value does not replace the condition
        assertEquals(Arrays.asList("even", "even", "odd"), values("<gen_IFGenerator><if><!-- gc.getID() < ((Long) staticValue).longValue() --></if>"
                + "<staticValue><!-- new Long(2L) --></staticValue>" + then + "</gen_IFGenerator>", 3));
        // The template body calls sub-generator 0, then wraps its value with a random int below
        // 1000.
        List<String> t = values("<gen_TemplateGenerator><getValue><!-- generator(0, rng, gc, fvdto);"
                + " fvdto.setBothValues(\"<\" + fvdto.getValue() + \":\" + rng.nextInt(1000) + \">\"); --></getValue>"
                + "<gen_IdGenerator/></gen_TemplateGenerator>", 2);
        assertTrue(t.toString(), t.get(0).matches("<0:\\d+>") && t.get(1).matches("<1:\\d+>"));
        // min and max of 4 over a four-item list; after non-letters are removed and the rest
        // sorted, each of a to d must appear once.
        for (String list : values("<gen_RandomListItemsGenerator><min>4</min><max>4</max><gen_TemplateGenerator><getValue><!--"
                + " java.util.ArrayList l = new java.util.ArrayList(); l.add(\"a\"); l.add(\"b\"); l.add(\"c\"); l.add(\"d\");"
                + " fvdto.setBothValues(l); --></getValue></gen_TemplateGenerator></gen_RandomListItemsGenerator>", 20)) {
            char[] items = list.replaceAll("[^a-d]", "").toCharArray();
            Arrays.sort(items);
            assertEquals(list, "abcd", new String(items));
        }
        // A formula with a syntax error must fail, and the message must quote the source text.
        String msg = error("<gen_FormulaGenerator><formula><!-- generator[0] * --></formula><gen_IdGenerator/></gen_FormulaGenerator>");
        assertTrue(msg, msg.contains("does not compile") && msg.contains("generator[0] *"));
    }

    /** As a reference reads a generator's value: through its last value cache, row 3 then row 4. */
    @Test
    public void aValueReadFromTheCacheStaysWhenTheGeneratorDrawsTheNextRow() throws Exception {
        Generator g = generator("<gen_IdGenerator/>");
        GenerationContext gc = new GenerationContext();
        FieldValueDTO first = new FieldValueDTO();
        FieldValueDTO second = new FieldValueDTO();
        for (FieldValueDTO fv : new FieldValueDTO[] { first, second }) {
            // The first DTO gets row 3, the second row 4.
            long row = fv == first ? 3 : 4;
            gc.setRowIDinfo(row, row);
            // The generator is passed as its own sub-generator, so the draw goes through the
            // runSubGenerator path.
            g.runSubGenerator(g, new PdgfDefaultRandom(), gc, fv);
            g.getLastValueCache().retriveCachedValues(fv);
        }
        // The value read for row 3 must stay "3" after the generator has drawn row 4.
        assertEquals("3", String.valueOf(first.getValue()));
        assertEquals("4", String.valueOf(second.getValue()));
    }

    @Test
    public void weightedListFromAListFile() throws Exception {
        // The file path and list name are fixed; the value and weight columns are filled in by
        // name or by index.
        String wl = "<gen_WeightedListGenerator filename=\"weightedlists/colors.dict\" list=\"colors\" valueColumn=\"%s\" weightColumn=\"%s\"/>";
        // This weight column is expected to give one value, containing a semicolon, on all 20
        // rows.
        assertEquals(Collections.nCopies(20, "blue; dark"), values(String.format(wl, "color", "onlyBlue"), 20));
        List<String> codes = values(String.format(wl, "0", "even"), 1000);
        // Column 0 with the "even" weights: "3" must make up 431 to 569 of 1000 draws, and only
        // "1", "2" or "3" may occur.
        assertTrue(codes.toString(), count(codes, "3") > 430 && count(codes, "3") < 570 && count(codes, "1") + count(codes, "2") + count(codes, "3") == 1000);
        assertTrue(values(String.format(wl, "color", "0"), 200).contains(" --green"));
        try {
            WeightedListBuilder.parse(new StringReader("create x;\nadd (1, \"a\": 3);\nadd (1: 3);"));
            fail();
        } catch (WeightedListBuilder.WeightedListParseExection e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("line 3: row needs 2 values and 1 weights"));
        }
    }

    @Test
    public void randomSentence() throws Exception {
        List<String> s = values("<gen_RandomSentence><min>20</min><max>40</max></gen_RandomSentence>", 50);
        for (String sentence : s) {
            assertTrue(sentence, sentence.length() >= 20 && sentence.length() <= 40);
        }
        // 50 sentences must include more than 40 distinct ones.
        assertTrue(new TreeSet<>(s).size() > 40);
        // With min equal to max, every length must be exactly 30.
        for (String sentence : values("<gen_RandomSentence><min>30</min><max>30</max></gen_RandomSentence>", 5)) {
            assertEquals(30, sentence.length());
        }
    }

    /** Reference parsers have hidden names: only the generators that use references cannot be made. */
    @Test
    public void everyGeneratorWithoutReferencesCanBeCreatedAndListed() throws Exception {
        List<String> failing = new ArrayList<>();
        int listed = 0;
        for (Class<?> c : controller.getPlugins(Generator.class)) {
            // Abstract classes cannot be instantiated, and names containing '$' mark nested or
            // anonymous classes, so both are skipped.
            if (java.lang.reflect.Modifier.isAbstract(c.getModifiers()) || c.getName().contains("$")) {
                continue;
            }
            try {
                // Needs a public no-argument constructor; a missing one throws
                // NoSuchMethodException, which is not caught and fails the test.
                Generator g = (Generator) c.getConstructor().newInstance();
                for (AbstractParser p : g.getNodeParserList()) {
                    // Every node parser of a constructed generator must have a non-empty name.
                    assertTrue(c + " " + p, !p.getName().isEmpty());
                }
                listed++;
            } catch (java.lang.reflect.InvocationTargetException e) {
                // A constructor that throws is reached through InvocationTargetException; the
                // cause must be a ConfigurationException about a null or empty value.
                assertTrue(c + " " + e.getCause(), e.getCause() instanceof ConfigurationException && e.getCause().getMessage().contains("was null or empty"));
                failing.add(c.getSimpleName());
            }
        }
        Collections.sort(failing);
        // Sorted, so the comparison does not depend on plugin order: exactly these six classes may
        // fail.
        assertEquals(Arrays.asList("AddRandomSecondsGenerator", "DefaultReferenceGenerator", "LastChoiceGenerator",
                "OtherFieldValueGenerator", "PermutationReferenceGenerator", "ReferenceGenerator"), failing);
        assertTrue(listed > 20);
        // a sameChoiceAs node makes its ReferenceIMPL only when parsed, and stops there
        String msg = error("<gen_NullGenerator probability=\"0\"><gen_IdGenerator/><sameChoiceAs/></gen_NullGenerator>");
        // The error message must name ReferenceIMPL.
        assertTrue(msg, msg.contains("ReferenceIMPL"));
    }
}
