/*
 * Drives combat in flight through Emu. Each test starts a new emulator, reaches a stage's flight
 * by keys, and then reads and writes the game's objects by reflection to stage hits, kills, item
 * pickups and the gunship fight. Objects live in the static objects array. A slot from 6 to 45
 * counts as spawned only while the 0x80 bit of its objectStates byte is set, and effects are
 * scanned from dynamicStart to slot 95. Writes go through put or Emu.set so they land between
 * frames on the game's thread, while n and is read fields from the test thread as the game runs.
 * Positions and hit boxes are fixed point at 256 units a pixel, hence the << 8 throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Combat in flight. Object slots: 0 camera, 1 controller, 4/5 wingmen, 6-45 spawned. */
public class CombatTest {
	/**
	 * The flight cheat's key sequence, sent one key at a time by Emu.press; MissionTest shows that
	 * it toggles invincibility and that POUND pressed after it changes the speed.
	 */
	static final int[] CHEAT = {57, 55, 51, 49, 49, 51, 57};

	/**
	 * Emu.start ends any running MIDlet and starts on an empty record store, so every test begins
	 * from the same point whatever the test before it left behind.
	 */
	static void fly(int difficulty, int stage) {
		Emu.start();
		Emu.toMainMenu();
		Emu.toFlight(difficulty, stage);
	}

	static Object obj(int slot) {
		return ((Object[]) Emu.get("objects"))[slot];
	}

	static int n(Object o, String field) {
		return (Integer) Emu.f(o, field);
	}

	static boolean is(Object o, String field) {
		return (Boolean) Emu.f(o, field);
	}

	/**
	 * Returns the lowest live slot of the type, or null when there is none. The 0x80 bit marks a
	 * slot in use, and removed skips an object already shot down that still sits in its slot.
	 */
	static Object spawned(int type) {
		for (int i = 6; i < 46; i++) {
			if ((((byte[]) Emu.get("objectStates"))[i] & 0x80) != 0 && n(obj(i), "type") == type && !is(obj(i), "removed")) {
				return obj(i);
			}
		}
		return null;
	}

	/**
	 * spawned runs again after the wait, so if two objects of the type exist, the one returned is
	 * whichever holds the lowest slot at that moment.
	 */
	static Object await(int type) {
		Emu.waitUntil("an object of type " + type, () -> spawned(type) != null, 30000);
		return spawned(type);
	}

	/** The effects in flight (slots from dynamicStart) of a kind (effectFlags). */
	static List<Object> effects(int flags) {
		// Unlike spawned, this scan does not check objectStates and matches effectFlags exactly;
		// an empty list means no effect of that kind is live.
		List<Object> found = new ArrayList<>();
		for (int i = Emu.i("dynamicStart"); i < 96; i++) {
			if (n(obj(i), "effectFlags") == flags && !is(obj(i), "removed")) {
				found.add(obj(i));
			}
		}
		return found;
	}

	/**
	 * Position must match exactly, so this has to be checked before the effect moves or ends; the
	 * tests pass 0x10000 for an enemy's explosion and 0x20000 for the gunship's large one.
	 */
	static boolean explodedAt(Object o, int size) {
		return effects(size).stream().anyMatch(e -> n(e, "posX") == n(o, "posX") && n(e, "posY") == n(o, "posY"));
	}

	static int screenY(Object o) {
		// The result is fixed point, so the waits below that test > 8 << 8 mean more than 8 px
		// below the screen's top.
		return n(o, "posY") - Emu.i("scrollY");
	}

	/** Sets fields of a game object between two frames. */
	static void put(Object o, Object... fieldValues) {
		// fieldValues alternates name and value. Field.set unboxes each value into the public
		// field, and a wrong type throws IllegalArgumentException on the game thread, which
		// onGameThread rethrows here.
		Emu.onGameThread(() -> {
			try {
				for (int i = 0; i < fieldValues.length; i += 2) {
					o.getClass().getField((String) fieldValues[i]).set(o, fieldValues[i + 1]);
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * The key stays down while the condition is polled, so the game sees it held on every frame
	 * until the condition holds.
	 */
	static void holdUntil(int key, String what, BooleanSupplier condition) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Emu.waitUntil(what, condition, 30000);
		display.keyReleased(key);
	}

	@Test
	public void enemyInViewIsShotDownExplodesAndCounts() {
		fly(1, 0);
		Object enemy = await(10);
		// Puts the player at the enemy's screen x and 40 px further down the screen, so the
		// player's shots reach it.
		put(Emu.get("playerObject"), "screenX", n(enemy, "posX") - Emu.i("scrollX"), "screenY", screenY(enemy) + (40 << 8));
		// Key 53 fires, as MissionTest shows by counting shots. The wait ends at the first drop
		// below the enemy's 3 health, so the next read sees one hit: 3 - 2 = 1.
		holdUntil(53, "a hit", () -> n(enemy, "health") < 3);
		assertEquals("a shot takes 2", 1, n(enemy, "health"));
		assertTrue("hit palette", is(enemy, "damaged"));
		holdUntil(53, "the enemy shot down", () -> Emu.i("killScore") > 0);
		assertTrue(is(enemy, "removed"));
		assertTrue("a type 28 explosion", explodedAt(enemy, 0x10000));
		assertEquals(1, Emu.i("killScore"));
		assertEquals(1, Emu.i("progressValue"));
		assertEquals("its health x 50", 150, Emu.i("GameObject.score"));
	}

	@Test
	public void wingmenTargetTheEnemyInViewAndShootItDown() {
		fly(1, 0);
		Object enemy = await(10);
		// No key is pressed in this test, so the targeting and the kill can come only from the
		// wingmen in slots 4 and 5, each of which stores the enemy's slot number.
		Emu.waitUntil("the wingmen's target", () -> Emu.get("targetObject") == enemy);
		assertEquals(n(enemy, "slot"), n(obj(4), "targetSlot"));
		assertEquals(n(enemy, "slot"), n(obj(5), "targetSlot"));
		// effectFlags 3 is read as a wingman's shot, as against 1 for the player's shots counted
		// in MissionTest.
		Emu.waitUntil("a wingman's shot", () -> !effects(3).isEmpty());
		Emu.waitUntil("the enemy shot down by the wingmen alone", () -> Emu.i("killScore") == 1);
	}

	@Test
	public void chainShotDownWholeGivesItsComboAndDropsItsItems() {
		fly(1, 0); // normal: every other link carries the chain's item
		// Type 8 is the chain's head. The links are gathered by following nextIndex slot by slot,
		// and -1 ends the chain.
		Object head = await(8);
		List<Object> chain = new ArrayList<>();
		for (Object o = head; o != null; o = n(o, "nextIndex") == -1 ? null : obj(n(o, "nextIndex"))) {
			chain.add(o);
		}
		assertEquals(4, chain.size());
		Object tail = chain.get(3);
		// The wait is on the tail, the last link to come into view. Each link i then sits 16 px
		// above the one before: link 3 is at head posY - (48 << 8), that is 12288 units up.
		Emu.waitUntil("the whole chain in view", () -> screenY(tail) > 8 << 8);
		for (int i = 1; i < 4; i++) {
			assertEquals("link " + i + " follows", n(head, "posY") - (16 * i << 8), n(chain.get(i), "posY"));
		}
		// The power gauge is filled before STAR is pressed; 250 is also the bound that pickUp
		// holds the gauge to further down.
		Emu.set("GameObject.powerGauge", 250);
		Emu.press(Emu.STAR); // the special attack strikes every enemy
		Emu.waitUntil("the chain down", () -> chain.stream().allMatch(o -> is(o, "removed")));
		// Four links down gives a combo of 4 and closes it. One bonus is scored, and the two live
		// flag 4 effects are the power items dropped by the head and link 1.
		assertEquals(4, Emu.i("GameObject.comboCount"));
		assertFalse(Emu.b("GameObject.comboActive"));
		assertEquals("the combo's bonus", 1, Emu.i("bonusScore"));
		assertEquals("a power item from the head and the second link", 2, effects(4).size());
	}

	@Test
	public void itemPickedUpRaisesItsGaugeAndGaugesStopAtTheirBounds() {
		fly(1, 0);
		Object enemy = await(10);
		Emu.waitUntil("the enemy in view", () -> screenY(enemy) > 8 << 8);
		put(enemy, "itemId", 1); // it carries a bonus item
		// Three points of damage take all of the enemy's health of 3 at once, so it drops its item
		// without any shot.
		Emu.call(enemy, "damage", 3);
		Object item = effects(5).get(0), player = Emu.get("playerObject"); // ITEM + 1
		// Moving the item onto the player's position lets the game pick it up on a following
		// frame.
		put(item, "posX", n(player, "posX"), "posY", n(player, "posY"));
		Emu.waitUntil("the item picked up", () -> Emu.i("GameObject.bonusGauge") == 52);
		assertEquals(1, Emu.i("bonusScore"));
		Emu.set("GameObject.powerGauge", 240);
		Emu.set("GameObject.bonusGauge", 250);
		Emu.set("rankLevel", 5);
		// The gauges are set near their tops, then one pickUp of each kind from 0 to 2 is made.
		// Power stops at 250, the bonus gauge at 260 and rank at 5, yet bonusScore still rises for
		// each of the three, from 1 to 4.
		for (int kind = 0; kind < 3; kind++) {
			Emu.call("GameObject", "pickUp", kind);
		}
		assertEquals(250, Emu.i("GameObject.powerGauge"));
		assertEquals(260, Emu.i("GameObject.bonusGauge"));
		assertEquals(5, Emu.i("rankLevel"));
		assertEquals("each item counts", 4, Emu.i("bonusScore"));
	}

	@Test
	public void hitLowersHealthAndRankThenBlinkingOrInvincibilityIgnoreHitsAndRankStopsAt0() {
		fly(1, 0);
		Object player = Emu.get("playerObject");
		Object enemy = await(10);
		// The player blinks after the start, timer above 0, and takes no hit while it does, so the
		// player is placed only once the blinking ends.
		Emu.waitUntil("the start's blinking over", () -> n(player, "timer") == 0);
		// The player goes 24 px below the enemy but at least 24 px from the screen's top, so
		// either the enemy's shot or contact with it can hurt the player.
		put(player, "screenX", n(enemy, "posX") - Emu.i("scrollX"), "screenY", Math.max(24 << 8, screenY(enemy) + (24 << 8)));
		Emu.waitUntil("a hit", () -> n(player, "health") < 12, 30000);
		int health = n(player, "health");
		assertTrue("a shot 1, a collision 2: " + health, health == 11 || health == 10);
		// MissionTest shows rankLevel at 2 in flight; a hit lowers it by one.
		assertEquals(1, Emu.i("rankLevel"));
		assertTrue("blinking", n(player, "timer") > 0);
		// hurtPlayer is called directly from here on. It leaves health unchanged while timer > 0,
		// and also while invincible is set after the blinking ends. With both off it takes 1
		// health, and a rankLevel of 0 stays 0.
		Emu.call("GameObject", "hurtPlayer", 1);
		assertEquals(health, n(player, "health"));
		Emu.set("GameObject.invincible", true);
		Emu.waitUntil("the blinking over", () -> n(player, "timer") == 0);
		Emu.call("GameObject", "hurtPlayer", 1);
		assertEquals(health, n(player, "health"));
		Emu.set("GameObject.invincible", false);
		Emu.set("rankLevel", 0);
		Emu.call("GameObject", "hurtPlayer", 1);
		assertEquals(health - 1, n(player, "health"));
		assertEquals(0, Emu.i("rankLevel"));
	}

	@Test
	public void gunshipShieldedByItsPartsHoldsTheCameraAndEndsTheMissionOnlyOnceDestroyed() {
		fly(1, 3);
		Emu.press(CHEAT);
		Emu.press(Emu.POUND); // invincible; camera x5
		// The stage plays a scene with dialog before the gunship. SOFT_RIGHT is pressed up to 20
		// times, until no scene object is left and screenState is back at 5, the flight.
		Emu.waitUntil("the scene", () -> Emu.get("sceneObject") != null, 30000);
		for (int n = 0; Emu.get("sceneObject") != null || Emu.i("screenState") != 5; n++) {
			assertTrue("the scene ends", n < 20);
			Emu.press(Emu.SOFT_RIGHT); // skips the scene, then ends its dialog
		}
		Object body = await(33);
		Emu.press(Emu.POUND); // camera and shots x1
		// Once areaFlag is set, the camera in slot 0 holds at 160 px, and the slot 1 controller
		// stays inactive, so the mission cannot end yet.
		Emu.waitUntil("the camera's hold", () -> Emu.b("GameObject.areaFlag"));
		Emu.waitFrames(10);
		assertEquals("the camera waits", 160 << 8, n(obj(0), "posY"));
		assertFalse("no end yet", is(obj(1), "active"));
		// Even 1000 damage leaves the body's health at 40 while its parts live.
		Emu.call(body, "damage", 1000);
		assertEquals("shielded by its parts", 40, n(body, "health"));
		// params bytes 2 to 5 hold the parts' slots, with -1 for an empty entry. Each part dies on
		// 8 damage and its entry becomes -1, and the body stays until all of them are gone.
		byte[] parts = (byte[]) Emu.f(body, "params");
		for (int i = 2; i <= 5; i++) {
			assertFalse(is(body, "removed"));
			if (parts[i] != -1) {
				Object part = obj(parts[i]);
				Emu.call(part, "damage", 8);
				assertTrue(is(part, "removed"));
				assertEquals(-1, parts[i]);
			}
		}
		// Ten frames later, the flight and the camera's hold are unchanged: losing the parts alone
		// does not end the mission.
		Emu.waitFrames(10);
		assertEquals(5, Emu.i("screenState"));
		assertEquals(160 << 8, n(obj(0), "posY"));
		// With no parts left, the same 1000 damage removes the body and leaves a large explosion
		// where it was; the end state 6 follows.
		Emu.call(body, "damage", 1000);
		assertTrue(is(body, "removed"));
		assertTrue("a large explosion", explodedAt(body, 0x20000));
		Emu.press(Emu.POUND);
		Emu.waitState(6, -1);
	}

	@Test
	public void gunshipSpawnedWithOnlyItsOwnSlotFreeFliesWithoutItsParts() {
		fly(1, 3);
		int[] slot = {-1};
		// Runs on the game thread so no frame sees the borrowed slots. filled first gathers the
		// free slots, that is those with the 0x80 bit clear. The last free slot is dropped from
		// the list, and the rest are marked in use, so spawnObject finds a slot for the gunship
		// but none for its parts.
		Emu.onGameThread(() -> {
			byte[] states = (byte[]) Emu.get("objectStates"), level = (byte[]) Emu.get("levelBuffer");
			int[] offsets = (int[]) Emu.get("levelOffsets");
			int gunship = 0;
			// Finds the gunship's spawn entry: the first entry whose byte at levelDataOffset +
			// offset + 1 is 33.
			while (level[Emu.i("levelDataOffset") + offsets[gunship] + 1] != 33) {
				gunship++;
			}
			List<Integer> filled = new ArrayList<>();
			for (int i = 6; i < 46; i++) {
				if ((states[i] & 0x80) == 0) {
					filled.add(i);
				}
			}
			// remove takes an int here, so it drops the list's last element by index; with no free
			// slot it throws.
			filled.remove(filled.size() - 1); // every slot but the last free one in use
			filled.forEach(i -> states[i] |= 0x80);
			try {
				slot[0] = (Integer) Emu.cls(Emu.GAME).getMethod("spawnObject", int.class, int.class).invoke(null, gunship, 0);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e.getCause());
			} finally {
				// The finally block clears exactly the bits set above, even when spawnObject
				// throws.
				filled.forEach(i -> states[i] &= 0x7f);
			}
		});
		Object body = obj(slot[0]);
		assertEquals(33, n(body, "type"));
		byte[] parts = (byte[]) Emu.f(body, "params");
		// params entries 1 to 7 are all -1, so no part was placed, and one damage call removes the
		// unshielded body.
		for (int i = 1; i <= 7; i++) {
			assertEquals("no slot, no part", -1, parts[i]);
		}
		Emu.call(body, "damage", 1000);
		assertTrue("no part shields it", is(body, "removed"));
		Emu.waitFrames(5);
		assertEquals(5, Emu.i("screenState"));
	}

	@Test
	public void resultsShowTheFiguresOfThePlayedMission() {
		fly(1, 0); // normal: progress 6000 or 50 a percent, 120 a kill, 250 a bonus, 600 a rank
		Emu.press(CHEAT);
		Emu.press(Emu.POUND);
		// Fire is held until screenState leaves 5, then the test waits for the results in state 8.
		holdUntil(53, "the mission's end", () -> Emu.i("screenState") != 5);
		Emu.waitState(8, -1);
		int kills = Emu.i("killScore");
		int max = Emu.i("progressMax");
		// The percent is kills over progressMax, rounded down and capped at 100; for example, 7
		// kills of 20 give 35.
		int percent = kills >= max ? 100 : 100 * kills / max;
		assertTrue(kills > 0);
		assertEquals(percent, Emu.i("progressValue"));
		assertEquals(Emu.i("rankLevel"), Emu.i("rankValue"));
		// With normal's figures, e.g. score 1000, 35 % gives 1750, 7 kills 840, 1 bonus 250 and
		// rank 2 1200, for 5040 in all. The 2500 is added only for a full gauge of 260.
		int total = Emu.i("GameObject.score") + (percent == 100 ? 6000 : 50 * percent) + kills * 120 + Emu.i("bonusScore") * 250
				+ Emu.i("rankLevel") * 600 + (Emu.i("GameObject.bonusGauge") == 260 ? 2500 : 0);
		assertEquals(total, Emu.i("missionScore"));
		assertEquals("the best scores' sum", total, Emu.i("totalScore"));
		// totalScore equals this one mission's total because the record store is new. Tiers run
		// from 12 at 12000 and up to 15 below 6000, so 5040 gives 15.
		assertEquals(total >= 12000 ? 12 : total >= 9000 ? 13 : total >= 6000 ? 14 : 15, Emu.i("medalTier"));
	}

	@Test
	public void hitBoxesOverlapOnlyWhenTheyIntersectOnBothAxes() throws ReflectiveOperationException {
		// Only the emulator is started. Both objects come from the no-argument constructor and are
		// never placed in the game.
		Emu.start();
		Object a = Emu.cls("GameObject").newInstance(), b = Emu.cls("GameObject").newInstance();
		put(a, "hitBox", new int[] {-8 << 8, -8 << 8, 8 << 8, 8 << 8});
		put(b, "hitBox", new int[] {0, 0, 4 << 8, 4 << 8}); // 4 px right and down of its position
		// b's position in px, and whether they overlap: edges that touch do not
		int[][] cases = {{0, 0, 1}, {7, 7, 1}, {8, 0, 0}, {0, 8, 0}, {-12, 0, 0}, {-11, -11, 1}, {-11, -12, 0}, {20, 20, 0}};
		for (int[] c : cases) {
			put(b, "posX", c[0] << 8, "posY", c[1] << 8);
			String at = "b at " + c[0] + "," + c[1];
			assertEquals(at, c[2] == 1, Emu.call(a, "overlaps", b));
			assertEquals(at, c[2] == 1, Emu.call(b, "overlaps", a));
		}
	}
}
