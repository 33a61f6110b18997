/*
 * Holds shared static tables and settings. Font metrics come once, at class load, from the small
 * plain system font: lineHeight is fontHeight plus 2, and charWidth is the width of one fixed
 * character. Indices 0 to 3 of dirX and dirY pair into the steps (0,-1), (1,0), (0,1) and (-1,0).
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class GameData {

	static int cellSize = 3;
	static int gridCols = 3;
	static int maxTicks = 350;
    static final Font font = Font.getFont(0, 0, 8);
    static final byte fontHeight = (byte) font.getHeight();
    static final byte charWidth = (byte) font.charWidth('\u6b63');
    static final byte lineHeight = (byte) (fontHeight + 2);
    static byte limit = 15;
	static final byte[] dirX = new byte[]{0, 1, 0, -1};
	static final byte[] dirY = new byte[]{-1, 0, 1, 0};
	static final byte[] lookup = new byte[]{13, 9, 14, 5, 7, 5, 5, 5, 6, 6, 9, 6, 7, 16, 12, 7, 15, 4, 10, 8, 3, 3, 9, 12, 4, 15, 11, 3, 4, 8, 4};
	public static short[][] indexTable = new short[][]{new short[0], new short[]{2, 8, 14, 20, 26, 32, 38, 43, 55, 56, 57, 58, 59, 60, 62, 64}, new short[0], new short[]{119, 120, 121, 122}};
    public static int[][] itemNames;
    public static int[][] itemDescriptions;
    public static int[][] auxData2;
	/**
	 * loadStages adds the index of every stage whose special byte is 1.
	 */
	public static Vector activeIndices = new Vector();
    static final int[] colors = { 0xFF0000, 0, 0xFFFFFF };
}
