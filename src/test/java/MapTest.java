/*
 * Starts a new game and checks the loaded party, drops, masks, stage and start position. Then
 * presses keys frame by frame to walk the leader into an enemy and open a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameTestBase {
	@Test
	public void newGameLoadsThePartyAndOpensTheMap() {
		newGame();
		Camera hero = GameState.units[0];
		assertEquals("base, armour and robe", 100 + 15 + 10, hero.maxHp);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals("armour of bonus 1 gives a tenth more", 11, hero.heroStats[1].def);
		// Total defence is 10 plus the armour's 11 from heroStats[1].
		assertEquals(10 + 11, hero.def);
		assertEquals(20 + 8, hero.atk);
		assertEquals(3, canvas.dataHolder.drops.size());
		assertEquals(6, ((HeroStats) canvas.dataHolder.drops.elementAt(0)).initialized);
		assertFalse(Mask.enabled[105]);
		assertTrue(Mask.enabled[100]);
		assertSame(ScreenManager.stages[2], ScreenManager.stage);
		assertEquals(0, ScreenManager.contactSlots[0].rank);
		assertEquals(2, ScreenManager.contactSlots[0].index);
		assertSame(canvas.dataHolder, screen());
		assertEquals(0, canvas.dataHolder.state);
		assertEquals(3, GameState.turnCount);
		// Positions are in pixels; 24 * 16 is 384.
		assertEquals(24 * 16, ((Unit) hero).x);
		assertNotNull(FrameDrawer.frameData);
		// A switch to state 54 through the state machine must come back to the map within 40
		// frames.
		canvas.stateMachine.changeState(null, canvas.dataHolder, (byte) 54);
		until(canvas.dataHolder, 0, 40);
		assertSame("the map opens with no state before it", canvas.dataHolder, screen());
	}

	@Test
	public void walkingFollowsTheLeaderAndAnEnemyStartsABattle() {
		newGame();
		Camera hero = GameState.units[0];
		key(-4);
		// One press of -4 moves x by one step of 16, from 384 to 400.
		assertEquals(25 * 16, ((Unit) hero).x);
		key(-3);
		key(-1);
		key(-1);
		assertEquals(22 * 16, ((Unit) hero).y);
		// The view centres the leader: with x at 400, Camera.x is 400 + 8 - 120 = 288, putting the
		// middle of the 16-wide unit at column 120.
		assertEquals(((Unit) hero).x + 8 - 120, Camera.x);
		assertEquals(((Unit) hero).y + 8 - 160, Camera.y);
		key(-1);
		key(-1);
		assertEquals("the enemy's tile is not walked onto", 21 * 16, hero.spawnY);
		// The state machine already holds the battle before screen() follows, which is why until
		// waits up to 20 frames.
		assertSame(canvas.battleScreen, canvas.stateMachine.currentState);
		until(canvas.battleScreen, 0, 20);
		assertSame(canvas.battleScreen, screen());
		// One enemy with 40 hp faces a party of three.
		assertEquals(1, canvas.battleScreen.enemies.length);
		assertEquals(40, canvas.battleScreen.enemies[0].hp);
		assertEquals(3, canvas.battleScreen.party.length);
	}
}
