/*
 * Drives the player through one shared game in mission 1, room 0: walking, jumping, crouching,
 * sword and special attacks, bonuses, hurts, ladders, bars, falling out, the pause menu and pack
 * image loading. Each test starts with the player at x 250 on the floor, so positions read as
 * offsets from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class GameplayTest {
	static GameScreen2 game;
	/**
	 * Feet y of the room's floor: 159 is 9 * 16 + 15, the bottom pixel row of cell row 9.
	 */
	static final int FLOOR = 159;

	@Before
	public void inTheFirstRoom() throws Exception {
		if (game == null)
			game = Phone.play();
		Phone.room(game, 1, 0, 250, FLOOR);
	}

	Creature walker(int x) {
		// Arguments as in Creature's constructor: direction 1, x, feet y, 24 by 31 px, 2 frames,
		// velocity 0, kind 0.
		Creature walker = new Creature(game, (byte) 1, x, FLOOR, game.imgWalkers, (byte) 24, (byte) 31, (byte) 2, (byte) 0, (byte) 0);
		game.sprites = new Creature[] {walker};
		return walker;
	}

	Chaser bonus(int x, int y, int kind) {
		Chaser bonus = new Chaser(game, x, y, (byte) kind);
		game.bonuses = new Chaser[] {bonus};
		return bonus;
	}

	/** ticks until the player stands again */
	int land() {
		// Ticks until state 0, at most 100 times, and returns the least y reached, the top of a
		// jump.
		int top = game.player.posY;
		for (int i = 0; i < 100 && game.player.state != 0; i++) {
			Phone.tick(game, 1);
			top = Math.min(top, game.player.posY);
		}
		assertEquals(0, game.player.state);
		return top;
	}

	@Test
	public void firstPressTurnsThenTheNinjaWalks() {
		// The first press only turns (mode 1, x still 250); 5 ticks of key 52 take 4 px each, 250
		// to 230, and 3 ticks of 54 turn once and walk twice, to 238.
		Phone.hold(game, -3, 1);
		assertEquals(1, game.player.mode);
		assertEquals(250, game.player.posX);
		Phone.hold(game, 52, 5);
		assertEquals(230, game.player.posX);
		assertEquals(0, game.player.state);
		Phone.hold(game, 54, 3);
		assertEquals(0, game.player.mode);
		assertEquals(238, game.player.posX);
	}

	@Test
	public void jumpRisesFiftyFivePixelsAndLands() {
		Phone.hold(game, 50, 1);
		assertEquals(3, game.player.state);
		assertEquals(FLOOR - 55, land());
		assertEquals(FLOOR, game.player.posY);
		assertEquals(250, game.player.posX);
		// Each of the 22 ticks of a diagonal jump moves 4 px: 250 + 88, and back again with key
		// 49.
		Phone.hold(game, 51, 22);
		land();
		assertEquals(250 + 4 * 22, game.player.posX);
		game.player.mode = 0;
		Phone.hold(game, 49, 22);
		land();
		assertEquals(250, game.player.posX);
	}

	@Test
	public void crouchAndTheCrouchingBlow() {
		game.keyPressed(56);
		Phone.tick(game, 2);
		assertEquals(2, game.player.state);
		game.keyReleased(56);
		assertEquals(0, game.player.state);
		Creature walker = walker(game.player.posX + 26);
		Phone.tick(game, 1);
		game.keyPressed(48);
		Phone.tick(game, 1);
		assertEquals(2, game.player.state);
		assertTrue(game.player.attacking);
		assertTrue(walker.dying);
		assertEquals(130, game.score);
		game.keyReleased(48);
	}

	@Test
	public void swordKillsCreaturesAndKnocksBonusItemsDown() {
		Creature walker = walker(game.player.posX + 28);
		// A kind 3 bonus hung 20 px above the floor: the blow sets state 5, and 10 ticks later it
		// rests on the floor in state -2, still active.
		Chaser bonus = bonus(game.player.posX + 28, 139, 3);
		Phone.tick(game, 1);
		assertEquals(55, game.player.life);
		Phone.hold(game, -5, 1);
		assertTrue(walker.dying);
		assertEquals(130, game.score);
		assertEquals(5, bonus.state);
		Phone.tick(game, 10);
		assertFalse(walker.active);
		assertEquals(-2, bonus.state);
		assertEquals(FLOOR, bonus.top);
		assertTrue(bonus.active);
	}

	@Test
	public void bonusKindsZeroAndOneGiveEnergyAndLife() {
		game.player.life = 20;
		Chaser bonus = bonus(game.player.posX, FLOOR, 0);
		// drop() lets the bonus be picked up; energy 30 + bonusValues[0] 10 = 40, life 20 + 55 / 3
		// = 20 + 18 = 38.
		bonus.drop();
		Phone.tick(game, 1);
		assertFalse(bonus.active);
		assertEquals(40, game.player.energy);
		assertEquals(20 + 55 / 3, game.player.life);
		assertEquals(50, game.score);
	}

	@Test
	public void hangingBonusIsNotPickedUp() {
		Chaser bonus = bonus(game.player.posX, FLOOR, 1);
		Phone.tick(game, 1);
		assertTrue(bonus.active);
		assertEquals(30, game.player.energy);
	}

	@Test
	public void specialAttackFromABonusCostsEnergyKillsAndRunsOut() {
		Chaser bonus = bonus(game.player.posX, FLOOR, 5);
		bonus.drop();
		Phone.tick(game, 1);
		assertEquals(5, game.player.specialAttack);
		Creature walker = walker(game.player.posX + 30);
		game.bonuses = new Chaser[0];
		Phone.hold(game, 55, 1);
		assertTrue(game.player.launched);
		// Energy 30 + energyCost[5] (-25) = 5; the score is the pickup's 50 plus the kill's 130;
		// after effectTime[5], 30 ticks, the attack ends.
		assertEquals(30 + game.level.energyCost[5], game.player.energy);
		assertTrue(walker.dying);
		assertEquals(50 + 130, game.score);
		Phone.tick(game, game.level.effectTime[5]);
		assertFalse(game.player.launched);
	}

	@Test
	public void specialAttackNeedsItsEnergy() {
		// Attack 6 costs 30: 29 is refused and kept, 30 launches and leaves 0; attack 1 does not
		// launch with 30 energy.
		game.player.specialAttack = 6;
		game.player.energy = 29;
		Phone.hold(game, 55, 1);
		assertFalse(game.player.launched);
		assertEquals(29, game.player.energy);
		Phone.tick(game, 10);
		game.player.energy = 30;
		Phone.hold(game, 55, 1);
		assertTrue(game.player.launched);
		assertEquals(0, game.player.energy);
		game.player.specialAttack = 1;
		game.player.launched = false;
		game.player.energy = 30;
		game.player.useSpecialAttack();
		assertFalse(game.player.launched);
	}

	@Test
	public void creatureCostsLifeThenTheNinjaBlinksUnhurt() {
		// The first touch costs 15 of 55; 29 more ticks of blinking cost nothing, and after 2 more
		// the walker hits again, leaving 25.
		walker(game.player.posX);
		Phone.tick(game, 1);
		assertEquals(55 - 15, game.player.life);
		assertTrue(game.player.flashing);
		Phone.tick(game, 29);
		assertEquals(55 - 15, game.player.life);
		Phone.tick(game, 2);
		assertEquals(55 - 30, game.player.life);
	}

	@Test
	public void trapHurtsOnlyWhenItsTimerIsOut() {
		game.sprites = new Creature[] {new TimedSprite(game, (byte) 0, game.player.posX, 160, game.imgSheet, (byte) 38, (byte) 48, (byte) 3, (byte) 3, (byte) 2, (byte) 5)};
		// The trap does no harm for 5 ticks and costs 15 on the sixth; a sword blow leaves it
		// active and scores nothing.
		Phone.tick(game, 5);
		assertEquals(55, game.player.life);
		Phone.tick(game, 1);
		assertEquals(40, game.player.life);
		Phone.hold(game, -5, 1);
		assertTrue(game.sprites[0].active);
		assertEquals(0, game.score);
	}

	@Test
	public void ladderIsClimbedAndLeftOntoTheLedge() {
		// Key -4 held at x 1000 grabs the ladder (state 4); 50 climbs until the feet are in cell
		// row 6, and 51 steps onto the ledge, feet at 6 * 16 - 1 = 95.
		Phone.stand(game, 1000, FLOOR);
		Phone.hold(game, -4, 10);
		assertEquals(4, game.player.state);
		Phone.hold(game, 50, 20);
		assertEquals(4, game.player.state);
		assertEquals(6, game.player.posY / 16);
		Phone.hold(game, 51, 12);
		land();
		assertEquals(6 * 16 - 1, game.player.posY);
		assertTrue(game.player.posX / 16 >= 66);
	}

	@Test
	public void ladderIsClimbedDownAndSteppedOff() {
		Phone.stand(game, 1000, FLOOR);
		Phone.hold(game, -4, 10);
		Phone.hold(game, 50, 6);
		assertTrue(game.player.posY < FLOOR - 16);
		Phone.hold(game, 56, 20);
		land();
		assertEquals(FLOOR, game.player.posY);
	}

	/** jumps under the bar and hangs from it */
	void hang() {
		Phone.hold(game, 50, 1);
		Phone.tick(game, 5);
	}

	@Test
	public void barIsHungFromMovedAlongAndPulledUpOnto() {
		// At x 900 the hands hold the bar with feet at 10 * 16 - 11 = 149; 3 ticks of 54 move 4 px
		// each, to 912, and 50 pulls up to the ledge.
		Phone.stand(game, 900, FLOOR);
		hang();
		assertEquals(6, game.player.state);
		assertEquals(10 * 16 - 11, game.player.posY);
		Phone.hold(game, 54, 3);
		assertEquals(6, game.player.state);
		assertEquals(912, game.player.posX);
		Phone.hold(game, 50, 1);
		assertEquals(8, game.player.state);
		land();
		assertEquals(6 * 16 - 1, game.player.posY);
	}

	@Test
	public void barIsLetGoAndEndsUnderTheHand() {
		Phone.stand(game, 900, FLOOR);
		hang();
		// Key 56 lets go straight down; held 54 moves past the bar's end beyond x 950 and drops to
		// the floor.
		Phone.hold(game, 56, 1);
		land();
		assertEquals(FLOOR, game.player.posY);
		hang();
		Phone.hold(game, 54, 20);
		land();
		assertEquals(FLOOR, game.player.posY);
		assertTrue(game.player.posX > 950);
	}

	@Test
	public void fallingOutOfTheRoomEndsTheGame() {
		// State 5 at x 450 falls out of the room: -5 is ignored at first, and after 60 ticks leads
		// to the name form (pendingState 6) with score 90.
		Phone.stand(game, 450, FLOOR);
		game.player.state = 5;
		game.score = 90;
		Phone.tick(game, 20);
		assertTrue(game.fellOff);
		assertEquals(GameScreen2.STATE_GAME_OVER, GameScreen2.state);
		game.keyPressed(-5);
		assertEquals(-1, Phone.screen.pendingState);
		Phone.tick(game, 60);
		game.keyPressed(-5);
		assertEquals(6, Phone.screen.pendingState);
		assertEquals(90, Phone.screen.score);
		assertTrue(game.midlet.resources.music.getState() != Player.STARTED);
		Phone.screen.pendingState = -1;
	}

	@Test
	public void pauseMenuSwitchesSoundAndLeavesForTheMenu() {
		// Paused, walking keys do nothing; -2 then -5 switches sound and music off, -5 again back
		// on, -7 resumes; 56 and 53 leave for the menu.
		game.midlet.resources.play((byte) 1);
		Phone.hold(game, -6, 1);
		assertTrue(game.paused);
		Phone.hold(game, -4, 5);
		assertEquals(250, game.player.posX);
		Phone.hold(game, -2, 1);
		Phone.hold(game, -5, 1);
		assertFalse(game.midlet.midlet.soundEnabled);
		assertTrue(game.midlet.resources.music.getState() != Player.STARTED);
		Phone.hold(game, -5, 1);
		assertTrue(game.midlet.midlet.soundEnabled);
		assertEquals(Player.STARTED, game.midlet.resources.music.getState());
		Phone.hold(game, -7, 1);
		assertFalse(game.paused);
		Phone.hold(game, -6, 1);
		Phone.hold(game, 56, 1);
		assertEquals(2, game.menuIndex);
		Phone.hold(game, 53, 1);
		assertEquals(1, Phone.screen.pendingState);
		assertTrue(game.midlet.resources.music.getState() != Player.STARTED);
		Phone.screen.pendingState = -1;
	}

	@Test(timeout = 10000)
	public void aPackPictureArrivingInPiecesLoadsWhole() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get(getClass().getResource("/ok.png").toURI()));
		// The pack holds the PNG's length as a big-endian 4-byte int, then its bytes; reads capped
		// at 10 bytes must still give the whole picture.
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		new DataOutputStream(pack).writeInt(png.length);
		pack.write(png);
		InputStream pieces = new ByteArrayInputStream(pack.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 10));
			}
		};
		Image read = game.midlet.midlet.loadImageFromStream(null, pieces);
		Image whole = Image.createImage("/ok.png");
		assertEquals(whole.getWidth(), read.getWidth());
		assertEquals(whole.getHeight(), read.getHeight());
	}

	@Test
	public void intersectsTellsOverlapByBottomEdges() {
		Rect box = new Rect(100, 100, 20, 20);
		assertTrue(game.intersects(new Rect(105, 85, 5, 5), box));
		assertTrue(game.intersects(new Rect(90, 70, 20, 20), box));
		assertFalse(game.intersects(new Rect(90, 100, 20, 20), box));
		assertFalse(game.intersects(new Rect(120, 85, 5, 5), box));
	}
}
