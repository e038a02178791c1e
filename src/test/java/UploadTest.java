/*
 * Runs the three-step ranking upload from the high score screen against the local RankingServer.
 * Step 1 sends the phone and gets a password printed to standard output. Step 2 logs in, where a
 * wrong password wipes the stored phone, and the right one stores the uid. Step 3 shows the rank.
 * Once a uid is stored, the upload key goes straight to step 3 without a form.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The three-step ranking upload against the ranking server stand-in. */
public class UploadTest extends GameDriver {
	/**
	 * Holds everything printed, including the server's password lines.
	 */
	static final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	static void login(String phone, String password) throws InterruptedException {
		until(() -> midlet.display.getCurrent() instanceof Form);
		midlet.phoneField.setString(phone);
		if (password != null)
			midlet.passwordField.setString(password);
		midlet.commandAction(midlet.loginCommand, midlet.display.getCurrent());
	}

	static String password() {
		// Takes the last password printed, since each step 1 replaces the phone's password on the
		// server.
		Matcher m = Pattern.compile("password (\\d+)").matcher(sms.toString());
		String last = null;
		while (m.find())
			last = m.group(1);
		return last;
	}

	@Test
	public void threeStepsThenStraightToTheRanking() throws Exception {
		PrintStream out = System.out;
		// Tees standard output into sms so the password can be read while the output still shows.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				sms.write(b);
				out.write(b);
			}
		}, true));
		// The server runs in this JVM on the default port 8642, bound to loopback.
		RankingServer.main(new String[0]);
		start();
		press(FIRE);
		waitFor(12);
		// A stored time of 3725 gives the upload something to send.
		game.data.update(3725, 0, "", "");
		menu(4);
		waitFor(50);

		press(LEFT_SOFT);
		assertEquals(1, game.uploadStep);
		login("5551234", null);
		until(() -> "Successfully send".equals(game.infoText));
		assertEquals(51, GameCanvas.screenId);
		waitFor(50);

		press(LEFT_SOFT);
		assertEquals(2, game.uploadStep);
		// The server answers "0" to the wrong password, and the client then clears the phone.
		login("5551234", "wrong");
		until(() -> "Authentication Failed".equals(game.infoText));
		assertEquals("the phone is wiped", "", game.data.phoneNumber);
		press(RIGHT_SOFT);
		waitFor(50);

		// The step 1 request is sent again to obtain a fresh password before the real login.
		press(LEFT_SOFT);
		login("5551234", null);
		until(() -> "Successfully send".equals(game.infoText));
		waitFor(50);
		press(LEFT_SOFT);
		login("5551234", password());
		until(() -> "Your Ranking:".equals(game.infoText));
		// The first phone to log in gets uid 1 (map size 0 plus 1), and as the only timed user it
		// ranks 1.
		assertEquals("1", game.headerText);
		assertEquals("1", game.data.userId);
		waitFor(50);

		press(LEFT_SOFT);
		// A stored uid skips the login form, so the display keeps the game canvas.
		assertEquals("straight to step 3", 3, game.uploadStep);
		assertSame(game, midlet.display.getCurrent());
		until(() -> "Your Ranking:".equals(game.infoText));
		press(RIGHT_SOFT);
		assertEquals(50, GameCanvas.screenId);
		// Back releases the worker once the ranking has shown.
		assertNull(game.worker);
	}
}
