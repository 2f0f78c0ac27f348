package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A class of its own, so it runs in a fresh JVM (surefire forks once per class) as the game
 * starts for a user: no message has been shown or closed before the level is won.
 */
public class ContinueTest {

	@Test
	public void aLevelWonAfterContinueAtALevelWithoutHintLeadsToTheNext() throws Exception {
		Game.start();
		GameUtils.openStore("JADNMQ");
		GameUtils.writeSave("19;");
		GameUtils.closeStore();
		Game.menu(1);
		Game.awaitLevel(19); // level 1's row again, with no hint
		assertEquals("", Game.get("message"));
		RulesTest.moveSpareOneRight();
		Game.key('1');
		Game.await(() -> (Integer)Game.get("dragonState") == 5, 15000);
		Game.press(Canvas.FIRE);
		Game.awaitLevel(20);
	}
}
