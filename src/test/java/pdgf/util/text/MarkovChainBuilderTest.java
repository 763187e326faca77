/*
 * Drives the Markov chain builder's command line the way a user would. The first test builds a
 * chain file, views it, appends to it and generates from it. It then loads that file as the
 * generator does and checks that the loaded chain matches an in-memory build seed for seed and
 * cannot be changed. A second test covers building one chain per subfolder. A third checks that
 * malformed commands fail with a usage message.
 */
package pdgf.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pdgf.util.cmdCommands.CommandPreconditionException;

public class MarkovChainBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captures what main prints. The finally restores the real System.out even when main throws,
     * so later output is not lost.
     */
    private static String main(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            MarkovChainBuilder.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void buildViewGenerateAndLoadTheChainFileAsTheGeneratorDoes() throws Exception {
        List<String> lines = Arrays.asList("the red lamp is bright", "the lamp is broken", "", "a lamp is a lamp");
        File text = tmp.newFile("lamps.txt");
        Files.write(text.toPath(), lines);
        String chainFile = new File(tmp.getRoot(), "lamps.bin").getPath();

        main("new", "2", text.getPath(), chainFile);
        String view = main("view", chainFile);
        // Of the four lines, only three count as samples: the empty line adds none. Their lengths
        // are 4 and 5 tokens. The dictionary holds 7 words: the, red, lamp, is, bright, broken, a.
        assertTrue(view, view.contains("order: 2, samples: 3, sample length: 4 to 5 tokens, dictionary: 7 tokens"));
        // The trailing 1 adds one more sample, bringing the count to 4. The in-memory rebuild
        // below matches this by adding the first line again.
        main("append", chainFile, text.getPath(), "1");
        view = main("view", chainFile);
        assertTrue(view, view.contains("samples: 4,"));
        // Asks for four samples of at most three tokens. Every sample starts with "the " or "a ",
        // because only those words begin the input lines.
        String[] samples = main("generate", chainFile, "4", "3").trim().split("\n");
        assertEquals(4, samples.length);
        for (String s : samples) {
            assertTrue(s, s.startsWith("the ") || s.startsWith("a "));
            assertTrue(s, s.split(" ").length <= 3);
        }

        // the generator's way to load: same chain, same text for a seed
        MarkovChain loaded = ImmutableMarkovChain.fromBytes(new FileInputStream(chainFile));
        // Mirrors "new" followed by "append ... 1": all four lines, the empty one included, then
        // the first line again. Equal output for 20 seeds shows the file keeps the whole chain.
        MarkovChain built = new MarkovChain(2);
        lines.forEach(built::addSample);
        built.addSample(lines.get(0));
        for (int seed = 0; seed < 20; seed++) {
            assertEquals(built.generate(50, new Random(seed)), loaded.generate(50, new Random(seed)));
        }
        try {
            loaded.addSample("more text");
            fail("a loaded chain changed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void batchFoldersMakeOneChainPerSubfolderAndPassOverFilesBesideThem() throws Exception {
        File base = tmp.newFolder("samples");
        File lamps = new File(base, "lamps");
        lamps.mkdir();
        Files.write(new File(lamps, "a.txt").toPath(), Arrays.asList("the red lamp is bright", "the lamp is broken"));
        // README sits beside the subfolder rather than in one. Only lamps is expected to give a
        // chain, named lamps_markov.bin.
        Files.write(new File(base, "README").toPath(), Arrays.asList("one folder a chain"));
        File out = new File(tmp.getRoot(), "chains");

        main("appendBatchFolders", "2", base.getPath(), out.getPath());
        String view = main("view", new File(out, "lamps_markov.bin").getPath());
        assertTrue(view, view.contains("order: 2, samples: 2,"));
        assertTrue(new File(out, "markovPDGFTemplates.xml").isFile());
    }

    @Test
    public void wrongCommandLinesAreRefusedWithTheUsage() throws Exception {
        String[][] calls = { { "view" }, { "generate", "x.bin", "many", "3" }, { "nope" } };
        String[] messages = { "'view' takes 1 parameters, but got 0. Usage: view (v) <markovChain.bin file>",
                "Parameter 2 of 'generate' is not an integer: 'many'", "Unknown command 'nope'. Commands:\n  view (v)" };
        for (int i = 0; i < calls.length; i++) {
            try {
                main(calls[i]);
                fail(Arrays.toString(calls[i]));
            } catch (CommandPreconditionException e) {
                // startsWith is used because the messages may go on after the fixed prefix, for
                // instance with the rest of the command list.
                assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
            }
        }
    }
}
