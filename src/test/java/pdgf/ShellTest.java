/*
 * Runs the program once as a subprocess, feeds it the whole SCRIPT after the terms answer, and
 * checks what the shell printed for each command. runShell writes a small schema file into a fresh
 * working directory and runs the shell. It then splits the combined output on the prompt, so
 * replies[0] is everything before the first prompt and replies[i + 1] is the reply to SCRIPT[i].
 * Every test reads this shared static state, so a reply is tied to its command only by the
 * command's position in SCRIPT.
 */
package pdgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shell jobs in one run of the program; reply(line) is what the shell printed for that input line. */
public class ShellTest {

	/**
	 * The order here fixes every reply index: the 42 after load is position 15, so its reply is
	 * replies[16]; the last 42 is position 24, so its reply is replies[25], which is
	 * replies[SCRIPT.length - 1]; quit must stay last so the shell ends before standard input
	 * closes.
	 */
	private static final String[] SCRIPT = { "help", "42", "foo", "debug", "dump", "license",
			"plugin pdgf.generator.IdGenerator", "plugin NoSuchPlugin", "start", "vis ALL", "sdf", "srdd", "stop",
			"helpp", "load schema.xml", "42", "v NOLEVEL", "inspect x", "inspect 0", "inspect", "v WARN", "verbosity", "v OFF", "v INFO", "42", "quit" };
	private static String out;
	private static int exitCode;
	private static String[] replies;

	@BeforeClass
	public static void runShell() throws Exception {
		File dir = ShellRun.newDir();
		// One table with a single id field; loadStopsAtTheFirstHiddenNameAndTheShellGoesOn expects
		// loading it to fail with a "was null or empty" message.
		Files.write(new File(dir, "schema.xml").toPath(), ("<schema name=\"demo\"><tables><table name=\"t\">"
				+ "<size>10</size><fields><field name=\"id\" type=\"BIGINT\"><gen_IdGenerator/></field></fields>"
				+ "</table></tables></schema>").getBytes());
		// The trailing newline makes the shell read the last command, quit, as a full line.
		ShellRun run = ShellRun.run(dir, ShellRun.YES, String.join("\n", SCRIPT) + "\n");
		out = run.out;
		exitCode = run.exitCode;
		// The prompt is matched together with the newline before it, so a prompt text inside a
		// reply line does not split it.
		replies = out.split("\nPDGF:> ");
	}

	/**
	 * Returns the reply to the first position holding the line, so for repeated lines such as 42
	 * only the first one is reachable here; the tests read later repeats by index.
	 */
	private static String reply(String line) {
		for (int i = 0; i < SCRIPT.length; i++) {
			if (SCRIPT[i].equals(line)) {
				// The +1 skips replies[0], the terms prompt and banner text printed before the
				// first prompt.
				return replies[i + 1];
			}
		}
		throw new IllegalArgumentException(line);
	}

	@Test
	public void controllerChecksStayQuiet() {
		assertFalse(out.contains("Access violation"));
	}

	@Test
	public void help() {
		String r = reply("help");
		for (String c : new String[] { "-help", "-load <file>", "-start", "-stop", "-license", "-plugin", "-v ", "-dump",
				"-visualize", "-toSparkRdds", "-toSparkDataFrames" }) {
			assertTrue(c, r.contains("\n" + c));
		}
		assertTrue(r.contains("lists all commands with their parameters and description"));
	}

	@Test
	public void builtIns() {
		assertTrue(reply("42").contains("42 is the answer to life the universe and everything"));
		assertTrue(reply("foo").matches("(?s).*random text: \\S+.*"));
		assertTrue(reply("debug").contains("dump - Creates a stack trace"));
	}

	@Test
	public void dump() {
		String r = reply("dump");
		assertTrue(r.contains("\"main\" Id=1"));
		assertTrue(r.contains("No deadlock found."));
		assertTrue(r.contains("Saved a full debug dump to logfile."));
	}

	@Test
	public void license() {
		assertTrue(reply("license").contains("It stands for the terms of use of this program"));
	}

	@Test
	public void pluginDetail() {
		assertTrue(reply("plugin pdgf.generator.IdGenerator").contains("Nodes of plugin pdgf.generator.IdGenerator:\nmin: "));
		assertTrue(reply("plugin NoSuchPlugin").contains("ERROR! Unknown plugin 'NoSuchPlugin'"));
	}

	@Test
	public void refusedWithoutConfig() {
		// All four need a loaded configuration, and nothing has been loaded yet at this point in
		// SCRIPT.
		for (String c : new String[] { "start", "vis ALL", "sdf", "srdd" }) {
			assertTrue(c, reply(c).contains("ERROR! please load the configuration files first"));
		}
	}

	@Test
	public void stopWhenIdle() {
		// With nothing running, stop prints nothing but whitespace before the next prompt.
		assertEquals("", reply("stop").trim());
	}

	@Test
	public void unknownCommand() {
		assertTrue(reply("helpp").contains("Command 'helpp' is unknown. Enter 'help'"));
	}

	@Test
	public void loadStopsAtTheFirstHiddenNameAndTheShellGoesOn() {
		assertTrue(reply("load schema.xml").contains("was null or empty"));
		// A failed load does not end the shell: the next command still gets its answer.
		assertTrue(replies[16].contains("42 is the answer")); // the 42 after load
	}

	@Test
	public void verbosity() {
		assertTrue(reply("v NOLEVEL").contains("ERROR! Level 'NOLEVEL' not found"));
		assertTrue(reply("v WARN").contains("set verbosity of STDOUT to: WARN"));
		assertTrue(reply("verbosity").contains("set verbosity to: DEBUG"));
		// The 42 after v OFF and then v INFO still prints its answer, so output shows again once a
		// level is set after OFF.
		assertTrue(replies[SCRIPT.length - 1].contains("42 is the answer")); // the 42 after v INFO
	}

	@Test
	public void quitEndsTheProgram() {
		// Exit code 0 and no flood message show that quit ended the program, not the flood guard
		// that runs once standard input is closed.
		assertEquals(0, exitCode);
		assertFalse(out.contains("Flooding prevention!"));
	}

	@Test
	public void inspect() {
		assertTrue(reply("inspect x").contains("Input 'x' is not a number beteween [0,"));
		// inspect 0 shows the first recorded error, which here comes from the earlier plugin
		// NoSuchPlugin command.
		assertTrue(reply("inspect 0").contains("0:Controller Err: Unknown plugin 'NoSuchPlugin'."));
		assertTrue(reply("inspect 0").contains("inspecting '0' : pdgf.Controller:Unknown plugin 'NoSuchPlugin'."));
		assertTrue(reply("inspect").contains("opening inspector"));
	}
}
