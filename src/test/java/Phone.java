import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the Game MIDlet in MicroEmulator headless, as its window would, sends key codes
 * to the current screen and reads the screens' state. Each test class runs in a JVM of its own, since
 * the game keeps its state in statics.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Game game;

	/**
	 * Starts the MIDlet and waits for the main menu (state 2) after the splash. The record store is
	 * MicroEmulator's in-memory one unless the options name another ("--rms", "file").
	 */
	static Game start(String... options) {
		System.setProperty("java.awt.headless", "true");
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "Game";
		Headless.main(args);
		game = (Game) MIDletBridge.getCurrentMIDlet();
		waitFor("the main menu", () -> game.gameScreen != null && current() == game.gameScreen && screenState() == 2);
		return game;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, then gives the screen's loop time to take it and repaint. */
	static void press(int key) {
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
		sleep(250);
	}

	static void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	static int screenState() {
		return ((Number) get(GameScreen.class, "screenState")).intValue();
	}

	static int selectedIndex() {
		return ((Number) get(GameScreen.class, "selectedIndex")).intValue();
	}

	static String[] menuItems() {
		return (String[]) get(GameScreen.class, "menuItems");
	}

	/** Reads a static field of the game's classes, private ones too. */
	static Object get(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
