/*
 * Boots the MIDlet headless and checks that its first screen is the splash, which hands over by
 * itself to the main menu that Phone.start waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashHandsOverToTheMainMenu() {
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
		assertTrue(GameMidlet.gameScreen.currentScreen instanceof SplashScene);
		Phone.start();
		assertEquals(1, Phone.screen.state);
		assertTrue(Phone.screen.currentScreen instanceof MainMenu);
	}
}
