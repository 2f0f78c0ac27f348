/*
 * Plays the menus through Game the way a user would, with key presses on the single game the
 * emulator runs, and reads the canvas's private fields by reflection. The game is shared by every
 * test, so each one begins from Game.toMenu, Game.menu or RulesTest.newGame rather than relying on
 * what an earlier test left. Menu indexes follow MAIN_ITEMS: 0 New game, 1 Continue, 2 Demo, 3
 * Background, 4 HUD, 5 Exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	static boolean showingMenu() throws Exception {
		return ((Boolean)Game.get("showingMenu")).booleanValue();
	}

	@Test
	public void newGameShowsTheWorldMapThenLevelOneWithItsHint() throws Exception {
		Game.toMenu();
		assertTrue(showingMenu());
		Game.menu(0);
		Game.await(() -> Game.canvas.mapTransition, 2000);
		Game.awaitLevel(1);
		assertTrue(((String)Game.get("message")).startsWith("The Domino-Topple mania"));
	}

	@Test
	public void continueStartsAtTheSavedLevelOrAtLevelOne() throws Exception {
		Game.start();
		try {
			// Removes any save so the first game starts without one; the exception thrown when no
			// store exists is ignored.
			RecordStore.deleteRecordStore("JADNMQ");
		} catch (final Exception e) {
		}
		Game.menu(0);
		Game.awaitLevel(1);
		DominoCanvas.level = 4;
		DominoCanvas.reloadLevel(); // a level loaded after another one is saved
		Game.awaitLevel(4);
		// Continue must pick up the level 4 save written by the reload above.
		Game.menu(1);
		Game.awaitLevel(4);
		RecordStore.deleteRecordStore("JADNMQ");
		Game.toMenu();
		// The store was deleted again, so Continue has no save to read and must land on level 1.
		DominoCanvas.level = 1;
		Game.menu(1);
		Game.awaitLevel(1);
	}

	@Test
	public void demoSolvesLevelOneAndReturnsToTheMenuByItselfOrOnAKey() throws Exception {
		Game.menu(2);
		Game.awaitLevel(1);
		assertTrue(DominoCanvas.demoMode);
		assertEquals("", Game.get("message"));
		// Stops waiting as soon as the demo ends in any way, so a failed demo is reported by the
		// assert below rather than by a time-out.
		Game.await(() -> DominoCanvas.puzzleSolved || DominoCanvas.puzzleFailed || !DominoCanvas.demoMode, 15000);
		assertTrue(DominoCanvas.puzzleSolved && !DominoCanvas.puzzleFailed);
		Game.await(() -> showingMenu() && DominoCanvas.bricks == null, 10000);
		assertFalse(DominoCanvas.demoMode);

		Game.menu(2);
		Game.awaitLevel(1);
		// Gives the demo half a second of play before the key that must end it.
		Thread.sleep(500);
		Game.press(Canvas.LEFT);
		Game.await(() -> showingMenu() && DominoCanvas.bricks == null, 3000);
		assertFalse(DominoCanvas.demoMode);
	}

	@Test
	public void pauseMenuResumesRestartsAndLeaves() throws Exception {
		RulesTest.newGame();
		RulesTest.moveSpareOneRight();
		assertEquals(1, ((Integer)Game.get("movesLeft")).intValue());
		// # opens the pause menu with Resume selected, and resuming keeps the spare brick where it
		// was carried, at column 4.
		Game.key(Canvas.KEY_POUND);
		assertTrue(showingMenu());
		Game.press(Canvas.FIRE); // Resume
		assertFalse(showingMenu());
		assertEquals(4, DominoCanvas.bricks[0].col);

		Game.key(Canvas.KEY_POUND);
		// One DOWN reaches Restart puzzle, which puts the spare back at column 3 and gives both
		// moves back.
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Restart puzzle
		Game.awaitLevel(1);
		assertFalse(showingMenu());
		assertEquals(3, DominoCanvas.bricks[0].col);
		assertEquals(2, ((Integer)Game.get("movesLeft")).intValue());

		// Losing the screen opens the pause menu just as # does; two DOWN presses then reach Main
		// menu, which drops the level's bricks.
		Game.canvas.hideNotify(); // the MIDlet loses the screen
		assertTrue(showingMenu());
		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE); // Main menu
		assertNull(DominoCanvas.bricks);
		assertTrue(showingMenu());
	}

	@Test
	public void helpShowsTheLegendUntilAKey() throws Exception {
		RulesTest.newGame();
		Game.press(Canvas.LEFT);
		Game.press(Canvas.LEFT); // past the spare brick, off the bricks: no brick is selected
		// * with no brick selected opens the tool menu, and any key, here LEFT, closes it again.
		Game.key(Canvas.KEY_STAR);
		assertTrue(Game.canvas.toolMenuOpen);
		Game.press(Canvas.LEFT);
		assertFalse(Game.canvas.toolMenuOpen);
	}

	@Test
	public void menuTogglesTheBackgroundAndTheHud() throws Exception {
		Game.start();
		final boolean gradient = DominoCanvas.gradientBackground;
		final boolean hud = Game.canvas.hudHidden;
		Game.menu(3);
		assertEquals(!gradient, DominoCanvas.gradientBackground);
		Game.menu(4);
		assertEquals(!hud, Game.canvas.hudHidden);
		// Choosing both items a second time puts the settings back for the tests that follow.
		Game.menu(3);
		Game.menu(4);
	}

	@Test
	public void exitEndsTheGameAndNotifiesTheEmulator() throws Exception {
		Game.menu(5);
		// Exit gives the emulator a different current MIDlet and clears the game thread, so start
		// sees running as false and launches a new game.
		Game.await(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet, 5000);
		assertFalse(((Boolean)Game.get("running")).booleanValue());
		assertNull(Game.get("gameThread"));
		Game.start(); // the next test gets a new game
		assertNotSame(Game.midlet, null);
	}
}
