import static org.junit.Assert.*;

import org.junit.Test;

/** New Game shows the story text with Next, then chapter 1's map. */
public class NewGameTest extends GameDriver {
	@Test
	public void newGameStartsChapterOne() throws Exception {
		start();
		newGame();
		assertEquals(1, GameCanvas.chapter);
		assertEquals(1, GameCanvas.stage);
		assertEquals(50, GameCanvas.gold);
		assertEquals(32, GameCanvas.hero.posX);
		assertEquals(26, GameCanvas.hero.posY);
	}
}
