import javax.microedition.lcdui.Graphics;

/**
 * What GameScreen2 puts over the game: the continue question when the player's life is
 * used up, and the functions panel of the right soft key.
 */
public class Overlay {
	/** the continue question waits for its answer */
	static boolean pending = false;
	static GameScreen2 game = null;
	static final String[] ENTRIES = {"Продолжить", "Выход"};
	static int selected = 0;

	/** the life is used up: asks whether to go on, once, and not when the game is already ending */
	static void askToContinue(GameScreen2 game) {
		if (pending || game.fellOff)
			return;
		pending = true;
		game.showQuestion("Продолжить?");
	}

	/** the player goes on with full life, blinking a while (blinking first: no hit lands on the refilled life) */
	static void continueGame(GameScreen2 game) {
		pending = false;
		game.player.blink();
		game.player.life = game.player.maxLife;
	}

	/** opens the functions panel */
	static void openPanel(GameScreen2 game) {
		// paint reads this field, so the panel has to be opened before it is first painted.
		Overlay.game = game;
		selected = 0;
		game.exitRequested = false;
		GameScreen2.state = GameScreen2.STATE_PANEL;
	}

	static void paint(Graphics g) {
		int width = 120;
		// One font line per entry plus 10 px, centred on screen: with a 12 px font the box is 120
		// by 34.
		int height = ENTRIES.length * GameScreen.font.getHeight() + 10;
		game.drawMenuBox(g, ENTRIES, (GameScreen2.midlet.getWidth() - width) >> 1,
				(GameScreen2.midlet.getHeight() - height) >> 1, width, height, selected);
	}

	static void paintOver(Graphics g, GameScreen2 game) {
		game.paintGame(g);
		paint(g);
	}

	static void keyPressed(int key, GameScreen2 game) {
		switch (key) {
			case -1:
			case 50:
				// Adding the length first keeps the sum non-negative: up from entry 0 gives (0 + 2
				// - 1) % 2 = 1, the last entry.
				selected = (selected + ENTRIES.length - 1) % ENTRIES.length;
				break;
			case -2:
			case 56:
				selected = (selected + 1) % ENTRIES.length;
				break;
			case -7:
				GameScreen2.state = GameScreen2.STATE_PLAY;
				break;
			case -6:
			case -5:
			case 53:
				// Entry 0 resumes. The exit entry first asks; only once exitRequested is set does
				// it ask for state 1 and stop the music when sound is on.
				if (selected == 0) {
					GameScreen2.state = GameScreen2.STATE_PLAY;
				} else if (!game.exitRequested) {
					game.showQuestion("Выйти в меню?");
				} else {
					GameScreen2.midlet.pendingState = 1;
					if (GameScreen2.midlet.midlet.soundEnabled)
						GameScreen2.midlet.resources.stop((byte) 1);
				}
				break;
		}
	}
}
