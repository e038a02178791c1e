/*
 * Walks the hero on chapter 1's map from tiles placed by step. One step DOWN stops on a tile line,
 * and a wall below stops the next move. The view scrolls only once the hero is far enough down.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Keys move the hero a tile at a time, walls block, the view scrolls. */
public class WalkTest extends GameDriver {
	@Test
	public void heroWalksByTilesWallsBlockAndTheViewScrolls() throws Exception {
		start();
		newGame();
		// step places the hero at y 3*16-10 = 38, so a larger posY means a move happened.
		step(2, 3, Canvas.DOWN);
		assertEquals(32, GameCanvas.hero.posX);
		assertTrue(GameCanvas.hero.posY > 38);
		// posY plus 10 lands within 4 pixels of a multiple of 16.
		assertTrue("stops on a tile line", (GameCanvas.hero.posY + 10) % 16 < 4);
		step(2, 4, Canvas.DOWN);
		// From (2,4) the start is y 4*16-10 = 54, and the wall keeps it there.
		assertEquals("the wall below blocks", 54, GameCanvas.hero.posY);
		assertEquals(0, GameCanvas.tileMap.lastY);
		// Row 12 starts at y 182, far enough down for the view to scroll.
		step(5, 12, Canvas.DOWN);
		assertTrue(GameCanvas.hero.posY > 182);
		assertTrue("the view follows the hero", GameCanvas.tileMap.lastY > 0);
	}
}
