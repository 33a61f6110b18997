/*
 * Runs the map screen and keeps the game-wide data that the other screens read. tick finishes a
 * handover: state 54 builds the marching order once per new or loaded game, state 52 removes an
 * enemy beaten in the last battle, and every tick re-centres the scroll on the leader. handleKey
 * walks the leader tile by tile over the stage grid; stepping onto an active enemy calls
 * startBattle, which fills BattleScreen's enemies and party from the stage's wave and remembers
 * the leader's spot for reset. The static list fields and the onKey methods hold the paging, item
 * and shop state behind the battle's lists, and save writes the game to a record store in the
 * order GameState.selectSlot reads it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The map (stateType 0): the stage's tiles, its enemies and the party leader, who walks with the
 * arrows and starts a battle by walking into an enemy. It enters at state 54 (new game, continue)
 * or 52 (back from a battle) and walks in state 0. It also keeps the game (inventory, save slot)
 * and the list, paging and shop state that the battle hands its keys to.
 */
public class ScreenManager extends GameState {
	static StageData stage;
	static StageData[] stages;
	/**
	 * The single instance, set by the constructor.
	 */
	static ScreenManager[] screens = new ScreenManager[1];
	static int currentIndex;
	/** False until the map has been entered since a new game was set up. */
	static boolean loaded;
	static ContactSlot[] contactSlots = new ContactSlot[3];
	/** The list the battle shows: cursor on the page, page, pages, entries on this page. */
	static int cursor;
	static int page;
	static int pageItems;
	/** The skill list's unit; before that, the cursor of the list it replaced. */
	static int savedPage;
	/** Quantity to buy. */
	static int multiplier = 1;
	static boolean showBack;
	/** 4: the shop. */
	static byte mode;
	/** 0 while the list is browsed. */
	static int keyState;
	/**
	 * save writes to the record store named "slot" followed by this number.
	 */
	int selectedSlot;
	/** The inventory: HeroStats with their count in initialized. */
	Vector drops = new Vector();
	Vector turnOrder = new Vector();
	/** The enemy on the map whose battle is being fought. */
	int focusIndex = -1;
	/**
	 * The battle's Monsters, or null when no battle is pending.
	 */
	private Monster[] foes;
	/**
	 * Reused every frame to draw the leader.
	 */
	private AnimatedSprite walker = new AnimatedSprite();

	public ScreenManager() {
		stateType = 0;
		// Each new instance replaces screens[0], so the last one built is the one listed.
		screens[0] = this;
	}

	/** Makes stages[index] the stage played, with its mission's place among the special stages. */
	public void select(int index) {
		stage = stages[index];
		// new Integer lets indexOf compare by equals; a stage not among GameData.activeIndices
		// gets partySlot -1.
		stages[index].partySlot = (byte) GameData.activeIndices.indexOf(new Integer(index));
		stages[index].iconId = stages[index].category;
		// rank is one above the stage's mode, e.g. mode 0 gives rank 1.
		stages[index].rank = (byte) (stages[index].mode + 1);
	}

	/** The leader's facing when the map is entered; step 0 stands it still. */
	public void record(int direction, int step) {
		// Facing and stillness go to the leader, units[GameState.cursor].
		units[GameState.cursor].select((byte) direction, step == 0);
	}

	public void setState(byte state, boolean closeList) {
		this.state = state;
		if (closeList) {
			keyState = 0;
		}
	}

	public void tick() {
		switch (state) {
		case 54:
			if (!loaded) {
				// A game set up or loaded: the stage's members follow the leader, order[0].
				loaded = true;
				turnCount = 1;
				// The leader stays at order[0], and the other members fill order by unit index
				// until the stage's unitCount or the party runs out; e.g. leader 1 and unitCount 3
				// give order 1, 0, 2.
				for (int i = 0; i < units.length && turnCount < stage.unitCount; i++) {
					if (i != order[0]) {
						order[turnCount++] = i;
						// Members added to the order are marked active; the others keep their
						// saved flag.
						units[i].active = true;
					}
				}
			}
			// State 0 is the walking state that every handover ends in.
			state = 0;
			break;
		case 52:
			// An enemy whose Monsters all fell leaves the map.
			boolean won = true;
			for (int i = 0; foes != null && i < foes.length; i++) {
				// Any survivor makes won false, and with no foes at all the removal is skipped.
				won = won && !foes[i].alive;
			}
			if (foes != null && won) {
				// Clears the enemy's save flag, three per stage, and hides it on the map at once;
				// e.g. stage 4, enemy 1 is flag 13.
				Mask.visibleFlags[stage.id * 3 + focusIndex] = false;
				stage.actors[focusIndex].active = false;
			}
			// The foes are dropped after every return, won or lost, so a later state 52 cannot
			// remove the enemy again.
			foes = null;
			state = 0;
			break;
		default:
			break;
		}
		follow();
	}

	private void follow() {
		Camera leader = units[GameState.cursor];
		// Map size in pixels: grid rows and columns of 16-pixel tiles.
		int width = stage.grid[0].length * 16;
		int height = stage.grid.length * 16;
		// Centres the view on the middle of the leader's tile, clamped to the map; e.g. leader x
		// 32 gives 32 + 8 - 120 = -80, clamped to 0, and a map narrower than 240 always scrolls to
		// 0.
		Camera.x = Math.max(0, Math.min(((Unit) leader).x + 8 - screenWidth / 2, width - screenWidth));
		Camera.y = Math.max(0, Math.min(((Unit) leader).y + 8 - screenHeight / 2, height - screenHeight));
	}

	/** Arrows walk one tile; walking into an enemy starts its battle. */
	public void handleKey(int key) {
		// Only the walking state takes keys, and only the codes -1 to -4.
		if (state != 0 || key < -4 || key > -1) {
			return;
		}
		// -1 is up, -4 right, -2 down, and the remaining -3 left, matching the directions of
		// Camera.select.
		byte direction = (byte) (key == -1 ? 0 : key == -4 ? 1 : key == -2 ? 2 : 3);
		Camera leader = units[GameState.cursor];
		// The leader turns even when the step is then blocked.
		leader.select(direction, false);
		int column = ((Unit) leader).x / 16 + GameData.dirX[direction];
		int row = ((Unit) leader).y / 16 + GameData.dirY[direction];
		// The map edge blocks the step, and so does bit 0x100 of a grid cell.
		if (row < 0 || column < 0 || row >= stage.grid.length || column >= stage.grid[0].length || (stage.grid[row][column] & 0x100) != 0) {
			return;
		}
		for (int i = 0; i < stage.actors.length; i++) {
			// An enemy blocks only while its actor is active; entries 0 and 1 of its stage.enemies
			// row are its column and row, and entry 2 picks its wave.
			if (stage.actors[i].active && stage.enemies[i][0] == column && stage.enemies[i][1] == row) {
				startBattle(i);
				return;
			}
		}
		// The step is immediate: the leader's pixels jump a whole tile.
		leader.moveTo(column, row);
		follow();
	}

	/** Sets up the battle with the enemy's wave against the party and hands over to it. */
	void startBattle(int enemy) {
		focusIndex = enemy;
		// A wave row is its monster count followed by one file index per monster; e.g. {2, 5, 9}
		// makes two foes from records 5 and 9.
		short[] wave = stage.waves[stage.enemies[enemy][2]];
		foes = new Monster[wave[0]];
		for (int i = 0; i < foes.length; i++) {
			foes[i] = new Monster();
			foes[i].fileIndex = wave[1 + i];
			// Anchors are chosen by group size: enemyAnchors[n - 1] holds the places for n foes.
			place(foes[i], BattleScreen.enemyAnchors[foes.length - 1][i], i);
		}
		Camera[] party = new Camera[turnCount];
		for (int i = 0; i < party.length; i++) {
			party[i] = units[order[i]];
			if (order[i] == GameState.cursor) {
				// Only the leader's map position is kept, before place overwrites x and y with the
				// battle anchor; reset returns the leader there after a loss.
				party[i].spawnX = ((Unit) party[i]).x;
				party[i].spawnY = ((Unit) party[i]).y;
			}
			place(party[i], BattleScreen.playerAnchors[party.length - 1][i], i);
			// A member at 0 hp enters the battle already fallen.
			party[i].alive = party[i].hp > 0;
		}
		game.battleScreen.enemies = foes;
		game.battleScreen.party = party;
		BattleScreen.canEscape = true;
		// Every battle begins in its state 0, whatever state the last one ended in.
		game.battleScreen.setState((byte) 0);
		// The handover passes 1 as the battle's entry value.
		game.stateMachine.changeState(this, game.battleScreen, (byte) 1);
	}

	private static void place(Unit unit, short[] anchor, int slot) {
		unit.x = unit.homeX = anchor[0];
		unit.y = unit.homeY = anchor[1];
		unit.slot = slot;
	}

	public void render() {
		// The screen is cleared first, so everything outside the map stays black.
		fillRect(0, 0, 0, screenWidth, screenHeight, 0);
		// A battle releases the tile images; until the map loads them again it shows no ground.
		boolean ground = true;
		for (int i = 0; i < FrameDrawer.tileImages.length; i++) {
			// Every tile image except BLANK_TILE must be loaded, or no ground row is drawn.
			ground = ground && (i == Constants.BLANK_TILE || FrameDrawer.tileImages[i] != null);
		}
		// Only rows and columns that overlap the scrolled view are drawn; e.g. Camera.y 40 starts
		// at row 2 and stops at the first row that starts at or past 360.
		for (int r = Math.max(0, Camera.y / 16); ground && r < stage.grid.length && r * 16 < Camera.y + screenHeight; r++) {
			for (int c = Math.max(0, Camera.x / 16); c < stage.grid[r].length && c * 16 < Camera.x + screenWidth; c++) {
				stage.tiles[r][c].drawFrame();
			}
		}
		for (int i = 0; i < stage.actors.length; i++) {
			// Enemies are drawn after the ground, so they appear on top of it.
			stage.actors[i].update(false);
		}
		Camera leader = units[GameState.cursor];
		// The walker's y and z carry the leader's pixel x and y, and its width and height carry
		// the image and sprite names.
		walker.y = (short) ((Unit) leader).x;
		walker.z = (short) ((Unit) leader).y;
		walker.width = (short) leader.imageName;
		walker.height = (short) leader.spriteName;
		// The leader's facing picks the walk animation.
		walker.animId = leader.direction;
		walker.active = true;
		walker.update(false);
	}

	// ─── Lists the battle hands keys to ───────────────────────────────────

	/** Up and down move on the page, left and right turn it among the pageCount pages. */
	private static void browse(int key, int total, int size) {
		if (key == -1 || key == -2) {
			// The cursor wraps within the page, so up from the top goes to the bottom; an empty
			// page keeps the cursor at 0.
			cursor = pageItems == 0 ? 0 : (cursor + (key == -2 ? 1 : pageItems - 1)) % pageItems;
		} else if (key == -3 || key == -4) {
			// Pages wrap the same way, which needs pageCount of at least 1.
			page = (page + (key == -4 ? 1 : pageCount - 1)) % pageCount;
			// The last page holds the rest; e.g. 15 items at 7 per page give pages of 7, 7 and 1.
			pageItems = Math.min(total - page * size, size);
			// The cursor is pulled back onto a shorter page.
			cursor = Math.min(cursor, Math.max(pageItems - 1, 0));
		}
	}

	/** The skill list of units[savedPage]. */
	void onHeroKey(int key) {
		// Skills are paged six at a time, like drawSkillHelp.
		browse(key, units[savedPage].skillCount, 6);
	}

	/** The item list or the shop's goods. */
	void onSkillKey(int key) {
		browse(key, availableItems.size(), pageSize);
		// The details of the selected item are refreshed after every key.
		showItem();
	}

	private void showItem() {
		int index = page * pageSize + cursor;
		// The index past the end of the list gives null, and pageRows is rebuilt only for an item.
		selectedSkillInfo = index < availableItems.size() ? (HeroStats) availableItems.elementAt(index) : null;
		if (selectedSkillInfo != null) {
			// Row 0 joins messageTexts[60] with the tier, and row 1 is the description; drawHelp
			// draws both below the list.
			pageRows = new int[][] {drawer.joinFrames(messageTexts[60], drawer.digitFrames(selectedSkillInfo.tier)), itemFrames(selectedSkillInfo)};
		}
	}

	/** In the shop (mode 4) fire opens the goods: every item with a price. */
	void onKey(int key) {
		if (mode == 4 && (key == -5 || key == -6)) {
			availableItems.removeAllElements();
			// The goods are every item name that also has a full record in HeroStats.dataBuffer; a
			// price (weight) of 0 keeps an item out of the shop.
			for (int i = 0; i < GameData.itemNames.length && (i + 1) * HeroStats.recordSize <= HeroStats.dataBuffer.length; i++) {
				HeroStats item = new HeroStats();
				item.load((short) i, -1);
				if (item.weight > 0) {
					availableItems.addElement(item);
				}
			}
			pageSize = 7;
			page = 0;
			cursor = 0;
			pageItems = Math.min(availableItems.size(), pageSize);
			// The page count rounds up, and an empty list is still one page: 14 items at 7 give 2
			// pages, 15 give 3, and 0 give 1.
			pageCount = Math.max(availableItems.size() - 1, 0) / pageSize + 1;
			keyState = 0;
			showItem();
		}
	}

	/** The quantity: left and right change it within 1 to 99. */
	void onMenuKey(int key) {
		if (key == -3 && multiplier > 1) {
			multiplier--;
		} else if (key == -4 && multiplier < 99) {
			multiplier++;
		}
		// Fire shows the total price instead, e.g. price 25 times 4 shows 100; any other key shows
		// the quantity.
		counterText = drawer.digitFrames(key == -5 || key == -6 ? selectedSkillInfo.weight * multiplier : multiplier);
	}

	/** Fire pays and puts the items in the inventory. */
	void onBuyKey(int key) {
		if (key == -5 || key == -6) {
			// Both gold and shop coins are charged for the whole quantity.
			Camera.gold -= selectedSkillInfo.weight * multiplier;
			Camera.coins -= selectedSkillInfo.coins * multiplier;
			for (int i = 0; i < multiplier; i++) {
				// Each unit goes through addEffect, so the purchase merges with matching items
				// already carried.
				addEffect(selectedSkillInfo.index, selectedSkillInfo.bonus);
			}
		}
	}

	/** The item's description from /dis/ei.x. */
	int[] itemFrames(HeroStats item) {
		return GameData.itemDescriptions[item.index];
	}

	// ─── Saving ───────────────────────────────────────────────────────────

	/** After a lost battle: the party stands up again and the leader returns to where it stood. */
	public void reset() {
		for (int i = 0; i < units.length; i++) {
			// Every member refills, whether in the marching order or not.
			units[i].hp = units[i].maxHp;
			units[i].mp = units[i].maxMp;
			units[i].alive = true;
		}
		// spawnX and spawnY were stored by startBattle.
		units[GameState.cursor].setPosition(units[GameState.cursor].spawnX, units[GameState.cursor].spawnY);
	}

	/** Writes the game to the record store of selectedSlot; GameState.selectSlot reads it back. */
	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Camera leader = units[GameState.cursor];
			// The level goes first, so GameState.saveProgress can show it without reading the
			// rest.
			out.writeShort(leader.level);
			out.writeShort(stage.index);
			// Position is saved in tiles, not pixels: x 48 is saved as column 3.
			out.writeShort(((Unit) leader).x / 16);
			out.writeShort(((Unit) leader).y / 16);
			out.writeByte(leader.direction);
			out.writeInt(Camera.gold);
			out.writeInt(Camera.points);
			out.writeInt(Camera.coins);
			out.writeByte(GameState.cursor);
			out.writeByte(turnCount);
			for (int i = 0; i < order.length; i++) {
				out.writeByte(order[i]);
			}
			for (int i = 0; i < units.length; i++) {
				Camera u = units[i];
				out.write(u.actions);
				// Eighteen shorts in the order selectSlot reads them; rank and kind widen from
				// bytes.
				short[] values = {u.memberId, u.level, u.exp, u.mp, u.maxMp, u.atk, u.baseAtk, u.def, u.baseDef, u.matk, u.mdef, u.speed, u.hitRate, u.baseHp, u.res, u.luck, u.rank, u.kind};
				for (int j = 0; j < values.length; j++) {
					out.writeShort(values[j]);
				}
				out.writeInt(u.hp);
				out.writeInt(u.maxHp);
				out.writeBoolean(u.active);
				out.writeByte(u.skillCount);
				for (int j = 0; j < u.skills.length; j++) {
					// Each skill row is written as three bytes, keeping only the low 8 bits of
					// each value.
					out.write(new byte[] {(byte) u.skills[j][0], (byte) u.skills[j][1], (byte) u.skills[j][2]});
				}
			}
			// The inventory size comes first, so the reader knows how many entries follow.
			out.writeShort(drops.size());
			for (int i = 0; i < drops.size(); i++) {
				HeroStats item = (HeroStats) drops.elementAt(i);
				out.writeShort(item.index);
				out.writeShort(item.bonus);
				out.writeInt(item.initialized);
			}
			for (int i = 0; i < Mask.enabled.length; i++) {
				out.writeBoolean(Mask.enabled[i]);
			}
			for (int i = 0; i < Mask.visibleFlags.length; i++) {
				out.writeBoolean(Mask.visibleFlags[i]);
			}
			for (int i = 0; i < Mask.matrix.length; i++) {
				for (int j = 0; j < Mask.matrix[i].length; j++) {
					out.writeInt(Mask.matrix[i][j]);
				}
			}
			for (int i = 0; i < stages.length; i++) {
				out.writeInt(stages[i].exp);
			}
			for (int i = 0; i < contactSlots.length; i++) {
				out.writeShort(contactSlots[i].iconId);
				out.writeShort(contactSlots[i].index);
				out.writeByte(contactSlots[i].rank);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("slot" + selectedSlot, true);
			// A new store gets its first record, while an existing one has record 1 overwritten,
			// so a slot holds one record.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The record of a slot, or null when it holds no game. */
	static DataInputStream open(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
			// Record 1 is the only one save writes; a store that does not exist throws and is
			// reported as null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}
}
