/*
 * Drives the whole game from one full-screen MIDP canvas: run() is the game loop, which once per
 * frame (about every frameInterval ms) takes one key snapshot, advances the logic for the current
 * screenState, repaints through paint(), and then applies any pending nextState via changeState.
 * Screens record where they came from on a small packed state stack, so menus can return to the
 * previous screen and cursor and can read back earlier selections with findStateValue. Entering a
 * level goes through loadStepResources, one resource step per frame driving the progress bar, and
 * most steps skip their work when that level is already loaded. Save slots sit in one byte buffer
 * of three 300-byte slots that the record-store helpers read and write. Inventory, effects, music,
 * camera and actor activation are kept here as shared static state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// ==========================================================================
// GAME CANVAS - Main game rendering and update system
// ==========================================================================
public final class GameCanvas extends Canvas implements Runnable, Tables, LookupTables {
	static Image titleImage;
	static Image logoBgImage;
	static Image clipLineImage;
	public static Image yesImage;
	public static Image yesPressedImage;
	public static Image noImage;
	public static Image okImage;
	public static Image exitImage;
	static Image[] logoImages;
	static Image logoDyImage;
	static Image logoWtImage;
	static Image cmImage;
	static Image mGameImage;
	static Image extraImage;
	/**
	 * Set by hideNotify and cleared by showNotify; while true, run() stops adding frame time to
	 * playTimeMs.
	 */
	private static boolean paused = false;
	public static Midlet midlet;
	public static Graphics graphics;
	//progress var 
	public static int progress;
	/**
	 * Selects both the paint branch and the run() branch each frame; it changes only inside
	 * changeState, which copies it from nextState, so a screen switch takes effect after the
	 * current frame has painted.
	 */
	public static int screenState = 0;
	/**
	 * One TileLayer per sprite index read from /a.bin; images, animations and the level masks use
	 * the same indices.
	 */
	static TileLayer[] spriteInfos;
	//frame number  
	public static int frameCounter;
	// Index file reader for /a.bin
	private static DataInputStream indexStream;
	// Total number of sprite entries
	private static int spriteCount;
	/**
	 * Indexed like spriteInfos; a sprite whose layer is marked packed is loaded into animations,
	 * otherwise its picture goes here.
	 */
	private static Image[] images;
	static AnimatedSprite[] animations;
	static Image[] hudImages;
	static AnimatedSprite numberSheet;
	static AnimatedSprite headSheet;
	/**
	 * Values used here: 1 for normal play with HUD and menu shortcuts, 2 after a fresh level load
	 * until delayFrames reads 0, and 3 to leave the level for stage select on the next gameplay
	 * frame.
	 */
	static int gameMode;
	static Image menuImage;
	static String[] textTable;
	private static String[] messages;
	/**
	 * When set, the next updateGameLogic snaps the camera without easing and clears the flag.
	 */
	private static boolean transitionPending;
	static Image loadImage;
	static Image filmImage;
	private static int[] magicTable;
	public static int[][] itemTable;
	public static int[][] enemyTable;
	/**
	 * Stage select cycles levels 1 to 5; level 0 is set by screen 26 and by resetGameData.
	 */
	public static int level = 1;
	public static int subIndex = 0;
	// Music enabled
	public static boolean musicOn;
	//shake the device
	private static boolean vibrationOn;
	/**
	 * Row highlighted in the current menu; pushState keeps only its low 8 bits, so values above
	 * 255 would not survive a round trip through the stack.
	 */
	public static int cursor;
	static int selectedIndex;
	/**
	 * Three rows, one per save slot, of intro flag, player level, coins and play time in
	 * milliseconds, filled by loadGameSlot for the slot screen.
	 */
	static int[][] slotData;
	/**
	 * Slot 0 to 2; each slot occupies 300 bytes of saveData starting at 300 times this value.
	 */
	public static int saveSlot;
	// Font metrics
	static final Font smallFont = Font.getFont(0, 0, 8);
	static Font currentFont;
	static final int fontHeight;
	static final int cjkCharWidth;
	static boolean isCinematic;
	// A boss is on stage and alive
	static boolean inBattle;
	/**
	 * While true, screen 15 skips updateGameLogic and paints the script dialog over the game.
	 */
	static boolean dialogOpen;
	/**
	 * renderGame counts shakeTimer down once per drawn frame and jitters the map by up to 2 pixels
	 * on each axis until it reaches 0; while fading it clears the screen instead of drawing the
	 * map until fadeTimer goes below 0.
	 */
	static boolean shaking;
	static boolean fading;
	static int shakeTimer;
	static int fadeTimer;
	// Active effects pool
	private static Sprite[] effects;
	/**
	 * Active effects form a doubly linked list through effectNext and effectPrev from effectHead
	 * to effectTail, with -1 ending it; effectUsed marks a slot 1 when in use and -1 when free,
	 * and effectCount tracks the list length.
	 */
	private static short effectTail;
	private static short[] effectNext;
	private static short[] effectPrev;
	private static short effectHead;
	private static short[] effectUsed;
	private static short effectCount;
	/**
	 * Reset to -1 by every state change except one into screen 16.
	 */
	public static int highlight;
	private static int slotCount;
	public static int subState;
	/**
	 * Menu rows hold item values rather than positions; run() compares the value under the cursor,
	 * so rows can be reordered without touching the handlers.
	 */
	static final int[] pauseMenuItems;
	static final int[] systemMenuItems;
	static final int[] stageMenuItems;
	public static final int[] bottomMenuItems;
	public static final int[] extraMenuItems;
	private static int maxHp;
	private static boolean showInfo;
	/**
	 * Set to 144 when a level is entered from the loading screen; screen 15 switches gameMode from
	 * 2 to 1 only once this reads 0.
	 */
	static int delayFrames;
	/**
	 * When true, gameMode 3 leaves the level for stage select on the next gameplay frame.
	 */
	static boolean autoSave;
	// Music system
	private static Player currentMusic;
	private static Player[] musicPlayers;
	/**
	 * Index of the track to resume in showNotify, or -1 for none.
	 */
	private static int currentMusicIndex;
	private static RecordStore recordStore;
	/**
	 * Three consecutive 300-byte slots; the initial 901 zero bytes are written as the first record
	 * when the store is empty, and saveGame replaces the array with a 900-byte copy.
	 */
	private static byte[] saveData;
	/**
	 * Each value equals a mask returned by keyCodeToMask: 16384 for codes 42 and 117, 32768 for 35
	 * and 106, 32 for 49 and 114, 128 for 51 and 121, 2048 for 55 and 118.
	 */
	static final int[] hotkeyMasks;
	// Hotkeys: an item id, or ~skill (5 slots)
	public static int[] hotkeys;
	/**
	 * Six masks each, saved with the slot and cleared by resetGameData.
	 */
	public static int[] defeatedMasks;
	public static int[] scriptDoneMasks;
	// Bitflags: which levels unlocked
	public static int unlockedMask;
	/**
	 * The one background worker shared by saving, loading and openMoreGames; non-null means a task
	 * is running or its result has not been collected, and it is set back to null once its status
	 * reads 2.
	 */
	private static PurchaseThread asyncTask;
	/**
	 * -1 means no pending switch; run() calls changeState after the repaint whenever this holds
	 * another value.
	 */
	private static int nextState;
	private static int stackSize;
	private static int stackTop;
	/**
	 * Holds up to stackSize - 1 packed entries; pushState drops any push beyond that.
	 */
	private static int[] stateStack;
	/**
	 * -1 means the next changeState pushes the current state; any other value makes it pop the
	 * stack instead, which is how restoreState returns to the previous screen.
	 */
	private static int stateOverride;
	/**
	 * Level whose map and sprites are currently loaded, or -1 to force a full reload;
	 * loadStepResources and resetLevel skip or keep work when it equals level.
	 */
	private static int loadedLevel;
	static int[][] upgradeTable;
	// Item table dimensions: height << 8 | width
	public static short[] itemTableSizes;
	/**
	 * Next step index for the loading screens; 0 when no load is in progress.
	 */
	private static int loadStep;
	static int cameraX;
	static int cameraY;
	static int cameraVelX;
	private static int cameraVelY;
	/**
	 * Camera rectangle as left, top, right, bottom in map pixels, 320 by 240, compared against
	 * script bounds and actor boxes to decide what is active.
	 */
	private static short[] viewRect;
	static int centerX;
	static int centerY;
	/**
	 * Horizontal screen position of the followed player: 80 when facing right and 240 when facing
	 * left, so more of the map shows in front of the player.
	 */
	private static short viewOffsetX;
	/**
	 * Per stage entry, the index of its live shell or -1 when it has none; rebuilt by resetTargets
	 * at the end of loading.
	 */
	static short[] actorShells;
	private static long frameDelta;
	/**
	 * Total play time, counted only on screens 15 to 25 while not paused; saved as whole seconds.
	 */
	private static int playTimeMs;
	private static long lastFrameTime;
	private static boolean reloading;
	/**
	 * Target frame length in milliseconds; also the cap on what one frame adds to playTimeMs.
	 */
	public static int frameInterval;
	// Key state variables
	private static int keysHeld;
	/**
	 * Bits newly set in this frame's snapshot; most handlers test them through isKeyPressed.
	 */
	private static int keysPressed;
	private static int keysDoubled;
	/**
	 * lastKeyDown and keyHoldCount drive the double-press test in run().
	 */
	private static int lastKeyDown;
	private static int keyHoldCount;
	/**
	 * Live mask updated by key events; run() reads it directly when the queue is empty.
	 */
	private static int keyMask;
	/**
	 * Ring buffer of key-mask snapshots between queueHead and queueTail; it holds at most five
	 * because it counts as full when tail + 1 equals head.
	 */
	private static int[] keyQueue;
	private static int queueTail;
	private static int queueHead;

	static {
		Font.getFont(0, 1, 16);
		// javax.microedition.lcdui.Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL)
		currentFont = smallFont;
		// Line height of the small font; the intro scroll length in screen 26 is measured in it.
		fontHeight = currentFont.getHeight();
		// Character width for CJK characters (U+4E00)
		cjkCharWidth = currentFont.charWidth('\u4e00');
		effects = new Sprite[20];
		hudImages = new Image[6];
		highlight = -1;
		slotCount = 30;
		pauseMenuItems = (new int[]{28, 31, 4, 26, 27});
		systemMenuItems = (new int[]{28, 4, 6, 27});
		stageMenuItems = (new int[]{2, 3, 4, 5, 7, 6, 8});
		bottomMenuItems = (new int[]{33, 34, 35, 36, 37});
		extraMenuItems = (new int[]{41, 42, 43, 44, 46});
		maxHp = 50;
		showInfo = false;
		autoSave = true;
		musicPlayers = new Player[3];
		currentMusicIndex = -1;
		saveData = new byte[901];
		hotkeyMasks = (new int[]{16384, 32768, 32, 128, 2048});
		hotkeys = new int[5];
		defeatedMasks = new int[6];
		scriptDoneMasks = new int[6];
		// Starts with bit 0 set; resetGameData and readSaveData replace it.
		unlockedMask = 1;
		nextState = -1;
		stackSize = 10;
		stackTop = 0;
		stateStack = new int[stackSize];
		stateOverride = -1;
		loadedLevel = -1;
		viewRect = new short[4];
		viewOffsetX = 80;

		frameInterval = 70;

		keyQueue = new int[6];
	}

	/**
	 * Takes the whole screen and loads the splash and menu artwork before the loop starts.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		loadImages();
	}

	/**
	 * Loads the logo, title and dialog-button images; a failure is only logged, and nextState 0 is
	 * set either way so the first changeState enters the splash screen.
	 */
	private static void loadImages() {
		try {
			logoBgImage = Image.createImage("/logo_bg1.png");
			logoImages = new Image[4];
			for (int idx = 0; idx < 4; idx++) {
				logoImages[idx] = Image.createImage("/logo" + idx + ".png");
			}
			titleImage = DataReader.loadImage("/title");
			clipLineImage = DataReader.loadImage("/clipLine.png");
			yesImage = DataReader.loadImage("/yes.png");
			yesPressedImage = DataReader.loadImage("/yes2.png");
			noImage = DataReader.loadImage("/no.png");
			okImage = DataReader.loadImage("/ok.png");
			exitImage = DataReader.loadImage("/exit.png");
			logoDyImage = DataReader.loadImage("/logoDY.png");
			logoWtImage = DataReader.loadImage("/logoWT.png");
			cmImage = DataReader.loadImage("/cm.png");
			mGameImage = DataReader.loadImage("/MGame.png");
		} catch (Exception ex) {
			System.out.println("there is a error when init");
		}
		nextState = 0;
	}

	/**
	 * Builds the effect pool, then reads the text tables, sprite index, data tables and music in
	 * that order; an exception skips the remaining loads and is logged.
	 */
	public static void initGame() {
		try {
			StageLoader.initShells();
			effectNext = new short[20];
			effectPrev = new short[20];
			effectHead = -1;
			effectTail = 0;
			effectCount = 0;
			effectUsed = new short[20];
			// addEffect finds free slots through effectUsed, not through these initial next and
			// prev links.
			for (short idx = 0; idx < 20; idx++) {
				effects[idx] = new Sprite();
				effects[idx].poolIndex = (short) idx;
				effectUsed[idx] = -1;
				effectNext[idx] = (short) (idx + 1);
				effectPrev[idx] = (short) (idx - 1);
			}
			// /s.bin holds a short count and an int byte length followed by that many UTF strings,
			// then a second block in the same layout for messages.
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
			short count = stream.readShort();
			int size = stream.readInt();
			// The text table is read only on the first call; later calls skip its bytes using the
			// stored length so the stream lands on the message block.
			if (textTable == null) {
				textTable = new String[count];
				for (int idx = 0; idx < count; idx++) {
					textTable[idx] = stream.readUTF();
				}
			} else {
				stream.skip(size);
			}
			short messageCount = stream.readShort();
			stream.readInt();
			messages = new String[messageCount];
			for (int idx = 0; idx < messageCount; idx++) {
				messages[idx] = stream.readUTF();
			}
			stream.close();
			loadSpriteIndex();
			loadImage = Image.createImage("/load");
			reloading = false;
			loadMagicTable();
			loadItemTable();
			loadEnemyTable();
			loadUpgradeTable();
			loadMusic();
		} catch (Exception ex) {
			TraceLog.printErrorTrace(ex);
		}
	}

	/**
	 * Draws whichever screen screenState selects; g is kept in graphics so code run from the loop,
	 * such as the storage status drawing, can use it. Screens not listed draw nothing, and
	 * exceptions are logged.
	 */
	protected final void paint(Graphics g) {
		graphics = g;

		try {
			switch (screenState) {
			case 0:
				MenuRenderer.drawSplash(g);
				break;

			case 1:
				MenuRenderer.drawSoundConfirm(g);
				break;

			case 2:
				MenuRenderer.drawSplashAnimation(g);
				break;

			case 3:
				MenuRenderer.drawStageMenu(g);
				break;

			case 4:
				MenuRenderer.drawSaveSlots(g);
				MenuRenderer.drawCornerMarks(g, 20);
				break;

			case 5:
				MenuRenderer.drawLoadingProgress(g);
				break;

			case 6:
				MenuRenderer.drawLoadingProgress(g);
				break;

			case 8:
				break;

			case 9:
				MenuRenderer.drawScreen(g, 9);
				MenuRenderer.drawPauseMenu(g);
				MenuRenderer.drawCornerMarks(g, 20);
				break;

			case 10:
				renderGame(g);
				MenuRenderer.drawSavePrompt(g);
				MenuRenderer.drawCornerMarks(g, 12);
				break;

			case 12:
				MenuRenderer.drawLoadingProgress(g);
				break;

			case 14:
				MenuRenderer.drawScreen(g, 14);
				g.setColor(0xffffff);
				g.drawString("choose Lv:" + level, 160, 100, 20);
				break;

			case 15:
				// In normal play the game is drawn with overlays for the dialog, combo popup,
				// optional mini map and slot 3's object; in any other gameMode only the map and
				// wider fade bars are drawn.
				if (gameMode == 1) {
					renderGame(g);
					MenuRenderer.drawFadeBars(g, 30);
					if (dialogOpen) {
						ScriptController.paint(g);
					}
					Sprite.renderComboPopup(g);
					if (showInfo) {
						MenuRenderer.drawMiniMap(g);
					}
					if (GameObject.slots[3] != null) {
						if (GameObject.slots[3].mode == 0) {
							GameObject.slots[3].render(g);
						}
					}
				} else {
					renderGame(g);
					MenuRenderer.drawFadeBars(g, 120);
				}
				break;

			case 16:
				MenuRenderer.drawStageSelect(g);
				MenuRenderer.drawCornerMarks(g, 20);
				break;

			// The bottom menu shows the page for the item under the cursor.
			case 17:
				if (bottomMenuItems[cursor] == 33) {
					MenuRenderer.drawStatusPanel(g);
				} else if (bottomMenuItems[cursor] == 34) {
					MenuRenderer.drawEquipmentPage(g);
				} else if (bottomMenuItems[cursor] == 35) {
					MenuRenderer.drawItemsPage(g);
				} else if (bottomMenuItems[cursor] == 36) {
					MenuRenderer.drawSkillsPage(g);
				} else if (bottomMenuItems[cursor] == 37) {
					MenuRenderer.drawSystemPage(g);
				}
				break;

			case 18:
				MenuRenderer.drawEquipmentPage(g);
				break;

			case 19:
				MenuRenderer.drawItemsPage(g);
				break;

			case 20:
				MenuRenderer.drawSkillsPage(g);
				break;

			case 21:
				MenuRenderer.drawStatusPanel(g);
				break;

			case 22:
				MenuRenderer.drawScreen(g, 9);
				MenuRenderer.drawShopScreen(g);
				MenuRenderer.drawCornerMarks(g, 20);
				break;

			case 23:
				MenuRenderer.drawCornerMarks(g, 12);
				break;

			case 24:
				MenuRenderer.drawCornerMarks(g, 12);
				break;

			case 25:
				MenuRenderer.drawSystemPage(g);
				break;

			case 26:
				MenuRenderer.drawIntro(g);
				break;

			case 27:
				renderGame(g);
				MenuRenderer.drawGameOver(g);
				break;

			case 28:
				MenuRenderer.drawHelp(g);
				break;

			case 29:
				MenuRenderer.drawAbout(g);
				break;

			case 30:
				MenuRenderer.drawSoundOptions(g);
				break;

			// Screen 31 advances the game logic inside paint with input cleared, so the world
			// keeps moving without player control.
			case 31:
				resetInput();
				updateGameLogic();
				renderGame(g);
				MenuRenderer.drawFadeBars(g, 30);
				break;

			case 99:
				MenuRenderer.drawMoreGames(g);
				break;

			case 100:
				MenuRenderer.drawExitConfirm(g);
				break;
			}

		} catch (Exception ex) {
			TraceLog.printException(ex);
		}
	}

	/**
	 * Walks the active list, reading each next link before removing the node, then sets the count
	 * to zero.
	 */
	private static void clearEffects() {
		short idx = effectHead;
		while (idx != -1) {
			short next = effectNext[idx];
			removeEffect(idx);
			idx = next;
		}
		effectCount = 0;
	}

	/**
	 * Frees pool slot idx, resets its sprite and unlinks it: a head node moves effectHead to its
	 * successor, a tail node moves effectTail back to its predecessor, and a middle node joins its
	 * neighbours. idx must be an active slot.
	 */
	public static void removeEffect(int idx) {
		effectUsed[idx] = -1;
		effects[idx].reset();
		if (idx != effectHead) {
			effectNext[effectPrev[idx]] = effectNext[idx];
		} else {
			effectHead = effectNext[idx];
			if (effectNext[idx] != -1) {
				effectPrev[effectNext[idx]] = -1;
			}
		}
		if (effectNext[idx] != -1) {
			effectPrev[effectNext[idx]] = effectPrev[idx];
		} else {
			if (effectPrev[idx] != -1) {
				effectNext[effectPrev[idx]] = -1;
			}
			effectTail = effectPrev[idx];
		}
		effectCount = (short) (effectCount - 1);

		TraceLog.printTrace(String.valueOf(" -- _active_effect_count ")
				.concat(String.valueOf(effectCount))
				.concat(" : shellID = ")
				.concat(String.valueOf(effects[idx].poolIndex))
				.concat(" : animID(actionID) = ")
				.concat(String.valueOf(effects[idx].spriteIndex))
				.concat(String.valueOf("("))
				.concat(String.valueOf(effects[idx].animId))
				.concat(String.valueOf(")"))
				.toString());

	}

	/**
	 * Claims the lowest free slot by scanning effectUsed, appends it at the tail and returns its
	 * reset sprite, or null when all 20 are in use. Example: with slots 0 and 1 active and slot 0
	 * then removed, the next call takes slot 0 and links it after slot 1.
	 */
	public static Sprite addEffect() {
		short index = -1;
		for (short idx = 0; idx < 20;
				idx++) {
			if (effectUsed[idx] == -1) {
				index = idx;
				break;
			}
		}
		if (index < 0) {
			return null;
		}
		effectNext[index] = (short) -1;
		if (effectHead == -1) {
			effectHead = (short) index;
		} else {
			effectPrev[index] = effectTail;
			effectNext[effectPrev[index]] = (short) index;
		}
		effectUsed[index] = (short) 1;
		effectTail = (short) index;
		effects[index].reset();
		effectCount = (short) (effectCount + 1);

		TraceLog.printTrace(String.valueOf(" ++ _active_effect_count ")
				.concat(String.valueOf(effectCount))
				.concat(" : shellID = ")
				.concat(String.valueOf(effects[index].poolIndex))
				.concat(" : animID(actionID) = ")
				.concat(String.valueOf(effects[index].spriteIndex))
				.concat("(")
				.concat(String.valueOf(effects[index].animId))
				.concat(")")
				.toString());

		return effects[index];
	}

	/**
	 * Inventory cells pack id << 16 | count, and -999 marks an empty cell. Ids 100 to 199 stack
	 * onto an existing cell or take the first empty one; the return value is always false.
	 * Example: id 102 with count 3 is stored as 6684675, and delta -1 makes it 6684674.
	 */
	public static boolean addItem(int id, int delta) {
		int i = 0;
		if (id >= 100 && id < 200) {
			if (itemCount(id) > 0) {
				for (i = 0; i < GameObject.inventory.length; i++) {
					if (GameObject.inventory[i] >> 16 == id) {
						GameObject.inventory[i] = id << 16
								| ((GameObject.inventory[i] & 0xFFFF) + delta);
						break;
					}
				}
			} else {
				for (i = 0; i < GameObject.inventory.length; i++) {
					if (GameObject.inventory[i] == -999) {
						GameObject.inventory[i] = id << 16 | delta;
						break;
					}
				}
			}
		}

		// When the count reaches zero, the cell found above is cleared and each later cell moves
		// down one place.
		if (delta < 0) {
			if (itemCount(id) <= 0) {
				GameObject.inventory[i] = -999;
				for (; i < GameObject.inventory.length - 1;
						i++) {
					GameObject.inventory[i] = GameObject.inventory[i + 1];
				}
			}
		}

		return false;
	}

	/**
	 * Maps an item or skill value to an icon frame: a negative hotkey value -n - 1 gives n (for
	 * example -3 gives 2), ids below 100 are offset by itemIconBases[0], 100 to 199 use id mod 100
	 * plus itemIconBases[1], 200 to 299 use id mod 100, and larger values come back unchanged.
	 */
	public static int itemIconFrame(int index) {
		if (index < 0) {
			index = (-index - 1);
		} else if (index < 100) {
			index = index + Tables.itemIconBases[0];
		} else if (index < 200) {
			index = index % 100 + Tables.itemIconBases[1];
		} else if (index < 300) {
			index = index % 100;
		}

		return index;
	}

	/**
	 * Returns the count of the first cell whose id field matches, or 0 when none does; an empty
	 * cell has id field 0xFFFF after the mask, so it does not match an ordinary id.
	 */
	public static int itemCount(int itemId) {
		for (int idx = 0; idx < GameObject.inventory.length; idx++) {
			if ((GameObject.inventory[idx] >> 16 & 0xFFFF) == itemId) {
				return GameObject.inventory[idx] & 0xFFFF;
			}
		}
		return 0;
	}

	/**
	 * Each item owns two consecutive textTable entries: ids below 100 start at 85 plus twice the
	 * id, ids 100 to 199 at 93 plus twice (id - 100), and ids 200 and above index the table
	 * directly. The first entry may hold name/unit; only the part before the first slash is
	 * returned. Example: id 101 reads entry 95.
	 */
	public static String getItemName(int id) {
		if (id < 100) {
			id = 85 + (id << 1);
		} else if (id < 200) {
			id = 93 + (id - 100 << 1);
		}

		String text = textTable[id];

		if (text.indexOf("/") != -1) {
			text = text.substring(0, text.indexOf("/"));
		}

		return text;
	}

	/**
	 * Returns the second entry of the pair, one past the name entry; id 101 reads entry 96.
	 */
	public static String getItemText(int id) {
		if (id < 100) {
			id = 85 + (id << 1) + 1;
		} else if (id < 200) {
			id = 93 + (id - 100 << 1) + 1;
		}

		return textTable[id];
	}

	/**
	 * Returns the text after the first slash of the name entry, or a fixed one-character default
	 * when the entry has no slash.
	 */
	public static String getItemUnit(int id) {
		if (id < 100) {
			id = 85 + (id << 1);
		} else if (id < 200) {
			id = 93 + (id - 100 << 1);
		}

		String text = textTable[id];

		String unit;
		if (text.indexOf("/") != -1) {
			unit = text.substring(text.indexOf("/") + 1, text.length());
		} else {
			unit = "\u4e2a";
		}

		return unit;
	}

	/**
	 * Creates, realizes and prefetches three MIDI players from /m_00.mid to /m_02.mid up front;
	 * track 0 plays once while tracks 1 and 2 loop forever (loop count -1). A failure on one track
	 * skips the tracks after it.
	 */
	private static void loadMusic() {
		try {
			InputStream stream = null;

			for (int idx = 0; idx < 3;
					idx++) {
				stream = "".getClass().getResourceAsStream("/m_0" + idx + ".mid");

				musicPlayers[idx] = Manager.createPlayer(stream, "audio/midi");
				musicPlayers[idx].realize();

				if ((idx == 1) || (idx == 2)) {
					musicPlayers[idx].setLoopCount(-1);
				} else {
					musicPlayers[0].setLoopCount(1);
				}

				musicPlayers[idx].prefetch();
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
			TraceLog.printException(e);
		}
	}

	/**
	 * Does nothing when music is off, idx is -1, or the track is already STARTED (state 400).
	 * Otherwise it starts the track when it is not the current one or sits at PREFETCHED (300),
	 * and records idx for showNotify.
	 */
	private static void playMusic(int idx) {
		try {
			if (musicOn) {
				if (idx != -1) {
					if ((musicPlayers[idx] != null)
							&& (musicPlayers[idx].getState() == 400)) {
						return;
					}

					if (currentMusic != musicPlayers[idx]
							|| musicPlayers[idx].getState() == 300) {
						currentMusic = musicPlayers[idx];
						currentMusic.start();
					}

					currentMusicIndex = idx;

					System.currentTimeMillis();

					return;
				}
			}
		} catch (Exception ex) {
			TraceLog.printException(ex);
		}
	}

	/**
	 * Stops the current player if it is started, then clears currentMusic and currentMusicIndex.
	 */
	private static void stopMusic(int idx) {
		try {
			if (currentMusic != null) {
				if (currentMusic.getState() == 400) {
					currentMusic.stop();
				}
			}
			currentMusicIndex = -1;
			currentMusic = null;
		} catch (MediaException e) {
			TraceLog.printException(e);
		}
	}

	/**
	 * Stops every started player and stores idx as the track to resume, so hideNotify can pass the
	 * playing index and showNotify restart it.
	 */
	private static void stopAllMusic(int idx) {
		try {
			for (int i = 0; i < 3; i++) {
				if (musicPlayers[i] != null) {
					if (musicPlayers[i].getState() == 400) {
						musicPlayers[i].stop();
					}
				}
			}
			currentMusicIndex = idx;
			currentMusic = null;
		} catch (MediaException e) {
			TraceLog.printException(e);
		}
	}

	/**
	 * Stops the music and tells the MIDlet to destroy itself and end.
	 */
	public static void exitGame() {
		stopAllMusic(0);
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	static int charWidth(char ch) {
		return currentFont.charWidth(ch);
	}

	/**
	 * Sums the per-character widths of currentFont; an empty string gives 0.
	 */
	static int stringWidth(String str) {
		int totalWidth = 0;
		int length = str.length();
		if (str.length() <= 0) {
			return 0;
		}
		for (int idx = 0; idx < length; idx++) {
			char ch = str.charAt(idx);
			totalWidth += currentFont.charWidth(ch);
		}
		return totalWidth;
	}

	/**
	 * Opens or creates the "PAL" store; if it holds records, record 1 replaces saveData, otherwise
	 * the current saveData is added, which RMS numbers as record 1. Returns false only when an
	 * exception occurs.
	 */
	protected static boolean loadSaveData() {
		try {
			recordStore = RecordStore.openRecordStore("PAL", true);

			if (recordStore.getNumRecords() != 0) {
				saveData = recordStore.getRecord(1);
				recordStore.closeRecordStore();
			} else {
				recordStore.addRecord(saveData, 0, saveData.length);
				recordStore.closeRecordStore();
			}
			return true;
		} catch (Exception ex) {
			TraceLog.printErrorTrace(ex);
		}
		return false;
	}

	/**
	 * Writes saveData over record 1, or adds it when the store is empty.
	 */
	protected static boolean writeSaveData() {
		try {
			recordStore = RecordStore.openRecordStore("PAL", true);

			if (recordStore.getNumRecords() != 0) {
				recordStore.setRecord(1, saveData, 0, saveData.length);
			} else {
				recordStore.addRecord(saveData, 0, saveData.length);
			}

			recordStore.closeRecordStore();

			return true;
		} catch (Exception ex) {
			TraceLog.printException(ex);
		}
		return false;
	}

	/**
	 * Called once per frame until it returns true. The first call rebuilds saveData with the
	 * current game in slot saveSlot and the other two slots copied unchanged, then starts worker
	 * 1; each call returns true once the worker status reads 2 and draws the storage status until
	 * then.
	 */
	public static boolean saveGame(int state) {
		DataOutputStream outputStream;
		if (asyncTask == null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(900);
				outputStream = new DataOutputStream(buffer);

				// Keep the slots before the current one
				if (saveSlot == 1) {
					outputStream.write(saveData, 0, 300);
				} else if (saveSlot == 2) {
					outputStream.write(saveData, 0, 2 * 300);
				}

				// Field order here must match readSaveData exactly. The record takes 203 bytes
				// plus skillLevels.length plus two bytes per upgrade level, and must fit in 300.
				outputStream.writeByte(GameObject.introPlayed);
				outputStream.writeByte(level);
				outputStream.writeByte(GameObject.playerLevel);
				outputStream.writeInt(GameObject.experience);
				outputStream.writeByte(GameObject.skillPoints);
				outputStream.write(GameObject.skillLevels);
				outputStream.writeByte(GameObject.checkpoint);

				for (int idx = 0; idx < hotkeys.length;
						idx++) {
					outputStream.writeShort(hotkeys[idx]);
				}

				// Play time is stored in whole seconds, so a remainder is lost: 65432 ms saves as
				// 65 and loads back as 65000.
				outputStream.writeInt(playTimeMs / 1000);
				outputStream.writeInt(GameObject.coins);
				outputStream.writeInt(unlockedMask);

				for (int idx = 0; idx < 30; idx++) {
					outputStream.writeInt(GameObject.inventory[idx]);
				}

				for (int idx = 0; idx < GameObject.upgradeLevels.length; idx++) {
					outputStream.writeShort(GameObject.upgradeLevels[idx]);
				}

				for (int idx = 0; idx < 6;
						idx++) {
					outputStream.writeInt(defeatedMasks[idx]);
				}

				for (int idx = 0; idx < 6; idx++) {
					outputStream.writeInt(scriptDoneMasks[idx]);
				}

				outputStream.writeInt(ScriptController.doneMask);

				// bytesWritten counts the earlier slots plus this record, so the copies below fill
				// the rest of this slot from the old buffer and keep the total at 900 bytes.
				// Example for slot 1 with a 250-byte record: 300 copied bytes plus 250 gives 550,
				// then 50 old bytes complete the slot and bytes 600 to 899 follow.
				int bytesWritten = buffer.toByteArray().length;

				// Pad the current slot and keep the slots after it
				if (saveSlot == 0) {
					outputStream.write(saveData,
							bytesWritten,
							300 - bytesWritten);
					outputStream.write(saveData,
							300,
							2 * 300);
				} else if (saveSlot == 1) {
					outputStream.write(saveData,
							bytesWritten,
							2 * 300 - bytesWritten);
					outputStream.write(saveData,
							2 * 300,
							300);
				} else if (saveSlot == 2) {
					outputStream.write(saveData,
							bytesWritten,
							3 * 300 - bytesWritten);
				}

				outputStream.close();

				saveData = buffer.toByteArray();
			} catch (Exception ex) {
				TraceLog.printException(ex);
			}

			asyncTask = new PurchaseThread(1);
			asyncTask.start();
		}

		if (asyncTask.status == 2) {
			asyncTask = null;
			return true;
		}
		MenuRenderer.drawStorageStatus(graphics, 0);
		return false;
	}

	/**
	 * Starts worker 0 if none is running and returns false, drawing the storage status, until its
	 * status reads 2. Then in subState 6 it decodes all three slots into slotData, going from slot
	 * 2 down to 0 so slot 0's values are the ones left in the live game state; otherwise it
	 * decodes only saveSlot.
	 */
	private static boolean loadGameSlot() {
		if (asyncTask == null) {
			asyncTask = new PurchaseThread(0);
			asyncTask.start();
		}

		if (asyncTask.status == 2) {
			if (subState == 6) {
				if (slotData == null) {
					slotData = new int[3][4];
				}

				for (int idx = 2; idx >= 0; idx--) {
					saveSlot = idx;
					readSaveData();
					slotData[idx][0] = GameObject.introPlayed;
					slotData[idx][1] = GameObject.playerLevel;
					slotData[idx][2] = GameObject.coins;
					slotData[idx][3] = playTimeMs;
				}

				saveSlot = 0;
			} else {
				readSaveData();
			}

			asyncTask = null;
			return true;
		}

		MenuRenderer.drawStorageStatus(graphics, 1);
		return false;
	}

	/**
	 * Decodes slot saveSlot from saveData in the order saveGame writes it, straight into the live
	 * game fields. A read error is logged and the fields read so far keep their new values; the
	 * result is true in every case.
	 */
	private static boolean readSaveData() {
		try {
			ByteArrayInputStream buffer = new ByteArrayInputStream(saveData);
			DataInputStream stream = new DataInputStream(buffer);

			if (saveSlot != 0) {
				stream.skip(300 * saveSlot);
			}

			GameObject.introPlayed = stream.readByte();
			level = stream.readByte();
			GameObject.playerLevel = stream.readByte();
			GameObject.experience = stream.readInt();
			GameObject.skillPoints = stream.readByte();
			stream.readFully(GameObject.skillLevels);
			GameObject.checkpoint = stream.readByte();

			for (int idx = 0; idx < hotkeys.length;
					idx++) {
				hotkeys[idx] = stream.readShort();
			}

			playTimeMs = (1000 * stream.readInt());
			GameObject.coins = stream.readInt();
			unlockedMask = stream.readInt();

			for (int idx = 0; idx < 30; idx++) {
				GameObject.inventory[idx] = stream.readInt();
			}

			for (int idx = 0; idx < GameObject.upgradeLevels.length; idx++) {
				GameObject.upgradeLevels[idx] = stream.readShort();
			}

			for (int idx = 0; idx < 6;
					idx++) {
				defeatedMasks[idx] = stream.readInt();
			}

			for (int idx = 0; idx < 6; idx++) {
				scriptDoneMasks[idx] = stream.readInt();
			}

			ScriptController.doneMask = stream.readInt();
		} catch (Exception ex) {
			TraceLog.printErrorTrace(ex);

			return true;
		}

		return true;
	}

	/**
	 * Clears the current slot's summary row and every saved field to a fresh-game state; hotkeys
	 * and inventory get -999 as empty, player level starts at 1 and unlockedMask at 0. slotData
	 * must be non-null.
	 */
	private static void resetGameData() {
		for (int idx = 0; idx < slotData[saveSlot].length;
				idx++) {
			slotData[saveSlot][idx] = 0;
		}
		GameObject.introPlayed = 0;
		level = 0;
		GameObject.playerLevel = 1;
		GameObject.experience = 0;
		GameObject.skillPoints = 0;

		for (int idx = 0; idx < GameObject.skillLevels.length; idx++) {
			GameObject.skillLevels[idx] = 0;
		}

		GameObject.checkpoint = 0;

		for (int idx = 0; idx < hotkeys.length;
				idx++) {
			hotkeys[idx] = -999;
		}

		playTimeMs = 0;
		GameObject.coins = 0;
		unlockedMask = 0;

		for (int idx = 0; idx < 30; idx++) {
			GameObject.inventory[idx] = -999;
		}

		for (int idx = 0; idx < GameObject.upgradeLevels.length; idx++) {
			GameObject.upgradeLevels[idx] = 0;
		}

		for (int idx = 0; idx < 6;
				idx++) {
			defeatedMasks[idx] = 0;
		}

		for (int idx = 0; idx < 6; idx++) {
			scriptDoneMasks[idx] = 0;
		}

		ScriptController.doneMask = 0;
	}

	// Enters the 1-based sub-stage of the current level and opens it in stage select
	static boolean enterArea(int subStage) {
		// Returns false and changes nothing when subStage is past the level's count. Otherwise the
		// unlock bit is firstSubStageBits[level] + subIndex; for example, a first bit of 4 and
		// subStage 2 set bit 5.
		if (subStage > Tables.subStageCounts[level]) {
			return false;
		}
		subIndex = subStage - 1;
		unlockedMask |= 1 << (Tables.firstSubStageBits[level] + subIndex);
		return true;
	}

	public static void setNextState(int state) {
		nextState = state;
	}

	/**
	 * Applies nextState: with no override it pushes the screen being left and starts the new one
	 * at cursor 0; with an override it pops the top entry instead, which restores its cursor.
	 * subState ends up 0 either way, since it is reset after the pop (screen 4 then sets 6). It
	 * then picks the music track, clears per-screen counters and scroll positions, and clears
	 * nextState.
	 */
	private static void changeState() {
		resetInput();
		try {
			if (stateOverride == -1) {
				pushState();
				cursor = 0;
			} else {
				popState();
				stateOverride = -1;
			}

			subState = 0;

			screenState = nextState;
			// Screen 2 uses track 0, 3 uses track 1 and 15 uses track 2; switching tracks stops
			// the old one first, while a track that is already current keeps playing.
			if (screenState == 2) {
				stopMusic(-1);
				playMusic(0);
			}
			if (screenState == 3) {
				if (currentMusic != musicPlayers[1]) {
					stopMusic(-1);
				}
				playMusic(1);
			}
			if (screenState == 15) {
				if (currentMusic != musicPlayers[2]) {
					stopMusic(-1);
				}
				playMusic(2);
			}

			if (screenState == 4) {
				saveSlot = 0;
				subState = 6;
			}

			// Arriving in gameplay from the loading screen 12 starts the 144-frame entry delay in
			// gameMode 2.
			if (screenState == 15
					&& peekState() == 12) {
				gameMode = 2;
				delayFrames = 144;
			}

			if (screenState != 16) {
				highlight = -1;
			}
			if ((screenState == 5) || (screenState == 12)) {
				MenuRenderer.itemPrice = DataReader.randomInt(127, 135);
			}
			// The main menu and gameplay empty the stack after the push above, so going back from
			// them cannot reach further.
			if ((screenState == 3) || (screenState == 15)) {
				stackTop = 0;
			}

			frameCounter = 0;
			MenuRenderer.scrollOffset = 0;
			MenuRenderer.fadeCount = 0;
			MenuRenderer.scrollPos = 0;

			showInfo = false;

			nextState = -1;
		} catch (Exception e) {
			TraceLog.printException(e);
		}
	}

	// Each stack entry packs screen state, sub state and cursor into one int
	private static void pushState() {
		// Example: screen 18, subState 3, cursor 2 packs to 0x120302 (1180418); only the low 8
		// bits of each value survive.
		if (stackTop < stackSize - 1) {
			stateStack[stackTop] = ((screenState & 0xFF) << 16
					| (subState & 0xFF) << 8
					| cursor & 0xFF);
			stackTop += 1;
		}
	}

	/**
	 * Unpacks the top entry, restoring subState and cursor; its screen goes into stateOverride
	 * rather than screenState, and the caller decides what to do with it. Does nothing on an empty
	 * stack.
	 */
	private static void popState() {
		if (stackTop > 0) {
			stackTop -= 1;
			stateOverride = stateStack[stackTop] >> 16 & 0xFF;
			subState = stateStack[stackTop] >> 8 & 0xFF;
			cursor = stateStack[stackTop] & 0xFF;
		}
	}

	/**
	 * Opens a sub-menu on the same screen: the current subState and cursor are saved so popToState
	 * can return to them and findStateValue can read the chosen row.
	 */
	private static void pushSubState(int state) {
		pushState();
		subState = state;
		cursor = 0;
	}

	/**
	 * A negative argument pops that many entries, so popToState(-2) goes back two sub-menus; a
	 * non-negative one pops until the restored subState equals it or the stack is empty.
	 * screenState is not changed, and stateOverride and the fade count are cleared afterwards.
	 */
	private static void popToState(int state) {
		if (state >= 0) {
			for (int idx = stackTop; idx >= 0; idx--) {
				if (stackTop > 0) {
					popState();
				}
				if (subState == state) {
					break;
				}
			}
		} else {
			int delta = -state;
			for (int idx = 0; idx < delta; idx++) {
				if (stackTop > 0) {
					popState();
				}
			}
		}

		stateOverride = -1;
		MenuRenderer.fadeCount = 0;
	}

	/**
	 * Schedules a return to the screen on top of the stack: setting stateOverride makes the next
	 * changeState pop rather than push. Does nothing while a script entry is running or when the
	 * stack is empty.
	 */
	private static void restoreState() {
		if (ScriptController.currentEntry != null) {
			return;
		}
		if (stackTop > 0) {
			int state = peekState();
			stateOverride = state;
			nextState = state;
		}
	}

	/**
	 * Screen id stored in the top entry, or -1 when the stack is empty.
	 */
	public static int peekState() {
		if (stackTop > 0) {
			return stateStack[stackTop - 1] >> 16 & 0xFF;
		}
		return -1;
	}

	/**
	 * type 0 matches screen ids and type 1 sub-state ids. If the current state matches, its live
	 * cursor is returned; otherwise the cursor of the newest stack entry with that id, or -1.
	 * Example: after pushSubState(3) from subState 0 with cursor 2, findStateValue(1, 0) gives 2,
	 * the row chosen before the sub-menu opened.
	 */
	public static int findStateValue(int type, int target) {
		if ((type == 0 && target == screenState)
				|| (type == 1 && target == subState)) {
			return cursor;
		}
		if (stackTop > 0) {
			int value = 0;
			for (int idx = stackTop - 1; idx >= 0; idx--) {
				if (type == 0) {
					value = stateStack[idx] >> 16 & 0xFF;
				} else if (type == 1) {
					value = stateStack[idx] >> 8 & 0xFF;
				}

				if (value == target) {
					return stateStack[idx] & 0xFF;
				}
			}
		}
		return -1;
	}

	/**
	 * /plv has a 4-byte header, then rows of six ints per level starting at level 1. The row for
	 * playerLevel fills stats[0..5], and stats[6] is the first value of the next row, or a copy of
	 * stats[0] at level 100 and above. Example: level 3 skips 48 bytes after the header. Any error
	 * is rethrown unchecked.
	 */
	public static int[] loadPlayerStats(int playerLevel) {
		try {
			int[] stats = new int[7];
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/plv"));
			dis.readInt();
			dis.skip(6 * (playerLevel - 1) * 4);
			for (int idx = 0; idx < 6; idx++) {
				stats[idx] = dis.readInt();
			}
			if (playerLevel < 100) {
				stats[6] = dis.readInt();
			} else {
				stats[6] = stats[0];
			}
			dis.close();
			return stats;

		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Reads an int count and that many ints; getMagicValue treats them as groups of four per type.
	 */
	private static void loadMagicTable() throws IOException {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(
				"/pmag"));
		int size = dis.readInt();
		magicTable = new int[size];
		for (int idx = 0; idx < size;
				idx++) {
			magicTable[idx] = dis.readInt();
		}
		dis.close();
		System.gc();
	}

	/**
	 * After a header int and a row count, each row is preceded by n and holds 2n + 1 ints. Screen
	 * 18 reads entry 0 as the required player level and the rest as (item id, amount) pairs; for
	 * example {5, 101, 2, 103, 1} asks for level 5, two of item 101 and one of item 103.
	 */
	private static void loadUpgradeTable() throws IOException {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(
				"/pelvup"));
		dis.readInt();
		int size = dis.readInt();
		upgradeTable = new int[size][];
		for (int idx = 0; idx < size;
				idx++) {
			int len = (dis.readInt() << 1) + 1;
			upgradeTable[idx] = new int[len];
			for (int k = 0; k < len; k++) {
				upgradeTable[idx][k] = dis.readInt();
			}
		}
		dis.close();
		System.gc();
	}

	/**
	 * Reads a header int, then a width and a height, then height rows of width ints each.
	 */
	private static void loadEnemyTable() throws IOException {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(
				"/penemy"));
		dis.readInt();
		int width = dis.readInt();
		int height = dis.readInt();
		enemyTable = new int[height][];
		for (int idx = 0; idx < height;
				idx++) {
			enemyTable[idx] = new int[width];
			for (int k = 0; k < width; k++) {
				enemyTable[idx][k] = dis.readInt();
			}
		}
		dis.close();
		System.gc();
	}

	/**
	 * Four values per type: type 2, index 1 reads entry 9; index is expected in 0 to 3.
	 */
	public static int getMagicValue(int type, int index) {
		return magicTable[(type << 2) + index];
	}

	/**
	 * Each table is stored as width, height and height times width ints in one flat array;
	 * itemTableSizes keeps the shape as height << 8 | width, so each side must stay below 256 to
	 * unpack. Screen 22 reads the price of an id from table 1 at (id mod 100) * 3 + 2.
	 */
	private static void loadItemTable() throws IOException {
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(
				"/pit"));
		dis.readInt();
		int idCount = dis.readInt();
		itemTableSizes = new short[idCount];
		itemTable = new int[idCount][];
		for (int idx = 0; idx < idCount;
				idx++) {
			int width = dis.readInt();
			int height = dis.readInt();
			itemTableSizes[idx] = (short) (height << 8 | width);
			itemTable[idx] = new int[height * width];
			for (int k = 0; k < height * width; k++) {
				itemTable[idx][k] = dis.readInt();
			}
		}
		dis.close();
		System.gc();
	}

	/**
	 * Runs one loading step per call, then sets progress to 5 times the new step count plus
	 * randomInt(1, 4). When that exceeds 100 the level counts as loaded: loadedLevel is set and
	 * loadStep restarts at 0. With randomInt giving 1 to 4, step 19 is the last one run, leaving
	 * 100 plus the random part. Step numbers without a case only advance the bar, and most steps
	 * skip their work when level equals loadedLevel.
	 */
	private static void loadStepResources() {
		try {
			switch (loadStep) {
			case 0:
				collectGarbage();
				break;

			case 1:
				resetLevel();
				unloadImages();
				collectGarbage();
				break;

			case 2:
				// The stage data is read whole into rawData from entry level of /c.bin before the
				// stage tables are built from it; script entries are loaded only for levels 0 and
				// 1.
				if (level != loadedLevel) {
					int stageIndex = level;
					DataInputStream dis = DataReader.openArchive("/c.bin", stageIndex);
					StageLoader.rawData = new byte[DataReader.getEntrySize(stageIndex)];
					dis.readFully(StageLoader.rawData, 0, StageLoader.rawData.length);
					dis.close();
					System.gc();
					StageLoader.loadLevel(level);
					StageLoader.loadTables();
					if (level <= 1) {
						ScriptController.loadEntries();
					}
				}
				break;

			case 3:
				if (filmImage == null) {
					filmImage = DataReader.loadImage("/film");
				}
				if (numberSheet == null) {
					numberSheet = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/number")));
				}
				// When the level changes, the number sheet and the text font are bound to cache
				// bank 2 and initCache(2, 200) runs before releaseFrames is called on them.
				if (level != loadedLevel) {
					numberSheet.selectCacheBank(2);
					if (spriteInfos[21].packed) {
						animations[21] = new AnimatedSprite(new DataInputStream("".getClass()
								.getResourceAsStream("/font_text")));
						animations[21].selectCacheBank(2);
					} else {
						images[21] = DataReader.loadImage("/font_text");
						spriteInfos[21].currentImage = images[21];
					}
					AnimatedSprite.initCache(2, 200);
					numberSheet.releaseFrames(true, 0);
					if (spriteInfos[21].packed) {
						animations[21].releaseFrames(true, 0);
					}
				}
				break;

			case 5:
				if (level != loadedLevel) {
					// Level 0 uses the layer sprites named for level 5; only levels 1, 2 and 4
					// load an extra image into backgroundImages[3].
					if (level == 0) {
						StageLoader.layerRenderers[0] = new AnimatedSprite(new DataInputStream(""
								.getClass().getResourceAsStream("/tl05_1")));
						StageLoader.layerRenderers[1] = new AnimatedSprite(new DataInputStream(""
								.getClass().getResourceAsStream("/tl05_2")));
					} else {
						StageLoader.layerRenderers[0] = new AnimatedSprite(new DataInputStream(""
								.getClass().getResourceAsStream("/tl0" + level + "_1")));
						StageLoader.layerRenderers[1] = new AnimatedSprite(new DataInputStream(""
								.getClass().getResourceAsStream("/tl0" + level + "_2")));
					}

					StageLoader.refreshRenderers(260);

					StageLoader.layerRenderers[0].releaseFrames(true, 0);
					StageLoader.layerRenderers[1].releaseFrames(true, 0);

					if ((level == 1) || (level == 2)
							|| (level == 4)) {
						StageLoader.backgroundImages[3] = DataReader.loadImage("/stage0" + level + "_bg");
					}
				}
				break;

			// Steps 7, 8 and 10 load their sprites only when missing, so they persist between
			// levels unless resetLevel dropped them; a packed sprite goes into animations and
			// sub-layers, otherwise plain images are loaded.
			case 7:
				if (spriteInfos[22].packed) {
					if (animations[22] == null) {
						animations[22] = new AnimatedSprite(new DataInputStream("".getClass()
								.getResourceAsStream("/effAlpha")));
						spriteInfos[22].currentSubLayer = animations[22];
					}
				} else if (images[22] == null) {
					images[22] = DataReader.loadImage("/effAlpha");
					spriteInfos[22].currentImage = images[22];
				}
				break;

			case 8:
				if (spriteInfos[0].packed) {
					if (animations[0] == null) {
						animations[0] = new AnimatedSprite(new DataInputStream("".getClass()
								.getResourceAsStream("/hero")));
						spriteInfos[0].subLayers = new AnimatedSprite[3];
						spriteInfos[0].subLayers[0] = animations[0];
						spriteInfos[0].subLayers[1] = new AnimatedSprite(new DataInputStream("".getClass()
								.getResourceAsStream("/skill")));
						spriteInfos[0].subLayers[2] = new AnimatedSprite(new DataInputStream("".getClass()
								.getResourceAsStream("/skill2")));
					}
				} else {
					if (images[0] == null) {
						images[0] = DataReader.loadImage("/hero");
						spriteInfos[0].images = new Image[3];
						spriteInfos[0].images[0] = images[0];
						spriteInfos[0].images[1] = DataReader.loadImage("/skill");
						spriteInfos[0].images[2] = DataReader.loadImage("/skill2");
					}
				}
				if (animations[11] == null) {
					animations[11] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/magic01")));
					spriteInfos[11].subLayers = new AnimatedSprite[2];
					spriteInfos[11].subLayers[0] = animations[11];
					spriteInfos[11].subLayers[1] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/magic02")));
				}
				if (animations[10] == null) {
					animations[10] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/pet")));
					spriteInfos[10].currentSubLayer = animations[10];
				}
				break;

			case 10:
				if (headSheet == null) {
					headSheet = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/head")));
				}
				if (level != loadedLevel) {
					headSheet.selectCacheBank(0);
				}
				if (animations[18] == null) {
					animations[18] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/effect")));
					spriteInfos[18].currentSubLayer = animations[18];
				}
				if (animations[19] == null) {
					animations[19] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/item")));
					spriteInfos[19].currentSubLayer = animations[19];
				}
				break;

			case 11:
				// Enemy, boss and stage-object sprites load only when the level changes and the
				// sprite's level mask has the bit for this level set.
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[13] & (1 << level)) != 0L)) {
					animations[13] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/stage_object")));
					spriteInfos[13].currentSubLayer = animations[13];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[14] & (1 << level)) != 0L)) {
					animations[14] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/stage_object2")));
					spriteInfos[14].currentSubLayer = animations[14];
				}
				break;

			case 12:
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[4] & (1 << level)) != 0L)) {
					animations[4] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/eaglet")));
					spriteInfos[4].currentSubLayer = animations[4];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[3] & (1 << level)) != 0L)) {
					animations[3] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/wolf")));
					spriteInfos[3].currentSubLayer = animations[3];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[5] & (1 << level)) != 0L)) {
					animations[5] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/skeleton")));
					spriteInfos[5].currentSubLayer = animations[5];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[1] & (1 << level)) != 0L)) {
					animations[1] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/enemy01")));
					spriteInfos[1].currentSubLayer = animations[1];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[2] & (1 << level)) != 0L)) {
					animations[2] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/enemy02")));
					spriteInfos[2].currentSubLayer = animations[2];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[6] & (1 << level)) != 0L)) {
					animations[6] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/bat")));
					spriteInfos[6].currentSubLayer = animations[6];
				}
				break;

			case 14:
				// Boss 1's skill sheet sits in slot 12 but is gated by the same mask bit as the
				// boss in slot 7.
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[7] & (1 << level)) != 0L)) {
					animations[12] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/boss01skill")));
					spriteInfos[12].currentSubLayer = animations[12];
					animations[7] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/boss01")));
					spriteInfos[7].currentSubLayer = animations[7];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[8] & (1 << level)) != 0L)) {
					animations[8] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/boss02")));
					spriteInfos[8].currentSubLayer = animations[8];
				}
				if ((level != loadedLevel)
						&& ((TileLayer.spriteLevelMasks[9] & (1 << level)) != 0L)) {
					animations[9] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/boss03")));
					spriteInfos[9].subLayers = new AnimatedSprite[4];
					spriteInfos[9].subLayers[0] = animations[9];
					spriteInfos[9].subLayers[1] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/boss03skill")));
					spriteInfos[9].subLayers[2] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/boss03eff")));
					spriteInfos[9].subLayers[3] = new AnimatedSprite(new DataInputStream("".getClass()
							.getResourceAsStream("/disappear")));
				}
				break;

			case 15:
				if (level != loadedLevel) {
					reloadSprites();
				}
				break;

			case 16:
				if (level != loadedLevel) {
					if (spriteInfos[0].packed) {
						for (int idx = 0; idx < spriteInfos[0].subLayers.length; idx++) {
							spriteInfos[0].subLayers[idx].releaseFrames(true, 0);
						}
					}
				}
				break;

			case 17:
				if (level != loadedLevel) {
					int idx = 1;
					while (idx <= 9) {
						if (spriteInfos[idx].subLayers != null) {
							for (int k = 0; k < spriteInfos[idx].layerCount; k++) {
								spriteInfos[idx].subLayers[k].releaseFrames(true, -1);
							}
						} else if (spriteInfos[idx].currentSubLayer != null) {
							spriteInfos[idx].currentSubLayer.releaseFrames(true, -1);
						}
						idx++;
					}
				}
				break;

			case 18:
				if (level != loadedLevel) {
					if (spriteInfos[22].packed) {
						animations[22].releaseFrames(true, 0);
					}
					animations[19].releaseFrames(true, 0);
					for (int idx = 0; idx < spriteInfos[11].subLayers.length; idx++) {
						spriteInfos[11].subLayers[idx].releaseFrames(true, 0);
					}
				}
				break;

			case 19:
				resetTargets();
				collectGarbage();
				break;
			}

		} catch (Exception e) {

			new StringBuffer()
					.append("loadGameRes() ->")
					.append(loadStep).toString();

			TraceLog.printErrorTrace(e);
		}

		progress = (5 * ++loadStep + DataReader.randomInt(1, 4));

		if (progress > 100) {
			loadedLevel = level;
			loadStep = 0;
			progress = 100;
		}
	}

	/**
	 * Binds loaded sprites to cache bank 0 (sub-layers from index 1 on) and sizes that cache;
	 * sprites 15 and 21 keep their own banks, and sprites 1 to 9 are included only when their
	 * level mask has the current level's bit.
	 */
	private static void reloadSprites() {
		for (int idx = 0; idx < spriteCount; idx++) {
			if ((idx != 21) && (idx != 15)) {
				if ((spriteInfos[idx] != null) && (animations[idx] != null)) {
					if ((idx <= 0) || (idx > 9)) {
						animations[idx].selectCacheBank(0);
						if (spriteInfos[idx].subLayers != null) {
							for (int k = 1; k < spriteInfos[idx].subLayers.length; k++) {
								spriteInfos[idx].subLayers[k].selectCacheBank(0);
							}
						}
					} else if ((TileLayer.spriteLevelMasks[idx] & (1 << level)) != 0L) {
						animations[idx].selectCacheBank(0);
						if (spriteInfos[idx].subLayers != null) {
							for (int k = 1; k < spriteInfos[idx].subLayers.length; k++) {
								spriteInfos[idx].subLayers[k].selectCacheBank(0);
							}
						}
					}
				}
			}
		}
		AnimatedSprite.initCache(0, 2000);
	}

	/**
	 * /a.bin starts with an unsigned sprite count, then per sprite one skipped byte and a 64-bit
	 * level mask, then per sprite a skipped unsigned short followed by that sprite's TileLayer
	 * record. The loaders test a mask with 1 << level before loading a level-specific sprite. The
	 * image and animation arrays are created only on the first call, so loaded sprites persist
	 * across re-initialisation.
	 */
	private static void loadSpriteIndex() throws IOException {
		indexStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
		spriteCount = indexStream.readUnsignedShort();

		if (images == null) {
			images = new Image[spriteCount];
			animations = new AnimatedSprite[spriteCount];
		}
		if (spriteInfos == null) {
			spriteInfos = new TileLayer[spriteCount];
		}
		TileLayer.spriteFlags = new int[spriteCount];
		TileLayer.spriteLevelMasks = new long[spriteCount];

		for (int idx = 0; idx < spriteCount; idx++) {
			indexStream.readByte();
			TileLayer.spriteLevelMasks[idx] = indexStream.readLong();
		}

		for (int idx = 0; idx < spriteCount; idx++) {
			indexStream.readUnsignedShort();
			TileLayer layer = new TileLayer();
			spriteInfos[idx] = layer;
			layer.load(indexStream, idx);
			TileLayer.spriteFlags[idx] = layer.flags;
		}

		indexStream.close();
		indexStream = null;
	}

	/**
	 * Picks a target point, turns it into a clamped top-left corner for the 320 by 240 view, then
	 * moves the camera: capped steps during script scrolling (op 8), eased steps when smooth, or a
	 * direct jump otherwise. x and y are used only while a script holds the camera or there is no
	 * player, and -1, -1 there keeps the current target.
	 */
	static void updateCamera(boolean smooth, int x, int y) {
		int left;
		int targetX;
		int targetY;
		if (isCinematic && (ScriptController.scriptOp != 8)) {
			// Positions are fixed point with 8 fractional bits, so the shift gives pixels.
			targetX = StageLoader.focusShell.posX >> 8;
			targetY = StageLoader.focusShell.posY >> 8;
		} else if ((ScriptController.dirty) || (GameObject.player == null)) {
			if ((x == -1) && (y == -1)) {
				targetX = cameraX + viewOffsetX;
				targetY = cameraY + 176;
			} else {
				targetX = x;
				targetY = y;
			}
		} else {
			targetX = GameObject.player.posX >> 8;
			targetY = GameObject.player.posY >> 8;

			if (GameObject.player.facingLeft) {
				viewOffsetX = 240;
			} else {

				viewOffsetX = 80;
			}

		}

		// The target sits viewOffsetX pixels from the left and 176 from the top of the view. Map
		// clamps use 16-pixel tiles, so a 40-tile layer limits left to 40 * 16 - 320 = 320.
		left = targetX - viewOffsetX;
		int top = targetY - 176;

		if (left <= 0) {
			left = 0;
		}
		if (left >= StageLoader.layerPixelWidths[0] - 320) {
			left = (StageLoader.layerWidths[0] << 4) - 320;
		}
		if (top <= 0) {
			top = 0;
		}

		if (top >= StageLoader.layerPixelHeights[0] - 240) {
			top = (StageLoader.layerHeights[0] << 4) - 240;
		}
		// Shells in GameObject.bounds act as camera limits: slot 0 left, 1 top, 2 right (less the
		// view width) and 3 bottom (less the view height); they are applied after the map clamp so
		// they take precedence.
		if ((!isCinematic) || (StageLoader.focusShell != null)) {
			if (GameObject.bounds[2] != null) {
				if (left >= (GameObject.bounds[2].posX >> 8) - 320) {
					left = (GameObject.bounds[2].posX >> 8) - 320;
				}
			}
			if (GameObject.bounds[0] != null) {
				if (left <= GameObject.bounds[0].posX >> 8) {
					left = GameObject.bounds[0].posX >> 8;
				}
			}
			if (GameObject.bounds[3] != null) {
				if (top >= (GameObject.bounds[3].posY >> 8) - 240) {
					top = (GameObject.bounds[3].posY >> 8) - 240;
				}
			}
			if (GameObject.bounds[1] != null) {
				if (top <= GameObject.bounds[1].posY >> 8) {
					top = GameObject.bounds[1].posY >> 8;
				}
			}
		}

		if (ScriptController.scriptOp == 8) {
			cameraVelX = left - cameraX;
			cameraVelY = top - cameraY;

			if (cameraVelX < -ScriptController.scrollStep) {
				cameraVelX = -ScriptController.scrollStep;
			}
			if (cameraVelX > ScriptController.scrollStep) {
				cameraVelX = ScriptController.scrollStep;
			}
			if (cameraVelY < -ScriptController.scrollStep) {
				cameraVelY = -ScriptController.scrollStep;
			}
			if (cameraVelY > ScriptController.scrollStep) {
				cameraVelY = ScriptController.scrollStep;
			}

			cameraX += cameraVelX;
			cameraY += cameraVelY;
		} else {
			// Easing adds the remaining distance to the last velocity and divides by 4, with
			// horizontal speed capped at 16 pixels per frame outside cinematics. Example: camera
			// at 100, target 180 and velocity 0 give 80 / 4 = 20, capped to 16, so the camera
			// moves to 116.
			if (smooth) {
				cameraVelX = (left - cameraX + cameraVelX);
				cameraVelY = (top - cameraY + cameraVelY);

				cameraVelX /= 4;
				cameraVelY /= 4;

				if (!isCinematic) {
					if (cameraVelX < -16) {
						cameraVelX = -16;
					}
					if (cameraVelX > 16) {
						cameraVelX = 16;
					}
				} else {
					if (cameraVelX < -20000) {
						cameraVelX = -20000;
					}
					if (cameraVelX > 20000) {
						cameraVelX = 20000;
					}
				}

				cameraX += cameraVelX;
				cameraY += cameraVelY;
			} else {
				cameraX = left;
				cameraY = top;

				cameraVelX = 0;
				cameraVelY = 0;
			}
		}

		// viewRect and the centre are refreshed on every path so activation and script checks use
		// this frame's view.
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = ((short) (cameraX + 320));
		viewRect[3] = ((short) (cameraY + 240));

		centerX = cameraX + 160;
		centerY = cameraY + 120;
	}

	/**
	 * Drops per-level state before loading: HUD images, slots, spawn data, player and boss
	 * references, the state stack, scripts and effects. Map, sprite sheets, stage tables and
	 * caches are released only when level differs from loadedLevel; for the same level only the
	 * 0x100 activation marks are cleared so entries can spawn again.
	 */
	private static void resetLevel() {
		recordStore = null;

		for (int idx = 0; idx < hudImages.length; idx++) {
			hudImages[idx] = null;
		}

		for (int idx = 0; idx < 5; idx++) {
			Sprite.messages[idx] = null;
		}

		for (int idx = 0; idx < GameObject.bounds.length; idx++) {
			GameObject.bounds[idx] = null;
		}

		for (int idx = 0; idx < GameObject.slots.length; idx++) {
			GameObject.slots[idx] = null;
		}

		GameObject.pendingSpawns = 0;
		GameObject.activeCount = 0;

		for (int idx = 0; idx < GameObject.spawnPool.length; idx++) {
			GameObject.spawnPool[idx] = 0;
		}
		GameObject.boss = null;
		GameObject.player = null;
		GameObject.bonus = null;
		GameObject.lastAttacker = null;
		StageLoader.focusShell = null;
		slotData = null;

		stackTop = 0;

		if (level != loadedLevel) {
			for (int idx = 0; idx < StageLoader.layerRenderers.length; idx++) {
				StageLoader.layerRenderers[idx] = null;
				StageLoader.backgroundImages[idx] = null;
			}
		}
		if (loadedLevel != level) {
			numberSheet = null;
			if (animations != null) {
				for (int idx = 0; idx < spriteInfos.length; idx++) {
					// Sprites 1 to 9, 13 and 14 are level-specific; 0, 11, 19 and 22 are dropped
					// here too and brought back by the later load steps.
					if (idx > 0 && idx <= 9 || idx == 13 || idx == 14) {
						images[idx] = null;
						animations[idx] = null;
						if (spriteInfos[idx] != null) {
							spriteInfos[idx].currentSubLayer = null;
							spriteInfos[idx].currentImage = null;
							spriteInfos[idx].subLayers = null;
							spriteInfos[idx].images = null;
						}
					} else if (idx == 0 || idx == 22 || idx == 11 || idx == 19) {
						images[idx] = null;
						animations[idx] = null;
						if (spriteInfos[idx] != null) {
							spriteInfos[idx].currentSubLayer = null;
							spriteInfos[idx].currentImage = null;
							spriteInfos[idx].subLayers = null;
							spriteInfos[idx].images = null;
						}
					}
				}
			}
		}
		StageLoader.resetActive();
		actorShells = null;

		if (level != loadedLevel) {
			StageLoader.rawData = null;
			StageLoader.entryOffsets = null;
			StageLoader.entryBounds = null;
			StageLoader.actorFlags = null;
			StageLoader.cinematicLengths = null;
			StageLoader.cinematicActorCounts = null;
			StageLoader.cinematicActors = null;
			StageLoader.cinematicRoutes = null;
			StageLoader.currentAnim = -1;
			StageLoader.animState = -1;
			StageLoader.actorIndex = -1;
			StageLoader.layerTiles = null;
			StageLoader.layerWidths = null;
			StageLoader.layerHeights = null;
			StageLoader.layerPixelWidths = null;
			StageLoader.layerPixelHeights = null;
			if (StageLoader.scripts != null) {
				for (int idx = 0; idx < StageLoader.scripts.length; idx++) {
					if (StageLoader.scripts[idx] != null) {
						SpriteDef script = StageLoader.scripts[idx];
						script.bounds = null;
						script.talkActors = null;
						for (int k = 0; k < script.sequences.length; k++) {
							if (script.sequences[k] != null) {
								ConditionChecker check = script.sequences[k];
								check.conditions = null;
								check.actions = null;
							}
						}
						StageLoader.scripts[idx] = null;
					}
				}
				StageLoader.scripts = null;
			}
			ScriptController.entries = null;
		} else {
			for (int idx = 0; idx < StageLoader.entryCount; idx++) {
				StageLoader.actorFlags[idx] &= ~0x100;
			}
		}

		ScriptController.currentEntry = null;
		ScriptController.reset();

		dialogOpen = false;
		clearEffects();
		if (level != loadedLevel) {
			AnimatedSprite.clearCache(0, true);
			AnimatedSprite.clearCache(1, true);
			AnimatedSprite.clearCache(3, true);
			AnimatedSprite.clearCache(2, true);
		}
		MenuRenderer.pendingText = null;
		DataReader.data = (null);
		collectGarbage();
	}

	/**
	 * Releases the references to the splash, title, dialog-button and menu images, then runs
	 * collectGarbage.
	 */
	private static void unloadImages() {
		logoBgImage = null;
		if (logoImages != null) {
			for (int idx = 0; idx < 4; idx++) {
				logoImages[idx] = null;
			}
			logoImages = null;
		}
		titleImage = null;
		clipLineImage = null;
		logoDyImage = null;
		logoWtImage = null;
		cmImage = null;
		mGameImage = null;
		extraImage = null;
		yesImage = null;
		yesPressedImage = null;
		noImage = null;
		okImage = null;
		exitImage = null;
		menuImage = null;
		collectGarbage();
	}

	/**
	 * Gives every stage entry a fresh -1 shell index after loading, so the activation pass in
	 * updateGameLogic considers each entry again.
	 */
	private static void resetTargets() {
		actorShells = new short[StageLoader.entryCount];
		for (int idx = 0; idx < StageLoader.entryCount; idx++) {
			actorShells[idx] = -1;
		}
		frameCounter = 0;
	}

	/**
	 * One world tick: update the camera, start scripts whose area is in view, update active
	 * shells, advance any cinematic, activate or retire entries by visibility, then update
	 * effects. Activation relies on the viewRect the camera has just set.
	 */
	private static void updateGameLogic() {
		try {
			if (transitionPending) {
				updateCamera(false, -1, -1);
				transitionPending = false;
			} else if (gameMode == 1) {
				if (ScriptController.scriptOp != 8) {
					updateCamera(true, -1, -1);
				}
			} else {
				updateCamera(false, -1, -1);
			}

			// Scripts are checked only when none is stepping and a player exists. A script in view
			// with talk actors starts when any of those shells is near the player (30, 20);
			// without them it starts when the player overlaps its bounds.
			if ((StageLoader.scripts != null)
					&& (ScriptController.stepper == null)
					&& (GameObject.player != null)) {
				for (int idx = 0; idx < StageLoader.scripts.length; idx++) {
					SpriteDef script = StageLoader.scripts[idx];

					if (rectsIntersect(script.bounds, viewRect)) {
						script.enabled = true;
					} else {
						script.enabled = false;
					}

					if (script.enabled) {
						if (script.talkActors != null) {
							GameObject trigger;
							for (int k = 0; k < script.talkActors.length; k++) {
								if ((trigger = StageLoader.findShell(
										script.talkActors[k], false)) != null) {
									if (trigger.nearPlayer(30, 20)) {
										script.tryStart();
									}
								}
							}
						} else {
							if (GameObject.player.overlapsBox(script.bounds)) {
								script.tryStart();
							}
						}
					}

				}

				if (ScriptController.dirty) {
					GameObject.player.setAction(0);
				}
			}

			// nextShell is read before the update so a shell that leaves the active list during
			// its own update does not break the walk.
			for (int idx = StageLoader.activeHead; idx >= 0; idx = StageLoader.nextShell) {
				StageLoader.nextShell = StageLoader.shellNext[idx];
				GameObject shell = StageLoader.shells[idx];
				// During a cinematic, shells with a route are snapped to it instead of behaving
				// unless a load is pending, and kind 17 is frozen; shells with renderFlags bit 2
				// are never updated.
				if ((!isCinematic) || (ScriptController.pendingLoad)
						|| (shell.routeIndex < 0)) {
					if ((shell.kind != 17) || (!isCinematic)) {
						if ((shell.renderFlags & 2) == 0) {
							shell.updateBehavior();
						}
					}
				} else {
					shell.snapToRoute();
				}
			}

			if ((!ScriptController.pendingLoad)
					&& (StageLoader.currentAnim >= 0)) {
				if (StageLoader.animState < 0) {
					StageLoader.startCinematic();
				} else if (++StageLoader.animState >= StageLoader.cinematicLengths[StageLoader.currentAnim]) {
					StageLoader.endCinematic();
				}
			}

			// An entry without a shell is activated when flagged 0x10, or when flagged 8 and its
			// frame box meets the view outside a cinematic, unless flag 4 is set or 0x100 and 0x80
			// are both set; activation marks 0x100 and 0x20. A live shell is removed and reset
			// only when it is off screen and its entry's 0x20 flag has been cleared, and never
			// during a cinematic or for 0x10 entries.
			for (int idx = 0; idx < StageLoader.entryCount; idx++) {
				int flags = StageLoader.actorFlags[idx];

				short shellIdx;
				if ((shellIdx = actorShells[idx]) < 0) {
					if (((flags & 0x10) != 0
							|| !isCinematic && (flags & 8) != 0
									&& rectsIntersect(viewRect,
											GameObject.copyFrameBox(idx, GameObject.tempBox)))
							&& ((flags & 0x100) == 0 || (flags & 0x80) == 0)
							&& (flags & 4) == 0) {
						StageLoader.activateShell(idx, false);
						StageLoader.actorFlags[idx] |= 0x100;
						StageLoader.actorFlags[idx] |= 0x20;
					}
				} else {
					GameObject shell;
					if ((isCinematic) || ((flags & 0x10) != 0)
							|| ((rectsIntersect(viewRect, GameObject.copyFrameBox(idx, GameObject.tempBox))))) {
						continue;
					}
					if (((flags & 0x20) == 0)
							&& ((shell = StageLoader.deactivateShell(shellIdx)) != null)) {
						shell.reset();
					}
				}

			}

			for (short idx = effectHead; idx != -1; idx = effectNext[idx]) {
				effects[idx].update();
			}
		} catch (Exception ex) {
			TraceLog.printErrorTrace(ex);
		}
	}

	/**
	 * Draws the map (jittered or blanked during shake or fade), then the active shells ordered by
	 * depth, the HUD in screen 15, and the effects on top.
	 */
	static void renderGame(Graphics g) {
		if (shaking) {
			if (--shakeTimer <= 0) {
				shaking = false;
			}

			StageLoader.drawMap(g, cameraX + DataReader.randomInt(-2, 2),
					cameraY + DataReader.randomInt(-2, 2));
		} else if (fading) {
			if (--fadeTimer < 0) {
				fading = false;
			}

			MenuRenderer.clearScreen();
		} else {
			StageLoader.drawMap(g, cameraX, cameraY);
		}
		// Build a draw list sorted by depth
		int head = -1;
		// Insertion sort into drawNext: each shell goes before the first one with depth at least
		// its own, so lower depth draws first and, among equal depths, later shells in the active
		// list draw earlier. Shells with negative depth are not drawn.
		for (int idx = StageLoader.activeHead; idx >= 0; idx = StageLoader.shellNext[idx]) {
			int key;
			if ((key = StageLoader.shells[idx].depth) >= 0) {
				int cur = head;
				int prev = -1;
				while ((cur >= 0) && (StageLoader.shells[cur].depth < key)) {
					prev = cur;
					cur = StageLoader.drawNext[cur];
				}

				if (prev < 0) {
					head = idx;
				} else {
					StageLoader.drawNext[prev] = ((short) idx);
				}
				StageLoader.drawNext[idx] = ((short) cur);
			}
		}

		for (StageLoader.nextShell = head; StageLoader.nextShell >= 0;
				StageLoader.nextShell = StageLoader.drawNext[StageLoader.nextShell]) {
			if ((StageLoader.shells[StageLoader.nextShell].renderFlags & 2)
					== 0) {
				StageLoader.shells[StageLoader.nextShell].render(g);
			}
		}

		if (screenState == 15) {
			MenuRenderer.drawHudOverlay(g);
		}
		for (short idx = effectHead; idx != -1 && effects[idx] != null; idx = effectNext[idx]) {
			effects[idx].render();
		}
	}

	/**
	 * Moves a left, top, right, bottom rectangle by dx, dy in place.
	 */
	static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	/**
	 * Clears stale keys and resumes the recorded track, except on screen 17.
	 */
	public final void showNotify() {
		resetInput();
		if ((musicOn) && (screenState != 17)) {
			playMusic(currentMusicIndex);
		}

		paused = false;
	}

	/**
	 * Stops all music while remembering the track; during gameplay it forgets the track and
	 * schedules the pause screen for when the loop next runs.
	 */
	public final void hideNotify() {
		stopAllMusic(currentMusicIndex);
		if (screenState == 15) {
			currentMusicIndex = -1;
			nextState = 9;
		}
		paused = true;
	}

	/**
	 * Never returns: each pass times the frame, consumes one key snapshot, runs the current
	 * screen's handler, repaints synchronously, applies a pending state change, then yields until
	 * frameInterval ms have passed since the frame began. An exception outside the per-screen
	 * handler ends the loop.
	 */
	public final void run() {
		try {
			while (true) {
				if (!paused && screenState >= 15
						&& screenState <= 25) {
					// Elapsed time is capped at frameInterval, so a long stall adds at most 70 ms
					// of play time.
					if (lastFrameTime != 0L) {
						if ((frameDelta = System.currentTimeMillis() - lastFrameTime) > frameInterval) {
							frameDelta = frameInterval;
						}
						playTimeMs += frameDelta;
					}
				}

				lastFrameTime = System.currentTimeMillis();

				int keys;

				// Queued snapshots are used first, one per frame, so a key pressed and released
				// between two frames is still seen; with the queue empty the live mask is used.
				if (queueTail == queueHead) {
					keys = keyMask;
				} else {
					keys = keyQueue[queueHead];
					queueHead = ((queueHead + 1) % 6);
				}

				// Keys that went down since the last frame
				keysPressed = ~keysHeld & keys;
				keysHeld = keys;
				keyHoldCount += 1;

				// Same key pressed twice within a few frames
				if (keysPressed != 0) {
					// keyHoldCount was just incremented, so the repeat must come within three
					// frames: a press at frame 10 and the same press at frame 13 count as doubled,
					// at frame 14 they do not. The doubled flag lasts one frame.
					if ((lastKeyDown != 0) && (keyHoldCount < 4) && (lastKeyDown == keysPressed)) {
						keysDoubled = keysPressed;
						lastKeyDown = 0;
					} else {
						keyHoldCount = 0;
						keysDoubled = 0;
						lastKeyDown = keysPressed;
					}
				} else if (keysDoubled != 0) {
					keysDoubled = 0;
				}
				// The labelled block lets screen 30 skip the frame counter increment with break
				// frameStep.
				frameStep: {
				try {
					switch (screenState) {
					case 0:
						if (frameCounter >= 20) {
							nextState = 1;
						}
						break;

					case 1:
						// 65536 comes from key code -6 and 131072 from -7; 196608 is both bits, so
						// either choice also advances.
						if (isKeyPressed(65536)) {
							musicOn = true;
						} else if (isKeyPressed(131072)) {
							musicOn = false;
						}

						if (isKeyPressed(196608)) {
							nextState = 2;
						}
						break;

					case 2:
						if (frameCounter > 100) {
							nextState = 5;
						}
						break;

					case 3:
						// Masks are unions of keyCodeToMask bits: 5 is 1 or 4, 10 is 2 or 8, and
						// 1114112 is 65536 (code -6) or 1048576 (codes -5, 53, 103).
						if (isKeyPressed(5)) {
							cursor -= 1;
						} else if (isKeyPressed(10)) {
							cursor += 1;
						} else if (isKeyPressed(1114112)) {
							// Stage menu rows 2 and 3 both open the save slot screen, which tells
							// them apart with findStateValue(0, 3), the stage menu cursor saved on
							// the stack.
							if ((stageMenuItems[cursor] == 2)
									|| (stageMenuItems[cursor] == 3)) {
								nextState = 4;
							}
							if (stageMenuItems[cursor] == 6) {
								nextState = 29;
							} else if (stageMenuItems[cursor] == 5) {
								openMoreGames();
							} else if (stageMenuItems[cursor] == 4) {
								nextState = 30;
							} else if (stageMenuItems[cursor] == 7) {
								nextState = 28;
							} else if (stageMenuItems[cursor] == 8) {
								nextState = 100;
							}
						}

						if (cursor < 0) {
							cursor = (stageMenuItems.length - 1);
						} else if (cursor > stageMenuItems.length - 1) {
							cursor = 0;
						}
						break;

					case 4:
						// Sub-states on the slot screen: 6 loads summaries of all slots, 7 loads
						// the chosen slot, 8 saves, 9 asks before clearing the slot, and 10 shows
						// a message. Each loading or saving sub-state repeats every frame until
						// the worker finishes.
						if (subState == 6) {
							if (loadGameSlot()) {
								pushSubState(0);
							}
						} else if (subState == 7) {
							if (loadGameSlot()) {
								pushSubState(0);
							}
						} else if (subState == 8) {
							if (saveGame(1)) {
								pushSubState(7);
							}
						} else if (subState == 9) {
							if (isKeyPressed(1114112)) {
								resetGameData();
								pushSubState(8);
							} else if (isKeyPressed(131072)) {
								popToState(-1);
							}
						} else if (subState == 10) {
							if (isKeyPressed(1245184)) {
								popToState(-1);
							}
						} else if (isKeyPressed(5)) {
							// The slot wrap below runs in this same frame, so the load in
							// sub-state 7 never sees a slot outside 0 to 2.
							saveSlot -= 1;
							pushSubState(7);
						} else if (isKeyPressed(10)) {
							saveSlot += 1;
							pushSubState(7);
						} else if (isKeyPressed(1114112)) {
							// From stage menu row 0 a played slot shows textTable[13] instead of
							// starting; otherwise an unplayed slot is cleared and opens screen 26,
							// and a played one goes to stage select.
							if ((findStateValue(0, 3)) == 0
									&& GameObject.introPlayed != 0) {
								MenuRenderer.pendingText = textTable[13];
								pushSubState(10);
							} else {
								if (GameObject.introPlayed == 0) {
									resetGameData();
									nextState = 26;
								} else {
									nextState = 16;
								}
							}
						} else if (isKeyPressed(131072)) {
							nextState = 5;
						} else if (((findStateValue(0, 3)) == 0)
								&& (isKeyPressed(16))) {
							subState = 9;
						}

						if (saveSlot < 0) {
							saveSlot = 2;
						} else if (saveSlot > 2) {
							saveSlot = 0;
						}
						break;

					// The menu loading screen runs one step per frame; step 2 sets loadedLevel to
					// -1 so the next level entry reloads everything, and reaching 100 opens the
					// main menu.
					case 5:
						try {
							switch (loadStep) {
							case 1:
								collectGarbage();

								break;
							case 2:
								loadedLevel = -1;
								resetLevel();
								unloadImages();

								break;
							case 3:
								if (menuImage == null) {
									menuImage = Image.createImage("/menu");
								}
								break;

							case 6:
								if (animations[15] == null) {
									animations[15] = new AnimatedSprite(new DataInputStream("".getClass()
											.getResourceAsStream("/widget")));
									spriteInfos[15].currentSubLayer = animations[15];
									animations[15].selectCacheBank(4);
									AnimatedSprite.initCache(4, 100);
									animations[15].releaseFrames(true, 0);
								}
								break;

							case 9:
								if (menuImage == null) {
									menuImage = Image.createImage("/menu");
								}
								break;

							case 16:
								if (spriteInfos[21].packed) {
									animations[21] = new AnimatedSprite(new DataInputStream("".getClass()
											.getResourceAsStream("/font_text")));
									animations[21].selectCacheBank(2);
								} else {
									images[21] = DataReader.loadImage("/font_text");
									spriteInfos[21].currentImage = images[21];
								}

								animations[20] = new AnimatedSprite(new DataInputStream("".getClass()
										.getResourceAsStream("/font_menu")));
								animations[20].selectCacheBank(2);

								AnimatedSprite.initCache(2, 200);

								break;
							}
						} catch (Exception ex1) {
							TraceLog.printException(ex1);
						}

						progress = (5 * ++loadStep + DataReader.randomInt(1, 4));

						if (progress >= 100) {
							loadStep = 0;
							progress = 100;
							nextState = 3;
						}

						break;

					case 8:
						if (isAnyKeyPressed()) {
							nextState = 3;
						} else if (frameCounter > 80) {
						}
						break;

					case 9:
						// Sub-state 1 confirms leaving to the menu loader and 2 confirms going to
						// screen 99; the breaks leave the switch so the rest of this handler is
						// skipped.
						if (subState == 1) {
							if (isKeyPressed(1114112)) {
								nextState = 5;
								break;
							} else if (isKeyPressed(131072)) {
								popToState(-1);
							}
						} else if (subState == 2) {
							if (isKeyPressed(1114112)) {
								nextState = 99;
								break;
							} else if (isKeyPressed(131072)) {
								popToState(-1);
							}
						} else if (isKeyPressed(1)) {
							cursor -= 1;
							if (cursor < 0) {
								cursor = (pauseMenuItems.length - 1);
							}
						} else if (isKeyPressed(2)) {
							cursor += 1;
							if (cursor > pauseMenuItems.length - 1) {
								cursor = 0;
							}
						} else if (isKeyPressed(1114112)) {
							if (pauseMenuItems[cursor] == 28) {
								nextState = 15;
								break;
							} else if (pauseMenuItems[cursor] == 31) {
								nextState = 22;
								break;
							} else if (pauseMenuItems[cursor] == 4) {
								nextState = 30;
								break;
							} else if (pauseMenuItems[cursor] == 26) {
								// Item 26 is ignored on level 0; elsewhere it sets gameMode 3,
								// which leaves the level when gameplay resumes.
								if (level != 0) {
									gameMode = 3;
									nextState = 15;
								}
								break;
							} else if (pauseMenuItems[cursor] == 27) {
								pushSubState(1);
							}
						} else if (isKeyPressed(131072)) {
							nextState = 15;
						}
						break;

					case 10:
						// Sub-state 8 keeps calling saveGame each frame until the worker finishes.
						if (subState == 8) {
							if (saveGame(1)) {
								nextState = 15;
								subState = 0;
							}
						} else if (isKeyPressed(1114112)) {
							subState = 8;
						} else if (isKeyPressed(131072)) {
							nextState = 15;
							subState = 0;
						}
						break;

					// Runs one resource step per frame; gameplay starts once the bar reaches 100.
					case 12:
						loadStepResources();

						if (progress >= 100) {
							nextState = 15;
						}

						break;

					case 13:
						// frameCounter grows while a direction is held and is capped at 36, so the
						// player moves 2 pixels per counted frame, up to 72 pixels per frame;
						// holding no direction resets it unless mask 16 is pressed. Positions move
						// in fixed point, hence the shift by 8.
						if (frameCounter > 36) {
							frameCounter = 36;
						}
						int step;
						if (isKeyPressed(8192)) {
							nextState = 15;
						} else {
							step = frameCounter << 1;
							if (isKeyHeld(4)) {
								GameObject.player.posX -= (step << 8);
								centerX -= step;
							} else if (isKeyHeld(8)) {
								GameObject.player.posX += (step << 8);
								centerX += step;
							} else if (isKeyHeld(1)) {
								GameObject.player.posY -= (step << 8);
								centerY -= step;
							} else if (isKeyHeld(2)) {
								GameObject.player.posY += (step << 8);
								centerY += step;
							} else if (!isKeyPressed(16)) {
								frameCounter = 0;
							}
						}

						updateCamera(false, -1, -1);
						renderGame(graphics);
						break;

					case 14:
						if (isKeyPressed(5)) {
							level += 1;
							if (level >= 6) {
								level = 1;
							}
						} else if (isKeyPressed(10)) {
							level -= 1;
							if (level < 0) {
								level = 5;
							}
						} else if (isKeyPressed(1048576)) {
							nextState = 5;
						}
						break;

					case 15:
						// On level 0 the player's hit points and stamina are refilled every frame.
						if ((level == 0) && (GameObject.player != null)) {
							GameObject.player.hitPoints = GameObject.player.maxHitPoints;
							GameObject.player.stamina = GameObject.player.maxStamina;
						}
						ScriptController.processInput();

						if (ScriptController.dirty) {
							ScriptController.update();
						}
						if (!dialogOpen) {
							updateGameLogic();
						}

						// While a script entry is running, each shortcut works only when
						// currentHash has the same bit as the key mask: 0x10000 for 65536, 0x20000
						// for 131072 and 0x10 for 16.
						if (gameMode == 1) {
							if ((!ScriptController.dirty) && (!isCinematic)
									|| (ScriptController.currentEntry != null)) {
								if ((dialogOpen) || (isCinematic)) {
									showInfo = false;
								} else {
									if (isKeyPressed(65536)) {
										if (ScriptController.currentEntry != null) {
											if ((ScriptController.currentHash & 0x10000) != 0) {
												nextState = 9;
											}
										} else {
											nextState = 9;

										}
									} else if (isKeyPressed(131072)) {
										if (ScriptController.currentEntry != null) {
											if ((ScriptController.currentHash & 0x20000) != 0) {
												nextState = 17;
											}
										} else {
											nextState = 17;
										}
									} else if (isKeyPressed(16)) {
										if (ScriptController.currentEntry != null) {
											if ((ScriptController.currentHash & 0x10) != 0) {
												showInfo = (!showInfo);
											}
										} else {
											showInfo = (!showInfo);
										}
									}
								}
							}
						} else if (gameMode == 3) {
							// Leaving through gameMode 3 clears effects and snaps the camera on
							// the next update before stage select opens.
							if (autoSave) {
								clearEffects();
								transitionPending = (true);
								nextState = 16;
							}
						} else if ((gameMode == 2) && (delayFrames == 0)) {
							gameMode = 1;
						}
						break;

					case 16:
						// Levels cycle 1 to 5 with the sub-stage reset to 0; a sub-stage can be
						// entered only when its unlock bit, firstSubStageBits[level] + subIndex,
						// is set.
						if (isKeyPressed(4)) {
							level -= 1;
							if (level <= 0) {
								level = 5;
							}
							subIndex = 0;
						} else if (isKeyPressed(8)) {
							level += 1;
							if (level > 5) {
								level = 1;
							}
							subIndex = 0;
						} else if (isKeyPressed(1)) {
							subIndex -= 1;
							if (subIndex < 0) {
								subIndex = Tables.subStageCounts[level] - 1;
							}
						} else if (isKeyPressed(2)) {
							subIndex += 1;
							if (subIndex > Tables.subStageCounts[level] - 1) {
								subIndex = 0;
							}
						} else if (isKeyPressed(1114112)) {
							if ((unlockedMask & (1 << (Tables.firstSubStageBits[level] + subIndex))) != 0) {
								nextState = 12;
							}

						} else if (isKeyPressed(131072)) {
							nextState = 4;
						}
						break;

					case 17:
						// Menu input is handled only when ScriptController.processInput returns
						// true. Row 33 opens no separate screen, since paint shows its status
						// panel directly in screen 17.
						if (ScriptController.processInput()) {
							if (isKeyPressed(4)) {
								cursor -= 1;
								if (cursor < 0) {
									cursor = (bottomMenuItems.length - 1);
								}
							} else if (isKeyPressed(8)) {
								cursor += 1;
								if (cursor >= bottomMenuItems.length) {
									cursor = 0;
								}
							} else if (isKeyPressed(2)) {
								if (bottomMenuItems[cursor] == 34) {
									nextState = 18;
								} else if (bottomMenuItems[cursor] == 35) {
									nextState = 19;
								} else if (bottomMenuItems[cursor] == 36) {
									nextState = 20;
								} else if (bottomMenuItems[cursor] == 37) {
									nextState = 25;
								}
							} else if (isKeyPressed(131072)) {
								nextState = 15;
							}
						}
						break;

					case 18:
						if (ScriptController.processInput()) {
							// Sub-state 0 picks one of four rows, 3 chooses upgrade or back, 5
							// confirms the upgrade and 10 shows the result; moving above row 0
							// returns to the previous screen.
							if (subState == 0) {
								if (isKeyPressed(2)) {
									cursor += 1;
									if (cursor > 3) {
										cursor = 0;
									}
									MenuRenderer.scrollOffset = -50;

								} else if (isKeyPressed(1)) {
									cursor -= 1;
									if (cursor < 0) {
										cursor = 0;
										restoreState();
									}
									MenuRenderer.scrollOffset = (-50);
								} else if (isKeyPressed(131072)) {
									restoreState();
								} else if (isKeyPressed(1114112)) {
									pushSubState(3);
								}

							} else if (subState == 3) {
								if (isKeyPressed(1)) {
									if (cursor > 0) {
										cursor -= 1;
									}
								} else if (isKeyPressed(2)) {
									if (cursor <= 0) {
										cursor += 1;
									}
								} else if (isKeyPressed(1114112)) {
									if (cursor == 0) {
										selectedIndex = findStateValue(1, 0);
										// Upgrades stop at level 10, kept in the low byte of
										// upgradeLevels.
										if (((GameObject.upgradeLevels[selectedIndex] & 0xFF)) < 10) {
											pushSubState(5);
										}
									} else if (cursor == 1) {
										popToState(-1);
									}
								} else if (isKeyPressed(131072)) {
									popToState(-1);
								}
							} else if (subState == 5) {
								if (isKeyPressed(65536)) {
									selectedIndex = (findStateValue(1, 0));
									int upgradeLevel = ((GameObject.upgradeLevels[selectedIndex] & 0xFF));
									boolean found = (true);
									// found stays true only if the player level reaches entry 0 of
									// the row for the current upgrade level and every (id, amount)
									// pair is held; a row of length 5 has (5 - 1) >> 1 = 2 pairs.
									if (GameObject.playerLevel < upgradeTable[upgradeLevel][0]) {
										found = (false);
									}
									int idx = 0;

									// Check each required item and amount
									while (idx < upgradeTable[upgradeLevel].length - 1 >>
											1) {
										if (itemCount(upgradeTable[upgradeLevel][1 + (idx << 1)]) < upgradeTable[upgradeLevel][1 +
												(idx << 1) + 1]) {
											found = (false);
										}
										idx++;
									}
									if (found) {
										GameObject.player.upgrade(selectedIndex, upgradeLevel + 1);
										MenuRenderer.pendingText = textTable[68];
									} else {
										MenuRenderer.pendingText = textTable[67];
									}
									pushSubState(10);
								} else if (isKeyPressed(131072)) {
									popToState(-1);
								}
							} else if ((subState == 10)
									&& (isKeyPressed(1245184))) {
								// popToState(0) unwinds to the row list.
								popToState(0);
							}
						}

						break;

					case 19:
						if (ScriptController.processInput()) {
							// Inventory grid of 30 cells, six per row: masks 4 and 8 move by one
							// inside 0 to 29, masks 1 and 2 by six, and mask 1 on the first row
							// returns. Only occupied cells with id at most 105 open the action
							// list.
							if (subState == 0) {
								if (isKeyPressed(4)) {
									if (cursor > 0) {
										cursor -= 1;
									}
								} else if (isKeyPressed(8)) {
									if (cursor < 29) {
										cursor += 1;
									}
								} else if (isKeyPressed(1)) {
									if (cursor >= 6) {
										cursor -= 6;
									} else {
										restoreState();
									}
								} else if (isKeyPressed(2)) {
									if (cursor < 24) {
										cursor += 6;
									}
								} else if (isKeyPressed(1114112)) {
									if ((GameObject.inventory[cursor] != -999)
											&& ((GameObject.inventory[cursor] >> 16 &
											0xFFFF) <= 105)) {
										pushSubState(3);
									}
								} else if (isKeyPressed(131072)) {
									restoreState();
								}
							} else if (subState == 3) {
								if (isKeyPressed(1)) {
									if (cursor > 0) {
										cursor -= 1;
									}
								} else if (isKeyPressed(2)) {
									if (cursor < 2) {
										cursor += 1;
									}
								} else if (isKeyPressed(1114112)) {
									if (cursor == 0) {
										selectedIndex = (findStateValue(1, 0));
										if (GameObject.inventory[selectedIndex] != -999) {
											// Using an item consumes one only when applyPickup
											// accepts it.
											if (GameObject.applyPickup(GameObject.inventory[selectedIndex] >>
													16)) {
												addItem(GameObject.inventory[selectedIndex] >> 16, -1);
											}
										}
									} else if (cursor == 1) {
										pushSubState(4);
									} else if (cursor == 2) {
										popToState(-1);
									}
								} else if (isKeyPressed(131072)) {
									popToState(-1);
								}
							} else if (subState == 4) {
								if (isKeyPressed(4)) {
									cursor -= 1;
									if (cursor < 0) {
										cursor = 4;
									}
								} else if (isKeyPressed(8)) {
									cursor += 1;
									if (cursor > 4) {
										cursor = 0;
									}
								} else if (isKeyPressed(1114112)) {
									// The chosen item id goes into the hotkey slot under the
									// cursor, 0 to 4.
									selectedIndex = (findStateValue(1, 0));
									if (selectedIndex >= 0) {
										int id = GameObject.inventory[selectedIndex] >> 16 & 0xFFFF;
										hotkeys[cursor] = id;
									}
								} else if (isKeyPressed(131072)) {
									popToState(-1);
								}

							}

						}

						break;

					case 20:
						if (ScriptController.processInput()) {
							if (subState == 0) {
								if (isKeyPressed(1)) {
									cursor -= 1;
									if (cursor < 0) {
										cursor = 0;
										restoreState();
									}
									MenuRenderer.scrollOffset = -50;
								} else if (isKeyPressed(2)) {
									cursor += 1;
									if (cursor > 3) {
										cursor = 0;
									}
									MenuRenderer.scrollOffset = (-50);
								} else if (isKeyPressed(1114112)) {
									pushSubState(3);
								} else if (isKeyPressed(131072)) {
									restoreState();
								}
							} else if (subState == 3) {
								if (isKeyPressed(1)) {
									if (cursor > 0) {
										cursor -= 1;
									}
								} else if (isKeyPressed(2)) {
									if (cursor < 2) {
										cursor += 1;
									}
								} else if (isKeyPressed(1114112)) {
									if (cursor == 0) {
										selectedIndex = (findStateValue(1, 0));
										// Skill levels cap at 20 and each rise costs one skill
										// point.
										if (GameObject.skillPoints > 0) {
											if (GameObject.skillLevels[selectedIndex] < 20) {
												GameObject.skillLevels[selectedIndex]++;
												GameObject.skillPoints -= 1;
											}
										}
									} else if (cursor == 1) {
										selectedIndex = (findStateValue(1, 0));
										if (GameObject.skillLevels[selectedIndex] > 0) {
											pushSubState(4);
										}
									} else {
										popToState(-1);
									}
								} else if (isKeyPressed(131072)) {
									popToState(-1);
								}
							} else if (subState == 4) {
								if (isKeyPressed(4)) {
									cursor -= 1;
									if (cursor < 0) {
										cursor = 4;
									}
								} else if (isKeyPressed(8)) {
									cursor += 1;
									if (cursor > 4) {
										cursor = 0;
									}
								} else if (isKeyPressed(1114112)) {
									selectedIndex = (findStateValue(1, 0));
									// Skills are stored as -index - 1, which keeps them apart from
									// item ids; itemIconFrame reverses this.
									hotkeys[cursor] = (-selectedIndex - 1);
								} else if (isKeyPressed(131072)) {
									popToState(-1);
								}
							}
						}
						break;

					case 22:
						// Shop: sub-state 0 picks buy (0) or sell (1), 3 picks a cell, 5 picks the
						// quantity and 10 shows the result. findStateValue(1, 0) recovers the buy
						// or sell choice and findStateValue(1, 3) the chosen cell.
						if (subState == 0) {
							if (isKeyPressed(4)) {
								cursor -= 1;
								if (cursor < 0) {
									cursor = 1;
								}
							} else if (isKeyPressed(8)) {
								cursor += 1;
								if (cursor > 1) {
									cursor = 0;
								}
							} else if (isKeyPressed(2)) {
								pushSubState(3);
							} else if (isKeyPressed(131072)) {
								restoreState();
							}
						} else if (subState == 3) {
							selectedIndex = (findStateValue(1, 0));

							if (isKeyPressed(4)) {
								if (cursor > 0) {
									cursor -= 1;
								}
							} else if (isKeyPressed(8)) {
								if (cursor < 29) {
									cursor += 1;
								}
							} else if (isKeyPressed(1)) {
								if (cursor >= 6) {
									cursor -= 6;
								} else {
									popToState(-1);
								}
							} else if (isKeyPressed(2)) {
								if (cursor < 24) {
									cursor += 6;
								}
							} else if (isKeyPressed(1114112)) {
								// progress holds the trade quantity here
								progress = 1;
								if (selectedIndex == 0) {
									if (Tables.shopStock[cursor] != -999) {
										pushSubState(5);
									}
								} else {
									if (GameObject.inventory[cursor] != -999) {
										pushSubState(5);
									}
								}
							} else if (isKeyPressed(131072)) {
								popToState(-1);
							}
						} else if (subState == 5) {
							selectedIndex = (findStateValue(1, 0));

							if (isKeyPressed(131072)) {
								popToState(-1);
							} else if (isKeyPressed(4)) {
								// Quantity is at least 1; when selling it cannot exceed the count
								// held of the chosen item.
								if (progress > 1) {
									progress -= 1;
								}
							} else if (isKeyPressed(8)) {
								if (selectedIndex == 0) {
									progress += 1;
								} else {
									if (progress < itemCount(GameObject.inventory[findStateValue(1, 3)] >>
											16)) {
										progress += 1;
									}
								}
							} else if (isKeyPressed(65536)) {
								int id;
								// Buying costs quantity times the price from item table 1; selling
								// returns half of that, rounded down. Example: price 30 and
								// quantity 3 cost 90 or earn 45.
								if (selectedIndex == 0) {
									id = Tables.shopStock[findStateValue(1, 3)] >> 16;
									if (GameObject.coins >= progress *
											itemTable[1][id % 100 * 3 + 2]) {
										addItem(id, progress);
										GameObject.coins -= progress *
												itemTable[1][id % 100 * 3 + 2];
										MenuRenderer.pendingText = textTable[73];
										pushSubState(10);
									} else {
										MenuRenderer.pendingText = textTable[71];
										pushSubState(10);
									}
								} else {
									id = GameObject.inventory[findStateValue(1, 3)] >> 16;
									addItem(id, -progress);
									GameObject.coins +=
											(progress * itemTable[1][id % 100 * 3 + 2] / 2);
									MenuRenderer.pendingText = textTable[72];
									pushSubState(10);
								}
							}
						} else if ((subState == 10)
								&& (isKeyPressed(1245184))) {
							// After a refused purchase one pop returns to the quantity step; after
							// a trade two pops return to the grid. The comparison is by reference,
							// which matches because pendingText was assigned that same array
							// element.
							if (MenuRenderer.pendingText == textTable[71]) {
								popToState(-1);
							} else {
								popToState(-2);
							}
						}
						break;

					case 24:
						if (!isKeyPressed(1114112)) {
							// 9 is bit 1 or 8 and 6 is bit 2 or 4.
							if (isKeyPressed(9)) {
								cursor += 1;
								if (cursor > 5) {
									cursor = 0;
								}
							} else if (isKeyPressed(6)) {
								cursor -= 1;
								if (cursor < 0) {
									cursor = 5;
								}
							} else if (isKeyPressed(131072)) {
								nextState = 17;
							}
						}
						break;

				case 25:
					// Same confirm sub-states and row handling as the pause screen, using
					// systemMenuItems.
					if (subState == 1) {
						if (isKeyPressed(1114112)) {
							nextState = 5;
							break;
						} else if (isKeyPressed(131072)) {
							popToState(-1);
						}

					} else if (subState == 2) {
						if (isKeyPressed(1114112)) {
							nextState = 99;
							break;
						} else if (isKeyPressed(131072)) {
							popToState(-1);
						}
					} else if (isKeyPressed(1)) {
						cursor -= 1;
						if (cursor < 0) {
							cursor = 0;
							restoreState();
						}
					} else if (isKeyPressed(2)) {
						cursor += 1;
						if (cursor > systemMenuItems.length - 1) {
							cursor = 0;
						}
					} else if (isKeyPressed(1114112)) {
						if (systemMenuItems[cursor] == 28) {
							nextState = 15;
							break;
						} else if (systemMenuItems[cursor] == 4) {
							nextState = 30;
							break;
						} else if (systemMenuItems[cursor] == 6) {
							nextState = 29;
							break;
						} else if (systemMenuItems[cursor] == 27) {
							pushSubState(1);
						}
					} else if (isKeyPressed(131072)) {
						nextState = 15;
					}
					break;

				case 26:
					level = 0;
					subIndex = 0;

					// The text scrolls 2 pixels per frame until all lines plus one screen height
					// have passed, or mask 16 skips it; both go to loading level 0 with the entry
					// delay.
					if (isKeyPressed(16)) {
						gameMode = 2;
						delayFrames = 144;

						nextState = 12;
					} else {
						if (MenuRenderer.scrollOffset < MenuRenderer.lineCount * fontHeight +
								240) {
							MenuRenderer.scrollOffset += 2;
						} else {
							gameMode = 2;
							delayFrames = 144;
							nextState = 12;
						}
					}
					break;

				case 27:
					if (isAnyKeyPressed()) {
						nextState = 5;
					}

					break;

				case 28:
					if (isKeyPressed(1245184)) {
						restoreState();
					}
					break;

				case 29:
					if (isKeyPressed(131072)) {
						restoreState();
					}
					break;

				case 30:
					if (isKeyPressed(1)) {
						cursor -= 1;
						if (cursor < 0) {
							cursor = 1;
						}
					} else if (isKeyPressed(2)) {
						cursor += 1;
						if (cursor > 1) {
							cursor = 0;
						}
					} else if (isKeyPressed(1114124)) {
						if (cursor == 0) {
							musicOn = (!musicOn);
						} else if (cursor == 1) {
							vibrationOn = (!vibrationOn);
						}

						if (musicOn != true) {
							stopAllMusic(-1);
						}
					} else if (isKeyPressed(131072)) {
						if (peekState() == 9
								|| peekState() ==
								21) {
							restoreState();
						} else {
							restoreState();
						}
						// Leaving this screen skips the frame counter update
						break frameStep;
					}
					break;

				// Screen 32 fills the progress bar by 1 per frame and then opens the menu loading
				// screen.
				case 32:
					progress += 1;
					if (progress > 100) {
						nextState = 5;
					}
					break;

				case 99:
					if (isKeyPressed(65536)) {
						openMoreGames();
					} else if (isKeyPressed(131072)) {
						exitGame();
					}
					break;

				case 100:
					if (isKeyPressed(65536)) {
						restoreState();
					} else if (isKeyPressed(131072)) {
						nextState = 99;
					}
					break;
				}
			} catch (Exception e) {
				TraceLog.printErrorTrace(e);
			}

			// frameCounter wraps at 1000 and also restarts at 0 on each state change.
			if (++frameCounter >= 1000) {
				frameCounter = 0;
			}
				}
				// serviceRepaints makes paint finish before the state change, so this frame is
				// drawn with the old screen.
				repaint();
				serviceRepaints();
				if (nextState != -1) {
					changeState();
				}

				// Waits until frameInterval has passed since the frame began; if the clock goes
				// backwards the wait ends at once.
				do {
					Thread.yield();
				} while (System.currentTimeMillis() < lastFrameTime + frameInterval
						&& System.currentTimeMillis() >= lastFrameTime);
			}
	} catch (Exception ex) {
	}

	}

	/**
	 * Rectangles are left, top, right, bottom. Either having zero width gives false, and edges
	 * that only touch do not count: [0,0,10,10] and [10,0,20,10] do not intersect.
	 */
	static boolean rectsIntersect(short[] boxA, short[] boxB) {
		if (boxA[0] == boxA[2]
				|| (boxB[0] == boxB[2])) {
			return false;
		}

		if (boxA[0] < boxB[2]
				&& (boxA[2] > boxB[0])
				&& (boxA[1] < boxB[3])
				&& (boxA[3] > boxB[1])) {
			return true;
		}
		return false;
	}

	/**
	 * Clears live and derived key state and empties the queue, so a key still held across a screen
	 * change registers only when pressed again.
	 */
	static void resetInput() {
		keysHeld = 0;
		keysPressed = 0;
		keysDoubled = 0;
		lastKeyDown = 0;
		keyHoldCount = 0;
		keyMask = 0;

		for (int idx = 0; idx < 6;
				idx++) {
			keyQueue[idx] = 0;
		}
		queueHead = (queueTail = 0);
	}

	/**
	 * Returns false and drops the snapshot when five are already waiting.
	 */
	private static boolean queueKey(int key) {
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = key;
		queueTail = ((queueTail + 1) % 6);
		return true;
	}

	static boolean isKeyHeld(int mask) {
		if ((keysHeld & mask) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isAnyKeyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only on the frame where run() detected a repeated press.
	 */
	static boolean isKeyDoubled(int mask) {
		if ((keysDoubled & mask) != 0) {
			return true;
		}
		return false;
	}

	static boolean isKeyPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Several codes share a bit, such as -1, 50 and 116 for 1; unknown codes give 0, which leaves
	 * the mask unchanged.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
		case 103:
			return 1048576;
		case -4:
		case 104:
			return 8;
		case -3:
		case 102:
			return 4;
		case -2:
		case 98:
			return 2;
		case -1:
		case 116:
			return 1;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 1;
		case 51:
			return 128;
		case 52:
			return 4;
		case 53:
			return 1048576;
		case 54:
			return 8;
		case 55:
			return 2048;
		case 56:
			return 2;
		case 57:
			return 8192;
		case 106:
			return 32768;
		case 109:
			return 16;
		case 110:
			return 8192;
		case 114:
			return 32;
		case 117:
			return 16384;
		case 118:
			return 2048;
		case 121:
			return 128;
		}

		return 0;
	}

	/**
	 * Each event queues the whole mask after the change, not just the changed bit.
	 */
	protected final void keyPressed(int keyCode) {
		int idx = keyCodeToMask(keyCode);
		keyMask |= idx;
		queueKey(keyMask);
	}

	protected final void keyReleased(int keyCode) {
		int idx = keyCodeToMask(keyCode);
		keyMask &= (~idx);
		queueKey(keyMask);
	}



	/**
	 * Touches in the bottom-left and bottom-right corners of a 320 by 240 layout act as key codes
	 * -6 and -7.
	 */
	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);

		if ((x < 20) && (y > 230)) {
			keyPressed(-6);
		} else if ((x > 300) && (y > 230)) {
			keyPressed(-7);
		}
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);

		if ((x < 20) && (y > 230)) {
			keyReleased(-6);
		} else if ((x > 300) && (y > 230)) {
			keyReleased(-7);
		}
	}

	/**
	 * Runs a collection, then yields up to ten times, stopping early once free memory reads lower
	 * than before the call.
	 */
	private static void collectGarbage() {
		long free = Runtime.getRuntime().freeMemory();

		System.gc();
		for (int idx = 0; idx < 10;
				idx++) {
			Thread.yield();

			if (Runtime.getRuntime().freeMemory() < free) {
				break;
			}
		}
	}

	/**
	 * The first call stops the music and starts worker 3; a later call after its status reads 2
	 * exits the game, and a call while it is still running does nothing.
	 */
	private static void openMoreGames() {
		if (asyncTask == null) {
			stopAllMusic(-1);
			asyncTask = new PurchaseThread(3);
			asyncTask.start();
		} else if (asyncTask.status == 2) {
			asyncTask = null;
			exitGame();
		}
	}

	/**
	 * Throws any Throwable without declaring it: E is inferred as an unchecked type at the call
	 * site and the cast is erased, so the original exception propagates unchanged. Writing throw
	 * rethrow(e) tells the compiler the method ends there.
	 */
	private static <E extends Throwable> RuntimeException rethrow(Throwable e)
			throws E {
		throw ((E) e);
	}
}
