import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts GameMidlet in MicroEmulator, headless, as the README's start does (one MIDlet a test JVM),
 * and plays it: keys go to GameScreen as the phone sends them.
 */
public class Phone {
	static GameScreen screen;
	static Graphics graphics;

	static GameScreen start() {
		start0();
		// Main menu ready: state 1, MainMenu shown, no switch still pending.
		waitFor(() -> screen.state == 1 && screen.currentScreen instanceof MainMenu && screen.pendingState == -1);
		return screen;
	}

	static void start0() {
		// MicroEmulator runs one MIDlet a JVM, so later calls reuse the running one.
		if (GameMidlet.gameScreen == null)
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
		screen = GameMidlet.gameScreen;
	}

	/** waits until GameScreen has switched to a screen and set it up */
	static void shown(int state) {
		waitFor(() -> screen.state == state && screen.pendingState == -1);
	}

	/** waits until the phone shows d: MicroEmulator's Display.setCurrent is carried out later, on its event thread */
	static void current(Object d) {
		waitFor(() -> screen.midlet.display.getCurrent() == d);
	}

	/** back to the main menu, whatever the screen */
	static void home() {
		start0();
		screen.midlet.display.setCurrent(screen);
		if (screen.state != 1)
			screen.pendingState = 1;
		start();
	}

	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				// fail's AssertionError is an Error, so the catch below passes it on unwrapped.
				if (System.currentTimeMillis() > end)
					fail("timed out");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void key(int code) {
		screen.keyPressed(code);
		screen.keyReleased(code);
	}

	/** picks an entry of the main menu once its pictures have slid in */
	static void menu(int entry) {
		start();
		MainMenu menu = (MainMenu) screen.currentScreen;
		waitFor(() -> menu.titleY == 5 && menu.manX == 5);
		while (menu.selected != entry)
			key(-2);
		key(-5);
	}

	/** starts a game from the menu, then stops the game thread in play: the test runs each tick */
	static GameScreen2 play() throws InterruptedException {
		menu(0);
		shown(7);
		key(-5);
		waitFor(() -> screen.state == 0 && GameScreen2.state == GameScreen2.STATE_STORY);
		// With the game thread stopped, only tick moves the game, one step at a time.
		screen.stop();
		screen.thread.join();
		// An off-screen picture the size of the screen gives paint something to draw on.
		graphics = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
		GameScreen2 game = GameScreen2.instance;
		while (GameScreen2.state != GameScreen2.STATE_PLAY) {
			// Held, never released, through each tick until play begins.
			game.keyPressed(-5);
			tick(game, 1);
		}
		return game;
	}

	/** the game thread again: pending screens are shown */
	static void resume() {
		screen.resume();
		// A Java thread cannot be started twice, so a new one is made.
		screen.thread = new Thread(screen);
		screen.thread.start();
	}

	/** runs ticks of the game and paints each */
	static void tick(GameScreen2 game, int ticks) {
		for (int i = 0; i < ticks; i++) {
			game.update();
			game.paint(graphics);
		}
	}

	/** holds a key down for some ticks */
	static void hold(GameScreen2 game, int code, int ticks) {
		game.keyPressed(code);
		tick(game, ticks);
		game.keyReleased(code);
	}

	/** a room of the game, as a new player walks into it */
	static void load(GameScreen2 game, int levelIndex, int roomIndex) {
		game.levelIndex = (byte) levelIndex;
		game.loadLevelImages(game.levelIndex);
		game.player = new Player(game);
		game.score = 0;
		game.paused = false;
		game.fellOff = false;
		game.levelEnding = false;
		game.pendingKey = -99;
		game.roomIndex = (byte) roomIndex;
		game.loadLevel(game.roomIndex);
		GameScreen2.state = GameScreen2.STATE_PLAY;
	}

	/** a room of the game with nothing in it but the player (and its boss), standing at x, y */
	static void room(GameScreen2 game, int levelIndex, int roomIndex, int x, int y) {
		load(game, levelIndex, roomIndex);
		// In a combat room the creatures, with the boss, are kept.
		if (!game.inCombat)
			game.sprites = new Creature[0];
		game.bonuses = new Chaser[0];
		stand(game, x, y);
	}

	static void stand(GameScreen2 game, int x, int y) {
		game.player.posX = x;
		game.player.posY = y;
		game.player.state = 0;
		game.player.flashing = false;
		game.setCamera(x, y);
	}
}
