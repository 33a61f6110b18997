import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestBase {
	@Test
	public void splashLogoSoundQuestionIntroThenMenuWithMusic() {
		canvas.ready = false;
		GameState.toggled = false;
		ticks(5);
		canvas.keyPressed(-7);
		ticks(1);
		assertFalse("a key before ten frames does not unlock", canvas.ready);
		ticks(5);
		key(-7);
		assertTrue(canvas.ready);
		assertEquals(-6, canvas.gameScreen.state);
		until(canvas.gameScreen, 6, 40);
		assertEquals(6, canvas.gameScreen.state);
		key(-6);
		assertTrue(GameState.toggled);
		assertEquals(14, GameState.startKey);
		assertEquals(-7, canvas.gameScreen.state);
		until(canvas.gameScreen, 1, 200);
		assertEquals(1, canvas.gameScreen.state);
		assertEquals(0, GameState.startKey);
		assertEquals(-1, GameState.startIndex);
	}
}
