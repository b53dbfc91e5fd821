import javax.microedition.lcdui.Image;

/**
 * The boss of mission 3: walks its floor (state 0), then stops and throws its three arms
 * at the player (state 1), when it can be hit.
 */
public class Boss extends Shooter {
	/** ticks left while the star of the last sword blow shows */
	int attackPhase = 0;
	Patroller[] arms = new Patroller[3];

	public Boss(GameScreen2 world, byte direction, int spawnX, int spawnY, Image[] sprite, byte width,
			byte height, byte frameCount, byte velocity, int life, byte kind) {
		super(world, direction, spawnX, spawnY, sprite, width, height, frameCount, velocity, life, kind);
		for (int i = 0; i < arms.length; i++)
			arms[i] = new Patroller(world);
	}

	void patrol() {
		if (attackPhase > 0)
			attackPhase--;
		if (walkThenStrike(40)) {
			// the arms fly low, one after another, on the side it faces
			for (int i = 0; i < arms.length; i++) {
				arms[i].start(direction, direction == 1 ? left - 16 - 20 * i : left + width + 20 * i, top - 8);
				arms[i].type = (byte) (i % 2);
			}
		}
	}

	/** a sword blow landed at x, y */
	public void moveTo(int x, int y) {
		hitX = x;
		hitY = y;
		attackPhase = 10;
	}
}
