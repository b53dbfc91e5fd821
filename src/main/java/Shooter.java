import javax.microedition.lcdui.Image;

/**
 * The boss of mission 1: walks its floor and every few seconds strikes (state 1),
 * reaching 40 px further on the side it faces.
 */
public class Shooter extends Creature {
	/** 0 walking, 1 striking */
	byte state = 0;
	int lifeMax;
	/** ticks left while the star of the last sword blow shows */
	int hitTicks = 0;
	int hitX;
	int hitY;
	int ticks = 0;

	public Shooter(GameScreen2 world, byte direction, int spawnX, int spawnY, Image[] sprite, byte width,
			byte height, byte frameCount, byte velocity, int life, byte kind) {
		super(world, direction, spawnX, spawnY, sprite, width, height, frameCount, velocity, kind);
		// The Creature constructor takes no life, so it is set here; lifeMax keeps the starting
		// value.
		this.life = life;
		lifeMax = life;
	}

	void patrol() {
		if (hitTicks > 0)
			hitTicks--;
		walkThenStrike(20);
	}

	/** walks 60 ticks, then turns to the player and strikes for strikeTicks; true as a strike begins */
	boolean walkThenStrike(int strikeTicks) {
		ticks++;
		if (state == 0) {
			// It walks only in state 0; while striking it stands.
			super.patrol();
			if (ticks >= 60) {
				state = 1;
				ticks = 0;
				// 1, facing left, when the player is left of its left edge; a player level with
				// left gets 0.
				direction = (byte) (world.player.posX < left ? 1 : 0);
				return true;
			}
		} else if (ticks >= strikeTicks) {
			state = 0;
			ticks = 0;
		}
		return false;
	}

	/** a sword blow landed at x, y */
	public void markHit(int x, int y) {
		hitX = x;
		hitY = y;
		hitTicks = 10;
	}
}
