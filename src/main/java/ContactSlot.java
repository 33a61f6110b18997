/**
 * A mission on the contact list: its icon, stage and rank.
 */
public class ContactSlot {
	short iconId;
	short index;
	byte rank;

	/**
	 * Fills all three fields at once; GameState.selectSlot rebuilds each slot from the save with
	 * it.
	 */
	public void set(short iconId, short index, byte rank) {
		this.iconId = iconId;
		this.index = index;
		this.rank = rank;
	}
}
