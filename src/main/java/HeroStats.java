/**
 * Builds one unit's stats from the shared dataBuffer, which loadEquipTable fills with records of
 * recordSize bytes each. load combines byte pairs big-endian into values at offsets 2 through 36
 * of the chosen record. It keeps each unscaled stat in its base field and lets a non-negative
 * bonusOverride replace the record's bonus. evade is evadeRaw / 4 and expShare is weight / 4. When
 * tier is at most 7, applyLevel sets each stat to base × (10 + level) / 10, so level 5 turns a
 * base of 20 into 30. Other tiers keep their base values.
 */
public class HeroStats {
	short index;
	byte tier;
	byte kind;
	short bonus;
	short hp;
	short str;
	short baseStr;
	short agi;
	short baseAgi;
	short vit;
	short baseVit;
	short intel;
	short baseIntel;
	short luck;
	short baseLuck;
	short spirit;
	short baseSpirit;
	short def;
	short baseDef;
	short res;
	short baseRes;
	byte status;
	short power;
	short coins;
	short target;
	short evadeRaw;
	short evade;
	int weight;
	int expShare;
	byte rank;
	int initialized;
	static byte[] dataBuffer = null;
	static short recordSize;

	public void load(short index, int bonusOverride) {
		this.index = index;
		tier = (byte) readShortAt(index * recordSize + 2);
		kind = (byte) readShortAt(index * recordSize + 4);
		bonus = (short) ((byte) readShortAt(index * recordSize + 6));
		if (bonusOverride > -1) {
			bonus = (short) bonusOverride;
		}
		hp = (short) readShortAt(index * recordSize + 8);
		baseStr = str = (short) readShortAt(index * recordSize + 10);
		baseAgi = agi = (short) readShortAt(index * recordSize + 12);
		baseVit = vit = (short) readShortAt(index * recordSize + 14);
		baseIntel = intel = (short) readShortAt(index * recordSize + 16);
		baseLuck = luck = (short) readShortAt(index * recordSize + 18);
		baseSpirit = spirit = (short) readShortAt(index * recordSize + 20);
		baseDef = def = (short) readShortAt(index * recordSize + 22);
		baseRes = res = (short) readShortAt(index * recordSize + 24);
		status = (byte) readShortAt(index * recordSize + 26);
		power = (short) readShortAt(index * recordSize + 28);
		coins = (short) readShortAt(index * recordSize + 30);
		target = (short) readShortAt(index * recordSize + 32);
		evadeRaw = (short) readShortAt(index * recordSize + 34);
		weight = readShortAt(index * recordSize + 36);
		evade = (short) (evadeRaw / 4);
		expShare = weight / 4;
		if (tier <= 7) {
			applyLevel(bonus);
		}
		initialized = 1;
	}

	private short readShortAt(int offset) {
		return (short) (((dataBuffer[offset] & 0xFF) << 8) | (dataBuffer[offset + 1] & 0xFF));
	}

	public void applyLevel(int bonusLevel) {
		str = (short) (baseStr * (10 + bonusLevel) / 10);
		agi = (short) (baseAgi * (10 + bonusLevel) / 10);
		vit = (short) (baseVit * (10 + bonusLevel) / 10);
		intel = (short) (baseIntel * (10 + bonusLevel) / 10);
		luck = (short) (baseLuck * (10 + bonusLevel) / 10);
		spirit = (short) (baseSpirit * (10 + bonusLevel) / 10);
		def = (short) (baseDef * (10 + bonusLevel) / 10);
		res = (short) (baseRes * (10 + bonusLevel) / 10);
	}
}
