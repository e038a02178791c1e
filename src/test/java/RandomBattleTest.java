import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A step outside chapter 1 may start a random battle with one to three enemies. */
public class RandomBattleTest extends GameDriver {
	@Test
	public void aLuckyRollStartsARandomBattle() throws Exception {
		start();
		save(2, 5, 50);
		loadGame();
		encounter(1, 1, Canvas.DOWN);
		assertEquals(2, GameCanvas.battleType);
		assertTrue("an enemy is up", GameCanvas.enemySlots[1] > 0);
		assertEquals("the hero's place is kept", 16, GameCanvas.playerX);
	}
}
