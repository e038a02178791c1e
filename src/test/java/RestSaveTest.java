import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Ok at a rest and save point refills HP and MP, then Save works in the menu. */
public class RestSaveTest extends GameDriver {
	@Test
	public void restThenSave() throws Exception {
		start();
		newGame();
		GameCanvas.oitarStats[0] = 3;
		GameCanvas.lingStats[1] = 0;
		step(2, 8, Canvas.DOWN);
		assertEquals("Marisol", GameCanvas.dialogLines[0]);
		assertEquals(31, GameCanvas.oitarStats[0]);
		assertEquals(31, GameCanvas.lingStats[1]);
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.inputMode);
		menu(3);
		assertEquals("Saved", 11, GameCanvas.animFrame);
		game.data.loadStats();
		assertEquals(1, game.data.savedState[19]);
		assertEquals(1, game.data.savedState[18]);
	}
}
