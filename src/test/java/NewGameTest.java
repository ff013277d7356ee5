/*
 * Drives the emulated MIDlet through Emu along the new-game path: overwrite prompt, difficulty,
 * aircraft select, tutorial and campaign map. Along the way it checks the save bytes each step
 * leaves. Each test starts at the main menu of a fresh start, with no saved game. Helpers either
 * chain (toTutorialOffer builds on toAircraftSelect) or poke save bytes to reach a step quickly.
 * Key presses act on later frames, so waitStep polls until the screen reaches the step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Screen state 16 (new game, then the campaign map), from a first start. Steps (menuStep): 0 overwrite
 * prompt, 1 difficulty, 7 loading, 3 aircraft select, 4 tutorial offer, 5 tutorial, 6 campaign map. */
public class NewGameTest {
	@Before
	public void toMainMenu() {
		Emu.start();
		Emu.toMainMenu();
	}

	/**
	 * Screen state 16 is required as well, so a menuStep value seen under another screen state
	 * does not end the wait.
	 */
	static void waitStep(int step) {
		Emu.waitUntil("new game step " + step, () -> Emu.i("screenState") == 16 && Emu.i("menuStep") == step);
	}

	/** New game (the cursor on it), the difficulty shown confirmed: the aircraft select. */
	static void toAircraftSelect() {
		// With saveData[11] still 0, new game (item 1) skips the overwrite prompt and opens step
		// 1; SELECT keeps the default difficulty, normal.
		Emu.choose(1);
		waitStep(1);
		Emu.press(Emu.SELECT);
		waitStep(3);
	}

	static void toTutorialOffer() {
		toAircraftSelect();
		Emu.press(Emu.SELECT);
		waitStep(4);
	}

	/** The map through Continue, with a saved game in memory. */
	static void continueToMap() {
		// A nonzero saveData[11] counts as a saved game, which puts continue at cursor 0, so UP
		// moves there from new game.
		Emu.poke("saveData", 11, 3);
		Emu.press(Emu.UP, Emu.SELECT);
		waitStep(6);
	}

	static byte[] save() {
		return (byte[]) Emu.get("saveData");
	}

	@Test
	public void newGameAsksBeforeOverwritingOnlyASavedGameAndBackKeepsIt() {
		// Without a save, new game goes straight to difficulty; after the poke, the same choice
		// stops at the prompt (step 0).
		Emu.choose(1);
		waitStep(1);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		Emu.poke("saveData", 11, 3);
		Emu.choose(1);
		waitStep(0);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		assertEquals("the save is kept: continue shows", 0, Emu.i("menuCursor"));
		assertEquals(3, save()[11]);
	}

	@Test
	public void overwritePromptResetsTheStoredSave() {
		Emu.choose(1);
		waitStep(1);
		Emu.press(Emu.UP, Emu.SELECT); // easy: infinite lives
		waitStep(3);
		Emu.press(Emu.SELECT, Emu.SOFT_RIGHT); // the game is saved; skip the tutorial
		waitStep(6);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		assertEquals("continue", 0, Emu.i("menuCursor"));
		// SOFT_LEFT accepts the overwrite: byte 11 is cleared and byte 9 goes from easy (0) to
		// normal (1). The restart then shows the reset reached storage.
		Emu.choose(1);
		waitStep(0);
		Emu.press(Emu.SOFT_LEFT);
		waitStep(1);
		assertEquals(0, save()[11]);
		assertEquals("difficulty back to normal", 1, save()[9]);
		Emu.restart();
		Emu.toMainMenu();
		assertEquals("no saved game: the cursor on new game", 1, Emu.i("menuCursor"));
		assertEquals(0, save()[11]);
	}

	@Test
	public void difficultyCyclesThreeChoicesOrFourOnceUnlockedConfirmsAndGoesBack() {
		Emu.choose(1);
		waitStep(1);
		// While ace is locked the list wraps over three entries: from 1, UP gives 0, UP again
		// wraps to 2, and DOWN wraps back to 0.
		assertEquals("normal", 1, Emu.i("selectedOption"));
		Emu.press(Emu.UP);
		assertEquals(0, Emu.i("selectedOption"));
		Emu.press(Emu.UP);
		assertEquals(2, Emu.i("selectedOption"));
		Emu.press(Emu.DOWN);
		assertEquals(0, Emu.i("selectedOption"));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		// Setting saveBuffer[179] unlocks ace, so from normal UP UP gives 0 then 3. Key code 53
		// (Canvas.KEY_NUM5) confirms like SELECT and stores 3 in save byte 9.
		Emu.poke("saveBuffer", 179, 1);
		Emu.choose(1);
		waitStep(1);
		Emu.press(Emu.UP, Emu.UP);
		assertEquals("ace", 3, Emu.i("selectedOption"));
		Emu.press(53);
		waitStep(3);
		assertEquals(3, save()[9]);
	}

	@Test
	public void aircraftSelectLoadsFourFliesTheChosenOneAndConfirmsOrGoesBack() {
		toAircraftSelect();
		Object[] slots = (Object[]) Emu.get("planeSlots");
		Object[] sprites = (Object[]) Emu.get("sprites");
		// Entering step 3 loads all four aircraft, planeSlots 0-3, along with their sprites 38-41.
		for (int i = 0; i < 4; i++) {
			assertNotNull(slots[i]);
			assertNotNull(sprites[38 + i]);
		}
		assertEquals(0, Emu.i("selectedPlane"));
		Emu.press(Emu.RIGHT);
		assertEquals(1, Emu.i("selectedPlane"));
		assertTrue("the description scrolls", Emu.i("descX") < 134);
		assertTrue("the chosen aircraft flies up", (Integer) Emu.f(slots[1], "screenY") < 73472);
		// SOFT_RIGHT backs out to difficulty. After choosing again, SOFT_LEFT confirms the
		// aircraft and writes normal's 3 lives into saveBuffer[11].
		Emu.press(Emu.SOFT_RIGHT);
		waitStep(1);
		Emu.press(Emu.SELECT);
		waitStep(3);
		Emu.press(Emu.SOFT_LEFT);
		waitStep(4);
		assertEquals("normal's lives saved", 3, ((byte[]) Emu.get("saveBuffer"))[11]);
	}

	@Test
	public void lockedFourthAircraftIsSkippedBothWays() {
		toAircraftSelect();
		// While skipLastPlane is set, index 3 is passed over in both directions. Once it is
		// cleared, LEFT from 0 wraps to 3.
		Emu.press(Emu.LEFT);
		assertEquals(2, Emu.i("selectedPlane"));
		Emu.press(Emu.RIGHT);
		assertEquals(0, Emu.i("selectedPlane"));
		Emu.set("skipLastPlane", false);
		Emu.press(Emu.LEFT);
		assertEquals("unlocked, it is chosen", 3, Emu.i("selectedPlane"));
		Emu.press(Emu.RIGHT);
		assertEquals(0, Emu.i("selectedPlane"));
	}

	@Test
	public void tutorialStepsGoOnAfterTheirKeysThenTheMap() {
		toTutorialOffer();
		Emu.press(Emu.SOFT_LEFT);
		waitStep(5);
		// keys[n-1] is the key that finishes tutorial step n (48 is the 0 key code). A different
		// key is pressed first, and previewTimer must stay 0.
		int[] keys = {Emu.LEFT, 53, 48, Emu.STAR};
		for (int step = 1; step <= 4; step++) {
			final int s = step;
			Emu.waitUntil("tutorial step " + s, () -> Emu.i("previewState") == s);
			Emu.press(step == 1 ? 48 : Emu.UP);
			assertEquals("another key does not count", 0, Emu.i("previewTimer"));
			Emu.press(keys[step - 1]);
		}
		waitStep(6);
	}

	@Test
	public void tutorialKeepsTheAircraftInsideItsBoxAndRightSoftLeaves() {
		toTutorialOffer();
		Emu.press(Emu.SOFT_LEFT);
		waitStep(5);
		Emu.press(Emu.SOFT_LEFT);
		assertEquals("left soft goes on", 2, Emu.i("previewState"));
		int[][] corners = {{Emu.LEFT, Emu.UP}, {Emu.RIGHT, Emu.DOWN}};
		// Positions are in 1/256 pixel, as the shifts by 8 show. The first hold must end left of
		// 68 px, and the second right of where the first ended. After each, the hit box must lie
		// within x 0-134 and y 30-103 px.
		int lastX = 68 << 8, sign = -1;
		for (int[] keys : corners) {
			Emu.hold(40, keys); // 3 px a frame: far out of the box without the clamp
			Object p = Emu.get("playerObject");
			int x = (Integer) Emu.f(p, "screenX"), y = (Integer) Emu.f(p, "screenY");
			int[] hit = (int[]) Emu.f(p, "hitBox");
			assertTrue("it flew", (x - lastX) * sign > 0);
			assertTrue("x " + x, x + hit[0] >= 0 && x + hit[2] <= 134 << 8);
			assertTrue("y " + y, y + hit[1] >= 30 << 8 && y + hit[3] <= 103 << 8);
			lastX = x;
			sign = 1;
		}
		Emu.press(Emu.SOFT_RIGHT);
		waitStep(6);
	}

	@Test
	public void mapAfterSkippingTheTutorialConfirmsLoadingBackAndContinueReopenIt() {
		toTutorialOffer();
		Emu.press(Emu.SOFT_RIGHT);
		waitStep(6);
		assertEquals(0, Emu.i("worldIndex"));
		// The map opens on mission 0, and its briefing text's y keeps decreasing from frame to
		// frame.
		Emu.waitUntil("the cursor on the first node", () -> Emu.i("cursorDrawX") == 24 && Emu.i("cursorDrawY") == 96);
		int y = Emu.i("briefingTextY");
		Emu.waitFrames(3);
		assertTrue("the briefing scrolls", Emu.i("briefingTextY") < y);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		assertEquals("continue", 0, Emu.i("menuCursor"));
		// SELECT on continue reopens the map, and SELECT on the map starts mission 0 in screen
		// state 4.
		Emu.press(Emu.SELECT);
		waitStep(6);
		Emu.press(Emu.SELECT);
		Emu.waitState(4, -1);
		assertEquals(0, Emu.i("stageIndex"));
	}

	@Test
	public void mapWrapsOverTheUnlockedMissionsOnly() {
		continueToMap();
		// Setting bit 0x20 in saveData[1] and [2] opens missions 1 and 2, so LEFT and RIGHT then
		// wrap over 0-2.
		Emu.press(Emu.LEFT);
		assertEquals("only the first", 0, Emu.i("worldIndex"));
		Emu.press(Emu.RIGHT);
		assertEquals(0, Emu.i("worldIndex"));
		Emu.poke("saveData", 1, 0x20); // two missions won
		Emu.poke("saveData", 2, 0x20);
		Emu.press(Emu.RIGHT, Emu.RIGHT);
		assertEquals(2, Emu.i("worldIndex"));
		Emu.press(Emu.RIGHT);
		assertEquals(0, Emu.i("worldIndex"));
		Emu.press(Emu.LEFT);
		assertEquals(2, Emu.i("worldIndex"));
	}

	@Test
	public void mapCheatSequenceUnlocksEveryMission() {
		continueToMap();
		// Codes 49-57 are the Canvas digit keys 1-9, so this is 1 3 7 9 7 3 3, a wrong ending. The
		// right sequence sets bit 0x20 in saveData[1..8], so LEFT from 0 wraps to mission 8.
		Emu.press(49, 51, 55, 57, 55, 51, 51);
		assertEquals("a wrong last key", 0, save()[8] & 0x20);
		Emu.press(49, 51, 55, 57, 55, 51, 49);
		for (int i = 1; i <= 8; i++) {
			assertEquals("mission " + i, 0x20, save()[i] & 0x20);
		}
		Emu.press(Emu.LEFT);
		assertEquals(8, Emu.i("worldIndex"));
	}
}
