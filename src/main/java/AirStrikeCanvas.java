/*
 * Runs the whole game on one full-screen MIDP canvas as a frame-driven state machine. run() paces
 * frames to at least 66 ms, calls repaint and reschedules itself with Display.callSerially.
 * paint() renders into a 134x176 back buffer through drawCurrentScreen, which switches on
 * screenState and its per-screen sub-step menuStep, then latches key input with updateInput and
 * copies the buffer to the display. Almost all state is static and shared: boot (17, 1, 2), menus
 * (3, 15), level loading (4), play (5), end-of-mission screens (6, 8), dialog (10) and mission
 * setup (16) hand over by assigning screenState and menuStep, which the next frame acts on. Level
 * assets are loaded one piece per frame into Sprite.sharedBuffer and a 144x176 wrap-around tile
 * buffer. Objects live in a 96-slot array split into fixed, pool and effect regions, and progress
 * and high scores round-trip through one RecordStore record.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AirStrikeCanvas extends Canvas implements Runnable {
	/**
	 * Owning MIDlet; run() reschedules itself through this MIDlet's Display and calls its
	 * destroyApp once running turns false, then drops the reference.
	 */
	public static GloftHAWX midlet;
	/**
	 * State number that drawCurrentScreen dispatches on. It starts at 17, the boot step that shows
	 * the logo and loads the font and strings before moving on to states 1 and 2.
	 */
	public static int screenState = 17;
	/**
	 * Copy of screenState taken at the top of each drawCurrentScreen call. The switch runs on this
	 * copy, so an assignment to screenState made mid-frame only takes effect on the next frame;
	 * drawTopBar also reads it to choose how to repaint the backdrop.
	 */
	public static int lastScreenState = -1;
	public static Graphics currentGraphics;
	public static int stageIndex;
	public static int worldIndex = 0;
	public static int textOffset = 0;
	public static boolean running;
	public static long frameTick;
	static long frameStartTime;
	/**
	 * Input model: keyPressedBits and keyReleasedBits collect mapKey bits from key events between
	 * frames. updateInput copies them into keysPressed and keysReleased once per paint, keeps
	 * keysHeld as held plus pressed minus released, and sets keysDown to their union.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keysDown;
	/**
	 * Raw key code minus 50, so the key with code 50 gives 0; cycleNameChar uses it as an index
	 * into charTable.
	 */
	public static int keyCode;
	public static int keysReleased;
	public static int keyPressedBits;
	public static int keyReleasedBits;
	public static int keyActionCode;
	public static int idleFrames;
	/**
	 * Per-frame update and draw order, rebuilt by state 5: entries below staticEnd are the fixed
	 * slots, then pool slots that passed the sweep (ending at visibleCount), then live effect
	 * slots (ending at drawCount).
	 */
	public static int[] activeObjectIndexes;
	/**
	 * All game objects in 96 slots after initObjects: 0 camera, 1 the type-3 object, 2 player, 3 a
	 * persistent type-9 object, 4 and 5 the wingmen, 6–45 the pool handed out by findFreeSlot, and
	 * 46–95 the effect area used by spawnEffect.
	 */
	public static GameObject[] objects;
	public static int objectStart;
	/**
	 * Slots below staticCount (6) are fixed; findFreeSlot searches staticCount..objectLimit-1, and
	 * objectLimit (46) is also the floor of the effect area.
	 */
	public static int staticCount;
	public static int objectLimit;
	/**
	 * Index in activeObjectIndexes where each frame starts appending pool and effect slots after
	 * the fixed ones.
	 */
	public static int staticEnd;
	public static int visibleCount;
	public static int drawCount;
	/**
	 * Draw lists per layer: enterLevel allocates 7 lists of 70 slot indexes and gameplay refills
	 * them every frame; drawGameplay walks layer 0 first, so higher layers cover lower ones.
	 */
	public static int[][] layerLists;
	public static int[] layerCounts;
	public static int playerObjectIndex;
	/**
	 * Lowest slot of the effect area, which spans dynamicStart..objects.length-1. spawnEffect
	 * lowers it to claim a slot and the gameplay sweep raises it again as removed effects are
	 * swapped down; equal to objects.length means no live effects.
	 */
	public static int dynamicStart;
	public static int leftWingmanIndex;
	public static int rightWingmanIndex;
	public static int groupIndex;
	public static int headIndex;
	public static int tailIndex;
	public static int cursorIndex;
	public static int limitIndex;
	public static GameObject playerObject;
	public static GameObject targetObject;
	/**
	 * Filled by loadLevelTable: 99 groups of 13-byte records, each group sized by a count byte
	 * read from the file.
	 */
	public static byte[][][] levelTable = new byte[99][][];
	/**
	 * Camera top-left in 24.8 fixed point: the pixel is scrollX >> 8, and the 134x167 play view is
	 * 34304 x 42752 in these units.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Countdown for the screen flash in drawGameplay; -1 means off, and while it runs every even
	 * value paints the play area white instead of tiles.
	 */
	public static int flashFrames = -1;
	/**
	 * Countdown for screen shake; while 0 or more the tile layer shifts 3 px up or down on
	 * alternate frames, and the flash waits until it ends.
	 */
	public static int shakeFrames = -1;
	public static int tickCounterA;
	public static int tickCounterB;
	/**
	 * Frames until the HUD is forced to repaint; drawHud counts it down and sets hudDirty when it
	 * reaches 1.
	 */
	public static int hudRedrawTimer;
	/**
	 * Rank pips shown in the HUD; drawHud draws pips 0 to min(rankLevel, 5) and animates each
	 * change.
	 */
	public static int rankLevel;
	public static int livesLeft;
	public static boolean soundEnabled = true;
	public static int soundVolume;
	public static Random random = new Random();
	/**
	 * String table loaded by loadStringTable; nearly all on-screen text, file names and menu
	 * labels are fetched from it by index.
	 */
	public static String[] strings;
	/**
	 * Sprite cache indexed by sprite id; null entries are unloaded, and drawSpriteFrame skips
	 * them.
	 */
	public static Sprite[] sprites = new Sprite[58];
	/**
	 * Set by enterLevel on a checkpoint restart; while set, type-2 objects that spawn are removed
	 * at once, and the next gameplay frame clears it.
	 */
	public static boolean objectsReset;
	/**
	 * Row selector for GameData.livesOptions, chainSpacing and the 7-entry groups of
	 * GameData.scoreTable; chosen in state 16 step 1 and saved in saveData[9].
	 */
	public static int selectedOption;
	public static boolean pauseAllowed = true;
	/**
	 * Off-screen 134x176 image every screen draws into through currentGraphics; paint copies it to
	 * the display at the end of each frame.
	 */
	static Image backBufferImage;
	static Graphics backBuffer;
	/**
	 * Sprite ids created and loaded one per frame in state 2, steps 0 to 2.
	 */
	static final byte[] preloadSpriteIds = {9, 28, 56};
	/**
	 * Sprites to load for each stage, one per step of advanceLoadQueue: the low byte is the sprite
	 * id, bits 8–15 and 16–23 are passed to a second load call when bits 16–23 are nonzero. For
	 * example 10 | 0x20000 loads sprite 10 and then calls load(1, 0, 2, 0, false).
	 */
	static final int[][] levelSpawns = {{14, 25, 12, 10 | 0x20000, 8 | 0x20000, 11 | 0x20000}, {14, 25, 12, 10 | 0x20000, 52 | 0x20000, 32 | 0x20000},
			{14, 25, 12, 21 | 0x20000, 8 | 0x20000, 11 | 0x20000, 35 | 0x20000, 10 | 0x20000},
			{14, 25, 12, 21 | 0x20000, 52 | 0x20000, 32 | 0x20000, 35 | 0x20000, 10 | 0x20000, 33, 34},
			{14, 25, 12, 10 | 0x20000, 8 | 0x20000, 11 | 0x20000, 35 | 0x20000}, {14, 25, 12, 21 | 0x20000, 52 | 0x20000, 32 | 0x20000},
			{14, 25, 12, 10 | 0x20000, 8 | 0x20000, 11 | 0x20000, 35 | 0x20000},
			{14, 25, 12, 21 | 0x20000, 52 | 0x20000, 32 | 0x20000, 35 | 0x20000, 10 | 0x20000},
			{14, 25, 12, 10 | 0x20000, 8 | 0x20000, 11 | 0x20000, 35 | 0x20000}};
	/**
	 * Sub-step of the current screen, reused by almost every state with its own meaning. It starts
	 * at -3, so boot state 17 only shows the logo for two frames before it starts loading.
	 */
	static int menuStep = -3;
	static int introTick;
	static int introEnd;
	/**
	 * Screen and sub-step to return to, saved by enterPauseScreen before it switches to reload
	 * state 19 and restored when that state reaches step 4.
	 */
	static int returnScreen;
	static int returnStep;
	static boolean resumeMission;
	/**
	 * Intro splash assets used by states 17 and 1; state 1 sets them back to null once the last
	 * phase ends.
	 */
	static String loadingTitle = null;
	static String loadingSubtitle = null;
	static Image loadingImage = null;
	/**
	 * Overlay-menu action chosen from this frame's keys in state 15; it is always reset to 0 after
	 * OverlayMenu.handleKey has seen it.
	 */
	static int pendingAction = 0;
	/**
	 * World-map node centres as x,y pairs for the nine stages; node i sits at (nodePositions[2i],
	 * nodePositions[2i+1]).
	 */
	static int[] nodePositions = {24, 96, 44, 80, 30, 56, 60, 40, 84, 60, 100, 84, 96, 28, 70, 18, 108, 48};
	static long introStartTime;
	/**
	 * Intro splash phase 0–3; state 1 shows each phase for 3.5 seconds, measured from
	 * introStartTime.
	 */
	static int introPhase;
	/**
	 * Cut-scene bar step 0–5, 4 px of bar per step; it grows while a scene runs and shrinks
	 * afterwards, and pausing is blocked until it is back to 0.
	 */
	static int letterboxStep;
	/**
	 * Set when the player skips a cut-scene; gameplay drawing is suppressed until the scene object
	 * reports it is done.
	 */
	static boolean sceneSkipped;
	/**
	 * Paging state for the mission text in loading state 4: pixel offset of the page shown, total
	 * text height, and the introTick of the last page turn.
	 */
	public static int scrollOffset = 0;
	public static int scrollHeight = 0;
	public static int scrollLastTick;
	/**
	 * Remaining frames of tile-sheet flicker; drawGameplay swaps the second sheet on odd and even
	 * counts and stops at 0.
	 */
	static int flickerCount;
	/**
	 * Preview objects for the four planes on the selection screen, created in state 16 step 7 and
	 * cleared when the selection is confirmed or cancelled.
	 */
	static GameObject[] planeSlots = new GameObject[4];
	static int selectedPlane;
	/**
	 * Sprite ids of the selectable planes, also used as the player object's type; id 41 needs a
	 * different pair of load calls wherever it is loaded.
	 */
	static final byte[] planeIds = {41, 38, 39, 40};
	static final int[] planeNameIndexes;
	/**
	 * Two rating values (1–3) per plane, read as planeLevels[2 * plane] and planeLevels[2 * plane
	 * + 1] to draw the filled pips.
	 */
	static final byte[] planeLevels;
	static final int[] planeStringIds;
	static final int[] planeDescIds;
	static final byte[] planeSprites;
	/**
	 * X of the scrolling plane description; it moves 2 px left per frame and resets to 134
	 * whenever the plane changes or the text has passed the left edge.
	 */
	static int descX;
	/**
	 * Eased cursor position on the world map, moved halfway toward the selected node each frame.
	 */
	static int cursorDrawX;
	static int cursorDrawY;
	/**
	 * Y of the first briefing line on the world map; it drops by 1 per frame and resetScrollText
	 * sets it back to 151.
	 */
	static int briefingTextY;
	static boolean mapDrawn;
	/**
	 * Tutorial props: the second demonstration object and a counter that, once started by the
	 * requested action, advances the tutorial after 30 frames.
	 */
	static GameObject previewObject;
	static int previewTimer;
	static boolean fireLatched;
	/**
	 * Top y of the scrolling help text; restarts at 160 and moves up 2 px per frame.
	 */
	static int helpScrollPos;
	/**
	 * Help text split into lines at each '^' by buildHelpText; up to 300 lines, lineCount of them
	 * in use.
	 */
	static String[] wrappedLines;
	static int lineCount;
	static int totalTextHeight;
	/**
	 * When set, the help scroll returns to the main menu after one full pass instead of looping.
	 */
	static boolean helpScrollPending;
	/**
	 * Portrait images for the dialog panels; loading state 4 fills both with the same image.
	 */
	static Image leftPortrait;
	static Image rightPortrait;
	/**
	 * Index in strings of the first dialog line; line n is strings[dialogStringBase + n].
	 */
	static int dialogStringBase;
	static boolean dialogShowing;
	static boolean dialogClosing;
	/**
	 * Frame counter for the dialog: a confirm key sets it to 30, and reaching 30 turns the page,
	 * so pages also turn on their own after about 30 frames.
	 */
	static int inputDelay;
	/**
	 * Whose line is current; the typing flags mark which panel shows the just-finished line stored
	 * in finishedLine.
	 */
	static boolean leftSpeakerTurn;
	static boolean loadAfterDialog;
	static int dialogLineCount;
	static int dialogLineIndex;
	static boolean leftTyping;
	static boolean rightTyping;
	static String finishedLine;
	/**
	 * Portrait x positions: the left one slides from 134 to 2 and the right one from -54 to 78, 30
	 * px per frame.
	 */
	static int leftPortraitX;
	static int rightPortraitX;
	/**
	 * Rank-change animation in drawHud: the rank last drawn, the frame counter and length of the
	 * animation, whether it runs, and the pip it plays on.
	 */
	static int lastRankDrawn;
	static int rankAnimTick;
	static int rankAnimLen;
	static boolean rankAnimating;
	static int rankAnimFrom;
	/**
	 * Forces drawHud to repaint the rank strip; drawHud clears it after each call.
	 */
	static boolean hudDirty;
	/**
	 * Requests a full repaint of the background on the next frame in screens that normally redraw
	 * only part of the display.
	 */
	static boolean needRedraw;
	/**
	 * Position in the current stage's levelSpawns row; releaseSprites also uses it as a loop
	 * counter and leaves it at 0, which advanceLoadQueue relies on.
	 */
	static int spawnIndex;
	static final int[] stageWorlds;
	/**
	 * Tile sheet sources: stageTiles gives two ids per world. An id below 10 names a file in
	 * tileFiles directly; an id of 10 or more uses id / 10 as the file and id % 10 as the palette
	 * passed to buildTileImage, so 51 means file 5, palette 1. The second id -1 means the first
	 * sheet is reused.
	 */
	static final String[] tileFiles;
	static final int[][] stageTiles;
	public static Image tileImage1;
	public static Image tileImage2;
	/**
	 * Enables the tile-sheet flicker in drawGameplay, which needs both tileImage1 and tileImage2.
	 */
	public static boolean tileFlicker;
	/**
	 * Per-screen frame counter: it throttles loading in state 4, animates the results tally in
	 * state 8 and steps the loaders in states 10 and 16.
	 */
	public static int stateTick;
	/**
	 * GameObject.score at the start of the current mission; quitting from state 7 restores it.
	 */
	public static int savedScore;
	/**
	 * Scene chunk bytes: a slice of Sprite.sharedBuffer starting at levelDataOffset, or a separate
	 * array when the shared buffer lacks room.
	 */
	static byte[] levelBuffer;
	/**
	 * Record offset of each object template in levelBuffer, relative to levelDataOffset.
	 */
	static int[] levelOffsets;
	static int objectCount;
	static int cameraPointCount;
	/**
	 * Flags per object template: 0x80 persistent, 0x40 has a chain, 0x20 linked and 0x10 not
	 * linked, 8 chain spawned, 2 removed for good, 1 spawned or never spawned by the view scan.
	 * Gameplay spawns a template only while 0x80, 0x20, 2 and 1 are all clear.
	 */
	public static byte[] objectFlags;
	/**
	 * Four fixed-point world bounds per template (min x, min y, max x, max y), filled only for
	 * templates that are neither linked nor persistent and tested by isObjectInView.
	 */
	public static int[] objectBounds;
	/**
	 * Per-slot state; bit 0x80 marks a slot in use, and freeObject clears the byte.
	 */
	public static byte[] objectStates;
	/**
	 * Object running the current cut-scene; while it is set, gameplay updates only a few object
	 * types and blocks pausing.
	 */
	public static GameObject sceneObject;
	/**
	 * Extra resource blocks read after the scene chunk; only those flagged in chunkNeeded by a
	 * scene object are kept, the rest are skipped.
	 */
	public static byte[][] resourceChunks;
	public static int resourceCount;
	private static boolean[] chunkNeeded;
	/**
	 * The type-0 object from the level, kept in slot 0; enterLevel moves it to the checkpoint
	 * position and the scroll follows it.
	 */
	static GameObject cameraObject;
	static int levelDataOffset;
	/**
	 * Checkpoint positions as x,y pairs in template order, ending with a -1,-1 pair.
	 */
	public static int[] cameraPoints;
	/**
	 * Eleven parameter bytes per checkpoint copied from the template's params[1..11]; enterLevel
	 * reads bytes 6, 8 and 10 of each group.
	 */
	public static byte[] cameraPointData;
	public static final byte[] noBytes1;
	/**
	 * Shared bounds array given to every effect by spawnEffect: 4 px each way from the position.
	 */
	public static final byte[] effectBounds;
	public static final byte[] noBytes3;
	/**
	 * Tile map, two bytes per cell starting at mapDataOffset: in the first byte 0x80 mirrors, 0x40
	 * flips, 0x20 selects the second sheet and the low 5 bits mark a solid tile; the second byte
	 * is the tile index.
	 */
	public static byte[] mapData;
	public static int mapCols;
	public static int mapRows;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int mapFixedWidth;
	static int mapDataOffset;
	/**
	 * Bytes of Sprite.sharedBuffer taken by the current level: loadTiles sets it to the tile data
	 * size, then loadMapFile and loadSceneChunk append after it in that order.
	 */
	static int bufferUsed;
	/**
	 * Tile data tables from loadTiles: the first tileSetCount entries of tileIndexMap give each
	 * set's starting position in the map, later entries are offsets into tileSource; tileAttrs
	 * holds each set's attribute bytes starting at tileOffsets[set].
	 */
	static short[] tileIndexMap;
	static byte[] tileSource;
	static short[] tileOffsets;
	static byte[] tileAttrs;
	static int tileSetCount;
	/**
	 * Tile range currently rendered into the wrap-around buffer; drawTiles compares it with the
	 * new view to redraw only newly exposed rows and columns.
	 */
	private static int viewTileX;
	private static int viewTileY;
	private static int viewTileEndX;
	private static int viewTileEndY;
	public static boolean viewDirty;
	/**
	 * Offsets added to world pixels before wrapping into the 144x176 buffer; drawTiles changes
	 * them after a camera jump so tiles already drawn stay usable.
	 */
	public static int scrollDeltaY;
	public static int scrollDeltaX;
	/**
	 * Tile sheets for renderTileRange, 8x8 tiles laid out tileCols per row.
	 */
	public static Image tileSheet1;
	public static Image tileSheet2;
	public static int tileCols1;
	public static int tileCols2;
	/**
	 * 144x176 image that holds the wrap-around tile layer during play and pre-rendered menu and
	 * map backdrops outside it; tileGraphics draws into it.
	 */
	private static Image fullscreenBuffer;
	public static Graphics tileGraphics;
	/**
	 * Mission progress counts; computeScore turns progressValue into a percentage of progressMax.
	 */
	public static int progressMax;
	public static int progressValue;
	/**
	 * Results values: computeScore leaves this mission's total in missionScore and the sum of all
	 * stage bests in totalScore.
	 */
	public static int totalScore;
	public static int missionScore;
	public static int killScore;
	public static int bonusScore;
	public static int rankValue;
	/**
	 * Medal frame for sprite 37 set by computeScore: 15 none, then 14, 13, 12 as each threshold is
	 * reached.
	 */
	public static int medalTier;
	/**
	 * Shows the high-score name entry inside state 6 instead of the normal end-of-mission flow.
	 */
	public static boolean showNameEntry;
	static int rankPosition;
	/**
	 * Cumulative end offsets (two bytes each) of the entries in the file being read; each offset
	 * is the previous entry's end plus its length.
	 */
	static byte[] indexTable;
	/**
	 * Byte length of the chunk opened by openChunk; loadTiles also uses it as a scratch length.
	 */
	static int chunkSize;
	static DataInputStream dataStream;
	/**
	 * Seven-key sequences checked by updateCheatSequence: the first in state 16, the second during
	 * play. The values are mapKey bits for key codes 49, 51, 55 and 57.
	 */
	static final int[] unlockCheatKeys;
	static final int[] invincibleCheatKeys;
	/**
	 * Number of sequence keys matched so far; any other key resets it, and enterScreen resets it
	 * too.
	 */
	static int cheatProgress;
	public static boolean cheatUnlocked;
	static int cheatSpeedScale;
	static int cheatDamageScale;
	/**
	 * While set, keyPressed ignores key events; set when moving to the results screen and cleared
	 * after its first row has counted up.
	 */
	static boolean menuLocked;
	/**
	 * Menu rows of 7 bytes. A menu header row has its item count in column 5, parent menu in
	 * column 3 and saved cursor in column 4, and its items follow it. An item row holds the label
	 * action in column 0, soft-key icons in columns 2 and 3, kind in column 4 (1 submenu, 2
	 * command, 3 option), target in column 5 and current value in column 6.
	 */
	public static byte[] menuTable;
	/**
	 * Frames left of the unlock highlight; completeStage sets it to 12 and drawWorldMap counts it
	 * down.
	 */
	static int flashTimer;
	/**
	 * Tutorial page 0–4 run by drawPreviewScene.
	 */
	static int previewState;
	/**
	 * Makes enterScreen start the menu track once when the main menu next opens.
	 */
	static boolean menuMusicPending;
	/**
	 * Header row in menuTable of the menu on screen; item rows follow at currentMenu + 1.
	 */
	public static int currentMenu;
	public static int menuCursor;
	/**
	 * 0 while the title screen waits for any key; afterwards the menu is drawn and takes input.
	 */
	public static int titleDismissed;
	/**
	 * True while the menus are drawn over the paused game instead of over the menu backdrop.
	 */
	public static boolean inPauseMenu;
	public static int scoreCache;
	public static boolean volumeChanged;
	/**
	 * Animated y of the selection highlight; it eases halfway toward the focused item each frame.
	 */
	public static int cursorY;
	static int blinkTick;
	static boolean menuInputEnabled;
	/**
	 * Confirm or back key latched by updateMenu and acted on in the same call.
	 */
	static int menuAction;
	/**
	 * How the plane selection continues after confirming: quickStart loads the level straight
	 * away, campaignMode goes to the world map, otherwise the tutorial prompt comes next.
	 */
	static boolean campaignMode;
	static boolean quickStart;
	/**
	 * Glyph frame lookups used by drawText for characters outside the ASCII range.
	 */
	private static final short[] latin1Map;
	private static final short[] cyrillicMap;
	/**
	 * Height of one text line, refreshed from the font sprite on every drawText call.
	 */
	public static int lineHeight;
	/**
	 * Makes drawText draw every glyph with palette 2 while it is set.
	 */
	public static boolean highlightText;
	/**
	 * Paging window for dialog text: drawText with paged set starts at textSegStart, stores where
	 * it stopped in textSegEnd and sets textSegDone once the string is finished.
	 */
	public static int textSegStart;
	public static int textSegEnd;
	public static boolean textSegDone;
	/**
	 * Result of drawText with palette -2: the text wrapped to the given width, with '^' between
	 * lines.
	 */
	static String overflowText;
	/**
	 * Six-character high-score name; '\0' marks an empty cell. nameBufferCopy holds a per-frame
	 * copy for drawing.
	 */
	private static char[] nameBuffer;
	private static char[] nameBufferCopy;
	private static int nameCursor;
	private static long nameLastInput;
	public static int lastKeyHeld;
	private static boolean nameDirty;
	/**
	 * Multi-tap letter ranges: digit key n cycles from charTable[n] up to the character before
	 * charTable[n + 1], so keyCode 0 gives A–C and keyCode 7 gives W–Z.
	 */
	private static final char[] charTable;
	/**
	 * Locks the last plane on the selection screen; stored in saveBuffer[176].
	 */
	static boolean skipLastPlane;
	static boolean winFlag;
	/**
	 * Opened and closed within each syncSaveStore call.
	 */
	static RecordStore saveStore;
	/**
	 * Stage i's completion bit is bit slotCols[i] of saveData[slotRows[i]]; with these tables that
	 * is bit 0 of byte i. Bit 0x20 of the same byte marks the stage unlocked.
	 */
	static final int[] slotRows;
	static final int[] slotCols;
	/**
	 * The stored record: bytes 0–55 mirror saveData, 56–175 mirror highScoreData, 176
	 * skipLastPlane, 177–179 flags read by the menus, 180 sound on or off.
	 */
	static byte[] saveBuffer;
	/**
	 * Progress block: bytes 0–8 stage flags, 9 selectedOption, 10 selectedPlane, 11 livesLeft, 12
	 * rankLevel, 13 low byte of the score, 14–19 player name, 20–55 nine 4-byte big-endian stage
	 * best scores.
	 */
	static byte[] saveData;
	/**
	 * Ten 12-byte high-score entries: byte 0 nonzero when used, byte 1 plane, bytes 2–7 name,
	 * bytes 8–11 big-endian score.
	 */
	static byte[] highScoreData;
	static byte saveIndex;
	/**
	 * Track recorded as playing; hideNotify copies it into pausedTrack so it can resume.
	 */
	public static int currentSound;
	public static byte[] titleSoundIds;
	public static byte[] soundIds;
	public static SoundManager audioPlayer;
	/**
	 * Set around hide and show events; the next paint clears keys and blanks the back buffer
	 * before drawing.
	 */
	public static boolean pendingRedraw;
	/**
	 * Track to restart when play resumes, or -1.
	 */
	public static int pausedTrack;
	/**
	 * Set between hideNotify and showNotify; paint draws nothing while it is set.
	 */
	public static boolean hidden;

	static {
		planeNameIndexes = new int[]{92, 93, 94, 95};
		planeLevels = new byte[]{2, 2, 3, 1, 1, 3, 3, 3};
		planeStringIds = new int[]{101, 102, 103, 104};
		planeDescIds = new int[]{96, 97, 98, 99};
		planeSprites = new byte[]{1, 2, 3, 4};
		mapDrawn = false;
		leftTyping = false;
		rightTyping = false;
		finishedLine = null;
		leftPortraitX = 134;
		rightPortraitX = -54;
		hudDirty = true;
		spawnIndex = 0;
		// Maps the world chosen on the map to the stage loaded; here each world loads the stage of
		// the same number.
		stageWorlds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
		tileFiles = new String[]{"/tile0.png", "/Submarine.PNG", "/Normandy.png", "", "",
				"/German_castle.hdp"};
		// Two sheet ids per world, decoded as described at tileFiles; for example world 2 uses
		// file 2 directly and file 0 as its second sheet.
		stageTiles = new int[][]{{0, -1}, {1, -1}, {2, 0}, {50, 51}, {0, 1}, {1, 2}, {2, -1}, {50, 51}, {0, 2}};
		stateTick = 0;
		savedScore = 0;
		noBytes1 = new byte[]{};
		effectBounds = new byte[]{-4, -4, 4, 4};
		noBytes3 = new byte[]{};
		showNameEntry = false;
		rankPosition = 0;
		unlockCheatKeys = new int[]{512, 2048, 32768, 131072, 32768, 2048, 512};
		invincibleCheatKeys = new int[]{131072, 32768, 2048, 512, 512, 2048, 131072};
		cheatProgress = 0;
		cheatUnlocked = false;
		cheatSpeedScale = 1;
		cheatDamageScale = 1;
		menuLocked = false;
		menuMusicPending = true;
		titleDismissed = 0;
		scoreCache = 0;
		blinkTick = 0;
		menuInputEnabled = true;
		campaignMode = false;
		quickStart = false;
		latin1Map = new short[]{};
		cyrillicMap = new short[]{181, 149, 150, 151, 152, 68, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166,
				167, 168, 169, 180, 170, 172, 173, 174, 175, 176, 177, 178, 179, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		lineHeight = 11;
		highlightText = false;
		textSegDone = false;
		nameBuffer = new char[6];
		nameBufferCopy = new char[6];
		nameLastInput = 0L;
		lastKeyHeld = 0;
		nameDirty = false;
		// Nine entries so that charTable[keyCode + 1] exists for keyCode 7, the last digit key
		// cycleNameChar accepts.
		charTable = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
		skipLastPlane = true;
		winFlag = false;
		saveStore = null;
		slotRows = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
		slotCols = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		// 182 bytes: 56 of progress, 120 of high scores and the flag bytes from 176 on.
		saveBuffer = new byte[182];
		saveData = new byte[56];
		highScoreData = new byte[120];
		saveIndex = 0;
		currentSound = -1;
		titleSoundIds = new byte[]{5};
		soundIds = new byte[]{0, 1, 2, 3, 4};
		pausedTrack = -1;
	}

	public AirStrikeCanvas(GloftHAWX owner) {
		// The back buffer must exist before the frame thread starts, since paint draws into it
		// from the first frame.
		backBufferImage = Image.createImage(134, 176);
		backBuffer = backBufferImage.getGraphics();
		setFullScreenMode(true);
		midlet = owner;
		running = true;
		Display.getDisplay(midlet).setCurrent(this);
		audioPlayer = new SoundManager();
		// Starts the loop: run executes once on this thread, then keeps rescheduling itself
		// through callSerially on the display thread.
		new Thread(this).start();
		OverlayMenu.init(midlet, this, 134, 176);
		// Loads the sound sets for ids -2 and 0 through SoundManager.loadSounds during
		// construction.
		loadSoundEffects(-2);
		loadSoundEffects(0);
	}

	/**
	 * One frame of the game loop: waits out the rest of the frame, asks for a repaint and queues
	 * itself behind it with callSerially, so frames never overlap. Once running is false it ends
	 * the MIDlet instead.
	 */
	public final void run() {
		if (running) {
			// each frame lasts at least 66 ms: the game is drawn for about 15 frames a second
			long wait = frameStartTime + 66L - System.currentTimeMillis();
			if (wait > 0L) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException exception) {}
			}
			frameStartTime = System.currentTimeMillis();
			frameTick += 1L;
			repaint();
			// callSerially runs this method again after pending paint events, so each repaint
			// finishes before the next frame is scheduled.
			Display.getDisplay(midlet).callSerially(this);
			return;
		}
		midlet.destroyApp(true);
		midlet = null;
	}

	/**
	 * Draws the current screen into the back buffer, then copies it to the display; nothing is
	 * drawn while the canvas is hidden.
	 */
	public final void paint(Graphics graphics) {
		currentGraphics = backBuffer;
		if (hidden) {
			return;
		}
		// After a show event the stale key state is dropped and the buffer is blanked so the
		// screen redraws from scratch.
		if (pendingRedraw && screenState >= 1) {
			clearKeys();
			pendingRedraw = false;
			currentGraphics.setClip(0, 0, 134, 176);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, 134, 176);
		}
		drawCurrentScreen();
		// Input is latched after the screen logic, so keys pressed during this frame are seen by
		// the next frame's drawCurrentScreen.
		updateInput();
		// Clears a 136x178 area, slightly larger than the buffer, before copying it at the
		// top-left (anchor 20 is TOP | LEFT).
		graphics.setClip(0, 0, 136, 178);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 136, 178);
		graphics.drawImage(backBufferImage, 0, 0, 20);
	}

	/**
	 * Runs one frame of the screen selected by screenState: each case draws its screen, advances
	 * its sub-step in menuStep and changes screenState when done. A title, if one of the cases set
	 * titleCode, is drawn last over everything.
	 */
	private static void drawCurrentScreen() {
		int titleCode = -1;
		if (screenState != lastScreenState) {
			lastScreenState = screenState;
		}
		textOffset = 0;
		switch (lastScreenState) {
			case 1: {
				long elapsed;
				// Time since the phase began, in tenths of a second; each of the four splash
				// phases stays up while this is under 35, that is 3.5 seconds.
				if ((elapsed = (System.currentTimeMillis() - introStartTime) / 100L) > -35L && elapsed < 35L) {
					if (introPhase == 0) {
						fillBox(16777215, -1, 0, 0, 134, 176);
						drawImageAt(loadingImage, (134 - loadingImage.getWidth()) / 2, (176 - loadingImage.getHeight()) / 2);
						break;
					}
					if (introPhase == 1) {
						fillBox(0, -1, 0, 0, 134, 176);
						drawText(loadingTitle, 0, 15, 134, 512, false, 1);
						break;
					}
					if (introPhase == 2) {
						fillBox(0, -1, 0, 0, 134, 176);
						sprites[57].drawFrame(currentGraphics, 1, 67, 88, 0, 0, 0);
						drawText(loadingSubtitle, 0, 100, 134, 512, false, 1);
						break;
					}
					if (introPhase == 3) {
						fillBox(0, -1, 0, 0, 134, 176);
						sprites[57].drawFrame(currentGraphics, 2, 67, 88, 0, 0, 0);
					}
					break;
				}
				// After phase 3 the splash assets are dropped, the menu table is loaded and the
				// sound row of the options menu (row 14, column 6) is set to match soundEnabled
				// before moving to state 2.
				if (introPhase < 3) {
					introPhase++;
					introStartTime = System.currentTimeMillis();
					break;
				}
				loadingImage = null;
				loadingTitle = null;
				loadingSubtitle = null;
				sprites[57] = null;
				loadMenuTable();
				setMenuValue(14, 6, soundEnabled ? 0 : 1);
				screenState = 2;
				menuStep = -2;
				fillBox(0, -1, 0, 0, 134, 176);
				drawProgressBar(menuStep, 4);
				break;
			}
			// Boot loading: step -2 waits for a choice of sound volume, then each step loads one
			// asset and draws progress out of preloadSpriteIds.length + 8, that is 11 steps.
			case 2:
				fillBox(0, -1, 0, 0, 134, 176);
				if (menuStep >= 0) {
					drawProgressBar(menuStep, preloadSpriteIds.length + 8);
				}
				if (menuStep == -2) {
					drawText(new StringBuffer().append(strings[38]).append(strings[39]).toString(), 0, 76, 134, 512, false, 1);
					drawSoftKeys(true, 95, 94);
					// The bit mapKey gives for key code 1 or -1 picks the default volume; the bit
					// for key code 4 or -4 keeps the current one. Either moves on to step -1.
					if (isKeyHeld(2097152)) {
						soundVolume = SoundManager.defaultVolume;
						setMenuValue(13, 6, 0);
						menuStep = -1;
					}
					if (isKeyHeld(1048576)) {
						soundVolume = SoundManager.currentVolume;
						setMenuValue(13, 6, 1);
						menuStep = -1;
					}
				} else if (menuStep >= 0 && menuStep < preloadSpriteIds.length) {
					sprites[preloadSpriteIds[menuStep]] = new Sprite(preloadSpriteIds[menuStep]);
					sprites[preloadSpriteIds[menuStep]].load(0, 0, -1, -1, true);
				} else if (menuStep == preloadSpriteIds.length) {
					sprites[20].load(0, 0, -1, -1, false);
				} else if (menuStep == preloadSpriteIds.length + 1) {
					sprites[36] = new Sprite(36);
					sprites[36].load(0, 0, -1, -1, false);
					sprites[36].load(1, 0, -1, -1, true);
				} else if (menuStep == preloadSpriteIds.length + 2) {
					sprites[36].load(1, 0, -1, -1, true);
				} else if (menuStep == preloadSpriteIds.length + 3) {
					sprites[37] = new Sprite(37);
					sprites[37].load(0, 0, -1, -1, true);
				} else if (menuStep == preloadSpriteIds.length + 4) {
					sprites[53] = new Sprite(53);
					sprites[53].load(0, 0, -1, -1, true);
				} else if (menuStep != preloadSpriteIds.length + 5) {
					if (menuStep == preloadSpriteIds.length + 6) {
						// Reads the level table and loads the saved progress; the next step writes
						// the save back, which creates the record on first run.
						loadLevelTable();
						syncSaveStore(false);
					} else if (menuStep == preloadSpriteIds.length + 7) {
						syncSaveStore(true);
					} else if (menuStep == preloadSpriteIds.length + 8) {
						buildHelpText();
						screenState = 3;
						enterScreen(3, 0);
						// Leaves menuStep at 1 after the increment below, as state 3 starts.
						menuStep = 0;
					}
				}
				// Step -2 never increments here, so the screen holds until a volume choice sets
				// menuStep to -1.
				if (menuStep >= -1) {
					menuStep++;
				}
				break;
			case 3:
				updateSelectionScreen();
				break;
			// Level loading: one step every 5 frames, with input discarded meanwhile. Steps: 0
			// frees menu assets, 1 and 2 load the tile sheets, 3 loads the stage's sprites one per
			// visit, 4 loads the player sprite, tile data and map, 5 the portrait, 7 the level
			// data, 8 the object slots, and 9 waits for the progress animation before starting
			// play.
			case 4:
				if (stateTick < 5) {
					stateTick++;
					clearKeys();
					return;
				}
				needRedraw = true;
				if (menuStep == 0) {
					introTick = menuStep;
					// introEnd is the number of introTick steps the load takes, 9 fixed steps plus
					// one per sprite to load, but at least 14; stage 0 with 6 sprites gives 15.
					introEnd = 9 + levelSpawns[stageIndex].length;
					if (introEnd < 14) {
						introEnd = 14;
					}
					unloadSprite(36);
					unloadSprite(37);
					unloadSprite(53);
					clearWrappedLines();
					releaseSound(5);
				} else if (menuStep == 3) {
					// advanceLoadQueue loads one sprite per visit; the decrement here and the
					// increment below keep menuStep at 3 until the queue empties, when
					// advanceLoadQueue itself moves the step on.
					advanceLoadQueue();
					menuStep--;
				} else if (menuStep == 4) {
					if (sprites[planeIds[selectedPlane]] == null) {
						sprites[planeIds[selectedPlane]] = new Sprite(planeIds[selectedPlane]);
						if (planeIds[selectedPlane] == 41) {
							sprites[planeIds[selectedPlane]].load(1, 0, -1, -1, false);
							sprites[planeIds[selectedPlane]].load(0, 0, -2, 1, true);
						} else {
							sprites[planeIds[selectedPlane]].load(0, 0, -1, -1, true);
						}
					}
					// Tiles, map and scene chunk are packed into Sprite.sharedBuffer in this
					// order, each after the bytes the previous one used, so bufferUsed must start
					// at 0 here and step 7 must come after step 4.
					bufferUsed = 0;
					loadTiles();
					loadMapFile();
					leftWingmanIndex = 0;
				} else if (menuStep == 1) {
					try {
						int tileId;
						// Sheet ids are looked up by worldIndex; an id of 10 or more reads up to
						// 16000 bytes of the file id / 10 and rebuilds the sheet with palette id %
						// 10.
						if ((tileId = stageTiles[worldIndex][0]) < 10) {
							tileSheet1 = Image.createImage(tileFiles[tileId]);
						} else {
							InputStream stream = openStream(tileFiles[tileId / 10]);
							byte[] tileBytes = new byte[16000];
							stream.read(tileBytes, 0, 16000);
							closeSilently(stream);
							if (tileId % 10 == 0) {
								tileImage1 = buildTileImage(tileBytes, 0);
								tileSheet1 = tileImage1;
							} else {
								tileImage1 = buildTileImage(tileBytes, 1);
								tileSheet1 = tileImage1;
							}
						}
						// Tiles are 8 px wide, so a 128 px sheet holds 16 tiles per row for
						// renderTileRange.
						tileCols1 = tileSheet1.getWidth() / 8;
					} catch (Exception exception) {}
				} else if (menuStep == 2) {
					try {
						int tileId;
						if ((tileId = stageTiles[worldIndex][1]) != -1) {
							if (tileId < 10) {
								tileSheet2 = Image.createImage(tileFiles[tileId]);
							} else {
								InputStream stream = openStream(tileFiles[tileId / 10]);
								byte[] tileBytes = new byte[16000];
								stream.read(tileBytes, 0, 16000);
								closeSilently(stream);
								if (tileId % 10 == 0) {
									tileImage2 = buildTileImage(tileBytes, 0);
									tileSheet2 = tileImage2;
								} else {
									tileImage2 = buildTileImage(tileBytes, 1);
									tileSheet2 = tileImage2;
								}
							}
							tileCols2 = tileSheet2.getWidth() / 8;
						} else {
							tileSheet2 = tileSheet1;
							tileCols2 = tileCols1;
						}
					} catch (Exception exception) {}
				} else if (menuStep == 5) {
					try {
						if (leftPortrait == null) {
							// Both dialog portraits use the same image, named by the string for
							// the selected plane; it is loaded only once per level.
							rightPortrait = leftPortrait = Image.createImage(strings[planeStringIds[selectedPlane]]);
						}
					} catch (Exception exception) {}
				} else if (menuStep != 6) {
					if (menuStep == 7) {
						loadLevelData(stageIndex);
					} else if (menuStep == 8) {
						initObjects();
					} else if (menuStep == 9) {
						// Play starts only when the progress counter has reached the end of the
						// load; until then the step repeats.
						if (introTick >= introEnd - 1) {
							enterLevel(false);
							clearKeys();
							screenState = 5;
							menuStep = -1;
						} else {
							menuStep--;
						}
					}
				}
				stateTick = 0;
				menuStep++;
				introTick++;
				if (needRedraw) {
					needRedraw = false;
					fillBox(0, -1, 0, 0, 134, 176);
					drawText(strings[86], 0, 135, 134, 512, false, 1);
					// The progress animation frame is introTick scaled onto the animation's
					// frames, reaching the last frame at introTick 14.
					sprites[56].drawAnimFrame(currentGraphics, 0, (introTick < 14 ? introTick : 14) * (sprites[56].getAnimLength(0) - 1) / 14, 67, 152, 0, 0, 0);
					drawText(strings[109 + worldIndex * 3], 0, 5, 134, 512, false, 1);
					drawText(strings[109 + worldIndex * 3 + 1], 0, 18, 129, 512, false, 1);
					// the mission description pages through a clipped window while loading
					int clipH = 94 / lineHeight * lineHeight;
					// The mission text is shown through a clip 94 px tall rounded down to whole
					// lines: with 11 px lines that is 88 px, 8 lines.
					currentGraphics.setClip(0, 41, 134, clipH);
					if (introTick == 1) {
						scrollOffset = 0;
						scrollLastTick = 0;
						// Measures the full text once at the start: the upper 16 bits of
						// drawText's result are the y below the last line.
						scrollHeight = (drawText(strings[109 + worldIndex * 3 + 2], 0, 41, 134, 512, false, 1) >> 16) - 41;
					}
					int pages;
					// Number of pages, rounded up: 150 px of text in an 88 px window gives 2
					// pages.
					if ((pages = scrollHeight / clipH) * clipH != scrollHeight) {
						pages++;
					}
					// The pages share 14 progress steps, so 2 pages turn every 7 steps and the
					// last page stays once reached.
					int scrollEvery = 14 / pages;
					System.out.println(new StringBuffer().append(" ").append(introTick).toString());
					if (introTick - scrollLastTick == scrollEvery) {
						scrollOffset += clipH;
						if (scrollOffset >= clipH * pages) {
							scrollOffset -= clipH;
						}
						scrollLastTick = introTick;
					}
					drawText(strings[109 + worldIndex * 3 + 2], 0, 41 - scrollOffset, 134, 512, false, 1);
					currentGraphics.setClip(0, 0, 134, 176);
				}
				drawSoftKeys(true, 255, 255);
				break;
			// One frame of play: builds this frame's object and layer lists, spawns templates that
			// have come into view, retires objects that have left it, updates objects (or the
			// cut-scene), draws everything and checks the pause key.
			case 5: {
				int visibleTotal = 0;
				int listEnd = staticEnd;
				// Counts restart from 0 every frame; the list arrays are reused and simply
				// overwritten.
				layerCounts = new int[layerLists.length];
				// The player is listed first in its layer, so objects later in the same layer draw
				// over it.
				layerLists[playerObject.layer][layerCounts[playerObject.layer]++] = playerObjectIndex;
				for (int i = 0; i < objectCount; i++) {
					// A template is spawned when none of bits 2, 0x20, 1 and 0x80 is set and its
					// precomputed bounds overlap the view; spawnObject then sets bit 1 so it is
					// not spawned again.
					if ((objectFlags[i] & 2) == 0 && (objectFlags[i] & 0x20) == 0 && (objectFlags[i] & 1) == 0 && (objectFlags[i] & 0x80) == 0
							&& isObjectInView(i)) {
						spawnObject(i, 0);
					}
				}
				// Sweep of the pool slots in use: removed objects are freed, the rest are put on
				// this frame's lists according to their kind.
				for (int slot = staticCount; slot < objectLimit; slot++) {
					if ((objectStates[slot] & 0x80) != 0) {
						if (objects[slot].removed) {
							// A removed chain member is unlinked by joining its parent to its next
							// link; if it still had health, bit 8 of its template is cleared so
							// the chain is no longer marked as spawned.
							if (objects[slot].hasChain) {
								if (objects[slot].parent != null) {
									objects[slot].parent.nextIndex = objects[slot].nextIndex;
								}
								if (objects[slot].nextIndex != -1) {
									objects[objects[slot].nextIndex].parent = objects[slot].parent;
								}
								if (objects[slot].health > 0) {
									objectFlags[objects[slot].templateIndex] &= 0xf7;
								}
							}
							freeObject(slot);
							// Bit 2 keeps the template from being spawned again by the view scan;
							// freeObject only clears the state byte, so templateIndex is still
							// readable here.
							if (objects[slot].templateIndex != -1) {
								objectFlags[objects[slot].templateIndex] |= 2;
							}
						} else if (objects[slot].persistent) {
							// Persistent objects stay listed whether or not they are on screen.
							activeObjectIndexes[listEnd++] = slot;
							int layer;
							if ((layer = objects[slot].layer) >= 0) {
								layerLists[layer][layerCounts[layer]++] = slot;
							}
						} else if (!objects[slot].linked) {
							// A free object that is on screen is listed; one that was seen before
							// and has left the view is removed and freed on the next sweep. One
							// never seen yet is kept unlisted until it scrolls in.
							if (isObjectVisible(objects[slot])) {
								if (objects[slot].type == 2) {
									// Type-2 objects are updated but added to no layer, so they
									// are not drawn.
									activeObjectIndexes[listEnd++] = slot;
								} else {
									// During a cut-scene whose first phase or attack flag is set,
									// objects are listed without being activated.
									if (sceneObject == null || (GameObject.scenePhaseFlags == null || GameObject.scenePhaseFlags.length <= 0 || !GameObject.scenePhaseFlags[0])
											&& (GameObject.sceneAttackFlags == null || GameObject.sceneAttackFlags.length <= 0 || !GameObject.sceneAttackFlags[0])) {
										objects[slot].activate(false);
									}
									int layer;
									if ((layer = objects[slot].layer) >= 0) {
										layerLists[layer][layerCounts[layer]++] = slot;
									}
									activeObjectIndexes[listEnd++] = slot;
								}
							} else if (objects[slot].wasVisible) {
								objects[slot].removed = true;
							}
						} else if (!isObjectVisible(objects[slot]) && objects[slot].wasVisible) {
							// Linked objects are removed once they leave the view after having
							// been seen.
							objects[slot].removed = true;
						} else {
							activeObjectIndexes[listEnd++] = slot;
							int layer;
							if ((layer = objects[slot].layer) >= 0) {
								layerLists[layer][layerCounts[layer]++] = slot;
							}
						}
					}
				}
				if (objectsReset) {
					objectsReset = false;
				}
				visibleCount = listEnd;
				// Effects that leave the view are removed and swapped down to dynamicStart, which
				// then rises by one, so the live effects stay packed at the top of the array with
				// their slot fields updated.
				for (int i = dynamicStart; i < objects.length; i++) {
					if (!objects[i].removed) {
						// Effects with the single flags value -2147483568 are kept until they have
						// been seen and have left the view again; other effects with no bits in
						// 0xff0000 go as soon as they are out of view.
						if (objects[i].effectFlags == -2147483568) {
							if (!isObjectVisible(objects[i]) && objects[i].wasVisible && !objects[i].persistent) {
								objects[i].removed = true;
							}
						} else if ((objects[i].effectFlags & 0xff0000) == 0 && !isObjectVisible(objects[i]) && !objects[i].persistent) {
							objects[i].removed = true;
						}
					}
					if (objects[i].removed) {
						GameObject swap = objects[i];
						objects[i] = objects[dynamicStart];
						objects[dynamicStart] = swap;
						objects[i].slot = i;
						objects[dynamicStart].slot = dynamicStart;
						dynamicStart++;
					}
				}
				// Surviving effects are appended after the pool slots; spawnEffect always gives
				// them a layer of 0 or more.
				for (int i = dynamicStart; i < objects.length; i++) {
					activeObjectIndexes[listEnd++] = i;
					int layer = objects[i].layer;
					layerLists[layer][layerCounts[layer]++] = i;
				}
				drawCount = listEnd;
				if (sceneObject == null) {
					for (int i = objectStart; i < listEnd; i++) {
						objects[activeObjectIndexes[i]].update();
					}
					// After a scene the bars retract one step per frame, and pausing stays blocked
					// until they are gone.
					if (!playerObject.removed && letterboxStep > 0) {
						hudDirty = true;
						letterboxStep--;
						pauseAllowed = false;
						if (letterboxStep == 0) {
							pauseAllowed = true;
						}
					}
				} else {
					// Cut-scene frame: only the camera, the scene, the wingmen and objects of
					// types 2, 4 and 51 update; type-28 objects are activated and type-9 objects
					// removed.
					pauseAllowed = false;
					cameraObject.advance();
					playerObject.setAnim(0);
					GameObject.updateScene();
					if (GameObject.sceneDone) {
						sceneObject.removed = true;
						sceneObject = null;
						GameObject.endScene();
						sceneSkipped = false;
						pauseAllowed = true;
					}
					objects[leftWingmanIndex].update();
					objects[rightWingmanIndex].update();
					for (int i = objectStart; i < listEnd; i++) {
						if (objects[activeObjectIndexes[i]].type != 2 && objects[activeObjectIndexes[i]].type != 4 && objects[activeObjectIndexes[i]].type != 51) {
							if (objects[activeObjectIndexes[i]].type == 28) {
								objects[activeObjectIndexes[i]].activate(true);
							} else if (objects[activeObjectIndexes[i]].type == 9) {
								objects[activeObjectIndexes[i]].removed = true;
							}
						} else {
							objects[activeObjectIndexes[i]].update();
						}
					}
					if (letterboxStep < 5) {
						letterboxStep++;
					}
					// The bit for key code 4 or -4 skips the scene: drawing stops until the scene
					// object reports it is done.
					if (isKeyHeld(1048576)) {
						sceneSkipped = true;
						keysPressed = 0;
						pauseAllowed = true;
					}
				}
				// An update may have switched screens this frame, in which case the play view is
				// not drawn over the new screen.
				if (screenState == 5 && (sceneObject == null || !sceneSkipped)) {
					drawGameplay(true);
				}
				// The bit for key code 1 or -1 pauses, only when allowed and with no scene bars
				// showing; the pause menu is the overlay menu 15 shown inside menu state 3.
				if (isKeyHeld(2097152) && pauseAllowed && letterboxStep <= 0 && screenState != 10) {
					screenState = 3;
					stopAudio();
					enterScreen(15, 0);
					needRedraw = true;
				}
				break;
			}
			// Shown after play ends: high-score name entry, the retry prompt after losing the
			// plane with lives left, or a 10-frame banner before moving to the results (lives
			// left) or back to the menu (none left).
			case 6:
				if (needRedraw) {
					needRedraw = false;
					drawGameplay(false);
					drawMessage(0);
				}
				drawTopBar(1);
				if (showNameEntry) {
					fillBox(0, 16777215, 0, 20, 134, 130);
					currentGraphics.setColor(16777215);
					if (frameTick % 6L < 3L) {
						drawText(strings[64], 0, 30, 134, 512, false, 1);
					}
					// The score shown is the sum of the nine stored stage bests.
					int totalSum = 0;
					for (int i = 0; i < 9; i++) {
						totalSum += readInt(saveData, 20 + i * 4);
					}
					drawText(new StringBuffer().append(strings[60]).append("  ").append(formatNumber(totalSum)).toString(), 0, 55, 134, 512, false, 0);
					drawText(new StringBuffer().append(strings[59]).append("  ").append(rankPosition).toString(), 0, 70, 134, 512, false, 0);
					drawText(strings[65], 0, 90, 134, 512, false, 0);
					updateNameEntry();
					return;
				}
				// Retry prompt: the sign of menuStep chooses between two prompts, and the bit for
				// key code 4 or -4 flips between them.
				if (playerObject.health <= 0 && livesLeft != 0) {
					if (menuStep >= 0) {
						drawSoftKeys(true, 95, 94);
					} else {
						drawSoftKeys(true, 93, 94);
					}
					fillBox(0, 16777215, 0, 47, 134, 72);
					drawText(menuStep >= 0 ? strings[48] : strings[49], 0, 50, 134, 512, false, 0);
					drawText(menuStep >= 0 ? strings[50] : strings[51], 0, 64, 134, 512, false, 1);
					if (menuStep >= 0) {
						drawText(livesLeft > 0 ? new StringBuffer().append("").append(livesLeft).toString() : strings[52], 0, 77, 134, 512, false, 1);
					}
					drawText(new StringBuffer().append(strings[60]).append("  ").append(formatNumber(totalScore)).toString(), 0, 105, 134, 512, false, 0);
					// Mask 2105360 combines the mapKey bits for key codes 1 or -1, 26 and 53, so
					// any of those keys confirms.
					if (isKeyHeld(2105360)) {
						// Confirming clears every stored stage score and the running score, then
						// either restarts from the checkpoint or drops the level and returns to
						// the world map through reload state 19.
						clearStageScores();
						GameObject.checkpointScore = 0;
						GameObject.score = 0;
						if (menuStep >= 0) {
							enterLevel(true);
							screenState = 5;
							stopAudio();
						} else {
							resetLevelState();
							screenState = 16;
							menuStep = 6;
							enterPauseScreen(false);
						}
						if (livesLeft < 0) {
							livesLeft = -1;
						}
						break;
					}
					if (isKeyHeld(1048576)) {
						menuStep = menuStep >= 0 ? -1 : 0;
					}
					break;
				}
				// The banner shows for 10 frames, then level data is released and the next screen
				// is chosen.
				if (menuStep++ < 10) {
					fillBox(0, 16777215, 0, 71, 134, 28);
					if (livesLeft == 0) {
						drawText(strings[45], 0, 80, 134, 512, false, 1);
					} else {
						drawText(new StringBuffer().append(strings[108]).append(" ").append(worldIndex + 1).append(" ").append(strings[66])
								.toString(), 0, 80, 134, 512, false, 1);
					}
					letterboxStep = 0;
					break;
				}
				resetLevelState();
				// With no lives left progress is wiped and the game returns to the main menu;
				// otherwise the results screen opens with key events ignored until its first row
				// has counted.
				if (livesLeft == 0) {
					stageIndex = 0;
					screenState = 3;
					resetSaveData();
					enterPauseScreen(true);
				} else {
					menuStep = 0;
					screenState = 8;
					menuLocked = true;
					enterPauseScreen(false);
				}
				// Clears every latched key so the confirm that ended this screen does not also act
				// on the next one.
				keysPressed = 0;
				keysDown = 0;
				keysHeld = 0;
				keyReleasedBits = 0;
				clearKeys();
				break;
			// Quit confirmation, drawn over the paused game when inPauseMenu is set. With menuStep
			// 1 confirming abandons the mission, otherwise it stops the MIDlet; the bit for key
			// code 4 or -4 returns to the menu it came from.
			case 7:
				if (!inPauseMenu) {
					drawTopBar(0);
					drawText(strings[151], 0, 7, 134, 512, false, 1);
					drawText(new StringBuffer().append(strings[38]).append(strings[42]).toString(), 0, 73, 134, 512, false, 1);
				} else {
					if (needRedraw) {
						needRedraw = false;
						drawGameplay(false);
						drawMessage(0);
					}
					drawTopBar(1);
					setClipRect(currentGraphics, 0, 0, 134, 176);
					fillBox(0, 16777215, 0, 58, 134, 63);
					drawText(strings[151], 0, (21 - lineHeight) / 2, 134, 512, false, 1);
					if (menuStep == 1) {
						drawText(new StringBuffer().append(strings[38]).append(strings[41]).toString(), 0, 73, 134, 512, false, 1);
					} else {
						drawText(new StringBuffer().append(strings[38]).append(strings[42]).toString(), 0, 73, 134, 512, false, 1);
					}
				}
				if (isKeyHeld(2097152)) {
					if (menuStep == 1) {
						screenState = 3;
						// Abandoning the mission puts the score back to its value when the mission
						// started.
						GameObject.score = savedScore;
						resetLevelState();
						menuStep = 0;
						enterPauseScreen(true);
					} else {
						audioPlayer.stop();
						// Clearing running makes the next run() call destroyApp instead of
						// scheduling another frame.
						running = false;
						lastScreenState = 20;
					}
					syncSaveStore(true);
				} else if (isKeyHeld(1048576)) {
					menuStep = 0;
					screenState = 3;
					if (!inPauseMenu) {
						enterScreen(3, 0);
					} else {
						enterScreen(15, 0);
						needRedraw = true;
					}
				}
				drawSoftKeys(true, 93, 94);
				break;
			// Results tally: every 11 frames one more row appears, and formatPercent counts the
			// newest row's value up over those frames. A confirm after all rows finishes the
			// stage, while a confirm before that jumps straight to the complete table.
			case 8:
				drawTopBar(0);
				titleCode = 149;
				textOffset = 0;
				if (menuStep >= 0) {
					drawText(strings[54], 5, 35, 134, 256, false, 0);
					drawText(new StringBuffer().append(menuStep > 0 ? progressValue : formatPercent(progressValue, stateTick, 10)).append("%").toString(), 0, 35, 129, 768,
							false, 1);
				}
				if (menuStep >= 1) {
					drawText(strings[55], 5, 47, 134, 256, false, 0);
					// The full-gauge bonus counts 1 only when GameObject.bonusGauge is at its top
					// value 260.
					drawText(new StringBuffer().append("").append(GameObject.bonusGauge == 260 ? 1 : 0).append(" * ").append(formatNumber(GameData.scoreTable[selectedOption * 7 + 5]))
							.toString(), 0, 47, 129, 768, false, 1);
				}
				if (menuStep >= 2) {
					drawText(strings[56], 5, 59, 134, 256, false, 0);
					drawText(new StringBuffer().append("").append(menuStep > 2 ? rankValue : formatPercent(rankValue, stateTick, 5)).append(" * ")
							.append(formatNumber(GameData.scoreTable[selectedOption * 7 + 4])).toString(), 0, 59, 129, 768, false, 1);
				}
				if (menuStep >= 3) {
					drawText(strings[57], 5, 71, 134, 256, false, 0);
					drawText(new StringBuffer().append("").append(menuStep > 3 ? bonusScore : formatPercent(bonusScore, stateTick, 10)).append(" * ")
							.append(formatNumber(GameData.scoreTable[selectedOption * 7 + 3])).toString(), 0, 71, 129, 768, false, 1);
				}
				if (menuStep >= 4) {
					drawText(strings[58], 5, 83, 134, 256, false, 0);
					drawText(new StringBuffer().append("").append(menuStep > 4 ? killScore : formatPercent(killScore, stateTick, 5)).append(" * ")
							.append(formatNumber(GameData.scoreTable[selectedOption * 7 + 2])).toString(), 0, 83, 129, 768, false, 1);
				}
				if (menuStep >= 5) {
					drawText(strings[60], 5, 95, 134, 256, false, 0);
					drawText(new StringBuffer().append("").append(formatNumber(menuStep > 5 ? missionScore : formatPercent(missionScore, stateTick, 10))).toString(), 0, 95, 129, 768,
							false, 1);
				}
				if (menuStep >= 6) {
					drawText(strings[59], 5, 115, 134, 256, false, 0);
					drawSpriteFrame(37, medalTier, frameTick, 100, 115);
				}
				if (menuStep >= 7) {
					drawText(strings[61], 10, 138, 134, 256, false, 0);
					drawText(new StringBuffer().append("").append(formatNumber(menuStep > 7 ? totalScore : formatPercent(totalScore, stateTick, 10))).toString(), 0, 138, 124, 768,
							false, 1);
				}
				// stateTick runs 0..10 for each row, so each row takes 11 frames to reveal and
				// count.
				if (stateTick++ == 10) {
					stateTick = 0;
					menuStep++;
					menuLocked = false;
				}
				if (isKeyHeld(2105360) && menuStep > 7) {
					menuStep = 0;
					stateTick = 0;
					// completeStage marks the stage done and reports whether all nine are; if so
					// the ending screen follows.
					if (completeStage()) {
						stageIndex = 0;
						clearKeys();
						screenState = 18;
						menuStep = 0;
					} else {
						screenState = 16;
						int found = 0;
						// Otherwise the map cursor moves to the next world and stageIndex searches
						// forward for an unlocked stage without its completion bit.
						worldIndex = (worldIndex + 1) % 9;
						while (found == 0) {
							stageIndex = (stageIndex + 1) % 9;
							int row = slotRows[stageIndex];
							int col = slotCols[stageIndex];
							// A locked stage sets stageIndex to -1 so the next pass of the loop
							// restarts the search from stage 0.
							if ((saveData[row] & 0x20) == 0) {
								stageIndex = -1;
								continue;
							}
							if ((saveData[row] & 1 << col) == 0) {
								found = 1;
							}
						}
						menuStep = 6;
					}
					keysPressed = 0;
					keysHeld = 0;
					keyPressedBits = 0;
					keyReleasedBits = 0;
				} else if (isKeyHeld(2105360) && menuStep <= 7) {
					// Confirm during the count skips to step 8, where every row shows its final
					// value.
					menuStep = 8;
					keysPressed = 0;
					keyPressedBits = 0;
				}
				drawSoftKeys(true, 255, 94);
				break;
			// In-mission dialog over the frozen play view: drawDialog turns pages until the last
			// line closes it, or the bit for key code 4 or -4 closes it at once. Closing waits 5
			// frames while updateLoadingScreen does any stage-specific loading, then play resumes.
			case 10:
				// The play view is redrawn on request and whenever inputDelay is 0, which is the
				// frame after a page turn.
				if (needRedraw || inputDelay == 0) {
					drawGameplay(false);
					drawTopBar(1);
					needRedraw = false;
				}
				if (dialogShowing && !dialogClosing) {
					drawDialog();
				}
				if (dialogClosing) {
					if (stateTick > 4) {
						screenState = 5;
						stateTick = 0;
						dialogClosing = false;
						dialogShowing = false;
						hudDirty = true;
						keysPressed = 0;
						break;
					}
					if (loadAfterDialog && !dialogShowing) {
						fillBox(0, -1, 0, 164, 134, 20);
						drawText(strings[86], 0, 168, 134, 512, false, 0);
					}
					updateLoadingScreen();
					break;
				}
				if (isKeyHeld(1048576)) {
					dialogClosing = true;
					needRedraw = true;
					dialogShowing = false;
					textSegStart = 0;
					textSegEnd = 0;
					textSegDone = false;
				}
				break;
			// Static information page of four lines; drawn inside a box over the paused game or on
			// the menu backdrop with a title.
			case 12: {
				int optionY1;
				int optionY2;
				int optionY3;
				int optionY4;
				int optionWidth;
				int textX;
				if (inPauseMenu) {
					if (needRedraw) {
						needRedraw = false;
						drawGameplay(false);
						drawMessage(0);
					}
					drawTopBar(1);
					titleCode = -1;
					optionY1 = 38;
					optionY2 = 63;
					optionY3 = 88;
					optionY4 = 113;
					optionWidth = 256;
					textX = 5;
					fillBox(0, 16777215, 0, 28, 134, 106);
				} else {
					drawTopBar(0);
					// titleCode values of 65536 or more select strings[(titleCode >> 16) + 204];
					// 655360 is 10 << 16, so the title is strings[214].
					titleCode = 655360;
					optionY1 = 46;
					optionY2 = 66;
					optionY3 = 86;
					optionY4 = 106;
					optionWidth = 512;
					textX = 0;
				}
				drawSpriteFrame(37, 31, 0L, 67, 71);
				drawText(strings[189], textX, optionY1, 134 - textX, optionWidth, false, 0);
				drawText(strings[190], textX, optionY2, 134 - textX, optionWidth, false, 0);
				drawText(strings[191], textX, optionY3, 134 - textX, optionWidth, false, 0);
				drawText(strings[192], textX, optionY4, 134 - textX, optionWidth, false, 0);
				if (isKeyHeld(1048576)) {
					screenState = 3;
					if (inPauseMenu) {
						enterScreen(15, 0);
						needRedraw = true;
					} else {
						enterScreen(3, 0);
						needRedraw = false;
					}
				}
				drawSoftKeys(true, 93, 255);
				break;
			}
			// Scrolling help text built by buildHelpText; step 0 sets its start position once, and
			// the bit for key code 4 or -4 returns to the main menu.
			case 13:
				drawTopBar(0);
				titleCode = 917504;
				if (menuStep == 0) {
					menuStep = 1;
					initIntroScene();
				}
				if (menuStep == 1) {
					drawScrollingText();
				}
				if (isKeyHeld(1048576)) {
					screenState = 3;
					enterScreen(3, 0);
				}
				drawSoftKeys(true, 93, 255);
				break;
			// High-score table sliding in: menuStep starts at -96 and gains 15 per frame until it
			// reaches 24 or more, and any key jumps it to 24.
			case 14:
				drawTopBar(0);
				titleCode = 851968;
				setClipRect(currentGraphics, 0, 24, 134, 152);
				if (menuStep < 24) {
					menuStep += 15;
				}
				for (int i = 0; i < 10; i++) {
					// Row i sits at menuStep + 13 * i and is drawn only once it reaches y 11, so
					// rows appear from the top as the table slides down.
					if (menuStep + i * 13 >= 11) {
						drawText(new StringBuffer().append(strings[67]).append(" ").append(i + 1).toString(), 4, menuStep + i * 13, 134,
								256, false, 0);
						// An entry whose first byte is 0 is unused and shown as dashes.
						if (highScoreData[i * 12] != 0) {
							drawText(readName(highScoreData, i * 12 + 2), 58, menuStep + i * 13, 134, 256, false, 0);
							drawText(new StringBuffer().append("").append(formatNumber(readInt(highScoreData, i * 12 + 2 + 6))).toString(), 0,
									menuStep + i * 13, 130, 768, false, 1);
						} else {
							drawText("--", 58, menuStep + i * 13, 134, 256, false, 0);
							drawText("--", 0, menuStep + i * 13, 130, 768, false, 1);
						}
					}
				}
				if (keysPressed != 0) {
					menuStep = 24;
				}
				if (isKeyHeld(1048576)) {
					screenState = 3;
					enterScreen(3, 0);
					menuStep = 0;
				}
				drawSoftKeys(true, 93, 255);
				break;
			// Overlay menu: each direction mask combines one of the mapKey bits for key codes
			// 59–62 with the bit for a digit key, and the result is passed on as an action number.
			case 15:
				pendingAction = 0;
				if (isKeyHeld(4100)) {
					pendingAction = 23;
				} else if (isKeyHeld(1025)) {
					pendingAction = 21;
				} else if (isKeyHeld(65538)) {
					pendingAction = 32;
				} else if (isKeyHeld(16392)) {
					pendingAction = 24;
				} else if (isKeyHeld(2105360)) {
					pendingAction = 25;
				} else if (isKeyHeld(1048576)) {
					pendingAction = 26;
				}
				// handleKey returns true when the overlay should close, which returns to the main
				// menu through reload state 19.
				if (OverlayMenu.handleKey(pendingAction)) {
					screenState = 3;
					enterPauseScreen(true);
				}
				pendingAction = 0;
				OverlayMenu.paint(currentGraphics);
				break;
			// Mission setup, sub-steps in the order the player meets them: 0 confirms overwriting
			// saved progress, 1 picks the option row, 7 loads the planes, 3 selects a plane, 4
			// offers the tutorial, 5 runs it, and 6 is the world map.
			case 16:
				drawTopBar(0);
				if (currentSound == 5) {
					audioPlayer.stop();
				}
				if (menuStep == 0) {
					titleCode = 151;
					drawText(strings[43], 0, 70, 134, 512, false, 1);
					drawSoftKeys(true, 93, 94);
					// Confirming resets and saves fresh progress; quick start goes straight to
					// loading the planes, otherwise the option list is shown.
					if (isKeyHeld(2097152)) {
						resetSaveData();
						syncSaveStore(true);
						selectedOption = 1;
						if (quickStart) {
							menuStep = 7;
							saveData[9] = (byte) selectedOption;
							stateTick = 0;
						} else {
							menuStep = 1;
							loadPlaneSelectBackdrop();
						}
					}
					if (isKeyHeld(1048576)) {
						screenState = 3;
						enterScreen(3, 0);
					}
					break;
				}
				if (menuStep == 1) {
					titleCode = 152;
					// Three options, or four when saveBuffer[179] is 1.
					int planeCount = saveBuffer[179] == 1 ? 4 : 3;
					// Centres the rows 20 px apart in the area below the title: 3 rows of 11 px
					// give 10 + (135 - 33 - 18) / 2 = 52 for the first row.
					int optionY = 10 + (135 - planeCount * lineHeight - (planeCount - 1) * (20 - lineHeight)) / 2;
					for (int j = 0; j < planeCount; j++) {
						if (selectedOption == j) {
							drawSpriteFrame(37, 3, 0L, 67, optionY);
							drawSpriteFrame(37, 1, frameTick, 67, optionY);
							drawSpriteFrame(37, 0, frameTick, 67, cursorY);
							if (cursorY != optionY) {
								// The highlight moves halfway to the focused row each frame, so it
								// settles in a few frames.
								cursorY += (optionY - cursorY) / 2;
							}
						}
						if (selectedOption == j) {
							drawText(strings[136 + j], 0, optionY, 134, 512, false, frameTick % 10L < 5L ? 1 : 0);
						} else {
							drawText(strings[136 + j], 0, optionY, 134, 512, false, 0);
						}
						if (saveBuffer[178] == 1 && saveBuffer[179] == 1 && j == 3) {
							drawSpriteFrame(37, 16, frameTick, 90, optionY + 1);
						}
						optionY += 20;
					}
					drawText(new StringBuffer().append(strings[50]).append("  ")
							.append(GameData.livesOptions[selectedOption] == -1 ? strings[52] : new StringBuffer().append("").append(GameData.livesOptions[selectedOption]).toString())
							.toString(), 0, 135, 134, 512, false, 1);
					if (menuInputEnabled) {
						if (isKeyHeld(2105360)) {
							// Confirming resets progress but keeps the chosen option, records it
							// with the name and saves before loading the planes.
							int savedOption = selectedOption;
							resetSaveData();
							selectedOption = savedOption;
							menuStep = 7;
							saveData[9] = (byte) selectedOption;
							stateTick = 0;
							if (selectedOption == 3) {
								saveBuffer[178] = 0;
							}
							GameObject.score = 0;
							stageIndex = 0;
							rankLevel = 2;
							selectedPlane = 0;
							for (int i = 0; i < 6; i++) {
								saveData[14 + i] = (byte) nameBuffer[i];
							}
							syncSaveStore(true);
						} else if (isKeyHeld(1048576)) {
							screenState = 3;
							enterScreen(3, 0);
						} else if (isKeyHeld(1025)) {
							// Adding count - 1 before the modulo moves up one row with wrap-around
							// without going negative: from row 0 of 3 it gives row 2.
							selectedOption = (selectedOption + planeCount - 1) % planeCount;
						} else if (isKeyHeld(65538)) {
							selectedOption = (selectedOption + 1) % planeCount;
						}
					}
					drawSoftKeys(true, 93, 94);
					break;
				}
				if (menuStep == 7) {
					fillBox(0, -1, 0, 0, 134, 176);
					drawProgressBar(stateTick, 5);
					// Step 7 builds one plane preview per frame at stateTick 1–4, starting below
					// the visible box at y 287 (73472 >> 8), then draws the selection backdrop at
					// stateTick 5.
					if (stateTick != 0) {
						if (stateTick >= 1 && stateTick <= 4) {
							planeSlots[stateTick - 1] = new GameObject();
							planeSlots[stateTick - 1].type = planeIds[stateTick - 1];
							planeSlots[stateTick - 1].screenX = 12544;
							planeSlots[stateTick - 1].screenY = 73472;
							sprites[planeIds[stateTick - 1]] = new Sprite(planeIds[stateTick - 1]);
							if (planeIds[stateTick - 1] == 41) {
								sprites[planeIds[stateTick - 1]].load(1, 0, -1, -1, false);
								sprites[planeIds[stateTick - 1]].load(0, 0, -2, 1, true);
							} else {
								sprites[planeIds[stateTick - 1]].load(0, 0, -1, -1, true);
							}
							planeSlots[stateTick - 1].setAnim(7);
						} else if (stateTick == 5) {
							selectedPlane = 0;
							drawPlaneIntro();
							menuStep = 3;
							// -1 becomes 0 after the increment below, ready for the next use of
							// stateTick.
							stateTick = -1;
							descX = 134;
						}
					}
					stateTick++;
					break;
				}
				if (menuStep == 3) {
					drawPlaneSelect();
					if (menuInputEnabled) {
						// Confirming releases the sprites of the planes not chosen and starts the
						// lives count from the option row, then continues as set by quickStart or
						// campaignMode.
						if (isKeyHeld(2105360)) {
							for (int i = 0; i < planeIds.length; i++) {
								planeSlots[i] = null;
								if (i != selectedPlane) {
									unloadSprite(planeIds[i]);
								}
							}
							GameObject.score = 0;
							stageIndex = 0;
							livesLeft = GameData.livesOptions[selectedOption];
							rankLevel = 2;
							if (quickStart) {
								quickStart = false;
								stageIndex = 0;
								screenState = 4;
								needRedraw = true;
								menuStep = 0;
							} else if (campaignMode) {
								menuStep = 6;
							} else {
								menuStep = 4;
							}
							for (int i = 0; i < 6; i++) {
								saveData[14 + i] = (byte) nameBuffer[i];
							}
							syncSaveStore(true);
						} else if (isKeyHeld(1048576)) {
							for (int i = 0; i < planeIds.length; i++) {
								planeSlots[i] = null;
								unloadSprite(planeIds[i]);
							}
							if (quickStart) {
								screenState = 3;
								enterScreen(3, 0);
								quickStart = false;
							} else {
								menuStep = 1;
								loadPlaneSelectBackdrop();
							}
						} else if (isKeyHeld(16392)) {
							// Right moves to the next plane with wrap-around; while skipLastPlane
							// is set, index 3 is passed over.
							selectedPlane = (selectedPlane + 1) % planeIds.length;
							descX = 134;
							if (skipLastPlane && selectedPlane == 3) {
								selectedPlane = 0;
							}
						} else if (isKeyHeld(4100)) {
							// Left from 0 wraps to the last plane before the decrement; if that
							// plane is locked the cursor lands on 2 instead.
							if (selectedPlane == 0) {
								selectedPlane = planeIds.length;
							}
							selectedPlane = (selectedPlane - 1) % planeIds.length;
							descX = 134;
							if (skipLastPlane && selectedPlane == 3) {
								selectedPlane = 2;
							}
						}
					}
					drawSoftKeys(true, 93, 94);
					break;
				}
				// Tutorial prompt: the bit for key code 4 or -4 skips to the map, the bit for key
				// code 1 or -1 starts the tutorial at page 0.
				if (menuStep == 4) {
					titleCode = -1;
					drawText(new StringBuffer().append(strings[38]).append(strings[40]).toString(), 0, 64, 134, 512, false, 1);
					if (isKeyHeld(1048576)) {
						menuStep = 6;
						unloadSprite(planeIds[selectedPlane]);
					} else if (isKeyHeld(2097152)) {
						menuStep = 5;
						previewState = 0;
					}
					drawSoftKeys(true, 95, 94);
					break;
				}
				// Tutorial: each page advances on the key for code 1 or -1, or after 30 more
				// frames once the player has performed the shown action; finishing page 4 leaves
				// for the map.
				if (menuStep == 5) {
					titleCode = -1;
					fillBox(1841935, -1, 0, 30, 134, 73);
					drawSpriteFrame(37, 32, frameTick, 67, 80);
					setClipRect(currentGraphics, 0, 0, 134, 176);
					drawPreviewScene();
					if (isKeyHeld(1048576)) {
						menuStep = 6;
						unloadSprite(planeIds[selectedPlane]);
						playerObject = null;
						previewObject = null;
						previewTimer = 0;
					} else if (isKeyHeld(2097152) || previewTimer > 30) {
						if (previewState == 4) {
							menuStep = 6;
							previewState = 0;
							unloadSprite(planeIds[selectedPlane]);
							playerObject = null;
							previewObject = null;
							keysPressed = 0;
						} else {
							previewState++;
						}
						previewTimer = 0;
					}
					// previewTimer only counts while nonzero, that is once drawPreviewScene has
					// seen the requested action.
					if (previewTimer > 0) {
						previewTimer++;
					}
					drawSoftKeys(true, 100, 101);
					break;
				}
				// World map: only unlocked stages are selectable. earned counts unlocked stages
				// after the first, so the cursor cycles over worlds 0..earned, and confirming
				// loads the stage for the selected world.
				if (menuStep == 6) {
					int earned = 0;
					int spent = 0;
					int[] unlockWeights = {0, 1, 1, 1, 1, 1, 1, 1, 1};
					for (int i = 0; i < 9; i++) {
						if ((saveData[i] & 0x20) != 0) {
							earned += unlockWeights[i];
						}
					}
					drawWorldMap(earned);
					if (isKeyHeld(1048576)) {
						screenState = 3;
						enterScreen(3, 0);
					} else if (isKeyHeld(2105360)) {
						screenState = 4;
						needRedraw = true;
						menuStep = 0;
						stageIndex = stageWorlds[worldIndex];
					} else if (isKeyHeld(4100)) {
						// The briefing text restarts unless the cursor was on the last selectable
						// world before the move.
						boolean changed = false;
						if (worldIndex != earned) {
							changed = true;
						}
						if (worldIndex == 0) {
							worldIndex = earned;
						} else {
							worldIndex--;
						}
						if (changed) {
							resetScrollText();
						}
					} else if (isKeyHeld(16392)) {
						boolean changed = false;
						if (worldIndex != earned) {
							changed = true;
						}
						if (worldIndex == earned) {
							worldIndex = 0;
						} else {
							worldIndex++;
						}
						if (changed) {
							resetScrollText();
						}
					}
					// When the screen changes this frame the map backdrop is marked stale, so it
					// is rendered again when the map reopens.
					if (lastScreenState != screenState) {
						mapDrawn = false;
					}
					drawSoftKeys(true, 93, 94);
				}
				break;
			// Boot: the first pass creates the wrap-around buffer and the logo; later passes load
			// the splash sprite and the string table, then the font, then hand over to the splash
			// in state 1.
			case 17:
				currentGraphics.setColor(16777215);
				currentGraphics.fillRect(0, 0, 134, 176);
				if (loadingImage == null) {
					try {
						fullscreenBuffer = Image.createImage(144, 176);
						tileGraphics = fullscreenBuffer.getGraphics();
						loadingImage = Image.createImage("/gameloft.png");
						introPhase = 0;
						introStartTime = System.currentTimeMillis();
					} catch (Exception exception) {}
				}
				drawImageAt(loadingImage, (134 - loadingImage.getWidth()) / 2, (176 - loadingImage.getHeight()) / 2);
				if (menuStep != -2) {
					if (menuStep == -1) {
						sprites[57] = new Sprite(57);
						sprites[57].load(0, 0, -1, -1, true);
						loadStringTable();
						try {
							loadingTitle = strings[227];
							loadingSubtitle = strings[226];
						} catch (Exception exception) {}
					} else if (menuStep == 0) {
						sprites[20] = new Sprite(20);
						sprites[20].load(1, 0, -1, -1, false);
					} else if (menuStep == 1) {
						screenState = 1;
					}
				}
				// menuStep starts at -3 and runs -3, -2, -1, 0, 1, so loading starts on the third
				// frame after the logo appears.
				menuStep++;
				break;
			// Ending screen after all stages are cleared, showing the sum of stored stage bests;
			// the bit for key code 1 or -1 wipes progress, keeping the plane, and runs the help
			// scroll once before returning to the menu.
			case 18: {
				drawTopBar(0);
				int totalSum = 0;
				for (int i = 0; i < 9; i++) {
					totalSum += readInt(saveData, 20 + i * 4);
				}
				fillBox(0, -1, 0, 0, 134, 176);
				if (winFlag) {
					drawText(strings[107], 0, 30, 134, 512, false, 1);
				} else {
					drawText(strings[105], 0, 70, 134, 512, false, 1);
				}
				drawText(new StringBuffer().append(strings[68]).append("^|1").append(totalSum).toString(), 0, 140, 134, 512, false, 0);
				drawSoftKeys(true, 255, 94);
				if (isKeyHeld(2097152)) {
					menuStep = 1;
					int savedPlane = selectedPlane;
					resetSaveData();
					selectedPlane = savedPlane;
					flashTimer = 0;
					winFlag = false;
					screenState = 13;
					menuStep = 0;
					helpScrollPending = true;
				}
				break;
			}
			// Reload after leaving a level: steps 1–3 reload the menu sprites, sounds and help
			// text, then step 4 restores the screen and sub-step saved by enterPauseScreen.
			case 19:
				fillBox(0, -1, 0, 0, 134, 176);
				drawProgressBar(menuStep, 4);
				if (menuStep == 1) {
					sprites[36] = new Sprite(36);
					sprites[36].load(1, 0, -1, -1, true);
				} else if (menuStep == 2) {
					sprites[37] = new Sprite(37);
					sprites[37].load(0, 0, -1, -1, true);
				} else if (menuStep == 3) {
					sprites[53] = new Sprite(53);
					sprites[53].load(0, 0, -1, -1, true);
					loadSoundEffects(-2);
					buildHelpText();
				}
				if (menuStep == 4) {
					screenState = returnScreen;
					menuStep = returnStep;
					// A resume request reopens the main menu with its music.
					if (resumeMission) {
						menuMusicPending = true;
						enterScreen(3, 0);
					}
					break;
				}
				menuStep++;
				break;
			default:
				break;
		}
		// Titles are drawn last so no screen content covers them; codes of 65536 or more index
		// strings from 204 by their upper 16 bits, smaller codes index strings directly.
		if (titleCode != -1) {
			setClipRect(currentGraphics, 0, 0, 134, 176);
			if (titleCode == 851968 || titleCode == 917504) {
				drawText(titleCode >= 65536 ? strings[(titleCode >> 16) + 204] : strings[titleCode], 0, 7 + textOffset, 134, 512, false, 1);
				return;
			}
			drawText(titleCode >= 65536 ? strings[(titleCode >> 16) + 204] : strings[titleCode], 0, 7 + textOffset, 134, 512, false, 1);
		}
	}

	/**
	 * With y of 0 this only marks the HUD for repaint and resets the clip; any other y also blanks
	 * a 56 px band there, unless a dialog page is counting and no redraw is pending.
	 */
	public static void drawMessage(int y) {
		if (y != 0 && inputDelay != 0 && !needRedraw) {
			return;
		}
		hudDirty = true;
		setClipRect(currentGraphics, 0, 0, 134, 176);
		if (y == 0) {
			return;
		}
		fillBox(0, -1, 0, y, 134, 56);
	}

	/**
	 * Draws the play view: tiles (or a white flash), then every listed object layer by layer, the
	 * cut-scene bars, the HUD and the letterbox. drawFlash false gives a still background for
	 * overlays, without flash, shake or the skip soft key.
	 */
	private static void drawGameplay(boolean drawFlash) {
		Graphics savedGraphics = currentGraphics;
		if (tileFlicker) {
			tileSheet2 = (flickerCount & 1) == 0 ? tileImage2 : tileImage1;
			viewDirty = true;
			flickerCount--;
			if (flickerCount == 0) {
				tileFlicker = false;
				tileSheet2 = tileImage2;
			}
		}
		// The flash is suppressed while shaking; with flashFrames at 6 it shows white on 6, 4, 2
		// and 0 and tiles in between.
		if (shakeFrames < 0 && flashFrames >= 0 && flashFrames-- % 2 == 0 && drawFlash) {
			fillBox(16777215, -1, 0, 0, 134, 167);
		} else {
			int shakeY = scrollY >> 8;
			if (shakeFrames >= 0 && drawFlash) {
				shakeY += shakeFrames % 2 == 0 ? -3 : 3;
				shakeFrames--;
			}
			// Stages 4 and 6 never show rows above the map top even while shaking.
			if ((stageIndex == 6 || stageIndex == 4) && shakeY < 0) {
				shakeY = 0;
			}
			drawTiles(scrollX >> 8, shakeY);
		}
		setClipRect(savedGraphics, 0, 0, 134, 167);
		for (int layer = 0; layer < layerLists.length; layer++) {
			for (int k = 0; k < layerCounts[layer]; k++) {
				objects[layerLists[layer][k]].draw(savedGraphics, drawFlash);
			}
		}
		if (GameObject.letterbox) {
			setClipRect(currentGraphics, 0, 0, 134, 176);
			drawSpriteFrame(25, 3, frameTick, 60, 0);
			drawSpriteFrame(25, 4, frameTick, 60, 167);
		}
		drawHud();
		if (rankLevel < 0) {
			drawTopBar(1);
		}
		if (letterboxStep > 0) {
			// Bars grow 4 px per step up to 20 px; the shake offset moves them with the tiles.
			int barHeight = letterboxStep * 4;
			int offset = 0;
			if (shakeFrames >= 0 && drawFlash) {
				offset = shakeFrames % 2 == 0 ? 2 : -2;
			}
			fillBox(0, -1, 0, 0, 134, barHeight - offset);
			fillBox(0, -1, 0, 176 - barHeight - offset, 134, 167);
			// The skip soft key appears once the bars are fully in during a live scene.
			if (letterboxStep == 5 && !playerObject.removed && drawFlash) {
				drawSoftKeys(true, 100, 255);
			}
		}
	}

	private static void drawSpriteFrame(int spriteId, int frame, long tick, int x, int y) {
		if (sprites[spriteId] != null) {
			// The tick wraps modulo the animation length, so any frame counter can drive a looping
			// animation.
			sprites[spriteId].drawAnimFrame(currentGraphics, frame, (int) (tick % sprites[spriteId].getAnimLength(frame)), x, y, 0, 0, 0);
		}
	}

	/**
	 * Stamps a sprite into the wrap-around tile buffer at view-relative x, y so it becomes part of
	 * the tile layer. The view may cross the buffer's wrap seams, so it draws four times, each
	 * clipped to one quadrant, using the same arithmetic as drawTiles.
	 */
	public static void drawSpriteWrapped(int spriteId, int frame, long tick, int x, int y) {
		int camX = scrollX >> 8;
		int camY = scrollY >> 8;
		int leftX = (camX + scrollDeltaX) % 144;
		int topY;
		if ((topY = (camY + scrollDeltaY) % 176) < 0) {
			topY += 176;
		}
		if (leftX < 0) {
			leftX += 144;
		}
		int rightX = (camX + 134 + scrollDeltaX) % 144;
		int bottomY;
		if ((bottomY = (camY + 167 + scrollDeltaY) % 176) < 0) {
			bottomY += 176;
		}
		if (rightX < 0) {
			rightX += 144;
		}
		Graphics saved = currentGraphics;
		currentGraphics = tileGraphics;
		setClipRect(tileGraphics, leftX, topY, 134 - rightX, 167 - bottomY);
		drawSpriteFrame(spriteId, frame, tick, leftX + x, topY + y);
		setClipRect(tileGraphics, leftX, 0, 134 - rightX, bottomY);
		drawSpriteFrame(spriteId, frame, tick, leftX + x, y - (167 - bottomY));
		setClipRect(tileGraphics, 0, topY, rightX, 167 - bottomY);
		drawSpriteFrame(spriteId, frame, tick, x - (134 - rightX), topY + y);
		setClipRect(tileGraphics, 0, 0, rightX, bottomY);
		drawSpriteFrame(spriteId, frame, tick, x - (134 - rightX), y - (167 - bottomY));
		currentGraphics = saved;
	}

	/**
	 * Plane selection screen: draws the slot strip, then animates the preview planes inside a
	 * 40x80 window, then the selected plane's name, rating pips and scrolling description.
	 */
	private static void drawPlaneSelect() {
		setClipRect(currentGraphics, 0, 0, 134, 176);
		drawSpriteFrame(37, 9, frameTick, 67, 88);
		drawSpriteFrame(37, 33, frameTick, 67, 135);
		for (int i = 0; i < planeIds.length; i++) {
			byte planeId = planeIds[i];
			// Slots sit 24 px apart from x 26; the locked last plane shows a placeholder frame
			// instead of its sprite.
			int slotX = 26 + 24 * i;
			if (skipLastPlane && i == planeIds.length - 1) {
				drawSpriteFrame(37, 29, frameTick, slotX, 124);
			} else {
				drawSpriteFrame(planeId, 7, frameTick, slotX, 124);
			}
			if (i == selectedPlane) {
				drawSpriteFrame(37, 23, frameTick, slotX, 124);
			}
		}
		setClipRect(currentGraphics, 30, 30, 40, 80);
		for (int i = 0; i < planeIds.length; i++) {
			if (i == selectedPlane) {
				// The selected plane climbs 30 px per frame (7680 >> 8) until it is between y 60
				// and 90: from 287 it stops at 77 after 7 frames.
				if (planeSlots[i].screenY >= 23040 || planeSlots[i].screenY < 15360) {
					planeSlots[i].screenY -= 7680;
				}
			} else if (planeSlots[i].screenY != 73472) {
				// Planes not selected keep climbing until they leave the top, then wait again at
				// 287.
				planeSlots[i].screenY -= 7680;
			}
			if (planeSlots[i].screenY < 0) {
				planeSlots[i].screenY = 73472;
			}
			planeSlots[i].draw(currentGraphics, true);
		}
		// The extra frame from sprite 9 is drawn only while the selected plane is at or above y
		// 90.
		if (planeSlots[selectedPlane].screenY <= 23040) {
			drawSpriteFrame(9, planeSprites[selectedPlane], frameTick, planeSlots[selectedPlane].screenX >> 8, planeSlots[selectedPlane].screenY >> 8);
		}
		setClipRect(currentGraphics, 0, 0, 134, 176);
		drawText(strings[planeNameIndexes[selectedPlane]], 85, 48, 40, 256, false, 1);
		int levelX = 85;
		for (int level = 1; level <= 3; level++) {
			int firstFrame = 97;
			// Each rating draws three pips 10 px apart, filled (frame 97) up to its value and
			// empty (frame 96) after it.
			if (planeLevels[selectedPlane * 2] < level) {
				firstFrame = 96;
			}
			sprites[20].drawFrame(currentGraphics, firstFrame, levelX, 87, 0, 0, 0);
			int secondFrame = 97;
			if (planeLevels[selectedPlane * 2 + 1] < level) {
				secondFrame = 96;
			}
			sprites[20].drawFrame(currentGraphics, secondFrame, levelX, 105, 0, 0, 0);
			levelX += 10;
		}
		int textWidth = drawText(strings[planeDescIds[selectedPlane]], descX, 152, 65535, 4, false, 1);
		descX -= 2;
		if ((textWidth & 0xffff) <= 0) {
			descX = 134;
		}
		setClipRect(currentGraphics, 0, 0, 134, 176);
	}

	/**
	 * Renders the world map backdrop once into the wrap-around buffer; drawWorldMap then only
	 * copies it each frame.
	 */
	private static void drawMapPreview() {
		setClipRect(tileGraphics, 0, 0, 134, 176);
		sprites[36].setPalette(1);
		sprites[36].drawFrame(tileGraphics, 0, 67, 88, 0, 0, 0);
		Graphics saved = currentGraphics;
		currentGraphics = tileGraphics;
		drawSpriteFrame(53, 0, 0L, 67, 0);
		drawSpriteFrame(53, 1, 0L, 67, 135);
		int earned = 0;
		int spent = 0;
		int[] unlockWeights = {0, 1, 1, 1, 1, 1, 1, 1, 1};
		for (int i = 0; i < 9; i++) {
			if ((saveData[i] & 0x20) != 0) {
				earned += unlockWeights[i];
			}
		}
		// Nodes up to earned show the unlocked frame 6, later ones frame 7.
		for (int i = 0; i < 9; i++) {
			int frame;
			if (earned >= i) {
				frame = 6;
			} else {
				frame = 7;
			}
			drawSpriteFrame(53, frame, 0L, nodePositions[i * 2], nodePositions[i * 2 + 1]);
		}
		currentGraphics = saved;
	}

	/**
	 * Draws the map: copies the pre-rendered backdrop, eases crosshair lines and a cursor toward
	 * the selected node, shows arrows when more than one world is selectable, and scrolls the
	 * selected world's briefing through a 23 px window.
	 */
	private static void drawWorldMap(int unlockedCount) {
		if (!mapDrawn) {
			drawMapPreview();
			mapDrawn = true;
			resetScrollText();
		}
		currentGraphics.drawImage(fullscreenBuffer, 0, 0, 20);
		int targetX = nodePositions[worldIndex * 2];
		int targetY = nodePositions[worldIndex * 2 + 1];
		if (cursorDrawX != targetX) {
			int delta;
			// Each frame closes half the gap and snaps when within 1 px: from 24 toward 60 the
			// cursor goes 42, 51, 55, 57, 58, 59, then 60.
			if ((delta = targetX - cursorDrawX) >= -1 && delta <= 1) {
				cursorDrawX = targetX;
			} else {
				cursorDrawX += (targetX - cursorDrawX) / 2;
			}
		}
		if (cursorDrawY != targetY) {
			int delta;
			if ((delta = targetY - cursorDrawY) >= -1 && delta <= 1) {
				cursorDrawY = targetY;
			} else {
				cursorDrawY += (targetY - cursorDrawY) / 2;
			}
		}
		currentGraphics.setColor(16763904);
		drawLineAt(cursorDrawX, 7, cursorDrawX, 112);
		drawLineAt(12, cursorDrawY, 115, cursorDrawY);
		drawSpriteFrame(53, 5, 0L, cursorDrawX, cursorDrawY);
		drawSpriteFrame(53, 2, frameTick, cursorDrawX, cursorDrawY);
		if (flashTimer > 0) {
			flashTimer--;
		}
		if (unlockedCount != 0) {
			drawArrows(21, 113, 10);
		}
		drawText(strings[109 + worldIndex * 3], 0, 8, 134, 512, false, 1);
		drawText(strings[109 + worldIndex * 3 + 1], 0, 25, 134, 512, false, 1);
		setClipRect(currentGraphics, 0, 125, 134, 23);
		// The upper 16 bits give the y below the last briefing line; once that rises above the
		// window top at 125 the text restarts from y 151.
		int textEnd = drawText(strings[109 + worldIndex * 3 + 2], 10, briefingTextY, 114, 512, false, 1) >> 16 & 0xffff;
		briefingTextY--;
		if (textEnd < 125) {
			resetScrollText();
		}
		setClipRect(currentGraphics, 0, 0, 134, 176);
	}

	private static void resetScrollText() {
		briefingTextY = 151;
	}

	/**
	 * Tutorial page logic and drawing. Each page demonstrates an action with a second object that
	 * follows the plane while its animation plays, then is parked off screen at (-134, -167) px;
	 * doing the action starts previewTimer so the page moves on.
	 */
	private static void drawPreviewScene() {
		int previewTextId = 194;
		boolean drawPreview = false;
		switch (previewState) {
			// Page 0 creates the demonstration plane centred in the box at (68, 88) px and moves
			// straight on to page 1 on the next frame.
			case 0:
				playerObject = new GameObject();
				playerObject.type = planeIds[selectedPlane];
				playerObject.setAnim(0);
				playerObject.screenX = 17408;
				playerObject.screenY = 22528;
				previewObject = new GameObject();
				previewObject.type = 54;
				previewObject.screenX = -34304;
				previewObject.screenY = -42752;
				previewState = 1;
				previewTimer = 0;
				break;
			case 1:
				previewTextId = 194;
				previewObject.type = 54;
				playerObject.setAnim(playerObject.controlAnim(false));
				// Page 1 counts once any key in mask 87055 is pressed; the plane is steered with
				// the same animation control as in play.
				if (isKeyHeld(87055)) {
					previewTimer++;
				}
				break;
			case 2:
				previewTextId = 195;
				playerObject.setAnim(playerObject.controlAnim(false));
				if (previewObject.type != 9) {
					previewObject.type = 9;
					previewObject.setAnim(planeSprites[selectedPlane]);
					previewObject.animDone = true;
					playerObject.actionTimer = 0;
				}
				// Page 2 replays the effect on the keys in mask 8208 (mapKey bits for key codes 26
				// and 53), only after the previous animation has finished.
				if (isKeyHeld(8208) && previewObject.animDone) {
					previewObject.mode = -1;
					previewObject.setAnim(planeSprites[selectedPlane]);
					previewTimer++;
				}
				drawPreview = true;
				if (previewObject.animDone) {
					drawPreview = false;
					previewObject.screenX = -34304;
					previewObject.screenY = -42752;
				}
				break;
			case 3:
				previewTextId = 196;
				if (previewObject.type != 28) {
					previewObject.type = 28;
					previewObject.setAnim(29);
					previewObject.animDone = true;
				}
				// Page 3 responds to mapKey bit 256, key code 48.
				if (isKeyHeld(256) && previewObject.animDone) {
					previewObject.mode = -1;
					previewObject.setAnim(17);
					previewObject.screenX = 17408;
					previewObject.screenY = 22528;
					previewTimer++;
				}
				if (previewObject.animDone) {
					previewObject.screenX = -34304;
					previewObject.screenY = -42752;
				}
				playerObject.setAnim(playerObject.controlAnim(false));
				fireLatched = false;
				break;
			case 4:
				previewTextId = 197;
				if (previewObject.type != 9) {
					previewObject.type = 9;
					previewObject.setAnim(0);
					previewObject.animDone = true;
				}
				// Page 4 responds to mapKey bit 262144, key code 42, once; the latch also switches
				// the text to strings[199].
				if (isKeyHeld(262144) && !fireLatched) {
					previewObject.setAnim(50);
					fireLatched = true;
				}
				if (fireLatched) {
					previewTextId = 199;
					previewTimer++;
				}
				drawPreview = true;
				if (previewObject.animDone) {
					drawPreview = false;
					previewObject.screenX = -34304;
					previewObject.screenY = -42752;
				}
				playerObject.setAnim(playerObject.controlAnim(true));
				break;
			default:
				break;
		}
		// keep the preview plane inside the preview box
		if (playerObject.screenX + playerObject.hitBox[2] + 5632 > 34304) {
			// The horizontal limits are 0 and 134 px with a 22 px margin (5632) outside the hit
			// box.
			playerObject.screenX = 34304 - playerObject.hitBox[2] - 5632;
		} else if (playerObject.screenX + playerObject.hitBox[0] - 5632 < 0) {
			playerObject.screenX = 0 - playerObject.hitBox[0] + 5632;
		}
		// The vertical limits are 30 px and 103 px, matching the clip box below; 1536 is a 6 px
		// margin.
		if (playerObject.screenY + playerObject.hitBox[3] + 1536 + 1536 > 26368) {
			playerObject.screenY = 26368 - playerObject.hitBox[3] - 1536 - 1536;
		} else if (playerObject.screenY + playerObject.hitBox[1] - 1536 < 7680) {
			playerObject.screenY = 7680 - playerObject.hitBox[1] + 1536;
		}
		setClipRect(currentGraphics, 0, 30, 134, 73);
		playerObject.draw(currentGraphics, true);
		if (drawPreview) {
			previewObject.screenX = playerObject.screenX;
			previewObject.screenY = playerObject.screenY;
		}
		previewObject.draw(currentGraphics, true);
		setClipRect(currentGraphics, 0, 0, 134, 176);
		drawText(strings[previewTextId], 0, 104, 134, 512, false, 0);
		drawText(strings[193], 0, 15, 134, 512, false, 1);
	}

	/**
	 * Builds the help text lines: a header with strings 183 and 182 plus the version, then strings
	 * 184–188 each wrapped to 134 px by drawText in its measuring mode (palette -2). Everything is
	 * joined with '^' and split back at each '^' into wrappedLines.
	 */
	private static void buildHelpText() {
		String first = strings[183];
		// "^|1" ends the first line and switches the following text to palette 1.
		String joined = new StringBuffer().append(first).append("^|1").append(strings[182]).append(GloftHAWX.version).toString();
		String accumulated = new StringBuffer().append(joined).append("^").toString();
		for (int i = 0; i < 5; i++) {
			// With palette -2 drawText draws nothing and leaves the wrapped text in overflowText.
			drawText(strings[183 + i + 1], 0, 0, 134, 512, false, -2);
			accumulated = new StringBuffer().append(accumulated).append(overflowText).append("^").toString();
		}
		overflowText = null;
		wrappedLines = new String[300];
		lineCount = 0;
		String current = "";
		for (int i = 0; i < accumulated.length(); i++) {
			char ch;
			if ((ch = accumulated.charAt(i)) == '^') {
				wrappedLines[lineCount++] = current;
				current = "";
			} else {
				current = new StringBuffer().append(current).append(ch).toString();
			}
		}
		// Used by drawScrollingText to know when the last line has passed the window.
		totalTextHeight = lineHeight * lineCount;
	}

	private static void initIntroScene() {
		helpScrollPos = 160;
	}

	private static void clearWrappedLines() {
		wrappedLines = null;
	}

	/**
	 * Scrolls the help lines up 2 px per frame through a window from y 30 to 150, drawing only
	 * lines that touch it.
	 */
	private static void drawScrollingText() {
		setClipRect(currentGraphics, 0, 30, 134, 120);
		for (int i = 0; i < lineCount; i++) {
			int lineY;
			if ((lineY = helpScrollPos + i * lineHeight) > 30 - lineHeight && lineY < 150) {
				drawText(wrappedLines[i], 0, lineY, 134, 512, false, -1);
			}
		}
		// Once the last line plus 10 px has passed above the window the scroll restarts at 160, or
		// leaves to the main menu if a single pass was requested.
		if (helpScrollPos + totalTextHeight + 10 < 30) {
			if (helpScrollPending) {
				helpScrollPending = false;
				screenState = 3;
				enterScreen(3, 0);
			}
			helpScrollPos = 160;
		} else {
			helpScrollPos -= 2;
		}
		setClipRect(currentGraphics, 0, 0, 134, 176);
	}

	/**
	 * Runs one frame of the two-speaker dialog: turns pages and lines on confirm or after 30
	 * frames, slides portraits in, and draws the current line next to its speaker with the
	 * previous speaker's last page still visible in the other panel.
	 */
	private static void drawDialog() {
		// Mask 0x202010 holds the mapKey bits for key codes 1 or -1, 53 and 26; any of them forces
		// the page to turn now.
		if ((keysPressed & 0x202010) != 0) {
			inputDelay = 30;
		}
		if (inputDelay >= 30) {
			inputDelay = 0;
			// When the whole line has been shown the dialog closes after the last line; otherwise
			// the shown segment stays on screen as finishedLine and the other speaker starts the
			// next line.
			if (textSegDone) {
				if (dialogLineIndex == dialogLineCount - 1) {
					dialogClosing = true;
					needRedraw = true;
					dialogShowing = false;
					textSegStart = 0;
					textSegEnd = 0;
					textSegDone = false;
					return;
				}
				if (leftSpeakerTurn) {
					leftTyping = true;
					rightTyping = false;
				} else {
					rightTyping = true;
					leftTyping = false;
				}
				finishedLine = strings[dialogStringBase + dialogLineIndex].substring(textSegStart, textSegEnd);
				leftSpeakerTurn = !leftSpeakerTurn;
				textSegDone = false;
				dialogLineIndex++;
				textSegStart = 0;
				textSegEnd = 0;
			} else {
				// Mid-line: the next page continues where drawText stopped.
				textSegStart = textSegEnd;
			}
		}
		int panelY = 110;
		// A one-line dialog puts the left panel at the top instead of the bottom.
		if (dialogLineCount == 1) {
			panelY = 20;
		}
		if (leftSpeakerTurn || leftTyping) {
			fillBox(0, 16777215, 0, panelY, 134, 56);
			if (leftPortrait != null) {
				currentGraphics.drawImage(leftPortrait, leftPortraitX + 0, panelY + 7 + 0, 20);
				// Text is drawn only once the portrait has arrived; paged drawing shows 4 lines
				// per page.
				if (leftPortraitX == 2) {
					if (!leftTyping) {
						drawText(strings[dialogStringBase + dialogLineIndex], 45, panelY + 5, 80, 256, true, 1);
					} else {
						drawText(finishedLine, 45, panelY + 5, 80, 256, false, 1);
					}
				}
				// The portrait slides 30 px per frame, from 134 down to 2 in 5 frames; inputDelay
				// is held back meanwhile so the auto-turn does not start during the slide.
				if (leftPortraitX > 2) {
					leftPortraitX -= 30;
					if (leftPortraitX < 2) {
						leftPortraitX = 2;
					}
					inputDelay--;
				}
			}
		}
		if (!leftSpeakerTurn || rightTyping) {
			fillBox(0, 16777215, 0, 20, 134, 56);
			if (rightPortrait != null) {
				currentGraphics.drawImage(rightPortrait, rightPortraitX + 0, 27, 20);
				if (rightPortraitX == 78) {
					if (!rightTyping) {
						drawText(strings[dialogStringBase + dialogLineIndex], 4, 25, 80, 256, true, 1);
					} else {
						drawText(finishedLine, 4, 25, 80, 256, false, 1);
					}
				}
				// The right portrait slides from -54 to 78 in 5 frames the same way.
				if (rightPortraitX < 78) {
					rightPortraitX += 30;
					if (rightPortraitX > 78) {
						rightPortraitX = 78;
					}
					inputDelay--;
				}
			}
		}
		inputDelay++;
		setClipRect(currentGraphics, 0, 0, 134, 176);
		drawText(strings[44], -4, 165, 134, 768, false, 1);
		drawText(strings[207], 0, 165, 134, 256, false, 1);
	}

	/**
	 * Progress bar under the loading text; 5 of 11 gives a bar 134 * 5 / 11 = 60 px wide.
	 */
	private static void drawProgressBar(int value, int max) {
		drawText(strings[86], 0, 135, 134, 512, false, 1);
		fillBox(16777215, -1, 0, 152, 134, 1);
		fillBox(65503, -1, 0, 152, 134 * value / max, 1);
	}

	/**
	 * Draws the HUD strip below the play area at y 167. The rank pips repaint only on change,
	 * animation or request, while both gauges are drawn every call.
	 */
	private static void drawHud() {
		setClipRect(currentGraphics, 0, 0, 134, 176);
		if (lastRankDrawn != rankLevel || rankAnimating || hudDirty) {
			hudDirty = true;
			setClipRect(currentGraphics, 0, 167, 134, 9);
			drawSpriteFrame(14, 1, 0L, 67, 176);
			drawSpriteFrame(14, 10, 0L, 4, 177);
			for (int i = 0; i <= (rankLevel <= 5 ? rankLevel : 5); i++) {
				// Pips are 8 px apart from x 13, with a 73 px gap after the third so they form two
				// groups.
				drawSpriteFrame(14, 3, 0L, 13 + i * 8 + (i > 2 ? 73 : 0), 171);
			}
			if (lastRankDrawn != rankLevel) {
				rankAnimating = true;
				// A rank change animates on the higher of the old and new pip, for 9 frames when
				// the rank drops and 8 when it rises.
				rankAnimFrom = Math.max(lastRankDrawn, rankLevel);
				rankAnimLen = lastRankDrawn > rankLevel ? 9 : 8;
				lastRankDrawn = rankLevel;
				rankAnimTick = 0;
			}
			if (rankAnimating) {
				int animX = 13 + rankAnimFrom * 8 + (rankAnimFrom > 2 ? 73 : 0);
				drawSpriteFrame(14, 4, rankAnimTick, animX, 171);
				if (rankAnimTick++ >= rankAnimLen) {
					rankAnimTick = 0;
					rankAnimating = false;
				}
			}
		}
		if (GameObject.bonusGauge < 260) {
			// Below 5 the gauge shows a single frame shifted 14 px per unit; up to 254 it is
			// clipped to (gauge - 10) / 5 px, so 110 gives 20 px; from 255 it shows whole, and at
			// 260 it animates with frameTick.
			if (GameObject.bonusGauge < 5) {
				setClipRect(currentGraphics, 74, 171, 35, 9);
				drawSpriteFrame(14, 1, 0L, 67, 176);
				drawSpriteFrame(14, 7, 1L, 74 + GameObject.bonusGauge * 14, 171);
			} else if (GameObject.bonusGauge << 8 < 65280) {
				int barWidth;
				if ((barWidth = (GameObject.bonusGauge - 10 << 8) / 1280) > 0) {
					setClipRect(currentGraphics, 74, 167, barWidth, 9);
					drawSpriteFrame(14, 7, 1L, 74, 171);
				}
			} else {
				setClipRect(currentGraphics, 68, 167, 134, 9);
				drawSpriteFrame(14, 7, 1L, 74, 171);
			}
		} else {
			setClipRect(currentGraphics, 68, 167, 134, 9);
			drawSpriteFrame(14, 7, frameTick, 74, 171);
		}
		// The power gauge follows the same rules with its full-bar threshold at 245 (62720 >> 8)
		// and its animated state from 250.
		if (GameObject.powerGauge < 250) {
			if (GameObject.powerGauge < 5) {
				setClipRect(currentGraphics, 36, 171, 40, 10);
				drawSpriteFrame(14, 1, 0L, 67, 176);
				drawSpriteFrame(14, 9, 1L, 74 + GameObject.powerGauge * 14, 171);
			} else if (GameObject.powerGauge << 8 < 62720) {
				int barWidth = (GameObject.powerGauge - 10 << 8) / 1280;
				setClipRect(currentGraphics, 36, 171, barWidth, 9);
				drawSpriteFrame(14, 9, 1L, 36, 171);
			} else {
				setClipRect(currentGraphics, 36, 171, 134, 9);
				drawSpriteFrame(14, 9, 1L, 36, 171);
			}
		} else {
			setClipRect(currentGraphics, 36, 171, 134, 9);
			drawSpriteFrame(14, 9, frameTick, 36, 171);
		}
		hudDirty = false;
		// The countdown forces one more full HUD repaint when it reaches 1.
		if (hudRedrawTimer > 0) {
			hudRedrawTimer--;
			if (hudRedrawTimer == 1) {
				hudDirty = true;
			}
		}
	}

	/**
	 * Drops every reference held for the level so the memory can be reclaimed, resets slot indexes
	 * and effect timers, and unloads all sprites except 9, 20, 28 and 56.
	 */
	private static void resetLevelState() {
		layerCounts = null;
		indexTable = null;
		tileIndexMap = null;
		tileSource = null;
		tileOffsets = null;
		tileAttrs = null;
		levelBuffer = null;
		levelOffsets = null;
		objectFlags = null;
		objectBounds = null;
		activeObjectIndexes = null;
		objects = null;
		objectStates = null;
		cameraPoints = null;
		cameraPointData = null;
		playerObjectIndex = 0;
		dynamicStart = 0;
		leftWingmanIndex = 0;
		rightWingmanIndex = 0;
		groupIndex = 0;
		headIndex = 0;
		tailIndex = 0;
		cursorIndex = 0;
		limitIndex = 0;
		staticCount = 0;
		objectLimit = 0;
		staticEnd = 0;
		visibleCount = 0;
		drawCount = 0;
		flashFrames = -1;
		shakeFrames = -1;
		tickCounterA = 0;
		tickCounterB = 0;
		hudRedrawTimer = 0;
		releaseSprites();
		mapData = null;
		tileImage1 = null;
		tileImage2 = null;
		tileSheet1 = null;
		tileSheet2 = null;
		GameObject.lastEffect = null;
		GameObject.cache = null;
		layerLists = (int[][]) null;
		playerObject = null;
		targetObject = null;
		sceneObject = null;
		resourceChunks = null;
		resourceCount = 0;
		chunkNeeded = null;
		cameraObject = null;
		frameTick = 0L;
		leftPortrait = null;
		rightPortrait = null;
	}

	/**
	 * Unloads the sprite if present and always clears its cache entry.
	 */
	private static void unloadSprite(int spriteId) {
		if (sprites[spriteId] != null) {
			sprites[spriteId].unload();
		}
		sprites[spriteId] = null;
	}

	/**
	 * Leaves the current screen through reload state 19: stops audio, records the screen and
	 * sub-step to return to, and whether to reopen the main menu afterwards.
	 */
	private static void enterPauseScreen(boolean resume) {
		audioPlayer.stop();
		resumeMission = resume;
		returnScreen = screenState;
		returnStep = menuStep;
		screenState = 19;
		menuStep = 0;
	}

	/**
	 * Loads one sprite of the stage's levelSpawns row per call, skipping ids already loaded. After
	 * the last one it resets the position, advances the caller's step and takes back the progress
	 * tick, since that call loaded nothing.
	 */
	private static void advanceLoadQueue() {
		if (spawnIndex < levelSpawns[stageIndex].length) {
			int spawn;
			int id = (spawn = levelSpawns[stageIndex][spawnIndex]) & 0xff;
			if (sprites[id] == null) {
				sprites[id] = new Sprite(id);
				sprites[id].load(0, 0, -1, -1, false);
				byte extra;
				// The signed byte in bits 16–23 selects a second load; 0x20000 gives 2.
				if ((extra = (byte) ((spawn & 0xff0000) >> 16)) != 0) {
					sprites[id].load(1, (spawn & 0xff00) >> 8, extra, 0, false);
				}
				// Sprites 33 and 34 are not cached here; updateLoadingScreen loads more of their
				// data later for stage 3.
				if (id != 33 && id != 34) {
					sprites[id].buildCache();
				}
			}
			spawnIndex++;
			return;
		}
		spawnIndex = 0;
		menuStep++;
		introTick--;
	}

	/**
	 * Unloads every sprite except 9, 20, 28 and 56, using spawnIndex as the counter and leaving it
	 * at 0.
	 */
	private static void releaseSprites() {
		spawnIndex = 0;
		while (spawnIndex < sprites.length) {
			if (spawnIndex != 28 && spawnIndex != 9 && spawnIndex != 20 && spawnIndex != 56) {
				unloadSprite(spawnIndex);
			}
			spawnIndex++;
		}
		spawnIndex = 0;
	}

	/**
	 * Runs while a dialog closes. Without a pending load it sets stateTick to 5 so the dialog
	 * closes on the next frame; for stage 3 it first swaps sprite sets over three frames.
	 */
	private static void updateLoadingScreen() {
		if (!loadAfterDialog) {
			stateTick = 5;
			return;
		}
		if (stageIndex == 3) {
			// Frees the sprites listed for the earlier part of stage 3 before loading more parts
			// of sprites 33 and 34.
			if (stateTick == 1) {
				unloadSprite(11);
				unloadSprite(21);
				unloadSprite(8);
				unloadSprite(10);
				unloadSprite(32);
				unloadSprite(52);
			} else if (stateTick == 2) {
				sprites[33].load(1, 0, -1, 0, false);
				sprites[33].load(3, 0, -1, 0, true);
			} else if (stateTick == 3) {
				sprites[34].load(1, 0, 10, 0, false);
				sprites[34].load(3, 0, 10, 0, true);
				// 5 plus the increment makes 6, past the 4 frames the closing dialog waits for.
				stateTick = 5;
			}
			stateTick++;
			return;
		}
		stateTick = 5;
	}

	/**
	 * Starts or restarts play. A first entry positions the camera at the current checkpoint,
	 * stores that checkpoint and its scroll limits, and sets up the player and wingmen. A restart
	 * returns to the stored checkpoint, restores health and the score, and clears every spawn flag
	 * and slot state so the level repopulates.
	 */
	private static void enterLevel(boolean restart) {
		pauseAllowed = true;
		textSegStart = 0;
		textSegEnd = 0;
		textSegDone = false;
		targetObject = null;
		GameObject.comboCount = 0;
		GameObject.comboTarget = -1;
		GameObject.comboActive = false;
		GameObject.resetPending = true;
		int checkpoint;
		if (!restart) {
			savedScore = GameObject.score;
			// Seven layers of up to 70 objects each.
			layerLists = new int[7][70];
			checkpoint = GameObject.checkpointIndex;
			cameraObject.posX = cameraPoints[checkpoint * 2];
			cameraObject.posY = cameraPoints[checkpoint * 2 + 1];
			// The view is placed so the camera sits 68 px from the left and 88 px from the top
			// (17408 and 22528 in 24.8 fixed point).
			scrollX = cameraObject.posX - 17408;
			scrollY = cameraObject.posY - 22528;
			// Scroll limits come from the checkpoint's parameter bytes 8 and 6, scaled by 32 into
			// fixed point.
			GameObject.limitMax = cameraPointData[checkpoint * 11 + 9 - 1] << 5;
			GameObject.limitMin = cameraPointData[checkpoint * 11 + 7 - 1] << 5;
			GameObject.savedCheckpoint = GameObject.checkpointIndex;
			GameObject.savedLimitMin = GameObject.limitMin;
			GameObject.savedLimitMax = GameObject.limitMax;
			playerObject.activate(false);
			playerObject.collidable = false;
			playerObject.childrenSpawned = true;
			playerObject.type = planeIds[selectedPlane];
			playerObject.resetPlayer();
			GameObject.checkpointScore = GameObject.score;
			// Wingmen take the two plane animations other than the player's: plane 0 gives 1 and
			// 2, plane 2 gives 0 and 1.
			objects[leftWingmanIndex].setAnim((selectedPlane + 1) % 3);
			objects[rightWingmanIndex].setAnim((selectedPlane + 2) % 3);
			medalTier = 0;
			progressMax = 0;
			objectsReset = false;
		} else {
			GameObject.checkpointIndex = GameObject.savedCheckpoint;
			checkpoint = GameObject.checkpointIndex;
			cameraObject.posX = cameraPoints[checkpoint * 2];
			cameraObject.posY = cameraPoints[checkpoint * 2 + 1];
			scrollX = cameraObject.posX - 17408;
			scrollY = cameraObject.posY - 22528;
			GameObject.limitMin = GameObject.savedLimitMin;
			GameObject.limitMax = GameObject.savedLimitMax;
			progressMax = medalTier;
			playerObject.health = GameData.typeHealth[5];
			GameObject.score = GameObject.checkpointScore;
			objects[leftWingmanIndex].targetSlot = -1;
			objects[rightWingmanIndex].targetSlot = -1;
			objects[objectStart + 1].active = false;
			// Clearing the low four flag bits makes every template spawnable again while keeping
			// its persistent, chain and link bits.
			for (int i = 0; i < objectCount; i++) {
				objectFlags[i] &= 0xf0;
			}
			for (int i = 0; i < objectStates.length; i++) {
				objectStates[i] = 0;
			}
			objectsReset = true;
		}
		// No effects survive into the new run, and resetObjectSlots below gives every pool and
		// effect slot fresh arrays.
		dynamicStart = objects.length;
		hudDirty = true;
		viewDirty = true;
		lastRankDrawn = rankLevel;
		rankAnimating = false;
		scrollDeltaY = 0;
		scrollDeltaX = 0;
		GameObject.letterbox = false;
		resetObjectSlots();
		GameObject.initLevel();
		// Bit 0x10 of the checkpoint's last parameter byte sets the area flag.
		GameObject.areaFlag = (cameraPointData[checkpoint * 11 + 11 - 1] & 0x10) != 0;
	}

	/**
	 * True when template index's precomputed world box overlaps the 134x167 px view; all values
	 * are 24.8 fixed point.
	 */
	private static boolean isObjectInView(int index) {
		if (scrollY > objectBounds[(index << 2) + 3]) {
			return false;
		}
		if (scrollY + 42752 < objectBounds[(index << 2) + 1]) {
			return false;
		}
		if (scrollX > objectBounds[(index << 2) + 2]) {
			return false;
		}
		if (scrollX + 34304 < objectBounds[(index << 2) + 0]) {
			return false;
		}
		return true;
	}

	/**
	 * Same overlap test for a live object, using its position plus its pixel bounds shifted into
	 * fixed point. A true result also sets wasVisible, which the removal rules in the gameplay
	 * sweep depend on.
	 */
	private static boolean isObjectVisible(GameObject object) {
		if (scrollY > object.posY + (object.bounds[3] << 8)) {
			return false;
		}
		if (scrollY + 42752 < object.posY + (object.bounds[1] << 8)) {
			return false;
		}
		if (scrollX > object.posX + (object.bounds[2] << 8)) {
			return false;
		}
		if (scrollX + 34304 < object.posX + (object.bounds[0] << 8)) {
			return false;
		}
		object.wasVisible = true;
		return true;
	}

	/**
	 * Spawns template index relative to the view, not at its world position. A type-4 object in
	 * mode 1 starts a cut-scene; only linked objects are kept, placed at the scroll position plus
	 * their offsets, and any other kind is freed at once with -1 returned.
	 */
	static int spawnRelativeObject(int index) {
		int slot;
		if ((slot = findFreeSlot(0)) == -1) {
			return -1;
		}
		objects[slot].load(index, levelBuffer);
		objectStates[slot] |= 0x80;
		if (objects[slot].type == 4 && objects[slot].mode == 1) {
			sceneObject = objects[slot];
			sceneObject.startScene();
			return slot;
		}
		if (!objects[slot].linked) {
			freeObject(slot);
			return -1;
		}
		objects[slot].posX = scrollX + objects[slot].offsetX;
		objects[slot].posY = scrollY + objects[slot].offsetY;
		objects[slot].activate(false);
		spawnChain(slot);
		return slot;
	}

	/**
	 * Claims the next effect slot by lowering dynamicStart and resets every per-object field,
	 * since slots are recycled. When the effect area already reaches objectLimit, the increment
	 * and decrement cancel and the new effect reuses slot objectLimit.
	 */
	static void spawnEffect(int sourceIndex, int flags) {
		if (dynamicStart == objectLimit) {
			dynamicStart++;
		}
		dynamicStart--;
		// Flags with any of bits 16–30 make a type-28 effect on the source object's layer;
		// otherwise a type-9 effect on the top layer 6.
		if ((flags & 0x7fff0000) != 0) {
			objects[dynamicStart].type = 28;
			objects[dynamicStart].layer = objects[sourceIndex].layer;
		} else {
			objects[dynamicStart].type = 9;
			objects[dynamicStart].layer = 6;
		}
		objects[dynamicStart].effectFlags = flags;
		objects[dynamicStart].removed = false;
		objects[dynamicStart].hit = false;
		objects[dynamicStart].firing = false;
		objects[dynamicStart].persistent = false;
		objects[dynamicStart].facingLeft = false;
		objects[dynamicStart].hasChain = false;
		objects[dynamicStart].wasVisible = false;
		objects[dynamicStart].blinking = false;
		objects[dynamicStart].damaged = false;
		objects[dynamicStart].collidable = true;
		objects[dynamicStart].childrenSpawned = false;
		objects[dynamicStart].parent = null;
		objects[dynamicStart].mode = -1;
		objects[dynamicStart].targetIndex = -1;
		objects[dynamicStart].timer = 0;
		objects[dynamicStart].itemId = -1;
		objects[dynamicStart].nextIndex = -1;
		objects[dynamicStart].bounds = effectBounds;
		objects[dynamicStart].health = 0;
		objects[dynamicStart].animFrame = 0;
		objects[dynamicStart].accelX = 0;
		objects[dynamicStart].accelY = 0;
		objects[dynamicStart].velY = 0;
		objects[dynamicStart].velX = 0;
		objects[dynamicStart].effectTarget = -1;
		GameObject.lastEffect = objects[dynamicStart];
	}

	/**
	 * Reads chunk index of the scene file into the shared buffer after the bytes already used, or
	 * into its own array when it would not fit. It then skips to the resources section and
	 * allocates the resource tables from its count.
	 */
	private static void loadSceneChunk(int index) {
		try {
			openChunk("/scene.bin", index);
			if (bufferUsed + chunkSize >= Sprite.sharedBuffer.length) {
				levelDataOffset = 0;
				levelBuffer = new byte[chunkSize];
				System.err.println(new StringBuffer().append("***** error! exceed buffer size: ").append(bufferUsed).toString());
			} else {
				levelDataOffset = bufferUsed;
				levelBuffer = Sprite.sharedBuffer;
				bufferUsed = levelDataOffset + chunkSize;
				System.out.println(new StringBuffer().append("***** use buffer size: ").append(bufferUsed).toString());
			}
			dataStream.readFully(levelBuffer, levelDataOffset, chunkSize);
			// Entry 8 of the index (offset 16) is the end of the ninth chunk, so this skips from
			// the end of this stage's chunk to the resource section that follows all nine.
			skipBytes(dataStream, readShort(indexTable, 16) - readShort(indexTable, stageIndex * 2));
			resourceCount = dataStream.readShort();
			resourceChunks = new byte[resourceCount][];
			chunkNeeded = new boolean[resourceCount];
		} catch (Exception exception) {}
	}

	/**
	 * Parses the level: records flags, offsets and view bounds of every object template and places
	 * the fixed objects in slots 0–5. It then collects the checkpoint chain and reads only the
	 * resource blocks a scene needs. loadSceneChunk must run first because it opens the stream and
	 * allocates chunkNeeded.
	 */
	private static void loadLevelData(int index) {
		try {
			loadSceneChunk(index);
			objects = null;
			cameraPointCount = 0;
			// The chunk starts with the template count; records follow from offset 2, each a
			// length byte and that many bytes.
			objectCount = readShort(levelBuffer, levelDataOffset + 0);
			objectFlags = new byte[objectCount];
			objectBounds = new int[objectCount * 4];
			levelOffsets = new int[objectCount];
			objects = new GameObject[96];
			objectStates = new byte[96];
			int offset = 2;
			GameObject template = new GameObject();
			for (int i = 0; i < objectCount; i++) {
				levelOffsets[i] = offset;
				template.load(i, levelBuffer);
				int type = template.type;
				// Bit 1 is set for every template and cleared below only for free-standing ones,
				// so the view scan never spawns persistent or linked templates.
				if (template.persistent) {
					objectFlags[i] |= 0x80;
				}
				if (template.hasChain) {
					objectFlags[i] |= 0x40;
				}
				if (template.linked) {
					objectFlags[i] |= 0x20;
				} else {
					objectFlags[i] |= 0x10;
				}
				objectFlags[i] |= 1;
				if (!template.linked && !template.persistent) {
					objectFlags[i] &= 0xfe;
					objectBounds[(i << 2) + 0] = template.posX + (template.bounds[0] << 8);
					objectBounds[(i << 2) + 1] = template.posY + (template.bounds[1] << 8);
					objectBounds[(i << 2) + 2] = template.posX + (template.bounds[2] << 8);
					objectBounds[(i << 2) + 3] = template.posY + (template.bounds[3] << 8);
				}
				// Fixed slots are filled as their types appear: 0 camera, 1 the type-3 object, 2
				// player, 3 a persistent type-9 object, 4 then 5 the first two type-12 objects. A
				// fresh template object replaces each one kept.
				switch (type) {
					case 0:
						cameraObject = template;
						objects[0] = template;
						template = new GameObject();
						break;
					case 1:
						cameraPointCount++;
						break;
					case 3:
						objects[1] = template;
						template = new GameObject();
						break;
					case 4:
						// A type-4 scene object in mode 1 marks the resource block named by
						// params[3] to be kept.
						if (template.mode == 1 && chunkNeeded != null) {
							chunkNeeded[template.params[3]] = true;
						}
						break;
					case 5:
						playerObjectIndex = 2;
						objects[2] = template;
						playerObject = template;
						template = new GameObject();
						break;
					case 9:
						if (template.persistent) {
							objects[3] = template;
							objects[3].layer = -1;
							template = new GameObject();
						}
						break;
					case 12:
						if (leftWingmanIndex == 0) {
							leftWingmanIndex = 4;
							objects[4] = template;
							objects[4].isLeft = true;
						} else {
							rightWingmanIndex = 5;
							objects[5] = template;
							objects[5].isLeft = false;
						}
						template = new GameObject();
						break;
					default:
						break;
				}
				offset += 1 + levelBuffer[levelDataOffset + offset];
			}
			// One pair per type-1 template plus room for the start point and the -1 end marker.
			cameraPoints = new int[cameraPointCount * 2 + 2];
			cameraPointData = new byte[cameraPointCount * 11];
			// Follows the chain from template GameObject.checkpointIndex through nextIndex,
			// copying each position and params[1..11]; the last point is followed by a -1,-1 pair.
			template.load(GameObject.checkpointIndex, levelBuffer);
			for (int i = 0; i < cameraPointCount + 1; i++) {
				cameraPoints[i * 2] = template.posX;
				cameraPoints[i * 2 + 1] = template.posY;
				System.arraycopy(template.params, 1, cameraPointData, i * 11, 11);
				if (template.nextIndex == -1) {
					cameraPoints[i * 2 + 2] = -1;
					cameraPoints[i * 2 + 3] = -1;
					break;
				}
				template.load(template.nextIndex, levelBuffer);
			}
			GameObject.checkpointIndex = 0;
			// Each resource block has a 2-byte size; blocks not marked as needed are read past so
			// the stream stays aligned.
			for (int i = 0; i < resourceCount; i++) {
				short size = dataStream.readShort();
				if (chunkNeeded[i]) {
					resourceChunks[i] = new byte[size];
					dataStream.readFully(resourceChunks[i], 0, size);
				} else {
					skipBytes(dataStream, size);
				}
			}
			chunkNeeded = null;
			closeDataStream();
		} catch (Exception exception) {}
	}

	/**
	 * Loads the string table: a count, then that many UTF strings. From entry 223 on each string
	 * is stored one index lower, so entry 223 replaces entry 222 and the array needs count - 1
	 * slots.
	 */
	private static void loadStringTable() {
		try {
			dataStream = openStream("/string.bin");
			int count;
			strings = new String[(count = dataStream.readUnsignedShort()) - 1];
			for (int i = 0; i < count; i++) {
				if (i > 222) {
					strings[i - 1] = dataStream.readUTF();
				} else {
					strings[i] = dataStream.readUTF();
				}
			}
			closeSilently(dataStream);
			dataStream = null;
		} catch (Exception exception) {}
	}

	/**
	 * Lays out the slots for a level: fills slots 6–95 with fresh objects, with the pool from 6 to
	 * 45, the effect area from 46 up and no live effects yet. The fixed slots are listed first in
	 * activeObjectIndexes.
	 */
	private static void initObjects() {
		staticEnd = 6;
		staticCount = 6;
		objectLimit = 46;
		dynamicStart = 96;
		for (int i = staticCount; i < dynamicStart; i++) {
			objects[i] = new GameObject();
		}
		resetObjectSlots();
		activeObjectIndexes = new int[96];
		for (int i = objectStart; i < staticCount; i++) {
			activeObjectIndexes[i] = i;
		}
	}

	/**
	 * Sets each slot's index and gives every pool and effect slot fresh bounds and hit-box arrays,
	 * type 9, no template and a free state. Only slots from objectLimit up get a 10-byte params
	 * array here.
	 */
	private static void resetObjectSlots() {
		for (int i = 0; i < staticCount; i++) {
			objects[i].slot = i;
		}
		for (int i = staticCount; i < dynamicStart; i++) {
			objects[i].bounds = new byte[4];
			objects[i].hitBox = new int[4];
			if (i >= objectLimit) {
				objects[i].params = new byte[10];
			}
			objects[i].type = 9;
			objects[i].templateIndex = -1;
			objects[i].slot = i;
			objectStates[i] = 0;
		}
	}

	/**
	 * Loads template index into the first free pool slot at or after start (0 means from
	 * staticCount), marks it spawned and builds its chain. Some types then spawn children
	 * recursively. Returns the slot, or -1 when the pool is full.
	 */
	public static int spawnObject(int index, int start) {
		int slot;
		if ((slot = findFreeSlot(start)) == -1) {
			return -1;
		}
		objects[slot].load(index, levelBuffer);
		objectStates[slot] |= 0x80;
		// Bit 1 keeps the view scan from spawning this template again while the object lives.
		objectFlags[index] |= 1;
		spawnChain(slot);
		if (objects[slot].type == 2) {
			// A type-2 object spawns up to four view-relative objects named by params[0..3], -1
			// meaning none, unless its children are already spawned or a restart is in progress.
			if (objectsReset) {
				objects[slot].removed = true;
			} else if (!objects[slot].childrenSpawned) {
				for (int i = 0; i < 4; i++) {
					if (objects[slot].params[i] != -1) {
						spawnRelativeObject(objects[slot].params[i] & 0xff);
					}
				}
			}
		} else if (objects[slot].type == 35) {
			// A type-35 object spawns the template in nextIndex as its child.
			if (objects[slot].nextIndex != -1) {
				int child = spawnObject(objects[slot].nextIndex, 0);
				if (child != -1) {
					objects[child].parent = objects[slot];
				}
			}
		} else if (objects[slot].type == 33) {
			// A type-33 object spawns children from params[1] and params[7] down to params[2],
			// storing each child's slot back in the same byte (or -1 cast to a byte when the pool
			// is full), so afterwards these params hold slot indexes, not template indexes.
			if (objects[slot].params[1] != -1) {
				int child = spawnObject(objects[slot].params[1] & 0xff, 0);
				if (child != -1) {
					objects[child].parent = objects[slot];
				}
				objects[slot].params[1] = (byte) child;
			}
			for (int i = 7; i >= 2; i--) {
				if (objects[slot].params[i] != -1) {
					int child = spawnObject(objects[slot].params[i] & 0xff, 0);
					if (child != -1) {
						objects[child].parent = objects[slot];
					}
					objects[slot].params[i] = (byte) child;
				}
			}
		}
		return slot;
	}

	/**
	 * Frees a pool slot by clearing its state byte; the object itself stays in the array for
	 * reuse.
	 */
	private static void freeObject(int slot) {
		objectStates[slot] = 0;
	}

	private static int findFreeSlot(int start) {
		int found = -1;
		// Returns the first pool slot without the in-use bit, or -1 when all slots up to
		// objectLimit are taken.
		for (int i = start == 0 ? staticCount : start; i < objectLimit; i++) {
			if ((objectStates[i] & 0x80) == 0) {
				found = i;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds the chain behind a chained object: the count comes from the parameter at
	 * GameData.paramOffsets for its type, and each link takes a free pool slot, is placed relative
	 * to the previous link and joined through nextIndex. If the pool runs out the chain is cut
	 * short.
	 */
	private static void spawnChain(int slot) {
		if (objects[slot].hasChain) {
			objectFlags[objects[slot].templateIndex] |= 8;
			GameObject link = objects[slot];
			byte count = link.params[GameData.paramOffsets[link.type]];
			int headType = link.type;
			for (int i = 0; i < count; i++) {
				int free;
				if ((free = findFreeSlot(0)) == -1) {
					return;
				}
				objectStates[free] |= 0x80;
				link.nextIndex = free;
				GameObject next = link.createLinked(free);
				// The link's parameters after the count give its pixel offset from the previous
				// link.
				next.posX = link.posX + (next.params[GameData.paramOffsets[next.type] + 1] << 8);
				next.posY = link.posY + (next.params[GameData.paramOffsets[next.type] + 2] << 8);
				next.activate(false);
				next.linked = true;
				link = next;
				// For chains headed by types 8 and 52 with chainSpacing above 0, only every
				// (spacing + 1)-th link keeps its itemId: with spacing 2, links 2, 5, 8 and so on.
				if ((headType == 8 || headType == 52) && GameData.chainSpacing[selectedOption] > 0 && (i + 1) % (GameData.chainSpacing[selectedOption] + 1) != 0) {
					link.itemId = -1;
				}
			}
		}
	}

	/**
	 * Reads the tile map for the stage from "/<stageIndex>.bin": two skipped shorts, columns and
	 * rows, then 2 bytes per cell, stored after the tile data in the shared buffer when it fits.
	 */
	private static void loadMapFile() {
		try {
			dataStream = openStream(new StringBuffer().append("/").append(Integer.toString(stageIndex)).append(".bin").toString());
			dataStream.readUnsignedShort();
			dataStream.readUnsignedShort();
			mapCols = dataStream.readUnsignedShort();
			mapRows = dataStream.readUnsignedShort();
			// Tiles are 8 px, so 40 columns make 320 px, and mapFixedWidth is that width in 24.8
			// fixed point.
			mapPixelWidth = mapCols << 3;
			mapPixelHeight = mapRows << 3;
			mapFixedWidth = mapPixelWidth << 8;
			int size = mapCols * mapRows * 2;
			if (bufferUsed + size < Sprite.sharedBuffer.length) {
				mapDataOffset = bufferUsed;
				mapData = Sprite.sharedBuffer;
				bufferUsed = mapDataOffset + size;
			} else {
				mapDataOffset = 0;
				mapData = new byte[size];
				System.out.println(new StringBuffer().append("***** exceed buffer size, map size: ").append(size)
						.toString());
			}
			dataStream.readFully(mapData, mapDataOffset, size);
			closeDataStream();
			dataStream = null;
		} catch (Exception exception) {}
	}

	/**
	 * Reads the tile data file named by strings[24]. For each set it keeps the attribute bytes in
	 * tileAttrs and copies every data entry into Sprite.sharedBuffer, recording where each entry
	 * starts in tileIndexMap, then trims both tables to the sizes used.
	 */
	private static void loadTiles() {
		try {
			dataStream = openStream(strings[24]);
			int count;
			indexTable = new byte[(count = dataStream.readUnsignedShort()) * 2];
			dataStream.readFully(indexTable);
			int[] sizes = new int[count];
			tileIndexMap = new short[2048];
			tileSource = Sprite.sharedBuffer;
			tileOffsets = new short[count];
			tileAttrs = new byte[2048];
			tileSetCount = count;
			int mapPos = count;
			int sourcePos = 0;
			int attrPos = 0;
			int previousEnd = 0;
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					previousEnd = readShort(indexTable, (i - 1) * 2);
				}
				// The index holds cumulative end offsets, so each block's size is its end minus
				// the previous end.
				sizes[i] = readShort(indexTable, i * 2) - previousEnd;
			}
			for (int i = 0; i < count; i++) {
				tileIndexMap[i] = (short) mapPos;
				byte[] block = new byte[sizes[i]];
				dataStream.readFully(block);
				// A block holds a count byte, that many attribute bytes, an entry count, the
				// entries' end offsets and then their data.
				int attrCount = block[0] & 0xff;
				int entries = readShort(block, 1 + attrCount);
				if (attrCount == 0) {
					tileOffsets[i] = (short) attrPos;
				} else {
					tileOffsets[i] = (short) attrPos;
					System.arraycopy(block, 1, tileAttrs, attrPos, attrCount);
					attrPos += attrCount;
				}
				int start = 0;
				for (int j = 0; j < entries; j++) {
					if (j > 0) {
						start = readShort(block, j * 2 + 1 + attrCount);
					}
					// Entry j runs from the end offset of entry j - 1 (0 for the first) to its own
					// end offset, counted from the start of the data.
					chunkSize = readShort(block, (j + 1) * 2 + 1 + attrCount) - start;
					tileIndexMap[mapPos++] = (short) sourcePos;
					System.arraycopy(block, start + 2 + entries * 2 + 1 + attrCount, tileSource, sourcePos, chunkSize);
					sourcePos += chunkSize;
				}
			}
			short[] trimmedMap = new short[mapPos];
			System.arraycopy(tileIndexMap, 0, trimmedMap, 0, mapPos);
			tileIndexMap = null;
			tileIndexMap = trimmedMap;
			// Later loaders append to the shared buffer after the tile data.
			bufferUsed = sourcePos;
			byte[] trimmedAttrs = new byte[attrPos];
			System.arraycopy(tileAttrs, 0, trimmedAttrs, 0, attrPos);
			tileAttrs = null;
			tileAttrs = trimmedAttrs;
			closeDataStream();
			dataStream = null;
		} catch (Exception exception) {}
	}

	// The tile layer lives in a 144x176 wrap-around buffer; only newly exposed tiles are redrawn.
	private static void drawTiles(int x, int y) {
		// The view spans columns tileX..tileX+17 and rows tileY..tileY+21, 18x22 tiles, which is
		// exactly the 144x176 buffer.
		int tileX;
		int tileEndX = (tileX = x >> 3) + 17;
		int tileY;
		int tileEndY = (tileY = y >> 3) + 21;
		// A full redraw happens when requested or when the view moved more than a whole buffer
		// since the last frame.
		if (viewDirty || (viewTileX > tileX ? viewTileX - tileX : tileX - viewTileX) > 17 || (viewTileY > tileY ? viewTileY - tileY : tileY - viewTileY) > 21) {
			viewDirty = false;
			if (!GameObject.cameraJumped) {
				viewTileX = tileX;
				viewTileY = tileY;
				viewTileEndX = tileEndX;
				viewTileEndY = tileEndY;
				renderTileRange(tileX, tileY, tileEndX, tileEndY);
			}
		}
		// After a camera jump the wrap offsets are shifted by the distance jumped, so tiles
		// already in the buffer land at the new positions without redrawing.
		if (GameObject.cameraJumped) {
			if (viewTileY != tileY) {
				scrollDeltaY += viewTileY * 8 - tileY * 8;
			} else {
				scrollDeltaX += viewTileX * 8 - tileX * 8;
			}
			viewTileX = tileX;
			viewTileY = tileY;
			viewTileEndX = tileEndX;
			viewTileEndY = tileEndY;
			GameObject.cameraJumped = false;
		}
		// Only the columns newly exposed are drawn: moving right from tile column 10 to 11 draws
		// column 28, one past the old end.
		if (viewTileX != tileX) {
			int from;
			int to;
			if (viewTileX < tileX) {
				from = viewTileEndX + 1;
				to = tileEndX;
			} else {
				from = tileX;
				to = viewTileX - 1;
			}
			renderTileRange(from, tileY, to, tileEndY);
			viewTileX = tileX;
			viewTileEndX = tileEndX;
		}
		if (viewTileY != tileY) {
			int from;
			int to;
			if (viewTileY < tileY) {
				from = viewTileEndY + 1;
				to = tileEndY;
			} else {
				from = tileY;
				to = viewTileY - 1;
			}
			renderTileRange(tileX, from, tileEndX, to);
			viewTileY = tileY;
			viewTileEndY = tileEndY;
		}
		// The view's top-left inside the buffer, wrapped into 0..143 and 0..175.
		int leftX = (x + scrollDeltaX) % 144;
		int topY;
		if ((topY = (y + scrollDeltaY) % 176) < 0) {
			topY += 176;
		}
		if (leftX < 0) {
			leftX += 144;
		}
		int rightX = (x + 134 + scrollDeltaX) % 144;
		int bottomY;
		if ((bottomY = (y + 167 + scrollDeltaY) % 176) < 0) {
			bottomY += 176;
		}
		if (rightX < 0) {
			rightX += 144;
		}
		// Four blits cover the parts of the view split by the buffer's seams. With leftX 100,
		// columns 100–143 go to screen x 0–43 and columns 0–89 to x 44–133; when the view does not
		// cross a seam, the third blit alone places column leftX at screen x 0.
		blitTileRegion(leftX, topY, 134 - rightX, 167 - bottomY, 0, 0);
		blitTileRegion(leftX, 0, 134 - rightX, bottomY, 0, 167 - bottomY);
		blitTileRegion(0, topY, rightX, 167 - bottomY, 134 - rightX, 0);
		blitTileRegion(0, 0, rightX, bottomY, 134 - rightX, 167 - bottomY);
	}

	/**
	 * Draws map tiles for columns x1..x2 and rows y1..y2 into the wrap-around buffer at wrapped
	 * positions; cells outside the map are left as they are but still advance the position.
	 */
	private static void renderTileRange(int x1, int y1, int x2, int y2) {
		int drawY;
		if ((drawY = (y1 * 8 + scrollDeltaY) % 176) < 0) {
			drawY += 176;
		}
		for (int row = y1; row <= y2; row++) {
			int drawX;
			if ((drawX = (x1 * 8 + scrollDeltaX) % 144) < 0) {
				drawX += 144;
			}
			for (int col = x1; col <= x2; col++) {
				int cell;
				if ((cell = col >= 0 && col < mapCols && row >= 0 && row < mapRows ? row * mapCols + col << 1 : -1) >= 0) {
					int pos = mapDataOffset + cell;
					int tile;
					if ((tile = mapData[pos + 1] & 0xff) < 0) {
						tile += 256;
					}
					// Bit 0x80 gives transform 2 (TRANS_MIRROR), bit 0x40 gives 1
					// (TRANS_MIRROR_ROT180), and both together give 3 (TRANS_ROT180).
					int mirrorFlag = mapData[pos] & 0x80;
					int rotateFlag = mapData[pos] & 0x40;
					// Bit 0x20 clear takes the tile from the first sheet; the tile index counts
					// left to right in rows of tileCols tiles.
					int firstSheet = (mapData[pos] & 0x20) == 0 ? 1 : 0;
					int sourceY = tile / (firstSheet != 0 ? tileCols1 : tileCols2) * 8;
					int sourceX = tile % (firstSheet != 0 ? tileCols1 : tileCols2) * 8;
					int transform = 0;
					if (mirrorFlag != 0) {
						transform = 2;
					}
					if (rotateFlag != 0) {
						transform |= 1;
					}
					// Each 8x8 cell is clipped so the drawn region never spills into its
					// neighbours in the buffer.
					tileGraphics.setClip(drawX, drawY, 8, 8);
					Image image = firstSheet != 0 ? tileSheet1 : tileSheet2;
					// Tiles whose row lies past the bottom of the sheet are skipped.
					if (sourceY + 8 <= image.getHeight()) {
						tileGraphics.drawRegion(image, sourceX, sourceY, 8, 8, transform, drawX, drawY, 20);
					}
				}
				drawX += 8;
				if (drawX >= 144) {
					drawX -= 144;
				}
			}
			drawY += 8;
			if (drawY >= 176) {
				drawY -= 176;
			}
		}
	}

	/**
	 * Copies part of the wrap-around buffer to the screen by clipping to the destination and
	 * drawing the whole image offset, so buffer point (sourceX, sourceY) lands at (destX, destY).
	 */
	private static void blitTileRegion(int sourceX, int sourceY, int width, int height, int destX, int destY) {
		// The clip is cut at row 167 so the HUD strip below is never overwritten.
		setClipRect(currentGraphics, destX, destY, width, destY + height <= 167 ? height : 167 - destY);
		drawImageAt(fullscreenBuffer, destX - sourceX, destY - sourceY);
	}

	/**
	 * Fills a rectangle; a border colour other than -1 adds lines just above and just below it,
	 * not at the sides.
	 */
	public static void fillBox(int fillColor, int borderColor, int x, int y, int width, int height) {
		setClipRect(currentGraphics, 0, 0, 134, 176);
		currentGraphics.setColor(fillColor);
		currentGraphics.fillRect(x + 0, y + 0, width, height);
		if (borderColor != -1) {
			currentGraphics.setColor(borderColor);
			drawLineAt(x, y - 1, x + width, y - 1);
			drawLineAt(x, y + height, x + width, y + height);
		}
	}

	public static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x + 0, y + 0, w, h);
	}

	public static void drawLineAt(int x1, int y1, int x2, int y2) {
		currentGraphics.drawLine(x1 + 0, y1 + 0, x2 + 0, y2 + 0);
	}

	private static void drawImageAt(Image image, int x, int y) {
		currentGraphics.drawImage(image, x + 0, y + 0, 20);
	}

	/**
	 * Scores the finished mission with the selected option's 7-entry row of GameData.scoreTable: 0
	 * full-progress points, 1 points per percent, 2–4 multipliers for kills, bonuses and rank, 5
	 * the full-gauge bonus, 6 a percent scale. It keeps the stage's best, sums all bests into
	 * totalScore and picks the medal.
	 */
	public static void computeScore() {
		rankValue = rankLevel;
		int percent;
		// Progress as a whole percentage; any progress that rounds to 0 counts as 1, so 3 of 400
		// shows 1%, and reaching or passing progressMax counts as 100.
		if ((percent = progressValue >= progressMax ? 100 : 100 * progressValue / progressMax) == 0 && progressValue > 0) {
			percent = 1;
		}
		progressValue = percent;
		int progressPoints = progressValue == 100 ? GameData.scoreTable[selectedOption * 7 + 0] : GameData.scoreTable[selectedOption * 7 + 1] * progressValue;
		// The mission points are scaled by the option's percentage in entry 6, as are the medal
		// thresholds below, so both compare in the same units.
		missionScore = missionScore * GameData.scoreTable[selectedOption * 7 + 6] / 100;
		totalScore = missionScore + progressPoints + killScore * GameData.scoreTable[selectedOption * 7 + 2] + bonusScore * GameData.scoreTable[selectedOption * 7 + 3]
				+ rankValue * GameData.scoreTable[selectedOption * 7 + 4];
		if (GameObject.bonusGauge == 260) {
			totalScore += GameData.scoreTable[selectedOption * 7 + 5];
		}
		// Only a higher total replaces the stage's stored best.
		int best = readInt(saveData, 20 + stageIndex * 4);
		if (totalScore > best) {
			writeInt(saveData, 20 + stageIndex * 4, totalScore);
		}
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += readInt(saveData, 20 + i * 4);
		}
		// From here missionScore holds this mission's total and totalScore the sum of the nine
		// stage bests, which the results screen shows.
		missionScore = totalScore;
		totalScore = sum;
		// Each threshold passed picks a better medal frame, so the highest one reached wins.
		medalTier = 15;
		int bronze = GameData.medalThresholds[stageIndex * 3] * GameData.scoreTable[selectedOption * 7 + 6] / 100;
		if (missionScore >= bronze) {
			medalTier = 14;
		}
		int silver = GameData.medalThresholds[stageIndex * 3 + 1] * GameData.scoreTable[selectedOption * 7 + 6] / 100;
		if (missionScore >= silver) {
			medalTier = 13;
		}
		int gold = GameData.medalThresholds[stageIndex * 3 + 2] * GameData.scoreTable[selectedOption * 7 + 6] / 100;
		if (missionScore >= gold) {
			medalTier = 12;
		}
	}

	private static void clearStageScores() {
		for (int i = 0; i < 9; i++) {
			writeInt(saveData, 20 + i * 4, 0);
		}
	}

	/**
	 * Finds the high-score place for the sum of the stage bests: the first entry whose score is
	 * not above it, or place 0 in an empty table. An unused entry after the first ends the search
	 * with no place. With insert it shifts lower entries down one and writes the player's entry.
	 * Returns true when a place was found, and prepares a fresh name.
	 */
	public static boolean checkHighScore(boolean insert) {
		int total = 0;
		rankPosition = 0;
		for (int i = 0; i < 9; i++) {
			total += readInt(saveData, 20 + i * 4);
		}
		int rank = 0;
		int unused = 0;
		for (; rank < 10; rank++) {
			if (highScoreData[rank * 12] == 0) {
				if (rank != 0) {
					rank = 10;
				}
				break;
			}
			if (total >= readInt(highScoreData, rank * 12 + 2 + 6)) {
				break;
			}
		}
		rankPosition = rank + 1;
		if (rank < 10) {
			if (insert) {
				// Moves bytes 107 down to the place one entry later; the old tenth entry falls off
				// the end of the 120-byte table.
				for (int i = 107; i >= rank * 12; i--) {
					highScoreData[i + 12] = highScoreData[i];
				}
				highScoreData[rank * 12] = 1;
				highScoreData[rank * 12 + 1] = saveData[10];
				System.arraycopy(saveData, 14, highScoreData, rank * 12 + 2, 6);
				writeInt(highScoreData, rank * 12 + 2 + 6, total);
			}
			// The new name starts as "AAA" with the cursor on the fourth cell.
			nameCursor = 3;
			nameBuffer = new char[6];
			nameBuffer[0] = 'A';
			nameBuffer[1] = 'A';
			nameBuffer[2] = 'A';
			return true;
		}
		return false;
	}

	/**
	 * Big-endian 32-bit read; writeInt below stores the same layout.
	 */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	private static void writeInt(byte[] data, int offset, int value) {
		data[offset + 3] = (byte) (value & 0xff);
		data[offset + 2] = (byte) (value >> 8 & 0xff);
		data[offset + 1] = (byte) (value >> 16 & 0xff);
		data[offset] = (byte) (value >> 24 & 0xff);
	}

	/**
	 * Big-endian unsigned 16-bit read, 0–65535.
	 */
	static int readShort(byte[] data, int offset) {
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	/**
	 * Little-endian unsigned 16-bit read, used for the tile image headers.
	 */
	private static int readShortLE(byte[] data, int offset) {
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
	}

	/**
	 * Opens name and positions the stream at chunk index: reads the table of cumulative end
	 * offsets, then skips to the chunk's start. For ends 100 and 250, chunk 1 starts at 100 and is
	 * 150 bytes long.
	 */
	private static void openChunk(String name, int index) throws Exception {
		dataStream = openStream(name);
		chunkSize = dataStream.readUnsignedShort();
		indexTable = new byte[chunkSize * 2];
		dataStream.readFully(indexTable);
		int start = 0;
		if (index > 0) {
			start = readShort(indexTable, (index - 1) * 2);
		}
		chunkSize = readShort(indexTable, index * 2) - start;
		skipBytes(dataStream, start);
	}

	/**
	 * Closes the shared stream and drops the index table, so any index lookups must happen before
	 * this.
	 */
	private static void closeDataStream() throws Exception {
		closeSilently(dataStream);
		dataStream = null;
		indexTable = null;
	}

	/**
	 * Consumes exactly count bytes by reading them into a 256-byte scratch array: 600 bytes are
	 * read as 256, 256 and 88.
	 */
	static void skipBytes(DataInputStream stream, int count) throws Exception {
		byte[] scratch = new byte[256];
		for (; count >= 256; count -= 256) {
			stream.readFully(scratch);
		}
		if (count > 0) {
			stream.readFully(scratch, 0, count);
		}
	}

	/**
	 * Reads the level table file named by strings[25]: an index table, then 99 groups, each a
	 * count byte followed by that many 13-byte records.
	 */
	private static void loadLevelTable() {
		try {
			dataStream = openStream(strings[25]);
			chunkSize = dataStream.readUnsignedShort();
			indexTable = new byte[chunkSize * 2];
			dataStream.readFully(indexTable);
			for (int i = 0; i < 99; i++) {
				byte count = dataStream.readByte();
				levelTable[i] = new byte[count][13];
				for (int j = 0; j < count; j++) {
					dataStream.readFully(levelTable[i][j], 0, 13);
				}
			}
			closeDataStream();
		} catch (Exception exception) {}
	}

	/**
	 * Turns a key code into one bit of the input masks; negative codes are folded to positive, so
	 * -1 and 1 give the same bit. Digit codes 48–57 become 256 << (code - 48), bits 8–17, so 53
	 * gives 8192, and unknown codes give 0.
	 */
	private static int mapKey(int key) {
		if (key < 0) {
			key = -key;
		}
		switch (key) {
			case 1:
				return 2097152;
			case 4:
				return 1048576;
			case 26:
				return 16;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return 256 << key - 48;
			case 59:
				return 1;
			case 60:
				return 2;
			case 61:
				return 4;
			case 62:
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * Checks the two seven-key sequences. In state 16 a match unlocks stages 1–8, and also marks
	 * every stage complete when the map is on world 8; during play a match toggles invincibility.
	 * A wrong key starts the sequence over.
	 */
	private static void updateCheatSequence() {
		// While invincible, the bit for key code 35 toggles a speed scale of 5 together with a
		// damage scale of 10000.
		if (GameObject.invincible && keyPressedBits == 524288) {
			cheatSpeedScale = cheatSpeedScale > 1 ? 1 : 5;
			cheatDamageScale = cheatSpeedScale > 1 ? 10000 : 1;
		}
		if (cheatProgress < 7) {
			if (screenState == 16) {
				if (keyPressedBits == unlockCheatKeys[cheatProgress]) {
					cheatProgress++;
				} else {
					cheatProgress = 0;
				}
			}
			if (screenState == 5) {
				if (keyPressedBits == invincibleCheatKeys[cheatProgress]) {
					cheatProgress++;
				} else {
					cheatProgress = 0;
				}
			}
		}
		if (cheatProgress == 7) {
			if (screenState == 16) {
				saveData[1] = (byte) (saveData[1] | 0x20);
				saveData[2] = (byte) (saveData[2] | 0x20);
				saveData[3] = (byte) (saveData[3] | 0x20);
				saveData[4] = (byte) (saveData[4] | 0x20);
				saveData[5] = (byte) (saveData[5] | 0x20);
				saveData[6] = (byte) (saveData[6] | 0x20);
				saveData[7] = (byte) (saveData[7] | 0x20);
				saveData[8] = (byte) (saveData[8] | 0x20);
				if (worldIndex == 8) {
					for (int i = 0; i < 9; i++) {
						int row = slotRows[i];
						int col = slotCols[i];
						saveData[row] |= 1 << col;
					}
				}
				cheatProgress = 0;
			}
			if (screenState == 5) {
				GameObject.invincible = !GameObject.invincible;
				cheatUnlocked = !cheatUnlocked;
				cheatProgress = 0;
			}
		}
	}

	/**
	 * Records a key press for the next frame and feeds the cheat checker on the world map, during
	 * play and in menu state 3; all key events are ignored while menuLocked is set.
	 */
	protected final void keyPressed(int key) {
		if (menuLocked) {
			return;
		}
		keyCode = key - 50;
		keyActionCode = mapKey(key);
		keyPressedBits |= keyActionCode;
		idleFrames = 0;
		if (menuStep == 6 && screenState == 16) {
			updateCheatSequence();
		}
		if (screenState == 5 || screenState == 3) {
			updateCheatSequence();
		}
	}

	/**
	 * Records a release for the next frame; the held set drops the key when updateInput runs.
	 */
	protected final void keyReleased(int key) {
		keyReleasedBits |= mapKey(key);
		idleFrames = 0;
		keyActionCode = 0;
	}

	/**
	 * Drops all latched input. In the overlay menu (state 15) only the pending action is cleared,
	 * so the overlay keeps its key state.
	 */
	public static void clearKeys() {
		if (screenState == 15) {
			pendingAction = 0;
			return;
		}
		keyPressedBits = 0;
		keysHeld = 0;
		keyActionCode = 0;
		keysPressed = 0;
		keysDown = 0;
	}

	/**
	 * Turns the bits collected since the last frame into this frame's sets. A key pressed and
	 * released within one frame counts as pressed for that frame but never as held.
	 */
	private static void updateInput() {
		keysPressed = keyPressedBits;
		keysReleased = keyReleasedBits;
		keysHeld |= keysPressed;
		keysHeld &= ~keysReleased;
		keyPressedBits = 0;
		keyReleasedBits = 0;
		idleFrames++;
		keysDown = 0;
		keysDown |= keysHeld;
		keysDown |= keysPressed;
	}

	/**
	 * Loads the menu table named by strings[27]: a row count, then 7 bytes per row.
	 */
	private static void loadMenuTable() {
		try {
			DataInputStream stream = openStream(strings[27]);
			int count = stream.readUnsignedShort();
			menuTable = new byte[count * 7];
			stream.readFully(menuTable);
			closeSilently(stream);
		} catch (Exception exception) {}
	}

	/**
	 * Main menu screen: stops audio unless menu 3 or 12 is open, then draws and handles the menu.
	 */
	private static void updateSelectionScreen() {
		if (currentMenu != 3 && currentMenu != 12) {
			audioPlayer.stop();
		}
		drawTitleMenu();
		updateMenu();
	}

	/**
	 * Switches to menu header row menu. For the main menu (3) it leaves pause mode, puts the
	 * cursor on item 1 when saveData[11] is 0, pre-renders the backdrop and starts the music if
	 * pending; menu 15 marks pause mode.
	 */
	private static void enterScreen(int menu, int item) {
		currentMenu = menu;
		menuCursor = item;
		cheatProgress = 0;
		if (menu == 3) {
			unloadSprite(planeIds[selectedPlane]);
			inPauseMenu = false;
			menuCursor = saveData[11] == 0 ? 1 : 0;
			// The backdrop with the unfocused menu goes into the wrap-around buffer, which
			// drawTopBar then copies each frame.
			drawMenuBackground(true);
			if (menuMusicPending) {
				audioPlayer.play(5);
				menuMusicPending = false;
			}
		} else if (menu == 12) {
			if (!inPauseMenu) {
				drawMenuBackground(true);
			}
		} else if (menu == 15) {
			inPauseMenu = true;
		}
	}

	private static void setMenuValue(int row, int column, int value) {
		menuTable[row * 7 + column] = (byte) value;
	}

	private static int getMenuValue(int row, int column) {
		return menuTable[row * 7 + column] & 0xff;
	}

	private static int getMenuValueSigned(int row, int column) {
		return menuTable[row * 7 + column];
	}

	/**
	 * Renders the menu backdrop and the unfocused menu into the wrap-around buffer through
	 * tileGraphics, restoring currentGraphics afterwards.
	 */
	private static void drawMenuBackground(boolean resetCursor) {
		setClipRect(tileGraphics, 0, 0, 134, 176);
		sprites[36].setPalette(1);
		sprites[36].drawFrame(tileGraphics, 0, 67, 88, 0, 0, 0);
		Graphics saved = currentGraphics;
		currentGraphics = tileGraphics;
		drawMenu(false);
		if (resetCursor) {
			cursorY = 0;
		}
		currentGraphics = saved;
	}

	/**
	 * Renders the backdrop for the option list into the wrap-around buffer.
	 */
	private static void loadPlaneSelectBackdrop() {
		setClipRect(tileGraphics, 0, 0, 134, 176);
		sprites[36].setPalette(1);
		sprites[36].drawFrame(tileGraphics, 0, 67, 88, 0, 0, 0);
		Graphics saved = currentGraphics;
		currentGraphics = tileGraphics;
		drawSpriteFrame(37, 4, 0L, 67, 65);
		currentGraphics = saved;
	}

	/**
	 * Renders the plane selection backdrop with its fixed labels into the wrap-around buffer once,
	 * before the selection screen starts.
	 */
	private static void drawPlaneIntro() {
		tileGraphics.setColor(0);
		tileGraphics.fillRect(0, 0, 134, 176);
		Graphics saved = currentGraphics;
		currentGraphics = tileGraphics;
		drawSpriteFrame(37, 8, 0L, 67, 88);
		drawText(strings[88], 0, 18, 134, 512, false, 1);
		drawText(strings[89], 85, 77, 134, 256, false, 1);
		drawText(strings[90], 85, 95, 134, 256, false, 1);
		currentGraphics = saved;
	}

	/**
	 * Draws the main menu's background and either the title screen or the focused menu.
	 */
	private static void drawTitleMenu() {
		if (!inPauseMenu) {
			drawTopBar(0);
		} else {
			if (needRedraw) {
				needRedraw = false;
				drawGameplay(false);
				drawMessage(0);
			}
			drawTopBar(1);
			setClipRect(currentGraphics, 0, 0, 134, 176);
		}
		if (titleDismissed == 0) {
			if (sprites[36] != null) {
				setClipRect(currentGraphics, 0, 0, 134, 176);
				sprites[36].setPalette(0);
				sprites[36].drawFrame(currentGraphics, 0, 67, 88, 0, 0, 0);
				// The prompt blinks 5 frames on, 5 off.
				if (blinkTick++ % 10 < 5) {
					drawText(strings[37], 0, 130, 134, 512, false, 1);
				}
			}
		} else {
			drawMenu(true);
		}
	}

	private static void drawArrows(int leftX, int rightX, int y) {
		drawSpriteFrame(37, 11, frameTick, leftX, y);
		drawSpriteFrame(37, 10, frameTick, rightX, y);
	}

	/**
	 * Mode 0 paints the menu backdrop once the title is dismissed, copied from the pre-rendered
	 * buffer on the main menu and on option and plane selection, and redrawn from sprite 36
	 * elsewhere. Mode 1 blacks 21 px bands at the top and bottom and, in pause mode, titles the
	 * top one.
	 */
	private static void drawTopBar(int mode) {
		setClipRect(currentGraphics, 0, 0, 134, 176);
		if (mode == 0 && titleDismissed != 0) {
			if (lastScreenState != 3 && (lastScreenState != 16 || menuStep != 3 && menuStep != 1)) {
				currentGraphics.setColor(0);
				currentGraphics.fillRect(0, 0, 134, 176);
				sprites[36].drawFrame(currentGraphics, 0, 67, 88, 0, 0, 0);
			} else {
				drawImageAt(fullscreenBuffer, 0, 0);
			}
		}
		if (mode == 0) {
			return;
		}
		fillBox(0, -1, 0, 0, 134, 21);
		fillBox(0, -1, 0, 155, 134, 21);
		if (inPauseMenu) {
			if (screenState == 12) {
				drawText(strings[214], 0, (21 - lineHeight) / 2, 134, 512, false, 1);
				return;
			}
			if (currentMenu == 12) {
				drawText(strings[216], 0, (21 - lineHeight) / 2, 134, 512, false, 1);
				return;
			}
			if (screenState == 3) {
				drawText(strings[62], 0, (21 - lineHeight) / 2, 134, 512, false, 1);
			}
		}
	}

	/**
	 * Draws the current menu's items with its title, highlight and soft keys. focused false draws
	 * a static version for the pre-rendered backdrop. Items whose action plus 8 is 8 are hidden
	 * while saveData[11] is 0, and the item labelled strings[215] is hidden when the overlay menu
	 * is unavailable.
	 */
	private static void drawMenu(boolean focused) {
		setClipRect(currentGraphics, 0, 0, 134, 176);
		int itemY = 33;
		int itemStep = 13;
		int count;
		int itemCount = count = getMenuValue(currentMenu, 5);
		if (inPauseMenu) {
			// In pause mode the items are centred in a boxed column 14 px apart; menus whose first
			// item is an option row are centred with 20 px spacing.
			itemY = (176 - count * 11 - (count - 1) * 3) / 2;
			itemStep = 14;
			fillBox(0, 16777215, 0, itemY - 10, 134, count * 11 + (count - 1) * 3 + 20);
		} else if (!inPauseMenu && getMenuValue(currentMenu + 1, 4) == 3) {
			itemY = 10 + (153 - count * lineHeight - (count - 1) * (20 - lineHeight)) / 2;
			itemStep = 20;
			drawText(strings[216], 0, 7, 134, 512, false, 1);
		}
		if (!focused) {
			int frame = 4;
			if (currentMenu == 3) {
				frame = 6;
				if (saveData[11] == 0) {
					frame--;
				}
			}
			drawSpriteFrame(37, frame, 0L, 67, itemY);
		}
		if (!OverlayMenu.isAvailable() && !inPauseMenu) {
			itemY += 0;
		}
		int markerY = 0;
		for (int i = 0; i < itemCount; i++) {
			int row = currentMenu + 1 + i;
			int action = getMenuValue(row, 0);
			int kind = getMenuValue(row, 4);
			int palette = 0;
			if ((action + 8 != 8 || saveData[11] != 0) && (OverlayMenu.isAvailable() || 204 + action + 8 != 215)) {
				// Item labels are strings[212 + action].
				String label = strings[204 + action + 8];
				int variant;
				// Overlay variants 1 and 2 replace the label of the item whose action plus 8 is 11
				// with strings[200] or strings[201].
				if ((variant = OverlayMenu.getVariant()) != -1 && action + 8 == 11) {
					if (variant == 1) {
						label = strings[204 + action + 200 - 215 + 8];
					} else if (variant == 2) {
						label = strings[204 + action + 201 - 215 + 8];
					}
				}
				if (kind == 3) {
					// Option rows append their value: action 9 (17 - 8) shows the sound on/off
					// text, action 8 shows the volume text.
					if (action + 8 == 17) {
						int state = soundEnabled ? 0 : 1;
						label = new StringBuffer().append(label).append(" : ").append(strings[204 + state]).toString();
					} else if (action + 8 == 16) {
						String valueText;
						if (soundVolume == SoundManager.currentVolume) {
							volumeChanged = true;
							valueText = strings[205];
						} else {
							// When the volume has just moved away from currentVolume, track 0 is
							// played once to let the player hear it.
							if (volumeChanged) {
								try {
									audioPlayer.play(0);
								} catch (Exception exception) {}
								pausedTrack = -1;
								volumeChanged = false;
							}
							valueText = strings[204];
						}
						label = new StringBuffer().append(label).append(" : ").append(valueText).toString();
					}
				}
				if (OverlayMenu.isAvailable() && action + 8 == 11) {
					palette = 2;
					highlightText = true;
				}
				// The focused item is drawn over a highlight with the animated cursor easing
				// toward it.
				if (focused && menuCursor == i) {
					palette = 1;
					if (OverlayMenu.isAvailable() && action + 8 == 11) {
						highlightText = true;
					}
					drawSpriteFrame(37, 3, 0L, 67, itemY);
					drawText(label, 0, itemY, 134, 512, false, 1);
					drawSpriteFrame(37, 1, frameTick, 67, itemY);
					drawSpriteFrame(37, 0, frameTick, 67, cursorY);
					if (cursorY != itemY) {
						cursorY += (itemY - cursorY) / 2;
					}
				}
				if (!focused || inPauseMenu) {
					drawSpriteFrame(37, 2, 0L, 67, itemY);
					drawText(label, 0, itemY, 134, 512, false, palette);
				}
				if (OverlayMenu.isAvailable() && action + 8 == 11) {
					markerY = itemY;
					highlightText = false;
				}
				itemY += itemStep;
			}
		}
		// A marker goes beside the overlay item on the focused main menu while saveBuffer[177] is
		// 1.
		if (OverlayMenu.isAvailable() && saveBuffer[177] == 1 && focused && currentMenu == 3) {
			drawSpriteFrame(37, 16, frameTick, 90, markerY);
		}
		drawSoftKeys(false, 255, 255);
	}

	/**
	 * Draws the soft-key labels at the bottom corners: icons are frames of sprite 20, 255 means
	 * none, 100 and 101 draw text instead. With fixed false the icons come from the focused item's
	 * columns 2 and 3, with codes 2 and 3 mapped to icons 93 and 95 and any other left code to 94.
	 */
	private static void drawSoftKeys(boolean fixed, int rightIcon, int leftIcon) {
		sprites[20].setPalette(1);
		if (!fixed) {
			rightIcon = getMenuValue(currentMenu + 1 + menuCursor, 2);
			leftIcon = getMenuValue(currentMenu + 1 + menuCursor, 3);
			if (rightIcon == 2) {
				rightIcon = 93;
			}
			if (rightIcon == 3) {
				rightIcon = 95;
			}
			if (leftIcon != 255) {
				leftIcon = 94;
			}
		}
		int rightX = 124;
		if (rightIcon == 93) {
			rightX = 122;
		}
		if (rightIcon != 255) {
			if (rightIcon == 100) {
				drawText(strings[44], -4, 165, 134, 768, false, 1);
			} else {
				sprites[20].drawFrame(currentGraphics, rightIcon, rightX, 165, 0, 0, 0);
			}
		}
		if (leftIcon != 255) {
			if (leftIcon == 101) {
				drawText(strings[207], 0, 165, 134, 256, false, 1);
			} else {
				sprites[20].drawFrame(currentGraphics, leftIcon, 0, 165, 0, 0, 0);
			}
		}
		sprites[20].setPalette(0);
	}

	/**
	 * Handles menu input: any key dismisses the title; afterwards up and down move with
	 * wrap-around past hidden items, confirm acts on the focused item by kind, and back returns to
	 * the parent menu.
	 */
	private static void updateMenu() {
		if (titleDismissed == 0) {
			if (keysPressed != 0) {
				titleDismissed = 1;
				sprites[36].setAnimation(0);
				sprites[36].setPalette(1);
			}
			return;
		}
		int count = getMenuValue(currentMenu, 5);
		int row = currentMenu + menuCursor + 1;
		int kind = getMenuValue(row, 4);
		if (menuInputEnabled) {
			if (isKeyHeld(65538)) {
				// Without the overlay menu the item after action 10 (the hidden strings[215] item)
				// is stepped over going down, and going up from the item after it.
				if (!OverlayMenu.isAvailable() && currentMenu == 3 && getMenuValue(currentMenu + menuCursor + 1, 0) + 8 == 10) {
					menuCursor++;
				}
				// Adding count keeps the modulo positive, so down from the last item wraps to 0.
				menuCursor = (menuCursor + 1 + count) % count;
				if (getMenuValue(currentMenu + menuCursor + 1, 0) + 8 == 8 && saveData[11] == 0) {
					menuCursor = (menuCursor + 1 + count) % count;
				}
			}
			if (isKeyHeld(1025)) {
				if (!OverlayMenu.isAvailable() && currentMenu == 3 && getMenuValue(currentMenu + menuCursor + 1, 0) + 8 == 12) {
					menuCursor--;
				}
				menuCursor = (menuCursor - 1 + count) % count;
				if (getMenuValue(currentMenu + menuCursor + 1, 0) + 8 == 8 && saveData[11] == 0) {
					menuCursor = (menuCursor - 1 + count) % count;
				}
			}
			if (isKeyHeld(2105360)) {
				menuAction = 2105360;
			}
			if (isKeyHeld(1048576)) {
				menuAction = 1048576;
			}
		}
		if (menuAction == 2105360) {
			menuAction = 0;
			if (!inPauseMenu) {
				audioPlayer.stop();
			}
			switch (kind) {
				case 1: {
					// Submenus record this menu and cursor in their header row, columns 3 and 4,
					// so back can return here.
					int target = getMenuValue(row, 5);
					setMenuValue(target, 3, currentMenu);
					setMenuValue(target, 4, menuCursor);
					enterScreen(target, 0);
					applyMenuAction(false);
					break;
				}
				case 2: {
					// Command numbers select the next screen: quit confirm, new mission, exit
					// confirm, info page, help, high scores, overlay menu and world map.
					switch (getMenuValue(row, 5)) {
						case 0:
							screenState = 7;
							menuStep = 1;
							needRedraw = true;
							break;
						case 1:
							screenState = 16;
							campaignMode = false;
							selectedOption = 1;
							if (saveData[11] != 0) {
								menuStep = 0;
							} else {
								menuStep = 1;
								loadPlaneSelectBackdrop();
							}
							quickStart = false;
							selectedOption = 1;
							applyMenuAction(false);
							break;
						case 2:
							screenState = 7;
							menuStep = 0;
							needRedraw = true;
							break;
						case 3:
							screenState = 12;
							needRedraw = true;
							break;
						case 4:
							screenState = 13;
							menuStep = 0;
							break;
						case 5:
							screenState = 14;
							menuStep = -96;
							break;
						case 6:
							unloadSprite(36);
							OverlayMenu.open(strings[86], 0);
							screenState = 15;
							saveBuffer[177] = 0;
							syncSaveStore(true);
							break;
						case 7:
							screenState = 16;
							menuStep = 6;
							campaignMode = true;
							break;
						default:
							break;
					}
					applyMenuAction(true);
					break;
				}
				case 3: {
					// Option rows cycle column 6 through the number of items in the option menu
					// named in column 5: with 2 options, 1 wraps to 0.
					int value = getMenuValue(row, 6);
					int options = getMenuValue(getMenuValue(row, 5), 5);
					setMenuValue(row, 6, (value + 1 + options) % options);
					applyMenuAction(true);
					break;
				}
				default:
					break;
			}
		}
		if (menuAction == 1048576) {
			menuAction = 0;
			applyMenuAction(false);
			// A parent of 0 or less means this is a top menu and back does nothing more.
			int parent = getMenuValueSigned(currentMenu, 3);
			if (parent > 0) {
				enterScreen(parent, 0);
			}
		}
	}

	/**
	 * Applies side effects of the focused row. On confirm, fixed rows 5, 13, 14 and 16 reset the
	 * world, toggle volume or sound, or resume play. On back, leaving the pause menu (15) resumes
	 * play and its paused track.
	 */
	private static void applyMenuAction(boolean confirm) {
		int row = currentMenu + 1 + menuCursor;
		if (confirm) {
			switch (row) {
				case 5:
					worldIndex = 0;
					stageIndex = 0;
					break;
				case 13:
					if (soundVolume == SoundManager.currentVolume) {
						soundVolume = SoundManager.defaultVolume;
						volumeChanged = true;
						pausedTrack = -1;
						try {
							audioPlayer.play(0);
						} catch (Exception exception) {}
						pausedTrack = -1;
						volumeChanged = false;
					} else {
						soundVolume = SoundManager.currentVolume;
						volumeChanged = false;
					}
					if (!inPauseMenu) {
						drawMenuBackground(false);
					}
					break;
				case 14:
					soundEnabled = !soundEnabled;
					if (!inPauseMenu) {
						drawMenuBackground(false);
					}
					syncSaveStore(true);
					break;
				case 16:
					screenState = 5;
					inPauseMenu = false;
					if (pausedTrack >= 0) {
						audioPlayer.play(pausedTrack);
						pausedTrack = -1;
					}
					break;
				default:
					break;
			}
			return;
		}
		if (currentMenu == 15) {
			screenState = 5;
			if (pausedTrack >= 0) {
				audioPlayer.play(pausedTrack);
				pausedTrack = -1;
			}
			inPauseMenu = false;
			return;
		}
		if (currentMenu == 12 && inPauseMenu) {
			needRedraw = true;
		}
	}

	/**
	 * True when any bit of mask was newly pressed this frame; held keys do not count.
	 */
	public static boolean isKeyHeld(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws text with the bitmap font. '^' breaks a line, '|' followed by a digit switches the palette
	 * and '$' is skipped. A palette of -2 only wraps the text into {@link #overflowText}.
	 *
	 * @return the y below the last line in the upper 16 bits and the right edge in the lower bits
	 */
	public static int drawText(String text, int x, int y, int maxWidth, int style, boolean paged, int palette) {
		// Wraps text to maxWidth and draws it one line at a time. Style bits 0xf000 select the
		// font mode (only 0 measures and draws glyphs) and bits 0xf00 the alignment: 256 left, 512
		// centred, 768 right. Paged drawing shows 4 lines from textSegStart and returns 0 when it
		// stops early.
		overflowText = "";
		int savedPalette = sprites[20].getPalette();
		if (palette >= 0) {
			sprites[20].setPalette(palette);
		}
		if (text == null) {
			return y;
		}
		int length = text.length();
		int lineStart = 0;
		int pos = 0;
		if (paged) {
			pos = textSegStart;
			lineStart = textSegStart;
		}
		int charWidth = 0;
		int fontMode = style & 0xf000;
		int align = style & 0xf00;
		// Line height is taken from the font sprite each call, which also updates the shared
		// lineHeight other screens use.
		lineHeight = sprites[20].getFrameHeight(0);
		int lineStep = fontMode == 0 ? lineHeight : 10;
		int maxLineWidth = 0;
		int pageLines = 0;
		while (lineStart < length) {
			int lineWidth = 0;
			// Break candidates: the last space, whose width drops the 5 px of trailing space, or
			// the last period that still fitted.
			int breakPos = pos + 1;
			int breakWidth = 0;
			while (pos < length) {
				char ch;
				if ((ch = text.charAt(pos)) == '^') {
					pos++;
					break;
				}
				// '|' and the digit after it take no width; the digit picks the palette when the
				// line is drawn.
				if (ch == '|') {
					pos += 2;
					continue;
				}
				if (ch == '$') {
					pos++;
					continue;
				}
				if (fontMode == 0) {
					// Printable ASCII '!' to 'z' maps to font frame ch - 33, so 'A' is frame 32;
					// every glyph advances by its frame width minus 1 px, and unmapped characters
					// take 4 px.
					if (ch >= '!' && ch <= 'z') {
						charWidth = sprites[20].getFrameWidth(ch - 33) - 1;
					} else if (ch >= '\u00a1' && ch <= '\u00ff') {
						charWidth = sprites[20].getFrameWidth(latin1Map[ch - 161]) - 1;
					} else if (ch == '\u0141') {
						charWidth = sprites[20].getFrameWidth(133) - 1;
					} else if (ch == '\u0104') {
						charWidth = sprites[20].getFrameWidth(127) - 1;
					} else if (ch == '\u0106') {
						charWidth = sprites[20].getFrameWidth(130) - 1;
					} else if (ch == '\u0179') {
						charWidth = sprites[20].getFrameWidth(131) - 1;
					} else if (ch == '\u0118') {
						charWidth = sprites[20].getFrameWidth(128) - 1;
					} else if (ch == '\u015a') {
						charWidth = sprites[20].getFrameWidth(129) - 1;
					} else if (ch == '\u017b') {
						charWidth = sprites[20].getFrameWidth(132) - 1;
					} else if (ch == '\u0130') {
						charWidth = sprites[20].getFrameWidth(123) - 1;
					} else if (ch == '\u015e') {
						charWidth = sprites[20].getFrameWidth(124) - 1;
					} else if (ch == '\u011e') {
						charWidth = sprites[20].getFrameWidth(122) - 1;
					} else if (ch == '\u0160') {
						charWidth = sprites[20].getFrameWidth(136) - 1;
					} else if (ch == '\u010c') {
						charWidth = sprites[20].getFrameWidth(139) - 1;
					} else if (ch == '\u017d') {
						charWidth = sprites[20].getFrameWidth(147) - 1;
					} else if (ch == '\u0147') {
						charWidth = sprites[20].getFrameWidth(142) - 1;
					} else if (ch == '\u0158') {
						charWidth = sprites[20].getFrameWidth(144) - 1;
					} else if (ch == '\u016e') {
						charWidth = sprites[20].getFrameWidth(145) - 1;
					} else if (ch == '\u0164') {
						charWidth = sprites[20].getFrameWidth(143) - 1;
					} else if (ch == '\u010e') {
						charWidth = sprites[20].getFrameWidth(140) - 1;
					} else if (ch == '\u011a') {
						charWidth = sprites[20].getFrameWidth(141) - 1;
					} else if (ch == '\u011a') {
						charWidth = sprites[20].getFrameWidth(141) - 1;
					} else if (ch == '\u0143') {
						charWidth = sprites[20].getFrameWidth(149) - 1;
					} else if (ch == '\u2122') {
						charWidth = 4;
					} else if (ch >= '\u0410' && ch <= '\u042f') {
						charWidth = sprites[20].getFrameWidth(cyrillicMap[ch - 1040]) - 1;
					} else if (ch == '{') {
						charWidth = sprites[20].getFrameWidth(97) - 1;
					} else {
						charWidth = 4;
					}
				}
				if ((lineWidth += charWidth) <= maxWidth) {
					if (ch == ' ') {
						breakPos = pos;
						breakWidth = lineWidth - 5;
					} else if (ch == '.') {
						breakPos = pos;
						breakWidth = lineWidth;
					}
					pos++;
					continue;
				}
				// With no space or period seen, the line is cut just after the character that
				// overflowed; otherwise it breaks after the last candidate.
				if (pos > 0) {
					pos++;
				}
				if (breakWidth > 0) {
					lineWidth = breakWidth;
					pos = breakPos + 1;
				}
				break;
			}
			// Measuring mode: stores the wrapped lines joined by '^', dropping each cut line's
			// last character, and draws nothing.
			if (palette == -2) {
				if (pos < length) {
					overflowText = new StringBuffer().append(overflowText).append(text.substring(lineStart, pos - 1)).append("^").toString();
				} else {
					overflowText = new StringBuffer().append(overflowText).append(text.substring(lineStart, pos)).toString();
				}
				lineStart = pos;
			} else {
				// Lines more than one line height above or below the screen are skipped but still
				// advance y.
				if (y >= -lineStep && y <= 176 + lineStep) {
					int drawX = x;
					if (align == 768) {
						drawX += maxWidth - lineWidth;
					} else if (align == 512) {
						drawX += (maxWidth - lineWidth) / 2;
					}
					int glyph;
					for (int i = lineStart; i < pos && (glyph = text.charAt(i) & 0xffff) != 94; i++) {
						if (glyph == 124) {
							sprites[20].setPalette(text.charAt(i + 1) - 48);
							i++;
						} else if (glyph != 36) {
							if (fontMode == 0) {
								if (glyph < 128) {
									if (glyph >= 33 && glyph <= 122) {
										glyph -= 33;
									} else {
										if (glyph != 123) {
											drawX += 4;
											continue;
										}
										glyph = 97;
									}
								} else if (glyph >= 161 && glyph <= 255) {
									glyph = latin1Map[glyph - 161];
								} else if (glyph == 321) {
									glyph = 133;
								} else if (glyph == 260) {
									glyph = 127;
								} else if (glyph == 262) {
									glyph = 130;
								} else if (glyph == 377) {
									glyph = 131;
								} else if (glyph == 280) {
									glyph = 128;
								} else if (glyph == 346) {
									glyph = 129;
								} else if (glyph == 379) {
									glyph = 132;
								} else if (glyph == 304) {
									glyph = 123;
								} else if (glyph == 350) {
									glyph = 124;
								} else if (glyph == 286) {
									glyph = 122;
								} else if (glyph == 352) {
									glyph = 136;
								} else if (glyph == 268) {
									glyph = 139;
								} else if (glyph == 381) {
									glyph = 147;
								} else if (glyph == 327) {
									glyph = 142;
								} else if (glyph == 344) {
									glyph = 144;
								} else if (glyph == 366) {
									glyph = 145;
								} else if (glyph == 356) {
									glyph = 143;
								} else if (glyph == 270) {
									glyph = 140;
								} else if (glyph == 282) {
									glyph = 141;
								} else if (glyph == 323) {
									glyph = 149;
								} else if (glyph == 8482) {
									glyph = 0;
								} else if (glyph >= 1040 && glyph <= 1071) {
									glyph = cyrillicMap[glyph - 1040];
								} else {
									glyph = 0;
								}
							}
							// Glyphs are drawn only on lines at y 0 or below the top and x 0 or
							// right of the left edge.
							if (y >= 0 && fontMode == 0) {
								if (drawX >= 0) {
									if (highlightText) {
										sprites[20].setPalette(2);
									}
									sprites[20].drawFrame(currentGraphics, glyph, drawX, y, 0, 0, 0);
								}
								drawX += sprites[20].getFrameWidth(glyph) - 1;
							}
						}
					}
				}
				lineStart = pos;
				y += lineStep;
				maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
				// Each paged line counts toward the 4-line page; textSegDone is set when the text
				// ends within the page.
				if (paged) {
					pageLines++;
					if (lineStart >= length) {
						textSegEnd = pos;
						textSegDone = true;
					}
					if (pageLines == 4) {
						textSegEnd = pos;
						sprites[20].setPalette(savedPalette);
						return 0;
					}
				}
			}
		}
		sprites[20].setPalette(savedPalette);
		// A centred 3-line text started at y 41 with 11 px lines returns 74 << 16 plus x + the
		// widest line width.
		return y << 16 | x + maxLineWidth;
	}

	/**
	 * Formats a number in groups of three digits separated by ", ": 1234567 gives "1, 234, 567", 0
	 * gives "0", and negative values get a leading "-".
	 */
	private static String formatNumber(int value) {
		String separator = ", ";
		String result = "";
		int remaining = value;
		if (value <= 0) {
			remaining = -remaining;
		}
		int digits = 0;
		do {
			if (digits == 3) {
				result = new StringBuffer().append(separator).append(result).toString();
				digits = 0;
			}
			result = new StringBuffer().append("").append(remaining % 10).append(result).toString();
			digits++;
		} while ((remaining /= 10) > 0);
		if (value < 0) {
			result = new StringBuffer().append("-").append(result).toString();
		}
		return result;
	}

	/**
	 * x and y are 24.8 fixed-point world positions: >> 8 gives pixels and >> 3 the 8 px tile. A
	 * tile is solid when the low 5 bits of its first map byte are nonzero; positions outside the
	 * map are never solid.
	 */
	public static boolean isSolidTile(int x, int y) {
		int col = x >> 8 >> 3;
		int row = y >> 8 >> 3;
		int attr;
		if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
			attr = mapData[mapDataOffset + (row * mapCols + col << 1)] & 0x1f;
		} else {
			attr = 0;
		}
		if (attr == 0) {
			return false;
		}
		return true;
	}

	// Rebuilds a PNG from its header, one of the stored palettes and its image data.
	private static Image buildTileImage(byte[] data, int paletteIndex) {
		// Input holds three little-endian lengths (header, body, palette), then the header, the
		// body, 2 bytes that are skipped and the palettes, each palette bytes long. Output is
		// header, chosen palette, then body.
		int headerLength = readShortLE(data, 0);
		int bodyLength = readShortLE(data, 2);
		int paletteLength = readShortLE(data, 4);
		byte[] png = new byte[headerLength + bodyLength + paletteLength];
		System.arraycopy(data, 6, png, 0, headerLength);
		System.arraycopy(data, 6 + headerLength, png, headerLength + paletteLength, bodyLength);
		// paletteIndex 1 takes the second palette, one palette length past the first.
		System.arraycopy(data, 6 + headerLength + bodyLength + 2 + paletteIndex * paletteLength, png, headerLength, paletteLength);
		return Image.createImage(png, 0, headerLength + paletteLength + bodyLength);
	}

	/**
	 * High-score name entry: draws the six cells with a blinking cursor and handles one key per
	 * frame. Digit keys type letters by multi-tap, the bit for key code 62 moves right, the one
	 * for 4 or -4 deletes, and the one for 1 or -1 saves the name and the score.
	 */
	private static void updateNameEntry() {
		if (nameBuffer[0] != '\0') {
			drawSoftKeys(true, 99, 94);
		} else {
			drawSoftKeys(true, 255, 255);
		}
		fillBox(5325117, -1, 35, 120, 64, 16);
		for (int i = 0; i < 6; i++) {
			nameBufferCopy[i] = nameBuffer[i];
			drawText(String.valueOf(nameBufferCopy[i]), 37 + i * 10, 121, 134, 256, false, 1);
			if (i == nameCursor && frameTick % 12L >= 6L) {
				drawText("-", 37 + i * 10, 128, 134, 256, false, 1);
			}
		}
		if (keyActionCode != 0) {
			// The cursor moves right only past a typed letter and stops at the sixth cell.
			if ((keyActionCode & 8) != 0) {
				if (nameBuffer[nameCursor] != '\0') {
					nameCursor++;
					if (nameCursor > 5) {
						nameCursor = 5;
					} else {
						lastKeyHeld = 0;
					}
					nameDirty = false;
				}
			} else if ((keyActionCode & 0x100000) != 0) {
				lastKeyHeld = 0;
				// Deleting from an empty cell first steps back, so repeated presses erase letters
				// right to left.
				if (nameBuffer[nameCursor] == '\0' && nameCursor > 0) {
					nameCursor--;
				}
				nameBuffer[nameCursor] = '\0';
				nameDirty = true;
				if (nameCursor < 0) {
					nameCursor = 0;
				}
			} else if ((keyActionCode & 0x200000) != 0) {
				// Confirming needs at least one letter; the name is copied into the save data
				// before the high-score table is updated and saved.
				if (nameBuffer[0] == '\0') {
					return;
				}
				lastKeyHeld = 0;
				for (int i = 0; i < 6; i++) {
					saveData[14 + i] = (byte) nameBuffer[i];
				}
				checkHighScore(true);
				syncSaveStore(true);
				needRedraw = true;
				showNameEntry = false;
				keysPressed = 0;
				clearKeys();
			} else if ((keyActionCode & 0x3fc00) != 0) {
				// Mask 0x3fc00 holds the bits for digit keys with codes 50–57, the keys that have
				// letters.
				cycleNameChar(6);
			}
			nameLastInput = System.currentTimeMillis();
			keyActionCode = 0;
			return;
		}
		long now;
		// One second without input commits a typed letter and moves the cursor on, so the next
		// press on the same key starts a new letter.
		if ((now = System.currentTimeMillis()) - nameLastInput > 1000L) {
			if (nameCursor < 5 && nameBuffer[nameCursor] != '\0' && nameDirty) {
				nameDirty = false;
				nameCursor++;
				lastKeyHeld = 0;
			}
			nameLastInput = now;
		}
	}

	// Multi-tap text entry: repeated presses of one key cycle through its characters.
	private static void cycleNameChar(int maxLength) {
		// A different key from the last one moves to the next cell and starts at that key's first
		// letter; the same key, or a first press, steps through the key's letters with
		// wrap-around. Pressing the key with code 50 four times gives A, B, C, then A again.
		nameDirty = true;
		if ((keyActionCode & lastKeyHeld) == 0 && lastKeyHeld != 0) {
			if (nameCursor < maxLength - 1) {
				nameCursor++;
				nameBuffer[nameCursor] = charTable[keyCode];
				lastKeyHeld = keyActionCode;
			}
		} else {
			// A first press on a cell not already holding the key's first letter starts one below
			// it, so the increment below lands on that letter.
			if (lastKeyHeld == 0 && charTable[keyCode] != nameBuffer[nameCursor]) {
				nameBuffer[nameCursor] = (char) (charTable[keyCode] - 1);
			}
			nameBuffer[nameCursor]++;
			// Passing the last letter of the key's range wraps back to its first.
			if (nameBuffer[nameCursor] >= charTable[keyCode + 1] || nameBuffer[nameCursor] <= charTable[keyCode] - 1) {
				nameBuffer[nameCursor] = charTable[keyCode];
			}
			lastKeyHeld = keyActionCode;
		}
		keyActionCode = 0;
	}

	/**
	 * Reads up to six single-byte characters, stopping at the first zero byte.
	 */
	private static String readName(byte[] data, int offset) {
		char[] chars = new char[6];
		int unused = 0;
		int length;
		for (length = 0; length < 6 && (char) data[offset + length] != '\0'; length++) {
			chars[length] = (char) data[offset + length];
		}
		return String.valueOf(chars, 0, length);
	}

	/**
	 * Marks the current stage complete and, since its completion bit is then set, unlocks the next
	 * stage's row with bit 0x20 and starts the map highlight. Returns whether all nine stages are
	 * complete.
	 */
	static boolean completeStage() {
		int row = slotRows[stageIndex];
		int col = slotCols[stageIndex];
		saveData[row] = (byte) (saveData[row] | 1 << col);
		int unlockNext = 0;
		if (stageIndex == 0) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 1) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 2) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 3) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 4) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 5) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 6) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 7) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		} else if (stageIndex == 8) {
			unlockNext = (saveData[row] & 1) == 1 ? 1 : 0;
		}
		if (unlockNext != 0) {
			saveData[row + 1] = (byte) (saveData[row + 1] | 0x20);
			flashTimer = 12;
		}
		return allStagesCleared();
	}

	/**
	 * True only when every stage's completion bit is set.
	 */
	private static boolean allStagesCleared() {
		boolean cleared = true;
		for (int i = 0; i < 9; i++) {
			int row = slotRows[i];
			int col = slotCols[i];
			if ((saveData[row] & 1 << col) == 0) {
				cleared = false;
				break;
			}
		}
		return cleared;
	}

	/**
	 * Fresh progress: only stage 0 unlocked (0x20), option 1, no lives, plane 0; scores and flags
	 * all zero.
	 */
	private static void resetSaveData() {
		saveData = new byte[56];
		saveData[0] = 32;
		saveData[9] = 1;
		saveData[10] = 0;
		saveData[11] = 0;
		saveData[13] = 0;
		selectedPlane = 0;
		livesLeft = 0;
		selectedOption = 1;
	}

	/**
	 * Copies progress and high scores between saveBuffer and the working arrays, direction by
	 * load, along with skipLastPlane in byte 176.
	 */
	private static void copySaveData(boolean load) {
		if (load) {
			System.arraycopy(saveBuffer, 0, saveData, 0, 56);
		} else {
			System.arraycopy(saveData, 0, saveBuffer, 0, 56);
		}
		if (load) {
			System.arraycopy(saveBuffer, 56, highScoreData, 0, 120);
		} else {
			System.arraycopy(highScoreData, 0, saveBuffer, 56, 120);
		}
		if (load) {
			skipLastPlane = saveBuffer[176] == 1;
			return;
		}
		saveBuffer[176] = skipLastPlane ? (byte) 1 : (byte) 0;
	}

	/**
	 * Loads or saves progress in record 1 of the store. On first run it creates the record with
	 * fresh progress, a default high-score table and default flags. A save packs the current state
	 * into the buffer; a load unpacks it, starts fresh if every stage is already complete, and
	 * selects the first uncompleted stage.
	 */
	static void syncSaveStore(boolean save) {
		try {
			saveStore = RecordStore.openRecordStore("/AirStrike", true);
			if (saveStore.getNumRecords() < 1) {
				saveStore.addRecord(null, 0, 0);
				saveIndex = 0;
				// Fills the start of saveBuffer with reset progress, after which bytes 56–175 are
				// overwritten with the default high-score table.
				while (saveIndex < 3) {
					resetSaveData();
					for (int i = 0; i < saveData.length; i++) {
						saveBuffer[saveIndex * saveData.length + i] = saveData[i];
					}
					saveIndex++;
				}
				saveIndex = 0;
				for (int i = 0; i < 10; i++) {
					saveBuffer[56 + i * 12] = 1;
					// Default entries get a random plane 0–2 and scores falling from 100000 to
					// 10000.
					saveBuffer[56 + i * 12 + 1] = (byte) (Math.abs(random.nextInt()) % 3);
					char[][] defaultNames = {"FALCON".toCharArray(), "RAPTOR".toCharArray(), "HORNET".toCharArray(), "EAGLES".toCharArray(), "CONDOR".toCharArray(),
						"OSPREY".toCharArray(), "KESTRL".toCharArray(), "MERLIN".toCharArray(), "HARRIR".toCharArray(), "GRIFON".toCharArray()};
					byte[] nameBytes = new byte[6];
					for (int j = 0; j < 6; j++) {
						nameBytes[j] = (byte) defaultNames[i][j];
					}
					System.arraycopy(nameBytes, 0, saveBuffer, 56 + i * 12 + 2, 6);
					int[] defaultScores = {100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000};
					writeInt(saveBuffer, 56 + i * 12 + 2 + 6, defaultScores[i]);
				}
				saveBuffer[176] = 1;
				saveBuffer[177] = 1;
				saveBuffer[178] = 1;
				saveBuffer[179] = 0;
				saveBuffer[180] = 1;
				saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			if (save) {
				saveData[12] = (byte) rankLevel;
				// The (byte) cast keeps only the low 8 bits of the score.
				saveData[13] = (byte) GameObject.score;
				saveData[10] = (byte) selectedPlane;
				saveData[11] = (byte) livesLeft;
				saveData[9] = (byte) selectedOption;
				saveBuffer[180] = (byte) (soundEnabled ? 1 : 0);
				copySaveData(false);
				saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
			} else if (saveStore.getNumRecords() > 0) {
				saveStore.getRecord(1, saveBuffer, 0);
				copySaveData(true);
				// A save with every stage complete starts over from fresh progress.
				if (allStagesCleared()) {
					resetSaveData();
				}
				int firstOpen;
				for (firstOpen = 0; firstOpen < 9; firstOpen++) {
					int row = slotRows[firstOpen];
					int col = slotCols[firstOpen];
					if ((saveData[row] & 1 << col) == 0) {
						break;
					}
				}
				stageIndex = firstOpen;
				selectedPlane = saveData[10];
				rankLevel = saveData[12];
				livesLeft = saveData[11];
				selectedOption = saveData[9];
				GameObject.score = saveData[13];
				soundEnabled = saveBuffer[180] == 1;
			}
		} catch (Exception exception) {
		} finally {
			// The store is closed whether or not the load or save succeeded.
			try {
				saveStore.closeRecordStore();
			} catch (Exception exception) {}
		}
	}

	private static void loadSoundEffects(int id) {
		SoundManager.loadSounds(id);
	}

	private static void releaseSound(int id) {
		SoundManager.sounds[id] = null;
	}

	public static void playSound(int id) {
		audioPlayer.play(id);
	}

	public static void stopAudio() {
		audioPlayer.stop();
	}

	/**
	 * On hide, remembers the playing track if the player is still in the started state (400 in
	 * MMAPI) so showNotify can resume it, then stops audio.
	 */
	protected final void hideNotify() {
		hidden = true;
		pendingRedraw = true;
		if (currentSound != -1 && audioPlayer.player.getState() != 400) {
			currentSound = -1;
		}
		if (currentSound != -1) {
			pausedTrack = currentSound;
		}
		audioPlayer.stop();
		Thread.yield();
	}

	/**
	 * On show, drops all key state and forces full redraws. Play in progress drops into the pause
	 * menu; menu, loading and some other screens keep audio stopped, and any other screen resumes
	 * the remembered track.
	 */
	protected final void showNotify() {
		hidden = false;
		System.currentTimeMillis();
		nameLastInput = System.currentTimeMillis();
		SoundManager.lastStopTime = System.currentTimeMillis();
		pendingRedraw = true;
		keysPressed = 0;
		keysReleased = 0;
		keysHeld = 0;
		keyPressedBits = 0;
		keyReleasedBits = 0;
		needRedraw = true;
		// A level load in progress resumes its next step at once instead of waiting out the
		// 5-frame throttle.
		if (screenState == 4) {
			stateTick = 5;
		}
		if (screenState == 5 && pauseAllowed) {
			screenState = 3;
			enterScreen(15, 0);
			audioPlayer.stop();
		} else if (pendingRedraw) {
			if (screenState == 3 && inPauseMenu || screenState == 12 || screenState == 7 || screenState == 13 || screenState == 16 || screenState == 14 || screenState == 4 || screenState == 19
					|| screenState == 15 || pausedTrack == 4 && screenState != 6 || pausedTrack == 3 && screenState != 6 && screenState != 5) {
				audioPlayer.stop();
			} else if (pausedTrack >= 0) {
				audioPlayer.play(pausedTrack);
				pausedTrack = -1;
			}
		}
		pendingRedraw = true;
	}

	// Counts a value up over time for the results screen.
	private static int formatPercent(int value, int tick, int steps) {
		// Counts value up over the results frames: each tick adds value / steps, capped at value.
		// For 37 in 10 steps it shows 3 per tick, so 30 at tick 10; the exact 37 appears when the
		// tally moves past that row. Values below steps count up by 1.
		if (value == 0) {
			return value;
		}
		if (value < steps) {
			steps = value;
		}
		int shown;
		if ((shown = tick * (value / steps)) > value) {
			return value;
		}
		return shown;
	}

	/**
	 * Opens a resource from the application's JAR by absolute path.
	 */
	private static DataInputStream openStream(String name) {
		return new DataInputStream(new Object().getClass().getResourceAsStream(name));
	}

	/**
	 * Closes a stream, ignoring any failure.
	 */
	private static void closeSilently(InputStream stream) {
		try {
			stream.close();
		} catch (Exception exception) {}
	}
}
