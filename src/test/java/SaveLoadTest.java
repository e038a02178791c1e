/*
 * Changes gold, stage and two items on a new game and saves at the save point. It then quits to
 * the main menu and loads again, checking that each changed value and the play time come back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Save writes the RMS record; Load Game restores chapter, stage, stats, items, gold, time. */
public class SaveLoadTest extends GameDriver {
	@Test
	public void loadGameRestoresTheSave() throws Exception {
		start();
		newGame();
		GameCanvas.gold = 321;
		GameCanvas.stage = 3;
		GameCanvas.itemCounts[4] = 2;
		GameCanvas.lingStats[2] = 7;
		// Tile (2,8) is the rest and save point, so Save in the menu is accepted there.
		step(2, 8, Canvas.DOWN);
		press(LEFT_SOFT);
		menu(3);
		int time = GameCanvas.playTime;
		press(FIRE);
		// Entry 5 then LEFT and FIRE leave the map for the main menu, screen 12.
		menu(5);
		pressAction(Canvas.LEFT);
		press(FIRE);
		waitFor(12);
		// Cleared so that only the load can bring back 321.
		GameCanvas.gold = 0;
		assertEquals("Load Game is offered", 0, GameCanvas.menuCursor);
		menu(0);
		waitFor(90);
		assertEquals(1, GameCanvas.chapter);
		assertEquals(3, GameCanvas.stage);
		assertEquals(321, GameCanvas.gold);
		assertEquals(2, GameCanvas.itemCounts[4]);
		// The Potion a new game starts with is saved too.
		assertEquals(1, GameCanvas.itemCounts[0]);
		assertEquals(7, GameCanvas.lingStats[2]);
		// Play time may drift by one between the save and the read.
		assertEquals(time, GameCanvas.playTime, 1);
		assertEquals(64, GameCanvas.hero.posX);
	}
}
