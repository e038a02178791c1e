/*
 * Loads a strong level 100 save in chapter 7, walks into the final opponent's dialog and starts
 * that battle. It then weakens the three enemy slots, wins, and checks the play time is stored as
 * both best and last time, in memory and in the RMS record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Winning the final fight records the play time as best and last time. */
public class BestTimeTest extends GameDriver {
	@Test
	public void winningTheFinalFightRecordsTheTime() throws Exception {
		start();
		Score.deleteDatabase();
		// Play time starts at 500, so the recorded time can be no lower.
		Score.saveStats(new int[] { 10030, 5010, 49510, 100 }, new int[] { 5015, 10030, 49510, 100 }, new int[9], 50, 46, 7, new int[8], 500);
		loadGame();
		step(15, 7, Canvas.UP);
		assertEquals("Dracula", GameCanvas.dialogLines[0]);
		press(FIRE);
		waitFor(91);
		assertEquals(10, GameCanvas.battleType);
		for (int i = 1; i < 6; i += 2)
			GameCanvas.enemySlots[i] = 1;
		fight();
		waitFor(50);
		int time = game.data.score[1];
		assertTrue(time >= 500);
		assertEquals(time, game.data.score[0]);
		// A fresh Score reads the record back, proving the time reached storage.
		assertEquals(time, new Score(midlet.getAppProperty("gid"), "").score[0]);
	}
}
