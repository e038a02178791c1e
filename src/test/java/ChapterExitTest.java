import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** An exit tile loads the next chapter at its entry point. */
public class ChapterExitTest extends GameDriver {
	@Test
	public void exitTileLoadsTheNextChapter() throws Exception {
		start();
		save(1, 2, 50);
		loadGame();
		step(9, 1, Canvas.UP);
		until(() -> GameCanvas.chapter == 2 && GameCanvas.screenId == 90 && GameCanvas.tileMap.cols == 30);
		assertEquals("beside chapter 2's way back", 48, GameCanvas.hero.posX);
		assertEquals(438, GameCanvas.hero.posY);
	}
}
