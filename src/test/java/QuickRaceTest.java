import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DirectUtils;

/**
 * Quick race: setup (7), the race, pause and leave, the finish and results (19), then the rules the
 * race rests on. The race tests run in name order on one MIDlet: a race with one opponent that is
 * paused and left, then a race with five that runs to the results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest {

	@BeforeClass
	public static void startGame() {
		Phone.start();
	}

	// Rows and values of the setup screen, Go loads the chosen course and starts the race
	@Test
	public void a_setupLoadsTheChosenCourse() {
		Phone.press(Phone.SELECT);
		assertEquals(7, Phone.screenState());
		assertEquals(2, Phone.selectedIndex());
		assertEquals(GameData.texts.getStageName(13), Phone.menuItems()[4]);
		Phone.press(Phone.UP, Phone.LEFT, Phone.LEFT);
		assertEquals(2, Phone.selectedIndex());
		assertEquals(2, GameData.laps);
		assertEquals("2", Phone.menuItems()[2]);
		Phone.press(Phone.DOWN, Phone.LEFT);
		assertEquals(4, Phone.selectedIndex());
		assertEquals(13, GameData.stageIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(14, GameData.stageIndex);
		assertEquals(GameData.texts.getStageName(14), Phone.menuItems()[4]);
		// past the season's progress: greyed but allowed
		assertEquals(Boolean.TRUE, Phone.get(GameScreen.class, "dimmed"));
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(6, Phone.selectedIndex());
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, GameData.opponentCount);
		Phone.press(Phone.RIGHT);
		assertEquals("1", Phone.menuItems()[6]);

		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, Phone.screenState());
		assertEquals(GameData.texts.getStageName(14), GameData.stageName);
		Phone.waitFor("the race", () -> Phone.current() instanceof GameCanvas);
		assertEquals(14, GameData.stageIndex);
		assertEquals(8, TrackLoader.gates.length);
		assertEquals(2, GameCanvas.actors.length);
		// riders on the grid before gate 0, the clock not yet started
		assertEquals(204, GameCanvas.actors[0].x);
		assertEquals(60, GameCanvas.actors[0].y);
		assertEquals(80, GameCanvas.actors[1].y);
		assertEquals(0L, Clock.startTime);
	}

	// -6 pauses and resumes without counting the pause, pauseApp and hideNotify pause,
	// -7 opens and closes the race menu, -6 there leaves to the main menu
	@Test
	public void b_pauseAndLeave() {
		Phone.waitFor("GO", () -> Clock.startTime != 0);
		Phone.sleep(400);
		Clock player = GameCanvas.actors[0];
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameCanvas.paused);
		assertEquals(Boolean.FALSE, Phone.get(GameCanvas.class, "menuOpen"));
		long clock = GameData.clock;
		int x = player.x;
		long real = System.currentTimeMillis();
		Phone.sleep(800);
		assertEquals(clock, GameData.clock);
		assertEquals(x, player.x);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(GameCanvas.paused);
		Phone.sleep(300);
		long ran = GameData.clock - clock;
		assertTrue("ran " + ran, ran > 0 && ran < System.currentTimeMillis() - real - 800 + 150);
		assertNotEquals(x, player.x);

		Phone.game.pauseApp();
		assertTrue(GameCanvas.paused);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(GameCanvas.paused);
		((GameCanvas) Phone.current()).hideNotify();
		assertTrue(GameCanvas.paused);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(GameCanvas.paused);

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(GameCanvas.paused);
		assertEquals(Boolean.TRUE, Phone.get(GameCanvas.class, "menuOpen"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(GameCanvas.paused);
		assertEquals(Boolean.FALSE, Phone.get(GameCanvas.class, "menuOpen"));
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.current() instanceof GameScreen && Phone.screenState() == 2);
	}

	// Countdown, keys, opponents, rescue, jump, camera, HUD position and ticker; a second
	// race with more opponents than the first
	@Test
	public void c_raceWithKeys() throws Exception {
		Phone.press(Phone.SELECT);
		assertEquals(7, Phone.screenState());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(5, GameData.opponentCount);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the race", () -> Phone.current() instanceof GameCanvas);
		Clock[] actors = GameCanvas.actors;
		assertEquals(6, actors.length);
		Clock player = actors[0];

		// READY, STEADY, GO: each step asks for its beep; nothing moves before GO
		Set<Integer> beeps = new HashSet<Integer>();
		for (int x = player.x; Clock.startTime == 0; x = player.x) {
			beeps.add(GameData.hud.introStage);
			assertEquals(204, x);
			Phone.sleep(30);
		}
		assertTrue(beeps.containsAll(Arrays.asList(1, 2)));
		assertEquals(0, GameData.hud.introStage);

		// drives forward, 8/down brakes, 4/left turns to a higher frame, 6/right to a lower one
		Phone.sleep(1200);
		int speed = player.maxStep;
		assertTrue(speed > 0 && player.x > 204);
		Phone.display().keyPressed(Phone.DOWN);
		Phone.sleep(500);
		assertTrue(player.braking);
		assertTrue(player.maxStep < speed);
		Phone.display().keyReleased(Phone.DOWN);
		assertEquals(1, turn(player, Phone.LEFT));
		assertEquals(15, turn(player, Phone.RIGHT));

		// left alone it runs aground; after 15 blocked ticks it is put back with a spin
		long end = System.currentTimeMillis() + 10000;
		while (!player.spinning && System.currentTimeMillis() < end) {
			Phone.sleep(20);
		}
		assertTrue("rescued", player.spinning);

		// steered by the keys towards each next gate until it finishes
		Field scroll = HudScreen.class.getDeclaredField("scrollX");
		scroll.setAccessible(true);
		Set<Object> tickers = new HashSet<Object>();
		int width = Phone.current().getWidth(), height = Phone.current().getHeight();
		boolean jumped = false;
		int held = 0;
		end = System.currentTimeMillis() + 60000;
		while (player.raceTime == 0 && System.currentTimeMillis() < end) {
			int diff = (aim(player) - player.frame + 16) % 16;
			int key = diff == 0 ? 0 : diff <= 8 ? Phone.LEFT : Phone.RIGHT;
			if (held != 0 && key != held) {
				Phone.display().keyReleased(held);
			}
			if (key != 0) {
				Phone.display().keyPressed(key);
			}
			held = key;
			for (Clock c : actors) {
				jumped |= c.mode == 7;
			}
			tickers.add(scroll.get(GameData.hud));
			assertTrue(player.position >= 1 && player.position <= 6);
			// the camera keeps the player on screen
			SpriteLayer layer = RiderRegistry.getLayer(0);
			assertTrue(layer.x + 19 >= 0 && layer.x + 19 <= width && layer.y + 17 >= 0 && layer.y + 17 <= height);
			Phone.sleep(40);
		}
		if (held != 0) {
			Phone.display().keyReleased(held);
		}
		assertTrue("finished", player.raceTime > 0);
		assertEquals(2, GameData.lapsDone);
		assertTrue(player.gatesPassed >= 16);
		for (Clock c : actors) {
			assertTrue("gates " + c.gatesPassed, c.gatesPassed >= 8);
		}
		assertTrue("ramp jump", jumped);
		assertTrue(tickers.size() > 1);
	}

	// FINISHED, ranks and points, the best lap into the course's best times, results 19,
	// Continue back to the menu
	@Test
	public void d_finishAndResults() {
		Phone.waitFor("the results", () -> Phone.screenState() == 19, 20000);
		assertEquals(Boolean.TRUE, Phone.get(GameCanvas.class, "playerFinished"));
		Clock[] actors = GameCanvas.actors, sorted = GameCanvas.sortedActors;
		int[] points = { 0, 500, 1000, 2500, 5000, 10000 };
		for (int i = 0; i < 6; i++) {
			Clock c = actors[sorted[i].slot];
			assertEquals(points[i], c.points);
			assertEquals(6 - i, c.position);
			assertTrue(c.raceTime > 0);
			if (i > 0) {
				assertTrue(sorted[i - 1].gatesPassed <= sorted[i].gatesPassed);
			}
			// the table lists every rider, the leader last
			Clock row = PlayerRecords.slots[i];
			assertEquals(c.slot, row.slot);
			assertEquals(c.label, row.label);
			assertTrue(row.raceTime > 0);
			if (c.slot == 0) {
				assertEquals(c.raceTime, row.raceTime);
				assertEquals(c.bestLap, row.bestLap);
			}
		}
		Clock player = actors[0];
		assertTrue(player.bestLap > 0 && player.bestLap <= player.raceTime / 2);
		assertEquals(player.bestLap, PlayerRecords.bestTimes[0][0]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, Phone.screenState());
	}

	// Gates and laps: the player's side test, backing over gate 0, lap times and the finish;
	// the opponents' probes
	@Test
	public void e_gatesAndLaps() {
		course();
		Clock p = new Clock();
		GameData.laps = 3;
		GameData.lapsDone = 1;
		Clock.startTime = 1000;
		GameData.clock = 1000;
		// standing behind gate 0: backs over it, so the first crossing counts no lap
		at(p, 223, 77);
		assertFalse(RiderController.stepAlongTrack(p, false));
		assertEquals(0, p.gate);
		assertEquals(-1, p.gatesPassed);
		int[][] past = { { 250, 90 }, { 340, 90 }, { 390, 160 }, { 390, 340 }, { 320, 390 }, { 140, 390 }, { 90, 320 }, { 90, 140 } };
		int[] lapEnds = { 0, 30000, 55000, 75000 };
		for (int lap = 0; lap < 4; lap++) {
			for (int gate = 0; gate < 8 && (lap < 3 || gate == 0); gate++) {
				GameData.clock = 1000 + lapEnds[lap] + gate;
				p.frame = 14;
				// at frame 14 the ramp gate tests a point 35 left of the rider's top left
				at(p, past[gate][0] + (gate == 4 ? 54 : 0), past[gate][1]);
				assertTrue("gate " + gate, RiderController.stepAlongTrack(p, false));
				assertEquals((gate + 1) % 8, p.gate);
				assertEquals(gate == 4, p.mode == 7);
				p.mode = 0;
			}
			assertEquals(Math.min(lap + 1, 3), GameData.lapsDone);
		}
		assertEquals(24, p.gatesPassed);
		assertEquals(75000, p.raceTime);
		// laps 30000, 25000, 20000
		assertEquals(20000, p.bestLap);

		// opponents: a vertical probe crosses a level gate, a level probe an upright one
		Clock o = new Clock();
		o.slot = 1;
		o.gate = 2;
		o.x = 390;
		o.y = 100;
		assertFalse(RiderController.stepAlongTrack(o, false));
		o.y = 140;
		assertTrue(RiderController.stepAlongTrack(o, false));
		assertEquals(3, o.gate);
		o.gate = 0;
		o.x = 230;
		o.y = 90;
		assertFalse(RiderController.stepAlongTrack(o, false));
		GameData.clock = 1000 + 12000;
		assertTrue(RiderController.stepAlongTrack(o, true));
		assertEquals(1, o.gate);
		assertEquals(12000, o.bestLap);
		assertEquals(3, GameData.lapsDone);
	}

	// Heading choice: the even heading towards the next gate, and the turn mode the gap gives
	@Test
	public void f_headingAndSteering() {
		course();
		RiderRegistry.initLayers(GameData.jetSkiGreenSprites, 34, 34);
		Clock o = new Clock();
		o.slot = 1;
		o.turnThreshold = 17;
		// gate 1's middle is (330, 90), gate 5's (150, 390); {gate, look ahead, x, y, heading}
		int[][] cases = { { 1, 0, 100, 90, 6 }, { 1, 0, 100, 200, 8 }, { 1, 0, 200, 10, 4 }, { 1, 0, 335, 200, 10 },
				{ 1, 0, 400, 200, 12 }, { 5, 0, 300, 390, 14 }, { 5, 0, 300, 300, 0 }, { 5, 0, 160, 300, 2 }, { 1, 1, 390, 150, 7 } };
		for (int[] c : cases) {
			o.gate = (short) c[0];
			o.x = c[2];
			o.y = c[3];
			o.frame = 7;
			assertEquals(Arrays.toString(c), c[4], RiderController.computeHeading(o, c[1]));
			assertEquals(c[0], o.gate);
		}
		// heading 6 from (100, 90): frame gaps of 0, 4, 1, -2, -1
		int[][] modes = { { 6, 0 }, { 2, 1 }, { 5, 3 }, { 8, 2 }, { 7, 6 } };
		for (int[] m : modes) {
			o.gate = 1;
			o.x = 100;
			o.y = 90;
			o.frame = (short) m[0];
			RiderController.updateRiderState(o);
			assertEquals(m[1], o.mode);
			assertEquals(m[1] != 0, o.turning);
		}
		// heading 14 from frame 0 turns down through 15, the short way
		o.gate = 5;
		o.x = 300;
		o.y = 390;
		o.frame = 0;
		RiderController.updateRiderState(o);
		assertEquals(2, o.mode);
		o.mode = 7;
		RiderController.updateRiderState(o);
		assertEquals(7, o.mode);
		// the modes turn the frame, wrapping round the 16 directions
		o.mode = 2;
		o.turning = true;
		o.update();
		assertEquals(15, o.frame);
		o.mode = 1;
		o.turning = true;
		o.update();
		assertEquals(0, o.frame);
	}

	// Collision masks: water frees, land, rocks, the jetty and the map's edge block
	@Test
	public void g_waterAndLand() {
		TrackLoader t = course();
		assertTrue(hits(t.waterMask, 100, 60));
		assertTrue(hits(t.waterMask, 60, 380));
		assertFalse(hits(t.waterMask, 200, 200));
		assertFalse(hits(t.waterMask, 0, 0));
		assertFalse(hits(t.obstacleMask, 100, 60));
		assertTrue(hits(t.obstacleMask, t.rockLayer.data[0], t.rockLayer.data[1]));
		assertTrue(hits(t.obstacleMask, t.jettyLayer.data[0], t.jettyLayer.data[1]));
		assertTrue(hits(t.obstacleMask, -10, 60));
		assertTrue(hits(t.obstacleMask, 100, -30));
		// a run tests its own cells only, across a byte boundary or up to one: row 1 of a mask 24
		// wide, with cell 10 (bit 34) set, then cell 8 (bit 32)
		BitMask m = new BitMask(new byte[] { 0, 0, 0, 0, 0x20, 0, 0 }, 24, 8);
		assertFalse(m.collides(new byte[] { 6, 4 }, 0, 1));
		assertTrue(m.collides(new byte[] { 6, 5 }, 0, 1));
		m.bits[4] = (byte) 0x80;
		assertFalse(m.collides(new byte[] { 4, 4 }, 0, 1));
		assertTrue(m.collides(new byte[] { 4, 5 }, 0, 1));
	}

	// Course file: a map wider than tall, an empty cell, a flipped sprite
	@Test
	public void j_courseFile() throws Exception {
		TrackLoader t = new TrackLoader();
		// 3 columns, 2 rows of 30 x 30 cells; cell 4 is empty
		t.input = new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 3, 2, 30, 30, 2, 2, 2, 2, 0, 2 }));
		t.tileMap = (TileMap) call(t, "readTileMap");
		assertEquals(3, t.tileMap.columns);
		assertEquals(90, t.tileMap.width);
		assertEquals(60, t.tileMap.height);
		BitMask map = (BitMask) call(t, "buildMap");
		assertEquals(45, map.width);
		assertEquals(30, map.height);
		// one jetty at 40, 20 with packet 3: sprite 0, flipped, so its mask is the second one
		t.input = new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 76, 0, 0, 40, 0, 20, 3 }));
		SplatLayer jetty = (SplatLayer) call(t, "readLayer");
		assertEquals("[40, 20, 0, -128]", Arrays.toString(jetty.data));
	}

	// Drawing within the clip: a layer sorted by x draws each visible entry; centred text takes the
	// screen's width
	@Test
	public void k_drawingWithinTheClip() throws Exception {
		course();
		Screen screen = new Screen();
		SplatLayer byX = new SplatLayer(GameData.rockSprites, 0, 0, false, false, new int[] { 50, 0, 0, -128, 0, 100, 0, -128 }, false, false);
		byX.drawLayer(screen, DirectUtils.getDirectGraphics(screen));
		assertEquals("[0]", screen.drawn.toString());
		Field width = HudScreen.class.getDeclaredField("screenWidth");
		width.setAccessible(true);
		int old = width.getInt(null);
		width.setInt(null, 240);
		try {
			GameData.hud.drawCenteredText(screen, "PAUSED");
		} finally {
			width.setInt(null, old);
		}
		assertEquals(240, screen.clipWidth);
	}

	// Ranks: the progress sort puts the leader last, ties by distance to the gate; points by rank
	@Test
	public void h_rankSorts() throws Exception {
		Method sort = GameCanvas.class.getDeclaredMethod("sortActorOrder");
		Method ranks = GameCanvas.class.getDeclaredMethod("assignRanks");
		sort.setAccessible(true);
		ranks.setAccessible(true);
		course();
		GameData.opponentCount = 3;
		GameData.laps = 2;
		int[][] riders = { { 5, 100 }, { 7, 400 }, { 5, 900 }, { 16, 0 } };
		GameCanvas.actors = new Clock[4];
		GameCanvas.sortedActors = new Clock[4];
		for (int i = 0; i < 4; i++) {
			Clock c = GameCanvas.actors[i] = new Clock();
			c.slot = (short) i;
			c.gatesPassed = riders[i][0];
			c.distanceSq = riders[i][1];
		}
		sort.invoke(null);
		assertEquals("[2, 0, 1, 3]", slots());
		// the player finishes first: the others get its time + 2500 + 1000 a gate still to pass
		GameCanvas.actors[0].gatesPassed = 16;
		GameCanvas.actors[0].raceTime = 40000;
		GameCanvas.actors[3].gatesPassed = 6;
		ranks.invoke(null);
		assertEquals("[2, 3, 1, 0]", slots());
		int[] mass = new int[4], score = new int[4];
		for (int i = 0; i < 4; i++) {
			mass[i] = GameCanvas.actors[i].points;
			score[i] = GameCanvas.actors[i].raceTime;
		}
		assertEquals("[10000, 5000, 1000, 2500]", Arrays.toString(mass));
		assertEquals("[40000, 51500, 53500, 52500]", Arrays.toString(score));
	}

	// Best times: with fewer than five opponents the slots past them are stale, and only the
	// player's own slot gives the course's best lap
	@Test
	public void i_bestLapWithFewOpponents() {
		GameData.opponentCount = 1;
		for (int i = 0; i < PlayerRecords.slots.length; i++) {
			PlayerRecords.slots[i] = new Clock();
		}
		PlayerRecords.slots[0].slot = 1;
		PlayerRecords.slots[0].bestLap = 13000;
		PlayerRecords.slots[1].bestLap = 14375;
		PlayerRecords.bestTimes[5] = new int[] { 15000, 0, 0 };
		PlayerRecords.recordBestTime(5);
		assertArrayEquals(new int[] { 14375, 15000, 0 }, PlayerRecords.bestTimes[5]);
	}

	private static Object call(TrackLoader t, String name) throws Exception {
		Method m = TrackLoader.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(t);
	}

	private static String slots() {
		int[] s = new int[GameCanvas.sortedActors.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = GameCanvas.sortedActors[i].slot;
		}
		return Arrays.toString(s);
	}

	/** Holds a turn key until the frame changes; returns the change, mod 16. */
	private static int turn(Clock player, int key) {
		int frame = player.frame;
		Phone.display().keyPressed(key);
		Phone.waitFor("a turn", () -> player.frame != frame, 2000);
		Phone.display().keyReleased(key);
		return (player.frame - frame + 16) % 16;
	}

	/** The frame pointing most nearly from the player's centre to its next gate's middle. */
	private static int aim(Clock p) {
		short[] g = TrackLoader.gates[p.gate];
		double dx = (g[0] + g[2]) / 2 - p.x - 19, dy = (g[1] + g[3]) / 2 - p.y - 17, best = -2;
		int frame = p.frame;
		for (int f = 0; f < 16; f++) {
			double x = Clock.cosTable[f] * (f < 2 || f > 10 ? -1 : 1), y = Clock.sinTable[f] * (f > 6 && f < 14 ? -1 : 1);
			double c = (x * dx + y * dy) / Math.hypot(x, y);
			if (c > best) {
				best = c;
				frame = f;
			}
		}
		return frame;
	}

	private static TrackLoader course() {
		TrackLoader t = new TrackLoader();
		t.load("0.mxt");
		if (RiderRegistry.getBackdrop() == null) {
			RiderRegistry.initLayers(GameData.jetSkiGreenSprites, 34, 34);
		}
		return t;
	}

	/** Puts the rider's centre (its top left + 19, 17) at x, y. */
	private static void at(Clock c, int x, int y) {
		c.x = x - 19;
		c.y = y - 17;
	}

	/** The mask's answer for a rider facing +x with its top left at x, y, as GameCanvas.run asks. */
	private static boolean hits(BitMask mask, int x, int y) {
		Clock c = new Clock();
		c.frame = 6;
		return mask.collides(c.getFootprint(), x / 2, y / 2);
	}

	/** A Graphics clipped to the top 176 x 50; keeps the clip width set and the y of each image drawn. */
	static final class Screen extends Graphics {
		final List<Integer> drawn = new ArrayList<Integer>();
		int clipWidth;

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 176;
		}

		public int getClipHeight() {
			return 50;
		}

		public void setClip(int x, int y, int w, int h) {
			clipWidth = w;
		}

		public void setColor(int r, int g, int b) {
		}

		public void setFont(Font font) {
		}

		public void drawString(String text, int x, int y, int anchor) {
		}

		public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
			drawn.add(y);
		}
	}
}
