/*
 * Runs a loading screen between two game states. changeState records the source and target states,
 * picks a shuffled text page for the target's type and makes this scene the current screen. Each
 * update then calls runStep, which performs one loading step chosen by the target's stateType and
 * the step counter, while render draws a progress bar scaled by that counter. When runStep returns
 * false, the counter resets, syncCategory hands the screen to the target state and adjusts the
 * cursor category, and the banner images are released. loadMonsters and parseMonster fill enemy
 * Monster objects from fixed-size records in one resource stream.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameState {
    /**
     * State being left; runStep checks its type to decide whether map frames must be rebuilt.
     */
    GameState previousState;
    /**
     * Target state; its stateType selects which runStep sequence runs, and syncCategory makes it
     * the current screen at the end.
     */
    GameState currentState;
    /**
     * Loading step counter: 0 between loads, incremented at the start of each runStep, and
     * multiplied into the progress bar width.
     */
    public int step;
    /**
     * Read positions into the three shuffled orders below, one per text set (op, os, of).
     */
    private int opIndex;
    private int osIndex;
    private int ofIndex;
    /**
     * Shuffled orders built from each set's entry count; changeState subtracts one from each value
     * before using it as an entry index.
     */
    private int[] opOrder;
    private int[] osOrder;
    private int[] ofOrder;

    /**
     * Reads each monster's record in ascending fileIndex order, so the stream only ever skips
     * forward. The monsters array keeps its own order because only the order index array is
     * sorted.
     */
    private void loadMonsters(Monster[] monsters) {
        int[] order = new int[monsters.length];
        int c = 0;
        while (c < monsters.length) {
            // The array index is evaluated before c++ increments c, so order[c] receives the old
            // c, giving the identity order 0, 1, 2, ...
            order[c] = c++;
        }
        // Sort by file index so the records can be read in a single forward pass.
        c = 0;
        // Bubble sort on order: after pass c, the largest c + 1 file indices sit at the end.
        while (c < monsters.length - 1) {
            int j = 0;
            while (j < monsters.length - 1 - c) {
                if (monsters[order[j]].fileIndex > monsters[order[j + 1]].fileIndex) {
                    int tmp = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = tmp;
                }
                j++;
            }
            c++;
        }
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/mon"));
        try {
            // The first header short is read only to step past it; the second gives the record
            // size.
            stream.readShort();
            short recordSize = stream.readShort();
            short prevIndex = 0;
            byte[] record = new byte[recordSize];
            int i = 0;
            while (i < order.length) {
                // The first monster skips fileIndex whole records from the data start, then reads
                // one.
                if (i == 0) {
                    stream.skip(monsters[order[0]].fileIndex * recordSize);
                    stream.read(record);
                } else if (monsters[order[i]].fileIndex - prevIndex > 0) {
                    // One record has already been consumed past prevIndex, so one fewer is
                    // skipped: with record size 60 and indices 2 then 5, the stream skips (5 - 2 -
                    // 1) * 60 = 120 bytes.
                    stream.skip((monsters[order[i]].fileIndex - prevIndex - 1) * recordSize);
                    stream.read(record);
                }
                // The portrait is fetched by fileIndex for every monster, duplicates included.
                monsters[order[i]].portrait = drawer.entry("/dis/mon.x", monsters[order[i]].fileIndex);
                parseMonster(record, monsters[order[i]]);
                prevIndex = monsters[order[i]].fileIndex;
                i++;
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a monster from one record. The fields take 60 bytes: 12 for ids, element, level and
     * hp, 20 for ten stat shorts, 1 for flags, 9 for skills and 18 for drops. A record
     * shorter than that makes a DataInputStream read throw EOFException.
     */
    public Monster parseMonster(byte[] data, Monster monster) throws IOException {
        // These flags are set before any read, so a record that throws leaves the monster marked
        // loaded and alive with only the fields read so far.
        monster.loaded = true;
        monster.alive = true;
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        // The leading short is read only to advance past it.
        in.readShort();
        monster.imageId = in.readShort();
        monster.spriteIndex = in.readShort();
        monster.element = in.readByte();
        monster.level = in.readByte();
        // hp starts equal to maxHp.
        monster.maxHp = monster.hp = in.readInt();
        // baseAtk and maxAtk share one stored value, while atk comes from the next short.
        monster.baseAtk = monster.maxAtk = in.readShort();
        monster.atk = in.readShort();
        monster.def = in.readShort();
        monster.matk = in.readShort();
        monster.mdef = in.readShort();
        monster.speed = in.readShort();
        monster.hitRate = in.readShort();
        monster.reward = in.readShort();
        monster.gold = in.readShort();
        monster.exp = in.readShort();
        // skillCount must be set before skills is sized from it.
        monster.skillCount = 3;
        monster.flags = in.readByte();
        // Three skill rows of three bytes each are read row by row.
        monster.skills = new int[monster.skillCount][3];
        int i = 0;
        while (i < monster.skills.length) {
            int j = 0;
            while (j < monster.skills[i].length) {
                monster.skills[i][j] = in.readByte();
                j++;
            }
            i++;
        }
        // Drops are three rows of three shorts.
        monster.drops = new short[3][3];
        i = 0;
        while (i < monster.drops.length) {
            int j = 0;
            while (j < monster.drops[i].length) {
                monster.drops[i][j] = in.readShort();
                j++;
            }
            i++;
        }
        in.close();
        buffer.close();
        // Returns the same object it was given, now filled.
        return monster;
    }

    public BattleScene() {
        // Type 3 marks the loading scene; syncCategory compares the new screen's type against it.
        this.stateType = 3;
        this.ofIndex = 0;
        this.osIndex = 0;
        this.opIndex = 0;
        this.opOrder = GameCanvas.shuffle(drawer.count("/dis/op.x"));
        this.osOrder = GameCanvas.shuffle(drawer.count("/dis/os.x"));
        this.ofOrder = GameCanvas.shuffle(drawer.count("/dis/of.x"));
    }

    public void setGame(GameCanvas canvas) {
        game = canvas;
    }

    /**
     * Returns false and changes nothing when current is null; otherwise it starts a new load and
     * always returns true.
     */
    public boolean changeState(GameState previous, GameState current, byte mode) {
        if (current == null) {
            return false;
        }
        // Target types 0, 1 and 2 each draw the next page from their own shuffled order; any other
        // type keeps the previous lines.
        switch (current.stateType) {
            case 0:
                // Once every entry has been shown, a new shuffle of the same length starts the
                // cycle again.
                if (this.osIndex >= this.osOrder.length) {
                    this.osOrder = GameCanvas.shuffle(this.osOrder.length);
                    this.osIndex = 0;
                }
                this.lines = drawer.loadTable(drawer.entry("/dis/os.x", this.osOrder[this.osIndex] - 1), 230);
                this.osIndex++;
                break;
            case 1:
                if (this.opIndex >= this.opOrder.length) {
                    this.opOrder = GameCanvas.shuffle(this.opOrder.length);
                    this.opIndex = 0;
                }
                this.lines = drawer.loadTable(drawer.entry("/dis/op.x", this.opOrder[this.opIndex] - 1), 230);
                this.opIndex++;
                break;
            case 2:
                if (this.ofIndex >= this.ofOrder.length) {
                    this.ofOrder = GameCanvas.shuffle(this.ofOrder.length);
                    this.ofIndex = 0;
                }
                this.lines = drawer.loadTable(drawer.entry("/dis/of.x", this.ofOrder[this.ofIndex] - 1), 230);
                this.ofIndex++;
                break;
        }
        this.previousState = previous;
        this.currentState = current;
        // The mode is stored on the target before loading, so it is already set when syncCategory
        // hands control over.
        this.currentState.mode = mode;
        if (this.previousState != null) {
            // The previous state's leave runs now, before any loading step, not when the target
            // takes over.
            this.previousState.leave();
        }
        // The banner image set loaded here stays until update releases it after the last step.
        loadSet(this.buttonImages, new int[]{0, 1}, "l");
        // From here, this scene receives update and render calls until update hands the screen on.
        GameCanvas.currentScreen = this;
        this.needsRefresh = false;
        this.frameCounter = 0;
        return true;
    }

    // Performs one loading step per call; returns false once all steps are done.
    private boolean runStep() {
        // Incremented first, so the first call runs step 1, and a call one past the last step
        // falls through and returns false.
        this.step++;
        // Target type 0 takes five steps: unit sprites, map position or frames, stage load,
        // loading sprites and the text images.
        if (this.currentState.stateType == 0) {
            switch (this.step) {
                case 1:
                    for (int i = 0; i < units.length; i++) {
                        // The unit at cursor loads its sprite even when inactive.
                        if (units[i].active || i == cursor) {
                            Engine.spriteSheet.loadSprite("/s/" + units[i].imageName + ".png", "/s/" + units[i].spriteName + ".sprite", units[i].imageName, units[i].spriteName);
                        }
                    }
                    return true;
                case 2:
                    // When not returning from a type 2 state, the saved map frames are still
                    // valid, so this step only moves the cursor unit.
                    if (this.previousState == null || this.previousState.stateType != 2 || this.currentState.stateType == 1) {
                        // skipNextStep suppresses the move once and is cleared here.
                        if (!this.skipNextStep) {
                            game.dataHolder.record(cursorX, cursorY);
                            this.units[this.cursor].moveTo(this.targetX, this.targetY);
                            // Sprites of the stage's extra items are released only when arriving
                            // from another state, and extra is then cleared.
                            if (this.previousState != null && ScreenManager.stage.extra != null) {
                                for (int i = 0; i < ScreenManager.stage.extra.items.length; i++) {
                                    Engine.spriteSheet.releaseSprite(ScreenManager.stage.extra.items[i].imageName, ScreenManager.stage.extra.items[i].spriteName);
                                }
                                ScreenManager.stage.extra = null;
                            }
                        } else {
                            this.skipNextStep = false;
                        }
                        return true;
                    }
                    // When returning from a type 2 state, the map frame images cleared there are
                    // rebuilt from the stage's .ff file.
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/man/" + ScreenManager.stage.id + ".ff"));
                    try {
                        // Two header bytes and a short are read only to step past them.
                        stream.readByte();
                        stream.readByte();
                        stream.readShort();
                        short tileCount = stream.readShort();
                        FrameDrawer.tileImages = null;
                        FrameDrawer.tileImages = new Image[tileCount];
                        for (int i = 0; i < tileCount; i++) {
                            short imageId = stream.readShort();
                            // Each tile image is loaded from the image id stored in the file.
                            FrameDrawer.tileImages[i] = loadImage("/mg/" + imageId + ".png");
                        }
                        short frameCount = stream.readShort();
                        FrameDrawer.images = null;
                        FrameDrawer.images = new Image[frameCount];
                        for (int i = 0; i < frameCount; i++) {
                            // Each frame's part shorts are read only to advance the stream; the
                            // frame geometry comes from FrameDrawer.regionData.
                            byte partCount = stream.readByte();
                            for (int part = 0; part < partCount; part++) {
                                stream.readShort();
                            }
                            // Only frames whose region uses the blank tile are composed into a new
                            // image sized by regionData entries 3 and 4.
                            if (FrameDrawer.regionData[i][0] == Constants.BLANK_TILE) {
                                FrameDrawer.images[i] = Image.createImage(FrameDrawer.regionData[i][3], FrameDrawer.regionData[i][4]);
                                Graphics g = FrameDrawer.images[i].getGraphics();
                                // With fewer than 6 parts, the whole tile is drawn shifted by
                                // minus entries 1 and 2. Otherwise, drawRegion copies that
                                // rectangle using entry 5 as the transform.
                                if (partCount < 6) {
                                    g.drawImage(FrameDrawer.tileImages[FrameDrawer.regionData[i][0]], -FrameDrawer.regionData[i][1], -FrameDrawer.regionData[i][2], 0);
                                } else {
                                    g.drawRegion(FrameDrawer.tileImages[FrameDrawer.regionData[i][0]], FrameDrawer.regionData[i][1], FrameDrawer.regionData[i][2], FrameDrawer.regionData[i][3], FrameDrawer.regionData[i][4], FrameDrawer.regionData[i][5], 0, 0, 0);
                                }
                            }
                        }
                        // The blank tile is dropped once every frame that needed it has been
                        // composed.
                        FrameDrawer.tileImages[Constants.BLANK_TILE] = null;
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                case 3:
                    ScreenManager.stage.load();
                    return true;
                case 4:
                    if (ScreenManager.stage.loading != null) {
                        for (int i = 0; i < ScreenManager.stage.loading.items.length; i++) {
                            Engine.spriteSheet.loadSprite("/s/" + ScreenManager.stage.loading.items[i].imageName + ".png", "/s/" + ScreenManager.stage.loading.items[i].spriteName + ".sprite", ScreenManager.stage.loading.items[i].imageName, ScreenManager.stage.loading.items[i].spriteName);
                        }
                    }
                    return true;
                case 5:
                    loadSet(this.textImages, new int[]{3, 30}, "n");
                    Engine.spriteSheet.loadSprite("/s/399.png", "/s/399.sprite", 399, 399);
                    return true;
                default:
                    break;
            }
        } else if (this.currentState.stateType == 2) {
            switch (this.step) {
                case 1:
                    // Entries are nulled but the arrays are kept, so their lengths stay for a
                    // later rebuild.
                    if (FrameDrawer.tileImages != null) {
                        for (int i = 0; i < FrameDrawer.tileImages.length; i++) {
                            FrameDrawer.tileImages[i] = null;
                        }
                    }
                    if (FrameDrawer.images != null) {
                        for (int i = 0; i < FrameDrawer.images.length; i++) {
                            FrameDrawer.images[i] = null;
                        }
                    }
                    return true;
                case 2:
                    loadMonsters(game.battleScreen.enemies);
                    return true;
                case 3:
                    loadSprites();
                    return true;
                case 4:
                    // Only missing icons are loaded, so images kept from an earlier battle are
                    // reused.
                    for (int i = 0; i < 8; i++) {
                        if (iconImages[i] == null) {
                            iconImages[i] = loadImage("/b/" + i + ".png");
                        }
                    }
                    this.portraitImages[1] = drawer.loadTable("/dis/sn.x");
                    return true;
                case 5:
                    int[] indices = new int[]{0, 1, 4, 5, 19, 26, 27, 28, 29, 30, 31, 32, 33};
                    for (int i = 0; i < indices.length; i++) {
                        // Only the listed text image indices that are still null are loaded.
                        if (this.textImages[indices[i]] == null) {
                            this.textImages[indices[i]] = loadImage("/n/" + indices[i] + ".png");
                        }
                    }
                    return true;
                case 6:
                    // Stage ids map to one of six backgrounds. A floorImage already set on battleScreen
                    // is kept, and unlisted ids load none.
                    switch (ScreenManager.stage.id) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 29:
                            if (game.battleScreen.floorImage == null) {
                                game.battleScreen.floorImage = loadImage("/bg/0.png");
                            }
                            return true;
                        case 6:
                        case 13:
                        case 15:
                        case 21:
                        case 22:
                        case 23:
                        case 26:
                            if (game.battleScreen.floorImage == null) {
                                game.battleScreen.floorImage = loadImage("/bg/1.png");
                            }
                            return true;
                        case 16:
                        case 17:
                        case 18:
                        case 20:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                            if (game.battleScreen.floorImage == null) {
                                game.battleScreen.floorImage = loadImage("/bg/5.png");
                            }
                            return true;
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            if (game.battleScreen.floorImage == null) {
                                game.battleScreen.floorImage = loadImage("/bg/2.png");
                            }
                            return true;
                        case 34:
                        case 39:
                        case 40:
                        case 41:
                            if (game.battleScreen.floorImage == null) {
                                game.battleScreen.floorImage = loadImage("/bg/4.png");
                            }
                            return true;
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            if (game.battleScreen.floorImage == null) {
                                game.battleScreen.floorImage = loadImage("/bg/3.png");
                            }
                            return true;
                        default:
                            return true;
                    }
                default:
                    break;
            }
        } else if (this.currentState.stateType == 1) {
            if (this.step == 1) {
                for (int i = 0; i < this.portraitImages.length; i++) {
                    // Every portrait slot gets its own loadTable call on the same resource.
                    this.portraitImages[i] = drawer.loadTable("/f/dialogName");
                }
                if (FrameDrawer.tileImages != null) {
                    for (int i = 0; i < FrameDrawer.tileImages.length; i++) {
                        FrameDrawer.tileImages[i] = null;
                    }
                }
                if (FrameDrawer.images != null) {
                    for (int i = 0; i < FrameDrawer.images.length; i++) {
                        FrameDrawer.images[i] = null;
                    }
                }
                return true;
            } else if (this.step == 2) {
                // The check reads the static GameScreen.pictures while loadSet fills
                // this.pictures.
                if (GameScreen.pictures[1] == null) {
                    loadSet(this.pictures, new int[]{1, 2, 3, 4}, "sm");
                }
                return true;
            } else if (this.step == 3) {
                int[] indices = new int[]{2, 3, 4};
                for (int i = 0; i < indices.length; i++) {
                    // Any of pictures 2 to 4 still null after step 2 is loaded one by one.
                    if (this.pictures[indices[i]] == null) {
                        this.pictures[indices[i]] = loadImage("/sm/" + indices[i] + ".png");
                    }
                }
                return true;
            }
        }
        // Reached once the current type's steps are exhausted, which tells update to finish.
        return false;
    }

    /**
     * Loads sprites for the first turnCount units in turn order that have one, then for every
     * enemy.
     */
    public void loadSprites() {
        for (int i = 0; i < turnCount; i++) {
            if (this.units[order[i]].hasSprite) {
                Engine.spriteSheet.loadSprite("/s/" + this.units[order[i]].imageId + ".png", "/s/" + this.units[order[i]].spriteIndex + ".sprite", this.units[order[i]].imageId, this.units[order[i]].spriteIndex);
            }
        }
        for (int i = 0; i < game.battleScreen.enemies.length; i++) {
            Engine.spriteSheet.loadSprite("/s/" + game.battleScreen.enemies[i].imageId + ".png", "/s/" + game.battleScreen.enemies[i].spriteIndex + ".sprite", game.battleScreen.enemies[i].imageId, game.battleScreen.enemies[i].spriteIndex);
        }
    }

    public void render() {
        drawHud();
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                // Text lines are drawn in white at x 120 from y 40, 14 pixels apart, so the third
                // line sits at y 68.
                drawer.drawText(this.lines[i], 120, (i * 14) + 40, 0xFFFFFF, 2);
            }
        }
    }

    /**
     * One loading step per frame; the false result finishes the load.
     */
    public void update() {
        if (!runStep()) {
            this.step = 0;
            syncCategory();
            // The banner set loaded in changeState is released here.
            releaseSet(this.buttonImages, new int[]{0, 1});
        }
    }

    /**
     * The loading scene has no leave work and ignores all input.
     */
    public void leave() {
    }

    public void onInput(byte dx, byte dy, boolean pressed, boolean released) {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    // Background, animated banner and the loading progress bar.
    private void drawHud() {
        // Clears the whole screen to black every frame.
        fillRect(0, 0, 0, screenWidth, screenHeight, 0);
        if (this.buttonImages[0] != null) {
            // (frameCount % 6) cycles 0 to 5, so the fourth argument runs 36, 41, 47, 52, 58, 64
            // and repeats.
            drawRegion(this.buttonImages[0], 67, 245, 36 + 28 * (game.frameCount % 6) / 5, 13, 0, 0);
        }
        // Bar track 180 wide; the fill starts 1 pixel inside.
        fillRect(0x807056, 30, 270, 180, 5, 0);
        if (this.currentState.stateType == 0) {
            // Fill per step is chosen so the last step nearly fills the track: type 0 gives 35 * 5
            // = 175, type 2 gives 29 * 6 = 174 and type 1 gives 59 * 3 = 177.
            fillRect(0xE9C200, 31, 271, 35 * this.step, 3, 0);
        } else if (this.currentState.stateType == 2) {
            fillRect(0xE9C200, 31, 271, 29 * this.step, 3, 0);
        } else if (this.currentState.stateType == 1) {
            fillRect(0xE9C200, 31, 271, 59 * this.step, 3, 0);
        }
    }

    /**
     * Makes the target state the current screen, then, if toggled, sets the cursor category for
     * it.
     */
    private void syncCategory() {
        if (this.currentState != null) {
            this.currentState.setGame(game);
            GameCanvas.currentScreen = this.currentState;
            this.needsRefresh = false;
        }
        // Skipped when the new screen is itself a loading scene.
        if (this.toggled && GameCanvas.currentScreen.stateType != 3) {
            if (GameCanvas.currentScreen.stateType == 2) {
                // Type 2 always moves the cursor to category 3, even when the category has not
                // changed.
                this.category = 3;
                if (this.lastCategory != this.category) {
                    this.lastCategory = this.category;
                }
                moveCursor(this.category, -1);
            } else if (GameCanvas.currentScreen.stateType == 0) {
                // The category is the index of the group containing the current stage id.
                int[][] groups = new int[][]{new int[]{0, 6}, new int[]{2, 3, 4, 5, 13, 14, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46}, new int[]{1, 7, 8, 9, 10, 11, 12, 21, 22, 23, 24, 25, 26, 27}};
                boolean found = false;
                // The first group containing the id wins; an id in no group leaves category as it
                // was. For example, stage 21 gives category 2.
                for (int i = 0; i < 3 && !found; i++) {
                    for (int j = 0; j < groups[i].length; j++) {
                        if (ScreenManager.stage.id == groups[i][j]) {
                            this.category = (byte) i;
                            found = true;
                            break;
                        }
                    }
                }
                // Types 0 and 1 move the cursor only when the category differs from the last one.
                if (this.lastCategory != this.category) {
                    this.lastCategory = this.category;
                    moveCursor(this.category, -1);
                }
            } else if (GameCanvas.currentScreen.stateType == 1) {
                this.category = 0;
                if (this.lastCategory != this.category) {
                    this.lastCategory = this.category;
                    moveCursor(this.category, -1);
                }
            }
        }
    }
}
