/*
 * Pauses and resumes the MIDlet through the host, with the canvas hide and show notifications sent
 * alongside. The game must come back on the map, with its tick running and the hero able to walk.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** Pausing and resuming through the Platform layer brings the game back. */
public class PauseResumeTest extends GameDriver {
	@Test
	public void pauseAndResumeBringTheGameBack() throws Exception {
		start();
		newGame();
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		host.pauseApp();
		// The notifications are sent by hand, as the host's lifecycle calls alone are not relied
		// on to stop the tick.
		game.hideNotify();
		assertTrue("hidden, the tick stops", game.tickPaused);
		game.showNotify();
		host.startApp();
		Thread.sleep(300);
		assertSame(game, midlet.display.getCurrent());
		assertFalse(game.tickPaused);
		assertEquals(90, GameCanvas.screenId);
		// The step starts at y 3*16-10 = 38, so a larger posY shows the walk took effect.
		step(2, 3, javax.microedition.lcdui.Canvas.DOWN);
		assertTrue("the hero walks again", GameCanvas.hero.posY > 38);
	}
}
