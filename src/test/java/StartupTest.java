/*
 * Runs the opening from state -6 through the sound question in state 6 to the menu in state 1. It
 * accepts sound with -6 once and declines with -7 once, then checks whether music plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestBase {
	@Test
	public void logoSoundQuestionIntroThenMenuWithMusic() {
		GameState.toggled = false;
		assertEquals(-6, canvas.gameScreen.state);
		until(canvas.gameScreen, 6, 40);
		assertEquals(6, canvas.gameScreen.state);
		key(-6);
		assertTrue(GameState.toggled);
		// startKey is 14 while the intro runs and back to 0 by the menu.
		assertEquals(14, GameState.startKey);
		assertEquals(-7, canvas.gameScreen.state);
		until(canvas.gameScreen, 1, 200);
		assertEquals(1, canvas.gameScreen.state);
		assertEquals(0, GameState.startKey);
		assertEquals(-1, GameState.startIndex);
		assertNotNull("music 0 plays", GameState.streams[0]);
	}

	@Test
	public void rightSoftKeyLeavesTheSoundOff() {
		GameState.toggled = true;
		until(canvas.gameScreen, 6, 40);
		key(-7);
		assertFalse(GameState.toggled);
		until(canvas.gameScreen, 1, 200);
		assertEquals(1, canvas.gameScreen.state);
		assertFalse(GameState.streaming);
	}
}
