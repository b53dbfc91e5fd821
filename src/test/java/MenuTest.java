/*
 * Checks the main menu screens from an empty SCORE store: entry wrapping, the story intro leading
 * into mission 1, the records pages, the stored sound setting, the help and credits texts, the
 * name form, and the ordering and ten-row limit of saved scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	GameScreen screen;

	@Before
	public void backAtTheMenu() throws Exception {
		Phone.home();
		screen = Phone.screen;
		try {
			// Removes saved scores; the exception when no store exists yet is ignored.
			RecordStore.deleteRecordStore("SCORE");
		} catch (Exception e) {
		}
	}

	void back(int key) {
		Phone.key(key);
		Phone.start();
	}

	@Test
	public void upAndDownWrapOverSixEntries() {
		MainMenu menu = (MainMenu) screen.currentScreen;
		// Keys are pressed once titleY and manX reach 5; -1 from entry 0 wraps to 5 and 56 from 5
		// wraps to 0, six entries.
		Phone.waitFor(() -> menu.titleY == 5 && menu.manX == 5);
		Phone.key(-1);
		assertEquals(5, menu.selected);
		Phone.key(56);
		assertEquals(0, menu.selected);
	}

	@Test
	public void storyIntroScrollsThenTheGameStarts() {
		Phone.menu(0);
		Phone.shown(7);
		assertSame(screen.storyText, screen.currentText);
		final IntroScreen intro = (IntroScreen) screen.currentScreen;
		// Once the story scrolls, -5 skips to the game, mission 1 in STATE_STORY; pendingState 1
		// then sends it back to the menu.
		Phone.waitFor(() -> intro.scrollY > 5);
		Phone.key(-5);
		Phone.waitFor(() -> screen.state == 0 && GameScreen2.state == GameScreen2.STATE_STORY);
		assertEquals(1, GameScreen2.instance.levelIndex);
		screen.pendingState = 1;
	}

	@Test
	public void recordsShowTenRowsOnTwoPages() {
		GameMidlet.saveScore("Ann", 300);
		Phone.menu(1);
		Phone.shown(3);
		MainScreen records = (MainScreen) screen.currentScreen;
		// One saved score fills row 0; the tenth row, index 9, reads "Пусто"; -2 and -1 move
		// between the two pages.
		assertEquals("Ann", records.names[0]);
		assertEquals(300, records.scores[0]);
		assertEquals("Пусто", records.names[9]);
		Phone.key(-2);
		Phone.waitFor(() -> records.page == 1);
		Phone.key(-1);
		Phone.waitFor(() -> records.page == 0);
		back(-7);
	}

	@Test
	public void settingsFormStoresTheSoundChoice() {
		Phone.menu(2);
		Phone.shown(4);
		FormScreen settings = FormScreen.instance;
		Phone.current(settings.form);
		// Choice 0 is sound on, 1 off; the choice is stored, so the reopened form shows 1, and
		// backCommand returns to the menu.
		assertEquals(0, settings.soundChoice.getSelectedIndex());
		settings.soundChoice.setSelectedIndex(1, true);
		settings.commandAction(settings.okCommand, settings.form);
		Phone.shown(1);
		assertFalse(screen.midlet.soundEnabled);
		assertFalse(GameMidlet.isSoundOn());
		Phone.menu(2);
		Phone.shown(4);
		settings = FormScreen.instance;
		assertEquals(1, settings.soundChoice.getSelectedIndex());
		settings.soundChoice.setSelectedIndex(0, true);
		settings.commandAction(settings.okCommand, settings.form);
		Phone.shown(1);
		assertTrue(GameMidlet.isSoundOn());
		Phone.menu(2);
		Phone.shown(4);
		FormScreen.instance.commandAction(FormScreen.instance.backCommand, FormScreen.instance.form);
		Phone.shown(1);
		Phone.current(screen);
	}

	@Test
	public void controlsText() {
		Phone.menu(3);
		Phone.waitFor(() -> screen.state == 5 && MainScreen.helpLines != null);
		assertTrue(MainScreen.helpLines[0].indexOf("управление") >= 0);
		back(-5);
	}

	@Test
	public void creditsTextScrolls() {
		Phone.menu(4);
		Phone.waitFor(() -> screen.state == 5 && MainScreen.helpLines != null);
		assertTrue(GameScreen2.infoText.indexOf("Ниндзя") >= 0);
		Phone.key(-2);
		// -2 scrolls one line down; two -1 presses go from 1 to 0 and then wrap to the last line.
		assertEquals(1, MainScreen.helpScroll);
		Phone.key(-1);
		Phone.key(-1);
		assertEquals(MainScreen.helpLines.length - 1, MainScreen.helpScroll);
		back(-6);
	}

	@Test
	public void nameFormSavesTheRecordThenShowsTheRecords() {
		GameMidlet.saveScore("Bob", 100);
		screen.score = 250;
		screen.pendingState = 6;
		Phone.shown(6);
		FormScreen form = FormScreen.instance;
		Phone.current(form.form);
		// A name of spaces is saved as "---"; with 250 it ranks above Bob's 100.
		form.nameField.setString("  ");
		form.commandAction(form.okCommand, form.form);
		Phone.shown(3);
		MainScreen records = (MainScreen) screen.currentScreen;
		assertEquals("---", records.names[0]);
		assertEquals(250, records.scores[0]);
		assertEquals("Bob", records.names[1]);
		back(-5);
	}

	@Test
	public void scoresAreKeptInOrder() {
		GameMidlet.saveScore("A", 100);
		GameMidlet.saveScore("B", 300);
		GameMidlet.saveScore("C", 200);
		GameMidlet.saveScore("D", 200);
		// Records read "name&score" by score, highest first; the tie at 200 keeps C, saved first,
		// ahead of D.
		assertEquals("[B&300, C&200, D&200, A&100]", scores());
	}

	@Test
	public void aFullTableKeepsTheTenBest() {
		for (int i = 1; i <= 9; i++)
			GameMidlet.saveScore("P" + i, i * 10);
		// With nine rows filled, 0 qualifies; after Q's 5 fills the table, 5 no longer qualifies
		// but 6 does, and R's 55 pushes Q out, leaving 10 lowest.
		assertTrue(GameMidlet.isHighScore(0));
		GameMidlet.saveScore("Q", 5);
		assertFalse(GameMidlet.isHighScore(5));
		assertTrue(GameMidlet.isHighScore(6));
		GameMidlet.saveScore("R", 55);
		assertEquals("[P9&90, P8&80, P7&70, P6&60, R&55, P5&50, P4&40, P3&30, P2&20, P1&10]", scores());
		assertFalse(GameMidlet.isHighScore(10));
	}

	@Test
	public void aMissingRecordReadsAsEmpty() {
		RmsStore rms = new RmsStore("SCORE");
		assertEquals("", rms.readRecord(0));
		rms.close();
	}

	static String scores() {
		RmsStore rms = new RmsStore("SCORE");
		StringBuffer all = new StringBuffer("[");
		for (int i = 0; i < rms.getRecordCount(); i++)
			all.append(i == 0 ? "" : ", ").append(rms.readRecord(i));
		rms.close();
		return all.append("]").toString();
	}
}
