/*
 * Sound starts on, and the main menu label names what the entry will do next. Toggling it there
 * switches sound off and flips the label. Toggling again from the in-game menu switches it back on
 * and restores the main menu label.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The sound toggle from the main menu and from the in-game menu. */
public class SoundTest extends GameDriver {
	@Test
	public void soundTogglesFromBothMenus() throws Exception {
		start();
		assertTrue("sound plays at start", GameCanvas.soundPlayer.soundOn);
		press(FIRE);
		waitFor(12);
		// The label offers "Sound Off" because sound is on.
		assertEquals("Sound Off", game.menuLabels[2]);
		menu(2);
		assertEquals("Sound On", game.menuLabels[2]);
		assertFalse(GameCanvas.soundPlayer.soundOn);
		menu(1);
		waitFor(61);
		press(LEFT_SOFT);
		waitFor(90);
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.inputMode);
		// Six DOWN presses reach the in-game sound entry, which shows frame 3 when fired.
		for (int i = 0; i < 6; i++)
			pressAction(Canvas.DOWN);
		press(FIRE);
		assertEquals(3, GameCanvas.animFrame);
		assertTrue(GameCanvas.soundPlayer.soundOn);
		// The shared label follows the state back, so the main menu shows the right action again.
		assertEquals("Sound Off", game.menuLabels[2]);
	}
}
