/**
 * A party member, loaded from /bin/g.g: it fights as a Unit and walks the map. Its map position
 * is the Unit's x, y in pixels while the map shows; the statics are the map's scroll and the
 * party's purse.
 */
public class Camera extends Unit {
	/** Map scroll in pixels. */
	public static int x;
	public static int y;
	/** Money, spent in the shop. */
	public static int gold;
	/**
	 * Written to the save and read back beside gold and coins.
	 */
	public static int points;
	/** Shop coins; nothing in the game grants them. */
	public static int coins;

	/**
	 * Base values that levelUp grows by a tenth; res and luck also feed mdef and hitRate in init.
	 */
	public short baseHp;
	public short baseDef;
	public short res;
	public short luck;
	/** Map image and sprite, battle image and sprite. */
	public byte[] actions = new byte[4];
	/** Equipment to fall back on for a slot without an item. */
	public short[] stats = new short[4];
	public short[] skillIds = new short[4];
	public short[] skillLevels = new short[4];
	public HeroStats[] heroStats;
	public int timer;
	public int timerLimit;
	public boolean active;
	public boolean flag;
	public boolean hasSprite;
	public boolean hidden;
	public int imageName;
	public int spriteName;
	/** Map position kept while a battle uses x, y. */
	public int spawnX;
	public int spawnY;

	/** Battle stats from the loaded values and the four equipped items; full hp and mp. */
	public void init(HeroStats[] equipment) {
		// Each equipment entry adds its hp, str, def, intel, res, agi and luck onto the stats
		// already loaded, so init must run once per member.
		for (int i = 0; i < equipment.length; i++) {
			maxHp += equipment[i].hp;
			atk += equipment[i].str;
			def += equipment[i].def;
			matk += equipment[i].intel;
			mdef += equipment[i].res;
			speed += equipment[i].agi;
			hitRate += equipment[i].luck;
		}
		matk += baseAtk;
		mdef += res;
		// Hit rate gains 70 plus luck on top of the items' luck; e.g. from 0, luck 5 and items
		// giving 3 make 78.
		hitRate += 70 + luck;
		hp = maxHp;
		mp = maxMp;
		alive = true;
		hasSprite = true;
		// The same copy GameState.selectSlot makes after loading a save.
		imageName = actions[0];
		spriteName = actions[1];
		imageId = actions[2];
		spriteIndex = actions[3];
	}

	/** One level up: the stats grow by a tenth of their base values, and hp and mp refill. */
	public void levelUp() {
		level++;
		// Integer division: baseHp 95 adds 9 per level, and a base below 10 adds nothing.
		maxHp += baseHp / 10;
		atk += baseAtk / 10;
		def += baseDef / 10;
		matk += baseAtk / 10;
		mdef += res / 10;
		hp = maxHp;
		mp = maxMp;
	}

	/** Faces direction (0 up, 1 right, 2 down, 3 left); still restarts the walk animation. */
	public void select(byte direction, boolean still) {
		this.direction = direction;
		if (still) {
			// Turning while walking leaves anim where it was.
			anim = 0;
		}
	}

	/**
	 * Writes Unit's x and y, which the static Camera.x and Camera.y hide inside this class.
	 */
	public void setPosition(int px, int py) {
		super.x = px;
		super.y = py;
	}

	/** Puts the member on map tile column, row. */
	public void moveTo(int column, int row) {
		// Tiles are 16 pixels, so column 3, row 2 becomes pixel 48, 32.
		setPosition(column * 16, row * 16);
	}

	/**
	 * Makes the member visible again and zeroes the step offsets it inherits from Unit.
	 */
	public void reset() {
		hidden = false;
		stepX = 0;
		stepY = 0;
	}
}
