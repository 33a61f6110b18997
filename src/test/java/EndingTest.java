/*
 * Plays battles to their end and checks what follows: a victory's rewards and return to the map, a
 * defeat's save, the continue menu that loads it, and a pause that stops and restarts the music.
 * The first two tests use GameTestBase's stepping helpers and follow battle.lastState through the
 * end states 20 to 29. The pause test instead runs the canvas's own thread under the emulator host
 * and waits on its frameCount. pass() ends a party turn through a refused escape, so the enemy
 * keeps acting until the party falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class EndingTest extends GameTestBase {
	/** Ends each party turn without acting. */
	void pass() {
		BattleScreen.canEscape = false;
		key(-3);
		key(-5);
		key(-5);
	}

	@Test
	public void victoryRewardsLevelsSkillsAndBackToTheMap() {
		fight(0);
		Camera hero = GameState.units[0];
		int skills = hero.skillCount;
		int points = Camera.points;
		int money = Camera.gold;
		HeroStats potions = (HeroStats) canvas.dataHolder.drops.elementAt(0);
		int count = potions.initialized;
		Monster slime = battle.enemies[0];
		// The slime always drops a potion and nothing else.
		slime.drops[0][1] = 101;
		slime.drops[1][1] = 0;
		// At 1 hp the slime falls to the first attack, which ends the battle in state 20.
		slime.hp = 1;
		key(-5);
		key(-5);
		reach(20);
		assertEquals(20, battle.lastState);
		key(-5);
		assertEquals("experience share", 22, battle.lastState);
		boolean learned = false;
		// Presses through the reward states, at most 20 times, until state 23, noting whether the
		// skill-learning state 27 appeared.
		for (int i = 0; i < 20 && battle.lastState != 23; i++) {
			learned |= battle.lastState == 27;
			key(-5);
		}
		assertTrue(learned);
		assertEquals(2, hero.level);
		assertEquals(skills + 1, hero.skillCount);
		assertEquals(points + 10, Camera.points);
		key(-5);
		assertEquals(money + 30, Camera.gold);
		assertEquals(1, Monster.dropList.length);
		assertEquals(slime.drops[0][0], Monster.dropList[0].index);
		key(-5);
		assertEquals(25, battle.lastState);
		assertEquals("the potion is added to the inventory", count + 1, potions.initialized);
		key(-5);
		assertEquals(28, battle.lastState);
		until(canvas.dataHolder, 0, 40);
		ticks(1);
		assertSame(canvas.dataHolder, screen());
		assertEquals(24 * 16, ((Unit) hero).x);
		assertFalse("the beaten slime left the map", ScreenManager.stage.actors[0].active);
		assertNull(Monster.dropList);
		// A second battle right after the win checks that nothing carries over: it starts with two
		// enemies, and dropList was cleared.
		canvas.dataHolder.startBattle(1);
		until(battle, 0, 20);
		playerTurn();
		assertEquals("the next battle starts afresh", 2, battle.enemies.length);
	}

	@Test
	public void defeatSavesAndContinueLoadsTheSlot() {
		fight(0);
		canvas.dataHolder.selectedSlot = 1;
		Camera.gold = 77;
		// Atk 999 makes each enemy hit lethal; for up to 3000 steps the loop passes party turns
		// and ticks otherwise, until defeat (21).
		battle.enemies[0].atk = 999;
		battle.enemies[0].hitRate = 0;
		for (int i = 0; i < 3000 && battle.lastState != 21; i++) {
			if (battle.lastState == 3 && battle.currentUnit instanceof Camera) {
				pass();
			} else {
				ticks(1);
			}
		}
		assertEquals(21, battle.lastState);
		key(-5);
		assertEquals(29, battle.lastState);
		until(canvas.gameScreen, 1, 60);
		assertEquals(1, canvas.gameScreen.state);
		// Slot 1, chosen above, must hold a save after the defeat, with the leader's hp back at
		// its maximum.
		assertNotNull("the game was saved", ScreenManager.open(1));
		assertEquals(GameState.units[0].maxHp, GameState.units[0].hp);

		// Gold is zeroed so that the 77 read back after continuing can only come from the save.
		Camera.gold = 0;
		GameScreen menu = canvas.gameScreen;
		menu.selection = 1;
		key(-5);
		assertEquals(3, menu.state);
		assertTrue(GameState.slotAvailable[1] > 0);
		// -1 moves the selection to slot 2; if that slot is empty (below 0), confirming stays in
		// state 3, and a second -1 reaches a slot that loads (state 12).
		key(-1);
		assertEquals(2, canvas.dataHolder.selectedSlot);
		if (GameState.slotAvailable[2] < 0) {
			key(-5);
			assertEquals("an empty slot refuses", 3, menu.state);
		}
		key(-1);
		key(-5);
		assertEquals(12, menu.state);
		until(canvas.dataHolder, 0, 60);
		ticks(1);
		assertSame(canvas.dataHolder, screen());
		assertEquals(77, Camera.gold);
		assertEquals(24 * 16, ((Unit) GameState.units[GameState.cursor]).x);
		assertEquals(3, GameState.turnCount);
	}

	@Test
	public void pauseStopsTheMusicAndTheFirstKeyResumesIt() throws Exception {
		GameState.toggled = true;
		// The host shows the test's canvas and hides the one it showed before; the loop waits for the new game.
		app.gameCanvas = canvas;
		Display display = Display.getDisplay(app);
		display.setCurrent(canvas);
		frames(1);
		Thread loop = canvas.thread;
		// The loop started by setCurrent is stopped and joined so that newGame runs without it,
		// and startThread then runs the loop on the new game.
		canvas.stopThread();
		loop.join(1000);
		newGame();
		assertTrue(GameState.streaming);
		int track = GameState.startKey;
		canvas.startThread();
		MIDletAccess host = MIDletBridge.getMIDletAccess(app);
		try {
			frames(canvas.frameCount + 3);
			assertSame(canvas, display.getCurrent());
			// pauseApp clears ready and drops the track's stream; after startApp, ready stays
			// false for ten frames until a key arrives.
			host.pauseApp();
			assertFalse(canvas.ready);
			assertNull(GameState.streams[track]);
			Thread.sleep(500);
			host.startApp();
			frames(10);
			assertFalse(canvas.ready);
			int x = ((Unit) GameState.units[GameState.cursor]).x;
			// The unlocking key is consumed without walking, and since the music resumes on its
			// own time, the test polls for up to a second.
			canvas.keyPressed(-4);
			for (int i = 0; i < 100 && GameState.streams[track] == null; i++) {
				Thread.sleep(10);
			}
			assertTrue("input unlocks", canvas.ready);
			assertEquals("the unlocking key does not walk", x, ((Unit) GameState.units[GameState.cursor]).x);
			assertNotNull("the music plays again", GameState.streams[track]);
			frames(canvas.frameCount + 3);
		} finally {
			// The loop is stopped and joined here even after a failed assertion, so it does not
			// keep running once the test ends.
			loop = canvas.thread;
			canvas.stopThread();
			loop.join(1000);
		}
	}

	/** Waits, at most two seconds, until the canvas's own thread has run count frames. */
	private void frames(int count) throws InterruptedException {
		for (int i = 0; i < 200 && canvas.frameCount < count; i++) {
			Thread.sleep(10);
		}
		assertTrue("frames advance", canvas.frameCount >= count);
	}
}
