/*
 * Each test gets a new emulator and record store from @Before, picks one main menu item with
 * Emu.choose, and checks the state it opens. It then checks the return to menu 3 and the save
 * bytes the visit changed. For options and more games, it also checks what survives Emu.restart on
 * the same record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main menu's entries, each from a first start (empty record store). Items: 0 continue, 1 new game,
 * 2 help, 3 more games, 4 options, 5 high scores, 6 about, 7 exit. */
public class MainMenuTest {
	static final int HELP = 2, MORE_GAMES = 3, OPTIONS = 4, HIGH_SCORES = 5, ABOUT = 6, EXIT = 7;

	@Before
	public void toMainMenu() {
		Emu.start();
		Emu.toMainMenu();
	}

	static byte[] bytes(String field) {
		return (byte[]) Emu.get(field);
	}

	@Test
	public void cursorWrapsAndContinueShowsOnlyWithASavedGame() {
		// With no saved game the cursor skips item 0, so UP from 1 wraps to EXIT and DOWN comes
		// back to 1.
		assertEquals("continue hidden: the cursor starts on new game", 1, Emu.i("menuCursor"));
		Emu.press(Emu.UP);
		assertEquals(EXIT, Emu.i("menuCursor"));
		Emu.press(Emu.DOWN);
		assertEquals(1, Emu.i("menuCursor"));
		// The byte is set on the game thread. Once it is 1, continue shows and UP stops at item 0.
		Emu.onGameThread(() -> bytes("saveData")[11] = 1);
		Emu.press(Emu.UP);
		assertEquals("continue shows once a game is saved", 0, Emu.i("menuCursor"));
		Emu.press(Emu.UP);
		assertEquals(EXIT, Emu.i("menuCursor"));
	}

	@Test
	public void optionsToggleAndTheSecondIsKeptAfterARestart() {
		Emu.choose(OPTIONS);
		Emu.waitState(3, 12);
		// Menu 12 is options. Its first item toggles soundVolume between 0 and 100, and turning it
		// on plays sound 0. The second item clears soundEnabled, which still reads false after the
		// restart.
		Emu.press(Emu.SELECT);
		assertEquals("sound off", 0, Emu.i("soundVolume"));
		Emu.press(Emu.SELECT);
		assertEquals("sound on", 100, Emu.i("soundVolume"));
		assertEquals("sound 0 plays", 0, Emu.i("currentSound"));
		Emu.press(Emu.DOWN, Emu.SELECT);
		assertFalse(Emu.b("soundEnabled"));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		Emu.restart();
		Emu.toMainMenu();
		assertFalse(Emu.b("soundEnabled"));
	}

	@Test
	public void helpShowsItsFourLinesAndBackReturns() {
		Emu.choose(HELP);
		Emu.waitState(12, -1);
		String[] strings = (String[]) Emu.get("strings");
		// Strings 189 to 192 are the help screen's four lines.
		for (int i = 189; i <= 192; i++) {
			assertFalse(strings[i].isEmpty());
		}
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
	}

	@Test
	public void aboutScrollsWithTheManifestVersionAndBackReturns() {
		Emu.choose(ABOUT);
		Emu.waitState(13, -1);
		Emu.waitUntil("the scrolling text", () -> Emu.i("menuStep") == 1);
		// Only the first lineCount entries of wrappedLines are used, so the join stops there
		// before looking for the manifest's version.
		assertTrue(String.join("\n", java.util.Arrays.copyOf((String[]) Emu.get("wrappedLines"), Emu.i("lineCount"))).contains("1.0.0"));
		int y = Emu.i("helpScrollPos");
		Emu.waitFrames(3);
		assertTrue("the text scrolls", Emu.i("helpScrollPos") < y);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
	}

	@Test
	public void highScoresShowTenDefaultEntriesInOrder() {
		Emu.choose(HIGH_SCORES);
		Emu.waitState(14, -1);
		// Each of the ten 12-byte entries starts with 1, has a name at +2 and a score at +8.
		// Scores must be positive and never above the one before.
		byte[] table = bytes("highScoreData");
		int last = Integer.MAX_VALUE;
		for (int i = 0; i < 10; i++) {
			assertEquals(1, table[i * 12]);
			assertFalse(((String) Emu.call(Emu.GAME, "readName", table, i * 12 + 2)).trim().isEmpty());
			int score = (Integer) Emu.call(Emu.GAME, "readInt", table, i * 12 + 8);
			assertTrue(score > 0 && score <= last);
			last = score;
		}
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
	}

	@Test
	public void moreGamesOpensClosesOnBackAndItsNewMarkerStaysGone() {
		// saveBuffer[177] is 1 on a first start. The visit clears it, and the restart shows the 0
		// was saved.
		assertEquals("new marker", 1, bytes("saveBuffer")[177]);
		Emu.choose(MORE_GAMES);
		Emu.waitState(15, -1);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		assertEquals(0, bytes("saveBuffer")[177]);
		Emu.restart();
		Emu.toMainMenu();
		assertEquals(0, bytes("saveBuffer")[177]);
	}

	@Test
	public void exitAsksRightSoftReturnsLeftSoftEnds() {
		// State 7 asks for confirmation: right soft returns to the main menu and left soft ends
		// the MIDlet.
		Emu.choose(EXIT);
		Emu.waitState(7, -1);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		Emu.choose(EXIT);
		Emu.waitState(7, -1);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitUntil("the MIDlet's end", () -> !Emu.running());
	}
}
