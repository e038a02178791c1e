import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu offers Load Game only when a save exists; up and down wrap. */
public class MainMenuTest extends GameDriver {
	@Test
	public void loadGameIsOfferedOnlyWithASave() throws Exception {
		start();
		press(FIRE);
		waitFor(12);
		assertEquals(1, GameCanvas.menuCursor);
		pressAction(Canvas.UP);
		assertEquals(6, GameCanvas.menuCursor);
		pressAction(Canvas.DOWN);
		assertEquals(1, GameCanvas.menuCursor);
		save(1, 3, 500);
		game.setScreen(12);
		assertEquals(0, GameCanvas.menuCursor);
		pressAction(Canvas.UP);
		assertEquals(6, GameCanvas.menuCursor);
		pressAction(Canvas.DOWN);
		assertEquals(0, GameCanvas.menuCursor);
	}
}
