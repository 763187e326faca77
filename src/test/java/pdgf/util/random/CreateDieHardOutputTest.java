/*
 * Checks that the DieHard output program writes a 50 MiB rngout.bin whose first 1000 big-endian
 * longs equal PdgfDefaultRandom's sequence for seed 124567890123456.
 */
package pdgf.util.random;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pdgf.util.MainRun;

public class CreateDieHardOutputTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheSeededNumbersToRngoutBin() throws Exception {
        MainRun.run(tmp.getRoot(), "", CreateDieHardOutput.class);
        File bin = new File(tmp.getRoot(), "rngout.bin");
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        assertEquals(50 * 1024 * 1024, bin.length());
        PdgfDefaultRandom r = new PdgfDefaultRandom(124567890123456L);
        try (DataInputStream in = new DataInputStream(new FileInputStream(bin))) {
            for (int i = 0; i < 1000; i++) {
                assertEquals(r.nextLong(), in.readLong());
            }
        }
    }
}
