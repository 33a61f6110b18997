/*
 * Runs a turn-based battle between the Camera units in party and the Monster units in enemies as a
 * state machine keyed by the byte in lastState. update advances the current state once per tick,
 * handleAction routes the player's keys by the same state, draw renders by it, and setState does a
 * state's entry work before recording it. A turn goes from turn begin (1) through action selection
 * (3), target selection (4), target preparation (7), movement (6), attack animation (8) and effect
 * application (9), then to advanceTurn or the defeated-unit walk-off (19). After the battle, the
 * result, experience, level-up, gold and drop message states follow. turnOrder holds the units in
 * speed order for turns, and activeUnits holds the same units in height order for drawing.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends GameState {
    
    // ─── State IDs ────────────────────────────────────────────────────────
    private final byte                   idleState            = 0;
    private final byte                   activeState          = 1;
    
    // ─── Core Battle State ────────────────────────────────────────────────
    private   int                  currentIndex;
    /** Turns of Monster units are AI turns. */
    public   Unit                  currentUnit;
    /**
     * True while currentUnit is not a Monster. It gates handleAction, decides which array
     * selectUnitList returns, chooses random versus menu targeting, and flips the facing of effect
     * sprites. The victory and defeat paths force it to true so the player's key can move the
     * result screens along.
     */
    private   boolean              isPlayerTurn;
    /**
     * The unit performing the current action, copied from currentUnit by performSkill. It stays
     * fixed through every attack step, the movement and the walk home. sortByHeight also uses it
     * to draw this unit over any unit at the same y.
     */
    private   Unit                 actingUnit;
    /**
     * Both vectors hold the same Unit objects. turnOrder is sorted by speed once and gives the
     * sequence of turns. activeUnits is kept sorted by y and sets the draw order, so later units
     * overlap earlier ones. A defeated monster leaves both vectors once it has walked off the
     * screen.
     */
    private   Vector               turnOrder, activeUnits;
    /**
     * leave sets enemies and party to null at the end of a battle. selectUnitList returns one of
     * the two arrays as the pool of candidate targets, and the reward states read every element of
     * enemies.
     */
    public   Monster[]              enemies;
    /**
     * drawHpBars lays out one HP and MP column per element of party. The experience and level-up
     * states walk it with currentIndex.
     */
    public   Camera[]              party;
    /**
     * Living-unit counters: enemyCount drops when a Monster dies and partyCount when any other
     * unit dies. Reaching 0 ends the battle.
     */
    private   int                  enemyCount, partyCount;
    
    // ─── UI / Menu State ──────────────────────────────────────────────────
    private   int                  menuIndex, blinkTimer;
    /**
     * Index into actionTable of the action being performed. It is set from defaultSkill for a
     * basic attack or from the chosen skill slot. It selects the cost, the targeting rules, the
     * per-step params rows and the status effect applied at the end.
     */
    private   int                  skillIndex;
    /**
     * Holds the state to resume once something finishes. setState 15 stores the state the error
     * came from so confirmAction can return to it. The attack code stores 9 before walking the
     * actor home, so update state 6 ends the action on arrival and then sets it to -1.
     */
    private   byte                 pendingAction;
    
    // ─── Battle Flow State ────────────────────────────────────────────────
    private   int                  attackStep;
    /**
     * selectedTargets holds the targets picked for the whole action in performSkill and adjusted
     * in handleSelectMenu. targets holds the units hit by the current attack step, and
     * prepareTargets either reuses selectedTargets or rebuilds it. Positions in targets line up
     * with damageValues and targetHitFlags, while attackStep, declared above, counts the params
     * rows already run.
     */
    private   Vector               selectedTargets, targets;
    
    // ─── Animation / Movement State ───────────────────────────────────────
    private   int                  hitStepX, hitStepY, moveStepX, moveStepY;
    /**
     * One list of DamageNumber objects per Unit.slot value, created in enter. Each number is
     * removed after eight decay ticks. Both finishAttack and awaitInput wait until all three lists
     * are empty before the turn moves on.
     */
    private  Vector[]              damageEffects;
    /**
     * Runs parallel to targets. An entry set by CombatCalc.isEvaded blocks calcDamage and
     * calcMagicDamage for that target in startAttack, which then records a miss. Items and
     * non-damaging steps fill the array with false.
     */
    private  boolean               targetHitFlags[];
    /**
     * Completion flags for the two layers of each effect sprite. hitDoneX and hitDoneY follow the
     * caster effect frames counted by hitStepX and hitStepY. moveDoneX and moveDoneY follow the
     * hit effect frames counted by moveStepX and moveStepY. effectDone turns true at the first
     * active caster frame, or at once when there is no caster effect, and lets the hit effect
     * start.
     */
    private  boolean               moveDoneX, moveDoneY, effectDone, hitDoneX, hitDoneY;
    /**
     * Portrait of the member whose turn it is, loaded in setState 1 and drawn by drawInfoPanel. It
     * is null on monster turns and is cleared in leave.
     */
    private  Image                 backgroundImage;
    
    // ─── Skill / Effect State ─────────────────────────────────────────────
    private   boolean   hitFlag;
    /**
     * Entry of skillTable for the current attack step, chosen by params[attackStep][0] of the
     * action. Its fields drive sprite loading, targeting, movement and shake. applyEffects and
     * leave set it to null, and each effect draw helper returns early while it is null. hitFlag,
     * declared above, holds the CombatCalc.isHit roll for the step.
     */
    private   SkillData            currentSkill;
    /**
     * Frame data for text, built by drawer.joinFrames from portraits, message texts and digit
     * frames. drawMessage shows it in the message states, and drawFocusPanel shows it as the name
     * beside the focused unit.
     */
    private   int[]                messageImage;
    
    // ─── Victory / Escape State ───────────────────────────────────────────
    private  int                  expShare, pendingHits, remainingHits;       
    /**
     * Static switch read by the escape entry of the action menu. When it is false, choosing escape
     * always shows the error message and no roll is made. expShare, pendingHits and remainingHits,
     * declared above, carry the experience per member, the level-ups still to announce and the new
     * skills still to announce.
     */
    public  static boolean         canEscape;
    /**
     * When highlightUnit is set, draw shows the info panel for that member instead of the party HP
     * bars. When focusUnit is set, draw adds the top panel with its level, status, HP gauge and
     * name. The name comes from messageImage, so the two are always assigned together.
     */
    private  Unit                 highlightUnit, focusUnit;
    
    // ─── Item / Drop State ────────────────────────────────────────────────
    public  static Vector                droppedItems            = null;
    /**
     * droppedItems, itemEnumeration and currentItem are static scratch state for addDrop and
     * rebuildItemList. droppedItems stays null until the first drop is collected and is set back
     * to null when the battle completes.
     */
    public  static Enumeration           itemEnumeration;
    public  static HeroStats        currentItem;
    /**
     * Array copy of droppedItems in insertion order. It is rebuilt after every collected drop and
     * read by the drop list panel in draw.
     */
    public  static HeroStats[]          itemList;

    // ─── Screen Anchors ───────────────────────────────────────────────────
    public static short[][][] playerAnchors = {{{23, 209}}, {{46, 189}, {46, 229}}, {{46, 169}, {23, 209}, {46, 249}}};
    /**
     * Screen points for formations of one, two and three units, each an x, y pair, with
     * playerAnchors declared just above. The x values mirror each other (each matching pair sums
     * to 246) and the y values match. The shown code reads [2][1], the middle point of the
     * three-unit layout, as the centre of a side, and [0][0][1] as the middle height.
     */
    public static short[][][] enemyAnchors = {{{223, 209}}, {{200, 189}, {200, 229}}, {{200, 169}, {223, 209}, {200, 249}}};

    // ─── Lifecycle: Enter ─────────────────────────────────────────────────
    @Override
    public void enter(GameCanvas game) 
    {
        // enemies and party must be assigned before enter, since the turn order is built from
        // them.
        buildTurnOrder();
        
        // Initialize damage effects array
        damageEffects = new Vector[3];
        // One list per slot value. The loops in decayDamageEffects and draw walk all three, so
        // every element must hold a Vector while the battle runs.
        for (int i = 0; i < damageEffects.length; i++) 
        {
            damageEffects[i] = new Vector();
        }
        
        // Load status effect sprite
        Engine.spriteSheet.loadSprite("/s/397.png", "/s/397.sprite", 397, 397);
    }

    /**
     * Both handlers are empty: this screen does nothing on a resource swap or a key release.
     */
    public void swapResources(byte from, byte to, boolean first, boolean second) {}

    public void handleKeyRelease(int keyCode) {}

    // ─── Lifecycle: Leave ─────────────────────────────────────────────────
    @Override
    public void leave() 
    {
        // Clean up enemy selection
        units[cursor].select((byte) 0, true);
        
        // Walks the first BattleScreen.turnCount indices of order and releases the sprite of each
        // referenced entry in units. Entries flagged hidden are also reset, and their anim goes
        // back to 0.
        for (int memberIndex = 0; memberIndex < BattleScreen.turnCount; memberIndex++) 
        {
            Engine.spriteSheet.releaseSprite(units[order[memberIndex]].imageId, 
                                  units[order[memberIndex]].spriteIndex);
            
            if (units[order[memberIndex]].hidden) 
            {
                units[order[memberIndex]].reset();
                units[order[memberIndex]].anim = 0;
            }
        }
        
        // Release menu cursor sprite
        Engine.spriteSheet.releaseSprite(398, 398);
        
        // Clean up enemy sprites
        for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) 
        {
            Engine.spriteSheet.releaseSprite(enemies[enemyIndex].imageId, 
                                  enemies[enemyIndex].spriteIndex);
        }
        
        // Releases the status sprite loaded in enter. The effect sprites of skills are released by
        // finishAttack after each step instead.
        Engine.spriteSheet.releaseSprite(397, 397);
        
        // Clean up resources
        backgroundImage = null;
        
        // Drops all eight iconImages entries, which the damage numbers, menu icons, names and
        // cursor read. They must be loaded again before another battle is drawn.
        for (int i = 0; i < 8; i++) 
        {
            iconImages[i] = null;
        }
        
        // Only these textImages slots are cleared. Slots not listed, such as 30, 31 and 33 used by
        // the panels here, keep their images.
        int[] textImageIndices = 
        {
            0, 1, 4, 5, 6, 7, 9, 11, 13, 14, 16, 17, 18, 19, 26, 27, 28, 29
        };
        
        for (int i = 0; i < textImageIndices.length; i++) 
        {
            textImages[textImageIndices[i]] = null;
        }
        
        floorImage = null;
        
        // Reset battle state
        turnOrder.removeAllElements();
        // Emptying both vectors drops the unit references. buildTurnOrder creates fresh vectors on
        // the next enter.
        activeUnits.removeAllElements();
        currentIndex = 0;
        party = null;
        enemies = null;
        focusUnit = null;
        highlightUnit = null;
        currentUnit = null;
        currentSkill = null;
        // 1 is the skillPower used for basic attacks and items. chooseTarget and handleHeroMenu
        // take other values from a skill slot.
        skillPower = 1;
        
        for (int i = 0; i < 3; i++) 
        {
            damageEffects[i] = null;
        }
        
        // With damageEffects null, update and draw must not run again until enter recreates the
        // lists.
        damageEffects = null;
    }

    // ─── Turn Order Builder ───────────────────────────────────────────────
    public void buildTurnOrder() 
    {
        // The party is collected first, then the enemies. Each starts in its idle or low-hp pose.
        Unit[] allUnits = new Unit[enemies.length + party.length];
        // Both counters start at the array lengths. After that they change only when a hit or
        // damage over time kills a unit, or when a kind 13 item revives one.
        partyCount = party.length;
        int unitIndex = 0;
        
        // Collect party
        for (int index = 0; index < party.length; index++) 
        {
            // A unit below one fifth of maxHp, using integer division, starts in pose 5, and the
            // same test recurs wherever a unit returns to rest. Example: maxHp 52 gives a
            // threshold of 10, so hp 9 uses pose 5 and hp 10 uses pose 0.
            if (party[index].hp < party[index].maxHp / 5) 
            {
                Unit.setAnim((byte)5, party[index]);
            } 
            else 
            {
                Unit.setAnim((byte)0, party[index]);
            }
            
            allUnits[unitIndex++] = party[index];
        }
        
        // Collect enemies
        enemyCount = enemies.length;
        for (int index = 0; index < enemies.length; index++) 
        {
            if (enemies[index].hp < enemies[index].maxHp / 5) 
            {
                Unit.setAnim((byte)5, enemies[index]);
            } 
            else 
            {
                Unit.setAnim((byte)0, enemies[index]);
            }
            
            allUnits[unitIndex++] = enemies[index];
        }
        
        // Sort by speed and priority
        Unit temp;
        boolean swap = false;
        
        // Example: two members with speeds 8 and 5, and one enemy of speed 8 whose priority is
        // lower than the first member's. The enemy is swapped ahead of the speed 8 member, giving
        // the order enemy, member of speed 8, member of speed 5.
        for (int pass = 0; pass < allUnits.length - 1; pass++) 
        {
            for (int index = 0; index < allUnits.length - pass - 1; index++) 
            {
                // Bubble sort, fastest first. On equal speed the lower priority goes first. Full
                // ties keep collection order, so the party precedes the enemies.
                if (allUnits[index].speed < allUnits[index + 1].speed) 
                {
                    swap = true;
                } 
                else if (allUnits[index].speed == allUnits[index + 1].speed && 
                         allUnits[index].priority > allUnits[index + 1].priority) 
                {
                    swap = true;
                }
                
                if (swap) 
                {
                    temp = allUnits[index];
                    allUnits[index] = allUnits[index + 1];
                    allUnits[index + 1] = temp;
                    swap = false;
                }
            }
        }
        
        // Build turn order vector
        turnOrder = new Vector();
        // turnOrder is filled before sortByHeight reorders allUnits in place. It therefore keeps
        // the speed order, while activeUnits gets the height order.
        for (int index = 0; index < allUnits.length; index++) 
        {
            turnOrder.addElement(allUnits[index]);
        }
        
        // Sort by height (Y position)
        sortByHeight(allUnits);
        
        // Build active units vector
        activeUnits = new Vector();
        for (int index = 0; index < allUnits.length; index++) 
        {
            activeUnits.addElement(allUnits[index]);
        }
    }



    // ─── Advance to Next Turn ─────────────────────────────────────────────
    public void advanceTurn() 
    {
        // Starts one past the unit that just acted. If currentUnit is not in turnOrder, indexOf
        // gives -1 and the search starts at 0. The modulo in the loop condition wraps past the
        // end. Example: five units with the current one at 4 gives 5, which wraps to 0, and if
        // unit 0 is dead the search checks 1. The loop ends only if turnOrder holds an alive unit.
        currentIndex = turnOrder.indexOf(currentUnit) + 1;
        
        // Find next alive unit
        while (!((Unit) turnOrder.elementAt(currentIndex %= turnOrder.size())).alive) 
        {
            currentIndex++;
        }
        
        currentUnit = (Unit) turnOrder.elementAt(currentIndex);
        // The branch taken in setState 1 depends on this flag, so it must be set before the state
        // change.
        isPlayerTurn = !(currentUnit instanceof Monster);
        setState((byte)1);
    }

    // ─── Set Battle State ─────────────────────────────────────────────────
    public void setState(byte state) 
    {
        // Runs the entry work for the new state and stores it in lastState only after the switch.
        // Cases that read lastState, such as 15, therefore still see the state being left.
        switch (state) 
        {
            case 1: // Turn transition
                if (isPlayerTurn) 
                {
                    // On a player turn the info panel shows this member, and the focus panel stays
                    // off until a target is picked.
                    backgroundImage = loadImage("/h/" + (currentUnit.memberId + 1) + ".png");
                    highlightUnit = currentUnit;
                    focusUnit = null;
                } 
                else 
                {
                    // On a monster turn the acting monster fills the focus panel. The party HP
                    // bars replace the info panel because highlightUnit becomes null.
                    focusUnit = currentUnit;
                    
                    if (focusUnit instanceof Monster) 
                    {
                        messageImage = focusUnit.portrait;
                    } 
                    else 
                    {
                        messageImage = portraitImages[0][focusUnit.memberId + 1];
                    }
                    
                    highlightUnit = null;
                    backgroundImage = null;
                }
                break;
                
            case 2: // Damage over time
            {
                // Entry work for damage over time. Pose 2 plays and acted is cleared, so
                // awaitInput waits for the pose to end. A number goes into list 0, and hp drops at
                // once by bonusDamage, possibly to 0 or below. awaitInput then decides between
                // acting and dying.
                Unit.setAnim((byte)2, currentUnit);
                currentUnit.acted = false;
                
                DamageNumber damageNumber = new DamageNumber();
                damageNumber.x = currentUnit.x;
                damageNumber.y = currentUnit.y;
                damageNumber.isCrit = false;
                damageNumber.type = 0;
                damageNumber.value = currentUnit.bonusDamage;
                damageNumber.frame = 0;
                
                damageEffects[0].addElement(damageNumber);
                currentUnit.hp -= currentUnit.bonusDamage;
                break;
            }
                
            case 3: // Action selection
                // With effectType 4 the cursor starts on slot 2, and handleCursorMove keeps it
                // within slots 2 to 4.
                menuIndex = 0;
                
                if (currentUnit.effectType == 4) 
                {
                    menuIndex = 2;
                }
                
                blinkTimer = 0;
                // Loads the menu cursor sprite that drawCharge animates; leave releases it.
                Engine.spriteSheet.loadSprite("/s/398.png", "/s/398.sprite", 398, 398);
                // skillEnabled is rebuilt every turn with one entry per skill slot. An entry is
                // true when the slot's actionTable cost is at most the current mp; example: mp 10
                // enables costs up to 10 and leaves a cost of 11 disabled. chooseTarget only rolls
                // among enabled slots.
                skillEnabled = new boolean[currentUnit.skillCount];
                
                for (int index = 0; index < currentUnit.skillCount; index++) 
                {
                    // Check if skill is affordable
                    if (actionTable[currentUnit.skills[index][0]].cost <= currentUnit.mp) 
                    {
                        skillEnabled[index] = true;
                    }
                }
                break;
                
            case 4: // Target selection
                // performSkill only makes the first pick of targets. A player then moves or
                // confirms it in handleSelectMenu, while update state 4 sends a monster straight
                // on to state 7.
                performSkill();
                break;
                
            case 6: // Move to target
                // Each step is a quarter of the gap from the current position to targetX, targetY,
                // truncated toward zero. Update state 6 snaps the unit to the target once both
                // axes are within 5 pixels. Example: x 23 moving to 170 gives stepX 36.
                currentUnit.stepX = (targetX - currentUnit.x) / 4;
                currentUnit.stepY = (targetY - currentUnit.y) / 4;
                Unit.setAnim((byte)1, currentUnit);
                break;
                
            case 8: // Attack animation
                startAttack();
                break;
                
            case 9: // Action finished
                // Ends the action: any shake stops and the actor goes back to its resting pose.
                // Update state 9 then runs applyEffects.
                shakeFrames = 0;
                shakeTimer = 0;
                actingUnit.acted = false;
                
                if (actingUnit.hp < actingUnit.maxHp / 5) 
                {
                    Unit.setAnim((byte)5, actingUnit);
                } 
                else 
                {
                    Unit.setAnim((byte)0, actingUnit);
                }
                break;
                
            case 14:
                // Shown after a successful escape roll. The next key leads to state 28, which
                // leaves the battle once hitCounter passes 5.
                messageImage = messageTexts[30];
                break;
                
            case 15: // Error message
                // lastState still holds the state the error came from, because setState assigns it
                // only after the switch. From 3 the error is a failed or disabled escape, and from
                // 17 a skill the unit cannot afford. Any other source keeps the previous
                // messageImage.
                switch (lastState) 
                {
                    case 3:
                        messageImage = messageTexts[21];
                        break;
                        
                    case 17:
                        messageImage = messageTexts[20];
                        break;
                        
                    case 30:
                        messageImage = messageTexts[22];
                        break;
                        
                    default:
                        break;
                }
                
                // confirmAction re-enters this state on the next key. The one exception is 3,
                // which advances the turn, so a failed escape uses up the turn.
                pendingAction = lastState;
                break;
                
            case 17: // Skill menu
                // Six skills per page. pageCount is max(skillCount - 1, 0) / 6 + 1, so skillCount
                // 0 to 6 gives 1 page and 7 gives 2. savedPage keeps the previous cursor before
                // the cursor is reset to 0.
                ScreenManager.page = 0;
                pageSize = 6;
                ScreenManager.savedPage = ScreenManager.cursor;
                ScreenManager.pageCount = (byte)(Math.max(currentUnit.skillCount - 1, 0) / pageSize + 1);
                ScreenManager.pageItems = Math.min(currentUnit.skillCount, pageSize);
                ScreenManager.cursor = 0;
                break;
                
            case 18: // Item menu
                // Seven items per page, counted from availableItems after loadItems(true). The
                // first item becomes selectedSkillInfo, and pageRows holds its tier line and its
                // item frames. With no items selectedSkillInfo is null, and confirming then
                // returns to the action menu.
                pageSize = 7;
                loadItems(true);
                ScreenManager.cursor = 0;
                ScreenManager.pageCount = (byte)(Math.max(availableItems.size() - 1, 0) / pageSize + 1);
                ScreenManager.page = 0;
                ScreenManager.pageItems = Math.min(availableItems.size(), pageSize);
                
                pageRows = new int[2][];
                
                if (availableItems.isEmpty()) 
                {
                    selectedSkillInfo = null;
                } 
                else 
                {
                    selectedSkillInfo = (HeroStats) availableItems.elementAt(0);
                    pageRows[0] = drawer.joinFrames(messageTexts[60], 
                                                   drawer.digitFrames(selectedSkillInfo.tier));
                    pageRows[1] = game.dataHolder.itemFrames(selectedSkillInfo);
                }
                break;
                
            case 19: // Defeated units leave
                // Every unit is frozen with acted set, while dead units get pose 3 and acted
                // cleared. Dead monsters also get a step toward the left edge and toward the
                // middle height. They are unlocked so processTurnEnd can remove them once x drops
                // below 0.
                highlightUnit = null;
                
                for (int index = 0; index < activeUnits.size(); index++) 
                {
                    Unit unit = (Unit) activeUnits.elementAt(index);
                    unit.acted = true;
                    unit.stepX = 0;
                    unit.stepY = 0;
                    
                    if (!unit.alive) 
                    {
                        unit.acted = false;
                        Unit.setAnim((byte)3, unit);
                        
                        if (unit instanceof Monster) 
                        {
                            // Calculate movement to off-screen
                            unit.stepX = -(unit.x - 
                                         Engine.spriteSheet.frameSizes
                                         [unit.spriteIndex][unit.frameIndex]
                                         [Engine.spriteSheet.frameSizes[unit.spriteIndex][unit.frameIndex].length - 2] / 2) / 4;
                            
                            // Example for the steps here: x 200 with a frameSizes entry of 40
                            // gives stepX -(200 - 20) / 4 = -45, and y 169 gives stepY (209 - 169)
                            // / 4 = 10.
                            unit.stepY = (playerAnchors[0][0][1] - unit.y) / 4;
                            unit.isLocked = false;
                        }
                    }
                }
                break;
                
            case 20: // Victory - roll drops
                // Each drops row is read as item index, chance and bonus. A randomInt(0, 100) roll
                // is drawn per row, and the item drops when the roll is below the chance, so a
                // chance of 0 never drops. Example: chance 25 drops on any roll below 25.
                for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) 
                {
                    for (int dropIndex = 0; dropIndex < enemies[enemyIndex].drops.length; dropIndex++) 
                    {
                        int dropChance = GameCanvas.randomInt(0, 100);
                        short dropItemIndex = -1;
                        
                        // Check drop chance
                        if (dropChance < enemies[enemyIndex].drops[dropIndex][1] && 
                            enemies[enemyIndex].drops[dropIndex][1] > 0) 
                        {
                            dropItemIndex = enemies[enemyIndex].drops[dropIndex][0];
                        }
                        
                        if (dropItemIndex >= 0) 
                        {
                            if (Monster.dropList == null) 
                            {
                                // Monster.dropList grows by one element per drop by copying the
                                // old array, and it keeps the order of the rolls. Duplicates stay
                                // separate here and are merged later by addDrop.
                                Monster.dropList = new HeroStats[1];
                                Monster.dropList[0] = new HeroStats();
                                Monster.dropList[0].load(dropItemIndex, 
                                                            enemies[enemyIndex].drops[dropIndex][2]);
                            } 
                            else 
                            {
                                // Expand drop list
                                HeroStats[] expandedList = new HeroStats[Monster.dropList.length + 1];
                                System.arraycopy(Monster.dropList, 0, 
                                               expandedList, 0, Monster.dropList.length);
                                
                                expandedList[expandedList.length - 1] = new HeroStats();
                                expandedList[expandedList.length - 1]
                                    .load(dropItemIndex, enemies[enemyIndex].drops[dropIndex][2]);
                                
                                Monster.dropList = expandedList;
                            }
                        }
                    }
                }
                
                // Clear all party buffs
                for (int memberIndex = 0; memberIndex < party.length; memberIndex++) 
                {
                    // Buffs, status and damage over time are cleared so nothing carries out of the
                    // battle. The defeat and completion states repeat the same reset.
                    party[memberIndex].atkBuff = 0;
                    party[memberIndex].defBuff = 0;
                    party[memberIndex].effectType = 0;
                    party[memberIndex].buffTurns = 0;
                    party[memberIndex].bonusDamage = 0;
                }
                
                messageImage = messageTexts[25];
                break;
                
            case 21: // Defeat
                // Forced to true because handleAction ignores keys on a monster turn, and a defeat
                // can happen during one.
                isPlayerTurn = true;
                messageImage = messageTexts[28];
                
                for (int memberIndex = 0; memberIndex < party.length; memberIndex++) 
                {
                    party[memberIndex].atkBuff = 0;
                    party[memberIndex].defBuff = 0;
                    party[memberIndex].effectType = 0;
                    party[memberIndex].buffTurns = 0;
                    party[memberIndex].bonusDamage = 0;
                }
                break;
                
            case 22: // Experience gain
                // Skips down units. Some unit at or after currentIndex must be alive, since
                // party[currentIndex] is read right after.
                while (currentIndex < party.length && !party[currentIndex].alive) 
                {
                    currentIndex++;
                }
                
                // The message is the member's portrait, then text 23, then the expShare amount
                // that the next key adds to that member's exp.
                messageImage = drawer.joinFrames(
                    portraitImages[0][party[currentIndex].memberId + 1],
                    messageTexts[23]
                );
                
                messageImage = drawer.joinFrames(messageImage, drawer.digitFrames(expShare));
                break;
                
            case 23: // Gold reward
            {
                int totalGold = 0;
                
                for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) 
                {
                    totalGold += enemies[enemyIndex].gold;
                    Camera.points += enemies[enemyIndex].gold;
                }
                
                messageImage = drawer.joinFrames(messageTexts[24], drawer.digitFrames(totalGold));
                break;
            }
                
            case 24: // Experience reward
            {
                int totalExp = 0;
                
                for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) 
                {
                    totalExp += enemies[enemyIndex].exp;
                    Camera.gold += enemies[enemyIndex].exp;
                }
                
                messageImage = drawer.joinFrames(messageTexts[27], drawer.digitFrames(totalExp));
                break;
            }
                
            case 25: // Collect drops
                // For each drop, GameState.addEffect receives its index and bonus. addDrop then
                // merges it into droppedItems, and rebuildItemList refreshes itemList, which the
                // drop panel in draw reads.
                if (Monster.dropList != null) 
                {
                    for (int dropIndex = 0; dropIndex < Monster.dropList.length; dropIndex++) 
                    {
                        GameState.addEffect(Monster.dropList[dropIndex].index, Monster.dropList[dropIndex].bonus);
                        addDrop(Monster.dropList[dropIndex]);
                        rebuildItemList();
                    }
                }
                break;
                
            case 26: // Level up
                // levelUp runs once per shown message. handleAction 26 counts pendingHits down and
                // returns here until it reaches 0.
                party[currentIndex].levelUp();
                
                messageImage = drawer.joinFrames(
                    portraitImages[0][party[currentIndex].memberId + 1],
                    messageTexts[26]
                );
                
                messageImage = drawer.joinFrames(messageImage, 
                                                 drawer.digitFrames(party[currentIndex].level));
                messageImage = drawer.joinFrames(messageImage, messageTexts[2]);
                break;
                
            case 27: // New skill
                // skills[skillCount] is the first locked slot, the one that handleAction 27
                // unlocks after this message by incrementing skillCount. Its icon comes from
                // portraitImages[1].
                messageImage = drawer.joinFrames(
                    portraitImages[0][party[currentIndex].memberId + 1],
                    messageTexts[29]
                );
                
                messageImage = drawer.joinFrames(messageImage, 
                                                 portraitImages[1]
                                                 [party[currentIndex].skills[party[currentIndex].skillCount][0]]);
                break;
                
            case 28:
            case 29: // Battle complete
                // Clears the drop list and the shared item cache so the next battle starts empty,
                // then clears party buffs as on victory.
                if (Monster.dropList != null) 
                {
                    for (int dropIndex = 0; dropIndex < Monster.dropList.length; dropIndex++) 
                    {
                        Monster.dropList[dropIndex] = null;
                    }
                    Monster.dropList = null;
                }
                
                if (itemList != null) 
                {
                    for (int itemIndex = 0; itemIndex < itemList.length; itemIndex++) 
                    {
                        itemList[itemIndex] = null;
                    }
                    itemList = null;
                }
                
                droppedItems = null;
                
                for (int memberIndex = 0; memberIndex < party.length; memberIndex++) 
                {
                    party[memberIndex].atkBuff = 0;
                    party[memberIndex].defBuff = 0;
                    party[memberIndex].effectType = 0;
                    party[memberIndex].buffTurns = 0;
                    party[memberIndex].bonusDamage = 0;
                }
                break;
                
            case 30:
                // Entered from action menu slot 3. ScreenManager flags are set and a -5 key is
                // passed to game.dataHolder.onKey. Keys in this state then go to handleSkillMenu,
                // which can lead on to 31 and 32, where onBuyKey handles keys after a cost check.
                ScreenManager.showBack = true;
                ScreenManager.mode = 4;
                ScreenManager.keyState = 2;
                game.dataHolder.onKey(-5);
                break;
                
            default:
                break;
        }
        
        // Assigned after the switch, so update, handleAction and draw all route by the new state
        // from their next call.
        lastState = state;
    }

    // ─── Add Item Drop ────────────────────────────────────────────────────
    private void addDrop(HeroStats drop) 
    {
        // Drops with the same index and bonus share one entry, whose initialized field counts the
        // copies. Example: two drops of index 5 with bonus 0 and one with bonus 1 give two
        // entries, with counts 2 and 1.
        boolean isDropNew = true;
        
        if (droppedItems != null) 
        {
            itemEnumeration = droppedItems.elements();
            
            // Check if item already exists
            while (itemEnumeration.hasMoreElements()) 
            {
                currentItem = (HeroStats)itemEnumeration.nextElement();
                
                if (drop.index == currentItem.index && drop.bonus == currentItem.bonus) 
                {
                    isDropNew = false;
                    currentItem.initialized++;
                    break;
                }
            }
            
            if (isDropNew) 
            {
                drop.initialized = 1;
                droppedItems.addElement(drop);
            }
        } 
        else 
        {
            droppedItems = new Vector();
            drop.initialized = 1;
            droppedItems.addElement(drop);
        }
        
        // currentItem is only a loop variable kept in a static field; clearing it drops the last
        // reference.
        currentItem = null;
    }

    // ─── Rebuild Item List ────────────────────────────────────────────────
    private void rebuildItemList() 
    {
        if (droppedItems != null) 
        {
            // The array is rebuilt from scratch each time. Its length equals droppedItems.size(),
            // and its order follows insertion.
            itemList = new HeroStats[droppedItems.size()];
            itemEnumeration = droppedItems.elements();
            int index = 0;
            
            while (itemEnumeration.hasMoreElements()) 
            {
                itemList[index] = (HeroStats)itemEnumeration.nextElement();
                index++;
            }
        }
    }

    // ─── Perform Skill ────────────────────────────────────────────────────
    private void performSkill() 
    {
        // actingUnit is fixed here for the whole action. Clearing acted lets processAttackStep
        // return its pose to rest when the animation ends. selectedTargets is replaced by a fresh
        // empty vector on each call.
        actingUnit = currentUnit;
        actingUnit.acted = false;
        selectedTargets = null;
        selectedTargets = new Vector();
        
        byte targetType;
        byte targetCount;
        
        // side follows the action menu slot: 0 for a basic attack, 1 for skills, 2 for items, as
        // set by handleCursorMove. chooseTarget sets 0 or 1 for monsters.
        if (actingUnit.side == 2) 
        {
            // Item use
            switch (selectedSkillInfo.kind) 
            {
                // Item kinds 10 to 13 take targetType 1, the acting unit's own side; every other
                // kind targets the opponents.
                case 10:
                case 11:
                case 12:
                case 13:
                    targetType = 1;
                    break;
                default:
                    targetType = 0;
                    break;
            }
            
            // Kind 11 covers the whole side, and other items pick one target.
            targetCount = selectedSkillInfo.kind == 11 ? (byte)1 : (byte)0;
        } 
        else 
        {
            // Regular skill
            targetType = actionTable[skillIndex].target;
            targetCount = actionTable[skillIndex].range;
        }
        
        Unit[] targetList = selectUnitList(targetType == 0);
        
        // targetCount 1 means every target, and any other value means one. On the player's turn
        // the single-target scan starts at index 0, so the first alive unit is preselected.
        if (targetCount != 1) 
        {
            // Single target
            int startIndex = 0;
            
            if (!isPlayerTurn) 
            {
                // Random target for AI
                startIndex = GameCanvas.randomInt(0, targetList.length - 1);
            }
            
            for (int index = 0; index < targetList.length; index++) 
            {
                // Scans from the start index with wraparound and keeps the first alive unit. Kind
                // 13 items accept dead units too, so they stop at the start index. Example: with
                // three units, start 2 and unit 2 dead, the scan checks 2 and then takes 0 if it
                // is alive.
                if (targetList[(index + startIndex) % targetList.length].alive || 
                    (actingUnit.side == 2 && selectedSkillInfo.kind == 13)) 
                {
                    selectedTargets.addElement(targetList[(index + startIndex) % targetList.length]);
                    break;
                }
            }
        } 
        else 
        {
            // All targets
            for (int index = 0; index < targetList.length; index++) 
            {
                if (targetList[index].alive || 
                    (actingUnit.side == 2 && selectedSkillInfo.kind == 13)) 
                {
                    selectedTargets.addElement(targetList[index]);
                }
            }
        }
        
        // On the player's turn the first target fills the focus panel. An empty selection would
        // make elementAt(0) throw, so an action needs at least one valid target.
        if (isPlayerTurn) 
        {
            focusUnit = (Unit) selectedTargets.elementAt(0);
            
            if (focusUnit instanceof Monster) 
            {
                messageImage = focusUnit.portrait;
            } 
            else 
            {
                messageImage = portraitImages[0][focusUnit.memberId + 1];
            }
        }
    }

    // ─── Select Unit List ─────────────────────────────────────────────────
    private Unit[] selectUnitList(boolean isEnemy) 
    {
        // With isPlayerTurn true, asking for enemies gives enemies and asking for allies gives
        // party. The XOR swaps both on the other side's turn, so target type 0 always means the
        // acting unit's opponents.
        return (isPlayerTurn ^ isEnemy) ? party : enemies;
    }

    // ─── Start Attack Sequence ────────────────────────────────────────────
    private void startAttack() 
    {
        // Entry work for state 8, run once per attack step. It resets the shake, picks the
        // attacker's pose and loads the effect sprites. It then computes damage per target and
        // resets the frame counters and anchor rows that processAttackStep and the draw helpers
        // read.
        shakeFrames = 0;
        shakeTimer = 0;
        
        // Set attacker animation
        switch (currentUnit.side) 
        {
            // Basic attacks use pose 4. Skills and items use the member's pose listed in
            // portraitAnim. Monsters use pose menuIndex + 7, where menuIndex holds the skill slot
            // from chooseTarget; example: slot 1 plays pose 8.
            case 0:
                Unit.setAnim((byte)4, currentUnit);
                break;
                
            case 1:
            case 2:
                if (isPlayerTurn) 
                {
                    Unit.setAnim(currentSkill.portraitAnim[currentUnit.memberId], currentUnit);
                } 
                else 
                {
                    Unit.setAnim((byte)(menuIndex + 7), currentUnit);
                }
                break;
                
            default:
                break;
        }
        
        // Load caster effect if needed
        if (currentSkill.hasCasterEffect) 
        {
            // Caster and hit sprites are loaded for each step and released again in finishAttack.
            Engine.spriteSheet.loadSprite("/s/" + currentSkill.effectImage + ".png", 
                                   "/s/" + currentSkill.effectSprite + ".sprite", 
                                   currentSkill.effectImage, currentSkill.effectSprite);
        }
        
        // Load hit effect
        Engine.spriteSheet.loadSprite("/s/" + currentSkill.hitImage + ".png", 
                               "/s/" + currentSkill.hitSprite + ".sprite", 
                               currentSkill.hitImage, currentSkill.hitSprite);
        
        // Calculate damage
        damageValues = new int[targets.size()];
        
        // damageValues runs parallel to targets. An item takes the first positive stat in the
        // order listed below as its amount, and that amount is not split over frames.
        for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) 
        {
            int damage = 0;
            
            if (actingUnit.side == 2) 
            {
                // Item effect amount: the first positive value
                if (selectedSkillInfo.hp > 0) damage = selectedSkillInfo.hp;
                else if (selectedSkillInfo.str > 0) damage = selectedSkillInfo.str;
                else if (selectedSkillInfo.agi > 0) damage = selectedSkillInfo.agi;
                else if (selectedSkillInfo.vit > 0) damage = selectedSkillInfo.vit;
                else if (selectedSkillInfo.intel > 0) damage = selectedSkillInfo.intel;
                else if (selectedSkillInfo.luck > 0) damage = selectedSkillInfo.luck;
                else if (selectedSkillInfo.spirit > 0) damage = selectedSkillInfo.spirit;
                else if (selectedSkillInfo.def > 0) damage = selectedSkillInfo.def;
                
                damageValues[targetIndex] = damage;
            } 
            else 
            {
                // Regular skill damage calculation
                switch (actionTable[skillIndex].params[attackStep][2]) 
                {
                    // params[attackStep][2] selects the formula: 0 uses calcDamage, 1 uses
                    // calcMagicDamage with skillPower and the row's params[1], and 2 uses
                    // calcHeal. An evaded target keeps damage 0 under the first two, which becomes
                    // a miss below; healing ignores evasion.
                    case 0:
                        if (!targetHitFlags[targetIndex]) 
                        {
                            damage = CombatCalc.calcDamage(actingUnit, 
                                                           (Unit) targets.elementAt(targetIndex), hitFlag);
                        }
                        break;
                        
                    case 1:
                        if (!targetHitFlags[targetIndex]) 
                        {
                            damage = CombatCalc.calcMagicDamage(actingUnit, 
                                    (Unit) targets.elementAt(targetIndex), skillPower, 
                                    actionTable[skillIndex].params[attackStep][1], hitFlag);
                        }
                        break;
                        
                    case 2:
                        damage = CombatCalc.calcHeal(actingUnit, skillPower, 
                                                     actionTable[skillIndex].params[attackStep][1]);
                        break;
                        
                    default:
                        break;
                }
                
                // Divide damage across hits
                if (Engine.spriteSheet.sizes[currentSkill.hitSprite][1] + 
                    Engine.spriteSheet.sizes[currentSkill.hitSprite][0] > 0) 
                {
                    // The total is divided by the sum of sizes[hitSprite][0] and [1], with at
                    // least 1 kept, because applyHitRound applies the value again on each active
                    // frame. Example: 50 damage over 3 + 2 gives 10. When the sum is 0, the value
                    // stays 0.
                    if (damage > 0) 
                    {
                        damageValues[targetIndex] = damage / 
                                (Engine.spriteSheet.sizes[currentSkill.hitSprite][1] + 
                                Engine.spriteSheet.sizes[currentSkill.hitSprite][0]);
                        damageValues[targetIndex] = Math.max(damageValues[targetIndex], 1);
                    } 
                    else 
                    {
                        // -1 marks a miss. applyHitRound then skips the hp change, and
                        // drawDamageNumber shows the miss icon for any value that is not above 0.
                        damageValues[targetIndex] = -1; // Miss
                    }
                }
            }
        }
        
        // Initialize animation flags
        if (currentSkill.hasCasterEffect) 
        {
            // A layer with no frames starts done, so it never holds up completion in
            // processAttackStep.
            hitDoneX = Engine.spriteSheet.sizeOf(currentSkill.effectSprite, 1) == 0;
            hitDoneY = Engine.spriteSheet.sizeOf(currentSkill.effectSprite, 0) == 0;
            effectDone = false;
        } 
        else 
        {
            // Without a caster effect, both caster layers count as done, and effectDone lets the
            // hit effect start at once.
            hitDoneY = true;
            hitDoneX = true;
            effectDone = true;
        }
        
        // Reset animation steps
        moveDoneY = Engine.spriteSheet.sizeOf(currentSkill.hitSprite, 1) == 0;
        moveDoneX = Engine.spriteSheet.sizeOf(currentSkill.hitSprite, 0) == 0;
        moveStepX = moveStepY = hitStepY = hitStepX = 0;
        
        // Clear and populate target vectors
        hitTargets = new Vector();
        // Fresh vectors for the row anchors. The caster rows are filled only when the step has a
        // caster effect.
        hitUnitsRow = new Vector();
        moveTargets = new Vector();
        moveUnitsRow = new Vector();
        
        if (currentSkill.hasCasterEffect) 
        {
            updateHitUnits();
        }
        
        updateMoveUnits();
    }
    
    // ─── Update State ─────────────────────────────────────────────────────
    @Override
    public void update() 
    {
        // repaintFlag is set on every tick, whatever the state.
        repaintFlag = true;
        
        switch (lastState) 
        {
            case 0: // Battle start
                // State 0 runs once per battle: the fastest unit acts first, and the first unit of
                // party fills the info panel.
                currentUnit = (Unit) turnOrder.elementAt(currentIndex = 0);
                isPlayerTurn = !(currentUnit instanceof Monster);
                highlightUnit = party[0];
                focusUnit = null;
                setState((byte)1);
                break;
                
            case 1: // Turn begin
                tickTurn();
                break;
                
            case 2: // Damage over time
                awaitInput();
                break;
                
            case 3: // Action selection
                chooseTarget();
                break;
                
            case 4: // Target selection
                // The player leaves this state through handleSelectMenu, while a monster goes
                // straight to state 7. hasSavedPos is cleared so the first step of the action
                // computes a fresh standing spot in startMove.
                if (isPlayerTurn) return;
                hasSavedPos = false;
                setState((byte)7);
                break;
                
            case 6: // Move to attack position
            {
                boolean hitComplete = false;
                // Unit.step receives the per-tick step set in setState 6. The unit snaps to the
                // exact target once both axes are within 5 pixels, which absorbs the truncation in
                // the step size.
                Unit.step(currentUnit.stepX, currentUnit.stepY, currentUnit);
                
                if (Math.abs(currentUnit.x - targetX) < 5 && 
                    Math.abs(currentUnit.y - targetY) < 5) 
                {
                    currentUnit.x = targetX;
                    currentUnit.y = targetY;
                    hitComplete = true;
                }
                
                // Re-sorting on every tick keeps the draw order matching the moving unit's y.
                sortUnitsArray();
                
                if (hitComplete) 
                {
                    // pendingAction 9 means this move was the walk home, so the action ends; any
                    // other arrival starts the attack step.
                    if (pendingAction == 9) 
                    {
                        setState((byte)9);
                        pendingAction = -1;
                    } 
                    else 
                    {
                        setState((byte)8);
                    }
                }
                break;
            }
                
            case 7: // Auto-target
                prepareTargets();
                break;
                
            case 8: // Attack execution
                processAttackStep();
                break;
                
            case 9: // Apply effects
                applyEffects();
                break;
                
            case 19: // Defeated units leave
                processTurnEnd();
                break;
                
            case 28:
                // ready is set and hitCounter counts ticks. The battle is left on the tick that
                // takes hitCounter past 5, after hitCounter and menuIndex are reset.
                ready = true;
                
                if (++hitCounter > 5) 
                {
                    hitCounter = 0;
                    menuIndex = 0;
                    finishSkill();
                }
                break;
                
            case 29: // Battle complete
                // The same delay follows a defeat. dataHolder is then reset and saved before the
                // switch to game.gameScreen with code 13.
                ready = true;
                
                if (++hitCounter > 5) 
                {
                    hitCounter = 0;
                    game.dataHolder.reset();
                    game.dataHolder.save();
                    game.stateMachine.changeState(this, game.gameScreen, (byte)13);
                }
                break;
                
            default:
                break;
        }
    }

    // ─── Finish Battle ────────────────────────────────────────────────────
    private void finishSkill() 
    {
        // Puts units[cursor] back at its spawn point, then hands control to game.dataHolder with
        // code 52. Only update state 28 calls it: after an escape, after the drops, or after the
        // experience message when nothing dropped.
        units[cursor].setPosition(
            units[cursor].spawnX, 
            units[cursor].spawnY
        );
        
        game.stateMachine.changeState(this, game.dataHolder, (byte)52);
    }

    // ─── Choose Target (Monster AI) ───────────────────────────────────────
    private void chooseTarget() 
    {
        // Acts only on monster turns; players choose in handleCursorMove.
        if (isPlayerTurn) return;
        
        menuIndex = 0;
        int selectedSkill = -1;
        // Weighted pick from a randomInt(1, 100) roll. Each enabled slot, in slot order, claims
        // skills[slot][2] points of the roll, and disabled slots claim none. Example: enabled
        // weights 30 and 20 with roll 45: slot 0 fails and leaves 15, and slot 1 takes it. A roll
        // beyond all weights falls back to defaultSkill as a basic attack with skillPower 1.
        int roll = GameCanvas.randomInt(1, 100);
        
        // Monster AI skill selection
        for (int slotIndex = 0; slotIndex < currentUnit.skillCount; slotIndex++) 
        {
            if (skillEnabled[slotIndex]) 
            {
                if (roll <= currentUnit.skills[slotIndex][2]) 
                {
                    currentUnit.side = 1;
                    selectedSkill = currentUnit.skills[slotIndex][0];
                    menuIndex = slotIndex;
                    skillPower = currentUnit.skills[slotIndex][1];
                    break;
                }
                
                roll -= currentUnit.skills[slotIndex][2];
            }
        }
        
        if (selectedSkill == -1) 
        {
            selectedSkill = currentUnit.defaultSkill;
            currentUnit.side = 0;
            skillPower = 1;
        }
        
        skillIndex = selectedSkill;
        attackStep = 0;
        // The first params row picks the skillTable entry for step 0.
        short spriteIndex = actionTable[skillIndex].params[attackStep][0];
        currentSkill = skillTable[spriteIndex];
        
        if (currentUnit.side == 1) 
        {
            // A monster pays the MP cost when the skill is picked. A player pays in
            // handleSelectMenu on confirming the target.
            currentUnit.mp -= actionTable[skillIndex].cost;
        }
        
        setState((byte)4);
    }

    // ─── Process Turn End ─────────────────────────────────────────────────
    private void processTurnEnd() 
    {
        // Runs on each tick of state 19. allRemainingAlive stays true only when no dead Monster is
        // left in activeUnits. Dead monsters are removed after they leave the screen, so the
        // outcome waits for that walk-off to finish.
        boolean allRemainingAlive = true;
        
        // Wait until defeated enemies have left
        for (int index = 0; index < activeUnits.size(); index++) 
        {
            Unit unit = (Unit) activeUnits.elementAt(index);
            
            if (unit instanceof Monster) 
            {
                allRemainingAlive = allRemainingAlive && unit.alive;
            }
        }
        
        if (allRemainingAlive) 
        {
            // Set before setState 20 or 21 so the result screens accept the next key; advanceTurn
            // resets it for a normal turn.
            isPlayerTurn = true;
            
            // enemyCount reaching 0 means every Monster unit is down (state 20). partyCount
            // reaching 0 leads to state 21.
            if (enemyCount <= 0) 
            {
                setState((byte)20); // Victory
            } 
            else if (partyCount <= 0) 
            {
                setState((byte)21); // Defeat
            } 
            else 
            {
                advanceTurn();
            }
        } 
        else 
        {
            // Move defeated units off screen
            for (int index = activeUnits.size() - 1; index >= 0; index--) 
            {
                // Walks backward because removeElement shifts later elements down, which keeps the
                // unvisited indices valid. Every unit gets its step added, but after setState 19
                // only dead monsters have a nonzero one.
                Unit unit = (Unit) activeUnits.elementAt(index);
                unit.x += unit.stepX;
                unit.y += unit.stepY;
                
                // A unit is removed from both vectors once its anim is back to 0 and it is past
                // the left edge. isLocked keeps it in place.
                if (unit.anim == 0 && unit.x < 0) 
                {
                    unit.acted = true;
                    
                    if (!unit.isLocked) 
                    {
                        activeUnits.removeElement(unit);
                        turnOrder.removeElement(unit);
                    }
                }
            }
        }
    }

    // ─── Finish Attack Sequence ───────────────────────────────────────────
    private void finishAttack() 
    {
        // Runs when every frame of a step is done. The focus panel is cleared, and damage numbers
        // decay one more tick.
        focusUnit = null;
        decayDamageEffects();
        
        // An item is a single step. Its sprites are released, and the actor finishes at once if it
        // is home; otherwise it walks home first with pendingAction 9.
        if (currentUnit.side == 2) 
        {
            // Item use completion
            Engine.spriteSheet.releaseSprite(currentSkill.effectImage, currentSkill.effectSprite);
            Engine.spriteSheet.releaseSprite(currentSkill.hitImage, currentSkill.hitSprite);
            
            if (actingUnit.x == actingUnit.homeX && 
                actingUnit.y == actingUnit.homeY) 
            {
                setState((byte)9);
            } 
            else 
            {
                targetX = actingUnit.homeX;
                targetY = actingUnit.homeY;
                pendingAction = 9;
                setState((byte)6); // Move to home
            }
            return;
        } 
        
        if (currentUnit.side == 1 || currentUnit.side == 0) 
        {
            // Combat skill completion
            attackStep++;
            Engine.spriteSheet.releaseSprite(currentSkill.effectImage, currentSkill.effectSprite);
            Engine.spriteSheet.releaseSprite(currentSkill.hitImage, currentSkill.hitSprite);
            shakeFrames = 0;
            shakeTimer = 0;
            
            // When every params row of the action has run, the action ends only after all damage
            // numbers have expired. Until then the method returns, and processAttackStep calls it
            // again on the next tick.
            if (attackStep >= actionTable[skillIndex].count) 
            {
                // All hits complete
                boolean noTargetsRemaining = true;
                
                for (int index = 0; index < damageEffects.length; index++) 
                {
                    noTargetsRemaining = noTargetsRemaining && 
                                          damageEffects[index].size() == 0;
                }
                
                if (!noTargetsRemaining) return;
                
                actingUnit.acted = false;
                
                if (actingUnit.x == actingUnit.homeX && 
                    actingUnit.y == actingUnit.homeY) 
                {
                    setState((byte)9);
                } 
                else 
                {
                    targetX = actingUnit.homeX;
                    targetY = actingUnit.homeY;
                    pendingAction = 9;
                    setState((byte)6);
                }
            } 
            else 
            {
                // More hits remaining
                actingUnit.acted = false;
                // Otherwise the next row's skillTable entry becomes currentSkill. prepareTargets
                // picks targets and a standing spot for it and re-enters state 8.
                short spriteIndex = actionTable[skillIndex].params[attackStep][0];
                currentSkill = skillTable[spriteIndex];
                prepareTargets();
            }
        }
    }

    // ─── Apply Effects ────────────────────────────────────────────────────
    private void applyEffects() 
    {
        // Runs in state 9. An item applies its status without a roll and then ends the turn. A
        // skill rolls a chance per target and then checks for deaths.
        if (currentUnit.side == 2) 
        {
            // Item status effects
            currentSkill = null;
            skillPower = 1;
            
            for (int targetIndex = 0; targetIndex < selectedTargets.size(); targetIndex++) 
            {
                // status 0 and statuses 3 to 5 land on any target, while statuses 1 and 2 land
                // only on targets whose effectType is 2 or below; values above 5 never land.
                // Example: status 1 on a target with effectType 4 is skipped.
                if (selectedSkillInfo.status <= 5 && 
                    (selectedSkillInfo.status == 0 && ((Unit) selectedTargets.elementAt(targetIndex)).effectType > 2 || 
                     selectedSkillInfo.status <= 2 && ((Unit) selectedTargets.elementAt(targetIndex)).effectType <= 2 || 
                     selectedSkillInfo.status > 2)) 
                {
                    ((Unit) selectedTargets.elementAt(targetIndex)).effectType = selectedSkillInfo.status;
                    ((Unit) selectedTargets.elementAt(targetIndex)).effectTimer = 0;
                    ((Unit) selectedTargets.elementAt(targetIndex)).buffTurns = selectedSkillInfo.target;
                    
                    // The duration comes from the item's target field, and tickTurn counts it down
                    // at the start of each of the unit's turns.
                    switch (selectedSkillInfo.status) 
                    {
                        // Dispel then clears everything, including the effectType and buffTurns
                        // just set.
                        case 0: // Dispel
                            ((Unit) selectedTargets.elementAt(targetIndex)).atkBuff = 0;
                            ((Unit) selectedTargets.elementAt(targetIndex)).defBuff = 0;
                            ((Unit) selectedTargets.elementAt(targetIndex)).effectType = 0;
                            ((Unit) selectedTargets.elementAt(targetIndex)).bonusDamage = 0;
                            ((Unit) selectedTargets.elementAt(targetIndex)).buffTurns = 0;
                            break;
                            
                        case 1: // Attack buff
                            ((Unit) selectedTargets.elementAt(targetIndex)).atkBuff = 
                                selectedSkillInfo.power;
                            break;
                            
                        case 2: // Defense buff
                            ((Unit) selectedTargets.elementAt(targetIndex)).defBuff = 
                                selectedSkillInfo.power;
                            break;
                            
                        default:
                            break;
                    }
                }
            }
            
            advanceTurn();
            return;
        } 
        
        if (currentUnit.side == 1 || currentUnit.side == 0) 
        {
            // Combat skill effects
            currentSkill = null;
            skillPower = 1;
            
            // Kind 6 applies no status at all.
            if (actionTable[skillIndex].kind != 6) 
            {
                // For each target, chance is compared with a fresh randomInt(0, 99) roll, so
                // chance 0 never applies. The effectType rule matches the item rule: kinds 0 and 3
                // and up land on any target, and kinds 1 and 2 only on targets at 2 or below.
                for (int targetIndex = 0; targetIndex < selectedTargets.size(); targetIndex++) 
                {
                    // Check if effect can be applied
                    if (actionTable[skillIndex].chance > GameCanvas.randomInt(0, 99) && 
                        (actionTable[skillIndex].kind == 0 && 
                         ((Unit) selectedTargets.elementAt(targetIndex)).effectType > 2 || 
                         actionTable[skillIndex].kind <= 2 && 
                         ((Unit) selectedTargets.elementAt(targetIndex)).effectType <= 2 || 
                         actionTable[skillIndex].kind > 2)) 
                    {
                        ((Unit) selectedTargets.elementAt(targetIndex)).effectType = 
                            actionTable[skillIndex].kind;
                        ((Unit) selectedTargets.elementAt(targetIndex)).effectTimer = 0;
                        ((Unit) selectedTargets.elementAt(targetIndex)).buffTurns = 
                            actionTable[skillIndex].turns;
                        
                        switch (actionTable[skillIndex].kind) 
                        {
                            case 0: // Dispel
                                ((Unit) selectedTargets.elementAt(targetIndex)).atkBuff = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).defBuff = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).effectType = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).bonusDamage = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).buffTurns = 0;
                                break;
                                
                            // Attack and defense buffs exclude each other: setting one clears the
                            // other.
                            case 1: // Attack buff
                                ((Unit) selectedTargets.elementAt(targetIndex)).defBuff = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).atkBuff = 
                                    actionTable[skillIndex].power;
                                break;
                                
                            case 2: // Defense buff
                                ((Unit) selectedTargets.elementAt(targetIndex)).atkBuff = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).defBuff = 
                                    actionTable[skillIndex].power;
                                break;
                                
                            // Kind 3 stores a per-turn damage from CombatCalc.calcBonus. At the
                            // unit's next turn tickTurn sees effectType 3, and setState 2
                            // subtracts that damage from hp.
                            case 3:
                                ((Unit) selectedTargets.elementAt(targetIndex)).atkBuff = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).defBuff = 0;
                                ((Unit) selectedTargets.elementAt(targetIndex)).bonusDamage = 
                                    CombatCalc.calcBonus(actionTable[skillIndex], 
                                                        (Unit) selectedTargets.elementAt(targetIndex));
                                break;
                                
                            default:
                                break;
                        }
                    }
                }
            }
            
            // Check for dead units
            boolean unitDied = false;
            
            // A unit at 0 hp or below is marked dead here. enemyCount and partyCount were already
            // lowered in applyHitRound when the hit landed.
            for (int index = 0; index < activeUnits.size(); index++) 
            {
                if (((Unit) activeUnits.elementAt(index)).hp <= 0) 
                {
                    ((Unit) activeUnits.elementAt(index)).alive = false;
                    unitDied = true;
                }
            }
            
            if (unitDied) 
            {
                setState((byte)19);
            } 
            else 
            {
                advanceTurn();
            }
        }
    }

    // ─── Process Attack Step ──────────────────────────────────────────────
    private void processAttackStep() 
    {
        // Return actor to idle animation once its animation ends
        if (actingUnit.anim == 0 && !actingUnit.acted) 
        {
            // acted records that the unit is back at rest. Once the actor's anim reads 0 after its
            // pose ends, it gets its resting pose a single time, and acted stops this from
            // repeating.
            actingUnit.acted = true;
            
            if (actingUnit.hp < actingUnit.maxHp / 5) 
            {
                Unit.setAnim((byte)5, actingUnit);
            } 
            else 
            {
                Unit.setAnim((byte)0, actingUnit);
            }
        }
        
        // Same for targets
        for (int index = 0; index < targets.size(); index++) 
        {
            Unit target = (Unit) targets.elementAt(index);
            
            if (target.anim == 0 && !target.acted) 
            {
                target.acted = true;
                
                if (target.hp < target.maxHp / 5) 
                {
                    Unit.setAnim((byte)5, target);
                } 
                else 
                {
                    Unit.setAnim((byte)0, target);
                }
            }
        }
        
        // Update shake effect
        if (shakeTimer != 0) 
        {
            // While shakeTimer is set, shakeFrames counts down. At 0 the shake ends, and
            // drawBackground draws the floor normally again.
            shakeFrames--;
            if (shakeFrames == 0) 
            {
                shakeTimer = 0;
            }
        }
        
        // Update damage numbers
        decayDamageEffects();
        
        // Advance effect animations
        if (currentSkill.hasCasterEffect) 
        {
            // The caster effect runs first, and the hit effect only advances once effectDone is
            // set.
            applyEffectRound();
        }
        
        if (effectDone) 
        {
            applyHitRound();
        }
        
        // Check if all animations complete
        if (hitDoneX && moveDoneY && hitDoneY && moveDoneX && actingUnit.acted) 
        {
            // A step is complete when all four layers are done, the actor is at rest and every
            // target is at rest.
            boolean allTargetsActed = true;
            
            for (int index = 0; index < targets.size(); index++) 
            {
                allTargetsActed = allTargetsActed && ((Unit) targets.elementAt(index)).acted;
            }
            
            if (allTargetsActed) 
            {
                finishAttack();
            }
        }
    }

    // ─── Apply Hit Round ──────────────────────────────────────────────────
    private void applyHitRound() 
    {
        // Process hit animation
        if (!moveDoneY || !moveDoneX) 
        {
            // A frame counts as active when the frameSizes entry reached through frames at step +
            // 3 has a positive value at index 2. On each tick where either hit layer shows an
            // active frame, the damage, item effect, poses and shake are applied once.
            boolean activeEffects = false;
            
            // Check if hit effect has active frames
            if (!moveDoneY) 
            {
                short frameSize = Engine.spriteSheet.frames
                                 [currentSkill.hitSprite][1][moveStepY + 3];
                if (Engine.spriteSheet.frameSizes[currentSkill.hitSprite][frameSize][2] > 0) 
                {
                    activeEffects = true;
                }
            }
            
            if (!moveDoneX) 
            {
                short frameSize = Engine.spriteSheet.frames
                                 [currentSkill.hitSprite][0][moveStepX + 3];
                if (Engine.spriteSheet.frameSizes[currentSkill.hitSprite][frameSize][2] > 0) 
                {
                    activeEffects = true;
                }
            }
            
            if (activeEffects) 
            {
                if (actingUnit.side == 2) 
                {
                    // Revive item
                    if (selectedSkillInfo.kind == 13) 
                    {
                        // A kind 13 item revives dead targets before applyItem runs and adds each
                        // one back to the count of the actor's side.
                        for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) 
                        {
                            if (!((Unit) targets.elementAt(targetIndex)).alive) 
                            {
                                ((Unit) targets.elementAt(targetIndex)).alive = true;
                                
                                // A revive puts the unit back into the count of the acting unit's
                                // side: partyCount when the actor is a Camera, enemyCount
                                // otherwise.
                                if (actingUnit instanceof Camera) 
                                {
                                    partyCount++;
                                } 
                                else 
                                {
                                    enemyCount++;
                                }
                            }
                        }
                    }
                    
                    // applyItem receives the whole target list on every active frame.
                    applyItem(targets, selectedSkillInfo);
                }
                
                // Apply damage numbers
                for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) 
                {
                    // A number is pushed for every target on every active frame, misses included,
                    // into the list for the target's slot.
                    DamageNumber damageNumber = new DamageNumber();
                    damageNumber.x = ((Unit) targets.elementAt(targetIndex)).x;
                    damageNumber.y = ((Unit) targets.elementAt(targetIndex)).y;
                    damageNumber.isCrit = hitFlag;
                    damageNumber.type = currentSkill.element;
                    damageNumber.value = damageValues[targetIndex];
                    damageNumber.frame = 0;
                    
                    damageEffects[((Unit) targets.elementAt(targetIndex)).slot]
                                 .addElement(damageNumber);
                    
                    // Apply damage to target
                    if (actingUnit.side != 2) 
                    {
                        // For non-item actions, dead targets and misses keep their hp. Skipping
                        // targets already at 0 or below also keeps one unit from lowering the
                        // counters twice.
                        if (((Unit) targets.elementAt(targetIndex)).hp <= 0 || 
                            damageValues[targetIndex] == -1) 
                        {
                            continue;
                        }
                        
                        // element 0 subtracts, and any other element heals up to maxHp. Example:
                        // hp 40, maxHp 50 and a heal of 15 give 55, clamped to 50.
                        if (currentSkill.element == 0) 
                        {
                            // Damage
                            ((Unit) targets.elementAt(targetIndex)).hp -= damageValues[targetIndex];
                        } 
                        else 
                        {
                            // Healing
                            ((Unit) targets.elementAt(targetIndex)).hp += damageValues[targetIndex];
                            ((Unit) targets.elementAt(targetIndex)).hp = 
                                Math.min(((Unit) targets.elementAt(targetIndex)).hp, 
                                        ((Unit) targets.elementAt(targetIndex)).maxHp);
                        }
                    }
                    
                    // Set target hit animation
                    if (((Unit) targets.elementAt(targetIndex)).frameIndex != 2 && 
                        currentSkill.element == 0) 
                    {
                        ((Unit) targets.elementAt(targetIndex)).acted = false;
                        // Damage plays pose 2 unless frameIndex is already 2. Healing a unit in
                        // frameIndex 5 to at least one fifth of maxHp returns it to pose 0. A kind
                        // 13 revive lifts a unit out of frameIndex 3 into its low-hp or resting
                        // pose.
                        Unit.setAnim((byte)2, (Unit) targets.elementAt(targetIndex));
                    } 
                    else if (((Unit) targets.elementAt(targetIndex)).frameIndex == 5 && 
                             ((Unit) targets.elementAt(targetIndex)).hp >= 
                             ((Unit) targets.elementAt(targetIndex)).maxHp / 5 && 
                             currentSkill.element == 1) 
                    {
                        Unit.setAnim((byte)0, (Unit) targets.elementAt(targetIndex));
                    } 
                    else if (actingUnit.side == 2 && selectedSkillInfo.kind == 13 && 
                             ((Unit) targets.elementAt(targetIndex)).frameIndex == 3) 
                    {
                        if (((Unit) targets.elementAt(targetIndex)).hp < 
                            ((Unit) targets.elementAt(targetIndex)).maxHp / 5) 
                        {
                            Unit.setAnim((byte)5, (Unit) targets.elementAt(targetIndex));
                        } 
                        else 
                        {
                            Unit.setAnim((byte)0, (Unit) targets.elementAt(targetIndex));
                        }
                    }
                    
                    // Check for death
                    if (((Unit) targets.elementAt(targetIndex)).hp <= 0) 
                    {
                        ((Unit) targets.elementAt(targetIndex)).hp = 0;
                        
                        // A Monster death lowers enemyCount and any other unit's death lowers
                        // partyCount. processTurnEnd relies on these counts to pick victory or
                        // defeat.
                        if ((Unit) targets.elementAt(targetIndex) instanceof Monster) 
                        {
                            enemyCount--;
                        } 
                        else 
                        {
                            partyCount--;
                        }
                    }
                }
                
                // Trigger shake effect
                shakeTimer = currentSkill.shake;
                // shakeTimer takes the skill's shake value, and shakeFrames scales with it: shake
                // 7 gives 2 + 1 * 3 = 5 frames. A basic attack with hitFlag set uses timer 2 for 2
                // frames instead.
                shakeFrames = 2 + (shakeTimer / 5) * 3;
                
                if (hitFlag && actingUnit.side == 0) 
                {
                    shakeTimer = 2;
                    shakeFrames = 2;
                }
            }
        }
        
        // Advance animation frames
        if (!moveDoneY) 
        {
            // Both layers advance one frame per tick until they reach their frame count from
            // sizeOf.
            moveStepY++;
            
            if (moveStepY >= Engine.spriteSheet.sizeOf(currentSkill.hitSprite, 1)) 
            {
                moveDoneY = true;
            }
        }
        
        if (!moveDoneX) 
        {
            moveStepX++;
            
            if (moveStepX >= Engine.spriteSheet.sizeOf(currentSkill.hitSprite, 0)) 
            {
                moveDoneX = true;
            }
        }
    }

    // ─── Apply Effect Round ───────────────────────────────────────────────
    private void applyEffectRound() 
    {
        // Until effectDone is set, each tick checks the caster effect for its first active frame
        // in either layer, as the hit check does. From then on the hit effect plays alongside
        // while the caster frames run out.
        if (!effectDone && (!hitDoneX || !hitDoneY)) 
        {
            boolean activeEffects = false;
            
            if (!hitDoneX) 
            {
                short frameSize = Engine.spriteSheet.frames
                                 [currentSkill.effectSprite][1][hitStepX + 3];
                if (Engine.spriteSheet.frameSizes[currentSkill.effectSprite][frameSize][2] > 0) 
                {
                    activeEffects = true;
                }
            }
            
            if (!hitDoneY) 
            {
                short frameSize = Engine.spriteSheet.frames
                                 [currentSkill.effectSprite][0][hitStepY + 3];
                if (Engine.spriteSheet.frameSizes[currentSkill.effectSprite][frameSize][2] > 0) 
                {
                    activeEffects = true;
                }
            }
            
            if (activeEffects) 
            {
                effectDone = true;
            }
        }
        
        // Advance effect animation
        if (!hitDoneX) 
        {
            hitStepX++;
            if (hitStepX >= Engine.spriteSheet.sizeOf(currentSkill.effectSprite, 1)) 
            {
                hitDoneX = true;
            }
        }
        
        if (!hitDoneY) 
        {
            hitStepY++;
            if (hitStepY >= Engine.spriteSheet.sizeOf(currentSkill.effectSprite, 0)) 
            {
                hitDoneY = true;
            }
        }
    }

    // ─── Decay Damage Effects ─────────────────────────────────────────────
    private void decayDamageEffects() 
    {
        // Each number lives eight ticks, and its frame indexes bobOffsets, which has eight
        // entries. The index steps back after a removal because the vector shifts the next element
        // into the freed position.
        for (int side = 0; side < damageEffects.length; side++) 
        {
            for (int index = 0; index < damageEffects[side].size(); index++) 
            {
                DamageNumber damageNumber = (DamageNumber) damageEffects[side].elementAt(index);
                damageNumber.frame++;
                
                if (damageNumber.frame >= 8) 
                {
                    damageEffects[side].removeElement(damageNumber);
                    index--;
                }
            }
        }
    }

    // ─── Await Damage Over Time ───────────────────────────────────────────
    private void awaitInput() 
    {
        // Runs on each tick of state 2. Once the pose has ended and every number has expired, a
        // unit still above 0 hp goes on to choose an action. A unit at 0 hp or below dies here and
        // lowers its side's count.
        if (currentUnit.acted) 
        {
            boolean allEffectsComplete = true;
            
            for (int side = 0; side < damageEffects.length; side++) 
            {
                allEffectsComplete = allEffectsComplete && damageEffects[side].size() == 0;
            }
            
            if (allEffectsComplete) 
            {
                if (currentUnit.hp > 0) 
                {
                    setState((byte)3); // Action selection
                } 
                else 
                {
                    currentUnit.alive = false;
                    
                    if (currentUnit instanceof Monster) 
                    {
                        enemyCount--;
                    } 
                    else 
                    {
                        partyCount--;
                    }
                    
                    setState((byte)19);
                }
                
                return;
            }
        }
        
        // Until then the numbers decay and the pose is watched. When anim reads 0, the unit is set
        // to rest, and acted records that.
        decayDamageEffects();
        
        if (currentUnit.anim != 0 || currentUnit.acted) return;
        
        currentUnit.acted = true;
        
        if (currentUnit.hp < currentUnit.maxHp / 5) 
        {
            Unit.setAnim((byte)5, currentUnit);
        } 
        else 
        {
            Unit.setAnim((byte)0, currentUnit);
        }
    }

    // ─── Tick Turn ────────────────────────────────────────────────────────
    private void tickTurn() 
    {
        // Status bookkeeping at the start of a turn: at buffTurns 0 the status and buffs are
        // cleared first, then the count drops. Example: an effect that sets buffTurns 2 stays
        // active on the next two turns, at counts 1 and 0, and the third turn sees 0 and clears
        // it.
        if (currentUnit.buffTurns == 0) 
        {
            currentUnit.atkBuff = 0;
            currentUnit.defBuff = 0;
            currentUnit.effectType = 0;
            currentUnit.bonusDamage = 0;
        }
        
        currentUnit.buffTurns--;
        
        // effectType 3 runs damage over time before acting. 4 lets a player act with the
        // restricted menu but skips a monster's turn. 5 skips the turn, and any other value acts
        // normally.
        switch (currentUnit.effectType) 
        {
            case 0: // Normal turn
                setState((byte)3);
                return;
                
            case 3: // Damage over time
                setState((byte)2);
                break;
                
            case 4:
                if (isPlayerTurn) 
                {
                    setState((byte)3);
                } 
                else 
                {
                    advanceTurn();
                }
                break;
                
            case 5: // Skip turn
                advanceTurn();
                break;
                
            default:
                setState((byte)3);
                break;
        }
    }

    // ─── Sort Units Array ─────────────────────────────────────────────────
    private void sortUnitsArray() 
    {
        // Copies activeUnits into an array, sorts it by y and writes it back in place, so the
        // vector keeps its size and object.
        Unit[] unitArray = new Unit[activeUnits.size()];
        
        for (int index = 0; index < activeUnits.size(); index++) 
        {
            unitArray[index] = (Unit) activeUnits.elementAt(index);
        }
        
        sortByHeight(unitArray);
        
        for (int index = 0; index < unitArray.length; index++) 
        {
            activeUnits.setElementAt(unitArray[index], index);
        }
    }

    // ─── Sort By Height ───────────────────────────────────────────────────
    private void sortByHeight(Unit[] units) 
    {
        // Sorts by ascending y, so lower units are drawn later and appear in front. On equal y the
        // acting unit moves after its neighbour and is drawn over it. Example: acting unit A and
        // unit B, both at y 209, in order A, B become B, A.
        Unit temp;
        boolean swap = false;
        
        for (int pass = 0; pass < units.length - 1; pass++) 
        {
            for (int index = 0; index < units.length - pass - 1; index++) 
            {
                if (units[index].y > units[index + 1].y) 
                {
                    swap = true;
                } 
                else if (units[index] == actingUnit && 
                         units[index].y == units[index + 1].y) 
                {
                    swap = true;
                }
                
                if (swap) 
                {
                    temp = units[index];
                    units[index] = units[index + 1];
                    units[index + 1] = temp;
                    swap = false;
                }
            }
        }
    }

    // ─── Prepare Targets ──────────────────────────────────────────────────
    private void prepareTargets() 
    {
        // Chooses targets for the current attack step, sets the focus panel and rolls hit and
        // evasion. It then calls startMove, which enters state 6 or 8.
        Unit[] targetList;
        targets = null;
        targets = new Vector();
        
        // Items reuse the selection as it is, skip the hit rolls and movement, and go straight to
        // state 8.
        if (actingUnit.side == 2) 
        {
            // Item targets
            targets = selectedTargets;
            hitFlag = false;
            targetHitFlags = new boolean[targets.size()];
            
            for (int index = 0; index < targets.size(); index++) 
            {
                targetHitFlags[index] = false;
            }
            
            setState((byte)8); // Attack
            return;
        }
        
        // Regular skill targets
        if (currentSkill.element == actionTable[skillIndex].target && 
            (currentSkill.range + 1) / 2 == (actionTable[skillIndex].range + 1) / 2) 
        {
            // The player's selection is reused when this step's element equals the action's target
            // type and both ranges fall in the same group; (range + 1) / 2 maps 0 to 0 and both 1
            // and 2 to 1. Otherwise element 0 picks opponents, a nonzero range takes every alive
            // unit, element 1 with range 0 targets the actor, and other single targets are random.
            targets = selectedTargets;
        } 
        else 
        {
            targetList = selectUnitList(currentSkill.element == 0);
            
            if (currentSkill.range != 0) 
            {
                // All targets
                for (int index = 0; index < targetList.length; index++) 
                {
                    if (targetList[index].alive) 
                    {
                        targets.addElement(targetList[index]);
                    }
                }
            } 
            else if (currentSkill.element != 1) 
            {
                // Single target - random
                int startIndex = GameCanvas.randomInt(0, targetList.length - 1);
                
                // Wraps from a random start and takes the first alive unit; if none is alive,
                // targets stays empty.
                for (int index = 0; index < targetList.length; index++) 
                {
                    if (targetList[(startIndex + index) % targetList.length].alive) 
                    {
                        targets.addElement(targetList[(startIndex + index) % targetList.length]);
                        break;
                    }
                }
            } 
            else 
            {
                // Self target
                targets.addElement(actingUnit);
            }
        }
        
        if (isPlayerTurn) 
        {
            focusUnit = (Unit) targets.elementAt(0);
            
            if (focusUnit instanceof Monster) 
            {
                messageImage = focusUnit.portrait;
            } 
            else 
            {
                messageImage = portraitImages[0][focusUnit.memberId + 1];
            }
        }
        
        // Calculate hit flags
        if (actingUnit.side == 0 || (actingUnit.side == 1 && currentSkill.element == 0)) 
        {
            // Hit and evasion are rolled only for basic attacks and for element 0 skill steps.
            // Every other step gets hitFlag false and no evasion.
            hitFlag = CombatCalc.isHit(actingUnit);
            targetHitFlags = new boolean[targets.size()];
            
            for (int index = 0; index < targets.size(); index++) 
            {
                targetHitFlags[index] = CombatCalc.isEvaded(actingUnit, (Unit) targets.elementAt(index));
            }
        } 
        else 
        {
            hitFlag = false;
            targetHitFlags = new boolean[targets.size()];
            
            for (int index = 0; index < targets.size(); index++) 
            {
                targetHitFlags[index] = false;
            }
        }
        
        // currentSkill.power is the move type that startMove reads.
        startMove(currentSkill.power);
    }

    // ─── Handle Action (Main Input Router) ────────────────────────────────
    public void handleAction(int keyCode) 
    {
        // Keys are ignored on monster turns, and an active overlay takes all input.
        if (!isPlayerTurn) return;
        
        if (usingOverlay) 
        {
            handleOverlayInput(keyCode);
            return;
        }
        
        switch (lastState) 
        {
            case 3: // Action menu
                handleCursorMove(keyCode);
                break;
                
            case 4: // Target selection
                handleSelectMenu(keyCode);
                break;
                
            case 14:
            case 25:
                // In these message states a GameCanvas.lastKey of -6 calls exitToMenu(true), and
                // any other key moves on.
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                setState((byte)28);
                break;

            case 15: // Error
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    break;
                }
                confirmAction();
                break;
                
            case 17: // Skill menu
                handleHeroMenu(keyCode);
                break;
                
            case 18: // Item menu
                handleItemMenu(keyCode);
                break;
                
            case 20: // Victory
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                
                // expShare comes from calcPartyScore with a minimum of 1. Each living member
                // receives it in turn, starting from party index 0.
                expShare = CombatCalc.calcPartyScore(enemies, party);
                expShare = Math.max(expShare, 1);
                currentIndex = 0;
                setState((byte)22);
                break;
                
            case 21: // Defeat
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                setState((byte)29);
                break;
                
            case 22: // Experience gain
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                
                // The share is added, then calcLevelsGained gives the number of level-up messages
                // to show before the next member.
                party[currentIndex].exp += expShare;
                pendingHits = CombatCalc.calcLevelsGained(party[currentIndex]);
                
                if (pendingHits > 0) 
                {
                    setState((byte)26);
                    return;
                } 
                nextHeroTarget();
                break;
                
            case 23: // Gold reward
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                setState((byte)24);
                break;
                
            case 24: // Experience reward
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                
                if (Monster.dropList != null) 
                {
                    setState((byte)25); // Drops
                } 
                else 
                {
                    setState((byte)28);
                }
                break;
                
            case 26: // Level up
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                
                // Each key announces one level. Slots from skillCount to 11 whose requirement in
                // skills[slot][2] is at most the new level count as new skills. Example:
                // skillCount 3, with slots 3 and 4 needing 5 and 8, at level 6 gives one new
                // skill.
                pendingHits--;
                remainingHits = 0;
                
                // Count newly available skills
                for (int index = party[currentIndex].skillCount; index < 12; index++) 
                {
                    // Skill slots beyond skillCount are counted as newly learnable when their
                    // skills[i][2] value is not above level. Slots are read up to index 11.
                    if (party[currentIndex].skills[index][2] <= party[currentIndex].level) 
                    {
                        remainingHits++;
                    }
                }
                
                if (remainingHits > 0) 
                {
                    setState((byte)27);
                    return;
                } 
                
                if (pendingHits <= 0) 
                {
                    nextHeroTarget();
                }
                else 
                {
                    setState((byte)26);
                }
                break;
                
            case 27: // New skill
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                
                // Each key unlocks the next slot in array order by raising skillCount. After the
                // last one, any remaining level-ups continue; otherwise the next member is served.
                remainingHits--;
                party[currentIndex].skillCount++;
                
                if (remainingHits <= 0) 
                {
                    if (pendingHits > 0) 
                    {
                        setState((byte)26);
                        return;
                    } 
                    nextHeroTarget();
                } 
                else 
                {
                    setState((byte)27);
                }
                break;
                
            case 30:
                handleSkillMenu(keyCode);
                break;
                
            case 31:
                handleMenuAction(keyCode);
                break;
                
            case 32:
                // Goes to state 33 when either cost, scaled by ScreenManager.multiplier, exceeds
                // the matching balance and that cost is positive; a zero cost never blocks.
                if (selectedSkillInfo.weight * ScreenManager.multiplier > Camera.gold && selectedSkillInfo.weight > 0 || 
                    selectedSkillInfo.coins * ScreenManager.multiplier > Camera.coins && selectedSkillInfo.coins > 0) 
                {
                    setState((byte)33);
                    return;
                }
                
                // Otherwise onBuyKey handles the key, and -7, -6 and -5 also return to state 30.
                game.dataHolder.onBuyKey(keyCode);
                
                switch (keyCode) 
                {
                    case -7:
                    case -6:
                    case -5:
                        setState((byte)30);
                        return;
                    default:
                        return;
                }
                
            case 33: // Not enough money
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                setState((byte)30);
                break;
                
            default:
                if (-6 == GameCanvas.lastKey) 
                {
                    exitToMenu(true);
                    return;
                }
                break;
        }
    }

    // ─── Confirm Action ───────────────────────────────────────────────────
    private void confirmAction() 
    {
        // pendingAction 3 comes from a failed escape, which ends the turn; any other state is
        // re-entered.
        if (pendingAction == 3) 
        {
            advanceTurn();
        } 
        else 
        {
            setState(pendingAction);
        }
    }

    // ─── Handle Menu Action ───────────────────────────────────────────────
    private void handleMenuAction(int keyCode) 
    {
        // -7 backs out to state 30. -6 and -5 are passed to onMenuKey and then move to state 32,
        // while any other key only goes to onMenuKey.
        switch (keyCode) 
        {
            case -7:
                setState((byte)30);
                break;
                
            case -6:
            case -5:
                game.dataHolder.onMenuKey(keyCode);
                setState((byte)32);
                break;
                
            default:
                game.dataHolder.onMenuKey(keyCode);
                break;
        }
    }

    // ─── Next Experience Target ───────────────────────────────────────────
    private void nextHeroTarget() 
    {
        // Checks for an alive member after currentIndex before stepping, and setState 22 then
        // skips any dead ones. Example: with three members, currentIndex 0, member 1 dead and
        // member 2 alive, the check succeeds, currentIndex becomes 1, and state 22 moves on to 2.
        // With no one left, the gold message follows.
        boolean hasMoreTargets = false;
        
        for (int index = 1; index + currentIndex < party.length; index++) 
        {
            if (party[index + currentIndex].alive) 
            {
                hasMoreTargets = true;
                break;
            }
        }
        
        currentIndex++;
        
        if (hasMoreTargets && currentIndex < party.length) 
        {
            setState((byte)22);
        } 
        else 
        {
            setState((byte)23);
        }
    }

    // ─── Handle Skill Menu ────────────────────────────────────────────────
    private void handleSkillMenu(int keyCode) 
    {
        // -6 and -5 set the quantity to 1, build counterText from it and move to state 31; -7
        // returns to the action menu.
        switch (keyCode) 
        {
            case -7:
                setState((byte)3);
                break;
                
            case -6:
            case -5:
                ScreenManager.multiplier = 1;
                counterText = drawer.digitFrames(ScreenManager.multiplier);
                setState((byte)31);
                break;
                
            default:
                game.dataHolder.onSkillKey(keyCode);
                break;
        }
    }

    // ─── Handle Item Menu ─────────────────────────────────────────────────
    private void handleItemMenu(int keyCode) 
    {
        // Confirming with an item selected uses skillTable[3] as the animation entry and goes to
        // target selection. With no items, confirming returns to the action menu.
        switch (keyCode) 
        {
            case -7:
                setState((byte)3);
                break;
                
            case -6:
            case -5:
                if (selectedSkillInfo != null) 
                {
                    currentSkill = skillTable[3];
                    setState((byte)4);
                    break;
                }
                setState((byte)3);
                break;
                
            default:
                game.dataHolder.onSkillKey(keyCode);
                break;
        }
    }

    // ─── Handle Hero Menu ─────────────────────────────────────────────────
    private void handleHeroMenu(int keyCode) 
    {
        switch (keyCode) 
        {
            case -7:
                setState((byte)3);
                return;
                
            case -6:
            case -5:
                // The slot index is cursor + page * 6, matching the six-per-page layout of
                // setState 17; example: page 1, cursor 2 is slot 8. A skill costing more than the
                // current mp shows the error, which returns to this menu.
                if (currentUnit.mp < 
                    actionTable[currentUnit.skills[ScreenManager.cursor + 
                                                   ScreenManager.page * 6][0]].cost) 
                {
                    setState((byte)15);
                    break;
                }
                
                skillIndex = currentUnit.skills[ScreenManager.cursor + 
                                                ScreenManager.page * 6][0];
                skillPower = currentUnit.skills[ScreenManager.cursor + 
                                                ScreenManager.page * 6][1];
                attackStep = 0;
                short spriteIndex = actionTable[skillIndex].params[attackStep][0];
                currentSkill = skillTable[spriteIndex];
                setState((byte)4);
                break;
                
            default:
                // Records the current unit's memberId in savedPage before the key reaches
                // dataHolder.
                ScreenManager.savedPage = (byte)currentUnit.memberId;
                game.dataHolder.onHeroKey(keyCode);
                break;
        }
    }

    // ─── Handle Select Menu ───────────────────────────────────────────────
    private void handleSelectMenu(int keyCode) 
    {
        // -7 goes back to the menu the action came from and clears the focus panel.
        if (keyCode == -7) 
        {
            switch (currentUnit.side) 
            {
                case 0:
                    setState((byte)3);
                    break;
                    
                case 1:
                    setState((byte)17);
                    break;
                    
                case 2:
                    setState((byte)18);
                    break;
                    
                default:
                    break;
            }
            
            focusUnit = null;
            return;
        }
        
        byte targetType;
        byte targetCount;
        
        if (currentUnit.side == 2) 
        {
            // Item targeting
            switch (selectedSkillInfo.kind) 
            {
                case 10:
                case 11:
                case 12:
                case 13:
                    targetType = 1;
                    break;
                default:
                    targetType = 0;
                    break;
            }
            
            targetCount = selectedSkillInfo.kind == 11 ? (byte)1 : (byte)0;
        } 
        else 
        {
            // Regular skill targeting
            targetType = actionTable[skillIndex].target;
            targetCount = actionTable[skillIndex].range;
        }
        
        // Recomputes targetType and targetCount as performSkill does, so left and right walk the
        // same pool used for the first pick.
        Unit[] targetList = selectUnitList(targetType == 0);
        
        switch (keyCode) 
        {
            case -6:
            case -5:
                // Confirm target
                switch (currentUnit.side) 
                {
                    case 0:
                    case 2:
                        break;
                        
                    case 1:
                        // Skill MP cost
                        actingUnit.mp -= actionTable[skillIndex].cost;
                        break;
                        
                    default:
                        return;
                }
                
                // Only skills pay MP on confirm; basic attacks and items pay nothing, and any
                // other side ignores the confirm. hasSavedPos is cleared so the first step
                // computes its standing spot, and state 7 runs prepareTargets.
                hasSavedPos = false;
                setState((byte)7);
                break;
                
            case -1: // Previous target
                // Actions that hit a whole side ignore left and right. Single targets move to the
                // previous or next valid unit, with wraparound.
                if (targetCount == 1) return;
                
                Unit previousUnit = prevAvailable(targetList, (Unit) selectedTargets.elementAt(0));
                selectedTargets.removeAllElements();
                selectedTargets.addElement(previousUnit);
                focusUnit = (Unit) selectedTargets.elementAt(0);
                
                if (focusUnit instanceof Monster) 
                {
                    messageImage = focusUnit.portrait;
                } 
                else 
                {
                    messageImage = portraitImages[0][focusUnit.memberId + 1];
                }
                break;
                
            case -2: // Next target
                if (targetCount == 1) return;
                
                Unit nextUnit = nextAvailable(targetList, (Unit) selectedTargets.elementAt(0));
                selectedTargets.removeAllElements();
                selectedTargets.addElement(nextUnit);
                focusUnit = (Unit) selectedTargets.elementAt(0);
                
                if (focusUnit instanceof Monster) 
                {
                    messageImage = focusUnit.portrait;
                } 
                else 
                {
                    messageImage = portraitImages[0][focusUnit.memberId + 1];
                }
                break;
                
            default:
                break;
        }
    }

    // ─── Handle Cursor Move (Action Menu) ─────────────────────────────────
    private void handleCursorMove(int keyCode) 
    {
        // A GameCanvas.lastKey of -6 leaves to the menu before the key is handled.
        if (-6 == GameCanvas.lastKey) 
        {
            exitToMenu(true);
            return;
        }
        
        switch (keyCode) 
        {
            case -6:
            case -5:
                // The menu slot becomes the action's side, which performSkill, startAttack and
                // finishAttack read later.
                currentUnit.side = menuIndex;
                
                switch (menuIndex) 
                {
                    case 0: // Basic attack
                        skillIndex = currentUnit.defaultSkill;
                        attackStep = 0;
                        short spriteIndex = actionTable[skillIndex].params[attackStep][0];
                        currentSkill = skillTable[spriteIndex];
                        skillPower = 1;
                        setState((byte)4); // Target selection
                        break;
                        
                    case 1: // Skills
                        setState((byte)17);
                        break;
                        
                    case 2: // Items
                        menuIndex = 0;
                        setState((byte)18);
                        break;
                        
                    case 3:
                        setState((byte)30);
                        break;
                        
                    case 4:
                        // Escape is tried only when canEscape is set. Success goes to state 14,
                        // and failure goes to the error state 15.
                        if (canEscape) 
                        {
                            if (CombatCalc.rollEscape(party, enemies)) 
                            {
                                setState((byte)14);
                            } 
                            else 
                            {
                                setState((byte)15); // Error
                            }
                        } 
                        else 
                        {
                            setState((byte)15); // Error
                        }
                        break;
                        
                    default:
                        break;
                }
                break;
                
            case -3:
            case -1:
                // Normally the cursor wraps over slots 0 to 4, and with effectType 4 it stays
                // within 2 to 4. Example: at 2 with effectType 4, moving back gives 1, which wraps
                // to 4.
                menuIndex--;
                
                if (currentUnit.effectType == 4) 
                {
                    if (menuIndex < 2) 
                    {
                        menuIndex = 4;
                    }
                } 
                else if (menuIndex < 0) 
                {
                    menuIndex = 4;
                }
                break;
                
            case -4:
            case -2:
                menuIndex++;
                
                if (currentUnit.effectType == 4) 
                {
                    if (menuIndex >= 5) 
                    {
                        menuIndex = 2;
                    }
                } 
                else 
                {
                    menuIndex %= 5;
                }
                break;
                
            default:
                break;
        }
    }

    // ─── Draw Method (Main Render Router) ─────────────────────────────────
    @Override
    public void draw() 
    {
        // An overlay replaces the whole battle view.
        if (usingOverlay) 
        {
            drawOverlay();
            return;
        }
        
        // Clear screen
        fillRect(0, 0, 0, screenWidth, screenHeight, 0);
        
        // Most states draw the plain scene through drawUnits. States 2, 4, 8 and 9 draw the units
        // themselves so they can add numbers, cursors or effects.
        switch (lastState) 
        {
            case 1:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
            case 30:
                drawUnits();
                break;
                
            case 2: // Damage over time
                drawBackground();
                
                for (int index = 0; index < activeUnits.size(); index++) 
                {
                    Unit unit = (Unit) activeUnits.elementAt(index);
                    
                    // Draw unit
                    unit.anim = Engine.spriteSheet.drawAnim(
                        unit.x, unit.y, unit.imageId, 
                        unit.spriteIndex, unit.frameIndex, unit.anim, 
                        false, true
                    );
                    
                    // Draw damage numbers for the active unit
                    if (unit == currentUnit) 
                    {
                        // Only list 0 is drawn here; that is where setState 2 puts the
                        // damage-over-time number.
                        for (int effectIndex = 0; effectIndex < damageEffects[0].size(); effectIndex++) 
                        {
                            drawDamageNumber((DamageNumber) damageEffects[0].elementAt(effectIndex));
                        }
                    }
                }
                
                // Draw message box
                drawPanel(textImages[30], 0, 260, screenWidth, 80, false);
                break;
                
            case 3: // Action selection
                drawUnits();
                
                if (isPlayerTurn) 
                {
                    drawCharge();
                }
                break;
                
            case 4: // Target selection
                drawBackground();
                
                for (int index = 0; index < activeUnits.size(); index++) 
                {
                    Unit unit = (Unit) activeUnits.elementAt(index);
                    
                    // Draw unit
                    Engine.spriteSheet.drawAnim(
                        unit.x, unit.y, unit.imageId, 
                        unit.spriteIndex, unit.frameIndex, unit.anim, 
                        false, true
                    );
                    
                    // Draw status effect
                    if (unit.effectType != 0) 
                    {
                        // The status sprite plays pose effectType - 1 and is mirrored for units
                        // right of x 120; drawUnits and the attack view use the same call.
                        unit.effectTimer = Engine.spriteSheet.drawAnim(
                            unit.x, unit.y, 397, 397, 
                            unit.effectType - 1, unit.effectTimer, 
                            unit.x > 120, true
                        );
                    }
                    
                    // Draw cursor on target
                    if (selectedTargets.contains(unit)) 
                    {
                        // The cursor sits to the right of monsters and to the left of party
                        // members, mirrored for the latter.
                        drawCursor(
                            unit.x + (unit instanceof Monster ? 15 : -37), 
                            unit.y - 30, 
                            !(unit instanceof Monster)
                        );
                    }
                }
                
                // Draw message box
                drawPanel(textImages[30], 0, 260, screenWidth, 80, false);
                break;
                
            case 8: // Attack animation
            case 9:
            {
                drawBackground();
                drawSkillEffectsBack();
                // targetIndex pairs each hit row anchor, in draw order, with the next entry of
                // targets.
                int targetIndex = 0;
                
                for (int index = 0; index < activeUnits.size(); index++) 
                {
                    Unit unit = (Unit) activeUnits.elementAt(index);
                    
                    // Effects behind the unit
                    drawMoveEffects(unit, targetIndex);
                    
                    // Draw unit
                    unit.anim = Engine.spriteSheet.drawAnim(
                        unit.x, unit.y, unit.imageId, 
                        unit.spriteIndex, unit.frameIndex, unit.anim, 
                        false, true
                    );
                    
                    // Draw status effect
                    if (unit.effectType != 0) 
                    {
                        unit.effectTimer = Engine.spriteSheet.drawAnim(
                            unit.x, unit.y, 397, 397, 
                            unit.effectType - 1, unit.effectTimer, 
                            unit.x > 120, true
                        );
                    }
                    
                    // Effects in front of the unit
                    drawHitEffects(unit, targetIndex);
                    
                    // Increment target index
                    if (effectDone && (!moveDoneX || !moveDoneY) && 
                        currentSkill.range != 2 && moveUnitsRow.contains(unit)) 
                    {
                        // Steps past each row anchor while a per-target hit effect plays, so the
                        // next row draws at the next target's position.
                        targetIndex++;
                    }
                }
                
                // Draw skill effects
                drawSkillEffects();
                
                // Draw damage numbers
                for (int side = 0; side < damageEffects.length; side++) 
                {
                    for (int index = 0; index < damageEffects[side].size(); index++) 
                    {
                        drawDamageNumber((DamageNumber) damageEffects[side].elementAt(index));
                    }
                }
                
                // Draw message box
                drawPanel(textImages[30], 0, 260, screenWidth, 80, false);
                break;
            }
                
            // Messages state
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
                drawUnits();
                drawMessage(messageImage);
                break;
                
            case 25: // Drop list
            {
                drawUnits();
                
                // The panel is centred across the width and placed at 7/13 of the free height.
                // Example: screenHeight 320 gives (320 - 140) / 13 * 7 = 13 * 7 = 91.
                int panelWidth = 176;
                int panelHeight = 140;
                int panelX = (screenWidth - panelWidth) / 2;
                int panelY = (screenHeight - panelHeight) / 13 * 7;
                
                drawPanel(textImages[30], panelX, panelY, panelWidth, panelHeight, false);
                
                // Draw title
                drawer.drawText(messageTexts[31], panelX + panelWidth / 2, panelY + 10, 0x582F00, 2);
                drawRegion(textImages[31], panelX + 9, panelY + 24, panelWidth, 1, 0, 0);
                
                // Draw item list
                for (int index = 0; index < 5; index++) 
                {
                    // Five rows, 18 pixels apart, each with a divider; rows past the end of
                    // itemList stay empty. itemList must be set whenever this state is drawn.
                    drawRegion(textImages[31], panelX + 9, panelY + 42 + index * 18, panelWidth, 1, 0, 0);
                    
                    if (index < itemList.length) 
                    {
                        HeroStats item = itemList[index];
                        
                        // Draw item name
                        drawer.drawFrame(GameData.itemNames[item.index], panelX + 24, panelY + 28 + index * 18, 0x582F00);
                        
                        // Draw bonus if applicable
                        if (item.bonus > 0) 
                        {
                            // When bonus is positive, a char and the bonus digits follow the name,
                            // placed after the measured name width. The amount drawn after them is
                            // the copy count from addDrop.
                            drawer.drawChar(10, panelX + 30 + drawer.measure(GameData.itemNames[item.index], 0,
                                    GameData.itemNames[item.index].length), panelY + 28 + index * 18, 0x582F00);
                            drawer.drawFrame(drawer.digitFrames(item.bonus), panelX + 36 + drawer.measure(GameData.itemNames[item.index], 0,
                                    GameData.itemNames[item.index].length), panelY + 28 + index * 18, 0x582F00);
                        }
                        
                        // Draw item amount
                        drawText(itemList[index].initialized, panelX + 140, panelY + 29 + index * 18, 0, textImages[19]);
                    }
                }
                break;
            }
                
            // State 28 hands the whole screen to dataHolder.render and skips the common panels.
            case 28:
                game.dataHolder.render();
                return;
                
            case 31:
                drawUnits();
                
                // Draw panel
                drawPanel(textImages[30], 0, 142, screenWidth, 35, false);
                
                drawer.drawFrame(messageTexts[(ScreenManager.showBack ? 33 : 35)], 60, 154, 0x582F00);
                drawer.drawText(counterText, 150, 154, 0x582F00, 2);
                
                // Draw slot indicators
                drawSkillSlot(3, 160, (byte)0);
                drawSkillSlot(225, 160, (byte)1);
                
                drawImageBox(textImages[33], 1, 123, 157, 55);
                break;
                
            case 32:
                drawUnits();
                
                // Draw panel
                drawPanel(textImages[30], 0, 142, screenWidth, 35, false);
                
                // Draw counter
                drawer.drawText(counterText, 120, 154, 0x582F00, 2);
                
                // Draw slot indicators
                drawSkillSlot(3, 160, (byte)0);
                drawSkillSlot(225, 160, (byte)1);
                break;
                
            case 33: // Not enough money
                drawUnits();
                drawMessage(messageTexts[22]);
                break;
                
            default:
                break;
        }
        
        // Common UI elements
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        // Common panels: the party HP bars or the info panel, the focus panel, a help line for the
        // menus, then the message box.
        if (highlightUnit == null) 
        {
            drawHpBars();
        } 
        else 
        {
            drawInfoPanel();
        }
        
        if (focusUnit != null) 
        {
            drawFocusPanel();
        }
        
        if (lastState == 30) 
        {
            drawHelp(ScreenManager.cursor, false, ScreenManager.showBack, ScreenManager.keyState == 0);
        } 
        else if (lastState == 18) 
        {
            drawHelp(ScreenManager.cursor, true, false, false);
        } 
        else if (lastState == 17) 
        {
            drawSkillHelp(ScreenManager.cursor, (Camera) currentUnit, true);
        }
        
        drawMessageBox(0);
    }

    // ─── Draw Effects Behind Unit ─────────────────────────────────────────
    private void drawHitEffects(Unit unit, int targetIndex) 
    {
        // Called right after each unit is drawn, so these layer 1 frames appear in front of it.
        // The caster frame draws at the actor when the unit is the last of the actor's row. The
        // hit frame draws at targets[targetIndex] when the unit anchors a target row. Side 2
        // caster effects and range 2 hit effects are drawn centred instead.
        if (currentSkill == null) return;
        
        // Caster effect
        if (hitUnitsRow.contains(unit) && currentSkill.side != 2) 
        {
            if (!hitDoneX && currentSkill.hasCasterEffect) 
            {
                Engine.spriteSheet.drawAnim(
                    actingUnit.x, actingUnit.y, 
                    currentSkill.effectImage, currentSkill.effectSprite, 
                    1, hitStepX, !isPlayerTurn, false
                );
            }
        }
        
        // Hit effect
        if (moveUnitsRow.contains(unit) && currentSkill.range != 2) 
        {
            if (effectDone && !moveDoneY) 
            {
                Engine.spriteSheet.drawAnim(
                    ((Unit) targets.elementAt(targetIndex)).x, 
                    ((Unit) targets.elementAt(targetIndex)).y, 
                    currentSkill.hitImage, currentSkill.hitSprite, 
                    1, moveStepY, !isPlayerTurn, false
                );
            }
        }
    }

    // ─── Draw Effects In Front Of Unit ────────────────────────────────────
    private void drawMoveEffects(Unit unit, int targetIndex) 
    {
        // Called before each unit is drawn, so these layer 0 frames appear behind it. The anchors
        // are the first unit of each row, taken from hitTargets and moveTargets.
        if (currentSkill == null) return;
        
        // Caster effect
        if (hitTargets.contains(unit) && currentSkill.side != 2) 
        {
            if (currentSkill.hasCasterEffect && !hitDoneY) 
            {
                Engine.spriteSheet.drawAnim(
                    actingUnit.x, actingUnit.y, 
                    currentSkill.effectImage, currentSkill.effectSprite, 
                    0, hitStepY, !isPlayerTurn, false
                );
            }
        }
        
        // Hit effect
        if (moveTargets.contains(unit) && currentSkill.range != 2) 
        {
            if (effectDone && !moveDoneX) 
            {
                Engine.spriteSheet.drawAnim(
                    ((Unit) targets.elementAt(targetIndex)).x, 
                    ((Unit) targets.elementAt(targetIndex)).y, 
                    currentSkill.hitImage, currentSkill.hitSprite, 
                    0, moveStepX, !isPlayerTurn, false
                );
            }
        }
    }

    // ─── Draw Centered Skill Effects (front layer) ────────────────────────
    private void drawSkillEffects() 
    {
        // Centred effects, drawn after all units. A side 2 caster effect draws at the middle slot
        // of the side opposite the current turn. A range 2 hit effect draws at the middle slot of
        // the side chosen by the XOR of isPlayerTurn and element 0.
        if (currentSkill == null) return;
        
        // Caster effect
        if (currentSkill.hasCasterEffect && !hitDoneX && currentSkill.side == 2) 
        {
            Engine.spriteSheet.drawAnim(
                isPlayerTurn ? enemyAnchors[2][1][0] : playerAnchors[2][1][0], 
                enemyAnchors[2][1][1], 
                currentSkill.effectImage, currentSkill.effectSprite, 
                1, hitStepX, !isPlayerTurn, false
            );
        }
        
        // Hit effect
        if (effectDone && !moveDoneY && currentSkill.range == 2) 
        {
            Engine.spriteSheet.drawAnim(
                isPlayerTurn ^ currentSkill.element == 0 ? 
                    enemyAnchors[2][1][0] : playerAnchors[2][1][0], 
                enemyAnchors[2][1][1], 
                currentSkill.hitImage, currentSkill.hitSprite, 
                1, moveStepY, !isPlayerTurn, false
            );
        }
    }

    // ─── Draw Centered Skill Effects (back layer) ─────────────────────────
    private void drawSkillEffectsBack() 
    {
        // Layer 0 counterpart of the centred effects, drawn before the units, so these frames sit
        // behind everyone.
        if (currentSkill == null) return;
        
        // Caster effect
        if (currentSkill.hasCasterEffect && !hitDoneY && currentSkill.side == 2) 
        {
            Engine.spriteSheet.drawAnim(
                isPlayerTurn ? enemyAnchors[2][1][0] : playerAnchors[2][1][0], 
                isPlayerTurn ? enemyAnchors[2][1][1] : playerAnchors[2][1][1], 
                currentSkill.effectImage, currentSkill.effectSprite, 
                0, hitStepY, !isPlayerTurn, false
            );
        }
        
        // Hit effect
        if (effectDone && !moveDoneX && currentSkill.range == 2) 
        {
            Engine.spriteSheet.drawAnim(
                isPlayerTurn ^ currentSkill.element == 0 ? 
                    enemyAnchors[2][1][0] : playerAnchors[2][1][0], 
                isPlayerTurn ^ currentSkill.element == 0 ? 
                    enemyAnchors[2][1][1] : playerAnchors[2][1][1], 
                currentSkill.hitImage, currentSkill.hitSprite, 
                0, moveStepX, !isPlayerTurn, false
            );
        }
    }

    // ─── Draw Background ──────────────────────────────────────────────────
    private void drawBackground() 
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        // shakeTimer 0 draws the floor still, and 1 jitters it by randomInt(0, 20) - 10 on each
        // axis. 2 to 4 alternate flashColors[shakeTimer - 2] on even frames with the floor on odd
        // ones. 5 and above show the floor one frame in three and a flash colour otherwise.
        if (shakeTimer == 0) 
        {
            // No shake - draw normal background
            graphics.drawImage(floorImage, 0, 0, 0);
        } 
        else if (shakeTimer == 1) 
        {
            // Shake with random offset
            GameState.fillRect(0, 0, 0, screenWidth, screenHeight, 0);
            graphics.drawImage(
                floorImage, 
                GameCanvas.randomInt(0, 20) - 10, 
                GameCanvas.randomInt(0, 20) - 10, 
                0
            );
        } 
        else if (shakeTimer < 5) 
        {
            // Alternate flash color and background
            if (GameState.game.frameCount % 2 == 0) 
            {
                GameState.fillRect(flashColors[shakeTimer - 2], 0, 0, screenWidth, screenHeight, 0);
            } 
            else 
            {
                graphics.drawImage(floorImage, 0, 0, 0);
            }
        } 
        else 
        {
            // Cycle flash colors and background
            if (GameState.game.frameCount % 3 == 2) 
            {
                graphics.drawImage(floorImage, 0, 0, 0);
            } 
            else 
            {
                // frameCount % 3 is 0 or 1 on this branch, so flashColors 1 and 2 alternate.
                GameState.fillRect(flashColors[1 + GameState.game.frameCount % 3], 0, 0, screenWidth, screenHeight, 0);
            }
        }
    }

    // ─── Draw Units ───────────────────────────────────────────────────────
    private void drawUnits() 
    {
        // Shared scene: the floor, units in height order with their status sprites, then the
        // bottom panel.
        drawBackground();
        
        for (int index = 0; index < activeUnits.size(); index++) 
        {
            Unit unit = (Unit) activeUnits.elementAt(index);
            
            // Draw unit
            unit.anim = Engine.spriteSheet.drawAnim(
                unit.x, unit.y, unit.imageId, 
                unit.spriteIndex, unit.frameIndex, unit.anim, 
                false, true
            );
            
            // Draw status effect
            if (unit.effectType != 0) 
            {
                unit.effectTimer = Engine.spriteSheet.drawAnim(
                    unit.x, unit.y, 397, 397, 
                    unit.effectType - 1, unit.effectTimer, 
                    unit.x > 120, true
                );
            }
        }
        
        // Draw message box
        drawPanel(textImages[30], 0, 260, screenWidth, 80, false);
    }

    // ─── Draw Damage Number ───────────────────────────────────────────────
    private void drawDamageNumber(DamageNumber damageNumber) 
    {
        // Digits are drawn from the lowest one, each one width further left. The group is centred
        // on x and pushed 12 pixels toward the screen middle. Example: value 123 with width 14
        // draws the 3 at x + 7, the 2 at x - 7 and the 1 at x - 21, before that push.
        int digitCount = digitCount(damageNumber.value);
        // Each type owns two strips of iconImages starting from index 4: one for normal numbers,
        // and the next for hitFlag numbers with 19-pixel digits.
        int spriteIndex = damageNumber.type * 2 + 4;
        int digitWidth = 14;
        int digitHeight = 15;
        int multiplier = 1;
        
        if (damageNumber.value > 0) 
        {
            // Critical hit - use larger numbers
            if (damageNumber.isCrit) 
            {
                spriteIndex++;
                digitWidth = 19;
                digitHeight = 19;
            }
            
            // Draw each digit
            for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) 
            {
                int digitValue = (damageNumber.value / multiplier) % 10;
                multiplier *= 10;
                
                // Each digit is cut from its strip at digitValue * digitWidth, and y rises by
                // bobOffsets[frame] as the number ages.
                GameState.drawRegion(
                    iconImages[spriteIndex], 
                    damageNumber.x + digitCount * digitWidth / 2 - digitIndex * digitWidth - digitWidth + 
                    (damageNumber.x < 120 ? 12 : -12), 
                    damageNumber.y - bobOffsets[damageNumber.frame], 
                    digitWidth, digitHeight, 
                    digitValue * digitWidth, 0
                );
            }
        } 
        else 
        {
            // Miss - show miss icon
            graphics.drawImage(
                iconImages[3], 
                damageNumber.x + (damageNumber.x < 120 ? 12 : -12), 
                damageNumber.y - bobOffsets[damageNumber.frame], 
                Graphics.TOP | Graphics.HCENTER
            );
        }
    }

    // ─── Index Of Unit ────────────────────────────────────────────────────
    private int indexOfUnit(Unit[] units, Unit unit) 
    {
        // Compares by identity and returns -1 when the unit is not in the array.
        int index = -1;
        
        for (int i = 0; i < units.length; i++) 
        {
            if (units[i] == unit) 
            {
                index = i;
                break;
            }
        }
        
        return index;
    }

    // ─── Next Available Unit ──────────────────────────────────────────────
    private Unit nextAvailable(Unit[] units, Unit currentUnit) 
    {
        int startIndex = indexOfUnit(units, currentUnit);
        
        // Walks forward with wraparound and returns the first unit that is alive, or any unit for
        // a kind 13 item. With none found it comes back to the current unit. Example: three units
        // with the current one at 2 check 0, then 1.
        for (int index = (startIndex + 1) % units.length; 
             index != startIndex; index++, index %= units.length) 
        {
            if (units[index].alive || 
                (actingUnit.side == 2 && selectedSkillInfo.kind == 13)) 
            {
                return units[index];
            }
        }
        
        return currentUnit;
    }

    // ─── Previous Available Unit ──────────────────────────────────────────
    private Unit prevAvailable(Unit[] units, Unit currentUnit) 
    {
        int startIndex = indexOfUnit(units, currentUnit);
        // The same search backward; an index of -1 wraps to the last element.
        int index = startIndex - 1;
        
        while (true) 
        {
            if (index < 0) 
            {
                index = units.length - 1;
            }
            
            if (index == startIndex) 
            {
                return currentUnit;
            }
            
            if (units[index].alive || 
                (actingUnit.side == 2 && selectedSkillInfo.kind == 13)) 
            {
                return units[index];
            }
            
            index--;
        }
    }

    // ─── Start Move ───────────────────────────────────────────────────────
    private void startMove(int moveType) 
    {
        // moveType comes from currentSkill.power: 0 stays home, 1 walks to the target, 2 goes to
        // the screen middle, and 3 goes to x 120 on the first target's row.
        switch (moveType) 
        {
            case 0: // Stay at home
                targetX = actingUnit.homeX;
                targetY = actingUnit.homeY;
                break;
                
            case 1: // Move to target
                // A single target is approached from 30 pixels away, on the side picked by the XOR
                // of isPlayerTurn and element 0. A damaging spot is saved, so later steps with a
                // nonzero range return to it instead of the formation middle.
                if (currentSkill.range == 0) 
                {
                    if (isPlayerTurn ^ currentSkill.element == 0) 
                    {
                        targetX = ((Unit) targets.elementAt(0)).x - 30;
                    } 
                    else 
                    {
                        targetX = ((Unit) targets.elementAt(0)).x + 30;
                    }
                    
                    targetY = ((Unit) targets.elementAt(0)).y;
                    
                    if (currentSkill.element == 0) 
                    {
                        hasSavedPos = true;
                        savedX = targetX;
                        savedY = targetY;
                    }
                    break;
                } 
                
                if (hasSavedPos) 
                {
                    targetX = savedX;
                    targetY = savedY;
                    break;
                } 
                
                // Without a saved spot, the actor stands 30 pixels from the middle slot of the
                // target side, at the middle height.
                if (isPlayerTurn ^ currentSkill.element == 0) 
                {
                    targetX = enemyAnchors[2][1][0] - 30;
                } 
                else 
                {
                    targetX = playerAnchors[2][1][0] + 30;
                }
                
                targetY = playerAnchors[2][1][1];
                break;
                
            case 2: // Center
                targetX = 120;
                targetY = playerAnchors[0][0][1];
                break;
                
            case 3: // Move to target row
                targetX = 120;
                targetY = ((Unit) targets.elementAt(0)).y;
                break;
                
            default:
                break;
        }
        
        // On later steps, already in state 8, the actor is placed at once and state 8 restarts for
        // the new step. Otherwise it walks there through state 6, unless it is already in place.
        if (lastState == 8) 
        {
            Unit.moveTo(targetX, targetY, actingUnit);
            sortUnitsArray();
            setState((byte)8);
        } 
        else if (targetX == actingUnit.x && targetY == actingUnit.y) 
        {
            setState((byte)8);
        } 
        else 
        {
            setState((byte)6);
        }
    }
    
    // ─── Update Hit Units ─────────────────────────────────────────────────
    public void updateHitUnits() 
    {
        // Finds the run of activeUnits that share the actor's y; because activeUnits is sorted by
        // y, that run is contiguous. lastUnit keeps the first unit of the run and firstUnit ends
        // on the last. hitTargets gets the first, before which the back layer is drawn, and
        // hitUnitsRow gets the last, after which the front layer is drawn.
        Unit firstUnit = null, lastUnit = null;
        hitTargets.removeAllElements();
        hitUnitsRow.removeAllElements();
        boolean found = false;
        
        for (int index = 0; index < activeUnits.size(); index++) 
        {
            Unit unit = (Unit) activeUnits.elementAt(index);
            
            if (!found) 
            {
                if (unit.y == actingUnit.y) 
                {
                    firstUnit = lastUnit = unit;
                    found = true;
                }
            } 
            else 
            {
                if (unit.y != actingUnit.y) 
                {
                    hitTargets.addElement(lastUnit);
                    hitUnitsRow.addElement(firstUnit);
                    return;
                }
                
                firstUnit = unit;
            }
        }
        
        if (found) 
        {
            hitTargets.addElement(lastUnit);
            hitUnitsRow.addElement(firstUnit);
        }
    }
    
    // ─── Update Move Units ────────────────────────────────────────────────
    public void updateMoveUnits() 
    {
        // Does the same for each target's row, adding a run as soon as a change of y closes it.
        // The check after the loops adds the last target's run when it reaches the end of
        // activeUnits.
        Unit firstUnit = null, lastUnit = null;
        moveTargets.removeAllElements();
        moveUnitsRow.removeAllElements();
        boolean found = false;
        
        for (int targetIndex = 0; targetIndex < targets.size(); targetIndex++) 
        {
            found = false;
            
            for (int index = 0; index < activeUnits.size(); index++) 
            {
                Unit unit = (Unit) activeUnits.elementAt(index);
                
                if (!found) 
                {
                    if (unit.y == ((Unit) targets.elementAt(targetIndex)).y) 
                    {
                        firstUnit = lastUnit = unit;
                        found = true;
                    }
                } 
                else if (unit.y != ((Unit) targets.elementAt(targetIndex)).y) 
                {
                    moveTargets.addElement(lastUnit);
                    moveUnitsRow.addElement(firstUnit);
                    found = false;
                } 
                else 
                {
                    firstUnit = unit;
                }
            }
        }
        
        if (found) 
        {
            moveTargets.addElement(lastUnit);
            moveUnitsRow.addElement(firstUnit);
        }
    }

    // ─── Draw Info Panel ──────────────────────────────────────────────────
    public void drawInfoPanel() 
    {
        // The portrait sits on the bottom edge of the screen.
        graphics.drawImage(backgroundImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawText(highlightUnit.level, 32, 310, 0, textImages[19]);
        
        drawRegion(iconImages[0], 53, 306, 30, 13, 0, highlightUnit.memberId * 13);
        drawRegion(textImages[29], 8, 307, 23, 12, 0, 0);
        
        drawRegion(textImages[4], 97, 289, 25, 13, 0, 0);
        drawRegion(textImages[4], 97, 304, 25, 13, 0, 13);
        
        drawUnitPanel(123, 290, highlightUnit, 0);
        drawUnitText(158, 285, highlightUnit, 0);
        drawUnitPanel(123, 305, highlightUnit, 1);
        drawUnitText(158, 300, highlightUnit, 1);
        drawUnitHp(208, 282, highlightUnit);
    }

    // ─── Draw HP Gauge ────────────────────────────────────────────────────
    public void drawHpGauge(int x, int y, int current, int max, int color) 
    {
        // The gauge is 56 by 5 with a 54-pixel fill; example: 25 of 50 fills 27 pixels. max must
        // be above 0, and the clip set here stays in force for later drawing until it is reset.
        graphics.setClip(x, y, 56, 5);
        graphics.setColor(0x442600);
        graphics.fillRect(x, y, 56, 5);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, current * 54 / max, 3);
    }

    // ─── Draw HP Bars ─────────────────────────────────────────────────────
    public void drawHpBars() 
    {
        // The gaps between and around the columns are equal. Example: a width of 240 with three
        // members gives (240 - 168) / 4 = 18, so the columns start at 18, 92 and 166.
        int spacing = (screenWidth - 56 * party.length) / (party.length + 1);
        
        for (int index = 0; index < party.length; index++) 
        {
            // Draw portrait
            drawRegion(textImages[1], spacing + (56 + spacing) * index, 271, 56, 31, 0, 
                    party[index].memberId * 31);
            
            // Draw name
            drawRegion(iconImages[0], spacing + (56 + spacing) * index, 293, 30, 13, 0, 
                    party[index].memberId * 13);
            
            // Draw HP bar
            drawHpGauge(spacing + (56 + spacing) * index, 306, party[index].hp, 
                             party[index].maxHp, 0xFD2300);
            
            // Draw MP bar
            drawHpGauge(spacing + (56 + spacing) * index, 313, party[index].mp, 
                             party[index].maxMp, 0xD9BB);
        }
    }

    // ─── Draw Focus Panel ─────────────────────────────────────────────────
    public void drawFocusPanel() 
    {
        drawRegion(textImages[29], 13, 5, 23, 12, 0, 0);
        drawText(focusUnit.level, 38, 8, 0, textImages[19]);
        drawUnitStatus(54, 2, focusUnit);
        drawer.drawFrame(messageImage, 70, 5, 0x582F00);
        drawHpGauge(131, 10, focusUnit.hp, focusUnit.maxHp, 0xFD2300);
    }

    // ─── Draw Action Menu ─────────────────────────────────────────────────
    private void drawCharge() 
    {
        // The blink sprite and the icons sit 22 pixels apart per slot. The selected icon uses the
        // lower half of the sheet and sits 12 pixels higher.
        blinkTimer = Engine.spriteSheet.drawAnim(104 + 22 * menuIndex, 
                256, 398, 398, 0, blinkTimer, false, true);
        
        for (int index = 0; index < 5; index++) 
        {
            if (index == menuIndex) 
            {
                drawRegion(iconImages[1], 100 + 22 * index, 255, 17, 18, 17 * index, 18);
            } 
            else 
            {
                drawRegion(iconImages[1], 100 + 22 * index, 267, 17, 18, 17 * index, 0);
            }
        }
    }

    /**
     * Floor image drawn by drawBackground and cleared in leave.
     */
    Image floorImage       = null;
    
    // ─── Effect Anchor Units ──────────────────────────────────────────────
    private Vector hitTargets, hitUnitsRow, moveTargets, moveUnitsRow;
    
    // ─── Effect Data ──────────────────────────────────────────────────────
    private int []damageValues;
    /**
     * One flag per skill slot, rebuilt in setState 3.
     */
    private boolean []skillEnabled;
    
    // ─── Position Data ────────────────────────────────────────────────────
    private int targetX, targetY, savedX, savedY;
    /**
     * hasSavedPos, savedX and savedY keep the standing spot of a damaging single-target step so
     * later steps reuse it. The flag is cleared whenever a target is confirmed.
     */
    private boolean hasSavedPos;
    
    // ─── Animation Data ───────────────────────────────────────────────────
    private int[] flashColors = {0xff0000, 0x000000, 0xffffff};
    /**
     * Pixels lifted above a unit's y for each of the eight frames of a damage number.
     */
    private int[] bobOffsets = {56, 62, 68, 78, 88, 88, 96, 96};
    /**
     * shakeTimer chooses the drawBackground effect, and shakeFrames counts down how long it lasts.
     */
    private int shakeTimer, shakeFrames;
    
     public BattleScreen() 
    {
    
        // Set message box sequence length
        sequenceLength = 2;
    }
    
    /**
     * Draw the target cursor.
     * @param x X position
     * @param y Y position  
     * @param isPlayer True if the target is a party unit
     */
    private void drawCursor(int x, int y, boolean isPlayer) 
    {
        // The cursor shifts 3 pixels left for four frames out of every eight. Party cursors use
        // transform 2, the MIDP mirror, over the same 28 by 28 region.
        int offset;
        
        // Animate cursor movement
        if (game.frameCount % 8 < 4) 
        {
            offset = 0;
        } 
        else 
        {
            offset = 1;
        }
        
        if (!isPlayer) 
        {
            graphics.setClip(x - 3 * offset, y, 28, 28);
            graphics.drawImage(iconImages[2], x - 3 * offset, y, 0);
        } 
        else 
        {
            // Mirrored cursor
            graphics.setClip(x - 3 * offset, y, 28, 28);
            graphics.drawRegion(iconImages[2], 0, 0, 28, 28, 2, x - 3 * offset, y, 0);
        }
    }

}
