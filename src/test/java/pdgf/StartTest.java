/*
 * Runs the program in separate JVMs, each in its own working directory, to check start-up
 * behaviour. The first run accepts the terms, passes command-line commands and sends blank lines
 * until the flood guard ends the shell. A second run in the same directory, where the acceptance
 * was saved, skips the prompt and tests history recall with the < commands. Two smaller runs check
 * -noShell and a refused terms prompt.
 */
package pdgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Terms prompt, command-line commands in priority order, flood guard, later start, history. */
public class StartTest {

	/**
	 * The command-line checks search only from this banner on, so text in the terms prompt before
	 * it is not counted.
	 */
	private static final String BANNER_END = "or type \"help\" in the built in shell: PDGF:> ";

	@Test
	public void firstStartLaterStartAndHistory() throws Exception {
		File dir = ShellRun.newDir();
		// Eleven empty lines come before 42, enough to trip the flood guard before 42 is read.
		ShellRun first = ShellRun.run(dir, ShellRun.YES, "\n\n\n\n\n\n\n\n\n\n\n42\n", "-start", "-license", "-v", "WARN");
		String[] r = first.out.split("\nPDGF:> ");
		assertTrue(r[0].startsWith("By using this software you must first agree to our terms of use. press [ENTER]"));
		assertTrue(r[0].contains("please type (uppercase!):  YES "));
		assertTrue(new String(Files.readAllBytes(new File(dir, "datagen.properties").toPath())).contains("IS_EULA_ACCEPTED=true"));
		// v (0) before license (50) before start (200), then the shell
		String cmdLine = r[0].substring(r[0].indexOf(BANNER_END));
		int v = cmdLine.indexOf("set verbosity of STDOUT to: WARN"), lic = cmdLine.indexOf("stands for the terms of use"),
				start = cmdLine.indexOf("ERROR! please load the configuration files first");
		// The commands run by priority, not by the order given: -start comes first on the line but
		// its error prints last.
		assertTrue(cmdLine, 0 < v && v < lic && lic < start);
		// eleven empty lines, then the flood guard quits before the next command runs
		assertEquals(13, r.length);
		assertTrue(r[12].contains("Flooding prevention!"));
		assertFalse(first.out.contains("42 is the answer"));
		// The flood guard ends the program with exit code 255.
		assertEquals(255, first.exitCode);

		// Replies: r[1] and r[2] for the two bad levels, r[3] for << (the second last command),
		// r[4] for < (the last), r[5] for <? (the list), r[6] to r[8] for <1, <99 and <x, then
		// r[9] to r[28] for the stops and r[29] for <4.
		StringBuilder script = new StringBuilder("v A1\nv A2\n<<\n<\n<?\n<1\n<99\n<x\n");
		for (int i = 0; i < 20; i++) {
			script.append("stop\n");
		}
		// The terms were accepted in dir by the first run, so no answer is sent; -helpp is an
		// unknown command.
		ShellRun later = ShellRun.run(dir, null, script + "<4\n", "-load", "nofile.xml", "-helpp");
		r = later.out.split("\nPDGF:> ");
		assertFalse(later.out.contains("terms of use. press [ENTER]"));
		assertTrue(r[0].contains("unknown command: -helpp\nSuggestions: <help>"));
		assertTrue(r[0].contains("nofile.xml"));
		assertTrue(r[3].contains("executing the 2th last command") && r[3].contains("Level 'A1' not found"));
		assertTrue(r[4].contains("Level 'A1' not found"));
		// The repeats recalled by << and < are stored as new history entries, which is why entries
		// 2 and 3 are both v A1.
		assertTrue(r[5].contains("0: v A1 \n1: v A2 \n2: v A1 \n3: v A1 \n"));
		assertTrue(r[6].contains("Level 'A2' not found"));
		assertTrue(r[7].contains("Invalid history index '99'  ! possible are : 0-4"));
		assertTrue(r[8].contains("Invalid history index 'x'"));
		// After twenty stops only indices 5 to 24 stay valid, so the older entry 4 is refused.
		assertTrue(r[29].contains("Invalid history index '4'  ! possible are : 5-24"));
	}

	@Test
	public void noShellEndsAfterTheCommandLine() throws Exception {
		// -noShell ends the program after the command-line commands, so the 42 on standard input
		// is never read.
		ShellRun run = ShellRun.run(ShellRun.newDir(), ShellRun.YES, "42\n", "-help", "-noShell");
		assertTrue(run.out.contains("-noShell  (or -ns)"));
		assertFalse(run.out.contains("\nPDGF:> "));
		assertFalse(run.out.contains("42 is the answer"));
		assertEquals(0, run.exitCode);
	}

	@Test
	public void termsRefused() throws Exception {
		File dir = ShellRun.newDir();
		// Any answer other than YES refuses the terms; the script is empty because no shell is
		// expected.
		ShellRun run = ShellRun.run(dir, "\nno\n", "");
		assertTrue(run.out.contains("If you dont agree to the terms of use, you are not permited to use this software."));
		assertEquals(1, run.exitCode);
		// Passes when the file is missing or does not hold the acceptance.
		assertFalse(new File(dir, "datagen.properties").exists()
				&& new String(Files.readAllBytes(new File(dir, "datagen.properties").toPath())).contains("IS_EULA_ACCEPTED=true"));
	}
}
