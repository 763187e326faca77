package pdgf.common.io;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class IOUtil {

    private IOUtil() {
    }

    public static File newFile(File dir, String name) throws IOException {
        return newFile(new File(dir, name));
    }

    /** Creates the parent folders and the file if absent; an existing file is kept as it is. */
    public static File newFile(File f) throws IOException {
        File dir = f.getAbsoluteFile().getParentFile();
        // mkdirs also returns false when the folder exists, so isDirectory separates that from a
        // failure.
        if (dir != null && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create folder " + dir);
        }
        // The result is ignored, so an existing file is kept. A failure to create throws
        // IOException.
        f.createNewFile();
        return f;
    }
}
