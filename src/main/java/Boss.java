import javax.microedition.lcdui.Image;

/**
 * The boss of mission 3: walks its floor (state 0), then stops and throws its three arms
 * at the player (state 1), when it can be hit.
 */
public class Boss extends Shooter {
	Patroller[] arms = new Patroller[3];

	public Boss(GameScreen2 world, byte direction, int spawnX, int spawnY, Image[] sprite, byte width,
			byte height, byte frameCount, byte velocity, int life, byte kind) {
		super(world, direction, spawnX, spawnY, sprite, width, height, frameCount, velocity, life, kind);
		for (int i = 0; i < arms.length; i++)
			arms[i] = new Patroller(world);
	}

	void patrol() {
		if (hitTicks > 0)
			hitTicks--;
		// walkThenStrike returns true only on the tick a strike begins, so the arms are thrown
		// once per 40-tick strike.
		if (walkThenStrike(40)) {
			// the arms fly low, one after another, on the side it faces
			for (int i = 0; i < arms.length; i++) {
				// Direction 1 faces left: with left at 200 the arms start at x 184, 164 and 144.
				arms[i].start(direction, direction == 1 ? left - 16 - 20 * i : left + width + 20 * i, top - 8);
				arms[i].type = (byte) (i % 2);
			}
		}
	}
}
