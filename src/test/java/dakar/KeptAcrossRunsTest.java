/*
 * Checks that state saved to the file record store in one run of the MIDlet is read back in the
 * next. Each run is a new JVM on Emulator.main, given the key codes as arguments, and the test
 * keeps the last STATE line it prints. Both runs of a test share one temporary folder as
 * user.home, and each test gets a new folder.
 */
package dakar;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeptAcrossRunsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** Runs the MIDlet in a JVM of its own with the file record store under the temporary home. */
	private String run(int... keys) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// The child JVM gets the same JVM options as the one running the test.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-Duser.home=" + home.getRoot());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Emulator.class.getName());
		for (int key : keys) {
			command.add(Integer.toString(key));
		}
		// Merging stderr into stdout lets one reader drain both, so a stack trace from
		// Emulator.main cannot fill an unread pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String state = "";
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Reading to the end of the stream comes before waitFor; if no STATE line is printed,
		// state stays empty and the caller's assertion fails with that empty message.
		for (String line = output.readLine(); line != null; line = output.readLine()) {
			if (line.startsWith("STATE ")) {
				state = line;
			}
		}
		// waitFor gives false if the child still runs after 120 seconds.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		return state;
	}

	@Test
	public void theSoundFlagSetInOneRunIsReadInTheNextAndExitEndsTheMidlet() throws Exception {
		// Options, sound off, back to the menu (which saves), then exit.
		String first = run(Emulator.RIGHT, Emulator.SOFT_LEFT, Emulator.SOFT_LEFT, Emulator.RIGHT, Emulator.SOFT_LEFT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.SOFT_LEFT);
		assertTrue(first, first.equals("STATE exited"));
		String second = run();
		// With no keys the run only starts and reports: soundOn 0 comes from the first run's
		// store.
		assertTrue(second, second.equals("STATE soundOn=0 highScores=[100500, 117800, 150100, 154700, 523100]"));
	}
}
