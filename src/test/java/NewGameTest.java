import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: New Game shows the story text with Next, then chapter 1's map. */
public class NewGameTest extends GameDriver {
	@Test
	public void newGameStartsChapterOne() throws Exception {
		start();
		press(FIRE);
		waitFor(12);
		menu(1);
		waitFor(61);
		press(LEFT_SOFT);
		waitFor(90);
		assertEquals(1, GameCanvas.chapter);
		assertEquals(1, GameCanvas.stage);
		assertEquals(50, GameCanvas.gold);
		assertEquals(32, GameCanvas.hero.posX);
		assertEquals(26, GameCanvas.hero.posY);
	}
}
