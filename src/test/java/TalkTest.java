/*
 * Walks a new game through chapter 1's talks. Bastian's dialog opens and closes, Orrin's reward
 * arrives once with a banner, and the story step at (5,17) moves stage 1 to 2 and clears two
 * tiles. The test then loads a chapter 2 save, where the step at (24,10) moves stage 3 to 4 and
 * changes a tile. A later visit at stage 22 leaves the stage alone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Walking into an NPC shows its dialog; a reward is received once. */
public class TalkTest extends GameDriver {
	@Test
	public void npcsTalkRewardOnceAndMoveTheStory() throws Exception {
		start();
		newGame();
		step(2, 3, Canvas.LEFT);
		assertTrue(GameCanvas.dialogVisible);
		assertEquals("Bastian", GameCanvas.dialogLines[0]);
		press(RIGHT_SOFT);
		assertFalse(GameCanvas.dialogVisible);
		step(14, 13, Canvas.RIGHT);
		assertEquals("Orrin", GameCanvas.dialogLines[0]);
		// The new game's Potion plus Orrin's gift make 2.
		assertEquals(2, GameCanvas.itemCounts[0]);
		assertTrue("the Received banner", GameCanvas.bannerTimer > 0);
		press(FIRE);
		step(14, 13, Canvas.RIGHT);
		// A second talk gives nothing, so the count stays 2.
		assertEquals(2, GameCanvas.itemCounts[0]);
		press(FIRE);
		assertEquals(6, GameCanvas.tileMap.tiles[1][9]);
		step(5, 17, Canvas.LEFT);
		assertEquals(2, GameCanvas.stage);
		// The story step clears tiles 9 and 10 of row 1, so the way opens.
		assertEquals(0, GameCanvas.tileMap.tiles[1][9]);
		assertEquals(0, GameCanvas.tileMap.tiles[1][10]);
		press(FIRE);
		GameCanvas.stage = 22;
		step(5, 17, Canvas.LEFT);
		assertEquals("a later visit leaves the story", 22, GameCanvas.stage);

		// The save is written while the dialog is up; entry 4 then LEFT and FIRE load it, and the
		// wait covers loading the 30-column chapter 2 map.
		save(2, 3, 50);
		press(FIRE);
		press(LEFT_SOFT);
		menu(4);
		pressAction(Canvas.LEFT);
		press(FIRE);
		until(() -> GameCanvas.chapter == 2 && GameCanvas.screenId == 90 && GameCanvas.tileMap.cols == 30);
		step(24, 10, Canvas.RIGHT);
		assertEquals(4, GameCanvas.stage);
		assertEquals(4, GameCanvas.tileMap.tiles[3][3]);
		press(FIRE);
		GameCanvas.stage = 22;
		step(24, 10, Canvas.RIGHT);
		assertEquals(22, GameCanvas.stage);
	}
}
