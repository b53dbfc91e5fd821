/*
 * Drives the in-game overlay a tick at a time: keys go in through Phone.hold, and each test checks
 * GameScreen2.state, Overlay.pending and Overlay.selected. The game is started once and kept in a
 * static field shared by all tests, so the @Before method puts the player back in level 1, room 0
 * at 250, 159 with no screen switch queued.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class OverlayTest {
	static GameScreen2 game;

	@Before
	public void playing() throws Exception {
		if (game == null)
			game = Phone.play();
		Phone.room(game, 1, 0, 250, 159);
		// -1 means no switch is queued; the menu test relies on it to see that leaving waits for
		// confirmation.
		Phone.screen.pendingState = -1;
	}

	/** the last of the life goes to a creature, which stays on the ninja: the continue question comes up */
	void loseAllLife() {
		game.player.life = 10;
		// The creature stands on the player's own spot, so a single tick takes all 10 life.
		game.sprites = new Creature[] {new Creature(game, (byte) 1, 250, 159, game.imgWalkers, (byte) 24, (byte) 31, (byte) 2, (byte) 0, (byte) 0)};
		Phone.tick(game, 1);
		assertEquals(0, game.player.life);
		assertTrue(Overlay.pending);
		assertEquals(GameScreen2.STATE_MESSAGE, GameScreen2.state);
		Phone.tick(game, 10);
	}

	@Test
	public void continueGoesOnWithFullLife() {
		loseAllLife();
		Phone.hold(game, -5, 1);
		assertFalse(Overlay.pending);
		assertEquals(GameScreen2.STATE_PLAY, GameScreen2.state);
		// Continuing refills life to 55 and makes the player flash; five ticks later, with the
		// creature still there, life is unchanged.
		assertEquals(55, game.player.life);
		assertTrue(game.player.flashing);
		Phone.tick(game, 5);
		assertFalse(game.fellOff);
		assertEquals(55, game.player.life);
	}

	@Test
	public void refusingToContinueEndsTheGame() {
		loseAllLife();
		Phone.hold(game, -7, 1);
		assertFalse(Overlay.pending);
		assertEquals(GameScreen2.STATE_WIPE, GameScreen2.state);
		Phone.tick(game, 6);
		assertEquals(GameScreen2.STATE_GAME_OVER, GameScreen2.state);
	}

	@Test
	public void functionsPanelMovesAndGoesBackToPlay() {
		Phone.hold(game, -7, 1);
		assertEquals(GameScreen2.STATE_PANEL, GameScreen2.state);
		Phone.hold(game, 56, 1);
		assertEquals(1, Overlay.selected);
		Phone.hold(game, -2, 1);
		assertEquals(0, Overlay.selected);
		Phone.hold(game, 50, 1);
		assertEquals(1, Overlay.selected);
		Phone.tick(game, 3);
		Phone.hold(game, -7, 1);
		assertEquals(GameScreen2.STATE_PLAY, GameScreen2.state);
		// Opening the panel again starts at entry 0, which goes back to play.
		Phone.hold(game, -7, 1);
		assertEquals(0, Overlay.selected);
		Phone.hold(game, -5, 1);
		assertEquals(GameScreen2.STATE_PLAY, GameScreen2.state);
	}

	@Test
	public void functionsPanelLeavesForTheMenuOnlyWhenConfirmed() {
		game.midlet.resources.play((byte) 1);
		game.exitRequested = true;
		Phone.hold(game, -7, 1);
		Phone.hold(game, -2, 1);
		Phone.hold(game, -5, 1);
		assertEquals(GameScreen2.STATE_MESSAGE, GameScreen2.state);
		assertEquals("Выйти в меню?", GameScreen2.currentText);
		Phone.tick(game, 10);
		// Declining the question returns to the panel with nothing queued and the player unmoved.
		Phone.hold(game, -7, 1);
		assertEquals(GameScreen2.STATE_PANEL, GameScreen2.state);
		assertEquals(-1, Phone.screen.pendingState);
		assertEquals(250, game.player.posX);
		Phone.hold(game, -5, 1);
		Phone.tick(game, 10);
		Phone.hold(game, -5, 1);
		assertEquals(1, Phone.screen.pendingState);
		assertTrue(game.midlet.resources.music.getState() != Player.STARTED);
	}
}
