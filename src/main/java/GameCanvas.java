/*
 * Runs the game loop on a full-screen canvas. The constructor loads the stage, equipment, action,
 * skill and text tables, then enters gameScreen and makes it current. A worker thread calls tick
 * about every 30 ms while the canvas is visible. Each tick passes one stored key event to
 * currentScreen, updates it and repaints synchronously unless the screen cleared repaintFlag. Key
 * callbacks only store codes, so screens receive input on the loop thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	GameAppBase app;
	boolean destroyRequested = false;
	/**
	 * tick, paint and handleInput all route to this screen; while it is null, tick does nothing.
	 */
	public static GameState currentScreen = null;
	/**
	 * run keeps looping only while this field still refers to the running thread, so replacing or
	 * clearing it ends that loop.
	 */
	Thread thread = null;
	private long startTime;
	private long pauseOffset;
	public int frameCount = 0;
	ScreenManager dataHolder = null;
	BattleScreen battleScreen = null;
	GameScreen gameScreen = null;
	BattleScene stateMachine = null;
	private static Random random = new Random();
	public boolean ready;
	/**
	 * This is written on the UI thread by showNotify and hideNotify and read by the loop thread in
	 * run; volatile makes those writes visible to the loop.
	 */
	private volatile boolean visible;
	/**
	 * This holds the latest pressed key code, with 0 meaning none; handleInput consumes it before
	 * any release.
	 */
	int pendingKey;
	int releasedKey;
	static int lastKey;
	static boolean sizeToggle;
	
	
	/**
	 * Order matters: drawer and dataHolder must exist before loadStages and loadTextTables use
	 * them.
	 */
	protected GameCanvas(GameAppBase app) {
		setFullScreenMode(true);
		this.app = app;
		GameState.drawer = new ResourceLoader();
		gameScreen = new GameScreen();
		stateMachine = new BattleScene();
		dataHolder = new ScreenManager();
		battleScreen = new BattleScreen();
		loadStages();
		loadEquipTable();
		GameState.actionTable = loadActions("/bin/sg.sg");
		GameState.skillTable = loadSkills("/bin/sk.sk");
		GameState.textImages = new Image[35];
		GameScreen.images = new Image[17];
		GameState.buttonImages = new Image[2];
		GameState.pictures = new Image[5];
		GameState.iconImages = new Image[8];
		GameState.logoImages = new Image[1];
		GameData.itemNames = GameState.drawer.loadTable("/dis/en.x");
		loadTextTables();
		GameState.portraitImages = new int[2][][];
		GameState.portraitImages[0] = GameState.drawer.loadTable("/f/dialogName");
		GameState.messageTexts = GameState.drawer.loadTable("/dis/o.x");
		gameScreen.enter(this);
		gameScreen.changeState((byte) -128, (byte) -6, true, true);
		currentScreen = gameScreen;
	}
	/**
	 * The result lies in min..max inclusive: the absolute value of nextInt is taken modulo the
	 * span. For example, min 1 and max 6 give value % 6 + 1.
	 */
	public static int randomInt(int min, int max) {
		int value = random.nextInt();
		if (value < 0) {
			value = -value;
		}
		return value % (max + 1 - min) + min;
	}
	
	/**
	 * Returns 1..count in mixed order. Only the first half of the positions are each swapped with
	 * a random position, so count 4 draws swaps for slots 0 and 1 only. A count of 0 gives an
	 * empty array.
	 */
	public static int[] shuffle(int count) {
		int[] result = new int[count];
		for (int i = 0; i < result.length; ++i) {
			result[i] = i + 1;
		}
		for (int i = 0; i < result.length / 2; ++i) {
			int temp = result[i];
			int swapIndex = randomInt(0, result.length - 1);
			result[i] = result[swapIndex];
			result[swapIndex] = temp;
		}
		return result;
	}
	
	/**
	 * The header gives a record count and one fixed record size, and each record is then parsed
	 * into a Skill. On any error the stack trace is printed and the array is returned as filled so
	 * far, or null if the header failed.
	 */
	public Skill[] loadActions(String path) {
		Skill[] actions = null;
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		
		try {
			short count = stream.readShort();
			actions = new Skill[count];
			byte[] buffer = new byte[stream.readShort()];
			
			for(int i = 0; i < count; ++i) {
				// readFully either fills the whole record or throws, so parseAction always sees a
				// complete record.
				stream.readFully(buffer);
				actions[i] = new Skill();
				this.parseAction(buffer, actions[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
		
		return actions;
	}
	
	/**
	 * The record is read as 26 big-endian shorts: five scalars, the 5-by-3 params in row order,
	 * then six more scalars. A shorter record makes readShort throw, which ends loadActions.
	 */
	private void parseAction(byte[] data, Skill unit) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		// The byte casts keep only the low 8 bits, so a stored 300 becomes 44.
		unit.kind = (byte)input.readShort();
		unit.tier = (byte)input.readShort();
		unit.count = (byte)input.readShort();
		unit.cost = (byte)input.readShort();
		unit.range = (byte)input.readShort();
		unit.params = new short[5][3];
		
		for(int i = 0; i < 5; ++i) {
			for(int j = 0; j < 3; ++j) {
				unit.params[i][j] = input.readShort();
			}
		}
		
		unit.power = input.readShort();
		unit.turns = input.readShort();
		unit.target = (byte)input.readShort();
		unit.element = (byte)input.readShort();
		unit.chance = input.readShort();
		unit.priority = input.readShort();
		input.close();
		byteStream.close();
	}
	
	/**
	 * This uses the same header layout as loadActions: a count, a record size, then fixed-size
	 * records parsed into SkillData.
	 */
	public SkillData[] loadSkills(String path) {
		SkillData[] skills = null;
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		
		try {
			short count = stream.readShort();
			skills = new SkillData[count];
			byte[] buffer = new byte[stream.readShort()];
			
			for(int i = 0; i < count; ++i) {
				// A single read may return fewer bytes than requested. Any short read aborts the
				// whole load, leaving the later entries null.
				if (stream.read(buffer) < buffer.length) {
					throw new Exception("技能数据异常");
				}
				skills[i] = new SkillData();
				this.parseSkill(buffer, skills[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
		
		return skills;
	}
	
	/**
	 * Reads 13 big-endian shorts: ten scalar fields followed by three portrait animation values
	 * narrowed to bytes.
	 */
	private void parseSkill(byte[] data, SkillData skill) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		skill.side = (byte)input.readShort();
		// A stored 0 means the skill has a caster effect.
		skill.hasCasterEffect = input.readShort() == 0;
		skill.power = input.readShort();
		skill.range = input.readShort();
		skill.shake = (byte)input.readShort();
		skill.effectImage = input.readShort();
		skill.effectSprite = input.readShort();
		skill.hitImage = (byte)input.readShort();
		skill.element = (byte)input.readShort();
		skill.hitSprite = (byte)input.readShort();
		skill.portraitAnim = new byte[3];
		
		for(int i = 0; i < 3; ++i) {
			skill.portraitAnim[i] = (byte)input.readShort();
		}
		
		input.close();
		byteStream.close();
	}
	/**
	 * Each stage record has fixed room for three waves, enemies, spawn points, traps and items. A
	 * count byte says how many slots are filled, and skipBytes then steps over the unused ones so
	 * the stream stays aligned with the next record. Any exception stops parsing silently and
	 * leaves the remaining stages null.
	 */
	public void loadStages() {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/mis"));
		
		try {
			short count = stream.readShort();
			this.dataHolder.stages = new StageData[count];
			stream.readShort();
			
			for(int i = 0; i < this.dataHolder.stages.length; ++i) {
				this.dataHolder.stages[i] = new StageData();
				this.dataHolder.stages[i].number = (short)i;
				this.dataHolder.stages[i].index = (short)i;
				this.dataHolder.stages[i].id = (short)i;
				this.dataHolder.stages[i].mode = stream.readByte();
				this.dataHolder.stages[i].category = stream.readByte();
				stream.readShort();
				this.dataHolder.stages[i].special = stream.readByte();
				if (this.dataHolder.stages[i].special == 1) {
					GameData.activeIndices.addElement(new Integer(i));
				}
				this.dataHolder.stages[i].waveCount = stream.readByte();
				// A negative count is clamped to 0 so the array allocation below cannot throw.
				if (this.dataHolder.stages[i].waveCount < 0) {
					this.dataHolder.stages[i].waveCount = 0;
				}
				
				this.dataHolder.stages[i].waves = new short[this.dataHolder.stages[i].waveCount][6];
				
				for(int row = 0; row < this.dataHolder.stages[i].waves.length; ++row) {
					this.dataHolder.stages[i].waves[row][0] = (short)stream.readByte();
					
					// Each wave is one byte plus five shorts, 11 bytes in all, which matches the
					// skip of 11 per unused slot.
					for(int col = 1; col < 6; ++col) {
						this.dataHolder.stages[i].waves[row][col] = stream.readShort();
					}
				}
				
				// each record reserves room for three entries; skip the unused ones
				stream.skipBytes((3 - this.dataHolder.stages[i].waveCount) * 11);
				this.dataHolder.stages[i].expReward = stream.readShort();
				this.dataHolder.stages[i].goldReward = stream.readShort();
				this.dataHolder.stages[i].background = stream.readByte();
				this.dataHolder.stages[i].timeLimit = stream.readShort();
				this.dataHolder.stages[i].weather = stream.readByte();
				this.dataHolder.stages[i].unitCount = stream.readByte();
				this.dataHolder.stages[i].layout = stream.readByte();
				this.dataHolder.stages[i].enemyCount = stream.readByte();
				if (this.dataHolder.stages[i].enemyCount < 0) {
					this.dataHolder.stages[i].enemyCount = 0;
				}
				
				this.dataHolder.stages[i].enemies = new short[this.dataHolder.stages[i].enemyCount][3];
				
				// Each enemy is two shorts and a byte, 5 bytes per slot; for example, an
				// enemyCount of 1 reads 5 bytes and skips 10.
				for(int row = 0; row < this.dataHolder.stages[i].enemies.length; ++row) {
					for(int col = 0; col < 2; ++col) {
						this.dataHolder.stages[i].enemies[row][col] = stream.readShort();
					}
					
					this.dataHolder.stages[i].enemies[row][2] = (short)stream.readByte();
				}
				
				stream.skipBytes((3 - this.dataHolder.stages[i].enemyCount) * 5);
				// Spawn points are read only when layout is above 1; otherwise the whole block of
				// three 5-byte slots, 15 bytes, is skipped.
				if (this.dataHolder.stages[i].layout > 1) {
					this.dataHolder.stages[i].spawnPoints = new short[this.dataHolder.stages[i].enemyCount][3];
					
					for(int row = 0; row < this.dataHolder.stages[i].spawnPoints.length; ++row) {
						this.dataHolder.stages[i].spawnPoints[row][0] = (short)stream.readByte();
						
						for(int col = 1; col < 3; ++col) {
							this.dataHolder.stages[i].spawnPoints[row][col] = stream.readShort();
						}
					}
					
					stream.skipBytes((3 - this.dataHolder.stages[i].enemyCount) * 5);
				} else {
					stream.skipBytes(15);
				}
				
				this.dataHolder.stages[i].trapCount = stream.readByte();
				if (this.dataHolder.stages[i].trapCount < 0) {
					this.dataHolder.stages[i].trapCount = 0;
				}
				
				this.dataHolder.stages[i].traps = new short[this.dataHolder.stages[i].trapCount][2];
				
				// Each trap is two shorts, so 4 bytes are skipped for each unused slot.
				for(int row = 0; row < this.dataHolder.stages[i].traps.length; ++row) {
					for(int col = 0; col < 2; ++col) {
						this.dataHolder.stages[i].traps[row][col] = stream.readShort();
					}
				}
				
				stream.skipBytes((3 - this.dataHolder.stages[i].trapCount) * 4);
				this.dataHolder.stages[i].itemCount = stream.readByte();
				if (this.dataHolder.stages[i].itemCount < 0) {
					this.dataHolder.stages[i].itemCount = 0;
				}
				
				this.dataHolder.stages[i].items = new short[this.dataHolder.stages[i].itemCount][4];
				
				// Each item is three shorts and a byte, 7 bytes per slot; the fourth column holds
				// that byte.
				for(int row = 0; row < this.dataHolder.stages[i].items.length; ++row) {
					for(int col = 0; col < 3; ++col) {
						this.dataHolder.stages[i].items[row][col] = stream.readShort();
					}
					
					this.dataHolder.stages[i].items[row][3] = (short)stream.readByte();
				}
				
				stream.skipBytes((3 - this.dataHolder.stages[i].itemCount) * 7);
			}
		} catch (Exception e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
		
	}
	
	
	/**
	 * The file is read into HeroStats.dataBuffer as count records of recordSize bytes each, and
	 * HeroStats.load later reads those records by offset.
	 */
	public void loadEquipTable() {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/eq.eq"));
		
		try {
			short count = stream.readShort();
			HeroStats.recordSize = stream.readShort();
			HeroStats.dataBuffer = new byte[count * HeroStats.recordSize];
			// This is a single read call, so if fewer bytes arrive, the tail of the buffer stays
			// zero.
			stream.read(HeroStats.dataBuffer, 0, HeroStats.dataBuffer.length);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * The last two lines write into existing slots of GameState.menuTexts, so that array must
	 * already be allocated.
	 */
	public void loadTextTables() {
		GameData.itemDescriptions = GameState.drawer.loadTable("/dis/ei.x");
		GameData.auxData2 = GameState.drawer.loadTable("/dis/si.x");
		GameState.menuTexts[0] = GameState.drawer.loadTable("/dis/mn");
		GameState.menuTexts[1] = GameState.drawer.loadTable("/dis/md");
	}
	
	
	/**
	 * Marks the canvas visible so run resumes ticking, and starts a loop thread if none is set.
	 */
	protected void showNotify() {
		visible = true;
		pauseOffset = System.currentTimeMillis() - startTime;
		if (thread == null) {
			startThread();
		}
	}
	
	
	/**
	 * Pauses ticking and locks input again: with ready false, paint shows the splash text and
	 * handleInput waits for frameCount, reset to 0 here, to reach 10.
	 */
	protected void hideNotify() {
		visible = false;
		
		if (currentScreen == dataHolder && dataHolder.state == 0) {
			ScreenManager.screens[ScreenManager.currentIndex].setState((byte)0, true);
		}
		
		// With streaming on, this releases the current screen and closes the open stream at
		// streamIndex, then clears its slot.
		if (GameState.streaming && GameState.streamIndex >= 0) {
			currentScreen.release();
			if (GameState.streams[GameState.streamIndex] != null) {
				GameState.streams[GameState.streamIndex].close();
			}
			
			GameState.streams[GameState.streamIndex] = null;
		}
		
		ready = false;
		frameCount = 0;
	}
	
	
	/**
	 * Each call creates a new thread and makes it the one run checks, so any earlier loop thread
	 * exits at its next check.
	 */
	public void startThread() {
		pauseOffset = System.currentTimeMillis() - startTime;
		thread = new Thread(this);
		thread.start();
	}
	
	
	/**
	 * Clearing thread ends run's loop at its next check; the thread is not interrupted.
	 */
	public void stopThread() {
		startTime = System.currentTimeMillis() - pauseOffset;
		thread = null;
	}
	
	
	/**
	 * Each frame runs input, then update, then paint. repaintFlag is set to true before update so
	 * a screen can clear it to skip the repaint. serviceRepaints waits until paint has finished.
	 */
	public void tick() {
		if (currentScreen == null) {
			return;
		}
		
		handleInput();
		GameState.repaintFlag = true;
		GameState.busy = false;
		currentScreen.update();
		if (GameState.repaintFlag) {
			repaint();
			this.serviceRepaints();
		}
		// This is checked after the frame's paint, so the last frame is drawn before the app
		// reports itself destroyed.
		if (this.destroyRequested) {
			stopThread();
			this.app.notifyDestroyed();
		}
		
		++this.frameCount;
	}
	
   
	/**
	 * This runs on the UI thread and only records the code, so a second press before the next tick
	 * overwrites the first.
	 */
	protected void keyPressed(int keyCode) {
		pendingKey = keyCode;
		lastKey = keyCode;
	}
	  
	protected void keyReleased(int keyCode) {
		releasedKey = keyCode;
	}
	  
	/**
	 * At most one event is handled per tick, and a pending press goes first, so a release recorded
	 * in the same tick waits for the next one. While input is locked, a press before frame 10
	 * stays pending rather than being dropped.
	 */
	private void handleInput() {
		if (pendingKey != 0) {
			if (!ready) {
				// the first key press after ten frames only unlocks input
				if (frameCount >= 10) {
					pendingKey = 0;
					ready = true;
					if (GameState.streaming) {
						currentScreen.moveCursor(GameState.startKey, GameState.startIndex);
					}
				}
			} else {
				int key = pendingKey;
				pendingKey = 0;
				currentScreen.onKeyPressed(mapKey(key));
			}
		} else if (releasedKey != 0) {
			int key = releasedKey;
			releasedKey = 0;
			currentScreen.onKeyReleased(mapKey(key));
		}
	}
   
	/**
	 * Folds keypad digit codes onto the matching negative codes: 53 and -5 become -6, 54 becomes
	 * -4, 52 becomes -3, 56 becomes -2, and 50 becomes -1. Every other code, including -7 and 51,
	 * passes through unchanged.
	 */
	private int mapKey(int keyCode) {
		switch(keyCode) {
			case -7:
				return -7;
			case -6:
			case -5:
			case 53:
				return -6;
			case -4:
			case 54:
				return -4;
			case -3:
			case 52:
				return -3;
			case -2:
			case 56:
				return -2;
			case -1:
			case 50:
				return -1;
			case 51:
				return 51;
			default:
				return keyCode;
		}
	}
	  
	/**
	 * sizeToggle flips on every size change, so it is true after an odd number of changes.
	 */
	protected void sizeChanged(int width, int height) {
		if (!sizeToggle) {
			sizeToggle = true;
		} else {
			sizeToggle = false;
		}
		super.sizeChanged(width, height);
	}
	
	/**
	 * The Graphics is stored in GameState.graphics so screens and FrameDrawer draw through it
	 * during this call. Until input is unlocked, message 10 is drawn as a splash instead of the
	 * screen.
	 */
	protected void paint(Graphics g) {
		GameState.graphics = g;
		if (!ready) {
			currentScreen.drawSplash(GameState.messageTexts[10]);
		} else {
			currentScreen.draw();
		}
	}
	
	/**
	 * Each visible frame is padded to about 30 ms; for example, a 12 ms tick is followed by an 18
	 * ms sleep. Slower frames still sleep 10 ms, plus another 10 ms when free memory is below
	 * 10240 bytes.
	 */
	public void run() {
		Thread current = Thread.currentThread();
		while(current == thread) {
			if (visible) {
				++GameState.tickCount;
				long start = System.currentTimeMillis();
				tick();
				long elapsed = System.currentTimeMillis() - start;
				if (Runtime.getRuntime().freeMemory() < 10240L) {
					try {
						Thread.sleep(10L);
					} catch (Exception e) {  }
				}
				try {
					if (elapsed < 30L) {
						Thread.sleep(30L - elapsed);
					} else {
						Thread.sleep(10L);
					}
				} catch (Exception e) {  }
			}
		}
	}
}
