package pdgf.util.io.resources.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import pdgf.plugin.AbstractPDGFRandom;

/**
 * A text file whose lines are read by number or at random.
 */
public abstract class LineAccessFile {

    private final String fileName;
    private final InputStream file;

    /**
     * The file is opened right away, so a missing file fails here with FileNotFoundException. The
     * file's path becomes the name.
     */
    public LineAccessFile(File f) throws FileNotFoundException {
        this(f.getPath(), new FileInputStream(f));
    }

    public LineAccessFile(String name, InputStream is) {
        this.fileName = name;
        this.file = is;
    }

    /** The stream the file is read from. */
    public InputStream getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public abstract String getLine(long lineNo);

    public abstract long getLineCount();

    /**
     * The line chosen depends only on the state of the given generator.
     */
    public abstract String nextRandomLine(AbstractPDGFRandom r);
}
