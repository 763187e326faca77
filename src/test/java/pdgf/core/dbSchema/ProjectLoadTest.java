/*
 * Loads small XML configs from /schema on the test class path into the shared Controller's
 * Project, the way the load command does. Some loads must succeed and some must fail with a given
 * message. loadError returns the message of the expected XmlException or ConfigurationException
 * and fails the test if the file loads. All tests share one Project, so each one loads what it
 * needs itself, such as props.xml before a generation config.
 */
package pdgf.core.dbSchema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import pdgf.ProgramStart;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.scheduler.DefaultScheduler;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.OutputNodeParser;
import pdgf.core.parser.SchedulerNodeParser;

/** Loads small configs into the Controller's project, as the load command does. */
public class ProjectLoadTest {

    private static File config(String name) throws Exception {
        // new File(URI) accepts only file URIs, so the configs must be plain files on the class
        // path.
        return new File(ProjectLoadTest.class.getResource("/schema/" + name).toURI());
    }

    private static String loadError(Project p, String name) throws Exception {
        try {
            p.parseConfig(config(name));
        } catch (XmlException | ConfigurationException e) {
            return e.getMessage();
        }
        // fail throws, so the return below is only there for the compiler.
        fail(name + " loaded");
        return null;
    }

    @Test
    public void schemaLoadStopsAtTheHiddenTableNameAndLeavesTheProjectUsable() throws Exception {
        Project p = ProgramStart.controller().getProject();
        String msg = loadError(p, "one-table.xml");
        // The message names a nested class of Table (the $ form) whose name was null or empty.
        assertTrue(msg, msg.contains("pdgf.core.dbSchema.Table$") && msg.contains("was null or empty"));
        assertFalse(p.isSchemaConfigLoaded());
        // A failed load leaves no schema flagged and no tables, and the next line shows the same
        // Project can still load props.xml.
        assertEquals(0, p.getTables().length);
        p.parseConfig(config("props.xml"));
        assertTrue(p.isSchemaConfigLoaded());
    }

    @Test
    public void parserRules() throws Exception {
        Project p = ProgramStart.controller().getProject();
        // property terms, also in values written before the property
        p.parseConfig(config("props.xml"));
        // props.xml gives a scale factor of 3, 2 workers and a rows property of 200.
        assertEquals(3.0, p.getMainScaleFactor(), 0);
        assertEquals(2, p.getWorkers());
        assertEquals(200.0, p.getXMLProperty("rows"), 0);
        // the required count starts anew with each load
        String msg = loadError(p, "no-tables.xml");
        assertTrue(msg, msg.contains("tables (found/required/max): 0/1/1"));
        // A failed load also clears the schema flag that props.xml set just before.
        assertFalse(p.isSchemaConfigLoaded());
        msg = loadError(p, "unknown-node.xml");
        // An unknown node name is reported with the closest known node as a suggestion.
        assertTrue(msg, msg.contains("Node <sed> is unknown. Suggestions: <seed>"));
    }

    @Test
    public void generationConfigNamesPluginsInTheTag() throws Exception {
        Project p = ProgramStart.controller().getProject();
        // Puts the project back into the no-schema state, so the generation config is refused
        // next.
        loadError(p, "no-tables.xml");
        String msg = loadError(p, "generation.xml");
        assertTrue(msg, msg.contains("before the generation config"));
        p.parseConfig(config("props.xml"));
        // The same generation config loads once a schema is in place.
        p.parseConfig(config("generation.xml"));
        assertTrue(p.isGenerationConfigLoaded());
        assertTrue(SchedulerNodeParser.getNewScheduler(p.getDefaultSchedulerNode()) instanceof DefaultScheduler);
        try {
            // The output node names an unknown plugin; the load above still succeeded, so the
            // error appears only when the output is built, with the closest known plugin as a
            // suggestion.
            OutputNodeParser.getNewOutput(p.getDefaultOutputNode(), null);
            fail();
        } catch (XmlException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown Output plugin 'pdgf.output.DumyOutput'. Suggestions: pdgf.output.DummyOutput"));
        }
    }
}
