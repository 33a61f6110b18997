/*
 * Puts the main menu on a chosen entry and presses keys one frame at a time. Checks the selection
 * wrap, the state each entry opens, the sound setting, help paging, the about text, the site
 * request and the exit confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {
	/**
	 * Resets the menu to state 1 on the given entry and runs a frame, so each test starts from the
	 * same menu whatever earlier tests left.
	 */
	private GameScreen menu(int selection) {
		GameScreen menu = canvas.gameScreen;
		menu.changeState(menu.state, (byte) 1, true, true);
		menu.selection = (byte) selection;
		ticks(1);
		return menu;
	}

	@Test
	public void mainMenuWrapsAndOpensEachEntry() {
		GameScreen menu = menu(0);
		// From entry 0, -3 wraps back to the last entry, 6, and -4 then wraps forward to 0.
		key(-3);
		assertEquals(6, menu.selection);
		key(-4);
		assertEquals(0, menu.selection);
		// Menu state opened by each entry index in order; entry 0 opens 11 and entry 6 opens 14.
		int[] screens = {11, 3, 1, 5, 2, 4, 14};
		for (int entry = 0; entry < screens.length; entry++) {
			menu(entry);
			key(-5);
			assertEquals("entry " + entry, screens[entry], menu.state);
		}
	}

	@Test
	public void soundSettingFlipsAndPlaysOrStops() {
		GameScreen menu = menu(3);
		// Cleared first so the press of -4 in state 5 is seen to set it.
		GameState.toggled = false;
		key(-5);
		assertEquals(5, menu.state);
		key(-4);
		assertTrue(GameState.toggled);
		key(-5);
		assertEquals(1, menu.state);
		assertEquals(3, menu.selection);
		assertTrue("the current track plays", GameState.streaming);
		assertEquals(-1, GameState.startIndex);
		menu(3);
		// On reopening, -3 then -7 leaves the setting off, and nothing streams.
		key(-5);
		key(-3);
		key(-7);
		assertFalse(GameState.toggled);
		assertFalse(GameState.streaming);
		assertEquals(1, menu.state);
	}

	@Test
	public void helpTopicsWrapAndTextsPageByThirteenRows() {
		GameScreen menu = menu(4);
		key(-5);
		assertEquals(2, menu.state);
		// From topic 0, -1 wraps to the last topic, 4, and -2 wraps back to 0.
		key(-1);
		assertEquals(4, menu.selection);
		key(-2);
		assertEquals(0, menu.selection);
		key(-5);
		assertEquals(22, menu.state);
		assertEquals(13, GameState.rowsPerPage);
		assertTrue("a topic's text takes two pages", GameState.pageCount >= 2);
		for (int i = 0; i < GameState.listData.length; i++) {
			// Every wrapped row must fit in 240 - 56 = 184 pixels.
			assertTrue(GameState.drawer.measure(GameState.listData[i], 0, GameState.listData[i].length) <= 240 - 56);
		}
		key(-4);
		// -4 pages forward to 1; two -3 presses go to 0 and then wrap to the last page.
		assertEquals(1, GameState.pageIndex);
		key(-3);
		key(-3);
		assertEquals(GameState.pageCount - 1, GameState.pageIndex);
		// -7 backs out one level at a time: text to topics in state 2, then topics to the menu in
		// state 1.
		key(-7);
		assertEquals(2, menu.state);
		key(-7);
		assertEquals(1, menu.state);
	}

	@Test
	public void aboutWrapsTheContactLinesAndGoesBack() {
		GameScreen menu = menu(5);
		// The lines are joined before opening so the wrapped lines can be compared with them
		// character for character.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < menu.contactInfo.length; i++) {
			text.append(menu.contactInfo[i]);
		}
		key(-5);
		assertEquals(4, menu.state);
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < menu.contactInfo.length; i++) {
			assertTrue(menu.contactInfo[i], GameData.font.stringWidth(menu.contactInfo[i]) <= 240);
			shown.append(menu.contactInfo[i]);
		}
		assertEquals("the contact lines are wrapped whole", text.toString(), shown.toString());
		key(-7);
		assertEquals(1, menu.state);
		// Going back keeps entry 5 selected.
		assertEquals(5, menu.selection);
	}

	@Test
	public void moreGamesAsksThePhoneToOpenTheSite() throws Exception {
		menu(2);
		// Cleared so only this press's message counts; the loop below polls up to 50 times, 20 ms
		// apart, for it to arrive.
		MidletRunner.messages.removeAllElements();
		key(-5);
		for (int i = 0; i < 50 && MidletRunner.messages.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(String.valueOf(MidletRunner.messages), MidletRunner.messages.toString().indexOf("http://wap.games.example") >= 0);
	}

	@Test
	public void exitConfirmsThenQuits() {
		GameScreen menu = menu(6);
		key(-5);
		assertEquals(14, menu.state);
		key(-6);
		assertEquals(1, menu.state);
		menu(6);
		key(-5);
		key(-7);
		// -7 in the confirmation moves to state -8 without yet asking the canvas to quit.
		assertEquals(-8, menu.state);
		assertFalse(canvas.destroyRequested);
		// Straight to the screen: a tick would end the one MIDlet the tests share.
		menu.onKeyPressed(-7);
		assertTrue(canvas.destroyRequested);
	}
}
