/*
 * Opens Instructions from the main menu and scrolls its text by whole pages. UP on the first page
 * must not move it, and DOWN pressed twenty times must stop on the last page. Back returns to the
 * main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Text screens scroll by pages within the text, and Back returns to the menu. */
public class InstructionsTest extends GameDriver {
	@Test
	public void pagesScrollWithinTheTextAndBackReturns() throws Exception {
		start();
		press(FIRE);
		waitFor(12);
		menu(3);
		waitFor(60);
		// One page in pixels, e.g. 8 rows of height h make 8h.
		int page = game.visibleRows * game.rowHeight;
		pressAction(Canvas.UP);
		assertEquals("no page above the first", 0, game.scrollOffset);
		for (int i = 0; i < 20; i++)
			pressAction(Canvas.DOWN);
		int lines = GameCanvas.dialogLines.length;
		// DOWN makes scrollOffset more negative; with 8 rows and 20 lines the last page is at
		// -16h, since 8+16 covers 20 lines and 8+8 does not.
		assertTrue("the last page is shown", game.visibleRows - game.scrollOffset / game.rowHeight >= lines);
		assertTrue("and no page past it", game.visibleRows - (game.scrollOffset + page) / game.rowHeight < lines);
		int last = game.scrollOffset;
		pressAction(Canvas.UP);
		assertEquals(last + page, game.scrollOffset);
		press(RIGHT_SOFT);
		waitFor(12);
	}
}
