/**
 * Static combat formulas: hit, evasion and escape rolls, buffed stats, damage and healing with an
 * element matchup table, enemy reward scoring and level-ups. Random parts come from
 * GameCanvas.randomInt.
 */
public class CombatCalc {
    /**
     * Indexed [defender element][attacker element], in tenths: 15 gives 1.5 times, 6 gives 0.6
     * times, and 10 is neutral once divided by 1000 with the 90 to 110 roll.
     */
    private static byte[][] matchupTable = {{10, 10, 15, 6, 10}, {10, 10, 6, 15, 10}, {6, 15, 10, 10, 10}, {15, 6, 10, 10, 10}, {10, 10, 10, 10, 10}};

    public static boolean isHit(Unit attacker) {
        return GameCanvas.randomInt(0, 99) <= attacker.hitRate;
    }

    public static boolean isEvaded(Unit attacker, Unit defender) {
        // With speeds 10 against 30, the threshold is 1400 / 40 + 30 = 65. If both speeds are 0,
        // the division throws ArithmeticException.
        return GameCanvas.randomInt(0, 99) > ((attacker.speed * 140) / (attacker.speed + defender.speed)) + 30;
    }

    public static int getPhysAttack(Unit unit) {
        // atkBuff is a percentage: atk 100 with bonus 20 gives 120.
        return (unit.atk * (unit.atkBuff + 100)) / 100;
    }

    public static int getMagicAttack(Unit unit) {
        return (unit.matk * (unit.atkBuff + 100)) / 100;
    }

    public static int getPhysDefense(Unit unit) {
        return (unit.def * (unit.defBuff + 100)) / 100;
    }

    public static int getMagicDefense(Unit unit) {
        return (unit.mdef * (unit.defBuff + 100)) / 100;
    }

    public static int calcDamage(Unit attacker, Unit defender, boolean critical) {
        // The result is at least 1. Attack 50 against defense 20 at matchup 15, roll 100, no
        // critical: 30 * 15 * 100 / 1000 = 45.
        return Math.max(1, ((((getPhysAttack(attacker) - getPhysDefense(defender)) * matchupTable[defender.element][attacker.element]) * (GameCanvas.randomInt(0, 20) + 90)) * (critical ? 2 : 1)) / 1000);
    }

    public static int calcMagicDamage(Unit attacker, Unit defender, int level, int power, boolean critical) {
        // The skill part for power 20 at level 3 is 20 * 3 * 2 / 10 + 20 = 32.
        return Math.max(1, ((((((power * 3) * (level - 1)) / 10) + power + (getMagicAttack(attacker) - getMagicDefense(defender))) * matchupTable[defender.element][attacker.element]) * (GameCanvas.randomInt(0, 20) + 90)) * (critical ? 2 : 1) / 1000);
    }

    public static int calcHeal(Unit healer, int level, int power) {
        // No matchup and no minimum: power 20 at level 1 with magic attack 10 and roll 100 gives
        // 20 + 60 = 80.
        return ((((power * 3) * (level - 1)) / 10) + power) + ((getMagicAttack(healer) * 6) * (GameCanvas.randomInt(0, 20) + 90)) / 100;
    }

    public static int calcPartyScore(Unit[] enemies, Unit[] party) {
        int maxLevel = 0;
        for (int i = 0; i < party.length; i++) {
            maxLevel = Math.max(maxLevel, party[i].level);
        }
        int total = 0;
        for (int i = 0; i < enemies.length; i++) {
            // Reward changes by 10% per level against the strongest party member: level 5 against
            // 7 gives 80%. Every enemy must be a Monster.
            total += (((Monster) enemies[i]).reward * (((enemies[i].level - maxLevel) * 10) + 100)) / 100;
        }
        return Math.max(total, 1);
    }

    // Consumes the experience spent on each level gained and returns how many levels were gained.
    public static int calcLevelsGained(Unit unit) {
        int level = unit.level;
        while (true) {
            int needed;
            if (level == 1) {
                needed = 500;
            } else {
                // A unit at level 2 with 1300 experience pays 700, reaches level 3 with 600 left,
                // needs 800 and stops with 1. unit.level itself is not changed.
                needed = 500 + 100 * level;
            }
            if (unit.exp < needed) {
                return level - unit.level;
            }
            level++;
            unit.exp -= needed;
        }
    }

    public static boolean rollEscape(Unit[] party, Unit[] enemies) {
        int roll = GameCanvas.randomInt(1, 100);
        int maxParty = 0;
        int maxEnemy = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].alive) {
                maxParty = Math.max(maxParty, party[i].level);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                maxEnemy = Math.max(maxEnemy, enemies[i].level);
            }
        }
        // Dead units are ignored. Party level 15 against 10 escapes on rolls up to 30.
        return roll <= ((maxParty - maxEnemy) * 2) + 20;
    }

    public static int calcBonus(Skill skill, Unit unit) {
        // hp 149 adds 2.
        return skill.cost + (unit.hp / 50);
    }
}
