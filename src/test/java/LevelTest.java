/*
 * Checks every room file against the game: each start and each creature, trap and bonus rests on
 * floor inside the room, cell codes give the expected collide answers, exits lead to the right
 * rooms, and only boss rooms set inCombat and have no exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
	static GameScreen2 game;
	static final int[] LAST_ROOMS = {2, 4, 3};

	@Before
	public void playing() throws Exception {
		if (game == null)
			game = Phone.play();
	}

	int cell(int x, int y) {
		return game.level.collisions[y / 16][x / 16];
	}

	/** the cell under x..x+16 at y is stood on */
	boolean floorUnder(int x, int y) {
		// The larger of the codes at x and x + 16 must be 1 or 5; with air (0) beside it, either
		// floor cell passes.
		int code = Math.max(cell(x, y), cell(x + 16, y));
		return code == 1 || code == 5;
	}

	void inside(Rect r) {
		String where = game.levelIndex + "-" + game.roomIndex + " at " + r.left + "," + r.top;
		// At least one cell from each side wall; top is the bottom edge, so top >= height keeps
		// top - height at or below y 0, and the feet stay two cells above the bottom.
		assertTrue(where, r.left >= 16 && r.left + r.width <= game.level.widthPx - 16);
		assertTrue(where, r.top >= r.height && r.top <= game.level.heightPx - 32);
	}

	@Test
	public void everyRoomHoldsItsStartAndWhatStandsInIt() {
		for (int l = 1; l <= 3; l++)
			for (int r = 0; r <= LAST_ROOMS[l - 1]; r++) {
				Phone.load(game, l, r);
				String where = l + "-" + r;
				// update() runs until the player stands, at most 100 times; the pixel under its
				// feet must then be floor.
				for (int i = 0; i < 100 && game.player.state != 0; i++)
					game.player.update();
				assertEquals(where, 0, game.player.state);
				assertTrue(where, floorUnder(game.player.posX, game.player.posY + 1));
				for (int i = 0; i < game.sprites.length; i++) {
					Creature c = game.sprites[i];
					inside(c);
					// A 16 px span centred on the trap, at the trap's own top.
					if (c instanceof TimedSprite)
						assertTrue(where + " trap " + i, floorUnder(c.left + c.width / 2 - 8, c.top));
					else if (!(c instanceof HoverMonster)) {
						// Other creatures update until state 1, up to 200 times, then must stand
						// on floor; HoverMonster is skipped.
						for (int t = 0; t < 200 && c.state != 1; t++)
							c.update();
						assertTrue(where + " creature " + i, floorUnder(c.left, c.top + 1));
					}
				}
				for (int i = 0; i < game.bonuses.length; i++) {
					Chaser bonus = game.bonuses[i];
					inside(bonus);
					bonus.drop();
					for (int t = 0; t < 200 && bonus.state != -2; t++)
						bonus.fall();
					assertTrue(where + " bonus " + i, floorUnder(bonus.left, bonus.top + 1));
				}
				assertFalse(where, game.fellOff);
			}
	}

	@Test
	public void cellCodesGiveTheCollideAnswers() {
		Phone.room(game, 1, 0, 100, 159);
		// falling: onto solid, through air, under a bar, onto a ladder, a ledge, an exit, out of the room
		assertEquals(1, game.collideSolid(100, 163, (byte) 5, (byte) 0));
		assertEquals(3, game.collideSolid(100, 100, (byte) 5, (byte) 0));
		assertEquals(4, game.collideSolid(900, 140, (byte) 5, (byte) 0));
		assertEquals(1, game.collideSolid(1030, 100, (byte) 5, (byte) 0));
		assertEquals(1, game.collideSolid(560, 130, (byte) 5, (byte) 0));
		assertEquals(0, game.collideSolid(1168, 150, (byte) 5, (byte) 0));
		assertFalse(game.fellOff);
		// Falling at x 450 to y 180 sets fellOff; it is cleared so the shared game does not stay
		// ending.
		game.collideSolid(450, 180, (byte) 5, (byte) 0);
		assertTrue(game.fellOff);
		game.fellOff = false;
		// climbing runs along the ladder only
		assertEquals(0, game.collideSolid(1045, 140, (byte) 4, (byte) 0));
		assertEquals(1, game.collideSolid(1000, 140, (byte) 4, (byte) 0));
		// standing: the head under solid
		assertEquals(1, game.collideSolid(660, 150, (byte) 0, (byte) 0));
		assertEquals(0, game.collideSolid(100, 150, (byte) 0, (byte) 0));
		// walking into: solid stops, a ladder is grabbed, a ledge, an exit and air let through
		assertEquals(1, game.collideWall(640 - 21, 120, true, (byte) 1, (byte) 26, (byte) 0));
		assertEquals(1, game.collideWall(680, 120, true, (byte) 1, (byte) 26, (byte) 1));
		assertEquals(2, game.collideWall(1030, 150, true, (byte) 1, (byte) 26, (byte) 0));
		assertEquals(0, game.collideWall(560 - 21, 130, true, (byte) 1, (byte) 26, (byte) 0));
		assertEquals(0, game.collideWall(1168 - 21, 150, true, (byte) 1, (byte) 26, (byte) 0));
		assertEquals(0, game.collideWall(100, 150, true, (byte) 1, (byte) 26, (byte) 0));
		// hanging: a bar 40 px above the feet holds
		assertEquals(0, game.collideBar(900, 149, (byte) 6, (byte) 0));
		assertEquals(1, game.collideBar(800, 149, (byte) 6, (byte) 0));
		// a creature falling
		assertEquals(1, game.collideVertical(100, 163, (byte) 0, 24, 31));
		assertEquals(0, game.collideVertical(100, 100, (byte) 0, 24, 31));
	}

	/** stands the player on the room's exit and lets a tick pass */
	int exit(int l, int r) {
		// Scans for two side-by-side exit cells (code 4), stands on the left one's bottom pixel
		// row and ticks once; the new room sets x to its startX; returns the new roomIndex, or -1
		// with no exit pair.
		Phone.room(game, l, r, 100, 159);
		for (int row = 0; row < game.level.rows; row++)
			for (int col = 0; col + 1 < game.level.cols; col++)
				if (game.level.collisions[row][col] == 4 && game.level.collisions[row][col + 1] == 4) {
					Phone.stand(game, col * 16, row * 16 + 15);
					Phone.tick(game, 1);
					assertEquals(game.level.startX, game.player.posX);
					return game.roomIndex;
				}
		return -1;
	}

	@Test
	public void exitsLeadToTheNextRoom() {
		assertEquals(1, exit(1, 0));
		assertEquals(2, exit(1, 1));
		// 2-1 leads to 4, mission 2's boss room; rooms 2 and 3 lead back to room 0.
		assertEquals(4, exit(2, 1));
		assertEquals(0, exit(2, 2));
		assertEquals(0, exit(2, 3));
		assertEquals(1, exit(3, 0));
		assertEquals(2, exit(3, 1));
		assertEquals(3, exit(3, 2));
		// Room 2-0's exit varies: over 40 tries it must reach each of rooms 1, 2 and 3 and nothing
		// else.
		Set<Integer> next = new HashSet<>();
		for (int i = 0; i < 40; i++)
			next.add(exit(2, 0));
		assertEquals("[1, 2, 3]", next.toString());
	}

	@Test
	public void aLastRowWithNoNewlineIsKept() {
		// Room 1-9's file ends without a newline; load's trailing-line step keeps it as the third
		// row.
		game.level.load(1, 9);
		assertEquals(3, game.level.rows);
		assertEquals(1, game.level.collisions[2][3]);
	}

	@Test
	public void onlyTheBossRoomsSetInCombatAndHaveNoExit() {
		for (int l = 1; l <= 3; l++)
			for (int r = 0; r <= LAST_ROOMS[l - 1]; r++) {
				// A boss room has no exit pair, and its boss, sprites[0], has feet at y 159 over a
				// solid cell.
				boolean boss = r == LAST_ROOMS[l - 1];
				Phone.load(game, l, r);
				assertEquals(l + "-" + r, boss, game.inCombat);
				if (boss) {
					assertEquals(-1, exit(l, r));
					assertEquals(159, game.sprites[0].top);
					assertEquals(1, cell(game.sprites[0].left, 160));
				}
			}
	}
}
