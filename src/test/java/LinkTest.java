import static org.junit.Assert.*;

import org.junit.Test;

/** In chapter 5, fire on a link point moves the hero to its linked point. */
public class LinkTest extends GameDriver {
	@Test
	public void fireOnALinkPointMovesTheHero() throws Exception {
		start();
		save(5, 20, 50);
		loadGame();
		assertEquals(5, GameCanvas.chapter);
		GameCanvas.hero.setPosition(16, 438);
		press(FIRE);
		assertEquals(112, GameCanvas.hero.posX);
		assertEquals(150, GameCanvas.hero.posY);
		press(FIRE);
		assertEquals(256, GameCanvas.hero.posX);
		assertEquals(134, GameCanvas.hero.posY);
		GameCanvas.hero.setPosition(32, 438);
		press(FIRE);
		assertEquals("no link here", 32, GameCanvas.hero.posX);
	}
}
