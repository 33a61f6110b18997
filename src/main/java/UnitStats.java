/**
 * Plain data holder with no behavior. moveSteps always starts as three zeroed entries; the other
 * fields start at Java defaults.
 */
public class UnitStats {
    public short imageId;
    public byte spriteType;
    public short xPos;
    public boolean visible;
    public byte direction;
    public byte level;
    public byte rank;
    public short maxHp;
    public byte element;
    public byte animFrame;
    public short yPos;
    public byte speed;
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
    public short exp;
    public int gold;
    public byte weight;
    public boolean isBoss;
    public boolean isHidden;
    public boolean isLocked;
    public boolean isNew;
}
