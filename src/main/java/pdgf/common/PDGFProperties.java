package pdgf.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Program settings. A value comes from the properties file that the program writes
 * (datagen.properties in the working directory), else from a -D system property, else the default.
 * Runs before logging is set up, so warnings go to stderr.
 */
public class PDGFProperties {

    /**
     * This is a relative name, resolved against the working directory on each use.
     */
    private static final File FILE = new File("datagen.properties");

    /**
     * Public and mutable: a change is seen by the getters at once and saved by persistProperties.
     */
    public static final Properties PROPERTIES_FILE = new Properties();

    static {
        // Without the file, only -D properties and defaults count. A bad file is reported so that
        // class init does not fail.
        if (FILE.isFile()) {
            try (InputStream in = new FileInputStream(FILE)) {
                PROPERTIES_FILE.load(in);
            } catch (IOException | IllegalArgumentException e) {
                System.err.println("WARNING: could not read " + FILE.getAbsolutePath() + ": " + e);
            }
        }
    }

    /** Name, type and values of a setting. */
    public static class Param {
        private final String name;
        private final Class<?> type;
        private final String defaultValue;
        private final String value;

        public Param(String name, Class<?> type, String defaultValue, String value) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.value = value;
        }
    }

    private PDGFProperties() {
    }

    /** Writes PROPERTIES_FILE to the file that the next start reads. */
    public static void persistProperties() throws IOException {
        // The absolute form is needed, since the bare relative name has no parent. A failed mkdirs
        // shows up when the file is opened.
        File dir = FILE.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(FILE)) {
            // The whole file is rewritten from the map, so comments and order in the old file are
            // lost.
            PROPERTIES_FILE.store(out, null);
        }
    }

    private static String value(String key, boolean fromSystemProperties) {
        // A null or empty key makes every getter return its default.
        if (key == null || key.isEmpty()) {
            return null;
        }
        String v = PROPERTIES_FILE.getProperty(key);
        // The file wins: a key in the file hides a -D flag of the same name.
        return v != null || !fromSystemProperties ? v : System.getProperty(key);
    }

    public static String getSystemProperty(String key, String def) {
        String v = value(key, true);
        return v != null ? v : def;
    }

    public static boolean getSystemProperty(String key, boolean def) {
        return getSystemProperty(key, def, true);
    }

    /** With fromSystemProperties false only the properties file counts, never a -D flag. */
    public static boolean getSystemProperty(String key, boolean def, boolean fromSystemProperties) {
        String v = value(key, fromSystemProperties);
        // Anything other than "true" (any case) is false, with no warning as the int and double
        // getters give.
        return v != null ? Boolean.parseBoolean(v.trim()) : def;
    }

    public static int getSystemProperty(String key, int def) {
        String v = value(key, true);
        try {
            // Surrounding spaces are allowed, so " 4 " gives 4. "4x" warns and gives def.
            return v != null ? Integer.parseInt(v.trim()) : def;
        } catch (NumberFormatException e) {
            return invalid(key, v, def);
        }
    }

    public static double getSystemProperty(String key, double def) {
        String v = value(key, true);
        try {
            // "NaN" and "Infinity" are accepted as values.
            return v != null ? Double.parseDouble(v.trim()) : def;
        } catch (NumberFormatException e) {
            return invalid(key, v, def);
        }
    }

    /**
     * Generic, so int and double defaults are boxed here and unboxed by the caller.
     */
    private static <T> T invalid(String key, String v, T def) {
        System.err.println("WARNING: invalid value '" + v + "' of " + key + ", using " + def);
        return def;
    }
}
