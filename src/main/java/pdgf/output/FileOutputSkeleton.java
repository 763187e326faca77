/*
 * Each worker appends the rows of its current work unit as text to its own StringBuilder. flush
 * encodes that buffer and parks it in pending under its sortingID, then writes, under the object's
 * lock, every unit that continues the run from nextSortingID. tableChanged finishes the previous
 * file, writing what still waits, then clears the worker buffers and opens the next file starting
 * at firstSortingID; close finishes the last file. open creates the folder and initialize sizes
 * the buffers to the worker count, both before rows arrive.
 */
package pdgf.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.GenerationException;
import pdgf.core.parser.StringParser;
import pdgf.plugin.Output;
import pdgf.util.Constants;
import pdgf.util.StaticHelper;

/**
 * Writes each table, and each update of an update table, to its own file in the output folder:
 * one line per row, the fields in table order separated by the delimiter, an empty field for
 * null, no quoting and no header. Work units are written in sortingID order, whichever worker
 * finishes first.
 */
public class FileOutputSkeleton extends Output implements FileOutputIF {

    /** File path to the hex MD5 digest of its content, filled when Constants.OUTPUT_FILE_CALCMD5 is set */
    public static final Map<String, String> digests = new HashMap<String, String>();

    public static final String NODE_PARSER_outputDir = "outputDir";
    public static final String NODE_PARSER_delimiter = "delimiter";
    public static final String FILE_ENDING = ".csv";

    /**
     * Relative to the working directory unless the outputDir node gives another folder.
     */
    private String outputDir = "output";
    private char delimiter = '|';

    /** The rows of the current work unit of each worker */
    private StringBuilder[] workerLines = new StringBuilder[0];
    /** Flushed work units waiting for the ones before them */
    private final TreeMap<Long, byte[]> pending = new TreeMap<Long, byte[]>();
    /**
     * The sortingID the next written unit of the current file must have; set from firstSortingID
     * when a file opens and raised by one per written unit.
     */
    private long nextSortingID;
    private OutputStream out;
    private String filePath;
    private MessageDigest digest;
    /**
     * volatile so getWritenBytes can read it without the lock; it is only changed inside
     * synchronized code.
     */
    private volatile long writtenBytes;
    private volatile boolean closed = true;

    public FileOutputSkeleton() throws ConfigurationException {
        super("Writes the rows of each table to a delimited text file");
    }

    /** The file the rows of this table and update are written to. */
    public String getFilePath(int tableID, int updateID) {
        Table t = getProject().getTable(tableID);
        // Update tables get one file per update: table "orders" with update 3 gives orders_3.csv
        // in outputDir, a plain table gives orders.csv.
        String name = t.isIncrementalUpdate() ? t.getName() + '_' + updateID : t.getName();
        return new File(outputDir, name + FILE_ENDING).getPath();
    }

    public char getDelimiter() {
        return delimiter;
    }

    @Override
    public long getWritenBytes() {
        return writtenBytes;
    }

    @Override
    public void initialize(int workers) {
        // Existing buffers are kept when the worker count is unchanged, so a repeated initialize
        // does not discard them.
        if (workerLines.length != workers) {
            StringBuilder[] lines = new StringBuilder[workers];
            for (int i = 0; i < workers; i++) {
                lines[i] = new StringBuilder();
            }
            workerLines = lines;
        }
    }

    @Override
    public void append(RowDataDTO row, long sortingID, int workerID) {
        // No lock is needed because each worker only touches its own buffer; workerID must be
        // below the count given to initialize.
        StringBuilder sb = workerLines[workerID];
        FieldValueDTO[] fields = row.fieldValues;
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            Object value = fields[i].value;
            // A null field leaves nothing between its delimiters: values 1, null, x give "1||x"
            // with the default delimiter.
            if (value != null) {
                sb.append(value);
            }
        }
        sb.append(Constants.DEFAULT_LINESEPARATOR);
    }

    @Override
    public void flush(long sortingID, int workerID) throws IOException {
        StringBuilder sb = workerLines[workerID];
        byte[] bytes = sb.toString().getBytes(Constants.DEFAULT_CHARSET);
        sb.setLength(0);
        synchronized (this) {
            pending.put(sortingID, bytes);
            // Only the unbroken run from nextSortingID is written: with nextSortingID 5 and units
            // 6 and 7 waiting, flushing 5 writes 5, 6 and 7 and leaves nextSortingID at 8. A
            // repeated sortingID replaces the bytes still waiting.
            while (!pending.isEmpty() && pending.firstKey() == nextSortingID) {
                write(pending.pollFirstEntry().getValue());
                nextSortingID++;
            }
        }
    }

    private void write(byte[] bytes) throws IOException {
        // Bytes that arrive while no file is open are dropped and not counted.
        if (out != null) {
            out.write(bytes);
            if (digest != null) {
                digest.update(bytes);
            }
            writtenBytes += bytes.length;
        }
    }

    @Override
    public synchronized void open() throws IOException {
        File dir = new File(outputDir);
        // mkdirs also creates missing parent folders.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(getNodeInfo() + " cannot create the output folder " + dir.getAbsolutePath());
        }
        writtenBytes = 0;
        closed = false;
    }

    @Override
    public synchronized void tableChanged(int tableID, int updateID, long firstSortingID) {
        try {
            // Leftover units of the previous file are written first; rows buffered by workers but
            // not yet flushed are discarded.
            finishFile();
            for (StringBuilder sb : workerLines) {
                sb.setLength(0);
            }
            // A negative tableID only closes the current file without opening another.
            if (tableID >= 0) {
                filePath = getFilePath(tableID, updateID);
                digest = Constants.OUTPUT_FILE_CALCMD5 ? MessageDigest.getInstance("MD5") : null;
                out = new BufferedOutputStream(new FileOutputStream(filePath));
                nextSortingID = firstSortingID;
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new GenerationException(getNodeInfo() + " " + e.getMessage(), e);
        }
    }

    /** Writes the waiting work units in sortingID order and closes the current file. */
    private void finishFile() throws IOException {
        OutputStream o = out;
        if (o != null) {
            // Units still waiting for an earlier sortingID are written anyway, in ascending
            // sortingID order, so nothing flushed is lost at the end of a file.
            for (byte[] bytes : pending.values()) {
                write(bytes);
            }
            // out is cleared before close runs, so even if close throws, later writes find no
            // stream.
            out = null;
            o.close();
            if (digest != null) {
                // digests is shared by all instances, so updates lock the map itself.
                synchronized (digests) {
                    digests.put(filePath, StaticHelper.toHexString(digest.digest()));
                }
            }
        }
        pending.clear();
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        finishFile();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    protected void initStage0_configParsers() throws ConfigurationException {
        addNodeParser(new StringParser<FileOutputSkeleton>(false, true, NODE_PARSER_outputDir,
                "Folder the files are written to, default: output", this) {
            @Override
            public void retrieveParsedValues(String text) throws XmlException {
                if (text.isEmpty()) {
                    error("must name a folder");
                }
                outputDir = text;
            }
        });
        addNodeParser(new StringParser<FileOutputSkeleton>(false, true, NODE_PARSER_delimiter,
                "The one character between the fields of a row, default: |", this) {
            @Override
            public void retrieveParsedValues(String text) throws XmlException {
                if (text.length() != 1) {
                    error("must be one character, not '" + text + "'");
                }
                delimiter = text.charAt(0);
            }
        });
    }
}
