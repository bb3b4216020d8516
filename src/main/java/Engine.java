/*
 * Drives a 176 by 220 MIDP game screen from a worker thread. Each pass calls tick and then a
 * synchronous repaint, paced to about 50 ms per frame. screenState chooses which update and draw
 * pair runs, moving from brand logos to the splash, the scrolling intro, the menus, name entry and
 * the game held in gameSession. Key events become bits in the static keyState and pressedKeys
 * masks, which the update methods take with consumeKey. Menus are a stack of string arrays driven
 * by setMenu and handleMenuSelect, each choice taking effect inside a three-phase color
 * transition. Audio settings, a ten-entry highscore table and three saved-game slots persist in
 * three records of one record store, and scores can be posted over HTTP by a second thread that
 * re-enters run.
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
 * Fields such as smallFont, textBaseline, lineHeight, musicEnabled and sfxEnabled, and calls such
 * as playSound, setGraphicsColor and mapKeyCode, are not declared here and come from the
 * superclass; commandAction is empty, so commands have no effect.
 */
public final class Engine
  extends Display2
  implements Runnable, CommandListener
{
  /**
   * Set by the constructor; static helpers such as readResource use it to advance the loading dots
   * of the live screen.
   */
  public static Engine instance;
  /**
   * Set by hideNotify; tick turns it into the pause screen unless a score request overlay is
   * showing.
   */
  public boolean paused;
  public boolean running;
  /**
   * Reentrancy flag: paint returns at once if a paint is already running, and tick skips its whole
   * frame while it is set.
   */
  private boolean painting;
  public boolean started;
  /**
   * True while the loading panel from showOverlay is up; paint then draws only that panel.
   */
  public boolean inMenu;
  /**
   * True while a highscore request runs; tick then only advances the dots until scoresReady is
   * set.
   */
  public boolean showingMessage;
  public String overlayText;
  /**
   * Index 0 to 4 of the highlighted loading dot, advanced by nextDot.
   */
  public short selectedDot;
  public boolean showingPause;
  public static int frameCounter;
  public static int tickCounter;
  public static Random random = new Random();

  /**
   * Screen being shown: 0 brand logos, 2 splash, 5 and 6 intro scroll and flash, 3 menu, 7 name
   * entry, 4 game. tick and paint switch on it, and -1, the value before loadBrandImages runs,
   * does nothing in either.
   */
  public int screenState = -1;
  private Sprite currentImage;
  private Sprite gluImage;
  private Sprite bitmapImage;
  private Sprite[] brandImages;
  private Sprite splashImage;
  private Sprite introImage;
  private Sprite menuLogo;
  /**
   * Wrapped intro text; drawScrollLines replaces each line with "" once it has faded out, so the
   * array changes as it is drawn.
   */
  private String[] scrollLines;
  private int scrollY;
  public int scrollSpeed = 1;

  private int lineSpacing = 2;
  /**
   * Index of the line fading in at the bottom of the intro, -1 when none, so only one line fades
   * in at a time.
   */
  private int highlightIndex;
  /**
   * Index of the line fading out under the intro art; highlightFade and dimFade below hold the two
   * current fade colors.
   */
  private int highlightAlpha = -1;
  private int highlightFade = -1;
  private int dimFade = -1;
  /**
   * When set in state 6, drawIntroScreen fills the whole screen white, giving the flash before the
   * menu.
   */
  private boolean buttonLeftVisible;
  private boolean buttonRightVisible;
  /**
   * Tick count for the current brand image, or, in state 6, the frameCounter value at which the
   * flash began.
   */
  private int frameTimer;
  private int brandIndex;
  private int brandCount;
  public int overlayY;
  public GameLevel gameSession;
  /**
   * Per saved-game slot: whether it holds a game, its save time in milliseconds (-1 when empty),
   * an int restored as the level index, and the two actors' states.
   */
  public boolean[] recordSaved = { false, false, false };
  public long[] recordTimes = { -1, -1, -1 };
  public int[] recordScores = new int[3];
  public int[][] recordBoardA = new int[3][8];
  public int[][] recordBoardB = new int[3][8];
  /**
   * Slot currently being played, -1 when none; saveRecords writes the live game into this slot.
   */
  public int selectedRecord = -1;
  /**
   * Tells openGame to rebuild level and actors from selectedRecord instead of starting fresh.
   */
  public boolean newRecordPending;
  private static DataInputStream resourceStream;
  /**
   * Prefix joined with "/" and an entry name by readResource.
   */
  private static String resourcePath = "";

  /**
   * Ten scores kept in descending order by the insertion in updateNameEntry, with highScoreNames
   * alongside.
   */
  public int[] highScores = new int[10];
  public String[] highScoreNames = new String[10];
  public static String playerName = Main.texts[33];
  private static String lastName = "";
  /**
   * Score kept by findScoreSlot only when it qualifies for the table; inserted and uploaded later.
   */
  private static int lastScore;
  private boolean uploadEnabled;
  /**
   * Handshake with the worker thread: sendScore clears it, postScores sets it with scoreText
   * filled, and tick waits on it.
   */
  public static boolean scoresReady = false;
  public static boolean uploadSucceeded = true;
  private String highscoreUrl;
  private String gameCode;
  private String portalCode;
  private String scoreText;
  private ByteArrayOutputStream requestBuffer;
  private DataOutputStream requestStream;
  /**
   * Byte count of the request header, which postScores leaves unencoded.
   */
  private int headerLength;
  public Sprite[] menuBorder;
  private Sprite[] selectionArrows;
  public Sprite[] menuArrows;
  public Sprite selectaImage;
  public Sprite selectaRedImage;
  public Sprite tooltipBase;
  public Sprite[] tooltipIcons;
  public String[] currentMenu;
  public String titleText;
  /**
   * Stack of up to five menus indexed by menuDepth; titleStack and savedItems hold each level's
   * title and selection.
   */
  public String[][] menuStack = new String[5][0];
  public String[] titleStack = new String[5];
  public int selectedItem = -1;
  /**
   * Two text colors passed to drawShadowText for the menu rows; transitions move them by stepA and
   * stepB, and they rest at 0x4890B0 and 0x90FCD8.
   */
  public int progressA;
  public int progressB;
  public int stepA;
  public int stepB;
  /**
   * transitionPhase 0 ramps the colors up to white, 1 ramps them down to black and then acts, 2
   * ramps them back to rest.
   */
  public boolean transitioning;
  public boolean inSubMenu;
  public int transitionPhase;
  /**
   * wrappedLines is the text page shown when fadeOut is set, textScroll its first visible line,
   * fadeLevel its color and visibleLines the rows that fit.
   */
  private String[] wrappedLines;
  private int textScroll;
  private int fadeLevel;
  public int visibleLines;
  /**
   * True when the current menu is a text page rather than a list of choices; selection keys then
   * scroll text and select is ignored.
   */
  private boolean fadeOut;
  /**
   * Cursor over the five name characters, kept within 0 to 4.
   */
  private int cursorPos;
  private char[] nameChars = new char[5];

  public String[] mainMenuItems;
  public String[] optionItems;
  public String[] infoItems;
  public String[] highscoreItems;
  public String[] newGameItems;
  public String[] nameEntryItems;
  public String[] scoresMenuItems;
  public String[] emptyItems;
  public String[] recordDateItems;
  public String[] recordSlotItems;
  public String[] confirmItems;
  public String[] uploadMenu;
  public String[] quitItems;
  public String[] recordMenuItems;
  /**
   * Starts at -1, so the first menu must be installed with setMenu(..., -2) before any push.
   */
  public int menuDepth;
  public int[] savedItems;
  public int scrollOffset;
  /**
   * Rows shown at once, at most four; scrollOffset is the first shown row.
   */
  public int visibleCount;
  public int listTop;
  public int lineHeight2;
  public int titleY;
  public boolean panelMode;
  public int panelHeight;
  /**
   * Set when back is pressed, so the transition's dark point pops a level instead of selecting.
   */
  public boolean pushing;
  /**
   * softkeysVisible shows the left tooltip and hasNext the right one; with swapped keys paint
   * exchanges their positions.
   */
  public boolean softkeysVisible;
  public boolean hasNext;
  public int leftSoftX;
  public int rightSoftX;
  public int softY;
  /**
   * Ticks left during which a soft key tooltip shows its pressed highlight; paint lights it while
   * the count is above 1.
   */
  public int leftSoftCooldown;
  public int rightSoftCooldown;
  /**
   * From the ms-skPos property; swaps the meaning of the two soft key bits, 128 and 256.
   */
  public boolean swappedKeys;
  /**
   * keyState holds keys currently held; pressedKeys holds presses not yet consumed by an update.
   */
  private static int keyState;
  public static int pressedKeys;
  public static Display display;
  public static MIDlet midlet;
  /**
   * Sound index requested for playback and the one last started; -1 means none.
   */
  public int pendingIndex;
  public int lastIndex;
  /**
   * Progress through the hidden key sequence on the text pages.
   */
  private int comboStep;
  private boolean cheatOn;

  public Engine(Main paramMain)
  {
    // menuDepth -1 means no menu is stacked yet.
    this.menuDepth = -1;
    this.savedItems = new int[5];
    this.emptyItems = new String[0];
    this.pendingIndex = -1;
    this.lastIndex = -1;
    this.comboStep = 0;
    this.cheatOn = false;

    midlet = paramMain;
    // The canvas is made current only if it is not already, then the instance is published for the
    // static helpers.
    display = Display.getDisplay(paramMain);
    if ((display.getCurrent() == null) || (!display.getCurrent().equals(this)))
      display.setCurrent(this);
    instance = this;
    // The new thread's run performs initialize and then the frame loop.
    new Thread(this).start();
  }

  /**
   * Called once from run before the frame loop. The loading overlay goes up first so the panel
   * shows while the store and images load. If loadRecords reports false, the table is filled with
   * ten zero scores named "AAA" and all three records are written, so later setRecord calls find
   * ids 1 to 3.
   */
  public final void initialize()
  {
    // Menu row pitch: text baseline plus 6 pixels.
    this.lineHeight2 = (this.textBaseline + 6);
    showOverlay();

    String str = midlet.getAppProperty("ms-skPos");
    // Only the trimmed value "1" swaps the soft keys; a missing property leaves them unswapped.
    if (str != null)
      this.swappedKeys = str.trim().equals("1");
    checkSoundResources();

    loadHighscoreProps();
    if (!loadRecords("MS_CHAOSENGINE"))
    {
      for (int i = 0; i < 10; i++)
      {
        highScores[i] = 0;
        highScoreNames[i] = "AAA";
      }
      saveRecords("MS_CHAOSENGINE", true);
    }
    loadBrandImages();
    hideOverlay();
  }

  public final void stopLoop()
  {
    this.running = false;
  }

  /**
   * Java's remainder keeps the dividend's sign, so the result lies between -(bound - 1) and bound
   * - 1; a bound of 0 throws ArithmeticException.
   */
  public static final int randomMod(int bound)
  {
    return random.nextInt() % bound;
  }

  /**
   * The absolute value of the remainder gives 0 to bound - 1; the remainder's magnitude is below
   * bound, so Math.abs never meets Integer.MIN_VALUE here.
   */
  public static final int randomAbs(int bound)
  {
    return Math.abs(random.nextInt() % bound);
  }

  /**
   * Estimates the Euclidean length of (dx, dy) without a square root: the larger component plus
   * half the smaller, less a correction chosen by how the two compare. Example dx 3, dy 4: max 4,
   * min 3, estimate 5; 5 < 6, so it subtracts 3 >> 3 = 0 and returns 5. Example 10, 10: 15 minus 1
   * gives 14. No absolute value is taken, so negative components are used as they are.
   */
  public static final int approxLength(int dx, int dy)
  {
    int max = Math.max(dx, dy);
    int min = Math.min(dx, dy);
    int estimate = max + (min >> 1);
    if (estimate < (min << 1))
    {
      estimate -= (min >> 3);
    }
    else if (estimate < (min << 2))
    {
      estimate -= (min >> 2);
    }
    else
    {
      estimate -= ((min >> 2) + (min >> 3));
    }
    return estimate;
  }

  /**
   * The segments meet when each one's endpoints lie on opposite sides of, or on, the line through
   * the other. Zero passes the <= 0 tests, so touching at an endpoint or a collinear overlap
   * counts as meeting.
   */
  public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    return (orientation(x1, y1, x2, y2, x3, y3) * orientation(x1, y1, x2, y2, x4, y4) <= 0) && (orientation(x3, y3, x4, y4, x1, y1) * orientation(x3, y3, x4, y4, x2, y2) <= 0);
  }

  /**
   * Returns the side of p relative to the directed segment from point 1 to point 2, from the sign
   * of the cross product dx*pdy - dy*pdx. For collinear points it returns -1 when p lies behind
   * point 1, 1 when p lies past point 2, and 0 when p is on the segment. Example segment
   * (0,0)-(4,0): p (2,0) gives 16 < 4 false, so 0; p (6,0) gives 16 < 36, so 1.
   */
  public static final int orientation(int x1, int y1, int x2, int y2, int px, int py)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int pdx = px - x1;
    int pdy = py - y1;
    return (dx * pdy > dy * pdx) ? 1 : (dx * pdy < dy * pdx) ? -1 : ((dx * pdx >= 0) && (dy * pdy >= 0)) ? ((dx * dx + dy * dy < pdx * pdx + pdy * pdy) ? 1 : 0) : -1;
  }

  /**
   * Tests the segment against two rectangle edges only: the vertical edge on the side of the
   * centre where the segment starts, then the horizontal edge chosen the same way. Example rect x
   * 10, w 20, centre x 20: start x 35 picks the right edge at x 30. A segment lying wholly inside
   * the rectangle crosses neither edge and returns false.
   */
  public static final boolean rectIntersectsSegment(int startX, int startY, int endX, int endY, int rectX, int rectY, int rectW, int rectH)
  {
    int vx1;
    int vy1;
    int vx2;
    int vy2;
    int hx1;
    int hy1;
    int hx2;
    int hy2;
    if (startX > rectX + (rectW >> 1))
    {
      vx1 = rectX + rectW;
      vy1 = rectY;
      vx2 = rectX + rectW;
      vy2 = rectY + rectH;
    }
    else
    {
      vx1 = rectX;
      vy1 = rectY;
      vx2 = rectX;
      vy2 = rectY + rectH;
    }
    if (segmentsIntersect(startX, startY, endX, endY, vx1, vy1, vx2, vy2))
    {
      return true;
    }
    if (startY < rectY + (rectH >> 1))
    {
      hx1 = rectX;
      hy1 = rectY;
      hx2 = rectX + rectW;
      hy2 = rectY;
    }
    else
    {
      hx1 = rectX;
      hy1 = rectY + rectH;
      hx2 = rectX + rectW;
      hy2 = rectY + rectH;
    }
    return segmentsIntersect(startX, startY, endX, endY, hx1, hy1, hx2, hy2);
  }

  /**
   * Classifies the centre against the box, with bottom above top in value. In a corner region it
   * compares the squared distance to that corner with radius squared, beside an edge it compares
   * the gap to that edge with the radius, and a centre inside returns true. Every test is strict,
   * so a circle exactly touching gives false. Example box 0,0,10,10, centre (13,5), radius 4:
   * rightGap -3, neither corner applies, and 3 < 4 gives true.
   */
  public static final boolean circleIntersectsBox(int left, int top, int right, int bottom, int cx, int cy, int radius)
  {
    int radiusSq = radius * radius;
    int rightGap = right - cx;
    int bottomGap = bottom - cy;
    int leftGap = left - cx;
    int topGap = top - cy;
    // Centre lies beyond the right edge.
    if (rightGap < 0)
    {
      if (bottomGap < 0)
      {
        if (rightGap * rightGap + bottomGap * bottomGap < radiusSq)
        {
          return true;
        }
        return false;
      }
      if (topGap > 0)
      {
        if (rightGap * rightGap + topGap * topGap < radiusSq)
        {
          return true;
        }
        return false;
      }
      if (Math.abs(rightGap) < radius)
      {
        return true;
      }
      return false;
    }
    // Centre lies before the left edge.
    if (leftGap > 0)
    {
      if (bottomGap < 0)
      {
        if (leftGap * leftGap + bottomGap * bottomGap < radiusSq)
        {
          return true;
        }
        return false;
      }
      if (topGap > 0)
      {
        if (leftGap * leftGap + topGap * topGap < radiusSq)
        {
          return true;
        }
        return false;
      }
      if (leftGap < radius)
      {
        return true;
      }
      return false;
    }
    // Centre lies within the box's horizontal span, so only the vertical gap matters.
    if (bottomGap < 0)
    {
      if (Math.abs(bottomGap) < radius)
      {
        return true;
      }
      return false;
    }
    if (topGap > 0)
    {
      if (topGap < radius)
      {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Called when the canvas is hidden: sound pauses and held keys are dropped so none stays stuck.
   * The pause screen rises when started is set and no score request is showing.
   */
  public final void hideNotify()
  {
    this.paused = true;
    pauseSound();
    clearKeys();
    if ((this.started) && (!this.showingMessage))
    {
      pause();
    }
  }

  public final void showNotify()
  {
  }

  /**
   * The first call runs initialize and then the frame loop. Each pass calls tick and a synchronous
   * refresh and sleeps so a frame takes at least 50 ms; an exception ends only that frame. After
   * stopLoop ends the loop, sound stops and the MIDlet asks to be destroyed.
   */
  public final void run()
  {
    // a second thread started while the loop runs performs the highscore request
    if (this.running)
    {
      postScores();
      return;
    }
    if (!this.started)
    {
      initialize();
    }
    // Set before the loop so the thread that sendScore starts later takes the request branch
    // above.
    this.running = true;
    while (this.running)
    {
      long l1 = System.currentTimeMillis();
      try
      {
        tick();
        refresh();
        long l2 = System.currentTimeMillis() - l1;
        // A frame that took 50 ms or more is followed at once by the next.
        if (l2 < 50L)
        {
          Thread.sleep(50 - (int)l2);
        }
      }
      catch (Exception localException)
      {
      }
    }
    stopSound();
    midlet.notifyDestroyed();
  }

  /**
   * Counts brand0.png, brand1.png and on until readResource returns null, then loads that many
   * sprites, so the brand images must be numbered without gaps. The first image shown is brand 0,
   * or, with none found, the first of the two fixed logos loaded below. Setting screenState to 0
   * starts tickIntro's timer.
   */
  private final void loadBrandImages()
  {
    setResourcePath("/res_0.bin");
    int i = 0;
    boolean bool = true;
    try {
      while (bool)
      {
        // Each file is read in full only to test that it exists; readResource returns null when
        // the entry is missing.
        if (readResource("brand" + i + ".png") == null)
        {
          bool = false;
        }
        else
        {
          i++;
        }
      }

      if (i > 0)
      {
        this.brandImages = new Sprite[i];
        for (int j = 0; j < i; j++)
        {
          this.brandImages[j] = new Sprite("brand" + j + ".png");
        }
        this.brandIndex = 0;
        this.brandCount = i;
        this.currentImage = this.brandImages[this.brandIndex];
      }
      else
      {
        this.brandIndex = -1;
      }
    } catch (Exception localException) {
    }
    this.bitmapImage = new Sprite("bitmap.png");
    this.gluImage = new Sprite("glu.png");
    if (this.brandIndex == -1)
      this.currentImage = this.gluImage;
    this.frameTimer = 0;
    this.screenState = 0;
    closeResource(false);
  }

  /**
   * Each image stays for 40 ticks, about two seconds at the 50 ms frame pace.
   */
  private final void tickIntro()
  {
    this.frameTimer += 1;
    if (this.frameTimer >= 40)
      advanceBrand();
  }

  /**
   * Order of images: brands 0 to brandCount - 1, then the first fixed logo, then bitmapImage,
   * after which the splash replaces them all.
   */
  private final void advanceBrand()
  {
    if (this.currentImage == this.bitmapImage)
    {
      // The brand and logo images are no longer needed once the splash is up.
      if (this.brandImages != null)
        releaseImages();
      showSplash();
    }
    else if (this.currentImage == this.gluImage)
    {
      this.currentImage = this.bitmapImage;
    }
    else if (this.brandIndex < this.brandCount - 1)
    {
      this.brandIndex += 1;
      this.currentImage = this.brandImages[this.brandIndex];
    }
    else {
      this.currentImage = this.gluImage;
    }
    this.frameTimer = 0;
  }

  /**
   * Drops every brand and logo reference so they can be garbage collected; currentImage becomes
   * null, so drawBrand must not run after this.
   */
  private final void releaseImages()
  {
    if (this.brandImages != null)
      for (int i = 0; i < this.brandImages.length; i++)
        this.brandImages[i] = null;
    this.brandImages = null;
    this.currentImage = null;
    this.gluImage = null;
    this.bitmapImage = null;
  }

  /**
   * Clears the 176 by 220 screen to black and centres the current image on (88, 110).
   */
  private final void drawBrand(Graphics paramGraphics)
  {
    setGraphicsColor(paramGraphics, 0);
    paramGraphics.fillRect(0, 0, 176, 220);
    this.currentImage.draw(paramGraphics, 88 - (this.currentImage.width >> 1), 110 - (this.currentImage.height >> 1));
  }

  /**
   * Prepares the scrolling intro: loads the intro art and logo, wraps text 41 to 159 pixels and
   * starts it below the bottom edge at y 220. showMenu runs here so the menu lists, tooltip
   * positions and images exist before the intro ends; afterwards the tooltips are hidden again and
   * state 5 overrides the state 3 that showMenu set.
   */
  private final void startMenuSetup()
  {
    this.splashImage = null;
    showOverlay();
    showIntro();
    this.frameTimer = 0;
    this.scrollLines = wrapText(Main.getText(41), 159, this.smallFont);
    this.highlightFade = 0;
    this.dimFade = 16777215;
    this.highlightAlpha = -1;
    this.scrollY = 220;
    this.scrollSpeed = 1;
    setScrollLines(this.scrollLines);
    showMenu(false);
    this.softkeysVisible = false;
    this.screenState = 5;
    clearKeys();
    hideOverlay();
  }

  /**
   * introImage is reloaded on every call, while menuLogo loads only when absent because showMenu
   * may already hold it.
   */
  public final void showIntro()
  {
    setResourcePath("/res_0.bin");
    this.introImage = new Sprite("introImg.png");
    if (this.menuLogo == null)
      this.menuLogo = new Sprite("menuLogo.png");
    closeResource(false);
  }

  public final void clearIntroImages()
  {
    this.menuLogo = null;
    this.introImage = null;
  }

  /**
   * The left soft key (bit 128) skips straight to the menu; otherwise the text rises by
   * scrollSpeed each tick.
   */
  private final void updateIntro()
  {
    if (consumeKey(128))
    {
      showMenu(false);
      this.introImage = null;
      return;
    }
    this.scrollY -= this.scrollSpeed;
    // The stop point is reached when the last line has risen one row pitch above the top of the
    // visible band, so every line has faded. With scrollSpeed 1 every integer position is passed,
    // so the equality is met once.
    if ((this.screenState == 5) && (this.scrollY == this.introImage.height - this.textBaseline - this.scrollLines.length * (this.textBaseline + this.lineSpacing)))
    {
      this.screenState = 6;
      // Records the frame at which the flash sequence starts.
      this.frameTimer = frameCounter;
    }
    else if (this.screenState == 6)
    {
      this.buttonLeftVisible = false;
      this.buttonRightVisible = false;
      // Flash sequence by frames since that start: white at 0, 2 and 4 to 8, the normal picture at
      // 1 and 3, and from 9 on the menu takes over. The >= 5 test is reached only above 8, since 5
      // to 8 match earlier branches.
      if (frameCounter - this.frameTimer <= 0)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer == 2)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer == 4)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer == 5)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer == 6)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer == 7)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer == 8)
      {
        this.buttonLeftVisible = true;
      }
      else if (frameCounter - this.frameTimer >= 5)
      {
        this.scrollLines = null;
        showMenu(false);
        this.introImage = null;
      }
    }
  }

  /**
   * In state 5 the scrolling text is drawn first and the intro art covers its top, with an arrow
   * blinking four frames on, four off, at the skip key's edge. In state 6 a full white fill
   * produces the flash. A drawing exception is printed and the frame left as drawn.
   */
  private final void drawIntroScreen(Graphics paramGraphics)
  {
    try
    {
      setGraphicsColor(paramGraphics, 0);
      paramGraphics.fillRect(0, 0, 176, 220);
      if (this.screenState == 5)
      {
        drawScrollLines(paramGraphics, this.scrollY, this.introImage.height);
        if ((frameCounter & 0x4) != 0)
        {
          drawArrow(paramGraphics, this.swappedKeys ? 168 : 5, 206, 8, 1);
        }
      }
      drawTitleLogo(paramGraphics);
      if (this.screenState == 6)
      {
        if (this.buttonRightVisible == true)
        {
          drawMenu(paramGraphics);
        }
        if (this.buttonLeftVisible == true)
        {
          setGraphicsColor(paramGraphics, 16777215);
          paramGraphics.fillRect(0, 0, 176, 220);
        }
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Resets both fade trackers and restarts the text just below the screen; highlightIndex -1 lets
   * the first line entering the bottom band start fading in.
   */
  public final void setScrollLines(String[] paramArrayOfString)
  {
    this.scrollLines = paramArrayOfString;
    this.highlightFade = 0;
    this.dimFade = 16777215;
    this.highlightAlpha = -1;
    this.highlightIndex = -1;
    this.scrollY = 220;
    this.scrollSpeed = 1;
  }

  public final void drawScrollLines(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    paramGraphics.setFont(this.smallFont);
    int i = paramInt1;
    for (int j = 0; j < this.scrollLines.length; j++)
    {
      if ((i + j * (this.textBaseline + this.lineSpacing) > paramInt2 - this.textBaseline) && (i + j * (this.textBaseline + this.lineSpacing) <= 220 - this.textBaseline))
      {
        // A new line starts fading in only when highlightIndex is -1, so one line fades in at a
        // time.
        if ((i + j * (this.textBaseline + this.lineSpacing) > 220 - (this.textBaseline + this.lineSpacing)) && (i + j * (this.textBaseline + this.lineSpacing) <= 220) && (this.highlightIndex != j) && (this.highlightIndex == -1))
        {
          this.highlightIndex = j;
          this.highlightFade = 0;
        }
        else if ((i + j * (this.textBaseline + this.lineSpacing) > paramInt2 - this.textBaseline) && (i + j * (this.textBaseline + this.lineSpacing) <= paramInt2 + (this.textBaseline >> 1)) && (this.highlightAlpha != j))
        {
          this.highlightAlpha = j;
          this.dimFade = 16777215;
        }

        if (j == this.highlightIndex)
        {
          // Adding 0x181818 raises each channel by 24: after 10 frames the color is 0xF0F0F0, and
          // the 11th passes 0xFFFFFF and is clamped to white, ending the fade.
          this.highlightFade += 1579032;
          setGraphicsColor(paramGraphics, this.highlightFade);
          if ((this.highlightFade >= 16777215) || (this.highlightFade < 0))
          {
            setGraphicsColor(paramGraphics, 16777215);
            this.highlightFade = 16777215;
            this.highlightIndex = -1;
          }
        }
        else if (j == this.highlightAlpha)
        {
          // The same step counted down: white reaches 0x0F0F0F after 10 frames, the 11th goes
          // negative and the line is blanked.
          this.dimFade -= 1579032;
          setGraphicsColor(paramGraphics, this.dimFade);
          if (this.dimFade <= 0)
          {
            setGraphicsColor(paramGraphics, 0);
            this.dimFade = 16777215;
            this.scrollLines[j] = "";
          }
        }
        else
        {
          setGraphicsColor(paramGraphics, 16777215);
        }
        paramGraphics.drawString(this.scrollLines[j], 88, i + j * (this.textBaseline + this.lineSpacing), 17);
      }
    }
  }

  /**
   * In menu states 3 and 7 the screen is cleared and menuLogo drawn centred at the top; in state 6
   * the logo shows only once buttonRightVisible is set; otherwise the intro art is drawn. Neither
   * image is checked for null, so the one the state needs must be loaded.
   */
  private final void drawTitleLogo(Graphics paramGraphics)
  {
    if ((this.screenState == 3) || (this.screenState == 7))
    {
      setGraphicsColor(paramGraphics, 0);
      paramGraphics.fillRect(0, 0, 176, 220);
    }
    if ((this.screenState == 3) || (this.screenState == 7) || ((this.screenState == 6) && (this.buttonRightVisible == true)))
    {
      this.menuLogo.draw(paramGraphics, 88 - (this.menuLogo.width >> 1), 0);
    }
    else
    {
      if (this.screenState != 3)
        this.introImage.draw(paramGraphics, 88 - (this.introImage.width >> 1), 0);
    }
  }

  /**
   * pendingIndex 0 asks tick to start sound 0. Clearing keys stops a press made during the logos
   * from skipping the splash at once.
   */
  private final void showSplash()
  {
    setResourcePath("/res_0.bin");
    this.splashImage = new Sprite("splash.png");
    this.frameTimer = 0;
    this.pendingIndex = 0;
    this.screenState = 2;
    closeResource(true);
    clearKeys();
  }

  /**
   * Any key leaves the splash, dropping the logo images before the intro art loads.
   */
  private final void updateSplash()
  {
    if (consumeAnyKey())
    {
      releaseImages();
      startMenuSetup();
    }
  }

  /**
   * Prompt text 36 blinks four frames on and four off, two text heights above the bottom.
   */
  private final void drawSplashScreen(Graphics paramGraphics)
  {
    setGraphicsColor(paramGraphics, 0);
    paramGraphics.fillRect(0, 0, 176, 220);
    this.splashImage.draw(paramGraphics, 88 - (this.splashImage.width >> 1), 110 - (this.splashImage.height >> 1));
    if ((frameCounter & 0x4) != 0)
    {
      drawOutlinedText(paramGraphics, Main.getText(36), 88, 220 - (this.textBaseline << 1), 17);
    }
  }

  /**
   * With paramBoolean false and a session present, only the game screen is resumed. Otherwise the
   * menu art is released and a fresh GameLevel built. When newRecordPending is set, the level
   * index and both actors are rebuilt from the selected slot, and the flag is cleared so the next
   * new game starts clean.
   */
  private final void openGame(boolean paramBoolean)
  {
    if ((this.gameSession != null) && (!paramBoolean))
    {
      this.screenState = 4;
      this.hasNext = true;
      return;
    }
    showOverlay();
    this.splashImage = null;
    releaseMenuImages();
    this.frameTimer = 0;
    this.gameSession = null;
    this.gameSession = new GameLevel(this, this.newRecordPending);
    showOverlay();
    if (this.newRecordPending)
    {
      showOverlay();
      // The slot's recordScores entry holds the level index written by saveRecords.
      this.gameSession.levelIndex = ((byte)this.recordScores[this.selectedRecord]);
      // Any actor the new level made is unlinked before the saved one replaces it; element 0 of
      // the saved board goes to the Actor constructor and the whole board to restore.
      if (this.gameSession.leftUnit != null)
        this.gameSession.leftUnit.removeFromList(this.gameSession.leftUnit);
      this.gameSession.leftUnit = new Actor(this.recordBoardA[this.selectedRecord][0], null, null);
      this.gameSession.leftUnit.restore(this.recordBoardA[this.selectedRecord]);
      if (this.gameSession.rightUnit != null)
        this.gameSession.rightUnit.removeFromList(this.gameSession.rightUnit);
      this.gameSession.rightUnit = new Actor(this.recordBoardB[this.selectedRecord][0], null, null);
      this.gameSession.rightUnit.restore(this.recordBoardB[this.selectedRecord]);
      this.newRecordPending = false;
    }
    this.screenState = 4;
    hideOverlay();
  }

  /**
   * The game reads the held-key mask, not the one-shot presses.
   */
  private final void updateGame()
  {
    this.gameSession.tick(keyState);
  }

  private final void drawGame(Graphics paramGraphics)
  {
    this.gameSession.render(paramGraphics);
  }

  /**
   * Enters state 7 with three rows, the last holding the editable name copied from playerName,
   * which the cursor treats as five characters. The titles and positions match the main menu
   * layout, and the step values prepare the first transition.
   */
  public final void startNameEntry()
  {
    loadMenuImages();
    this.screenState = 7;
    if (this.newGameItems == null)
    {
      this.newGameItems = new String[3];
      this.newGameItems[0] = Main.getText(28);
      this.newGameItems[1] = "";
      this.newGameItems[2] = playerName;
    }
    this.titleY = (this.menuLogo.height + 2);
    this.listTop = (this.titleY + (this.menuBorder[0].height + this.lineHeight2 << 1));
    setMenu(this.newGameItems, -1);
    this.hasNext = false;
    this.nameChars = playerName.toCharArray();
    this.cursorPos = 0;
    this.stepA = 1182471;
    this.stepB = 1245188;
    clearKeys();
  }

  /**
   * Key bits 2 and 4 cycle the character under the cursor through space, 0 to 9 and A to Z; bits 8
   * and 16 move the cursor within 0 to 4. Select runs the same three-phase transition as
   * updateMenu, whose dark point stores the score and shows the table.
   */
  private final void updateNameEntry()
  {
    String str = new String(this.nameChars);
    if ((!this.transitioning) && (consumeKey(2)))
    {
      // Stepping down: space wraps to Z, A minus one gives '@', which becomes '9', and '0' minus
      // one falls below '0' and becomes space. Example: 'A' gives '9', '0' gives ' '.
      if (this.nameChars[this.cursorPos] == ' ')
        this.nameChars[this.cursorPos] = 'Z';
      else
        this.nameChars[this.cursorPos] = (char)(this.nameChars[this.cursorPos] - 1);
      if ((this.nameChars[this.cursorPos] < 'A') && (this.nameChars[this.cursorPos] > '9'))
        this.nameChars[this.cursorPos] = '9';
      if (this.nameChars[this.cursorPos] < '0')
        this.nameChars[this.cursorPos] = ' ';
    }
    else if ((!this.transitioning) && (consumeKey(4)))
    {
      // Stepping up mirrors it: space gives '0', '9' plus one is ':', which becomes 'A', and 'Z'
      // plus one wraps to space.
      if (this.nameChars[this.cursorPos] == ' ')
        this.nameChars[this.cursorPos] = '0';
      else
        this.nameChars[this.cursorPos] = (char)(this.nameChars[this.cursorPos] + 1);
      if (this.nameChars[this.cursorPos] > 'Z')
        this.nameChars[this.cursorPos] = ' ';
      if ((this.nameChars[this.cursorPos] > '9') && (this.nameChars[this.cursorPos] < 'A'))
        this.nameChars[this.cursorPos] = 'A';
    }
    if ((!this.transitioning) && (consumeKey(8)))
    {
      if (this.cursorPos > 0)
        this.cursorPos -= 1;
    }
    else if ((!this.transitioning) && (consumeKey(16)))
    {
      if (this.cursorPos < 4)
        this.cursorPos += 1;
    }
    else if ((consumeKey(64)) || ((this.softkeysVisible == true) && (consumeKey(128))))
    {
      // A second press during phase 0 or 1 jumps to phase 1 with both colors at zero, so the next
      // tick reaches the dark point at once.
      if (!this.transitioning)
      {
        this.transitioning = true;
        this.stepA = 1182471;
        this.stepB = 1245188;
      }
      else if (this.transitionPhase < 2)
      {
        this.progressA = 0;
        this.progressB = 0;
        this.stepA = 1118481;
        this.stepB = 1118481;
        this.transitionPhase = 1;
      }
    }

    // The name row is replaced with a fresh string only when a character changed.
    if (!str.equals(new String(this.nameChars)))
      this.currentMenu[(this.currentMenu.length - 1)] = new String(this.nameChars);
    // Phase 0 raises the row colors to white, phase 1 lowers them to black and then acts, and
    // phase 2 raises them to the resting values. On text pages fadeLevel moves instead, between 0
    // and white.
    if (this.transitioning)
    {
      if (this.transitionPhase == 0)
      {
        if (this.fadeOut)
        {
          // A step of 0x111111 reaches 0xFFFFFF from 0 in exactly 15 ticks.
          this.fadeLevel += 1118481;
          if (this.fadeLevel >= 16777215)
            this.fadeLevel = 16777215;
          if (this.fadeLevel == 16777215)
          {
            this.transitionPhase += 1;
            this.fadeLevel = 16777215;
            return;
          }
        }
        else
        {
          this.progressA += this.stepA;
          if (this.progressA >= 16777215)
            this.progressA = 16777215;
          this.progressB += this.stepB;
          if (this.progressB >= 16777215)
            this.progressB = 16777215;
          if ((this.progressA == 16777215) && (this.progressB == 16777215))
          {
            this.transitionPhase += 1;
            this.progressA = 16777215;
            this.progressB = 16777215;
            this.stepA = 1118481;
            this.stepB = 1118481;
            return;
          }
        }
      }
      else if (this.transitionPhase == 1)
      {
        if (this.fadeOut)
        {
          this.fadeLevel -= 1118481;
          if (this.fadeLevel <= 0)
            this.fadeLevel = 0;
          if (this.fadeLevel == 0)
          {
            handleMenuSelect((String)null);
            this.fadeOut = false;
            this.stepA = 1118481;
            this.stepB = 1118481;
            this.transitionPhase += 1;
            return;
          }
        }
        else
        {
          this.progressA -= this.stepA;
          if (this.progressA <= 0)
            this.progressA = 0;
          this.progressB -= this.stepB;
          if (this.progressB <= 0)
            this.progressB = 0;
          if ((this.progressA == 0) && (this.progressB == 0))
          {
            showOverlay();
            lastName = new String(this.nameChars);
            int j = 0;
            // insert the new score into the sorted table
            while (j < this.highScoreNames.length)
            {
              // A score must beat an entry strictly, so a tie ranks below the older score; entries
              // from j move down one and the last falls off. Example 50, 40, 30 with lastScore 45:
              // j is 1, 40 moves to slot 2 and 45 takes slot 1. A score that beats none is not
              // stored.
              if (lastScore > this.highScores[j])
              {
                for (int i = this.highScoreNames.length - 2; i >= j; i--)
                {
                  this.highScoreNames[(i + 1)] = this.highScoreNames[i];
                  this.highScores[(i + 1)] = this.highScores[i];
                }
                this.highScores[j] = lastScore;
                // The stored name also becomes the default for the next entry.
                this.highScoreNames[j] = (playerName = lastName);
                break;
              }
              j++;
            }

            // false leaves the saved-game record untouched.
            saveRecords("MS_CHAOSENGINE", false);
            showMenu(false);
            // Resetting to the main menu before pushing the page gives back a menu to return to.
            setMenu(this.mainMenuItems, -2);
            StringBuffer localStringBuffer = new StringBuffer();
            for (int k = 0; k < 10; k++)
            {
              localStringBuffer.append(k + 1).append(". ").append(this.highScoreNames[k]).append(": ").append(this.highScores[k]).append("\n");
            }
            showMessage(localStringBuffer.toString());
            setMenu(this.emptyItems, -1);
            this.titleText = Main.getText(24);
            // With upload enabled, wrapped text 26 replaces the table as a scrolling prompt whose
            // selection sends the score; otherwise the table stays as a text page.
            if (this.uploadEnabled)
            {
              if (this.nameEntryItems == null)
                this.nameEntryItems = wrapText(Main.getText(26), 174, this.smallFont);
              setMenu(this.nameEntryItems, -1);
              this.inSubMenu = true;
            }
            else {
              this.fadeOut = true;
            }
            hideOverlay();
            this.transitionPhase += 1;
            return;
          }
        }
      }
      else if (this.transitionPhase == 2)
      {
        if (this.fadeOut)
        {
          this.fadeLevel += 1118481;
          if (this.fadeLevel >= 16777215)
            this.fadeLevel = 16777215;
          if (this.fadeLevel == 16777215)
          {
            this.transitionPhase = 0;
            this.transitioning = false;
            clearKeys();
            return;
          }
        }
        else
        {
          this.progressA += this.stepA;
          // Phase 2 stops at the resting colors instead of white.
          if (this.progressA >= 4755632)
            this.progressA = 4755632;
          this.progressB += this.stepB;
          if (this.progressB >= 9501912)
            this.progressB = 9501912;
          if ((this.progressA == 4755632) && (this.progressB == 9501912))
          {
            this.transitionPhase = 0;
            this.transitioning = false;
            clearKeys();
          }
        }
      }
    }
  }

  /**
   * Installs the main menu when paramBoolean is false, or the in-game panel of confirmItems drawn
   * over the game when true. The main and option lists are built once from the text table with the
   * current audio states. Unless the current state is name entry, the row colors jump straight to
   * rest.
   */
  public final void showMenu(boolean paramBoolean)
  {
    loadMenuImages();
    // Tooltips sit half a tooltip width in from each edge, one pixel above the bottom.
    this.leftSoftX = (this.tooltipBase.width >> 1);
    this.rightSoftX = (176 - this.tooltipBase.width - (this.tooltipBase.width >> 1));
    this.softY = (220 - this.tooltipBase.height - 1);
    this.softkeysVisible = true;
    this.frameTimer = 0;
    if (this.mainMenuItems == null)
    {
      this.mainMenuItems = new String[6];
      this.mainMenuItems[0] = Main.getText(1);
      this.mainMenuItems[1] = Main.getText(3);
      this.mainMenuItems[2] = Main.getText(4);
      this.optionItems = new String[2];
      this.optionItems[0] = Main.formatText(17, new String[] { this.musicEnabled ? Main.getText(19) : Main.getText(20) });
      this.optionItems[1] = Main.formatText(18, new String[] { this.sfxEnabled ? Main.getText(19) : Main.getText(20) });
      this.mainMenuItems[3] = Main.getText(2);
      this.mainMenuItems[4] = Main.getText(5);
      this.mainMenuItems[5] = Main.getText(6);
      this.titleText = Main.getText(0);
    }
    if (!paramBoolean)
    {
      // While the game is in state 8 the current menu is kept rather than reset.
      if ((this.gameSession == null) || (this.gameSession.state != 8))
        setMenu(this.mainMenuItems, -2);
      this.titleY = (this.menuLogo.height + 2);
      this.listTop = (this.titleY + (this.menuBorder[0].height + this.lineHeight2 << 1));
      this.panelMode = false;
      this.pendingIndex = 0;
    }
    else
    {
      if (this.confirmItems == null)
      {
        this.confirmItems = new String[3];
        this.confirmItems[0] = Main.getText(2);
        this.confirmItems[1] = Main.getText(4);
        this.confirmItems[2] = Main.getText(22);
      }
      setMenu(this.confirmItems, -2);
      // Six row heights, two border heights and two arrow heights; the panel is then centred on y
      // 110.
      this.panelHeight = (4 * this.lineHeight2 + (this.menuBorder[0].height << 1) + (this.lineHeight2 << 1) + (this.menuArrows[0].height << 1) + 0);
      this.titleY = (110 - (this.panelHeight >> 1) + 2);
      this.listTop = (this.titleY + (this.menuBorder[0].height + this.lineHeight2 << 1));
      this.panelMode = true;
      this.hasNext = true;
    }
    if (this.screenState != 7)
    {
      this.progressA = 4755632;
      this.progressB = 9501912;
      this.stepA = 1182471;
      this.stepB = 1245188;
    }
    this.screenState = 3;
    clearKeys();
  }

  /**
   * Each image loads only while its field is null, so repeated calls are cheap. Strips are split
   * into two halves, or tooltips into 6 by 6 cells. The selecta group is keyed on selectaImage
   * alone, so all four reload together.
   */
  public final void loadMenuImages()
  {
    setResourcePath("/res_0.bin");
    Object localObject = null;
    if (this.menuArrows == null)
    {
      localObject = new Sprite("menuArrows.png");
      this.menuArrows = ((Sprite)localObject).split(((Sprite)localObject).width >> 1, ((Sprite)localObject).height);
    }
    if (this.menuLogo == null)
      this.menuLogo = new Sprite("menuLogo.png");
    if (this.selectionArrows == null)
    {
      localObject = new Sprite("menuSelectionArrows.png");
      this.selectionArrows = ((Sprite)localObject).split(((Sprite)localObject).width >> 1, ((Sprite)localObject).height);
    }
    if (this.selectaImage == null)
    {
      this.selectaImage = new Sprite("selecta.png");
      this.selectaRedImage = new Sprite("selectaRed.png");
      this.tooltipBase = new Sprite("tooltipBase.png");
      this.tooltipIcons = new Sprite("tooltips.png").split(6, 6);
    }
    closeResource(false);
  }

  /**
   * Only the selection arrows and the logo are dropped; loadMenuImages brings them back.
   */
  public final void releaseMenuImages()
  {
    this.selectionArrows = null;
    this.menuLogo = null;
  }

  /**
   * Runs each tick in state 3: the hidden key sequence, then one navigation key, then one step of
   * the transition. A successful consumeKey clears every pending press, so at most one key acts
   * per tick.
   */
  private final void updateMenu()
  {
    if ((!this.transitioning) && (this.inSubMenu))
    {
      // In a scrolling submenu both tooltip highlights blink, lit two ticks out of every four,
      // since the cooldown cycles 4 to 0 and paint lights it above 1.
      if (this.leftSoftCooldown <= 0) {
        this.leftSoftCooldown = 4;
      }
      if (this.rightSoftCooldown <= 0) {
        this.rightSoftCooldown = 4;
      }
    }
    // a key sequence on the text pages toggles the hidden options
    if ((this.currentMenu == this.emptyItems) && ((this.titleText.equals(Main.getText(5))) || ((this.gameSession != null) && (this.titleText.equals(Main.getText(12)))))) {
      // The sequence is bits 2048, 8, 16, 2048, 16, then 1024. On the page titled text 5 it
      // toggles level select; on the page titled text 12 during a game it toggles the extra keys
      // below.
      int i = this.comboStep;
      if ((this.comboStep == 0) && (consumeKey(2048))) {
        this.comboStep += 1;
      } else if ((this.comboStep == 1) && (consumeKey(8))) {
        this.comboStep += 1;
      } else if ((this.comboStep == 2) && (consumeKey(16))) {
        this.comboStep += 1;
      } else if ((this.comboStep == 3) && (consumeKey(2048))) {
        this.comboStep += 1;
      } else if ((this.comboStep == 4) && (consumeKey(16))) {
        this.comboStep += 1;
      } else if ((this.comboStep == 5) && (consumeKey(1024))) {
        this.comboStep = 0;
        if (this.titleText.equals(Main.getText(5))) {
          GameLevel.levelSelectEnabled = !GameLevel.levelSelectEnabled;
        } else {
          this.cheatOn = (!this.cheatOn);
        }
        this.rightSoftCooldown = 4;
      }
      // Any other key pressed partway through leaves comboStep unchanged and so restarts the
      // sequence.
      if ((pressedKeys != 0) && (i > 0) && (this.comboStep == i)) {
        this.comboStep = 0;
      }
      if ((this.cheatOn) && (this.gameSession != null) && (this.titleText.equals(Main.getText(12)))) {
        // With the toggle on, bits 512 and 2048 add a life or 200 money to leftUnit, and 1024 and
        // 4096 do the same for rightUnit.
        if (consumeKey(512)) {
          this.gameSession.leftUnit.lives += 1;
          this.rightSoftCooldown = 4;
        }
        if (consumeKey(2048)) {
          this.gameSession.leftUnit.money += 200;
          this.rightSoftCooldown = 4;
        }
        if (consumeKey(1024)) {
          this.gameSession.rightUnit.lives += 1;
          this.rightSoftCooldown = 4;
        }
        if (consumeKey(4096)) {
          this.gameSession.rightUnit.money += 200;
          this.rightSoftCooldown = 4;
        }
      }
    }
    if ((this.fadeOut) && (this.softkeysVisible))
    {
      this.softkeysVisible = false;
    }
    // Key bit 2 scrolls a text page or a scrolling submenu, or moves the selection up, pulling the
    // window up when the selection leaves it.
    if ((!this.transitioning) && (consumeKey(2)))
    {
      if (this.fadeOut)
      {
        if (this.textScroll > 0)
          this.textScroll -= 1;
      }
      else if (this.inSubMenu)
      {
        if (this.scrollOffset > 0)
          this.scrollOffset -= 1;
      }
      else if (this.selectedItem > 0)
      {
        this.selectedItem -= 1;
        if (this.selectedItem < this.scrollOffset)
          this.scrollOffset -= 1;
      }
    }
    else if ((!this.transitioning) && (consumeKey(4)))
    {
      if (this.fadeOut)
      {
        if (this.textScroll < this.wrappedLines.length - this.visibleLines)
          this.textScroll += 1;
      }
      else if (this.inSubMenu)
      {
        // A scrolling submenu shows four rows, so its offset stops at length minus 4.
        if (this.scrollOffset < this.currentMenu.length - 4)
          this.scrollOffset += 1;
      }
      else if (this.selectedItem < this.currentMenu.length - 1)
      {
        this.selectedItem += 1;
        // Example with four visible rows and offset 0: the selection moving from 3 to 4 gives 4 -
        // 0 >= 4, so the offset becomes 1.
        if (this.selectedItem - this.scrollOffset >= this.visibleCount)
          this.scrollOffset += 1;
      }
    }
    else if ((!this.fadeOut) && ((consumeKey(64)) || ((this.softkeysVisible == true) && (consumeKey(128)))))
    {
      if (!this.transitioning)
      {
        this.transitioning = true;
        this.stepA = 1182471;
        this.stepB = 1245188;
      }
      else if (this.transitionPhase < 2)
      {
        this.progressA = (this.progressB = 0);
        this.stepA = (this.stepB = 1118481);
        this.transitionPhase = 1;
      }
    }
    else if ((this.hasNext) && (consumeKey(256)))
    {
      // Back needs hasNext and either a stacked menu or the in-game panel; pushing makes the dark
      // point pop instead of select.
      if (!this.transitioning)
      {
        if ((!this.pushing) && ((this.menuDepth > 0) || (this.panelMode)))
        {
          this.pushing = true;
          this.transitioning = true;
          this.stepA = 1182471;
          this.stepB = 1245188;
        }
      }
      else if (this.transitionPhase < 2)
      {
        this.progressA = (this.progressB = 0);
        this.stepA = (this.stepB = 1118481);
        this.transitionPhase = 1;
      }
      clearKeys();
    }
    if (this.transitioning)
    {
      if (this.transitionPhase == 0)
      {
        if (this.fadeOut)
        {
          this.fadeLevel += 1118481;
          if (this.fadeLevel >= 16777215)
            this.fadeLevel = 16777215;
          if (this.fadeLevel == 16777215)
          {
            this.transitionPhase += 1;
            this.fadeLevel = 16777215;
            return;
          }
        }
        else
        {
          this.progressA += this.stepA;
          if (this.progressA >= 16777215)
            this.progressA = 16777215;
          this.progressB += this.stepB;
          if (this.progressB >= 16777215)
            this.progressB = 16777215;
          if ((this.progressA == 16777215) && (this.progressB == 16777215))
          {
            this.transitionPhase += 1;
            this.progressA = 16777215;
            this.progressB = 16777215;
            this.stepA = 1118481;
            this.stepB = 1118481;
            return;
          }
        }
      }
      else if (this.transitionPhase == 1)
      {
        if (this.fadeOut)
        {
          this.fadeLevel -= 1118481;
          if (this.fadeLevel <= 0)
            this.fadeLevel = 0;
          if (this.fadeLevel == 0)
          {
            handleMenuSelect((String)null);
            this.fadeOut = false;
            this.stepA = 1118481;
            this.stepB = 1118481;
            this.transitionPhase += 1;
            return;
          }
        }
        else
        {
          this.progressA -= this.stepA;
          if (this.progressA <= 0)
            this.progressA = 0;
          this.progressB -= this.stepB;
          if (this.progressB <= 0)
            this.progressB = 0;
          if ((this.progressA == 0) && (this.progressB == 0))
          {
            // The action runs at the dark point, so the new menu appears as the colors rise in
            // phase 2.
            if (!this.pushing)
              handleMenuSelect(this.currentMenu[this.selectedItem]);
            else
              handleMenuSelect((String)null);
            this.transitionPhase += 1;
            return;
          }
        }
      }
      else if (this.transitionPhase == 2)
      {
        if (this.fadeOut)
        {
          this.fadeLevel += 1118481;
          if (this.fadeLevel >= 16777215)
            this.fadeLevel = 16777215;
          if (this.fadeLevel == 16777215)
          {
            this.transitionPhase = 0;
            this.transitioning = false;
            clearKeys();
            return;
          }
        }
        else
        {
          this.progressA += this.stepA;
          if (this.progressA >= 4755632)
            this.progressA = 4755632;
          this.progressB += this.stepB;
          if (this.progressB >= 9501912)
            this.progressB = 9501912;
          if ((this.progressA == 4755632) && (this.progressB == 9501912))
          {
            this.transitionPhase = 0;
            this.transitioning = false;
            clearKeys();
          }
        }
      }
    }
  }

  /**
   * Draws the title panel, arrows when more rows lie above or below the window, and either the
   * visible rows or, on text pages, the wrapped lines in fadeLevel color. In panel mode the game
   * is drawn first, with a black band behind the panel.
   */
  private final void drawMenu(Graphics paramGraphics)
  {
    paramGraphics.setFont(this.smallFont);
    if (!this.panelMode)
    {
      if ((this.screenState == 3) || (this.screenState == 7)) {
        drawTitleLogo(paramGraphics);
      }
    }
    else
    {
      drawGame(paramGraphics);
      setGraphicsColor(paramGraphics, 0);
      paramGraphics.fillRect(0, 110 - (this.panelHeight >> 1) - 3, 176, this.panelHeight + 6);
    }

    drawPanelText(paramGraphics, this.titleText, this.titleY);
    int i = this.titleY + (this.menuBorder[0].height << 1) + this.lineHeight2;
    if ((!this.transitioning) && (((!this.fadeOut) && (this.scrollOffset > 0)) || ((this.fadeOut) && (this.textScroll > 0))))
    {
      i += (this.lineHeight2 >> 1) - (this.menuArrows[0].height >> 1);
      this.menuArrows[0].draw(paramGraphics, 88 - (this.menuArrows[0].width >> 1), i);
    }

    if ((!this.transitioning) && (((!this.fadeOut) && (this.scrollOffset < this.currentMenu.length - this.visibleCount)) || ((this.fadeOut) && (this.textScroll < this.wrappedLines.length - this.visibleLines))))
    {
      int j = this.fadeOut ? this.lineHeight : this.lineHeight2 + 3;
      int k = this.textBaseline >> 1;
      // On text pages the down arrow sits below visibleLines + 1 rows of lineHeight, in menus
      // below visibleCount rows of lineHeight2 + 3.
      int l = this.fadeOut ? this.visibleLines + 1 : this.visibleCount;

      this.menuArrows[1].draw(paramGraphics, 88 - (this.menuArrows[0].width >> 1), i + 3 + l * j + k);
    }
    if (!this.fadeOut)
    {
      int j = this.scrollOffset;
      for (int k = 0; k < this.visibleCount; k++)
      {
        String str2 = this.currentMenu[j];
        int i2 = this.smallFont.stringWidth(str2);
        int n = this.listTop + k * this.lineHeight2;

        // the last row of the name entry screen shows the editable characters
        if ((this.screenState == 7) && (j == this.currentMenu.length - 1))
        {
          // The five characters share 100 pixels from x 38, 20 each; each is centred in its cell
          // and i1 advances exactly one cell. Example width 5: offset (20 - 5) >> 1 = 7, drawn at
          // 45; then i7 50, i6 12, i1 = 50 + 8 = 58.
          int i1 = 38;
          int i3 = 100 / this.nameChars.length;

          if (!this.transitioning)
          {
            drawArrow(paramGraphics, 31, n + (this.textBaseline >> 1) - 3, 6, 3);
            drawArrow(paramGraphics, 143, n + (this.textBaseline >> 1) - 3, 6, 1);
          }

          for (int i4 = 0; i4 < this.nameChars.length; i4++)
          {
            if ((!this.transitioning) && (i4 == this.cursorPos))
            {
              drawArrow(paramGraphics, i1 + (i3 >> 1) - 3 - 1, n - 5, 6, 0);
              drawArrow(paramGraphics, i1 + (i3 >> 1) - 3 - 1, n + this.textBaseline + 2, 6, 2);
            }

            int i5 = this.smallFont.stringWidth(String.valueOf(this.nameChars[i4]));
            int i6 = i3 - i5 >> 1;
            int i7 = i1 + i6;
            drawShadowText(paramGraphics, String.valueOf(this.nameChars[i4]), i7, n, this.lineHeight2, this.progressA, this.progressB, 20);

            i7 += i5;
            i6 += i5;
            i1 = i7 + (i6 < i3 ? i3 - i6 : 0);
          }
        }
        else
        {
          drawShadowText(paramGraphics, str2, 88, n, this.lineHeight2, this.progressA, this.progressB, 17);
        }
        // Selection arrows flank the chosen row only in normal menus with more than one row.
        if ((j == this.selectedItem) && (!this.transitioning) && (this.currentMenu.length > 1) && (this.screenState != 7) && (!this.inSubMenu))
        {
          this.selectionArrows[0].draw(paramGraphics, 88 - (i2 >> 1) - 2 - this.selectionArrows[0].width, n + (this.textBaseline >> 1) - (this.selectionArrows[0].height >> 1) + 1);
          this.selectionArrows[1].draw(paramGraphics, 88 + (i2 >> 1) + 2, n + (this.textBaseline >> 1) - (this.selectionArrows[1].height >> 1) + 1);
        }

        j++;
      }
    }
    else
    {
      paramGraphics.setClip(0, 0, 176, 220);
      setGraphicsColor(paramGraphics, this.fadeLevel);
      paramGraphics.setFont(this.smallFont);
      int j = this.textScroll;
      int i1 = this.titleY + (this.menuBorder[0].height << 1) + this.lineHeight2 + 3;
      for (int i2 = 0; i2 < this.visibleLines; i2++)
      {
        i1 += this.lineHeight;
        paramGraphics.drawString(this.wrappedLines[j], 88, i1, 17);
        j++;
      }
    }
  }

  /**
   * Draws a filled white triangle from lines shrinking two pixels per step. paramInt4 picks the
   * direction, 0 up, 1 right, 2 down, 3 left, and paramInt3 is the base width. Example size 6
   * pointing up: four rows of widths 6, 4, 2 and 0, each one pixel higher and one further right.
   */
  public final void drawArrow(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = paramInt3;
    int j = (paramInt3 >> 1) + 1;
    int k = paramInt1;
    int l = paramInt2;
    setGraphicsColor(paramGraphics, 16777215);
    switch (paramInt4)
    {
    case 0:
    {
      int i1 = l + j;
      for (int i2 = 0; i2 < j; i2++)
      {
        paramGraphics.drawLine(k, i1, k + i, i1);
        i1--;
        k++;
        i -= 2;
        // Keeps the width from going negative once the loop passes the tip.
        if (i < 0) i = 1;
      }
      break;
    }
    case 1:
    {
      for (int i1 = 0; i1 < paramInt3; i1++)
      {
        paramGraphics.drawLine(k, l, k, l + i);
        l++;
        k++;
        i -= 2;
        if (i < 0) {
          break;
        }
      }
      break;
    }
    case 2:
    {
      for (int i1 = 0; i1 < j; i1++)
      {
        paramGraphics.drawLine(k, l, k + i, l);
        l++;
        k++;
        i -= 2;
        if (i < 0) i = 1;
      }
      break;
    }
    case 3:
    {
      for (int i1 = 0; i1 < paramInt3; i1++)
      {
        paramGraphics.drawLine(k, l, k, l + i);
        l++;
        k--;
        i -= 2;
        if (i < 0) {
          break;
        }
      }
      break;
    }
    }
  }

  /**
   * Draws a bevelled button at (x, y) of width paramInt3 and height paramInt4 from lines and one
   * fill; paramBoolean picks between two color sets for the same shape.
   */
  public final void drawButton(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    setGraphicsColor(paramGraphics, paramBoolean ? 16384 : 2166821);
    paramGraphics.drawLine(paramInt1, paramInt2 + paramInt4, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4);
    paramGraphics.drawLine(paramInt1 + 1, paramInt2 + paramInt4 + 1, paramInt1 + paramInt3 - 2, paramInt2 + paramInt4 + 1);
    setGraphicsColor(paramGraphics, paramBoolean ? 7618304 : 16384);
    paramGraphics.drawLine(paramInt1 + 1, paramInt2, paramInt1 + (paramInt3 - 2), paramInt2);
    setGraphicsColor(paramGraphics, paramBoolean ? 13470464 : 4612381);
    paramGraphics.drawLine(paramInt1 + 2, paramInt2, paramInt1 + (paramInt3 - 3), paramInt2);
    paramGraphics.drawLine(paramInt1 + 1, paramInt2 + 1, paramInt1 + (paramInt3 - 2), paramInt2 + 1);
    setGraphicsColor(paramGraphics, 11628800);
    setGraphicsColor(paramGraphics, paramBoolean ? 11628800 : 3888640);
    paramGraphics.fillRect(paramInt1 + 1, paramInt2 + 2, paramInt3 - 2, paramInt4 - 3);
    paramGraphics.drawLine(paramInt1 + 2, paramInt2 + 1, paramInt1 + (paramInt3 - 3), paramInt2 + 1);
    setGraphicsColor(paramGraphics, 0);
    paramGraphics.drawLine(paramInt1, paramInt2 + paramInt4 - 1, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - 1);
    paramGraphics.drawLine(paramInt1 + 1, paramInt2 + paramInt4, paramInt1 + paramInt3 - 2, paramInt2 + paramInt4);
    setGraphicsColor(paramGraphics, paramBoolean ? 7618304 : 16384);
    paramGraphics.drawLine(paramInt1, paramInt2 + 1, paramInt1, paramInt2 + paramInt4 - 2);
    paramGraphics.drawLine(paramInt1 + paramInt3 - 1, paramInt2 + 1, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - 2);
    paramGraphics.drawLine(paramInt1 + 1, paramInt2 + paramInt4 - 1, paramInt1 + paramInt3 - 2, paramInt2 + paramInt4 - 1);
  }

  // paramInt -1 pushes a submenu, -2 resets to a root menu, otherwise returns to a stored menu with that selection
  public final void setMenu(String[] paramArrayOfString, int paramInt)
  {
    // Push: the current selection and title are saved at menuDepth before it increments, so depth
    // must be 0 or more. The new title comes from a known list or from the selected row's text, so
    // this must run before the selection changes.
    if (paramInt == -1)
    {
      this.savedItems[this.menuDepth] = this.selectedItem;
      this.titleStack[this.menuDepth] = this.titleText;
      if (paramArrayOfString == this.newGameItems)
        this.titleText = Main.getText(28);
      else if (paramArrayOfString == this.mainMenuItems)
        this.titleText = Main.getText(0);
      else if (paramArrayOfString == this.nameEntryItems)
        this.titleText = Main.getText(30);
      else if (paramArrayOfString == this.confirmItems)
        this.titleText = Main.getText(21);
      else
        this.titleText = this.currentMenu[this.selectedItem];
      this.menuStack[(this.menuDepth++)] = this.currentMenu;
      this.selectedItem = 0;
      this.hasNext = true;
    }
    else if (paramInt == -2)
    {
      // Reset sets depth 0 without clearing the stored arrays.
      this.menuDepth = 0;
      this.selectedItem = 0;
      this.hasNext = false;
      this.inSubMenu = false;
      if (paramArrayOfString == this.confirmItems)
        this.titleText = Main.getText(21);
      else
        this.titleText = Main.getText(0);
      this.titleStack[0] = this.titleText;
    }
    else
    {
      // Return: paramInt is the saved selection, and the title saved when this level was pushed
      // comes back.
      this.selectedItem = paramInt;
      this.titleText = this.titleStack[this.menuDepth];
    }
    this.currentMenu = paramArrayOfString;
    if (this.currentMenu == this.mainMenuItems)
      this.hasNext = false;
    // At most four rows show, and the offset keeps the selection in view: selection 5 of 8 gives
    // offset 5 + 1 - 4 = 2.
    this.visibleCount = Math.min(this.currentMenu.length, 4);
    this.scrollOffset = (this.selectedItem < this.visibleCount ? 0 : this.selectedItem + 1 - this.visibleCount);
  }

  /**
   * Called at a transition's dark point. With pushing set it goes back one level, or resumes the
   * game from the panel at depth 0; otherwise it acts on paramString by which list is current,
   * compared by reference. Choices are matched by text from Main, so equal texts take the first
   * matching branch.
   */
  private final void handleMenuSelect(String paramString)
  {
    if (this.pushing)
    {
      if ((this.gameSession != null) && (this.panelMode) && (this.menuDepth <= 0))
      {
        openGame(false);
        this.panelMode = false;
      }
      else
      {
        setMenu(this.menuStack[(--this.menuDepth)], this.savedItems[this.menuDepth]);
        // Returning to a text page restores fadeOut, hides the left tooltip and keeps back
        // available.
        if (this.currentMenu == this.emptyItems)
          this.fadeOut = true;
        else
          this.fadeOut = false;
        if (this.fadeOut)
        {
          this.softkeysVisible = false;
          this.hasNext = true;
        }
        else
        {
          this.softkeysVisible = true;
        }
      }
      this.pushing = false;
      this.inSubMenu = false;
    }
    else if ((this.currentMenu == this.mainMenuItems) || (this.currentMenu == this.optionItems) || (this.currentMenu == this.confirmItems))
    {
      if (paramString.equals(Main.getText(1)))
      {
        if (this.scoresMenuItems == null)
        {
          this.scoresMenuItems = new String[2];
          this.scoresMenuItems[0] = Main.getText(7);
          this.scoresMenuItems[1] = Main.getText(8);
        }
        setMenu(this.scoresMenuItems, -1);
      }
      else if (paramString.equals(Main.getText(6)))
      {
        // Texts 6 and 22 both show text 16 as a scrolling prompt; accepting the first ends the
        // loop and the program, the second ends the current game.
        if (this.uploadMenu == null)
          this.uploadMenu = wrapText(Main.getText(16), 174, this.smallFont);
        setMenu(this.uploadMenu, -1);
        this.inSubMenu = true;
      }
      else if (paramString.equals(Main.getText(22)))
      {
        if (this.quitItems == null)
          this.quitItems = wrapText(Main.getText(16), this.menuBorder[0].width, this.smallFont);
        setMenu(this.quitItems, -1);
        this.inSubMenu = true;
      }
      else if (paramString.equals(Main.getText(3)))
      {
        if (this.uploadEnabled)
        {
          if (this.highscoreItems == null)
          {
            this.highscoreItems = new String[2];
            this.highscoreItems[0] = Main.getText(24);
            this.highscoreItems[1] = Main.getText(25);
          }
          setMenu(this.highscoreItems, -1);
        }
        else
        {
          // Without upload the local table goes straight to a text page.
          StringBuffer localStringBuffer = new StringBuffer();
          for (int i = 0; i < 10; i++)
          {
            localStringBuffer.append(i + 1);
            localStringBuffer.append(" ");
            localStringBuffer.append(this.highScoreNames[i]);
            localStringBuffer.append(": ");
            localStringBuffer.append(this.highScores[i]);
            localStringBuffer.append("\n");
          }
          showMessage(localStringBuffer.toString());
          setMenu(this.emptyItems, -1);
          this.fadeOut = true;
        }
      }
      else if (paramString.equals(Main.getText(4)))
      {
        setMenu(this.optionItems, -1);
      }
      else if (paramString.startsWith(Main.formatText(17, new String[] { "" })))
      {
        this.musicEnabled = (!this.musicEnabled);
        saveSettings("MS_CHAOSENGINE");
        if (this.optionItems != null) {
          this.optionItems[0] = Main.formatText(17, new String[] { this.musicEnabled ? Main.getText(19) : Main.getText(20) });
        }
        else {
          this.mainMenuItems[2] = Main.formatText(17, new String[] { this.musicEnabled ? Main.getText(19) : Main.getText(20) });
          if (this.confirmItems != null)
            this.confirmItems[1] = this.mainMenuItems[2];
        }
      }
      else if (paramString.startsWith(Main.formatText(18, new String[] { "" })))
      {
        this.sfxEnabled = (!this.sfxEnabled);
        saveSettings("MS_CHAOSENGINE");
        if (this.optionItems != null)
        {
          this.optionItems[1] = Main.formatText(18, new String[] { this.sfxEnabled ? Main.getText(19) : Main.getText(20) });
        }
        else
        {
          this.mainMenuItems[2] = Main.formatText(18, new String[] { this.sfxEnabled ? Main.getText(19) : Main.getText(20) });
          if (this.confirmItems != null)
            this.confirmItems[1] = this.mainMenuItems[2];
        }
        if (this.sfxEnabled)
        {
          // vibrate2(1000) runs when effects are switched on.
          vibrate2(1000);
        }
      }
      else
      {
        if (paramString.equals(Main.getText(2)))
        {
          if (this.infoItems == null)
          {
            this.infoItems = new String[3];
            this.infoItems[0] = Main.getText(12);
            this.infoItems[1] = Main.getText(14);
            this.infoItems[2] = Main.getText(15);
          }
          setMenu(this.infoItems, -1);
        }
        else if (paramString.equals(Main.getText(5)))
        {
          showMessage(Main.formatText(39, new String[] { midlet.getAppProperty("MIDlet-Version") }));
          setMenu(this.emptyItems, -1);
          this.fadeOut = true;
        }
      }
    }
    else if (this.currentMenu == this.infoItems)
    {
      // Info page i shows text 43 + i; the first page appends one line per control from text 71
      // on, in keyMap order when keyMap is set.
      StringBuffer localStringBuffer = new StringBuffer(Main.getText(43 + this.selectedItem));
      if (43 + this.selectedItem == 43)
      {
        if (keyMap == null)
        {
          for (int i = 0; i < 6; i++)
          {
            localStringBuffer.append(Main.getText(71 + i));
          }
        }
        else
        {
          for (int i = 0; i < keyMap.length; i++)
          {
            localStringBuffer.append(Main.getText(71 + keyMap[i]));
          }
        }
      }
      showMessage(localStringBuffer.toString());
      setMenu(this.emptyItems, -1);
      this.fadeOut = true;
    }
    else if (this.currentMenu == this.scoresMenuItems)
    {
      if (paramString.equals(Main.getText(7)))
      {
        // Both record lists show each slot's save time via formatDate, or text 10 when empty.
        // delete(0, 100) empties the buffer because StringBuffer clamps the end to its length.
        this.recordSlotItems = new String[3];
        Calendar localCalendar = Calendar.getInstance();
        StringBuffer localStringBuffer = new StringBuffer();
        if (this.recordTimes[0] != -1L)
        {
          localCalendar.setTime(new Date(this.recordTimes[0]));
          localStringBuffer.append(formatDate(localCalendar));
        }
        else localStringBuffer.append(Main.getText(10));
        this.recordSlotItems[0] = localStringBuffer.toString();

        localStringBuffer.delete(0, 100);
        if (this.recordTimes[1] != -1L)
        {
          localCalendar.setTime(new Date(this.recordTimes[1]));
          localStringBuffer.append(formatDate(localCalendar));
        }
        else localStringBuffer.append(Main.getText(10));
        this.recordSlotItems[1] = localStringBuffer.toString();

        localStringBuffer.delete(0, 100);
        if (this.recordTimes[2] != -1L)
        {
          localCalendar.setTime(new Date(this.recordTimes[2]));
          localStringBuffer.append(formatDate(localCalendar));
        }
        else localStringBuffer.append(Main.getText(10));
        this.recordSlotItems[2] = localStringBuffer.toString();
        setMenu(this.recordSlotItems, -1);
      }
      else if (paramString.equals(Main.getText(8)))
      {
        this.recordDateItems = new String[3];
        Calendar localCalendar = Calendar.getInstance();
        StringBuffer localStringBuffer = new StringBuffer();
        if (this.recordTimes[0] != -1L)
        {
          localCalendar.setTime(new Date(this.recordTimes[0]));
          localStringBuffer.append(formatDate(localCalendar));
        }
        else localStringBuffer.append(Main.getText(10));
        this.recordDateItems[0] = localStringBuffer.toString();
        localStringBuffer.delete(0, 100);
        if (this.recordTimes[1] != -1L)
        {
          localCalendar.setTime(new Date(this.recordTimes[1]));
          localStringBuffer.append(formatDate(localCalendar));
        }
        else localStringBuffer.append(Main.getText(10));
        this.recordDateItems[1] = localStringBuffer.toString();
        localStringBuffer.delete(0, 100);
        if (this.recordTimes[2] != -1L)
        {
          localCalendar.setTime(new Date(this.recordTimes[2]));
          localStringBuffer.append(formatDate(localCalendar));
        }
        else localStringBuffer.append(Main.getText(10));
        this.recordDateItems[2] = localStringBuffer.toString();
        setMenu(this.recordDateItems, -1);
      }
    }
    else if (this.currentMenu == this.recordSlotItems)
    {
      // A used slot first asks for confirmation; an empty one starts a new game bound to it.
      if (this.recordSaved[this.selectedItem] == true)
      {
        if (this.recordMenuItems == null)
          this.recordMenuItems = wrapText(Main.getText(9), this.menuBorder[0].width, this.smallFont);
        setMenu(this.recordMenuItems, -1);
        this.inSubMenu = true;
      }
      else
      {
        showOverlay();
        this.selectedRecord = this.selectedItem;
        openGame(true);
        clearIntroImages();
      }
    }
    else if (this.currentMenu == this.recordDateItems)
    {
      // Loading needs a used slot; newRecordPending makes openGame rebuild the saved state.
      if (this.recordSaved[this.selectedItem] == true)
      {
        showOverlay();
        clearIntroImages();
        this.newRecordPending = true;
        this.selectedRecord = this.selectedItem;
        openGame(true);
      }
      else
      {
        showMessage(Main.getText(11));
        setMenu(this.emptyItems, -1);
        this.fadeOut = true;
      }
    }
    else if (this.currentMenu == this.recordMenuItems)
    {
      showOverlay();
      // Popping the confirmation page restores selectedItem to the slot picked before it, which
      // then becomes selectedRecord.
      setMenu(this.menuStack[(--this.menuDepth)], this.savedItems[this.menuDepth]);
      this.pushing = false;
      this.inSubMenu = false;
      this.selectedRecord = this.selectedItem;
      openGame(true);
      clearIntroImages();
    }
    else if (this.currentMenu == this.uploadMenu)
    {
      stopLoop();
    }
    else if (this.currentMenu == this.highscoreItems)
    {
      if (paramString.equals(Main.getText(24)))
      {
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer.append(Main.getText(3)).append("\n\n");
        for (int i = 0; i < 10; i++)
        {
          localStringBuffer.append(i + 1).append(". ").append(this.highScoreNames[i]).append(": ").append(this.highScores[i]).append("\n");
        }
        showMessage(localStringBuffer.toString());
        setMenu(this.emptyItems, -1);
        this.fadeOut = true;
      }
      else if (paramString.equals(Main.getText(25)))
      {
        showLoadingOverlay();
        // Request type 2 asks for the top scores; the reply fills the text page once the worker
        // sets scoresReady.
        sendScore(2, this.gameCode, this.portalCode, "", "");
        setMenu(this.emptyItems, -1);
        this.fadeOut = true;
      }
    }
    else if (this.currentMenu == this.nameEntryItems)
    {
      showLoadingOverlay();
      lastName = playerName = new String(this.nameChars);
      // Type 1 sends the entered name with the last qualifying score.
      sendScore(1, this.gameCode, this.portalCode, playerName, String.valueOf(lastScore));
      setMenu(this.mainMenuItems, -2);
      setMenu(this.emptyItems, -1);
      this.titleText = Main.getText(25);
      this.fadeOut = true;
      this.inSubMenu = false;
    }
    else if (this.currentMenu == this.quitItems)
    {
      showOverlay();
      // Leaving the game unloads the level and rebuilds the intro art and main menu under the
      // loading overlay.
      this.gameSession.unload();
      this.gameSession = null;
      showIntro();
      showMenu(false);
      this.inSubMenu = false;
      this.selectedRecord = -1;
      hideOverlay();
    }
  }

  /**
   * Wraps to the screen width less three tooltip widths, then fits as many lineHeight rows as the
   * panel or the area below listTop allows, capped at the line count; the page starts at its top.
   */
  private final void showMessage(String paramString)
  {
    this.wrappedLines = wrapText(paramString, 176 - ((this.tooltipBase.width << 1) + this.tooltipBase.width), this.smallFont);
    if (this.panelMode)
    {
      this.visibleLines = ((this.panelHeight - (this.menuArrows[0].height << 1) - (this.menuBorder[0].height << 1) - (this.lineHeight2 << 1) - 2) / this.lineHeight);
    }
    else
    {
      this.visibleLines = ((220 - this.listTop - this.textBaseline - this.menuArrows[0].height - 2) / this.lineHeight);
    }
    this.visibleLines = ((this.visibleLines > this.wrappedLines.length) ? this.wrappedLines.length : this.visibleLines);
    this.textScroll = 0;
  }

  /**
   * Builds DD/MM HH:MM:SS with every field zero-padded to two digits and no year. Example: 5 March
   * at 09:07:03 gives "05/03 09:07:03".
   */
  public final String formatDate(Calendar paramCalendar)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int i;
    if ((i = paramCalendar.get(Calendar.DAY_OF_MONTH)) < 10)
      localStringBuffer.append(0);
    localStringBuffer.append(i);
    localStringBuffer.append('/');
    // Calendar months are zero-based
    if ((i = paramCalendar.get(Calendar.MONTH) + 1) < 10)
      localStringBuffer.append(0);
    localStringBuffer.append(i);
    localStringBuffer.append(' ');
    if ((i = paramCalendar.get(Calendar.HOUR_OF_DAY)) < 10)
      localStringBuffer.append(0);
    localStringBuffer.append(i);
    localStringBuffer.append(':');
    if ((i = paramCalendar.get(Calendar.MINUTE)) < 10)
      localStringBuffer.append(0);
    localStringBuffer.append(i);
    localStringBuffer.append(':');
    if ((i = paramCalendar.get(Calendar.SECOND)) < 10)
      localStringBuffer.append(0);
    localStringBuffer.append(i);
    return localStringBuffer.toString();
  }

  /**
   * Raises the loading panel with text 34 and paints it at once, so it shows while the calling
   * thread blocks on loading. The border strip loads on first use and splits into top and bottom
   * halves; overlayY centres the border pair plus one row on y 110.
   */
  public final void showOverlay()
  {
    this.overlayText = Main.getText(34);
    if (this.menuBorder == null)
    {
      setResourcePath("/res_0.bin");
      Sprite localSprite = new Sprite("menuBorder.png");
      this.menuBorder = localSprite.split(localSprite.width, localSprite.height >> 1);
      closeResource(false);
      this.overlayY = (110 - ((this.menuBorder[0].height << 1) + this.lineHeight2 >> 1));
    }
    this.inMenu = true;
    refresh();
    this.selectedDot = 0;
  }

  /**
   * Clearing keys drops presses made while loading.
   */
  public final void hideOverlay()
  {
    this.overlayText = null;
    this.inMenu = false;
    refresh();
    clearKeys();
  }

  /**
   * Unlike showOverlay it sets showingMessage, which makes tick wait for scoresReady and then show
   * scoreText.
   */
  public final void showLoadingOverlay()
  {
    this.overlayText = Main.getText(35);
    this.showingMessage = true;
    refresh();
    this.selectedDot = 0;
  }

  public final void hideLoadingOverlay()
  {
    this.overlayText = null;
    this.showingMessage = false;
    refresh();
    clearKeys();
  }

  private final void drawOverlay(Graphics paramGraphics)
  {
    setGraphicsColor(paramGraphics, 0);
    paramGraphics.fillRect(0, 0, 176, 220);
    setGraphicsColor(paramGraphics, 16777215);
    drawPanelText(paramGraphics, this.overlayText, this.overlayY);
    drawPageDots(paramGraphics);
  }

  /**
   * Moves the lit dot through 0 to 4 and repaints, so the loading panel visibly progresses.
   */
  public final void nextDot()
  {
    this.selectedDot = ((short)((this.selectedDot + 1) % 5));
    refresh();
  }

  /**
   * Five 8-pixel boxes 10 pixels apart from x 66 at y 208; the selected one gets a filled 5-pixel
   * centre.
   */
  public final void drawPageDots(Graphics paramGraphics)
  {
    int m = 66;
    for (int n = 0; n < 5; n++)
    {
      setGraphicsColor(paramGraphics, 10132122);
      paramGraphics.drawRect(m, 208, 8, 8);

      setGraphicsColor(paramGraphics, 13290186);
      if (n == this.selectedDot)
        paramGraphics.fillRect(m + 2, 208 + 2, 5, 5);

      m += 10;
    }
  }

  /**
   * Top border half at paramInt, the text centred in the lineHeight2 row below it in two fixed
   * colors, then the bottom half under that row. A drawing exception is printed and skipped.
   */
  public final void drawPanelText(Graphics paramGraphics, String paramString, int paramInt)
  {
    try
    {
      this.menuBorder[0].draw(paramGraphics, 88 - (this.menuBorder[0].width >> 1), paramInt);
      drawShadowText(paramGraphics, paramString, 88, paramInt + this.menuBorder[0].height + (this.lineHeight2 >> 1) - (this.textBaseline >> 1) - 1, this.lineHeight2, 14192712, 16308368, 17);
      this.menuBorder[1].draw(paramGraphics, 88 - (this.menuBorder[1].width >> 1), paramInt + this.menuBorder[0].height + this.lineHeight2);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public final void pause()
  {
    this.showingPause = true;
    refresh();
  }

  public final void resume()
  {
    this.showingPause = false;
    refresh();
    // Clearing held keys too keeps the resumed screen from reading the key that dismissed the
    // pause.
    clearKeys();
  }

  private final void drawPaused(Graphics paramGraphics)
  {
    setGraphicsColor(paramGraphics, 0);
    paramGraphics.fillRect(0, 0, 176, 220);
    setGraphicsColor(paramGraphics, 16777215);
    paramGraphics.setFont(this.smallFont);
    paramGraphics.drawString(Main.getText(40), 88, 110 - (this.textBaseline >> 1), 17);
  }

  /**
   * repaint followed by serviceRepaints makes paint finish before this returns, so changes are on
   * screen before the caller continues.
   */
  public final void refresh()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Draws the pause screen, else the loading overlay, else the screen for screenState, then the
   * two soft key tooltips. The painting flag skips a nested call and makes tick skip its frame
   * while paint runs.
   */
  public final void paint(Graphics paramGraphics)
  {
    int j;
    if (this.painting)
      return;
    this.painting = true;
    paramGraphics.setClip(0, 0, 176, 220);
    if (this.showingPause)
    {
      drawPaused(paramGraphics);
      this.painting = false;
      return;
    }
    if ((this.inMenu) || (this.showingMessage))
    {
      drawOverlay(paramGraphics);
      this.painting = false;
      return;
    }
    switch (this.screenState)
    {
    case 0:
      drawBrand(paramGraphics);
      break;
    case 2:
      drawSplashScreen(paramGraphics);
      break;
    case 5:
    case 6:
      drawIntroScreen(paramGraphics);
      break;
    case 3:
    case 7:
      drawMenu(paramGraphics);
      break;
    case 4:
      drawGame(paramGraphics);
      break;
    default:
      break;
    }

    // Tooltips show outside a game, in the panel, or in game states 7, 8, 11 and 12; with swapped
    // keys the left position shows the hasNext tooltip and the right the softkeysVisible one.
    if (((this.swappedKeys == false) && (this.softkeysVisible)) || ((this.swappedKeys == true) && (this.hasNext)))
    {
      if ((this.gameSession == null) || (this.panelMode) || (this.gameSession.state == 8) || (this.gameSession.state == 7) || (this.gameSession.state == 12) || (this.gameSession.state == 11))
      {
        j = this.panelMode ? 110 + (this.panelHeight >> 1) - this.tooltipBase.height - 1 : this.softY;
        this.tooltipBase.draw(paramGraphics, this.leftSoftX, j);
        this.tooltipIcons[(this.swappedKeys ? 1 : 0)].draw(paramGraphics, this.leftSoftX + 5, j + 14);
        // The pressed highlight shows while the matching cooldown is above 1.
        if (((this.swappedKeys == false) && (this.leftSoftCooldown > 1)) || ((this.swappedKeys == true) && (this.rightSoftCooldown > 1)))
        {
          this.selectaImage.draw(paramGraphics, this.leftSoftX + 4, j + 4);
        }
      }
    }

    if (((this.swappedKeys == false) && (this.hasNext)) || ((this.swappedKeys == true) && (this.softkeysVisible)))
    {
      if ((this.gameSession == null) || (this.panelMode) || (this.gameSession.state == 8) || (this.gameSession.state == 7) || (this.gameSession.state == 12) || (this.gameSession.state == 11))
      {
        j = this.panelMode ? 110 + (this.panelHeight >> 1) - this.tooltipBase.height - 1 : this.softY;
        this.tooltipBase.draw(paramGraphics, this.rightSoftX, j);
        this.tooltipIcons[(this.swappedKeys ? 0 : 1)].draw(paramGraphics, this.rightSoftX + 5, j + 14);
        if (((this.swappedKeys == false) && (this.rightSoftCooldown > 1)) || ((this.swappedKeys == true) && (this.leftSoftCooldown > 1)))
        {
          this.selectaImage.draw(paramGraphics, this.rightSoftX + 4, j + 4);
        }
      }
    }
    this.painting = false;
  }

  /**
   * The first pass clips to the row of height paramInt3 at paramInt2 and draws in paramInt4; the
   * second overdraws the top rows in paramInt5. Example row height 20: the top 6 pixel rows take
   * the second color. The clip returns to the full screen afterwards.
   */
  public final void drawShadowText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    paramGraphics.setFont(this.smallFont);
    setGraphicsColor(paramGraphics, paramInt4);
    paramGraphics.setClip(0, paramInt2, 176, paramInt3);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt6);

    // redraw the top quarter of the line in the second color
    paramGraphics.setClip(0, paramInt2, 176, paramInt3 / 4 + 1);
    setGraphicsColor(paramGraphics, paramInt5);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt6);
    paramGraphics.setClip(0, 0, 176, 220);
  }

  /**
   * Per frame: wait on a score request, handle the pause screen, turn a pending pause into the
   * pause screen, run the update for screenState, count down the cooldowns, start or stop sound,
   * and advance frameCounter.
   */
  public final void tick()
  {
    if (this.painting)
      return;
    if (this.showingMessage)
    {
      tickCounter += 1;
      if (tickCounter % 1 == 0)
        nextDot();
      // Nothing else runs until the worker sets scoresReady; then the reply becomes a text page
      // and the overlay closes.
      if (!scoresReady)
        return;
      showMessage(this.scoreText);
      hideLoadingOverlay();
    }
    if (this.showingPause)
    {
      // Any key dismisses the pause; sound resumes only when the game is in state 0.
      if (consumeAnyKey())
      {
        resume();
        if ((this.gameSession != null) && (this.gameSession.state == 0))
        {
          resumePausedSound();
        }
        this.paused = false;
      }
      return;
    }
    if (this.paused)
    {
      if (!this.showingMessage)
      {
        pauseSound();
        if (!this.showingMessage)
        {
          pause();
        }
        return;
      }
      this.paused = false;
    }

    switch (this.screenState)
    {
    case 0:
      tickIntro();
      break;
    case 2:
      updateSplash();
      break;
    case 5:
    case 6:
      updateIntro();
      break;
    case 3:
      updateMenu();
      break;
    case 4:
      updateGame();
      break;
    case 7:
      updateNameEntry();
      break;
    default:
      break;
    }

    if (this.leftSoftCooldown > 0)
      this.leftSoftCooldown -= 1;
    if (this.rightSoftCooldown > 0)
      this.rightSoftCooldown -= 1;
    // Sound restarts when a track is requested and has stopped, or as soon as pendingIndex differs
    // from the last one started.
    if ((!this.paused) && (this.musicEnabled) && (
      ((this.pendingIndex > -1) && (!isSoundPlaying())) || (this.pendingIndex != this.lastIndex)))
    {
      playSound(this.pendingIndex, true);
      this.lastIndex = this.pendingIndex;
    }
    else if ((!this.musicEnabled) && (isSoundPlaying()))
    {
      stopSound();
    }
    frameCounter += 1;
    if (this.paused)
    {
      if (this.showingMessage)
      {
        this.paused = false;
        return;
      }
      pauseSound();
      if (!this.showingMessage)
      {
        pause();
      }
    }
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
  }

  /**
   * Returns true when any bit of paramInt is pending and then clears every pending press, not only
   * those bits, so one press drives one action and other presses in that frame are dropped.
   */
  public static final boolean consumeKey(int paramInt)
  {
    if ((pressedKeys & paramInt) != 0)
    {
      pressedKeys = 0;
      return true;
    }
    return false;
  }

  public static final boolean consumeAnyKey()
  {
    if (pressedKeys != 0)
    {
      pressedKeys = 0;
      return true;
    }
    return false;
  }

  public static final void clearKeys()
  {
    // Also clears the held mask, so a key still down counts as released until pressed again.
    keyState = pressedKeys = 0;
  }

  /**
   * Records the mapped bit in keyState, held, and pressedKeys, waiting. With swapped keys bits 128
   * and 256 trade places, so the rest of the code sees fixed meanings, and the matching cooldown
   * starts at 5 ticks for the pressed highlight.
   */
  public final void keyPressed(int paramInt)
  {
    // ignore presses while two or more keys are already held
    int j = 0;
    // Only bits 0 to 16 are counted.
    for (int i = 0; i < 17; i++)
    {
      if ((keyState & 1 << i) != 0)
        j++;
      if (j >= 2)
      {
        return;
      }
    }
    int k;
    if ((k = mapKeyCode(paramInt)) == 128)
    {
      if (this.swappedKeys)
      {
        k = 256;
        this.rightSoftCooldown = 5;
      }
      else
      {
        this.leftSoftCooldown = 5;
      }
    }
    else if (k == 256)
    {
      if (this.swappedKeys)
      {
        k = 128;
        this.leftSoftCooldown = 5;
      }
      else
      {
        this.rightSoftCooldown = 5;
      }
    }
    keyState |= k;
    pressedKeys |= k;
  }

  public final void keyReleased(int paramInt)
  {
    int k = mapKeyCode(paramInt);
    // The soft keys clear the bit that keyPressed set for them, swapped or not.
    if (this.swappedKeys && (k == 128 || k == 256))
      k = 384 - k;
    // 384 - k swaps 128 and 256 above; k ^ 0xFFFFFFFF is the complement, clearing that bit alone.
    keyState &= (k ^ 0xFFFFFFFF);
  }

  /**
   * A black copy one pixel down and right gives the white text a drop shadow.
   */
  public static final void drawOutlinedText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setFont(Display2.smallFont);
    setGraphicsColor(paramGraphics, 0);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2 + 1, paramInt3);

    setGraphicsColor(paramGraphics, 16777215);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
  }

  /**
   * Scales by 192/256, three quarters rounded down, with a floor of 1. Example: 10 gives 1920 >> 8
   * = 7; 1 gives 0 and becomes 1.
   */
  public static final int scaledLength(int paramInt)
  {
    int i = 0;
    if ((i = paramInt * 192 >> 8) <= 0)
      i = 1;
    return i;
  }

  /**
   * Upload is enabled only by the value "1"; only then are the URL and the two codes read,
   * trimmed, from the application properties. Missing properties leave those fields null.
   */
  private final void loadHighscoreProps()
  {
    String str;
    if ((str = midlet.getAppProperty("ms-highscoreUpload")) != null)
    {
      this.uploadEnabled = str.trim().equals("1");
    }
    if (this.uploadEnabled)
    {
      if ((str = midlet.getAppProperty("ProvisionX-Highscore-Url")) != null)
        this.highscoreUrl = new String(str.trim());
      if ((str = midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null)
        this.gameCode = new String(str.trim());
      if ((str = midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null)
        this.portalCode = new String(str.trim());
    }
  }

  /**
   * Builds the body: an int type, the portal code, the game code, then name and value string
   * pairs; headerLength marks where postScores starts encoding. Type 1 carries the player name and
   * score, type 2 asks for 10 scores. The send runs on a new thread through run, which sees
   * running set and calls postScores.
   */
  private final void sendScore(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4)
  {
    try
    {
      this.requestBuffer = new ByteArrayOutputStream();
      this.requestStream = new DataOutputStream(this.requestBuffer);
      this.requestStream.writeInt(paramInt);
      this.requestStream.writeUTF(paramString2);
      this.requestStream.writeUTF(paramString1);
      this.headerLength = this.requestBuffer.size();
      switch (paramInt)
      {
      case 1:
        this.requestStream.writeUTF("playerName");
        this.requestStream.writeUTF(paramString3);
        this.requestStream.writeUTF("scoreGroup");
        this.requestStream.writeUTF("score");
        this.requestStream.writeUTF("score");
        this.requestStream.writeUTF(paramString4);
        break;
      case 2:
        this.requestStream.writeUTF("ap-numReturnedScores");
        this.requestStream.writeUTF(String.valueOf(10));
        break;
      default:
        break;
      }
      // Cleared before the thread starts so tick waits for this request's reply.
      scoresReady = false;
      new Thread(this).start();
      nextDot();
      // uploadSucceeded is set as soon as the request is queued, before any reply arrives.
      if (paramInt == 1)
        uploadSucceeded = true;
    }
    catch (Exception localException)
    {
      if (paramInt == 1)
        uploadSucceeded = false;
      // A request that cannot be built, such as one with a code property missing, shows string
      // 31 and releases the wait overlay.
      this.scoreText = Main.getText(31);
      scoresReady = true;
    }
  }

  /**
   * Encodes, posts and parses on the worker thread; every exit shown leaves text in scoreText and
   * sets scoresReady, so the waiting tick can continue.
   */
  private final void postScores()
  {
    try
    {
      byte[] arrayOfByte = this.requestBuffer.toByteArray();

      // everything after the header is XORed with the shared key
      if ("SCORE_KEY_PLACEHOLDER".length() > 0)
      {
        // Each byte from headerLength on is XORed with the key byte at its own index modulo the
        // key length, so the key lines up with absolute positions, not with the start of the body.
        byte[] arrayOfByte2 = "SCORE_KEY_PLACEHOLDER".getBytes();
        int i = this.headerLength;
        for (int j = i; j < arrayOfByte.length; j++)
        {
          arrayOfByte[j] = (byte)(arrayOfByte[j] ^ arrayOfByte2[(j % arrayOfByte2.length)]);
        }
      }
      this.requestBuffer.close();
      this.requestStream.close();
      instance.nextDot();
      // The third argument asks for timeout exceptions on the connection.
      HttpConnection localHttpConnection = (HttpConnection)Connector.open(this.highscoreUrl, Connector.READ_WRITE, true);
      localHttpConnection.setRequestMethod("POST");
      localHttpConnection.setRequestProperty("Content-Length", Integer.toString(arrayOfByte.length));
      localHttpConnection.setRequestProperty("Connection", "close");

      OutputStream localOutputStream = localHttpConnection.openOutputStream();
      localOutputStream.write(arrayOfByte);
      localOutputStream.flush();
      localOutputStream.close();
      DataInputStream localResponseStream = localHttpConnection.openDataInputStream();
      // The reply is read fully into memory before parsing.
      if (localHttpConnection.getResponseCode() == HttpConnection.HTTP_OK)
      {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        int k = 0;
        while ((k = localResponseStream.read()) != -1)
        {
          localByteArrayOutputStream.write(k);
        }
        byte[] arrayOfByte1 = localByteArrayOutputStream.toByteArray();
        localByteArrayOutputStream.close();
        localResponseStream.close();
        InputStream localInputStream = new ByteArrayInputStream(arrayOfByte1);
        DataInputStream localDataInputStream = new DataInputStream(localInputStream);
        // Reply layout: a skipped long, a status int where 1 leads on, an int shown after text 32
        // unless it is -1, a skipped string, a count capped at 10, then that many pairs of strings
        // shown as numbered rows.
        localDataInputStream.readLong();
        int n = localDataInputStream.readInt();
        if (n == 1)
        {
          int i1 = localDataInputStream.readInt();
          localDataInputStream.readUTF();
          int i2 = localDataInputStream.readInt();
          if (i2 > 10)
            i2 = 10;
          this.scoreText = "";
          if (i1 != -1)
          {
            this.scoreText += Main.texts[32] + i1 + "\n\n";
          }
          else
          {
            this.scoreText += "";
          }
          for (int i3 = 0; i3 < i2; i3++)
          {
            this.scoreText += i3 + 1 + ". " + localDataInputStream.readUTF() + " " + localDataInputStream.readUTF() + "\n";
          }

          // An empty list shows text 27.
          if (i2 <= 0)
            this.scoreText += Main.getText(27);
          scoresReady = true;
        }
        else
        {
          this.scoreText = Main.getText(31);
          scoresReady = true;
        }
      }
      else
      {
        this.scoreText = Main.getText(31);
        scoresReady = true;
      }
      if (localHttpConnection != null)
        localHttpConnection.close();
    }
    catch (Exception localException)
    {
      this.scoreText = Main.getText(31);
      scoresReady = true;
    }
  }

  /**
   * Returns the first slot whose score paramInt strictly beats, or -1; only a qualifying score is
   * kept in lastScore for the later insertion. Example table 50, 40, 30: 40 returns 2 and 45
   * returns 1.
   */
  public final int findScoreSlot(int paramInt)
  {
    for (int i = 0; i < this.highScores.length; i++)
    {
      if (paramInt > this.highScores[i])
      {
        lastScore = paramInt;
        return i;
      }
    }
    return -1;
  }

  public static final InputStream openResource(String paramString)
  {
    // getResourceAsStream returns null for a missing entry.
    return midlet.getClass().getResourceAsStream(paramString);
  }

  public static final void setResourcePath(String paramString)
  {
    try
    {
      resourcePath = paramString;
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Reads the named entry under resourcePath whole; path "/res_0.bin" and name "a.png" open
   * "/res_0.bin/a.png". Any failure, a missing entry included, returns null. While a loading panel
   * is up each call advances the dots.
   */
  public static final byte[] readResource(String paramString)
  {
    if ((instance.inMenu) || (instance.showingMessage))
      instance.nextDot();
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      InputStream localInputStream = openResource(resourcePath + "/" + paramString);
      int i = 0;
      while ((i = localInputStream.read()) != -1)
        localByteArrayOutputStream.write(i);
      localInputStream.close();
      return localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  public static final void closeResource(boolean paramBoolean)
  {
    if (resourceStream != null)
    {
      if (paramBoolean)
        resourcePath = "";
      try
      {
        resourceStream.close();
        resourceStream = null;
      }
      catch (Exception localException)
      {
      }
      System.gc();
    }
  }

  /**
   * Record 1 holds the music and effects flags; record 2 the upload flag, last score, last name,
   * player name and ten score and name pairs; record 3, per slot, a save time (-1 when empty) and,
   * for used slots, a level int and both actor states. Returns true only when the store has a
   * record and reading ends without exception.
   */
  public final boolean loadRecords(String paramString)
  {
    boolean bool = false;
    RecordStore localRecordStore = null;
    try
    {
      if ((localRecordStore = RecordStore.openRecordStore(paramString, true)).getNumRecords() > 0)
      {
        // load audio settings
        byte[] arrayOfByte = localRecordStore.getRecord(1);
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        setSoundOption(0, localDataInputStream.readBoolean());
        setSoundOption(1, localDataInputStream.readBoolean());
        localDataInputStream.close();
        localByteArrayInputStream.close();
        // load highscores
        if (localRecordStore.getNumRecords() > 1)
        {
          arrayOfByte = localRecordStore.getRecord(2);
          localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          localDataInputStream = new DataInputStream(localByteArrayInputStream);
          uploadSucceeded = localDataInputStream.readBoolean();
          lastScore = localDataInputStream.readInt();
          lastName = localDataInputStream.readUTF();
          playerName = localDataInputStream.readUTF();
          for (int i = 0; i < 10; i++)
          {
            this.highScores[i] = localDataInputStream.readInt();
            this.highScoreNames[i] = localDataInputStream.readUTF();
          }
        }
        // load saved games
        if (localRecordStore.getNumRecords() > 2)
        {
          arrayOfByte = localRecordStore.getRecord(3);
          localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
          localDataInputStream = new DataInputStream(localByteArrayInputStream);
          for (int i = 0; i < this.recordTimes.length; i++)
          {
            this.recordTimes[i] = localDataInputStream.readLong();
            if (this.recordTimes[i] != -1L)
            {
              // The level int is narrowed through byte before it is stored.
              this.recordScores[i] = ((byte)localDataInputStream.readInt());
              this.recordBoardA[i] = Actor.load(localDataInputStream);
              this.recordBoardB[i] = Actor.load(localDataInputStream);
              this.recordSaved[i] = true;
            }
          }
        }
        localDataInputStream.close();
        localByteArrayInputStream.close();
        bool = true;
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      // A record that fails to read still closes the store.
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
    }
    return bool;
  }

  /**
   * Writes records in the order 1, 2, 3: on a fresh store addRecord hands out ids 1, 2, 3 in that
   * order, matching what loadRecords reads, and existing ids are overwritten with setRecord. With
   * paramBoolean true the slots are written too; for the slot in play the live level and actors
   * are saved and copied into the cached arrays.
   */
  public final boolean saveRecords(String paramString, boolean paramBoolean)
  {
    long l1 = System.currentTimeMillis();
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(paramString, true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // save audio settings
      localDataOutputStream.writeBoolean(this.musicEnabled);
      localDataOutputStream.writeBoolean(this.sfxEnabled);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      if (localRecordStore.getNumRecords() > 0) {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      else {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      // save highscores
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeBoolean(uploadSucceeded);
      localDataOutputStream.writeInt(lastScore);
      localDataOutputStream.writeUTF(lastName);
      localDataOutputStream.writeUTF(playerName);
      for (int i = 0; i < 10; i++)
      {
        localDataOutputStream.writeInt(this.highScores[i]);
        localDataOutputStream.writeUTF(this.highScoreNames[i]);
      }
      arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      if (localRecordStore.getNumRecords() > 1) {
        localRecordStore.setRecord(2, arrayOfByte, 0, arrayOfByte.length);
      }
      else {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      if (paramBoolean)
      {
        // save saved games
        localByteArrayOutputStream = new ByteArrayOutputStream();
        localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        for (int i = 0; i < this.recordTimes.length; i++)
        {
          localDataOutputStream.writeLong(this.recordTimes[i]);
          // An empty slot writes only its time; a used slot adds its level int and both board
          // arrays.
          if (this.recordSaved[i] == true)
          {
            if ((i == this.selectedRecord) && (this.gameSession != null))
            {
              localDataOutputStream.writeInt(this.gameSession.levelIndex);
              this.recordScores[this.selectedRecord] = this.gameSession.levelIndex;
              this.recordBoardA[this.selectedRecord] = this.gameSession.leftUnit.save(localDataOutputStream);
              this.recordBoardB[this.selectedRecord] = this.gameSession.rightUnit.save(localDataOutputStream);
            }
            else
            {
              localDataOutputStream.writeInt(this.recordScores[i]);
              for (int j = 0; j < this.recordBoardA[i].length; j++)
              {
                localDataOutputStream.writeInt(this.recordBoardA[i][j]);
              }
              for (int j = 0; j < this.recordBoardB[i].length; j++)
              {
                localDataOutputStream.writeInt(this.recordBoardB[i][j]);
              }
            }
          }
        }
        arrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
        localByteArrayOutputStream.close();
        if (localRecordStore.getNumRecords() > 2)
        {
          localRecordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
        }
        else
        {
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
      }
      localRecordStore.closeRecordStore();
      long l2;
      if ((l2 = System.currentTimeMillis() - l1) < 0L) {
        Thread.sleep(0L - l2);
      }
      return true;
    }
    catch (Exception localException)
    {
      // A write that fails still closes the store.
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
    }
    return false;
  }

  /**
   * Rewrites only record 1 with the two audio flags, creating it on an empty store.
   */
  public final boolean saveSettings(String paramString)
  {
    long l1 = System.currentTimeMillis();
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore(paramString, true);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // save audio settings
      localDataOutputStream.writeBoolean(this.musicEnabled);
      localDataOutputStream.writeBoolean(this.sfxEnabled);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      if (localRecordStore.getNumRecords() > 0) {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }
      else {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      localRecordStore.closeRecordStore();
      long l2;
      if ((l2 = System.currentTimeMillis() - l1) < 0L) {
        Thread.sleep(0L - l2);
      }
      return true;
    }
    catch (Exception localException)
    {
      // A write that fails still closes the store.
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
    }
    return false;
  }

  /**
   * Splits text into trimmed lines no wider than paramInt pixels in paramFont. Each outer pass
   * starts a line at j and extends it one break at a time via nextBreak, keeping the last
   * candidate that fit; a newline ends the line and is skipped. A first word that alone is too
   * wide is cut to the longest prefix that fits.
   */
  public static final String[] wrapText(String paramString, int paramInt, Font paramFont)
  {
    Vector localVector = new Vector();
    int j = 0;
    int k = paramString.length();
    String str1 = null;
    int i;
    do
    {
      i = j;
      int m = paramString.indexOf('\n', i);
      do
      {
        int n = i;
        String str2 = str1;
        i = nextBreak(paramString, i);
        if ((m > -1) && (m < i))
        {
          i = m;
        }
        str1 = paramString.substring(j, i).trim();
        // The candidate is too wide: fall back to the previous text and its end index n.
        if (paramFont.stringWidth(str1) > paramInt)
        {
          // a single word that is too wide is cut to fit
          if (n == j)
          {
            // The search starts one character short of the word; if no prefix fits, the whole word
            // stays as the line.
            for (int i1 = str1.length() - 1; i1 > 0; i1--)
            {
              String str3 = str1.substring(0, i1);
              if (paramFont.stringWidth(str3) <= paramInt)
              {
                i = n + i1;
                str1 = str3;
                break;
              }
            }
            break;
          }
          i = n;
          str1 = str2;
          break;
        }
        // Reaching the newline ends the line and steps past the newline character.
        if (i == m)
        {
          i++;
          break;
        }
      } while (i < k);
      localVector.addElement(str1);
      j = i;
    } while (i < k);
    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);
    return arrayOfString;
  }

  /**
   * Returns the end of the next line candidate from paramInt: just past the next space, or the
   * string end, but stopping before any CJK-range character on the way. A CJK character at
   * paramInt is its own break, so such text can wrap between any two characters.
   */
  private static final int nextBreak(String paramString, int paramInt)
  {
    char c = paramString.charAt(paramInt);
    if (isCjk(c)) {
      return paramInt + 1;
    }
    int i;
    // A space is stepped over here only when it sits at index 0 of the string.
    while ((i = paramString.indexOf(' ', paramInt)) == 0)
    {
      paramInt++;
    }
    i = i == -1 ? paramString.length() : i + 1;
    for (int j = paramInt + 1; j < i; j++)
    {
      if (isCjk(paramString.charAt(j)))
      {
        return j;
      }
    }
    return i;
  }

  // characters that may break a line anywhere
  private static final boolean isCjk(int paramInt)
  {
    // The ranges are U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF, which include the
    // CJK blocks, compatibility ideographs and full-width forms.
    return ((paramInt >= 11904) && (paramInt < 44032)) || ((paramInt >= 63744) && (paramInt < 64256)) || ((paramInt >= 65280) && (paramInt < 65504));
  }
}
