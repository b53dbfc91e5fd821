import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Plays the game's sound through MMAPI: sound n is the MIDI resource /soundn.mid.
 */
public class ResourceManager {

	static ResourceManager instance = null;
	GameScreen game;
	/** the music that runs through the game */
	javax.microedition.media.Player music;
	/** the last sound played once */
	javax.microedition.media.Player effect;

	public ResourceManager(GameScreen game) {
		this.game = game;
	}

	/**
	 * Only the first call's game is kept; later calls return that instance and ignore their
	 * argument.
	 */
	public static ResourceManager getInstance(GameScreen game) {
		if (instance == null) {
			instance = new ResourceManager(game);
		}
		return instance;
	}

	javax.microedition.media.Player createPlayer(byte sound) throws Exception {
		InputStream is = getClass().getResourceAsStream("/sound" + sound + ".mid");
		javax.microedition.media.Player player = Manager.createPlayer(is, "audio/midi");
		player.realize();
		return player;
	}

	/** starts the music, looping */
	public void play(byte sound) {
		try {
			// The music player is made once, so later calls restart the first sound whatever
			// number is passed.
			if (music == null) {
				music = createPlayer(sound);
				// A loop count of -1 repeats until stopped.
				music.setLoopCount(-1);
			}
			music.start();
		} catch (Exception e) {
			System.out.println("[Sound] " + e);
			e.printStackTrace();
		}
	}

	public void stop(byte sound) {
		// Only the music is stopped, whatever number is passed.
		try {
			if (music != null) {
				music.stop();
			}
		} catch (Exception e) {
			System.out.println("[Sound] " + e);
			e.printStackTrace();
		}
	}

	/** plays the sound once */
	public void playSound(byte sound) {
		try {
			// Closing the previous one-shot player first keeps at most one open.
			if (effect != null) {
				effect.close();
			}
			effect = createPlayer(sound);
			effect.start();
		} catch (Exception e) {
			System.out.println("[Sound] " + e);
			e.printStackTrace();
		}
	}
}
