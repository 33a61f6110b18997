/**
 * An enemy, filled from its /bin/mon record when a battle loads.
 */
public class Monster extends Unit {
	/** Items dropped in the battle being won. */
	public static HeroStats[] dropList;
	/**
	 * Set by ScreenManager.startBattle from the enemy's wave; it picks the record loaded.
	 */
	public short fileIndex;
	/** Experience shared by the party. */
	public short reward;
	/**
	 * Filled from the monster's record along with the other battle stats.
	 */
	public short maxAtk;
	public byte flags;
	/** Rows of item, chance in percent, and bonus level. */
	public short[][] drops;
	public boolean loaded;
}
