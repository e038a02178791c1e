/*
 * Launches the MIDlet, pauses and restarts it while the loader may still be building, then waits
 * for the title. It checks the loader is released, the images are decoded, and exactly one game is
 * ticking.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The loader builds the game, then the title screen shows. */
public class StartTest extends GameDriver {
	@Test
	public void loaderBuildsTheGameThenShowsTheTitle() throws Exception {
		launch();
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		// A restart during loading must not start a second game.
		host.pauseApp();
		host.startApp();
		loaded();
		assertEquals(11, GameCanvas.screenId);
		assertNull("the loader is released", midlet.splash);
		assertNotNull("images decoded from /d.dat", GameCanvas.backgroundImage);
		int ticks = GameCanvas.frameCounter;
		Thread.sleep(1000);
		// About 12 ticks in a second, give or take 4; two games ticking would roughly double the
		// count.
		assertEquals("one game, 12 ticks a second", 12, GameCanvas.frameCounter - ticks, 4);
	}
}
