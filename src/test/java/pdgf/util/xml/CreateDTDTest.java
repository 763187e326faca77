package pdgf.util.xml;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pdgf.ProgramStart;
import pdgf.util.MainRun;

public class CreateDTDTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendsTheGeneratorPluginsFoundAtRunTimeToTheBaseDtd() throws Exception {
        File structure = tmp.newFolder("config", "structure");
        Files.write(new File(structure, "pdgfSchemaBase.dtd").toPath(), Arrays.asList("<!ELEMENT generator EMPTY>"));

        String out = MainRun.run(tmp.getRoot(), ProgramStart.TERMS_ANSWER, CreateDTD.class);
        assertTrue(out, out.contains("Finished generating DTD"));
        String dtd = new String(Files.readAllBytes(new File(structure, "pdgfSchema.dtd").toPath()));
        assertTrue(dtd, dtd.startsWith("<!ELEMENT generator EMPTY>\n\n<!-- ###AUTO GENERATED ###-->\n<!ATTLIST generator name ("));
        for (String plugin : new String[] { "LongGenerator", "MarkovChainGenerator", "RandomSentence" }) {
            // (?s) lets .* span lines. Each plugin name must appear as a whole word inside the
            // name list's parentheses.
            assertTrue(dtd, dtd.matches("(?s).*<!ATTLIST generator name \\([^)]*\\b" + plugin + "\\b.*"));
        }
        // The field type list must start with VARCHAR, then BIT.
        assertTrue(dtd, dtd.contains("<!ATTLIST field type (VARCHAR|BIT|"));
    }
}
