/**
 * A number rising over a unit for eight frames: type 0 damage, 1 healing; a value of 0 or below
 * shows a miss.
 */
public class DamageNumber {
	int x;
	int y;
	boolean isCrit;
	int type;
	int value;
	/**
	 * Frames already shown, out of the eight the number rises for.
	 */
	int frame;
}
