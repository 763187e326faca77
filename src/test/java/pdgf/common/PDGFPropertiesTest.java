/*
 * Checks where getSystemProperty takes its value from: an entry in PROPERTIES_FILE wins over a JVM
 * system property, which wins over the given default. A file value that does not parse gives the
 * default. The three-argument form with false ignores system properties and sees only the file's
 * values. PROPERTIES_FILE, the system properties and datagen.properties are shared by every test
 * in the JVM, so each test removes its key from all of them in finally.
 */
package pdgf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import pdgf.ProgramStart;

public class PDGFPropertiesTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    @Test
    public void fileThenSystemPropertyThenDefault() {
        String key = "PDGFPropertiesTest.key";
        // No source holds the key yet, so the default 3 comes back.
        assertEquals(3, PDGFProperties.getSystemProperty(key, 3));
        System.setProperty(key, "4");
        try {
            assertEquals(4, PDGFProperties.getSystemProperty(key, 3));
            PDGFProperties.PROPERTIES_FILE.setProperty(key, "5");
            assertEquals(5, PDGFProperties.getSystemProperty(key, 3));
            PDGFProperties.PROPERTIES_FILE.setProperty(key, "x");
            // The unparsable x in the file gives the default 3; it does not fall back to the
            // system property 4, which is still set.
            assertEquals(3, PDGFProperties.getSystemProperty(key, 3));
        } finally {
            System.clearProperty(key);
            PDGFProperties.PROPERTIES_FILE.remove(key);
        }
        // An empty key with no value anywhere gives the default false.
        assertFalse(PDGFProperties.getSystemProperty("", false));
    }

    @Test
    public void threeArgumentFormReadsTheWrittenFileOnly() throws Exception {
        String key = "PDGFPropertiesTest.flag";
        System.setProperty(key, "true");
        try {
            // The system property true is ignored by this form, so the default false comes back.
            assertFalse(PDGFProperties.getSystemProperty(key, false, false));
            PDGFProperties.PROPERTIES_FILE.setProperty(key, "true");
            PDGFProperties.persistProperties();
            Properties next = new Properties();
            // The working-directory datagen.properties, which persistProperties writes, is read
            // again here to check the key reached the disk.
            try (InputStream in = new FileInputStream("datagen.properties")) {
                next.load(in);
            }
            assertEquals("true", next.getProperty(key));
            assertTrue(PDGFProperties.getSystemProperty(key, false, false));
        } finally {
            System.clearProperty(key);
            PDGFProperties.PROPERTIES_FILE.remove(key);
            // Writes the file again so the key does not stay on disk for later tests or runs.
            PDGFProperties.persistProperties();
        }
    }
}
