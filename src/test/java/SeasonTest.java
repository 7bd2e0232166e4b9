/*
 * Drives the one running game through the Phone helper to check the season menus, rider selection
 * and a played race, then calls PlayerRecords directly, reaching private methods by reflection, to
 * check its tallies, league sort and byte layout. The tests run in name order and share the game
 * started once in startGame, so each starts from the screens and records the one before left
 * behind. The race helper fills the six Clock slots and calls saveRaceResult without playing. The
 * season and newSeason helpers walk the menus back from whatever screen is showing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The season: the season menus, rider selection, one season race, the league and last results,
 * the finished season; then the rules beneath: saveRaceResult's tallies, the league sort and the record layout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {

	/**
	 * Points by slot index, lowest first, so slot 5 scores 10000; also used as plain test data in
	 * f_ and h_.
	 */
	static final int[] RANKS = { 0, 500, 1000, 2500, 5000, 10000 };

	@BeforeClass
	public static void startGame() {
		// Started once for the whole class, so GameData, PlayerRecords and the screen carry over
		// from test to test.
		Phone.start();
	}

	@Test
	public void a_newSeasonWarnsWhenOneIsUnderWayAndResetsItKeepingBestTimes() {
		season();
		assertArrayEquals(new String[] { t().startNewSeasonLabel(), t().continueCurrentSeasonLabel() }, Phone.menuItems());
		// No season yet: Continue cannot be chosen and Start goes straight to rider selection.
		Phone.press(Phone.DOWN);
		// With no season stored, DOWN leaves the selection on Start New Season.
		assertEquals(0, Phone.selectedIndex());
		Phone.press(Phone.SELECT);
		assertEquals(12, Phone.screenState());

		// The player sits in slot 0 with bestLap 12000, which is the best time checked at the end.
		race(0, 0, 10000, 5000, 2500, 1000, 500, 0);
		season();
		// With progress 1 a season exists, so Start New Season first shows the warning; RIGHT_SOFT
		// backs out and keeps progress at 1.
		Phone.press(Phone.SELECT);
		assertEquals(21, Phone.screenState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, Phone.screenState());
		assertEquals(1, PlayerRecords.progress);
		Phone.press(Phone.SELECT, Phone.SELECT);
		assertEquals(12, Phone.screenState());
		// What the store now holds: no races, no points, the best time kept.
		PlayerRecords.progress = 5;
		PlayerRecords.loadGame();
		assertEquals(0, PlayerRecords.progress);
		assertEquals(0, GameData.stageCounter);
		assertEquals(0, PlayerRecords.slotTallies[0][0]);
		assertEquals(0, PlayerRecords.slotTotals[0]);
		assertEquals(12000, PlayerRecords.bestTimes[0][0]);
	}

	@Test
	public void b_riderSelectionStepsRidersWithTheirTeamsAndTheLaps() {
		newSeason();
		// Selection lands on the rider row.
		assertEquals(3, Phone.selectedIndex());
		// Riders cycle 26..31: LEFT from 26 wraps to 31, and RIGHT twice from 31 goes 26 then 27.
		rider(26);
		Phone.press(Phone.LEFT);
		rider(31);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		rider(27);
		// Laps row: 2..9, held at both ends.
		Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT);
		assertEquals(6, Phone.selectedIndex());
		assertEquals("2", Phone.menuItems()[5]);
		// Eight presses would reach 10 from 2, but the value holds at 9.
		for (int i = 0; i < 8; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(9, GameData.laps);
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(2, GameData.laps);
		// Moving back up leaves the chosen rider unchanged.
		Phone.press(Phone.UP);
		assertEquals(3, Phone.selectedIndex());
		rider(27);
		Phone.press(Phone.SELECT);
		assertEquals(13, Phone.screenState());
		assertArrayEquals(new String[] { t().startNextRaceLabel(), t().viewLeagueLabel(), t().viewLastResultsLabel() }, Phone.menuItems());
	}

	@Test
	public void c_aSeasonRaceAddsEachRidersPointsToTheLeague() {
		// The previous test left a season, so newSeason passes through the warning.
		newSeason();
		Phone.press(Phone.SELECT);
		assertEquals(13, Phone.screenState());
		// Kept to compare with what saveRaceResult stores as lastRider and savedLaps.
		int laps = GameData.laps, rider = GameData.shortNameIndex;
		Phone.press(Phone.SELECT);
		Phone.waitFor("the race", () -> Phone.current() instanceof GameCanvas);
		assertEquals(t().getStageName(13), GameData.stageName);
		Phone.waitFor("the results", () -> Phone.screenState() == 19 && Phone.current() == Phone.game.gameScreen, 120000);
		assertEquals(6, GameCanvas.actors.length);
		assertEquals(1, PlayerRecords.progress);
		// Slots in finishing order, last first; each rider's points land in its league row, race 1.
		for (int i = 0; i < 6; i++) {
			Clock slot = PlayerRecords.slots[i];
			assertEquals(RANKS[i], slot.points);
			// The league row is nameIndex - 74, so riders 74..79 fill rows 0..5.
			assertEquals(RANKS[i], PlayerRecords.slotTallies[slot.nameIndex - 74][0]);
			assertEquals(RANKS[i], PlayerRecords.slotTotals[slot.nameIndex - 74]);
		}
		// slots[5] scored 10000, the most, so it heads the sorted league.
		assertEquals(PlayerRecords.slots[5].label, PlayerRecords.sortLabels[0]);
		assertEquals(rider, PlayerRecords.lastRider);
		assertEquals(laps, PlayerRecords.savedLaps);
		// The results show points in a season.
		assertFalse(GameData.quickMode);
		Phone.press(Phone.SELECT);
		assertEquals(13, Phone.screenState());
		assertEquals(t().viewLastResultsLabel() + " - " + t().getStageName(13), Phone.menuItems()[2]);
	}

	@Test
	public void d_leagueTableScrollsAndLastResultsShowTheLastRace() {
		// Two races with shift 0, so rider totals are 74: 10000, 75: 500, 76: 6000, 77: 3000, 78:
		// 7500, 79: 11000.
		PlayerRecords.reset();
		race(2, 0, 0, 500, 1000, 2500, 5000, 10000);
		race(2, 0, 10000, 0, 5000, 500, 2500, 1000);
		season();
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(13, Phone.screenState());
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(15, Phone.screenState());
		// Sorted by total: 79 (11000), 74 (10000), 78, 76, 77, 75 (500).
		assertEquals(t().getShortName(79), PlayerRecords.sortLabels[0]);
		assertEquals(11000, PlayerRecords.sortKeys[0]);
		// Rider 79's second-race points: the sixth entry of the second race's list.
		assertEquals(1000, PlayerRecords.slotTallySorted[0][1]);
		assertEquals(t().getShortName(75), PlayerRecords.sortLabels[5]);
		assertEquals(5, GameData.opponentCount);
		int maxScroll = (Integer) Phone.get(GameScreen.class, "maxScroll");
		// Rows beyond what maxScroll shows; scrolling down stops at minus that count.
		int rows = Math.max(0, GameData.opponentCount - maxScroll);
		assertEquals(-rows, scroll(Phone.DOWN, "scrollOffset"));
		assertEquals(0, scroll(Phone.UP, "scrollOffset"));
		int right = scroll(Phone.RIGHT, "hScrollOffset");
		int limit = (Integer) Phone.get(GameScreen.class, "hScrollLimit");
		// One step per press at 20 pixels each, stopping at the last step not past hScrollLimit:
		// with a limit of -50 it stops at -2, as -40 > -50 and -60 <= -50.
		assertTrue(right < 0 && right * 20 > limit && (right - 1) * 20 <= limit);
		assertEquals(0, scroll(Phone.LEFT, "hScrollOffset"));
		// Key and back.
		Phone.press(Phone.SELECT);
		assertEquals(18, Phone.screenState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.screenState());
		// Back to the season menu, then its third item, View Last Results.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(16, Phone.screenState());
		// The second race: rider, race time, points.
		int[] points = { 10000, 0, 5000, 500, 2500, 1000 };
		for (int i = 0; i < 6; i++) {
			assertEquals(t().getShortName(74 + i), PlayerRecords.slotNames[i]);
			// Shift 0 keeps slot and rider order the same, so times are race's 40000 + 100 * i.
			assertEquals(40000 + 100 * i, PlayerRecords.slotTimes[i]);
			assertEquals(points[i], PlayerRecords.slotPoints[i]);
		}
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(13, Phone.screenState());
	}

	@Test
	public void e_twelveRacesCompleteTheSeasonAndContinueRestoresTheRider() {
		PlayerRecords.reset();
		GameData.laps = 4;
		for (int n = 0; n < 12; n++) {
			// Rider 77 in slot 3 scores 10000 in each of the 12 races and stays the last rider.
			race(3, 0, 0, 500, 1000, 10000, 2500, 5000);
		}
		// As after a restart: the default rider and laps, then the stored record.
		GameData.laps = 3;
		GameData.riderIndex = 26;
		GameData.riderName = t().getFullName(26);
		GameData.teamIndex = 68;
		GameData.teamName = t().getTeamName(68);
		GameData.shortNameIndex = 74;
		GameData.shortName = t().getShortName(74);
		// loadGame must set the rider from lastRider 77: rider 77 - 48 = 29 and team 29 + 42 = 71.
		PlayerRecords.loadGame();
		season();
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(13, Phone.screenState());
		assertEquals(t().seasonCompleteLabel(), Phone.menuItems()[0]);
		// Selection starts on item 1 and UP cannot move to the title row.
		assertEquals(1, Phone.selectedIndex());
		Phone.press(Phone.UP);
		assertEquals(1, Phone.selectedIndex());
		assertEquals(4, GameData.laps);
		assertEquals(77, GameData.shortNameIndex);
		assertEquals(t().getShortName(77), GameData.shortName);
		assertEquals(29, GameData.riderIndex);
		assertEquals(t().getFullName(29), GameData.riderName);
		// The team goes with the rider.
		assertEquals(71, GameData.teamIndex);
		assertEquals(t().getTeamName(71), GameData.teamName);
	}

	@Test
	public void f_saveScoreTalliesPointsByRiderInTheRaceColumn() {
		PlayerRecords.reset();
		// Cleared so that the best times checked below come only from these two races.
		for (int[] times : PlayerRecords.bestTimes) {
			Arrays.fill(times, 0);
		}
		GameData.laps = 5;
		// Slot i rides 74 + (i + 2) % 6, so slot order and rider order differ.
		race(1, 2, 0, 500, 1000, 2500, 5000, 10000);
		race(4, 2, 10000, 5000, 2500, 1000, 500, 0);
		assertEquals(2, PlayerRecords.progress);
		for (int i = 0; i < 6; i++) {
			int row = (i + 2) % 6;
			assertEquals(RANKS[i], PlayerRecords.slotTallies[row][0]);
			// The second race reverses the points, so slot i gets RANKS[5 - i].
			assertEquals(RANKS[5 - i], PlayerRecords.slotTallies[row][1]);
			assertEquals(0, PlayerRecords.slotTallies[row][2]);
			assertEquals(RANKS[i] + RANKS[5 - i], PlayerRecords.slotTotals[row]);
		}
		// The player's rider, laps and best lap (into that course's best times); the next stage.
		assertEquals(74, PlayerRecords.lastRider);
		assertEquals(5, PlayerRecords.savedLaps);
		// Each race's player best lap, 12000 + 10 * slot, goes into the next course's row: 12010
		// into row 0, 12040 into row 1.
		assertEquals(12010, PlayerRecords.bestTimes[0][0]);
		assertEquals(12040, PlayerRecords.bestTimes[1][0]);
		// Two races on from the first race's stage 13.
		assertEquals(t().getStageName(15), GameData.stageName);
	}

	@Test
	public void g_leagueSortsByTotalAndQuickSortSortsDescending() throws Exception {
		// Equal totals: the higher row first, as the row sits in the key's low bits.
		int[] totals = { 500, 10000, 0, 2500, 10000, 1000 };
		for (int i = 0; i < 6; i++) {
			Arrays.fill(PlayerRecords.slotTallies[i], 0);
			// Marks each row so the check at the end shows tallies moving with their rider.
			PlayerRecords.slotTallies[i][11] = i;
			PlayerRecords.slotTotals[i] = totals[i];
		}
		call("sortSlots");
		int[] order = { 4, 1, 3, 5, 0, 2 };
		for (int k = 0; k < 6; k++) {
			assertEquals(t().getShortName(74 + order[k]), PlayerRecords.sortLabels[k]);
			assertEquals(totals[order[k]], PlayerRecords.sortKeys[k]);
			assertEquals(order[k], PlayerRecords.slotTallySorted[k][11]);
		}
		Method quickSort = PlayerRecords.class.getDeclaredMethod("quickSort", int[].class, int.class, int.class);
		quickSort.setAccessible(true);
		// A fixed seed keeps the 500 cases repeatable; values 0..7 in arrays of 1..12 give many
		// duplicates.
		Random random = new Random(6);
		for (int n = 0; n < 500; n++) {
			int[] values = new int[1 + random.nextInt(12)];
			for (int i = 0; i < values.length; i++) {
				values[i] = random.nextInt(8);
			}
			int[] expected = values.clone();
			// Ascending sort, then reversed in place, gives the descending order quickSort must
			// produce.
			Arrays.sort(expected);
			for (int i = 0; i < expected.length / 2; i++) {
				int swap = expected[i];
				expected[i] = expected[expected.length - 1 - i];
				expected[expected.length - 1 - i] = swap;
			}
			quickSort.invoke(null, values, 0, values.length - 1);
			assertArrayEquals(expected, values);
		}
	}

	@Test
	public void h_recordLayoutThatEncodeStateWritesLoadGameReads() throws Exception {
		PlayerRecords.reset();
		PlayerRecords.bestTimes[0][0] = 70000;
		// The last of the 12 x 3 best times: index 35, so byte 140.
		PlayerRecords.bestTimes[11][2] = 123456;
		for (int i = 0; i < 6; i++) {
			Clock slot = PlayerRecords.slots[i];
			// Stored rider field is nameIndex - 74, here 5 - i, shifted left 25.
			slot.nameIndex = 79 - i;
			slot.points = RANKS[i];
			slot.raceTime = 65000 + i;
			slot.bestLap = 9000 + i;
			for (int j = 0; j < 12; j++) {
				PlayerRecords.slotTallies[i][j] = 1000 * i + j;
			}
		}
		PlayerRecords.savedLaps = 7;
		PlayerRecords.progress = 5;
		PlayerRecords.lastRider = 78;
		// 12 x 3 best times; per slot rider << 25 | points, race time; per row a byte and 12 tallies;
		// then laps, progress, rider; all ints little-endian.
		byte[] data = (byte[]) call("encodeState");
		assertEquals(70000, word(data, 0));
		assertEquals(123456, word(data, 140));
		for (int i = 0; i < 6; i++) {
			// Slots start after the 144 bytes of best times, 8 bytes each.
			assertEquals((5 - i) << 25 | RANKS[i], word(data, 144 + 8 * i));
			assertEquals(65000 + i, word(data, 148 + 8 * i));
			// Rows start at 192 = 144 + 6 * 8 and take 49 bytes: one byte, then tally 11 at 1 + 11
			// * 4.
			assertEquals(1000 * i + 11, word(data, 192 + 49 * i + 1 + 44));
		}
		// 192 + 6 * 49 = 486, where the three single bytes follow the last row.
		assertArrayEquals(new byte[] { 7, 5, 78 }, Arrays.copyOfRange(data, 486, 489));

		Method write = PlayerRecords.class.getDeclaredMethod("writeRecord", int.class);
		write.setAccessible(true);
		write.invoke(null, 1);
		// Cleared after writing so that only loadGame can bring the values back.
		PlayerRecords.bestTimes[11][2] = 0;
		PlayerRecords.progress = 0;
		PlayerRecords.lastRider = 0;
		PlayerRecords.loadGame();
		assertEquals(123456, PlayerRecords.bestTimes[11][2]);
		for (int i = 0; i < 6; i++) {
			assertEquals(t().getShortName(79 - i), PlayerRecords.slotNames[i]);
			assertEquals(65000 + i, PlayerRecords.slotTimes[i]);
			assertEquals(RANKS[i], PlayerRecords.slotPoints[i]);
			assertEquals(1000 * i + 11, PlayerRecords.slotTallies[i][11]);
			// Rebuilt on load as the row's sum: 12 * 1000 * i plus 0 + 1 + ... + 11 = 66.
			assertEquals(12000 * i + 66, PlayerRecords.slotTotals[i]);
		}
		assertEquals(7, PlayerRecords.savedLaps);
		assertEquals(5, PlayerRecords.progress);
		// loadGame sets the stage counter from progress.
		assertEquals(5, GameData.stageCounter);
		assertEquals(78, PlayerRecords.lastRider);
		// No laps stored (a fresh record) reads as 3.
		PlayerRecords.savedLaps = 0;
		write.invoke(null, 1);
		PlayerRecords.loadGame();
		assertEquals(3, PlayerRecords.savedLaps);
	}

	@Test
	public void i_theLastRaceTitleNamesTheLeagueLeaderChampion() throws Exception {
		PlayerRecords.reset();
		for (int n = 0; n < 11; n++) {
			// Rider 77 in slot 3 takes 10000 in each of 11 races, so it leads the league.
			race(3, 0, 0, 500, 1000, 10000, 2500, 5000);
		}
		// The player has won the twelfth race: the title shows before saveRaceResult counts it.
		byte state = Game.state;
		// Restored in finally so the game's own state is not left changed.
		Game.state = 13;
		try {
			GameData.shortName = t().getShortName(77);
			assertTrue(title().contains(t().championLabel()));
			GameData.shortName = t().getShortName(78);
			assertFalse(title().contains(t().championLabel()));
		} finally {
			Game.state = state;
		}
	}

	/** Stores a season race through saveRaceResult: slot i rides 74 + (i + shift) % 6 with points[i]. */
	static void race(int player, int shift, int... points) {
		for (int i = 0; i < 6; i++) {
			Clock slot = PlayerRecords.slots[i];
			// Slot 0 marks the player; the others get 1..6 by position.
			slot.slot = (short) (i == player ? 0 : i + 1);
			slot.nameIndex = 74 + (i + shift) % 6;
			slot.label = t().getShortName(slot.nameIndex);
			slot.points = points[i];
			// Race times and best laps grow by slot, giving the numbers the tests check.
			slot.raceTime = 40000 + 100 * i;
			slot.bestLap = 12000 + 10 * i;
		}
		PlayerRecords.saveRaceResult();
	}

	/** The rider row shows name n, its team and its short name. */
	static void rider(int n) {
		assertEquals(n, GameData.riderIndex);
		assertEquals(t().getFullName(n), Phone.menuItems()[2]);
		assertEquals(t().getTeamName(n + 42), Phone.menuItems()[3]);
		assertEquals(n + 48, GameData.shortNameIndex);
		assertEquals(t().getShortName(n + 48), GameData.shortName);
	}

	/** Presses key until the named offset stops moving; returns where it stopped. */
	static int scroll(int key, String offset) {
		// At most 40 presses, each followed by 60 ms for the screen to move, before giving up.
		for (int i = 0; i < 40; i++) {
			int before = (Integer) Phone.get(GameScreen.class, offset);
			Phone.display().keyPressed(key);
			Phone.display().keyReleased(key);
			Phone.sleep(60);
			if ((Integer) Phone.get(GameScreen.class, offset) == before) {
				return before;
			}
		}
		throw new AssertionError(offset + " never stops");
	}

	/** Main menu, then Season (5). */
	static void season() {
		// Results (19) go on with SELECT, other screens back out with RIGHT_SOFT, until state 2 or
		// six presses.
		for (int i = 0; i < 6 && Phone.screenState() != 2; i++) {
			Phone.press(Phone.screenState() == 19 ? Phone.SELECT : Phone.RIGHT_SOFT);
		}
		Phone.press(Phone.DOWN, Phone.SELECT);
		assertEquals(5, Phone.screenState());
	}

	/** Season, Start New Season, through the warning if a season exists, to rider selection. */
	static void newSeason() {
		season();
		Phone.press(Phone.SELECT);
		// State 21 is the warning shown when a season already exists.
		if (Phone.screenState() == 21) {
			Phone.press(Phone.SELECT);
		}
		assertEquals(12, Phone.screenState());
	}

	/** The strings HudScreen.drawTitle draws. */
	static List<String> title() {
		final List<String> drawn = new ArrayList<String>();
		// The hud is created by loadGameImages; it may not exist yet if nothing has drawn it.
		if (GameData.hud == null) {
			GameData.loadGameImages();
		}
		// Only drawString records anything; the other calls are ignored so drawTitle can run
		// without a screen.
		GameData.hud.drawTitle(new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
			}
			public void setClip(int x, int y, int w, int h) {
			}
			public void setColor(int rgb) {
			}
			public void setColor(int r, int g, int b) {
			}
			public void setFont(Font font) {
			}
			public void fillRect(int x, int y, int w, int h) {
			}
			public void drawImage(Image image, int x, int y, int anchor) {
			}
		});
		return drawn;
	}

	static Object call(String name) throws Exception {
		// Takes no arguments and invokes on null, so it serves only static no-argument methods.
		Method method = PlayerRecords.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(null);
	}

	static int word(byte[] data, int at) {
		// Four bytes, lowest first, as encodeState writes its ints.
		return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
	}

	static GameText t() {
		return (GameText) GameData.texts;
	}
}
