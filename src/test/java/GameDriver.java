import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * Starts MainMidlet in MicroEmulator's headless host with the project's JAD, as the README's start
 * command does, and sends keys to the game canvas. One MIDlet a JVM: surefire forks per class.
 */
public class GameDriver {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = Canvas.KEY_NUM5;
	public static MainMidlet midlet;
	public static GameCanvas game;

	public static GameCanvas start() throws Exception {
		launch();
		return loaded();
	}

	/** Starts the MIDlet; the loader is still building the game. */
	public static void launch() {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "rpg.jad", "MainMidlet" });
		midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Waits for the title screen of the built game. */
	public static GameCanvas loaded() throws InterruptedException {
		waitFor(11);
		game = midlet.game;
		until(() -> midlet.display.getCurrent() == game);
		// Every roll of the game's generator answers 0: no random battle on a walk and no enemy
		// special in a fight, unless a test sets another generator (encounter).
		game.random = rolls(0);
		return game;
	}

	public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		if (!done.getAsBoolean())
			throw new AssertionError("timed out, screen " + GameCanvas.screenId);
	}

	public static void waitFor(int screen) throws InterruptedException {
		until(() -> GameCanvas.screenId == screen);
	}

	public static void press(int keyCode) throws InterruptedException {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		Thread.sleep(30);
	}

	public static int key(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	public static void pressAction(int gameAction) throws InterruptedException {
		press(key(gameAction));
	}

	/** Moves the cursor of the main or in-game menu to the entry and fires it. */
	public static void menu(int entry) throws InterruptedException {
		while (GameCanvas.menuCursor != entry)
			pressAction(Canvas.DOWN);
		press(FIRE);
	}

	/** From the title: New Game, past the story text, to chapter 1's map. */
	public static void newGame() throws InterruptedException {
		press(FIRE);
		waitFor(12);
		menu(1);
		waitFor(61);
		press(LEFT_SOFT);
		waitFor(90);
	}

	/** Writes a save through the game's own RMS code: the party at the level, in the chapter. */
	public static void save(int chapter, int stage, int gold) {
		Score.deleteDatabase();
		Score.saveStats(new int[] { 31, 10, 0, 1 }, new int[] { 15, 31, 0, 1 }, new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 }, gold, stage, chapter,
				new int[8], 100);
	}

	/** From the title: Load Game, to the saved chapter's map. */
	public static void loadGame() throws InterruptedException {
		press(FIRE);
		waitFor(12);
		menu(0);
		waitFor(90);
	}

	/** A generator whose every roll answers the value. */
	public static java.util.Random rolls(int answer) {
		return new java.util.Random() {
			public int nextInt() {
				return answer;
			}
		};
	}

	/** A random encounter on the next step: every roll of the game's generator answers 99. */
	public static void encounter(int column, int row, int gameAction) throws InterruptedException {
		game.random = rolls(99);
		step(column, row, gameAction);
		waitFor(91);
		game.random = new java.util.Random(7);
	}

	/** Fires on the battle menu until the battle has ended and the screen changed. */
	public static void fight() throws InterruptedException {
		for (int i = 0; i < 400 && GameCanvas.screenId == 91; i++) {
			press(FIRE);
			Thread.sleep(150);
		}
	}

	/** Puts the hero on the tile at column, row and walks one step with the game action. */
	public static void step(int column, int row, int gameAction) throws InterruptedException {
		GameCanvas.hero.setPosition(column * 16, row * 16 - 10);
		int k = key(gameAction);
		game.keyPressed(k);
		Thread.sleep(300);
		game.keyReleased(k);
		Thread.sleep(300);
	}
}
