/*
 * Runs a side-scrolling MIDP game on a full-screen canvas, with a worker thread entering run() to
 * load packed frame images, sounds and settings and then loop between a main menu, a stage
 * sequence and the per-frame game loop. Each loop stores a screenState and forces a synchronous
 * repaint, and paint() draws the scene, HUD, menus, typed messages or loading bar for that state
 * through the shared activeGraphics. Level files fill static map arrays and a table of level
 * objects indexed by 32-pixel column. Actors, shots and movers live in fixed slot arrays that the
 * update and render passes walk each frame. Key callbacks set static held flags and a last-key
 * code, which the loops poll and clear, so nearly all state is static and shared between the
 * thread, paint and key events.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the game logic runs on its own thread and blocks inside serviceRepaints
 * while paint draws. Because every field is static, constructing a second instance would overwrite
 * the template sprites and slot arrays the first one uses.
 */
final class MoonStationCanvas extends Canvas implements Runnable {
    /**
     * Held-key flags written by keyPressed and keyReleased on the event thread and polled once per
     * frame by runGame. A press of one direction clears its opposite, so a press leaves at most
     * one of left/right and one of up/down set.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    public static boolean fireHeld = false;
    public static boolean pauseRequested = false;
    /**
     * Set when key 3 is released; runGame consumes it once per release and clears it.
     */
    public static boolean throwReleased = false;
    /**
     * Holds the press timestamp while key 3 is down, and is replaced by the hold duration in
     * milliseconds when it is released.
     */
    private static long keyPressTime = 0L;
    /**
     * Last pressed key: the raw code for the numeric keys handled directly in keyPressed,
     * otherwise the game action from getGameAction. The value -666 means nothing has been pressed
     * since resetFlags, which the menu, message and reveal loops test.
     */
    private static int lastKeyCode;

    /**
     * Outcome of the game loop: runGame sets -1 and keeps looping while it stays -1, and the pause
     * menu's EXIT sets -2. A value of 0 or above ends the stage loop; runLevels treats 0 as stage
     * cleared and, from stage 0, a positive value as the stage to load next.
     */
    public static byte engineState = -1;
    /**
     * True when the platform double-buffers this canvas; otherwise every draw goes to backBuffer,
     * which renderState copies to the screen in one drawImage at the end.
     */
    private static boolean doubleBuffered = false;
    /**
     * paintReady stays false until run() calls enablePaint, so paints that arrive during
     * construction draw nothing. paintPending limits renderState to one call per paint.
     */
    private static boolean paintPending = false;
    private static boolean paintReady = false;
    public static boolean needRedraw = false;
    private static Image backBuffer = null;
    private static Image backgroundImage = null;
    private static Image logoImage = null;
    /**
     * Graphics used by every draw helper. paint sets it on entry and nulls it on exit, so the
     * helpers work only while renderState runs.
     */
    private static Graphics activeGraphics = null;
    private static Graphics offscreenGraphics = null;

    /**
     * Selects what renderState draws: 3 game frame, 5 loading bar, 6 typing cursor, 7 main menu, 8
     * border reveal, 10 pause. paint resets it to -1 after each paint, so a repaint the game did
     * not request draws nothing new.
     */
    public static int screenState = 0;
    public static int logoX = 0;
    public static int logoY = 0;

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Current clip rectangle. paint reapplies these fields to activeGraphics at the start of every
     * paint, so the last clip chosen by a draw helper carries into the next paint.
     */
    public static int clipY;
    public static int clipWidth;
    public static int clipX;
    public static int clipHeight;
    /**
     * Game view rectangle laid out by initHud: at most 208 pixels wide, centred, with a 31-pixel
     * strip below it kept for the HUD.
     */
    public static int viewWidth = 0;
    public static int viewY = 0;
    public static int viewX = 0;
    public static int viewHeight = 0;
    /**
     * Camera values in map pixels, recomputed by drawScene from the player's x every frame;
     * cameraShift = viewX - cameraX converts a map x to a screen x.
     */
    public static int cameraX = 0;
    public static int cameraRight = 0;
    public static int cameraLeft = 0;
    public static int screenOffset;
    public static int cameraShift;
    /**
     * screenBottom is the screen y of the view's bottom edge, set in resetLevel; drawScene hangs
     * the scenery strips upward from it.
     */
    public static int screenTop = 0;
    public static int screenBottom;
    public static int columnOffset = 4;
    public static short startX;
    public static short startY;
    /**
     * Number of 16-pixel cells needed to cover the view in each direction, rounded up; drawPause
     * tiles its overlay image on this grid.
     */
    public static short screenTilesX;
    public static short screenTilesY;

    public static SoundManager engine = null;
    public static int scoreValue = 0;
    public static int scoreLimit;
    /**
     * The draw*Label flags mark HUD fields as dirty: drawHud repaints only the flagged fields and
     * clears each flag, so code that changes a value must also set its flag for the change to
     * show.
     */
    public static boolean drawScoreLabel = false;
    /**
     * Spare lives: runGame decrements it after each lost life and returns once it drops below
     * zero, so runLevels' start value of 2 gives three attempts.
     */
    public static byte livesLeft = 1;
    public static boolean drawLivesLabel = false;
    public static short ammo;
    public static boolean drawAmmoLabel = false;
    public static short grenades = 9;
    public static boolean drawGrenadeLabel = false;
    public static boolean drawEnergyLabel = false;
    private static short drawRed;
    private static short drawGreen;
    private static short drawBlue;
    /**
     * Half-width, in 32-pixel columns, of the band around the player that updateTiles updates each
     * frame: 12 columns, or 384 pixels, on each side.
     */
    public static int viewTileRadius = 12;
    private static int tileFirst;
    private static int tileLast;
    public static int gravity;

    /**
     * Decoded frame images by frame number, with the per-frame draw offsets read beside them;
     * sized for the 155 frames that loadFrames fills.
     */
    public static Image[] frames = null;
    public static byte[] frameOffsetX = null;
    public static byte[] frameOffsetY = null;

    /**
     * Actor in actorArray slot 0, fetched by loadLevel after each level load. The scene, camera,
     * HUD and game-loop methods all read it, so none of them may run before the first loadLevel.
     */
    public static Sprite player;
    /**
     * Template sprites. Each holds the animation set registered in loadGraphics, and spawned
     * actors, shots and level objects take their animations through copyAnimationsTo from the
     * matching template.
     */
    private static PlayerActor playerSpriteTable;
    private static Enemy ballSprites;
    private static Enemy spikeSprites;
    private static Enemy frogSprites;
    private static Enemy coinSprites;
    private static Trap trapSprites;
    private static Projectile laserSprites;
    private static Projectile beeSprites;
    private static Turret turretSprites;
    private static Prop walkerSprites;

    /**
     * Target frame length in milliseconds. Each loop sleeps only for what is left after updating
     * and drawing, so a slow frame runs on without sleeping; 125 gives 8 frames per second.
     */
    static long FRAME_MS = 125L;
    static long frameStartTime;
    static long frameSleep;
    public static boolean firstFrame = false;
    public static Random random;

    /**
     * Split of viewWidth used by drawScene: halfViewLeft is half the width rounded down and
     * halfViewRight the rest, so 175 gives 87 and 88.
     */
    private int halfViewLeft;
    private int halfViewRight;
    /**
     * Border band sizes and their per-frame shrink steps, used by revealScene and drawn by the
     * state-8 case of renderState.
     */
    private short borderWidth;
    private short borderHeight;
    private short borderStepY;
    private short borderStepX;
    /**
     * Column range that drawScene reuses in turn for the far strip, the near strip and the tile
     * layers, and that drawLayer reads.
     */
    private short viewTileStart = 0;
    private short viewTileEnd;
    private short drawX;
    private short drawY;
    /**
     * Typing-cursor state shared between runMessage, which advances it, and the state-6 case of
     * renderState, which draws it.
     */
    private static char currentChar;
    private static boolean textBlink = false;
    private static short textX;
    private static short textY;
    public static byte startStage = 1;
    public static byte stageIndex = 1;

    /**
     * Number of mover slots handed out since the last level load; updateMovers and removeMover
     * scan only that prefix of moverSlots.
     */
    private static int tickableCount = 0;
    /**
     * Fixed slot arrays: 10 actors with the player in slot 0, 20 movers and 6 shots. A null slot
     * is free, and a full array makes the matching spawn call fail.
     */
    private static Sprite[] actorArray = null;
    private static Sprite[] moverSlots = null;
    private static Sprite[] shotSlots = null;
    /**
     * Map geometry from the level header: mapColumns 64-pixel scenery columns, so mapWidth is
     * mapColumns * 64 pixels, tileCount is mapColumns * 2 columns of 32 pixels, and mapCells holds
     * mapColumns * 8 height cells of 8 pixels each.
     */
    public static short mapColumns;
    public static short mapWidth;
    /**
     * Frame number of each 64-pixel near-scenery column; columnTiles holds one far-scenery frame
     * per two columns.
     */
    public static short[] rowTiles;
    public static short mapHalfColumns;
    public static short tileCount;
    public static short[] columnTiles;
    public static short[] mapCells;
    /**
     * For each 32-pixel column, the level object covering it or null. An object spanning several
     * columns is stored in each of them, and drawLayer and updateTiles rely on that by skipping
     * equal neighbours to process it once.
     */
    public static Sprite[] tileRefs;

    /**
     * Resource folders; level maps are files under MAP_PATH named by stage number, starting with
     * 0.
     */
    private static String GRAPHICS_PATH = "/ms/Data/Graphics/";
    private static String MAP_PATH = "/ms/Data/Map/";
    private static String SOUND_PATH = "/ms/Data/Sound/";
    private static String nextLevelPath;

    /**
     * Frame-number lists handed to addAnimation; every number indexes frames[].
     */
    private static final short[] leftPlayerFrames = {22};
    private static final short[] rightPlayerFrames = {0};
    private static final short[] leftEnemyFrames = {21, 20, 19, 22, 18, 17, 16, 22};
    private static final short[] rightEnemyFrames = {1, 2, 3, 0, 4, 5, 6, 0};
    private static final short[] leftBallFrames = {10, 11, 12};
    private static final short[] rightBallFrames = {12, 11, 10};
    private static final short[] leftBeeFrames = {13};
    private static final short[] rightBeeFrames = {8};
    private static final short[] leftFlyFrames = {14};
    private static final short[] rightFlyFrames = {9};
    private static final short[] leftWalkFrames = {15};
    private static final short[] rightWalkFrames = {7};
    public static final short[] teleportFrames = {144, 145};
    private static final short[] ballFrames = {113, 114, 115, 116};
    private static final short[] trapFrames = {133, 134, 135, 136};
    private static final short[] lowLaserFrames = {45};
    private static final short[] highLaserFrames = {53};
    private static final short[] leftLaserFrames = {45, 46, 47, 48};
    private static final short[] rightLaserFrames = {53, 54, 55, 56};
    private static final short[] leftBombFrames = {53, 54, 51, 50, 49};
    private static final short[] rightBombFrames = {49, 50, 51, 52, 53};
    private static final short[] leftBulletFrames = {57};
    private static final short[] rightBulletFrames = {60};
    private static final short[] leftSpikeFrames = {57, 58, 59};
    private static final short[] rightSpikeFrames = {60, 61, 62};
    private static final short[] leftCrabFrames = {60, 57};
    private static final short[] rightCrabFrames = {57, 60};
    private static final short[] leftWormFrames = {59};
    private static final short[] rightWormFrames = {62};
    private static final short[] leftSlugFrames = {59};
    private static final short[] rightSlugFrames = {62};
    private static final short[] leftGemFrames = {73, 74, 75, 74, 73};
    private static final short[] rightGemFrames = {76, 77, 78, 77, 76};
    private static final short[] coinFrames = {137, 138, 139, 140};
    private static final short[] leftDrop = {76};
    private static final short[] rightDrop = {73};
    private static final short[] leftFrog = {64};
    private static final short[] rightFrog = {67};
    private static final short[] leftSnake = {63, 64, 65, 64};
    private static final short[] rightSnake = {66, 67, 68, 67};
    private static final short[] leftEel = {66, 63};
    private static final short[] rightEel = {63, 66};
    private static final short[] leftRat = {64};
    private static final short[] rightRat = {67};
    private static final short[] leftBat = {64};
    private static final short[] rightBat = {67};
    private static final short[] shotFrame35 = {35};
    private static final short[] shotFrame36 = {36};
    private static final short[] frame112 = {112};
    private static final short[] frame122 = {122};
    private static final short[] frame117 = {117};
    private static final short[] frame123 = {123};
    private static final short[] frame124 = {124};
    private static final short[] frame125 = {125};
    private static final short[] frame141 = {141};
    private static final short[] frame149 = {149};
    private static final short[] frame126 = {126};
    public static final short[] flashLeftFrames = {96};
    public static final short[] flashRightFrames = {97};
    public static final short[] frames90 = {90, 91, 92};
    public static final short[] frames92 = {92, 93, 94, 95};
    public static final short[] turretFrames = {127};
    public static final short[] frame142 = {142};
    public static final short[] frame143 = {143};
    public static final short[] frames118 = {118, 119, 120, 119};
    public static final short[] frames83 = {83, 84, 85, 86, 87, 88, 89};
    public static final short[] frames69 = {69, 70, 71, 72, 71, 70};
    public static final short[] frame98 = {98};
    public static final short[] frames150 = {150, 151, 150, 151, 151, 152, 151, 152};
    public static final short[] frame121 = {121};
    public static final short[] frames128 = {128, 129};
    public static final short[] frame146 = {146};
    public static final short[] frame130 = {130};
    public static final short[] frames147 = {147, 148};
    public static final short[] frame99 = {99};
    public static final short[] frame131 = {131};
    /**
     * Cell heights consumed in rows of 8, one row per near-scenery byte in loadLevel; getCellAt
     * returns these values, and isTileClear counts non-negative ones as clear.
     */
    public static final byte[] cellHeights = {9, 9, 9, 8, 8, 8, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 10, 11, 10, 9, 9, 10, 10, 9, 9, 9, 9, 10, 10, 9, 9, 9, 9, 9, 9, -128, -128, 9, 9, 9, 9, 10, 11, 10, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 8, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, 8, 9, 9, 9, 8, 7, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, 7, 8, 9, -128, -128, -128, -128, -128, -128, -128, -128};
    /**
     * The four timed spawners (shot, laser, bomb, bullet) share this field layout: delay becomes
     * the spawned actor's speed, interval and lastTime schedule the next spawn, mode picks the
     * direction rule, dir is the current side, and speed is passed to spawnEnemy as its minimum y.
     */
    public static int shotDelay = 0;
    public static byte shotDir = 0;
    public static boolean shotActive = false;
    public static long shotInterval = 0L;
    public static int shotMinDelay = 0;
    public static int shotRandomRange = 0;
    public static long shotLastTime = 0L;
    public static byte shotMode = 0;
    public static short shotSpeed = 0;
    public static int laserDelay = 0;
    public static byte laserDir = 0;
    public static boolean laserActive = false;
    public static long laserInterval = 0L;
    public static int laserMinDelay = 0;
    public static int laserRandomRange = 0;
    public static long laserLastTime = 0L;
    public static byte laserMode = 0;
    public static short laserSpeed = 0;
    public static int bombDelay = 0;
    public static byte bombDir = 0;
    public static boolean bombActive = false;
    public static long bombInterval = 0L;
    public static int bombMinDelay = 0;
    public static int bombRandomRange = 0;
    public static long bombLastTime = 0L;
    public static byte bombMode = 0;
    public static short bombSpeed = 0;
    public static int bulletDelay = 0;
    public static byte bulletDir = 0;
    public static boolean bulletActive = false;
    public static long bulletInterval = 0L;
    public static int bulletMinDelay = 0;
    public static int bulletRandomRange = 0;
    public static long bulletLastTime = 0L;
    public static byte bulletMode = 0;
    public static short bulletSpeed = 0;
    private static int spawnX;
    private static int spawnY;
    private static int spawnColumn;
    public static byte[] sinTable = {53, 52, 51, 50, 49, 47, 46, 45, 43, 42, 40, 39, 37, 35, 34, 32, 30, 28, 27, 25, 23, 21, 19, 17, 15, 13, 11, 9, 7, 5, 3, 1, 0, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 28, 30, 32, 34, 35, 37, 39, 40, 42, 43, 45, 46, 47, 49, 50, 51, 52, 53};
    /**
     * Glyph bitmaps with 5 entries per character, one per row: 26 letters a–z here and 10 digits
     * in digitGlyphs. drawChar reads each entry's pixels from bit 7 downward, leftmost first.
     */
    public static final short[] letterGlyphs = {240, 208, 240, 208, 208, 224, 160, 240, 208, 240, 240, 208, 192, 208, 240, 240, 208, 208, 208, 240, 240, 192, 224, 192, 240, 240, 192, 224, 192, 192, 240, 192, 208, 208, 240, 208, 208, 240, 208, 208, 240, 96, 96, 96, 240, 112, 48, 48, 176, 240, 160, 160, 240, 208, 208, 192, 192, 192, 192, 240, 252, 212, 212, 212, 212, 240, 208, 208, 208, 208, 240, 176, 176, 176, 240, 240, 208, 240, 192, 192, 240, 176, 176, 176, 248, 224, 160, 240, 208, 208, 240, 192, 240, 48, 240, 240, 96, 96, 96, 96, 208, 208, 208, 208, 240, 208, 208, 208, 208, 112, 212, 212, 212, 212, 252, 208, 208, 96, 208, 208, 208, 208, 240, 96, 96, 240, 48, 96, 192, 240};
    public static final short[] digitGlyphs = {240, 176, 176, 176, 240, 48, 48, 48, 48, 48, 240, 48, 240, 192, 240, 240, 48, 112, 48, 240, 176, 176, 240, 48, 48, 240, 192, 240, 48, 240, 240, 192, 240, 208, 240, 240, 48, 48, 48, 48, 240, 176, 240, 176, 240, 240, 176, 240, 48, 240};
    /**
     * glyphColumns is both the number of bits drawChar reads per row and the character advance in
     * drawText.
     */
    public static byte glyphRows = 5;
    public static byte glyphColumns = 6;
    public static final String[] missionLabels = new String[]{"mission", "terminate"};
    /**
     * Entries 1–3 are filled at run time with the current mode, graphics and sound labels. Each
     * entry's index is the value runMainMenu returns and run() switches on.
     */
    public static final String[] menuLabels = new String[]{"START", null, null, null, "EXIT"};
    public static final String[] pauseLabels = new String[]{"CONTINUE", "EXIT"};
    public static final String[] graphLabels = new String[]{"LOW", "HI"};
    public static final String[] modeLabels = new String[]{"EASY", "HARD"};
    public static final String[] soundLabels = new String[]{"OFF", "LOW", "HI"};
    public static final String[] titleLabels = new String[]{"2015", "moon", "station"};
    public static final String[] stageLabels = new String[]{"stage", ""};
    public static final String[] gameOverLabels = new String[]{"game", "over"};

    static String copyright = "2005 John Doe";
    private static byte menuSelection = 0;
    private static byte pauseSelection = 0;
    private static boolean menuChanged;
    /**
     * Pixel gap between the menu arrows and the selected label; runMainMenu swings it between 0
     * and 5 to animate the arrows.
     */
    private static byte arrowGap = 0;
    private static byte arrowY = 0;
    public static byte soundMode = 0;
    /**
     * graphMode indexes graphLabels for the menu and is copied from graphicsMode, the saved
     * setting, in run().
     */
    public static byte graphMode = 0;
    public static byte graphicsMode = 0;
    public static byte difficulty = 0;
    private static String numberText;
    private static int loadProgress = 0;
    private static int loadTotal = 0;
    private static final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Sound ids actually passed to playSound, where -1 disables a sound. The *Sound fields below
     * hold the loaded clip handles, and the sound level copies all, some or none of them into
     * these ids.
     */
    public static byte deathId;
    public static byte fireId;
    public static byte monsterId;
    public static byte stepId;
    public static byte bubbleId;
    public static byte boomId;
    public static byte appearId;
    public static byte beeId;
    public static byte bulletId;
    public static byte teleportId;
    public static byte fireLoopId;
    public static byte alienId;
    public static byte take1Id;
    public static byte take2Id;
    public static byte deathSound;
    public static byte fireSound;
    public static byte monsterSound;
    public static byte stepSound;
    public static byte bubbleSound;
    public static byte boomSound;
    public static byte appearSound;
    public static byte beeSound;
    public static byte bulletSound;
    public static byte teleportSound;
    public static byte fireLoopSound;
    public static byte alienSound;
    public static byte take1Sound;
    public static byte take2Sound;

    // PNG chunk pieces used to rebuild each frame image from the packed graphics resource
    final byte[] pngIend = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    final byte[] pngIhdr = {13, 73, 72, 68, 82};
    final byte[] pngPlte = {96, 80, 76, 84, 69};
    final byte[] pngTrns = {1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    final byte[] pngIdat = {73, 68, 65, 84};
    /**
     * Lookup table for crcUpdate, built on first use by initCrc and released once all frames are
     * decoded.
     */
    long[] crcTable = new long[256];
    boolean crcInitialized = false;


    /**
     * Forces a collection only when free memory is down to 5120 bytes or less, so the frame loops
     * that call this every frame rarely pay for System.gc.
     */
    private static void collectGarbage() {
        if(Main.freeMemory() <= 5120L) {
            System.gc();
        }

    }

    /**
     * Arms the bomb spawner. A positive delay replaces bombDelay, otherwise the previous one
     * stays. randomRange arrives as an upper bound and is stored minus minDelay, so a minimum of
     * 2000 and a bound of 5000 give intervals of 2000 to 4999 ms. Mode 1 starts on side +1 and
     * every other mode on -1. Zeroing lastTime and interval makes updateTriggers spawn on its next
     * call.
     */
    public static final void configureBomb(int minDelay, int randomRange, boolean active, byte mode, short speed, int delay) {
        if(delay > 0) {
            bombDelay = delay;
        }

        bombActive = active;
        bombMinDelay = minDelay;
        bombRandomRange = randomRange;
        bombMode = mode;
        bombDir = (byte)(bombMode == 1?1:-1);
        bombSpeed = speed;
        bombLastTime = 0L;
        bombInterval = 0L;
        bombRandomRange -= bombMinDelay;
    }

    /**
     * Same scheme as configureBomb for the bullet spawner, whose actors are type 5 and take
     * bulletDelay as their speed.
     */
    public static final void configureBullet(int minDelay, int randomRange, boolean active, byte mode, short speed, int delay) {
        if(delay > 0) {
            bulletDelay = delay;
        }

        bulletActive = active;
        bulletMinDelay = minDelay;
        bulletRandomRange = randomRange;
        bulletMode = mode;
        bulletDir = (byte)(bulletMode == 1?1:-1);
        bulletSpeed = speed;
        bulletLastTime = 0L;
        bulletInterval = 0L;
        bulletRandomRange -= bulletMinDelay;
    }

    /**
     * Same scheme as configureBomb for the shot spawner, whose actors are type 2 and take
     * shotDelay as their speed.
     */
    public static final void configureShot(int minDelay, int randomRange, boolean active, byte mode, short speed, int delay) {
        if(delay > 0) {
            shotDelay = delay;
        }

        shotActive = active;
        shotMinDelay = minDelay;
        shotRandomRange = randomRange;
        shotMode = mode;
        shotDir = (byte)(shotMode == 1?1:-1);
        shotSpeed = speed;
        shotLastTime = 0L;
        shotInterval = 0L;
        shotRandomRange -= shotMinDelay;
    }

    /**
     * Same scheme as configureBomb for the laser spawner, whose actors are type 4 and take
     * laserDelay as their speed.
     */
    public static final void configureLaser(int minDelay, int randomRange, boolean active, byte mode, short speed, int delay) {
        if(delay > 0) {
            laserDelay = delay;
        }

        laserActive = active;
        laserMinDelay = minDelay;
        laserRandomRange = randomRange;
        laserMode = mode;
        laserDir = (byte)(laserMode == 1?1:-1);
        laserSpeed = speed;
        laserLastTime = 0L;
        laserInterval = 0L;
        laserRandomRange -= laserMinDelay;
    }

    /**
     * Spawns an actor of type row about 100 pixels from the player, to the left for a positive
     * direction and to the right otherwise. random.nextInt() % 32 runs from -31 to 31, so the
     * distance is 69 to 131; a player at x 500 with remainder -5 gives x 405. The x is then
     * clamped to 20..mapWidth-20.
     */
    static void spawnEnemy(int direction, int row, short minY) {
        spawnX = direction > 0?player.getX() - (100 + random.nextInt() % 32):player.getX() + (100 + random.nextInt() % 32);
        if(spawnX < 20) {
            spawnX = 20;
        } else if(spawnX > mapWidth - 20) {
            spawnX = mapWidth - 20;
        }

        // A plane-2 object in the landing column moves the spawn to its horizontal centre at its y
        // + 1, raised to minY; otherwise y is the height cell at x when minY is 0 or less, else
        // minY itself.
        spawnColumn = spawnX >> 5;
        if(tileRefs[spawnColumn] != null && tileRefs[spawnColumn].getPlane() == 2) {
            spawnY = tileRefs[spawnColumn].getY() + 1;
            if(spawnY < minY) {
                spawnY = minY;
            }

            spawnX = tileRefs[spawnColumn].getMinX();
            spawnX += tileRefs[spawnColumn].getMaxX() - spawnX >> 1;
            // direction goes in as the h argument of init, with w set to 0.
            spawnActor(row, spawnX, spawnY, 0, direction);
        } else {
            spawnY = minY <= 0?getCellAt(spawnX):minY;
            spawnActor(row, spawnX, spawnY, 0, direction);
        }

    }

    /**
     * Runs the four timed spawners once per frame; each fires when more than its interval has
     * passed since its last spawn. Mode 2 spawns a pair, one on each side, because case 2 falls
     * into default and the shared spawn call after the switch runs too. Mode 3 flips the side
     * before each spawn, mode 4 picks a random side, and any other mode keeps its side. Shot
     * spawns type 2, laser 4, bomb 6 and bullet 5.
     */
    private void updateTriggers() {
        int direction;
        if(shotActive && System.currentTimeMillis() - shotLastTime > shotInterval) {
            switch(shotMode) {
            case 2:
                spawnEnemy(-shotDir, 2, shotSpeed);
            default:
                break;
            case 3:
                direction = -shotDir;
                shotDir = (byte)direction;
                break;
            case 4:
                direction = (random.nextInt() & 1) == 0?1:-1;
                shotDir = (byte)direction;
            }

            spawnEnemy(shotDir, 2, shotSpeed);
            // The random part is Math.abs of a remainder, so it lies in 0..range-1; the zero check
            // keeps % from dividing by zero and gives exactly minDelay.
            shotInterval = shotRandomRange != 0?(long)(shotMinDelay + Math.abs(random.nextInt() % shotRandomRange)):(long)shotMinDelay;
            shotLastTime = System.currentTimeMillis();
        }

        if(laserActive && System.currentTimeMillis() - laserLastTime > laserInterval) {
            switch(laserMode) {
            case 2:
                spawnEnemy(-laserDir, 4, laserSpeed);
            default:
                break;
            case 3:
                direction = -laserDir;
                laserDir = (byte)direction;
                break;
            case 4:
                direction = (random.nextInt() & 1) == 0?1:-1;
                laserDir = (byte)direction;
            }

            spawnEnemy(laserDir, 4, laserSpeed);
            laserInterval = laserRandomRange != 0?(long)(laserMinDelay + Math.abs(random.nextInt() % laserRandomRange)):(long)laserMinDelay;
            laserLastTime = System.currentTimeMillis();
        }

        if(bombActive && System.currentTimeMillis() - bombLastTime > bombInterval) {
            switch(bombMode) {
            case 2:
                spawnEnemy(-bombDir, 6, bombSpeed);
            default:
                break;
            case 3:
                direction = -bombDir;
                bombDir = (byte)direction;
                break;
            case 4:
                direction = (random.nextInt() & 1) == 0?1:-1;
                bombDir = (byte)direction;
            }

            spawnEnemy(bombDir, 6, bombSpeed);
            bombInterval = bombRandomRange != 0?(long)(bombMinDelay + Math.abs(random.nextInt() % bombRandomRange)):(long)bombMinDelay;
            bombLastTime = System.currentTimeMillis();
        }

        if(bulletActive && System.currentTimeMillis() - bulletLastTime > bulletInterval) {
            switch(bulletMode) {
            case 2:
                spawnEnemy(-bulletDir, 5, bulletSpeed);
            default:
                break;
            case 3:
                direction = -bulletDir;
                bulletDir = (byte)direction;
                break;
            case 4:
                direction = (random.nextInt() & 1) == 0?1:-1;
                bulletDir = (byte)direction;
            }

            spawnEnemy(bulletDir, 5, bulletSpeed);
            bulletInterval = bulletRandomRange != 0?(long)(bulletMinDelay + Math.abs(random.nextInt() % bulletRandomRange)):(long)bulletMinDelay;
            bulletLastTime = System.currentTimeMillis();
        }

    }

    /**
     * Settings used when no saved record is read: stage 1, sound 0, graphicsMode 1 and difficulty
     * 1.
     */
    private static void resetSettings() {
        startStage = 1;
        soundMode = 0;
        graphicsMode = 1;
        difficulty = 1;
    }

    /**
     * Reads the four setting bytes from record 1 of the "Ms" store without creating the store. A
     * missing or empty store leaves the current values, and a record shorter than four bytes stops
     * partway, keeping the values read so far, because every exception is swallowed. initHud later
     * clamps stage, difficulty and sound into their valid ranges.
     */
    public static final void loadRecordStore() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("Ms", false);
            if(store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if(record != null) {
                    startStage = record[0];
                    soundMode = record[1];
                    graphicsMode = record[2];
                    difficulty = record[3];
                }
            }

            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        }

    }

    /**
     * Writes stage, sound, graphics and difficulty as four bytes in the order loadRecordStore
     * expects. The store is created if needed; record 1 is overwritten when any record exists,
     * otherwise a first record is added. Failures are ignored, and the finally block closes the
     * store whenever it was opened.
     */
    public static final void saveRecordStore() {
        byte[] data = new byte[]{startStage, soundMode, graphicsMode, difficulty};
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("Ms", true);
            if(store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        } finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }

    }

    /**
     * Creates empty template sprites, the slot arrays and the sound manager, makes this canvas
     * current, switches to full screen and reads the resulting size. Template animations are added
     * later by loadGraphics.
     */
    public MoonStationCanvas(Display display) {
        resetSettings();
        playerSpriteTable = new PlayerActor();
        ballSprites = new Enemy();
        ballSprites.setType(4);
        spikeSprites = new Enemy();
        spikeSprites.setType(2);
        frogSprites = new Enemy();
        frogSprites.setType(6);
        coinSprites = new Enemy();
        coinSprites.setType(5);
        trapSprites = new Trap();
        laserSprites = new Projectile();
        laserSprites.setType(8);
        beeSprites = new Projectile();
        beeSprites.setType(11);
        turretSprites = new Turret();
        walkerSprites = new Prop();
        walkerSprites.setType(10);
        random = new Random(System.currentTimeMillis());
        actorArray = new Sprite[10];
        moverSlots = new Sprite[20];
        shotSlots = new Sprite[6];
        engine = new SoundManager();
        display.setCurrent(this);
        doubleBuffered = this.isDoubleBuffered();
        // updateViewport runs after setFullScreen so screenWidth and screenHeight are read in
        // full-screen mode, and the back buffer below is sized from them.
        this.setFullScreen(true);
        this.updateViewport();
        if(!doubleBuffered) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = backBuffer.getGraphics();
        }

    }

    private void updateViewport() {
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
    }

    /**
     * Marks the next frame as first, so the current screen redraws its static parts (screen fill,
     * logo, HUD fields, loading text) after the canvas is shown again.
     */
    protected final void showNotify() {
        firstFrame = true;
    }

    protected final void hideNotify() {
    }

    /**
     * Full-screen mode exists only from MIDP 2 on, so older profiles keep the normal canvas;
     * repaint and serviceRepaints flush one paint in the new mode before the size is read.
     */
    private void setFullScreen(boolean fullScreen) {
        if(Main.getMidpVersion() >= 2) {
            this.setFullScreenMode(fullScreen);
            this.repaint();
            this.serviceRepaints();
        }

    }

    /**
     * Opens the paint gate; run() calls it first.
     */
    private static void enablePaint() {
        paintPending = true;
        paintReady = true;
    }

    /**
     * Draws the screen chosen by screenState into activeGraphics, then, without double buffering,
     * copies the back buffer to the real Graphics at 0,0 with anchor 20 (TOP | LEFT). It is
     * synchronized on this canvas, and any exception is swallowed so one failed frame does not
     * escape paint.
     */
    private synchronized void renderState(Graphics graphics) {
        try {
            switch(screenState) {
            case 3:
                drawFrame();
                break;
            case 5:
                drawLoading();
                break;
            case 6:
                setFullClip();
                // Case 6 blinks the typing cursor: on blink-on passes the cell is cleared to black
                // and the current character drawn in white; on blink-off passes the cell is filled
                // white.
                if(textBlink) {
                    setColorLocal(0, 0, 0);
                    fillRectLocal(textX, textY, glyphColumns, glyphRows);
                    setColorLocal(255, 255, 255);
                    if(currentChar != '\0') {
                        drawChar(currentChar, textX, textY, false);
                    }
                    break;
                }

                setColorLocal(255, 255, 255);
                fillRectLocal(textX, textY, glyphColumns, glyphRows);
                break;
            case 7:
                drawMenu();
                break;
            case 8:
                drawFrame();
                setColorLocal(0, 0, 0);
                // State 8 draws four black borders, borderHeight tall and borderWidth wide, around the
                // scene for the reveal.
                fillRectLocal(viewX, viewY, viewWidth, borderHeight);
                fillRectLocal(viewX, viewY + (viewHeight - borderHeight), viewWidth, borderHeight);
                fillRectLocal(viewX, viewY + borderHeight, borderWidth, viewHeight - (borderHeight << 1));
                fillRectLocal(viewX + viewWidth - borderWidth, viewY + borderHeight, borderWidth, viewHeight - (borderHeight << 1));
                break;
            case 10:
                drawPause();
                break;
            default:
                break;
            }

            if(!doubleBuffered) {
                graphics.drawImage(backBuffer, 0, 0, 20);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Does nothing before enablePaint. The game loops set screenState and call repaint and
     * serviceRepaints, so each frame is drawn before the loop goes on.
     */
    protected final void paint(Graphics graphics) {
        if(paintReady) {
            activeGraphics = doubleBuffered?graphics:offscreenGraphics;
            activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if(paintPending) {
                paintPending = false;
                this.renderState(graphics);
            }

            // Resetting to -1 makes a repaint not requested by a loop draw nothing new; without
            // double buffering it still copies the last back buffer to the screen.
            screenState = -1;
            paintPending = true;
            activeGraphics = null;
        }
    }

    /**
     * Each clip setter records the rectangle in the clip fields before applying it, since paint
     * reapplies those fields on its next call.
     */
    private static void setFullClip() {
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clips to the top height pixels of the view.
     */
    public static final void setViewClipHeight(int height) {
        clipX = viewX;
        clipY = viewY;
        clipWidth = viewWidth;
        clipHeight = height;
        activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void setViewClip() {
        clipX = viewX;
        clipY = viewY;
        clipWidth = viewWidth;
        clipHeight = viewHeight;
        activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Remembers the colour because drawShadowString and drawChar set other colours on the Graphics
     * and then draw with this saved one.
     */
    public static final void setColorLocal(int red, int green, int blue) {
        drawRed = (short)red;
        drawGreen = (short)green;
        drawBlue = (short)blue;
        activeGraphics.setColor(red, green, blue);
    }

    public static void fillRectLocal(int x, int y, int width, int height) {
        activeGraphics.fillRect(x, y, width, height);
    }

    private static void fillScreen() {
        activeGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Outlines text by drawing it in black one pixel left, right, down and up, then on top in the
     * colour last set through setColorLocal. Anchor 20 places the string by its top-left corner.
     */
    private static void drawShadowString(String text, int x, int y) {
        activeGraphics.setColor(0, 0, 0);
        activeGraphics.drawString(text, x + 1, y, 20);
        activeGraphics.drawString(text, x - 1, y, 20);
        activeGraphics.drawString(text, x, y + 1, 20);
        activeGraphics.drawString(text, x, y - 1, 20);
        activeGraphics.setColor(drawRed, drawGreen, drawBlue);
        activeGraphics.drawString(text, x, y, 20);
    }

    private static void drawPlainString(String text, int x, int y) {
        activeGraphics.drawString(text, x, y, 20);
    }

    private static void drawRectLocal(int x, int y, int width, int height) {
        activeGraphics.drawRect(x, y, width, height);
    }

    private static void setFontLocal(Font font) {
        activeGraphics.setFont(font);
    }

    private static void drawLineLocal(int x1, int y1, int x2, int y2) {
        activeGraphics.drawLine(x1, y1, x2, y2);
    }

    public static final void drawImageAt(Image image, int x, int y) {
        activeGraphics.drawImage(image, x, y, 20);
    }

    /**
     * Each sound helper returns -1 when no SoundManager exists, so a missing engine looks to
     * callers like a failed call.
     */
    private static int initSound() {
        return engine == null?-1:engine.init();
    }

    private static int loadClip(String name, String altName, int priority) {
        return engine == null?-1:engine.loadClip(name, altName, priority);
    }

    private static int duplicateClip(int clipIndex, int priority) {
        return engine == null?-1:SoundManager.duplicateClip(clipIndex, priority);
    }

    /**
     * Queues a clip; runGame calls playNextSound once per frame to play from the queue.
     */
    public static final int playSound(int clipIndex) {
        return engine == null?-1:SoundManager.queueClip(clipIndex);
    }

    private static int playNextSound() {
        return engine == null?-1:engine.playNext();
    }

    private static int stopSound() {
        if(engine == null) {
            return -1;
        } else {
            engine.stop();
            return 0;
        }
    }

    /**
     * Clears every held flag and sets lastKeyCode to the -666 no-key marker. Menus call it after
     * each handled key so one press moves the selection once, and the message and reveal loops
     * call it first so only presses made during them can skip.
     */
    private static void resetFlags() {
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        pauseRequested = false;
        throwReleased = false;
        lastKeyCode = -666;
    }

    /**
     * Key codes 49–56 are the MIDP codes for keys 1–8: 1 requests pause and drops all movement, 2
     * is up, 4 left, 6 right, 8 down, 5 fire, and 3 stamps the time for the hold-to-throw measure.
     * Keys 7, 9 and all other codes fall through to getGameAction.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        switch(keyCode) {
        case 49:
            pauseRequested = true;
            fireHeld = false;
            downHeld = false;
            upHeld = false;
            rightHeld = false;
            leftHeld = false;
            return;
        case 50:
            upHeld = true;
            downHeld = false;
            pauseRequested = false;
            return;
        case 51:
            keyPressTime = System.currentTimeMillis();
            pauseRequested = false;
            fireHeld = false;
            return;
        case 52:
            leftHeld = true;
            rightHeld = false;
            pauseRequested = false;
            return;
        case 53:
            fireHeld = true;
            pauseRequested = false;
            throwReleased = false;
            return;
        case 54:
            leftHeld = false;
            rightHeld = true;
            pauseRequested = false;
            return;
        case 55:
        case 57:
        default:
            break;
        case 56:
            downHeld = true;
            upHeld = false;
            pauseRequested = false;
            return;
        }

        // Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN and FIRE. The action, not
        // the raw code, is stored in lastKeyCode, which is why the menu loops test both forms.
        switch(lastKeyCode = this.getGameAction(keyCode)) {
        case 1:
            upHeld = true;
            downHeld = false;
            pauseRequested = false;
            break;
        case 2:
            leftHeld = true;
            rightHeld = false;
            pauseRequested = false;
            break;
        case 5:
            leftHeld = false;
            rightHeld = true;
            pauseRequested = false;
            break;
        case 6:
            downHeld = true;
            upHeld = false;
            pauseRequested = false;
            break;
        case 8:
            fireHeld = true;
            throwReleased = false;
            pauseRequested = false;
        }

    }

    private static int getLastKey() {
        return lastKeyCode;
    }

    /**
     * Mirrors keyPressed: each release clears only its own flag, numeric codes first and game
     * actions for the rest. Releasing key 1 drops a pause request that runGame has not yet seen.
     */
    protected final void keyReleased(int keyCode) {
        switch(keyCode) {
        case 49:
            pauseRequested = false;
            return;
        case 50:
            upHeld = false;
            return;
        case 51:
            // On release keyPressTime becomes the hold duration in ms, and throwReleased reports it
            // once to runGame.
            keyPressTime = System.currentTimeMillis() - keyPressTime;
            throwReleased = true;
            return;
        case 52:
            leftHeld = false;
            return;
        case 53:
            fireHeld = false;
            return;
        case 54:
            rightHeld = false;
            return;
        case 55:
        case 57:
        default:
            break;
        case 56:
            downHeld = false;
            return;
        }

        switch(keyCode = this.getGameAction(keyCode)) {
        case 1:
            upHeld = false;
            break;
        case 2:
            leftHeld = false;
            break;
        case 5:
            rightHeld = false;
            break;
        case 6:
            downHeld = false;
            break;
        case 8:
            fireHeld = false;
        }

    }

    /**
     * On the first frame after loadGraphics sets firstFrame it blanks the screen and draws the
     * loading caption and footer line; later calls redraw only the bar, a 60-pixel track inside a
     * 61x11 outline, filled red for loadProgress / loadTotal.
     */
    private final void drawLoading() {
        int y = screenHeight - smallFont.getHeight() >> 1;
        int w = smallFont.stringWidth("loading");
        int x = screenWidth - w >> 1;
        setFullClip();
        if(firstFrame) {
            setColorLocal(0, 0, 0);
            fillScreen();
            setColorLocal(255, 255, 255);
            setFontLocal(smallFont);
            drawPlainString("loading", x, y);
        }

        setColorLocal(255, 255, 255);
        int bar_y = y + smallFont.getHeight();
        int bar_x = screenWidth - 60 >> 1;
        drawRectLocal(bar_x - 1, bar_y - 1, 61, 11);
        // Frame 77 of 155 gives 60 * 77 / 155 = 29 filled pixels.
        int bar_w = 60 * loadProgress / loadTotal;
        setColorLocal(255, 0, 0);
        fillRectLocal(bar_x, bar_y, bar_w, 10);
        int site_y = screenHeight - smallFont.getHeight();
        int site_x = screenWidth - smallFont.stringWidth("www.games.example") >> 1;
        if(firstFrame) {
            setColorLocal(255, 255, 255);
            setFontLocal(smallFont);
            drawPlainString("www.games.example", site_x, site_y);
            firstFrame = false;
        }
    }

    /**
     * Called for every decoded frame on the loading thread; the forced synchronous paint in state
     * 5 moves the bar during loading.
     */
    private final void showLoadProgress(int progress, int total) {
        screenState = 5;
        loadProgress = progress;
        loadTotal = total;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Returns the height cell under map x, one cell per 8 pixels, or 0 outside 0..mapWidth-1. With
     * 40 map columns mapWidth is 2560, and x 100 reads mapCells[12].
     */
    public static final short getCellAt(int x) {
        return x >= 0 && x < mapWidth?mapCells[x >> 3]:(short)0;
    }

    /**
     * Checks count cells starting at x, stepping y cells (8 * y pixels) each time, and returns
     * true at the first cell with a non-negative value. It returns false when every checked cell
     * is negative or count is 0 or less; cells off the map read as 0 and so count as clear.
     */
    public static final boolean isTileClear(int x, int y, int count) {
        short i = 0;

        while(i < count) {
            if(getCellAt(x) >= 0) {
                return true;
            }

            ++i;
            x += y << 3;
        }

        return false;
    }

    /**
     * Walks up to count 32-pixel columns from x's column in steps of step. The first column
     * holding an object on plane type decides: true when that object's y minus y is below 50.
     * Leaving the column range, or finding no such object, gives false.
     */
    public static final boolean probeClimb(int x, int y, int step, int count, int type) {
        int column = x >> 5;
        int i = 0;

        while(i < count) {
            if(column >= 0 && column < tileCount) {
                if(tileRefs[column] == null || tileRefs[column].getPlane() != type) {
                    ++i;
                    column += step;
                    continue;
                }

                return tileRefs[column].getY() - y < 50;
            }

            return false;
        }

        return false;
    }

    /**
     * Slot 0 holds the player because loadLevel spawns type 7 right after resetLevel empties
     * actorArray.
     */
    public static final Sprite getPlayerActor() {
        return actorArray[0];
    }

    /**
     * Puts the sprite in the first free mover slot and counts it in tickableCount, returning the
     * slot index, or -1 when all 20 slots are taken. Removing a mover nulls its slot without
     * lowering tickableCount.
     */
    private static int addMover(Sprite sprite) {
        int index;
        for(index = 0; index < moverSlots.length && moverSlots[index] != null; ++index) {
        }

        if(index >= moverSlots.length) {
            return -1;
        } else {
            moverSlots[index] = sprite;
            ++tickableCount;
            return index;
        }
    }

    /**
     * Updates every non-null slot among the first tickableCount; slots emptied by removeMover are
     * skipped.
     */
    private static final void updateMovers() {
        for(int index = 0; index < tickableCount; ++index) {
            if(moverSlots[index] != null) {
                moverSlots[index].update();
            }
        }

    }

    /**
     * Clears the sprite's slot, searching only the first tickableCount slots.
     */
    public static final void removeMover(Sprite sprite) {
        for(int index = 0; index < tickableCount; ++index) {
            if(moverSlots[index] == sprite) {
                moverSlots[index] = null;
                return;
            }
        }

    }

    /**
     * Takes the first of the 6 shot slots, or returns false when all are busy. The new Projectile
     * is type 8 with the laser template's animations, sits on the owner's plane and records the
     * owner.
     */
    public static final boolean spawnShot(int x, int y, int w, int h, Sprite owner) {
        int index;
        for(index = 0; index < shotSlots.length && shotSlots[index] != null; ++index) {
        }

        if(index >= shotSlots.length) {
            return false;
        } else {
            shotSlots[index] = new Projectile();
            shotSlots[index].setType(8);
            laserSprites.copyAnimationsTo(shotSlots[index]);
            shotSlots[index].init(x, y, w, h);
            shotSlots[index].setLayer(owner.plane);
            ((Projectile)shotSlots[index]).owner = owner;
            return true;
        }
    }

    /**
     * Like spawnShot but builds a type-11 projectile from the bee template; delay becomes its fall
     * speed, and half of it (delay >> 1) its speed.
     */
    public static final boolean spawnShotWithDelay(int x, int y, int w, int h, Sprite owner, int delay) {
        int index;
        for(index = 0; index < shotSlots.length && shotSlots[index] != null; ++index) {
        }

        if(index >= shotSlots.length) {
            return false;
        } else {
            shotSlots[index] = new Projectile();
            shotSlots[index].setType(11);
            beeSprites.copyAnimationsTo(shotSlots[index]);
            shotSlots[index].init(x, y, w, h);
            shotSlots[index].setLayer(owner.plane);
            ((Projectile)shotSlots[index]).owner = owner;
            ((Projectile)shotSlots[index]).setFallSpeed(delay);
            shotSlots[index].speed = delay >> 1;
            return true;
        }
    }

    /**
     * Puts a new actor of the given type in the first free of the 10 slots and returns it, or null
     * when the slots are full. Types 2, 4, 5 and 6 become Enemy actors using the spike, ball, coin
     * and frog templates, with speed from shotDelay, laserDelay, bulletDelay and bombDelay, and
     * they play the appear sound; 7 is the player and 9 a trap.
     */
    public static final Sprite spawnActor(int type, int x, int y, int w, int h) {
        int index;
        for(index = 0; index < actorArray.length && actorArray[index] != null; ++index) {
        }

        if(index >= actorArray.length) {
            return null;
        } else {
            switch(type) {
            case 2:
                actorArray[index] = new Enemy();
                actorArray[index].setType(type);
                spikeSprites.copyAnimationsTo(actorArray[index]);
                actorArray[index].init(x, y, w, h);
                actorArray[index].speed = shotDelay;
                playSound(appearId);
                break;
            // Types 3, 8 and any other value create nothing, so the slot stays empty and null is
            // returned.
            case 3:
            case 8:
            default:
                break;
            case 4:
                actorArray[index] = new Enemy();
                actorArray[index].setType(type);
                ballSprites.copyAnimationsTo(actorArray[index]);
                actorArray[index].init(x, y, w, h);
                actorArray[index].speed = laserDelay;
                playSound(appearId);
                break;
            case 5:
                actorArray[index] = new Enemy();
                actorArray[index].setType(type);
                coinSprites.copyAnimationsTo(actorArray[index]);
                actorArray[index].init(x, y, w, h);
                actorArray[index].speed = bulletDelay;
                playSound(appearId);
                break;
            case 6:
                actorArray[index] = new Enemy();
                actorArray[index].setType(type);
                frogSprites.copyAnimationsTo(actorArray[index]);
                actorArray[index].init(x, y, w, h);
                actorArray[index].speed = bombDelay;
                playSound(appearId);
                break;
            case 7:
                actorArray[index] = new PlayerActor();
                playerSpriteTable.copyAnimationsTo(actorArray[index]);
                actorArray[index].init(x, y, w, h);
                break;
            case 9:
                actorArray[index] = new Trap();
                trapSprites.copyAnimationsTo(actorArray[index]);
                actorArray[index].init(x, y, w, h);
            }

            return actorArray[index];
        }
    }

    /**
     * Actors update before shots. Slots emptied during the pass by removeActor or removeShot are
     * skipped by the null checks.
     */
    private static final void updateActors() {
        int i;
        for(i = 0; i < actorArray.length; ++i) {
            if(actorArray[i] != null) {
                actorArray[i].update();
            }
        }

        for(i = 0; i < shotSlots.length; ++i) {
            if(shotSlots[i] != null) {
                shotSlots[i].update();
            }
        }

    }

    /**
     * Tests the box from (x, y - w) to (x + w, y) against actors on plane kind, ignoring those
     * whose action is -1 or 4, and returns true at the first overlap.
     */
    public static final boolean isActorHit(int x, int y, int w, int kind) {
        for(int index = 0; index < actorArray.length; ++index) {
            if(actorArray[index] != null && kind == actorArray[index].plane && actorArray[index].overlaps(x, y - w, x + w, y) && actorArray[index].action != -1 && actorArray[index].action != 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls onHit(source, kind) on each actor whose plane equals damage, other than source, that
     * overlaps the box from (x, y - w) to (x + w, y) and whose action is neither -1 nor 4. With
     * all false it returns after the first hit; with all true it hits every match and returns
     * whether any was hit.
     */
    public static final boolean hitActors(int x, int y, int w, Sprite source, int kind, int damage, boolean all) {
        byte hits = 0;
        int i = 0;

        while(true) {
            while(i < actorArray.length) {
                if(actorArray[i] != null && damage == actorArray[i].plane && actorArray[i] != source && actorArray[i].overlaps(x, y - w, x + w, y)) {
                    switch(actorArray[i].action) {
                    case -1:
                    case 4:
                        break;
                    default:
                        actorArray[i].onHit(source, kind);
                        ++hits;
                        if(all) {
                            break;
                        }

                        return true;
                    }
                }

                ++i;
            }

            if(hits != 0) {
                return true;
            }

            return false;
        }
    }

    /**
     * Frees the actor's slot; a sprite not in the array is ignored.
     */
    public static final void removeActor(Sprite sprite) {
        for(int index = 0; index < actorArray.length; ++index) {
            if(actorArray[index] == sprite) {
                actorArray[index] = null;
                return;
            }
        }

    }

    /**
     * Frees the shot's slot; a sprite not in the array is ignored.
     */
    public static final void removeShot(Sprite sprite) {
        for(int index = 0; index < shotSlots.length; ++index) {
            if(shotSlots[index] == sprite) {
                shotSlots[index] = null;
                return;
            }
        }

    }

    /**
     * Shots are drawn after actors so they appear on top; drawScene calls this between tile layers
     * 2 and 3.
     */
    private static final void renderActors() {
        int index;
        for(index = 0; index < actorArray.length; ++index) {
            if(actorArray[index] != null) {
                actorArray[index].render();
            }
        }

        for(index = 0; index < shotSlots.length; ++index) {
            if(shotSlots[index] != null) {
                shotSlots[index].render();
            }
        }

    }

    /**
     * Records the object's column range and stores it in every 32-pixel column it covers, clamped
     * to the map; minX 70 and maxX 140 give columns 2 to 4. A later object in the same columns
     * overwrites the earlier one.
     */
    private static void placeTile(Sprite tile) {
        tile.setFirstColumn((short)(tile.getMinX() >> 5));
        tile.setLastColumn((short)(tile.getMaxX() >> 5));
        if(tile.getFirstColumn() < 0) {
            tile.setFirstColumn((short)0);
        }

        if(tile.getLastColumn() >= tileCount) {
            tile.setLastColumn((short)(tileCount - 1));
        }

        for(int column = tile.getFirstColumn(); column <= tile.getLastColumn(); ++column) {
            tileRefs[column] = tile;
        }

    }

    /**
     * Updates each object in the 25-column band centred on the player's column once, skipping
     * objects whose state is 1. A player at x 400 is in column 12, so columns 0 to 24 are visited.
     */
    private static void updateTiles() {
        tileFirst = player.getX() >> 5;
        tileLast = tileFirst + viewTileRadius;
        tileFirst -= viewTileRadius;
        if(tileFirst < 0) {
            tileFirst = 0;
        }

        if(tileLast >= tileCount) {
            tileLast = tileCount - 1;
        }

        for(int column = tileFirst; column <= tileLast; ++column) {
            if(tileRefs[column] != null) {
                switch(tileRefs[column].getState()) {
                case 1:
                    break;
                default:
                    tileRefs[column].update();
                }

                // Skips the further columns that hold the same object, so a wide object is not
                // updated twice.
                while(column + 1 <= tileLast && tileRefs[column] == tileRefs[column + 1]) {
                    ++column;
                }
            }
        }

    }

    /**
     * Empties every column from the sprite's firstColumn to its lastColumn, as recorded by
     * placeTile.
     */
    public static final void clearTilesOf(Sprite sprite) {
        for(int column = sprite.firstColumn; column <= sprite.lastColumn; ++column) {
            tileRefs[column] = null;
        }

    }

    /**
     * Drops the previous map and every actor, mover and shot, and restores the spawners to their
     * default delays and idle state before loadLevel. screenBottom becomes the view's bottom edge.
     * The explicit gc reclaims the old level before the new arrays are allocated.
     */
    private static void resetLevel() {
        screenTop = viewHeight;
        cameraShift = viewX - cameraX;
        screenBottom = viewY + screenTop;
        mapColumns = 0;
        mapHalfColumns = 0;
        mapWidth = 0;
        tileCount = 0;
        rowTiles = null;
        columnTiles = null;
        mapCells = null;
        tileRefs = null;
        startX = 20;
        shotDelay = 262144;
        shotDir = 0;
        shotActive = false;
        shotInterval = 0L;
        shotMinDelay = 0;
        shotRandomRange = 0;
        shotLastTime = 0L;
        shotMode = 0;
        shotSpeed = 0;
        laserDelay = 98304;
        laserDir = 0;
        laserActive = false;
        laserInterval = 0L;
        laserMinDelay = 0;
        laserRandomRange = 0;
        laserLastTime = 0L;
        laserMode = 0;
        laserSpeed = 0;
        bombDelay = 262144;
        bombDir = 0;
        bombActive = false;
        bombInterval = 0L;
        bombMinDelay = 0;
        bombRandomRange = 0;
        bombLastTime = 0L;
        bombMode = 0;
        bombSpeed = 0;
        bulletDelay = 393216;
        bulletDir = 0;
        bulletActive = false;
        bulletInterval = 0L;
        bulletMinDelay = 0;
        bulletRandomRange = 0;
        bulletLastTime = 0L;
        bulletMode = 0;
        bulletSpeed = 0;

        int i;
        for(i = 0; i < actorArray.length; ++i) {
            actorArray[i] = null;
        }

        for(i = 0; i < moverSlots.length; ++i) {
            moverSlots[i] = null;
        }

        for(i = 0; i < shotSlots.length; ++i) {
            shotSlots[i] = null;
        }

        System.gc();
    }

    /**
     * Parses a level resource: a short column count, one far-scenery byte per two columns, one
     * near-scenery byte per column, then a short object count and that many records of a type
     * byte, x and y shorts and a layer byte, followed by fields that depend on the type. Most
     * objects are registered in tileRefs through placeTile. An IOException is rethrown as a plain
     * Exception.
     */
    private final void loadLevel(String path) throws Exception {
        byte bestCheckpoint = 0;

        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            tickableCount = 0;
            // With 40 columns this gives a mapWidth of 2560 pixels, 80 tile columns, 320 height
            // cells and 20 far-scenery entries.
            mapColumns = (short)(65535 & stream.readShort());
            mapHalfColumns = (short)(mapColumns >> 1);
            mapWidth = (short)(mapColumns << 6);
            rowTiles = new short[mapColumns];
            columnTiles = new short[mapHalfColumns];
            tileCount = (short)(mapColumns << 1);
            mapCells = new short[mapColumns << 3];
            tileRefs = new Sprite[tileCount];

            int j;
            for(j = 0; j < tileRefs.length; ++j) {
                tileRefs[j] = null;
            }

            for(j = 0; j < mapHalfColumns; ++j) {
                // Far-scenery frame numbers are stored as the frame number minus 37.
                columnTiles[j] = (short)((byte)(37 + (255 & stream.readByte())));
            }

            for(j = 0; j < mapColumns; ++j) {
                byte tileByte = (byte)(255 & stream.readByte());
                // Each near column stores a frame index offset by 23, and the same byte selects an
                // 8-entry row of cellHeights for that column's cell heights.
                rowTiles[j] = (short)((byte)(23 + tileByte));
                // Cell offset is tileByte * 8; the byte cast wraps for tileByte 16 and above, so
                // only small tile bytes index cellHeights correctly.
                byte cellOffset = (byte)(tileByte << 3);

                for(int cell = 0; cell < 8; ++cell) {
                    mapCells[(j << 3) + cell] = (short)cellHeights[cellOffset + cell];
                }
            }

            short objectCount = stream.readShort();
            // Spawned before any object so the player lands in actor slot 0.
            spawnActor(7, 0, 0, 1, 1);

            for(j = 0; j < objectCount; ++j) {
                byte type = stream.readByte();
                short x = stream.readShort();
                short y = stream.readShort();
                byte layer = stream.readByte();
                int value;
                Sprite tile;
                switch(type) {
                case 1:
                    Prop shotProp;
                    (shotProp = new Prop()).addAnimation(-1, 1, shotFrame35, false);
                    shotProp.setLayer(layer);
                    shotProp.init(x, y, 1, -1);
                    tile = shotProp;
                    break;
                case 2:
                    Prop prop122;
                    (prop122 = new Prop()).addAnimation(-1, 1, frame122, false);
                    prop122.setLayer(layer);
                    prop122.init(x, y, 1, -1);
                    tile = prop122;
                    break;
                case 3:
                    Prop prop125;
                    (prop125 = new Prop()).addAnimation(-1, 1, frame125, false);
                    prop125.setLayer(layer);
                    prop125.init(x, y, 1, -1);
                    tile = prop125;
                    break;
                case 4:
                    Prop actor;
                    (actor = new Prop()).addAnimation(-1, 1, frame112, false);
                    actor.setShadowFrame(frames128[1]);
                    actor.setLayer(layer);
                    actor.init(x, y, 1, -1);
                    tile = actor;
                    break;
                case 5:
                    Prop prop117;
                    (prop117 = new Prop()).addAnimation(-1, 1, frame117, false);
                    prop117.setShadowFrame(frames128[1]);
                    prop117.setLayer(layer);
                    prop117.init(x, y, 1, -1);
                    tile = prop117;
                    break;
                case 6:
                    Prop prop124;
                    (prop124 = new Prop()).addAnimation(-1, 1, frame124, false);
                    prop124.setShadowFrame(frames128[0]);
                    prop124.setLayer(layer);
                    prop124.init(x, y, 1, -1);
                    tile = prop124;
                    break;
                case 7:
                    Prop prop123;
                    (prop123 = new Prop()).addAnimation(-1, 1, frame123, false);
                    prop123.setShadowFrame(frames128[0]);
                    prop123.setLayer(layer);
                    prop123.init(x, y, 1, -1);
                    tile = prop123;
                    break;
                case 8:
                    value = stream.readInt();
                    // With difficulty 0 (EASY in modeLabels) the interval is stretched by 30% in
                    // integer arithmetic, so 2000 becomes 2600; the same scaling is used for other
                    // timed types below.
                    if(difficulty == 0) {
                        value = value * 13 / 10;
                    }

                    Emitter emitter;
                    (emitter = new Emitter()).setType(17);
                    emitter.setLayer(layer);
                    emitter.setInterval(value);
                    emitter.init(x, y, 5, 2);
                    emitter.setEmitPoint(x, y, 10);
                    tile = emitter;
                    break;
                case 9:
                    byte rangeX = stream.readByte();
                    byte rangeY = stream.readByte();
                    value = stream.readInt();
                    Patroller patroller;
                    (patroller = new Patroller()).setType(14);
                    patroller.addAnimation(-1, 1, shotFrame36, false);
                    patroller.setLayer(layer);
                    patroller.setMaxBound(rangeY);
                    patroller.setMinBound(rangeX);
                    patroller.speed = value;
                    patroller.init(x, y, 1, -1);
                    tile = patroller;
                    break;
                case 10:
                    Prop prop141;
                    (prop141 = new Prop()).addAnimation(-1, 1, frame141, false);
                    prop141.setShadowFrame(frames128[1]);
                    prop141.setLayer(layer);
                    prop141.init(x, y, 1, -1);
                    tile = prop141;
                    break;
                case 11:
                    Prop prop149;
                    (prop149 = new Prop()).addAnimation(-1, 1, frame149, false);
                    prop149.setShadowFrame(frames128[1]);
                    prop149.setLayer(layer);
                    prop149.init(x, y, 1, -1);
                    tile = prop149;
                    break;
                case 12:
                    value = stream.readShort();
                    if(difficulty == 0) {
                        value = value * 13 / 10;
                    }

                    Turret turret = new Turret();
                    turretSprites.copyAnimationsTo(turret);
                    turret.setLayer(layer);
                    turret.init(x, y, 1, -1);
                    turret.setShadowFrame(frames128[1]);
                    turret.setOrigin(13, 7);
                    turret.setInterval((long)value);
                    tile = turret;
                    break;
                case 13:
                    Prop prop143;
                    (prop143 = new Prop()).addAnimation(-1, 1, frame143, false);
                    prop143.setShadowFrame(frames128[1]);
                    prop143.setRepeat(stream.readByte());
                    prop143.setLayer(layer);
                    prop143.init(x, y, 1, -1);
                    tile = prop143;
                    break;
                case 14:
                    Prop mover;
                    (mover = new Prop()).setType(1);
                    mover.addAnimation(-1, 1, frames118, true);
                    mover.addAnimation(1, 1, frames118, true);
                    mover.addAnimation(-1, 4, frames83, false);
                    mover.addAnimation(1, 4, frames83, false);
                    mover.setLayer(layer);
                    // Movers are shifted 9 pixels right, registered in the tile columns and added
                    // to moverSlots; continue skips the shared placeTile at the end of the loop.
                    mover.init(x + 9, y, 1, -1);
                    placeTile(mover);
                    addMover(mover);
                    continue;
                case 15:
                case 20:
                    value = stream.readInt();
                    if(difficulty == 0) {
                        value = value * 13 / 10;
                    }

                    Launcher launcher;
                    (launcher = new Launcher()).addAnimation(-1, 1, shotFrame35, true);
                    launcher.setLayer(layer);
                    // Type 15 gives variant 0 and type 20 variant 1; both read the same interval
                    // field.
                    launcher.variant = (byte)(type == 15?0:1);
                    launcher.setOrigin(x + 12, y + 8);
                    launcher.interval = value;
                    launcher.init(x, y, 1, -1);
                    tile = launcher;
                    break;
                case 16:
                    byte walkRangeX = stream.readByte();
                    byte walkRangeY = stream.readByte();
                    value = stream.readInt();
                    Patroller walker;
                    (walker = new Patroller()).setType(15);
                    walker.addAnimation(-1, 1, frames69, true);
                    walker.addAnimation(-1, 4, frames83, false);
                    walker.setLayer(layer);
                    walker.setMinBound(walkRangeX);
                    walker.setMaxBound(walkRangeY);
                    walker.speed = value;
                    walker.init(x + 12, y - 12, 1, -1);
                    tile = walker;
                    break;
                case 17:
                case 18:
                case 19:
                case 25:
                    value = stream.readInt();
                    int minDelay = stream.readInt();
                    int maxDelay = stream.readInt();
                    byte mode = stream.readByte();
                    short spawnHeight = stream.readShort();
                    Trigger trigger = new Trigger();
                    if(difficulty == 0) {
                        maxDelay = maxDelay * 13 / 10;
                        minDelay = minDelay * 13 / 10;
                    }

                    // Types 17, 18, 19 and 25 create enabled triggers of kind 3, 1, 2 and 4 with
                    // their own delay, interval bounds, mode and spawn height; types 21, 22, 23
                    // and 26 below create disabled triggers of the same kinds with no extra
                    // fields.
                    switch(type) {
                    case 17:
                        trigger.kind = 3;
                        break;
                    case 18:
                        trigger.kind = 1;
                        break;
                    case 19:
                        trigger.kind = 2;
                        break;
                    case 25:
                        trigger.kind = 4;
                    }

                    trigger.delay = value;
                    trigger.mode = mode;
                    trigger.enabled = true;
                    trigger.minDelay = minDelay;
                    trigger.maxDelay = maxDelay;
                    trigger.spawnHeight = spawnHeight;
                    trigger.setX(x);
                    trigger.setY(y);
                    tile = trigger;
                    break;
                case 21:
                case 22:
                case 23:
                case 26:
                    Trigger stopTrigger = new Trigger();
                    switch(type) {
                    case 21:
                        stopTrigger.kind = 3;
                        break;
                    case 22:
                        stopTrigger.kind = 1;
                        break;
                    case 23:
                        stopTrigger.kind = 2;
                        break;
                    case 26:
                        stopTrigger.kind = 4;
                    }

                    stopTrigger.enabled = false;
                    stopTrigger.setX(x);
                    stopTrigger.setY(y);
                    tile = stopTrigger;
                    break;
                case 24:
                    byte size = stream.readByte();
                    if(difficulty == 0) {
                        // Scales size to three quarters with integer arithmetic: 10 becomes 30 >>
                        // 2 = 7.
                        size = (byte)((byte)(size * 3) >> 2);
                    }

                    Emitter areaEmitter;
                    (areaEmitter = new Emitter()).setType(16);
                    areaEmitter.setLayer(layer);
                    areaEmitter.init(x, 192, 64, 64);
                    areaEmitter.setEmitPoint(x, y, size);
                    tile = areaEmitter;
                    break;
                case 27:
                    Trigger countTrigger = new Trigger();
                    countTrigger.kind = 5;
                    countTrigger.setLayer(layer);
                    countTrigger.setX(x);
                    countTrigger.setY(y);
                    byte count = stream.readByte();
                    int countMinDelay = stream.readInt();
                    value = stream.readInt();
                    if(difficulty == 0) {
                        value = value * 13 / 10;
                        countMinDelay = countMinDelay * 13 / 10;
                        count = (byte)((byte)(count * 3) >> 2);
                    }

                    countTrigger.count = count;
                    countTrigger.minDelay = countMinDelay;
                    countTrigger.maxDelay = value;
                    tile = countTrigger;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    Prop checkpoint = new Prop();
                    walkerSprites.copyAnimationsTo(checkpoint);
                    checkpoint.setLayer(layer);
                    checkpoint.setShadowFrame(frames128[1]);
                    byte checkpointIndex;
                    boolean reachable;
                    // Types 28–36 are checkpoints 0–8. Checkpoint 0 is always highlighted; others
                    // are highlighted only up to startStage, and the highest reachable one (the
                    // later one on ties) sets startX to its x, raised to at least 20. With
                    // startStage 3 and checkpoints 1, 2, 3 and 5, checkpoint 3 sets startX and
                    // checkpoint 5 stays dim.
                    if((checkpointIndex = (byte)(type - 28)) > 0) {
                        if(checkpointIndex > startStage) {
                            reachable = false;
                        } else {
                            if(checkpointIndex >= bestCheckpoint) {
                                startX = (short)(x < 20?20:x);
                                bestCheckpoint = checkpointIndex;
                            }

                            reachable = true;
                        }
                    } else {
                        reachable = true;
                    }

                    checkpoint.highlighted = reachable;
                    checkpoint.setValue(checkpointIndex);
                    checkpoint.init(x, y, 1, -1);
                    tile = checkpoint;
                    break;
                case 37:
                    Prop prop99 = new Prop();
                    prop99.setType(12);
                    prop99.addAnimation(-1, 1, frame99, true);
                    prop99.setShadowFrame(frames128[0]);
                    prop99.setLayer(layer);
                    prop99.init(x, y, 1, -1);
                    tile = prop99;
                    break;
                case 38:
                    Prop prop131 = new Prop();
                    prop131.setType(13);
                    prop131.addAnimation(-1, 1, frame131, true);
                    prop131.setShadowFrame(frames128[0]);
                    prop131.setLayer(layer);
                    prop131.init(x, y, 1, -1);
                    tile = prop131;
                    break;
                // Unknown types create no object and read no further fields.
                default:
                    continue;
                }

                placeTile(tile);
            }

            input.close();
        } catch (IOException ex) {
            throw new Exception(ex.getMessage());
        }

        // Refreshed here because resetLevel emptied the slots and a new player actor was spawned.
        player = getPlayerActor();
    }

    /**
     * Plots one pixel at shade with a plus-shaped halo at half shade; shade 100 gives a centre of
     * 100 and four neighbours of 50.
     */
    private static void drawDot(Graphics graphics, int x, int y, int shade) {
        graphics.setColor(255 & shade, 255 & shade, 255 & shade);
        graphics.drawLine(x, y, x, y);
        int half = shade >> 1;
        graphics.setColor(255 & half, 255 & half, 255 & half);
        graphics.drawLine(x + 1, y, x + 1, y);
        graphics.drawLine(x - 1, y, x - 1, y);
        graphics.drawLine(x, y + 1, x, y + 1);
        graphics.drawLine(x, y - 1, x, y - 1);
    }

    /**
     * Extends drawDot with diagonal neighbours at a quarter of shade and the pixels two away at an
     * eighth; shade 200 gives 200, 100, 50 and 25.
     */
    private final void drawStar(Graphics graphics, int x, int y, int shade) {
        drawDot(graphics, x, y, shade);
        int quarter = shade >> 2;
        graphics.setColor(255 & quarter, 255 & quarter, 255 & quarter);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        graphics.drawLine(x - 1, y + 1, x - 1, y + 1);
        graphics.drawLine(x + 1, y - 1, x + 1, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y - 1);
        int eighth = quarter >> 1;
        graphics.setColor(255 & eighth, 255 & eighth, 255 & eighth);
        graphics.drawLine(x + 2, y, x + 2, y);
        graphics.drawLine(x - 2, y, x - 2, y);
        graphics.drawLine(x, y + 2, x, y + 2);
        graphics.drawLine(x, y - 2, x, y - 2);
        graphics.drawLine(x + 2, y, x + 2, y);
    }

    /**
     * Scatters 384 single pixels (shade 0–63), 128 dots (64–127), 32 stars (128–254) and 12 copies
     * of frames[111] over the view, keeping reservedHeight pixels at the bottom free. Positions
     * come from the shared Random, so each call draws a different field, and Math.abs of each
     * remainder keeps coordinates inside the view.
     */
    private final void drawStarfield(Graphics graphics, int reservedHeight) {
        short starX;
        short starY;
        int shade;
        int index;
        for(index = 0; index < 384; ++index) {
            starX = (short)Math.abs(random.nextInt() % viewWidth);
            starY = (short)Math.abs(random.nextInt() % (viewHeight - reservedHeight));
            shade = Math.abs(random.nextInt() % 64);
            graphics.setColor(255 & shade, 255 & shade, 255 & shade);
            graphics.drawLine(starX, starY, starX, starY);
        }

        for(index = 0; index < 128; ++index) {
            starX = (short)Math.abs(random.nextInt() % viewWidth);
            starY = (short)Math.abs(random.nextInt() % (viewHeight - reservedHeight));
            shade = 64 + Math.abs(random.nextInt() % 64);
            drawDot(graphics, starX, starY, shade);
        }

        for(index = 0; index < 32; ++index) {
            starX = (short)Math.abs(random.nextInt() % viewWidth);
            starY = (short)Math.abs(random.nextInt() % (viewHeight - reservedHeight));
            shade = 128 + Math.abs(random.nextInt() % 127);
            drawStar(graphics, starX, starY, shade);
        }

        for(index = 0; index < 12; ++index) {
            starX = (short)Math.abs(random.nextInt() % viewWidth);
            starY = (short)Math.abs(random.nextInt() % (viewHeight - reservedHeight));
            graphics.drawImage(frames[111], starX, starY, 20);
        }

    }

    /**
     * Paints one row at a time from the bottom up, starting at (189, 159, 132) and scaling each
     * channel by 61604 / 65536 per row, so red runs 189, 177, 166 and so on. It returns once all
     * three channels reach 0, leaving the rows above as they were.
     */
    private static void drawGradient(Graphics graphics) {
        if(graphics == null) {
            return;
        } else {
            int red = 189;
            int green = 159;
            int blue = 132;
            // fade factor in 16.16 fixed point
            int factor = 61604;

            for(int line = viewHeight - 1; line >= 0; --line) {
                graphics.setColor(red, green, blue);
                graphics.drawLine(0, line, viewWidth, line);
                red = red * factor >> 16;
                green = green * factor >> 16;
                blue = blue * factor >> 16;
                if(red == 0 && green == 0 && blue == 0) {
                    return;
                }
            }

        }
    }

    /**
     * Builds the in-game backdrop when graphicsMode is not 0: black fill, gradient, starfield with
     * 24 pixels kept free at the bottom, and frames[108] at x 68, 80 pixels above the bottom. The
     * old image is dropped and collected first so memory is free before the view-sized image is
     * allocated.
     */
    private final void createBackground() {
        if(backgroundImage != null) {
            backgroundImage = null;
            System.gc();
        }

        if(graphicsMode != 0) {
            backgroundImage = Image.createImage(viewWidth, viewHeight);
            if(backgroundImage != null) {
                Graphics graphics = backgroundImage.getGraphics();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
                drawGradient(graphics);
                drawStarfield(graphics, 24);
                graphics.drawImage(frames[108], 68, viewHeight - 80, 20);
            }

        }
    }

    /**
     * Replaces the backdrop with the image resource named 3 in the graphics folder. A failed load
     * leaves no backdrop, and drawFrame and drawMenu then fall back to black fills.
     */
    private static void loadBackground() {
        if(backgroundImage != null) {
            backgroundImage = null;
            System.gc();
        }

        String name = "3";

        try {
            backgroundImage = Image.createImage((new StringBuffer()).append(GRAPHICS_PATH).append(name).toString());
        } catch (Exception ex) {
            backgroundImage = null;
        }

    }

    /**
     * Leaves no backdrop and sets graphicsMode 0, which also turns off the far-scenery strip in
     * drawScene.
     */
    private static void clearBackground() {
        backgroundImage = null;
        needRedraw = false;
        graphicsMode = 0;
        System.gc();
    }

    /**
     * Sets graphicsMode 1, which turns on the far-scenery strip in drawScene and the generated
     * backdrop in createBackground.
     */
    private static void setGraphicsOn() {
        needRedraw = true;
        graphicsMode = 1;
    }

    /**
     * Builds the 256-entry table for the table-driven CRC-32 that PNG chunks carry: each entry is
     * its index shifted right eight times, XORed with the polynomial whenever the bit shifted out
     * was set.
     */
    private void initCrc() {
        for(int index = 0; index < 256; ++index) {
            long crc = (long)index;

            for(int bit = 0; bit < 8; ++bit) {
                if((crc & 1L) == 1L) {
                    crc = 3988292384L ^ crc >> 1;
                } else {
                    crc >>= 1;
                }
            }

            this.crcTable[index] = crc;
        }

        this.crcInitialized = true;
    }

    /**
     * Feeds count bytes into a running CRC with one table lookup per byte, masking to 32 bits
     * because the value is held in a long; the table is built on first use.
     */
    private long crcUpdate(long crc, byte[] data, int offset, int count) {
        long value = crc & 4294967295L;
        if(!this.crcInitialized) {
            this.initCrc();
        }

        for(int i = 0; i < count; ++i) {
            value = (this.crcTable[(int)((value ^ (long)(255 & data[offset + i])) & 255L)] ^ value >> 8) & 4294967295L;
        }

        return value;
    }

    /**
     * Starts the register with all 32 bits set and inverts the result, as the CRC-32 used by PNG
     * requires.
     */
    private long crc32(byte[] data, int offset, int count) {
        return this.crcUpdate(4294967295L, data, offset, count) ^ 4294967295L;
    }

    /**
     * Stores the low 32 bits of crc big-endian at offset..offset+3, the byte order PNG uses.
     */
    private static void writeCrc(byte[] data, int offset, long crc) {
        data[offset + 3] = (byte)((int)(255L & crc));
        long shifted = crc >> 8;
        data[offset + 2] = (byte)((int)(255L & shifted));
        shifted = shifted >> 8;
        data[offset + 1] = (byte)((int)(255L & shifted));
        data[offset] = (byte)((int)(255L & shifted >> 8));
    }

    /**
     * Reads one frame record into the shared PNG buffer and decodes it: a length that counts four
     * header bytes, width and height bytes written into the low bytes of the header fields (so a
     * frame is at most 255 pixels per side), the x and y draw offsets, and length - 4 data bytes.
     * Bytes read as 2C 01 mean 300, so 296 data bytes and a 474-byte image; the 1500-byte buffer
     * holds at most 1322 data bytes.
     */
    private void readFrame(byte[] buffer, DataInputStream stream, int frameIndex) throws Exception {
        try {
            short length = stream.readShort();
            // stored little-endian
            length = (short)(((length & 255) << 8 | (length & 0xff00) >> 8));
            buffer[19] = stream.readByte();
            buffer[23] = stream.readByte();
            // The header CRC covers its type and 13 data bytes, buffer 12 to 28, and is written at
            // 29 after the new width and height are in place.
            writeCrc(buffer, 29, this.crc32(buffer, 12, 17));
            frameOffsetX[frameIndex] = stream.readByte();
            frameOffsetY[frameIndex] = stream.readByte();
            short dataLength = (short)(length - 4);
            buffer[156] = (byte)(dataLength >> 8 & 255);
            buffer[157] = (byte)(dataLength & 255);
            stream.readFully(buffer, 162, dataLength);
            writeCrc(buffer, 162 + dataLength, this.crc32(buffer, 158, dataLength + 4));
            // The closing chunk is appended after the IDAT CRC; the image ends at 166 + dataLength
            // + pngIend.length.
            System.arraycopy(this.pngIend, 0, buffer, 166 + dataLength, this.pngIend.length);
            frames[frameIndex] = Image.createImage(buffer, 0, 166 + dataLength + this.pngIend.length);
            this.showLoadProgress(frameIndex, 155);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Reads 93 palette bytes into offsets 44–136 and recomputes the CRC over the 100 bytes from
     * 37, the chunk type and its data, into 137–140. Data bytes 41–43 are never read, so they keep
     * the zeros from the buffer's allocation.
     */
    private void readPalette(byte[] buffer, DataInputStream stream) throws Exception {
        try {
            stream.readFully(buffer, 44, 93);
            writeCrc(buffer, 137, this.crc32(buffer, 37, 100));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Decodes all 155 frames from one resource made of blocks, each a palette followed by a
     * frame-count byte and that many frame records that share that palette. The 1500-byte buffer
     * is filled once with the fixed chunk pieces, so each frame patches only sizes, data and CRCs.
     */
    private void loadFrames(String path) throws Exception {
        short i = 0;
        byte[] buffer = new byte[1500];
        System.arraycopy(this.pngSignature, 0, buffer, 0, this.pngSignature.length);
        System.arraycopy(this.pngIhdr, 0, buffer, 11, this.pngIhdr.length);
        // Header bit depth 8 and colour type 3, the palette-indexed layout that the palette chunk
        // fills.
        buffer[24] = 8;
        buffer[25] = 3;
        System.arraycopy(this.pngPlte, 0, buffer, 36, this.pngPlte.length);
        System.arraycopy(this.pngTrns, 0, buffer, 144, this.pngTrns.length);
        System.arraycopy(this.pngIdat, 0, buffer, 158, this.pngIdat.length);

        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);

            while(i < 155) {
                this.readPalette(buffer, stream);
                short count = (short)(255 & stream.readByte());

                for(short read = 0; read < count; ++read) {
                    this.readFrame(buffer, stream, i);
                    ++i;
                }

                // When a block ends exactly at frame 109, indices 109 and 110 are skipped and stay
                // null.
                if(i == 109) {
                    i += 2;
                }
            }

            input.close();
            // The table is released once every frame is decoded.
            this.crcTable = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Disables every sound id; setSoundsLow and setSoundsHigh then enable a subset or all of them.
     */
    private static void clearSounds() {
        deathId = -1;
        fireId = -1;
        monsterId = -1;
        stepId = -1;
        bubbleId = -1;
        boomId = -1;
        appearId = -1;
        beeId = -1;
        bulletId = -1;
        teleportId = -1;
        fireLoopId = -1;
        alienId = -1;
        take1Id = -1;
        take2Id = -1;
    }

    /**
     * Enables every effect except step, bubble, appear and bullet, which stay at -1.
     */
    private static void setSoundsLow() {
        deathId = deathSound;
        fireId = fireSound;
        monsterId = monsterSound;
        stepId = -1;
        bubbleId = -1;
        boomId = boomSound;
        appearId = -1;
        beeId = beeSound;
        bulletId = -1;
        teleportId = teleportSound;
        fireLoopId = fireLoopSound;
        alienId = alienSound;
        take1Id = take1Sound;
        take2Id = take2Sound;
    }

    /**
     * Adds step, bubble, appear and bullet on top of the low set.
     */
    private final void setSoundsHigh() {
        setSoundsLow();
        stepId = stepSound;
        bubbleId = bubbleSound;
        appearId = appearSound;
        bulletId = bulletSound;
    }

    /**
     * Must run before any level loads, because spawned actors and level objects copy their
     * animations from the templates filled here. Failing to load the frames or the logo resource
     * is rethrown, and run() exits the application on it. The logo sits directly under the view,
     * and every HUD field is drawn at an offset from logoX and logoY.
     */
    private final void loadGraphics() throws Exception {
        frames = new Image[155];
        frameOffsetX = new byte[155];
        frameOffsetY = new byte[155];
        firstFrame = true;

        try {
            this.loadFrames((new StringBuffer()).append(GRAPHICS_PATH).append("0").toString());
            logoImage = Image.createImage((new StringBuffer()).append(GRAPHICS_PATH).append("m2").toString());
            logoX = screenWidth - logoImage.getWidth() >> 1;
            logoY = viewY + viewHeight;
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }

        // Each addAnimation call passes -1 or 1 first, an action number second, a frame list and a
        // flag; left-named lists go with -1 and right-named lists with 1.
        playerSpriteTable.addAnimation(-1, 1, leftPlayerFrames, false);
        playerSpriteTable.addAnimation(-1, 1, leftPlayerFrames, false);
        playerSpriteTable.addAnimation(1, 1, rightPlayerFrames, false);
        playerSpriteTable.addAnimation(-1, 2, leftEnemyFrames, true);
        playerSpriteTable.addAnimation(1, 2, rightEnemyFrames, true);
        playerSpriteTable.addAnimation(-1, 3, leftBallFrames, false);
        playerSpriteTable.addAnimation(1, 3, rightBallFrames, false);
        playerSpriteTable.addAnimation(-1, 5, leftBeeFrames, false);
        playerSpriteTable.addAnimation(1, 5, rightBeeFrames, false);
        playerSpriteTable.addAnimation(-1, 6, leftFlyFrames, false);
        playerSpriteTable.addAnimation(1, 6, rightFlyFrames, false);
        playerSpriteTable.addAnimation(-1, 7, leftWalkFrames, false);
        playerSpriteTable.addAnimation(1, 7, rightWalkFrames, false);
        playerSpriteTable.addAnimation(-1, 4, teleportFrames, false);
        playerSpriteTable.addAnimation(1, 4, teleportFrames, false);
        playerSpriteTable.setShadowFrame(frames128[0]);
        playerSpriteTable.setSpeed(2);
        ballSprites.addAnimation(-1, 0, ballFrames, false);
        ballSprites.addAnimation(1, 0, ballFrames, false);
        ballSprites.addAnimation(-1, 1, lowLaserFrames, false);
        ballSprites.addAnimation(1, 1, highLaserFrames, false);
        ballSprites.addAnimation(-1, 2, leftLaserFrames, true);
        ballSprites.addAnimation(1, 2, rightLaserFrames, true);
        ballSprites.addAnimation(1, 3, rightBombFrames, false);
        ballSprites.addAnimation(-1, 3, leftBombFrames, false);
        ballSprites.addAnimation(-1, 5, lowLaserFrames, false);
        ballSprites.addAnimation(1, 5, highLaserFrames, false);
        ballSprites.addAnimation(-1, 6, lowLaserFrames, false);
        ballSprites.addAnimation(1, 6, highLaserFrames, false);
        ballSprites.addAnimation(-1, 4, trapFrames, false);
        ballSprites.addAnimation(1, 4, trapFrames, false);
        ballSprites.addAnimation(-1, 8, frame121, true);
        ballSprites.addAnimation(1, 8, frame121, true);
        ballSprites.setShadowFrame(frames128[1]);
        spikeSprites.addAnimation(1, 0, ballFrames, false);
        spikeSprites.addAnimation(-1, 0, ballFrames, false);
        spikeSprites.addAnimation(-1, 1, leftBulletFrames, false);
        spikeSprites.addAnimation(1, 1, rightBulletFrames, false);
        spikeSprites.addAnimation(-1, 2, leftSpikeFrames, true);
        spikeSprites.addAnimation(1, 2, rightSpikeFrames, true);
        spikeSprites.addAnimation(1, 4, trapFrames, false);
        spikeSprites.addAnimation(-1, 4, trapFrames, false);
        spikeSprites.addAnimation(-1, 3, leftCrabFrames, false);
        spikeSprites.addAnimation(1, 3, rightCrabFrames, false);
        spikeSprites.addAnimation(-1, 5, leftWormFrames, false);
        spikeSprites.addAnimation(1, 5, rightWormFrames, false);
        spikeSprites.addAnimation(-1, 6, leftSlugFrames, false);
        spikeSprites.addAnimation(1, 6, rightSlugFrames, false);
        spikeSprites.addAnimation(-1, 8, frame121, true);
        spikeSprites.addAnimation(1, 8, frame121, true);
        spikeSprites.setShadowFrame(frames128[0]);
        coinSprites.addAnimation(1, 0, ballFrames, false);
        coinSprites.addAnimation(-1, 0, ballFrames, false);
        coinSprites.addAnimation(1, 4, coinFrames, false);
        coinSprites.addAnimation(-1, 4, coinFrames, false);
        coinSprites.addAnimation(-1, 1, leftGemFrames, true);
        coinSprites.addAnimation(1, 1, rightGemFrames, true);
        coinSprites.addAnimation(-1, 2, leftGemFrames, true);
        coinSprites.addAnimation(1, 2, rightGemFrames, true);
        coinSprites.addAnimation(-1, 5, leftGemFrames, true);
        coinSprites.addAnimation(1, 5, rightGemFrames, true);
        coinSprites.addAnimation(-1, 6, leftGemFrames, true);
        coinSprites.addAnimation(1, 6, rightGemFrames, true);
        coinSprites.addAnimation(-1, 3, leftDrop, false);
        coinSprites.addAnimation(1, 3, rightDrop, false);
        frogSprites.addAnimation(-1, 0, ballFrames, false);
        frogSprites.addAnimation(1, 0, ballFrames, false);
        frogSprites.addAnimation(1, 4, trapFrames, false);
        frogSprites.addAnimation(-1, 4, trapFrames, false);
        frogSprites.addAnimation(-1, 1, leftFrog, false);
        frogSprites.addAnimation(1, 1, rightFrog, false);
        frogSprites.addAnimation(-1, 2, leftSnake, true);
        frogSprites.addAnimation(1, 2, rightSnake, true);
        frogSprites.addAnimation(-1, 3, leftEel, false);
        frogSprites.addAnimation(1, 3, rightEel, false);
        frogSprites.addAnimation(-1, 5, leftRat, false);
        frogSprites.addAnimation(1, 5, rightRat, false);
        frogSprites.addAnimation(-1, 6, leftBat, false);
        frogSprites.addAnimation(1, 6, rightBat, false);
        frogSprites.setShadowFrame(frames128[0]);
        turretSprites.addAnimation(-1, 0, frame126, true);
        turretSprites.addAnimation(-1, 1, frame126, true);
        turretSprites.addAnimation(-1, 2, frame126, true);
        turretSprites.addAnimation(-1, 6, frame126, true);
        turretSprites.addAnimation(-1, 5, frame126, true);
        turretSprites.addAnimation(-1, 7, frame126, true);
        turretSprites.addAnimation(-1, 4, frames83, false);
        turretSprites.setShadowFrame(frames128[1]);
        turretSprites.setOrigin(13, 7);
        trapSprites.addAnimation(-1, 0, frames90, false);
        trapSprites.addAnimation(1, 0, frames90, false);
        trapSprites.addAnimation(-1, 1, frames92, true);
        trapSprites.addAnimation(1, 1, frames92, true);
        trapSprites.addAnimation(-1, 4, frames150, false);
        trapSprites.addAnimation(1, 4, frames150, false);
        trapSprites.setVariant(1);
        laserSprites.addAnimation(-1, 2, frame98, true);
        laserSprites.addAnimation(1, 2, frame98, true);
        laserSprites.addAnimation(-1, 4, frames150, false);
        laserSprites.addAnimation(1, 4, frames150, false);
        beeSprites.addAnimation(1, 2, frames147, true);
        beeSprites.addAnimation(-1, 2, frames147, true);
        beeSprites.addAnimation(1, 4, frames83, false);
        beeSprites.addAnimation(-1, 4, frames83, false);
        walkerSprites.addAnimation(-1, 1, frame146, true);
        walkerSprites.addAnimation(-1, 7, frame146, true);
        walkerSprites.addAnimation(-1, 5, frame146, true);
        walkerSprites.addAnimation(-1, 6, frame146, true);
    }

    /**
     * Loads every clip once, each with an optional first-choice file, a MIDI alternative and a
     * priority number, then copies a subset of the handles into the ids used at run time according
     * to soundMode. When sound is unavailable every id stays -1 from the opening clearSounds.
     */
    private final void loadSounds() {
        clearSounds();
        deathSound = (byte)loadClip((new StringBuffer()).append(SOUND_PATH).append("death.amr").toString(), (new StringBuffer()).append(SOUND_PATH).append("death.mid").toString(), 6);
        fireSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("fire.mid").toString(), 4);
        monsterSound = (byte)loadClip((new StringBuffer()).append(SOUND_PATH).append("monster.amr").toString(), (new StringBuffer()).append(SOUND_PATH).append("death.mid").toString(), 5);
        stepSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("step.mid").toString(), 1);
        bubbleSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("bubble.mid").toString(), 5);
        boomSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("boom.mid").toString(), 5);
        appearSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("appear.mid").toString(), 2);
        beeSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("bee.mid").toString(), 5);
        bulletSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("bullet.mid").toString(), 4);
        teleportSound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("teleport.mid").toString(), 6);
        alienSound = (byte)loadClip((new StringBuffer()).append(SOUND_PATH).append("alien.amr").toString(), (new StringBuffer()).append(SOUND_PATH).append("death.mid").toString(), 5);
        take1Sound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("take1.mid").toString(), 5);
        take2Sound = (byte)loadClip((String)null, (new StringBuffer()).append(SOUND_PATH).append("take2.mid").toString(), 5);
        // The fire-loop handle is a duplicate of the fire clip rather than a separate file.
        fireLoopSound = (byte)duplicateClip(fireSound, 3);
        if(engine != null && SoundManager.isAvailable()) {
            switch(soundMode) {
            case 0:
                clearSounds();
                break;
            case 1:
                setSoundsLow();
                break;
            case 2:
                this.setSoundsHigh();
            }

        }
    }

    /**
     * Lays out the view and checks saved settings. The view is the screen width capped at 208 and
     * centred; it is 128 pixels tall, or the screen height minus 31 on screens under 160 pixels,
     * and the view plus the 31-pixel HUD strip is centred vertically. A 176x208 screen gives a
     * 176x128 view at y 24; a 240x320 screen gives 208x128 at x 16, y 80. Stage, difficulty and
     * sound values are forced into range before they index the label arrays.
     */
    private void initHud() {
        clipY = 0;
        clipX = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        viewWidth = screenWidth;
        if(viewWidth > 208) {
            viewWidth = 208;
        }

        viewX = screenWidth - viewWidth >> 1;
        viewHeight = screenHeight < 160?screenHeight - 31:128;
        viewY = screenHeight - (viewHeight + 31) >> 1;
        copyright = (new StringBuffer()).append("\u00a9").append(copyright).toString();
        gravity = 32768;
        halfViewLeft = viewWidth >> 1;
        halfViewRight = viewWidth - halfViewLeft;
        if(startStage < 0) {
            startStage = 0;
        }

        if(startStage > 8) {
            startStage = 8;
        }

        if(difficulty < 0 || difficulty >= modeLabels.length) {
            difficulty = 0;
        }

        if(soundMode < 0 || soundMode >= soundLabels.length) {
            soundMode = 0;
        }

        menuLabels[1] = (new StringBuffer()).append("MODE: ").append(modeLabels[difficulty]).toString();
        menuLabels[3] = (new StringBuffer()).append("SOUND ").append(soundLabels[soundMode]).toString();
        // Rounds the view width up to whole 16-pixel cells: 176 gives 11 and 208 gives 13; the
        // height below is rounded the same way.
        screenTilesX = (short)(viewWidth >> 4);
        if(screenTilesX << 4 < viewWidth) {
            ++screenTilesX;
        }

        screenTilesY = (short)(viewHeight >> 4);
        if(screenTilesY << 4 < viewHeight) {
            ++screenTilesY;
        }

    }

    /**
     * Draws one 6x5 glyph at (x, y) for 0–9 and a–z; any other character, upper case and space
     * included, draws nothing and leaves the cell as it was. 'c' starts at letterGlyphs[10]. Solid
     * mode plots only set pixels in the saved colour; non-solid mode paints every pixel, set ones
     * in the saved colour and the rest black, clearing the cell background as it goes.
     */
    private static final void drawChar(char c, int x, int y, boolean solid) {
        short[] table;
        short offset;
        if(c >= 48 && c <= 57) {
            table = digitGlyphs;
            offset = (short)((c - 48) * glyphRows);
        } else {
            if(c < 97 || c > 122) {
                return;
            }

            table = letterGlyphs;
            offset = (short)((c - 97) * glyphRows);
        }

        if(activeGraphics != null) {
            int row;
            int col;
            int bits;
            if(solid) {
                activeGraphics.setColor(drawRed, drawGreen, drawBlue);

                for(row = 0; row < glyphRows; ++row) {
                    bits = table[offset];

                    for(col = 0; col < glyphColumns; ++col) {
                        if((bits & 128) == 128) {
                            activeGraphics.drawLine(x, y, x, y);
                        }

                        ++x;
                        bits <<= 1;
                    }

                    ++y;
                    ++offset;
                    x -= glyphColumns;
                }
            } else {
                for(row = 0; row < glyphRows; ++row) {
                    bits = table[offset];

                    for(col = 0; col < glyphColumns; ++col) {
                        if((bits & 128) == 128) {
                            activeGraphics.setColor(drawRed, drawGreen, drawBlue);
                        } else {
                            activeGraphics.setColor(0, 0, 0);
                        }

                        activeGraphics.drawLine(x, y, x, y);
                        ++x;
                        bits <<= 1;
                    }

                    ++y;
                    ++offset;
                    x -= glyphColumns;
                }
            }
        }

    }

    /**
     * Advances glyphColumns (6) pixels per character, so a 7-letter word takes 42 pixels.
     */
    public static final void drawText(String text, int x, int y, boolean solid) {
        int i = 0;

        while(i < text.length()) {
            drawChar(text.charAt(i), x, y, solid);
            ++i;
            x += glyphColumns;
        }

    }

    /**
     * Zero-pads value to the requested digit count, up to 6, and draws it with a 5-pixel advance,
     * one tighter than drawText. 42 with 6 digits becomes 000042, and a value wider than digits is
     * drawn in full. A minus sign falls outside drawChar's ranges, so a negative number shows a
     * gap there.
     */
    public static final void drawNumber(int x, int y, int value, int digits, boolean solid) {
        numberText = "";
        if(value < 100000 && digits >= 6) {
            numberText = (new StringBuffer()).append(numberText).append("0").toString();
        }

        if(value < 10000 && digits >= 5) {
            numberText = (new StringBuffer()).append(numberText).append("0").toString();
        }

        if(value < 1000 && digits >= 4) {
            numberText = (new StringBuffer()).append(numberText).append("0").toString();
        }

        if(value < 100 && digits >= 3) {
            numberText = (new StringBuffer()).append(numberText).append("0").toString();
        }

        if(value < 10 && digits >= 2) {
            numberText = (new StringBuffer()).append(numberText).append("0").toString();
        }

        numberText = (new StringBuffer()).append(numberText).append(value).toString();
        int i = 0;

        while(i < numberText.length()) {
            drawChar(numberText.charAt(i), x, y, solid);
            ++i;
            x += glyphColumns - 1;
        }

    }

    /**
     * Draws the energy bar at logo offset (38, 16): it clears a 51x6 box, then draws count
     * vertical lines, count = length * 51 / 128, in red that rises from 48 by 4 per column. A
     * length of 128 fills all 51 columns and 64 fills 25.
     */
    private final void drawBar(int length) {
        short step = 48;
        int count = length * 51 >> 7;
        this.drawX = (short)(logoX + 38);
        this.drawY = (short)(logoY + 16);
        setColorLocal(0, 0, 0);
        fillRectLocal(this.drawX, this.drawY, 51, 6);

        for(int index = 0; index < count; step += 4) {
            setColorLocal(step, 0, 0);
            drawLineLocal(this.drawX, this.drawY, this.drawX, this.drawY + 5);
            ++index;
            ++this.drawX;
        }

    }

    /**
     * On the first frame it draws the logo strip and marks every field dirty; after that only the
     * flagged fields are redrawn, each cleared to black first. Fields are offsets from the logo,
     * all 16 pixels down: lives at +18, score at +101, ammo at +141, grenades at +152 and the
     * energy bar at +38, whose length is player.flags.
     */
    private final void drawHud() {
        setFullClip();
        if(firstFrame) {
            if(logoImage != null) {
                drawImageAt(logoImage, logoX, logoY);
            }

            drawLivesLabel = true;
            drawScoreLabel = true;
            drawAmmoLabel = true;
            drawGrenadeLabel = true;
            drawEnergyLabel = true;
            firstFrame = false;
        }

        if(drawLivesLabel) {
            setColorLocal(0, 0, 0);
            this.drawX = (short)(logoX + 18);
            this.drawY = (short)(logoY + 16);
            fillRectLocal(this.drawX, this.drawY, 10, glyphRows);
            setColorLocal(255, 255, 255);
            drawNumber(this.drawX, this.drawY, livesLeft, 2, true);
            drawLivesLabel = false;
        }

        if(drawScoreLabel) {
            setColorLocal(0, 0, 0);
            this.drawX = (short)(logoX + 101);
            this.drawY = (short)(logoY + 16);
            fillRectLocal(this.drawX, this.drawY, 30, glyphRows);
            setColorLocal(240, 240, 240);
            drawNumber(this.drawX, this.drawY, scoreValue, 6, true);
            drawScoreLabel = false;
        }

        if(drawAmmoLabel) {
            setColorLocal(0, 0, 0);
            this.drawX = (short)(logoX + 141);
            this.drawY = (short)(logoY + 16);
            fillRectLocal(this.drawX, this.drawY, 10, glyphRows);
            setColorLocal(200, 200, 200);
            drawNumber(this.drawX, this.drawY, ammo, 2, true);
            drawAmmoLabel = false;
        }

        if(drawGrenadeLabel) {
            setColorLocal(0, 0, 0);
            this.drawX = (short)(logoX + 152);
            this.drawY = (short)(logoY + 16);
            fillRectLocal(this.drawX, this.drawY, 10, glyphRows);
            setColorLocal(200, 200, 200);
            drawNumber(this.drawX, this.drawY, grenades, 2, true);
            drawGrenadeLabel = false;
        }

        if(drawEnergyLabel) {
            drawBar(player.flags);
            drawEnergyLabel = false;
        }

    }

    /**
     * Renders the objects on one plane across the visible tile columns, once each, since a run of
     * equal neighbours is skipped.
     */
    private final void drawLayer(int layer) {
        for(int column = this.viewTileStart; column <= this.viewTileEnd; ++column) {
            if(tileRefs[column] != null && tileRefs[column].getPlane() == layer) {
                tileRefs[column].render();

                while(column + 1 <= this.viewTileEnd && tileRefs[column] == tileRefs[column + 1]) {
                    ++column;
                }
            }
        }

    }

    /**
     * Keeps the player at the view centre except near the map ends. With viewWidth 176 and
     * mapWidth 2560, x 50 gives camera 0, x 1000 gives 912, and x 2500 is past 2560 - 88, so the
     * camera stops at 2560 - 176 - 1 = 2383. It then draws the far strip (only when graphicsMode
     * is 1), the near strip, tile layers 1 and 2, actors and shots, and layer 3 in front.
     */
    private final void drawScene(int position) {
        int offset;
        if(position < this.halfViewLeft) {
            cameraX = 0;
            offset = position;
        } else if(position >= mapWidth - this.halfViewRight) {
            cameraX = mapWidth - viewWidth - 1;
            offset = position - cameraX;
        } else {
            cameraX = position - this.halfViewLeft;
            offset = this.halfViewLeft;
        }

        columnOffset = offset;
        cameraLeft = cameraX + this.halfViewLeft;
        cameraRight = cameraX + viewWidth;
        cameraShift = viewX - cameraX;
        this.drawX = (short)(cameraX >> 6);
        this.drawY = (short)(cameraRight >> 6);
        this.viewTileStart = this.drawX;
        this.viewTileEnd = this.drawY;
        if(graphicsMode == 1) {
            // far layer scrolls at a quarter of the camera speed
            this.viewTileEnd = (short)(this.viewTileEnd - this.viewTileStart);
            this.viewTileStart >>= 2;
            this.viewTileEnd = (short)(this.viewTileEnd + this.viewTileStart);
            // Clamped because the far strip has only mapHalfColumns entries.
            if(this.viewTileEnd >= mapHalfColumns) {
                this.viewTileEnd = (short)(mapHalfColumns - 1);
            }

            screenOffset = viewX - (cameraX >> 2 & 63);

            for(int i = this.viewTileStart; i <= this.viewTileEnd; ++i) {
                drawImageAt(frames[columnTiles[i]], screenOffset, screenBottom - (10 + frames[columnTiles[i]].getHeight()));
                screenOffset += 64;
            }
        }

        this.viewTileStart = this.drawX;
        this.viewTileEnd = this.drawY;
        // The first near column starts cameraX mod 64 pixels left of the view so the strip scrolls
        // smoothly between column edges; camera 912 is column 14, drawn from viewX - 16.
        screenOffset = viewX - (cameraX & 63);

        for(int i = this.viewTileStart; i <= this.viewTileEnd; ++i) {
            drawImageAt(frames[rowTiles[i]], screenOffset, screenBottom - frames[rowTiles[i]].getHeight());
            screenOffset += 64;
        }

        // Tile layers use 32-pixel columns, unlike the 64-pixel scenery strips above.
        this.viewTileStart = (short)(cameraX >> 5);
        this.viewTileEnd = (short)(cameraRight >> 5);
        this.drawLayer(1);
        this.drawLayer(2);
        renderActors();
        this.drawLayer(3);
    }

    /**
     * On a first frame it blanks the whole screen; it then clips to the view, draws the backdrop
     * or a black fill, the scene around the player and finally the HUD, which sets the clip back
     * to the full screen.
     */
    private final synchronized void drawFrame() {
        setColorLocal(0, 0, 0);
        if(firstFrame) {
            setColorLocal(0, 0, 0);
            setFullClip();
            fillScreen();
        }

        setViewClip();
        if(backgroundImage != null) {
            drawImageAt(backgroundImage, viewX, viewY);
        } else {
            setColorLocal(0, 0, 0);
            fillRectLocal(viewX, viewY, viewWidth, viewHeight);
        }

        drawScene(player.getX());
        drawHud();
    }

    /**
     * Finds a respawn point at or left of target, clamped to 20..mapWidth-20, moving 4 pixels left
     * per failed step. An object in the column on the player's plane, except planes 0, 9, 15, 16
     * and 17, gives its centre x and its y + 16. Otherwise the height cell + 2 becomes startY,
     * accepted when positive or once target is down to 20.
     */
    private static void findSpawnPoint(int target) {
        if(target < 20) {
            target = 20;
        }

        if(target >= mapWidth - 20) {
            target = mapWidth - 20;
        }

        while(true) {
            Sprite tile;
            if((tile = tileRefs[target >> 5]) != null && tile.getPlane() == player.plane) {
                switch(tile.getPlane()) {
                case 0:
                case 9:
                case 15:
                case 16:
                case 17:
                    break;
                default:
                    startX = (short)(tile.getMinX() + (tile.getMaxX() - tile.getMinX() >> 1));
                    startY = (short)(tile.getY() + 16);
                    return;
                }
            }

            startY = (short)(getCellAt(target) + 2);
            if(target <= 20 || startY > 0) {
                startX = (short)target;
                return;
            }

            target -= 4;
        }
    }

    /**
     * Scrolls the view back from target to startX by redrawing with the player moved 8 pixels left
     * each frame, then reinitialises the player at (startX, startY). From 600 to a startX of 344
     * that is 32 frames, about 4 seconds at 125 ms; a target within 8 pixels of startX places the
     * player at once.
     */
    private void moveCamera(int target) {
        while(true) {
            frameStartTime = System.currentTimeMillis();
            player.setX(target);
            screenState = 3;
            this.repaint();
            this.serviceRepaints();
            if(target - startX <= 8) {
                player.init(startX, startY, 1, 1);
                return;
            }

            target -= 8;
            frameSleep = FRAME_MS - (System.currentTimeMillis() - frameStartTime);
            if(frameSleep > 0L) {
                Main.sleep(frameSleep);
            }
        }
    }

    /**
     * firstRowY is the vertical position of the first row; each new row goes glyphRows * 2 pixels
     * lower.
     */
    private void runMessage(short firstRowY, String[] lines, boolean centered, boolean skippable) {
        // lineX and lineY hold each word's position inside the view. Words go left to right with
        // one glyph of space between them, and a word that no longer fits starts the next row;
        // centred rows use half the leftover width as their left margin.
        short[] lineX = new short[lines.length];
        short[] lineY = new short[lines.length];
        short lineIndex = 0;
        // Once the last character is out, 24 more blink passes of FRAME_MS / 2 (62 ms at 125) keep
        // the text up for about 1.5 seconds.
        byte passes = 24;
        resetFlags();

        // lay the words out into rows that fit the view width
        for(; lineIndex < lines.length; firstRowY = (short)(firstRowY + (glyphRows << 1))) {
            short x = (short)viewWidth;

            short rowEnd;
            for(rowEnd = lineIndex; rowEnd < lines.length && x >= lines[rowEnd].length() * glyphColumns; ++rowEnd) {
                lineY[rowEnd] = firstRowY;
                x = (short)(x - (lines[rowEnd].length() * glyphColumns + glyphColumns));
            }

            if(centered) {
                textX = (short)(x >> 1);
            } else {
                textX = 0;
            }

            for(short word = lineIndex; word < rowEnd; ++word) {
                lineX[word] = textX;
                textX = (short)(textX + (lines[word].length() * glyphColumns + glyphColumns));
            }

            lineIndex += rowEnd;
        }

        short charIndex = 0;
        short lineCursor = 0;
        textX = (short)(viewX + lineX[0]);
        textY = (short)(viewY + lineY[0]);
        textBlink = false;

        // Each pass paints the cursor cell in state 6 and commits a character only on blink-on
        // passes, so each character takes two passes. When skippable, any key pressed since
        // resetFlags ends the message at once.
        while(passes > 0) {
            if(skippable && lastKeyCode != -666) {
                return;
            }

            frameStartTime = System.currentTimeMillis();
            if(charIndex < lines.length) {
                currentChar = lines[charIndex].charAt(lineCursor);
            }

            screenState = 6;
            this.repaint();
            this.serviceRepaints();
            if(textBlink && charIndex < lines.length) {
                textX = (short)(textX + glyphColumns);
                ++lineCursor;
                if(lineCursor >= lines[charIndex].length()) {
                    lineCursor = 0;
                    ++charIndex;
                    if(charIndex >= lines.length) {
                        // currentChar 0 marks that all text is out: renderState draws no glyph for
                        // it, and the closing countdown starts.
                        currentChar = 0;
                    } else {
                        textX = (short)(viewX + lineX[charIndex]);
                        textY = (short)(viewY + lineY[charIndex]);
                    }
                }
            }

            if(currentChar == 0) {
                --passes;
            }

            textBlink = !textBlink;
            frameSleep = (FRAME_MS >> 1) - (System.currentTimeMillis() - frameStartTime);
            if(frameSleep > 0L) {
                Main.sleep(frameSleep);
            }
        }

    }

    /**
     * Opens the view from black: the four borders start at half the view and shrink by an eighth
     * each frame for 8 frames, so a 128-pixel view starts with 64-pixel top and bottom bands that
     * shrink by 8. Any key ends it early, and a last paint with zero borders shows the whole
     * scene.
     */
    private final void revealScene() {
        borderHeight = (short)(viewHeight >> 1);
        borderWidth = (short)(viewWidth >> 1);
        borderStepY = (short)(borderHeight >> 3);
        borderStepX = (short)(borderWidth >> 3);
        resetFlags();

        for(byte step = 0; step < 8; ++step) {
            frameStartTime = System.currentTimeMillis();
            screenState = 8;
            this.repaint();
            this.serviceRepaints();
            frameSleep = FRAME_MS - (System.currentTimeMillis() - frameStartTime);
            if(frameSleep > 0L) {
                Main.sleep(frameSleep);
            }

            if(lastKeyCode != -666) {
                break;
            }

            borderHeight = (short)(borderHeight - borderStepY);
            borderWidth = (short)(borderWidth - borderStepX);
        }

        borderHeight = 0;
        borderWidth = 0;
        screenState = 8;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Plays the current stage until lives run out, the player quits, or engineState becomes 0 or
     * more. Each frame draws first, then updates tiles, movers, actors and spawners, plays queued
     * sound and applies input. After a lost life, with lives left, the player respawns 256 pixels
     * back through findSpawnPoint while the camera scrolls there. Quitting from pause sets
     * engineState -2 and livesLeft 0, so the decrement gives -1 and the method returns.
     */
    private void runGame() {
        engineState = -1;
        ammo = 99;
        // A stage never starts with fewer than 9 grenades.
        grenades = grenades < 9?(short)9:grenades;

        while(true) {
            drawLivesLabel = true;
            drawScoreLabel = true;
            drawAmmoLabel = true;
            drawGrenadeLabel = true;
            drawEnergyLabel = true;
            resetFlags();

            do {
                collectGarbage();
                frameStartTime = System.currentTimeMillis();
                screenState = 3;
                this.repaint();
                this.serviceRepaints();
                updateTiles();
                updateMovers();
                updateActors();
                this.updateTriggers();
                playNextSound();
                // Up takes precedence over down, and down only acts on the object in the player's
                // column when its state is 10.
                if(upHeld) {
                    player.jump(50);
                } else if(downHeld) {
                    short column = (short)(player.getX() >> 5);
                    if(tileRefs[column] != null && tileRefs[column].getState() == 10) {
                        tileRefs[column].onAction();
                    }
                }

                // Horizontal movement is clamped so the player stays at least 15 pixels inside
                // each map edge.
                if(rightHeld) {
                    player.onMove(1);
                    if(player.getX() >= mapWidth - 15) {
                        player.setX(mapWidth - 15);
                    }
                } else if(leftHeld) {
                    player.onMove(-1);
                    if(player.getX() < 15) {
                        player.setX(15);
                    }
                }

                if(fireHeld) {
                    player.onAction();
                }

                // The hold time is clamped to 500–1000 ms and shifted left 9 bits, so 700 ms
                // becomes 358400 and the passed range is 256000–512000.
                if(throwReleased) {
                    if(keyPressTime < 500L) {
                        keyPressTime = 500L;
                    } else if(keyPressTime > 1000L) {
                        keyPressTime = 1000L;
                    }

                    ((PlayerActor)player).chargeShot((int)(keyPressTime << 9));
                    throwReleased = false;
                }

                // A pause result above 0 is the EXIT entry.
                if(pauseRequested && this.runPauseMenu() > 0) {
                    engineState = -2;
                    livesLeft = 0;
                    break;
                }

                // With no movement or fire held, the player gets onTap every frame.
                if(!rightHeld && !leftHeld && !upHeld && !fireHeld) {
                    player.onTap();
                }

                // The life ends when the player's action is -1 and flags, also the energy bar
                // length in drawHud, is 0 or less.
                if(player.action == -1 && player.flags <= 0) {
                    break;
                }

                frameSleep = FRAME_MS - (System.currentTimeMillis() - frameStartTime);
                if(frameSleep > 0L) {
                    Main.sleep(frameSleep);
                }
            } while(engineState == -1);

            // Any engineState of 0 or more ends the stage without costing a life, and runLevels
            // reads the value.
            if(engineState >= 0) {
                return;
            }

            --livesLeft;
            if(livesLeft < 0) {
                return;
            }

            findSpawnPoint(player.getX() - 256);
            this.moveCamera(player.getX());
            stopSound();
        }
    }

    private final void drawMenu() {
        setFullClip();
        if(firstFrame || backgroundImage == null) {
            setColorLocal(0, 0, 0);
            fillScreen();
            firstFrame = false;
        }

        if(backgroundImage != null) {
            drawImageAt(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, viewY);
        }

        setFontLocal(smallFont);
        setColorLocal(0, 225, 255);
        int titleX = viewX + (viewWidth - smallFont.stringWidth(copyright) >> 1);
        int titleY = screenHeight - smallFont.getHeight();
        drawShadowString(copyright, titleX, titleY);
        setFontLocal(bigFont);
        int rowY = viewY + 20 + (viewHeight - menuLabels.length * (bigFont.getHeight() + 4) >> 1);
        arrowY = (byte)(bigFont.getHeight() - frames[154].getHeight() >> 1);

        for(byte row = 0; row < menuLabels.length; rowY = rowY + (bigFont.getHeight() + 4)) {
            int labelWidth = bigFont.stringWidth(menuLabels[row]);
            int labelX = viewX + (viewWidth - labelWidth >> 1);
            if(row == menuSelection) {
                setColorLocal(255, 255, 255);
                drawImageAt(frames[154], labelX - frames[154].getWidth() - arrowGap, rowY + arrowY);
                drawImageAt(frames[153], labelX + labelWidth + arrowGap, rowY + arrowY);
            } else {
                setColorLocal(160, 160, 160);
            }

            drawPlainString(menuLabels[row], labelX, rowY);
            ++row;
        }

    }

    /**
     * Polls lastKeyCode each frame: UP or key 2 moves up and DOWN or key 8 moves down, both
     * wrapping, while FIRE, key 3 or key 5 selects. resetFlags consumes each handled key, so a
     * held key moves once. held flips when arrowGap reaches 5 or 0, swinging the arrows in and
     * out. Returns the selected label's index.
     */
    private final int runMainMenu() {
        int held = 0;
        boolean done = false;
        resetFlags();
        firstFrame = true;

        while(!done) {
            collectGarbage();
            frameStartTime = System.currentTimeMillis();
            int key;
            if((key = getLastKey()) != 1 && key != 50) {
                if(key == 6 || key == 56) {
                    ++menuSelection;
                    if(menuSelection >= menuLabels.length) {
                        menuSelection = 0;
                    }

                    resetFlags();
                } else if(key == 8 || key == 51 || key == 53) {
                    done = true;
                    resetFlags();
                }
            } else {
                --menuSelection;
                if(menuSelection < 0) {
                    menuSelection = (byte)(menuLabels.length - 1);
                }

                resetFlags();
            }

            screenState = 7;
            this.repaint();
            this.serviceRepaints();
            if(held != 0) {
                --arrowGap;
                if(arrowGap <= 0) {
                    held = 0;
                }
            } else {
                ++arrowGap;
                if(arrowGap >= 5) {
                    held = 1;
                }
            }

            frameSleep = FRAME_MS - (System.currentTimeMillis() - frameStartTime);
            if(frameSleep > 0L) {
                Main.sleep(frameSleep);
            }
        }

        return menuSelection;
    }

    /**
     * Until a menu key is handled, and on a first frame, it redraws the live scene, covers the
     * view with frames[132] in 16-pixel cells and adds the PAUSE title; afterwards only the labels
     * are redrawn over that overlay. Labels are centred in the view and spaced two font heights
     * apart, the selected one white.
     */
    private final void drawPause() {
        if(!menuChanged || firstFrame) {
            drawFrame();
            setViewClip();

            short row;
            short col;
            for(row = 0; row < screenTilesY; ++row) {
                for(col = 0; col < screenTilesX; ++col) {
                    drawImageAt(frames[132], viewX + (col << 4), viewY + (row << 4));
                }
            }

            short titleX = (short)(viewWidth - bigFont.stringWidth("PAUSE") >> 1);
            setColorLocal(0, 224, 224);
            setFontLocal(bigFont);
            drawShadowString("PAUSE", viewX + titleX, viewY);
            firstFrame = false;
        }

        setViewClip();
        short rowY = (short)(screenHeight - pauseLabels.length * (bigFont.getHeight() << 1) >> 1);

        int red;
        int green;
        int blue;
        for(short index = 0; index < pauseLabels.length; rowY = (short)(rowY + (bigFont.getHeight() << 1))) {
            short labelWidth = (short)bigFont.stringWidth(pauseLabels[index]);
            short labelX = (short)(viewWidth - labelWidth >> 1);
            if(index == pauseSelection) {
                red = 255;
                green = 255;
                blue = 255;
            } else {
                red = 160;
                green = 160;
                blue = 160;
            }

            setColorLocal(red, green, blue);
            setFontLocal(bigFont);
            drawPlainString(pauseLabels[index], viewX + labelX, viewY + rowY);
            ++index;
        }

    }

    /**
     * Same key handling as runMainMenu over CONTINUE and EXIT, starting on CONTINUE; menuChanged
     * tells drawPause it may stop redrawing the scene. Returns 0 to continue or 1 to exit.
     */
    private final int runPauseMenu() {
        menuChanged = false;
        boolean done = false;
        pauseSelection = 0;
        resetFlags();

        while(!done) {
            collectGarbage();
            frameStartTime = System.currentTimeMillis();
            int key;
            if((key = getLastKey()) != 1 && key != 50) {
                if(key == 6 || key == 56) {
                    ++pauseSelection;
                    if(pauseSelection >= pauseLabels.length) {
                        pauseSelection = 0;
                    }

                    resetFlags();
                    menuChanged = true;
                } else if(key == 8 || key == 51 || key == 53) {
                    done = true;
                    resetFlags();
                    menuChanged = true;
                }
            } else {
                --pauseSelection;
                if(pauseSelection < 0) {
                    pauseSelection = (byte)(pauseLabels.length - 1);
                }

                resetFlags();
                menuChanged = true;
            }

            screenState = 10;
            this.repaint();
            this.serviceRepaints();
            frameSleep = FRAME_MS - (System.currentTimeMillis() - frameStartTime);
            if(frameSleep > 0L) {
                Main.sleep(frameSleep);
            }
        }

        return pauseSelection;
    }

    /**
     * Plays one game from map 0: it resets score, lives, ammo and grenades, builds the in-game
     * backdrop and loops over stages. Stage 0 shows titleLabels and, if runGame ends with a
     * positive engineState, loads that stage next. Other stages show stage N; engineState -1
     * (lives ran out) shows missionLabels, 0 moves on and raises startStage, and passing stage 8
     * caps startStage at 8 and shows gameOverLabels. Any other result ends the game, and the menu
     * backdrop is reloaded.
     */
    private void runLevels() {
        boolean finished = false;
        nextLevelPath = (new StringBuffer()).append(MAP_PATH).append("0").toString();
        scoreLimit = 10000;
        scoreValue = 0;
        livesLeft = 2;
        ammo = 99;
        grenades = 9;
        stageIndex = 0;
        createBackground();

        do {
            firstFrame = true;
            resetLevel();

            try {
                loadLevel(nextLevelPath);
            } catch (Exception ex) {
                System.out.print(ex.getMessage());
                // A level that cannot be read ends the application.
                Main.exit();
            }

            nextLevelPath = null;
            switch(stageIndex) {
            case 0:
                findSpawnPoint(startX);
                player.setX(startX);
                player.setY(startY);
                revealScene();
                this.runMessage((short)(viewHeight - 18), titleLabels, false, true);
                runGame();
                if(engineState <= 0) {
                    break;
                }

                stageIndex = engineState;
                nextLevelPath = (new StringBuffer()).append(MAP_PATH).append(stageIndex).toString();
                // continue jumps to the loop test with finished still false, so the chosen stage
                // loads next.
                continue;
            default:
                findSpawnPoint(startX);
                player.setX(startX);
                player.setY(startY);
                revealScene();
                stageLabels[1] = (new StringBuffer()).append("").append(stageIndex).toString();
                this.runMessage((short)(viewHeight - 18), stageLabels, false, true);
                runGame();
                switch(engineState) {
                case -1:
                    this.runMessage((short)(viewHeight >> 1), missionLabels, true, false);
                    break;
                case 0:
                    ++stageIndex;
                    if(stageIndex > startStage) {
                        startStage = stageIndex;
                    }

                    if(stageIndex > 8) {
                        startStage = 8;
                        this.runMessage((short)(viewHeight >> 1), gameOverLabels, true, false);
                        break;
                    }

                    nextLevelPath = (new StringBuffer()).append(MAP_PATH).append(stageIndex).toString();
                    continue;
                default:
                    break;
                }

                break;
            }

            finished = true;
        } while(!finished);

        loadBackground();
    }

    /**
     * Thread entry: opens painting, initialises sound and layout, loads graphics (exiting on
     * failure) and sounds, applies the graphics setting, then loops on the main menu until EXIT.
     * Entries 1–3 cycle difficulty, graphics and sound and refresh their labels, and the sound
     * entry changes nothing when no sound engine is available.
     */
    public final void run() {
        boolean exitRequested = false;
        enablePaint();
        initSound();
        initHud();

        try {
            this.loadGraphics();
        } catch (Exception ex) {
            Main.exit();
            return;
        }

        this.loadSounds();
        if(graphicsMode == 1) {
            setGraphicsOn();
        } else {
            clearBackground();
        }

        graphMode = graphicsMode;
        // The last runtime label is filled here, before the first runMainMenu draws the menu.
        menuLabels[2] = (new StringBuffer()).append("GRAPH ").append(graphLabels[graphMode]).toString();
        loadBackground();

        do {
            switch(runMainMenu()) {
            case 0:
                this.runLevels();
                break;
            case 1:
                ++difficulty;
                if(difficulty >= modeLabels.length) {
                    difficulty = 0;
                }

                menuLabels[1] = (new StringBuffer()).append("MODE: ").append(modeLabels[difficulty]).toString();
                break;
            case 2:
                ++graphMode;
                if(graphMode >= graphLabels.length) {
                    graphMode = 0;
                }

                switch(graphMode) {
                case 0:
                    clearBackground();
                    break;
                case 1:
                    setGraphicsOn();
                }

                // loadBackground runs after either graphics choice, so the menu backdrop is
                // reloaded even right after clearBackground.
                loadBackground();
                menuLabels[2] = (new StringBuffer()).append("GRAPH ").append(graphLabels[graphMode]).toString();
                break;
            case 3:
                if(engine != null && SoundManager.isAvailable()) {
                    ++soundMode;
                    if(soundMode >= soundLabels.length) {
                        soundMode = 0;
                    }

                    menuLabels[3] = (new StringBuffer()).append("SOUND ").append(soundLabels[soundMode]).toString();
                    switch(soundMode) {
                    case 0:
                        clearSounds();
                        break;
                    case 1:
                        setSoundsLow();
                        break;
                    case 2:
                        this.setSoundsHigh();
                    }
                }

                break;
            case 4:
                exitRequested = true;
            }
        } while(!exitRequested);

        Main.exit();
    }
}
