/*
 * Checks that the pseudo text generator is reproducible and well formed. Fifty sentences drawn
 * from a Random seeded with 42 must equal a second run with the same seed. They must read as
 * capitalized lowercase words ending in '.', '!' or '?', with one space between sentences.
 */
package pdgf.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import pdgf.ProgramStart;

public class PseudoTextGeneratorTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    private static String text(long seed) {
        StringBuilder sb = new StringBuilder();
        Random r = new Random(seed);
        for (int i = 0; i < 50; i++) {
            int len = sb.length();
            PseudoTextGenerator.instance().newSentence(sb, r);
            // Each call must append at least one character to the builder.
            assertTrue(sb.length() > len);
        }
        return sb.toString();
    }

    @Test
    public void sentencesDependOnlyOnTheRandomNumbers() {
        String text = text(42);
        assertEquals(text, text(42));
        assertTrue(text, text.matches("([A-Z][a-z ]+[.!?] )*[A-Z][a-z ]+[.!?]"));
    }
}
