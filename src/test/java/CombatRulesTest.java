/*
 * Checks CombatCalc's formulas directly on bare Monster units, with no battle running. unit()
 * copies atk into both atk and matk and def into both def and mdef, and marks the unit alive, so
 * one helper serves the physical and the magic cases. Results that depend on random rolls are
 * checked as ranges over 50 to 200 tries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatRulesTest {
	private static Unit unit(int level, int atk, int def, int speed, int element) {
		Unit u = new Monster();
		u.level = (short) level;
		u.atk = (short) atk;
		u.matk = (short) atk;
		u.def = (short) def;
		u.mdef = (short) def;
		u.speed = (short) speed;
		u.element = (byte) element;
		u.alive = true;
		return u;
	}

	@Test
	public void physicalDamageFollowsBuffsElementsAndCriticals() {
		Unit attacker = unit(1, 50, 0, 10, 2);
		Unit defender = unit(1, 0, 20, 10, 0);
		for (int i = 0; i < 50; i++) {
			int damage = CombatCalc.calcDamage(attacker, defender, false);
			// Atk 50 minus def 20 is 30, element 2 against 0 scales it to 45, and the roll spans
			// 40 to 49; a critical doubles 45 to 90 before the roll, hence 81 to 99.
			assertTrue("30 x1.5 within the 90-110% roll: " + damage, damage >= 40 && damage <= 49);
			int critical = CombatCalc.calcDamage(attacker, defender, true);
			assertTrue(critical >= 81 && critical <= 99);
		}
		// Buffs are percents: atkBuff 100 doubles atk 50 to 100, and defBuff 50 raises def 20 to
		// 30.
		attacker.atkBuff = 100;
		defender.defBuff = 50;
		int buffed = CombatCalc.calcDamage(attacker, defender, false);
		assertTrue("(100 - 30) x1.5: " + buffed, buffed >= 94 && buffed <= 115);
		assertEquals("never below 1", 1, CombatCalc.calcDamage(unit(1, 1, 0, 1, 4), unit(1, 0, 99, 1, 4), false));
	}

	@Test
	public void magicAndHealsGrowWithTheSkillLevel() {
		Unit caster = unit(1, 10, 0, 10, 4);
		int damage = CombatCalc.calcMagicDamage(caster, unit(1, 0, 0, 10, 4), 3, 20, false);
		assertTrue("20 + 12 + 10: " + damage, damage >= 37 && damage <= 46);
		int heal = CombatCalc.calcHeal(caster, 1, 30);
		assertTrue("30 + 60 x roll: " + heal, heal >= 84 && heal <= 96);
	}

	@Test
	public void evasionNeedsTheFasterDefender() {
		for (int i = 0; i < 100; i++) {
			assertFalse(CombatCalc.isEvaded(unit(1, 0, 0, 10, 0), unit(1, 0, 0, 10, 0)));
		}
		boolean evaded = false;
		for (int i = 0; i < 200; i++) {
			// Speed 99 against speed 1 must evade at least once in 200 tries, while equal speeds
			// never evade.
			evaded |= CombatCalc.isEvaded(unit(1, 0, 0, 1, 0), unit(1, 0, 0, 99, 0));
		}
		assertTrue(evaded);
	}

	@Test
	public void experienceShareLevelsAndEscape() {
		Monster slime = (Monster) unit(7, 0, 0, 1, 0);
		slime.reward = 600;
		Unit hero = unit(5, 0, 0, 1, 0);
		assertEquals("level 7 against 5 gives 120%", 720, CombatCalc.calcPartyScore(new Unit[] {slime}, new Unit[] {hero}));
		hero.level = 1;
		hero.exp = 1200;
		// 1200 covers 500 and then 700 exactly, so two levels are gained and exp is spent to 0.
		assertEquals("500 for level 1, 700 for level 2", 2, CombatCalc.calcLevelsGained(hero));
		assertEquals(0, hero.exp);
		hero.level = 60;
		assertTrue(CombatCalc.rollEscape(new Unit[] {hero}, new Unit[] {slime}));
		hero.level = 1;
		slime.level = 20;
		assertFalse(CombatCalc.rollEscape(new Unit[] {hero}, new Unit[] {slime}));
		hero.alive = false;
		hero.level = 99;
		assertFalse("the fallen do not count", CombatCalc.rollEscape(new Unit[] {hero}, new Unit[] {slime}));
	}

	@Test
	public void damageOverTimeFollowsTheTargetsHp() {
		Skill poison = new Skill();
		poison.cost = 3;
		Unit target = unit(1, 0, 0, 1, 0);
		target.hp = 275;
		// 275 × 3 / 100 is 8.25, truncated to 8: cost works as the percent of the target's current
		// hp.
		assertEquals(8, CombatCalc.calcBonus(poison, target));
	}
}
