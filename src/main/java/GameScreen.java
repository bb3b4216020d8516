/*
 * Runs the whole game on one 240×320 canvas. The constructor starts a thread whose run()
 * initializes once, then loops updateGame and a synchronous repaint about every 40 ms. screenState
 * picks which update and paint pair runs: brand images, splash, scrolling intro, menus, battle or
 * name entry. Menus share a five-level stack, soft-key hints and a three-phase colour fade that
 * applies each choice only once the text is black. Key presses gather in static bit masks that
 * each consumer clears whole. Images are read in order from a packed resource file, while
 * settings, scores and three save slots live in a record store, with score exchange over HTTP on a
 * second run() of this object.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Menus, intro and input all run on the single loop in run(). commandAction is empty, so Command
 * objects play no part and all input arrives through keyPressed and keyReleased.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
	/**
	 * Set by screens that want a fresh frame and cleared by run() after each frame; the loop
	 * repaints every frame whether or not it is set.
	 */
	public static boolean needsRedraw = false;
	public static GameScreen instance;
	/**
	 * paused is raised by hideNotify and lowered when the pause screen is dismissed. running keeps
	 * the main loop alive, and it also tells a later run() on this object to perform the score
	 * upload instead of looping.
	 */
	public boolean paused, running;
	/**
	 * True while paint() is drawing. updateGame() returns at once while it is set, and
	 * hideNotify/showNotify clear it so that a paint interrupted by the system cannot stall
	 * updates.
	 */
	private boolean skipPaint;
	public boolean initialized;
	/**
	 * overlayShown marks the loading overlay and messageShown the network wait overlay. While
	 * either is set, paint() draws only drawOverlay and readResource advances the progress boxes.
	 */
	public boolean overlayShown, messageShown;
	public String overlayText;
	/**
	 * Index, 0 to 4, of the filled box in the five-box progress row drawn by drawLoading.
	 */
	public short pageIndex;
	/**
	 * Shows the pause screen with string 40; updateGame waits for any key to clear it.
	 */
	public boolean loadingVisible;
	/**
	 * Incremented once per updateGame. Blinking text tests bit 2, so it shows for four frames and
	 * hides for four.
	 */
	public static int frameCounter;
	public static int messageFrames;
	public static Random random = new Random();
	/**
	 * Which screen paint() and updateGame() run: 0 brand images, 2 splash, 3 menu, 4 battle, 5
	 * intro scroll, 6 intro flash, 7 name entry. It stays -1, drawing nothing, until loadResources
	 * runs.
	 */
	public int screenState = -1;
	private PngImage brandImage,
    publisherImage,
    bitmapImage;
	private PngImage[] brandImages;
	private PngImage splashImage;
	private PngImage introImage;
	private PngImage menuLogoImage;
	private String[] scrollLines;
	/**
	 * Y of the first intro line; it starts at 320 and drops by scrollStep each frame.
	 */
	private int scrollY;
	public int scrollStep = 1;
	private int itemGap = 2;
	/**
	 * Indexes of the intro line now fading in at the bottom and of the one fading out at the top,
	 * -1 when there is none.
	 */
	private int fadingInLine,
    fadingOutLine = -1;
	/**
	 * Running colours of those two fades, stepped by 1579032 per frame.
	 */
	private int fadeColor = -1,
    fadeOutColor = -1;
	/**
	 * flashing fills the screen white on chosen frames of state 6; showPanel would draw the menu
	 * panel under it.
	 */
	private boolean flashing,
    showPanel;
	/**
	 * Frames spent on the current brand image. In state 6 it instead holds the frameCounter value
	 * at which flashing began.
	 */
	private int stateTimer;
	/**
	 * Position in brandImages, or -1 when the pack held no brand images.
	 */
	private int brandIndex;
	private int brandCount;
	public int menuX;
	/**
	 * Live battle, kept while the pause menu is open so that openBattle(false) can resume it.
	 */
	public LevelScreen battleScreen;
	/**
	 * Three save slots held as parallel arrays. A timestamp of -1 marks an empty slot, kinds hold
	 * a level index, and each stats row holds eight ints per side.
	 */
	public boolean[] slotFilled;
	public long[] slotTimestamps;
	public int[] slotKinds;
	public int[][] slotPlayerStats;
	public int[][] slotEnemyStats;
	/**
	 * -1 while no slot is chosen.
	 */
	public int selectedSlot;
	/**
	 * Set before openBattle so the new battle takes its level and both units from the selected
	 * slot.
	 */
	public boolean loadingSlot;
	/**
	 * Shared state of the one open resource pack: its name, its entry table, and the stream's
	 * absolute byte position, which lets readResource skip forward instead of reopening.
	 */
	private static DataInputStream resourceStream;
	private static String currentResource = "";
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static short[] resourceSizes;
	private static int resourcePos;
	/**
	 * Ten scores, highest first, with names in the parallel array.
	 */
	public int[] highScores;
	public String[] highNames;
	/**
	 * Default name for name entry, replaced by each name entered.
	 */
	public static String lastName = AppMidlet.strings[33];
	private static String currentName = "";
	/**
	 * Score of the last finished game. findHighscoreSlot sets it only when the score qualifies for
	 * the table.
	 */
	private static int lastScore;
	/**
	 * Read from an application property; enables the online scores submenu and the upload prompt.
	 */
	private boolean highscoreUpload;
	/**
	 * Raised by uploadHighscore once highscoreText holds a reply or an error string; updateGame
	 * then shows it.
	 */
	public static boolean highscoreReady;
	public static boolean uploadOk = true;
	private String highscoreUrl;
	private String gameCode;
	private String portalCode;
	private String highscoreText;
	/**
	 * Request built by sendHighscore and sent by uploadHighscore on the second thread;
	 * requestHeaderSize counts the bytes left unscrambled.
	 */
	private ByteArrayOutputStream requestBuffer;
	private DataOutputStream requestWriter;
	private int requestHeaderSize;
	public PngImage[] menuBorder;
	private PngImage[] selectionArrows;
	public PngImage[] menuArrows;
	public PngImage selectaImage;
	public PngImage selectaRedImage;
	public PngImage tooltipBase;
	public PngImage[] tooltips;
	/**
	 * Menu on screen. handleMenuSelect dispatches by comparing it by identity with the named menu
	 * arrays.
	 */
	public String[] currentMenu;
	public String menuTitle;
	/**
	 * Menus pushed by setMenu, with their titles and selected indexes in the parallel stacks;
	 * depth is limited to five.
	 */
	public String[][] menuStack;
	public String[] menuTitleStack;
	public int selectedIndex;
	/**
	 * The two text colours passed to drawTwoToneText for menu items. They rest at 4755632 and
	 * 9501912 and fade to white, to black, and back during a transition.
	 */
	public int transitionProgressA;
	public int transitionProgressB;
	/**
	 * Per-frame colour change applied to the two progress values.
	 */
	public int transitionStepA;
	public int transitionStepB;
	/**
	 * True while a menu transition runs. transitionPhase counts 0 (to white), 1 (to black, then
	 * act) and 2 (back to rest).
	 */
	public boolean transitioning;
	/**
	 * Menu shown as a prompt: there are no selection arrows, up and down scroll the text, and
	 * confirm acts on the whole menu.
	 */
	public boolean overlayMode;
	public int transitionPhase;
	/**
	 * Wrapped lines of the message in view, the first line shown, and the colour used to draw
	 * them.
	 */
	private String[] messageLines;
	private int messageScroll;
	private int messageFade;
	/**
	 * Number of message lines that fit, set by showMessage.
	 */
	public int messageVisibleLines;
	/**
	 * True while a text message replaces the menu list; only back leaves it.
	 */
	private boolean messageMode;
	/**
	 * Name entry cursor, 0 to 4, over the characters being edited.
	 */
	private int cursorPos;
	private char[] nameChars;
	public String[] mainMenu;
	public String[] optionsMenu;
	public String[] helpMenu;
	public String[] scoresMenu;
	public String[] nameEntryMenu;
	public String[] highscoreMenu;
	public String[] playMenu;
	public String[] emptyMenu;
	public String[] slotInfoMenu;
	public String[] slotListMenu;
	public String[] pauseMenu;
	public String[] quitMenu;
	public String[] battleExitMenu;
	public String[] slotPromptMenu;
	/**
	 * Current stack depth. It is -1 until the first setMenu(..., -2), which must come before any
	 * push.
	 */
	public int menuDepth;
	public int[] menuIndexStack;
	/**
	 * First menu row shown and how many rows fit, at most three.
	 */
	public int scrollOffset;
	public int visibleItems;
	/**
	 * Y of the first menu row, the row height, and Y of the title banner.
	 */
	public int listY;
	public int lineHeight;
	public int listTop;
	/**
	 * Height of the pause panel drawn over a battle; listTop is centred from it.
	 */
	public int panelHeight;
	/**
	 * True when the menu is the pause panel over a battle.
	 */
	public boolean menuPanel;
	/**
	 * Set when back starts a transition, so the end of the transition pops the stack instead of
	 * selecting.
	 */
	public boolean backPending;
	/**
	 * arrowsVisible shows the left soft-key hint and lets key 128 confirm. cursorVisible shows the
	 * right hint and lets key 256 go back.
	 */
	public boolean arrowsVisible;
	public boolean cursorVisible;
	/**
	 * Screen position of the soft-key hint boxes.
	 */
	public int arrowLeftX,
    arrowRightX,
    arrowY;
	/**
	 * Frames left to highlight each hint after its key is pressed; paint draws the highlight while
	 * the value is above 1.
	 */
	public int leftArrowTimer;
	public int rightArrowTimer;
	/**
	 * Read from an application property; swaps the two soft keys in keyPressed and the hint sides
	 * in paint.
	 */
	public boolean swapKeys;
	/**
	 * keyState holds the action bits of keys now held and is passed to the battle. keyPressedMask
	 * collects presses until they are consumed.
	 */
	private static int keyState;
	public static int keyPressedMask;
	public static Display display;
	public static MIDlet midlet;
	/**
	 * Music to play, -1 for none; ids 0 to 5 loop. lastSoundId is what updateGame last started.
	 */
	public int soundId;
	public int lastSoundId;
	/**
	 * Progress through the key sequence read on the about and help screens.
	 */
	private int cheatStep;
	private boolean cheatEnabled;

	/**
	 * Sets up fixed-size storage, reads the soft-key property, makes this canvas current and
	 * starts the thread that calls run(), which does the rest of the set-up.
	 */
	public GameScreen(final AppMidlet app) {
		this.menuStack = new String[5][0];
		this.menuTitleStack = new String[5];
		this.selectedIndex = -1;
		this.soundId = -1;
		this.lastSoundId = -1;
		this.cheatStep = 0;
		this.cheatEnabled = false;
		this.nameChars = new char[5];
		this.emptyMenu = new String[0];
		this.menuDepth = -1;
		this.menuIndexStack = new int[5];
		this.slotFilled = new boolean[] {
		    false,
		    false,
		    false
		};
		this.slotTimestamps = new long[] {
		    -1L,
		    -1L,
		    -1L
		};
		this.slotKinds = new int[3];
		this.slotPlayerStats = new int[3][8];
		this.slotEnemyStats = new int[3][8];
		this.selectedSlot = -1;
		this.highScores = new int[10];
		this.highNames = new String[10];
		GameScreen.midlet = app;
		GameScreen.display = Display.getDisplay((MIDlet)app);
		final String property;
		// A value of "1" for this application property swaps the soft keys; if the property is
		// absent they stay unswapped.
		if ((property = GameScreen.midlet.getAppProperty("ms-skPos")) != null) {
			this.swapKeys = property.trim().equals("1");
		}
		// Only switch the display when this canvas is not already shown.
		if (GameScreen.display.getCurrent() == null || !GameScreen.display.getCurrent().equals(this)) {
			GameScreen.display.setCurrent((Displayable)this);
		}
		GameScreen.instance = this;
		// run() sees running false on this first start, so it initializes and enters the game
		// loop.
		new Thread(this).start();
	}

	/**
	 * Runs once on the game thread before the loop. The order matters: enterLoading loads the
	 * border image the overlay draws with, and loadResources leaves screenState at 0 so the first
	 * frame shows the brand images.
	 */
	public final void initialize() {
		// Row height is the font baseline plus 6 px of padding, e.g. a baseline of 12 gives 18.
		this.lineHeight = BaseCanvas.fontBaseline + 6;
		this.enterLoading();
		this.checkMidiFiles();
		this.readHighscoreConfig();
		// Returns false both for an empty store and for any read error; either way the table is
		// reset to ten zero scores named "AAA".
		if (!this.loadGameRecords("MS_CHAOSENGINE")) {
			for (int i = 0; i < 10; ++i) {
				this.highScores[i] = 0;
				this.highNames[i] = "AAA";
			}
			// Saving with the slot flag makes all three records exist, which later setRecord calls
			// on ids 1 to 3 rely on.
			this.saveGameRecords("MS_CHAOSENGINE", true);
		}
		this.loadResources();
		this.hideOverlay();
	}

	public final void stop() {
		this.running = false;
	}

	/**
	 * Range is -(bound-1) to bound-1, because nextInt may be negative and % keeps the sign; a bound
	 * of 0 throws ArithmeticException.
	 */
	public static final int randomMod(final int bound) {
		return GameScreen.random.nextInt() % bound;
	}

	/**
	 * Range is 0 to bound-1, by taking the absolute value of the remainder.
	 */
	public static final int randomNonNegative(final int bound) {
		return Math.abs(GameScreen.random.nextInt() % bound);
	}

	/**
	 * Integer estimate of the length of vector (dx, dy) using only shifts: the longer side plus
	 * half the shorter, less a correction that grows with the shorter side. Example 3, 4: max 4,
	 * min 3, and 4 + 1 = 5 is below 6, so the result is 5 - 0 = 5. With one side 0 the other side
	 * is returned.
	 */
	public static final int approxLength(final int dx, final int dy) {
		final int max = Math.max(dx, dy);
		final int min = Math.min(dx, dy);
		final int estimate;
		if ((estimate = max + (min >> 1)) < min << 1) {
			return estimate - (min >> 3);
		}
		if (estimate < min << 2) {
			return estimate - (min >> 2);
		}
		return estimate - ((min >> 2) + (min >> 3));
	}

	/**
	 * True when each segment's endpoints lie on opposite sides of, or on, the other segment, as
	 * judged by orientation. Products of 0 count, so touching ends and overlapping collinear
	 * segments intersect. Collinear disjoint segments such as (0,0)-(1,0) and (3,0)-(4,0) give 1 ×
	 * 1 and return false.
	 */
	public static final boolean segmentsIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
		if (orientation(x1, y1, x2, y2, x3, y3) * orientation(x1, y1, x2, y2, x4, y4) <= 0 && orientation(x3, y3, x4, y4, x1, y1) * orientation(x3, y3, x4, y4, x2, y2) <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sign of the cross product of (x2-x1, y2-y1) and (px-x1, py-y1). For a collinear point it
	 * returns 0 inside the segment, 1 beyond its end and -1 behind its start. For (0,0)-(4,0),
	 * point (2,0) gives 0, point (6,0) gives 1 since 16 < 36, and point (-1,0) gives -1.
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
		if (dx * pdx >= 0 && dy * pdy >= 0) {
			if (dx * dx + dy * dy < pdx * pdx + pdy * pdy) {
				return 1;
			}
			return 0;
		}
		return -1;
	}

	// Tests the segment against the vertical and the horizontal rectangle edge nearest to its start point.
	public static final boolean rectIntersectsLine(final int startX, final int startY, final int endX, final int endY, final int rectX, final int rectY, final int rectW, final int rectH) {
		// The segment runs from (startX,startY) to (endX,endY); the rectangle has corner
		// (rectX,rectY), width rectW and height rectH. A segment lying wholly inside crosses
		// neither chosen edge and returns false.
		final int vx1;
		final int vy1;
		final int vx2;
		final int vy2;
		// A start x past the horizontal centre selects the right edge, otherwise the left.
		// Example: x 0, width 10, start x 8 is past 5, so the edge x = 10 is tested.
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
		if (segmentsIntersect(startX, startY, endX, endY, vx1, vy1, vx2, vy2)) {
			return true;
		}
		final int hx1;
		final int hy1;
		final int hx2;
		final int hy2;
		// A start y above the vertical centre selects the top edge y = rectY, otherwise the bottom
		// edge.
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
		if (segmentsIntersect(startX, startY, endX, endY, hx1, hy1, hx2, hy2)) {
			return true;
		}
		return false;
	}

	/**
	 * Treats (left,top) and (right,bottom) as the top-left and bottom-right corners of an
	 * axis-aligned box, which is a horizontal or vertical segment when one side is zero. It tests
	 * the box against the circle at (cx,cy) with the given radius. Signed gaps from the centre pick
	 * either the nearest corner (distance test) or the nearest edge (one-axis test). All
	 * comparisons are strict, so exact touching is a miss. Example: box (0,0)-(10,10), centre
	 * (13,14), radius 5: gaps -3 and -4 give 25 < 25, false.
	 */
	public static final boolean circleIntersectsBox(final int left, final int top, final int right, final int bottom, final int cx, final int cy, final int radius) {
		final int radiusSq = radius * radius;
		final int rightGap = right - cx;
		final int bottomGap = bottom - cy;
		final int leftGap = left - cx;
		final int topGap = top - cy;
		// Box lies wholly left of the centre.
		if (rightGap < 0) {
			// Box also lies above the centre, so the nearest point is corner (right,bottom).
			if (bottomGap < 0) {
				if (rightGap * rightGap + bottomGap * bottomGap < radiusSq) {
					return true;
				}
				return false;
			}
			else {
				// Box lies below the centre, so the nearest point is corner (right,top).
				if (topGap > 0) {
					if (rightGap * rightGap + topGap * topGap < radiusSq) {
						return true;
					}
					return false;
				}
				else if (Math.abs(rightGap) < radius) {
					// Centre lies within the box's vertical span, so only the horizontal gap
					// matters.
					return true;
				}
				return false;
			}
		}
		else if (leftGap > 0) {
			// Box lies wholly right of the centre; the same three cases use its left edge.
			if (bottomGap < 0) {
				if (leftGap * leftGap + bottomGap * bottomGap < radiusSq) {
					return true;
				}
				return false;
			}
			else {
				if (topGap > 0) {
					if (leftGap * leftGap + topGap * topGap < radiusSq) {
						return true;
					}
					return false;
				}
				else if (leftGap < radius) {
					return true;
				}
				return false;
			}
		}
		else if (bottomGap < 0) {
			// Centre lies within the horizontal span and the box is above it, so the vertical gap
			// is compared.
			if (Math.abs(bottomGap) < radius) {
				return true;
			}
			return false;
		}
		else {
			if (topGap > 0) {
				if (topGap < radius) {
					return true;
				}
				return false;
			}
			// Centre lies inside the box.
			return true;
		}
	}

	/**
	 * Called by MIDP when the canvas leaves the screen. It silences music, drops pending keys and
	 * shows the pause screen, unless the network overlay is up, in which case updateGame clears
	 * paused itself.
	 */
	public final void hideNotify() {
		this.skipPaint = false;
		this.paused = true;
		suspendMusic();
		clearKeys();
		if (this.initialized && !this.messageShown) {
			this.showPauseScreen();
		}
	}

	public final void showNotify() {
		// Clears the paint guard in case a paint was abandoned while hidden.
		this.skipPaint = false;
	}

	/**
	 * Serves two roles on one object. The first start loops the game; a start from sendHighscore
	 * finds running already true and performs a single upload on that new thread.
	 */
	public final void run() {
		if (this.running) {
			this.uploadHighscore();
			return;
		}
		if (!this.initialized) {
			this.initialize();
		}
		this.running = true;
		while (this.running) {
			// Each frame aims at 40 ms, about 25 frames per second. If update and paint took 15
			// ms, the thread sleeps 25; slower frames are not made up.
			final long frameStart = System.currentTimeMillis();
			// Any exception from a frame is dropped, so the loop continues with the next frame.
			try {
				this.updateGame();
				this.repaintNow();
				final long elapsed;
				if ((elapsed = System.currentTimeMillis() - frameStart) < 40L) {
					Thread.sleep(40L - elapsed);
				}
			}
			catch (Exception ex) {}
			if (GameScreen.needsRedraw) {
				GameScreen.needsRedraw = false;
			}
		}
		// After stop() clears running, music is closed and the MIDlet ends itself.
		stopAndClose();
		GameScreen.midlet.notifyDestroyed();
	}

	/**
	 * Builds the brand sequence from the first pack. brand0.png, brand1.png and so on are probed
	 * by full reads until one is missing, then loaded as images. If none are found, the sequence
	 * starts with the publisher image.
	 */
	private final void loadResources() {
		loadResourceIndex("/res_0.bin");
		int count = 0;
		boolean probing = true;
		try {
			while (probing) {
				// readResource returns null for a name that is not in the pack, which ends the
				// count; the bytes read here are not kept.
				if (readResource("brand" + count + ".png") != null) {
					++count;
				}
				else {
					probing = false;
				}
			}
			if (count > 0) {
				this.brandImages = new PngImage[count];
				for (int i = 0; i < count; ++i) {
					this.brandImages[i] = new PngImage("brand" + i + ".png");
				}
				this.brandIndex = 0;
				this.brandCount = count;
				this.brandImage = this.brandImages[this.brandIndex];
			}
			else {
				this.brandIndex = -1;
			}
		}
		catch (Exception ex) {}
		this.bitmapImage = new PngImage("bitmap.png");
		this.publisherImage = new PngImage("glu.png");
		// With no brand images, the sequence starts directly on the publisher image.
		if (this.brandIndex == -1) {
			this.brandImage = this.publisherImage;
		}
		this.stateTimer = 0;
		this.screenState = 0;
		// Closes the stream but keeps the entry table, so later loads from this pack skip
		// reparsing it.
		closeResource(false);
	}

	/**
	 * Holds each image for 40 frames, about 1.6 s at the loop's 40 ms frame, then moves on.
	 */
	private final void advanceBrand() {
		++this.stateTimer;
		if (this.stateTimer >= 40) {
			this.nextBrandImage();
		}
	}

	/**
	 * Order shown: each brand image, then the publisher image, then bitmapImage, then the splash
	 * screen. The frame timer restarts at each step.
	 */
	private final void nextBrandImage() {
		if (this.brandImage == this.bitmapImage) {
			if (this.brandImages != null) {
				this.releaseBrandImages();
			}
			this.showSplash();
		}
		else if (this.brandImage == this.publisherImage) {
			this.brandImage = this.bitmapImage;
		}
		else if (this.brandIndex < this.brandCount - 1) {
			++this.brandIndex;
			this.brandImage = this.brandImages[this.brandIndex];
		}
		else {
			this.brandImage = this.publisherImage;
		}
		this.stateTimer = 0;
	}

	/**
	 * Drops all brand-phase images so they can be collected before the splash and menus load
	 * theirs.
	 */
	private final void releaseBrandImages() {
		if (this.brandImages != null) {
			for (int i = 0; i < this.brandImages.length; ++i) {
				this.brandImages[i] = null;
			}
		}
		this.brandImages = null;
		this.brandImage = null;
		this.publisherImage = null;
		this.bitmapImage = null;
	}

	/**
	 * Centres the image on the 240×320 screen over black.
	 */
	private final void drawBrandScreen(final Graphics graphics) {
		setGraphicsColor(graphics, 0);
		graphics.fillRect(0, 0, 240, 320);
		this.brandImage.draw(graphics, 120 - (this.brandImage.width >> 1), 160 - (this.brandImage.height >> 1));
	}

	/**
	 * Prepares the main menu (stack, images, music) through openMainMenu, then overrides
	 * screenState to 5 so the intro text scrolls first. The menu appears when the intro ends or is
	 * skipped.
	 */
	private final void enterMainMenu() {
		this.splashImage = null;
		this.enterLoading();
		this.loadIntroScreen();
		this.stateTimer = 0;
		// Intro text is wrapped to 216 px, leaving 12 px on each side.
		this.scrollLines = wrapText(AppMidlet.getString(41), 216, BaseCanvas.smallFont);
		this.fadeColor = 0;
		this.fadeOutColor = 16777215;
		this.fadingOutLine = -1;
		this.scrollY = 320;
		this.scrollStep = 1;
		this.setScrollLines(this.scrollLines);
		this.openMainMenu(false);
		// Hides the left hint that openMainMenu turned on.
		this.arrowsVisible = false;
		this.screenState = 5;
		clearKeys();
		this.hideOverlay();
	}

	/**
	 * Uses introImg.png when the pack has it, and otherwise falls back to the menu logo.
	 */
	public final void loadIntroScreen() {
		loadResourceIndex("/res_0.bin");
		if (this.introImage == null) {
			this.introImage = loadImage("introImg.png");
		}
		if (this.introImage == null) {
			this.introImage = new PngImage("menuLogo.png");
		}
		closeResource(false);
	}

	public final void clearIntroImage() {
		this.introImage = null;
	}

	/**
	 * Key 128 skips straight to the menu. Otherwise the lines rise by scrollStep each frame until
	 * the last line reaches the image's bottom edge; state 6 then plays a short white flash before
	 * the menu.
	 */
	private final void updateIntroScroll() {
		if (consumeKey(128)) {
			this.openMainMenu(false);
			this.introImage = null;
			return;
		}
		this.scrollY -= this.scrollStep;
		// The test uses exact equality. With step 1 from 320 the target is always met: image
		// height 100, baseline 12, gap 2 and 10 lines give 100 - 12 - 140 = -52, reached after 372
		// frames.
		if (this.screenState == 5 && this.scrollY == this.introImage.height - BaseCanvas.fontBaseline - this.scrollLines.length * (BaseCanvas.fontBaseline + this.itemGap)) {
			this.screenState = 6;
			this.stateTimer = GameScreen.frameCounter;
			return;
		}
		// Flash frames are offsets 0, 2, 4, 5, 6, 7 and 8 from the start. Offsets 1 and 3 match no
		// branch and stay dark, and the last branch is first reached at offset 9.
		if (this.screenState == 6) {
			this.flashing = false;
			this.showPanel = false;
			if (GameScreen.frameCounter - this.stateTimer <= 0) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer == 2) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer == 4) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer == 5) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer == 6) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer == 7) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer == 8) {
				this.flashing = true;
			}
			else if (GameScreen.frameCounter - this.stateTimer >= 5) {
				this.scrollLines = null;
				this.openMainMenu(false);
				this.introImage = null;
			}
		}
	}

	/**
	 * Text is drawn before the background, so the intro image covers lines that scroll under it.
	 * Any exception, such as a null image after a skip, just leaves the frame partly drawn.
	 */
	private final void drawIntroScreen(final Graphics graphics) {
		try {
			setGraphicsColor(graphics, 0);
			graphics.fillRect(0, 0, 240, 320);
			if (this.screenState == 5) {
				this.drawScrollLines(graphics, this.scrollY, this.introImage.height);
				// Bit 2 of the frame count blinks the skip arrow four frames on and four off, on
				// the soft-key side chosen by swapKeys.
				if ((GameScreen.frameCounter & 0x4) != 0x0) {
					this.drawArrow(graphics, this.swapKeys ? 232 : 5, 306, 8, 1);
				}
			}
			this.drawMenuBackground(graphics);
			if (this.screenState == 6) {
				if (this.showPanel) {
					this.drawMenuPanel(graphics);
				}
				if (this.flashing) {
					setGraphicsColor(graphics, 16777215);
					graphics.fillRect(0, 0, 240, 320);
				}
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Resets both fades and the scroll, so the next frame starts the list below the screen.
	 */
	public final void setScrollLines(final String[] scrollLines) {
		this.scrollLines = scrollLines;
		this.fadeColor = 0;
		this.fadeOutColor = 16777215;
		this.fadingOutLine = -1;
		this.fadingInLine = -1;
		this.scrollY = 320;
		this.scrollStep = 1;
	}

	/**
	 * Draws the scrolling lines (intro or outro) from y = startY downward, in rows of baseline plus
	 * gap, but only those between topY - baseline and 320 - baseline. A line entering the bottom
	 * band fades in from black; a line reaching the top band, within half a baseline below topY,
	 * fades out and is blanked.
	 */
	public final void drawScrollLines(final Graphics graphics, final int startY, final int topY) {
		graphics.setFont(BaseCanvas.smallFont);
		for (int i = 0; i < this.scrollLines.length; ++i) {
			if (startY + i * (BaseCanvas.fontBaseline + this.itemGap) > topY - BaseCanvas.fontBaseline && startY + i * (BaseCanvas.fontBaseline + this.itemGap) <= 320 - BaseCanvas.fontBaseline) {
				// Only one line fades in at a time: fadingInLine must be -1 before a new line is
				// taken.
				if (startY + i * (BaseCanvas.fontBaseline + this.itemGap) > 320 - (BaseCanvas.fontBaseline + this.itemGap) && startY + i * (BaseCanvas.fontBaseline + this.itemGap) <= 320 && this.fadingInLine != i && this.fadingInLine == -1) {
					this.fadingInLine = i;
					this.fadeColor = 0;
				}
				else if (startY + i * (BaseCanvas.fontBaseline + this.itemGap) > topY - BaseCanvas.fontBaseline && startY + i * (BaseCanvas.fontBaseline + this.itemGap) <= topY + (BaseCanvas.fontBaseline >> 1) && this.fadingOutLine != i) {
					// Each line is claimed once for fading out, so the fade is not restarted on
					// later frames.
					this.fadingOutLine = i;
					this.fadeOutColor = 16777215;
				}
				if (i == this.fadingInLine) {
					// 1579032 adds 24 to each of red, green and blue. Black therefore reaches
					// white on the 11th frame, where the sum passes 16777215 and is clamped.
					this.fadeColor += 1579032;
					setGraphicsColor(graphics, this.fadeColor);
					if (this.fadeColor >= 16777215 || this.fadeColor < 0) {
						setGraphicsColor(graphics, 16777215);
						this.fadeColor = 16777215;
						this.fadingInLine = -1;
					}
				}
				else if (i == this.fadingOutLine) {
					// Fade-out subtracts the same step. After 11 frames the value is negative and
					// the line's text becomes "", so it never draws again.
					this.fadeOutColor -= 1579032;
					setGraphicsColor(graphics, this.fadeOutColor);
					if (this.fadeOutColor <= 0) {
						setGraphicsColor(graphics, 0);
						this.fadeOutColor = 16777215;
						this.scrollLines[i] = "";
					}
				}
				else {
					setGraphicsColor(graphics, 16777215);
				}
				graphics.drawString(this.scrollLines[i], 120, startY + i * (BaseCanvas.fontBaseline + this.itemGap), 17);
			}
		}
	}

	/**
	 * Menu states clear the screen and draw the logo; the intro states draw the intro image at the
	 * top instead.
	 */
	private final void drawMenuBackground(final Graphics graphics) {
		if (this.screenState == 3 || this.screenState == 7) {
			setGraphicsColor(graphics, 0);
			graphics.fillRect(0, 0, 240, 320);
		}
		if (this.screenState == 3 || this.screenState == 7 || (this.screenState == 6 && this.showPanel)) {
			this.menuLogoImage.draw(graphics, 120 - (this.menuLogoImage.width >> 1), 0);
		}
		else if (this.screenState != 3) {
			this.introImage.draw(graphics, 120 - (this.introImage.width >> 1), 0);
		}
	}

	/**
	 * Needs the pack opened by loadResourceIndex; returns null when the name is absent.
	 */
	private final PngImage loadImage(final String name) {
		byte[] data;
		if ((data = readResource(name)) != null) {
			return new PngImage(data);
		}
		return null;
	}

	/**
	 * Shows splash.png with music 0, a looping id, or goes straight to the main menu when the pack
	 * lacks the image.
	 */
	private final void showSplash() {
		loadResourceIndex("/res_0.bin");
		this.splashImage = loadImage("splash.png");
		if (this.splashImage == null) {
			this.releaseBrandImages();
			this.enterMainMenu();
			return;
		}
		this.stateTimer = 0;
		this.soundId = 0;
		this.screenState = 2;
		// Forgets the pack index too, so the next loadResourceIndex reads the table again.
		closeResource(true);
		clearKeys();
		GameScreen.needsRedraw = true;
	}

	private final void updateSplash() {
		// Any key leaves the splash.
		if (consumeAnyKey()) {
			this.releaseBrandImages();
			this.enterMainMenu();
		}
	}

	private final void drawSplash(final Graphics graphics) {
		setGraphicsColor(graphics, 0);
		graphics.fillRect(0, 0, 240, 320);
		this.splashImage.draw(graphics, 120 - (this.splashImage.width >> 1), 160 - (this.splashImage.height >> 1));
		// String 36 blinks near the bottom with the same four-frame rhythm as the intro arrow.
		if ((GameScreen.frameCounter & 0x4) != 0x0) {
			drawShadowText(graphics, AppMidlet.getString(36), 120, 320 - (BaseCanvas.fontBaseline << 1), 17);
		}
	}

	/**
	 * With an existing battle and newBattle false, it only switches back to that battle, as when
	 * leaving the pause panel. Otherwise it frees menu images and builds a new LevelScreen; when
	 * loadingSlot is set, it replaces both units with ones restored from the selected slot.
	 */
	private final void openBattle(final boolean newBattle) {
		if (this.battleScreen != null && !newBattle) {
			this.screenState = 4;
			this.cursorVisible = true;
			return;
		}
		this.enterLoading();
		this.splashImage = null;
		this.releaseMenuImages();
		this.stateTimer = 0;
		this.battleScreen = null;
		this.battleScreen = new LevelScreen(this, this.loadingSlot);
		this.enterLoading();
		if (this.loadingSlot) {
			this.enterLoading();
			// Restoring a slot needs selectedSlot set, which the slot menus do before calling.
			this.battleScreen.levelIndex = (byte)this.slotKinds[this.selectedSlot];
			if (this.battleScreen.leftUnit != null) {
				this.battleScreen.leftUnit.release(this.battleScreen.leftUnit);
			}
			// Each unit is built from the slot's first stat value, then filled from the whole row.
			this.battleScreen.leftUnit = new StatTrack(this.slotPlayerStats[this.selectedSlot][0], null, null);
			this.battleScreen.leftUnit.loadStats(this.slotPlayerStats[this.selectedSlot]);
			if (this.battleScreen.rightUnit != null) {
				this.battleScreen.rightUnit.release(this.battleScreen.rightUnit);
			}
			this.battleScreen.rightUnit = new StatTrack(this.slotEnemyStats[this.selectedSlot][0], null, null);
			this.battleScreen.rightUnit.loadStats(this.slotEnemyStats[this.selectedSlot]);
			// One-shot flag: the next openBattle starts fresh unless the flag is set again.
			this.loadingSlot = false;
		}
		this.screenState = 4;
		this.hideOverlay();
	}

	private final void updateBattle() {
		// The battle sees held keys (keyState), not the press mask the menus consume.
		this.battleScreen.update(GameScreen.keyState);
	}

	private final void drawBattle(final Graphics graphics) {
		this.battleScreen.paint(graphics);
	}

	/**
	 * Shows the name entry screen after a game. A title row, a blank row and the name row are
	 * pushed over the current menu, and the name is edited one character at a time.
	 */
	public final void openNameEntry() {
		this.loadMenuImages();
		this.screenState = 7;
		if (this.nameEntryMenu == null) {
			(this.nameEntryMenu = new String[3])[0] = AppMidlet.getString(28);
			this.nameEntryMenu[1] = "";
			this.nameEntryMenu[2] = GameScreen.lastName;
		}
		this.listTop = this.menuLogoImage.height + 2;
		this.listY = this.listTop + (this.menuBorder[0].height + this.lineHeight << 1);
		this.setMenu(this.nameEntryMenu, -1);
		this.cursorVisible = false;
		// Editing works on a char array copied from the last name; the cursor covers positions 0
		// to 4.
		this.nameChars = GameScreen.lastName.toCharArray();
		this.cursorPos = 0;
		this.transitionStepA = 1182471;
		this.transitionStepB = 1245188;
		clearKeys();
	}

	/**
	 * Handles character edits, cursor moves and the confirm fade. When the fade reaches black it
	 * inserts the score, saves, and shows the table.
	 */
	private final void updateNameEntry() {
		// Snapshot used to detect whether this frame changed the name.
		final String previousName = new String(this.nameChars);
		if (!this.transitioning && consumeKey(2)) {
			// Cycling down runs Z to A, 9 to 0, then space, then wraps to Z. From 'A' the step
			// gives '@', which is mapped to '9'; from '0' it gives '/', which is mapped to space.
			if (this.nameChars[this.cursorPos] == ' ') {
				this.nameChars[this.cursorPos] = 'Z';
			}
			else {
				--this.nameChars[this.cursorPos];
			}
			if (this.nameChars[this.cursorPos] < 'A' && this.nameChars[this.cursorPos] > '9') {
				this.nameChars[this.cursorPos] = '9';
			}
			if (this.nameChars[this.cursorPos] < '0') {
				this.nameChars[this.cursorPos] = ' ';
			}
		}
		else if (!this.transitioning && consumeKey(4)) {
			// Cycling up is the reverse: space goes to '0', '9' skips to 'A', and 'Z' wraps to
			// space.
			if (this.nameChars[this.cursorPos] == ' ') {
				this.nameChars[this.cursorPos] = '0';
			}
			else {
				++this.nameChars[this.cursorPos];
			}
			if (this.nameChars[this.cursorPos] > 'Z') {
				this.nameChars[this.cursorPos] = ' ';
			}
			if (this.nameChars[this.cursorPos] > '9' && this.nameChars[this.cursorPos] < 'A') {
				this.nameChars[this.cursorPos] = 'A';
			}
		}
		if (!this.transitioning && consumeKey(8)) {
			if (this.cursorPos > 0) {
				--this.cursorPos;
			}
		}
		else if (!this.transitioning && consumeKey(16)) {
			if (this.cursorPos < 4) {
				++this.cursorPos;
			}
		}
		else if (consumeKey(64) || (this.arrowsVisible && consumeKey(128))) {
			// Confirm starts the fade. A second press during phase 0 or 1 jumps to the end of
			// phase 1, so the action runs on the next frame.
			if (!this.transitioning) {
				this.transitioning = true;
				this.transitionStepA = 1182471;
				this.transitionStepB = 1245188;
			}
			else if (this.transitionPhase < 2) {
				this.transitionProgressA = 0;
				this.transitionProgressB = 0;
				this.transitionStepA = 1118481;
				this.transitionStepB = 1118481;
				this.transitionPhase = 1;
			}
		}
		// The name row is the menu's last entry, so the drawn text follows the edit.
		if (!previousName.equals(new String(this.nameChars))) {
			this.currentMenu[this.currentMenu.length - 1] = new String(this.nameChars);
		}
		if (this.transitioning) {
			// Phase 0 fades to white and phase 1 to black. 1118481 adds 17 per channel, so white
			// to black takes exactly 15 frames.
			if (this.transitionPhase == 0) {
				if (this.messageMode) {
					this.messageFade += 1118481;
					if (this.messageFade >= 16777215) {
						this.messageFade = 16777215;
					}
					if (this.messageFade == 16777215) {
						++this.transitionPhase;
						this.messageFade = 16777215;
						return;
					}
				}
				else {
					this.transitionProgressA += this.transitionStepA;
					if (this.transitionProgressA >= 16777215) {
						this.transitionProgressA = 16777215;
					}
					this.transitionProgressB += this.transitionStepB;
					if (this.transitionProgressB >= 16777215) {
						this.transitionProgressB = 16777215;
					}
					if (this.transitionProgressA == 16777215 && this.transitionProgressB == 16777215) {
						++this.transitionPhase;
						this.transitionProgressA = 16777215;
						this.transitionProgressB = 16777215;
						this.transitionStepA = 1118481;
						this.transitionStepB = 1118481;
						return;
					}
				}
			}
			else if (this.transitionPhase == 1) {
				if (this.messageMode) {
					this.messageFade -= 1118481;
					if (this.messageFade <= 0) {
						this.messageFade = 0;
					}
					if (this.messageFade == 0) {
						this.handleMenuSelect((String)null);
						this.messageMode = false;
						this.transitionStepA = 1118481;
						this.transitionStepB = 1118481;
						++this.transitionPhase;
						return;
					}
				}
				else {
					this.transitionProgressA -= this.transitionStepA;
					if (this.transitionProgressA <= 0) {
						this.transitionProgressA = 0;
					}
					this.transitionProgressB -= this.transitionStepB;
					if (this.transitionProgressB <= 0) {
						this.transitionProgressB = 0;
					}
					if (this.transitionProgressA == 0 && this.transitionProgressB == 0) {
						// Fully black: the name is committed and the score placed.
						this.enterLoading();
						GameScreen.currentName = new String(this.nameChars);
						// The loop walks past every score at least as high, so a tie goes below
						// the existing one: with 500, 400, 400, a new 400 lands at index 3.
						int rank = 0;
						while (rank < this.highNames.length) {
							if (GameScreen.lastScore <= this.highScores[rank]) {
								++rank;
							}
							else {
								// Shifts lower entries down one place; the tenth entry falls off.
								for (int j = this.highNames.length - 2; j >= rank; --j) {
									this.highNames[j + 1] = this.highNames[j];
									this.highScores[j + 1] = this.highScores[j];
								}
								this.highScores[rank] = GameScreen.lastScore;
								this.highNames[rank] = (GameScreen.lastName = GameScreen.currentName);
								break;
							}
						}
						// Saves settings and scores only; the slot record is left as stored.
						this.saveGameRecords("MS_CHAOSENGINE", false);
						// Resets the stack to the main menu, so the table and any upload prompt
						// are pushed above it and back returns there.
						this.openMainMenu(false);
						this.setMenu(this.mainMenu, -2);
						final StringBuffer sb = new StringBuffer();
						for (int i = 0; i < 10; ++i) {
							sb.append(i + 1).append(". ").append(this.highNames[i]).append(": ").append(this.highScores[i]).append("\n");
						}
						this.showMessage(sb.toString());
						this.setMenu(this.emptyMenu, -1);
						this.menuTitle = AppMidlet.getString(24);
						// With upload on, the prompt of string 26 is pushed over the table in
						// overlay mode; otherwise the table is shown as a message.
						if (this.highscoreUpload) {
							if (this.highscoreMenu == null) {
								this.highscoreMenu = wrapText(AppMidlet.getString(26), 238, BaseCanvas.smallFont);
							}
							this.setMenu(this.highscoreMenu, -1);
							this.overlayMode = true;
						}
						else {
							this.messageMode = true;
						}
						this.hideOverlay();
						++this.transitionPhase;
						return;
					}
				}
			}
			else if (this.transitionPhase == 2) {
				// Phase 2 fades back up to the resting colours and ends the transition.
				if (this.messageMode) {
					this.messageFade += 1118481;
					if (this.messageFade >= 16777215) {
						this.messageFade = 16777215;
					}
					if (this.messageFade == 16777215) {
						this.transitionPhase = 0;
						this.transitioning = false;
						clearKeys();
						return;
					}
				}
				else {
					this.transitionProgressA += this.transitionStepA;
					if (this.transitionProgressA >= 4755632) {
						this.transitionProgressA = 4755632;
					}
					this.transitionProgressB += this.transitionStepB;
					if (this.transitionProgressB >= 9501912) {
						this.transitionProgressB = 9501912;
					}
					if (this.transitionProgressA == 4755632 && this.transitionProgressB == 9501912) {
						this.transitionPhase = 0;
						this.transitioning = false;
						clearKeys();
					}
				}
			}
		}
	}

	/**
	 * pausePanel false shows the main menu full screen; pausePanel true shows the pause panel over
	 * the battle. Both lay out the hint boxes and, unless coming from name entry, reset the item
	 * colours to rest before entering state 3.
	 */
	public final void openMainMenu(final boolean pausePanel) {
		this.loadMenuImages();
		// The left hint sits half a hint width from the left edge and the right one is mirrored,
		// both 1 px above the bottom.
		this.arrowLeftX = this.tooltipBase.width >> 1;
		this.arrowRightX = 240 - this.tooltipBase.width - (this.tooltipBase.width >> 1);
		this.arrowY = 320 - this.tooltipBase.height - 1;
		this.arrowsVisible = true;
		this.stateTimer = 0;
		// Built only once; handleMenuSelect later keeps the music entry's label current.
		if (this.mainMenu == null) {
			int item = 0;
			(this.mainMenu = new String[6])[item++] = AppMidlet.getString(1);
			this.mainMenu[item++] = AppMidlet.getString(3);
			this.mainMenu[item++] = AppMidlet.formatString(17, new String[] {
			    BaseCanvas.musicEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
			});
			this.mainMenu[item++] = AppMidlet.getString(2);
			this.mainMenu[item++] = AppMidlet.getString(5);
			this.mainMenu[item++] = AppMidlet.getString(6);
			this.menuTitle = AppMidlet.getString(0);
		}
		if (!pausePanel) {
			// When the battle is at stage 8, the current menu is left as it is.
			if (this.battleScreen == null || this.battleScreen.stage != 8) {
				this.setMenu(this.mainMenu, -2);
			}
			this.listTop = this.menuLogoImage.height + 2;
			this.listY = this.listTop + (this.menuBorder[0].height + this.lineHeight << 1);
			this.menuPanel = false;
			// Music id 0 restarts the menu tune through updateGame.
			this.soundId = 0;
		}
		else {
			if (this.pauseMenu == null) {
				int item = 0;
				(this.pauseMenu = new String[3])[item++] = AppMidlet.getString(2);
				this.pauseMenu[item++] = AppMidlet.formatString(17, new String[] {
				    BaseCanvas.musicEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
				});
				this.pauseMenu[item++] = AppMidlet.getString(22);
			}
			this.setMenu(this.pauseMenu, -2);
			this.panelHeight = 3 * this.lineHeight + (this.menuBorder[0].height << 1) + (this.lineHeight << 1) + (this.menuArrows[0].height << 1);
			this.listTop = 160 - (this.panelHeight >> 1) + 2;
			this.listY = this.listTop + (this.menuBorder[0].height + this.lineHeight << 1);
			this.menuPanel = true;
			this.cursorVisible = true;
			GameScreen.needsRedraw = true;
		}
		// Name entry keeps its running colours so its transition can finish into this menu.
		if (this.screenState != 7) {
			this.transitionProgressA = 4755632;
			this.transitionProgressB = 9501912;
			this.transitionStepA = 1182471;
			this.transitionStepB = 1245188;
		}
		this.screenState = 3;
		clearKeys();
	}

	/**
	 * Loads each menu image only when it is missing, so repeated calls cost just the pack check.
	 * The arrow sheets are cut into two frames, used as index 0 and 1.
	 */
	public final void loadMenuImages() {
		loadResourceIndex("/res_0.bin");
		if (this.menuArrows == null) {
			final PngImage pngImage = new PngImage("menuArrows.png");
			this.menuArrows = pngImage.split(pngImage.width >> 1, pngImage.height);
		}
		if (this.menuLogoImage == null) {
			this.menuLogoImage = new PngImage("menuLogo.png");
		}
		if (this.selectionArrows == null) {
			final PngImage arrows = new PngImage("menuSelectionArrows.png");
			this.selectionArrows = arrows.split(arrows.width >> 1, arrows.height);
		}
		if (this.selectaImage == null) {
			this.selectaImage = new PngImage("selecta.png");
			this.selectaRedImage = new PngImage("selectaRed.png");
			this.tooltipBase = new PngImage("tooltipBase.png");
			this.tooltips = new PngImage("tooltips.png").split(8, 8);
		}
		closeResource(false);
	}

	/**
	 * Frees only the logo and the selection arrows. The scroll arrows, hint and border images stay
	 * for the pause panel during battle.
	 */
	public final void releaseMenuImages() {
		this.selectionArrows = null;
		this.menuLogoImage = null;
	}

	/**
	 * Per-frame menu logic: overlay blink, the hidden key sequence on text screens, navigation,
	 * confirm and back, then the three-phase fade that runs handleMenuSelect at its darkest point.
	 */
	private final void updateMenu() {
		// In overlay mode both timers restart at 4 when spent. After updateGame's decrement they
		// run 3, 2, 1, 0, so both hints blink two frames in four.
		if (!this.transitioning && this.overlayMode) {
			if (this.leftArrowTimer <= 0) {
				this.leftArrowTimer = 4;
			}
			if (this.rightArrowTimer <= 0) {
				this.rightArrowTimer = 4;
			}
		}
		// Active only on a text message whose title is string 5, or string 12 while a battle
		// exists.
		if (this.currentMenu == this.emptyMenu && (this.menuTitle.equals(AppMidlet.getString(5)) || (this.battleScreen != null && this.menuTitle.equals(AppMidlet.getString(12))))) {
			final int cheatStep = this.cheatStep;
			if (this.cheatStep == 0 && consumeKey(2048)) {
				++this.cheatStep;
			}
			else if (this.cheatStep == 1 && consumeKey(8)) {
				++this.cheatStep;
			}
			else if (this.cheatStep == 2 && consumeKey(16)) {
				++this.cheatStep;
			}
			else if (this.cheatStep == 3 && consumeKey(2048)) {
				++this.cheatStep;
			}
			else if (this.cheatStep == 4 && consumeKey(16)) {
				++this.cheatStep;
			}
			else if (this.cheatStep == 5 && consumeKey(1024)) {
				// Completes the sequence. On the string 5 screen it flips
				// LevelScreen.levelSelectMode; on the string 12 screen it flips the unit cheats
				// below.
				this.cheatStep = 0;
				if (this.menuTitle.equals(AppMidlet.getString(5))) {
					LevelScreen.levelSelectMode = !LevelScreen.levelSelectMode;
				}
				else {
					this.cheatEnabled = !this.cheatEnabled;
				}
				this.rightArrowTimer = 4;
			}
			// any other key breaks the sequence
			if (GameScreen.keyPressedMask != 0 && cheatStep > 0 && this.cheatStep == cheatStep) {
				// Reaching here with bits left means a key outside the sequence was pressed,
				// because a matched step's consumeKey has already zeroed the mask.
				this.cheatStep = 0;
			}
			// Once enabled, keys 512 and 1024 raise the left and right unit's level, and 2048 and
			// 4096 add 200 points; rightArrowTimer flashes as feedback.
			if (this.cheatEnabled && this.battleScreen != null && this.menuTitle.equals(AppMidlet.getString(12))) {
				if (consumeKey(512)) {
					++this.battleScreen.leftUnit.lives;
					this.rightArrowTimer = 4;
				}
				if (consumeKey(2048)) {
					this.battleScreen.leftUnit.gold += 200;
					this.rightArrowTimer = 4;
				}
				if (consumeKey(1024)) {
					++this.battleScreen.rightUnit.lives;
					this.rightArrowTimer = 4;
				}
				if (consumeKey(4096)) {
					this.battleScreen.rightUnit.gold += 200;
					this.rightArrowTimer = 4;
				}
			}
		}
		if (this.messageMode && this.arrowsVisible) {
			this.arrowsVisible = false;
		}
		// Only one key acts per frame, since consumeKey clears every pending bit; up is checked
		// first.
		if (!this.transitioning && consumeKey(2)) {
			if (this.messageMode) {
				if (this.messageScroll > 0) {
					--this.messageScroll;
				}
			}
			else if (this.overlayMode) {
				// Prompt text scrolls by its top row.
				if (this.scrollOffset > 0) {
					--this.scrollOffset;
				}
			}
			else if (this.selectedIndex > 0) {
				// Moving above the window's first row pulls the window up with it.
				--this.selectedIndex;
				if (this.selectedIndex < this.scrollOffset) {
					--this.scrollOffset;
				}
			}
		}
		else if (!this.transitioning && consumeKey(4)) {
			if (this.messageMode) {
				if (this.messageScroll < this.messageLines.length - this.messageVisibleLines) {
					++this.messageScroll;
				}
			}
			else if (this.overlayMode) {
				// Three rows stay visible, so a 5-line prompt can scroll to offset 2.
				if (this.scrollOffset < this.currentMenu.length - 3) {
					++this.scrollOffset;
				}
			}
			else if (this.selectedIndex < this.currentMenu.length - 1) {
				++this.selectedIndex;
				// Keeps the selection inside the window. With three visible rows, moving from
				// index 2 to 3 at offset 0 shifts the offset to 1.
				if (this.selectedIndex - this.scrollOffset >= this.visibleItems) {
					++this.scrollOffset;
				}
			}
		}
		else if (!this.messageMode && (consumeKey(64) || (this.arrowsVisible && consumeKey(128)))) {
			// Confirm is ignored while a message is up; only back leaves a message.
			if (!this.transitioning) {
				this.transitioning = true;
				this.transitionStepA = 1182471;
				this.transitionStepB = 1245188;
			}
			else if (this.transitionPhase < 2) {
				this.transitionProgressA = 0;
				this.transitionProgressB = 0;
				this.transitionStepA = 1118481;
				this.transitionStepB = 1118481;
				this.transitionPhase = 1;
			}
		}
		else if (this.cursorVisible && consumeKey(256)) {
			if (!this.transitioning) {
				// Back needs something to return to: a stacked menu or the pause panel.
				if (!this.backPending && (this.menuDepth > 0 || this.menuPanel)) {
					this.backPending = true;
					this.transitioning = true;
					this.transitionStepA = 1182471;
					this.transitionStepB = 1245188;
				}
			}
			else if (this.transitionPhase < 2) {
				this.transitionProgressA = 0;
				this.transitionProgressB = 0;
				this.transitionStepA = 1118481;
				this.transitionStepB = 1118481;
				this.transitionPhase = 1;
			}
			// Drops any other keys pressed in the same frame.
			clearKeys();
		}
		if (this.transitioning) {
			if (this.transitionPhase == 0) {
				if (this.messageMode) {
					this.messageFade += 1118481;
					if (this.messageFade >= 16777215) {
						this.messageFade = 16777215;
					}
					if (this.messageFade == 16777215) {
						++this.transitionPhase;
						this.messageFade = 16777215;
						return;
					}
				}
				else {
					this.transitionProgressA += this.transitionStepA;
					if (this.transitionProgressA >= 16777215) {
						this.transitionProgressA = 16777215;
					}
					this.transitionProgressB += this.transitionStepB;
					if (this.transitionProgressB >= 16777215) {
						this.transitionProgressB = 16777215;
					}
					if (this.transitionProgressA == 16777215 && this.transitionProgressB == 16777215) {
						++this.transitionPhase;
						this.transitionProgressA = 16777215;
						this.transitionProgressB = 16777215;
						this.transitionStepA = 1118481;
						this.transitionStepB = 1118481;
						return;
					}
				}
			}
			else if (this.transitionPhase == 1) {
				if (this.messageMode) {
					this.messageFade -= 1118481;
					if (this.messageFade <= 0) {
						this.messageFade = 0;
					}
					if (this.messageFade == 0) {
						this.handleMenuSelect((String)null);
						this.messageMode = false;
						this.transitionStepA = 1118481;
						this.transitionStepB = 1118481;
						++this.transitionPhase;
						return;
					}
				}
				else {
					this.transitionProgressA -= this.transitionStepA;
					if (this.transitionProgressA <= 0) {
						this.transitionProgressA = 0;
					}
					this.transitionProgressB -= this.transitionStepB;
					if (this.transitionProgressB <= 0) {
						this.transitionProgressB = 0;
					}
					// At black the choice, or the pop for back, is applied, so the new menu
					// appears as the colours fade back in.
					if (this.transitionProgressA == 0 && this.transitionProgressB == 0) {
						if (!this.backPending) {
							this.handleMenuSelect(this.currentMenu[this.selectedIndex]);
						}
						else {
							this.handleMenuSelect((String)null);
						}
						++this.transitionPhase;
						return;
					}
				}
			}
			else if (this.transitionPhase == 2) {
				if (this.messageMode) {
					this.messageFade += 1118481;
					if (this.messageFade >= 16777215) {
						this.messageFade = 16777215;
					}
					if (this.messageFade == 16777215) {
						this.transitionPhase = 0;
						this.transitioning = false;
						clearKeys();
						return;
					}
				}
				else {
					this.transitionProgressA += this.transitionStepA;
					if (this.transitionProgressA >= 4755632) {
						this.transitionProgressA = 4755632;
					}
					this.transitionProgressB += this.transitionStepB;
					if (this.transitionProgressB >= 9501912) {
						this.transitionProgressB = 9501912;
					}
					if (this.transitionProgressA == 4755632 && this.transitionProgressB == 9501912) {
						this.transitionPhase = 0;
						this.transitioning = false;
						clearKeys();
					}
				}
			}
		}
	}

	/**
	 * Draws the current menu: the background, or the battle behind a black band, then the title
	 * banner and scroll arrows. It then draws either up to three rows, with the name editor on the
	 * last row in state 7, or the visible message lines.
	 */
	private final void drawMenuPanel(final Graphics graphics) {
		graphics.setFont(BaseCanvas.smallFont);
		if (this.menuPanel && this.panelHeight != 320) {
			this.drawBattle(graphics);
			setGraphicsColor(graphics, 0);
			graphics.fillRect(0, 160 - (this.panelHeight >> 1) - 3, 240, this.panelHeight + 6);
		}
		else if (this.screenState == 3 || this.screenState == 7) {
			this.drawMenuBackground(graphics);
		}
		this.drawTitleBanner(graphics, this.menuTitle, this.listTop);
		// Arrows sit just under the banner: listTop plus two border halves plus one line.
		int arrowTop = this.listTop + (this.menuBorder[0].height << 1) + this.lineHeight;
		if (!this.transitioning && ((!this.messageMode && this.scrollOffset > 0) || (this.messageMode && this.messageScroll > 0))) {
			arrowTop += (this.lineHeight >> 1) - (this.menuArrows[0].height >> 1);
			this.menuArrows[0].draw(graphics, 120 - (this.menuArrows[0].width >> 1), arrowTop);
		}
		// The down arrow shows while rows remain below. Its y steps over the visible rows, with
		// one spare line for messages.
		if (!this.transitioning && ((!this.messageMode && this.scrollOffset < this.currentMenu.length - this.visibleItems) || (this.messageMode && this.messageScroll < this.messageLines.length - this.messageVisibleLines))) {
			final int rowStep = this.messageMode ? BaseCanvas.lineSpacing : (this.lineHeight + 3);
			final int halfBaseline = BaseCanvas.fontBaseline >> 1;
			final int rows = this.messageMode ? (this.messageVisibleLines + 1) : this.visibleItems;
			this.menuArrows[1].draw(graphics, 120 - (this.menuArrows[0].width >> 1), arrowTop + 3 + rows * rowStep + halfBaseline);
		}
		if (!this.messageMode) {
			int row = this.scrollOffset;
			for (int i = 0; i < this.visibleItems; ++i) {
				final int stringWidth = BaseCanvas.smallFont.stringWidth(this.currentMenu[row]);
				final int rowY = this.listY + i * this.lineHeight;
				if (this.screenState == 7 && row == this.currentMenu.length - 1) {
					int cellX = 70;
					// The name spans 100 px from x 70, which is 20 px per character for five
					// characters.
					final int cellWidth = 100 / this.nameChars.length;
					if (!this.transitioning) {
						this.drawArrow(graphics, 63, rowY + (BaseCanvas.fontBaseline >> 1) - 3, 6, 3);
						this.drawArrow(graphics, 175, rowY + (BaseCanvas.fontBaseline >> 1) - 3, 6, 1);
					}
					for (int j = 0; j < this.nameChars.length; ++j) {
						if (!this.transitioning && j == this.cursorPos) {
							this.drawArrow(graphics, cellX + (cellWidth >> 1) - 3 - 1, rowY - 5, 6, 0);
							this.drawArrow(graphics, cellX + (cellWidth >> 1) - 3 - 1, rowY + BaseCanvas.fontBaseline + 2, 6, 2);
						}
						final int charWidth = BaseCanvas.smallFont.stringWidth(String.valueOf(this.nameChars[j]));
						// Each character is centred in its cell, and the next cell starts 20 px
						// on. Width 8 gives offset 6, x 76 and end 84, then 84 + 6 = 90.
						final int offset = cellWidth - charWidth >> 1;
						final int charX = cellX + offset;
						this.drawTwoToneText(graphics, String.valueOf(this.nameChars[j]), charX, rowY, this.lineHeight, this.transitionProgressA, this.transitionProgressB, 20);
						final int charEnd = charX + charWidth;
						final int used = offset + charWidth;
						cellX = charEnd + ((used < cellWidth) ? (cellWidth - used) : 0);
					}
				}
				else {
					this.drawTwoToneText(graphics, this.currentMenu[row], 120, rowY, this.lineHeight, this.transitionProgressA, this.transitionProgressB, 17);
				}
				// Selection arrows frame the chosen row only in plain lists of more than one
				// entry, not during fades, prompts or name entry.
				if (row == this.selectedIndex && !this.transitioning && this.currentMenu.length > 1 && this.screenState != 7 && !this.overlayMode) {
					this.selectionArrows[0].draw(graphics, 120 - (stringWidth >> 1) - 2 - this.selectionArrows[0].width, rowY + (BaseCanvas.fontBaseline >> 1) - (this.selectionArrows[0].height >> 1) + 1);
					this.selectionArrows[1].draw(graphics, 120 + (stringWidth >> 1) + 2, rowY + (BaseCanvas.fontBaseline >> 1) - (this.selectionArrows[1].height >> 1) + 1);
				}
				++row;
			}
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		setGraphicsColor(graphics, this.messageFade);
		graphics.setFont(BaseCanvas.smallFont);
		int line = this.messageScroll;
		// Message lines start one line plus 3 px under the banner and advance by lineSpacing
		// before each one is drawn.
		int lineY = this.listTop + (this.menuBorder[0].height << 1) + this.lineHeight + 3;
		for (int k = 0; k < this.messageVisibleLines; ++k) {
			lineY += BaseCanvas.lineSpacing;
			graphics.drawString(this.messageLines[line], 120, lineY, 17);
			++line;
		}
	}

	/**
	 * Draws a bevelled button at (x,y) with size width×height, orange when orange is true, else
	 * green. Later lines overwrite earlier ones, so the order of the steps sets the final edge
	 * colours.
	 */
	public final void drawButton(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean orange) {
		setGraphicsColor(graphics, orange ? 16384 : 2166821);
		graphics.drawLine(x, y + height, x + width - 1, y + height);
		graphics.drawLine(x + 1, y + height + 1, x + width - 2, y + height + 1);
		setGraphicsColor(graphics, orange ? 7618304 : 16384);
		graphics.drawLine(x + 1, y, x + (width - 2), y);
		setGraphicsColor(graphics, orange ? 13470464 : 4612381);
		graphics.drawLine(x + 2, y, x + (width - 3), y);
		graphics.drawLine(x + 1, y + 1, x + (width - 2), y + 1);
		setGraphicsColor(graphics, 11628800);
		setGraphicsColor(graphics, orange ? 11628800 : 3888640);
		graphics.fillRect(x + 1, y + 2, width - 2, height - 3);
		graphics.drawLine(x + 2, y + 1, x + (width - 3), y + 1);
		setGraphicsColor(graphics, 0);
		graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		graphics.drawLine(x + 1, y + height, x + width - 2, y + height);
		setGraphicsColor(graphics, orange ? 7618304 : 16384);
		graphics.drawLine(x, y + 1, x, y + height - 2);
		graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
		graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
	}

	// direction: 0 up, 1 right, 2 down, 3 left
	public final void drawArrow(final Graphics graphics, int x, int y, int size, final int direction) {
		int width = size;
		// Up and down arrows have half the size plus one rows. Size 6 gives four rows with widths
		// 6, 4, 2 and 0, i.e. 7, 5, 3 and 1 pixels since drawLine includes both ends; each row
		// steps 1 px inward.
		final int rows = (size >> 1) + 1;
		setGraphicsColor(graphics, 16777215);
		if (direction == 0) {
			int rowY = y + rows;
			for (int k = 0; k < rows; ++k) {
				graphics.drawLine(x, rowY, x + width, rowY);
				--rowY;
				++x;
				width -= 2;
				if (width < 0) {
					width = 1;
				}
			}
        } else if (direction == 1) {
            // Sideways arrows draw columns instead, stopping once the height goes negative: size 6
            // draws columns of 6, 4, 2 and 0.
            for (int k = 0; k < size; ++k) {
                graphics.drawLine(x, y, x, y + width);
                ++y;
                ++x;
                width -= 2;
                if (width < 0) {
                    break;
                }
            }
        } else if (direction == 2) {
            for (int k = 0; k < rows; ++k) {
                graphics.drawLine(x, y, x + width, y);
                ++y;
                ++x;
                width -= 2;
                if (width < 0) {
                    width = 1;
                }
            }
        } else if (direction == 3) {
            for (int k = 0; k < size; k++) {
                graphics.drawLine(x, y, x, y + width);
                ++y;
                --x;
                width -= 2;
                if (width < 0) {
                    break;
                }
            }
        }
	}

	// selectedIndex -1 pushes a submenu, -2 resets to a root menu, anything else restores a popped menu
	public final void setMenu(final String[] currentMenu, final int selectedIndex) {
		if (selectedIndex == -1) {
			// Push: saves the current selection and title at the current depth before moving up
			// one level.
			this.menuIndexStack[this.menuDepth] = this.selectedIndex;
			this.menuTitleStack[this.menuDepth] = this.menuTitle;
			if (currentMenu == this.nameEntryMenu) {
				this.menuTitle = AppMidlet.getString(28);
			}
			else if (currentMenu == this.mainMenu) {
				this.menuTitle = AppMidlet.getString(0);
			}
			else if (currentMenu == this.highscoreMenu) {
				this.menuTitle = AppMidlet.getString(30);
			}
			else if (currentMenu == this.pauseMenu) {
				this.menuTitle = AppMidlet.getString(21);
			}
			else {
				// Submenus take their title from the chosen entry of the menu being left, so this
				// must read currentMenu before it is replaced below.
				this.menuTitle = this.currentMenu[this.selectedIndex];
			}
			this.menuStack[this.menuDepth++] = this.currentMenu;
			this.selectedIndex = 0;
			this.cursorVisible = true;
		}
		else if (selectedIndex == -2) {
			// Reset: empties the stack and records the root title at depth 0.
			this.menuDepth = 0;
			this.selectedIndex = 0;
			this.cursorVisible = false;
			this.overlayMode = false;
			if (currentMenu == this.pauseMenu) {
				this.menuTitle = AppMidlet.getString(21);
			}
			else {
				this.menuTitle = AppMidlet.getString(0);
			}
			this.menuTitleStack[0] = this.menuTitle;
		}
		else {
			// Pop: the caller has already lowered menuDepth, and the title saved at that depth is
			// restored.
			this.selectedIndex = selectedIndex;
			this.menuTitle = this.menuTitleStack[this.menuDepth];
		}
		this.currentMenu = currentMenu;
		if (this.currentMenu == this.mainMenu) {
			this.cursorVisible = false;
		}
		// A window of up to three rows is placed to show the selection: index 4 of six gives
		// offset 4 + 1 - 3 = 2.
		this.visibleItems = Math.min(this.currentMenu.length, 3);
		this.scrollOffset = ((this.selectedIndex < this.visibleItems) ? 0 : (this.selectedIndex + 1 - this.visibleItems));
	}

	/**
	 * Runs at the darkest point of a menu fade. A pending back pops the stack or, at the root of
	 * the pause panel, resumes the battle. Otherwise the entry of currentMenu is acted on,
	 * matched by menu identity and by comparing entry with localized strings.
	 */
	private final void handleMenuSelect(final String entry) {
		if (this.backPending) {
			if (this.battleScreen != null && this.menuPanel && this.menuDepth <= 0) {
				this.openBattle(false);
				this.menuPanel = false;
			}
			else {
				// --menuDepth runs before the index array is read, so both the menu and its saved
				// selection come from the lowered depth.
				this.setMenu(this.menuStack[--this.menuDepth], this.menuIndexStack[this.menuDepth]);
				// The empty menu marks a text message, so popping back to one re-enters message
				// mode.
				if (this.currentMenu == this.emptyMenu) {
					this.messageMode = true;
				}
				else {
					this.messageMode = false;
				}
				if (this.messageMode) {
					this.arrowsVisible = false;
					this.cursorVisible = true;
				}
				else {
					this.arrowsVisible = true;
				}
			}
			this.backPending = false;
			this.overlayMode = false;
			return;
		}
		if (this.currentMenu != this.mainMenu && this.currentMenu != this.optionsMenu && this.currentMenu != this.pauseMenu) {
			if (this.currentMenu == this.helpMenu) {
				// Help pages are strings 43 onward, by position. The first page appends one
				// control line per game action: strings 71 to 76 by default, or as listed by
				// gameActionMap.
				final StringBuffer help = new StringBuffer(AppMidlet.getString(43 + this.selectedIndex));
				if (43 + this.selectedIndex == 43) {
					if (BaseCanvas.gameActionMap == null) {
						for (int j = 0; j < 6; ++j) {
							help.append(AppMidlet.getString(71 + j));
						}
					}
					else {
						for (int k = 0; k < BaseCanvas.gameActionMap.length; ++k) {
							help.append(AppMidlet.getString(71 + BaseCanvas.gameActionMap[k]));
						}
					}
				}
				this.showMessage(help.toString());
				this.setMenu(this.emptyMenu, -1);
				this.messageMode = true;
				return;
			}
			if (this.currentMenu == this.playMenu) {
				// New game: lists the three slots by save time, or string 10 when a slot is empty,
				// so the player can pick one.
				if (entry.equals(AppMidlet.getString(7))) {
					this.slotListMenu = new String[3];
					final Calendar calendar = Calendar.getInstance();
					final StringBuffer sb = new StringBuffer();
					if (this.slotTimestamps[0] != -1L) {
						calendar.setTime(new Date(this.slotTimestamps[0]));
						sb.append(this.formatDate(calendar));
					}
					else {
						sb.append(AppMidlet.getString(10));
					}
					this.slotListMenu[0] = sb.toString();
					// Deleting 100 characters clears the buffer, since a formatted date is far
					// shorter.
					sb.delete(0, 100);
					if (this.slotTimestamps[1] != -1L) {
						calendar.setTime(new Date(this.slotTimestamps[1]));
						sb.append(this.formatDate(calendar));
					}
					else {
						sb.append(AppMidlet.getString(10));
					}
					this.slotListMenu[1] = sb.toString();
					sb.delete(0, 100);
					if (this.slotTimestamps[2] != -1L) {
						calendar.setTime(new Date(this.slotTimestamps[2]));
						sb.append(this.formatDate(calendar));
					}
					else {
						sb.append(AppMidlet.getString(10));
					}
					this.slotListMenu[2] = sb.toString();
					this.setMenu(this.slotListMenu, -1);
					return;
				}
				// Load game: shows the same slot list, but picking an empty slot shows string 11.
				if (entry.equals(AppMidlet.getString(8))) {
					this.slotInfoMenu = new String[3];
					final Calendar calendar = Calendar.getInstance();
					final StringBuffer sb = new StringBuffer();
					if (this.slotTimestamps[0] != -1L) {
						calendar.setTime(new Date(this.slotTimestamps[0]));
						sb.append(this.formatDate(calendar));
					}
					else {
						sb.append(AppMidlet.getString(10));
					}
					this.slotInfoMenu[0] = sb.toString();
					sb.delete(0, 100);
					if (this.slotTimestamps[1] != -1L) {
						calendar.setTime(new Date(this.slotTimestamps[1]));
						sb.append(this.formatDate(calendar));
					}
					else {
						sb.append(AppMidlet.getString(10));
					}
					this.slotInfoMenu[1] = sb.toString();
					sb.delete(0, 100);
					if (this.slotTimestamps[2] != -1L) {
						calendar.setTime(new Date(this.slotTimestamps[2]));
						sb.append(this.formatDate(calendar));
					}
					else {
						sb.append(AppMidlet.getString(10));
					}
					this.slotInfoMenu[2] = sb.toString();
					this.setMenu(this.slotInfoMenu, -1);
					return;
				}
			}
			else {
				if (this.currentMenu == this.slotListMenu) {
					// A filled slot asks before being reused; an empty one starts at once.
					if (this.slotFilled[this.selectedIndex]) {
						if (this.slotPromptMenu == null) {
							this.slotPromptMenu = wrapText(AppMidlet.getString(9), this.menuBorder[0].width, BaseCanvas.smallFont);
						}
						this.setMenu(this.slotPromptMenu, -1);
						this.overlayMode = true;
						return;
					}
					this.enterLoading();
					this.selectedSlot = this.selectedIndex;
					this.openBattle(true);
					this.clearIntroImage();
					return;
				}
				if (this.currentMenu == this.slotInfoMenu) {
					if (this.slotFilled[this.selectedIndex]) {
						this.enterLoading();
						this.clearIntroImage();
						this.loadingSlot = true;
						this.selectedSlot = this.selectedIndex;
						this.openBattle(true);
						return;
					}
					this.showMessage(AppMidlet.getString(11));
					this.setMenu(this.emptyMenu, -1);
					this.messageMode = true;
					return;
				}
				// Confirming the overwrite pops the prompt and starts a new game in that slot.
				if (this.currentMenu == this.slotPromptMenu) {
					this.enterLoading();
					this.setMenu(this.menuStack[--this.menuDepth], this.menuIndexStack[this.menuDepth]);
					this.backPending = false;
					this.overlayMode = false;
					this.selectedSlot = this.selectedIndex;
					this.openBattle(true);
					this.clearIntroImage();
					return;
				}
				if (this.currentMenu == this.quitMenu) {
					this.stop();
					return;
				}
				if (this.currentMenu == this.scoresMenu) {
					// Local table, headed by string 3.
					if (entry.equals(AppMidlet.getString(24))) {
						final StringBuffer table = new StringBuffer();
						table.append(AppMidlet.getString(3)).append("\n\n");
						for (int i = 0; i < 10; ++i) {
							table.append(i + 1).append(". ").append(this.highNames[i]).append(": ").append(this.highScores[i]).append("\n");
						}
						this.showMessage(table.toString());
						this.setMenu(this.emptyMenu, -1);
						this.messageMode = true;
						return;
					}
					// Online table: the wait overlay stays until uploadHighscore answers, then
					// updateGame shows the reply in the pushed message.
					if (entry.equals(AppMidlet.getString(25))) {
						this.showMessageOverlay();
						this.sendHighscore(2, this.gameCode, this.portalCode, "", "");
						this.setMenu(this.emptyMenu, -1);
						this.messageMode = true;
						return;
					}
				}
				else {
					// Submits the entered name and the last score, then shows the reply as a
					// message over the main menu.
					if (this.currentMenu == this.highscoreMenu) {
						this.showMessageOverlay();
						GameScreen.currentName = (GameScreen.lastName = new String(this.nameChars));
						this.sendHighscore(1, this.gameCode, this.portalCode, GameScreen.lastName, String.valueOf(GameScreen.lastScore));
						this.setMenu(this.mainMenu, -2);
						this.setMenu(this.emptyMenu, -1);
						this.menuTitle = AppMidlet.getString(25);
						this.messageMode = true;
						this.overlayMode = false;
						return;
					}
					// Ends the battle and returns to the main menu with no slot chosen.
					if (this.currentMenu == this.battleExitMenu) {
						this.enterLoading();
						this.battleScreen.releaseAll();
						this.battleScreen = null;
						this.loadIntroScreen();
						this.openMainMenu(false);
						this.overlayMode = false;
						this.selectedSlot = -1;
						this.hideOverlay();
					}
				}
			}
		}
		else {
			// Entries of the main, options and pause menus.
			if (entry.equals(AppMidlet.getString(1))) {
				if (this.playMenu == null) {
					(this.playMenu = new String[2])[0] = AppMidlet.getString(7);
					this.playMenu[1] = AppMidlet.getString(8);
				}
				this.setMenu(this.playMenu, -1);
				return;
			}
			if (entry.equals(AppMidlet.getString(6))) {
				if (this.quitMenu == null) {
					this.quitMenu = wrapText(AppMidlet.getString(16), 238, BaseCanvas.smallFont);
				}
				this.setMenu(this.quitMenu, -1);
				this.overlayMode = true;
				return;
			}
			if (entry.equals(AppMidlet.getString(22))) {
				if (this.battleExitMenu == null) {
					this.battleExitMenu = wrapText(AppMidlet.getString(16), this.menuBorder[0].width, BaseCanvas.smallFont);
				}
				this.setMenu(this.battleExitMenu, -1);
				this.overlayMode = true;
				return;
			}
			if (entry.equals(AppMidlet.getString(3))) {
				// With upload on, scores open a submenu for local or online tables; otherwise the
				// local table is shown directly.
				if (this.highscoreUpload) {
					if (this.scoresMenu == null) {
						(this.scoresMenu = new String[2])[0] = AppMidlet.getString(24);
						this.scoresMenu[1] = AppMidlet.getString(25);
					}
					this.setMenu(this.scoresMenu, -1);
					return;
				}
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 10; ++i) {
					sb.append(i + 1);
					sb.append(" ");
					sb.append(this.highNames[i]);
					sb.append(": ");
					sb.append(this.highScores[i]);
					sb.append("\n");
				}
				this.showMessage(sb.toString());
				this.setMenu(this.emptyMenu, -1);
				this.messageMode = true;
				return;
			}
			if (entry.equals(AppMidlet.getString(4))) {
				this.setMenu(this.optionsMenu, -1);
				return;
			}
			// The label with an empty argument is a prefix of both states, so either state
			// matches.
			if (entry.startsWith(AppMidlet.formatString(17, new String[] { "" }))) {
				BaseCanvas.musicEnabled = !BaseCanvas.musicEnabled;
				this.saveSettingsRecord("MS_CHAOSENGINE");
				// The toggled label is rewritten in the options menu when that menu exists;
				// otherwise it is rewritten in the main menu and in the pause menu's copy.
				if (this.optionsMenu != null) {
					this.optionsMenu[0] = AppMidlet.formatString(17, new String[] {
					    BaseCanvas.musicEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
					});
					return;
				}
				this.mainMenu[2] = AppMidlet.formatString(17, new String[] {
				    BaseCanvas.musicEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
				});
				if (this.pauseMenu != null) {
					this.pauseMenu[1] = this.mainMenu[2];
					return;
				}
			}
			else if (entry.startsWith(AppMidlet.formatString(79, new String[] { "" }))) {
				// String 79 labels a second entry that flips the same music flag.
				BaseCanvas.musicEnabled = !BaseCanvas.musicEnabled;
				System.out.println(BaseCanvas.musicEnabled);
				this.saveSettingsRecord("MS_CHAOSENGINE");
				if (this.optionsMenu != null) {
					this.optionsMenu[0] = AppMidlet.formatString(79, new String[] {
					    BaseCanvas.musicEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
					});
					return;
				}
			}
			else if (entry.startsWith(AppMidlet.formatString(18, new String[] { "" }))) {
				BaseCanvas.sfxEnabled = !BaseCanvas.sfxEnabled;
				this.saveSettingsRecord("MS_CHAOSENGINE");
				if (this.optionsMenu != null) {
					this.optionsMenu[1] = AppMidlet.formatString(18, new String[] {
					    BaseCanvas.sfxEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
					});
				}
				else {
					this.mainMenu[2] = AppMidlet.formatString(18, new String[] {
					    BaseCanvas.sfxEnabled ? AppMidlet.getString(19) : AppMidlet.getString(20)
					});
					if (this.pauseMenu != null) {
						this.pauseMenu[1] = this.mainMenu[2];
					}
				}
				if (BaseCanvas.sfxEnabled) {
					return;
				}
			}
			else {
				if (entry.equals(AppMidlet.getString(2))) {
					if (this.helpMenu == null) {
						int item = 0;
						(this.helpMenu = new String[3])[item++] = AppMidlet.getString(12);
						this.helpMenu[item++] = AppMidlet.getString(14);
						this.helpMenu[item++] = AppMidlet.getString(15);
					}
					this.setMenu(this.helpMenu, -1);
					return;
				}
				// About screen: string 39 filled in with the MIDlet-Version property.
				if (entry.equals(AppMidlet.getString(5))) {
					this.showMessage(AppMidlet.formatString(39, new String[] {
					    GameScreen.midlet.getAppProperty("MIDlet-Version")
					}));
					this.setMenu(this.emptyMenu, -1);
					this.messageMode = true;
					return;
				}
			}
		}
	}

	/**
	 * Wraps text to the screen width minus three hint widths and fits as many lines as the space
	 * below the banner allows. Full screen, that is 320 - listY - baseline - arrow height - 2,
	 * e.g. 320 - 120 - 12 - 6 - 2 = 180, which with a line spacing of 14 gives 12. The count is
	 * capped at the text's own length and scrolling restarts.
	 */
	private final void showMessage(final String text) {
		this.messageLines = wrapText(text, 240 - ((this.tooltipBase.width << 1) + this.tooltipBase.width), BaseCanvas.smallFont);
		if (this.menuPanel && this.panelHeight != 320) {
			this.messageVisibleLines = (this.panelHeight - (this.menuArrows[0].height << 1) - (this.menuBorder[0].height << 1) - (this.lineHeight << 1) - 2) / BaseCanvas.lineSpacing;
		}
		else {
			this.messageVisibleLines = (320 - this.listY - BaseCanvas.fontBaseline - this.menuArrows[0].height - 2) / BaseCanvas.lineSpacing;
		}
		this.messageVisibleLines = ((this.messageVisibleLines > this.messageLines.length) ? this.messageLines.length : this.messageVisibleLines);
		this.messageScroll = 0;
	}

	/**
	 * Formats as DD/MM HH:MM:SS with two digits each, using Calendar DAY_OF_MONTH, zero-based
	 * MONTH plus 1, HOUR_OF_DAY, MINUTE and SECOND. 3 March at 9:05:07 gives 03/03 09:05:07.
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
	 * Shows the loading overlay and paints it at once, so it appears before the slow work that
	 * follows on the same thread.
	 */
	public final void enterLoading() {
		this.overlayText = AppMidlet.getString(34);
		if (this.menuBorder == null) {
			loadResourceIndex("/res_0.bin");
			final PngImage pngImage = new PngImage("menuBorder.png");
			this.menuBorder = pngImage.split(pngImage.width, pngImage.height >> 1);
			closeResource(false);
			this.menuX = 160 - ((this.menuBorder[0].height << 1) + this.lineHeight >> 1);
		}
		this.overlayShown = true;
		this.repaintNow();
		this.pageIndex = 0;
	}

	/**
	 * Clears the overlay and pending keys, so presses made during loading do not act on the next
	 * screen.
	 */
	public final void hideOverlay() {
		GameScreen.needsRedraw = true;
		this.overlayText = null;
		this.overlayShown = false;
		this.repaintNow();
		clearKeys();
	}

	/**
	 * Network wait overlay; updateGame keeps it up until highscoreReady is set.
	 */
	public final void showMessageOverlay() {
		this.overlayText = AppMidlet.getString(35);
		this.messageShown = true;
		this.repaintNow();
		this.pageIndex = 0;
	}

	public final void hideMessageOverlay() {
		this.overlayText = null;
		this.messageShown = false;
		this.repaintNow();
		clearKeys();
	}

	/**
	 * Draws a black screen, the progress boxes, and the overlay text in the title banner.
	 */
	private final void drawOverlay(final Graphics graphics) {
		setGraphicsColor(graphics, 0);
		graphics.fillRect(0, 0, 240, 320);
		this.drawLoading(graphics);
		setGraphicsColor(graphics, 16777215);
		this.drawTitleBanner(graphics, this.overlayText, this.menuX);
	}

	public final void drawLoading(final Graphics graphics) {
		// Five 8×8 boxes 10 px apart from x 98; the one at pageIndex is filled.
		int i = 98;
		for (int j = 0; j < 5; ++j) {
			setGraphicsColor(graphics, 10132122);
			graphics.drawRect(i, 308, 8, 8);
			setGraphicsColor(graphics, 13290186);
			if (j == this.pageIndex) {
				graphics.fillRect(i + 2, 310, 5, 5);
			}
			i += 10;
		}
	}

	/**
	 * Advances the progress box and paints at once. It is called during long loads and the upload
	 * so the screen shows activity.
	 */
	public final void nextPage() {
		this.pageIndex = (short)((this.pageIndex + 1) % 5);
		this.repaintNow();
	}

	public final void drawTitleBanner(final Graphics graphics, final String title, final int y) {
		this.menuBorder[0].draw(graphics, 120 - (this.menuBorder[0].width >> 1), y);
		// Banner text is centred between the two border halves in fixed colours.
		this.drawTwoToneText(graphics, title, 120, y + this.menuBorder[0].height + (this.lineHeight >> 1) - (BaseCanvas.fontBaseline >> 1) - 1, this.lineHeight, 14192712, 16308368, 17);
		this.menuBorder[1].draw(graphics, 120 - (this.menuBorder[1].width >> 1), y + this.menuBorder[0].height + this.lineHeight);
	}

	public final void showPauseScreen() {
		this.loadingVisible = true;
		this.repaintNow();
	}

	public final void exitLoading() {
		this.loadingVisible = false;
		this.repaintNow();
		clearKeys();
	}

	private final void drawLoadingScreen(final Graphics graphics) {
		setGraphicsColor(graphics, 0);
		graphics.fillRect(0, 0, 240, 320);
		setGraphicsColor(graphics, 16777215);
		graphics.setFont(BaseCanvas.smallFont);
		graphics.drawString(AppMidlet.getString(40), 120, 160 - (BaseCanvas.fontBaseline >> 1), 17);
	}

	public final void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Draws one frame: the pause screen if it is up, else the overlay, else the screen for
	 * screenState followed by the soft-key hints. skipPaint blocks reentry and must be cleared on
	 * every exit path.
	 */
	public final void paint(final Graphics graphics) {
		if (this.skipPaint) {
			return;
		}
		this.skipPaint = true;
		graphics.setClip(0, 0, 240, 320);
		if (this.loadingVisible) {
			this.drawLoadingScreen(graphics);
			this.skipPaint = false;
			return;
		}
		if (!this.overlayShown && !this.messageShown) {
			switch (this.screenState) {
				case 0: {
					this.drawBrandScreen(graphics);
					break;
				}
				case 2: {
					this.drawSplash(graphics);
					break;
				}
				case 3:
				case 7: {
					this.drawMenuPanel(graphics);
					break;
				}
				case 4: {
					this.drawBattle(graphics);
					break;
				}
				case 5:
				case 6: {
					this.drawIntroScreen(graphics);
					break;
				}
				default: {
					break;
				}
			}
			// Left hint, which is select normally and back when swapped. It is shown outside
			// battle, on the pause panel, or in battle stages 7, 8, 11 and 12, and is anchored to
			// the panel bottom on the pause panel.
			if (((!this.swapKeys && this.arrowsVisible) || (this.swapKeys && this.cursorVisible)) && (this.battleScreen == null || this.menuPanel || this.battleScreen.stage == 8 || this.battleScreen.stage == 7 || this.battleScreen.stage == 12 || this.battleScreen.stage == 11)) {
				final int hintY = (this.menuPanel && this.panelHeight != 320) ? (160 + (this.panelHeight >> 1) - this.tooltipBase.height - 1) : this.arrowY;
				this.tooltipBase.draw(graphics, this.arrowLeftX, hintY);
				this.tooltips[this.swapKeys ? 1 : 0].draw(graphics, this.arrowLeftX + 6, hintY + 18);
				if ((!this.swapKeys && this.leftArrowTimer > 1) || (this.swapKeys && this.rightArrowTimer > 1)) {
					this.selectaImage.draw(graphics, this.arrowLeftX + 6, hintY + 5);
				}
			}
			// Right hint, mirroring the left one.
			if (((!this.swapKeys && this.cursorVisible) || (this.swapKeys && this.arrowsVisible)) && (this.battleScreen == null || this.menuPanel || this.battleScreen.stage == 8 || this.battleScreen.stage == 7 || this.battleScreen.stage == 12 || this.battleScreen.stage == 11)) {
				final int hintY = (this.menuPanel && this.panelHeight != 320) ? (160 + (this.panelHeight >> 1) - this.tooltipBase.height - 1) : this.arrowY;
				this.tooltipBase.draw(graphics, this.arrowRightX, hintY);
				this.tooltips[this.swapKeys ? 0 : 1].draw(graphics, this.arrowRightX + 6, hintY + 18);
				if ((!this.swapKeys && this.rightArrowTimer > 1) || (this.swapKeys && this.leftArrowTimer > 1)) {
					this.selectaImage.draw(graphics, this.arrowRightX + 6, hintY + 5);
				}
			}
			this.skipPaint = false;
			return;
		}
		this.drawOverlay(graphics);
		this.skipPaint = false;
	}

	// draws the text in one color, then repaints its top quarter in a second color
	public final void drawTwoToneText(final Graphics graphics, final String text, final int x, final int y, final int height, final int color, final int topColor, final int anchor) {
		graphics.setFont(BaseCanvas.smallFont);
		setGraphicsColor(graphics, color);
		graphics.setClip(0, y, 240, height);
		graphics.drawString(text, x, y, anchor);
		// Covers the top quarter of the row: with a line of 18, the second colour covers 4 px.
		graphics.setClip(0, y, 240, height / 4);
		setGraphicsColor(graphics, topColor);
		graphics.drawString(text, x, y, anchor);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * One frame of logic. The network wait and pause screens take priority; then the current
	 * screen updates, the hint timers decay, and music is kept in step with soundId.
	 */
	public final void updateGame() {
		if (this.skipPaint) {
			return;
		}
		// While waiting on the network only the progress boxes move. When the reply is ready it
		// becomes the message and the overlay drops.
		if (this.messageShown) {
			++GameScreen.messageFrames;
			// Modulo 1 is always 0, so the boxes advance every frame.
			if (GameScreen.messageFrames % 1 == 0) {
				this.nextPage();
			}
			if (!GameScreen.highscoreReady) {
				return;
			}
			this.showMessage(this.highscoreText);
			this.hideMessageOverlay();
		}
		if (this.loadingVisible) {
			// Any key leaves the pause screen; music resumes only if the battle is at stage 0.
			if (consumeAnyKey()) {
				this.exitLoading();
				if (this.battleScreen != null && this.battleScreen.stage == 0) {
					resumeMusic();
				}
				this.paused = false;
			}
			return;
		}
		// While paused with no network wait up, music stays off and the pause screen is shown;
		// with the wait overlay up, paused is simply cleared.
		if (this.paused) {
			if (!this.messageShown) {
				suspendMusic();
				if (!this.messageShown) {
					this.showPauseScreen();
				}
				return;
			}
			this.paused = false;
		}
		switch (this.screenState) {
			case 0: {
				this.advanceBrand();
				break;
			}
			case 2: {
				this.updateSplash();
				break;
			}
			case 3: {
				this.updateMenu();
				break;
			}
			case 4: {
				this.updateBattle();
				break;
			}
			case 5:
			case 6: {
				this.updateIntroScroll();
				break;
			}
			case 7: {
				this.updateNameEntry();
				break;
			}
			default: {
				break;
			}
		}
		if (this.leftArrowTimer > 0) {
			--this.leftArrowTimer;
		}
		if (this.rightArrowTimer > 0) {
			--this.rightArrowTimer;
		}
		// Starts music when soundId is set but nothing is playing, or when soundId has changed.
		// Ids 0 to 5 loop; other ids play once and clear soundId.
		if (!this.paused && BaseCanvas.musicEnabled && ((this.soundId > -1 && !isMusicPlaying()) || this.soundId != this.lastSoundId)) {
			final boolean loop = this.soundId >= 0 && this.soundId <= 5;
			playMidiBlocking(this.soundId, loop);
			if (!loop) {
				this.soundId = -1;
			}
			this.lastSoundId = this.soundId;
		}
		else if (!BaseCanvas.musicEnabled && isMusicPlaying()) {
			// Music switched off in the menu stops whatever is playing.
			stopAndClose();
		}
		++GameScreen.frameCounter;
		// Catches a hideNotify that arrived during this frame.
		if (this.paused) {
			if (this.messageShown) {
				this.paused = false;
				return;
			}
            suspendMusic();
            if (!this.messageShown) {
                this.showPauseScreen();
            }
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {}

    /**
     * Tests one action bit but clears every pending bit, so each frame acts on at most one press
     * and the order of the checks decides which. With bits 2 and 64 pending, consumeKey(2) wins
     * and the 64 is lost.
     */
    public static final boolean consumeKey(final int bits) {
        if ((GameScreen.keyPressedMask & bits) != 0x0) {
            GameScreen.keyPressedMask = 0;
            return true;
        }
        return false;
    }

    public static final boolean consumeAnyKey() {
        if (GameScreen.keyPressedMask != 0) {
            GameScreen.keyPressedMask = 0;
            return true;
        }
        return false;
    }

    /**
     * Also drops held keys, so the battle does not see a key held across a screen change.
     */
    public static final void clearKeys() {
        GameScreen.keyPressedMask = 0;
        GameScreen.keyState = 0;
    }

    /**
     * Maps the key to action bits, swaps the two soft-key bits when swapKeys is set, and starts
     * the 5-frame highlight on the matching hint.
     */
    public final void keyPressed(final int keyCode) {
        int bits;
        if ((bits = this.keyToActionBits(keyCode)) == 128) {
            if (this.swapKeys) {
                bits = 256;
                this.rightArrowTimer = 5;
            }
            else {
                this.leftArrowTimer = 5;
            }
        }
        else if (bits == 256) {
            if (this.swapKeys) {
                bits = 128;
                this.leftArrowTimer = 5;
            }
            else {
                this.rightArrowTimer = 5;
            }
        }
        // keyState tracks which keys are held; keyPressedMask latches each press until it is
        // consumed, even if the key is released first.
        GameScreen.keyState |= bits;
        GameScreen.keyPressedMask |= bits;
    }

    public final void keyReleased(final int keyCode) {
        // Releases only affect keyState; a press already latched in keyPressedMask stays until it
        // is consumed.
        int bits = this.keyToActionBits(keyCode);
        // The soft keys clear the bit that keyPressed set for them, swapped or not.
        if (this.swapKeys && (bits == 128 || bits == 256)) {
            bits = 384 - bits;
        }
        GameScreen.keyState &= ~bits;
    }

    /**
     * Draws the text in white over a black copy offset 1 px down and right.
     */
    public static final void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        graphics.setFont(BaseCanvas.smallFont);
        setGraphicsColor(graphics, 0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        setGraphicsColor(graphics, 16777215);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Returns value when positive, else 1: 7 gives 7, while 0 and -5 give 1. Multiplying by 256 and
     * shifting back leaves in-range values unchanged.
     */
    public static final int clampToMinOne(final int value) {
        int result;
        if ((result = value * 256 >> 8) <= 0) {
            result = 1;
        }
        return result;
    }

    /**
     * Reads the upload switch from application properties. Only when it is on does it read the URL
     * and the two codes sent in each request.
     */
    private final void readHighscoreConfig() {
        final String uploadSetting;
        if ((uploadSetting = GameScreen.midlet.getAppProperty("ms-highscoreUpload")) != null) {
            this.highscoreUpload = uploadSetting.trim().equals("1");
        }
        if (this.highscoreUpload) {
            final String urlSetting;
            if ((urlSetting = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-Url")) != null) {
                this.highscoreUrl = new String(urlSetting.trim());
            }
            final String gameCodeSetting;
            if ((gameCodeSetting = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null) {
                this.gameCode = new String(gameCodeSetting.trim());
            }
            final String portalCodeSetting;
            if ((portalCodeSetting = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null) {
                this.portalCode = new String(portalCodeSetting.trim());
            }
        }
    }

    // request type 1 submits a score, 2 fetches the score table
    private final void sendHighscore(final int type, final String gameCode, final String portalCode, final String playerName, final String score) {
        try {
            this.requestBuffer = new ByteArrayOutputStream();
            this.requestWriter = new DataOutputStream(this.requestBuffer);
            // Request layout: an int type, then portalCode and gameCode as UTF strings.
            // requestHeaderSize marks where the scrambled part starts.
            this.requestWriter.writeInt(type);
            this.requestWriter.writeUTF(portalCode);
            this.requestWriter.writeUTF(gameCode);
            this.requestHeaderSize = this.requestBuffer.size();
            switch (type) {
                // Score submission: name/value pairs for the player name, the score group and the
                // score.
                case 1: {
                    this.requestWriter.writeUTF("playerName");
                    this.requestWriter.writeUTF(playerName);
                    this.requestWriter.writeUTF("scoreGroup");
                    this.requestWriter.writeUTF("score");
                    this.requestWriter.writeUTF("score");
                    this.requestWriter.writeUTF(score);
                    break;
                }
                case 2: {
                    // A fetch asks for 10 scores.
                    this.requestWriter.writeUTF("ap-numReturnedScores");
                    this.requestWriter.writeUTF(String.valueOf(10));
                    break;
                }
                default: {
                    break;
                }
            }
            // run() on this object, with running true, performs uploadHighscore on the new thread
            // while this thread returns to the menu.
            GameScreen.highscoreReady = false;
            new Thread(this).start();
            this.nextPage();
            // uploadOk means the request was queued, not that it was delivered; a failure while
            // building the request sets it false.
            if (type == 1) {
                GameScreen.uploadOk = true;
            }
        }
        catch (Exception ex) {
            if (type == 1) {
                GameScreen.uploadOk = false;
            }
            // A request that cannot be built, such as one with a code property missing, shows
            // string 31 and releases the wait overlay.
            this.highscoreText = AppMidlet.getString(31);
            GameScreen.highscoreReady = true;
        }
    }

    private final void uploadHighscore() {
        try {
            final byte[] request = this.requestBuffer.toByteArray();
            // everything after the header is XOR-scrambled with the shared upload key
            if ("UPLOAD_KEY_PLACEHOLDER".length() > 0) {
                final byte[] key = "UPLOAD_KEY_PLACEHOLDER".getBytes();
                // The key index uses the absolute byte position. With a 10-byte header and a
                // 4-byte key, the first scrambled byte uses key byte 2.
                for (int i = this.requestHeaderSize; i < request.length; ++i) {
                    request[i] ^= key[i % key.length];
                }
            }
            this.requestBuffer.close();
            this.requestWriter.close();
            GameScreen.instance.nextPage();
            // POSTs the whole buffer with its length and asks the server to close the connection.
            final HttpConnection httpConnection;
            (httpConnection = (HttpConnection)Connector.open(this.highscoreUrl, Connector.READ_WRITE, true)).setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Length", Integer.toString(request.length));
            httpConnection.setRequestProperty("Connection", "close");
            final OutputStream out;
            (out = httpConnection.openOutputStream()).write(request);
            out.flush();
            out.close();
            final DataInputStream dataInputStream = httpConnection.openDataInputStream();
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                final ByteArrayOutputStream replyBuffer = new ByteArrayOutputStream();
                int read;
                while ((read = dataInputStream.read()) != -1) {
                    replyBuffer.write(read);
                }
                final byte[] reply = replyBuffer.toByteArray();
                replyBuffer.close();
                dataInputStream.close();
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(reply);
                // Reply layout: a long that is skipped, an int status where 1 means success, the
                // player's rank or -1, a skipped string, an entry count capped at 10, then two
                // strings per entry.
                final DataInputStream responseReader;
                (responseReader = new DataInputStream(byteArrayInputStream)).readLong();
                if (responseReader.readInt() == 1) {
                    final int rank = responseReader.readInt();
                    responseReader.readUTF();
                    int count;
                    if ((count = responseReader.readInt()) > 10) {
                        count = 10;
                    }
                    this.highscoreText = "";
                    if (rank != -1) {
                        this.highscoreText += AppMidlet.strings[32] + rank + "\n\n";
                    }
                    else {
                        this.highscoreText += "";
                    }
                    // Each entry becomes "rank. first second" on its own line.
                    for (int j = 0; j < count; ++j) {
                        this.highscoreText += j + 1 + ". " + responseReader.readUTF() + " " + responseReader.readUTF() + "\n";
                    }
                    // With no entries, string 27 is appended.
                    if (count <= 0) {
                        this.highscoreText += AppMidlet.getString(27);
                    }
                    GameScreen.highscoreReady = true;
                }
                else {
                    this.highscoreText = AppMidlet.getString(31);
                    GameScreen.highscoreReady = true;
                }
            }
            else {
                // A non-200 status, or any exception below, shows string 31 and still releases the
                // wait overlay.
                this.highscoreText = AppMidlet.getString(31);
                GameScreen.highscoreReady = true;
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        }
        catch (Exception ex) {
            this.highscoreText = AppMidlet.getString(31);
            GameScreen.highscoreReady = true;
        }
    }

    /**
     * Returns the first place that score strictly beats, recording score as lastScore, or -1 when
     * it beats none. With 500, 400, 0, … a score of 450 gives 1 and 400 gives 2.
     */
    public final int findHighscoreSlot(final int score) {
        for (int i = 0; i < this.highScores.length; ++i) {
            if (score > this.highScores[i]) {
                GameScreen.lastScore = score;
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads from the MIDlet's JAR via its class; returns null when the resource is absent.
     */
    public static final InputStream openResource(final String name) {
        return GameScreen.midlet.getClass().getResourceAsStream(name);
    }

    /**
     * Opens a pack and reads its table: a short data base offset, a short entry count, then for
     * each entry a UTF name, an int offset relative to the base, and a short size. Asking for the
     * pack already open returns at once, so repeated calls are cheap; errors are dropped.
     */
    public static final void loadResourceIndex(final String packName) {
        try {
            if (GameScreen.currentResource.equals(packName)) {
                return;
            }
            closeResource(true);
            GameScreen.currentResource = packName;
            GameScreen.resourceStream = new DataInputStream(openResource(GameScreen.currentResource));
            final short dataBase = GameScreen.resourceStream.readShort();
            GameScreen.resourceNames = new String[GameScreen.resourceStream.readShort()];
            GameScreen.resourceOffsets = new int[GameScreen.resourceNames.length];
            GameScreen.resourceSizes = new short[GameScreen.resourceNames.length];
            for (int i = 0; i < GameScreen.resourceNames.length; ++i) {
                GameScreen.resourceNames[i] = GameScreen.resourceStream.readUTF();
                // Stored offsets are absolute: base 200 and offset 50 give 250.
                GameScreen.resourceOffsets[i] = GameScreen.resourceStream.readInt() + dataBase;
                GameScreen.resourceSizes[i] = GameScreen.resourceStream.readShort();
            }
            // The position is taken to be the base, so the table is expected to end exactly there.
            GameScreen.resourcePos = dataBase;
        }
        catch (Exception ex) {}
    }

    public static final byte[] readResource(final String name) {
        // Reading advances the progress boxes while an overlay is up.
        if (GameScreen.instance.overlayShown || GameScreen.instance.messageShown) {
            GameScreen.instance.nextPage();
        }
        try {
            // Linear search by name. It returns null when the name is absent, when no pack is
            // open, or when reading fails.
            for (int i = 0; i < GameScreen.resourceNames.length; ++i) {
                if (name.equals(GameScreen.resourceNames[i])) {
                    // reopen the pack when the entry lies behind the current read position
                    if (GameScreen.resourceStream == null || GameScreen.resourcePos > GameScreen.resourceOffsets[i]) {
                        closeResource(false);
                        GameScreen.resourceStream = new DataInputStream(openResource(GameScreen.currentResource));
                        GameScreen.resourceStream.skipBytes(GameScreen.resourceOffsets[i]);
                    }
                    else if (GameScreen.resourcePos <= GameScreen.resourceOffsets[i]) {
                        // Forward targets are reached by skipping: at position 500, an entry at
                        // 800 skips 300, while one at 300 needs the reopen above.
                        GameScreen.resourceStream.skipBytes(GameScreen.resourceOffsets[i] - GameScreen.resourcePos);
                    }
                    // Sizes are signed shorts read from the table.
                    final byte[] data = new byte[GameScreen.resourceSizes[i]];
                    GameScreen.resourceStream.readFully(data);
                    // Records the new position so the next request can choose between skipping and
                    // reopening.
                    GameScreen.resourcePos = GameScreen.resourceOffsets[i] + GameScreen.resourceSizes[i];
                    return data;
                }
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * forgetTable true forgets the table, so the next loadResourceIndex rereads it. forgetTable
     * false keeps the table and the name, so readResource reopens the stream on demand and
     * loadResourceIndex returns early.
     */
    public static final void closeResource(final boolean forgetTable) {
        if (GameScreen.resourceStream != null) {
            if (forgetTable) {
                GameScreen.currentResource = "";
                GameScreen.resourceNames = null;
                GameScreen.resourceOffsets = null;
                GameScreen.resourceSizes = null;
            }
            try {
                GameScreen.resourceStream.close();
                GameScreen.resourceStream = null;
            }
            catch (Exception ex) {}
            // Requests garbage collection after each close, since images are freed around these
            // calls.
            System.gc();
        }
    }

    /**
     * Reads record 1 (music and sfx flags), record 2 (upload flag, last score, both names, ten
     * scores with names) and record 3 (each slot's timestamp, plus kind and two stat rows for used
     * slots). Returns true when the store had any record; any error returns false.
     */
    public final boolean loadGameRecords(final String storeName) {
        boolean loaded = false;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataInputStream;
                this.setSoundOption(0, (dataInputStream = new DataInputStream(byteArrayInputStream)).readBoolean());
                this.setSoundOption(1, dataInputStream.readBoolean());
                dataInputStream.close();
                byteArrayInputStream.close();
                if (store.getNumRecords() > 1) {
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(2));
                    GameScreen.uploadOk = (dataInputStream = new DataInputStream(byteArrayInputStream)).readBoolean();
                    GameScreen.lastScore = dataInputStream.readInt();
                    GameScreen.currentName = dataInputStream.readUTF();
                    GameScreen.lastName = dataInputStream.readUTF();
                    for (int i = 0; i < 10; ++i) {
                        this.highScores[i] = dataInputStream.readInt();
                        this.highNames[i] = dataInputStream.readUTF();
                    }
                }
                if (store.getNumRecords() > 2) {
                    byteArrayInputStream = new ByteArrayInputStream(store.getRecord(3));
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    for (int j = 0; j < this.slotTimestamps.length; ++j) {
                        this.slotTimestamps[j] = dataInputStream.readLong();
                        if (this.slotTimestamps[j] != -1L) {
                            // Kinds pass through a byte cast, so only values from -128 to 127
                            // survive a load.
                            this.slotKinds[j] = (byte)dataInputStream.readInt();
                            this.slotPlayerStats[j] = StatTrack.readStats(dataInputStream);
                            this.slotEnemyStats[j] = StatTrack.readStats(dataInputStream);
                            this.slotFilled[j] = true;
                        }
                    }
                }
                dataInputStream.close();
                byteArrayInputStream.close();
                loaded = true;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // A record that fails to read still closes the store.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        return loaded;
    }

    /**
     * Writes the same three records, setting each one when it exists and adding it otherwise. MIDP
     * gives new records ids 1, 2 and 3 in order, matching the getRecord calls on load. withSlots
     * true also rewrites the slot record.
     */
    public final boolean saveGameRecords(final String storeName, final boolean withSlots) {
        final long startTime = System.currentTimeMillis();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            final ByteArrayOutputStream settingsBuffer = new ByteArrayOutputStream();
            final DataOutputStream settingsOut;
            (settingsOut = new DataOutputStream(settingsBuffer)).writeBoolean(BaseCanvas.musicEnabled);
            settingsOut.writeBoolean(BaseCanvas.sfxEnabled);
            final byte[] settings = settingsBuffer.toByteArray();
            settingsOut.close();
            settingsBuffer.close();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, settings, 0, settings.length);
            }
            else {
                store.addRecord(settings, 0, settings.length);
            }
            final ByteArrayOutputStream scoresBuffer = new ByteArrayOutputStream();
            final DataOutputStream scoresOut;
            (scoresOut = new DataOutputStream(scoresBuffer)).writeBoolean(GameScreen.uploadOk);
            scoresOut.writeInt(GameScreen.lastScore);
            scoresOut.writeUTF(GameScreen.currentName);
            scoresOut.writeUTF(GameScreen.lastName);
            for (int i = 0; i < 10; ++i) {
                scoresOut.writeInt(this.highScores[i]);
                scoresOut.writeUTF(this.highNames[i]);
            }
            final byte[] scores = scoresBuffer.toByteArray();
            scoresOut.close();
            scoresBuffer.close();
            if (store.getNumRecords() > 1) {
                store.setRecord(2, scores, 0, scores.length);
            }
            else {
                store.addRecord(scores, 0, scores.length);
            }
            if (withSlots) {
                final ByteArrayOutputStream slotsBuffer = new ByteArrayOutputStream();
                final DataOutputStream slotsOut = new DataOutputStream(slotsBuffer);
                // The layout must match loadGameRecords: a long per slot, followed by the kind and
                // both stat rows for filled slots.
                for (int j = 0; j < this.slotTimestamps.length; ++j) {
                    slotsOut.writeLong(this.slotTimestamps[j]);
                    if (this.slotFilled[j]) {
                        // The slot in play is written from the live battle, and the cached level
                        // and stat rows are replaced by what was written, keeping them in step
                        // with storage.
                        if (j == this.selectedSlot && this.battleScreen != null) {
                            slotsOut.writeInt(this.battleScreen.levelIndex);
                            this.slotKinds[this.selectedSlot] = this.battleScreen.levelIndex;
                            this.slotPlayerStats[this.selectedSlot] = this.battleScreen.leftUnit.writeStats(slotsOut);
                            this.slotEnemyStats[this.selectedSlot] = this.battleScreen.rightUnit.writeStats(slotsOut);
                        }
                        else {
                            slotsOut.writeInt(this.slotKinds[j]);
                            for (int k = 0; k < this.slotPlayerStats[j].length; ++k) {
                                slotsOut.writeInt(this.slotPlayerStats[j][k]);
                            }
                            for (int k = 0; k < this.slotEnemyStats[j].length; ++k) {
                                slotsOut.writeInt(this.slotEnemyStats[j][k]);
                            }
                        }
                    }
                }
                final byte[] slots = slotsBuffer.toByteArray();
                slotsOut.close();
                slotsBuffer.close();
                if (store.getNumRecords() > 2) {
                    store.setRecord(3, slots, 0, slots.length);
                }
                else {
                    store.addRecord(slots, 0, slots.length);
                }
            }
            store.closeRecordStore();
            final long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < 0L) {
                Thread.sleep(0L - elapsed);
            }
            return true;
        }
        catch (Exception ex) {
            // A write that fails still closes the store.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
    }

    /**
     * Rewrites only record 1, the two sound flags.
     */
    public final boolean saveSettingsRecord(final String storeName) {
        final long startTime = System.currentTimeMillis();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            final ByteArrayOutputStream settingsBuffer = new ByteArrayOutputStream();
            final DataOutputStream settingsOut;
            (settingsOut = new DataOutputStream(settingsBuffer)).writeBoolean(BaseCanvas.musicEnabled);
            settingsOut.writeBoolean(BaseCanvas.sfxEnabled);
            final byte[] settings = settingsBuffer.toByteArray();
            settingsOut.close();
            settingsBuffer.close();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, settings, 0, settings.length);
            }
            else {
                store.addRecord(settings, 0, settings.length);
            }
            store.closeRecordStore();
            final long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < 0L) {
                Thread.sleep(0L - elapsed);
            }
            return true;
        }
        catch (Exception ex) {
            // A write that fails still closes the store.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth px in font. Words are added while the line
     * fits, a newline forces a break and is consumed, wide characters may break anywhere, and a
     * single word that is too wide is cut at its widest fitting prefix. Example: "ab\ncd" gives
     * "ab" and "cd".
     */
    public static final String[] wrapText(final String text, final int maxWidth, final Font font) {
        final Vector lines = new Vector();
        int lineStart = 0;
        final int length = text.length();
        String line = null;
        int end;
        do {
            end = lineStart;
            // Finds the next newline from this line's start; a break never passes it.
            final int newline = text.indexOf('\n', end);
            do {
                final int wordStart = end;
                final String previousLine = line;
                end = findWrapBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(lineStart, end).trim();
                // If adding the word made the line too wide, back up to the previous break, unless
                // this was the line's first word.
                if (font.stringWidth(line) > maxWidth) {
                    if (wordStart == lineStart) {
                        // a single word is too wide: cut it at the widest prefix that fits
                        for (int k = line.length() - 1; k > 0; --k) {
                            final String prefix = line.substring(0, k);
                            if (font.stringWidth(prefix) <= maxWidth) {
                                end = wordStart + k;
                                line = prefix;
                                break;
                            }
                        }
                        break;
                    }
                    end = wordStart;
                    line = previousLine;
                    break;
                }
                // Stopping at a newline skips past it, so the newline starts no line.
                if (end == newline) {
                    ++end;
                    break;
                }
            } while (end < length);
            lines.addElement(line);
            lineStart = end;
        } while (end < length);
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the index where the next word ends: just past the next space, so the space is
     * trimmed off later, or the end of the string, or earlier at a wide character. A wide
     * character at start is a word by itself. Example: "hello world" from 0 returns 6.
     */
    private static final int findWrapBreak(final String text, int start) {
        if (isWideChar(text.charAt(start))) {
            return start + 1;
        }
        int space;
        // Moves past a leading space at the very start of the string, the only case in which
        // indexOf returns 0.
        while ((space = text.indexOf(' ', start)) == 0) {
            ++start;
        }
        int end;
        if ((end = space) == -1) {
            end = text.length();
        }
        else {
            ++end;
        }
        for (int i = start + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    // CJK, compatibility ideographs and full-width forms may break anywhere
    private static final boolean isWideChar(final int ch) {
        if ((ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504)) {
            return true;
        }
        return false;
    }
}
