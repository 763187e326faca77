/*
 * Checks two ResourceManager lookups: the class finder must find private nested subclasses, and
 * resources must be looked up in the working directory before the class path.
 */
package pdgf.common.io.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pdgf.ProgramStart;
import pdgf.generator.ReferenceGenerator;

public class ResourceManagerTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    @Test
    public void findsPrivateNestedPluginClasses() {
        // Expects exactly five subclasses of TimeFrameMode, and every one found must be private
        // and concrete.
        List<Class> modes = ResourceManager.instance().findSubclasses(ReferenceGenerator.TimeFrameMode.class);
        assertEquals(5, modes.size());
        for (Class c : modes) {
            assertTrue(c.getName(), Modifier.isPrivate(c.getModifiers()) && !Modifier.isAbstract(c.getModifiers()));
        }
    }

    @Test
    public void workingDirectoryComesBeforeClassPath() throws Exception {
        // A file in the working directory with the same name as the class-path Log4j.xml; it must
        // be the one served.
        File f = new File("Log4j.xml");
        try (FileWriter w = new FileWriter(f)) {
            w.write("local");
        }
        try (InputStream in = ResourceManager.instance().getResource("Log4j.xml")) {
            assertEquals("local", new String(in.readAllBytes()));
        } finally {
            // Deleted in finally so the class-path copy is what the next lookup finds and later
            // tests see no local file.
            f.delete();
        }
        try (InputStream in = ResourceManager.instance().getResource("Log4j.xml")) {
            // The class-path Log4j.xml is recognized by the STDOUT text it contains.
            assertTrue(new String(in.readAllBytes()).contains("STDOUT"));
        }
    }
}
