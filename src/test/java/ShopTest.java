/*
 * Opens Bastian's shop beside the start of a new game and checks prices against gold. It buys one
 * item, is refused a second purchase it can't afford, and sells two items back before leaving.
 * Each change of state shows in animFrame, gold and itemCounts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Ok at a shopkeeper opens the shop: buy and sell with quantities and gold. */
public class ShopTest extends GameDriver {
	@Test
	public void buyAndSell() throws Exception {
		start();
		newGame();
		step(2, 3, Canvas.LEFT);
		press(LEFT_SOFT);
		// inputMode 2 is the shop, and frame 20 its first panel.
		assertEquals(2, GameCanvas.inputMode);
		assertEquals(20, GameCanvas.animFrame);
		press(FIRE);
		press(FIRE);
		pressAction(Canvas.RIGHT);
		assertEquals(1, game.quantity);
		press(FIRE);
		assertEquals("bought", 28, GameCanvas.animFrame);
		// 50 - 20 means item 0 costs 30; the count rises from the starting 1 to 2.
		assertEquals(20, GameCanvas.gold);
		assertEquals(2, GameCanvas.itemCounts[0]);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		pressAction(Canvas.RIGHT);
		press(FIRE);
		// A second purchase worth more than the 20 gold left is refused, leaving gold unchanged.
		assertEquals("too little gold", 30, GameCanvas.animFrame);
		assertEquals(20, GameCanvas.gold);
		press(FIRE);
		pressAction(Canvas.RIGHT);
		press(FIRE);
		press(FIRE);
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.RIGHT);
		press(FIRE);
		// Two items sold at 15 each, half of 30, take gold from 20 to 50.
		assertEquals("sold at half price", 50, GameCanvas.gold);
		assertEquals(0, GameCanvas.itemCounts[0]);
		press(FIRE);
		press(RIGHT_SOFT);
		assertEquals(0, GameCanvas.inputMode);
	}
}
