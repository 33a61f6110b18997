/*
 * Holds the state and helpers every screen shares, plus the per-frame hooks that screens override.
 * GameCanvas drives update, draw and the key hooks; update first applies a pending mode through
 * changeState, which calls swapResources before the state switches and onStateEnter after it, and
 * then calls tick. Static fields hold the loaded image sets, the text tables, the three-member
 * party, the list views of the inventory and the music players, and subclasses such as
 * ScreenManager read them directly. The drawing helpers paint through the shared graphics and
 * leave the clip set to the full 240 by 320 screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Base of every screen. GameCanvas calls update, draw and the key hooks of the current screen;
 * the loading screen (BattleScene) hands a screen over with mode holding the state it enters.
 * The image folders, text tables, the party and the music are shared by all screens.
 */
public class GameState {
	/**
	 * The fixed logical screen size; every clip reset and every centring uses these.
	 */
	static final int screenWidth = 240;
	static final int screenHeight = 320;
	/**
	 * The Graphics of the frame being drawn; it must be set before any drawing helper runs.
	 */
	static Graphics graphics;
	static GameCanvas game;
	/**
	 * Text tables and glyph drawing, used by every helper below.
	 */
	static ResourceLoader drawer;
	/** /n/ */
	static Image[] textImages;
	/** /l/ */
	static Image[] buttonImages;
	/** /sm/ */
	static Image[] pictures;
	/** /b/ */
	static Image[] iconImages;
	static Image[] logoImages;
	/** /dis/oi0 to oi8. */
	static int[][][] disImages = new int[9][][];
	/** 0: character names, 1: skill names. */
	static int[][][] portraitImages;
	/** /dis/o.x */
	static int[][] messageTexts;
	/** /dis/mn and /dis/md: menu entries and their descriptions. */
	static int[][][] menuTexts = new int[2][][];
	static Skill[] actionTable;
	static SkillData[] skillTable;
	/** The party; order holds the first turnCount members that walk and fight. */
	static Camera[] units = new Camera[3];
	static int[] order = new int[3];
	/**
	 * Index in units of the leader, whose position drives the map scroll and the save.
	 */
	static int cursor;
	/**
	 * How many entries of order are in play, from 1 to 3.
	 */
	static int turnCount;
	static int stepCount;
	/** Map position recorded and the leader's tile when the map is entered. */
	static int cursorX, cursorY, targetX, targetY;
	static boolean skipNextStep;
	static int tickCount;
	static boolean repaintFlag;
	static boolean busy;
	static boolean locked;
	/** Sound on. */
	static boolean toggled;
	static boolean streaming;
	/**
	 * One player slot per track number, 0 to 14; moveCursor fills the slot of the track it starts.
	 */
	static Player[] streams = new Player[15];
	/**
	 * Stays -1 until a track starts; release uses it to find the player to close.
	 */
	static int streamIndex = -1;
	/** The track playing and its loop count, to resume after a pause. */
	static int startKey;
	static int startIndex;
	static byte category = -1;
	static byte lastCategory = -1;
	static boolean usingOverlay;
	static int[] slotAvailable = {-1, -1, -1};
	static int[][] listData;
	static int pageIndex, pageCount, rowsPerPage;
	static HeroStats selectedSkillInfo;
	static java.util.Vector availableItems = new java.util.Vector();
	static int pageSize;
	static int[][] pageRows;
	static int[] counterText;
	static int skillPower = 1;

	/**
	 * The screen's current state number; each subclass gives the numbers their meaning.
	 */
	byte state;
	byte lastState;
	/**
	 * A non-zero value is a state waiting to be entered on the next update.
	 */
	byte mode;
	/** 0 the map, 1 the menus, 2 a battle, 3 the loading screen; the battle keeps this default. */
	byte stateType = 2;
	int subTick, idleTick, hitCounter, frameCounter;
	/**
	 * drawMessageBox draws soft key labels up to this index, so 1 shows only the left one.
	 */
	int sequenceLength = 1;
	boolean needsRefresh, ready;
	int[][] lines;

	public void enter(GameCanvas canvas) {
		game = canvas;
	}

	/** The loading screen hands the screen over: it enters the game. */
	public void setGame(GameCanvas canvas) {
		enter(canvas);
	}

	/** Runs the screen for one frame; a screen handed over by the loading screen first enters its mode. */
	public void update() {
		// Clearing mode first makes the handover run only once; changeState then goes from the
		// current state to the pending one with sprites and picture both true.
		if (mode != 0) {
			byte to = mode;
			mode = 0;
			changeState(state, to, true, true);
		}
		tick();
	}

	public void tick() {
	}

	public void draw() {
		render();
	}

	public void render() {
	}

	/**
	 * Both hooks see every press, handleKey first, and a subclass may override either one.
	 */
	public void onKeyPressed(int key) {
		handleKey(key);
		handleAction(key);
	}

	public void handleKey(int key) {
	}

	public void handleAction(int key) {
	}

	public void onKeyReleased(int key) {
		handleKeyRelease(key);
	}

	public void handleKeyRelease(int key) {
	}

	public void leave() {
	}

	/**
	 * Resources are swapped while state still holds from; then state is set, and onStateEnter
	 * receives the old state.
	 */
	public void changeState(byte from, byte to, boolean sprites, boolean picture) {
		swapResources(from, to, sprites, picture);
		state = to;
		onStateEnter(from);
	}

	public void swapResources(byte from, byte to, boolean sprites, boolean picture) {
	}

	public void onStateEnter(int from) {
	}

	// ─── Images ───────────────────────────────────────────────────────────

	static Image loadImage(String path) {
		try {
			// A path without a leading slash is made absolute, so "s/1.png" and "/s/1.png" load
			// the same resource.
			InputStream in = GameState.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
			// A missing resource or an image that cannot be decoded gives null instead of
			// throwing; drawRegion and drawPanel handle null images.
			return in == null ? null : Image.createImage(in);
		} catch (Exception e) {
			return null;
		}
	}

	static void loadSet(Image[] set, int[] keys, String folder) {
		for (int i = 0; i < keys.length; i++) {
			// The key is both the slot in set and the file name: key 7 in folder b loads /b/7.png
			// into set[7].
			set[keys[i]] = loadImage("/" + folder + "/" + keys[i] + ".png");
		}
	}

	static void releaseSet(Image[] set, int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			set[keys[i]] = null;
		}
	}

	/** Anchor 0 fills from the top-left corner. */
	static void fillRect(int color, int x, int y, int w, int h, int anchor) {
		// The anchor is ignored, and the rectangle always fills from x, y.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	/** Draws the w by h part of image that starts at srcX, srcY. */
	static void drawRegion(Image image, int x, int y, int w, int h, int srcX, int srcY) {
		if (image == null) {
			return;
		}
		// Clipping to the target box and shifting the whole image back by srcX, srcY shows only
		// the wanted region; e.g. srcX 16 at x 204 draws the image from 188 and keeps pixels 204
		// to 219.
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/** A framed panel: the image tiled over the area (stretched is ignored), with a border. */
	static void drawPanel(Image image, int x, int y, int w, int h, boolean stretched) {
		graphics.setClip(x, y, w, h);
		if (image != null) {
			// Tiles start at x, y and may run past the far edges; the clip cuts off whatever falls
			// outside the panel.
			for (int ty = y; ty < y + h; ty += image.getHeight()) {
				for (int tx = x; tx < x + w; tx += image.getWidth()) {
					graphics.drawImage(image, tx, ty, 0);
				}
			}
		} else {
			graphics.setColor(0xE8D8B0);
			graphics.fillRect(x, y, w, h);
		}
		graphics.setColor(0x582F00);
		// The border is drawn one pixel in from the far edges so that it stays inside the clip.
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/** A list of table entries in a panel, the selected one highlighted. */
	static void drawSprite(int[][] table, int selected, int x, int y, int w, int h, int anchor) {
		drawPanel(textImages[5], x, y, w, h, false);
		for (int i = 0; table != null && i < table.length; i++) {
			// Rows start 8 pixels below the panel top and lie lineHeight plus 6 apart.
			int rowY = y + 8 + i * (GameData.lineHeight + 6);
			if (i == selected) {
				fillRect(0x582F00, x + 4, rowY - 2, w - 8, GameData.lineHeight + 2, 0);
			}
			// Anchor 2 centres each entry on the middle of the panel.
			drawer.drawText(table[i], x + w / 2, rowY, i == selected ? 0xFFFFFF : 0x582F00, 2);
		}
	}

	static void drawSplash(int[] text) {
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		drawer.drawText(text, screenWidth / 2, screenHeight / 2, 0xFFFFFF, 2);
	}

	static void drawMenuBackground() {
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		if (pictures[1] != null) {
			graphics.drawImage(pictures[1], 0, 0, 0);
		}
	}

	/** The seven main menu entries, the selected one on the bar with arrows beside it. */
	static void drawMenuItems(int selected) {
		// The bar sits at 40, 250; the two arrows are the left and right 16-pixel halves of
		// pictures[4].
		drawRegion(pictures[3], 40, 250, 160, 30, 0, 0);
		drawer.drawText(menuTexts[0][selected], screenWidth / 2, 258, 0xFFFFFF, 2);
		drawRegion(pictures[4], 20, 256, 16, 16, 0, 0);
		drawRegion(pictures[4], 204, 256, 16, 16, 16, 0);
		drawer.drawText(menuTexts[1][selected], screenWidth / 2, 290, 0xE8D8B0, 2);
	}

	/** Sound on/off: frame 4 marks on, 0 marks off. */
	static void drawToggleScreen(int frame) {
		drawPanel(textImages[30], 0, 0, screenWidth, screenHeight, true);
		drawer.drawText(menuTexts[0][3], screenWidth / 2, 100, 0x582F00, 2);
		// The frame picks messageTexts[3] or [4], and any frame other than 4 shows the off text.
		drawer.drawText(messageTexts[frame == 4 ? 3 : 4], screenWidth / 2, 150, 0x582F00, 2);
		drawRegion(textImages[31], 60, 150, 16, 16, 0, 0);
		drawRegion(textImages[32], 164, 150, 16, 16, 0, 0);
	}

	/** The current page of listData under the topic's title. */
	static void drawHelpPage(int topic) {
		drawPanel(textImages[5], 0, 0, screenWidth, screenHeight, true);
		drawer.drawText(disImages[5][topic], screenWidth / 2, 10, 0x582F00, 2);
		// Shows at most rowsPerPage rows and stops early on the last page; e.g. 12 rows at 5 per
		// page show rows 10 and 11 when pageIndex is 2.
		for (int i = 0; i < rowsPerPage && pageIndex * rowsPerPage + i < listData.length; i++) {
			drawer.drawFrame(listData[pageIndex * rowsPerPage + i], 28, 40 + i * 18, 0x582F00);
		}
		// The footer reads page number, separator, page count, with the page counted from 1.
		drawer.drawText(drawer.joinFrames(drawer.digitFrames(pageIndex + 1), drawer.joinFrames(messageTexts[5], drawer.digitFrames(pageCount))), screenWidth / 2, 300, 0x582F00, 2);
	}

	static void drawLoading() {
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		drawer.drawText(messageTexts[6], screenWidth / 2, screenHeight / 2, 0xFFFFFF, 2);
	}

	/** The three save slots; an empty one reads as such. */
	static void drawSlotList(int selected) {
		drawPanel(textImages[1], 0, 0, screenWidth, screenHeight, true);
		for (int i = 0; i < 3; i++) {
			int y = 80 + i * 50;
			if (i == selected) {
				fillRect(0x582F00, 30, y - 4, 180, 30, 0);
			}
			// A slot holding -1 shows messageTexts[7]; any other slot joins messageTexts[8] with
			// the level that saveProgress read.
			int[] text = slotAvailable[i] < 0 ? messageTexts[7] : drawer.joinFrames(messageTexts[8], drawer.digitFrames(slotAvailable[i]));
			drawer.drawText(drawer.joinFrames(drawer.digitFrames(i + 1), text), screenWidth / 2, y, i == selected ? 0xFFFFFF : 0x582F00, 2);
		}
	}

	// ─── Battle drawing ───────────────────────────────────────────────────

	static int digitCount(int value) {
		// Starts at 1, so 0 counts as one digit.
		int count = 1;
		while ((value /= 10) != 0) {
			count++;
		}
		return count;
	}

	/** A number from a strip of ten digits; anchor 0 draws it leftwards from x, any other from x. */
	static void drawText(int value, int x, int y, int anchor, Image digits) {
		// Without a digit strip, the number falls back to brown font glyphs.
		if (digits == null) {
			drawer.drawFrame(drawer.digitFrames(value), x, y, 0x582F00);
			return;
		}
		// Each digit is a tenth of the strip's width, and digit d is cut from d times that width.
		int w = digits.getWidth() / 10;
		int count = digitCount(value);
		// Anchor 0 right-aligns the number: 345 in 8-pixel digits at x 100 starts at 76.
		int left = anchor == 0 ? x - count * w : x;
		for (int i = 0; i < count; i++) {
			// Digits are taken most significant first; for 345, i 0 gives 345 / 100 % 10 = 3.
			int digit = (value / pow10(count - 1 - i)) % 10;
			drawRegion(digits, left + i * w, y, w, digits.getHeight(), digit * w, 0);
		}
	}

	private static int pow10(int n) {
		int p = 1;
		while (n-- > 0) {
			p *= 10;
		}
		return p;
	}

	static void drawMessage(int[] text) {
		drawPanel(textImages[30], 10, 120, 220, 60, false);
		// The text is wrapped to 200 pixels, inside the 220-wide panel, and each row is centred on
		// x 120.
		int[][] rows = drawer.loadTable(text, 200);
		for (int i = 0; i < rows.length; i++) {
			drawer.drawText(rows[i], 120, 130 + i * 16, 0x582F00, 2);
		}
	}

	/** The soft key labels: entries 0 to sequenceLength - 1 of the bar from index on. */
	void drawMessageBox(int index) {
		for (int i = index; i < sequenceLength; i++) {
			// Label 0 goes at the left edge and any later one at the right; the texts start at
			// messageTexts[11].
			drawer.drawText(messageTexts[11 + i], i == 0 ? 20 : 220, 304, 0xFFFFFF, 2);
		}
	}

	/** A small arrow: direction 0 points left, 1 right. */
	static void drawSkillSlot(int x, int y, byte direction) {
		// The source x picks the arrow's half; it is cut to 12 pixels wide and centred on y.
		drawRegion(pictures[4], x, y - 8, 12, 16, direction * 16, 0);
	}

	static void drawImageBox(Image image, int frame, int x, int y, int w) {
		if (image != null) {
			// Frame n of a horizontal strip of w-wide frames is cut from n times w.
			drawRegion(image, x, y, w, image.getHeight(), frame * w, 0);
		}
	}

	/** Bar 0 is hp, 1 is mp. */
	static void drawUnitPanel(int x, int y, Unit unit, int bar) {
		int max = bar == 0 ? unit.maxHp : unit.maxMp;
		int value = bar == 0 ? unit.hp : unit.mp;
		graphics.setColor(0x442600);
		graphics.fillRect(x, y, 32, 5);
		graphics.setColor(bar == 0 ? 0xFD2300 : 0xD9BB);
		// A full bar fills 30 pixels; e.g. 45 of 90 hp fills 15, and a max of 0 fills nothing
		// instead of dividing by zero.
		graphics.fillRect(x + 1, y + 1, max > 0 ? value * 30 / max : 0, 3);
	}

	static void drawUnitText(int x, int y, Unit unit, int bar) {
		drawer.drawFrame(drawer.joinFrames(drawer.digitFrames(bar == 0 ? unit.hp : unit.mp), drawer.joinFrames(messageTexts[5], drawer.digitFrames(bar == 0 ? unit.maxHp : unit.maxMp))), x, y, 0xFFFFFF);
	}

	static void drawUnitHp(int x, int y, Unit unit) {
		// The number shown is unit.exp, in white glyphs.
		drawer.drawFrame(drawer.digitFrames(unit.exp), x, y, 0xFFFFFF);
	}

	static void drawUnitStatus(int x, int y, Unit unit) {
		if (unit.effectType != 0) {
			// effectType 1 takes the first 14-pixel icon of iconImages[4], and 0 draws no icon.
			drawRegion(iconImages[4], x, y, 14, 14, (unit.effectType - 1) * 14, 0);
		}
	}

	/** The item list or the shop's goods, a page at a time, with the selected item's details. */
	static void drawHelp(int selected, boolean items, boolean back, boolean browsing) {
		drawPanel(textImages[30], 0, 40, 240, 30 + pageSize * 18, false);
		// The page comes from ScreenManager's list state, and first is the inventory index of the
		// top row.
		int first = ScreenManager.page * pageSize;
		for (int i = 0; i < pageSize && first + i < availableItems.size(); i++) {
			HeroStats item = (HeroStats) availableItems.elementAt(first + i);
			int y = 50 + i * 18;
			if (i == selected) {
				fillRect(0xE8A040, 4, y - 2, 232, 17, 0);
			}
			drawer.drawFrame(GameData.itemNames[item.index], 12, y, 0x582F00);
			// The right column shows the count carried in the item list and the price in the shop.
			drawer.drawFrame(drawer.digitFrames(items ? item.initialized : item.weight), 190, y, 0x582F00);
		}
		// ScreenManager.showItem fills pageRows with the tier line and the description.
		if (pageRows != null && pageRows[0] != null) {
			drawer.drawFrame(pageRows[0], 12, 50 + pageSize * 18, 0x582F00);
			drawer.drawFrame(pageRows[1], 80, 50 + pageSize * 18, 0x582F00);
		}
		drawer.drawFrame(drawer.joinFrames(messageTexts[27], drawer.digitFrames(Camera.gold)), 12, 20, 0xFFFFFF);
	}

	/** The unit's learned skills, a page of six, with their mp costs. */
	static void drawSkillHelp(int selected, Camera unit, boolean costs) {
		drawPanel(textImages[30], 0, 40, 240, 30 + 6 * 18, false);
		int first = ScreenManager.page * 6;
		// Six skills to a page, and the last page stops at skillCount.
		for (int i = 0; i < 6 && first + i < unit.skillCount; i++) {
			int y = 50 + i * 18;
			if (i == selected) {
				fillRect(0xE8A040, 4, y - 2, 232, 17, 0);
			}
			// Column 0 of a skill row is its id, which indexes both the skill names and
			// actionTable.
			int skill = unit.skills[first + i][0];
			drawer.drawFrame(portraitImages[1][skill], 12, y, 0x582F00);
			if (costs) {
				drawer.drawFrame(drawer.digitFrames(actionTable[skill].cost), 190, y, 0x582F00);
			}
		}
	}

	// ─── In-battle menu ───────────────────────────────────────────────────

	void exitToMenu(boolean open) {
		usingOverlay = open;
	}

	void drawOverlay() {
		drawPanel(textImages[30], 30, 110, 180, 80, false);
		drawer.drawText(messageTexts[9], 120, 130, 0x582F00, 2);
		drawer.drawText(messageTexts[11], 60, 165, 0x582F00, 2);
		drawer.drawText(messageTexts[12], 180, 165, 0x582F00, 2);
	}

	/** Left soft key or fire goes back to the main menu; the right soft key closes the menu. */
	void handleOverlayInput(int key) {
		// Any key other than these two leaves the overlay open.
		if (key == -7) {
			usingOverlay = false;
		} else if (key == -6) {
			usingOverlay = false;
			// The switch goes through the state machine into state 13 of gameScreen.
			game.stateMachine.changeState(this, game.gameScreen, (byte) 13);
		}
	}

	// ─── Inventory ────────────────────────────────────────────────────────

	/** Adds one of the item to the inventory, merged with the same item and bonus. */
	static void addEffect(short index, int bonus) {
		// A linear search over the inventory; the same item with a different bonus gets its own
		// entry and count.
		for (int i = 0; i < game.dataHolder.drops.size(); i++) {
			HeroStats item = (HeroStats) game.dataHolder.drops.elementAt(i);
			if (item.index == index && item.bonus == bonus) {
				item.initialized++;
				return;
			}
		}
		HeroStats item = new HeroStats();
		item.load(index, bonus);
		// A new entry goes at the end, so the inventory keeps the order in which items were first
		// gained.
		game.dataHolder.drops.addElement(item);
	}

	/** The usable items (kinds 10 to 13) of the inventory into availableItems. */
	static void loadItems(boolean usable) {
		availableItems.removeAllElements();
		for (int i = 0; i < game.dataHolder.drops.size(); i++) {
			HeroStats item = (HeroStats) game.dataHolder.drops.elementAt(i);
			// With usable false every entry is copied, so the same call also lists the whole
			// inventory.
			if (!usable || item.kind >= 10 && item.kind <= 13) {
				availableItems.addElement(item);
			}
		}
	}

	/** Heals hp (kinds 10, 11, 13) or mp (12) by the item's amount, and uses one up. */
	static void applyItem(java.util.Vector targets, HeroStats item) {
		for (int i = 0; i < targets.size(); i++) {
			Unit unit = (Unit) targets.elementAt(i);
			if (item.kind == 12) {
				// mp is restored even on a fallen unit; every kind other than 12 heals hp, and
				// only on living units.
				unit.mp = (short) Math.min(unit.mp + item.hp, unit.maxMp);
			} else if (unit.alive) {
				unit.hp = Math.min(unit.hp + item.hp, unit.maxHp);
			}
		}
		// One item is used per call, however many targets there are; at count 0 the entry leaves
		// the inventory.
		if (--item.initialized <= 0) {
			game.dataHolder.drops.removeElement(item);
		}
	}

	// ─── Save slots ───────────────────────────────────────────────────────

	/** slotAvailable: the leader's level in each slot's game, -1 where there is none. */
	static void saveProgress() {
		for (int i = 0; i < slotAvailable.length; i++) {
			// open gives null for a slot never saved, and a record that cannot be read also counts
			// as empty.
			DataInputStream in = ScreenManager.open(i);
			try {
				// The first short of a save is the leader's level, as save writes it.
				slotAvailable[i] = in == null ? -1 : in.readShort();
			} catch (Exception e) {
				slotAvailable[i] = -1;
			}
		}
	}

	/** Loads the game ScreenManager.save wrote; the map then opens where the leader stood. */
	static void selectSlot(int slot) {
		DataInputStream in = ScreenManager.open(slot);
		try {
			// The reads must match ScreenManager.save field for field; the leading level is read
			// and dropped.
			in.readShort();
			ScreenManager.stage = ScreenManager.stages[in.readShort()];
			targetX = in.readShort();
			targetY = in.readShort();
			// cursorX receives the leader's facing byte.
			cursorX = in.readByte();
			Camera.gold = in.readInt();
			Camera.points = in.readInt();
			Camera.coins = in.readInt();
			cursor = in.readByte();
			turnCount = in.readByte();
			for (int i = 0; i < order.length; i++) {
				order[i] = in.readByte();
			}
			for (int i = 0; i < units.length; i++) {
				// Every member is replaced by a new Camera filled only from the record.
				Camera u = units[i] = new Camera();
				in.readFully(u.actions);
				u.memberId = in.readShort();
				u.level = in.readShort();
				u.exp = in.readShort();
				u.mp = in.readShort();
				u.maxMp = in.readShort();
				u.atk = in.readShort();
				u.baseAtk = in.readShort();
				u.def = in.readShort();
				u.baseDef = in.readShort();
				u.matk = in.readShort();
				u.mdef = in.readShort();
				u.speed = in.readShort();
				u.hitRate = in.readShort();
				u.baseHp = in.readShort();
				u.res = in.readShort();
				u.luck = in.readShort();
				// rank and kind were written as shorts and are narrowed back to bytes.
				u.rank = (byte) in.readShort();
				u.kind = (byte) in.readShort();
				u.hp = in.readInt();
				u.maxHp = in.readInt();
				u.active = in.readBoolean();
				// alive is not saved but follows from hp, so a member saved at 0 hp loads fallen.
				u.alive = u.hp > 0;
				u.skillCount = in.readByte();
				// Twelve rows of three bytes, as save writes them; a value must fit in a signed
				// byte to come back unchanged.
				u.skills = new int[12][3];
				for (int j = 0; j < u.skills.length; j++) {
					for (int k = 0; k < 3; k++) {
						u.skills[j][k] = in.readByte();
					}
				}
				u.hasSprite = true;
				u.imageName = u.actions[0];
				u.spriteName = u.actions[1];
				u.imageId = u.actions[2];
				u.spriteIndex = u.actions[3];
			}
			game.dataHolder.drops.removeAllElements();
			// The count comes first, and each entry is an index, a bonus and a carried count.
			for (int i = in.readShort(); i > 0; i--) {
				HeroStats item = new HeroStats();
				item.load(in.readShort(), in.readShort());
				item.initialized = in.readInt();
				game.dataHolder.drops.addElement(item);
			}
			// The Mask arrays are filled in place, so their sizes must equal those at save time:
			// 180, 144 and 48 rows of 3.
			for (int i = 0; i < Mask.enabled.length; i++) {
				Mask.enabled[i] = in.readBoolean();
			}
			for (int i = 0; i < Mask.visibleFlags.length; i++) {
				Mask.visibleFlags[i] = in.readBoolean();
			}
			for (int i = 0; i < Mask.matrix.length; i++) {
				for (int j = 0; j < Mask.matrix[i].length; j++) {
					Mask.matrix[i][j] = in.readInt();
				}
			}
			for (int i = 0; i < ScreenManager.stages.length; i++) {
				ScreenManager.stages[i].exp = in.readInt();
			}
			for (int i = 0; i < ScreenManager.contactSlots.length; i++) {
				ScreenManager.contactSlots[i] = new ContactSlot();
				ScreenManager.contactSlots[i].set(in.readShort(), in.readShort(), in.readByte());
			}
			// Clearing loaded makes state 54 of the map rebuild the marching order behind
			// order[0].
			ScreenManager.loaded = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ─── Sound ────────────────────────────────────────────────────────────

	/** Plays track (/m/track.wav) loops times, -1 for ever, when sound is on. */
	void moveCursor(int track, int loops) {
		// The previous track is stopped first, even when sound is off.
		resetSlots();
		startKey = track;
		// The track and its loop count are kept even while sound is off.
		startIndex = loops;
		if (!toggled) {
			return;
		}
		try {
			// One player per track number, so track must be 0 to 14.
			streams[track] = Manager.createPlayer(getClass().getResourceAsStream("/m/" + track + ".wav"), "audio/x-wav");
			streams[track].setLoopCount(loops);
			streams[track].start();
			streamIndex = track;
			streaming = true;
		} catch (Exception e) {
			// A track that fails to load or start leaves its slot empty and streaming false.
			streams[track] = null;
		}
	}

	/** Stops the music. */
	void resetSlots() {
		release();
		streaming = false;
	}

	/** Stops and frees the playing track. */
	void release() {
		// Only the player at streamIndex is closed, and streamIndex keeps its value.
		if (streamIndex >= 0 && streams[streamIndex] != null) {
			try {
				streams[streamIndex].close();
			} catch (RuntimeException e) {
				// A track played to its end has closed itself already.
			}
			streams[streamIndex] = null;
		}
	}
}
