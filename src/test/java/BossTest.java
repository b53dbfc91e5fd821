/*
 * Checks the three mission bosses in one shared game: when a sword blow counts, how far each boss
 * reaches, when each can be hit, and what a boss's death leads to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BossTest {
	static GameScreen2 game;

	@Before
	public void playing() throws Exception {
		if (game == null)
			game = Phone.play();
	}

	/** the boss room of a mission, the player facing the boss at sword's length */
	Creature boss(int levelIndex, int roomIndex) {
		Phone.room(game, levelIndex, roomIndex, 172, 159);
		Creature boss = game.sprites[0];
		// A zero stepSize keeps the boss at sword's length during the ticks that follow.
		boss.stepSize = 0;
		Phone.tick(game, 1);
		return boss;
	}

	void blow() {
		Phone.hold(game, -5, 1);
	}

	/** a blow counts once, not again while its star shows, then again */
	void blowsCountOncePerStar(Creature boss) {
		// Life 100 falls to 97; 5 ticks later markHit's star (hitTicks 10) still shows and the
		// blow is ignored; 10 more ticks clear it and life falls to 94.
		blow();
		assertEquals(97, boss.life);
		Phone.tick(game, 5);
		blow();
		assertEquals(97, boss.life);
		Phone.tick(game, 10);
		blow();
		assertEquals(94, boss.life);
	}

	@Test
	public void shooterTakesOneBlowPerStar() {
		Shooter shooter = (Shooter) boss(1, 2);
		blowsCountOncePerStar(shooter);
		assertEquals(80, game.score);
		assertEquals(100, shooter.lifeMax);
	}

	@Test
	public void shooterStrikesFortyPixelsFurther() {
		Shooter shooter = (Shooter) boss(1, 2);
		Phone.stand(game, 155, 159);
		Phone.tick(game, 1);
		assertEquals(55, game.player.life);
		// One tick short of the 60-tick walk: the next tick starts the strike facing the player at
		// x 155 (direction 1), whose life then drops 15.
		shooter.ticks = 59;
		Phone.tick(game, 2);
		assertEquals(1, shooter.state);
		assertEquals(1, shooter.direction);
		assertEquals(55 - 15, game.player.life);
	}

	@Test
	public void turretIsHitOnlyWhileOpenAndReachesSixtyPixels() {
		Turret turret = (Turret) boss(2, 4);
		assertEquals(1, turret.state);
		blowsCountOncePerStar(turret);
		assertTrue(game.player.life < 55);
		// 75 is past the 70 open ticks of the 100-tick cycle; 10 ticks later it is 85, still
		// closed.
		turret.cycleTick = 75;
		Phone.tick(game, 10);
		assertEquals(0, turret.state);
		blow();
		assertEquals(94, turret.life);
	}

	@Test
	public void bossIsHitOnlyWhileThrowing() {
		Boss boss = (Boss) boss(3, 3);
		blow();
		assertEquals(100, boss.life);
		Phone.tick(game, 10);
		boss.state = 1;
		// With ticks at -100, walkThenStrike keeps state 1 for 140 ticks, long enough for every
		// blow below.
		boss.ticks = -100;
		blowsCountOncePerStar(boss);
	}

	@Test
	public void bossArmsFlyStopAtTheWallAndHurt() {
		Boss boss = (Boss) boss(3, 3);
		Phone.stand(game, 100, 159);
		boss.ticks = 59;
		Phone.tick(game, 1);
		assertEquals(1, boss.state);
		Patroller arm = boss.arms[0];
		assertTrue(arm.alive);
		int left = arm.left;
		Phone.tick(game, 1);
		assertEquals(left - 4, arm.left);
		for (int i = 0; i < 30 && game.player.life == 55; i++)
			Phone.tick(game, 1);
		assertEquals(40, game.player.life);
		for (int i = 0; i < 60 && arm.alive; i++)
			Phone.tick(game, 1);
		assertFalse(arm.alive);
		assertTrue(arm.left < 16);
	}

	@Test
	public void specialAttackWearsTheBossDown() {
		Shooter shooter = (Shooter) boss(1, 2);
		game.player.specialAttack = 2;
		Phone.hold(game, 55, 1);
		assertTrue(game.player.launched);
		Phone.tick(game, 10);
		assertTrue(shooter.life < 100);
	}

	@Test
	public void bossDeathLeadsToTheNextMissionsCaption() {
		Shooter shooter = (Shooter) boss(1, 2);
		shooter.life = 3;
		blow();
		assertTrue(shooter.dying);
		Phone.tick(game, 10);
		assertFalse(shooter.active);
		// Mission 2, room 0 is not its boss room (BOSS_ROOMS gives room 4), so inCombat is false.
		assertEquals(2, game.levelIndex);
		assertEquals(0, game.roomIndex);
		assertFalse(game.inCombat);
		Phone.tick(game, 6);
		assertEquals(GameScreen2.STATE_STORY, GameScreen2.state);
	}
}
