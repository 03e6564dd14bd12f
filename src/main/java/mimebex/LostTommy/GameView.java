/*
 * Runs the whole game on one canvas: a thread started by start loops in run, turns the key
 * recorded by keyPressed into state changes, updates the player, lifts, weather and bones while
 * playing, repaints, and sleeps to keep 50 ms ticks. paint draws whatever the shared state field
 * names, so run, paint and hideNotify must agree on every state value. A level is built by
 * loadLevelBackground followed by createMap; both read the shared level field and rebuild the
 * fields that the LEVEL_COMPLETED select path nulls first. Progress lives in the record store db2
 * as one record of level, score and volume ints, and the five best scores live in HighScore, read
 * back in order through compare.
 */
package mimebex.LostTommy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * As a RecordComparator it supplies the byte order used when high-score records are enumerated; as
 * a Runnable it is the body of the game thread created by start.
 */
public final class GameView extends GameCanvas implements Runnable, RecordComparator {
    private TommyMidlet midlet;
    MusicPlayer sound;
    private Thread thread;

    private Random rgen;
    /**
     * Loop flag for run. It is set true by the exit confirmation or by an interrupted sleep, after
     * which run stops the music and destroys the midlet. start clears it but creates a thread only
     * on its first call.
     */
    private boolean stopped;

    /**
     * Holds one of the state constants below. paint and run switch on it each tick and hideNotify
     * may redirect it, so a new screen needs handling in each of them.
     */
    private int state;    //current state
    /**
     * Set by keyPressed and cleared by run once it has handled key on its next tick; several
     * presses inside one 50 ms tick leave only the last code in key.
     */
    private boolean keyPressed;
    private int key;

    /**
     * run tests state>=MAIN_MENU && state<=PAUSE_MENU, and menuItems is indexed by state, so the
     * menu states must stay 0 to 3 and in this order.
     */
    private final static int LOGO_STATE=-1;
    private final static int MAIN_MENU=0;
    private final static int START_MENU=1;
    private final static int OPTIONS_MENU=2;
    private final static int PAUSE_MENU=3;
    private final static int HIGH_SCORES=4;
    private final static int EXIT_SCREEN=5;
    private final static int GAME_RUNNING=6;
    private final static int HELP_SCREEN=7;
    private final static int ABOUT_CREDITS=8;
    private final static int NEW_GAME=9;
    private final static int BONES_INFO=10;
    private final static int CONTINUE_GAME=11;
    private final static int SOUND_SCREEN=12;
    private final static int INFORMATION=13;
    private final static int LEVEL_COMPLETED=14;
    private final static int GAME_OVER=15;
    private final static int HIGH_SCORE_ENTRY=16;
    private final static int HIGH_SCORE_MENU=17;

    /**
     * Milliseconds each of the two splash images stays up; with no key press the main menu appears
     * after about twice this.
     */
    private static long logoDelay=2000L;

    /**
     * Indexes into fonts: 0 is font.png, 1 is font1.png and 2 is wide-font.png, all loaded in
     * loadImages. drawText picks the cell size and the column count from this value.
     */
    private static final int LARGE_FONT=0;
    private static final int MEDIUM_FONT=1;
    private static final int TITLE_FONT=2;

    // player sprite states
    private final static int SPRITE_IDLE=0;
    /**
     * run blocks input while the player is SPRITE_DYING and lands it on a lift only while it is
     * SPRITE_FALLING; landing switches it to SPRITE_WALKING.
     */
    private final static int SPRITE_WALKING=1;
    private final static int SPRITE_FALLING=3;
    private final static int SPRITE_DYING=5;

    // sprite sizes
    private final static int LIFE_FRAME_WIDTH = 50;
    /**
     * Frame size shared by the life-lost, life-bonus, time-bonus and combo-bonus popups; the frost
     * popup uses the 60 by 27 size and each decoration uses the 40 by 30 size.
     */
    private final static int LIFE_FRAME_HEIGHT = 46;
    private final static int FROST_FRAME_WIDTH = 60;
    private final static int FROST_FRAME_HEIGHT = 27;
    private final static int DECOR_WIDTH = 40;
    private final static int DECOR_HEIGHT = 30;

    /**
     * Target tick length in ms. run sleeps FRAME_DELAY minus the work time, so 20 ms of work
     * sleeps 30 ms; a tick over 50 ms does not sleep. This gives at most about 20 ticks a second.
     */
    private final static int FRAME_DELAY=50;
    /**
     * Rows drawn on the HIGH_SCORES screen; it must not exceed maxPlayers, which sizes highScores
     * and highScoreNames.
     */
    private final static int MAX_HIGH_SCORES = 5;

    /**
     * Ping-pong over frames 0 to 3 of the rain image, set on all four rain sprites for level 2.
     */
    private static int[] rainSequence ={0,1,2,3,2,1};
    /**
     * 38 entries stepping through frames 0 to 6 and back, mostly held 3 ticks each, so a popup
     * lasts 38 ticks, about 1.9 s at 50 ms. Callers detect the end when the frame index reaches
     * the last entry, index 37.
     */
    private static int[] popupSequence={0,0,0,1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6,5,5,5,4,4,4,3,3,3,2,2,2,1,1,1,0,0,0};
    /**
     * 27 entries over frames 0 to 3 and back, each held 4 ticks except the final 0, which is held
     * 3; used by the frost popup.
     */
    private static int[] frostSequence={0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,2,2,2,2,1,1,1,1,0,0,0};

    /**
     * These four tables are indexed by level-1. For every level their sums must equal
     * butterflies.length (14): level 1 is 10+2+1+1, level 2 is 9+3+1+1, the rest are 9+2+1+2.
     * spawnButterflies fills slots in this order and would leave nulls or overrun if a sum
     * changed.
     */
    private int[] bonusFrequency = {10,9,10,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9};
    private int[] superBonusFrequency = {2,3,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};
    private int[] heartBonusFrequency ={1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
    private int[] bombBonusFrequency ={1,1,1,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};

    /**
     * Number of splash images; run and paint use splashFrame 0 and 1 only.
     */
    private int splashCount=2;
    /**
     * Start time of the current splash image, set in the constructor and set again when
     * splashFrame moves to 1.
     */
    private static long logoTimer;
    private int splashFrame=0;

    // General game parameters
    int level=3;
    /**
     * Key bit set from getKeyStates, read each tick and passed to the player's input handler while
     * playing and not dying.
     */
    private int keyStates;
    /**
     * How many of the three hornet slots and three bonus-fly slots are appended and moved this
     * level; createMap's level cases set them, and paint and run loop only up to these counts.
     */
    int hornetCount=0;
    int bonusFlyCount=0;
    /**
     * 72 by 20 cells of 16 px, which is 1152 by 320 px, reused for every level; createMap refills
     * it.
     */
    TiledLayer map;
    private LayerManager layerManager;

    private int tileWidth = 16;                //width of the tile in pixels
    private int tileHeight = 16;

    // font and menu metrics
    private int titleFontSize = 15;
    private int largeFontSize = 15;
    private int menuItemHeight = 15;
    private int menuItemGap = 15;
    /**
     * Glyph cells per row in the large and title font images; medium cells are 9 px wide in 6
     * columns. drawText finds a glyph's cell from these values.
     */
    private int fontColumns = 7;
    private int mediumFontColumns = 6;
    private int mediumFontSize = 9;
    private int mediumFontHeight = 9;
    private int titleY = 20;

    /**
     * paint respawns the hidden bones once this reaches 5 as a captured bone arrives at the
     * counter; respawnBones and the level start reset it to 0.
     */
    int catchCount;
    /**
     * While bonusType is 2, the bonus popup keeps advancing for any captured bone. When the popup
     * ends, bonusType becomes 1 and a fresh time-bonus sprite replaces the popup. The level screen
     * resets bonusType to 0 and lastBonus to -1.
     */
    int bonusType=0;
    int lastBonus=-1;
    int timeBonus=0;
    int comboBonus=0;
    int bonusScore=0;
    int comboScore=0;
    int penaltyScore=0;

    // Sprite groups
    Sprite decor[];
    /**
     * Four rain overlays sharing one faded image, placed in the four screen quadrants for level 2.
     */
    private Sprite rainSprites[];
    /**
     * Popup sprite for the level's bonus: time or frost from loadLevelBackground, later replaced
     * by createTimeBonusSprite or createComboBonusSprite.
     */
    Sprite bonusSprite;
    Sprite lifeBonusSprite;
    Sprite lifeLostSprite;
    /**
     * Animated cursor on the menus and the level screen, cut from the bonus-fly image in 33 by 30
     * frames.
     */
    private Sprite cursorSprite;

    private Image tiles;
    private Image splashImages[];
    private Image fonts[];
    private Image hudImage;
    private Image clockImage;
    private Image bubble;
    private Image boneImage;
    private Image backImage;
    private Image liftImage;
    private Image arrow;
    private Image snowFlakes[];
    private Image worldImage;
    private Image lightningImage;
    private Image rainbowImage;
    private Image rainbow;
    private Image bonusFlyImage;
    private Image lifeImage;

    PlayerSprite playerSprite;

    // Butterflies, hornets
    ButterflySprite butterflies[];
    /**
     * Three bonus flies and three hornets are created every level, but only bonusFlyCount and
     * hornetCount of them are appended, moved and checked.
     */
    ButterflySprite bonusFlies[];
    ButterflySprite hornets[];
    /**
     * Bone image in 33 by 30 frames, used only to draw one frame of each kind on the BONES_INFO
     * screen.
     */
    private Sprite boneKindsSprite;

    // decoration positions for each level
    int decorX[][] =  {
	    {-120,-30,  70,120,190,  540,590,650,700,850,910,960},
	    {-120,-30,  40,260,320,  380,130,580,640,690,900,960},
	    {-120,-20,  40,110,210,  280,630,700,750,800,880,960},
	    {-120,-40,  40,110,170,  466,520,570,610,840,900,960},
	    {-120,-80,-40, 50,390,   500,  2,610,890,810,930,960},
	    {-120,-40, 10, 70,280,   430,680,620,730,860,940,480},
	    {-120,-40, 10,110,360,   420,480,700,760,800,920,960},
	    {-120,-60, 10, 90,140,   360,430,630,700,820,900,960},
	    {-120,-60, 55, 95,140,   287,370,450,605,815,880,950},
	    {-120,-60,  0, 50,110,   290,450,630,750,820,880,950},
	    {-120,-30, 50,130,170,   210,400,520,740,780,830,950},
	    {-120,-40, 162, 220, 300, 420,550,620,690,860,910,960},
	    {-40,-40, 10, 20,280,  230, 280, 535, 610, 790, 870, 960},
	    {-120,   -40, 40,220, 300, 380,480,550,655,725,895,960},
	    {-120,-30,50,70,150,210,390,480,690,755,900,962},
	    {-120,-80,-40,140, 190, 240, 290, 460,640,710,900,962},
	    {-130,-100,-75,-50,-20,5,480,500,625,640,880,962},
	    {-130,-110,-95,5,25,640,650,735,745,830,840,930}
	};
    /**
     * Rows are indexed by level-1 and columns by decoration slot, matching decorX. createMap
     * subtracts yOffset, so a value of 244 is placed at y 204 in layer coordinates.
     */
    int decorY[][] = {
	    {244,244,147,244,244,244,244,243,195,163,244, 244},
	    {244,244,244,244,244,244,212,244,244,195,228, 228},
	    {243,243,243,243,180,132,180,242,242,242,212, 212},
	    {243,243,243,243,147,147,244,244,244,243,243, 243},
	    {243,243,243,196,197,165,243,133,243,116,243, 243},
	    {118,243,243,243,195,163,243,243,243,243,215,133},
	    {166,243,243,243,147,147,147,213,243,243,243, 215},
	    {147,243,243,214,149,147,215,215,215,180,244,244},
	    {243,243,243,243,243,148,115,85,148,132,164, 195},
	    {164,243,243,243,180,148,196,212,195,180,148, 100},
	    {85,100,135,243,243,243,134,98,243,243,243,100},
	    {86,123,227,162,84,84,84,147,215,243,243,183},
	    {115,243,115,243,115,243,243,243,243,196,164,130},
	    {132,165,195,195,165,132,212,212,136,165,165,132},
	    {100,132,165,165,132,100,100,132,164,132,132,164},
	    {200,200,200,243,243,243,243,85,118,164,118,150},
	    {200,200,200,200,200,200,150,150,150,150,152,182},
	    {150,150,150,180,180,115,115,148,148,148,148,115}
	};
    /**
     * Frame 0, 1 or 2 for each decoration, chosen once in loadImages from Math.abs of a remainder
     * by 3, so every level reuses the same choices.
     */
    private int[] decorFrames = new int[12];
    /**
     * Positions of the eight snowflakes in screen pixels; flakes 0 to 3 are large and 4 to 7 are
     * small.
     */
    private int snowX[];
    private int snowY[];

    // Player position variables
    int cameraX;
    /**
     * Scroll limits for cameraX. createMap sets them to the map's left edge (-128) and to that
     * edge plus the map width less the screen width. canScrollLeft and canScrollRight stop 10 px
     * inside them.
     */
    private int minCameraX;
    private int maxCameraX;
    /**
     * NEW_GAME sets score 0 and 5 lives; CONTINUE_GAME sets 5 lives and takes the score from the
     * save.
     */
    public int score;
    public int lives;
    /**
     * Elapsed level time is (now - (startTime + timeDiff)) / 1000. Resuming from pause adds the
     * paused span to timeDiff: starting at 0, pausing at 10 s and resuming at 25 s gives timeDiff
     * 15000, so at 30 s timerX is 15.
     */
    private long startTime;
    private long pauseStartTime;
    private long timeDiff=0L;
    /**
     * Whole seconds played and the level's limit in seconds. The HUD bar is maxTime px wide, and
     * run ends the level once timerX exceeds maxTime.
     */
    int timerX;
    int maxTime;
    /**
     * Screen to restore when INFORMATION is dismissed, stored by hideNotify.
     */
    private int returnState;
    /**
     * 0 when EXIT_SCREEN was opened from the pause menu and 1 when it was opened from the main
     * menu; select and back route differently for each.
     */
    private int choice;
    /**
     * 0 when SOUND_SCREEN was opened from the main menu and 1 when it was opened from the pause
     * menu; it decides what back saves and where it returns.
     */
    private int returnMode;
    /**
     * Holds the chosen volume while loadGame overwrites volume with the saved one, so that only
     * the volume changes when the record is rewritten.
     */
    private int switchvol;
    /**
     * 0 to 100 in steps of 10; the sound screen bar draws it at 1 px per unit.
     */
    int volume;
    boolean jumpRequested=false;
    /**
     * Scroll window for the help and about text: drawHelpLines sets visibleLines, startLine is the
     * first line shown, and numlines is the count returned by wrapText.
     */
    private int visibleLines;
    private int startLine;
    private int numlines;

    /**
     * '~' ends a line for wrapText; the about screen shows the wrapped result.
     */
    private String creditsInfo="LOST TOMMY~ VERSION 1.0 ~ \u00a9 2012 ALL RIGHTS RESERVED~ ~GAME PUBLISHED BY~ ACME MOBILE~ ~ GAME DEVELOPED BY~ ACME MOBILE~ ~[CREDITS]~ PROGRAMMERS :~ JORDAN EXAMPLE~ CASEY SAMPLE ~ ~ARTISTS :~ RILEY PLACEHOLDER~ ~PRODUCER :~ MORGAN DEMO~ ~TESTER :~ AVERY FICTION";
    /**
     * Uses the same '~' format. It ends with '~', so the last line wrapText stores is empty.
     */
    private String helpString="~TRY TO CATCH AS MANY BONES AS POSSIBLE BEFORE THE TIME RUNS OUT ~~ DUAL COLORED BONES GIVE EXTRA TIME~~ STAR GIVES BONUS POINTS~~STAY AWAY FROM RED ONES THEY SPEED UP THE CLOCK ~~ TRY TO MAKE COMBOS FOR BONUS ~";

    // Saved game and high scores
    private RecordStore highScoreStore = null;
    /**
     * Static handle to the db2 store; each method that uses it opens it again and closes it when
     * done, so between calls it may refer to a closed store.
     */
    private static RecordStore saveStore = null;
    /**
     * After populateHighScores or writeHighScores, slot 0 holds the best score, because both fill
     * the slots from the last one down in ascending record order.
     */
    private String highScoreNames[];
    private int highScores[];
    private int maxPlayers=5;
    /**
     * Matches the six-character nameChars buffer.
     */
    private static int maxNameSize=6;
    /**
     * True while name entry accepts keys and shows the name; keyReleased, or the back key in run
     * once a name exists, sets it false.
     */
    private boolean nameEntryOpen=true;
    private char nameChars[]={' ',' ',' ',' ',' ',' '};
    /**
     * Index of the next name character, 0 to 6; back needs it above 0 before the score is stored.
     */
    private int nameIndex;
    /**
     * Used for repeated presses of one key: duplicateKeyCount counts repeats, while lastKey and
     * lastKeyTime hold the previous key and when it was taken.
     */
    private int duplicateKeyCount;
    private int lastKey=-1;
    private long lastKeyTime;
    /**
     * Alpha given to the rainbow copy each frame; it starts at 5 and run raises it to at most 50.
     */
    private int rainbowAlpha = 5;
    /**
     * Vertical shift in px. The map and decorations are moved up by it, and the level-details
     * totals are drawn this much higher.
     */
    private int yOffset;
    /**
     * Set while the life-lost popup plays; if it is set when the popup ends, the player's death
     * sequence is left on its last frame.
     */
    private boolean lifeLostActive=false;
    private Image waterSplashImage;

    /**
     * Lifts for the current level, created in createMap only while this is null. The
     * LEVEL_COMPLETED select path nulls it, so each level builds its own one, two or four lifts.
     */
    private Sprite platformSprite[];
    /**
     * Platforms bounce between these limits: they reverse at y >= platformBottomY and at y <=
     * platformTopY.
     */
    private int platformBottomY[] = {256,256,256,256};
    /**
     * Pixels each lift moves per tick, indexed like platformSprite; these four-entry arrays allow
     * at most four lifts per level.
     */
    private int platformSpeed[] = {4,5,5,4};
    /**
     * Direction of each lift; run flips it at the limits.
     */
    private boolean platformMovingDown[]={true,true,true,true};
    private int platformTopY[] = {64,64,64,64};

    /**
     * Menu labels indexed by state. Only MAIN_MENU..PAUSE_MENU (0..3) have rows, so initMenu and
     * drawMenu must only run in those states.
     */
    private String menuItems[][] = {{"START", "SOUND", "HIGHSCORES","HELP", "ABOUT", "EXIT"},
				    {"NEW GAME","CONTINUE","MAIN MENU"},
				    {"SOUNDS","MAIN MENU"},
				    {"RESUME","SOUNDS","MAIN MENU"}
    };

    /**
     * Set by initMenu from the state's row of menuItems.
     */
    private int menuItemCount;
    private int startY;
    /**
     * Highlighted item. The down and UP keys move it with wrap-around, and select reads it.
     */
    private int currentSelection;
    /**
     * Lines produced by wrapText, up to 200; entries past the count stay null and are skipped when
     * drawing.
     */
    private String linesToDraw[];
    /**
     * Camera target x, moved by scrollView. cameraX eases towards it, and both are zeroed when the
     * player is reset.
     */
    private int cameraDelta;
    /**
     * Starts true, so UP cannot request an air jump until some key has been released; keyReleased
     * clears it.
     */
    boolean alreadyPressed=true;

    /**
     * Builds everything before the thread starts: images, defaults, the save and score stores, the
     * saved level and its map. loadImages must run before initialiseGame, which writes the snow
     * arrays that loadImages allocates. loadGame must run before loadLevelBackground and createMap
     * so that the saved level is the one built.
     */
    public GameView(TommyMidlet midlet) {
        // false leaves key events enabled, so keyPressed, keyReleased and keyRepeated are called
        // alongside the getKeyStates polling.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        // Created before loadImages, which draws random decoration frames from it.
        rgen = new Random();
        sound = new MusicPlayer(this);
        loadImages();
        initialiseGame();
        try {
            // Opened without creating. On first run this throws RecordStoreNotFoundException, and
            // initSaveFile then creates the store with level 1, score 0 and volume 20.
            saveStore = RecordStore.openRecordStore("db2", false);
        }
        catch (RecordStoreNotFoundException rne) {
            initSaveFile();
        }
        catch (Exception e) {
            System.err.println("Caught in openRecStore : " + e.toString());
        }
        finally {
            // Closes whichever handle the try or initSaveFile left open. If opening failed for
            // another reason, saveStore is still null and the close throws into the catch below.
            try {
		saveStore.closeRecordStore();
            }
            catch (Exception e) {
		System.out.println(" caught"+e);
            }
        }
        // Allocated before populateHighScores, which fills them from the store or with defaults.
        highScoreNames = new String[maxPlayers];
        highScores = new int[maxPlayers];
        try {
            // Creates the store if absent; an empty store is then filled with five default
            // entries.
            highScoreStore=RecordStore.openRecordStore("HighScore", true);
        }
        catch ( RecordStoreNotFoundException rne ) {
            System.out.println("Record Store not found Exception "+ rne );
        }
        catch ( RecordStoreException rse ) {
            System.out.println("Record Store Exception "+rse );
        }
        finally {
            populateHighScores();
        }
        // Reads level, score and volume from record 1, replacing the defaults set above.
        loadGame();
        // The first splash image counts its delay from here.
        logoTimer=System.currentTimeMillis();
        state=LOGO_STATE;
        loadLevelBackground();
        createMap();
        System.gc();
    }

    public final void start() {
        stopped = false;
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only records the press; run acts on it on its next tick, on the game thread.
     */
    protected final void keyPressed(int code) {
        keyPressed = true;
        key = code;
    }

    //Load all the required images into the memory at the beginning of the game
    private void loadImages() {
        // Sizes the image arrays. The sprite arrays are made inside the try, so a failed image
        // load leaves the later entries null and only prints the error.
        splashImages =  new Image[splashCount];
        fonts =  new Image[3];
        decor = new Sprite[decorFrames.length];
        // Math.abs of a remainder by 3 yields 0, 1 or 2, a frame of fr.png.
        for(int n=decorFrames.length-1;n>=0;n--) {
	    decorFrames[n]= Math.abs(rgen.nextInt()%3);
        }
        snowFlakes = new Image[8];
        snowX = new int[8];
        snowY = new int[8];
        try {
	    butterflies = new ButterflySprite[14];
	    hornets = new ButterflySprite[3];
	    bonusFlies = new ButterflySprite[3];
	    rainSprites =new Sprite[4];
	    // Player frames are 47 by 50 px.
	    playerSprite = new PlayerSprite(this, Image.createImage("/player1.png"), 47, 50);
	    liftImage=Image.createImage("/lift.png");
	    boneImage=Image.createImage("/bones.png");
	    splashImages[0]=Image.createImage("/splash0.png");
	    splashImages[1]=Image.createImage("/splash1.png");
	    backImage=Image.createImage("/back.png");
	    fonts[0]=Image.createImage("/font.png");
	    fonts[1]=Image.createImage("/font1.png");
	    fonts[2]=Image.createImage("/wide-font.png");
	    bubble=Image.createImage("/bb.png");
	    hudImage=Image.createImage("/hud.png");
	    clockImage=Image.createImage("/clock.png");
	    arrow = Image.createImage("/arrow.png");
	    Image rainImage = Image.createImage("/rainfall.png");
	    int width=rainImage.getWidth();
	    int height=rainImage.getHeight();
	    int[] pixels = new int[width*height];
	    rainImage.getRGB(pixels, 0, width, 0, 0, width, height);
	    // make the rain drops mostly transparent
	    for(int i=pixels.length-1;i>=0;i--) {
		// & binds tighter than |, so the RGB is kept and the alpha becomes 0x1e, 30 of 255, for
		// every pixel, including pixels that were fully transparent.
		pixels[i] = 0x1e000000 | pixels[i] & 0xffffff;
	    }
	    Image fadedRain =Image.createRGBImage(pixels,width, height,true);
	    for(int m=0;m<4;m++) {
		// Frames are half the image width and height, so the image yields four frames, 0 to 3,
		// which rainSequence cycles; all four sprites share this image.
		rainSprites[m] = new Sprite(fadedRain,width/2,height/2);
	    }
	    Image lightning = Image.createImage("/lightning.png");
	    // Opaque pixels get alpha 150, so the flash is drawn part-transparent.
	    lightningImage = tintImage(lightning,150,lightning.getWidth(),lightning.getHeight());
	    Image rainLevel = Image.createImage("/rain-level.png");
	    // A copy of the rain background with each colour channel raised by 30, drawn over the
	    // background from 40 s on level 2.
	    waterSplashImage=shiftImageColors(rainLevel,30, rainLevel.getWidth(), rainLevel.getHeight());
	    cursorSprite = new Sprite( Image.createImage("/bonusBfly.png"),33,30);
	    bonusFlyImage = Image.createImage("/bonusBfly.png");
	    lifeImage = Image.createImage("/life.png");
	    boneKindsSprite = new Sprite( Image.createImage("/bones.png"),33,30);
	    // Hidden until showLifeLost positions and shows it.
	    lifeLostSprite = new Sprite( Image.createImage("/life-lost.png"),LIFE_FRAME_WIDTH,LIFE_FRAME_HEIGHT);
	    lifeLostSprite.setVisible(false);
        }
        catch( Exception e ) {
	    System.out.println("caught in initializeImages :"+e);
        }
    }

    /**
     * Resets values not tied to a level: lives 5, volume 20, and eight snowflakes spaced 30 px
     * apart from x 10 along the top edge.
     */
    private void initialiseGame() {
        // Main game parameters
        catchCount=0;
        yOffset=40;
        splashFrame = 0;
        volume=20;

        snowX[0]=10;
        snowX[1]=40;
        snowX[2]=70;
        snowX[3]=100;
        snowX[4]=130;
        snowX[5]=160;
        snowX[6]=190;
        snowX[7]=220;
        for(int i=0; i<8; i++) {
	    snowY[i]=0;
        }
        lives = 5;
    }

    /**
     * Draws the current state from scratch on a 320 by 240 screen: it clears to black, then runs
     * one case per state. While playing it also advances animations and can change lives, the
     * camera and the state, so it takes part in the game update as well as drawing.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        switch (state) {
        case LOGO_STATE:
	    // The splash image is centred on the screen.
	    g.drawImage(splashImages[splashFrame],160,120,Graphics.HCENTER|Graphics.VCENTER);
	    g.setColor(255,0,0);
	    g.drawString("Press 5 to continue",20,330,0);
	    return;

        case MAIN_MENU:
	    drawMenu(g);
	    drawText(g, "MAIN MENU", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    return;

        case START_MENU:
	    drawMenu(g);
	    drawText(g, "START MENU", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    return;

        case OPTIONS_MENU:
	    drawMenu(g);
	    drawText(g, "OPTIONS MENU", 15, titleY,Graphics.LEFT | Graphics.TOP, TITLE_FONT);
	    return;

        case PAUSE_MENU:
	    drawMenu(g);
	    drawText(g, "PAUSE MENU", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    return;

        case HIGH_SCORES:
	    // Rows are 30 px apart from y 60, with names in the medium bitmap font at x 92 and scores
	    // in the system font at x 224.
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "HIGH SCORES", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    for (int i = MAX_HIGH_SCORES - 1; i >= 0; i--) {
		drawText(g, highScoreNames[i], 92, 60 + (i * 30),Graphics.TOP | Graphics.LEFT, MEDIUM_FONT);
		g.drawString(""+highScores[i],224,60+(i*30),0);
	    }
	    drawSoftKeys(g, null, " BACK");
	    break;

        case EXIT_SCREEN:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "ARE YOU SURE ", 160, 90, Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g, "YOU WANT TO EXIT ", 160, 120, Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawSoftKeys(g, "YES", "NO");
	    return;

        case GAME_RUNNING:
	    if(level==2) {
		g.drawImage(worldImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		// From 40 s on level 2, the brightened copy is drawn over the background.
		if(timerX>=40) {
		    g.drawImage(waterSplashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	    }
	    else {
		g.drawImage(worldImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	    }

	    // captured bones fly towards the score counter
	    for(int i = 0; i < butterflies.length; i++) {
		// Captured bones ease towards the score counter at world x 310+cameraX, y 0, closing a
		// tenth of each gap plus 1 px per frame. A 100 px gap moves 11 px and a 5 px gap moves 1
		// px, so a bone never overshoots and lands exactly on the target.
		butterflies[i].nextFrame();
		if(butterflies[i].captured) {
		    int destX = 310 + cameraX;
		    int currentX = butterflies[i].getX();
		    int currentY = butterflies[i].getY();

		    if(currentX > destX) {
			currentX -= (currentX - destX) / 10 + 1;
		    }
		    else if(currentX < destX) {
			currentX += (destX - currentX) / 10 + 1;
		    }
		    if(currentY > 0) {
			currentY -= currentY / 10 + 1;
		    }
		    else if(currentY < 0) {
			currentY += (0 - currentY) / 10 + 1;
		    }
		    // A bone that has reached the counter, or the origin, is hidden; with 5 or more
		    // catches, respawnBones brings the hidden bones back.
		    if(((currentX == destX) && (currentY == 0))||
		       ((currentX == 0) && (currentY == 0))) {
			butterflies[i].hide();
			if(catchCount>= 5) {
			    respawnBones();
			}
		    }
		    else {
			butterflies[i].setPosition(currentX, currentY);
			// The bubble is drawn at screen x, which is world x less cameraX.
			g.drawImage(bubble, currentX - cameraX, currentY, Graphics.LEFT | Graphics.TOP);
		    }
		}
	    }
	    // Bonus flies use the same easing, limited to the active count.
	    for(int i = 0; i < bonusFlyCount; i++) {
		if(bonusFlies[i].captured) {
		    int destX = 310 + cameraX;
		    int currentX = bonusFlies[i].getX();
		    int currentY = bonusFlies[i].getY();

		    if(currentX > destX) {
			currentX -= (currentX - destX) / 10 + 1;
		    }
		    else if(currentX < destX) {
			currentX += (destX - currentX) / 10 + 1;
		    }
		    if(currentY > 0) {
			currentY -= currentY / 10 + 1;
		    }
		    else if(currentY < 0) {
			currentY += (0 - currentY) / 10 + 1;
		    }
		    if(((currentX == destX) && (currentY == 0))||
		       ((currentX == 0) && (currentY == 0))) {
			bonusFlies[i].hide();
			if(catchCount>= 5) {
			    respawnBones();
			}
		    }
		    else {
			bonusFlies[i].setPosition(currentX, currentY);
			g.drawImage(bubble, currentX - cameraX, currentY, Graphics.LEFT | Graphics.TOP);
		    }
		}
	    }

	    //enemies
	    for(int i = 0; i < hornetCount; i++) {
		// A captured hornet costs a life and sends the camera and the player back to the level
		// start.
		if(hornets[i].captured) {
		    lives--;
		    cameraX = 0;
		    cameraDelta = 0;
		    layerManager.setViewWindow(cameraX, 0, 320, 240);
		    // respawn or reset of player
		    playerSprite.resetPosition();
		}
	    }
	    // Draws the appended layers through the view window set by run, so world x equals screen x
	    // plus cameraX.
	    layerManager.paint(g, 0, 0);
	    try{
		switch (level) {
		case 2:
		    // The four rain copies are placed at the four 160 by 120 screen quadrants.
		    rainSprites[0].setPosition(0, 0);
		    rainSprites[1].setPosition(160, 0);
		    rainSprites[2].setPosition(0, 120);
		    rainSprites[3].setPosition( 160, 120);
		    // The rainbow is re-tinted every frame with rainbowAlpha, which rises by 1 per tick up to
		    // 50 after 42 s, so the rainbow fades in.
		    rainbowImage = tintImage(rainbow,rainbowAlpha,rainbow.getWidth(),rainbow.getHeight());
		    // Lightning shows for the whole second whenever timerX is 5, 10, ... 40 (z from 1 to
		    // 8); rain shows from 15 to 41 s.
		    if ((timerX >= 5) && (timerX <=41)){
			for(int z=1;z<=8;z++){
			    if (timerX == (5*z)){
				g.drawImage(lightningImage,160,0,Graphics.TOP|Graphics.HCENTER);
			    }
			}
			if ((timerX >=15) && (timerX <=41)){
			    for(int i=0; i<4; i++){
				rainSprites[i].paint(g);
			    }
			}
		    }
		    // The rainbow appears from 42 s, at whatever alpha it has reached so far.
		    if(timerX >=42){
			g.drawImage(rainbowImage,0,10,Graphics.LEFT|Graphics.TOP);
		    }
		    break;
		case 5:
		case 9:
		case 10:
		case 12:
		case 13:
		case 16:
		case 17:
		case 18:
		    // On these levels snow is drawn from 10 s on; run moves the flakes on the same levels.
		    if(timerX >=10){
			for(int i=0; i<8; i++){
			    if(snowFlakes[i]!=null){
				g.drawImage(snowFlakes[i], snowX[i], snowY[i], Graphics.LEFT|Graphics.TOP);
			    }
			}
		    }
		    break;
		default:
		    break;
		}
		//bonus checks
		for(int m=0;m<butterflies.length;m++) {
		    // When a captured bone of kind 2, or any captured bone while bonusType is 2, finds the
		    // popup on its last frame, the popup is hidden and replaced by a hidden time-bonus
		    // sprite. run makes the same check after its frame step.
		    if(butterflies[m].captured&&((butterflies[m].kind==2)||(bonusType==2))
		       &&(bonusSprite.getFrame()==(bonusSprite.getFrameSequenceLength()-1))) {
			bonusSprite.setVisible(false);
			bonusType=1;
			createTimeBonusSprite();
		    }
		}
	    }
	    catch(Exception f) {
		System.out.println("caught in level features "+f);
	    }
	    // Sprite.paint draws nothing while the sprite is hidden, so this one call covers every
	    // bonus state.
	    bonusSprite.paint(g);

	    // life lost animation
	    if((lifeLostSprite!=null)&&(lifeLostSprite.isVisible())) {
		// Each frame the life-lost popup advances one step of popupSequence, and a dying player
		// advances one death frame.
		lifeLostSprite.nextFrame();
		lifeLostActive = true;

		if(playerSprite.state==SPRITE_DYING) {
		    // On reaching the second-last death frame the player is set back to that frame, so it
		    // holds there until the popup ends.
		    if(playerSprite.getFrame()==PlayerSprite.deathFrames.length-2) {
			System.out.println("reached last frame");
			playerSprite.state=SPRITE_DYING;
			playerSprite.setFrameSequence(PlayerSprite.deathFrames);
			playerSprite.setFrame(PlayerSprite.deathFrames.length-2);
		    }
		    else {
			playerSprite.nextFrame();
		    }
		}
		// At the popup's last frame it is hidden and the final death frame is shown. The game then
		// ends if no lives are left; otherwise the camera and player go back to the start, with
		// the player idle.
		if(lifeLostSprite.getFrame()==popupSequence.length-1) {
		    lifeLostSprite.setVisible(false);
		    if(lifeLostActive) {
			playerSprite.state=SPRITE_DYING;
			playerSprite.setFrameSequence(PlayerSprite.deathFrames);
			playerSprite.setFrame(PlayerSprite.deathFrames.length-1);
		    }
		    if(lives==0) {
			state=GAME_OVER;
		    }
		    else {
			cameraX=0;
			cameraDelta=0;
			layerManager.setViewWindow(cameraX, 0, 320,240);
			playerSprite.state=SPRITE_IDLE;
			playerSprite.setFrameSequence(PlayerSprite.idleFrames);
			playerSprite.resetPosition();
		    }
		}
		else {
		    lifeLostSprite.paint(g);
		}
	    }
	    // The life-bonus popup plays once through popupSequence and hides on its last frame,
	    // without being drawn on that frame.
	    if((lifeBonusSprite!=null)&&(lifeBonusSprite.isVisible())) {
		lifeBonusSprite.nextFrame();
		if(lifeBonusSprite.getFrame()==popupSequence.length-1) {
		    lifeBonusSprite.setVisible(false);
		}
		else {
		    lifeBonusSprite.paint(g);
		}
	    }

	    // HUD: a red bar maxTime px wide at x 30, covered by a gold bar as wide as the seconds
	    // left. With maxTime 60 and timerX 20 the gold part is 40 px and the clock's right edge
	    // sits at x 72.
	    g.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	    g.setColor(255,0,0);
	    g.fillRect(30,2,maxTime,8);

	    // With fewer than 30 seconds left, a yellow outline is drawn on even seconds, so it blinks
	    // once a second.
	    if(((maxTime-timerX)<30)&&((timerX%2)==0)) {    //warning signal
		g.setColor(255,255,0);
		g.drawRect(29,1,maxTime+1,9);
		g.drawRect(28,0,maxTime+2,10);
	    }
	    g.setColor(0xd5a33e);
	    g.fillRect(30,2,(maxTime-timerX),8);
	    g.drawImage(clockImage,32+(maxTime-timerX),2,Graphics.RIGHT|Graphics.TOP);
	    // The score is right-aligned at x 270 and the lives at x 315, with the life icon ending at
	    // x 300.
	    drawText(g, "" + score, 270, 10, Graphics.RIGHT | Graphics.TOP, LARGE_FONT);
	    drawText(g, "" + lives, 315, 10, Graphics.RIGHT | Graphics.TOP, LARGE_FONT);
	    g.drawImage(lifeImage, 300, 6, Graphics.RIGHT | Graphics.TOP);
	    return;

        case HELP_SCREEN:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "HOW TO PLAY", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    // Arrows show when more text lies above or below; the lines come from the wrapText call
	    // made when the screen was chosen.
	    drawArrows(g);
	    drawHelpLines(g, 160, 60, Graphics.HCENTER | Graphics.TOP, 0xff0000, 150);
	    drawSoftKeys(g, null, "BACK");
	    return;

        case ABOUT_CREDITS:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "ABOUT", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    drawArrows(g);
	    drawHelpLines(g, 160, 60, Graphics.HCENTER | Graphics.TOP, 0xff0000, 150);
	    drawSoftKeys(g, null, "BACK");
	    return;

        case BONES_INFO:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "LEVEL DETAILS", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    drawSoftKeys(g, "SELECT", null);
	    // Draws frames 0, 4 and 8 at x 100, 130 and 160 on y 50, then frames 12, 16 and 20 at the
	    // same x on y 80. The loop leaves x at 190 and y at 80, so the two counts below sit at x
	    // 200 and 220, on y 60 and 90.
	    int x = 100;
	    int y = 50;
	    for(int i = 0; i < 24; i=i+4) {
		boneKindsSprite.setFrame(i);
		boneKindsSprite.setPosition(x, y);
		boneKindsSprite.paint(g);
		x=x+30;
		if(i==8) {
		    y=y+30;
		    x=100;
		}
	    }
	    drawText(g," X ",x+10 ,y-20,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g,""+timeBonus,x+30 ,y-20,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g," X ",x+10 ,y+10,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g,""+comboBonus,x+30 ,y+10,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    // The totals rows land at y 130, 150, 170 and 190 after subtracting the 40 px yOffset.
	    drawText(g," PENALTY POINTS  "+penaltyScore,140 , 170-yOffset,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g,"   TIME BONUS    "+bonusScore,140,190-yOffset ,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g,"   COMBO BONUS   "+comboScore,140 ,210-yOffset,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g,"   TOTAL SCORE   "+score,140 ,230-yOffset,Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    return;

        case SOUND_SCREEN:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "SOUNDS", 160, titleY, Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    g.setColor(255,0,0);
	    // The 100 px red track matches the 0 to 100 volume range; the black fill is volume px
	    // wide.
	    g.fillRect( 110,120,100, 10);
	    g.setColor(0);
	    g.fillRect(110,120,volume, 10);
	    drawSoftKeys(g, null, "BACK");
	    return;

        case INFORMATION:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "PRESS SELECT ", 160, 90, Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawText(g, "TO CONTINUE ", 160, 120, Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawSoftKeys(g, "SELECT", null);
	    return;

        case LEVEL_COMPLETED:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g,"NEXT LEVEL",160,titleY,Graphics.HCENTER | Graphics.TOP, TITLE_FONT);
	    drawText(g, "START LEVEL " + level, 160, 120, Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawSoftKeys(g, "SELECT", null);
	    // The cursor animates beside the level text.
	    cursorSprite.setPosition(230,100);
	    cursorSprite.paint(g);
	    cursorSprite.nextFrame();
	    // Painting this screen also zeroes the per-level bonus counters and the bonus state, so
	    // they start clean when select builds the next level; BONES_INFO has already shown them.
	    comboScore=0;
	    bonusScore=0;
	    penaltyScore=0;
	    timeBonus=0;
	    comboBonus=0;
	    lastBonus=-1;
	    bonusType=0;
	    return;

        case GAME_OVER:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    drawText(g, "GAME OVER ", 160, 120, Graphics.HCENTER | Graphics.TOP, MEDIUM_FONT);
	    drawSoftKeys(g, "SELECT", null);
	    return;

        case HIGH_SCORE_ENTRY:
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.setColor(0xff0000);
	    // Name entry uses the system font, so any character code can be shown.
	    g.drawString(" Enter Your Name : ", 160, 70, Graphics.HCENTER | Graphics.TOP);
            if(nameEntryOpen) {
		g.drawString(new String(nameChars), 160, 100, Graphics.HCENTER | Graphics.TOP);
            }
            drawSoftKeys(g, "CLEAR", " OK");
            return;

        default:
            break;
        }
    }

    /**
     * Fills all 14 bone slots in groups sized by the four frequency tables, passing each group 0,
     * 1, 2 or 3 and then 3, 4, 5 or 6 along with boneImage. It then creates all three bonus flies
     * and hornets and places every bone at a random spot clear of the map. createMap calls it
     * after filling the map, because placement tests against the tiles.
     */
    private void spawnButterflies() {
        int start = bonusFrequency[level-1];
        for(int i = 0; i < start; i++) {
	    butterflies[i] = new ButterflySprite(boneImage, 0, 3, this);
        }

        // super bones
        int end = start + superBonusFrequency[level-1];
        for(int i = start; i < end; i++) {
	    butterflies[i] = new ButterflySprite(boneImage, 1, 4, this);
        }

        // heart bones
        start = end;
        end = start + heartBonusFrequency[level-1];
        for(int i = start; i < end; i++) {
	    butterflies[i] = new ButterflySprite(boneImage, 2, 5, this);
        }

        // bomb bones
        start = end;
        end = start + bombBonusFrequency[level-1];
        for(int i = start; i < end; i++) {
	    butterflies[i] = new ButterflySprite(boneImage, 3, 6, this);
        }

        for(int i = 0; i < bonusFlies.length; i++) {
	    bonusFlies[i] = new ButterflySprite( bonusFlyImage, 4, 6, this);
        }
        //    Hornets in the level
        try {
	    for(int i = 0; i < hornets.length; i++) {
		// Each hornet loads bee.png separately; a failed load prints the trace and stops creating
		// hornets.
		hornets[i] = new ButterflySprite( Image.createImage("/bee.png"), 4, 6, this);
	    }
        }
        catch(IOException ex) {
	    ex.printStackTrace();
        }
        // Places bone i by re-rolling its position until it touches neither bone k nor map tiles.
        // This is repeated for each earlier k, but only against one k per pass, so a later re-roll
        // can land on an earlier bone. The pass with k = -1 tests the map alone, so bone 0 is placed
        // too.
        for(int i = 0; i < butterflies.length; i++) {
	    for(int k = -1; k < i; k++) {
		do {
		    butterflies[i].respawn(rgen.nextInt());
		}
		while((k >= 0 && butterflies[i].collidesWith(butterflies[k], true)) ||
		      butterflies[i].collidesWith(map, true));
	    }
        }
    }

    /**
     * Builds a new hidden time-bonus popup, replacing any current bonusSprite. It uses 50x46
     * frames and popupSequence.
     */
    private void createTimeBonusSprite(){
        try{
	    bonusSprite =  new Sprite( Image.createImage("/time-bonus.png"),LIFE_FRAME_WIDTH,LIFE_FRAME_HEIGHT);
	    bonusSprite.setFrameSequence(popupSequence);
	    bonusSprite.setFrame(0);
	    bonusSprite.setVisible(false);
        }
        catch(Exception e){
	    System.out.println(" caught in creating timeBonus image"+e);
        }
    }

    /**
     * Replaces bonusSprite with a hidden combo popup that uses the same 50 by 46 frames and
     * popupSequence as the time bonus.
     */
    public final void createComboBonusSprite(){
        try{
	    bonusSprite =  new Sprite( Image.createImage("/combo-bonus.png"),LIFE_FRAME_WIDTH,LIFE_FRAME_HEIGHT);
	    bonusSprite.setFrameSequence(popupSequence);
	    bonusSprite.setFrame(0);
	    bonusSprite.setVisible(false);
        }
        catch(Exception e){
	    System.out.println(" caught in creating comboBonus image"+e);
        }
    }

    /**
     * Builds a hidden frost popup with 60 by 27 frames and frostSequence, but only while
     * bonusSprite is null. The LEVEL_COMPLETED select path nulls it before loadLevelBackground, so
     * frost levels get this sprite.
     */
    private void createFrostBonusSprite(){
        try{
	    if(bonusSprite==null){
		bonusSprite =  new Sprite( Image.createImage("/frost.png"),FROST_FRAME_WIDTH,FROST_FRAME_HEIGHT);
		bonusSprite.setFrameSequence(frostSequence);
		bonusSprite.setFrame(0);
		bonusSprite.setVisible(false);
	    }
        }
        catch(Exception e){
	    System.out.println(" caught in creating frostBonus image"+e);
        }
    }

    /**
     * Restarts the shared life-lost popup 40 px above the player in screen coordinates, or at y
     * 120 when the player is below the screen height. paint then plays it and handles the life
     * loss when it ends.
     */
    public final void showLifeLost(){
        try{
	    lifeLostSprite.setFrameSequence(popupSequence);
	    lifeLostSprite.setFrame(0);
	    if(playerSprite.getY()>getHeight()){
		lifeLostSprite.setPosition(playerSprite.getX()- cameraX, 120);
	    }
	    else{
		lifeLostSprite.setPosition(playerSprite.getX()- cameraX, playerSprite.getY()-40);
	    }
	    lifeLostSprite.setVisible(true);
        }
        catch(Exception e){
	    System.out.println(" caught in creating lifeLost image"+e);
        }
    }

    /**
     * Loads the life-bonus image on first use, then restarts it at frame 0 of popupSequence, 40 px
     * above the player in screen coordinates.
     */
    public final void showLifeBonus(){
        try{
	    if(lifeBonusSprite==null){
		lifeBonusSprite =  new Sprite( Image.createImage("/life-bonus.png"),LIFE_FRAME_WIDTH,LIFE_FRAME_HEIGHT);
	    }
	    lifeBonusSprite.setFrameSequence(popupSequence);
	    lifeBonusSprite.setFrame(0);
	    lifeBonusSprite.setPosition(playerSprite.getX()- cameraX, playerSprite.getY()-40);
	    lifeBonusSprite.setVisible(true);
        }
        catch(Exception e){
	    System.out.println(" caught in creating lifeBonus image"+e);
        }
    }

    // load the background image and bonus sprite for the current level
    private void loadLevelBackground() {
        // For each level it loads the background image, the weather images and the bonus popup.
        // Level 2 adds the rainbow and the rain sequences; the levels that call loadSnow get
        // snowflakes and the frost popup, and level 7 gets the frost popup only. Levels outside 1
        // to 18 change nothing.
        try {
	    switch(level) {
	    case 1:
		worldImage =  Image.createImage("/world-2.png");
		createTimeBonusSprite();
		break;
	    case 2:
		worldImage =  Image.createImage("/rain-level.png");
		rainbow =  Image.createImage("/rainbow.png");
		for(int n=0; n<4;n++){
		    rainSprites[n].setFrameSequence(rainSequence);
		    rainSprites[n].setFrame(0);
		}
		createTimeBonusSprite();
		break;
	    case 3:
		worldImage =   Image.createImage("/world-1-night.png");
		createTimeBonusSprite();
		break;
	    case 4:
		worldImage = Image.createImage("/world-1.png");
		createTimeBonusSprite();
		break;
	    case 5:
		worldImage = Image.createImage("/world2-ice-night.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 6:
		worldImage = Image.createImage("/world-2.png");
		createTimeBonusSprite();
		break;
	    case 7:
		worldImage = Image.createImage("/world-1-night.png");
		createFrostBonusSprite();
		break;
	    case 8:
		worldImage =  Image.createImage("/world-1-night.png");
		createTimeBonusSprite();
		break;
	    case 9:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 10:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 11:
		worldImage = Image.createImage("/world-1-night.png");
		createTimeBonusSprite();
		break;
	    case 12:
		worldImage =  Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 13:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 14:
		worldImage = Image.createImage("/world-2.png");
		createTimeBonusSprite();
		break;
	    case 15:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 16:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 17:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    case 18:
		worldImage = Image.createImage("/world2-ice.png");
		loadSnow();
		createFrostBonusSprite();
		break;
	    default:
		break;
            }
        }
        catch(Exception f) {
	    System.out.println(" caught in create background"+f);
        }
    }

    /**
     * Loads flakes 0 to 3 from snow.png and flakes 4 to 7 from snowSmall.png; an error stops the
     * remaining loads and is only printed.
     */
    private void loadSnow(){
        try{
	    for(int i=0; i<4; i++){
		snowFlakes[i]=Image.createImage("/snow.png");
	    }
	    for(int i=4; i<8; i++){
		snowFlakes[i]=Image.createImage("/snowSmall.png");
	    }
        }
        catch(Exception f){
	    System.out.println(" caught in create snow"+f);
        }
    }

    /*Method for creating a tile map for the game.*/
    private void createMap() {
        // Builds a level into the shared map and layer manager. It clears the tiles, lays the
        // level's platforms, and sets the player start, time limit, enemy counts and lifts. It
        // then appends the layers and resets the camera. LayerManager draws earlier-appended
        // layers on top, so the player is over the lifts, the lifts over bones and flies, those
        // over the map, and the map over the decorations.
        try {
	    tiles = Image.createImage("/tiles.png");
	    // map is created once. layerManager is created again whenever the level change has nulled
	    // it, so each level appends to an empty manager.
	    if(map==null) {
		map= new TiledLayer( 72, 20, tiles,tileWidth, tileHeight);
	    }
	    if(layerManager==null) {
		layerManager = new LayerManager();
	    }
	    // Tile 0 is empty in a TiledLayer, so every cell starts clear.
	    map.fillCells(0,0,72,20,0);

	    switch(level) {
            case 1:
		maxTime=60;
		hornetCount=0;
		bonusFlyCount=0;
		playerSprite.setRefPixelPosition(48,112);
		// fillCells takes column, row, columns, rows and tile. Each platform is one row of a
		// surface tile over a filled block reaching row 19. With the map at y -40, row 17 starts
		// at 17*16-40 = 232.
		map.fillCells(0,17,10,1,4);
		map.fillCells(0,18,10,2,8);
		map.fillCells(10,11,5,1,4);
		map.fillCells(10,12,5,8,8);
		map.fillCells(15,17,8,1,4);
		map.fillCells(15,18,8,2,8);
		map.fillCells(23,13,4,1,4);
		map.fillCells(23,14,4,6,8);
		map.fillCells(32,12,2,1,4);
		map.fillCells(32,13,2,7,8);
		map.fillCells(38,10,3,1,4);
		map.fillCells(38,11,3,9,8);
		map.fillCells(41,17,10,1,4);
		map.fillCells(41,18,10,2,8);
		map.fillCells(51,13,4,1,4);
		map.fillCells(51,14,4,6,8);
		map.fillCells(60,12,5,1,4);
		map.fillCells(60,13,5,7,8);
		map.fillCells(65,17,7,1,4);
		map.fillCells(65,18,7,2,8);
		break;
            case 2:
		playerSprite.setRefPixelPosition(64,192);
		maxTime=60;
		hornetCount=0;
		bonusFlyCount=1;
		map.fillCells(0,18,15,2,8);
		map.fillCells(0,17,15,1,4);
		map.fillCells(15,13,5,1,4);
		map.fillCells(15,14,5,6,8);
		map.fillCells(24,17,10,1,4);
		map.fillCells(24,18,10,2,8);
		map.fillCells(37,12,3,1,4);
		map.fillCells(37,13,3,1,8);
		map.fillCells(43,18,8,2,8);
		map.fillCells(43,17,8,1,4);
		map.fillCells(50,13,3,1,4);
		map.fillCells(50,14,3,6,8);
		map.fillCells(64,17,8,3,8);
		map.fillCells(64,16,8,1,4);
		// Levels 2 and 3 set the lift position only when they create the lift; the later levels
		// reposition their lifts on every call.
		if(platformSprite==null) {
		    platformSprite = new Sprite[1];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[0].setPosition(784, 48);
		}
		break;
            case 3:
		playerSprite.setRefPixelPosition(96,192);
		maxTime=60;
		hornetCount=0;
		bonusFlyCount=1;
		map.fillCells(0,17,13,1,2);
		map.fillCells(0,18,13,2,6);
		map.fillCells(13,17,8,1,2);
		map.fillCells(13,18,8,2,6);
		map.fillCells(21,13,3,1,2);
		map.fillCells(21,14,3,6,6);
		map.fillCells(24,9,5,1,2);
		map.fillCells(24,10,5,10,6);
		map.fillCells(32,10,2,1,2);
		map.fillCells(32,11,2,1,6);
		map.fillCells(45,13,6,1,2);
		map.fillCells(45,14,6,6,6);
		map.fillCells(51,17,9,1,2);
		map.fillCells(51,18,9,2,6);
		map.fillCells(60,13,4,1,2);
		map.fillCells(60,14,4,6,6);
		map.fillCells(64,13,8,1,3);
		map.fillCells(64,14,8,6,7);
		if(platformSprite==null) {
		    platformSprite = new Sprite[1];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[0].setPosition(480, 48);
		}
		break;
            case 4:
		playerSprite.setRefPixelPosition(32,192);
		maxTime=60;
		hornetCount=1;
		map.fillCells(0,17,17,1,1);
		map.fillCells(0,18,17,2,5);
		map.fillCells(17,11,5,1,1);
		map.fillCells(17,12,5,8,5);
		map.fillCells(33,11,1,1,1);
		map.fillCells(33,12,1,8,5);
		map.fillCells(37,11,3,1,1);
		map.fillCells(37,12,3,8,5);
		map.fillCells(40,17,9,1,1);
		map.fillCells(40,18,9,2,5);
		map.fillCells(60,17,12,1,1);
		map.fillCells(60,18,12,2,5);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(720, 48);
		platformSprite[1].setPosition(288, 48);
		break;
            case 5:
		playerSprite.setRefPixelPosition(64,128);
		maxTime=60;
		hornetCount=1;
		bonusFlyCount=1;
		map.fillCells(0,17,10,1,2);
		map.fillCells(0,18,10,2,6);
		map.fillCells(10,13,4,1,2);
		map.fillCells(10,14,4,6,6);
		map.fillCells(18,11,2,1,2);
		map.fillCells(18,12,2,1,6);
		map.fillCells(25,11,2,1,2);
		map.fillCells(25,12,2,1,6);
		map.fillCells(32,14,2,1,2);
		map.fillCells(32,15,2,5,6);
		map.fillCells(39,12,2,1,2);
		map.fillCells(39,13,2,7,6);
		map.fillCells(46,10,2,1,2);
		map.fillCells(46,11,2,9,6);
		map.fillCells(59,9,2,1,2);
		map.fillCells(59,10,2,10,6);
		map.fillCells(63,17,9,1,2);
		map.fillCells(63,18,9,2,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[1];
		    platformSprite[0] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(704, 48);
		break;
            case 6:
		playerSprite.setRefPixelPosition(64,192);
		maxTime=60;
		hornetCount=1;
		bonusFlyCount=1;
		map.fillCells(0,9,4,1,4);
		map.fillCells(0,10,4,1,8);
		map.fillCells(5,17,10,1,4);
		map.fillCells(5,18,10,2,8);
		map.fillCells(25,14,3,1,4);
		map.fillCells(25,15,3,5,8);
		map.fillCells(33,12,5,1,4);
		map.fillCells(33,13,5,7,8);
		map.fillCells(38,8,3,1,4);
		map.fillCells(38,9,3,11,8);
		map.fillCells(46,17,10,1,4);
		map.fillCells(46,18,10,2,8);
		map.fillCells(60,17,4,1,4);
		map.fillCells(60,18,4,2,8);
		map.fillCells(62,17,4,1,4);
		map.fillCells(62,18,4,2,8);
		map.fillCells(66,13,6,1,4);
		map.fillCells(66,14,6,6,8);
		if(platformSprite==null) {
		    platformSprite = new Sprite[1];
		    platformSprite[0] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(160, 48);
		break;
            case 7:
		playerSprite.setRefPixelPosition(112,192);
		maxTime=60;
		hornetCount=1;
		bonusFlyCount=1;
		map.fillCells(0,12,3,1,3);
		map.fillCells(0,13,3,7,7);
		map.fillCells(3,17,8,1,3);
		map.fillCells(3,18,8,2,7);
		map.fillCells(11,13,3,1,3);
		map.fillCells(11,14,3,6,7);
		map.fillCells(14,17,5,1,3);
		map.fillCells(14,18,5,2,7);
		map.fillCells(30,11,11,1,3);
		map.fillCells(30,12,11,1,7);
		map.fillCells(52,13,3,1,3);
		map.fillCells(52,14,3,6,7);
		map.fillCells(55,17,5,1,3);
		map.fillCells(55,18,5,2,7);
		map.fillCells(65,17,3,1,3);
		map.fillCells(65,18,3,2,7);
		map.fillCells(68,13,4,1,3);
		map.fillCells(68,14,4,6,7);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(592, 48);
		platformSprite[1].setPosition(240, 48);
		break;
            case 8:
		playerSprite.setRefPixelPosition(48,192);
		maxTime=60;
		hornetCount=1;
		bonusFlyCount=1;
		map.fillCells(0,11,3,1,3);
		map.fillCells(0,12,3,8,7);
		map.fillCells(3,17,10,1,3);
		map.fillCells(3,18,10,2,7);
		map.fillCells(13,13,3,1,3);
		map.fillCells(13,14,3,6,7);
		map.fillCells(16,9,4,1,3);
		map.fillCells(16,10,4,10,7);
		map.fillCells(30,9,4,1,3);
		map.fillCells(30,10,4,10,7);
		map.fillCells(34,13,4,1,3);
		map.fillCells(34,14,4,6,7);
		map.fillCells(47,15,7,1,3);
		map.fillCells(47,16,7,4,7);
		map.fillCells(59,13,3,1,3);
		map.fillCells(59,14,3,6,7);
		map.fillCells(62,17,8,1,3);
		map.fillCells(62,18,8,2,7);
		map.fillCells(59,13,3,1,3);
		map.fillCells(59,14,3,6,7);
		map.fillCells(62,17,10,1,3);
		map.fillCells(62,18,10,2,7);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(528, 48);
		platformSprite[1].setPosition(240, 48);
		break;
            case 9:
		playerSprite.setRefPixelPosition(96,192);
		maxTime=60;
		hornetCount=1;
		bonusFlyCount=1;
		map.fillCells(0,17,10,1,2);
		map.fillCells(0,18,10,2,6);
		map.fillCells(10,12,3,1,2);
		map.fillCells(10,13,3,7,6);
		map.fillCells(13,17,8,1,2);
		map.fillCells(11,18,8,2,6);
		map.fillCells(19,12,3,1,2);
		map.fillCells(19,13,3,7,6);
		map.fillCells(26,11,2,1,2);
		map.fillCells(26,12,2,8,6);
		map.fillCells(31,9,3,1,2);
		map.fillCells(31,10,3,10,6);
		map.fillCells(36,7,2,1,2);
		map.fillCells(36,8,2,12,6);
		map.fillCells(41,9,2,1,2);
		map.fillCells(41,10,2,1,6);
		map.fillCells(45,11,3,1,2);
		map.fillCells(45,12,3,8,6);
		map.fillCells(58,10,3,1,2);
		map.fillCells(58,11,3,9,6);
		map.fillCells(63,12,2,1,2);
		map.fillCells(63,13,2,1,6);
		map.fillCells(67,12,3,1,2);
		map.fillCells(67,13,3,7,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[1];
		    platformSprite[0] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(688, 48);
		break;
            case 10:
		playerSprite.setRefPixelPosition(48,192);
		maxTime=60;
		hornetCount=1;
		bonusFlyCount=2;
		map.fillCells(0,12,4,1,2);
		map.fillCells(0,13,4,7,6);
		map.fillCells(4,17,13,1,2);
		map.fillCells(4,18,13,2,6);
		map.fillCells(14,12,3,1,2);
		map.fillCells(14,13,3,7,6);
		map.fillCells(26,11,2,1,2);
		map.fillCells(26,12,2,8,6);
		map.fillCells(31,13,2,1,2);
		map.fillCells(31,14,2,1,6);
		map.fillCells(36,13,2,1,2);
		map.fillCells(36,14,2,6,6);
		map.fillCells(47,13,2,1,2);
		map.fillCells(47,14,2,6,6);
		map.fillCells(51,11,2,1,2);
		map.fillCells(51,12,2,1,6);
		map.fillCells(55,13,2,1,2);
		map.fillCells(55,14,2,6,6);
		map.fillCells(59,13,2,1,2);
		map.fillCells(59,14,2,6,6);
		map.fillCells(63,11,3,1,2);
		map.fillCells(63,12,3,8,6);
		map.fillCells(67,8,5,1,2);
		map.fillCells(67,9,5,11,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(528, 48);
		platformSprite[1].setPosition(192, 48);
		break;
            case 11:
		playerSprite.setRefPixelPosition(64,96);
		maxTime=60;
		hornetCount=2;
		bonusFlyCount=2;
		map.fillCells(0,7,3,1,3);
		map.fillCells(0,8,3,12,7);
		map.fillCells(6,8,3,1,3);
		map.fillCells(6,9,3,11,7);
		map.fillCells(11,10,3,1,3);
		map.fillCells(11,11,3,9,7);
		map.fillCells(16,17,8,1,3);
		map.fillCells(16,18,8,2,7);
		map.fillCells(33,10,3,1,3);
		map.fillCells(33,11,3,9,7);
		map.fillCells(40,8,3,1,3);
		map.fillCells(40,9,3,11,7);
		map.fillCells(52,10,2,1,3);
		map.fillCells(52,11,2,9,7);
		map.fillCells(54,17,8,1,3);
		map.fillCells(54,18,8,2,7);
		map.fillCells(62,10,2,1,3);
		map.fillCells(62,11,2,9,7);
		map.fillCells(67,8,5,1,3);
		map.fillCells(67,9,5,11,7);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(608, 48);
		platformSprite[1].setPosition(304, 48);
		break;
            case 12:
		playerSprite.setRefPixelPosition(176,160);
		maxTime=60;
		hornetCount=2;
		bonusFlyCount=2;
		map.fillCells(0,5,5,1,4);
		map.fillCells(0,6,5,14,8);
		map.fillCells(3,9,5,1,4);
		map.fillCells(3,10,5,10,8);
		map.fillCells(7,13,3,1,4);
		map.fillCells(7,14,3,6,8);
		map.fillCells(18,15,3,1,4);
		map.fillCells(18,16,3,4,8);
		map.fillCells(21,12,4,1,4);
		map.fillCells(21,13,4,7,8);
		map.fillCells(25,7,5,1,4);
		map.fillCells(25,8,5,12,8);
		map.fillCells(33,7,5,1,4);
		map.fillCells(33,8,5,2,8);
		map.fillCells(41,7,5,1,4);
		map.fillCells(41,8,5,12,8);
		map.fillCells(46,11,4,1,4);
		map.fillCells(46,12,4,8,8);
		map.fillCells(50,15,3,1,4);
		map.fillCells(50,16,3,4,8);
		map.fillCells(61,17,8,1,4);
		map.fillCells(61,18,8,2,8);
		map.fillCells(68,13,4,1,4);
		map.fillCells(68,14,4,6,8);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(768, 48);
		platformSprite[1].setPosition(80, 48);
		break;
            case 13:
		playerSprite.setRefPixelPosition(80,192);
		maxTime=60;
		hornetCount=2;
		bonusFlyCount=2;
		map.fillCells(4,17,10,1,2);
		map.fillCells(4,18,10,2,6);
		map.fillCells(4,9,8,1,2);
		map.fillCells(4,10,8,1,6);
		map.fillCells(21,17,10,1,2);
		map.fillCells(21,18,10,2,6);
		map.fillCells(24,9,5,1,2);
		map.fillCells(24,10,5,1,6);
		map.fillCells(34,14,3,1,2);
		map.fillCells(34,15,3,1,6);
		map.fillCells(39,17,10,1,2);
		map.fillCells(39,18,10,2,6);
		map.fillCells(57,13,3,1,2);
		map.fillCells(57,14,3,6,6);
		map.fillCells(62,12,3,1,2);
		map.fillCells(62,13,3,7,6);
		map.fillCells(67,10,5,1,2);
		map.fillCells(67,11,5,9,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(688, 48);
		platformSprite[1].setPosition(128, 48);
		break;
            case 14:
		playerSprite.setRefPixelPosition(64,128);
		maxTime=60;
		hornetCount=2;
		bonusFlyCount=2;
		map.fillCells(0,10,3,1,4);
		map.fillCells(0,11,3,9,8);
		map.fillCells(5,12,3,1,4);
		map.fillCells(5,13,3,7,8);
		map.fillCells(10,13,3,1,4);
		map.fillCells(10,14,3,6,8);
		map.fillCells(21,13,3,1,4);
		map.fillCells(21,14,3,6,8);
		map.fillCells(26,12,3,1,4);
		map.fillCells(26,13,3,7,8);
		map.fillCells(31,10,3,1,4);
		map.fillCells(31,11,3,9,8);
		map.fillCells(36,15,11,1,4);
		map.fillCells(36,16,11,1,8);
		map.fillCells(49,10,2,1,4);
		map.fillCells(49,11,2,9,8);
		map.fillCells(53,12,2,1,4);
		map.fillCells(53,13,2,7,8);
		map.fillCells(64,12,2,1,4);
		map.fillCells(64,13,2,7,8);
		map.fillCells(68,10,4,1,4);
		map.fillCells(68,11,4,9,8);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(800, 48);
		platformSprite[1].setPosition(128, 48);
		break;
            case 15:
		playerSprite.setRefPixelPosition(80,128);
		maxTime=60;
		hornetCount=2;
		bonusFlyCount=3;
		map.fillCells(0,8,3,1,2);
		map.fillCells(0,9,3,11,6);
		map.fillCells(6,10,2,1,2);
		map.fillCells(6,11,2,9,6);
		map.fillCells(11,12,3,1,2);
		map.fillCells(11,13,3,7,6);
		map.fillCells(17,10,2,1,2);
		map.fillCells(17,11,2,9,6);
		map.fillCells(21,8,3,1,2);
		map.fillCells(21,9,3,11,6);
		map.fillCells(32,8,3,1,2);
		map.fillCells(32,9,3,11,6);
		map.fillCells(38,10,2,1,2);
		map.fillCells(38,11,2,9,6);
		map.fillCells(43,13,1,1,2);
		map.fillCells(43,14,1,6,6);
		map.fillCells(47,13,1,1,2);
		map.fillCells(47,14,1,6,6);
		map.fillCells(51,12,2,1,2);
		map.fillCells(51,13,2,7,6);
		map.fillCells(55,10,2,1,2);
		map.fillCells(55,11,2,9,6);
		map.fillCells(64,10,2,1,2);
		map.fillCells(64,11,2,9,6);
		map.fillCells(68,12,4,1,2);
		map.fillCells(68,13,4,7,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[2];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(816, 48);
		platformSprite[1].setPosition(304, 48);
		break;
            case 16:
		playerSprite.setRefPixelPosition(144,192);
		maxTime=120;
		hornetCount=2;
		bonusFlyCount=2;
		map.fillCells(0,14,8,1,2);
		map.fillCells(0,15,8,1,6);
		map.fillCells(16,17,12,1,2);
		map.fillCells(16,18,12,2,6);
		map.fillCells(36,7,3,1,2);
		map.fillCells(36,8,3,12,6);
		map.fillCells(47,9,3,1,2);
		map.fillCells(47,10,3,10,6);
		map.fillCells(52,12,3,1,2);
		map.fillCells(52,13,3,1,6);
		map.fillCells(64,9,2,1,2);
		map.fillCells(64,10,2,10,6);
		map.fillCells(68,11,4,1,2);
		map.fillCells(68,12,4,8,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[4];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		    platformSprite[2] = new Sprite(liftImage);
		    platformSprite[3] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(32, 48);
		platformSprite[1].setPosition(528, 48);
		platformSprite[2].setPosition(800, 48);
		platformSprite[3].setPosition(352, 48);
		break;
            case 17:
		playerSprite.setRefPixelPosition(16,160);
		maxTime=120;
		hornetCount=3;
		bonusFlyCount=3;
		map.fillCells(0,14,10,1,2);
		map.fillCells(0,15,10,1,6);
		map.fillCells(38,11,3,1,2);
		map.fillCells(38,12,3,1,6);
		map.fillCells(47,11,3,1,2);
		map.fillCells(47,12,3,1,6);
		map.fillCells(63,11,2,1,2);
		map.fillCells(63,12,2,8,6);
		map.fillCells(68,13,4,1,2);
		map.fillCells(68,14,4,6,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[4];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		    platformSprite[2] = new Sprite(liftImage);
		    platformSprite[3] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(96, 48);
		platformSprite[1].setPosition(224, 48);
		platformSprite[2].setPosition(352, 48);
		platformSprite[3].setPosition(768, 48);
		break;
            case 18:
		playerSprite.setRefPixelPosition(32,80);
		maxTime=120;
		hornetCount=3;
		bonusFlyCount=3;
		map.fillCells(0,11,4,1,2);
		map.fillCells(0,12,4,8,6);
		map.fillCells(8,13,3,1,2);
		map.fillCells(8,14,3,6,6);
		map.fillCells(48,9,2,1,2);
		map.fillCells(48,10,2,10,6);
		map.fillCells(54,11,2,1,2);
		map.fillCells(54,12,2,8,6);
		map.fillCells(60,11,2,1,2);
		map.fillCells(60,12,2,8,6);
		map.fillCells(66,9,4,1,2);
		map.fillCells(66,10,4,10,6);
		if(platformSprite==null) {
		    platformSprite = new Sprite[4];
		    platformSprite[0] = new Sprite(liftImage);
		    platformSprite[1] = new Sprite(liftImage);
		    platformSprite[2] = new Sprite(liftImage);
		    platformSprite[3] = new Sprite(liftImage);
		}
		platformSprite[0].setPosition(112, 48);
		platformSprite[1].setPosition(240, 48);
		platformSprite[2].setPosition(384, 48);
		platformSprite[3].setPosition(528, 48);
		break;
            default:
		break;
	    }
	    // Map x -128 means column 8 starts at world x 0; y -yOffset raises the map by 40 px.
	    map.setPosition(-128, -yOffset);

	    for(int i=0; i<decorFrames.length; i++){
		// Each decoration is a new sprite on fr.png, placed at its level's decorX and decorY less
		// yOffset, with the frame chosen in loadImages.
		decor[i]=new Sprite(Image.createImage("/fr.png"),DECOR_WIDTH,DECOR_HEIGHT);
		decor[i].setFrame(decorFrames[i]);
		decor[i].setPosition(decorX[level-1][i], decorY[level-1][i]-yOffset);
	    }

	    layerManager.append(playerSprite);

	    if(platformSprite!=null) {
		for(int i = 0; i < platformSprite.length; i++) {
		    layerManager.append (platformSprite[i]);
		}
	    }

	    // Bones are placed after the tiles are laid, because placement re-rolls any bone that
	    // touches them.
	    spawnButterflies();

	    for(int i = 0; i < butterflies.length; i++) {
		layerManager.append (butterflies[i]);
	    }
	    for(int i = 0; i < bonusFlyCount; i++) {
		layerManager.append(bonusFlies[i]);
	    }
	    for(int i = 0; i < hornetCount; i++) {
		layerManager.append(hornets[i]);
	    }
	    // Appended after all sprites, so the map draws under them; the decorations appended next
	    // draw under the map.
	    layerManager.append(map);
	    // the ice levels have no decorations
	    if((level!=9)&&(level!=10)&&(level!=12)&&(level!=13)&&(level!=15)&&(level!=16)&&(level!=17)&&(level!=18)){
		for(int i=0; i<decorFrames.length; i++){
		    layerManager.append(decor[i]);
		}
	    }
	    // Set the initial position of the view window
	    minCameraX = -128;
	    // maxCameraX is the map's left edge plus its 1152 px width less the 320 px screen: -128 +
	    // 832 = 704.
	    maxCameraX = 704;
	    cameraX = 0;
	    cameraDelta = 0;
	    layerManager.setViewWindow(cameraX, 0, 320, 240);
        }
        catch(Exception f) {
	    System.out.println("caught in create tiles"+f);
        }
    }

    /**
     * Draws the background, each item of the current state's row 30 px apart from startY, and the
     * animated cursor to the right of the selected item. For "START" the cursor x is 160 + 5*15/2
     * = 197. Valid only in the four menu states, since menuItems is indexed by state.
     */
    private void drawMenu(Graphics g) {
        try {
            g.drawImage(backImage, 0, 0, 0);
            for(int i = 0; i < menuItemCount; i++) {
		if(i == currentSelection) {
		    cursorSprite.setPosition(160 + menuItems[state][i].length()*largeFontSize/2, startY - 15 + (i * (menuItemHeight+menuItemGap)) + 6);
		    cursorSprite.paint(g);
		}
		drawText(g, menuItems[state][i],160,startY+(i*(menuItemHeight+menuItemGap)),Graphics.HCENTER|Graphics.TOP,LARGE_FONT);
            }
            cursorSprite.nextFrame();
        }
        catch(Exception e) {
	    System.out.println("in drawMenuScreens : "+e);
        }
        if(state == HIGH_SCORE_MENU) {
	    drawHighScoreMenu(g);
        }
        if((state==MAIN_MENU) || (state==PAUSE_MENU)||(state==START_MENU)||(state==OPTIONS_MENU)) {
	    drawSoftKeys(g, "SELECT", null);
        }
    }

    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        if(leftLabel != null) {
	    // Both labels use y 231 as the glyph top, because drawText ignores BOTTOM; the left label
	    // starts at x 2.
	    drawText(g, leftLabel, 2, 240 - mediumFontHeight, Graphics.BOTTOM | Graphics.LEFT, MEDIUM_FONT);
        }
        if(rightLabel != null) {
	    // RIGHT makes drawText end the text at x 311, so "BACK" starts at 311 - 4*9 = 275.
	    drawText(g, rightLabel, 320 - mediumFontSize, 240 - mediumFontHeight, Graphics.BOTTOM | Graphics.RIGHT, MEDIUM_FONT);
        }
    }

    /**
     * Call only in menu states. It indexes menuItems by state. Items are spaced 20 px for
     * centring, so with 6 items startY = 100 - 5*20/2 = 50.
     */
    private void initMenu() {
        menuItemCount = menuItems[state].length;
        startY = 100 - ((menuItemCount - 1) * (menuItemHeight + 5) / 2);
        currentSelection = 0;
    }

    /* Method to draw a string with the bitmap fonts at x,y locations. Each
     * character is clipped out of a font image laid out in rows of fixed
     * size cells.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, int fontType) {
        // Empty text draws nothing but still resets the clip.
        if(text.length() > 0) {
            int s = x;
            int length;
            int hzone;
            if(fontType==MEDIUM_FONT) {
		length=mediumFontSize;
		hzone=mediumFontColumns;
            }
            else if(fontType==TITLE_FONT) {
		length=titleFontSize;
		hzone=fontColumns;
            }
            else {
		length=largeFontSize;
		hzone=fontColumns;
            }
            // Only the horizontal anchor is applied, and y is used as the glyph top. HCENTER moves
            // left by half a cell per character, using 15>>1 = 7, so a 9-letter title at x 160
            // starts at 97. RIGHT moves left by the full width, and any other anchor starts at x.
            if(anchor==(Graphics.HCENTER | Graphics.TOP)) {
		s=x-text.length()*(length>>1);
            }
            else if((anchor==(Graphics.RIGHT | Graphics.TOP))||(anchor==(Graphics.RIGHT | Graphics.BOTTOM))) {
		s=x-text.length()*length;
            }

            for(int ti=0; ti < text.length(); ti++) {
		int fontChar;
		// Glyph index: '.' is 36, digits '0' to '9' are 26 to 35 (48-22 = 26), and letters of
		// either case are 0 to 25. The switch then sets a few punctuation marks to their own
		// cells.
		if(text.charAt(ti)=='.') {
		    fontChar=36;
		}
		else {
		    if((text.charAt(ti)>='0')&&(text.charAt(ti)<='9')) {
			fontChar=text.charAt(ti)-22;
		    }
		    else if(((text.charAt(ti)) >= 'a') && ((text.charAt(ti)) <= 'z')) {
			fontChar=text.charAt(ti)-'a';
		    }
		    else {
			fontChar=text.charAt(ti)-'A';
		    }
		    switch(text.charAt(ti)) {
		    case '$':
			fontChar=31;
			break;
		    case '%':
			fontChar=42;
			break;
		    case ',':
			fontChar=30;
			break;
		    case '.':
			fontChar=29;
			break;
		    case ':':
			fontChar=28;
			break;
		    case '[':
			fontChar=26;
			break;
		    case ']':
			fontChar=27;
			break;
		    default:
			break;
		    }
		}

		// The cell column is the index modulo the row width and the cell row is the quotient. In
		// the large font 'K' is 10, giving column 3 and row 1, so xaddr is 45 and yaddr is 15.
		int xaddr=(fontChar-(fontChar/hzone)*hzone)*length;
		int yaddr=(fontChar/hzone)*length;
		// Clips to one cell, then draws the whole font image shifted so the wanted cell falls
		// inside the clip.
		g.setClip(s+(ti*length) , y, length, length );
		g.drawImage(fonts[fontType], s+(ti*length)-xaddr , y-yaddr, Graphics.LEFT | Graphics.TOP);
	    }
        }
        g.setClip(0, 0, 320, 240);
    }

    // splits the text into lines at '~' and at word breaks; returns the line count
    private int wrapText(String rText,int maxWidth) {
        // Measures each line as characters times the 9 px medium cell, so a line breaks once it
        // reaches 32 characters (31*9 = 279 < 280). Returns the number of lines stored in
        // linesToDraw; at most 200 fit.
        String tempLine = "";
	linesToDraw = new String[200];
        int rcount = 0;
        int lastCharPos = 0;
        int lastCharCount = 0;
        int tempBreakPos = 0;
	for(int i = 0; i < rText.length(); i++) {
	    char temp = rText.charAt(i);
	    tempBreakPos++;
	    tempLine = tempLine + rText.charAt(i);
	    int lineWidth = tempLine.length()*mediumFontSize;
	    //cheking for shifting of words
	    if((temp == ' ') || (temp == '.') || (temp == '!') || (temp=='?') || (temp==',') || (temp=='-') || (temp=='=')) {
		// Remembers the last space or punctuation mark so an over-long line can break after it.
		lastCharPos = i;
		lastCharCount  = tempBreakPos;
	    }
	    if(temp == '~') {
		// '~' ends the current line without including the '~'. A '~' that starts a line adds no
		// line, so '~~' gives one break, not an empty line.
		if(tempBreakPos != 1) {
		    if(tempLine.length() > 0) {
			linesToDraw[rcount] = tempLine.substring(0, tempLine.length() - 1);
		    }
		    else {
			linesToDraw[rcount] = "";
		    }
		    rcount++;
		}
		tempLine = "";
		tempBreakPos = 0;
		lastCharCount = 0;
	    }
	    // A line is cut when it reaches 280 px or the text ends. At the end, a line that still
	    // fits is stored whole and the count is returned, so text ending in '~' ends with one
	    // empty line.
	    if((lineWidth >= 280)||(i >= rText.length() - 1)) {
		// With no break point in the line, all but the last character are stored and i steps back,
		// so that character starts the next line.
		if(lastCharCount <= 0) {
		    if(lineWidth < 280) {
			linesToDraw[rcount] = tempLine.substring(0,tempLine.length());
			return rcount + 1;
		    }
		    if(tempLine.length()>0){
			linesToDraw[rcount] = tempLine.substring(0, tempLine.length() - 1);
		    }
		    else {
			linesToDraw[rcount] = "";
		    }
		    i--;
		    rcount++;
		    tempLine = "";
		    tempBreakPos = 0;
		    lastCharCount = 0;
		}
		else {
		    if(lineWidth < 280) {
			linesToDraw[rcount] = tempLine.substring(0, tempLine.length());
			return rcount + 1;
		    }
		    // Otherwise the line ends just after the last break point, including it, and scanning
		    // resumes after that point.
		    linesToDraw[rcount] = tempLine.substring(0, lastCharCount);
		    i=lastCharPos;
		    rcount++;
		    tempLine = "";
		    tempBreakPos = 0;
		    lastCharCount = 0;
		}
	    }
        }
        return rcount;
    }

    private void drawHelpLines(Graphics g,int x,int y,int anchor,int lineColor,int width) {
	g.setColor(0xff0000);
        int lineHeight = mediumFontHeight+8;
	// Lines are 17 px apart (9+8) starting at y 60, and 150/17 = 8 lines fit; the arrows and the
	// scroll limits read the visibleLines value set here.
	visibleLines=150/lineHeight;
        for(int i = startLine; i < startLine + visibleLines; i++) {
            if(linesToDraw[i] != null) {
                g.drawString(linesToDraw[i],160,60 + ((i - startLine)*lineHeight), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void drawArrows(Graphics g) {
        if(startLine > 0) {
	    // The left half of the arrow image is shown at the top when lines are hidden above.
	    g.setClip(154,0, arrow.getWidth()/2,arrow.getHeight());
	    g.drawImage(arrow,154, 0, Graphics.TOP | Graphics.LEFT);
        }

        if((startLine + visibleLines) < numlines) {
	    // The right half, drawn right-anchored at x 172, is shown at the bottom when lines remain
	    // below.
	    g.setClip(172-arrow.getWidth()/2,240-arrow.getHeight(), arrow.getWidth()/2, arrow.getHeight());
	    g.drawImage(arrow,172, 240-arrow.getHeight(), Graphics.TOP | Graphics.RIGHT );
        }
        g.setClip(0,0,320,240);
    }

    private void drawHighScoreMenu(Graphics g) {
        try {
            g.drawImage(backImage, 0, 0, 0);
            for(int i = 0; i < menuItemCount; i++) {
		if(i == currentSelection) {
		    cursorSprite.setPosition(160 + menuItems[4][i].length()*largeFontSize/2, startY - 15 + (i * (menuItemHeight+menuItemGap)) + 6);
		    cursorSprite.paint(g);
		}
		drawText(g, menuItems[4][i],160,startY+(i*(menuItemHeight+menuItemGap)),Graphics.HCENTER|Graphics.TOP,LARGE_FONT);
            }
            cursorSprite.nextFrame();
        }
        catch(Exception e) {
	    System.out.println("in drawMenuScreens : "+e);
        }
    }

    // the game loop: input, update and repaint once every FRAME_DELAY ms
    public final void run() {
        while(!stopped) {
	    try {
		long tickStart = System.currentTimeMillis();
		// Read once per tick: the held-key bits drive player movement, while the single press in
		// key drives menus.
		keyStates = getKeyStates();
		if(state==GAME_RUNNING) {
		    // A dying player gets no movement input.
		    if(playerSprite.state!=SPRITE_DYING) {
			playerSprite.handleInput(keyStates);
		    }
		}
		// check input
		if(keyPressed) {
		    if(state==LOGO_STATE) {
			// A press skips only the second splash image; during the first one it is cleared and
			// ignored.
			if(splashFrame==1) {
			    state = MAIN_MENU;
			    initMenu();
			    sound.play(0);
			}
		    }
		    else if(key != -6 && getGameAction(key) != FIRE) {
			// -6 and FIRE select and are handled in the else branch below. Every other press lands
			// here: -7 backs out of the screen, -2 moves down, and the game actions UP, LEFT and
			// RIGHT scroll, jump or change the volume.
			if(key == -7) {
			    switch(state) {
			    case HIGH_SCORES:
				state = MAIN_MENU;
				initMenu();
				break;
			    case EXIT_SCREEN:
				// If opened from the pause menu (choice 0), back returns there; if opened from the
				// main menu, it goes to the main menu.
				if(choice == 0) {
				    state = PAUSE_MENU;
				    initMenu();
				    break;
				}
				state = MAIN_MENU;
				initMenu();
				break;
			    case GAME_RUNNING:
				// Back pauses the game; pauseStartTime lets resume add the paused span to
				// timeDiff.
				state = PAUSE_MENU;
				initMenu();
				pauseStartTime = System.currentTimeMillis();
				break;
			    case HELP_SCREEN:
			    case ABOUT_CREDITS:
				state = MAIN_MENU;
				initMenu();
				break;
			    case SOUND_SCREEN:
				// Keeps the chosen volume but reloads level and score from the save before
				// writing, so a visit from the main menu changes only the stored volume.
				if(returnMode==0) {
				    switchvol=volume;
				    loadGame();
				    volume=switchvol;
				    saveGame();
				    state = MAIN_MENU;
				    initMenu();
				    break;
				}
				// In a game, the level and score being played are saved with the volume.
				saveGame();
				state = PAUSE_MENU;
				initMenu();
				break;
			    case HIGH_SCORE_ENTRY:
				// At least one character is needed; the score then replaces the lowest entry and
				// the table is shown.
				if(nameIndex>0) {
				    nameEntryOpen=false;
				    System.gc();
				    insertScore(score);
				    state = HIGH_SCORES;
				}
				break;
			    default:
				break;
			    }
			}
			else if(key == -2) {
			    // Down wraps from the last menu item to the first.
			    if(state>=MAIN_MENU && state<=PAUSE_MENU) {
				if(currentSelection >= menuItemCount-1) {
				    currentSelection = 0;
				}
				else {
				    currentSelection++;
				}
			    }
			    else if(state==ABOUT_CREDITS) {
				// The about text may scroll three lines past its end; the help text stops once its
				// last line is visible.
				if(startLine+visibleLines < numlines+3) {
				    startLine++;
				}
			    }
			    else if(state==HELP_SCREEN) {
				if(startLine+visibleLines < numlines) {
				    startLine++;
				}
			    }
			    else if(state==HIGH_SCORE_MENU) {
				if(currentSelection >= menuItemCount-1) {
				    currentSelection = 0;
				}
				else {
				    currentSelection++;
				}
			    }
			}
			else if(getGameAction(key) == UP) {
			    if(state>=MAIN_MENU && state<=PAUSE_MENU) {
				if(currentSelection <= 0) {
				    currentSelection = menuItemCount-1;
				}
				else {
				    currentSelection--;
				}
			    }
			    else if(state==ABOUT_CREDITS) {
				if(startLine > 0) {
				    startLine--;
				}
			    }
			    else if(state==HELP_SCREEN && startLine > 0) {
				startLine--;
			    }
			    // UP is also the jump key. It asks for the air jump while the player has not landed
			    // since the last jump and the key was released since the last press.
			    if(!playerSprite.landed && !alreadyPressed) {
				jumpRequested = true;
			    }
			}
			else if(getGameAction(key) == LEFT) {
			    // Volume moves in steps of 10 within 0 to 100 and is passed to the player at once.
			    if(state==SOUND_SCREEN && volume != 0) {
				volume -= 10;
				sound.setVolume(volume);
			    }
			}
			else if(getGameAction(key) == RIGHT) {
			    if(state==SOUND_SCREEN && volume < 100) {
				volume += 10;
				sound.setVolume(volume);
			    }
			}
			else if(key == KEY_POUND && state == GAME_RUNNING) {
			    // '#' ends the current level
			    startTime = 0;
			    // Zeroing startTime makes the next time check see far more than maxTime seconds,
			    // so the update step moves to BONES_INFO on level 18 as well.
			    if(level == 18) {
				level = 18;
			    }
			    else {
				state = BONES_INFO;
			    }
			}
		    }
		    else {
			// Select acts on the highlighted item or confirms the current screen.
			switch(state) {
			case MAIN_MENU:
			    switch(currentSelection) {
			    case 0:
				state = START_MENU;
				initMenu();
				break;
			    case 1:
				returnMode=0;
				state = SOUND_SCREEN;
				break;
			    case 2:
				state = HIGH_SCORES;
				break;
			    case 3:
				// The text is wrapped once when the screen opens, and the view starts at its top.
				numlines = wrapText(helpString, 280);
				startLine = 0;
				state = HELP_SCREEN;
				break;
			    case 4:
				numlines = wrapText(creditsInfo, 280);
				startLine = 0;
				state = ABOUT_CREDITS;
				break;
			    case 5:
				choice=1;
				state = EXIT_SCREEN;
				break;
			    default:
				break;
			    }
			    break;
			case START_MENU:
			    switch(currentSelection) {
			    case 0:
				// NEW_GAME and CONTINUE_GAME are handled by the update step of this same tick,
				// which sets up the game and moves to LEVEL_COMPLETED.
				state=NEW_GAME;
				break;
			    case 1:
				state=CONTINUE_GAME;
				break;
			    case 2:
				state = MAIN_MENU;
				initMenu();
				break;
			    default:
				break;
			    }
			    break;
			case OPTIONS_MENU:
			    switch(currentSelection) {
			    case 0:
				state=SOUND_SCREEN;
				break;
			    case 1:
				state = HIGH_SCORE_MENU;
				break;
			    case 2:
				state = MAIN_MENU;
				initMenu();
				break;
			    default:
				break;
			    }
			    break;
			case PAUSE_MENU:
			    switch(currentSelection) {
			    case 0:
				// Resume adds the pause length to timeDiff so paused time is not counted.
				timeDiff+=System.currentTimeMillis() -pauseStartTime;
				state = GAME_RUNNING;
				break;
			    case 1:
				returnMode=1;
				state=SOUND_SCREEN;
				break;
			    case 2:
				choice=0;
				state = EXIT_SCREEN;
				break;
			    default:
				break;
			    }
			    break;
			case EXIT_SCREEN:
			    // From the pause menu, confirming abandons the game and returns to the main menu
			    // with its music.
			    if(choice == 0) {
				state = MAIN_MENU;
				sound.play(0);
				initMenu();
				break;
			    }
			    // From the main menu, the volume is saved along with the stored level and score,
			    // and stopping the loop makes run destroy the midlet.
			    switchvol=volume;
			    loadGame();
			    volume=switchvol;
			    saveGame();
			    stopped = true;
			    break;
			case BONES_INFO:
			    // Advances to the next level, or ends the game after level 18.
			    if(level != 18) {
				level++;
				state=LEVEL_COMPLETED;
				break;
			    }
			    state=GAME_OVER;
			    break;
			case INFORMATION:
			    // Returns to the screen that hideNotify replaced.
			    state = returnState;
			    break;
			case LEVEL_COMPLETED:
			    // Starts the level shown. It clears timing and catches, and drops the layer
			    // manager, lifts and bonus sprite so loadLevelBackground and createMap rebuild
			    // them for the new level. It then stops the music and plays track 1, and sets
			    // startTime last so loading time is not counted.
			    startTime = 0;
			    timerX = 0;
			    timeDiff=0;
			    pauseStartTime=0;
			    catchCount=0;
			    layerManager=null;
			    platformSprite=null;
			    bonusSprite=null;
			    loadLevelBackground();
			    createMap();
			    System.gc();
			    sound.stop();
			    sound.play(1);
			    startTime = System.currentTimeMillis();
			    state = GAME_RUNNING;
			    break;
			case GAME_OVER:
			    // A score equal to or above the lowest of the five qualifies; name entry then
			    // starts from a blank buffer.
			    if(score>=highScores[maxPlayers-1]) {
				state = HIGH_SCORE_ENTRY;
				nameEntryOpen=true;
				for(int i = 0; i < maxNameSize; i++) {
				    nameChars[i] = ' ';
				}
				nameIndex = 0;
				duplicateKeyCount = 0;
				lastKey = -1;
				break;
			    }
			    state = HIGH_SCORES;
			    break;
			default:
			    break;
			}
		    }
		    keyPressed = false;
		}

		// update state
		try {
		    switch(state) {
		    case LOGO_STATE:
			// The first image shows for logoDelay, then the second for another logoDelay, then the
			// main menu opens with track 0.
			if(splashFrame==0){
			    if (System.currentTimeMillis() - logoTimer > logoDelay) {
				splashFrame=1;
				logoTimer=System.currentTimeMillis();
			    }
			    break;
			}
			if(System.currentTimeMillis() - logoTimer > logoDelay) {
			    state = MAIN_MENU;
			    initMenu();
			    sound.play(0);
			}
			break;
		    case GAME_RUNNING:
			// Physics runs first, then the hit checks test the moved position.
			playerSprite.updatePhysics();
			playerSprite.checkHits();
			try{
			    switch (level) {
			    case 2:
				for(int i=0; i<4; i++){
				    rainSprites[i].nextFrame();
				}
				// Between 42 and 60 s the rainbow alpha rises by 1 per tick up to 50, which takes
				// 45 ticks from 5, about 2.3 s.
				if ((timerX>=42) && (timerX<=60) && rainbowAlpha<50){
				    rainbowAlpha++;
				}
				break;
			    case 5:
			    case 9:
			    case 10:
			    case 12:
			    case 13:
			    case 16:
			    case 17:
			    case 18:
				for(int i=0; i<8; i++){
				    // Each flake falls 4 to 13 px per tick; once it is more than its own height
				    // past y 240, it restarts at y -10.
				    int y = 4 + Math.abs(rgen.nextInt() % 10);
				    snowY[i]+=y;
				    if(snowY[i] > 240+snowFlakes[i].getHeight()){
					snowY[i] = -10;
					// x is a random remainder by 320 less the flake width, made non-negative by
					// Math.abs.
					snowX[i] = Math.abs(rgen.nextInt()%320-snowFlakes[i].getWidth());
				    }
				}
				break;
			    default:
				break;
			    }
			}
			catch(Exception e){
			    System.out.println("caught in update level features "+e);
			}
			// moving platforms carry the player when landed on
			if(platformSprite!=null){
			    for(int i = 0; i < platformSprite.length; i++) {
				// Set when the player lands on this lift this tick, so the player is carried with
				// the lift's move below.
				boolean collision = false;

				// The player lands on a lift only while falling, overlapping it and within its
				// horizontal span for the facing direction. On landing it switches to walking.
				if(platformSprite[i].collidesWith(playerSprite, false)&&
				   (playerSprite.state==SPRITE_FALLING) &&
				   ( (playerSprite.facingRight && (playerSprite.getX() <
								   (platformSprite[i].getX() + platformSprite[i].getWidth())))||
				     ((!playerSprite.facingRight) && ((playerSprite.getX()+((playerSprite.getWidth()*3)/4)) >
								      platformSprite[i].getX())) ) ) {
				    collision = true;
				    playerSprite.state=SPRITE_WALKING;
				    playerSprite.setFrameSequence(PlayerSprite.walkFrames);
				    playerSprite.setFrame(0);
				}

				// platformMovingDown true moves the lift down (y increases). A landed player is moved with it,
				// standing on its top edge.
				if(platformMovingDown[i]) {
				    platformSprite[i].setPosition(platformSprite[i].getX(), platformSprite[i].getY() + platformSpeed[i]);
				    if(collision) {
					// The reference y becomes the lift's new y less half the player height, plus 4
					// px, so the player rides the lift.
					playerSprite.setRefPixelPosition(playerSprite.getRefPixelX(), platformSprite[i].getY() - (playerSprite.getHeight()/2)+4);
				    }
				}
				else {
				    platformSprite[i].setPosition(platformSprite[i].getX(), platformSprite[i].getY() - platformSpeed[i]);
				    if(collision) {
					playerSprite.setRefPixelPosition(playerSprite.getRefPixelX(), platformSprite[i].getY() - (playerSprite.getHeight()/2)+4);
				    }
				}

				// A lift turns once it reaches the bottom or top limit. At speed 5 from y 48 it
				// passes 256 after 42 ticks (48 + 210 = 258) and turns back up.
				if(platformSprite[i].getY() >= platformBottomY[i]) {
				    platformMovingDown[i] = false;
				}
				else if(platformSprite[i].getY() <= platformTopY[i]) {
				    platformMovingDown[i] =true;
				}
			    }
			}
			for(int i = 0; i < butterflies.length; i++) {
			    // While a qualifying bone is captured, the bonus popup advances and follows the
			    // hit point in screen coordinates. At its last frame it is hidden and replaced;
			    // paint makes the same check.
			    if(butterflies[i].captured&&((butterflies[i].kind==2)||(bonusType==2))) {
				bonusSprite.nextFrame();
				bonusSprite.setPosition( playerSprite.hitX - cameraX, playerSprite.hitY);
				if(bonusSprite.getFrame()==bonusSprite.getFrameSequenceLength()-1) {
				    bonusSprite.setVisible(false);
				    bonusType=1;
				    createTimeBonusSprite();
				}
			    }
			}

			for(int i = 0; i < bonusFlyCount; i++) {
			    // Flies and hornets move from a fresh random value each tick.
			    bonusFlies[i].move(rgen.nextInt());
			}

			for(int i = 0; i < hornetCount; i++) {
			    hornets[i].move(rgen.nextInt());
			}
			// The view follows cameraX after this tick's player moves.
			layerManager.setViewWindow( cameraX, 0, 320, 240 );

			// time check
			timerX = (int) ((System.currentTimeMillis() - (startTime+timeDiff)) / 1000L);
			// Once past the limit, the level ends with the details screen.
			if(timerX>maxTime) {
			    state=BONES_INFO;
			}
			break;
		    case NEW_GAME:
			// A new game starts at level 1 with score 0 and 5 lives; LEVEL_COMPLETED then waits
			// for select to build the level.
			level=1;
			score=0;
			lives=5;
			state=LEVEL_COMPLETED;
			break;
		    // Continue takes level and score from the save file. loadGame runs after score is set,
		    // so the stored score wins, and the saved level is built by the same reset path.
		    case CONTINUE_GAME:
			score = 0;
			lives = 5;
			// A popup left over from the last game is hidden, so paint does not finish an old life
			// loss in the new game.
			if(lifeLostSprite.isVisible()){
			    lifeLostSprite.setVisible(false);
			}
			loadGame();
			state = LEVEL_COMPLETED;
			break;
		    case GAME_OVER:
			System.gc();
			break;
		    default:
			break;
		    }
		}
		catch(Exception p) {
		    System.out.println("in update game :"+p);
		}
		if(isShown()) {
		    // While the canvas is shown, the menu and info screens restart track 0 if it is not
		    // playing, and the pause menu stops the music. Play, logo and exit leave the music as
		    // it is.
		    if((state!=GAME_RUNNING)&&(state!=LOGO_STATE)&&(state!=PAUSE_MENU)&&(state!=EXIT_SCREEN)) {
			if(sound.players[0].getState() != Player.STARTED ) {
			    sound.play(0);
			}
		    }
		    else if(state==PAUSE_MENU) {
			sound.stop();
		    }
		}
		repaint();
		// Sleeps for the rest of the 50 ms tick.
		int delta = (int)(System.currentTimeMillis() - tickStart);
		if(delta < FRAME_DELAY ) {
		    try {
			Thread.sleep(FRAME_DELAY - delta);
		    }
		    catch(InterruptedException ie ) {
			// An interrupt ends the loop.
			stopped = true;
			sound.stop();
		    }
		}
	    }
	    catch (Exception e) {
		System.out.println("Exception caught :"+e);
	    }
        }
        // After the loop ends, the music stops and the midlet is destroyed.
        sound.stop();
        midlet.destroyApp(true);
    }

    /**
     * The map's x in layer coordinates, -128 after createMap.
     */
    final int getMapX() {
        return map.getX();
    }

    /**
     * true scrolls left. The target cameraDelta moves 4 px per call while the player falls and 12
     * otherwise. The camera then closes a third of the gap plus 1, so a 12 px gap moves 5 px.
     */
    final void scrollView(boolean direction) {
        if(direction) {
	    if(playerSprite.state==SPRITE_FALLING) {
		cameraDelta -= 4;
	    }
	    else {
		cameraDelta -= 12;
	    }
	    if(cameraX < cameraDelta) {
		cameraX += (cameraDelta - cameraX) / 3 + 1;
	    }
	    else if(cameraX > cameraDelta) {
		cameraX -= (cameraX - cameraDelta) / 3 + 1;
	    }
        }
        else {
	    if(playerSprite.state==SPRITE_FALLING) {
		cameraDelta += 4;
	    }
	    else {
		cameraDelta += 12;
	    }
	    if(cameraX< cameraDelta) {
		cameraX += (cameraDelta - cameraX) / 3 + 1;
	    }
	    else if(cameraX > cameraDelta) {
		cameraX -= (cameraX - cameraDelta) / 3 + 1;
	    }
        }
    }

    //  Check if the level can continue scrolling

    final boolean canScrollRight() {
        // Scrolling stops 10 px before each limit: right while cameraX < 694, left while cameraX >
        // -118.
        return (cameraX < maxCameraX-10);
    }

    final boolean canScrollLeft() {
        return (cameraX >minCameraX+10);
    }

    /**
     * Shows every hidden bone again at a new kind and position, re-rolled against earlier bones
     * and the map, and resets catchCount.
     */
    private void respawnBones() {
        for(int i = 0; i < butterflies.length; i++) {
            if(!butterflies[i].isVisible()) {
		butterflies[i].setVisible(true);
                butterflies[i].captured = false;
		for(int k = -1; k < i; k++) {
                    do {
			butterflies[i].chooseKind(rgen.nextInt());
                    }
                    while((k >= 0 && butterflies[i].collidesWith(butterflies[k], true)) ||
			  butterflies[i].collidesWith(map, true));
		}
		catchCount = 0;
            }
        }
    }

    /**
     * When the canvas is hidden, the music stops except in the logo, play and info screens. Play
     * becomes the pause menu with the pause time noted. Every other screen except logo, pause and
     * INFORMATION is replaced by INFORMATION, which remembers where to return.
     */
    protected final void hideNotify() {
        if((state!=LOGO_STATE)&&(state!=GAME_RUNNING)&&(state!=INFORMATION)) {
	    sound.stop();
        }
        if(state==GAME_RUNNING) {
	    pauseStartTime=System.currentTimeMillis();
	    state=PAUSE_MENU;
	    initMenu();
	    return;
        }
        if((state!=LOGO_STATE)&&(state!=GAME_RUNNING)&&(state!=PAUSE_MENU)&&(state!=INFORMATION)) {
	    returnState = state;
	    state = INFORMATION;
        }
    }

    /**
     * Requests a repaint of the current state when the canvas is shown again.
     */
    protected final void showNotify() {
        repaint();
    }

    /**
     * Creates db2 and adds record 1 as three ints (level 1, score 0, volume 20), 12 bytes in all;
     * the same values go into the fields. The store is left open for the constructor's finally
     * block to close.
     */
    private void initSaveFile() {
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	DataOutputStream dataOut = new DataOutputStream(outputStream);
	try {
	    saveStore = RecordStore.openRecordStore("db2", true);
	    level=1;
	    score=0;
	    volume=20;
	    dataOut.writeInt(level);
	    dataOut.writeInt(score);
	    dataOut.writeInt(volume);
	}
        catch(Exception e) {
	    System.out.println("caught in create new record store" +e);
        }
        byte[] data = outputStream.toByteArray();
	try {
	    saveStore.addRecord(data, 0, data.length);
	    dataOut.close();
	}
        catch(RecordStoreException e) {
	    System.out.println("caught in adding the record to record store "+e);
        }
        catch(IOException e) {
	    System.out.println(" caught here"+e);
        }
    }

    private void saveGame() {
        try{
	    // Creates the store if it is missing, so the open below finds it.
	    RecordStore.openRecordStore("db2", true).closeRecordStore();
        }
        catch(Exception e) {
	    System.out.println(" caught in save"+e);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outputStream);
        try {
	    dataOut.writeInt(level);
	    dataOut.writeInt(score);
	    dataOut.writeInt(volume);
        }
        catch(Exception e) {
	    System.out.println(" caught in save "+e);
        }
        byte[] data = outputStream.toByteArray();
        try {
	    saveStore = RecordStore.openRecordStore("db2", true);
	    // Overwrites record 1 with the three ints in the order loadGame reads them.
	    saveStore.setRecord(1, data, 0, data.length);
        }
        catch(Exception e) {
	    System.out.println("caught in adding the record to record store in save "+e);
        }
	try {
	    saveStore.closeRecordStore();
	    dataOut.close();
	}
        catch(Exception e) {
	    System.out.println(" caught in save 0"+e);
        }
    }

    /**
     * Reads level, score and volume from record 1 in the order written. If a read fails, the
     * fields read before it keep their new values and the rest stay as they were.
     */
    private void loadGame() {
        try{
	    saveStore = RecordStore.openRecordStore("db2", true);
        }
        catch(Exception e) {
	    System.out.println(" caught in load "+e);
        }
        try {
	    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(1)));
	    level = inputStream.readInt();
	    score = inputStream.readInt();
	    volume = inputStream.readInt();
	    saveStore.closeRecordStore();
	    inputStream.close();
        }
        catch(RecordStoreException e) {
	    System.out.println(" caught in load 1"+e);
        }
        catch(Exception f) {
	    System.out.println(" caught in load 2 "+f);
        }
    }

    private void populateHighScores() {
        try {
	    // An empty store gets five default entries and no enumeration.
	    if (highScoreStore.getNumRecords() == 0) {
		writeHighScores(true);
		return;
	    }
	    // Records come in ascending order by compare and fill slots 4 down to 0, so slot 0 gets
	    // the highest score.
	    RecordEnumeration re = highScoreStore.enumerateRecords(null, this, false);
	    int slot = maxPlayers-1;
	    while( re.hasNextElement()) {
		byte[] record = re.nextRecord();
		DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream(record, 0, record.length));
		highScores[slot] = inputStream.readInt();
		highScoreNames[slot] = inputStream.readUTF();
		inputStream.close();
		slot--;
	    }
	    highScoreStore.closeRecordStore();
        }
        catch(Exception e) {
	    System.out.println("caught in populate records "+e);
        }
    }

    private void writeHighScores(boolean populate) {
        try {
	    if(!populate) {
		// For a rewrite, the store is deleted and recreated, then all five current entries are
		// added and read back sorted. Deleting requires the store to be closed, and the previous
		// populate or write leaves it closed.
		RecordStore.deleteRecordStore("HighScore");
		highScoreStore = RecordStore.openRecordStore("HighScore", true);
	    }
	    for(int i = 0; i < maxPlayers; i++) {
		if(populate) {
		    // Defaults: name XXXXXX and score 0 in every slot.
		    highScoreNames[i] ="XXXXXX";
		    highScores[i] = 0;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream( outputStream );
		dataOut.writeInt(highScores[i]);
		dataOut.writeUTF(highScoreNames[i]);
		dataOut.close();
		byte[] data = outputStream.toByteArray();
		highScoreStore.addRecord(data, 0, data.length);
	    }
	    if (!populate ) {
		RecordEnumeration re = highScoreStore.enumerateRecords(null, this, false);
		int slot = maxPlayers-1;
		while( re.hasNextElement()) {
		    byte[] record = re.nextRecord();
		    DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream(record, 0, record.length));
		    highScores[slot] = inputStream.readInt();
		    highScoreNames[slot] = inputStream.readUTF();
		    inputStream.close();
		    slot--;
		}
	    }
	    highScoreStore.closeRecordStore();
        }
        catch(Exception e) {
	    System.out.println( "Record Store Writing exception "+e );
        }
    }

    private void insertScore(int finalScore) {
        // The new score replaces the lowest slot, then writeHighScores re-sorts. With 500, 400,
        // 300, 200, 100 and a new 250, the table becomes 500, 400, 300, 250, 200.
        highScores[maxPlayers-1] = finalScore;
        // The name keeps its trailing spaces and is stored as six characters.
        highScoreNames[maxPlayers-1] = new String(nameChars);
        try {
	    writeHighScores(false);
        }
        catch (Exception e) {
	    System.out.println(" error in insert score "+e);
        }
    }

    /**
     * Orders records by their raw bytes, read as unsigned, so the leading score int orders them by
     * value and equal scores by name.
     */
    public final int compare(byte[] rs1,byte[] rs2) {
        int v = 0;
        for(int i = 0; v == 0 && i < rs1.length && i < rs2.length; i++) {
	    v = (rs1[i] & 0xff) - (rs2[i] & 0xff);
        }
        if (v == 0) {
	    return RecordComparator.EQUIVALENT;
        }
        if (v < 0) {
	    return RecordComparator.PRECEDES;
        }
        return RecordComparator.FOLLOWS;
    }

    /**
     * Text entry for the high-score name, up to 6 characters, from letter and digit keys. Letter
     * codes, and digits other than 1, 8 and 9, are stored as they are.
     * Repeating the same key while lastKeyTime is ahead of now replaces the last character, and any
     * release clears alreadyPressed so the next UP can jump.
     */
    protected final void keyReleased(int keyCode) {
	// Any release clears alreadyPressed, which lets the next UP request an air jump.
	alreadyPressed=false;
        if(state==HIGH_SCORE_ENTRY && nameEntryOpen) {
	    if(((keyCode>='a')&&(keyCode<='z'))||((keyCode>='A')&&(keyCode<='Z'))||((keyCode>=KEY_NUM0)&&(keyCode<=KEY_NUM9))) {
		// the same key pressed again quickly cycles through its letters
		if(lastKey == keyCode && lastKeyTime > System.currentTimeMillis() && nameIndex > 0) {
		    nameIndex--;
		    duplicateKeyCount++;
		    lastKeyTime = System.currentTimeMillis();
		    lastKey = keyCode;
		    switch(keyCode) {
		    case KEY_NUM7:
			if(duplicateKeyCount < 4) {
			    nameChars[nameIndex] = (char)keyCode;
			    nameIndex++;
			    return;
			}
			if(duplicateKeyCount == 4) {
			    nameChars[nameIndex] = (char)keyCode;
			    nameIndex++;
			    return;
			}
			duplicateKeyCount = 0;
			nameChars[nameIndex] = (char)keyCode;
			nameIndex++;
			return;
		    case KEY_NUM8:
			if(duplicateKeyCount < 3) {
			    nameChars[nameIndex] = (char)('T'+duplicateKeyCount);
			    nameIndex++;
			    return;
			}
			if(duplicateKeyCount == 3) {
			    nameChars[nameIndex] = (char)keyCode;
			    nameIndex++;
			    return;
			}
			duplicateKeyCount = 0;
			nameChars[nameIndex] = 'T';
			nameIndex++;
			return;
		    case KEY_NUM9:
			if(duplicateKeyCount < 4) {
			    nameChars[nameIndex] = (char)('W'+duplicateKeyCount);
			    nameIndex++;
			    return;
			}
			if(duplicateKeyCount == 4) {
			    nameChars[nameIndex] = (char)keyCode;
			    nameIndex++;
			    return;
			}
			duplicateKeyCount = 0;
			nameChars[nameIndex] = 'W';
			nameIndex++;
			return;
		    default:
			if(duplicateKeyCount < 3) {
			    nameChars[nameIndex] = (char)keyCode;
			    nameIndex++;
			    return;
			}
			if(duplicateKeyCount == 3) {
			    nameChars[nameIndex] = (char)keyCode;
			    nameIndex++;
			    return;
			}
			duplicateKeyCount = 0;
			nameChars[nameIndex] = (char)keyCode;
			nameIndex++;
			return;
		    }
		}
		// A new character is taken while fewer than six are entered; the key and the time are
		// recorded and the repeat count is cleared. KEY_NUM1 writes '-', KEY_NUM8 writes 'T' and
		// KEY_NUM9 writes 'W'.
		if(nameIndex < maxNameSize) {
		    duplicateKeyCount = 0;
		    lastKeyTime = System.currentTimeMillis();
		    lastKey = keyCode;
		    switch(keyCode) {
		    case KEY_NUM1:
			nameChars[nameIndex] = '-';
			nameIndex++;
			return;
		    case KEY_NUM8:
			nameChars[nameIndex] = 'T';
			nameIndex++;
			return;
		    case KEY_NUM9:
			nameChars[nameIndex] = 'W';
			nameIndex++;
			return;
		    default:
			nameChars[nameIndex] = (char)keyCode;
			nameIndex++;
			return;
		    }
		}
	    }
	    else {
		// These codes delete the last character and put a space in its slot.
		if(((keyCode==-8)||(keyCode==-23)||(keyCode==8)||(keyCode==-6)) && (nameIndex > 0)) {
		    nameIndex--;
		    nameChars[nameIndex] = ' ';
		    lastKeyTime = System.currentTimeMillis();
		    return;
		}
		// -4 only refreshes lastKeyTime.
		if(keyCode==-4) {
		    lastKeyTime=System.currentTimeMillis();
		    return;
		}
		// With at least one character, these codes close entry by clearing nameEntryOpen.
		if(((keyCode == -5) || (keyCode == -6)) && (nameIndex > 0)) {
		    nameEntryOpen=false;
		}
	    }
        }
    }

    // replaces the alpha of every non-transparent pixel
    private static Image tintImage(Image im,int alpha,int w,int h) {
        // Reads w*h ARGB pixels, so w and h must match the image size.
        int [] rgbArray = new int[w * h];
        im.getRGB(rgbArray, 0,w, 0, 0,w,h);
        for(int i=rgbArray.length-1;i>=0;i--) {
	    int pixelAlpha = rgbArray[i] >>> 24;
	    if(pixelAlpha !=0) {
		// & binds before |, so the RGB is kept and the alpha replaced: with alpha 150, 0xFF336699
		// becomes 0x96336699. Fully transparent pixels stay transparent.
		rgbArray[i] = alpha<< 24 | rgbArray[i] & 0xffffff;
	    }
        }
        return Image.createRGBImage(rgbArray,w, h,true);
    }

    // adds the same amount to each colour channel, wrapping within the channel
    private static Image shiftImageColors(Image im, int amount,int w,int h) {
        int greenShift = amount << 8;
        int redShift = amount << 16;
        int[] rgbArray = new int[w*h];
        im.getRGB(rgbArray, 0, w, 0, 0,w,h);

        for( int i = rgbArray.length-1; i >= 0; i--) {
	    // Each channel is added to and masked on its own, so any carry is discarded: a channel of
	    // 0xF0 plus 30 gives 0x10E, which is kept as 0x0E.
	    rgbArray[i] = (rgbArray[i]+ redShift & 0x00ff0000 ) | (rgbArray[i]+ greenShift & 0x0000ff00 ) | ((rgbArray[i]+ amount) & 0x000000ff);
        }
        // Alpha is dropped and the result is created without alpha, so the image is fully opaque.
        return Image.createRGBImage(rgbArray,w, h, false);
    }

	/**
	 * In the four menu states, a held key steps the cursor animation until frame 3, then holds it
	 * there.
	 */
	protected final void keyRepeated(int keyCode) {

		if((state==MAIN_MENU)||(state==PAUSE_MENU)||(state==START_MENU)||(state==OPTIONS_MENU)){
			if(cursorSprite.getFrame() ==3){
			   cursorSprite.setFrame(3);
			}
			else{
				cursorSprite.nextFrame();
            }
		}
 }
}
