/*
 * Tests that the reference validator, run as a program on a small generated file against a
 * three-line reference file, reports each line whose second field is missing or not among the
 * reference values. It must also print the error count with a percentage, and treat an empty file
 * as an error. Each test writes both files into a fresh temporary folder and runs the validator
 * there. It then searches the printed text and the log text for fixed message fragments.
 */
package pdgf.util.externalValidation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pdgf.util.MainRun;

public class ReferenceValidatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the validator on gen.txt against ref.txt; returns what it printed and its log files. */
    private String validate(String... genLines) throws Exception {
        File dir = tmp.getRoot();
        // The second field of each reference line gives the allowed set: alpha, beta and gamma.
        Files.write(new File(dir, "ref.txt").toPath(), Arrays.asList("1|alpha", "2|beta", "3|gamma"));
        Files.write(new File(dir, "gen.txt").toPath(), Arrays.asList(genLines));
        // The 1 after each delimiter selects the second field, which lines up with the values in
        // both files.
        StringBuilder out = new StringBuilder(MainRun.run(dir, "", ReferenceValidator.class,
                "reffile", "ref.txt", "refdelimiter", "|", "1", "delimiter", ";", "1", "file", "gen.txt"));
        // each validator instance opens a log named by the second it was made in
        for (File log : new File(dir, "logs").listFiles((d, name) -> name.startsWith("ValidateStringExistance_"))) {
            out.append(new String(Files.readAllBytes(log.toPath())));
        }
        return out.toString();
    }

    @Test
    public void reportsTheLineWhoseValueIsNotInTheReferenceFile() throws Exception {
        // Only "delta" is outside the reference set, so 1 of 3 lines fails, which is 33.33%. The
        // third line is reported as "2:", so that message counts lines from zero.
        String out = validate("10;alpha", "11;gamma", "12;delta");
        assertTrue(out, out.contains("Validation errors in: 1 of 3 lines (33.33%). in file: "));
        assertTrue(out, out.contains("2: Contains a reference 'delta' which is not in the list of provided references. Full line: 12;delta"));
    }

    @Test
    public void aLineWithoutTheColumnIsReportedAndTheOthersAreChecked() throws Exception {
        // "11" has no ';', so its second field cannot be extracted. With the delta line that makes
        // 2 of 3 failures, which is 66.67%.
        String out = validate("10;alpha", "11", "12;delta");
        assertTrue(out, out.contains("Validation errors in: 2 of 3 lines (66.67%). in file: "));
        assertTrue(out, out.contains("line 1: extraction failed: "));
        assertTrue(out, out.contains("2: Contains a reference 'delta'"));
    }

    @Test
    public void anEmptyFileIsAnErrorAndNotValid() throws Exception {
        // No lines at all, so gen.txt is written as an empty file.
        String out = validate();
        assertTrue(out, out.contains("gen.txt is empty!"));
        assertFalse(out, out.contains("Valid file: "));
    }
}
