package dakar;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it
 * with the key codes the emulator sends, on the emulator's event thread.
 */
final class Emulator {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int KEY_4 = 52, KEY_5 = 53, KEY_6 = 54;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet (rms is "memory" or "file") and waits for the menu strip. */
	static void start(String rms) throws Exception {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "dakar.MainClass" });
		waitFor(() -> DakarCanvas.instance != null && field("screen") == 1 && DakarCanvas.frameCount > 4, 60000);
	}

	/** A run of its own, for tests that span runs: the file record store, the key codes, the state. */
	public static void main(String[] keys) {
		try {
			start("file");
			for (String key : keys) {
				press(Integer.parseInt(key));
			}
			if (MainClass.instance == null) {
				System.out.println("STATE exited");
			} else {
				System.out.println("STATE soundOn=" + MainClass.instance.soundOn + " highScores=" + Arrays.toString(MainClass.highScores));
			}
		} catch (Throwable error) {
			error.printStackTrace(System.out);
		}
		System.exit(0);
	}

	static int screen() throws Exception {
		return field("screen");
	}

	static void waitScreen(int screen, long millis) throws Exception {
		try {
			waitFor(() -> screen() == screen, millis);
		} catch (AssertionError error) {
			throw new AssertionError("screen " + screen() + " instead of " + screen);
		}
		// The screen is set first, then entered in the same call: let that call finish.
		sync();
	}

	/** From the strip: start, one or two players, and the first stage's info screen. */
	static void startRally(int players) throws Exception {
		press(SOFT_LEFT);
		if (players == 2) {
			press(RIGHT);
		}
		press(SOFT_LEFT);
		waitScreen(3, 5000);
	}

	/** Leaves the stage info screen for the race. */
	static void race() throws Exception {
		press(SOFT_LEFT);
		waitScreen(4, 5000);
	}

	static int field(String name) throws Exception {
		Field field = DakarCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(DakarCanvas.instance)).intValue();
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key once the screen takes keys, then lets the event thread handle it. */
	static void press(int key) throws Exception {
		hold(key);
		release(key);
	}

	static void hold(int key) throws Exception {
		waitFor(() -> DakarCanvas.frameCount > 4 || DakarCanvas.overlay != 0, 10000);
		display().keyPressed(key);
		sync();
	}

	static void release(int key) throws Exception {
		if (MainClass.instance != null) {
			display().keyReleased(key);
		}
		sync();
	}

	/** Waits until everything queued on the event thread before this call has run. */
	static void sync() throws Exception {
		onEventThread(() -> {
		});
	}

	/** Runs the code on the event thread between two frames, and waits for it. */
	static void onEventThread(Runnable code) throws Exception {
		if (MainClass.instance == null) {
			return;
		}
		final boolean[] done = new boolean[1];
		Display.getDisplay(MainClass.instance).callSerially(() -> {
			code.run();
			done[0] = true;
		});
		// A MIDlet that ends on this key runs nothing more.
		waitFor(() -> done[0] || MainClass.instance == null, 10000);
	}
}
