/*
 * Drives the game by hand rather than through its own loop. The first setup takes the MIDlet,
 * stops its canvas thread once, and waits 100 ms for it to halt. Each test then builds on key,
 * ticks and paint, and the wait loops tick until a screen or battle state appears or a frame limit
 * runs out.
 */
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Stops the game loop of the GameAppBase that MidletRunner started, and gives each test a new
 * GameCanvas driven frame by frame: a key, then ticks, then a paint.
 */
@RunWith(MidletRunner.class)
public abstract class GameTestBase {
	/**
	 * Static, so the game loop is stopped only once per run and later setups reuse the same app.
	 */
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
		// A new 240 by 320 off-screen image each frame, so painting never touches the emulated
		// display.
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
		// When the limit runs out the loop just ends without failing, so callers assert the state
		// themselves afterwards.
		for (int i = 0; i < limit && !(screen() == screen && screen.state == state); i++) {
			ticks(1);
		}
	}

	/** Menu entry 0, up to the map. */
	void newGame() {
		GameScreen menu = canvas.gameScreen;
		// Forces the menu into state 1 on entry 0 before -5 opens it; up to 40 frames then wait
		// for the map in state 0.
		menu.changeState(menu.state, (byte) 1, true, true);
		menu.selection = 0;
		key(-5);
		until(canvas.dataHolder, 0, 40);
		ticks(1);
	}

	BattleScreen battle;

	/** A new game, then the battle with map enemy k, up to the first party member's turn. */
	void fight(int enemy) {
		newGame();
		canvas.dataHolder.startBattle(enemy);
		battle = canvas.battleScreen;
		until(battle, 0, 20);
		playerTurn();
	}

	/** Frames until a party member may choose an action. */
	void playerTurn() {
		// State 3 ends the wait only when the acting unit is a Camera, so enemy turns in state 3
		// are ticked past; the assert below fails if 400 frames pass first.
		for (int i = 0; i < 400 && !(battle.lastState == 3 && battle.currentUnit instanceof Camera); i++) {
			ticks(1);
		}
		assertEquals(3, battle.lastState);
	}

	/** Frames until the battle reaches state. */
	void reach(int state) {
		// Like until, gives up silently after 400 frames.
		for (int i = 0; i < 400 && battle.lastState != state; i++) {
			ticks(1);
		}
	}

	/** Frames until the battle leaves state. */
	void leave(int state) {
		for (int i = 0; i < 400 && battle.lastState == state; i++) {
			ticks(1);
		}
	}
}
