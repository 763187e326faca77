package pdgf.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a new JVM in a working directory, as a user starts it. */
public final class MainRun {

    private MainRun() {
    }

    /** Returns what the program printed (standard output and error). */
    public static String run(File dir, String stdin, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-DCLASSLOADING_CLASSFINDER_DEFAULT_INCLUDES=classes;plugins;bin", main.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt");
        // Error output is merged into the same file; writing to a file rather than a pipe keeps
        // the child from blocking on full output while we wait.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing standard input gives a program that reads it end of stream instead of a wait.
        p.getOutputStream().close();
        // After 120 seconds the child is killed, and the text is whatever it printed so far; no
        // exception is thrown.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        return text;
    }
}
