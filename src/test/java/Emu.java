import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet JAR in MicroEmulator without a window (org.microemu.app.Headless, record store in
 * memory) with the project's device descriptor. The game's classes come from MicroEmulator's MIDlet
 * class loader, so every look-up goes through {@link #cls}. Keys and calls into the game run on the
 * emulator's event thread, where the game's loop (run, paint) runs too.
 */
public final class Emu {
	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, SELECT = -26;
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, STAR = 42, POUND = 35;
	public static final String GAME = "AirStrikeCanvas";
	static final String JAR = System.getProperty("midlet.jar", "target/airstrike.jar");
	static final String DEVICE = System.getProperty("device", "org/microemu/device/default/airstrike.xml");
	static final long TIMEOUT = 20000;

	/** Ends any MIDlet, then starts the game on a new, empty record store. */
	public static void start() {
		stop();
		Headless.main(new String[] {"--logCallLocation", "false", "--device", DEVICE, JAR});
		awaitStart();
	}

	/** Plays the launch to the main menu: intro skipped, sound on at the prompt, a key at the title. */
	public static void toMainMenu() {
		skipIntro();
		waitUntil("the sound prompt", () -> i("screenState") == 2 && i("menuStep") == -2);
		press(SOFT_LEFT);
		waitState(3, 3);
		press(SELECT);
		waitUntil("the main menu", () -> i("titleDismissed") != 0);
	}

	/** Moves the cursor of the menu shown down to item (menuCursor), then presses select. */
	public static void choose(int item) {
		for (int n = 0; i("menuCursor") != item; n++) {
			assertTrue("menu item " + item + " not reached", n < 10);
			press(DOWN);
		}
		press(SELECT);
	}

	/** Ends each of the intro's four screens at once (they last 3.5 s each). */
	public static void skipIntro() {
		waitUntil("the intro", () -> i("screenState") != 17);
		while (i("screenState") == 1) {
			set("introStartTime", 0L);
			waitFrames(1);
		}
	}

	/** Starts the game again on the same record store, as after the MIDlet ended. */
	public static void restart() {
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitStart();
	}

	/** Ends the game as its own exit does (its loop stops, then the MIDlet is destroyed), or, when its
	 * event thread no longer answers, as the phone would (destroyApp). */
	public static void stop() {
		if (running()) {
			try {
				set("running", false);
				waitUntil("the MIDlet's end", () -> !running());
			} catch (AssertionError stuck) {
				try {
					MIDletBridge.getMIDletAccess().destroyApp(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	static void awaitStart() {
		waitUntil("the game's canvas is shown", () -> running() && canvas() != null && canvas().getClass().getName().equals(GAME));
	}

	/** True while the game's MIDlet is the current one (not MicroEmulator's launcher). */
	public static boolean running() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m.getClass().getName().equals("GloftHAWX");
	}

	public static Displayable canvas() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
		return da == null ? null : da.getCurrent();
	}

	/** A class of the game, as the MIDlet class loader loaded it. */
	public static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(String name) throws NoSuchFieldException {
		int dot = name.indexOf('.');
		Field f = dot < 0 ? cls(GAME).getDeclaredField(name) : cls(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	/** A static field: "screenState" (of AirStrikeCanvas) or "GameObject.score". */
	public static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	public static boolean b(String name) {
		return (Boolean) get(name);
	}

	/** Sets a static field between two frames. */
	public static void set(final String name, final Object value) {
		onGameThread(() -> {
			try {
				field(name).set(null, value);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Calls a method (by name and argument count) of the game, on its thread: target null for the canvas,
	 * a class name for a static method. Returns its result. */
	public static Object call(Object target, String method, Object... args) {
		final Object on = target == null ? canvas() : target;
		final Class<?> c = on instanceof String ? cls((String) on) : on.getClass();
		final Object[] result = new Object[1];
		onGameThread(() -> {
			for (Class<?> k = c; k != null; k = k.getSuperclass()) {
				for (Method m : k.getDeclaredMethods()) {
					if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
						m.setAccessible(true);
						try {
							result[0] = m.invoke(on instanceof String ? null : on, args);
						} catch (InvocationTargetException e) {
							throw new RuntimeException(e.getCause());
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
						return;
					}
				}
			}
			throw new IllegalArgumentException("no method " + method);
		});
		return result[0];
	}

	/** An interruption such as a call: hideNotify, then showNotify. */
	public static void interrupt() {
		call(null, "hideNotify");
		waitFrames(2);
		call(null, "showNotify");
	}

	/** Runs r on the emulator's event thread, between two frames, and waits for it. */
	public static void onGameThread(final Runnable r) {
		final CountDownLatch done = new CountDownLatch(1);
		final RuntimeException[] error = new RuntimeException[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				error[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			assertTrue("the event thread is stuck", done.await(TIMEOUT, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (error[0] != null) {
			throw error[0];
		}
	}

	/** Presses and releases a phone key (key codes as the device descriptor sends them), then waits three
	 * frames (or the MIDlet's end): paint() takes keys in at its end (updateInput) and acts on them in the
	 * next frame, and frameTick counts up before that frame's paint. */
	public static void press(int keyCode) {
		assertTrue("no key of the device sends " + keyCode, deviceSends(keyCode));
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(keyCode);
		da.keyReleased(keyCode);
		waitFrames(3);
	}

	/** True when a button of the device descriptor sends keyCode. */
	public static boolean deviceSends(int keyCode) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getKeyCode() == keyCode) {
				return true;
			}
		}
		return false;
	}

	public static void press(int... keyCodes) {
		for (int k : keyCodes) {
			press(k);
		}
	}

	public static long frame() {
		return ((Long) get("frameTick")).longValue();
	}

	/** Waits n frames; frameTick starts again from 0 when a mission's state is reset. */
	public static void waitFrames(int n) {
		final long[] seen = {frame(), 0};
		waitUntil(n + " frames", () -> {
			long f = frame();
			seen[1] += f >= seen[0] ? f - seen[0] : 1;
			seen[0] = f;
			return !running() || seen[1] >= n;
		});
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		waitUntil(what, condition, TIMEOUT);
	}

	public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a screenState (and, if not -1, a currentMenu: the menu shown in state 3). */
	public static void waitState(final int state, final int menu) {
		waitUntil("screenState " + state + " menu " + menu, () -> running() && i("screenState") == state && (menu == -1 || i("currentMenu") == menu));
	}

	/** Sets a byte of a static byte array of the game, between two frames. */
	public static void poke(String field, int index, int value) {
		onGameThread(() -> ((byte[]) get(field))[index] = (byte) value);
	}

	/** A public field of one of the game's objects. */
	public static Object f(Object o, String field) {
		try {
			return o.getClass().getField(field).get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds keys down for some frames, then lets them go. */
	public static void hold(int frames, int... keys) {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int k : keys) {
			da.keyPressed(k);
		}
		waitFrames(frames);
		for (int k : keys) {
			da.keyReleased(k);
		}
		waitFrames(2);
	}

	/** From the main menu: a new game on a difficulty (0-2, from Normal's 1 down), the first aircraft,
	 * no tutorial, every mission unlocked (the map's cheat), then the stage's flight. */
	public static void toFlight(int difficulty, int stage) {
		choose(1);
		waitUntil("the difficulty", () -> i("menuStep") == 1);
		for (int n = 1; n != difficulty; n = (n + 1) % 3) {
			press(DOWN);
		}
		press(SELECT);
		waitUntil("the aircraft", () -> i("menuStep") == 3);
		press(SELECT, SOFT_RIGHT);
		waitUntil("the map", () -> i("menuStep") == 6);
		press(49, 51, 55, 57, 55, 51, 49);
		for (int n = 0; n < stage; n++) {
			press(RIGHT);
		}
		press(SELECT);
		waitUntil("the flight", () -> i("screenState") == 5, 60000);
	}

	/** The emulator's screen as last painted. */
	public static BufferedImage screen() {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return (BufferedImage) image.getImage();
	}
}
