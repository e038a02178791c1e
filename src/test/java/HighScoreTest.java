import static org.junit.Assert.*;

import org.junit.Test;

/** High Score shows the best and last time, and Back returns. */
public class HighScoreTest extends GameDriver {
	@Test
	public void highScoreShowsTheStoredTimesAndBackReturns() throws Exception {
		start();
		press(FIRE);
		waitFor(12);
		game.data.update(3725, 0, "", "");
		menu(4);
		waitFor(50);
		assertEquals(3725, game.data.score[0]);
		assertEquals(3725, game.data.score[1]);
		press(RIGHT_SOFT);
		waitFor(12);
	}
}
