/*
 * Plays through the scripted scenes of stages 1 and 3, their dialogs, the high-score name entry
 * and app interruptions on the emulated MIDlet, reading fields through Emu and the reflection
 * helper. toScene reaches a scene quickly with an invincible player and a faster camera.
 * stateAtSceneEnd captures one snapshot string on the game thread, so a skipped scene can be
 * compared field by field with a watched one. toNameEntry loses a hard game with a set score, so
 * the entry opens at rank 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Scripted scenes (stages 1 and 3, Missions.SCRIPTS), their dialogs (state 10), the high-score entry
 * (state 6) and interruptions (hideNotify, showNotify). */
public class SceneTest {
	@Before
	public void toMainMenu() {
		Emu.start();
		Emu.toMainMenu();
	}

	/**
	 * Reads a field declared on the object's own class only, not an inherited one, and rethrows
	 * reflection failures unchecked.
	 */
	static Object of(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int camY() {
		return (Integer) Emu.f(Emu.get("cameraObject"), "posY");
	}

	static int playerX() {
		return (Integer) Emu.f(Emu.get("playerObject"), "screenX");
	}

	/** Flies a stage (invincible, the camera 5x faster, as the flight cheat does) up to its scene. */
	static void toScene(int stage) {
		Emu.toFlight(1, stage);
		Emu.set("GameObject.invincible", true);
		Emu.set("cheatSpeedScale", 5);
		Emu.waitUntil("the scene", () -> Emu.get("sceneObject") != null, 60000);
	}

	/** The state at the end of the frame that ends the scene, read between frames (one look a frame). */
	static String stateAtSceneEnd() {
		// The snapshot is built inside onGameThread, and only once sceneObject is null, so it
		// shows the frame that ended the scene rather than a later one. It holds the camera's
		// posX, posY and targetIndex, then the screen and letterbox fields and both first scene
		// flags. After those come + or - for each enemy sprite still loaded, and whether sprites
		// 33 and 34 have a first entry in images[1] and images[3].
		String[] state = {null};
		Emu.waitUntil("the scene's end", () -> {
			Emu.onGameThread(() -> {
				if (Emu.get("sceneObject") == null) {
					Object cam = Emu.get("cameraObject");
					Object[] sprites = (Object[]) Emu.get("sprites");
					StringBuilder s = new StringBuilder();
					for (String v : "posX posY targetIndex".split(" ")) {
						s.append(Emu.f(cam, v)).append(' ');
					}
					for (String v : "screenState GameObject.letterbox letterboxStep sceneSkipped pauseAllowed".split(" ")) {
						s.append(Emu.get(v)).append(' ');
					}
					s.append(((boolean[]) Emu.get("GameObject.scenePhaseFlags"))[0]).append(((boolean[]) Emu.get("GameObject.sceneAttackFlags"))[0]);
					for (int id : new int[] {8, 10, 11, 21, 32, 52}) {
						s.append(sprites[id] == null ? " -" : " +").append(id);
					}
					for (int id = 33; id <= 34; id++) {
						Object[] images = (Object[]) of(sprites[id], "images");
						s.append(' ').append(id).append(((Object[]) images[1])[0] != null).append(((Object[]) images[3])[0] != null);
					}
					state[0] = s.toString();
				}
			});
			return state[0] != null;
		});
		return state[0];
	}

	@Test
	public void sceneHoldsThePlayerUnderTheLetterboxMovesTheCameraAndGivesFlightBack() {
		toScene(1);
		int x = playerX(), y = camY();
		assertTrue(Emu.b("GameObject.letterbox"));
		Object scene = Emu.get("sceneObject");
		assertEquals(4, Emu.f(scene, "type"));
		Emu.waitUntil("the bars closed", () -> Emu.i("letterboxStep") == 5);
		assertEquals("its sound", 3, Emu.i("currentSound"));
		// The held LEFT leaves the player's x unchanged while the camera's posY decreases, so the
		// scene blocks flight input but keeps scrolling.
		Emu.hold(3, Emu.LEFT);
		assertEquals("the player is held", x, playerX());
		assertTrue("the camera moves", camY() < y);
		Emu.waitState(10, -1);
		// SOFT_RIGHT in the dialog ends the scene. The scene object is then marked removed and the
		// letterbox is turned off, and once the bars reopen, LEFT moves the player again.
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitUntil("the scene's end", () -> Emu.get("sceneObject") == null);
		assertTrue((Boolean) Emu.f(scene, "removed"));
		assertFalse(Emu.b("GameObject.letterbox"));
		Emu.waitUntil("the bars open", () -> Emu.i("letterboxStep") == 0);
		Emu.hold(3, Emu.LEFT);
		assertTrue("flight is back", playerX() < x);
		// A gauge of 250 lets STAR start the special attack. The wait ends only when the gauge
		// reaches 0 and objects[3] goes inactive.
		Emu.set("GameObject.powerGauge", 250);
		Emu.press(Emu.STAR);
		Object special = ((Object[]) Emu.get("objects"))[3]; // dropped with the scene's shots, it comes back
		Emu.waitUntil("the special attack runs out", () -> Emu.i("GameObject.powerGauge") == 0 && !(Boolean) Emu.f(special, "active"));
	}

	@Test
	public void dialogSlidesThePortraitsInPagesFourLinesAndGoesOnWithTheConfirmKeys() {
		toScene(1);
		Emu.waitState(10, -1);
		// Stage 1's dialog uses strings 228 and 229, the two lines Dialogs writes there. The
		// portraits slide in to x 2 (left) and 78 (right).
		assertEquals(228, Emu.i("dialogStringBase"));
		assertEquals(2, Emu.i("dialogLineCount"));
		assertFalse("no sprites to swap", Emu.b("loadAfterDialog"));
		assertNotNull(Emu.get("leftPortrait"));
		Emu.waitUntil("the left portrait in", () -> Emu.i("leftPortraitX") == 2);
		Emu.waitUntil("the first page", () -> Emu.i("textSegEnd") > 0);
		String line = ((String[]) Emu.get("strings"))[228];
		// textSegEnd is where the current page stops. String 228 is longer than four lines, so the
		// first page stops short of its length, and SELECT shows the rest and sets textSegDone.
		assertTrue("four lines of " + line.length() + " chars", Emu.i("textSegEnd") < line.length());
		assertFalse(Emu.b("textSegDone"));
		Emu.press(Emu.SELECT);
		Emu.waitUntil("the second page", () -> Emu.b("textSegDone"));
		assertEquals(line.length(), Emu.i("textSegEnd"));
		assertEquals(0, Emu.i("dialogLineIndex"));
		Emu.press(53);
		assertEquals("the next line", 1, Emu.i("dialogLineIndex"));
		assertFalse("the right speaks", Emu.b("leftSpeakerTurn"));
		Emu.waitUntil("the right portrait in", () -> Emu.i("rightPortraitX") == 78);
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(5, -1);
		Emu.waitUntil("the scene's end", () -> Emu.get("sceneObject") == null);
	}

	@Test
	public void skippedSceneEndsInTheStateOfAWatchedOneBossSpritesSwapped() {
		toScene(3);
		// At this point enemy sprite 52 is loaded and the gunship's images[1] has no first entry
		// yet; loadAfterDialog then defers the boss sprites to the dialog's end.
		Emu.waitUntil("the others held", () -> ((boolean[]) Emu.get("GameObject.scenePhaseFlags"))[0]);
		Object[] sprites = (Object[]) Emu.get("sprites");
		assertNotNull(sprites[52]);
		assertNull(((Object[]) ((Object[]) of(sprites[33], "images"))[1])[0]);
		Emu.waitState(10, -1);
		assertTrue("the boss's sprites load at its end", Emu.b("loadAfterDialog"));
		for (int n = 0; n < 3; n++) {
			final int line = n;
			Emu.waitUntil("line " + n, () -> Emu.i("dialogLineIndex") == line && Emu.b("textSegDone"));
			Emu.press(Emu.SELECT);
		}
		String watched = stateAtSceneEnd();
		// A watched scene ends with targetIndex 2 and screen state 5, the letterbox off at step 5,
		// sceneSkipped false, pauseAllowed true and both flags false. Sprites 8, 10, 11, 21, 32
		// and 52 are freed, and images 1 and 3 of 33 and 34 are loaded. The skipped run must match
		// the whole string, camera position included.
		assertTrue(watched, watched.endsWith(" 2 5 false 5 false true falsefalse -8 -10 -11 -21 -32 -52 33truetrue 34truetrue"));
		toMainMenu();
		toScene(3);
		Emu.waitFrames(1); // seen
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(watched, stateAtSceneEnd());
	}

	static void die() {
		Emu.waitUntil("the player's death", () -> {
			// hurtPlayer(99) runs on each poll until health is 0 or less, so any remaining health
			// is used up; state 6 follows the death.
			Emu.call("GameObject", "hurtPlayer", 99);
			return (Integer) Emu.f(Emu.get("playerObject"), "health") <= 0;
		});
		Emu.waitState(6, -1);
	}

	static void putInt(String field, int at, int value) {
		Emu.onGameThread(() -> {
			byte[] a = (byte[]) Emu.get(field);
			for (int i = 0; i < 4; i++) {
				// Writes value big-endian into a[at..at+3] on the game thread, so no frame reads
				// it half written. For example, 95000 is stored as 0, 1, 0x73, 0x18.
				a[at + i] = (byte) (value >> 24 - 8 * i);
			}
		});
	}

	/** Hard (two lives) on the first stage: retried once, then lost with a total of 95000 (second). */
	static void toNameEntry() {
		// The first death is retried with SELECT. Then 95000 goes into saveData[20] before the
		// second death, so the total ranks second.
		Emu.toFlight(2, 0);
		die();
		Emu.press(Emu.SELECT);
		Emu.waitState(5, -1);
		putInt("saveData", 20, 95000);
		die();
		Emu.waitUntil("the name entry", () -> Emu.b("showNameEntry"));
		assertEquals(2, Emu.i("rankPosition"));
	}

	static String name() {
		// Empty slots hold NUL, shown here as '_'.
		return new String((char[]) Emu.get("nameBuffer")).replace('\0', '_');
	}

	/** Keys held over a frame: a tap within one frame is lost (keyReleased clears keyActionCode). */
	static void tap(int... keys) {
		for (int k : keys) {
			Emu.hold(2, k);
		}
	}

	@Test
	public void nameEntryAtTheGamesEndIsSavedAndShownAfterARestart() {
		toNameEntry();
		// The name starts as AAA, and tapping 5 adds J. After the restart, the high-score table
		// stores 12-byte rows: entry 2 has its name at 14 and its score at 20, and entry 3's name
		// is at 26.
		assertEquals("AAA___", name());
		tap(53, Emu.SOFT_LEFT);
		assertFalse(Emu.b("showNameEntry"));
		Emu.waitState(3, 3);
		Emu.restart();
		Emu.toMainMenu();
		Emu.choose(5);
		Emu.waitState(14, -1);
		byte[] table = (byte[]) Emu.get("highScoreData");
		assertEquals("AAAJ", new String(table, 14, 6).trim());
		assertArrayEquals(new byte[] {0, 1, 0x73, 0x18}, Arrays.copyOfRange(table, 20, 24)); // 95000
		assertEquals("RAPTOR", new String(table, 26, 6));
	}

	@Test
	public void nameEntryCyclesAKeysLettersMovesOnWithAnotherKeyOrRightAndDeletes() {
		toNameEntry();
		// Taps of 2 cycle A, B, C within one slot, and a fourth tap wraps to A. Four taps of 9
		// reach Z, and RIGHT opens a new slot, where 9 gives W. SOFT_RIGHT deletes one letter, and
		// with the name empty SOFT_LEFT keeps the entry open.
		tap(50, 50, 50);
		assertEquals("AAAC__", name());
		tap(50);
		assertEquals("AAAA__", name());
		tap(57, 57, 57, 57);
		assertEquals("AAAAZ_", name());
		tap(Emu.RIGHT, 57);
		assertEquals("AAAAZW", name());
		tap(Emu.SOFT_RIGHT);
		assertEquals("AAAAZ_", name());
		tap(Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_RIGHT, Emu.SOFT_LEFT);
		assertEquals("______", name());
		assertTrue("an empty name is not saved", Emu.b("showNameEntry"));
		tap(55, 55);
		assertEquals("Q_____", name());
	}

	@Test
	public void checkHighScoreSumsTheStagesAndInsertsAboveEqualScores() {
		// The stage scores at 20 and 36 sum to 90000 (0x00015F90), which ranks second. With false,
		// only rankPosition is set. With true, a row is inserted at 12 made of bytes 1 and 2 (from
		// saveData[10]), the six name bytes and the total; the older rows shift down and the tenth
		// row leaves the 120-byte table.
		byte[] table = (byte[]) Emu.get("highScoreData"), before = table.clone();
		putInt("saveData", 20, 50000);
		putInt("saveData", 36, 40000);
		Emu.onGameThread(() -> System.arraycopy("ZED\0\0\0".getBytes(), 0, (byte[]) Emu.get("saveData"), 14, 6));
		Emu.poke("saveData", 10, 2);
		assertEquals(true, Emu.call(Emu.GAME, "checkHighScore", false));
		assertEquals(2, Emu.i("rankPosition"));
		assertArrayEquals("only looked", before, table);
		assertEquals(true, Emu.call(Emu.GAME, "checkHighScore", true));
		assertArrayEquals(Arrays.copyOf(before, 12), Arrays.copyOf(table, 12));
		assertArrayEquals(new byte[] {1, 2, 'Z', 'E', 'D', 0, 0, 0, 0, 1, 0x5f, (byte) 0x90}, Arrays.copyOfRange(table, 12, 24));
		assertArrayEquals("the rest moves down, the last out", Arrays.copyOfRange(before, 12, 108), Arrays.copyOfRange(table, 24, 120));
		byte[] entered = table.clone();
		// A total of 9999 ranks 11, outside the ten rows, so checkHighScore returns false and
		// leaves the table unchanged.
		putInt("saveData", 20, 0);
		putInt("saveData", 36, 9999);
		assertEquals(false, Emu.call(Emu.GAME, "checkHighScore", true));
		assertEquals(11, Emu.i("rankPosition"));
		assertArrayEquals(entered, table);
	}

	@Test
	public void interruptionPausesFlightAndElsewhereTheMusicResumes() {
		// hideNotify stops the track and keeps it in pausedTrack, and showNotify plays it again.
		// An interruption leaves the high-score screen (14) as it is, but in flight it opens the
		// pause menu (state 3, menu row 15), where the camera stays still until SOFT_RIGHT returns
		// to state 5.
		assertEquals("the title music", 5, Emu.i("currentSound"));
		Emu.call(null, "hideNotify");
		assertEquals(-1, Emu.i("currentSound"));
		assertEquals(5, Emu.i("pausedTrack"));
		Emu.waitFrames(2);
		Emu.call(null, "showNotify");
		assertEquals(5, Emu.i("currentSound"));
		assertEquals(-1, Emu.i("pausedTrack"));
		Emu.choose(5);
		Emu.waitState(14, -1);
		Emu.interrupt();
		Emu.waitFrames(2);
		assertEquals("another screen stays", 14, Emu.i("screenState"));
		Emu.press(Emu.SOFT_RIGHT);
		Emu.toFlight(1, 0);
		Emu.interrupt();
		Emu.waitState(3, 15);
		int y = camY();
		Emu.waitFrames(5);
		assertEquals("paused", y, camY());
		Emu.press(Emu.SOFT_RIGHT);
		Emu.waitState(5, -1);
		Emu.waitFrames(3);
		assertTrue("flying again", camY() < y);
	}
}
