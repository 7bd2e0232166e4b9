import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The front end (start, Options, Best Times, Help, Quit) through the headless MIDlet, then the rules
 * its screens rest on. One MIDlet serves the class; each screen test returns to the main menu, and Quit
 * runs last of them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	static final HudStrings T = new GameText();

	@BeforeClass
	public static void startGame() {
		Phone.start();
	}

	/** Puts a MIDlet left elsewhere by a failed test back on the main menu's first item. */
	@Before
	public void home() {
		if (Phone.game.gameScreen != null && (Phone.screenState() != 2 || Phone.selectedIndex() != 0)) {
			Phone.game.gameScreen.setState((byte) 2);
			Phone.sleep(300);
		}
	}

	@Test
	public void a_startShowsMainMenu() {
		// The splash made the player, loaded the menu images and started the music.
		assertNotNull(Game.sound);
		assertEquals(SoundPlayer.TRACK_JETSKI, Game.sound.currentTrack);
		assertPlaying(true);
		assertNotNull(GameData.headerImage);
		assertEquals(Phone.game.gameScreen, Phone.current());
		assertArrayEquals(new String[] { "QUICK RACE ", "SEASON ", "OPTIONS ", "BEST TIMES ", "HELP ", "QUIT " }, Phone.menuItems());
		assertEquals(0, Phone.selectedIndex());
		assertTrue(shown().shows("Select ", "Exit "));
		// The cursor stops at both ends.
		Phone.press(Phone.UP);
		assertEquals(0, Phone.selectedIndex());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(5, Phone.selectedIndex());
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals(0, Phone.selectedIndex());
	}

	@Test
	public void b_options() throws Exception {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(8, Phone.screenState());
		assertArrayEquals(new String[] { "SOUND ON ", "WEATHER ON ", "BOUYS ON ", "ERASE ALL DATA " }, Phone.menuItems());
		// Sound off stops the music, on starts it again.
		Phone.press(Phone.SELECT);
		assertFalse(GameData.musicOn);
		assertEquals("SOUND OFF ", Phone.menuItems()[0]);
		assertPlaying(false);
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertFalse(GameData.weatherOn);
		assertEquals("WEATHER OFF ", Phone.menuItems()[1]);
		Phone.press(Phone.SELECT);
		assertTrue(GameData.weatherOn);
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertFalse(GameData.buoysOn);
		assertEquals("BOUYS OFF ", Phone.menuItems()[2]);
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN);
		assertTrue(GameData.buoysOn);
		assertEquals(3, Phone.selectedIndex());
		// Back stores the sound setting.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.screenState());
		assertEquals(0, stored()[798]);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
		assertTrue(GameData.musicOn);
		assertPlaying(true);
		// Erase All Data asks first: No keeps the records, Yes empties them.
		PlayerRecords.bestTimes[3][1] = 12345;
		PlayerRecords.reset();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(17, Phone.screenState());
		assertArrayEquals(new String[] { "ARE YOU SURE? " }, Phone.menuItems());
		assertTrue(shown().shows("Yes ", "No "));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, Phone.screenState());
		assertEquals(12345, PlayerRecords.bestTimes[3][1]);
		assertFalse(empty(stored()));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
		assertEquals(8, Phone.screenState());
		assertEquals(0, PlayerRecords.bestTimes[3][1]);
		assertTrue(empty(stored()));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, stored()[798]);
		assertEquals(2, Phone.screenState());
		// A store whose record 1 is lost can't be read: leaving Options and loading say so, and
		// the next read starts a fresh store.
		loseRecord();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
		assertEquals(2, Phone.screenState());
		loseRecord();
		assertFalse(PlayerRecords.loadGame());
		assertTrue(PlayerRecords.saveSettings());
	}

	@Test
	public void c_bestTimes() throws Exception {
		PlayerRecords.bestTimes[0] = new int[] { 30500, 45500, 0 };
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(4, Phone.screenState());
		Recorder shown = shown();
		assertTrue(shown.shows("BEST TIMES ", "1st ", "2nd ", "3rd ", "1\"01", "1\"31", "Key ", "Back "));
		for (int i = 0; i < 12; i++) {
			assertTrue(shown.shows(T.getCourseCode(32 + i)));
		}
		assertEquals(36, shown.strings.stream().filter(s -> s.matches("\\d+\"\\d\\d")).count());
		// Scrolls down until the last course shows, and back up to the top; the arrows grey at each end.
		assertTrue(shown.images.containsAll(Arrays.asList(arrow(6), arrow(3))));
		int bottom = -(11 - (Integer) Phone.get(GameScreen.class, "maxScroll"));
		for (int i = 0; i > bottom - 1; i--) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(bottom, scrollOffset());
		assertTrue(shown().images.containsAll(Arrays.asList(arrow(2), arrow(7))));
		for (int i = 0; i > bottom - 1; i--) {
			Phone.press(Phone.UP);
		}
		assertEquals(0, scrollOffset());
		// Key lists the codes with their names, Back returns to Best Times.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(18, Phone.screenState());
		shown = shown();
		for (int i = 0; i < 12; i++) {
			assertTrue(shown.shows(T.getCourseCode(32 + i), T.getStageName(13 + i)));
		}
		assertTrue(shown.shows("Key ", "Tracks Name "));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.screenState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.screenState());
	}

	@Test
	public void d_help() {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(3, Phone.screenState());
		assertArrayEquals(new String[] { "HELP ", "CREDITS ", "OTHER EXAMPLE STUDIO GAMES " }, Phone.menuItems());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(2, Phone.selectedIndex());
		// Help: the control hints drift up; up and down move them and set the drift.
		Phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(11, Phone.screenState());
		assertEquals(T.getHint(2), Phone.menuItems()[2]);
		assertTrue(shown().text().contains("Press Joy Down or 8 to brake"));
		Phone.waitFor("the hints to drift up", () -> scrollOffset() < -30);
		Phone.press(Phone.UP);
		assertTrue((Boolean) Phone.get(GameScreen.class, "scrollDown"));
		int offset = scrollOffset();
		Phone.waitFor("the hints to move down", () -> scrollOffset() > offset + 3, 2000);
		Phone.press(Phone.DOWN);
		assertFalse((Boolean) Phone.get(GameScreen.class, "scrollDown"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.screenState());
		// Credits: all 23 lines, turning back at the bottom and at the top.
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(10, Phone.screenState());
		assertEquals(23, Phone.menuItems().length);
		assertEquals("CREDITS. ", Phone.menuItems()[0]);
		assertEquals("Casey Lund", Phone.menuItems()[22]);
		set("scrollOffset", -5000);
		Phone.waitFor("the credits to turn at the bottom", () -> (Boolean) Phone.get(GameScreen.class, "scrollDown"), 2000);
		set("scrollOffset", 50);
		Phone.waitFor("the credits to turn at the top", () -> !(Boolean) Phone.get(GameScreen.class, "scrollDown"), 2000);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.screenState());
		// Other Games: the title and the story.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(20, Phone.screenState());
		assertArrayEquals(new String[] { T.storyText() }, Phone.menuItems());
		Recorder shown = shown();
		assertTrue(shown.shows("Climber X ", "Back "));
		assertTrue(shown.text().contains("Join the Mountain Rescue Team"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.screenState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.screenState());
	}

	@Test
	public void e_quit() {
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(6, Phone.screenState());
		assertArrayEquals(new String[] { "ARE YOU SURE? " }, Phone.menuItems());
		assertTrue(shown().shows("Yes ", "No "));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.screenState());
		// Exit on the main menu asks too; Yes destroys the MIDlet and the launcher takes over.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, Phone.screenState());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.game);
		assertNull(MIDletBridge.getMIDletContext(Phone.game));
		assertNull(Phone.game.gameScreen);
	}

	@Test
	public void ruleFormatTime() throws Exception {
		Method format = GameScreen.class.getDeclaredMethod("formatTime", int.class);
		format.setAccessible(true);
		// 500 ticks a second; seconds below 10 get a leading 0; past 100 minutes shows 0"00.
		int[] ticks = { 4999, 5000, 30500, 3029999, 3030000 };
		String[] texts = { "0\"09", "0\"10", "1\"01", "100\"59", "0\"00" };
		for (int i = 0; i < ticks.length; i++) {
			assertEquals(texts[i], format.invoke(null, ticks[i]));
		}
	}

	@Test
	public void ruleWrapping() throws Exception {
		Method count = GameScreen.class.getDeclaredMethod("countLines", String.class, int.class, Font.class);
		Method draw = GameScreen.class.getDeclaredMethod("drawWrappedText", String.class, int.class, int.class, Graphics.class, int.class, Font.class, int.class);
		count.setAccessible(true);
		draw.setAccessible(true);
		Font font = Font.getFont(64, 0, 0);
		// Narrow text is one line; long text breaks at spaces into lines narrower than the width, none
		// lost, the last word too, as many as countLines says; a first word wider than the width takes a
		// line of its own.
		String[] texts = { "Short ", T.storyText(), "Supercalifragilistic is a word ", T.storyText().trim() };
		int[] widths = { 176, 176, 60, 176 };
		for (int i = 0; i < texts.length; i++) {
			Recorder recorder = new Recorder();
			int drawn = (Integer) draw.invoke(null, texts[i], 0, 0, recorder, widths[i], font, 17);
			assertEquals(texts[i], drawn, recorder.strings.size());
			assertEquals(texts[i], drawn, count.invoke(null, texts[i], widths[i], font));
			assertEquals(texts[i], recorder.text());
			for (String line : recorder.strings) {
				assertTrue(line, font.stringWidth(line) < widths[i] || line.indexOf(' ') == line.length() - 1);
			}
		}
	}

	private static void assertPlaying(boolean playing) {
		// Stopped, the music player stays prefetched.
		assertEquals(playing ? Player.STARTED : Player.PREFETCHED, Game.sound.players[SoundPlayer.TRACK_JETSKI].getState());
	}

	private static byte[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("GameData", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private static void loseRecord() throws Exception {
		PlayerRecords.deleteStore();
		RecordStore store = RecordStore.openRecordStore("GameData", true);
		store.addRecord(new byte[800], 0, 800);
		store.addRecord(new byte[800], 0, 800);
		store.deleteRecord(1);
		store.closeRecordStore();
	}

	/** True when the record holds nothing but the two setting bytes. */
	private static boolean empty(byte[] record) {
		for (int i = 0; i < 798; i++) {
			if (record[i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static int scrollOffset() {
		return (Integer) Phone.get(GameScreen.class, "scrollOffset");
	}

	private static void set(String name, int value) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** What the current screen draws, painted once more into a Recorder. */
	private static Recorder shown() {
		Phone.waitFor("the screen to settle", () -> !GameScreen.stateChanged);
		Recorder recorder = new Recorder();
		Phone.game.gameScreen.paint(recorder);
		return recorder;
	}

	/** The image of arrow n (0..3 left, right, up, down; 4..7 the same greyed). */
	private static Object arrow(int n) throws Exception {
		Field image = SpriteImage.class.getDeclaredField("image");
		image.setAccessible(true);
		return image.get(GameData.arrowSprites[n]);
	}

	/** A Graphics that keeps the strings and images drawn and ignores the rest. */
	static final class Recorder extends Graphics {
		final List<String> strings = new ArrayList<>();
		final List<Image> images = new ArrayList<>();

		boolean shows(String... texts) {
			return strings.containsAll(Arrays.asList(texts));
		}

		String text() {
			return String.join("", strings);
		}

		public void drawString(String text, int x, int y, int anchor) {
			strings.add(text);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			images.add(image);
		}

		public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}
	}
}
