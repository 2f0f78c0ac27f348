package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelPackTest {

	@Test
	public void readMapReadsALevelsThreeMapsInTurnFromOneStream() throws Exception {
		final InputStream in = getClass().getResourceAsStream("/img/LEV.PAK");
		final byte[][] tiles = GameUtils.readMap(in, "Map1", 0);
		final byte[][] overlay = GameUtils.readMap(in, "Map1", 1);
		final byte[][] bricks = GameUtils.readMap(in, "Map1", 2);
		// level 2: "..go_ohr.....O" on row 12 over the ground
		assertEquals(24, tiles.length);
		assertEquals(16, tiles[0].length);
		assertEquals(1, overlay[0][13]);
		assertEquals(0, overlay[0][12]);
		assertEquals(5, bricks[2][12]);
		assertEquals(-1, bricks[6][12]);
		assertEquals(2, bricks[7][12]);
		assertNull(GameUtils.readMap(in, "Map1", 0)); // already passed
		in.close();
	}

	/**
	 * Each level is loaded by the canvas, holds one green brick, and is solved by moving its spare
	 * brick to the gap and pushing the brick the solution names, the way it names (test resource
	 * solutions.txt, written with the pack); the last one leads to the end screen.
	 */
	@Test
	public void everyLevelLoadsAndIsSolvedByItsSolution() throws Exception {
		RulesTest.newGame();
		final BufferedReader solutions = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/solutions.txt")));
		for (int level = 1; level <= 60; level++) {
			final String[] s = solutions.readLine().split(" ");
			DominoCanvas.level = level;
			DominoCanvas.reloadLevel();
			Game.awaitLevel(level);
			int greens = 0;
			for (int i = 0; i < DominoCanvas.bricks.length; i++) {
				greens += DominoCanvas.bricks[i].type == 5 ? 1 : 0;
			}
			assertEquals(1, greens);
			final Brick spare = brickAt(s[1], s[2]);
			final int col = Integer.parseInt(s[3]);
			final int row = Integer.parseInt(s[4]);
			assertEquals("level " + level, 0, spare.computeStep(col, row, 1));
			spare.col = col;
			spare.row = row;
			spare.updatePosition();
			Game.set("message", "");
			brickAt(s[5], s[6]).startMove(s[7].equals("L"));
			Game.set("bricksFalling", Boolean.TRUE);
			Game.await(() -> DominoCanvas.puzzleSolved || DominoCanvas.puzzleFailed, 15000);
			assertTrue("level " + level, DominoCanvas.puzzleSolved && !DominoCanvas.puzzleFailed);
		}
		// after the last level, the end screen, then the main menu
		Game.await(() -> (Integer)Game.get("dragonState") == 5, 5000);
		Game.press(Canvas.FIRE);
		Game.await(() -> (Boolean)Game.get("gameCompleted"), 5000);
		Game.press(Canvas.FIRE);
		Game.await(() -> (Boolean)Game.get("showingMenu") && DominoCanvas.bricks == null, 5000);
	}

	static Brick brickAt(final String col, final String row) {
		for (int i = 0; i < DominoCanvas.bricks.length; i++) {
			if (DominoCanvas.bricks[i].col == Integer.parseInt(col) && DominoCanvas.bricks[i].row == Integer.parseInt(row)) {
				return DominoCanvas.bricks[i];
			}
		}
		return null;
	}
}
