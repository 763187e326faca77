/*
 * Checks StaticHelper's parser for arithmetic property terms, its rewriting of ${name} wrappers,
 * and how rows are split into partitions across nodes. Terms are evaluated against a map of named
 * values. Malformed terms must throw a ParseException whose offset marks where parsing failed.
 */
package pdgf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import pdgf.ProgramStart;

public class StaticHelperTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    private static double term(String t, Map<String, Double> props) throws ParseException {
        // Evaluates a term against props, the map that ${name} references are looked up in.
        return StaticHelper.parsePropertiesTerm(t, null, props);
    }

    @Test
    public void propertyTermsFollowPrecedenceAndProperties() throws ParseException {
        Map<String, Double> props = new HashMap<>();
        props.put("SF", 10d);
        // * binds tighter than +, so 1+2*3 is 7, while brackets give (1+2)*3 = 9.
        assertEquals(7, term("1+2*3", props), 0);
        assertEquals(9, term("(1+2)*3", props), 0);
        // % is the remainder: 7 % 3 = 1.
        assertEquals(1, term("7 % 3", props), 0);
        // Unary minus applies to a bracketed term.
        assertEquals(-2, term("-(1+1)", props), 0);
        // Spaces around the term are ignored, and exponent notation is read as a number.
        assertEquals(1.5e3, term(" 1.5E3 ", props), 0);
        // ${SF} looks up 10 in props, so 10*100/2 = 500.
        assertEquals(500, term("${SF}*100/2", props), 0);
        // Each ${name} becomes the prefix, the name and the suffix.
        assertEquals(" p(SF)*2", StaticHelper.stripAllDollarWrapers("${SF}*2", " p(", ")"));
    }

    @Test
    public void badTermsThrowParseExceptionWithOffset() {
        Map<String, Double> props = new HashMap<>();
        String[] bad = {"2*${X}", "1+", "(1+2", "2 3", "${SF", "abc"};
        // Each offset is where parsing failed: 2 at the unknown property X, 2 at the end after a
        // dangling +, 4 at the end where ) is missing, 2 at the second number, and 0 for the
        // unclosed ${SF and for abc.
        int[] offsets = {2, 2, 4, 2, 0, 0};
        for (int i = 0; i < bad.length; i++) {
            try {
                term(bad[i], props);
                fail(bad[i]);
            } catch (ParseException e) {
                assertEquals(bad[i], offsets[i], e.getErrorOffset());
            }
        }
    }

    @Test
    public void partitionsSplitRowsContiguously() {
        // 10 rows on 3 nodes: 1-4, 5-7, 8-10
        long[][] expected = {{1, 4}, {5, 7}, {8, 10}};
        for (int k = 1; k <= 3; k++) {
            // Partitions are numbered from 1 and cover rows from 1 without gaps; the row left over
            // from 10 / 3 goes to the first node.
            assertEquals(expected[k - 1][0], StaticHelper.getPartitionStart(10, 3, k));
            assertEquals(expected[k - 1][1], StaticHelper.getPartitionStop(10, 3, k));
        }
        // The last of 7 partitions of Long.MAX_VALUE rows must stop exactly at Long.MAX_VALUE, so
        // the bound must be computed without overflow.
        assertEquals(Long.MAX_VALUE, StaticHelper.getPartitionStop(Long.MAX_VALUE, 7, 7));
    }
}
