/*
 * Checks the two RMS rules the saves rest on. A series of times keeps the lowest as best and the
 * latest as last, along with the user id and phone, as a fresh Score read shows. A stats save
 * reads back into one flat 30-entry array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The RMS rules the saves and best times rest on. */
public class ScoreTest extends GameDriver {
	@Test
	public void bestTimeKeepsTheLowestAndTheSaveRoundTrips() throws Exception {
		start();
		Score data = game.data;
		// Times 400, 300 and 350 give best 300 (the lowest) and last 350 (the latest).
		data.update(400, 0, "7", "5551234");
		data.update(300, 0, "7", "5551234");
		data.update(350, 0, "7", "5551234");
		Score again = new Score(midlet.getAppProperty("gid"), "");
		assertEquals(300, again.score[0]);
		assertEquals(350, again.score[1]);
		assertEquals("7", again.userId);
		assertEquals("5551234", again.phoneNumber);

		Score.deleteDatabase();
		Score.saveStats(new int[] { 40, 12, 70000, 5 }, new int[] { 27, 55, 80000, 6 }, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 1234567, 31, 4,
				new int[] { 1, 0, 1, 0, 1, 0, 1, 2 }, 4000);
		data.loadStats();
		// The layout is both heroes' 4 stats, then gold, the 9 items, stage, chapter and the 8
		// flags, followed by an entry not passed to saveStats (0) and the play time.
		assertArrayEquals(new int[] { 40, 12, 70000, 5, 27, 55, 80000, 6, 1234567, 1, 2, 3, 4, 5, 6, 7, 8, 9, 31, 4, 1, 0, 1, 0, 1, 0, 1, 2, 0, 4000 },
				data.savedState);
	}
}
