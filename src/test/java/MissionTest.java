/*
 * Plays missions by keys and shortcuts. @Before brings each test to the main menu on a new record
 * store, then toMap or Emu.toFlight reaches the map or a flight. die and win end a flight quickly:
 * one calls hurtPlayer on every poll until the loss, the other raises the speed and sets
 * invincibility until the results. camera reads several values in one game-thread call so they
 * come from the same frame. The last two tests call computeScore and completeStage directly on set
 * inputs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The missions. States: 4 loading, 5 flight, 6 loss or end, 7 warning prompt, 8 results, 18 final screen, 3 +
 * menu 15 pause. Stage 0's camera: y 424 to 88; stage 8's: 744 to 488, back to 616, 416 (point 3), 88. */
public class MissionTest {
	/**
	 * PX is one pixel in the game's fixed-point positions, so 416 * PX is 416 px.
	 */
	static final int FAST = 20, PX = 256;

	@Before
	public void toMainMenu() {
		Emu.start();
		Emu.toMainMenu();
	}

	static int i(String name) {
		return Emu.i(name);
	}

	static void state(int state) {
		Emu.waitState(state, -1);
	}

	static byte[] save() {
		return (byte[]) Emu.get("saveData");
	}

	/**
	 * Shows saveData bytes 0 to 2 in decimal, one byte per mission. The tests name 33 (0x21)
	 * cleared, 32 (0x20) open and 0 locked.
	 */
	static String missions() {
		return save()[0] + " " + save()[1] + " " + save()[2];
	}

	static int player(String field) {
		return (Integer) Emu.f(Emu.get("playerObject"), field);
	}

	static void map() {
		Emu.waitUntil("the map", () -> i("screenState") == 16 && i("menuStep") == 6);
	}

	/** A new game by keys, no tutorial: the map, the first mission open only. */
	static void toMap(int difficulty, int aircraft) {
		// Unlike Emu.toFlight, this picks an aircraft with RIGHT and does not enter the map's
		// cheat. The difficulty loop starts at 1 and steps through 2 and 0: difficulty 0 takes two
		// DOWN presses, difficulty 2 takes one.
		Emu.choose(1);
		Emu.waitUntil("difficulty", () -> i("menuStep") == 1);
		for (int n = 1; n != difficulty; n = (n + 1) % 3) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.SELECT);
		Emu.waitUntil("aircraft", () -> i("menuStep") == 3);
		for (int n = 0; n < aircraft; n++) {
			Emu.press(Emu.RIGHT);
		}
		Emu.press(Emu.SELECT, Emu.SOFT_RIGHT);
		map();
	}

	/** Hurts the player until the flight ends (invulnerable 30 frames after a (re)start). */
	static void die() {
		state(5);
		// hurtPlayer returns nothing, so call gives null and the condition is really state 6.
		// Calling it on every poll carries on through the blinking after a start.
		Emu.waitUntil("the loss", () -> Emu.call("GameObject", "hurtPlayer", 99) == null && i("screenState") == 6);
	}

	/** Between frames: the camera's y, the frame, scrollY, the player's shots. */
	static int[] camera() {
		int[] r = new int[4];
		Emu.onGameThread(() -> {
			r[0] = (Integer) Emu.f(Emu.get("cameraObject"), "posY");
			r[1] = (int) Emu.frame();
			r[2] = i("scrollY");
			Object[] objects = (Object[]) Emu.get("objects");
			for (int n = i("dynamicStart"); n < objects.length; n++) {
				// Counts live effects with flag 1, the player's shots.
				r[3] += (Integer) Emu.f(objects[n], "effectFlags") == 1 ? 1 : 0;
			}
		});
		return r;
	}

	/** The flight cheat's effects. */
	static void fast(int scale, boolean invincible) {
		Emu.set("cheatSpeedScale", scale);
		Emu.set("GameObject.invincible", invincible);
	}

	static void win() {
		state(5);
		// Health above 0 at state 6 shows the flight was won rather than lost.
		fast(FAST, true);
		state(6);
		assertTrue(player("health") > 0);
		state(8);
	}

	@Test
	public void loadingShowsBarAndBriefingThenFlies() {
		toMap(1, 0);
		Emu.press(Emu.SELECT);
		boolean[] ticks = new boolean[20];
		Emu.waitUntil("the flight", () -> {
			// introTick is sampled on each poll during loading (state 4), with ticks above 19
			// falling into the last cell. Every tick from 1 up to introEnd must have been seen.
			ticks[Math.min(19, i("introTick"))] |= i("screenState") == 4;
			return i("screenState") == 5;
		});
		for (int t = 1; t < i("introEnd"); t++) {
			assertTrue("progress " + t, ticks[t]);
		}
		assertTrue("the briefing", i("scrollHeight") > 0);
		// Each of level 0's spawn entries names a sprite by its low byte, and loading must have
		// filled that sprite.
		for (int id : ((int[][]) Emu.get("levelSpawns"))[0]) {
			assertNotNull(((Object[]) Emu.get("sprites"))[id & 0xff]);
		}
		assertNotNull(Emu.get("mapData"));
	}

	@Test
	public void flightScrollsMovesFiresWithWingmen() {
		Emu.toFlight(1, 0);
		int[] a = camera();
		Emu.waitFrames(5);
		int[] b = camera();
		// The camera moves 1 px a frame, so over f frames posY drops by f * 256. scrollY lies
		// 22528 units, that is 88 px, below the camera's posY.
		assertEquals("1 px a frame", b[1] - a[1], (a[0] - b[0]) / PX);
		assertEquals(b[0] - 22528, b[2]);
		int x = player("screenX");
		Emu.hold(10, Emu.LEFT);
		assertTrue(player("screenX") < x);
		assertEquals(0, camera()[3]);
		Emu.press(53);
		assertTrue(camera()[3] > 0);
		Emu.set("GameObject.powerGauge", 100);
		// Key 48 with the power gauge at 100 costs 50.
		Emu.press(48);
		assertEquals(50, i("GameObject.powerGauge"));
		for (int n = 4; n <= 5; n++) {
			Object wingman = ((Object[]) Emu.get("objects"))[n];
			int side = (Integer) Emu.f(wingman, "screenX") - player("screenX");
			assertTrue((Boolean) Emu.f(wingman, "isLeft") ? side < 0 : side > 0);
		}
		assertEquals(2, i("rankLevel"));
	}

	@Test
	public void pauseResumesOrQuitsWithTheOldScore() {
		Emu.toFlight(1, 0);
		Emu.set("GameObject.score", 1234);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(3, 15);
		// In the pause menu (state 3, menu 15) the camera does not move over 5 frames.
		int y = camera()[0];
		Emu.waitFrames(5);
		assertEquals(y, camera()[0]);
		Emu.press(Emu.SELECT);
		state(5);
		Emu.press(Emu.SOFT_LEFT);
		// Pause item 3 quits after the state 7 prompt; left soft confirms, and the main menu
		// follows with the score reset to 0.
		Emu.choose(3);
		state(7);
		Emu.press(Emu.SOFT_LEFT);
		Emu.waitState(3, 3);
		assertEquals(0, i("GameObject.score"));
	}

	@Test
	public void lossOffersInfiniteContinuesOrTheMap() {
		Emu.toFlight(0, 0);
		Emu.set("GameObject.score", 500);
		die();
		// On easy, livesLeft is below 0. Right soft turns menuStep from 0 (continue?) to -1
		// (quit?), and select goes to the map with the score cleared.
		assertTrue("infinite", i("livesLeft") < 0);
		assertEquals("continue?", 0, i("menuStep"));
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals("quit?", -1, i("menuStep"));
		Emu.press(Emu.SELECT);
		map();
		assertEquals(-1, i("livesLeft"));
		assertEquals(0, i("GameObject.score"));
	}

	@Test
	public void hardLivesRunOutToGameOver() {
		Emu.toFlight(2, 0);
		die();
		// On hard, the first loss leaves 1 life and select continues. The second loss leaves 0 and
		// returns to the main menu with saveData[11] cleared, the byte MainMenuTest uses to show
		// continue.
		assertEquals(1, i("livesLeft"));
		Emu.press(Emu.SELECT);
		die();
		assertEquals(0, i("livesLeft"));
		Emu.waitState(3, 3);
		assertEquals(0, save()[11]);
	}

	@Test
	public void winCountsResultsUnlocksAndMapsTheNext() {
		toMap(1, 0);
		Emu.press(Emu.SELECT);
		win();
		boolean[] lines = new boolean[9];
		Emu.waitUntil("the count", () -> {
			// menuStep counts the results' lines one at a time. Each value from 0 to 7 must be
			// seen, and 8 stands for any higher value.
			lines[Math.min(8, i("menuStep"))] = true;
			return i("menuStep") > 7;
		});
		for (boolean line : lines) {
			assertTrue(line);
		}
		int total = i("missionScore");
		assertTrue(total > 0);
		// The total is saved as stage 0's best at offset 20 of saveData, the place the results
		// helper writes for stage 0.
		assertEquals(total, Emu.call(Emu.GAME, "readInt", save(), 20));
		Emu.press(Emu.SELECT);
		map();
		assertEquals(1, i("worldIndex"));
		assertEquals("cleared, open, locked", "33 32 0", missions());
	}

	@Test
	public void lastClearedShowsFinalScreenAndCredits() {
		Emu.toFlight(1, 0);
		// Marks missions 1 to 8 as cleared, so winning stage 0 completes all nine.
		for (int n = 1; n < 9; n++) {
			Emu.poke("saveData", n, 0x21);
		}
		win();
		// The results take keys once menuStep leaves 0. One select shows every line at once (8),
		// and the next opens the final screen, state 18. Left soft then goes to state 13, the
		// about screen's scrolling text.
		Emu.waitUntil("keys taken", () -> i("menuStep") > 0);
		Emu.press(Emu.SELECT);
		assertEquals(8, i("menuStep"));
		Emu.press(Emu.SELECT);
		state(18);
		assertTrue("the war is won", Emu.b("winFlag"));
		assertEquals("the Ace difficulty opens", 1, ((byte[]) Emu.get("saveBuffer"))[179]);
		Emu.press(Emu.SOFT_LEFT);
		state(13);
	}

	@Test
	public void progressIsKeptThroughExitAndContinue() {
		// Hard and the second aircraft, so after the restart continue must restore livesLeft 2,
		// selectedOption 2 and selectedPlane 1.
		toMap(2, 1);
		Emu.poke("saveData", 0, 0x21); // a mission won, as above
		Emu.poke("saveData", 1, 0x20);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(3, 3);
		Emu.choose(7);
		state(7);
		Emu.press(Emu.SOFT_LEFT);
		Emu.restart();
		Emu.toMainMenu();
		assertEquals(0, i("menuCursor"));
		Emu.press(Emu.SELECT);
		map();
		assertEquals("cleared, open, locked", "33 32 0", missions());
		assertEquals(2, i("livesLeft"));
		assertEquals(2, i("selectedOption"));
		assertEquals(1, i("selectedPlane"));
	}

	@Test
	public void cheatTogglesInvincibilityAndPoundSpeed() {
		Emu.toFlight(1, 0);
		int[] cheat = {57, 55, 51, 49, 49, 51, 57};
		// The cheat makes the player ignore even a hurt of 99 at full health 12. POUND then sets
		// damage scale 10000 and moves the camera 5 px a frame. POUND again must leave a speed and
		// damage product of 1, and the same keys again turn invincibility off.
		Emu.press(cheat);
		Emu.waitUntil("vulnerable", () -> player("timer") == 0);
		Emu.call("GameObject", "hurtPlayer", 99);
		assertEquals(12, player("health"));
		Emu.press(Emu.POUND);
		assertEquals(10000, i("cheatDamageScale"));
		int[] a = camera();
		Emu.waitFrames(3);
		int[] b = camera();
		assertEquals("5 px a frame", 5 * (b[1] - a[1]), (a[0] - b[0]) / PX);
		Emu.press(Emu.POUND);
		assertEquals(1, i("cheatSpeedScale") * i("cheatDamageScale"));
		Emu.press(cheat);
		assertFalse(Emu.b("GameObject.invincible"));
	}

	@Test
	public void cameraLoopsAndContinueRestartsAtCheckpoint() {
		Emu.toFlight(1, 8);
		fast(FAST, true);
		// Stage 8's camera moves up, jumps back exactly once from 488 px to between 488 and 616
		// px, and then climbs to checkpoint 3. Each poll checks that it moved no more than 20 px a
		// frame. Only the y and the frame are copied into last.
		int[] last = camera(), jumps = {0};
		Emu.waitUntil("camera point 3", () -> {
			int[] now = camera();
			if (now[0] > last[0]) {
				jumps[0]++;
				assertTrue(last[0] >= 488 * PX && now[0] > 488 * PX && now[0] <= 616 * PX);
			}
			assertTrue("speed", last[0] - now[0] <= FAST * PX * (now[1] - last[1]));
			System.arraycopy(now, 0, last, 0, 2);
			return i("GameObject.checkpointIndex") == 3;
		});
		fast(1, false);
		// Reaching point 3 saves it. After a loss and continue, the camera is back between 400 and
		// 416 px with full health and a score of 0.
		assertEquals(1, jumps[0]);
		assertEquals(3, i("GameObject.savedCheckpoint"));
		assertEquals(160, i("GameObject.limitMax"));
		Emu.set("GameObject.score", 700);
		die();
		Emu.press(Emu.SELECT);
		state(5);
		int y = camera()[0];
		assertTrue("back at 416: " + y, y <= 416 * PX && y > 400 * PX);
		assertEquals(3, i("GameObject.checkpointIndex"));
		assertEquals(12, player("health"));
		assertEquals(0, i("GameObject.score"));
	}

	/** A stage's best, a mission's figures; computeScore: percent, total, sum of the bests (the best kept), medal. */
	static void results(int best, int[] figures, int... expected) {
		String[] in = {"selectedOption", "stageIndex", "progressValue", "progressMax", "missionScore", "killScore", "bonusScore", "rankLevel",
				"GameObject.bonusGauge"}, out = {"progressValue", "missionScore", "totalScore", "medalTier"};
		// The stage's best goes into saveData at 20 + 4 * stage first. figures then fills the in
		// names in order, so a shorter array sets fewer of them.
		Emu.call(Emu.GAME, "writeInt", save(), 20 + 4 * figures[1], best);
		for (int n = 0; n < figures.length; n++) {
			Emu.set(in[n], figures[n]);
		}
		Emu.call(Emu.GAME, "computeScore");
		for (int n = 0; n < 4; n++) {
			assertEquals(out[n], expected[n], i(out[n]));
		}
	}

	@Test
	public void computeScoreByDifficultyBestAndMedal() {
		// scoreTable: all done, 1 %, kill, item, rank, full gauge, share %; medals x share: 14 bronze .. 12 gold
		// normal (6000, 50, 120, 250, 600, 2500, 100), stage 2 (7000, 10000, 13000)
		int normal = 75 * 50 + 1000 + 5 * 120 + 2 * 250 + 3 * 600 + 2500;
		results(0, new int[] {1, 2, 3, 4, 1000, 5, 2, 3, 260}, 75, normal, normal, 13);
		// hard (8000, 60, .., 120), stage 0 (6000, 9000): 1/300 is 1 %, below the best
		results(8000, new int[] {2, 0, 1, 300, 6000, 0, 0, 0, 259}, 1, 60 + 7200, 8000 + normal, 14);
		// easy (5000, 40, 100, 200, 500, 2000, 80), stage 8 (.., 18000)
		int easy = 5000 + 16000 + 10 * 100 + 5 * 500;
		// The hard run totals 60 + 6000 x 120 % = 7260, below stage 0's best of 8000, so the sum
		// keeps 8000. The easy run is 100 % since 12 kills exceed the maximum of 10, and totals
		// 5000 + 16000 + 1000 + 2500 = 24500, so the sum becomes 42650.
		results(0, new int[] {0, 8, 12, 10, 20000, 10, 0, 5, 0}, 100, easy, 8000 + normal + easy, 12);
	}

	@Test
	public void completeStageUnlocksInOrderUntilAllNine() {
		// Starts from a new record store with no flight. Each stage is found open (0x20) with the
		// next one not yet open; completeStage marks it 0x21, and it returns true only for stage
		// 8, the last.
		for (int stage = 0; stage < 9; stage++) {
			assertEquals(0x20, save()[stage]);
			assertEquals(0, save()[stage + 1] & 0x20);
			Emu.set("stageIndex", stage);
			assertEquals(stage == 8, Emu.call(Emu.GAME, "completeStage"));
			assertEquals(0x21, save()[stage]);
		}
	}
}
