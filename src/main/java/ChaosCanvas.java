/*
 * Runs a small MIDP game on a 96 by 65 canvas: a thread started by the constructor calls update
 * and then repaintCanvas about every 40 ms, and paint draws whatever the current state selects.
 * One object plays two roles. As host it handles the splash images, title prompt, credits scroll,
 * menus, name entry, loading screen, a packed resource archive and a record store of settings,
 * high scores and three save slots. As level engine it handles the tile map, sprite list, camera,
 * HUD, stats and retry screens: startGame returns this same object as activeGame and hostCanvas
 * points back at it, so level play runs in state 4 through updateLevel and the gameState scenes.
 * Resources are read between openResourceFile and closeResourceFile, and beginFrameLoop and
 * endFrameLoop bracket slow work so paint shows the loading screen meanwhile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ChaosCanvas extends GameScreen implements Runnable
{
    /**
     * Set by the constructor and cleared by releaseResources; readResource goes through it to
     * advance the loading indicator while a load is running.
     */
    public static ChaosCanvas instance;
    /**
     * Set by hideNotify; while it is true, update keeps the pause overlay up and does nothing else
     * until a key press clears it.
     */
    public boolean paused;
    /**
     * Loop flag for run; stopRunning clears it, after which run releases everything and destroys
     * the midlet.
     */
    public boolean running;
    public boolean initialized;
    /**
     * While true, paint draws only the loading screen; beginFrameLoop sets it and endFrameLoop
     * clears it.
     */
    public boolean busy;
    /**
     * Caption of the loading screen, set by beginFrameLoop and nulled again by endFrameLoop.
     */
    public String statusLabel;
    /**
     * Index 0 to 4 of the filled box on the loading screen; nextSelection advances it and wraps
     * after 4.
     */
    public short selectedIndex;
    /**
     * When true, paint draws only the pause message (string 40) and update waits for any key
     * before resuming.
     */
    public boolean showingSplash;
    /**
     * Counts update calls. Blinking uses frameCount & 4, which is on for four frames and off for
     * four, and every scene timer subtracts a stored start value from it.
     */
    public static int frameCount;
    public static Random random = new Random();
    /**
     * Host screen: 0 splash images, 2 title prompt, 3 menu, 4 level play, 5 credits scroll, 6
     * credits flash into the menu, 7 name entry; -1 until initGame finishes.
     */
    public int state = -1;
    private Sprite currentImage;
    private Sprite gluImage;
    private Sprite bitmapImage;
    private Sprite[] brandImages;
    private Sprite menuLogo;
    private String[] lines;
    /**
     * Screen y of the first credits line; setLines starts it at 65, the bottom edge, and update
     * lowers it by scrollSpeed each frame.
     */
    private int scrollPos;
    public int scrollSpeed = 1;
    /**
     * Extra pixels between credits lines, so line i sits at scrollPos + i * (lineHeight +
     * menuGap).
     */
    private int menuGap = 8;
    /**
     * Line currently fading in near the bottom, or -1; only one line fades in at a time.
     */
    private int focusLine;
    /**
     * Line currently fading out near the upper limit, or -1.
     */
    private int pressLine = -1;
    /**
     * Colour of the line fading in, raised by 0x181818 each frame from 0.
     */
    private int focusFade = -1;
    /**
     * Colour of the line fading out, lowered by 0x181818 each frame from 0xFFFFFF.
     */
    private int pressFade = -1;
    /**
     * In state 6, flashA fills the screen with 0xFFFFFF and flashB draws the menu for that frame;
     * update sets at most one of them per frame.
     */
    private boolean flashA;
    private boolean flashB;
    /**
     * Frames the current splash image has been shown in state 0; in state 6 it holds the
     * frameCount at which the flash began.
     */
    private int stateTimer;
    /**
     * brandIndex walks brandImages during the splash, or is -1 when no brand images were found;
     * brandCount is their number.
     */
    private int brandIndex;
    private int brandCount;
    /**
     * Top y of the loading-screen title bar, set by beginFrameLoop so the bar is centred on y 32.
     */
    public int panelTop;
    /**
     * Set by enterLevel to the result of startGame, which is this same object; null while no level
     * is in progress.
     */
    public ChaosCanvas activeGame;
    /**
     * Three save slots: slotSaved marks slots in use, slotTimes hold the save time in milliseconds
     * or -1, slotLevels the world index, and slotStateA and slotStateB the state arrays restored
     * into playerA and playerB.
     */
    public boolean[] slotSaved = { false, false, false };
    public long[] slotTimes = { -1L, -1L, -1L };
    public int[] slotLevels = new int[3];
    public int[][] slotStateA = new int[3][8];
    public int[][] slotStateB = new int[3][8];
    /**
     * Slot chosen in a slot menu, -1 when none; saveRecordStore writes the live game into this
     * slot instead of the stored arrays.
     */
    public int activeSlot = -1;
    /**
     * Set before enterLevel so the players and world come from activeSlot instead of a fresh
     * start; enterLevel clears it once restored.
     */
    public boolean loadingSlot;
    /**
     * Open stream over the current archive; resourcePos tracks how far into the file it has been
     * read.
     */
    private static DataInputStream resourceStream;
    /**
     * Path of the archive whose index is loaded; the empty string means none, and openResourceFile
     * returns at once when asked for the same path again.
     */
    private static String currentResource = "";
    /**
     * Archive index: entry names, absolute byte offsets with the header size already added, and
     * sizes in bytes, in the order the file lists them.
     */
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static short[] resourceSizes;
    private static int resourcePos;
    /**
     * Ten scores in descending order with their names in highNames; index 0 is the best.
     */
    public int[] highScores = new int[10];
    public String[] highNames = new String[10];
    /**
     * Name seeded into the editor on name entry; the editor's cursor goes up to index 4, so this
     * value needs at least five characters.
     */
    public static String playerName = GameMidlet.strings[33];
    private static String lastName = "";
    /**
     * Score waiting for a name; findScoreSlot stores it when it qualifies and name entry inserts
     * it into the table.
     */
    private static int pendingScore;
    private boolean scoresLoaded;
    public static boolean recordFlag = true;
    public int panelInset = 0;
    public int panelWidth = 0;
    public int contentTop = 0;
    /**
     * Two halves of menuSelectionArrows.png; [0] is drawn left of the selected row and [1] right
     * of it.
     */
    private Sprite[] arrowImages;
    /**
     * selectBox, tooltipBase and tooltipImages draw the two corner hints in paint; tooltips.png is
     * split into 6 by 4 cells.
     */
    public Sprite selectBox;
    public Sprite tooltipBase;
    public Sprite[] tooltipImages;
    public String[] menuItems;
    public String currentTitle;
    /**
     * Stack of parent menus for setMenu, five deep; menuStackTitles and savedRows hold each
     * level's title and selected row.
     */
    public String[][] menuStack = new String[5][0];
    public String[] menuStackTitles = new String[5];
    public int selectedRow = -1;
    public int textColor;
    public int textShadow;
    public boolean activated;
    /**
     * When true the menu is a wrapped text block: rows scroll through scrollTop, no selection
     * arrows are drawn and the hint highlights stay lit.
     */
    public boolean textMode;
    public int selectPhase;
    /**
     * Wrapped lines of a text page shown in pageMode; textScroll is the index of the first line
     * drawn.
     */
    private String[] textLines;
    private int textScroll;
    private int highlightColor;
    /**
     * Number of textLines rows that fit below the title, capped at textLines.length by
     * setTextPage.
     */
    public int visibleLines;
    /**
     * Page mode draws textLines instead of menuItems; only the back key leaves it.
     */
    private boolean pageMode;
    private int cursorPos;
    /**
     * Name entry edits these characters in place; cursorPos moves between 0 and 4.
     */
    private char[] nameChars = new char[5];
    /**
     * Menus are cached String arrays, and handleSelection tells them apart by array identity
     * rather than content, so each must be a distinct array object.
     */
    public String[] mainMenu;
    public String[] optionsMenu;
    public String[] newGameMenu;
    public String[] scoreMenu;
    public String[] nameEntryMenu;
    public String[] helpMenu;
    public String[] scoreSelectMenu;
    /**
     * Marker for text pages: setMenu(emptyMenu, -1) pushes a level with no rows while textLines is
     * shown, and popping back to it restores page mode.
     */
    public String[] emptyMenu = new String[0];
    public String[] recordsMenuB;
    public String[] recordsMenuA;
    public String[] pauseMenu;
    public String[] aboutMenu;
    public String[] exitMenu;
    public String[] confirmMenu;
    /**
     * Index of the current level in menuStack; -1 until the first setMenu with -2.
     */
    public int menuDepth = -1;
    public int[] savedRows = new int[5];
    /**
     * scrollTop is the first menu row drawn and visibleRows how many are drawn (at most 3);
     * menuTop is the y of the first row and rowHeight the row spacing.
     */
    public int scrollTop;
    public int visibleRows;
    public int menuTop;
    public int rowHeight;
    public int menuY;
    /**
     * True when the root of the menu stack is the pause menu, so backing out of it resumes the
     * level.
     */
    public boolean fromPause;
    /**
     * Set by the back key; the next handleSelection pops a level instead of acting on a row.
     */
    public boolean returning;
    /**
     * Whether the first and second corner hints are drawn; updateMenu also accepts key bits 128
     * and 256 only while the matching flag is set.
     */
    public boolean brandLeft;
    public boolean brandRight;
    /**
     * Positions of the two hints, set by showMenu to the bottom corners.
     */
    public int leftBrandX;
    public int rightBrandX;
    public int brandY;
    /**
     * Frames left of the highlight box over each hint; keyPressed sets 5, update counts down, and
     * paint draws the box while the value is above 1.
     */
    public int leftBlink;
    public int rightBlink;
    /**
     * Read from an application property in initGame; when true, key bits 128 and 256 are swapped
     * and the hints, arrows and HUD marker are mirrored.
     */
    public static boolean leftHanded;
    /**
     * keysHeld has a bit for each key still down; keysPressed gathers bits of keys pressed since
     * the last consuming check.
     */
    private static int keysHeld;
    public static int keysPressed;
    public static Display display;
    public static MIDlet midlet;
    /**
     * pendingSound is the sound id to play, or -1 for none; lastSound is the id last started,
     * compared in update to detect a change.
     */
    public int pendingSound = -1;
    public int lastSound = -1;
    /**
     * Progress through the hidden six-key sequence and the flag it toggles on the in-game page.
     */
    private int cheatStep = 0;
    private boolean cheatEnabled = false;
    /**
     * Reset to 0 by clearActiveGame and whenever the next world starts.
     */
    public static int levelTicks = 0;
    /**
     * Host of the running level; startGame sets it to the canvas passed in, and clearActiveGame
     * sets it to null.
     */
    public static ChaosCanvas hostCanvas;
    /**
     * gameState is the level scene; pendingState and stateArg are the scene to enter next and the
     * frames to wait, used by scenes 13 and 14.
     */
    public int gameState = -1;
    public int pendingState = -1;
    public int stateArg;
    /**
     * Either flag makes the stats screen end the game instead of loading the next world.
     */
    public boolean fadingOut;
    public boolean quitRequested;
    /**
     * On the stats screen, makes the info text scroll like the credits before the totals appear.
     */
    public boolean dialogOpen;
    public boolean skipAi = false;
    public String statusText = "";
    /**
     * frameCount at which the current scene began; scene timers subtract it from frameCount.
     */
    public int stateStart = -1;
    public Sprite[] tileSprites;
    public byte levelIndex;
    public byte worldIndex;
    /**
     * Tile grid indexed [column][row]. The low 12 bits are the tile index and bit 0x1000 marks a
     * tile under an object, which tileFlag reads specially and setTile keeps.
     */
    public short[][] tileMap;
    /**
     * Per tileset, one flag byte per tile index; tileFlag decodes bits 2, 4, 8, 0x10, 0x20 and
     * 0x40.
     */
    public byte[][] tileFlags;
    /**
     * Maps a tile index to its image in tileSprites; the mapping repeats every tileCount entries.
     */
    public byte[] tileFrames;
    public int bgColor;
    /**
     * Per world, the spawn values read from game.desc, indexed by spawn slot; a world's entry is
     * nulled once that world has loaded.
     */
    public byte[][] levelSpawns;
    public String[] levelResources;
    public String[] levelNames;
    /**
     * Map size in tiles; each tile is 16 pixels square.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * camX and camY are the view's top-left in pixels; targetCamX and targetCamY are in 1/256
     * pixel units like the actors' worldX and worldY.
     */
    public int camX;
    public int camY;
    public int targetCamX;
    public int targetCamY;
    /**
     * True when the camera has reached its target or can move no further.
     */
    public boolean cameraSettled;
    public boolean gameOver;
    public boolean canAfford;
    /**
     * Set when the one paid revive of the retry prompt has been taken.
     */
    public boolean reviveUsed;
    public String[] dialogLines;
    /**
     * Bonus split between the players on entering the stats screen; the start of each world resets
     * it to 0.
     */
    public int bonusPool = 6000;
    /**
     * True in scenes that read play input; the key behind the first hint opens the pause menu only
     * then.
     */
    public boolean inputActive = false;
    /**
     * Portrait indices (actor type minus 500) of the two players, set when the stats screen opens.
     */
    public int leftClass = -1;
    public int rightClass = -1;
    public Actor playerA;
    public Actor playerB;
    /**
     * Actor the camera centres on; the start of each world sets it to playerA.
     */
    public Actor cameraTarget;
    public byte[][] spawnOffsets;
    public byte[][] spriteSizes;
    public Sprite[] explosionFrames;
    public Sprite[] ammoFrames;
    public Sprite[] ammoA;
    public Sprite[] ammoB;
    public Sprite[] ammoC;
    public Sprite[] ammoD;
    public Sprite[] nodeFrames;
    public Sprite[] weaponIconsB;
    public Sprite[] weaponIcons;
    public Sprite[][] spriteFrames;
    public Sprite[] tokenIcons;
    public Sprite[] portraits;
    public Sprite[] goldFont;
    public Sprite[] screenIcons;
    public Sprite[] vehicleIcons;
    /**
     * Start position taken from the first type-4 object of the level: x, y and layer.
     */
    public static int[] lookupTable;
    public boolean bossSpawned;
    /**
     * Shake offset added to every drawn tile and sprite; flips between -2 and 2 while actionC
     * lasts.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Tile coordinates of the four box corners of the last collision check; shared scratch,
     * overwritten by each check.
     */
    public int[] tileA = new int[2];
    public int[] tileB = new int[2];
    public int[] tileC = new int[2];
    public int[] tileD = new int[2];
    /**
     * Objects of type 24 that did not start in state 1; shown in the HUD between the two player
     * panels.
     */
    public int pickupCount;
    /**
     * Timed effects: once any of actionA to actionD or stunned is set, all of them end together
     * actionDuration frames after actionStart.
     */
    public boolean actionA;
    public boolean actionB;
    public boolean actionC;
    public boolean actionD;
    public boolean stunned;
    public int actionStart;
    public int actionDuration;
    public static boolean secretToggle = false;
    /**
     * Top y of the 13-pixel HUD strip; loadHudAssets sets 52, so the strip covers rows 52 to 64,
     * the bottom of the screen.
     */
    public int hudTop;
    /**
     * Head of the draw order, linked through each sprite's owner field and sorted by worldY every
     * play frame.
     */
    public GameSprite drawList;
    /**
     * y of the first info line while the stats screen scrolls it.
     */
    public int panelScroll = 0;
    public int dialogGap = 8;
    public String[] infoLines = null;
    public Sprite infoIcon = null;
    /**
     * When set by event 24, every updated sprite in animState 1 or 3 with terrain below 2 is
     * killed each frame.
     */
    public boolean freezeEnemies = false;

    /**
     * Makes the canvas current, records the singleton and starts the loop thread; run calls
     * initGame on that thread, so the constructor returns before any resource has loaded.
     */
    public ChaosCanvas(final GameMidlet midlet) {
        ChaosCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        if (display.getCurrent() == null || !display.getCurrent().equals(this)) {
            display.setCurrent(this);
        }
        this.setBacklight(true);
        ChaosCanvas.instance = this;
        new Thread(this).start();
    }
    
    /**
     * Loads what the splash needs: sounds, saved settings and scores (or defaults written to a new
     * store), and the splash images from the first archive. It runs between beginFrameLoop and
     * endFrameLoop so the loading screen shows meanwhile, and ends in state 0.
     */
    public final void initGame() {
        // rowHeight must be set before beginFrameLoop, which derives contentTop and panelTop from
        // it on its first call.
        this.rowHeight = GameScreen.lineHeight + 1;
        this.beginFrameLoop();
        final String skPos;
        // leftHanded becomes true only when the property is present and reads "1" after trimming.
        if ((skPos = midlet.getAppProperty("ms-skPos")) != null) {
            leftHanded = skPos.trim().equals("1");
        }
        this.loadSounds();
        this.scoresLoaded = false;
        // A false result means record 1 was missing or unreadable; the defaults are then written
        // with both optional records, so later saves replace records 2 and 3 in place.
        if (!this.loadRecordStore("MS_CHAOSENGINE")) {
            for (int i = 0; i < 10; ++i) {
                this.highScores[i] = 0;
                this.highNames[i] = "AAA";
            }
            for (int i = 0; i < this.slotTimes.length; ++i) {
                // A time of -1 and state values of -1 mark a slot as empty; slotSaved stays false.
                this.slotTimes[i] = -1L;
                this.slotLevels[i] = -1;
                for (int j = 0; j < this.slotStateA[i].length; ++j) {
                    this.slotStateA[i][j] = -1;
                }
                for (int j = 0; j < this.slotStateB[i].length; ++j) {
                    this.slotStateB[i][j] = -1;
                }
            }
            this.saveRecordStore("MS_CHAOSENGINE", true, true);
        }
        openResourceFile("/res_0.bin");
        int brand = 0;
        int more = 1;
        try {
            // Counts consecutive entries brand0.png, brand1.png and so on in the open archive,
            // stopping at the first one that is missing.
            while (more != 0) {
                if (readResource("brand" + brand + ".png") != null) {
                    ++brand;
                    continue;
                }
                more = 0;
            }
            if (brand > 0) {
                this.brandImages = new Sprite[brand];
                for (int i = 0; i < brand; ++i) {
                    this.brandImages[i] = new Sprite("brand" + i + ".png");
                }
                this.brandIndex = 0;
                this.brandCount = brand;
                // The splash starts with the first brand image; with none, it starts with
                // gluImage.
                this.currentImage = this.brandImages[this.brandIndex];
            }
            else {
                this.brandIndex = -1;
            }
        }
        catch (Exception ex) {}
        this.bitmapImage = new Sprite("bitmap.png");
        this.gluImage = new Sprite("glu.png");
        if (this.brandIndex == -1) {
            this.currentImage = this.gluImage;
        }
        this.stateTimer = 0;
        // State 0 shows currentImage; update advances it every 40 frames through advanceSplash.
        this.state = 0;
        // false keeps the archive path and index, so a later openResourceFile of the same path
        // returns at once and readResource reopens the stream on demand.
        closeResourceFile(false);
        this.endFrameLoop();
    }
    
    /**
     * Drops every static reference held here and in Actor so the midlet can be collected; random
     * is nulled too, so randomBelow and randomMagnitude must not be called afterwards.
     */
    public final void releaseResources() {
        this.activeGame = null;
        ChaosCanvas.random = null;
        this.running = false;
        ChaosCanvas.instance = null;
        if (ChaosCanvas.resourceStream != null) {
            try {
                ChaosCanvas.resourceStream.close();
            }
            catch (IOException ex) {}
            ChaosCanvas.resourceStream = null;
            System.out.println("suup");
        }
        ChaosCanvas.currentResource = null;
        ChaosCanvas.resourceNames = null;
        ChaosCanvas.resourceOffsets = null;
        ChaosCanvas.resourceSizes = null;
        ChaosCanvas.playerName = null;
        ChaosCanvas.lastName = null;
        ChaosCanvas.hostCanvas = null;
        ChaosCanvas.lookupTable = null;
        Actor.spriteNames = null;
        Actor.hitBoxes = null;
        Actor.stats = null;
        Actor.frameSets = null;
        Actor.walkFrameSets = null;
        Actor.resourceNames = null;
        Actor.spawnBoxes = null;
        Actor.spawnStats = null;
        Actor.spawnFrames = null;
        Actor.spawnWalkFrames = null;
        Actor.spawnFlags = null;
        Actor.configName = null;
        Actor.typeFlags = null;
        Actor.frameTable = null;
        GameSprite.engine = null;
    }
    
    public final void stopRunning() {
        this.running = false;
    }
    
    /**
     * The result keeps the sign of nextInt, so it ranges from -(bound-1) to bound-1. bound must be
     * non-zero, and random is null after releaseResources.
     */
    public static final int randomBelow(final int bound) {
        return ChaosCanvas.random.nextInt() % bound;
    }
    
    /**
     * Returns 0 to bound-1 for positive bound.
     */
    public static final int randomMagnitude(final int bound) {
        return Math.abs(ChaosCanvas.random.nextInt() % bound);
    }
    
    /**
     * Estimates sqrt(dx*dx + dy*dy) for non-negative inputs using only shifts. It takes the larger
     * value plus half the smaller, then subtracts a fraction of the smaller that grows as the two
     * values get closer. Examples: 3 and 4 give 5 (exact 5); 10 and 10 give 14 (exact 14.14); 8
     * and 0 give 8.
     */
    public static final int scaledAverage(final int dx, final int dy) {
        final int max = Math.max(dx, dy);
        final int min = Math.min(dx, dy);
        final int sum;
        if ((sum = max + (min >> 1)) < min << 1) {
            return sum - (min >> 3);
        }
        if (sum < min << 2) {
            return sum - (min >> 2);
        }
        return sum - ((min >> 2) + (min >> 3));
    }
    
    /**
     * True when segment (x1, y1)-(x2, y2) and segment (x3, y3)-(x4, y4) meet. Neither segment may
     * have both endpoints of the other strictly on one side, so touching at an endpoint and
     * overlapping both count.
     */
    public static final boolean segmentsIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        return (ChaosCanvas.orientation(x1, y1, x2, y2, x3, y3) * ChaosCanvas.orientation(x1, y1, x2, y2, x4, y4) <= 0 && ChaosCanvas.orientation(x3, y3, x4, y4, x1, y1) * ChaosCanvas.orientation(x3, y3, x4, y4, x2, y2) <= 0);
    }
    
    /**
     * Gives the turn direction of point (px, py) relative to the ray from (x1, y1) to (x2, y2), as
     * the sign of the cross product. For collinear points it returns -1 when the point lies behind
     * the start, 1 when beyond the end, and 0 when on the segment. All arithmetic is int, so
     * coordinate differences should stay below 32768 for the squared lengths to fit.
     */
    public static final int orientation(final int x1, final int y1, final int x2, final int y2, final int px, final int py) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int pdx = px - x1;
        final int pdy = py - y1;
        if (dx * pdy > dy * pdx) {
            return 1;
        }
        if (dx * pdy < dy * pdx) {
            return -1;
        }
        if (dx * pdx < 0 || dy * pdy < 0) {
            return -1;
        }
        if (dx * dx + dy * dy < pdx * pdx + pdy * pdy) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Tests segment (startX, startY)-(endX, endY) against the box at (rectX, rectY) of size rectW
     * by rectH. Only the two edges facing the start point are tried. The vertical edge is at
     * rectX + rectW when startX is past the box centre, otherwise at rectX. The horizontal edge
     * is at rectY when startY is less than the centre y, otherwise at rectY + rectH. A segment
     * lying wholly inside the box crosses neither edge and returns false.
     */
    public static final boolean segmentHitsBox(final int startX, final int startY, final int endX, final int endY, final int rectX, final int rectY, final int rectW, final int rectH) {
        int vx1;
        int vy1;
        int vx2;
        int vy2;
        if (startX > rectX + (rectW >> 1)) {
            vx1 = rectX + rectW;
            vy1 = rectY;
            vx2 = rectX + rectW;
            vy2 = rectY + rectH;
        }
        else {
            vx1 = rectX;
            vy1 = rectY;
            vx2 = rectX;
            vy2 = rectY + rectH;
        }
        if (ChaosCanvas.segmentsIntersect(startX, startY, endX, endY, vx1, vy1, vx2, vy2)) {
            return true;
        }
        int hx1;
        int hy1;
        int hx2;
        int hy2;
        if (startY < rectY + (rectH >> 1)) {
            hx1 = rectX;
            hy1 = rectY;
            hx2 = rectX + rectW;
            hy2 = rectY;
        }
        else {
            hx1 = rectX;
            hy1 = rectY + rectH;
            hx2 = rectX + rectW;
            hy2 = rectY + rectH;
        }
        return ChaosCanvas.segmentsIntersect(startX, startY, endX, endY, hx1, hy1, hx2, hy2);
    }
    
    /**
     * Tests the circle at (cx, cy) with the given radius against the axis-aligned rectangle with
     * corners (left, top) and (right, bottom), where left <= right and top <= bottom. A horizontal
     * or vertical line is the flat case of this rectangle. When the centre lies outside the
     * rectangle's span on both axes, the nearest corner is tested by squared distance; otherwise
     * the nearest edge is tested by plain distance. A centre inside the rectangle always hits.
     * Touching at exactly the radius does not count.
     */
    public static final boolean circleHitsLine(final int left, final int top, final int right, final int bottom, final int cx, final int cy, final int radius) {
        final int radiusSq = radius * radius;
        final int rightGap = right - cx;
        final int bottomGap = bottom - cy;
        final int leftGap = left - cx;
        final int topGap = top - cy;
        if (rightGap < 0) {
            if (bottomGap < 0) {
                return rightGap * rightGap + bottomGap * bottomGap < radiusSq;
            }
            if (topGap > 0) {
                return rightGap * rightGap + topGap * topGap < radiusSq;
            }
            return Math.abs(rightGap) < radius;
        }
        if (leftGap > 0) {
            if (bottomGap < 0) {
                return leftGap * leftGap + bottomGap * bottomGap < radiusSq;
            }
            if (topGap > 0) {
                return leftGap * leftGap + topGap * topGap < radiusSq;
            }
            return leftGap < radius;
        }
        if (bottomGap < 0) {
            return Math.abs(bottomGap) < radius;
        }
        if (topGap > 0) {
            return topGap < radius;
        }
        return true;
    }
    
    /**
     * Called when the canvas leaves the screen: pauses sound, forgets keys and, once initialized,
     * shows the pause overlay. showNotify does nothing, so play resumes only when a key is pressed
     * on that overlay.
     */
    public final void hideNotify() {
        this.paused = true;
        GameScreen.pauseSound();
        clearKeyState();
        if (this.initialized) {
            this.pauseRender();
        }
    }
    
    public final void showNotify() {
    }
    
    /**
     * Frame loop. Each pass runs update and a synchronous repaint, then sleeps to a 40 ms period:
     * a 12 ms pass sleeps 28 ms, while a pass of 35 ms or more sleeps only 5 ms. An exception from
     * a frame is dropped and the loop carries on. After stopRunning the loop ends, everything is
     * released and the midlet is destroyed.
     */
    public final void run() {
        // A second start of the same Runnable returns without running another loop.
        if (this.running) {
            return;
        }
        if (!this.initialized) {
            this.initGame();
        }
        this.running = true;
        while (this.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            try {
                this.update();
                this.repaintCanvas();
                final long n;
                if ((n = System.currentTimeMillis() - currentTimeMillis) < 35L) {
                    Thread.sleep(40L - n);
                }
                else {
                    Thread.sleep(5L);
                }
            }
            catch (Exception ex) {}
        }
        // Teardown runs sounds and level first, then menus and images, then releaseResources,
        // which nulls instance and random; nothing after it uses them.
        GameScreen.stopSound();
        this.clearActiveGame();
        GameSprite.recycleList = null;
        this.releaseMenuAssets();
        this.clearMenus();
        this.clearSpriteCaches();
        this.unloadMenuLogo();
        this.clearBrands();
        this.unloadTooltipImages();
        GameScreen.releaseSounds();
        this.releaseResources();
        GameMidlet.instance = null;
        System.gc();
        midlet.notifyDestroyed();
        midlet = null;
    }
    
    /**
     * Moves the splash on after each 40-frame showing: through brandImages in order, then
     * gluImage, then bitmapImage. After bitmapImage it frees the splash images, loads menuLogo if
     * needed, queues sound 0 and enters the title prompt, state 2.
     */
    private final void advanceSplash() {
        if (this.currentImage == this.bitmapImage) {
            this.clearBrands();
            if (this.menuLogo == null) {
                openResourceFile("/res_0.bin");
                this.menuLogo = new Sprite("menuLogo.png");
                // true forgets the archive index as well; the next openResourceFile reads it
                // again.
                closeResourceFile(true);
            }
            this.stateTimer = 0;
            // Sound 0 is queued for the title; update starts it on the next frame when sound
            // effects are on.
            this.pendingSound = 0;
            this.state = 2;
            this.setBacklight(true);
            clearKeyState();
        }
        else if (this.currentImage == this.gluImage) {
            this.currentImage = this.bitmapImage;
        }
        else if (this.brandIndex < this.brandCount) {
            ++this.brandIndex;
            this.currentImage = this.brandImages[this.brandIndex];
        }
        else {
            this.currentImage = this.gluImage;
        }
        // Restarts the 40-frame count for the next image.
        this.stateTimer = 0;
    }
    
    /**
     * Releases every splash image; currentImage becomes null, so state 0 must not be painted
     * afterwards.
     */
    private final void clearBrands() {
        if (this.brandImages != null) {
            for (int i = 0; i < this.brandImages.length; ++i) {
                this.brandImages[i] = null;
            }
        }
        this.brandImages = null;
        this.currentImage = null;
        this.gluImage = null;
        this.bitmapImage = null;
    }
    
    /**
     * Loads the title logo once; false keeps the archive index so a later reopen of the same
     * archive is cheap.
     */
    public final void loadMenuLogo() {
        if (this.menuLogo == null) {
            openResourceFile("/res_0.bin");
            this.menuLogo = new Sprite("menuLogo.png");
            closeResourceFile(false);
        }
    }
    
    public final void unloadMenuLogo() {
        this.menuLogo = null;
    }
    
    /**
     * Starts a credits scroll: the text begins at y 65 just below the screen, no line is fading in
     * or out, and the fade colours are reset.
     */
    public final void setLines(final String[] lines) {
        this.lines = lines;
        this.focusFade = 0;
        this.pressFade = 16777215;
        this.pressLine = -1;
        this.focusLine = -1;
        this.scrollPos = 65;
        this.scrollSpeed = 1;
    }
    
    // Scrolling credits text: lines fade in at the bottom and fade out at the top limit.
    public final void drawLines(final Graphics graphics, final int n, final int n2) {
        graphics.setFont(GameScreen.font);
        final int top = n;
        for (int i = 0; i < this.lines.length; ++i) {
            if (top + i * (GameScreen.lineHeight + this.menuGap) > n2 - GameScreen.lineHeight && top + i * (GameScreen.lineHeight + this.menuGap) <= 65 - GameScreen.lineHeight) {
                // A line entering the lowest row, within lineHeight + menuGap of y 65, starts
                // fading in, but only when no other line is fading in.
                if (top + i * (GameScreen.lineHeight + this.menuGap) > 65 - (GameScreen.lineHeight + this.menuGap) && top + i * (GameScreen.lineHeight + this.menuGap) <= 65 && this.focusLine != i && this.focusLine == -1) {
                    this.focusLine = i;
                    this.focusFade = 0;
                }
                else if (top + i * (GameScreen.lineHeight + this.menuGap) > n2 - GameScreen.lineHeight && top + i * (GameScreen.lineHeight + this.menuGap) <= n2 + (GameScreen.lineHeight >> 1) && this.pressLine != i) {
                    this.pressLine = i;
                    this.pressFade = 16777215;
                }
                if (i == this.focusLine) {
                    // 1579032 is 0x181818, raising each 8-bit channel by 24: from 0 the colour
                    // reaches 0xF0F0F0 after ten frames and passes 0xFFFFFF on the eleventh, where
                    // it is clamped and the fade ends.
                    this.focusFade += 1579032;
                    GameScreen.setGraphicsColor(graphics, this.focusFade);
                    if (this.focusFade >= 16777215 || this.focusFade < 0) {
                        GameScreen.setGraphicsColor(graphics, 16777215);
                        this.focusFade = 16777215;
                        this.focusLine = -1;
                    }
                }
                else if (i == this.pressLine) {
                    // Fading out takes the same eleven steps down from 0xFFFFFF; once below zero
                    // the line is set to the empty string, so it stays invisible as it keeps
                    // scrolling.
                    this.pressFade -= 1579032;
                    GameScreen.setGraphicsColor(graphics, this.pressFade);
                    if (this.pressFade <= 0) {
                        GameScreen.setGraphicsColor(graphics, 0);
                        this.pressFade = 16777215;
                        this.lines[i] = "";
                    }
                }
                else {
                    GameScreen.setGraphicsColor(graphics, 16777215);
                }
                // Anchor 17 is HCENTER | TOP, so each line is centred on x 48.
                graphics.drawString(this.lines[i], 48, top + i * (GameScreen.lineHeight + this.menuGap), 17);
            }
        }
    }
    
    /**
     * Outside the menu and name-entry states only the logo is drawn, centred at the top; in those
     * two states the whole screen is cleared to black instead.
     */
    private void drawBackdrop(final Graphics graphics) {
        if (state != 3 && state != 7) {
            if (menuLogo != null) {
                menuLogo.draw(graphics, 48 - (menuLogo.width >> 1), 0);
            }
            return;
        }
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.fillRect(0, 0, 96, 65);
    }
    
    /**
     * Starts or resumes play. With b false and a level present it only returns to state 4.
     * Otherwise it shows the loading screen, frees the menu images and builds the level through
     * startGame, then either restores the chosen slot's world and players or, for a new game,
     * writes the fresh slot to the store at once.
     */
    private void enterLevel(final boolean b) {
        if (activeGame != null && !b) {
            state = 4;
            brandRight = true;
            return;
        }
        beginFrameLoop();
        releaseMenuAssets();
        activeGame = null;
        // startGame clears any previous level and returns this same object.
        activeGame = startGame(this, loadingSlot);
        beginFrameLoop();
        if (loadingSlot) {
            beginFrameLoop();
            // The saved world index replaces the one startGame set; scene 0 loads that world on
            // the next update.
            activeGame.worldIndex = (byte)slotLevels[activeSlot];
            if (activeGame.playerA != null) {
                // Any actor already present is unlinked before it is replaced by one rebuilt from
                // the slot.
                activeGame.playerA.removeFromList(activeGame.playerA);
            }
            // Element 0 of the saved state array is passed as the actor type; applyState restores
            // the rest of the array.
            activeGame.playerA = new Actor(slotStateA[activeSlot][0], null, null);
            activeGame.playerA.applyState(slotStateA[activeSlot]);
            if (activeGame.playerB != null) {
                activeGame.playerB.removeFromList(activeGame.playerB);
            }
            activeGame.playerB = new Actor(slotStateB[activeSlot][0], null, null);
            activeGame.playerB.applyState(slotStateB[activeSlot]);
            loadingSlot = false;
            clearSpriteCaches();
        }
        else {
            // startGame already marked the slot saved and stamped its time; this stores that
            // together with the new players.
            hostCanvas.saveRecordStore("MS_CHAOSENGINE", true, true);
        }
        state = 4;
        endFrameLoop();
    }
    
    /**
     * Opens the name editor, state 7, for a new high score: a three-row menu of the prompt, an
     * empty row and the name, with nameChars copied from playerName and the cursor on the first
     * character.
     */
    public final void startNameEntry() {
        loadMenuAssets(false);
        state = 7;
        if (nameEntryMenu == null) {
            nameEntryMenu = new String[3];
            nameEntryMenu[0] = GameMidlet.getString(28);
            nameEntryMenu[1] = "";
            nameEntryMenu[2] = playerName;
        }
        menuY = 2;
        menuTop = menuY + contentTop;
        // Pushes onto the existing menu stack, so menuDepth must already be 0 or more from an
        // earlier showMenu.
        setMenu(nameEntryMenu, -1);
        brandRight = false;
        // nameChars is a copy; playerName changes only when the entry is confirmed.
        nameChars = playerName.toCharArray();
        cursorPos = 0;
        textColor = 4755632;
        textShadow = 9501912;
        activated = false;
        clearKeyState();
    }
    
    /**
     * Shows a root menu: with b false the six-row main menu, with b true the three-row pause menu
     * with back allowed. Both are built once and cached. It loads the menu images, places the two
     * hints in the bottom corners and enters state 3.
     */
    public final void showMenu(final boolean b) {
        loadMenuAssets(b);
        leftBrandX = 1;
        // The hints sit 1 pixel in from each side, with the bottom of the base image 1 pixel below
        // the screen edge.
        rightBrandX = 96 - tooltipBase.width - 1;
        brandY = 65 - tooltipBase.height + 1;
        brandLeft = true;
        setBacklight(true);
        stateTimer = 0;
        if (!b) {
            if (mainMenu == null) {
                int i = 0;
                mainMenu = new String[6];
                mainMenu[i++] = GameMidlet.getString(1);
                mainMenu[i++] = GameMidlet.getString(3);
                // Row 2 shows pattern 17 filled with the current sound setting; handleSelection
                // rewrites this same index when the setting is toggled.
                mainMenu[i++] = GameMidlet.getFormattedString(17, new String[] { GameScreen.sfxEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                mainMenu[i++] = GameMidlet.getString(2);
                mainMenu[i++] = GameMidlet.getString(5);
                mainMenu[i++] = GameMidlet.getString(6);
                currentTitle = GameMidlet.getString(0);
            }
            setMenu(mainMenu, -2);
            fromPause = false;
            pendingSound = 0;
        }
        else {
            if (pauseMenu == null) {
                int i = 0;
                (pauseMenu = new String[3])[i++] = GameMidlet.getString(2);
                pauseMenu[i++] = GameMidlet.getFormattedString(17, new String[] { GameScreen.sfxEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                pauseMenu[i++] = GameMidlet.getString(22);
            }
            setMenu(pauseMenu, -2);
            fromPause = true;
            brandRight = true;
        }
        // A new empty array on every call; text pages are pushed as this array and recognised by
        // identity.
        emptyMenu = new String[0];
        menuY = 2;
        menuTop = menuY + contentTop;
        // Name entry sets its own colours, so they are kept when coming from state 7.
        if (state != 7) {
            textColor = 4755632;
            textShadow = 9501912;
        }
        state = 3;
        clearKeyState();
    }
    
    /**
     * Loads whichever menu images are missing from the first archive; with b true the logo is
     * skipped. The archive is closed with its index forgotten.
     */
    public final void loadMenuAssets(final boolean b) {
        openResourceFile("/res_0.bin");
        if (!b && menuLogo == null) {
            menuLogo = new Sprite("menuLogo.png");
        }
        if (arrowImages == null) {
            final Sprite sprite;
            // The arrows sheet is split into two halves of equal width, one per side of the
            // selected row.
            arrowImages = (sprite = new Sprite("menuSelectionArrows.png")).split(sprite.width >> 1, sprite.height);
        }
        if (selectBox == null) {
            selectBox = new Sprite("selecta.png");
            tooltipBase = new Sprite("tooltipBase.png");
            tooltipImages = new Sprite("tooltips.png").split(6, 4);
        }
        closeResourceFile(true);
    }
    
    /**
     * Drops the menu images; loadMenuAssets or loadTooltipImages must run before a state that
     * draws them is painted again.
     */
    public final void releaseMenuAssets() {
        menuLogo = null;
        arrowImages = null;
        selectBox = null;
        tooltipBase = null;
        tooltipImages = null;
    }
    
    /**
     * Loads the hint images when tooltipBase is missing; selectBox and tooltipImages are reloaded
     * together with it.
     */
    public final void loadTooltipImages() {
        if (tooltipBase == null) {
            openResourceFile("/res_0.bin");
            selectBox = new Sprite("selecta.png");
            tooltipBase = new Sprite("tooltipBase.png");
            tooltipImages = new Sprite("tooltips.png").split(6, 4);
            closeResourceFile(false);
        }
    }
    
    public final void unloadTooltipImages() {
        selectBox = null;
        tooltipBase = null;
        tooltipImages = null;
    }
    
    /**
     * Handles one frame of menu input in state 3: the hidden key sequence, moving the selection or
     * scrolling text, confirming and going back. A confirm or back sets activated, and the same
     * call then runs handleSelection and resets the colours, phase and key state.
     */
    private final void updateMenu() {
        // Text-only menus keep both hint highlights lit.
        if (!activated && textMode) {
            if (leftBlink <= 0) {
                leftBlink = 4;
            }
            if (rightBlink <= 0) {
                rightBlink = 4;
            }
        }
        // Hidden key sequence on the about/help pages toggles debug options.
        if (menuItems == emptyMenu && (currentTitle.equals(GameMidlet.getString(5)) || (activeGame != null && currentTitle.equals(GameMidlet.getString(12))))) {
            // The sequence is bits 2048, 8, 16, 2048, 16, 1024 in turn. A matching press clears
            // keysPressed through isKeyPressed; any other press leaves keysPressed non-zero with
            // cheatStep unchanged, which resets the sequence below.
            final int step = cheatStep;
            if (cheatStep == 0 && isKeyPressed(2048)) {
                ++cheatStep;
            }
            else if (cheatStep == 1 && isKeyPressed(8)) {
                ++cheatStep;
            }
            else if (cheatStep == 2 && isKeyPressed(16)) {
                ++cheatStep;
            }
            else if (cheatStep == 3 && isKeyPressed(2048)) {
                ++cheatStep;
            }
            else if (cheatStep == 4 && isKeyPressed(16)) {
                ++cheatStep;
            }
            else if (cheatStep == 5 && isKeyPressed(1024)) {
                cheatStep = 0;
                // On the page titled by string 5 the sequence flips secretToggle; on the in-game
                // page titled by string 12 it flips cheatEnabled.
                if (currentTitle.equals(GameMidlet.getString(5))) {
                    secretToggle = !secretToggle;
                }
                else {
                    cheatEnabled = !cheatEnabled;
                }
                rightBlink = 4;
            }
            if (keysPressed != 0 && step > 0 && cheatStep == step) {
                cheatStep = 0;
            }
            // With cheatEnabled on the in-game page, four keys each add one credit or 200 bonus to
            // one of the players.
            if (cheatEnabled && activeGame != null && currentTitle.equals(GameMidlet.getString(12))) {
                if (isKeyPressed(512)) {
                    ++activeGame.playerA.credits;
                    rightBlink = 4;
                }
                if (isKeyPressed(2048)) {
                    activeGame.playerA.bonus += 200;
                    rightBlink = 4;
                }
                if (isKeyPressed(1024)) {
                    ++activeGame.playerB.credits;
                    rightBlink = 4;
                }
                if (isKeyPressed(4096)) {
                    activeGame.playerB.bonus += 200;
                    rightBlink = 4;
                }
            }
        }
        if (pageMode && brandLeft) {
            brandLeft = false;
        }
        // Bit 2 moves the selection back a row or scrolls a text page or text menu up; bit 4 does
        // the reverse.
        if (!activated && isKeyPressed(2)) {
            if (pageMode) {
                if (textScroll > 0) {
                    --textScroll;
                }
            }
            else if (textMode) {
                if (scrollTop > 0) {
                    --scrollTop;
                }
            }
            else if (selectedRow > 0) {
                // Moving above the window scrolls it with the selection.
                if (--selectedRow < scrollTop) {
                    --scrollTop;
                }
            }
        }
        else if (!activated && isKeyPressed(4)) {
            if (pageMode) {
                if (textScroll < textLines.length - visibleLines) {
                    ++textScroll;
                }
            }
            else if (textMode) {
                // Text menus show three rows, so scrolling stops when the last row is third from
                // the top.
                if (scrollTop < menuItems.length - 3) {
                    ++scrollTop;
                }
            }
            else if (selectedRow < menuItems.length - 1) {
                // Example with 6 rows and 3 visible: moving from row 2 to row 3 gives 3 - 0 >= 3,
                // so scrollTop becomes 1 and rows 1 to 3 show.
                if (++selectedRow - scrollTop >= visibleRows) {
                    ++scrollTop;
                }
            }
        }
        else if (!pageMode && (isKeyPressed(64) || (brandLeft && isKeyPressed(128)))) {
            if (!activated) {
                activated = true;
            }
            else if (selectPhase < 2) {
                textColor = (textShadow = 0);
                selectPhase = 1;
            }
        }
        else if (brandRight && isKeyPressed(256)) {
            if (!activated) {
                if (!returning && (menuDepth > 0 || fromPause)) {
                    returning = true;
                    activated = true;
                }
            }
            else if (selectPhase < 2) {
                textColor = (textShadow = 0);
                selectPhase = 1;
            }
        }
        if (activated) {
            // On a text page only the back key can set activated, so this pops the page; pageMode
            // is cleared afterwards even if the parent was itself a page.
            if (pageMode) {
                handleSelection(null);
                pageMode = false;
            }
            else if (!returning) {
                // Passes the text of the highlighted row; handleSelection compares it with
                // localized strings.
                handleSelection(menuItems[selectedRow]);
            }
            else {
                handleSelection(null);
            }
            textColor = 4755632;
            textShadow = 9501912;
            highlightColor = 16777215;
            selectPhase = 0;
            activated = false;
            clearKeyState();
        }
    }
    
    /**
     * Draws the title, scroll arrows and either up to visibleRows menu rows or visibleLines text
     * lines. In name entry the last row is drawn as the editable characters, each centred in its
     * own cell, with side arrows and arrows above and below the cursor.
     */
    private void drawMenu(final Graphics graphics) {
        graphics.setFont(GameScreen.font);
        if (state == 3 || state == 7) {
            drawBackdrop(graphics);
        }
        drawTitle(graphics, currentTitle, menuY);
        // Up arrow when rows or lines exist above the window.
        if (!activated && ((!pageMode && scrollTop > 0) || (pageMode && textScroll > 0))) {
            drawArrow(graphics, 45, menuY + contentTop - 2, 6, 0);
        }
        // Down arrow below the last visible row when more rows or lines follow.
        if (!activated && ((!pageMode && scrollTop < menuItems.length - visibleRows) || (pageMode && textScroll < textLines.length - visibleLines))) {
            final int rows = pageMode ? visibleLines : visibleRows;
            final int step = pageMode ? GameScreen.lineHeightPadded : rowHeight;
            drawArrow(graphics, 45, menuTop + 5 + rows * step, 6, 2);
        }
        if (!pageMode) {
            int row = scrollTop;
            for (int n = 0; n < visibleRows; ++n) {
                final int width = GameScreen.font.stringWidth(menuItems[row]);
                final int n2 = menuTop + 5 + n * rowHeight;
                if (state == 7 && row == menuItems.length - 1) {
                    int n3 = 23;
                    // With five characters each cell is 50 / 5 = 10 pixels, giving cells at x 23,
                    // 33, 43, 53 and 63; a glyph wider than its cell pushes the following cells
                    // right.
                    final int length = 50 / nameChars.length;
                    if (!activated) {
                        drawArrow(graphics, 16, n2 + (GameScreen.lineHeight >> 1) - 3, 6, 3);
                        drawArrow(graphics, 78, n2 + (GameScreen.lineHeight >> 1) - 3, 6, 1);
                    }
                    for (int j = 0; j < nameChars.length; ++j) {
                        if (!activated && j == cursorPos) {
                            drawArrow(graphics, n3 + (length >> 1) - 3 - 1, n2 - 7, 6, 0);
                            drawArrow(graphics, n3 + (length >> 1) - 3 - 1, n2 + GameScreen.lineHeight + 2, 6, 2);
                        }
                        final int n5 = GameScreen.font.stringWidth(String.valueOf(nameChars[j]));
                        final int n6 = length - n5 >> 1;
                        final int n7 = n3 + n6;
                        drawText(graphics, String.valueOf(nameChars[j]), n7, n2, rowHeight, textColor, textShadow, 20);
                        final int n8 = n7 + n5;
                        final int n9 = n6 + n5;
                        n3 = n8 + (n9 < length ? length - n9 : 0);
                    }
                }
                else {
                    drawText(graphics, menuItems[row], 48, n2, rowHeight, textColor, textShadow, 17);
                }
                // Selection arrows sit 2 pixels outside the row text, vertically centred on the
                // line; single-row menus, name entry and text menus get none.
                if (row == selectedRow && !activated && menuItems.length > 1 && state != 7 && !textMode) {
                    arrowImages[0].draw(graphics, 48 - (width >> 1) - 2 - arrowImages[0].width, n2 + (GameScreen.lineHeight >> 1) - (arrowImages[0].height >> 1) + 0);
                    arrowImages[1].draw(graphics, 48 + (width >> 1) + 2, n2 + (GameScreen.lineHeight >> 1) - (arrowImages[1].height >> 1) + 0);
                }
                ++row;
            }
        }
        else {
            // Text pages draw each visible line in highlightColor, centred on x 48 and
            // lineHeightPadded apart.
            graphics.setClip(0, 0, 96, 65);
            GameScreen.setGraphicsColor(graphics, highlightColor);
            graphics.setFont(GameScreen.font);
            int k = textScroll;
            int y = menuTop + 5;
            for (int l = 0; l < visibleLines; ++l) {
                graphics.drawString(textLines[k], 48, y, 17);
                y += GameScreen.lineHeightPadded;
                ++k;
            }
        }
    }
    
    /**
     * Draws a bevelled box with two colour sets, the brighter one when highlighted; each colour is
     * set just before the lines it applies to, and later lines paint over earlier ones along the
     * bottom edge.
     */
    public final void drawPanel(final Graphics graphics, final int x, final int y, final int w, final int h, final boolean highlighted) {
        GameScreen.setGraphicsColor(graphics, highlighted ? 16384 : 2166821);
        graphics.drawLine(x, y + h, x + w - 1, y + h);
        graphics.drawLine(x + 1, y + h + 1, x + w - 2, y + h + 1);
        GameScreen.setGraphicsColor(graphics, highlighted ? 7618304 : 16384);
        graphics.drawLine(x + 1, y, x + (w - 2), y);
        GameScreen.setGraphicsColor(graphics, highlighted ? 13470464 : 4612381);
        graphics.drawLine(x + 2, y, x + (w - 3), y);
        graphics.drawLine(x + 1, y + 1, x + (w - 2), y + 1);
        GameScreen.setGraphicsColor(graphics, 11628800);
        GameScreen.setGraphicsColor(graphics, highlighted ? 11628800 : 3888640);
        graphics.fillRect(x + 1, y + 2, w - 2, h - 3);
        graphics.drawLine(x + 2, y + 1, x + (w - 3), y + 1);
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        graphics.drawLine(x + 1, y + h, x + w - 2, y + h);
        GameScreen.setGraphicsColor(graphics, highlighted ? 7618304 : 16384);
        graphics.drawLine(x, y + 1, x, y + h - 2);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        graphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
    }
    
    // Direction: 0 up, 1 right, 2 down, 3 left.
    public final void drawArrow(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // n3 is the base length. Up and down arrows draw n3 / 2 + 1 horizontal lines, each 2
        // pixels shorter and 1 pixel further in: size 6 upward gives lines of 7, 5, 3 and 1 pixels
        // from y + 4 up to y + 1. Left and right arrows draw vertical lines the same way and stop
        // once the length goes below zero.
        int len = n3;
        final int rows = (n3 >> 1) + 1;
        int x = n;
        int y = n2;
        GameScreen.setGraphicsColor(graphics, 16777215);
        if (n4 == 0) {
            int lineY = y + rows;
            for (int i = 0; i < rows; ++i) {
                graphics.drawLine(x, lineY, x + len, lineY);
                --lineY;
                ++x;
                len -= 2;
                if (len < 0) {
                    len = 1;
                }
            }
        }
        else if (n4 == 1) {
            for (int i = 0; i < n3; ++i) {
                graphics.drawLine(x, y, x, y + len);
                ++y;
                ++x;
                len -= 2;
                if (len < 0) {
                    return;
                }
            }
        }
        else if (n4 == 2) {
            for (int i = 0; i < rows; ++i) {
                graphics.drawLine(x, y, x + len, y);
                ++y;
                ++x;
                len -= 2;
                if (len < 0) {
                    len = 1;
                }
            }
        }
        else if (n4 == 3) {
            for (int i = 0; i < n3; ++i) {
                graphics.drawLine(x, y, x, y + len);
                ++y;
                --x;
                len -= 2;
                if (len < 0) {
                    return;
                }
            }
        }
    }
    
    /**
     * Switches the visible menu. n = -1 pushes: the current list, row and title are saved at
     * menuDepth, and the new title comes from the array's identity or, for submenus, from the
     * highlighted row's text. n = -2 resets to a root menu at depth 0. Any other n restores a
     * popped level with n as the selected row; callers decrement menuDepth first.
     */
    public final void setMenu(final String[] array, final int n) {
        if (n == -1) {
            // menuDepth must be 0 to 4 here; -1, before any root menu, or 5 would index outside
            // the stack.
            savedRows[menuDepth] = selectedRow;
            menuStackTitles[menuDepth] = currentTitle;
            if (array == nameEntryMenu) {
                currentTitle = GameMidlet.getString(28);
            }
            else if (array == mainMenu) {
                currentTitle = GameMidlet.getString(0);
            }
            else if (array == helpMenu) {
                currentTitle = GameMidlet.getString(30);
            }
            else if (array == pauseMenu) {
                currentTitle = GameMidlet.getString(21);
            }
            else {
                // A submenu takes the text of the row that opened it as its title.
                currentTitle = menuItems[selectedRow];
            }
            menuStack[menuDepth++] = menuItems;
            selectedRow = 0;
            brandRight = true;
        }
        else if (n == -2) {
            menuDepth = 0;
            selectedRow = 0;
            brandRight = false;
            textMode = false;
            currentTitle = ((array == pauseMenu) ? GameMidlet.getString(21) : GameMidlet.getString(0));
            menuStackTitles[0] = currentTitle;
        }
        else {
            selectedRow = n;
            currentTitle = menuStackTitles[menuDepth];
        }
        menuItems = array;
        if (menuItems == mainMenu) {
            brandRight = false;
        }
        // At most three rows show; once the selected row is past the first window, scrollTop puts
        // it on the last visible line. Example: 6 rows with row 4 selected gives scrollTop 2 and
        // shows rows 2 to 4.
        visibleRows = Math.min(menuItems.length, 3);
        scrollTop = ((selectedRow < visibleRows) ? 0 : (selectedRow + 1 - visibleRows));
    }
    
    /**
     * Drops every cached menu array and the stack, so the next showMenu rebuilds the menus from
     * strings.
     */
    public final void clearMenus() {
        mainMenu = null;
        optionsMenu = null;
        newGameMenu = null;
        scoreMenu = null;
        nameEntryMenu = null;
        helpMenu = null;
        scoreSelectMenu = null;
        emptyMenu = null;
        recordsMenuB = null;
        recordsMenuA = null;
        pauseMenu = null;
        aboutMenu = null;
        exitMenu = null;
        confirmMenu = null;
        menuItems = null;
        for (int i = 0; i < menuStack.length; ++i) {
            menuStack[i] = null;
            menuStackTitles[i] = null;
        }
        currentTitle = null;
        textLines = null;
    }
    
    /**
     * Acts on a confirmed row s, choosing the branch by which cached array menuItems is and then
     * comparing s with localized strings. Back navigation pops a level or, at the pause root,
     * resumes the level. Branches that start a level or leave the menus free the menu arrays, so
     * nothing after them may touch menu state.
     */
    private final void handleSelection(final String s) {
        if (returning) {
            // At the pause root with a level loaded, back resumes play; enterLevel(false) only
            // switches to state 4.
            if (activeGame != null && fromPause && menuDepth <= 0) {
                releaseMenuAssets();
                clearMenus();
                enterLevel(false);
                fromPause = false;
                pauseMenu = null;
            }
            else {
                // The pre-decrement runs first, so savedRows and menuStackTitles are read at the
                // level being returned to.
                setMenu(menuStack[--menuDepth], savedRows[menuDepth]);
                // A popped text page restores page mode with only the back hint shown.
                if (menuItems == emptyMenu) {
                    pageMode = true;
                }
                else {
                    pageMode = false;
                }
                if (pageMode) {
                    brandLeft = false;
                    brandRight = true;
                }
                else {
                    brandLeft = true;
                }
            }
            returning = false;
            textMode = false;
        }
        else if (menuItems == mainMenu || menuItems == optionsMenu || menuItems == pauseMenu) {
            // String 1 opens the choice between the two slot menus.
            if (s.equals(GameMidlet.getString(1))) {
                if (scoreSelectMenu == null) {
                    scoreSelectMenu = new String[2];
                    scoreSelectMenu[0] = GameMidlet.getString(7);
                    scoreSelectMenu[1] = GameMidlet.getString(8);
                }
                setMenu(scoreSelectMenu, -1);
            }
            else if (s.equals(GameMidlet.getString(6))) {
                if (aboutMenu == null) {
                    aboutMenu = wrapText(GameMidlet.getString(16), 94, GameScreen.font);
                }
                setMenu(aboutMenu, -1);
                textMode = true;
            }
            else if (s.equals(GameMidlet.getString(22))) {
                if (exitMenu == null) {
                    exitMenu = wrapText(GameMidlet.getString(16), panelWidth, GameScreen.font);
                }
                setMenu(exitMenu, -1);
                textMode = true;
            }
            else if (s.equals(GameMidlet.getString(3))) {
                // While scores are not marked loaded, the table goes straight to a text page of
                // ten lines of the form rank, name, colon, score.
                if (scoresLoaded) {
                    if (scoreMenu == null) {
                        scoreMenu = new String[2];
                        scoreMenu[0] = GameMidlet.getString(24);
                        scoreMenu[1] = GameMidlet.getString(25);
                    }
                    setMenu(scoreMenu, -1);
                    return;
                }
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < 10; ++i) {
                    sb.append(i + 1);
                    sb.append(" ");
                    sb.append(highNames[i]);
                    sb.append(": ");
                    sb.append(highScores[i]);
                    sb.append("\n");
                }
                setTextPage(sb.toString());
                setMenu(emptyMenu, -1);
                pageMode = true;
            }
            else if (s.equals(GameMidlet.getString(4))) {
                setMenu(optionsMenu, -1);
            }
            else if (s.startsWith(GameMidlet.getFormattedString(17, new String[] { "" }))) {
                GameScreen.sfxEnabled = !GameScreen.sfxEnabled;
                // Only record 1, the sound settings, is rewritten.
                saveRecordStore("MS_CHAOSENGINE", false, false);
                // Only the first existing menu among options, main and pause gets its label
                // refreshed.
                if (optionsMenu != null) {
                    optionsMenu[0] = GameMidlet.getFormattedString(17, new String[] { GameScreen.sfxEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                }
                else if (mainMenu != null) {
                    mainMenu[2] = GameMidlet.getFormattedString(17, new String[] { GameScreen.sfxEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                }
                else if (pauseMenu != null) {
                    pauseMenu[1] = GameMidlet.getFormattedString(17, new String[] { GameScreen.sfxEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                }
            }
            else if (s.startsWith(GameMidlet.getFormattedString(18, new String[] { "" }))) {
                GameScreen.musicEnabled = !GameScreen.musicEnabled;
                saveRecordStore("MS_CHAOSENGINE", false, false);
                if (optionsMenu != null) {
                    optionsMenu[1] = GameMidlet.getFormattedString(18, new String[] { GameScreen.musicEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                }
                else {
                    mainMenu[2] = GameMidlet.getFormattedString(18, new String[] { GameScreen.musicEnabled ? GameMidlet.getString(19) : GameMidlet.getString(20) });
                    if (pauseMenu != null) {
                        pauseMenu[1] = mainMenu[2];
                    }
                }
                if (GameScreen.musicEnabled) {
                    return;
                }
            }
            else if (s.equals(GameMidlet.getString(2))) {
                if (newGameMenu == null) {
                    newGameMenu = new String[3];
                    newGameMenu[0] = GameMidlet.getString(12);
                    newGameMenu[1] = GameMidlet.getString(14);
                    newGameMenu[2] = GameMidlet.getString(15);
                }
                setMenu(newGameMenu, -1);
            }
            else if (s.equals(GameMidlet.getString(5))) {
                // The about page shows pattern 39 filled with the MIDlet-Version application
                // property.
                setTextPage(GameMidlet.getFormattedString(39, new String[] { midlet.getAppProperty("MIDlet-Version") }));
                setMenu(emptyMenu, -1);
                pageMode = true;
            }
        }
        else if (menuItems == newGameMenu) {
            try {
                int n;
                // Row 0 uses string 80 and rows 1 and 2 strings 44 and 45; after the remap n is
                // never 43, so only row 0 gets the extra text.
                if ((n = 43 + selectedRow) == 43) {
                    n = 80;
                }
                final StringBuffer sb = new StringBuffer(GameMidlet.getString(n));
                if (n == 43 || n == 80) {
                    final StringBuffer sb2 = new StringBuffer();
                    // The extra text joins string 71 up to its first separator ('-', or ':' when
                    // 71 has no '-') with string 72 from that separator on, then appends string 71
                    // + soundSlots[1]. A missing separator makes substring throw, and the catch
                    // leaves the menu as it was.
                    String string = GameMidlet.getString(71);
                    char c = '-';
                    if (string.indexOf('-') < 0) {
                        c = ':';
                    }
                    sb2.append(string.substring(0, string.indexOf(c)));
                    string = GameMidlet.getString(72);
                    sb2.append(string.substring(string.indexOf(c)));
                    sb.append(sb2.toString());
                    sb.append(GameMidlet.getString(71 + GameScreen.soundSlots[1]));
                }
                setTextPage(sb.toString());
                setMenu(emptyMenu, -1);
                pageMode = true;
            }
            catch (Exception ex) {}
        }
        else if (menuItems == scoreSelectMenu) {
            // Both slot menus list the three slots as their save time, formatted by formatDate, or
            // string 10 when empty; delete(0, 100) empties the buffer because StringBuffer.delete
            // caps its end at the current length.
            if (s.equals(GameMidlet.getString(7))) {
                recordsMenuA = new String[3];
                final Calendar instance = Calendar.getInstance();
                final StringBuffer sb = new StringBuffer();
                if (slotTimes[0] != -1L) {
                    instance.setTime(new Date(slotTimes[0]));
                    sb.append(formatDate(instance));
                }
                else {
                    sb.append(GameMidlet.getString(10));
                }
                recordsMenuA[0] = sb.toString();
                sb.delete(0, 100);
                if (slotTimes[1] != -1L) {
                    instance.setTime(new Date(slotTimes[1]));
                    sb.append(formatDate(instance));
                }
                else {
                    sb.append(GameMidlet.getString(10));
                }
                recordsMenuA[1] = sb.toString();
                sb.delete(0, 100);
                if (slotTimes[2] != -1L) {
                    instance.setTime(new Date(slotTimes[2]));
                    sb.append(formatDate(instance));
                }
                else {
                    sb.append(GameMidlet.getString(10));
                }
                recordsMenuA[2] = sb.toString();
                setMenu(recordsMenuA, -1);
            }
            else if (s.equals(GameMidlet.getString(8))) {
                recordsMenuB = new String[3];
                final Calendar instance2 = Calendar.getInstance();
                final StringBuffer sb = new StringBuffer();
                if (slotTimes[0] != -1L) {
                    instance2.setTime(new Date(slotTimes[0]));
                    sb.append(formatDate(instance2));
                }
                else {
                    sb.append(GameMidlet.getString(10));
                }
                recordsMenuB[0] = sb.toString();
                sb.delete(0, 100);
                if (slotTimes[1] != -1L) {
                    instance2.setTime(new Date(slotTimes[1]));
                    sb.append(formatDate(instance2));
                }
                else {
                    sb.append(GameMidlet.getString(10));
                }
                recordsMenuB[1] = sb.toString();
                sb.delete(0, 100);
                if (slotTimes[2] != -1L) {
                    instance2.setTime(new Date(slotTimes[2]));
                    sb.append(formatDate(instance2));
                }
                else {
                    sb.append(GameMidlet.getString(10));
                }
                recordsMenuB[2] = sb.toString();
                setMenu(recordsMenuB, -1);
            }
        }
        else if (menuItems == recordsMenuA) {
            // recordsMenuA starts a new game: a used slot asks for confirmation first, an empty
            // one starts at once in that slot.
            if (slotSaved[selectedRow]) {
                if (confirmMenu == null) {
                    confirmMenu = wrapText(GameMidlet.getString(9), 96 - (tooltipBase.width << 1) - 4, GameScreen.font);
                }
                setMenu(confirmMenu, -1);
                textMode = true;
            }
            else {
                // The loading screen goes up before the menus are dropped, so paint draws it
                // rather than a menu whose arrays are gone.
                beginFrameLoop();
                activeSlot = selectedRow;
                clearMenus();
                releaseMenuAssets();
                enterLevel(true);
                unloadMenuLogo();
            }
        }
        else if (menuItems == recordsMenuB) {
            // recordsMenuB loads a used slot; an empty slot shows string 11 as a text page.
            if (slotSaved[selectedRow]) {
                beginFrameLoop();
                unloadMenuLogo();
                clearMenus();
                releaseMenuAssets();
                loadingSlot = true;
                activeSlot = selectedRow;
                enterLevel(true);
            }
            else {
                setTextPage(GameMidlet.getString(11));
                setMenu(emptyMenu, -1);
                pageMode = true;
            }
        }
        else if (menuItems == confirmMenu) {
            // Confirming an overwrite pops first, which restores selectedRow to the slot row
            // chosen before the prompt; that row then becomes activeSlot.
            beginFrameLoop();
            setMenu(menuStack[--menuDepth], savedRows[menuDepth]);
            returning = false;
            textMode = false;
            activeSlot = selectedRow;
            clearMenus();
            releaseMenuAssets();
            enterLevel(true);
            unloadMenuLogo();
        }
        else if (menuItems == aboutMenu) {
            // Selecting any line of this text ends the run loop, which then destroys the midlet.
            this.stopRunning();
        }
        else if (menuItems == scoreMenu) {
            if (s.equals(GameMidlet.getString(24))) {
                final StringBuffer sb = new StringBuffer();
                sb.append(GameMidlet.getString(3)).append("\n\n");
                for (int i = 0; i < 10; ++i) {
                    sb.append(i + 1).append(". ").append(highNames[i]).append(": ").append(highScores[i]).append("\n");
                }
                setTextPage(sb.toString());
                setMenu(emptyMenu, -1);
                pageMode = true;
            }
        }
        else if (menuItems == exitMenu) {
            // Abandons the level: frees it, reloads the logo and returns to the main menu with no
            // active slot.
            beginFrameLoop();
            if (activeGame != null) {
                activeGame.clearActiveGame();
                activeGame = null;
            }
            else {
                clearActiveGame();
            }
            loadMenuLogo();
            showMenu(false);
            textMode = false;
            activeSlot = -1;
            endFrameLoop();
        }
    }
    
    /**
     * Wraps s to 92 pixels and works out how many lines fit between menuTop and the bottom edge,
     * leaving lineHeight + 4 pixels. Example with menuTop 23, lineHeight 8 and lineHeightPadded
     * 10: (65 - 23 - 8 - 4) / 10 = 3 lines, or fewer if the text is shorter.
     */
    private final void setTextPage(final String s) {
        this.textLines = wrapText(s, 92, GameScreen.font);
        this.visibleLines = (65 - this.menuTop - GameScreen.lineHeight - 2 - 2) / GameScreen.lineHeightPadded;
        this.visibleLines = ((this.visibleLines > this.textLines.length) ? this.textLines.length : this.visibleLines);
        this.textScroll = 0;
    }
    
    /**
     * Formats as dd/MM HH:mm:ss with each field zero-padded to two digits, so 5 March at 09:07:03
     * gives "05/03 09:07:03". Calendar.MONTH counts from 0, hence the + 1.
     */
    public final String formatDate(final Calendar calendar) {
        final StringBuffer sb = new StringBuffer();
        final int day;
        if ((day = calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
            sb.append(0);
        }
        sb.append(day);
        sb.append('/');
        final int month;
        if ((month = calendar.get(Calendar.MONTH) + 1) < 10) {
            sb.append(0);
        }
        sb.append(month);
        sb.append(' ');
        final int hour;
        if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
            sb.append(0);
        }
        sb.append(hour);
        sb.append(':');
        final int minute;
        if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
            sb.append(0);
        }
        sb.append(minute);
        sb.append(':');
        final int second;
        if ((second = calendar.get(Calendar.SECOND)) < 10) {
            sb.append(0);
        }
        sb.append(second);
        return sb.toString();
    }
    
    /**
     * Shows the loading screen: sets busy and repaints synchronously, so the slow work that
     * follows runs with the loading view up. The first call also fixes the panel sizes from
     * rowHeight.
     */
    public final void beginFrameLoop() {
        statusLabel = GameMidlet.getString(34);
        if (panelWidth == 0) {
            panelWidth = 101;
            panelInset = 6;
            // Example with rowHeight 9: contentTop is 2 * 6 + 9 = 21 and panelTop 32 - 10 = 22,
            // which centres the title bar on y 32.
            contentTop = (panelInset << 1) + rowHeight;
            panelTop = 32 - (contentTop >> 1);
        }
        busy = true;
        repaintCanvas();
        selectedIndex = 0;
    }
    
    /**
     * Hides the loading screen, drops any keys pressed during the load and repaints the normal
     * view.
     */
    public final void endFrameLoop() {
        busy = false;
        clearKeyState();
        repaintCanvas();
        statusLabel = null;
    }
    
    /**
     * Black screen with the caption in a title bar and five 8-pixel boxes from x 26, 10 pixels
     * apart; the box at selectedIndex is filled, so each nextSelection moves the mark one box
     * right, wrapping after the fifth.
     */
    public final void drawLoadingScreen(final Graphics graphics, final String s) {
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.fillRect(0, 0, 96, 65);
        drawTitle(graphics, s, panelTop);
        int x = 26;
        for (int i = 0; i < 5; ++i) {
            GameScreen.setGraphicsColor(graphics, 10132122);
            graphics.drawRect(x, 53, 8, 8);
            GameScreen.setGraphicsColor(graphics, 13290186);
            if (i == selectedIndex) {
                graphics.fillRect(x + 2, 55, 5, 5);
            }
            x += 10;
        }
    }
    
    /**
     * Called by readResource, loadGameDesc and loadLevelSprites to animate the loading screen; the
     * repaint is synchronous, so each call costs a full paint.
     */
    public final void nextSelection() {
        this.selectedIndex = (short)((this.selectedIndex + 1) % 5);
        this.repaintCanvas();
    }
    
    /**
     * Draws the caption centred on x 48 between two 1-pixel rules panelWidth + 2 wide; with
     * panelWidth 101 the rules run from x -3 to 99, a little past both screen edges.
     */
    public final void drawTitle(final Graphics graphics, final String s, final int n) {
        GameScreen.setGraphicsColor(graphics, 14192712);
        graphics.fillRect(48 - (panelWidth >> 1) - 1, n + (panelInset >> 1) - 1 + 1, panelWidth + 2, 1);
        drawText(graphics, s, 48, n + panelInset + (rowHeight >> 1) - (GameScreen.lineHeight >> 1) + 0, rowHeight, 14192712, 16308368, 17);
        GameScreen.setGraphicsColor(graphics, 14192712);
        graphics.fillRect(48 - (panelWidth >> 1) - 1, n + (panelInset >> 1) - 1 + panelInset + rowHeight, panelWidth + 2, 1);
    }
    
    /**
     * Shows the pause overlay; update stays on it until a key is pressed.
     */
    public final void pauseRender() {
        this.showingSplash = true;
        this.repaintCanvas();
    }
    
    /**
     * Leaves the overlay and drops the key that ended it, so that key does not also act on the
     * screen underneath.
     */
    public final void resumeRender() {
        this.showingSplash = false;
        this.repaintCanvas();
        clearKeyState();
    }
    
    /**
     * repaint followed by serviceRepaints makes paint finish before this returns, so a loading
     * screen is visible before the work after beginFrameLoop starts.
     */
    public final void repaintCanvas() {
        repaint();
        serviceRepaints();
    }
    
    /**
     * Draws one frame in a 96 by 65 clip. The pause overlay and the loading screen take priority;
     * otherwise state picks the view, and in state 4 gameState picks among the level views. The
     * two corner hints are drawn last over any view, but during play only when paused or on the
     * stats (7) or retry (12) screen.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 96, 65);
        if (this.showingSplash) {
            GameScreen.setGraphicsColor(graphics, 0);
            graphics.fillRect(0, 0, 96, 65);
            GameScreen.setGraphicsColor(graphics, 16777215);
            graphics.setFont(GameScreen.font);
            // Anchor 17 centres the text on x 48, its top half a line above y 32.
            graphics.drawString(GameMidlet.getString(40), 48, 32 - (GameScreen.lineHeight >> 1), 17);
            return;
        }
        if (this.busy) {
            this.drawLoadingScreen(graphics, this.statusLabel);
            return;
        }
        switch (this.state) {
            case 0: {
                GameScreen.setGraphicsColor(graphics, 0);
                graphics.fillRect(0, 0, 96, 65);
                this.currentImage.draw(graphics, 48 - (this.currentImage.width >> 1), 32 - (this.currentImage.height >> 1));
                break;
            }
            case 2: {
                GameScreen.setGraphicsColor(graphics, 0);
                graphics.fillRect(0, 0, 96, 65);
                this.menuLogo.draw(graphics, 48 - (this.menuLogo.width >> 1), 32 - (this.menuLogo.height >> 1));
                // The prompt is on for four frames and off for four, a blink of about 160 ms each
                // way at the target rate.
                if ((ChaosCanvas.frameCount & 0x4) != 0x0) {
                    drawShadowText(graphics, GameMidlet.getString(36), 48, 65 - (GameScreen.lineHeight << 1), 17);
                }
                break;
            }
            case 3:
            case 7: {
                this.drawMenu(graphics);
                break;
            }
            case 4: {
                switch (this.gameState) {
                    case 0: {
                        // Scene 0 draws the host's loading screen with statusText as its caption.
                        ChaosCanvas.hostCanvas.drawLoadingScreen(graphics, this.statusText);
                        break;
                    }
                    case 1:
                    case 3:
                    case 10: {
                        this.drawGame(graphics);
                        // Captions of scenes 1, 3 and 10 sit in a bar centred in the area above
                        // the HUD.
                        final int titleY = (this.hudTop >> 1) - (ChaosCanvas.hostCanvas.contentTop >> 1);
                        ChaosCanvas.hostCanvas.drawTitle(graphics, this.statusText, titleY);
                        break;
                    }
                    case 4:
                    case 5:
                    case 9:
                    case 13:
                    case 14: {
                        this.drawGame(graphics);
                        break;
                    }
                    case 7: {
                        this.drawStats(graphics);
                        break;
                    }
                    case 12: {
                        this.drawInfoBox(graphics);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 5:
            case 6: {
                try {
                    GameScreen.setGraphicsColor(graphics, 0);
                    graphics.fillRect(0, 0, 96, 65);
                    if (this.state == 5) {
                        // The logo's height is the upper limit for credits lines, so text fades
                        // out just below the logo.
                        this.drawLines(graphics, this.scrollPos, this.menuLogo.height);
                        if ((ChaosCanvas.frameCount & 0x4) != 0x0) {
                            // A blinking arrow beside the hint corner of key 128, which skips the
                            // credits; leftHanded moves it to the right side.
                            this.drawArrow(graphics, leftHanded ? 88 : 5, 51, 8, 1);
                        }
                    }
                    // The backdrop is drawn after the text, so in state 5 the logo covers lines
                    // scrolling behind it.
                    this.drawBackdrop(graphics);
                    if (this.state == 6) {
                        if (this.flashB) {
                            this.drawMenu(graphics);
                        }
                        if (this.flashA) {
                            GameScreen.setGraphicsColor(graphics, 16777215);
                            graphics.fillRect(0, 0, 96, 65);
                        }
                    }
                }
                catch (Exception ex) {}
                break;
            }
            default: {
                break;
            }
        }
        // leftHanded swaps which flag controls which corner and which hint image each corner
        // shows.
        if (((!leftHanded && this.brandLeft) || (leftHanded && this.brandRight)) && (this.activeGame == null || this.fromPause || this.activeGame.gameState == 7 || this.activeGame.gameState == 12)) {
            final int y = this.brandY;
            this.tooltipBase.draw(graphics, this.leftBrandX, y);
            this.tooltipImages[leftHanded ? 1 : 0].draw(graphics, this.leftBrandX + 2, y + 9);
            if ((!leftHanded && this.leftBlink > 1) || (leftHanded && this.rightBlink > 1)) {
                this.selectBox.draw(graphics, this.leftBrandX + 3, y + 3);
            }
        }
        if (((!leftHanded && this.brandRight) || (leftHanded && this.brandLeft)) && (this.activeGame == null || this.fromPause || this.activeGame.gameState == 7 || this.activeGame.gameState == 12)) {
            final int y = this.brandY;
            this.tooltipBase.draw(graphics, this.rightBrandX, y);
            this.tooltipImages[leftHanded ? 0 : 1].draw(graphics, this.rightBrandX + 2, y + 9);
            if ((!leftHanded && this.rightBlink > 1) || (leftHanded && this.leftBlink > 1)) {
                this.selectBox.draw(graphics, this.rightBrandX + 3, y + 3);
            }
        }
    }
    
    public final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setFont(GameScreen.font);
        GameScreen.setGraphicsColor(graphics, n4);
        graphics.drawString(s, n, n2, n6);
    }
    
    /**
     * Advances one frame. The pause overlay and the paused flag take precedence; otherwise the
     * current state handles its input and timers, after which the hint highlights count down,
     * pending sound is started or stopped, and frameCount advances.
     */
    public final void update() {
        if (this.showingSplash) {
            // Any key leaves the overlay and resumes sound; paused is cleared here rather than in
            // showNotify.
            if (anyKeyPressed()) {
                this.resumeRender();
                GameScreen.resumeSound();
                this.paused = false;
            }
            return;
        }
        if (this.paused) {
            GameScreen.pauseSound();
            this.pauseRender();
            return;
        }
        switch (this.state) {
            case 0: {
                this.stateTimer++;
                // Each splash image stays 40 frames, about 1.6 s at the 40 ms target.
                if (this.stateTimer >= 40) {
                    this.setBacklight(true);
                    this.advanceSplash();
                }
                break;
            }
            case 2: {
                if (anyKeyPressed()) {
                    // Title confirmed: builds the credits from string 41 wrapped to 87 pixels,
                    // prepares the main menu behind them, then starts the scroll. showMenu sets
                    // state 3, so state 5 has to be set after it.
                    clearBrands();
                    beginFrameLoop();
                    loadMenuLogo();
                    stateTimer = 0;
                    lines = wrapText(GameMidlet.getString(41), 87, GameScreen.font);
                    focusFade = 0;
                    pressFade = 16777215;
                    pressLine = -1;
                    scrollPos = 65;
                    scrollSpeed = 1;
                    setLines(lines);
                    showMenu(false);
                    // No hints are shown during the credits.
                    brandLeft = false;
                    state = 5;
                    setBacklight(true);
                    clearKeyState();
                    endFrameLoop();
                }
                break;
            }
            case 3: {
                updateMenu();
                break;
            }
            case 4: {
                // Level play reads held keys rather than presses, so movement continues while a
                // key stays down.
                activeGame.updateLevel(keysHeld);
                break;
            }
            case 5:
            case 6: {
                // Bit 128 skips the credits straight to the menu.
                if (isKeyPressed(128)) {
                    this.showMenu(false);
                    this.lines = null;
                    return;
                }
                this.scrollPos -= this.scrollSpeed;
                // State 6 begins when the last line sits one row above the visible band; with
                // scrollSpeed 1 every position is visited, so the equality is met.
                if (this.state == 5 && this.scrollPos == this.menuLogo.height - GameScreen.lineHeight - this.lines.length * (GameScreen.lineHeight + this.menuGap)) {
                    this.state = 6;
                    this.stateTimer = ChaosCanvas.frameCount;
                    break;
                }
                if (this.state == 6) {
                    this.flashA = false;
                    this.flashB = false;
                    // Flash sequence by frames since stateTimer: 0, 2, 4, 6 and 8 are white, 5 and
                    // 7 show the menu, 1 and 3 show neither; at 9, the first remaining value of 5
                    // or more, the menu takes over.
                    if (ChaosCanvas.frameCount - this.stateTimer <= 0) {
                        this.flashA = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer == 2) {
                        this.flashA = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer == 4) {
                        this.flashA = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer == 5) {
                        this.flashB = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer == 6) {
                        this.flashA = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer == 7) {
                        this.flashB = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer == 8) {
                        this.flashA = true;
                        break;
                    }
                    if (ChaosCanvas.frameCount - this.stateTimer >= 5) {
                        this.lines = null;
                        this.showMenu(false);
                    }
                }
                break;
            }
            case 7: {
                // Name entry input: bits 2 and 4 cycle the character under the cursor through
                // space, 0 to 9 and A to Z; bits 8 and 16 move the cursor between 0 and 4; a
                // confirm stores the name and inserts the score.
                final String s = new String(this.nameChars);
                if (!this.activated && isKeyPressed(2)) {
                    // Back from space wraps to 'Z'; from 'A' the step lands on '@', replaced by
                    // '9'; from '0' it lands on '/', replaced by space.
                    if (this.nameChars[this.cursorPos] == ' ') {
                        this.nameChars[this.cursorPos] = 'Z';
                    }
                    else {
                        this.nameChars[this.cursorPos]--;
                    }
                    if (this.nameChars[this.cursorPos] < 'A' && this.nameChars[this.cursorPos] > '9') {
                        this.nameChars[this.cursorPos] = '9';
                    }
                    if (this.nameChars[this.cursorPos] < '0') {
                        this.nameChars[this.cursorPos] = ' ';
                    }
                }
                else if (!this.activated && isKeyPressed(4)) {
                    // Forward from space gives '0'; '9' steps to ':', replaced by 'A'; 'Z' steps
                    // to '[', replaced by space.
                    if (this.nameChars[this.cursorPos] == ' ') {
                        this.nameChars[this.cursorPos] = '0';
                    }
                    else {
                        this.nameChars[this.cursorPos]++;
                    }
                    if (this.nameChars[this.cursorPos] > 'Z') {
                        this.nameChars[this.cursorPos] = ' ';
                    }
                    if (this.nameChars[this.cursorPos] > '9' && this.nameChars[this.cursorPos] < 'A') {
                        this.nameChars[this.cursorPos] = 'A';
                    }
                }
                if (!this.activated && isKeyPressed(8)) {
                    if (this.cursorPos > 0) {
                        --this.cursorPos;
                    }
                }
                else if (!this.activated && isKeyPressed(16)) {
                    if (this.cursorPos < 4) {
                        ++this.cursorPos;
                    }
                }
                else if (isKeyPressed(64) || (this.brandLeft && isKeyPressed(128))) {
                    if (!this.activated) {
                        this.activated = true;
                    }
                    else if (this.selectPhase < 2) {
                        this.selectPhase = 1;
                    }
                }
                // The displayed name row is rebuilt only when a character changed.
                if (!s.equals(new String(this.nameChars))) {
                    this.menuItems[this.menuItems.length - 1] = new String(this.nameChars);
                }
                if (this.activated) {
                    this.beginFrameLoop();
                    ChaosCanvas.lastName = new String(this.nameChars);
                    int i = 0;
                    // The score goes after any equal scores: the first entry with a lower score
                    // takes pendingScore and the entries below shift down, dropping the tenth.
                    // Example: 900, 500, 100 with pending 600 puts it at index 1 and moves 500 to
                    // index 2.
                    while (i < this.highNames.length) {
                        if (ChaosCanvas.pendingScore <= this.highScores[i]) {
                            ++i;
                            continue;
                        }
                        for (int n2 = this.highNames.length - 2; n2 >= i; --n2) {
                            this.highNames[n2 + 1] = this.highNames[n2];
                            this.highScores[n2 + 1] = this.highScores[n2];
                        }
                        this.highScores[i] = ChaosCanvas.pendingScore;
                        this.highNames[i] = ChaosCanvas.playerName = ChaosCanvas.lastName;
                        break;
                    }
                    // Rewrites settings and record 2 with the scores; the slots are left as
                    // stored.
                    this.saveRecordStore("MS_CHAOSENGINE", true, false);
                    this.showMenu(false);
                    // showMenu builds the main menu, then a score page titled by string 24 is
                    // pushed on top so the updated table shows first.
                    this.setMenu(this.mainMenu, -2);
                    final StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < 10; ++j) {
                        sb.append(j + 1).append(" ").append(this.highNames[j]).append(": ").append(this.highScores[j]).append("\n");
                    }
                    this.setTextPage(sb.toString());
                    this.setMenu(this.emptyMenu, -1);
                    this.currentTitle = GameMidlet.getString(24);
                    this.pageMode = true;
                    this.endFrameLoop();
                    this.highlightColor = 16777215;
                    this.selectPhase = 0;
                    this.activated = false;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.leftBlink > 0) {
            --this.leftBlink;
        }
        if (this.rightBlink > 0) {
            --this.rightBlink;
        }
        // Sounds 0 to 5 are passed true and stay pending, so they restart whenever playback has
        // stopped. Other ids are passed false once and pendingSound is cleared, which also leaves
        // lastSound at -1. A change of pendingSound always restarts playback.
        if (!this.paused && GameScreen.sfxEnabled && ((this.pendingSound > -1 && !GameScreen.isSoundPlaying()) || this.pendingSound != this.lastSound)) {
            if (this.pendingSound >= 0 && this.pendingSound <= 5) {
                GameScreen.playSound(this.pendingSound, true);
            }
            else {
                GameScreen.playSound(this.pendingSound, false);
                this.pendingSound = -1;
            }
            this.lastSound = this.pendingSound;
        }
        else if (!GameScreen.sfxEnabled && GameScreen.isSoundPlaying()) {
            GameScreen.stopSound();
        }
        ++ChaosCanvas.frameCount;
        // hideNotify may run during the frame; the overlay then shows at once.
        if (this.paused) {
            GameScreen.pauseSound();
            this.pauseRender();
        }
    }
    
    /**
     * True when any bit of n was pressed since the last consuming check. A match clears every
     * pressed bit, so after one successful check all other checks in the same frame see nothing; a
     * miss leaves the bits in place.
     */
    public static final boolean isKeyPressed(final int n) {
        if ((keysPressed & n) != 0x0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }
    
    /**
     * True when any key was pressed, consuming all of them.
     */
    public static final boolean anyKeyPressed() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }
    
    /**
     * Forgets held and pressed keys; screen changes call it so the key that caused one does not
     * act on the next.
     */
    public static final void clearKeyState() {
        keysPressed = 0;
        keysHeld = 0;
    }
    
    /**
     * Maps the key code to a game bit and records it as held and pressed. Bits 128 and 256 are
     * swapped when leftHanded, and the highlight counter of the hint on the pressed key's side is
     * set to 5 frames.
     */
    public final void keyPressed(final int n) {
        this.setBacklight(true);
        int n2;
        if ((n2 = this.mapKeyCode(n)) == 128) {
            if (leftHanded) {
                n2 = 256;
                this.rightBlink = 5;
            }
            else {
                this.leftBlink = 5;
            }
        }
        else if (n2 == 256) {
            if (leftHanded) {
                n2 = 128;
                this.leftBlink = 5;
            }
            else {
                this.rightBlink = 5;
            }
        }
        keysHeld |= n2;
        keysPressed |= n2;
    }
    
    public final void keyReleased(final int n) {
        int n2 = this.mapKeyCode(n);
        // The soft keys clear the bit that keyPressed set for them, swapped or not.
        if (leftHanded && (n2 == 128 || n2 == 256)) {
            // 384 - 128 = 256 and 384 - 256 = 128.
            n2 = 384 - n2;
        }
        // Only keysHeld is cleared; a press still waiting in keysPressed stays until it is
        // consumed.
        keysHeld &= ~n2;
    }
    
    /**
     * A black copy one pixel right and down, then the text in white on top.
     */
    public static final void drawShadowText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        graphics.setFont(GameScreen.font);
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.drawString(s, n + 1, n2 + 1, n3);
        GameScreen.setGraphicsColor(graphics, 16777215);
        graphics.drawString(s, n, n2, n3);
    }
    
    /**
     * Halves n with n * 128 >> 8, rounding down, but never returns less than 1: 7 gives 3, 1 gives
     * 1, and 0 or any negative gives 1. Level coordinates and sizes from the data files pass
     * through it.
     */
    public static final int scaleHalf(final int n) {
        final int n2;
        if ((n2 = n * 128 >> 8) <= 0) {
            return 1;
        }
        return n2;
    }
    
    /**
     * Index of the first table entry that n beats, or -1; only a qualifying score is stored as
     * pendingScore. Example: with entries 900, 500, 100, a score of 500 returns 2, since a tie
     * does not beat an entry.
     */
    public final int findScoreSlot(final int n) {
        for (int i = 0; i < this.highScores.length; ++i) {
            if (n > this.highScores[i]) {
                ChaosCanvas.pendingScore = n;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Opens a classpath resource through the midlet's class; getResourceAsStream returns null when
     * the resource is absent.
     */
    public static final InputStream openResource(final String s) {
        return midlet.getClass().getResourceAsStream(s);
    }
    
    /**
     * Opens an archive and reads its index: a short header size, a short entry count, then per
     * entry a UTF name, an int offset counted from the end of the header and a short size. Offsets
     * are stored absolute by adding the header size. Asking for the archive already open does
     * nothing; any other open archive is closed first. Errors are swallowed, leaving whatever was
     * read.
     */
    public static final void openResourceFile(final String name) {
        try {
            if (ChaosCanvas.currentResource.equals(name)) {
                return;
            }
            closeResourceFile(true);
            ChaosCanvas.currentResource = name;
            ChaosCanvas.resourceStream = new DataInputStream(openResource(ChaosCanvas.currentResource));
            final short headerSize = ChaosCanvas.resourceStream.readShort();
            ChaosCanvas.resourceNames = new String[ChaosCanvas.resourceStream.readShort()];
            ChaosCanvas.resourceOffsets = new int[ChaosCanvas.resourceNames.length];
            ChaosCanvas.resourceSizes = new short[ChaosCanvas.resourceNames.length];
            for (int i = 0; i < ChaosCanvas.resourceNames.length; ++i) {
                ChaosCanvas.resourceNames[i] = ChaosCanvas.resourceStream.readUTF();
                ChaosCanvas.resourceOffsets[i] = ChaosCanvas.resourceStream.readInt() + headerSize;
                ChaosCanvas.resourceSizes[i] = ChaosCanvas.resourceStream.readShort();
            }
            // The stream is treated as sitting at the end of the header, so the header size in the
            // file has to equal the bytes of the index just read.
            ChaosCanvas.resourcePos = headerSize;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns the bytes of a named entry of the open archive, or null when the name is absent or
     * reading fails. The stream only moves forward: an entry ahead is reached by skipping, an
     * entry behind by reopening the archive and skipping from its start, so reading entries in
     * file order avoids reopening. Sizes are shorts, so an entry holds at most 32767 bytes.
     */
    public static final byte[] readResource(final String s) {
        // Each read advances the loading indicator while the loading screen is up.
        if (ChaosCanvas.instance.busy) {
            ChaosCanvas.instance.nextSelection();
        }
        try {
            for (int i = 0; i < ChaosCanvas.resourceNames.length; ++i) {
                if (s.equals(ChaosCanvas.resourceNames[i])) {
                    if (ChaosCanvas.resourceStream == null || ChaosCanvas.resourcePos > ChaosCanvas.resourceOffsets[i]) {
                        // false keeps the index, which this loop is still walking.
                        closeResourceFile(false);
                        ChaosCanvas.resourceStream = new DataInputStream(openResource(ChaosCanvas.currentResource));
                        ChaosCanvas.resourceStream.skipBytes(ChaosCanvas.resourceOffsets[i]);
                    }
                    else if (ChaosCanvas.resourcePos <= ChaosCanvas.resourceOffsets[i]) {
                        ChaosCanvas.resourceStream.skip(ChaosCanvas.resourceOffsets[i] - ChaosCanvas.resourcePos);
                    }
                    final byte[] array = new byte[ChaosCanvas.resourceSizes[i]];
                    ChaosCanvas.resourceStream.readFully(array);
                    ChaosCanvas.resourcePos = ChaosCanvas.resourceOffsets[i] + ChaosCanvas.resourceSizes[i];
                    return array;
                }
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Closes the stream. With b true it also forgets the archive path and index, so the next
     * openResourceFile reads them again; with b false, readResource can reopen the same archive
     * later. With no stream open it does nothing, so after a false close a later true close leaves
     * the index in place.
     */
    public static final void closeResourceFile(final boolean b) {
        if (ChaosCanvas.resourceStream != null) {
            if (b) {
                ChaosCanvas.currentResource = "";
                ChaosCanvas.resourceNames = null;
                ChaosCanvas.resourceOffsets = null;
                ChaosCanvas.resourceSizes = null;
            }
            try {
                ChaosCanvas.resourceStream.close();
                ChaosCanvas.resourceStream = null;
            }
            catch (Exception ex) {}
            System.gc();
        }
    }
    
    /**
     * Reads the store written by saveRecordStore: record 1 holds the two sound switches, record 2
     * if present the flag, pending score, two names and ten score entries, record 3 if present the
     * three slots. Returns true only when record 1 existed and every present record read fully; a
     * failure part way leaves the fields read before it loaded.
     */
    public final boolean loadRecordStore(final String s) {
        boolean b = false;
        RecordStore open = null;
        try {
            // Only the presence of record 1 decides whether the store counts as existing.
            if ((open = RecordStore.openRecordStore(s, true)).getNumRecords() > 0) {
                final byte[] record = open.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream;
                this.setChannelEnabled(0, (dataInputStream = new DataInputStream(byteArrayInputStream)).readBoolean());
                this.setChannelEnabled(1, dataInputStream.readBoolean());
                dataInputStream.close();
                byteArrayInputStream.close();
                if (open.getNumRecords() > 1) {
                    final byte[] record2 = open.getRecord(2);
                    byteArrayInputStream = new ByteArrayInputStream(record2);
                    ChaosCanvas.recordFlag = (dataInputStream = new DataInputStream(byteArrayInputStream)).readBoolean();
                    ChaosCanvas.pendingScore = dataInputStream.readInt();
                    ChaosCanvas.lastName = dataInputStream.readUTF();
                    ChaosCanvas.playerName = dataInputStream.readUTF();
                    for (int i = 0; i < 10; ++i) {
                        this.highScores[i] = dataInputStream.readInt();
                        this.highNames[i] = dataInputStream.readUTF();
                    }
                }
                if (open.getNumRecords() > 2) {
                    final byte[] record3 = open.getRecord(3);
                    byteArrayInputStream = new ByteArrayInputStream(record3);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int j = 0; j < this.slotTimes.length; ++j) {
                        this.slotTimes[j] = dataInputStream.readLong();
                        // Slot levels are stored as ints but narrowed to a byte on reading.
                        this.slotLevels[j] = (byte)dataInputStream.readInt();
                        this.slotStateA[j] = Actor.readState(dataInputStream);
                        this.slotStateB[j] = Actor.readState(dataInputStream);
                        // A time of -1 marks an unused slot; any other time marks it saved.
                        if (this.slotTimes[j] > -1L) {
                            this.slotSaved[j] = true;
                        }
                    }
                }
                dataInputStream.close();
                byteArrayInputStream.close();
                b = true;
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            // A record that fails to read still closes the store.
            try {
                open.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return b;
    }
    
    /**
     * Writes record 1 always, record 2 with the scores when b is true and record 3 with the slots
     * when b2 is true. A record is replaced in place when the store already has at least that many
     * records and added otherwise, so IDs 1, 2 and 3 line up only when the records are first
     * created in that order. Returns false if anything throws.
     */
    public final boolean saveRecordStore(final String s, final boolean b, final boolean b2) {
        final long currentTimeMillis = System.currentTimeMillis();
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(s, true);
            byteArrayOutputStream = new ByteArrayOutputStream();
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(GameScreen.sfxEnabled);
            dataOutputStream.writeBoolean(GameScreen.musicEnabled);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            if (b) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeBoolean(ChaosCanvas.recordFlag);
                dataOutputStream.writeInt(ChaosCanvas.pendingScore);
                dataOutputStream.writeUTF(ChaosCanvas.lastName);
                dataOutputStream.writeUTF(ChaosCanvas.playerName);
                for (int i = 0; i < 10; ++i) {
                    dataOutputStream.writeInt(this.highScores[i]);
                    dataOutputStream.writeUTF(this.highNames[i]);
                }
                final byte[] byteArray2 = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                if (store.getNumRecords() > 1) {
                    store.setRecord(2, byteArray2, 0, byteArray2.length);
                }
                else {
                    store.addRecord(byteArray2, 0, byteArray2.length);
                }
            }
            if (b2) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int j = 0; j < this.slotTimes.length; ++j) {
                    dataOutputStream.writeLong(this.slotTimes[j]);
                    // The slot being played is written from the live game, and the slot arrays are
                    // updated from the same values so memory matches the store.
                    if (j == this.activeSlot && this.activeGame != null) {
                        dataOutputStream.writeInt(this.activeGame.worldIndex);
                        this.slotLevels[this.activeSlot] = this.activeGame.worldIndex;
                        this.slotStateA[this.activeSlot] = this.activeGame.playerA.writeState(dataOutputStream);
                        this.slotStateB[this.activeSlot] = this.activeGame.playerB.writeState(dataOutputStream);
                    }
                    else {
                        dataOutputStream.writeInt(this.slotLevels[j]);
                        // Other slots are written as plain ints and read back through
                        // Actor.readState, so that format has to match this one.
                        for (int k = 0; k < this.slotStateA[j].length; ++k) {
                            dataOutputStream.writeInt(this.slotStateA[j][k]);
                        }
                        for (int l = 0; l < this.slotStateB[j].length; ++l) {
                            dataOutputStream.writeInt(this.slotStateB[j][l]);
                        }
                    }
                }
                final byte[] byteArray3 = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                if (store.getNumRecords() > 2) {
                    store.setRecord(3, byteArray3, 0, byteArray3.length);
                }
                else {
                    store.addRecord(byteArray3, 0, byteArray3.length);
                }
            }
            store.closeRecordStore();
            final long n;
            // Runs only when the clock went backwards during the save.
            if ((n = System.currentTimeMillis() - currentTimeMillis) < 0L) {
                Thread.sleep(0L - n);
            }
        }
        catch (Exception ex) {
            // A write that fails still closes the store.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
        finally {
            // The streams are null when opening the store failed; that is not an error here.
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            catch (Exception ex2) {}
        }
        return true;
    }
    
    /**
     * Greedy word wrap to n pixels. Each line grows piece by piece through nextBreak until the
     * next piece would not fit; a newline ends a line early and is skipped. When even the first
     * piece is too wide it is cut to the longest prefix that fits, and the rest starts the next
     * line. Lines are trimmed. s must not be empty, since nextBreak reads its first character.
     */
    public static final String[] wrapText(final String s, final int n, final Font font) {
        final Vector v = new Vector();
        int start = 0;
        final int length = s.length();
        String line = null;
        int end;
        do {
            end = start;
            final int newline = s.indexOf('\n', end);
            do {
                final int prevEnd = end;
                final String prevLine = line;
                end = nextBreak(s, end);
                // Stops at the newline when it comes before the next break.
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                // Example with 5-pixel characters and n = 30: "AB CD EF" grows to "AB CD" (25
                // pixels), "AB CD EF" would be 40, so the lines are "AB CD" and "EF".
                line = s.substring(start, end).trim();
                if (font.stringWidth(line) > n) {
                    // Only piece on the line: it is cut one character at a time; if no prefix
                    // fits, cut reaches 0 and the whole piece is kept even though it is too wide.
                    if (prevEnd == start) {
                        int cut = line.length() - 1;
                        while (cut > 0) {
                            final String part = line.substring(0, cut);
                            if (font.stringWidth(part) <= n) {
                                end = prevEnd + cut;
                                line = part;
                                break;
                            }
                            --cut;
                        }
                        break;
                    }
                    // Otherwise the last piece is dropped from this line and starts the next one.
                    end = prevEnd;
                    line = prevLine;
                    break;
                }
                // Steps past the newline so the next line starts after it.
                if (end == newline) {
                    ++end;
                    break;
                }
            } while (end < length);
            v.addElement(line);
            start = end;
        } while (end < length);
        final String[] array = new String[v.size()];
        v.copyInto(array);
        return array;
    }
    
    /**
     * Returns the index just past the next break after position n: one character when a wide
     * character sits at n, otherwise just past the next space or at the end of s, but before any
     * wide character that comes sooner. Example: "AB CD" from 0 returns 3.
     */
    private static final int nextBreak(final String s, int n) {
        if (isWideChar(s.charAt(n))) {
            return n + 1;
        }
        int indexOf;
        // This only advances while the space found is at index 0, that is when s begins with a
        // space and n is 0.
        for (; (indexOf = s.indexOf(' ', n)) == 0; ++n) {}
        int end = indexOf;
        if (indexOf == -1) {
            end = s.length();
        }
        else {
            ++end;
        }
        for (int i = n + 1; i < end; ++i) {
            if (isWideChar(s.charAt(i))) {
                return i;
            }
        }
        return end;
    }
    
    /**
     * True for U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF, ranges holding CJK
     * ideographs, kana, hangul jamo and fullwidth forms; wrapText may break after any such
     * character.
     */
    private static final boolean isWideChar(final int n) {
        return (n >= 11904 && n < 44032) || (n >= 63744 && n < 64256) || (n >= 65280 && n < 65504);
    }
    
    /**
     * Resets level state and binds hostCanvas and GameSprite.engine, reads game.desc, then either
     * prepares for a saved game (b true; enterLevel supplies the players afterwards) or creates
     * two fresh players of types 500 and 501 with 150 bonus each and marks activeSlot saved now.
     * Both paths end in scene 0, which loads the world on the next update.
     */
    public final ChaosCanvas startGame(final ChaosCanvas host, final boolean b) {
        // clearActiveGame sets hostCanvas to null, so it is reassigned right after.
        this.clearActiveGame();
        ChaosCanvas.hostCanvas = host;
        GameSprite.engine = this;
        this.skipAi = false;
        this.loadGameDesc();
        if (b) {
            ChaosCanvas.hostCanvas.beginFrameLoop();
            this.loadHudAssets();
            this.setScene(0);
        }
        else {
            ChaosCanvas.hostCanvas.brandLeft = false;
            ChaosCanvas.hostCanvas.brandRight = false;
            // drawHud and drawStats index images by type - 500, so the two player types give
            // indices 0 and 1.
            this.playerA = new Actor(500, null, null);
            this.playerB = new Actor(501, null, null);
            this.playerA.bonus = 150;
            this.playerB.bonus = 150;
            this.clearSpriteCaches();
            this.loadHudAssets();
            // activeSlot must be a valid slot index here, as set by the new-game slot menu.
            ChaosCanvas.hostCanvas.slotSaved[ChaosCanvas.hostCanvas.activeSlot] = true;
            ChaosCanvas.hostCanvas.slotTimes[ChaosCanvas.hostCanvas.activeSlot] = System.currentTimeMillis();
            this.setScene(0);
        }
        return this;
    }
    
    /**
     * Returns every level field to its starting value and drops the static tables in Actor and the
     * sprite list, so a new level or the menus start clean. hostCanvas becomes null, so nothing
     * that goes through it may run until startGame sets it again.
     */
    public final void clearActiveGame() {
        ChaosCanvas.levelTicks = 0;
        ChaosCanvas.hostCanvas = null;
        ChaosCanvas.lookupTable = null;
        this.cameraTarget = null;
        this.playerA = null;
        this.playerB = null;
        GameSprite.clearAll(true);
        this.drawList = null;
        GameSprite.engine = null;
        ChaosCanvas.levelTicks = 0;
        this.gameState = -1;
        this.pendingState = -1;
        this.stateArg = -1;
        this.fadingOut = false;
        this.quitRequested = false;
        this.dialogOpen = false;
        this.skipAi = false;
        this.statusText = "";
        this.stateStart = -1;
        this.tileSprites = null;
        this.levelIndex = 0;
        this.worldIndex = 0;
        this.tileMap = null;
        this.tileFlags = null;
        this.tileFrames = null;
        this.levelSpawns = null;
        this.levelResources = null;
        this.levelNames = null;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.cameraSettled = false;
        this.dialogLines = null;
        this.bonusPool = 6000;
        this.inputActive = false;
        this.leftClass = -1;
        this.rightClass = -1;
        this.playerA = null;
        this.playerB = null;
        this.spawnOffsets = null;
        this.spriteSizes = null;
        this.explosionFrames = null;
        this.ammoFrames = null;
        this.ammoA = null;
        this.ammoB = null;
        this.ammoC = null;
        this.ammoD = null;
        this.nodeFrames = null;
        this.weaponIconsB = null;
        this.weaponIcons = null;
        this.spriteFrames = null;
        this.tokenIcons = null;
        this.portraits = null;
        this.goldFont = null;
        this.screenIcons = null;
        if (this.vehicleIcons != null) {
            this.vehicleIcons[0] = null;
            this.vehicleIcons[1] = null;
            this.vehicleIcons = null;
        }
        ChaosCanvas.lookupTable = null;
        this.bossSpawned = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.tileA = new int[2];
        this.tileB = new int[2];
        this.tileC = new int[2];
        this.tileD = new int[2];
        this.pickupCount = 0;
        this.actionA = false;
        this.actionB = false;
        this.actionC = false;
        this.actionD = false;
        this.stunned = false;
        this.actionStart = -1;
        this.levelNames = null;
        this.levelSpawns = null;
        this.levelResources = null;
        this.tileFlags = null;
        Actor.spriteNames = null;
        Actor.hitBoxes = null;
        Actor.stats = null;
        Actor.frameSets = null;
        Actor.walkFrameSets = null;
        this.spriteFrames = null;
        this.spriteSizes = null;
        Actor.resourceNames = null;
        Actor.spawnBoxes = null;
        Actor.spawnStats = null;
        Actor.spawnFrames = null;
        Actor.spawnWalkFrames = null;
        Actor.spawnFlags = null;
        this.spawnOffsets = null;
        Actor.configName = null;
        Actor.typeFlags = null;
        Actor.frameTable = null;
    }
    
    /**
     * Runs one frame of the level scene in gameState, with n the held-key bits. Scenes: 0 load, 1
     * world caption, 3 second caption with camera glide, 4 start, 5 play, 9 play until both
     * players finish, 7 stats, 10 fade caption, 12 retry prompt, 13 timed wait, 14 camera pan.
     * Afterwards, in scenes that accept input, the first hint's key opens the pause menu.
     */
    public final void updateLevel(final int n) {
        switch (this.gameState) {
            case 0: {
                // Entering a world that differs from the saved one saves the slot first, storing
                // the progress.
                if (ChaosCanvas.hostCanvas.slotLevels[ChaosCanvas.hostCanvas.activeSlot] != this.worldIndex) {
                    ChaosCanvas.hostCanvas.saveRecordStore("MS_CHAOSENGINE", true, true);
                }
                this.actionA = false;
                this.actionB = false;
                this.actionC = false;
                this.stunned = false;
                this.actionD = false;
                GameSprite owner;
                // Breaks the owner links of the old draw list before the new world loads.
                for (GameSprite sprite = this.drawList; sprite != null; sprite = owner) {
                    owner = sprite.owner;
                    sprite.owner = null;
                }
                this.drawList = null;
                this.loadLevelSprites(this.worldIndex);
                // lookupTable is the start position found by loadLevelSprites; both players are
                // placed there.
                ChaosCanvas.lookupTable = GameSprite.lookup;
                this.playerA.direction = 2;
                ((GameSprite)this.playerA).fixed = false;
                this.playerB.isAvailable(true);
                this.applyPosition(ChaosCanvas.lookupTable);
                this.bonusPool = 0;
                this.cameraTarget = this.playerA;
                // loadLevelSprites always sets levelIndex to 0, so this queues sound 2.
                ChaosCanvas.hostCanvas.pendingSound = 2 + this.levelIndex;
                ChaosCanvas.hostCanvas.endFrameLoop();
                this.stateStart = ChaosCanvas.frameCount;
                this.bossSpawned = false;
                this.skipAi = false;
                // The camera snaps to playerA instead of gliding for the first frame.
                this.centerCamera(true);
                this.setScene(1);
                break;
            }
            case 1: {
                // The world caption shows for 30 frames, about 1.2 s, then the second caption for
                // 25 more.
                if (ChaosCanvas.frameCount - this.stateStart > 30) {
                    this.setScene(3);
                    this.stateStart = ChaosCanvas.frameCount;
                }
                this.inputActive = false;
                break;
            }
            case 3: {
                if (ChaosCanvas.frameCount - this.stateStart > 25) {
                    this.setScene(4);
                }
                // Players' targets are hidden while the caption shows; setScene shows them again
                // when scene 3 ends.
                if (this.playerA.target != null && ((GameSprite)this.playerA.target).onScreen) {
                    ((GameSprite)this.playerA.target).onScreen = false;
                }
                if (this.playerB.target != null && ((GameSprite)this.playerB.target).onScreen) {
                    ((GameSprite)this.playerB.target).onScreen = false;
                }
                this.inputActive = false;
                this.centerCamera(false);
                this.followCamera(3);
                break;
            }
            case 4: {
                // Both players enter state 12 and play begins in scene 5 on the next frame.
                this.playerA.setState(12);
                if (this.playerB.isAvailable(false)) {
                    this.playerB.setState(12);
                }
                this.setScene(5);
                this.inputActive = false;
                break;
            }
            // No break when the condition fails, so scene 9 runs the play code of scene 5. Once
            // playerA is in state 99 and playerB is finished too (state 99 or 3, dead or retired),
            // the stats screen opens.
            case 9: {
                if (((GameSprite)this.playerA).state == 99 && (((GameSprite)this.playerB).state == 99 || ((GameSprite)this.playerB).state == 3 || ((GameSprite)this.playerB).dead || this.playerB.retired)) {
                    ChaosCanvas.hostCanvas.beginFrameLoop();
                    this.setScene(7);
                    this.stateStart = ChaosCanvas.frameCount;
                    ChaosCanvas.hostCanvas.endFrameLoop();
                    clearKeyState();
                    break;
                }
            }
            case 5: {
                this.inputActive = true;
                if (((GameSprite)this.playerA).state != 3) {
                    if (!((GameSprite)this.playerA).dead && ((GameSprite)this.playerA).state != 10 && ((GameSprite)this.playerA).state != 12) {
                        // Direction numbers run 0 to 7 around the keys: bit 2 gives 0, bit 16
                        // gives 2, bit 4 gives 4 and bit 8 gives 6, while the odd numbers come
                        // from two neighbouring bits held together or from bits 0x400 (1), 0x1000
                        // (3), 0x800 (5) and 0x200 (7). The pairs are tested first so two held
                        // bits are not read as one.
                        if ((n & 0x400) != 0x0 || ((n & 0x2) != 0x0 && (n & 0x10) != 0x0)) {
                            this.playerA.direction = 1;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x200) != 0x0 || ((n & 0x2) != 0x0 && (n & 0x8) != 0x0)) {
                            this.playerA.direction = 7;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x1000) != 0x0 || ((n & 0x4) != 0x0 && (n & 0x10) != 0x0)) {
                            this.playerA.direction = 3;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x800) != 0x0 || ((n & 0x4) != 0x0 && (n & 0x8) != 0x0)) {
                            this.playerA.direction = 5;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x2) != 0x0) {
                            this.playerA.direction = 0;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x4) != 0x0) {
                            this.playerA.direction = 4;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x8) != 0x0) {
                            this.playerA.direction = 6;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x10) != 0x0) {
                            this.playerA.direction = 2;
                            this.playerA.setState(1);
                        }
                        else if ((n & 0x40) != 0x0) {
                            if (((GameSprite)this.playerA).state != 2) {
                                this.playerA.setState(2);
                            }
                        }
                        else if (!this.skipAi && (n & 0x2000) != 0x0) {
                            if (((GameSprite)this.playerA).state != 7) {
                                this.playerA.setState(7);
                            }
                        }
                        else if (n == 0) {
                            this.playerA.setState(0);
                        }
                    }
                    // Discards a pending press of bit 16384.
                    isKeyPressed(16384);
                    // Bit 32768 makes playerB use its special through handleEvent with its
                    // targetX, provided it has ammo and is not in state 7, 11 or 3 or dead; one
                    // ammo is spent either way.
                    if (isKeyPressed(32768) && !this.skipAi && ((GameSprite)this.playerB).state != 7 && ((GameSprite)this.playerB).state != 11 && ((GameSprite)this.playerB).state != 3 && !((GameSprite)this.playerB).dead && this.playerB.ammo > 0) {
                        this.stunned = this.handleEvent(this.playerB, this.playerB.targetX);
                        --this.playerB.ammo;
                    }
                    // While actionC lasts, the shake offset flips sign each frame between 2 and -2
                    // on both axes.
                    if (this.actionC) {
                        if (this.offsetX > 0) {
                            this.offsetX = -2;
                        }
                        else {
                            this.offsetX = 2;
                        }
                        if (this.offsetY > 0) {
                            this.offsetY = -2;
                        }
                        else {
                            this.offsetY = 2;
                        }
                    }
                    // actionB holds both players' hp at savedHealth, so damage taken during it is
                    // undone every frame.
                    if (this.actionB) {
                        this.playerA.hp = this.playerA.savedHealth;
                        this.playerB.hp = this.playerB.savedHealth;
                    }
                    // All timed effects share one timer: actionDuration frames after actionStart
                    // they end together and the shake offset returns to 0.
                    if ((this.actionA || this.actionB || this.actionC || this.actionD || this.stunned) && ChaosCanvas.frameCount - this.actionStart >= this.actionDuration) {
                        if (this.actionB) {
                            this.playerA.hp = this.playerA.savedHealth;
                            this.playerB.hp = this.playerB.savedHealth;
                        }
                        if (this.actionC) {
                            this.offsetY = 0;
                            this.offsetX = 0;
                        }
                        this.actionA = false;
                        this.actionB = false;
                        this.actionC = false;
                        this.stunned = false;
                        this.actionD = false;
                    }
                    // Sprites queued for removal during the updates below are unlinked only after
                    // the loop, so the next links the loop follows stay intact.
                    GameSprite.recycleList.removeAllElements();
                    for (GameSprite sprite = GameSprite.head; sprite != null; sprite = sprite.next) {
                        // A sprite that throws is skipped for this frame and the rest still
                        // update.
                        try {
                            if (sprite.keepAlive) {
                                sprite.update();
                            }
                            else {
                                ((Actor)sprite).update();
                            }
                            // The shake also drains 20 hp per frame from on-screen sprites in
                            // animState 1.
                            if (this.actionC && sprite.onScreen && sprite.animState == 1) {
                                sprite.hp -= 20;
                                if (sprite.hp < 0) {
                                    sprite.setState(3);
                                }
                            }
                            else if (this.freezeEnemies && (sprite.animState == 1 || sprite.animState == 3) && sprite.terrain < 2) {
                                sprite.hp = 0;
                                sprite.setState(3);
                            }
                        }
                        catch (Exception ex) {}
                    }
                    try {
                        final Enumeration elements = GameSprite.recycleList.elements();
                        while (elements.hasMoreElements()) {
                            final GameSprite removed;
                            // Unlinks each queued sprite from the doubly linked list, moving head
                            // or tail as needed, then clears its references.
                            if ((removed = (GameSprite)elements.nextElement()) == GameSprite.head) {
                                GameSprite.head = removed.next;
                                GameSprite.head.prev = null;
                            }
                            else if (removed == GameSprite.tail) {
                                GameSprite.tail = removed.prev;
                                GameSprite.tail.next = null;
                            }
                            else if (removed.prev != null && removed.next != null) {
                                removed.prev.next = removed.next;
                                removed.next.prev = removed.prev;
                            }
                            removed.next = null;
                            removed.prev = null;
                            removed.owner = null;
                            removed.target = null;
                            removed.group = null;
                            removed.frames = null;
                            if (!removed.keepAlive) {
                                ((Actor)removed).targetUnit = null;
                                ((Actor)removed).lastAttacker = null;
                            }
                        }
                        GameSprite.recycleList.removeAllElements();
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    this.centerCamera(false);
                    this.followCamera(1);
                    // Link visible sprites through "owner", then radix-sort the chain by worldY for drawing.
                    GameSprite sorted = GameSprite.head;
                    GameSprite marked = null;
                    GameSprite following;
                    // Each sprite's owner becomes the next sprite that is alive, not fixed and on
                    // screen; the head itself stays in the chain whatever its flags.
                    for (GameSprite sprite = sorted; sprite != null; sprite = following) {
                        if ((following = sprite.next) != null) {
                            while ((following.dead || following.fixed || !following.onScreen) && (following = following.next) != null) {}
                        }
                        sprite.owner = following;
                    }
                    // Least-significant-bit radix sort over bits 0 to 30 of worldY: each pass
                    // splits the chain into bit-clear and bit-set runs, keeping their order, and
                    // joins them. Example with worldY 5 and 2: bit 0 gives 2, 5; bit 1 gives 5, 2;
                    // bit 2 gives 2, 5. Lower worldY is drawn first and appears behind. Bit 31 is
                    // never examined, so worldY needs to be non-negative.
                    for (int bit = 0; bit < 31; ++bit) {
                        final int mask = 1 << bit;
                        GameSprite sprite = sorted;
                        // If the last pass put every sprite in the set run, the chain starts
                        // there.
                        if (sorted == null) {
                            sprite = marked;
                        }
                        sorted = null;
                        marked = null;
                        GameSprite lastClear = null;
                        GameSprite lastSet = null;
                        GameSprite nextSprite;
                        for (; sprite != null; sprite = nextSprite) {
                            nextSprite = sprite.owner;
                            sprite.owner = null;
                            if ((sprite.worldY & mask) != 0x0) {
                                if (marked == null) {
                                    marked = sprite;
                                }
                                else {
                                    lastSet.owner = sprite;
                                }
                                lastSet = sprite;
                            }
                            else {
                                if (sorted == null) {
                                    sorted = sprite;
                                }
                                else {
                                    lastClear.owner = sprite;
                                }
                                lastClear = sprite;
                            }
                            // The clear run always ends pointing at the set run, joining both
                            // halves for the next pass.
                            if (lastClear != null) {
                                lastClear.owner = marked;
                            }
                        }
                    }
                    // When every sprite ended in the set run, sorted is null and the chain starts
                    // at marked.
                    this.drawList = sorted;
                    if (this.drawList == null) {
                        this.drawList = marked;
                    }
                }
                break;
            }
            case 7: {
                // With dialogOpen the info text scrolls up first; it ends when its position
                // reaches the target, which leaves room for infoIcon when there is one, or when
                // bit 128 skips it.
                if (this.dialogOpen) {
                    this.panelScroll -= ChaosCanvas.hostCanvas.scrollSpeed;
                    int target = -((GameScreen.lineHeight + this.dialogGap) * this.infoLines.length);
                    if (this.infoIcon != null) {
                        target = 21 - (this.infoIcon.height >> 1) + this.infoIcon.height - GameScreen.lineHeight - this.infoLines.length * (GameScreen.lineHeight + this.dialogGap);
                    }
                    if (!isKeyPressed(128) && this.panelScroll != target) {
                        break;
                    }
                    this.dialogOpen = false;
                    this.infoIcon = null;
                    this.infoLines = null;
                    ChaosCanvas.hostCanvas.brandLeft = true;
                    ChaosCanvas.hostCanvas.brandRight = false;
                    ChaosCanvas.hostCanvas.pendingSound = 1;
                    break;
                }
                if (ChaosCanvas.hostCanvas.leftBlink <= 0) {
                    ChaosCanvas.hostCanvas.leftBlink = 4;
                }
                // Bit 128 continues: to the next world, to the retry prompt when playerB's credits
                // are negative, or, once the game is over (fadingOut or quitRequested), to name
                // entry or the main menu.
                if (isKeyPressed(128)) {
                    if (!this.fadingOut && !this.quitRequested) {
                        ChaosCanvas.hostCanvas.beginFrameLoop();
                        GameSprite.clearAll(false);
                        this.playerA.remove(this.playerA);
                        this.playerA.remove(this.playerB);
                        this.playerB.isAvailable(true);
                        ChaosCanvas.levelTicks = 0;
                        this.playerA.shotsFired = 0;
                        this.playerA.shotsHit = 0;
                        this.playerB.shotsFired = 0;
                        this.playerB.shotsHit = 0;
                        ++this.worldIndex;
                        // Worlds past the last one replay the last world.
                        if (this.worldIndex >= this.levelResources.length) {
                            this.worldIndex = (byte)(this.levelResources.length - 1);
                        }
                        if (this.playerB.credits < 0) {
                            this.setScene(12);
                            break;
                        }
                        this.setScene(0);
                        break;
                    }
                    ChaosCanvas.hostCanvas.beginFrameLoop();
                    // The sum of both scores decides whether a name is asked for.
                    final int total = this.playerA.score + this.playerB.score;
                    // clearActiveGame nulls hostCanvas; the calls from here on go to this object
                    // directly.
                    this.clearActiveGame();
                    this.activeGame = null;
                    this.loadMenuLogo();
                    if (this.findScoreSlot(total) >= 0) {
                        this.startNameEntry();
                    }
                    else {
                        this.showMenu(false);
                    }
                    this.endFrameLoop();
                }
                break;
            }
            case 10: {
                // The fade caption shows for 20 frames, then the stats screen.
                if (ChaosCanvas.frameCount - this.stateStart > 20) {
                    this.setScene(7);
                }
                this.inputActive = false;
                break;
            }
            case 12: {
                this.retryPrompt(n);
                break;
            }
            case 13: {
                // Waits more than stateArg frames, so a stateArg of 0 moves on after one frame.
                if (ChaosCanvas.frameCount - this.stateStart > this.stateArg) {
                    this.setScene(this.pendingState);
                    this.stateArg = 0;
                }
                break;
            }
            case 14: {
                if (this.playerA.target != null && ((GameSprite)this.playerA.target).onScreen) {
                    ((GameSprite)this.playerA.target).onScreen = false;
                }
                if (this.playerB.target != null && ((GameSprite)this.playerB.target).onScreen) {
                    ((GameSprite)this.playerB.target).onScreen = false;
                }
                this.inputActive = true;
                this.centerCamera(false);
                this.followCamera(3);
                // Once the camera reaches its target the pan turns into a wait of stateArg frames
                // before pendingState.
                if (this.cameraSettled) {
                    this.startShake(this.pendingState, this.stateArg);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Checked after the scene, so a scene that already consumed the press does not also open
        // the pause menu.
        if (this.inputActive && ChaosCanvas.hostCanvas.brandLeft && isKeyPressed(128)) {
            ChaosCanvas.hostCanvas.showMenu(true);
        }
    }
    
    /**
     * Handles the retry screen. A confirm first offers one paid revive: when allowed, playerB
     * gains a credit, 400 bonus is paid by playerB with any shortfall taken from playerA, and the
     * screen shows the revive message; the next confirm reloads the world. Example: playerB 250
     * and playerA 300 leave playerB 0 and playerA 150. When the game is over and playerB has no
     * credits, the screen stays.
     */
    public final void retryPrompt(final int n) {
        if (isKeyPressed(64) || isKeyPressed(128)) {
            ChaosCanvas.hostCanvas.beginFrameLoop();
            boolean b = false;
            if (!this.gameOver && !this.reviveUsed && this.canAfford && this.playerB.credits < 0) {
                ++this.playerB.credits;
                if (this.playerB.bonus >= 400) {
                    this.playerB.bonus -= 400;
                }
                else {
                    // playerA pays what playerB lacks; the combined total was at least 400 when
                    // canAfford was set.
                    this.playerA.bonus -= 400 - this.playerB.bonus;
                    this.playerB.bonus = 0;
                }
                this.reviveUsed = true;
                b = true;
                this.playerB.setState(0);
                this.playerB.hp = this.playerB.maxHealth;
                this.playerB.retired = false;
            }
            if ((this.gameOver && this.playerB.credits < 0) || b) {
                this.setScene(12);
                return;
            }
            this.setScene(0);
            this.reviveUsed = false;
        }
    }
    
    /**
     * Draws the tiles, then the sprites in drawList order, back to front by worldY, then the HUD
     * over the bottom rows.
     */
    public final void drawGame(final Graphics graphics) {
        this.drawMap(graphics);
        for (GameSprite sprite = this.drawList; sprite != null; sprite = sprite.owner) {
            if (sprite.keepAlive) {
                sprite.paintSprite(graphics, this.offsetX, this.offsetY);
            }
            else {
                ((Actor)sprite).paintSprite(graphics, this.offsetX, this.offsetY);
            }
        }
        this.drawHud(graphics);
    }
    
    /**
     * Draws the 16-pixel tiles that overlap the view, with one tile of margin on each side,
     * clamped to the map. Tile images 0, 1, 3 and 31 are filled with bgColor instead of drawn,
     * image 6 with a fixed colour, and the rest come from tileSprites; everything is moved by the
     * shake offset.
     */
    public final void drawMap(final Graphics graphics) {
        // Example: camX 40 gives columns 1 up to (40 + 96) / 16 + 1 = 9, exclusive.
        int startX = this.camX / 16 - 1;
        int startY = this.camY / 16 - 1;
        int endX = (Math.abs(this.camX) + 96) / 16 + 1;
        int endY = (Math.abs(this.camY) + this.hudTop) / 16 + 1;
        if (endX > this.mapWidth) {
            endX = this.mapWidth;
        }
        if (endY > this.mapHeight) {
            endY = this.mapHeight;
        }
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        for (int i = startX; i < endX; ++i) {
            for (int j = startY; j < endY; ++j) {
                final int tile;
                // Masking with 0xFFF drops the 0x1000 marker before indexing tileFrames.
                if ((tile = this.tileMap[i][j] & 0xFFF) >= 0) {
                    if (this.tileFrames[tile] != 0 && this.tileFrames[tile] != 1 && this.tileFrames[tile] != 3 && this.tileFrames[tile] != 6 && this.tileFrames[tile] != 31) {
                        this.tileSprites[this.tileFrames[tile]].draw(graphics, i * 16 - this.camX + this.offsetX, j * 16 - this.camY + this.offsetY);
                    }
                    else if (this.tileFrames[tile] == 6) {
                        GameScreen.setGraphicsColor(graphics, 3366400);
                        graphics.fillRect(i * 16 - this.camX + this.offsetX, j * 16 - this.camY + this.offsetY, 16, 16);
                    }
                    else {
                        GameScreen.setGraphicsColor(graphics, this.bgColor);
                        graphics.fillRect(i * 16 - this.camX + this.offsetX, j * 16 - this.camY + this.offsetY, 16, 16);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the 13-pixel HUD strip at hudTop: a panel for playerA from x 0 and one for playerB
     * from x 51, with pickupCount between them. Each shows portrait, a 5-digit score, 2-digit
     * credits (0 when negative), the health bar unless retired, the token icon (blinking while
     * actionD lasts) and one 2-pixel tick per ammo, stacked upward.
     */
    public final void drawHud(final Graphics graphics) {
        int x = 0;
        final int y = this.hudTop;
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.fillRect(0, y, 96, 13);
        GameScreen.setGraphicsColor(graphics, 4818836);
        graphics.fillRect(0, y + 1, 96, 11);
        GameScreen.setGraphicsColor(graphics, 2185562);
        graphics.fillRect(10, y + 2, 22, 6);
        graphics.fillRect(61, y + 2, 22, 6);
        GameScreen.setGraphicsColor(graphics, 10839296);
        graphics.fillRect(32, y + 2, 8, 9);
        graphics.fillRect(83, y + 2, 8, 9);
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.fillRect(10, y + 10, 21, 3);
        graphics.fillRect(61, y + 10, 21, 3);
        graphics.drawRect(44, y, 7, 13);
        // Player types start at 500, so type - 500 indexes the portraits.
        this.portraits[((GameSprite)this.playerA).type - 500].draw(graphics, 0, y + 0);
        this.portraits[((GameSprite)this.playerB).type - 500].draw(graphics, 51, y + 0);
        Actor actor = this.playerA;
        for (int i = 0; i < 2; ++i) {
            if (i == 1) {
                actor = this.playerB;
                // The second panel starts 44 pixels right, draws the pickup count there, then
                // moves 7 more, to x 51.
                x += 44;
                this.drawNumber(graphics, this.pickupCount, x - 2, y + 2, this.pickupCount < 10, 2, false);
                x += 7;
            }
            this.drawNumber(graphics, actor.score, x + 11, y + 3, false, 5, false);
            this.drawNumber(graphics, (actor.credits > 0) ? actor.credits : 0L, x + 2, y + 7, true, 2, false);
            if (!actor.retired) {
                this.drawHealthBar(graphics, actor, x + 10, y + 10);
            }
            if (!this.actionD || (this.actionD && (ChaosCanvas.frameCount & 0x4) != 0x0)) {
                this.tokenIcons[actor.tokenIcon].draw(graphics, x + 32, y + 3);
            }
            for (int j = 0; j < actor.ammo; ++j) {
                GameScreen.setGraphicsColor(graphics, 14192712);
                graphics.fillRect(x + 41, y + 11 - j * 2, 2, 1);
            }
        }
        // A down arrow above the HUD points at the corner of the key that opens the pause menu;
        // leftHanded moves it to the right.
        if (this.inputActive && ChaosCanvas.hostCanvas.state == 4) {
            ChaosCanvas.hostCanvas.drawArrow(graphics, leftHanded ? 82 : 4, this.hudTop - 4 - 4, 7, 2);
        }
    }
    
    /**
     * Draws three 7-pixel segments, each standing for a third of maxHealth; a partly filled
     * segment is scaled by 5376 / maxHealth, which is 21 * 256 / maxHealth, then shifted down 8.
     * Example: maxHealth 90 gives thirds of 30 and scale 59, so hp 50 fills the first segment and
     * 20 * 59 >> 8 = 4 pixels of the second. maxHealth must be non-zero.
     */
    public final void drawHealthBar(final Graphics graphics, final Actor actor, final int n, final int n2) {
        final int third = actor.maxHealth / 3;
        GameScreen.setGraphicsColor(graphics, 33280);
        // The first segment shows savedHealth while actionB or skipAi is on; the other two always
        // follow hp.
        final int value = (!this.actionB && !this.skipAi) ? actor.hp : actor.savedHealth;
        final int scale = 5376 / actor.maxHealth;
        if (value >= third) {
            graphics.fillRect(n, n2, 7, 2);
        }
        else if (value > 0) {
            graphics.fillRect(n, n2, value * scale >> 8, 2);
        }
        GameScreen.setGraphicsColor(graphics, 16755200);
        final int rest;
        if ((rest = actor.hp - third) >= third) {
            graphics.fillRect(n + 7, n2, 7, 2);
        }
        else if (rest > 0) {
            graphics.fillRect(n + 7, n2, rest * scale >> 8, 2);
        }
        GameScreen.setGraphicsColor(graphics, 16719360);
        final int last;
        if ((last = rest - third) >= third) {
            graphics.fillRect(n + 14, n2, 7, 2);
            return;
        }
        if (last > 0) {
            graphics.fillRect(n + 14, n2, last * scale >> 8, 2);
        }
    }
    
    /**
     * Draws the retry prompt: a title chosen by gameOver and canAfford, then a highlighted panel
     * sized to dialogLines, with the lines centred as a block on y 32.
     */
    public final void drawInfoBox(final Graphics graphics) {
        this.drawDialog(graphics, GameMidlet.getString(this.gameOver ? 52 : (this.canAfford ? 50 : 51)), false, null, -1);
        int boxHeight = (this.dialogLines.length + 1) * (GameScreen.lineHeight + 2) + 6;
        // A box that would reach the bottom edge (15 + height >= 65) is capped at 50 pixels.
        if (15 + boxHeight >= 65) {
            boxHeight = 50;
        }
        ChaosCanvas.hostCanvas.drawPanel(graphics, 10, 32 - (boxHeight >> 1), 76, boxHeight, true);
        GameScreen.setGraphicsColor(graphics, 16777215);
        graphics.setFont(GameScreen.font);
        int y = 32 - (this.dialogLines.length * (GameScreen.lineHeight + 2) >> 1);
        for (int i = 0; i < this.dialogLines.length; ++i) {
            drawShadowText(graphics, this.dialogLines[i], 48, y, 17);
            y += GameScreen.lineHeight + 2;
        }
    }
    
    /**
     * Fills the screen and draws s centred near the top; anchor 65 is HCENTER | BASELINE.
     */
    public final void drawDialog(final Graphics graphics, final String s, final boolean b, final String s2, final int n) {
        GameScreen.setGraphicsColor(graphics, 3888640);
        graphics.fillRect(0, 0, 96, 65);
        drawShadowText(graphics, s, 48, GameScreen.lineHeight + 1 - 2, 65);
    }
    
    /**
     * Draws the stats screen. While dialogOpen it shows the scrolling info text with an optional
     * icon. Otherwise a panel holds the two players' vehicle icons and six rows (shots fired,
     * shots hit, accuracy, kills, bonus, score), each with an icon, a combined total for rows 0, 1
     * and 3, and both players' values; a final 7-digit figure shows the combined score from the
     * last row.
     */
    public final void drawStats(final Graphics graphics) {
        if (this.dialogOpen) {
            GameScreen.setGraphicsColor(graphics, 0);
            graphics.fillRect(0, 0, 96, 65);
            int iconTopY = 0;
            if (this.infoIcon != null) {
                iconTopY = 21 - (this.infoIcon.height >> 1);
            }
            ChaosCanvas.hostCanvas.drawLines(graphics, this.panelScroll, iconTopY + ((this.infoIcon != null) ? this.infoIcon.height : 0));
            if ((ChaosCanvas.frameCount & 0x4) != 0x0) {
                ChaosCanvas.hostCanvas.drawArrow(graphics, leftHanded ? 88 : 5, 51, 8, 1);
            }
            if (this.infoIcon != null) {
                this.infoIcon.draw(graphics, 48 - (this.infoIcon.width >> 1), iconTopY);
            }
            return;
        }
        GameScreen.setGraphicsColor(graphics, 3888640);
        graphics.fillRect(0, 0, 96, 65);
        // Width fits the row icon, the total column and two value columns of five digits each.
        final int boxWidth = this.screenIcons[0].width + 3 + (this.goldFont[0].width * 5 + 2) + 2 * (3 + this.goldFont[0].width * 5 + 2) + 4;
        final int boxLeft = 48 - (boxWidth >> 1);
        final int boxRight = 48 + (boxWidth >> 1);
        final int portraitX = boxRight - 10 - 34 - 5;
        int boxHeight = 65;
        // Scores above 99999 need a second line, so the box grows by 2 pixels.
        if (this.playerB.score > 99999 || this.playerA.score > 99999) {
            boxHeight += 2;
        }
        final int boxY = 0 + (65 - boxHeight >> 1);
        ChaosCanvas.hostCanvas.drawPanel(graphics, boxLeft, boxY, boxWidth, boxHeight, true);
        this.vehicleIcons[this.rightClass].draw(graphics, portraitX + 17 + 5 + (17 - this.portraits[this.rightClass].width >> 1), boxY + 1);
        this.vehicleIcons[this.leftClass].draw(graphics, portraitX + (17 - this.portraits[this.rightClass].width >> 1), boxY + 1);
        int cursorY = boxY + (this.vehicleIcons[0].height + 2);
        GameScreen.setGraphicsColor(graphics, 0);
        long displayValueA = 0L;
        long displayValueB = 0L;
        long rowScoreSum = 0L;
        int iconIndex = 0;
        int isScoreRow = 0;
        int fieldWidth = 5;
        for (int rowIndex = 0; rowIndex < 6; ++rowIndex) {
            final int cursorX = boxLeft + 3;
            switch (rowIndex) {
                case 0: {
                    displayValueA = this.playerA.shotsFired;
                    displayValueB = this.playerB.shotsFired;
                    iconIndex = 9;
                    break;
                }
                case 1: {
                    displayValueA = this.playerA.shotsHit;
                    displayValueB = this.playerB.shotsHit;
                    iconIndex = 10;
                    break;
                }
                case 2: {
                    // Accuracy in percent, 0 when nothing was fired: 7 hits from 20 shots give 35.
                    displayValueA = ((this.playerA.shotsFired <= 0) ? 0L : (this.playerA.shotsHit * 100 / this.playerA.shotsFired));
                    displayValueB = ((this.playerB.shotsFired <= 0) ? 0L : (this.playerB.shotsHit * 100 / this.playerB.shotsFired));
                    iconIndex = 8;
                    break;
                }
                case 3: {
                    displayValueA = this.playerA.kills;
                    displayValueB = this.playerB.kills;
                    iconIndex = 5;
                    break;
                }
                case 4: {
                    displayValueA = this.playerA.bonus;
                    displayValueB = this.playerB.bonus;
                    iconIndex = 6;
                    break;
                }
                case 5: {
                    displayValueA = this.playerA.score;
                    displayValueB = this.playerB.score;
                    iconIndex = 7;
                    GameScreen.setGraphicsColor(graphics, 13470464);
                    graphics.drawLine(boxLeft + 3, cursorY, boxRight - 3, cursorY);
                    ++cursorY;
                    GameScreen.setGraphicsColor(graphics, 0);
                    // Scores above five digits put the two values on separate lines, in 6- or
                    // 7-digit fields.
                    isScoreRow = (displayValueB <= 99999L && displayValueA <= 99999L) ? 0 : 1;
                    break;
                }
                default: {
                    break;
                }
            }
            this.screenIcons[iconIndex].draw(graphics, (rowIndex == 5) ? (cursorX + 10) : cursorX, cursorY + (((isScoreRow != 0) ? this.goldFont[0].height : (this.goldFont[0].height >> 1)) + 1) - (this.screenIcons[iconIndex].height >> 1));
            final int labelOffsetX = cursorX + (this.screenIcons[0].width + 2);
            // The accuracy row sums to 0; on the last row this holds the combined score drawn at
            // the bottom.
            rowScoreSum = ((iconIndex == 8) ? 0L : (displayValueA + displayValueB));
            if (iconIndex != 8 && rowIndex != 4 && iconIndex != 7) {
                graphics.fillRect(labelOffsetX, cursorY, this.goldFont[0].width * 5 + 2, this.goldFont[0].height + 2);
                this.drawNumber(graphics, rowScoreSum, labelOffsetX + 1, cursorY + 1, false, 5, true);
            }
            final int valAOffsetX = labelOffsetX + (this.goldFont[0].width * 5 + 4);
            if (isScoreRow != 0) {
                fieldWidth = 6;
                if (displayValueA > 999999L) {
                    ++fieldWidth;
                }
            }
            graphics.fillRect(valAOffsetX, cursorY, this.goldFont[0].width * fieldWidth + 2, this.goldFont[0].height + 2);
            this.drawNumber(graphics, displayValueA, valAOffsetX + 1, cursorY + 1, false, fieldWidth, true);
            int valBOffsetX = valAOffsetX + (this.goldFont[0].width * fieldWidth + 4);
            if (isScoreRow != 0) {
                cursorY += this.goldFont[0].height + 2 + 2;
                valBOffsetX -= 4;
                valBOffsetX -= this.goldFont[0].width;
                fieldWidth = 6;
                if (displayValueB > 999999L) {
                    ++fieldWidth;
                }
            }
            // Fields wider than five digits grow to the left so their right edge stays put.
            graphics.fillRect(valBOffsetX - (fieldWidth - 5) * this.goldFont[0].width, cursorY, this.goldFont[0].width * fieldWidth + 2, this.goldFont[0].height + 2);
            this.drawNumber(graphics, displayValueB, valBOffsetX + 1 - (fieldWidth - 5) * this.goldFont[0].width, cursorY + 1, false, fieldWidth, true);
            cursorY += this.screenIcons[0].height;
        }
        GameScreen.setGraphicsColor(graphics, 13470464);
        graphics.drawLine(boxLeft + 3, cursorY, boxRight - 3, cursorY);
        ++cursorY;
        GameScreen.setGraphicsColor(graphics, 0);
        graphics.fillRect(48 - (this.goldFont[0].width * 7 + 2 >> 1), cursorY, this.goldFont[0].width * 7 + 2, this.goldFont[0].height + 2);
        this.drawNumber(graphics, rowScoreSum, 48 - (this.goldFont[0].width * 7 + 2 >> 1) + 1, cursorY + 1, false, 7, true);
    }
    
    /**
     * Draws value right-aligned in a field of n3 digits starting at x n, using the goldFont digit
     * images; negative values show as 99999999. Example: 42 in a 5-digit field puts '2' at n + 4 *
     * width and '4' one width to its left.
     */
    public final void drawNumber(final Graphics graphics, long value, final int n, final int n2, final boolean b, final int n3, final boolean large) {
        if (value < 0L) {
            value = 99999999L;
        }
        final Sprite[] array = large ? this.goldFont : this.goldFont;
        final char[] charArray = Long.toString(value).toCharArray();
        int x = n + array[0].width * (n3 - 1);
        for (int i = Math.min(charArray.length - 1, n3); i > -1; --i) {
            final int digit = charArray[i] - '0';
            array[digit].draw(graphics, x, n2);
            x -= array[digit].width;
        }
    }
    
    /**
     * Loads a world. Shared tile and effect images come once per game from /res_2.bin; then the
     * level file named in levelResources gives a width and height byte, width * height tile bytes
     * column by column, a skipped block, and object records that become GameSprites. Finally the
     * sheets spawners need come from /res_1.bin in name order. An error is printed and loading
     * stops where it was.
     */
    public final void loadLevelSprites(final int level) {
        // Only tileset 0 and its background colour are used, whatever the world.
        this.levelIndex = 0;
        this.bgColor = 6915448;
        // tileSprites lasts until clearActiveGame, so these images load once per game rather than
        // per world.
        if (this.tileSprites == null) {
            openResourceFile("/res_2.bin");
            this.tileSprites = new Sprite(this.levelNames[this.levelIndex]).split(16, 16);
            if (this.ammoFrames == null || this.explosionFrames == null) {
                this.ammoFrames = new Sprite(Actor.configName).split(4, 4);
                final Sprite[] ammo = new Sprite("badGuyAmmo.png").split(8, 8);
                this.ammoA = new Sprite[2];
                this.ammoB = new Sprite[2];
                this.ammoC = new Sprite[2];
                this.ammoD = new Sprite[2];
                System.arraycopy(ammo, 0, this.ammoA, 0, 2);
                System.arraycopy(ammo, 2, this.ammoB, 0, 2);
                System.arraycopy(ammo, 4, this.ammoC, 0, 2);
                System.arraycopy(ammo, 6, this.ammoD, 0, 2);
                this.explosionFrames = new Sprite("explosion.png").split(16, 16);
            }
            if (this.nodeFrames == null || this.weaponIcons == null) {
                this.nodeFrames = new Sprite("node.png").split(8, 24);
                final Sprite[] weapons = new Sprite("specialWeapons.png").split(8, 8);
                this.weaponIcons = new Sprite[4];
                this.weaponIconsB = new Sprite[4];
                System.arraycopy(weapons, 0, this.weaponIcons, 0, 4);
                System.arraycopy(weapons, 4, this.weaponIconsB, 0, 4);
            }
            if (this.tokenIcons == null) {
                this.tokenIcons = new Sprite("tokens.png").split(8, 8);
            }
            closeResourceFile(true);
        }
        this.pickupCount = 0;
        try {
            final DataInputStream dataInputStream;
            final byte width = (dataInputStream = new DataInputStream(openResource(this.levelResources[level]))).readByte();
            final byte height = dataInputStream.readByte();
            this.tileMap = new short[width][height];
            for (int i = 0; i < width; ++i) {
                for (int j = 0; j < height; ++j) {
                    // Tile bytes are read unsigned, 0 to 255, leaving bit 0x1000 free for the
                    // marker.
                    this.tileMap[i][j] = (short)(dataInputStream.readByte() & 0xFF);
                }
            }
            this.mapWidth = this.tileMap.length;
            this.mapHeight = this.tileMap[0].length;
            // An int count followed by that many 4-byte entries is skipped.
            dataInputStream.skip(dataInputStream.readInt() * 4);
            final int count = dataInputStream.readInt();
            GameSprite.lookup = null;
            final Sprite[] token2 = { this.tokenIcons[2] };
            final Sprite[] token3 = { this.tokenIcons[3] };
            final Sprite[] token1 = { this.tokenIcons[1] };
            final Sprite[] token0 = { this.tokenIcons[0] };
            final Sprite[] token5 = { this.tokenIcons[5] };
            final Sprite[] token4 = { this.tokenIcons[4] };
            final Sprite[] token6 = { this.tokenIcons[6] };
            final Sprite[] token7 = { this.tokenIcons[7] };
            final Hashtable hashtable = new Hashtable();
            GameSprite sprite = null;
            // Each record is a type byte then eleven shorts: id, x and y (halved by scaleHalf),
            // layer, group id, two switch values, trigger, an active flag and two data values.
            // Types 2, 26, 27, 28, 29 and 31 carry 4 more bytes that their branches read or skip.
            for (int k = 0; k < count; ++k) {
                // The loading indicator advances every 20 records.
                if (k % 20 == 0) {
                    ChaosCanvas.hostCanvas.nextSelection();
                }
                final byte type = dataInputStream.readByte();
                final short id = dataInputStream.readShort();
                final short x = (short)scaleHalf(dataInputStream.readShort());
                final short y = (short)scaleHalf(dataInputStream.readShort());
                final short layer = dataInputStream.readShort();
                final short groupId = dataInputStream.readShort();
                short switchA = dataInputStream.readShort();
                short switchB = dataInputStream.readShort();
                short trigger = dataInputStream.readShort();
                final short active = dataInputStream.readShort();
                final short dataA = dataInputStream.readShort();
                final short dataB = dataInputStream.readShort();
                switch (type) {
                    case 0: {
                        sprite = new GameSprite(64, token2, true);
                        break;
                    }
                    case 1: {
                        (sprite = new GameSprite(30, null, true)).triggerLeft = dataA;
                        sprite.triggerRight = dataB;
                        break;
                    }
                    case 2:
                    case 26: {
                        sprite = new GameSprite(35, null, true);
                        final short interval = dataInputStream.readShort();
                        final short direction = dataInputStream.readShort();
                        sprite.spawnType = this.levelSpawns[this.worldIndex][dataA];
                        // Notes each sprite sheet a spawner needs that is not loaded yet, keyed by
                        // name, so a sheet shared by several spawners loads once.
                        if ((this.spriteFrames[sprite.spawnType] == null || this.spriteFrames[sprite.spawnType].length < 1) && !hashtable.containsKey(Actor.spriteNames[sprite.spawnType])) {
                            hashtable.put(Actor.spriteNames[sprite.spawnType], new Integer(sprite.spawnType));
                        }
                        // Spawn types 2 to 6 become 8, 11, 13, 18 and 19, after the sheet has been
                        // noted under the original type.
                        switch (sprite.spawnType) {
                            case 2: {
                                sprite.spawnType = 8;
                                break;
                            }
                            case 3: {
                                sprite.spawnType = 11;
                                break;
                            }
                            case 4: {
                                sprite.spawnType = 13;
                                break;
                            }
                            case 5: {
                                sprite.spawnType = 18;
                                break;
                            }
                            case 6: {
                                sprite.spawnType = 19;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        sprite.maxCount = dataB;
                        sprite.spawnInterval = interval;
                        if (direction > -1 && direction < 8) {
                            sprite.direction = direction;
                        }
                        // Type 26 also gets a group array with room for maxCount spawned actors.
                        if (type == 26) {
                            sprite.hasGroup = true;
                            sprite.group = new Actor[sprite.maxCount];
                        }
                        break;
                    }
                    // Box sizes are halved plus one and centred: 20 by 10 becomes 11 by 6 with its
                    // origin at -5, -3.
                    case 3: {
                        (sprite = new GameSprite(29, null, true)).boxW = (short)scaleHalf(dataA) + 1;
                        sprite.boxH = (short)scaleHalf(dataB) + 1;
                        sprite.boxX = -(sprite.boxW >> 1);
                        sprite.boxY = -(sprite.boxH >> 1);
                        // Triggers 14 and 15 set triggerLeft to 1.
                        if (trigger == 14 || trigger == 15) {
                            sprite.triggerLeft = 1;
                        }
                        break;
                    }
                    case 4: {
                        sprite = null;
                        if (GameSprite.lookup == null) {
                            // Only the first type-4 record sets the start position.
                            GameSprite.lookup = new int[] { x, y, layer };
                        }
                        break;
                    }
                    case 5: {
                        sprite = new GameSprite(65, token6, true);
                        if (dataA > -1) {
                            // An explicit dataA sets the counter, with 5 read as 10; without one
                            // the counter is 1. Types 6 and 11 do the same with 15 read as 50
                            // (default 3) and 50 read as 15 (default 8).
                            sprite.counter = ((dataA == 5) ? 10 : dataA);
                            break;
                        }
                        sprite.counter = 1;
                        break;
                    }
                    case 6: {
                        sprite = new GameSprite(65, token7, true);
                        if (dataA > -1) {
                            sprite.counter = ((dataA == 15) ? 50 : dataA);
                            break;
                        }
                        sprite.counter = 3;
                        break;
                    }
                    case 11: {
                        sprite = new GameSprite(66, token5, true);
                        if (dataA > -1) {
                            sprite.counter = ((dataA == 50) ? 15 : dataA);
                            break;
                        }
                        sprite.counter = 8;
                        break;
                    }
                    case 12: {
                        sprite = new GameSprite(36, token1, true);
                        break;
                    }
                    case 13: {
                        sprite = new GameSprite(64, token3, true);
                        break;
                    }
                    case 14: {
                        sprite = new GameSprite(67, token4, true);
                        break;
                    }
                    case 15: {
                        sprite = new GameSprite(20, token0, true);
                        break;
                    }
                    case 24: {
                        sprite = new GameSprite(63, this.nodeFrames, true);
                        // Type 24 objects with dataA 1 start in state 1; the others count toward
                        // pickupCount.
                        if (dataA == 1) {
                            sprite.setState(1);
                            break;
                        }
                        ++this.pickupCount;
                        break;
                    }
                    case 27: {
                        (sprite = new GameSprite(40, null, true)).linkId = dataA;
                        sprite.linkTarget = dataB;
                        dataInputStream.skip(4L);
                        break;
                    }
                    case 28: {
                        (sprite = new GameSprite(41, null, true)).progress = dataA;
                        sprite.boxW = (short)scaleHalf(switchA) + 1;
                        sprite.boxH = (short)scaleHalf(switchB) + 1;
                        sprite.boxX = -(sprite.boxW >> 1);
                        sprite.boxY = -(sprite.boxH >> 1);
                        sprite.extraRounds = trigger;
                        sprite.flag = dataA;
                        sprite.progress = dataB;
                        // Type 28 uses the switch and trigger fields for its box and rounds, so
                        // they are set to -1 before the shared assignments below.
                        switchA = -1;
                        switchB = -1;
                        trigger = -1;
                        dataInputStream.skip(4L);
                        break;
                    }
                    case 29: {
                        (sprite = new GameSprite(42, null, true)).boxW = (short)scaleHalf(dataA) + 1;
                        sprite.boxH = (short)scaleHalf(dataB) + 1;
                        sprite.boxX = -(sprite.boxW >> 1);
                        sprite.boxY = -(sprite.boxH >> 1);
                        sprite.linkTarget = dataInputStream.readShort();
                        dataInputStream.skip(2L);
                        break;
                    }
                    case 31: {
                        (sprite = new GameSprite(29, null, true)).boxW = (short)scaleHalf(dataA) + 1;
                        sprite.boxH = (short)scaleHalf(dataB) + 1;
                        sprite.boxX = -(sprite.boxW >> 1);
                        sprite.boxY = -(sprite.boxH >> 1);
                        sprite.triggerLeft = dataInputStream.readShort();
                        sprite.triggerRight = dataInputStream.readShort();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (sprite != null) {
                    // active 0 puts the object in state 99 from the start.
                    if (active == 0) {
                        sprite.setState(99);
                    }
                    sprite.lastFrame = id;
                    sprite.terrain = (byte)layer;
                    // The record's x and y are the top-left corner; moveTo takes the centre.
                    sprite.moveTo(x + sprite.halfWidth, y + sprite.halfHeight, false, layer);
                    sprite.lastAnim = groupId;
                    sprite.switchA = switchA;
                    sprite.switchB = switchB;
                    sprite.triggerId = trigger;
                    // Trigger 19 resets triggerRight to 0.
                    if (trigger == 19) {
                        sprite.triggerRight = 0;
                    }
                    sprite.onScreen = true;
                    // An object in animState 6 marks the tile under the bottom middle of its box
                    // with 0x1000, which tileFlag reads as clear for query 0 and as 64 for query
                    // 3.
                    if (sprite.animState == 6) {
                        final int px = sprite.pixelX - sprite.halfWidth + sprite.boxX + (sprite.boxW >> 1);
                        final int py = sprite.pixelY - sprite.halfHeight + sprite.boxY + sprite.boxH;
                        final int tileX = px / 16;
                        final int tileY = py / 16;
                        this.tileMap[tileX][tileY] |= 0x1000;
                    }
                }
            }
            dataInputStream.close();
            // This world's spawn table is no longer needed once the spawners are built.
            this.levelSpawns[this.worldIndex] = null;
            final String[] names = new String[hashtable.size()];
            final Enumeration keys = hashtable.keys();
            int n16 = 0;
            while (keys.hasMoreElements()) {
                names[n16++] = (String)keys.nextElement();
            }
            // Bubble sort of the sheet names; reading sheets in name order keeps readResource
            // moving forward when the archive lists them in that order.
            for (int l = 0; l < names.length - 1; ++l) {
                for (int n17 = 0; n17 < names.length - 1; ++n17) {
                    if (names[n17].compareTo(names[n17 + 1]) > 0) {
                        final String s = names[n17];
                        names[n17] = names[n17 + 1];
                        names[n17 + 1] = s;
                    }
                }
            }
            openResourceFile("/res_1.bin");
            for (int l = 0; l < names.length; ++l) {
                final int intValue = ((Integer)hashtable.get(names[l])).intValue();
                // A sheet loaded for an earlier world is not read again.
                if (this.spriteFrames[intValue] == null || this.spriteFrames[intValue].length < 1) {
                    this.spriteFrames[intValue] = new Sprite(Actor.spriteNames[intValue]).split(this.spriteSizes[intValue][0], this.spriteSizes[intValue][1]);
                }
            }
            closeResourceFile(true);
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        closeResourceFile(true);
    }
    
    /**
     * Loads the digit font, portraits, stats icons and the two vehicle icons from /res_2.bin;
     * screenIcons is reloaded on every call, the rest only when missing. hudTop 52 puts the
     * 13-pixel HUD at the bottom of the 65-pixel screen.
     */
    public final void loadHudAssets() {
        openResourceFile("/res_2.bin");
        try {
            if (this.goldFont == null) {
                // goldFont cells are 4 by 5; indices 0 to 9 are the digit images drawNumber uses.
                this.goldFont = new Sprite("goldFont.png").split(4, 5);
            }
            if (this.portraits == null) {
                this.portraits = new Sprite("portraits.png").split(8, 14);
            }
            this.screenIcons = new Sprite("uiScreenIcons.png").split(8, 8);
            if (this.vehicleIcons == null) {
                this.vehicleIcons = new Sprite[2];
                this.vehicleIcons[0] = new Sprite("brig.png");
                this.vehicleIcons[1] = new Sprite("prea.png");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        closeResourceFile(true);
        this.hudTop = 52;
    }
    
    /**
     * Drops the spawn-type tables in Actor and the spawn offsets; the actor-type tables stay.
     */
    public final void clearSpriteCaches() {
        Actor.resourceNames = null;
        Actor.spawnBoxes = null;
        Actor.spawnStats = null;
        Actor.spawnFrames = null;
        Actor.spawnWalkFrames = null;
        Actor.spawnFlags = null;
        this.spawnOffsets = null;
    }
    
    /**
     * Reads game.desc: per tileset its image name, tile flags and the levels that use it; then
     * actor types, spawn types and frame tables. Tileset and level numbers in the file start at 1
     * and are stored at number - 1. Any error is swallowed, leaving the tables as far as they were
     * filled.
     */
    public final void loadGameDesc() {
        try {
            final DataInputStream stream;
            final byte tilesetCount = (stream = new DataInputStream(openResource("game.desc"))).readByte();
            final byte levelCount = stream.readByte();
            this.levelNames = new String[tilesetCount];
            this.levelSpawns = new byte[levelCount][0];
            this.levelResources = new String[levelCount];
            this.tileFlags = new byte[tilesetCount][0];
            ChaosCanvas.hostCanvas.nextSelection();
            for (int i = 0; i < tilesetCount; ++i) {
                final byte tileset = stream.readByte();
                final byte levels = stream.readByte();
                this.levelNames[tileset - 1] = stream.readUTF();
                final byte tileCount = stream.readByte();
                ChaosCanvas.hostCanvas.nextSelection();
                // tileFrames maps index j to image j % tileCount, so the four copies of a tile
                // share an image; each tileset overwrites it, leaving the last one's table.
                final int total = tileCount * 4;
                this.tileFrames = new byte[total];
                for (int j = 0; j < total; ++j) {
                    this.tileFrames[j] = (byte)(j % tileCount);
                }
                this.tileFlags[tileset - 1] = new byte[total];
                // Each tile appears four times, once per height level encoded in bits 2 and 3.
                for (int j = 0; j < this.tileFlags[tileset - 1].length; ++j) {
                    this.tileFlags[tileset - 1][j] = 0;
                    // Copy k gets bit 4 when k is 1 or 3 and bit 8 when k is 2 or 3, so tileFlag
                    // query 1 returns k: a 10-tile set's indices 30 to 39 carry 4 | 8 and read as
                    // 3.
                    if (j / tileCount == 0) {
                        this.tileFlags[tileset - 1][j] |= 0;
                        this.tileFlags[tileset - 1][j] |= 0;
                    }
                    else if (j / tileCount == 1) {
                        this.tileFlags[tileset - 1][j] |= 4;
                        this.tileFlags[tileset - 1][j] |= 0;
                    }
                    if (j / tileCount == 2) {
                        this.tileFlags[tileset - 1][j] |= 0;
                        this.tileFlags[tileset - 1][j] |= 8;
                    }
                    else if (j / tileCount == 3) {
                        this.tileFlags[tileset - 1][j] |= 4;
                        this.tileFlags[tileset - 1][j] |= 8;
                    }
                }
                final byte solidCount = stream.readByte();
                // Tiles in this list get bit 2 in all four copies; the next two lists set 0x10 and
                // 0x40 the same way. tileFlag reads them through queries 0, 2 and 3.
                for (int j = 0; j < solidCount; ++j) {
                    final byte tile = stream.readByte();
                    this.tileFlags[tileset - 1][tile] |= 2;
                    this.tileFlags[tileset - 1][tile + tileCount] |= 2;
                    this.tileFlags[tileset - 1][tile + tileCount * 2] |= 2;
                    this.tileFlags[tileset - 1][tile + tileCount * 3] |= 2;
                }
                final byte rampCount = stream.readByte();
                for (int j = 0; j < rampCount; ++j) {
                    final byte tile = stream.readByte();
                    this.tileFlags[tileset - 1][tile] |= 0x10;
                    this.tileFlags[tileset - 1][tile + tileCount] |= 0x10;
                    this.tileFlags[tileset - 1][tile + tileCount * 2] |= 0x10;
                    this.tileFlags[tileset - 1][tile + tileCount * 3] |= 0x10;
                }
                final byte blockCount = stream.readByte();
                for (int j = 0; j < blockCount; ++j) {
                    final byte tile = stream.readByte();
                    this.tileFlags[tileset - 1][tile] |= 0x40;
                    this.tileFlags[tileset - 1][tile + tileCount] |= 0x40;
                    this.tileFlags[tileset - 1][tile + tileCount * 2] |= 0x40;
                    this.tileFlags[tileset - 1][tile + tileCount * 3] |= 0x40;
                }
                // Each level entry: 1-based level number, level file name, and spawnCount pairs of
                // slot and value.
                for (int j = levels; j > 0; --j) {
                    final byte level = stream.readByte();
                    final String s = stream.readUTF();
                    final byte spawnCount = stream.readByte();
                    this.levelResources[level - 1] = s;
                    this.levelSpawns[level - 1] = new byte[spawnCount];
                    for (int k = 0; k < spawnCount; ++k) {
                        final byte slot = stream.readByte();
                        final byte value = stream.readByte();
                        this.levelSpawns[level - 1][slot] = value;
                    }
                }
            }
            final byte actorCount;
            // Actor-type records: two frame lists, a walk list, stats 6 and 7, a four-byte hit
            // box, stat 0, stats 1 to 5 and the sprite cell size; hit box and cell sizes are
            // halved.
            Actor.spriteNames = new String[actorCount = stream.readByte()];
            Actor.hitBoxes = new byte[actorCount][4];
            Actor.stats = new short[actorCount][8];
            Actor.frameSets = new byte[actorCount][2][0];
            Actor.walkFrameSets = new byte[actorCount][0];
            this.spriteFrames = new Sprite[actorCount][0];
            this.spriteSizes = new byte[actorCount][2];
            for (int i = 0; i < actorCount; ++i) {
                final byte t = stream.readByte();
                Actor.spriteNames[t] = stream.readUTF();
                final byte frameCountA = stream.readByte();
                Actor.frameSets[t][0] = new byte[frameCountA];
                for (int j = 0; j < frameCountA; ++j) {
                    Actor.frameSets[t][0][j] = stream.readByte();
                }
                final byte frameCountB = stream.readByte();
                Actor.frameSets[t][1] = new byte[frameCountB];
                for (int j = 0; j < frameCountB; ++j) {
                    Actor.frameSets[t][1][j] = stream.readByte();
                }
                final byte walkCount = stream.readByte();
                Actor.walkFrameSets[t] = new byte[walkCount];
                for (int j = 0; j < walkCount; ++j) {
                    Actor.walkFrameSets[t][j] = stream.readByte();
                }
                Actor.stats[t][6] = (short)stream.readByte();
                Actor.stats[t][7] = (short)stream.readByte();
                Actor.hitBoxes[t][0] = (byte)scaleHalf(stream.readByte());
                Actor.hitBoxes[t][1] = (byte)scaleHalf(stream.readByte());
                Actor.hitBoxes[t][2] = (byte)scaleHalf(stream.readByte());
                Actor.hitBoxes[t][3] = (byte)scaleHalf(stream.readByte());
                // Stat 0 is the byte divided by 10, moved to 1/256 units and halved: 35 gives 3 <<
                // 8 = 768, then 384.
                Actor.stats[t][0] = (short)scaleHalf(stream.readByte() / 10 << 8);
                Actor.stats[t][1] = (short)stream.readByte();
                Actor.stats[t][2] = (short)stream.readByte();
                Actor.stats[t][3] = (short)stream.readByte();
                Actor.stats[t][4] = (short)stream.readByte();
                Actor.stats[t][5] = (short)stream.readByte();
                this.spriteSizes[t][0] = (byte)scaleHalf(stream.readByte());
                this.spriteSizes[t][1] = (byte)scaleHalf(stream.readByte());
                // Types 0 and 1 are still read so the stream stays aligned, then their entries are
                // dropped.
                if (t == 0 || t == 1) {
                    Actor.stats[t] = null;
                    this.spriteSizes[t] = null;
                    Actor.hitBoxes[t] = null;
                    Actor.walkFrameSets[t] = null;
                    Actor.frameSets[t] = null;
                    Actor.spriteNames[t] = null;
                }
            }
            ChaosCanvas.hostCanvas.nextSelection();
            final byte spawnTypeCount;
            Actor.resourceNames = new String[spawnTypeCount = stream.readByte()];
            Actor.spawnBoxes = new byte[spawnTypeCount][4];
            // Each spawn type has seven stat arrays: 0 to 4 from the file (array 1 scaled like
            // stat 0), 5 holding the frame type and 6 a single byte.
            Actor.spawnStats = new short[spawnTypeCount][7][0];
            Actor.spawnFrames = new byte[spawnTypeCount][2][0];
            Actor.spawnWalkFrames = new byte[spawnTypeCount][0];
            Actor.spawnFlags = new byte[spawnTypeCount][0];
            this.spawnOffsets = new byte[spawnTypeCount][2];
            for (int i = 0; i < spawnTypeCount; ++i) {
                final byte t = stream.readByte();
                Actor.resourceNames[t] = stream.readUTF();
                final byte frameType = stream.readByte();
                final byte frameCountA = stream.readByte();
                Actor.spawnFrames[t][0] = new byte[frameCountA];
                for (int j = 0; j < frameCountA; ++j) {
                    Actor.spawnFrames[t][0][j] = stream.readByte();
                }
                final byte frameCountB = stream.readByte();
                Actor.spawnFrames[t][1] = new byte[frameCountB];
                for (int j = 0; j < frameCountB; ++j) {
                    Actor.spawnFrames[t][1][j] = stream.readByte();
                }
                final byte walkCount = stream.readByte();
                Actor.spawnWalkFrames[t] = new byte[walkCount];
                for (int j = 0; j < walkCount; ++j) {
                    Actor.spawnWalkFrames[t][j] = stream.readByte();
                }
                Actor.spawnStats[t][6] = new short[] { (short)stream.readByte() };
                Actor.spawnBoxes[t][0] = (byte)scaleHalf(stream.readByte());
                Actor.spawnBoxes[t][1] = (byte)scaleHalf(stream.readByte());
                Actor.spawnBoxes[t][2] = (byte)scaleHalf(stream.readByte());
                Actor.spawnBoxes[t][3] = (byte)scaleHalf(stream.readByte());
                for (int j = 0; j < 5; ++j) {
                    final byte valueCount = stream.readByte();
                    Actor.spawnStats[t][j] = new short[valueCount];
                    for (int k = 0; k < valueCount; ++k) {
                        short value = (short)stream.readByte();
                        if (j == 1) {
                            // Array 1 values go to 1/256 units and are halved: 3 gives 768, then
                            // 384.
                            value = (short)scaleHalf(value << 8);
                        }
                        Actor.spawnStats[t][j][k] = value;
                    }
                }
                Actor.spawnStats[t][5] = new short[] { (short)frameType };
                final byte flagCount = stream.readByte();
                Actor.spawnFlags[t] = new byte[flagCount];
                for (int j = 0; j < flagCount; ++j) {
                    Actor.spawnFlags[t][j] = stream.readByte();
                }
                this.spawnOffsets[t][0] = (byte)scaleHalf(stream.readByte());
                this.spawnOffsets[t][1] = (byte)scaleHalf(stream.readByte());
            }
            ChaosCanvas.hostCanvas.nextSelection();
            Actor.configName = stream.readUTF();
            final byte frameTypeCount;
            Actor.typeFlags = new byte[frameTypeCount = stream.readByte()][2];
            Actor.frameTable = new byte[frameTypeCount][0][0];
            for (int i = 0; i < frameTypeCount; ++i) {
                final byte t = stream.readByte();
                Actor.typeFlags[t][0] = stream.readByte();
                Actor.typeFlags[t][1] = stream.readByte();
                // frameTable[t] has typeFlags[t][1] frames of four bytes; each record names the
                // frame it fills.
                Actor.frameTable[t] = new byte[Actor.typeFlags[t][1]][4];
                for (int j = 0; j < Actor.typeFlags[t][1]; ++j) {
                    final byte frame = stream.readByte();
                    Actor.frameTable[t][frame][0] = stream.readByte();
                    Actor.frameTable[t][frame][1] = stream.readByte();
                    Actor.frameTable[t][frame][2] = stream.readByte();
                    Actor.frameTable[t][frame][3] = stream.readByte();
                }
                // Only the frame types of spawn types 0 and 1 are kept.
                if (t != Actor.spawnStats[0][5][0] && t != Actor.spawnStats[1][5][0]) {
                    Actor.frameTable[t] = null;
                    Actor.typeFlags[t] = null;
                }
            }
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Sets the camera target so the target actor sits mid-screen horizontally and half-way down
     * the area above the HUD: worldX is in 1/256 pixels, and 96 << 7 equals 48 << 8, half the
     * width. With b true the camera jumps there at once, clamped to the map, and counts as
     * settled; with b false it is only marked unsettled so followCamera moves it.
     */
    public final void centerCamera(final boolean b) {
        this.targetCamX = this.cameraTarget.worldX - (96 << 7);
        this.targetCamY = this.cameraTarget.worldY - (this.hudTop << 7);
        if (b) {
            this.camX = this.targetCamX >> 8;
            this.camY = this.targetCamY >> 8;
            // Example: a 20-tile map is 320 pixels wide, so camX stays within 0 to 224.
            if (this.camX > this.mapWidth * 16 - 96) {
                this.camX = this.mapWidth * 16 - 96;
            }
            if (this.camX < 0) {
                this.camX = 0;
            }
            if (this.camY > this.mapHeight * 16 - this.hudTop) {
                this.camY = this.mapHeight * 16 - this.hudTop;
            }
            if (this.camY < 0) {
                this.camY = 0;
            }
            GameSprite.cameraX = this.camX;
            // GameSprite reads these copies of the camera position.
            GameSprite.cameraY = this.camY;
            this.cameraSettled = true;
        }
        else {
            this.cameraSettled = false;
        }
    }
    
    /**
     * Moves the camera by the remaining gap shifted right by n, clamped to the map; it settles on
     * arrival, on a clamp, or when the step rounds to 0. Example with n 1 and a gap of 40: steps
     * of 20, 10, 5, 2, 1 and 1 leave 1 pixel. A positive gap below 1 << n is left; a negative gap
     * closes fully, since the shift rounds down.
     */
    public final void followCamera(final int n) {
        if (this.cameraSettled) {
            return;
        }
        final int n2 = this.targetCamX >> 8;
        final int n3 = this.targetCamY >> 8;
        int n4 = 0;
        int n5 = 0;
        if (this.camX == n2 && this.camY == n3) {
            this.cameraSettled = true;
        }
        else {
            final int n6 = n2 - this.camX >> n;
            final int n7 = n3 - this.camY >> n;
            this.camX += n6;
            this.camY += n7;
            if (this.camX > this.mapWidth * 16 - 96) {
                this.camX = this.mapWidth * 16 - 96;
                n4 = 1;
            }
            if (this.camX < 0) {
                this.camX = 0;
                n4 = 1;
            }
            if (this.camY > this.mapHeight * 16 - this.hudTop) {
                this.camY = this.mapHeight * 16 - this.hudTop;
                n5 = 1;
            }
            if (this.camY < 0) {
                this.camY = 0;
                n5 = 1;
            }
            GameSprite.cameraX = this.camX;
            GameSprite.cameraY = this.camY;
            if ((this.camX == n2 || n4 != 0 || n6 == 0) && (this.camY == n3 || n5 != 0 || n7 == 0)) {
                this.cameraSettled = true;
            }
        }
    }
    
    /**
     * Height of tile (n, n2), or -1 when the tile has a query-2 bit (0x10 or 0x20).
     */
    public final int tileCodeAt(final int n, final int n2) {
        int tileFlag = this.tileFlag(n, n2, 1);
        if (this.tileFlag(n, n2, 2) != 0) {
            tileFlag = -1;
        }
        return tileFlag;
    }
    
    /**
     * Takes pixel coordinates. True when the tile has the query-0 bit and either n3 is -1, the
     * tile has a query-2 bit, or its height equals n3.
     */
    public final boolean isBlocked(final int n, final int n2, final int n3) {
        final int n4 = n / 16;
        final int n5 = n2 / 16;
        final int tileCodeAt = this.tileCodeAt(n4, n5);
        return this.tileFlag(n4, n5, 0) != 0 && (n3 == -1 || tileCodeAt == -1 || tileCodeAt == n3);
    }
    
    /**
     * Checks the four corners of the n3 by n4 box at pixel (n, n2): bit 1 for (n, n2), 2 for (n +
     * n3, n2), 4 for (n, n2 + n4), 8 for (n + n3, n2 + n4). A bit is set when that corner's tile
     * has neither the query-0 nor the query-3 bit and a height of at least n5. Outside the map
     * every query reads 0, so outside corners set their bit only when n5 is 0 or less.
     */
    public final byte collisionMask(final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) {
        byte b2 = 0;
        this.tileA[0] = n / 16;
        this.tileA[1] = n2 / 16;
        this.tileB[0] = (n + n3) / 16;
        this.tileB[1] = n2 / 16;
        this.tileC[0] = (n + n3 - n3) / 16;
        this.tileC[1] = (n2 + n4) / 16;
        this.tileD[0] = (n + n3 - n3 + n3) / 16;
        this.tileD[1] = (n2 + n4) / 16;
        if (this.tileFlag(this.tileA[0], this.tileA[1], 0) == 0 && this.tileFlag(this.tileA[0], this.tileA[1], 3) == 0 && this.tileFlag(this.tileA[0], this.tileA[1], 1) >= n5) {
            b2 = 1;
        }
        if (this.tileFlag(this.tileB[0], this.tileB[1], 0) == 0 && this.tileFlag(this.tileB[0], this.tileB[1], 3) == 0 && this.tileFlag(this.tileB[0], this.tileB[1], 1) >= n5) {
            b2 |= 2;
        }
        if (this.tileFlag(this.tileC[0], this.tileC[1], 0) == 0 && this.tileFlag(this.tileC[0], this.tileC[1], 3) == 0 && this.tileFlag(this.tileC[0], this.tileC[1], 1) >= n5) {
            b2 |= 4;
        }
        if (this.tileFlag(this.tileD[0], this.tileD[1], 0) == 0 && this.tileFlag(this.tileD[0], this.tileD[1], 3) == 0 && this.tileFlag(this.tileD[0], this.tileD[1], 1) >= n5) {
            b2 |= 8;
        }
        return b2;
    }
    
    /**
     * Same corner layout for an actor's box at its world position. Non-attackers set a bit per
     * corner without the query-0 bit; attackers use the collisionMask test against their terrain.
     * Only when no bit is set are heights compared: moving in direction 0 or 4 while isNew, a
     * corner at another height over a query-2 tile changes the actor's terrain, otherwise sets a
     * bit; attackers set bits where the height exceeds theirs, others where it differs.
     */
    public final byte actorCollisionMask(final Actor actor) {
        final int n = (actor.worldX >> 8) - ((GameSprite)actor).halfWidth + actor.boxX;
        final int n2 = (actor.worldY >> 8) - ((GameSprite)actor).halfHeight + actor.boxY;
        byte b = 0;
        this.tileA[0] = n / 16;
        this.tileA[1] = n2 / 16;
        this.tileB[0] = (n + actor.boxW) / 16;
        this.tileB[1] = n2 / 16;
        this.tileC[0] = (n + actor.boxW - actor.boxW) / 16;
        this.tileC[1] = (n2 + actor.boxH) / 16;
        this.tileD[0] = (n + actor.boxW - actor.boxW + actor.boxW) / 16;
        this.tileD[1] = (n2 + actor.boxH) / 16;
        if (!actor.isAttacker) {
            if (this.tileFlag(this.tileA[0], this.tileA[1], 0) == 0) {
                b = 1;
            }
            if (this.tileFlag(this.tileB[0], this.tileB[1], 0) == 0) {
                b |= 2;
            }
            if (this.tileFlag(this.tileC[0], this.tileC[1], 0) == 0) {
                b |= 4;
            }
            if (this.tileFlag(this.tileD[0], this.tileD[1], 0) == 0) {
                b |= 8;
            }
        }
        else {
            if (this.tileFlag(this.tileA[0], this.tileA[1], 0) == 0 && this.tileFlag(this.tileA[0], this.tileA[1], 3) == 0 && this.tileFlag(this.tileA[0], this.tileA[1], 1) >= actor.terrain) {
                b = 1;
            }
            if (this.tileFlag(this.tileB[0], this.tileB[1], 0) == 0 && this.tileFlag(this.tileB[0], this.tileB[1], 3) == 0 && this.tileFlag(this.tileB[0], this.tileB[1], 1) >= actor.terrain) {
                b |= 2;
            }
            if (this.tileFlag(this.tileC[0], this.tileC[1], 0) == 0 && this.tileFlag(this.tileC[0], this.tileC[1], 3) == 0 && this.tileFlag(this.tileC[0], this.tileC[1], 1) >= actor.terrain) {
                b |= 4;
            }
            if (this.tileFlag(this.tileD[0], this.tileD[1], 0) == 0 && this.tileFlag(this.tileD[0], this.tileD[1], 3) == 0 && this.tileFlag(this.tileD[0], this.tileD[1], 1) >= actor.terrain) {
                b |= 8;
            }
        }
        if (b == 0) {
            if (actor.direction == 0 && actor.isNew) {
                if (this.tileFlag(this.tileB[0], this.tileB[1], 1) != actor.terrain) {
                    if (this.tileFlag(this.tileD[0], this.tileD[1], 2) != 0) {
                        actor.terrain = (byte)this.tileFlag(this.tileB[0], this.tileB[1], 1);
                    }
                    else {
                        b |= 2;
                    }
                }
                else if (this.tileFlag(this.tileA[0], this.tileA[1], 1) != actor.terrain) {
                    if (this.tileFlag(this.tileC[0], this.tileC[1], 2) != 0) {
                        actor.terrain = (byte)this.tileFlag(this.tileA[0], this.tileA[1], 1);
                    }
                    else {
                        b |= 1;
                    }
                }
            }
            else if (actor.direction == 4 && actor.isNew) {
                if (this.tileFlag(this.tileD[0], this.tileD[1], 1) != actor.terrain) {
                    if (this.tileFlag(this.tileD[0], this.tileD[1], 2) != 0) {
                        if (this.tileFlag(this.tileB[0], this.tileB[1], 1) != actor.terrain) {
                            actor.terrain = (byte)this.tileFlag(this.tileD[0], this.tileD[1], 1);
                        }
                    }
                    else {
                        b |= 8;
                    }
                }
                else if (this.tileFlag(this.tileC[0], this.tileC[1], 1) != actor.terrain) {
                    if (this.tileFlag(this.tileC[0], this.tileC[1], 2) != 0) {
                        if (this.tileFlag(this.tileA[0], this.tileA[1], 1) != actor.terrain) {
                            actor.terrain = (byte)this.tileFlag(this.tileC[0], this.tileC[1], 1);
                        }
                    }
                    else {
                        b |= 4;
                    }
                }
            }
            else if (actor.isAttacker) {
                if (this.tileFlag(this.tileB[0], this.tileB[1], 1) > actor.terrain) {
                    b |= 1;
                }
                if (this.tileFlag(this.tileA[0], this.tileA[1], 1) > actor.terrain) {
                    b |= 2;
                }
                if (this.tileFlag(this.tileD[0], this.tileD[1], 1) > actor.terrain) {
                    b |= 4;
                }
                if (this.tileFlag(this.tileC[0], this.tileC[1], 1) > actor.terrain) {
                    b |= 8;
                }
            }
            else {
                if (this.tileFlag(this.tileA[0], this.tileA[1], 1) != actor.terrain) {
                    b |= 1;
                }
                if (this.tileFlag(this.tileB[0], this.tileB[1], 1) != actor.terrain) {
                    b |= 2;
                }
                if (this.tileFlag(this.tileC[0], this.tileC[1], 1) != actor.terrain) {
                    b |= 4;
                }
                if (this.tileFlag(this.tileD[0], this.tileD[1], 1) != actor.terrain) {
                    b |= 8;
                }
            }
        }
        return b;
    }
    
    /**
     * Replaces the tile index while keeping the 0x1000 marker.
     */
    public final void setTile(final int n, final int n2, final byte b) {
        boolean marked = false;
        if ((this.tileMap[n][n2] & 0x1000) != 0x0) {
            marked = true;
        }
        this.tileMap[n][n2] = (short)b;
        if (marked) {
            this.tileMap[n][n2] |= 0x1000;
        }
    }
    
    /**
     * Decodes one property of tile (n, n2); outside the map every query returns 0. Query 0 gives
     * bit 2, cleared by the marker; 1 the height 0 to 3 from bits 8 and 4; 2 gives 1 for 0x10, -1
     * for 0x20, else 0; 3 gives bit 0x40, or 64 for a marked tile. Example: flags 0x0C read as
     * height 3. The table used is tileFlags[levelIndex].
     */
    public final int tileFlag(final int n, final int n2, final int n3) {
        if (n < 0 || n2 < 0 || n > this.mapWidth - 1 || n2 > this.mapHeight - 1) {
            return 0;
        }
        final byte b = this.tileFlags[this.levelIndex][this.tileMap[n][n2] & 0xFFF];
        int n4 = 0;
        switch (n3) {
            case 0: {
                n4 = (b & 0x2);
                if ((this.tileMap[n][n2] & 0x1000) != 0x0) {
                    n4 = 0;
                }
                break;
            }
            case 1: {
                n4 = ((((b & 0x8) != 0x0) ? 1 : 0) * 2 + (((b & 0x4) != 0x0) ? 1 : 0));
                break;
            }
            case 2: {
                n4 = (((b & 0x10) > 0) ? 1 : (((b & 0x20) > 0) ? -1 : 0));
                break;
            }
            case 3: {
                n4 = (b & 0x40);
                if ((this.tileMap[n][n2] & 0x1000) != 0x0) {
                    n4 = 64;
                }
                break;
            }
            default: {
                break;
            }
        }
        return n4;
    }
    
    /**
     * Dispatches level event n with argument n2 and position n3, n4, and always returns 0. Event
     * 18 goes to sprites whose group id (lastAnim) equals n2; 19 starts scene 9 once; 23 moves the
     * players to n3, n4 and pans the camera; 24 sets freezeEnemies; any other event goes to
     * sprites whose id (lastFrame) or group id equals n2.
     */
    public final int triggerEvent(final int n, final int n2, final int n3, final int n4) {
        switch (n) {
            case 18: {
                for (GameSprite gameSprite = GameSprite.head; gameSprite != null; gameSprite = gameSprite.next) {
                    if (gameSprite.lastAnim == n2) {
                        gameSprite.onEvent(n, n2, n3, n4);
                    }
                }
                break;
            }
            case 19: {
                if (!this.bossSpawned) {
                    this.playerA.setState(10);
                    ((GameSprite)this.playerA).onScreen = false;
                    ((GameSprite)this.playerA).fixed = true;
                    // bossSpawned keeps a second event 19 from restarting scene 9.
                    this.setScene(9);
                    this.bossSpawned = true;
                }
                break;
            }
            case 23: {
                this.playerA.setState(12);
                ((GameSprite)this.playerA).onScreen = true;
                this.playerA.moveTo(n3, n4, true, this.tileFlag(n3, n4, 1));
                this.playerA.setState(12);
                if (this.playerB.isAvailable(false)) {
                    this.playerA.setState(12);
                    ((GameSprite)this.playerB).onScreen = true;
                    this.playerB.moveTo(n3, n4, true, this.tileFlag(n3, n4, 1));
                    this.playerB.setState(12);
                }
                // Scene 14 pans to the players; on arrival a 0-frame wait leads to scene 3, its
                // caption and glide, before play resumes.
                this.startPause(3, 0);
                break;
            }
            case 24: {
                this.freezeEnemies = true;
                break;
            }
            default: {
                for (GameSprite gameSprite2 = GameSprite.head; gameSprite2 != null; gameSprite2 = gameSprite2.next) {
                    if (gameSprite2.lastFrame == n2 || gameSprite2.lastAnim == n2) {
                        gameSprite2.onEvent(n, n2, n3, n4);
                    }
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Switches the level scene: exit actions for the old gameState run first, then entry actions
     * for the new one, then stateStart is reset and a loading screen left up by the host is
     * closed.
     */
    public final void setScene(final int scene) {
        switch (this.gameState) {
            case 3: {
                if (this.playerA.target != null && !((GameSprite)this.playerA.target).onScreen) {
                    ((GameSprite)this.playerA.target).onScreen = true;
                }
                if (this.playerB.target != null && !((GameSprite)this.playerB.target).onScreen) {
                    ((GameSprite)this.playerB.target).onScreen = true;
                }
                // No break: leaving scene 3 also clears statusText, as leaving scenes 0, 1 and 10
                // does.
                clearKeyState();
            }
            case 0:
            case 1:
            case 10: {
                this.statusText = null;
                break;
            }
            // Leaving the stats screen shows the loading screen; the hint images stay loaded only
            // when going to the retry prompt, which draws them too.
            case 7: {
                ChaosCanvas.hostCanvas.beginFrameLoop();
                ChaosCanvas.hostCanvas.brandLeft = false;
                if (scene != 12) {
                    this.unloadTooltipImages();
                }
                break;
            }
            case 12: {
                this.gameOver = false;
                ChaosCanvas.hostCanvas.brandLeft = false;
                if (scene != 12) {
                    this.unloadTooltipImages();
                }
                break;
            }
            default: {
                break;
            }
        }
        // gameState changes between the two switches, so exit actions see the old scene and entry
        // actions the new one.
        this.gameState = scene;
        switch (scene) {
            case 0: {
                this.statusText = GameMidlet.getString(34);
                break;
            }
            case 1: {
                this.statusText = GameMidlet.getFormattedString(69, new String[] { String.valueOf(this.worldIndex + 1) });
                break;
            }
            case 3: {
                this.statusText = GameMidlet.getString(70);
                break;
            }
            case 5:
            case 9: {
                ChaosCanvas.hostCanvas.brandLeft = true;
                break;
            }
            case 7: {
                this.leftClass = ((GameSprite)this.playerA).type - 500;
                this.rightClass = ((GameSprite)this.playerB).type - 500;
                this.loadTooltipImages();
                this.skipAi = false;
                GameSprite owner;
                for (GameSprite sprite = this.drawList; sprite != null; sprite = owner) {
                    owner = sprite.owner;
                    sprite.owner = null;
                }
                // The sprite sheet cache is replaced by an empty one of the same size, so the next
                // world loads only the sheets it uses.
                final int length = this.spriteFrames.length;
                this.spriteFrames = null;
                this.spriteFrames = new Sprite[length][0];
                if (this.dialogOpen) {
                    // With dialogOpen the info text (string 42) scrolls from y 65 through the
                    // host's credits drawing.
                    this.infoLines = wrapText(GameMidlet.getString(42), 87, GameScreen.font);
                    ChaosCanvas.hostCanvas.brandLeft = false;
                    ChaosCanvas.hostCanvas.brandRight = false;
                    this.panelScroll = 65;
                    ChaosCanvas.hostCanvas.setLines(this.infoLines);
                    break;
                }
                ChaosCanvas.hostCanvas.brandLeft = true;
                ChaosCanvas.hostCanvas.brandRight = false;
                ChaosCanvas.hostCanvas.pendingSound = 1;
                // The pool is split evenly, the odd unit going to playerA: 7 gives playerA 4 and
                // playerB 3.
                this.playerA.bonus += this.bonusPool >> 1;
                this.playerB.bonus += this.bonusPool >> 1;
                if (this.bonusPool % 2 != 0) {
                    ++this.playerA.bonus;
                }
                this.bonusPool = 0;
                break;
            }
            case 10: {
                this.fadingOut = true;
                this.statusText = GameMidlet.getString(47);
                break;
            }
            case 12: {
                this.loadTooltipImages();
                ChaosCanvas.hostCanvas.brandLeft = true;
                if (!this.gameOver && !this.reviveUsed) {
                    // 400 is also the price retryPrompt charges for a revive.
                    this.canAfford = (this.playerA.bonus + this.playerB.bonus >= 400);
                    // The message names playerB's character through string 63 + type - 500.
                    this.dialogLines = wrapText(GameMidlet.getFormattedString(this.canAfford ? 53 : 54, new String[] { GameMidlet.getString(63 + (((GameSprite)this.playerB).type - 500)) }), 70, GameScreen.font);
                    break;
                }
                if (this.reviveUsed) {
                    this.dialogLines = wrapText(GameMidlet.getFormattedString(55, new String[] { GameMidlet.getString(63 + (((GameSprite)this.playerB).type - 500)) }), 70, GameScreen.font);
                    break;
                }
                // With gameOver set, string 56 is shown and reviveUsed is cleared.
                this.dialogLines = wrapText(GameMidlet.getString(56), 70, GameScreen.font);
                this.reviveUsed = false;
                break;
            }
            default: {
                break;
            }
        }
        this.stateStart = ChaosCanvas.frameCount;
        // Closes the loading screen a loader opened once the new scene is ready, but only during
        // play.
        if (ChaosCanvas.hostCanvas.state == 4 && ChaosCanvas.hostCanvas.busy) {
            ChaosCanvas.hostCanvas.endFrameLoop();
        }
    }
    
    /**
     * Enters scene 13: after more than stateArg frames it switches to pendingState. Both values
     * are stored after setScene, which only reads the current scene.
     */
    public final void startShake(final int pendingState, final int stateArg) {
        this.setScene(13);
        this.pendingState = pendingState;
        this.stateArg = stateArg;
        this.stateStart = ChaosCanvas.frameCount;
    }
    
    /**
     * Enters scene 14: the camera pans to its target, and on arrival startShake waits stateArg
     * frames before pendingState.
     */
    public final void startPause(final int pendingState, final int stateArg) {
        this.setScene(14);
        this.pendingState = pendingState;
        this.stateArg = stateArg;
        this.stateStart = ChaosCanvas.frameCount;
    }
    
    /**
     * Places playerA, and playerB when available, at x array[0], y array[1] on layer array[2], in
     * state 12.
     */
    public final void applyPosition(final int[] array) {
        this.playerA.moveTo(array[0], array[1], false, array[2]);
        this.playerA.setState(12);
        if (this.playerB.isAvailable(false)) {
            this.playerB.moveTo(array[0], array[1], false, array[2]);
            this.playerB.setState(12);
        }
    }
    
    /**
     * Applies a special action; values below 20 are raised by 20, so 0 and 20 mean the same.
     * Action 20 starts a 25-frame shake (actionC) and takes 10 hp from each on-screen sprite in
     * animState 1, killing those at 0 or below; action 26 fully heals both players. Returns true
     * for these two and false otherwise.
     */
    public final boolean handleEvent(final Actor actor, int n) {
        boolean handled = false;
        if (n < 20) {
            n += 20;
        }
        switch (n) {
            case 20: {
                this.actionC = true;
                this.actionStart = ChaosCanvas.frameCount;
                handled = true;
                this.actionDuration = 25;
                for (GameSprite sprite = GameSprite.head; sprite != null; sprite = sprite.next) {
                    if (sprite.onScreen && sprite.animState == 1) {
                        sprite.hp -= 10;
                        if (sprite.hp <= 0) {
                            sprite.setState(3);
                        }
                    }
                }
                break;
            }
            case 26: {
                this.playerA.hp = this.playerA.maxHealth;
                this.playerB.hp = this.playerB.maxHealth;
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled;
    }
}
