/*
 * Drives whole battles through GameTestBase helpers: fight starts a battle, key sends a key code,
 * and the tests follow battle.lastState from state to state. Each test walks one path of the
 * battle menu (attack, skill, item, escape, shop or the overlay menu) or the start of a turn. It
 * then checks the unit fields and the shared GameState, Camera and ScreenManager values that path
 * changes. leave, reach, until, ticks and playerTurn advance the game between key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameTestBase {
	@Test
	public void attackWalksUpHitsAndTheFallenLeave() {
		fight(2);
		Monster wolf = battle.enemies[0];
		// From the turn's opening state, -5 reaches target choice (4), and -2 moves the choice to
		// the second enemy.
		key(-5);
		assertEquals(4, battle.lastState);
		key(-2);
		assertTrue(battle.enemies[1].alive);
		key(-5);
		leave(4);
		int hp = wolf.hp + battle.enemies[1].hp;
		reach(3);
		assertTrue("hp falls", wolf.hp + battle.enemies[1].hp < hp || !battle.enemies[1].alive);
		// At 1 hp the second attack fells the wolf, so the test can watch it die and walk off.
		battle.enemies[1].hp = 1;
		playerTurn();
		key(-5);
		key(-2);
		key(-5);
		// The 400-tick cap makes a stalled animation fail the assertion instead of hanging the
		// test.
		for (int i = 0; i < 400 && battle.enemies[1].alive; i++) {
			ticks(1);
		}
		assertFalse(battle.enemies[1].alive);
		until(battle, 0, 1);
		for (int i = 0; i < 400 && battle.lastState != 3 && battle.lastState != 20; i++) {
			ticks(1);
		}
		assertTrue("the fallen wolf walked off to the left", ((Unit) battle.enemies[1]).x < 0);
	}

	@Test
	public void skillsNeedMpWhichIsPaidOnConfirm() {
		fight(2);
		Camera hero = (Camera) battle.currentUnit;
		int cost = GameState.actionTable[hero.skills[1][0]].cost;
		// One MP short, the skill confirms into state 15, and the next -5 returns to the skill
		// list (17) without paying.
		hero.mp = (short) (cost - 1);
		key(-4);
		key(-5);
		assertEquals(17, battle.lastState);
		key(-2);
		assertEquals(1, ScreenManager.cursor);
		key(-5);
		assertEquals(15, battle.lastState);
		key(-5);
		assertEquals(17, battle.lastState);
		// With 20 MP the same skill reaches target choice (4), and the cost is paid only on the
		// final -5, leaving 20 - cost.
		hero.mp = 20;
		key(-2);
		key(-5);
		assertEquals(4, battle.lastState);
		key(-5);
		assertEquals(20 - cost, hero.mp);
		leave(7);
		reach(3);
		assertEquals("the next turn comes", 3, battle.lastState);
	}

	@Test
	public void itemsHealTheOwnSideAndAreUsedUp() {
		fight(0);
		for (int i = 0; i < battle.party.length; i++) {
			// Starting at 10 hp leaves room for the heal to show: 10 becomes the 60 checked at the
			// end.
			battle.party[i].hp = 10;
		}
		key(-4);
		key(-4);
		key(-5);
		assertEquals(18, battle.lastState);
		assertEquals("potions, ethers and revives", 3, GameState.availableItems.size());
		HeroStats potion = GameState.selectedSkillInfo;
		assertEquals(55, potion.index);
		key(-5);
		key(-5);
		leave(4);
		reach(3);
		// After one use, the potion's initialized count reads 5.
		assertEquals(5, potion.initialized);
		assertEquals(60, battle.party[0].hp);
	}

	@Test
	public void theEnemyActsOnItsTurn() {
		fight(0);
		BattleScreen.canEscape = false;
		int hp = 0;
		for (int i = 0; i < battle.party.length; i++) {
			hp += battle.party[i].hp;
			// Slow members never evade the slime.
			battle.party[i].speed = 1;
		}
		// Each refused escape (state 15) passes one party turn; at most three are passed before a
		// Monster must hold the turn.
		for (int turn = 0; turn < 3; turn++) {
			key(-3);
			key(-5);
			assertEquals("escape refused", 15, battle.lastState);
			key(-5);
			if (battle.currentUnit instanceof Monster) {
				break;
			}
		}
		assertTrue(battle.currentUnit instanceof Monster);
		// playerTurn runs the monster's action, after which the party's summed hp must have
		// fallen.
		playerTurn();
		int after = 0;
		for (int i = 0; i < battle.party.length; i++) {
			after += battle.party[i].hp;
		}
		assertTrue("the slime bit a party member", after < hp);
	}

	@Test
	public void escapeSucceedsBackToTheMap() {
		fight(0);
		for (int i = 0; i < battle.party.length; i++) {
			battle.party[i].level = 50;
		}
		BattleScreen.canEscape = true;
		// With canEscape true, -3 then -5 reaches state 14, and -5 again reaches 28, which returns
		// to the map screen.
		key(-3);
		key(-5);
		assertEquals(14, battle.lastState);
		key(-5);
		assertEquals(28, battle.lastState);
		until(canvas.dataHolder, 0, 40);
		ticks(1);
		assertSame(canvas.dataHolder, screen());
		// 24 cells of 16 pixels: the leader's y is back at cell 24.
		assertEquals("the leader stands where the battle began", 24 * 16, ((Unit) GameState.units[0]).y);
	}

	@Test
	public void shopChecksThePriceThenBuys() {
		fight(0);
		// From state 3, -4 three times and then -5 opens the shop (30) on item 55; with no gold
		// the purchase stops at state 33.
		Camera.gold = 0;
		key(-4);
		key(-4);
		key(-4);
		key(-5);
		assertEquals(30, battle.lastState);
		assertEquals(55, GameState.selectedSkillInfo.index);
		key(-5);
		assertEquals(31, battle.lastState);
		key(-4);
		assertEquals(2, ScreenManager.multiplier);
		key(-5);
		assertEquals(32, battle.lastState);
		key(-5);
		assertEquals("not enough money", 33, battle.lastState);
		key(-5);
		assertEquals(30, battle.lastState);
		// With 100 gold, two items (multiplier 2) leave 60, so each costs 20, and the first drop
		// entry's count rises to 8.
		Camera.gold = 100;
		key(-5);
		key(-4);
		key(-5);
		key(-5);
		assertEquals(30, battle.lastState);
		assertEquals(60, Camera.gold);
		assertEquals(8, ((HeroStats) canvas.dataHolder.drops.elementAt(0)).initialized);
	}

	@Test
	public void battleMenuClosesOrReturnsToTheMainMenu() {
		fight(0);
		// -6 opens the overlay and -7 closes it back to state 3; pressing -6 twice leaves for the
		// game screen in state 1.
		key(-6);
		assertTrue(GameState.usingOverlay);
		key(-7);
		assertFalse(GameState.usingOverlay);
		assertEquals(3, battle.lastState);
		key(-6);
		key(-6);
		until(canvas.gameScreen, 1, 40);
		assertSame(canvas.gameScreen, screen());
		assertEquals(1, canvas.gameScreen.state);
	}

	@Test
	public void statusesActWhenATurnStarts() {
		fight(0);
		BattleScreen.canEscape = false;
		Unit first = battle.currentUnit;
		for (int i = 0; i < battle.party.length; i++) {
			// Every member but the first gets status 3 with 7 bonus damage for 2 turns, so the
			// first turn starts clean and each later member starts its turn 7 hp down.
			battle.party[i].effectType = battle.party[i] == first ? 0 : (byte) 3;
			battle.party[i].bonusDamage = 7;
			battle.party[i].buffTurns = 2;
		}
		key(-3);
		key(-5);
		key(-5);
		playerTurn();
		Unit second = battle.currentUnit;
		assertEquals("poison took its toll", second.maxHp - 7, second.hp);
		second.effectType = 4;
		key(-3);
		key(-5);
		key(-5);
		playerTurn();
		Unit third = battle.currentUnit;
		assertEquals(third.maxHp - 7, third.hp);
		third.effectType = 4;
		// setState(3) restarts the current turn so the third member's stun applies: its menu opens
		// on the items (18), and from there -3 presses wrap round to the shop (30).
		battle.setState((byte) 3);
		key(-5);
		assertEquals("a stunned unit starts on the items", 18, battle.lastState);
		key(-7);
		key(-3);
		key(-3);
		key(-5);
		assertEquals("and wraps from items over escape to the shop", 30, battle.lastState);
	}
}
