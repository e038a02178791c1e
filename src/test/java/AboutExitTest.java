import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** About and Back; Exit shows the credits, then the MIDlet ends after 2 s. */
public class AboutExitTest extends GameDriver {
	@Test
	public void aboutThenExitEndsTheMidlet() throws Exception {
		start();
		press(FIRE);
		waitFor(12);
		menu(5);
		waitFor(21);
		press(RIGHT_SOFT);
		waitFor(12);
		menu(6);
		waitFor(20);
		Thread.sleep(1000);
		assertSame("the credits stay up", midlet, MIDletBridge.getCurrentMIDlet());
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
