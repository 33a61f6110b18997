import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Stops the game loop of the GameAppBase that MidletRunner started, and gives each test a new
 * GameCanvas driven frame by frame: a key, then ticks, then a paint.
 */
@RunWith(MidletRunner.class)
public abstract class GameTestBase {
	static GameAppBase app;
	GameCanvas canvas;

	@Before
	public void start() throws Exception {
		if (app == null) {
			app = (GameAppBase) MidletRunner.midlet;
			app.gameCanvas.stopThread();
			Thread.sleep(100);
		}
		canvas = new GameCanvas(app);
		canvas.ready = true;
	}

	void ticks(int n) {
		for (int i = 0; i < n; i++) {
			canvas.tick();
			paint();
		}
	}

	void paint() {
		canvas.paint(Image.createImage(240, 320).getGraphics());
	}

	void key(int code) {
		canvas.keyPressed(code);
		ticks(1);
	}

	GameState screen() {
		return GameCanvas.currentScreen;
	}

	/** Runs frames until the current screen is screen in state, at most limit frames. */
	void until(GameState screen, int state, int limit) {
		for (int i = 0; i < limit && !(screen() == screen && screen.state == state); i++) {
			ticks(1);
		}
	}
}
