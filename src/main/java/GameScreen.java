/*
 * Title and main-menu state of a MIDP game. handleKey, render and tick each switch on the
 * inherited state byte, so one object draws and drives the intro animation, splash, menu, options
 * and help pages, save-slot picker, about page, toggle screen and exit prompts. swapResources
 * pairs loadResources, which passes the leaving state's image sets to releaseSet, with loadScreen,
 * which loads the sets of the state being entered. Starting a new game runs loadData: it reads
 * unit records from a bundled binary resource, then sets up units, masks, progress and starting
 * effects in that order. Static helpers at the end wrap, scroll and draw text.
 */
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameState {
	/**
	 * Shared image slots 0 to 16; the sets loaded and released per state by loadScreen and
	 * loadResources refer to these indices.
	 */
	static Image[] images;
	/**
	 * Highlighted entry, with a range that depends on the state: 0..6 in the menu, 0..4 in
	 * options, 0..1 on the toggle screen, and the page passed to drawHelpPage in state 22.
	 */
	public byte selection = 0;
	long elapsedTime = 0L;

	public static int itemWidth = 40;
	/**
	 * Frame index into rowLayouts, advanced by tick in state -7; it is static, so its value
	 * outlives any one instance.
	 */
	public static int currentRow = 0;

	// Column X positions
	int[] leftXs = new int[] {35, 88, 140};
	/**
	 * Column centre x values used by drawMenu for the three animation columns.
	 */
	int[] centerXs = new int[] {48, 119, 191};
	int[] altXs = new int[] {51, 103, 156};
	int[] rightXs = new int[] {89, 160, 229};
	int[] wideXs = new int[] {74, 181, 286};

	/**
	 * Evaluates to {16, 14, 5, 1, -3, -2, 2}, which are y offsets added to the 100 + 34 baseline
	 * in drawMenu.
	 */
	int[] offsets = new int[] {4 * 4, 3 * 4 + 2, 5, 1, -3, -2, 2};
	int[] tilts = new int[] {4 * 4, 3 * 4, 2, -8, -12};
	/**
	 * For image 8 these values act as phase selectors in drawMenu rather than offsets: 18 draws
	 * images[9], 15 draws images[8], -2 draws images[10], and 0 draws nothing.
	 */
	int[] yOffsets = new int[] {18, 15, -2, 0};
	int topY = 72;
	// Image index and y offset for each of three columns, per animation frame
	public int[][] rowLayouts = new int[][] {
		{5, offsets[6], 3, offsets[6], 4, offsets[6], 500},
		{5, offsets[2], 3, offsets[2], 4, offsets[2], itemWidth},
		{5, offsets[1], 3, offsets[1], 4, offsets[1], itemWidth},
		{5, offsets[0], 3, offsets[0], 4, offsets[0], itemWidth, 5},
		{-1, yOffsets[0], -1, yOffsets[0], -1, yOffsets[0], itemWidth},
		{-1, yOffsets[0], 8, yOffsets[0], -1, yOffsets[0], itemWidth},
		{-1, yOffsets[0], 8, yOffsets[1], -1, yOffsets[0], itemWidth},
		{-1, yOffsets[0], 8, yOffsets[2], -1, yOffsets[0], itemWidth},
		{-1, yOffsets[0], 8, yOffsets[3], -1, yOffsets[0], itemWidth},
		{-1, yOffsets[0], 8, yOffsets[0], -1, yOffsets[0], itemWidth},
		{-1, yOffsets[0], 8, yOffsets[1], 8, yOffsets[0], itemWidth, 4},
		{-1, yOffsets[0], 8, yOffsets[2], 8, yOffsets[1], itemWidth},
		{8, yOffsets[0], 8, yOffsets[3], 8, yOffsets[2], itemWidth},
		{8, yOffsets[1], 8, yOffsets[0], 8, yOffsets[3], itemWidth},
		{8, yOffsets[2], 8, yOffsets[1], 8, yOffsets[0], itemWidth},
		{8, yOffsets[3], 8, yOffsets[2], 8, yOffsets[1], itemWidth},
		{8, yOffsets[0], 8, yOffsets[3], 8, yOffsets[2], itemWidth},
		{8, yOffsets[1], 8, yOffsets[0], 8, yOffsets[3], itemWidth},
		{8, yOffsets[2], 5, offsets[0], 8, yOffsets[0], itemWidth},
		{8, yOffsets[3], 5, offsets[1], 8, yOffsets[1], itemWidth},
		{8, yOffsets[0], 5, offsets[2], 8, yOffsets[2], itemWidth},
		{8, yOffsets[1], 5, offsets[3], 8, yOffsets[3], itemWidth},
		{8, yOffsets[2], 5, offsets[4], 8, yOffsets[0], itemWidth},
		{8, yOffsets[3], 5, offsets[5], 8, yOffsets[1], itemWidth},
		{6, offsets[0], 5, offsets[6], 8, yOffsets[2], itemWidth},
		{6, offsets[1], 5, offsets[6], 8, yOffsets[3], itemWidth},
		{6, offsets[2], 5, offsets[6], 8, yOffsets[0], itemWidth},
		{6, offsets[3], 5, offsets[6], 8, yOffsets[1], itemWidth},
		{6, offsets[4], 5, offsets[6], 8, yOffsets[2], itemWidth},
		{6, offsets[5], 5, offsets[6], 8, yOffsets[3], itemWidth},
		{7, offsets[0], 5, offsets[6], 6, offsets[6], itemWidth},
		{7, offsets[1], 5, offsets[6], 6, offsets[6], itemWidth},
		{7, offsets[2], 5, offsets[6], 6, offsets[6], itemWidth},
		{7, offsets[6], 5, offsets[6], 6, offsets[6], 1000}
	};
	/**
	 * Size of the corner button images drawn in the bottom-left and bottom-right corners.
	 */
	int buttonWidth = 49;
	int buttonHeight = 22;

	// Mask entries disabled when a new game starts
	private int[] hiddenIds = new int[] {105, 109, 139, 131, 132};
	public static String[][][] stringGrid = new String[0][][];
	public byte[] directions = new byte[] {-1, 0, 1, 0};

	// Contact lines shown on the about screen
	public String[] contactInfo = new String[] {
		"示例软件", "开发工作室", "客服电话：", "4000000000", "客服邮箱：", "service@studio.example"
	};

	/**
	 * Set after the first drawAbout, so contactInfo is wrapped only once and already-wrapped lines
	 * are not split again.
	 */
	boolean wrapped;

	public GameScreen() {
		stateType = 1;
	}

	/**
	 * States with no case here, such as -7, -6 and 0, ignore keys and move on only through tick.
	 */
	public void handleKey(int charCode) {
		switch (state) {
		case -8:
			onMidletKey(charCode);
			break;
		case 1:
			onMenuKey(charCode);
			break;
		case 2:
			onOptionKey(charCode);
			break;
		case 3:
			onSlotKey(charCode);
			break;
		case 4:
			onAboutKey(charCode);
			break;
		case 5:
			onExitKey(charCode);
			break;
		case 6:
			onConfirmKey(charCode);
			break;
		case 14:
			onBackKey(charCode);
			break;
		case 22:
			onListKey(charCode);
			break;
		default:
			break;
		}
	}

	/**
	 * Screens -6 and 0 use a fixed x centre of 120 rather than half of screenWidth.
	 */
	public void render() {
		switch (state) {
		case -8:
			fillRect(0, 0, 0, screenWidth, screenHeight, 0);
			drawRegion(images[2], 120 - images[2].getWidth() / 2, (screenHeight - images[2].getHeight()) / 2,
					   images[2].getWidth(), images[2].getHeight(), 0, 0);
			drawRegion(images[15], 0, screenHeight - buttonHeight, buttonWidth, buttonHeight, 0, 0);
			drawRegion(images[16], screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight, 0, 0);
			break;
		case -7:
			drawMenu();
			break;
		case -6:
			drawSplash();
			break;
		case 0:
			if (pictures[0] == null) {
				// For state 0 the path is "/0.png"; returning at once means the picture is first
				// drawn on the next frame.
				pictures[0] = loadImage("/" + Math.abs(state) + ".png");
				return;
			}
			drawPicture((screenWidth - pictures[0].getWidth()) / 2, (screenHeight - pictures[0].getHeight()) / 2);
			break;
		case 1:
			drawMenuBackground();
			drawMenuItems(selection);
			break;
		case 2: {
			drawMenuBackground();
			drawMenuItems(4);
			int dx = (screenWidth - 101) / 2;
			// The division happens before the multiply: with a 320-pixel screen, (320 - 140) / 13
			// = 13, times 5 gives 65.
			int dy = (screenHeight - 140) / 13 * 5;
			drawSprite(disImages[5], selection, dx, dy, 101, 140, 0);
			break;
		}
		case 3:
			drawSlotList(game.dataHolder.selectedSlot);
			break;
		case 4:
			drawAbout();
			break;
		case 5:
			drawToggleScreen(toggled ? 4 : 0);
			break;
		case 6:
			drawBottomBar();
			break;
		case 12:
			drawLoading();
			break;
		case 14:
			drawExitConfirm();
			break;
		case 22:
			drawHelpPage(selection);
			break;
		default:
			break;
		}
	}

	/**
	 * Splash screen plus images[12] placed flush with the bottom edge; this is the state 6 screen.
	 */
	public void drawBottomBar() {
		drawSplash();
		drawRegion(images[12], 0, screenHeight - images[12].getHeight(), images[12].getWidth(), images[12].getHeight(), 0, 0);
	}

	/**
	 * images[11] is centred in the top 160 pixels, and images[0] starts at y 160, shifted 5 pixels
	 * left of centre.
	 */
	private void drawSplash() {
		int gap = 5;
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		drawRegion(images[11], 120 - images[11].getWidth() / 2, (160 - images[11].getHeight()) / 2,
				   images[11].getWidth(), images[11].getHeight(), 0, 0);
		int logoX = 120 - images[0].getWidth() / 2 - gap;
		drawRegion(images[0], logoX, 160, images[0].getWidth(), images[0].getHeight(), 0, 0);
	}

	/**
	 * Each row holds an image index and y value for three columns at [j*2] and [j*2+1]; an index
	 * of -1 leaves that column empty. Images 6 and 7 are pinned to the left and right columns
	 * whatever column they sit in.
	 */
	private void drawMenu() {
		int offsetY = 34;
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		drawRegion(images[1], (screenWidth - images[1].getWidth()) / 2, 0, images[1].getWidth(), images[1].getHeight(), 0, 0);
		for (int j = 0; j < 3; j++) {
			if (rowLayouts[currentRow][j * 2] != -1) {
				int dx = centerXs[j];
				if (rowLayouts[currentRow][j * 2] == 6) {
					dx = centerXs[0];
				} else if (rowLayouts[currentRow][j * 2] == 7) {
					dx = centerXs[2];
				}
				if (rowLayouts[currentRow][j * 2] == 8) {
					// Columns 1 and 2 shift one pixel left, but only when images 9 and 10 are
					// drawn.
					int[] xOffsets = new int[] {0, -1, -1};
					if (rowLayouts[currentRow][j * 2 + 1] == yOffsets[0]) {
						graphics.drawImage(images[9], dx + xOffsets[j], 73 + offsetY, Graphics.HCENTER | Graphics.TOP);
					} else if (rowLayouts[currentRow][j * 2 + 1] == yOffsets[1]) {
						graphics.drawImage(images[rowLayouts[currentRow][j * 2]], dx,
										  100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
					} else if (rowLayouts[currentRow][j * 2 + 1] == yOffsets[2]) {
						graphics.drawImage(images[10], dx + xOffsets[j], 72 + offsetY,
										  Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					// Row 0, column 0 draws images[5] centred at x 48 and y 2 + 100 + 34 = 136.
					graphics.drawImage(images[rowLayouts[currentRow][j * 2]], dx,
									  rowLayouts[currentRow][j * 2 + 1] + 100 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	public void drawExitConfirm() {
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		drawText("确认退出", 0xFFFFFF, GameData.font, 120, 160, 17);
		drawRegion(images[13], 0, screenHeight - buttonHeight, buttonWidth, buttonHeight, 0, 0);
		drawRegion(images[14], screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight, 0, 0);
	}

	public void tick() {
		switch (state) {
		case -7:
			// tickCount is reset only once the last row is reached, so after the first 21 ticks
			// the row advances on every tick.
			if (++tickCount > 20) {
				currentRow++;
			}
			// Resetting tickCount here keeps currentRow from moving past the last row; the last
			// frame then holds for 51 more ticks before the menu opens.
			if (currentRow >= rowLayouts.length - 1) {
				tickCount = 0;
				if (++subTick > 50) {
					subTick = 0;
					if (toggled) {
						moveCursor(0, -1);
					}
					changeState(state, (byte) 1, false, true);
				}
			}
			break;
		case -6:
			// Splash holds for 21 ticks, then moves to state 6.
			if (++tickCount > 20) {
				tickCount = 0;
				changeState(state, (byte) 6, false, true);
			}
			break;
		case 0:
			// Uses its own counter, idleTick, and passes true for the third changeState flag,
			// unlike the splash case.
			if (++idleTick > 50) {
				idleTick = 0;
				changeState(state, (byte) 6, true, true);
			}
			break;
		case 11:
			// New game: after 6 ticks the unit data is built and control passes to state 54
			// through the state machine.
			if (++tickCount > 5) {
				tickCount = 0;
				loadData();
				targetX = 24;
				targetY = 24;
				cursorX = 0;
				game.stateMachine.changeState(this, game.dataHolder, (byte) 54);
			}
			break;
		case 12:
			// Continue: loads the slot chosen in state 3 and enters the same state 54 as a new
			// game.
			if (++tickCount > 5) {
				tickCount = 0;
				selection = 0;
				selectSlot(game.dataHolder.selectedSlot);
				game.stateMachine.changeState(this, game.dataHolder, (byte) 54);
			}
			break;
		case 13:
			if (++tickCount > 5) {
				tickCount = 0;
				changeState(state, (byte) 1, true, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Entering this state needs no setup of its own.
	 */
	public void onStateEnter(int from) {
	}

	public void setGame(GameCanvas midlet) {
		game = midlet;
	}

	public void loadImages() {
		// Passes every index 0 to 16, the same helper loadResources uses when leaving a state.
		releaseSet(images, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
	}

	/**
	 * Sets belonging to from are released only when to is one of the listed states and sprites is
	 * set; sets for to are loaded whenever picture is set, whatever the target.
	 */
	public void swapResources(byte from, byte to, boolean sprites, boolean picture) {
		switch (to) {
		case -8:
		case -7:
		case -6:
		case 1:
		case 2:
		case 4:
		case 6:
		case 11:
		case 12:
			if (sprites) {
				loadResources(from);
			}
			break;
		default:
			break;
		}
		if (picture) {
			loadScreen(to);
		}
	}

	/**
	 * Mirrors loadScreen: it passes the sets a state loaded to releaseSet. State -7 also passes 11
	 * and 12, which loadScreen loads for state -6.
	 */
	public void loadResources(byte state) {
		switch (state) {
		case -8:
			releaseSet(images, new int[] {2, 13, 14, 15, 16});
			break;
		case -7:
			releaseSet(images, new int[] {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
			break;
		case -6:
			releaseSet(images, new int[] {0});
			break;
		case 0:
			pictures[0] = null;
			break;
		case 1:
			releaseSet(pictures, new int[] {1, 3, 4});
			break;
		case 2:
			releaseSet(textImages, new int[] {5, 19});
			break;
		case 3:
			releaseSet(textImages, new int[] {1, 19});
			releaseSet(pictures, new int[] {1, 3, 4});
			break;
		default:
			break;
		}
	}

	/**
	 * The string argument of loadSet ("logo", "n", "sm") differs per set; states -6 and 0 also
	 * fill every disImages table.
	 */
	public void loadScreen(byte state) {
		switch (state) {
		case -8:
			loadSet(images, new int[] {2, 15, 16}, "logo");
			break;
		case -7:
			loadSet(images, new int[] {1, 3, 4, 5, 6, 7, 8, 9, 10}, "logo");
			break;
		case -6:
			loadSet(images, new int[] {0, 11, 12}, "logo");
			pictures[0] = loadImage("0.png");
			loadSet(textImages, new int[] {3, 30}, "n");
			for (int i = 0; i < disImages.length; i++) {
				// Builds paths /dis/oi0, /dis/oi1 and so on; render reads disImages[5] and
				// onOptionKey reads disImages[8].
				disImages[i] = drawer.loadTable("/dis/oi" + i);
			}
			break;
		case 0:
			loadSet(textImages, new int[] {3, 30}, "n");
			for (int i = 0; i < disImages.length; i++) {
				disImages[i] = drawer.loadTable("/dis/oi" + i);
			}
			break;
		case 1:
			loadSet(pictures, new int[] {1, 3, 4}, "sm");
			break;
		case 2:
			loadSet(textImages, new int[] {5, 19, 33}, "n");
			break;
		case 3:
			loadSet(textImages, new int[] {1, 19}, "n");
			break;
		case 5:
		case 6:
			loadSet(textImages, new int[] {3, 30, 31, 32, 33}, "n");
			break;
		case 14:
			loadSet(images, new int[] {13, 14}, "logo");
			break;
		default:
			break;
		}
	}

	/**
	 * Selection 1 saves first, then opens the slot picker at slot 0. Selection 3 seeds selection
	 * from toggled so the toggle screen highlights the current value.
	 */
	private void onMenuKey(int key) {
		switch (key) {
		case -6:
		case -5:
			switch (selection) {
			case 0:
				changeState(state, (byte) 11, true, true);
				break;
			case 1:
				saveProgress();
				game.dataHolder.selectedSlot = 0;
				changeState(state, (byte) 3, false, true);
				break;
			case 2:
				try {
					game.app.platformRequest("http://wap.games.example");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				selection = (byte) (toggled ? 1 : 0);
				changeState(state, (byte) 5, false, true);
				break;
			case 4:
				selection = 0;
				changeState(state, (byte) 2, false, true);
				break;
			case 5:
				changeState(state, (byte) 4, false, true);
				break;
			case 6:
				changeState(state, (byte) 14, false, true);
				break;
			default:
				break;
			}
			break;
		case -4:
			// Seven entries wrap: 6 + 1 = 7 goes back to 0, and 0 - 1 goes to 6.
			if (++selection >= 7) {
				selection = 0;
			}
			break;
		case -3:
			if (--selection < 0) {
				selection = 6;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Three slots, 0 to 2, wrapping both ways. Confirming needs a slot entry of 0 or more. Backing
	 * out sets selection 1 so the menu highlights the entry that opened the picker.
	 */
	private void onSlotKey(int key) {
		switch (key) {
		case -7:
			selection = 1;
			changeState(state, (byte) 1, true, true);
			break;
		case -6:
		case -5:
			if (slotAvailable[game.dataHolder.selectedSlot] > -1) {
				changeState(state, (byte) 12, true, true);
			}
			break;
		case -2:
			game.dataHolder.selectedSlot++;
			if (game.dataHolder.selectedSlot > 2) {
				game.dataHolder.selectedSlot = 0;
			}
			break;
		case -1:
			game.dataHolder.selectedSlot--;
			if (game.dataHolder.selectedSlot < 0) {
				game.dataHolder.selectedSlot = 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Left and right flip toggled and selection together, which keeps the two in step. Confirming
	 * applies the choice, then either forces state -20 when locked or returns to the menu with
	 * entry 3 highlighted.
	 */
	public void onExitKey(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
			if (toggled) {
				moveCursor(startKey, -1);
			} else {
				resetSlots();
			}
			if (locked) {
				GameCanvas.currentScreen.state = -20;
				break;
			}
			selection = 3;
			changeState(state, (byte) 1, true, true);
			break;
		case -4:
		case -3:
			toggled = !toggled;
			selection = (byte) ((selection + 1) % 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Leaving clears listData, so onOptionKey builds the page list again on the next visit.
	 */
	public void onListKey(int key) {
		switch (key) {
		case -7:
		case -6:
			listData = null;
			if (locked) {
				GameCanvas.currentScreen.state = -24;
				break;
			}
			changeState(state, (byte) 2, false, false);
			break;
		case -4:
			pageIndex = (pageIndex + 1) % pageCount;
			break;
		case -3:
			// Adding pageCount keeps the left side non-negative, because Java's % can return a
			// negative value: page 0 of 3 goes to (0 + 3 - 1) % 3 = 2.
			pageIndex = (pageIndex + pageCount - 1) % pageCount;
			break;
		default:
			break;
		}
	}

	public void onOptionKey(int key) {
		switch (key) {
		case -7:
			if (locked) {
				GameCanvas.currentScreen.state = -20;
				break;
			}
			selection = 4;
			changeState(state, (byte) 1, false, false);
			break;
		case -6:
		case -5: {
			// The selected table is wrapped to screenWidth minus 56 pixels before paging.
			listData = drawer.loadTable(disImages[8][selection], screenWidth - 56);
			rowsPerPage = (screenHeight - 76) / 18;
			// Ceiling division: with 13 rows per page, 26 lines give 2 pages and 27 give 3. An
			// empty list still gives (-1) / 13 + 1 = 1, so the modulo in onListKey never divides
			// by zero.
			pageCount = (listData.length - 1) / rowsPerPage + 1;
			pageIndex = 0;
			if (locked) {
				GameCanvas.currentScreen.state = -26;
				break;
			}
			changeState(state, (byte) 22, false, false);
			break;
		}
		case -2:
			selection = (byte) ((selection + 1) % 5);
			break;
		case -1:
			// Five entries wrap, so 0 - 1 goes to 4.
			selection = (byte) (selection - 1);
			if (selection < 0) {
				selection = 4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every exit key returns to the menu with the about entry, 5, highlighted.
	 */
	private void onAboutKey(int key) {
		switch (key) {
		case -7:
		case -6:
		case -5:
			selection = 5;
			changeState(state, (byte) 1, false, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Both keys lead into the intro animation, state -7. Key -6 applies moveCursor(14, 1) only
	 * when toggled was off, so pressing it again does not apply it twice.
	 */
	private void onConfirmKey(int key) {
		switch (key) {
		case -7:
			toggled = false;
			resetSlots();
			changeState(state, (byte) -7, true, true);
			break;
		case -6:
			if (!toggled) {
				toggled = true;
				moveCursor(14, 1);
			}
			changeState(state, (byte) -7, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * When locked, changeState runs without loading screen sets, and state -20 is then forced
	 * directly.
	 */
	public void onBackKey(int key) {
		switch (key) {
		case -7:
			changeState(state, (byte) -8, true, true);
			break;
		case -6:
			if (locked) {
				changeState(state, (byte) 1, true, false);
				GameCanvas.currentScreen.state = -20;
				break;
			}
			changeState(state, (byte) 1, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Both handled keys set destroyRequested; -6 and -5 also open the website.
	 */
	private void onMidletKey(int key) {
		switch (key) {
		case -7:
			game.destroyRequested = true;
			break;
		case -6:
		case -5:
			game.destroyRequested = true;
			openWebsite();
			break;
		default:
			break;
		}
	}

	/**
	 * A failed platform request is printed and otherwise ignored.
	 */
	public void openWebsite() {
		try {
			game.app.platformRequest("http://wap.games.example");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void drawPicture(int x, int y) {
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		drawRegion(pictures[0], x, y, pictures[0].getWidth(), pictures[0].getHeight(), 0, 0);
	}

	private void loadData() {
		// Every unit is replaced first, so units past the record count, or past a read failure,
		// keep default values.
		for (int i = 0; i < units.length; i++) {
			units[i] = new Camera();
		}
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/g.g"));
		try {
			try {
				// The stream starts with a record count and a second short that is skipped; each
				// record then starts with a skipped byte.
				short count = in.readShort();
				in.readShort();
				for (int i = 0; i < count; i++) {
					in.readByte();
					// The slot index passes through a byte cast: i = 130 would store -126.
					units[i].memberId = (short) ((byte) i);
					units[i].baseHp = in.readShort();
					units[i].level = in.readShort();
					units[i].baseAtk = in.readShort();
					units[i].baseDef = in.readShort();
					units[i].kind = in.readByte();
					// Stored as a short but kept only as a byte.
					units[i].rank = (byte) in.readShort();
					// Current and maximum values start equal for both hp and mp.
					units[i].maxHp = units[i].hp = in.readShort();
					units[i].mp = in.readShort();
					units[i].maxMp = units[i].mp;
					units[i].atk = in.readShort();
					units[i].def = in.readShort();
					units[i].speed = in.readShort();
					units[i].res = in.readShort();
					units[i].luck = in.readShort();
					units[i].exp = in.readShort();
					for (int j = 0; j < units[i].actions.length; j++) {
						units[i].actions[j] = in.readByte();
					}
					for (int j2 = 0; j2 < units[i].stats.length; j2++) {
						units[i].stats[j2] = in.readShort();
					}
					// One HeroStats per skill slot, loaded from the resolved id and level.
					units[i].heroStats = new HeroStats[4];
					for (int j3 = 0; j3 < units[i].skillIds.length; j3++) {
						units[i].skillIds[j3] = in.readShort();
						units[i].skillLevels[j3] = (short) in.readByte();
						// A negative skill id falls back to the base stat value
						if (units[i].skillIds[j3] < 0) {
							units[i].skillIds[j3] = units[i].stats[j3];
							units[i].skillLevels[j3] = 0;
						}
						units[i].heroStats[j3] = new HeroStats();
						units[i].heroStats[j3].load(units[i].skillIds[j3], units[i].skillLevels[j3]);
					}
					units[i].skillCount = in.readByte();
					// Each record ends with 12 × 3 = 36 bytes, read row by row.
					units[i].skills = new int[12][3];
					for (int j4 = 0; j4 < 12; j4++) {
						for (int k = 0; k < 3; k++) {
							units[i].skills[j4][k] = in.readByte();
						}
					}
				}
				in.close();
				in = null;
			} catch (Exception e) {
				e.printStackTrace();
				in = null;
			}
		} catch (Throwable th) {
			in = null;
			throw th;
		}
		// Order matters: initStates sets cursor, and resetMasks reads units[cursor].
		initStates();
		resetMasks();
		resetProgress();
		// The starting items go in after resetProgress has emptied the inventory.
		initEffects();
		ScreenManager.loaded = false;
	}

	/**
	 * Every unit gets a timer of 0 and a limit of 500. Since loadData sets memberId from the
	 * index, units[0] puts 0 in cursor and order[0] and becomes the active unit.
	 */
	private void initStates() {
		for (int i = 0; i < units.length; i++) {
			units[i].init(units[i].heroStats);
			units[i].timer = 0;
			units[i].timerLimit = 500;
		}
		cursor = units[0].memberId;
		order[0] = cursor;
		units[order[0]].active = true;
		turnCount++;
		stepCount++;
	}

	/**
	 * Fourteen calls in all: six each of ids 55 and 57, then two of 74, every one with 0 as the
	 * second argument.
	 */
	private void initEffects() {
		for (int i = 0; i < 6; i++) {
			addEffect((short) 55, 0);
			addEffect((short) 57, 0);
		}
		for (int i2 = 0; i2 < 2; i2++) {
			addEffect((short) 74, 0);
		}
	}

	/**
	 * Clears stage exp, drops and turn order, and replaces every contact slot. Then each active
	 * hero index is selected, and when its partySlot is 0 or more, that slot gets the hero's icon,
	 * index and rank minus one, so rank 1 is stored as 0.
	 */
	private void resetProgress() {
		for (int i = 0; i < game.dataHolder.stages.length; i++) {
			game.dataHolder.stages[i].exp = 0;
		}
		game.dataHolder.drops.removeAllElements();
		game.dataHolder.turnOrder.removeAllElements();
		game.dataHolder.focusIndex = -1;
		for (int i2 = 0; i2 < ScreenManager.contactSlots.length; i2++) {
			ScreenManager.contactSlots[i2] = new ContactSlot();
		}
		for (int i3 = 0; i3 < GameData.activeIndices.size(); i3++) {
			int heroIdx = ((Integer) GameData.activeIndices.elementAt(i3)).intValue();
			game.dataHolder.select(heroIdx);
			if (game.dataHolder.stages[heroIdx].partySlot >= 0) {
				ScreenManager.contactSlots[game.dataHolder.stages[heroIdx].partySlot].set(
					game.dataHolder.stages[heroIdx].iconId, (short) heroIdx, (byte) (game.dataHolder.stages[heroIdx].rank - 1));
			}
		}
	}

	/**
	 * Enables every mask first, so the three disabling passes that follow (hiddenIds, 0..9 and
	 * 173..178) win. All visibility flags start true and every matrix cell starts at -2.
	 */
	private void resetMasks() {
		units[cursor].flag = false;
		for (int j = 0; j < Mask.enabled.length; j++) {
			Mask.enabled[j] = true;
		}
		for (int i = 0; i < hiddenIds.length; i++) {
			Mask.enabled[hiddenIds[i]] = false;
		}
		for (int i2 = 0; i2 < 10; i2++) {
			Mask.enabled[i2] = false;
		}
		for (int i3 = 173; i3 <= 178; i3++) {
			Mask.enabled[i3] = false;
		}
		for (int j2 = 0; j2 < Mask.visibleFlags.length; j2++) {
			Mask.visibleFlags[j2] = true;
		}
		for (int i4 = 0; i4 < Mask.matrix.length; i4++) {
			for (int j3 = 0; j3 < Mask.matrix[i4].length; j3++) {
				Mask.matrix[i4][j3] = -2;
			}
		}
	}

	/**
	 * Draws each line centred within the clip box. Text that fits starts at y; otherwise every
	 * line is offset by scrollY. The shared game.frameCount advances by 2 on each call, even when
	 * nothing scrolls.
	 */
	public static void drawStringLines(String[] text, int color, int direction, int x, int y, int width, int height) {
		graphics.setFont(GameData.font);
		graphics.setColor(color);
		int lineCount = text.length;
		int maxLines = height / GameData.lineHeight;
		game.frameCount += 2;
		// Text that does not fit scrolls upwards continuously
		int scrollY = (height - game.frameCount % (height + lineCount * GameData.lineHeight));
		graphics.setClip(x, y, width, height);
		for (int i = 0; i < lineCount; i++) {
			graphics.drawString(text[i], x + width / 2,
				y + (lineCount <= maxLines ? 0 : scrollY) +
				i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Each source line is cut into chunks, first by a character-count estimate, then grown one
	 * character at a time while the chunk measures at most maxWidth minus one character width.
	 * Chunks are joined with newlines and split back into an array. Empty source lines add
	 * nothing, and empty input returns an empty array.
	 */
	public static String[] wrapLines(String[] text, int maxWidth) {
		String result = "";
		// With maxWidth 220 and a 12-pixel character width, each chunk starts at 18 characters and
		// grows while it is 208 pixels wide or less.
		int charWidth = maxWidth / GameData.charWidth;
		int end = 0;
		for (int i = 0; i < text.length; i++) {
			int len = text[i].length();
			int start = 0;
			while (start < len) {
				end = Math.min(start + charWidth, len);
				String substr = text[i].substring(start, end);
				while (GameData.font.stringWidth(substr) <= maxWidth - GameData.charWidth && end < len) {
					substr = substr + text[i].charAt(end++);
				}
				start = end;
				result = result + substr + "\n";
			}
		}
		int lineCount = 0;
		int searchFrom = 0;
		// Every chunk is followed by a newline, so each search finds one, and the loop ends
		// exactly at result.length().
		while (searchFrom < result.length()) {
			searchFrom = result.indexOf("\n", searchFrom) + 1;
			if (searchFrom < 0) {
				break;
			}
			lineCount++;
		}
		String[] wrapped = new String[lineCount];
		int outIdx = 0;
		searchFrom = 0;
		int lineStart = 0;
		while (searchFrom < result.length()) {
			searchFrom = result.indexOf("\n", searchFrom) + 1;
			if (searchFrom < 0) {
				break;
			}
			wrapped[outIdx] = result.substring(lineStart, searchFrom - 1);
			lineStart = searchFrom;
			outIdx++;
		}
		return wrapped;
	}

	/**
	 * The text box starts below the title at 8 + fontHeight + 4 and is 220 pixels wide, with its
	 * height taken from the screen minus half that start and one font height.
	 */
	protected void drawAbout() {
		if (!wrapped) {
			contactInfo = wrapLines(contactInfo, 220);
			wrapped = true;
		}
		drawPanel(textImages[30], 0, 0, screenWidth, screenHeight, true);
		int textY = 8;
		drawText("关于", 0, GameData.font, 120, textY, 1);
		textY += GameData.fontHeight + 4;
		drawStringLines(contactInfo, 0, 0, 10, textY, 220,
						screenHeight - textY / 2 - GameData.fontHeight);
	}

	public static void drawText(String text, int color, Font font, int x, int y, int anchor) {
		// The clip is reset to the full screen first, because drawStringLines leaves a narrower
		// clip in place.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.setFont(font);
		// Anchor 0 draws at the top-left point; any other value draws centred below the point.
		if (anchor == 0) {
			graphics.drawString(text, x, y, 0);
		} else {
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
