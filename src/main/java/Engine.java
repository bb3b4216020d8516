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

public final class Engine
  extends Display2
  implements Runnable, CommandListener
{
  public static Engine instance;
  public boolean paused;
  public boolean running;
  private boolean painting;
  public boolean started;
  public boolean inMenu;
  public boolean showingMessage;
  public String overlayText;
  public short selectedDot;
  public boolean showingPause;
  public static int frameCounter;
  public static int tickCounter;
  public static Random random = new Random();

  public int screenState = -1;
  private Sprite currentImage;
  private Sprite gluImage;
  private Sprite bitmapImage;
  private Sprite[] brandImages;
  private Sprite splashImage;
  private Sprite introImage;
  private Sprite menuLogo;
  private String[] scrollLines;
  private int scrollY;
  public int scrollSpeed = 1;

  private int lineSpacing = 2;
  private int highlightIndex;
  private int highlightAlpha = -1;
  private int highlightFade = -1;
  private int dimFade = -1;
  private boolean buttonLeftVisible;
  private boolean buttonRightVisible;
  private int frameTimer;
  private int brandIndex;
  private int brandCount;
  public int overlayY;
  public GameLevel gameSession;
  public boolean[] recordSaved = { false, false, false };
  public long[] recordTimes = { -1, -1, -1 };
  public int[] recordScores = new int[3];
  public int[][] recordBoardA = new int[3][8];
  public int[][] recordBoardB = new int[3][8];
  public int selectedRecord = -1;
  public boolean newRecordPending;
  private static DataInputStream resourceStream;
  private static String resourcePath = "";

  public int[] highScores = new int[10];
  public String[] highScoreNames = new String[10];
  public static String playerName = Main.texts[33];
  private static String lastName = "";
  private static int lastScore;
  private boolean uploadEnabled;
  public static boolean scoresReady = false;
  public static boolean uploadSucceeded = true;
  private String highscoreUrl;
  private String gameCode;
  private String portalCode;
  private String scoreText;
  private ByteArrayOutputStream requestBuffer;
  private DataOutputStream requestStream;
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
  public String[][] menuStack = new String[5][0];
  public String[] titleStack = new String[5];
  public int selectedItem = -1;
  public int progressA;
  public int progressB;
  public int stepA;
  public int stepB;
  public boolean transitioning;
  public boolean inSubMenu;
  public int transitionPhase;
  private String[] wrappedLines;
  private int textScroll;
  private int fadeLevel;
  public int visibleLines;
  private boolean fadeOut;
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
  public int menuDepth;
  public int[] savedItems;
  public int scrollOffset;
  public int visibleCount;
  public int listTop;
  public int lineHeight2;
  public int titleY;
  public boolean panelMode;
  public int panelHeight;
  public boolean pushing;
  public boolean softkeysVisible;
  public boolean hasNext;
  public int leftSoftX;
  public int rightSoftX;
  public int softY;
  public int leftSoftCooldown;
  public int rightSoftCooldown;
  public boolean swappedKeys;
  private static int keyState;
  public static int pressedKeys;
  public static Display display;
  public static MIDlet midlet;
  public int pendingIndex;
  public int lastIndex;
  private int comboStep;
  private boolean cheatOn;

  public Engine(Main main)
  {
    this.menuDepth = -1;
    this.savedItems = new int[5];
    this.emptyItems = new String[0];
    this.pendingIndex = -1;
    this.lastIndex = -1;
    this.comboStep = 0;
    this.cheatOn = false;

    midlet = main;
    display = Display.getDisplay(main);
    if ((display.getCurrent() == null) || (!display.getCurrent().equals(this)))
      display.setCurrent(this);
    instance = this;
    new Thread(this).start();
  }

  public final void initialize()
  {
    this.lineHeight2 = (this.textBaseline + 6);
    showOverlay();

    String skPos = midlet.getAppProperty("ms-skPos");
    if (skPos != null)
      this.swappedKeys = skPos.trim().equals("1");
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

  public static final int randomMod(int bound)
  {
    return random.nextInt() % bound;
  }

  public static final int randomAbs(int bound)
  {
    return Math.abs(random.nextInt() % bound);
  }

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

  public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    return (orientation(x1, y1, x2, y2, x3, y3) * orientation(x1, y1, x2, y2, x4, y4) <= 0) && (orientation(x3, y3, x4, y4, x1, y1) * orientation(x3, y3, x4, y4, x2, y2) <= 0);
  }

  public static final int orientation(int x1, int y1, int x2, int y2, int px, int py)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int pdx = px - x1;
    int pdy = py - y1;
    return (dx * pdy > dy * pdx) ? 1 : (dx * pdy < dy * pdx) ? -1 : ((dx * pdx >= 0) && (dy * pdy >= 0)) ? ((dx * dx + dy * dy < pdx * pdx + pdy * pdy) ? 1 : 0) : -1;
  }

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

  public static final boolean circleIntersectsBox(int left, int top, int right, int bottom, int cx, int cy, int radius)
  {
    int radiusSq = radius * radius;
    int rightGap = right - cx;
    int bottomGap = bottom - cy;
    int leftGap = left - cx;
    int topGap = top - cy;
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
    this.running = true;
    while (this.running)
    {
      long l1 = System.currentTimeMillis();
      try
      {
        tick();
        refresh();
        long l2 = System.currentTimeMillis() - l1;
        if (l2 < 50L)
        {
          Thread.sleep(50 - (int)l2);
        }
      }
      catch (Exception ex)
      {
      }
    }
    stopSound();
    midlet.notifyDestroyed();
  }

  private final void loadBrandImages()
  {
    setResourcePath("/res_0.bin");
    int i = 0;
    boolean probing = true;
    try {
      while (probing)
      {
        if (readResource("brand" + i + ".png") == null)
        {
          probing = false;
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
    } catch (Exception ex) {
    }
    this.bitmapImage = new Sprite("bitmap.png");
    this.gluImage = new Sprite("glu.png");
    if (this.brandIndex == -1)
      this.currentImage = this.gluImage;
    this.frameTimer = 0;
    this.screenState = 0;
    closeResource(false);
  }

  private final void tickIntro()
  {
    this.frameTimer += 1;
    if (this.frameTimer >= 40)
      advanceBrand();
  }

  private final void advanceBrand()
  {
    if (this.currentImage == this.bitmapImage)
    {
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

  private final void drawBrand(Graphics graphics)
  {
    setGraphicsColor(graphics, 0);
    graphics.fillRect(0, 0, 176, 220);
    this.currentImage.draw(graphics, 88 - (this.currentImage.width >> 1), 110 - (this.currentImage.height >> 1));
  }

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

  private final void updateIntro()
  {
    if (consumeKey(128))
    {
      showMenu(false);
      this.introImage = null;
      return;
    }
    this.scrollY -= this.scrollSpeed;
    if ((this.screenState == 5) && (this.scrollY == this.introImage.height - this.textBaseline - this.scrollLines.length * (this.textBaseline + this.lineSpacing)))
    {
      this.screenState = 6;
      this.frameTimer = frameCounter;
    }
    else if (this.screenState == 6)
    {
      this.buttonLeftVisible = false;
      this.buttonRightVisible = false;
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

  private final void drawIntroScreen(Graphics graphics)
  {
    try
    {
      setGraphicsColor(graphics, 0);
      graphics.fillRect(0, 0, 176, 220);
      if (this.screenState == 5)
      {
        drawScrollLines(graphics, this.scrollY, this.introImage.height);
        if ((frameCounter & 0x4) != 0)
        {
          drawArrow(graphics, this.swappedKeys ? 168 : 5, 206, 8, 1);
        }
      }
      drawTitleLogo(graphics);
      if (this.screenState == 6)
      {
        if (this.buttonRightVisible == true)
        {
          drawMenu(graphics);
        }
        if (this.buttonLeftVisible == true)
        {
          setGraphicsColor(graphics, 16777215);
          graphics.fillRect(0, 0, 176, 220);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void setScrollLines(String[] lines)
  {
    this.scrollLines = lines;
    this.highlightFade = 0;
    this.dimFade = 16777215;
    this.highlightAlpha = -1;
    this.highlightIndex = -1;
    this.scrollY = 220;
    this.scrollSpeed = 1;
  }

  public final void drawScrollLines(Graphics graphics, int startY, int topY)
  {
    graphics.setFont(this.smallFont);
    for (int i = 0; i < this.scrollLines.length; i++)
    {
      if ((startY + i * (this.textBaseline + this.lineSpacing) > topY - this.textBaseline) && (startY + i * (this.textBaseline + this.lineSpacing) <= 220 - this.textBaseline))
      {
        if ((startY + i * (this.textBaseline + this.lineSpacing) > 220 - (this.textBaseline + this.lineSpacing)) && (startY + i * (this.textBaseline + this.lineSpacing) <= 220) && (this.highlightIndex != i) && (this.highlightIndex == -1))
        {
          this.highlightIndex = i;
          this.highlightFade = 0;
        }
        else if ((startY + i * (this.textBaseline + this.lineSpacing) > topY - this.textBaseline) && (startY + i * (this.textBaseline + this.lineSpacing) <= topY + (this.textBaseline >> 1)) && (this.highlightAlpha != i))
        {
          this.highlightAlpha = i;
          this.dimFade = 16777215;
        }

        if (i == this.highlightIndex)
        {
          this.highlightFade += 1579032;
          setGraphicsColor(graphics, this.highlightFade);
          if ((this.highlightFade >= 16777215) || (this.highlightFade < 0))
          {
            setGraphicsColor(graphics, 16777215);
            this.highlightFade = 16777215;
            this.highlightIndex = -1;
          }
        }
        else if (i == this.highlightAlpha)
        {
          this.dimFade -= 1579032;
          setGraphicsColor(graphics, this.dimFade);
          if (this.dimFade <= 0)
          {
            setGraphicsColor(graphics, 0);
            this.dimFade = 16777215;
            this.scrollLines[i] = "";
          }
        }
        else
        {
          setGraphicsColor(graphics, 16777215);
        }
        graphics.drawString(this.scrollLines[i], 88, startY + i * (this.textBaseline + this.lineSpacing), 17);
      }
    }
  }

  private final void drawTitleLogo(Graphics graphics)
  {
    if ((this.screenState == 3) || (this.screenState == 7))
    {
      setGraphicsColor(graphics, 0);
      graphics.fillRect(0, 0, 176, 220);
    }
    if ((this.screenState == 3) || (this.screenState == 7) || ((this.screenState == 6) && (this.buttonRightVisible == true)))
    {
      this.menuLogo.draw(graphics, 88 - (this.menuLogo.width >> 1), 0);
    }
    else
    {
      if (this.screenState != 3)
        this.introImage.draw(graphics, 88 - (this.introImage.width >> 1), 0);
    }
  }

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

  private final void updateSplash()
  {
    if (consumeAnyKey())
    {
      releaseImages();
      startMenuSetup();
    }
  }

  private final void drawSplashScreen(Graphics graphics)
  {
    setGraphicsColor(graphics, 0);
    graphics.fillRect(0, 0, 176, 220);
    this.splashImage.draw(graphics, 88 - (this.splashImage.width >> 1), 110 - (this.splashImage.height >> 1));
    if ((frameCounter & 0x4) != 0)
    {
      drawOutlinedText(graphics, Main.getText(36), 88, 220 - (this.textBaseline << 1), 17);
    }
  }

  private final void openGame(boolean newGame)
  {
    if ((this.gameSession != null) && (!newGame))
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
      this.gameSession.levelIndex = ((byte)this.recordScores[this.selectedRecord]);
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

  private final void updateGame()
  {
    this.gameSession.tick(keyState);
  }

  private final void drawGame(Graphics graphics)
  {
    this.gameSession.render(graphics);
  }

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

  private final void updateNameEntry()
  {
    String previousName = new String(this.nameChars);
    if ((!this.transitioning) && (consumeKey(2)))
    {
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

    if (!previousName.equals(new String(this.nameChars)))
      this.currentMenu[(this.currentMenu.length - 1)] = new String(this.nameChars);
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
            showOverlay();
            lastName = new String(this.nameChars);
            int j = 0;
            // insert the new score into the sorted table
            while (j < this.highScoreNames.length)
            {
              if (lastScore > this.highScores[j])
              {
                for (int i = this.highScoreNames.length - 2; i >= j; i--)
                {
                  this.highScoreNames[(i + 1)] = this.highScoreNames[i];
                  this.highScores[(i + 1)] = this.highScores[i];
                }
                this.highScores[j] = lastScore;
                this.highScoreNames[j] = (playerName = lastName);
                break;
              }
              j++;
            }

            saveRecords("MS_CHAOSENGINE", false);
            showMenu(false);
            setMenu(this.mainMenuItems, -2);
            StringBuffer sb = new StringBuffer();
            for (int k = 0; k < 10; k++)
            {
              sb.append(k + 1).append(". ").append(this.highScoreNames[k]).append(": ").append(this.highScores[k]).append("\n");
            }
            showMessage(sb.toString());
            setMenu(this.emptyItems, -1);
            this.titleText = Main.getText(24);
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

  public final void showMenu(boolean pausePanel)
  {
    loadMenuImages();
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
    if (!pausePanel)
    {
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

  public final void loadMenuImages()
  {
    setResourcePath("/res_0.bin");
    Sprite sheet = null;
    if (this.menuArrows == null)
    {
      sheet = new Sprite("menuArrows.png");
      this.menuArrows = sheet.split(sheet.width >> 1, sheet.height);
    }
    if (this.menuLogo == null)
      this.menuLogo = new Sprite("menuLogo.png");
    if (this.selectionArrows == null)
    {
      sheet = new Sprite("menuSelectionArrows.png");
      this.selectionArrows = sheet.split(sheet.width >> 1, sheet.height);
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

  public final void releaseMenuImages()
  {
    this.selectionArrows = null;
    this.menuLogo = null;
  }

  private final void updateMenu()
  {
    if ((!this.transitioning) && (this.inSubMenu))
    {
      if (this.leftSoftCooldown <= 0) {
        this.leftSoftCooldown = 4;
      }
      if (this.rightSoftCooldown <= 0) {
        this.rightSoftCooldown = 4;
      }
    }
    // a key sequence on the text pages toggles the hidden options
    if ((this.currentMenu == this.emptyItems) && ((this.titleText.equals(Main.getText(5))) || ((this.gameSession != null) && (this.titleText.equals(Main.getText(12)))))) {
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
      if ((pressedKeys != 0) && (i > 0) && (this.comboStep == i)) {
        this.comboStep = 0;
      }
      if ((this.cheatOn) && (this.gameSession != null) && (this.titleText.equals(Main.getText(12)))) {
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
        if (this.scrollOffset < this.currentMenu.length - 4)
          this.scrollOffset += 1;
      }
      else if (this.selectedItem < this.currentMenu.length - 1)
      {
        this.selectedItem += 1;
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

  private final void drawMenu(Graphics graphics)
  {
    graphics.setFont(this.smallFont);
    if (!this.panelMode)
    {
      if ((this.screenState == 3) || (this.screenState == 7)) {
        drawTitleLogo(graphics);
      }
    }
    else
    {
      drawGame(graphics);
      setGraphicsColor(graphics, 0);
      graphics.fillRect(0, 110 - (this.panelHeight >> 1) - 3, 176, this.panelHeight + 6);
    }

    drawPanelText(graphics, this.titleText, this.titleY);
    int arrowTop = this.titleY + (this.menuBorder[0].height << 1) + this.lineHeight2;
    if ((!this.transitioning) && (((!this.fadeOut) && (this.scrollOffset > 0)) || ((this.fadeOut) && (this.textScroll > 0))))
    {
      arrowTop += (this.lineHeight2 >> 1) - (this.menuArrows[0].height >> 1);
      this.menuArrows[0].draw(graphics, 88 - (this.menuArrows[0].width >> 1), arrowTop);
    }

    if ((!this.transitioning) && (((!this.fadeOut) && (this.scrollOffset < this.currentMenu.length - this.visibleCount)) || ((this.fadeOut) && (this.textScroll < this.wrappedLines.length - this.visibleLines))))
    {
      int rowStep = this.fadeOut ? this.lineHeight : this.lineHeight2 + 3;
      int halfBaseline = this.textBaseline >> 1;
      int rows = this.fadeOut ? this.visibleLines + 1 : this.visibleCount;

      this.menuArrows[1].draw(graphics, 88 - (this.menuArrows[0].width >> 1), arrowTop + 3 + rows * rowStep + halfBaseline);
    }
    if (!this.fadeOut)
    {
      int row = this.scrollOffset;
      for (int i = 0; i < this.visibleCount; i++)
      {
        String item = this.currentMenu[row];
        int stringWidth = this.smallFont.stringWidth(item);
        int rowY = this.listTop + i * this.lineHeight2;

        // the last row of the name entry screen shows the editable characters
        if ((this.screenState == 7) && (row == this.currentMenu.length - 1))
        {
          int cellX = 38;
          int cellWidth = 100 / this.nameChars.length;

          if (!this.transitioning)
          {
            drawArrow(graphics, 31, rowY + (this.textBaseline >> 1) - 3, 6, 3);
            drawArrow(graphics, 143, rowY + (this.textBaseline >> 1) - 3, 6, 1);
          }

          for (int j = 0; j < this.nameChars.length; j++)
          {
            if ((!this.transitioning) && (j == this.cursorPos))
            {
              drawArrow(graphics, cellX + (cellWidth >> 1) - 3 - 1, rowY - 5, 6, 0);
              drawArrow(graphics, cellX + (cellWidth >> 1) - 3 - 1, rowY + this.textBaseline + 2, 6, 2);
            }

            int charWidth = this.smallFont.stringWidth(String.valueOf(this.nameChars[j]));
            int offset = cellWidth - charWidth >> 1;
            int charX = cellX + offset;
            drawShadowText(graphics, String.valueOf(this.nameChars[j]), charX, rowY, this.lineHeight2, this.progressA, this.progressB, 20);

            charX += charWidth;
            offset += charWidth;
            cellX = charX + (offset < cellWidth ? cellWidth - offset : 0);
          }
        }
        else
        {
          drawShadowText(graphics, item, 88, rowY, this.lineHeight2, this.progressA, this.progressB, 17);
        }
        if ((row == this.selectedItem) && (!this.transitioning) && (this.currentMenu.length > 1) && (this.screenState != 7) && (!this.inSubMenu))
        {
          this.selectionArrows[0].draw(graphics, 88 - (stringWidth >> 1) - 2 - this.selectionArrows[0].width, rowY + (this.textBaseline >> 1) - (this.selectionArrows[0].height >> 1) + 1);
          this.selectionArrows[1].draw(graphics, 88 + (stringWidth >> 1) + 2, rowY + (this.textBaseline >> 1) - (this.selectionArrows[1].height >> 1) + 1);
        }

        row++;
      }
    }
    else
    {
      graphics.setClip(0, 0, 176, 220);
      setGraphicsColor(graphics, this.fadeLevel);
      graphics.setFont(this.smallFont);
      int line = this.textScroll;
      int lineY = this.titleY + (this.menuBorder[0].height << 1) + this.lineHeight2 + 3;
      for (int i = 0; i < this.visibleLines; i++)
      {
        lineY += this.lineHeight;
        graphics.drawString(this.wrappedLines[line], 88, lineY, 17);
        line++;
      }
    }
  }

  public final void drawArrow(Graphics graphics, int x, int y, int size, int direction)
  {
    int width = size;
    int rows = (size >> 1) + 1;
    setGraphicsColor(graphics, 16777215);
    switch (direction)
    {
    case 0:
    {
      int rowY = y + rows;
      for (int k = 0; k < rows; k++)
      {
        graphics.drawLine(x, rowY, x + width, rowY);
        rowY--;
        x++;
        width -= 2;
        if (width < 0) width = 1;
      }
      break;
    }
    case 1:
    {
      for (int k = 0; k < size; k++)
      {
        graphics.drawLine(x, y, x, y + width);
        y++;
        x++;
        width -= 2;
        if (width < 0) {
          break;
        }
      }
      break;
    }
    case 2:
    {
      for (int k = 0; k < rows; k++)
      {
        graphics.drawLine(x, y, x + width, y);
        y++;
        x++;
        width -= 2;
        if (width < 0) width = 1;
      }
      break;
    }
    case 3:
    {
      for (int k = 0; k < size; k++)
      {
        graphics.drawLine(x, y, x, y + width);
        y++;
        x--;
        width -= 2;
        if (width < 0) {
          break;
        }
      }
      break;
    }
    }
  }

  public final void drawButton(Graphics graphics, int x, int y, int width, int height, boolean orange)
  {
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

  // selection -1 pushes a submenu, -2 resets to a root menu, otherwise returns to a stored menu with that selection
  public final void setMenu(String[] items, int selection)
  {
    if (selection == -1)
    {
      this.savedItems[this.menuDepth] = this.selectedItem;
      this.titleStack[this.menuDepth] = this.titleText;
      if (items == this.newGameItems)
        this.titleText = Main.getText(28);
      else if (items == this.mainMenuItems)
        this.titleText = Main.getText(0);
      else if (items == this.nameEntryItems)
        this.titleText = Main.getText(30);
      else if (items == this.confirmItems)
        this.titleText = Main.getText(21);
      else
        this.titleText = this.currentMenu[this.selectedItem];
      this.menuStack[(this.menuDepth++)] = this.currentMenu;
      this.selectedItem = 0;
      this.hasNext = true;
    }
    else if (selection == -2)
    {
      this.menuDepth = 0;
      this.selectedItem = 0;
      this.hasNext = false;
      this.inSubMenu = false;
      if (items == this.confirmItems)
        this.titleText = Main.getText(21);
      else
        this.titleText = Main.getText(0);
      this.titleStack[0] = this.titleText;
    }
    else
    {
      this.selectedItem = selection;
      this.titleText = this.titleStack[this.menuDepth];
    }
    this.currentMenu = items;
    if (this.currentMenu == this.mainMenuItems)
      this.hasNext = false;
    this.visibleCount = Math.min(this.currentMenu.length, 4);
    this.scrollOffset = (this.selectedItem < this.visibleCount ? 0 : this.selectedItem + 1 - this.visibleCount);
  }

  private final void handleMenuSelect(String entry)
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
      if (entry.equals(Main.getText(1)))
      {
        if (this.scoresMenuItems == null)
        {
          this.scoresMenuItems = new String[2];
          this.scoresMenuItems[0] = Main.getText(7);
          this.scoresMenuItems[1] = Main.getText(8);
        }
        setMenu(this.scoresMenuItems, -1);
      }
      else if (entry.equals(Main.getText(6)))
      {
        if (this.uploadMenu == null)
          this.uploadMenu = wrapText(Main.getText(16), 174, this.smallFont);
        setMenu(this.uploadMenu, -1);
        this.inSubMenu = true;
      }
      else if (entry.equals(Main.getText(22)))
      {
        if (this.quitItems == null)
          this.quitItems = wrapText(Main.getText(16), this.menuBorder[0].width, this.smallFont);
        setMenu(this.quitItems, -1);
        this.inSubMenu = true;
      }
      else if (entry.equals(Main.getText(3)))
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
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < 10; i++)
          {
            sb.append(i + 1);
            sb.append(" ");
            sb.append(this.highScoreNames[i]);
            sb.append(": ");
            sb.append(this.highScores[i]);
            sb.append("\n");
          }
          showMessage(sb.toString());
          setMenu(this.emptyItems, -1);
          this.fadeOut = true;
        }
      }
      else if (entry.equals(Main.getText(4)))
      {
        setMenu(this.optionItems, -1);
      }
      else if (entry.startsWith(Main.formatText(17, new String[] { "" })))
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
      else if (entry.startsWith(Main.formatText(18, new String[] { "" })))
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
          vibrate2(1000);
        }
      }
      else
      {
        if (entry.equals(Main.getText(2)))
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
        else if (entry.equals(Main.getText(5)))
        {
          showMessage(Main.formatText(39, new String[] { midlet.getAppProperty("MIDlet-Version") }));
          setMenu(this.emptyItems, -1);
          this.fadeOut = true;
        }
      }
    }
    else if (this.currentMenu == this.infoItems)
    {
      StringBuffer sb = new StringBuffer(Main.getText(43 + this.selectedItem));
      if (43 + this.selectedItem == 43)
      {
        if (keyMap == null)
        {
          for (int i = 0; i < 6; i++)
          {
            sb.append(Main.getText(71 + i));
          }
        }
        else
        {
          for (int i = 0; i < keyMap.length; i++)
          {
            sb.append(Main.getText(71 + keyMap[i]));
          }
        }
      }
      showMessage(sb.toString());
      setMenu(this.emptyItems, -1);
      this.fadeOut = true;
    }
    else if (this.currentMenu == this.scoresMenuItems)
    {
      if (entry.equals(Main.getText(7)))
      {
        this.recordSlotItems = new String[3];
        Calendar calendar = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        if (this.recordTimes[0] != -1L)
        {
          calendar.setTime(new Date(this.recordTimes[0]));
          sb.append(formatDate(calendar));
        }
        else sb.append(Main.getText(10));
        this.recordSlotItems[0] = sb.toString();

        sb.delete(0, 100);
        if (this.recordTimes[1] != -1L)
        {
          calendar.setTime(new Date(this.recordTimes[1]));
          sb.append(formatDate(calendar));
        }
        else sb.append(Main.getText(10));
        this.recordSlotItems[1] = sb.toString();

        sb.delete(0, 100);
        if (this.recordTimes[2] != -1L)
        {
          calendar.setTime(new Date(this.recordTimes[2]));
          sb.append(formatDate(calendar));
        }
        else sb.append(Main.getText(10));
        this.recordSlotItems[2] = sb.toString();
        setMenu(this.recordSlotItems, -1);
      }
      else if (entry.equals(Main.getText(8)))
      {
        this.recordDateItems = new String[3];
        Calendar calendar = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        if (this.recordTimes[0] != -1L)
        {
          calendar.setTime(new Date(this.recordTimes[0]));
          sb.append(formatDate(calendar));
        }
        else sb.append(Main.getText(10));
        this.recordDateItems[0] = sb.toString();
        sb.delete(0, 100);
        if (this.recordTimes[1] != -1L)
        {
          calendar.setTime(new Date(this.recordTimes[1]));
          sb.append(formatDate(calendar));
        }
        else sb.append(Main.getText(10));
        this.recordDateItems[1] = sb.toString();
        sb.delete(0, 100);
        if (this.recordTimes[2] != -1L)
        {
          calendar.setTime(new Date(this.recordTimes[2]));
          sb.append(formatDate(calendar));
        }
        else sb.append(Main.getText(10));
        this.recordDateItems[2] = sb.toString();
        setMenu(this.recordDateItems, -1);
      }
    }
    else if (this.currentMenu == this.recordSlotItems)
    {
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
      if (entry.equals(Main.getText(24)))
      {
        StringBuffer sb = new StringBuffer();
        sb.append(Main.getText(3)).append("\n\n");
        for (int i = 0; i < 10; i++)
        {
          sb.append(i + 1).append(". ").append(this.highScoreNames[i]).append(": ").append(this.highScores[i]).append("\n");
        }
        showMessage(sb.toString());
        setMenu(this.emptyItems, -1);
        this.fadeOut = true;
      }
      else if (entry.equals(Main.getText(25)))
      {
        showLoadingOverlay();
        sendScore(2, this.gameCode, this.portalCode, "", "");
        setMenu(this.emptyItems, -1);
        this.fadeOut = true;
      }
    }
    else if (this.currentMenu == this.nameEntryItems)
    {
      showLoadingOverlay();
      lastName = playerName = new String(this.nameChars);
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
      this.gameSession.unload();
      this.gameSession = null;
      showIntro();
      showMenu(false);
      this.inSubMenu = false;
      this.selectedRecord = -1;
      hideOverlay();
    }
  }

  private final void showMessage(String text)
  {
    this.wrappedLines = wrapText(text, 176 - ((this.tooltipBase.width << 1) + this.tooltipBase.width), this.smallFont);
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

  public final String formatDate(Calendar calendar)
  {
    StringBuffer sb = new StringBuffer();
    int i;
    if ((i = calendar.get(Calendar.DAY_OF_MONTH)) < 10)
      sb.append(0);
    sb.append(i);
    sb.append('/');
    // Calendar months are zero-based
    if ((i = calendar.get(Calendar.MONTH) + 1) < 10)
      sb.append(0);
    sb.append(i);
    sb.append(' ');
    if ((i = calendar.get(Calendar.HOUR_OF_DAY)) < 10)
      sb.append(0);
    sb.append(i);
    sb.append(':');
    if ((i = calendar.get(Calendar.MINUTE)) < 10)
      sb.append(0);
    sb.append(i);
    sb.append(':');
    if ((i = calendar.get(Calendar.SECOND)) < 10)
      sb.append(0);
    sb.append(i);
    return sb.toString();
  }

  public final void showOverlay()
  {
    this.overlayText = Main.getText(34);
    if (this.menuBorder == null)
    {
      setResourcePath("/res_0.bin");
      Sprite border = new Sprite("menuBorder.png");
      this.menuBorder = border.split(border.width, border.height >> 1);
      closeResource(false);
      this.overlayY = (110 - ((this.menuBorder[0].height << 1) + this.lineHeight2 >> 1));
    }
    this.inMenu = true;
    refresh();
    this.selectedDot = 0;
  }

  public final void hideOverlay()
  {
    this.overlayText = null;
    this.inMenu = false;
    refresh();
    clearKeys();
  }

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

  private final void drawOverlay(Graphics graphics)
  {
    setGraphicsColor(graphics, 0);
    graphics.fillRect(0, 0, 176, 220);
    setGraphicsColor(graphics, 16777215);
    drawPanelText(graphics, this.overlayText, this.overlayY);
    drawPageDots(graphics);
  }

  public final void nextDot()
  {
    this.selectedDot = ((short)((this.selectedDot + 1) % 5));
    refresh();
  }

  public final void drawPageDots(Graphics graphics)
  {
    int dotX = 66;
    for (int i = 0; i < 5; i++)
    {
      setGraphicsColor(graphics, 10132122);
      graphics.drawRect(dotX, 208, 8, 8);

      setGraphicsColor(graphics, 13290186);
      if (i == this.selectedDot)
        graphics.fillRect(dotX + 2, 208 + 2, 5, 5);

      dotX += 10;
    }
  }

  public final void drawPanelText(Graphics graphics, String title, int y)
  {
    try
    {
      this.menuBorder[0].draw(graphics, 88 - (this.menuBorder[0].width >> 1), y);
      drawShadowText(graphics, title, 88, y + this.menuBorder[0].height + (this.lineHeight2 >> 1) - (this.textBaseline >> 1) - 1, this.lineHeight2, 14192712, 16308368, 17);
      this.menuBorder[1].draw(graphics, 88 - (this.menuBorder[1].width >> 1), y + this.menuBorder[0].height + this.lineHeight2);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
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
    clearKeys();
  }

  private final void drawPaused(Graphics graphics)
  {
    setGraphicsColor(graphics, 0);
    graphics.fillRect(0, 0, 176, 220);
    setGraphicsColor(graphics, 16777215);
    graphics.setFont(this.smallFont);
    graphics.drawString(Main.getText(40), 88, 110 - (this.textBaseline >> 1), 17);
  }

  public final void refresh()
  {
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics graphics)
  {
    int j;
    if (this.painting)
      return;
    this.painting = true;
    graphics.setClip(0, 0, 176, 220);
    if (this.showingPause)
    {
      drawPaused(graphics);
      this.painting = false;
      return;
    }
    if ((this.inMenu) || (this.showingMessage))
    {
      drawOverlay(graphics);
      this.painting = false;
      return;
    }
    switch (this.screenState)
    {
    case 0:
      drawBrand(graphics);
      break;
    case 2:
      drawSplashScreen(graphics);
      break;
    case 5:
    case 6:
      drawIntroScreen(graphics);
      break;
    case 3:
    case 7:
      drawMenu(graphics);
      break;
    case 4:
      drawGame(graphics);
      break;
    default:
      break;
    }

    if (((this.swappedKeys == false) && (this.softkeysVisible)) || ((this.swappedKeys == true) && (this.hasNext)))
    {
      if ((this.gameSession == null) || (this.panelMode) || (this.gameSession.state == 8) || (this.gameSession.state == 7) || (this.gameSession.state == 12) || (this.gameSession.state == 11))
      {
        j = this.panelMode ? 110 + (this.panelHeight >> 1) - this.tooltipBase.height - 1 : this.softY;
        this.tooltipBase.draw(graphics, this.leftSoftX, j);
        this.tooltipIcons[(this.swappedKeys ? 1 : 0)].draw(graphics, this.leftSoftX + 5, j + 14);
        if (((this.swappedKeys == false) && (this.leftSoftCooldown > 1)) || ((this.swappedKeys == true) && (this.rightSoftCooldown > 1)))
        {
          this.selectaImage.draw(graphics, this.leftSoftX + 4, j + 4);
        }
      }
    }

    if (((this.swappedKeys == false) && (this.hasNext)) || ((this.swappedKeys == true) && (this.softkeysVisible)))
    {
      if ((this.gameSession == null) || (this.panelMode) || (this.gameSession.state == 8) || (this.gameSession.state == 7) || (this.gameSession.state == 12) || (this.gameSession.state == 11))
      {
        j = this.panelMode ? 110 + (this.panelHeight >> 1) - this.tooltipBase.height - 1 : this.softY;
        this.tooltipBase.draw(graphics, this.rightSoftX, j);
        this.tooltipIcons[(this.swappedKeys ? 0 : 1)].draw(graphics, this.rightSoftX + 5, j + 14);
        if (((this.swappedKeys == false) && (this.rightSoftCooldown > 1)) || ((this.swappedKeys == true) && (this.leftSoftCooldown > 1)))
        {
          this.selectaImage.draw(graphics, this.rightSoftX + 4, j + 4);
        }
      }
    }
    this.painting = false;
  }

  public final void drawShadowText(Graphics graphics, String text, int x, int y, int height, int color, int topColor, int anchor)
  {
    graphics.setFont(this.smallFont);
    setGraphicsColor(graphics, color);
    graphics.setClip(0, y, 176, height);
    graphics.drawString(text, x, y, anchor);

    // redraw the top quarter of the line in the second color
    graphics.setClip(0, y, 176, height / 4 + 1);
    setGraphicsColor(graphics, topColor);
    graphics.drawString(text, x, y, anchor);
    graphics.setClip(0, 0, 176, 220);
  }

  public final void tick()
  {
    if (this.painting)
      return;
    if (this.showingMessage)
    {
      tickCounter += 1;
      if (tickCounter % 1 == 0)
        nextDot();
      if (!scoresReady)
        return;
      showMessage(this.scoreText);
      hideLoadingOverlay();
    }
    if (this.showingPause)
    {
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

  public final void commandAction(Command command, Displayable displayable)
  {
  }

  public static final boolean consumeKey(int bits)
  {
    if ((pressedKeys & bits) != 0)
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
    keyState = pressedKeys = 0;
  }

  public final void keyPressed(int keyCode)
  {
    // ignore presses while two or more keys are already held
    int held = 0;
    for (int i = 0; i < 17; i++)
    {
      if ((keyState & 1 << i) != 0)
        held++;
      if (held >= 2)
      {
        return;
      }
    }
    int bits;
    if ((bits = mapKeyCode(keyCode)) == 128)
    {
      if (this.swappedKeys)
      {
        bits = 256;
        this.rightSoftCooldown = 5;
      }
      else
      {
        this.leftSoftCooldown = 5;
      }
    }
    else if (bits == 256)
    {
      if (this.swappedKeys)
      {
        bits = 128;
        this.leftSoftCooldown = 5;
      }
      else
      {
        this.rightSoftCooldown = 5;
      }
    }
    keyState |= bits;
    pressedKeys |= bits;
  }

  public final void keyReleased(int keyCode)
  {
    int bits = mapKeyCode(keyCode);
    // The soft keys clear the bit that keyPressed set for them, swapped or not.
    if (this.swappedKeys && (bits == 128 || bits == 256))
      bits = 384 - bits;
    keyState &= (bits ^ 0xFFFFFFFF);
  }

  public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor)
  {
    graphics.setFont(Display2.smallFont);
    setGraphicsColor(graphics, 0);
    graphics.drawString(text, x + 1, y + 1, anchor);

    setGraphicsColor(graphics, 16777215);
    graphics.drawString(text, x, y, anchor);
  }

  public static final int scaledLength(int value)
  {
    int result = 0;
    if ((result = value * 192 >> 8) <= 0)
      result = 1;
    return result;
  }

  private final void loadHighscoreProps()
  {
    String value;
    if ((value = midlet.getAppProperty("ms-highscoreUpload")) != null)
    {
      this.uploadEnabled = value.trim().equals("1");
    }
    if (this.uploadEnabled)
    {
      if ((value = midlet.getAppProperty("ProvisionX-Highscore-Url")) != null)
        this.highscoreUrl = new String(value.trim());
      if ((value = midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null)
        this.gameCode = new String(value.trim());
      if ((value = midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null)
        this.portalCode = new String(value.trim());
    }
  }

  private final void sendScore(int type, String gameCode, String portalCode, String playerName, String score)
  {
    try
    {
      this.requestBuffer = new ByteArrayOutputStream();
      this.requestStream = new DataOutputStream(this.requestBuffer);
      this.requestStream.writeInt(type);
      this.requestStream.writeUTF(portalCode);
      this.requestStream.writeUTF(gameCode);
      this.headerLength = this.requestBuffer.size();
      switch (type)
      {
      case 1:
        this.requestStream.writeUTF("playerName");
        this.requestStream.writeUTF(playerName);
        this.requestStream.writeUTF("scoreGroup");
        this.requestStream.writeUTF("score");
        this.requestStream.writeUTF("score");
        this.requestStream.writeUTF(score);
        break;
      case 2:
        this.requestStream.writeUTF("ap-numReturnedScores");
        this.requestStream.writeUTF(String.valueOf(10));
        break;
      default:
        break;
      }
      scoresReady = false;
      new Thread(this).start();
      nextDot();
      if (type == 1)
        uploadSucceeded = true;
    }
    catch (Exception ex)
    {
      if (type == 1)
        uploadSucceeded = false;
      // A request that cannot be built, such as one with a code property missing, shows string
      // 31 and releases the wait overlay.
      this.scoreText = Main.getText(31);
      scoresReady = true;
    }
  }

  private final void postScores()
  {
    try
    {
      byte[] data = this.requestBuffer.toByteArray();

      // everything after the header is XORed with the shared key
      if ("SCORE_KEY_PLACEHOLDER".length() > 0)
      {
        byte[] key = "SCORE_KEY_PLACEHOLDER".getBytes();
        for (int j = this.headerLength; j < data.length; j++)
        {
          data[j] = (byte)(data[j] ^ key[(j % key.length)]);
        }
      }
      this.requestBuffer.close();
      this.requestStream.close();
      instance.nextDot();
      HttpConnection connection = (HttpConnection)Connector.open(this.highscoreUrl, Connector.READ_WRITE, true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Length", Integer.toString(data.length));
      connection.setRequestProperty("Connection", "close");

      OutputStream out = connection.openOutputStream();
      out.write(data);
      out.flush();
      out.close();
      DataInputStream response = connection.openDataInputStream();
      if (connection.getResponseCode() == HttpConnection.HTTP_OK)
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b = 0;
        while ((b = response.read()) != -1)
        {
          buffer.write(b);
        }
        byte[] reply = buffer.toByteArray();
        buffer.close();
        response.close();
        InputStream in = new ByteArrayInputStream(reply);
        DataInputStream reader = new DataInputStream(in);
        reader.readLong();
        int status = reader.readInt();
        if (status == 1)
        {
          int rank = reader.readInt();
          reader.readUTF();
          int count = reader.readInt();
          if (count > 10)
            count = 10;
          this.scoreText = "";
          if (rank != -1)
          {
            this.scoreText += Main.texts[32] + rank + "\n\n";
          }
          else
          {
            this.scoreText += "";
          }
          for (int i = 0; i < count; i++)
          {
            this.scoreText += i + 1 + ". " + reader.readUTF() + " " + reader.readUTF() + "\n";
          }

          if (count <= 0)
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
      if (connection != null)
        connection.close();
    }
    catch (Exception ex)
    {
      this.scoreText = Main.getText(31);
      scoresReady = true;
    }
  }

  public final int findScoreSlot(int score)
  {
    for (int i = 0; i < this.highScores.length; i++)
    {
      if (score > this.highScores[i])
      {
        lastScore = score;
        return i;
      }
    }
    return -1;
  }

  public static final InputStream openResource(String name)
  {
    return midlet.getClass().getResourceAsStream(name);
  }

  public static final void setResourcePath(String path)
  {
    try
    {
      resourcePath = path;
    }
    catch (Exception ex)
    {
    }
  }

  public static final byte[] readResource(String name)
  {
    if ((instance.inMenu) || (instance.showingMessage))
      instance.nextDot();
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      InputStream in = openResource(resourcePath + "/" + name);
      int b = 0;
      while ((b = in.read()) != -1)
        buffer.write(b);
      in.close();
      return buffer.toByteArray();
    }
    catch (Exception ex)
    {
    }
    return null;
  }

  public static final void closeResource(boolean forgetPath)
  {
    if (resourceStream != null)
    {
      if (forgetPath)
        resourcePath = "";
      try
      {
        resourceStream.close();
        resourceStream = null;
      }
      catch (Exception ex)
      {
      }
      System.gc();
    }
  }

  public final boolean loadRecords(String storeName)
  {
    boolean loaded = false;
    RecordStore store = null;
    try
    {
      if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0)
      {
        // load audio settings
        byte[] data = store.getRecord(1);
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
        DataInputStream reader = new DataInputStream(bytesIn);
        setSoundOption(0, reader.readBoolean());
        setSoundOption(1, reader.readBoolean());
        reader.close();
        bytesIn.close();
        // load highscores
        if (store.getNumRecords() > 1)
        {
          data = store.getRecord(2);
          bytesIn = new ByteArrayInputStream(data);
          reader = new DataInputStream(bytesIn);
          uploadSucceeded = reader.readBoolean();
          lastScore = reader.readInt();
          lastName = reader.readUTF();
          playerName = reader.readUTF();
          for (int i = 0; i < 10; i++)
          {
            this.highScores[i] = reader.readInt();
            this.highScoreNames[i] = reader.readUTF();
          }
        }
        // load saved games
        if (store.getNumRecords() > 2)
        {
          data = store.getRecord(3);
          bytesIn = new ByteArrayInputStream(data);
          reader = new DataInputStream(bytesIn);
          for (int i = 0; i < this.recordTimes.length; i++)
          {
            this.recordTimes[i] = reader.readLong();
            if (this.recordTimes[i] != -1L)
            {
              this.recordScores[i] = ((byte)reader.readInt());
              this.recordBoardA[i] = Actor.load(reader);
              this.recordBoardB[i] = Actor.load(reader);
              this.recordSaved[i] = true;
            }
          }
        }
        reader.close();
        bytesIn.close();
        loaded = true;
      }
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
      // A record that fails to read still closes the store.
      try
      {
        store.closeRecordStore();
      }
      catch (Exception ex2)
      {
      }
    }
    return loaded;
  }

  public final boolean saveRecords(String storeName, boolean withSlots)
  {
    long l1 = System.currentTimeMillis();
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      // save audio settings
      writer.writeBoolean(this.musicEnabled);
      writer.writeBoolean(this.sfxEnabled);
      byte[] data = buffer.toByteArray();
      writer.close();
      buffer.close();
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      }
      else {
        store.addRecord(data, 0, data.length);
      }
      // save highscores
      buffer = new ByteArrayOutputStream();
      writer = new DataOutputStream(buffer);
      writer.writeBoolean(uploadSucceeded);
      writer.writeInt(lastScore);
      writer.writeUTF(lastName);
      writer.writeUTF(playerName);
      for (int i = 0; i < 10; i++)
      {
        writer.writeInt(this.highScores[i]);
        writer.writeUTF(this.highScoreNames[i]);
      }
      data = buffer.toByteArray();
      writer.close();
      buffer.close();
      if (store.getNumRecords() > 1) {
        store.setRecord(2, data, 0, data.length);
      }
      else {
        store.addRecord(data, 0, data.length);
      }
      if (withSlots)
      {
        // save saved games
        buffer = new ByteArrayOutputStream();
        writer = new DataOutputStream(buffer);
        for (int i = 0; i < this.recordTimes.length; i++)
        {
          writer.writeLong(this.recordTimes[i]);
          if (this.recordSaved[i] == true)
          {
            if ((i == this.selectedRecord) && (this.gameSession != null))
            {
              writer.writeInt(this.gameSession.levelIndex);
              this.recordScores[this.selectedRecord] = this.gameSession.levelIndex;
              this.recordBoardA[this.selectedRecord] = this.gameSession.leftUnit.save(writer);
              this.recordBoardB[this.selectedRecord] = this.gameSession.rightUnit.save(writer);
            }
            else
            {
              writer.writeInt(this.recordScores[i]);
              for (int j = 0; j < this.recordBoardA[i].length; j++)
              {
                writer.writeInt(this.recordBoardA[i][j]);
              }
              for (int j = 0; j < this.recordBoardB[i].length; j++)
              {
                writer.writeInt(this.recordBoardB[i][j]);
              }
            }
          }
        }
        data = buffer.toByteArray();
        writer.close();
        buffer.close();
        if (store.getNumRecords() > 2)
        {
          store.setRecord(3, data, 0, data.length);
        }
        else
        {
          store.addRecord(data, 0, data.length);
        }
      }
      store.closeRecordStore();
      long l2;
      if ((l2 = System.currentTimeMillis() - l1) < 0L) {
        Thread.sleep(0L - l2);
      }
      return true;
    }
    catch (Exception ex)
    {
      // A write that fails still closes the store.
      try
      {
        store.closeRecordStore();
      }
      catch (Exception ex2)
      {
      }
    }
    return false;
  }

  public final boolean saveSettings(String storeName)
  {
    long l1 = System.currentTimeMillis();
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(buffer);
      // save audio settings
      writer.writeBoolean(this.musicEnabled);
      writer.writeBoolean(this.sfxEnabled);
      byte[] data = buffer.toByteArray();
      writer.close();
      buffer.close();
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      }
      else {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
      long l2;
      if ((l2 = System.currentTimeMillis() - l1) < 0L) {
        Thread.sleep(0L - l2);
      }
      return true;
    }
    catch (Exception ex)
    {
      // A write that fails still closes the store.
      try
      {
        store.closeRecordStore();
      }
      catch (Exception ex2)
      {
      }
    }
    return false;
  }

  public static final String[] wrapText(String text, int maxWidth, Font font)
  {
    Vector lines = new Vector();
    int lineStart = 0;
    int length = text.length();
    String line = null;
    int end;
    do
    {
      end = lineStart;
      int newline = text.indexOf('\n', end);
      do
      {
        int wordStart = end;
        String previousLine = line;
        end = nextBreak(text, end);
        if ((newline > -1) && (newline < end))
        {
          end = newline;
        }
        line = text.substring(lineStart, end).trim();
        if (font.stringWidth(line) > maxWidth)
        {
          // a single word that is too wide is cut to fit
          if (wordStart == lineStart)
          {
            for (int k = line.length() - 1; k > 0; k--)
            {
              String prefix = line.substring(0, k);
              if (font.stringWidth(prefix) <= maxWidth)
              {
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
        if (end == newline)
        {
          end++;
          break;
        }
      } while (end < length);
      lines.addElement(line);
      lineStart = end;
    } while (end < length);
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  private static final int nextBreak(String text, int start)
  {
    char first = text.charAt(start);
    if (isCjk(first)) {
      return start + 1;
    }
    int end;
    while ((end = text.indexOf(' ', start)) == 0)
    {
      start++;
    }
    end = end == -1 ? text.length() : end + 1;
    for (int j = start + 1; j < end; j++)
    {
      if (isCjk(text.charAt(j)))
      {
        return j;
      }
    }
    return end;
  }

  // characters that may break a line anywhere
  private static final boolean isCjk(int ch)
  {
    return ((ch >= 11904) && (ch < 44032)) || ((ch >= 63744) && (ch < 64256)) || ((ch >= 65280) && (ch < 65504));
  }
}
