import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the loader builds the game, then the title screen shows. */
public class StartTest extends GameDriver {
	@Test
	public void loaderBuildsTheGameThenShowsTheTitle() throws Exception {
		start();
		assertEquals(11, GameCanvas.screenId);
		assertNull("the loader is released", midlet.canvas);
		assertNotNull("images decoded from /d.dat", GameCanvas.backgroundImage);
	}
}
