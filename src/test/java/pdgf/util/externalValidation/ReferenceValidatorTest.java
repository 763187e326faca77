package pdgf.util.externalValidation;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void reportsTheLineWhoseValueIsNotInTheReferenceFile() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "ref.txt").toPath(), Arrays.asList("1|alpha", "2|beta", "3|gamma"));
        Files.write(new File(dir, "gen.txt").toPath(), Arrays.asList("10;alpha", "11;gamma", "12;delta"));

        String out = MainRun.run(dir, "", ReferenceValidator.class,
                "reffile", "ref.txt", "refdelimiter", "|", "1", "delimiter", ";", "1", "file", "gen.txt");
        assertTrue(out, out.contains("Validation errors in: 1 of 3 lines (33.33%). in file: "));

        File[] logs = new File(dir, "logs").listFiles((d, name) -> name.startsWith("ValidateStringExistance_"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("2: Contains a reference 'delta' which is not in the list of provided references. Full line: 12;delta"));
    }
}
