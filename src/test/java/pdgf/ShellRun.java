package pdgf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program (pdgf.Controller) as a subprocess in a working directory. The terms answer is
 * written first; the shell script only once the shell prompt shows, because the terms prompt has a
 * reader of its own on standard input that would buffer lines sent earlier. After the script,
 * standard input is closed, so the shell ends through its flood guard unless the script ends it.
 */
public final class ShellRun {

	public static final String YES = ProgramStart.TERMS_ANSWER;
	public final String out;
	public final int exitCode;

	private ShellRun(String out, int exitCode) {
		this.out = out;
		this.exitCode = exitCode;
	}

	/** A fresh working directory inside the current one (target/test-work under surefire). */
	public static File newDir() throws Exception {
		// Created under the working directory, not the system temp directory. Nothing here deletes
		// it.
		return Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "shell").toFile();
	}

	/** terms: the answers to the terms prompt, or null when they were accepted before in dir. */
	public static ShellRun run(File dir, String terms, String script, String... args) throws Exception {
		// The child uses this JVM and this classpath.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-DCLASSLOADING_CLASSFINDER_DEFAULT_INCLUDES=classes;plugins;bin", "-Djava.awt.headless=true", "pdgf.Controller"));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged so one reader drains both streams, and the prompt search sees
		// all output.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// A StringBuffer, because the reader thread appends while this thread polls indexOf.
		StringBuffer out = new StringBuffer();
		// Output is drained as it comes, so the child does not block on a full pipe.
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					out.append(new String(b, 0, n, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				out.append(e);
			}
		});
		reader.start();
		// Closing standard input after the script lets the shell end by its flood guard.
		try (OutputStream in = p.getOutputStream()) {
			if (terms != null) {
				in.write(terms.getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
			// Waits at most 60 s for the prompt. If the wait runs out, the script is still sent to
			// a live process.
			long end = System.currentTimeMillis() + 60000;
			while (out.indexOf("PDGF:> ") < 0 && p.isAlive() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			if (p.isAlive()) {
				in.write(script.getBytes(StandardCharsets.UTF_8));
			}
		} catch (java.io.IOException closedByExit) {
		}
		// A child still running after 120 s is killed. Waiting for it makes exitValue valid below.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		// A bounded join, so a stuck reader cannot hang the test. The last output may then be
		// missing.
		reader.join(5000);
		return new ShellRun(out.toString(), p.exitValue());
	}
}
