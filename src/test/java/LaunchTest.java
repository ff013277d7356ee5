/*
 * Follows a first launch by screenState. The intro is cut short by zeroing introStartTime as each
 * of its four phases shows. Left soft at the sound prompt sets the volume to 100, and any key at
 * the title (state 3, menu 3) opens the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void launchShowsSplashIntroSoundPromptAndTitleThenTheMainMenu() {
		Emu.start();
		Emu.waitUntil("the intro", () -> Emu.i("screenState") == 1);
		for (int phase = 0; phase < 4; phase++) {
			final int p = phase;
			Emu.waitUntil("intro screen " + p, () -> Emu.i("screenState") != 1 || Emu.i("introPhase") == p);
			Emu.set("introStartTime", 0L);
		}
		Emu.waitUntil("the sound prompt", () -> Emu.i("screenState") == 2 && Emu.i("menuStep") == -2);
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(100, Emu.i("soundVolume"));
		Emu.waitState(3, 3);
		assertEquals("title: press a key", 0, Emu.i("titleDismissed"));
		Emu.press(Emu.STAR);
		Emu.waitUntil("the main menu", () -> Emu.i("titleDismissed") != 0);
		assertTrue(Emu.running());
	}
}
