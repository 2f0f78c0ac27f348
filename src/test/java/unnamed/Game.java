package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in the headless emulator, as a user starts it, and plays it with key presses.
 */
final class Game {

	interface Check {
		boolean ok() throws Exception;
	}

	static MIDlet			midlet;

	static DominoCanvas		canvas;

	// the running game, started once and again after it has been exited
	static DominoCanvas start() throws Exception {
		if (canvas == null || !((Boolean)get("running")).booleanValue()) {
			Headless.main(new String[] { "--appclassloader", "system", "JAdomino.JAmain" });
			await(() -> MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof DominoCanvas, 10000);
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = (DominoCanvas)Display.getDisplay(midlet).getCurrent();
			await(() -> DominoCanvas.sound != null && get("menuScreen") != null, 10000);
		}
		return canvas;
	}

	// the main menu, leaving a level that is being played
	static void toMenu() throws Exception {
		start();
		if (!((Boolean)get("showingMenu")).booleanValue() || DominoCanvas.bricks != null) {
			await(() -> !DominoCanvas.loadingScreen && !canvas.mapTransition && ((Number)get("pendingAction")).intValue() == 0, 20000);
			DominoCanvas.demoMode = false;
			DominoCanvas.restartRequested = true;
			await(() -> !DominoCanvas.restartRequested, 5000);
		}
		DominoCanvas.musicRequested = false;
	}

	// picks the main menu item at this index
	static void menu(final int index) throws Exception {
		toMenu();
		final Field selected = MenuScreen.class.getDeclaredField("selected");
		selected.setAccessible(true);
		selected.setInt(get("menuScreen"), 0);
		for (int i = 0; i < index; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
	}

	static void awaitLevel(final int level) throws Exception {
		await(() -> DominoCanvas.level == level && DominoCanvas.bricks != null && !DominoCanvas.loadingScreen
				&& ((Number)get("pendingAction")).intValue() == 0 && !canvas.mapTransition, 30000);
	}

	static void press(final int gameAction) throws Exception {
		key(canvas.getKeyCode(gameAction));
	}

	// a press and release as the emulator's keypad sends them, then time for a few frames
	static void key(final int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(200);
	}

	static void await(final Check check, final long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static Object get(final String name) throws Exception {
		final Field f = DominoCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	static void set(final String name, final Object value) throws Exception {
		final Field f = DominoCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas, value);
	}
}
