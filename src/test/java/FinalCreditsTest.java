/*
 * Checks the game's ending and one-shot sounds: killing mission 3's boss leads to the
 * congratulation text, then the name form with the score, and a second playSound leaves the
 * emulator's player count unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class FinalCreditsTest {

	@Test
	public void beatingTheLastBossShowsTheCreditsThenTheNameForm() throws Exception {
		GameScreen2 game = Phone.play();
		Phone.room(game, 3, 3, 172, 159);
		Boss boss = (Boss) game.sprites[0];
		// State 1 with ticks -100 holds the strike, when the boss can be hit; life 3 makes this
		// blow a kill.
		boss.state = 1;
		boss.ticks = -100;
		boss.life = 3;
		game.score = 700;
		Phone.hold(game, -5, 1);
		Phone.tick(game, 10);
		assertEquals(8, Phone.screen.pendingState);
		Phone.resume();
		Phone.shown(8);
		assertSame(Phone.screen.congratulationText, Phone.screen.currentText);
		Phone.key(-5);
		Phone.shown(6);
		assertEquals(800, Phone.screen.score);
	}

	@Test
	public void aSoundPlayedOnceIsClosedBeforeTheNext() throws Exception {
		Field open = org.microemu.MIDletBridge.class.getDeclaredField("players");
		open.setAccessible(true);
		List<?> players = (List<?>) open.get(null);
		Phone.start0();
		ResourceManager sounds = Phone.screen.resources;
		sounds.playSound((byte) 1);
		int playing = players.size();
		sounds.playSound((byte) 1);
		assertEquals(playing, players.size());
	}
}
