import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The "GameData" record store across restarts: each start of the game runs in a JVM of its own, with
 * MicroEmulator's file record store in a temporary home folder.
 */
public class RecordsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void aRestartShowsTheBestTimeSeasonAndSoundStoredBefore() throws Exception {
		Map<String, String> first = start("play");
		assertEquals("1", first.get("progress"));
		assertTrue(Integer.parseInt(first.get("best")) > 0);
		assertEquals("false", first.get("sound"));

		Map<String, String> second = start("continue");
		assertEquals("1", second.get("progress"));
		assertEquals(first.get("best"), second.get("best"));
		assertEquals(first.get("league"), second.get("league"));
		assertEquals("false", second.get("sound"));
		// Continue Current Season brings back the rider and the laps chosen before the race.
		assertEquals("13", second.get("state"));
		assertEquals("75", second.get("rider"));
		assertEquals("Catalina Ramirez ", second.get("name"));
		assertEquals("2", second.get("laps"));
	}

	@Test
	public void aFirstStartWithNoStoreCreatesFreshRecords() throws Exception {
		Map<String, String> fresh = start("look");
		assertEquals("0", fresh.get("progress"));
		assertEquals("0", fresh.get("best"));
		assertEquals("true", fresh.get("sound"));
		assertTrue(new File(home.getRoot(), ".microemulator").isDirectory());
	}

	/** Starts the game in a new JVM and returns the "name=value" lines it printed. */
	private Map<String, String> start(String step) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File output = new File(home.getRoot(), step + ".log");
		Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home.getRoot(),
				"-cp", System.getProperty("java.class.path"), Start.class.getName(), step).redirectErrorStream(true)
				.redirectOutput(output).start();
		boolean ended = process.waitFor(3, TimeUnit.MINUTES);
		if (!ended) {
			process.destroyForcibly().waitFor();
		}
		Map<String, String> values = new HashMap<String, String>();
		List<String> lines = Files.readAllLines(output.toPath());
		for (String line : lines) {
			if (line.startsWith("= ")) {
				values.put(line.substring(2, line.indexOf('=', 2)), line.substring(line.indexOf('=', 2) + 1));
			}
		}
		assertTrue(String.join("\n", lines), ended && process.exitValue() == 0);
		assertFalse(values.isEmpty());
		return values;
	}

	/** One start of the game: plays or looks, prints what the records hold, and quits. */
	public static final class Start {

		public static void main(String[] args) {
			try {
				run(args[0]);
			} catch (Throwable e) {
				// The game's and the sequencer's threads would keep the JVM alive.
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}

		private static void run(String step) {
			Phone.start("--rms", "file");
			if (step.equals("play")) {
				// Season > Start New Season > the second rider, 2 laps > Start Next Race.
				Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT);
				Phone.press(Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.SELECT, Phone.SELECT);
				Phone.waitFor("the race", () -> Phone.current() instanceof GameCanvas, 30000);
				Phone.waitFor("the results", () -> Phone.current() instanceof GameScreen && Phone.screenState() == 19, 150000);
				// Back to the main menu, then Options > Sound off > Back.
				Phone.press(Phone.SELECT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
				Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.RIGHT_SOFT);
			} else if (step.equals("continue")) {
				Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
				print("state", Phone.screenState());
				print("rider", GameData.shortNameIndex);
				print("name", GameData.riderName);
				print("laps", GameData.laps);
				Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
			}
			print("progress", PlayerRecords.progress);
			print("best", PlayerRecords.bestTimes[0][0]);
			print("league", java.util.Arrays.toString(PlayerRecords.sortKeys) + java.util.Arrays.toString(PlayerRecords.sortLabels));
			print("sound", GameData.musicOn);
			// Quit > Yes.
			Phone.press(Phone.RIGHT_SOFT, Phone.SELECT);
			Phone.waitFor("the MIDlet to end", () -> Phone.game.gameScreen == null);
		}

		private static void print(String name, Object value) {
			System.out.println("= " + name + "=" + value);
		}
	}
}
