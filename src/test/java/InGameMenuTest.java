/*
 * Walks through the in-game menu on chapter 1's map, using animFrame to tell which panel shows. It
 * opens the mini-map and shows that Save is refused away from a save point. It then opens the
 * skill list and the item list, uses a Potion, and confirms Exit, which leads to the credits
 * screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The in-game menu: Map, Skill, Item use, Save only at a save point, Exit. */
public class InGameMenuTest extends GameDriver {
	@Test
	public void menuEntriesWork() throws Exception {
		start();
		newGame();
		// The left soft key opens the in-game menu, which sets inputMode to 1.
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.inputMode);
		menu(0);
		assertEquals("the mini-map", 4, GameCanvas.animFrame);
		press(FIRE);
		assertEquals("any key closes it", 0, GameCanvas.inputMode);

		press(LEFT_SOFT);
		menu(3);
		assertEquals("Please Save At Save Point", 12, GameCanvas.animFrame);
		press(FIRE);
		menu(1);
		press(FIRE);
		assertEquals("the skill list", 10, GameCanvas.animFrame);
		press(RIGHT_SOFT);

		// HP 1 so the Potion's heal is visible, capped at the level 1 maximum of 31.
		GameCanvas.oitarStats[0] = 1;
		menu(2);
		press(FIRE);
		assertEquals("the item list", 9, GameCanvas.animFrame);
		press(FIRE);
		assertEquals("a Potion heals up to the maximum", 31, GameCanvas.oitarStats[0]);
		assertEquals(0, GameCanvas.itemCounts[0]);
		// Fire on the now empty item list must keep the item panel rather than switch to the skill
		// list.
		GameCanvas.stage = 31;
		press(FIRE);
		assertEquals("an empty item list is no skill list", 9, GameCanvas.animFrame);
		press(RIGHT_SOFT);

		// Entry 7 asks to confirm; LEFT picks yes, and screen 20 is the credits.
		menu(7);
		assertEquals(2, GameCanvas.animFrame);
		pressAction(Canvas.LEFT);
		press(FIRE);
		waitFor(20);
	}
}
