/*
 * Holds one stage record, and load() reads the stage's map resource into shared FrameDrawer tables
 * and into this stage's own grid, tiles and enemy sprites. load() reads in a fixed order: a header
 * it skips, the tile images, the region lists, the animation frames, the grid with one tile drawer
 * per cell, and then one sprite pair per loading entry. It copies those pairs into one
 * AnimatedSprite per enemy. enemies must be filled before load() runs, since its length sizes
 * actors and its columns and rows place them, and loading must have at least as many entries as
 * there are enemies. A read failure is printed, and whatever was loaded before it stays in place.
 */
import java.io.DataInputStream;

/**
 * One /bin/mis record. The stage being played also holds its map, read by load() from
 * /man/id.ff: the tiles after the part the loading screen reads, the animations, the grid, the
 * map sprites of its enemies.
 */
public class StageData {
	short id;
	short index;
	short number;
	byte mode;
	byte category;
	byte special;
	byte waveCount;
	/** Per wave: monster count, then up to five /bin/mon indices. */
	short[][] waves;
	short expReward;
	short goldReward;
	byte background;
	short timeLimit;
	byte weather;
	/** Party members that take part in this stage. */
	byte unitCount;
	byte layout;
	byte enemyCount;
	/** Per enemy on the map: column, row, wave. */
	short[][] enemies;
	short[][] spawnPoints;
	byte trapCount;
	short[][] traps;
	byte itemCount;
	short[][] items;
	/** Mission progress, and the mission's place among the contacts. */
	int exp;
	byte partySlot = -1;
	short iconId;
	byte rank;
	StageSprites loading;
	StageSprites extra;
	FrameDrawer[][] tiles;
	/** Per cell: animation in the low byte, 0x100 where nobody may walk. */
	short[][] grid;
	AnimatedSprite[] actors;

	public void load() {
		try {
			// The resource name comes from id alone, so two records with the same id share one
			// map.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/man/" + id + ".ff"));
			// Skips two bytes and a short, whose values load() does not use.
			in.readByte();
			in.readByte();
			in.readShort();
			// The tile image count sizes the shared table, and each entry names a /mg/ image by
			// its id.
			FrameDrawer.tileImages = new javax.microedition.lcdui.Image[in.readShort()];
			for (int i = 0; i < FrameDrawer.tileImages.length; i++) {
				short imageId = in.readShort();
				// The blank tile only serves the loading screen's pre-rendering.
				FrameDrawer.tileImages[i] = i == Constants.BLANK_TILE ? null : GameState.loadImage("/mg/" + imageId + ".png");
			}
			// Each region is a byte count followed by that many shorts.
			FrameDrawer.regionData = new short[in.readShort()][];
			for (int i = 0; i < FrameDrawer.regionData.length; i++) {
				FrameDrawer.regionData[i] = new short[in.readByte()];
				for (int j = 0; j < FrameDrawer.regionData[i].length; j++) {
					FrameDrawer.regionData[i][j] = in.readShort();
				}
			}
			FrameDrawer.frameData = new short[in.readShort()][][];
			for (int a = 0; a < FrameDrawer.frameData.length; a++) {
				FrameDrawer.frameData[a] = new short[in.readShort()][];
				for (int f = 0; f < FrameDrawer.frameData[a].length; f++) {
					// Each part of a frame takes three shorts, so a frame of 2 parts reads 6
					// shorts.
					FrameDrawer.frameData[a][f] = new short[in.readShort() * 3];
					for (int j = 0; j < FrameDrawer.frameData[a][f].length; j++) {
						FrameDrawer.frameData[a][f][j] = in.readShort();
					}
				}
			}
			// Java evaluates the two reads left to right, so the row count comes first and the
			// column count second.
			grid = new short[in.readShort()][in.readShort()];
			// The map needs at least one row, since grid[0] sizes the columns.
			tiles = new FrameDrawer[grid.length][grid[0].length];
			for (int r = 0; r < grid.length; r++) {
				for (int c = 0; c < grid[r].length; c++) {
					grid[r][c] = in.readShort();
					// Only the low byte picks the tile's animation; the 0x100 bit stays in grid
					// alone.
					tiles[r][c] = new FrameDrawer((short) (grid[r][c] & 0xFF), r, c);
				}
			}
			loading = new StageSprites(in.readShort());
			actors = new AnimatedSprite[enemies.length];
			for (int i = 0; i < loading.items.length; i++) {
				loading.items[i].imageName = in.readShort();
				loading.items[i].spriteName = in.readShort();
			}
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new AnimatedSprite();
				// Cells are 16 pixels: column 3 becomes 48 in y, and row 5 becomes 80 in z.
				actors[i].y = (short) (enemies[i][0] * 16);
				actors[i].z = (short) (enemies[i][1] * 16);
				// Enemy i takes loading entry i, with its image id in width and its sprite id in
				// height.
				actors[i].width = (short) loading.items[i].imageName;
				actors[i].height = (short) loading.items[i].spriteName;
				actors[i].animId = 2;
				// There are three flags per stage id, so enemy 1 of stage 4 reads entry 13.
				actors[i].active = Mask.visibleFlags[id * 3 + i];
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
