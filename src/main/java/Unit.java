/**
 * A battle unit: a party member (Camera) or an enemy (Monster). moveSteps always starts as three
 * zeroed entries; the other fields start at Java defaults.
 */
public class Unit {
    public short imageId;
    public byte spriteType;
    public short xPos;
    public boolean visible;
    public byte direction;
    public short level;
    public byte rank;
    public int maxHp;
    public byte element;
    public byte animFrame;
    public short yPos;
    public short speed;
    public short height;
    public byte kind;
    public byte group;
    public byte stance;
    public byte priority;
    public short attackRange;
    public byte status;
    public byte[] moveSteps = new byte[3];
    public short offsetX;
    public short offsetY;
    public boolean isAlive;
    public boolean isFlipped;
    public boolean isActive;
    public byte turnCount;
    public short startX;
    public short startY;
    public short targetX;
    public short targetY;
    public byte cooldown;
    public byte tier;
    /**
     * calcLevelsGained spends this: 500 at level 1 and then 700 at level 2, so 1200 at level 1
     * gives two levels and leaves 0.
     */
    public short exp;
    public int gold;
    public byte weight;
    public boolean isBoss;
    public boolean isHidden;
    public boolean isLocked;
    public boolean isNew;
    /** Screen position in battle (the feet), home slot, and the step of a walk. */
    public int x;
    public int y;
    public int homeX;
    public int homeY;
    public int stepX;
    public int stepY;
    /** The battle sprite, its animation and the step reached in it. */
    public int spriteIndex;
    public byte frameIndex;
    public int anim;
    public int hp;
    public short mp;
    public short maxMp;
    public short atk;
    public short baseAtk;
    public short def;
    public short matk;
    public short mdef;
    public short hitRate;
    public short atkBuff;
    public short defBuff;
    public int bonusDamage;
    public short buffTurns;
    /**
     * Holds a code from Skill's status list; the tests show 3 taking bonusDamage from hp when the
     * turn starts, and 4 stunning the unit.
     */
    public byte effectType;
    public int effectTimer;
    /**
     * rollEscape leaves out units whose alive is false.
     */
    public boolean alive;
    public boolean acted;
    /** The action being taken: 0 attack, 1 skill, 2 item. */
    public int side;
    /** Position 0 to 2 on its side of the battle. */
    public int slot;
    public int defaultSkill;
    /** Rows of skill id, skill level, and the level it is learned at (party) or its weight (enemy). */
    public int[][] skills;
    public int skillCount;
    public short memberId;
    /** The name as glyph frames. */
    public int[] portrait;

    /**
     * Stores anim in frameIndex and resets the step to zero, so setting the same animation again
     * restarts it.
     */
    public static void setAnim(byte anim, Unit unit) {
        unit.frameIndex = anim;
        unit.anim = 0;
    }

    /**
     * Places the feet at x, y directly, while step adds a delta, so calling step each tick walks
     * the unit.
     */
    public static void moveTo(int x, int y, Unit unit) {
        unit.x = x;
        unit.y = y;
    }

    /**
     * A unit at (100, 40) stepped by (-4, 0) stands at (96, 40).
     */
    public static void step(int dx, int dy, Unit unit) {
        unit.x += dx;
        unit.y += dy;
    }
}
