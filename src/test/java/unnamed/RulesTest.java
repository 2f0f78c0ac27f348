package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Plays level 1 ("...O+hoog": a spare brick at column 3, a gap at 4, the helper flag's brick at 5,
 * then two bricks and the green one) to each end the rules decide.
 */
public class RulesTest {

	static void newGame() throws Exception {
		Game.menu(0);
		Game.awaitLevel(1);
		Game.press(Canvas.FIRE); // closes the hint
		Game.await(() -> Game.get("message") == "", 2000);
	}

	// one move: the spare brick carried from column 3 into the gap at 4
	static void moveSpareOneRight() throws Exception {
		Game.press(Canvas.LEFT); // from the helper's brick, jumps to the spare brick
		Game.press(Canvas.FIRE);
		Game.press(Canvas.RIGHT);
		Game.press(Canvas.FIRE);
	}

	static void awaitFail(final int reason) throws Exception {
		Game.await(() -> DominoCanvas.puzzleFailed, 15000);
		assertEquals(reason, DominoCanvas.failReason);
	}

	@Test
	public void spareBrickInTheGapWinsAndTheNextLevelIsSaved() throws Exception {
		newGame();
		moveSpareOneRight();
		assertEquals(4, DominoCanvas.bricks[0].col);
		assertEquals(1, ((Integer)Game.get("movesLeft")).intValue());
		Game.key('1'); // pushes it to the right, onto the helper's brick
		Game.await(() -> DominoCanvas.puzzleSolved, 10000);
		Game.await(() -> (Integer)Game.get("dragonState") == 5, 5000);
		Game.press(Canvas.FIRE);
		Game.awaitLevel(2);
		GameUtils.openStore("JADNMQ");
		assertEquals("2;", GameUtils.readSave());
		GameUtils.closeStore();
		assertEquals(1, ((Integer)Game.get("bonusTokens")).intValue()); // won at once with time left
		Game.press(Canvas.FIRE);
		Game.key('3');
		assertEquals(0, ((Integer)Game.get("bonusTokens")).intValue());
		assertTrue(((Integer)Game.get("timeLeft")).intValue() > 120);
	}

	@Test
	public void undoPutsTheMovedBrickBackAndCameraToggles() throws Exception {
		newGame();
		moveSpareOneRight();
		assertEquals(4, DominoCanvas.bricks[0].col);
		Game.key('7');
		assertEquals(3, DominoCanvas.bricks[0].col);
		assertEquals(2, ((Integer)Game.get("movesLeft")).intValue());
		final boolean follow = DominoCanvas.cameraFollow;
		Game.key('9');
		assertEquals(!follow, DominoCanvas.cameraFollow);
		Game.key('9');
	}

	@Test
	public void greenFallingBeforeTheOthersFails() throws Exception {
		newGame();
		Game.key('1'); // the helper's brick: the row falls, the spare brick still stands
		awaitFail(1);
	}

	@Test
	public void chainStoppingBeforeTheGreenFails() throws Exception {
		newGame();
		Game.press(Canvas.LEFT); // the spare brick, facing left: it falls alone
		Game.key('1');
		awaitFail(3);
	}

	@Test
	public void pushingASolidBrickBreaksIt() throws Exception {
		newGame();
		DominoCanvas.level = 2;
		DominoCanvas.reloadLevel(); // level 2: "..go_ohr.....O"
		Game.awaitLevel(2);
		Game.press(Canvas.FIRE);
		Game.press(Canvas.RIGHT); // from the helper's brick to the red one
		Game.key('1');
		awaitFail(2);
	}

	@Test
	public void timeOutFailsAndTheLevelIsRetried() throws Exception {
		newGame();
		Game.set("timeLeft", Integer.valueOf(0));
		awaitFail(4);
		Game.await(() -> ((String)Game.get("message")).indexOf("TIME IS OUT") > 0, 3000);
		Game.press(Canvas.FIRE); // closes the message
		Game.press(Canvas.FIRE); // retries
		Game.awaitLevel(1);
		assertTrue(!DominoCanvas.puzzleFailed);
		assertEquals(90, ((Integer)Game.get("timeLeft")).intValue(), 2);
	}
}
