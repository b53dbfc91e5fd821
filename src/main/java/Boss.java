import javax.microedition.lcdui.Image;

/**
 * The boss of mission 3: walks its floor (state 0), then stops and throws its three arms
 * at the player (state 1), when it can be hit.
 */
public class Boss extends Creature {
	/** 0 walking, 1 throwing */
	byte state = 0;
	int lifeMax;
	/** ticks left while the star of the last sword blow shows */
	int attackPhase = 0;
	int hitX;
	int hitY;
	Patroller[] arms = new Patroller[3];
	int ticks = 0;

	public Boss(GameScreen2 world, byte direction, int spawnX, int spawnY, Image[] sprite, byte width,
			byte height, byte animationInterval, byte velocity, int life, byte damage) {
		super(world, direction, spawnX, spawnY, sprite, width, height, animationInterval, velocity, damage);
		this.life = life;
		lifeMax = life;
		for (int i = 0; i < arms.length; i++)
			arms[i] = new Patroller(world);
	}

	void patrol() {
		if (attackPhase > 0)
			attackPhase--;
		ticks++;
		if (state == 0) {
			super.patrol();
			if (ticks >= 60) {
				state = 1;
				ticks = 0;
				direction = (byte) (world.player.posX < left ? 1 : 0);
				// the arms fly low, one after another, on the side it faces
				for (int i = 0; i < arms.length; i++) {
					arms[i].start(direction, direction == 1 ? left - 16 - 20 * i : left + width + 20 * i, top - 8);
					arms[i].type = (byte) (i % 2);
				}
			}
		} else if (ticks >= 40) {
			state = 0;
			ticks = 0;
		}
	}

	/** a sword blow landed at x, y */
	public void moveTo(int x, int y) {
		hitX = x;
		hitY = y;
		attackPhase = 10;
	}
}
