/**
 * Flags of a game in progress, set for a new game and kept in the save. visibleFlags holds, three
 * per stage, whether each enemy of the stage still stands on its map.
 */
public class Mask {
	public static boolean[] enabled = new boolean[180];
	/**
	 * Index is stage id times 3 plus the enemy's place; e.g. the third enemy of stage 2 is flag 8.
	 */
	public static boolean[] visibleFlags = new boolean[48 * 3];
	public static int[][] matrix = new int[48][3];
}
