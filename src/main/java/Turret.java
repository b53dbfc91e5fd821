import javax.microedition.lcdui.Image;

/**
 * The boss of mission 2: stands its ground facing the player; open (state 1) for 70 ticks of
 * every 100, when it reaches 60 px further on the side it faces and can be hit, then closed (state 0).
 */
public class Turret extends Creature {
	/** 0 closed, 1 open */
	byte state = 1;
	int lifeMax;
	/** ticks left while the star of the last sword blow shows */
	int hitTicks = 0;
	/** where it is in its cycle of 100 ticks */
	int cycleTick = 0;
	int hitX;
	int hitY;

	public Turret(GameScreen2 world, byte direction, int spawnX, int spawnY, Image[] sprite, byte width,
			byte height, byte frameCount, byte velocity, int life, byte kind) {
		super(world, direction, spawnX, spawnY, sprite, width, height, frameCount, velocity, kind);
		// Life is set here, not by Creature; lifeMax keeps the starting value.
		this.life = life;
		lifeMax = life;
	}

	void patrol() {
		if (hitTicks > 0)
			hitTicks--;
		// cycleTick runs 0..99: 0..69 open and 70..99 closed, 70 and 30 ticks of each cycle.
		cycleTick = (cycleTick + 1) % 100;
		state = (byte) (cycleTick < 70 ? 1 : 0);
		// It turns to the player every tick, open or closed.
		direction = (byte) (world.player.posX < left ? 1 : 0);
	}

	/** a sword blow landed at x, y */
	public void markHit(int x, int y) {
		hitX = x;
		hitY = y;
		hitTicks = 10;
	}
}
