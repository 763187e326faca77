/*
 * Checks how FileOutputSkeleton writes rows to files: one line per row with the fields joined by
 * '|', and null fields written as empty text. Work units must reach the file in sortingID order
 * even when several workers flush them out of order. output overrides getFilePath so each table
 * and update writes to tableID_updateID in the TemporaryFolder. The tests follow the calls in
 * order: initialize, tableChanged, append, flush, close.
 */
package pdgf.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pdgf.ProgramStart;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.RowDataDTO;
import pdgf.util.Constants;

public class FileOutputSkeletonTest {

    @BeforeClass
    public static void startBehindTheTermsPrompt() {
        ProgramStart.controller();
    }

    /**
     * Each row line ends with this separator, and the expected texts are built with it.
     */
    private static final String NL = Constants.DEFAULT_LINESEPARATOR;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes to tmp/tableID_updateID; the file name is all that needs the table of a loaded schema. */
    private FileOutputSkeleton output(int workers) throws Exception {
        FileOutputSkeleton out = new FileOutputSkeleton() {
            @Override
            public String getFilePath(int tableID, int updateID) {
                // The file name comes from the two ids alone, so no schema needs to be loaded.
                return new File(tmp.getRoot(), tableID + "_" + updateID).getPath();
            }
        };
        // initialize gets the number of workers that will append and flush.
        out.initialize(workers);
        return out;
    }

    private static RowDataDTO row(Object... values) {
        FieldValueDTO[] fields = new FieldValueDTO[values.length];
        for (int i = 0; i < values.length; i++) {
            fields[i] = new FieldValueDTO();
            fields[i].value = values[i];
        }
        RowDataDTO row = new RowDataDTO();
        row.set(0, fields);
        return row;
    }

    private String content(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), Constants.DEFAULT_CHARSET);
    }

    @Test
    public void writesOneDelimitedLinePerRowWithEmptyNulls() throws Exception {
        FileOutputSkeleton out = output(1);
        // Table 0 and update 0, so the output goes to file 0_0.
        out.tableChanged(0, 0, 5);
        // the worker reuses its row objects, so a row is formatted when it is appended
        RowDataDTO row = row(1, null, "x");
        out.append(row, 5, 0);
        row.fieldValues[0].value = null;
        row.fieldValues[1].value = 2.5;
        row.fieldValues[2].value = null;
        // The same object, now null, 2.5, null, gives |2.5|, so the first line was built from the
        // values at the first append.
        out.append(row, 5, 0);
        out.flush(5, 0);
        // Neither this last table change nor the second close may throw or change the file written
        // so far.
        out.tableChanged(Integer.MIN_VALUE + 1, -1, -1);
        out.close();
        out.close();
        String expected = "1||x" + NL + "|2.5|" + NL;
        assertEquals(expected, content("0_0"));
        // The byte count is taken in DEFAULT_CHARSET, so it equals the length of the file.
        assertEquals(expected.getBytes(Constants.DEFAULT_CHARSET).length, out.getWritenBytes());
        assertEquals('|', out.getDelimiter());
    }

    @Test
    public void writesWorkUnitsInSortingIDOrder() throws Exception {
        final FileOutputSkeleton out = output(3);
        // Table 2 and update 1, so the output goes to file 2_1.
        out.tableChanged(2, 1, 0);
        // three workers flush the units 0..29 out of order, each its own ids in descending order
        Thread[] workers = new Thread[3];
        for (int w = 0; w < workers.length; w++) {
            final int workerID = w;
            workers[w] = new Thread() {
                @Override
                public void run() {
                    try {
                        // Worker w owns the ids 27 + w, 24 + w, down to w, the ids that leave
                        // remainder w when divided by 3, so the three workers together cover 0 to
                        // 29; worker 2, for example, flushes 29, 26, down to 2.
                        for (long id = 27 + workerID; id >= 0; id -= 3) {
                            out.append(row(id, "a"), id, workerID);
                            out.append(row(id, "b"), id, workerID);
                            // Each unit is flushed after its two rows, while other workers may
                            // still be on higher ids.
                            out.flush(id, workerID);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            workers[w].start();
        }
        for (Thread t : workers) {
            // All workers must finish flushing before close, or units would be missing from the
            // file.
            t.join();
        }
        out.close();
        StringBuilder expected = new StringBuilder();
        // Expected: ids ascending, each with its a line before its b line, as appended.
        for (int id = 0; id < 30; id++) {
            expected.append(id).append("|a").append(NL).append(id).append("|b").append(NL);
        }
        assertEquals(expected.toString(), content("2_1"));
        assertTrue(out.isClosed());
    }
}
