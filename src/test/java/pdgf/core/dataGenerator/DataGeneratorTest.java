/*
 * Checks that DataGenerator.initialize refuses to run until the configs are loaded, and names the
 * missing part in its exception message. load parses schema text into the shared Controller's
 * project and drops any failure, so the checks depend only on the state the parse leaves behind.
 * initializeError expects the ConfigurationException and also checks that the generator is still
 * not initialized afterwards.
 */
package pdgf.core.dataGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pdgf.Controller;
import pdgf.ProgramStart;
import pdgf.core.exceptions.ConfigurationException;

public class DataGeneratorTest {

    private static Controller controller;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        controller = ProgramStart.controller();
    }

    /** Loads the schema config text; a failed load leaves no config loaded. */
    private void load(String schema) throws Exception {
        // A new temporary file for each load; TemporaryFolder deletes it after the test.
        File f = tmp.newFile();
        Files.write(f.toPath(), schema.getBytes("UTF-8"));
        // A parse of these small schemas may fail; the failure is dropped because only the loaded
        // state matters to the checks.
        try {
            controller.getProject().parseConfig(f);
        } catch (Exception e) {
        }
    }

    /** The check start() makes first, before anything is started. */
    private String initializeError() throws Exception {
        DataGenerator dg = controller.getDataGenerator();
        try {
            dg.initialize();
            // fail throws an AssertionError, not a ConfigurationException, so the catch below does
            // not hide it.
            fail("initialized");
        } catch (ConfigurationException e) {
            assertFalse(dg.isInitialized());
            return e.getMessage();
        }
        // Never reached after fail, but the compiler needs a return here.
        return null;
    }

    @Test
    public void refusesToStartWithoutLoadedConfigs() throws Exception {
        load("<schema name=\"none\"/>");
        // A schema with no tables element is not treated as loaded, so the message names the
        // schema.
        assertEquals("schema", initializeError());
        load("<schema name=\"empty\"><tables/></schema>");
        // With an empty tables element the check gets past the schema and reports the missing
        // generation config instead.
        assertEquals("generation", initializeError());
    }
}
