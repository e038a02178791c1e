/*
 * Drives three battles in a row from one chapter 2 save. The first is a won fight that checks the
 * gold and level gains, and the second is a retreat picked from the battle menu. The third is a
 * skill hit whose shown damage is checked, after which both heroes' HP is zeroed so the fight ends
 * in defeat.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Battles end in victory (exp, gold, level up), retreat or defeat. */
public class BattleTest extends GameDriver {
	@Test
	public void victoryRetreatAndDefeat() throws Exception {
		start();
		Score.deleteDatabase();
		// Level 1 party (fourth entry) with 50 gold at stage 5 of chapter 2; the first fight's
		// reward lifts both heroes to level 2.
		Score.saveStats(new int[] { 31, 10, 9, 1 }, new int[] { 15, 31, 9, 1 }, new int[9], 50, 5, 2, new int[8], 0);
		loadGame();
		encounter(1, 1, Canvas.DOWN);
		// Read while the battle is still on, so it is the reward of this fight, e.g. 50 gold plus
		// goldGain after victory.
		int goldGain = GameCanvas.goldGain;
		assertTrue(goldGain > 0);
		fight();
		waitFor(90);
		assertEquals(50 + goldGain, GameCanvas.gold);
		assertEquals("level up", 2, GameCanvas.oitarStats[3]);
		assertEquals("full HP at the new level", 34, GameCanvas.oitarStats[0]);
		assertEquals(2, GameCanvas.lingStats[3]);

		encounter(1, 1, Canvas.DOWN);
		Thread.sleep(300);
		// Rolls of 0 keep enemy specials out while the cursor walks three entries right to index
		// 3, the retreat.
		game.random = rolls(0);
		for (int i = 0; i < 3; i++) {
			until(() -> GameCanvas.menuAnim >= 10 && game.turn < 2);
			pressAction(Canvas.RIGHT);
		}
		assertEquals(3, game.cursorIndex);
		until(() -> GameCanvas.menuAnim >= 10);
		press(FIRE);
		assertTrue(GameCanvas.battleOver);
		waitFor(90);
		assertEquals("no reward for a retreat", 50 + goldGain, GameCanvas.gold);

		encounter(1, 1, Canvas.DOWN);
		// Index 1 is MP, set high enough for the skill; enemy slot 1 gets 999 HP so its loss
		// equals the damage shown.
		GameCanvas.oitarStats[1] = 100;
		GameCanvas.enemySlots[1] = 999;
		until(() -> GameCanvas.menuAnim >= 10 && game.turn == 0);
		while (game.cursorIndex != 1) {
			pressAction(Canvas.RIGHT);
			until(() -> GameCanvas.menuAnim >= 10);
		}
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals("a skill shows its own hit", 999 - GameCanvas.enemySlots[1], GameCanvas.damage);
		// With both heroes at 0 HP the battle is lost, and a defeat leads to screen 50.
		GameCanvas.oitarStats[0] = 0;
		GameCanvas.lingStats[0] = 0;
		waitFor(50);
	}
}
