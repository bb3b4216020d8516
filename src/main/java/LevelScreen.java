/*
 * Runs the battle side of the game as a stage machine: update() steps through unit purchase on the
 * map screen (stage 8), level loading (0), intro and camera pan (1, 3, 4), play (5 and 9), results
 * or outro (7), upgrades (11) and revive messages (12), and paint() draws whichever stage is
 * current. changeStage() is the only place the stage switches; it runs exit work for the old stage
 * and entry work for the new one, then restarts stageStartTime, which the timed stages compare
 * with GameScreen.frameCounter. loadGameData() fills the shared StatTrack tables from game.desc
 * once, and loadLevel() reads one level file into tileIds and the StatTrack list. Each battle
 * frame updates that list, unlinks removed objects and radix sorts the visible ones by worldY into
 * drawListHead for painting. Tile queries go through getTileFlag(), which combines the per-terrain
 * tileFlags table with a blocked bit kept in tileIds.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen
{
  /**
   * When true, paintBattle() marks rightUnit's target point with a small square so it can be seen
   * on screen.
   */
  public static boolean showDebug = false;
  /**
   * Static counter that releaseAll() and the move to the next level both reset to 0.
   */
  public static int turnPhase = 0;
  /**
   * Host screen used for loading pages, menus, sound, arrows and overlays; static, cleared by
   * releaseAll() and set again by the constructor right after.
   */
  public static GameScreen engine;
  /**
   * update() and paint() only act while this is 1, which the constructor sets.
   */
  public int screenMode = -1;
  /**
   * Current stage number; only changeStage() writes it, after running the exit work for the old
   * value.
   */
  public int stage = -1;
  /**
   * Stage that stage 13 or 14 switches to once its wait is over; set by waitThenStage() and
   * settleThenStage().
   */
  public int pendingStage = -1;
  /**
   * Frames that stage 13 waits after stageStartTime before switching to pendingStage; reset to 0
   * after the switch.
   */
  public int stageDelay;
  /**
   * Set on entering stage 10; it picks the results title string and makes the results confirm key
   * end the game instead of advancing.
   */
  public boolean gameOver;
  /**
   * When set, the results confirm key goes to high score entry or the main menu instead of the
   * next level.
   */
  public boolean playerLost;
  /**
   * While true, stage 7 shows the scrolling outro image and text instead of the statistics table.
   */
  public boolean inOutro;
  /**
   * When true, the key bit 0x2000 no longer puts leftUnit in state 7 and rightUnit's skill key is
   * ignored.
   */
  public boolean noSpecialItems = false;
  /**
   * Banner text drawn in stages 0, 1, 3 and 10; changeStage() sets it on entry and clears it on
   * leaving those stages.
   */
  public String statusText = "";
  /**
   * Frame counter value at the last stage change; stages 1, 3, 10 and 13 compare elapsed frames
   * against it.
   */
  public int stageStartTime = -1;
  /**
   * Current terrain's tile sheet cut into 32 by 32 frames; paintTerrain() picks frames through
   * tileSpriteIndex.
   */
  public PngImage[] tileSprites;
  /**
   * Index of the current level's terrain, taken from levelWorldOf; selects the row of tileFlags
   * and the tile sheet name.
   */
  public byte terrainType;
  /**
   * Zero-based index of the current level into levelFiles, levelWorldOf and levelSpawnTable;
   * screens show it plus one.
   */
  public byte levelIndex;
  /**
   * Map cells indexed [x][y]; the low 12 bits are the tile index and bit 0x1000 marks a cell
   * blocked by an object.
   */
  public short[][] tileIds;
  /**
   * Flag byte per terrain and tile index: 0x02 walkable, 0x04 and 0x08 the two height bits, 0x10
   * and 0x20 the slope, 0x40 blocks flying objects.
   */
  public byte[][] tileFlags;
  /**
   * Maps a tile index to a frame of tileSprites; loadGameData() fills it with the tile's column in
   * the sheet.
   */
  public byte[] tileSpriteIndex;
  /**
   * Frame index that paintTerrain() leaves undrawn; loadLevel() sets 0 for terrains 0 and 2 and -1
   * for terrain 1.
   */
  public int emptyTile = -1;
  /**
   * Colour painted under the tiles; loadLevel() sets it from the terrain type.
   */
  public int backgroundColor;
  public byte[] stageUnitCounts; // level count per terrain
  public byte[][] levelSpawnTable; // per level: spawn slot -> sprite kind
  public byte[] levelWorldOf; // per level: terrain index
  /**
   * Resource name of each level's map file, indexed by level number minus one as read from
   * game.desc.
   */
  public String[] levelFiles;
  /**
   * Tile sheet resource name per terrain, indexed by terrain number minus one.
   */
  public String[] tileSheetNames;
  /**
   * Map size in tiles, taken from the dimensions of tileIds after loading.
   */
  public int mapWidth;
  public int mapHeight;
  /**
   * Top-left pixel of the visible battle area; moveCamera() and easeCamera() keep it inside the
   * map.
   */
  public int viewX;
  public int viewY;
  /**
   * Camera goal in world units with 8 fractional bits, so it is shifted right by 8 before it is
   * compared with viewX and viewY.
   */
  public int cameraTargetX;
  public int cameraTargetY;
  /**
   * True once the view has reached its goal or a map edge; stage 14 waits for it before starting
   * its delay.
   */
  public boolean cameraSettled;
  /**
   * Cursor shared by the map screen (unit index) and the upgrade screen (rows 0 to 3).
   */
  public int menuSelection;
  /**
   * Number of units on the map picker: the length of BaseCanvas.gameActionMap when present,
   * otherwise 6.
   */
  public int menuItemCount;
  /**
   * True while a unit still has to be picked on the map screen; false once both picks are made and
   * the confirm key starts the game.
   */
  public boolean planningPhase = true;
  /**
   * Chooses the normal or red selector on the upgrade screen; row 3 always counts as affordable.
   */
  public boolean canAffordUpgrade = true;
  /**
   * Unit whose gold and stats the upgrade screen changes: leftUnit first, then rightUnit when row
   * 3 is confirmed.
   */
  public StatTrack selectedUnit;
  /**
   * Indexed by map pick; subtracted from gold when a unit is picked and refunded when the pick is
   * undone.
   */
  public int[] unitCosts = { 2750, 3000, 3000, 2750, 2500, 2500 }; // cost of each unit type
  /**
   * Indexed by upgrade rows 0 to 2; row 3 has no cost and moves on.
   */
  public int[] upgradeCosts = { 150, 325, 600 }; // cost of health, ammo and extra life
  /**
   * Set when a level advance raises both units' variantIndex; stage 12 then shows its bonus
   * message, and leaving stage 12 clears it.
   */
  public boolean bonusRound;
  /**
   * Whether the two units together hold the 400 gold that reviving rightUnit costs; set on
   * entering stage 12.
   */
  public boolean canShareGold;
  /**
   * Set when the revive has been paid so stage 12 shows the follow-up message once instead of
   * offering it again.
   */
  public boolean sharedGoldTaken;
  /**
   * Wrapped lines of the stage 12 message, built in changeStage() and drawn by paintMessage().
   */
  public String[] messageLines;
  /**
   * Starts at 6000 for buying units on the map; set to 0 at each level start and split between the
   * units on reaching results.
   */
  public int gold = 6000;
  public int combinedPower;
  /**
   * True during play stages; it lets key bit 128 open the pause menu at the end of update().
   */
  public boolean inBattle = false;
  /**
   * Map picker index of each chosen unit, -1 while unpicked; stage 7 also resets them from the
   * unit types.
   */
  public int leftPick = -1;
  public int rightPick = -1;
  public StatTrack leftUnit;
  public StatTrack rightUnit;
  public StatTrack cameraFocus; // entity which the camera should follow
  /**
   * Two bytes per playable unit read from game.desc and passed through GameScreen.clampToMinOne().
   */
  public byte[][] unitStats;
  public byte[][] frameSizes; // frame width & height of each sprite sheet
  /**
   * Frame sets cut from sheets in loadLevel(); each is loaded once and kept while not null.
   */
  public PngImage[] explosionFrames;
  public PngImage[] selectorFrames;
  /**
   * Five groups of four frames copied out of one 16 by 16 sheet, in sheet order.
   */
  public PngImage[] ammoFramesA;
  public PngImage[] ammoFramesB;
  public PngImage[] ammoFramesC;
  public PngImage[] ammoFramesD;
  public PngImage[] ammoFramesE;
  public PngImage[] nodeFrames;
  public PngImage[] rockPoleFrames;
  public PngImage[] specialWeaponBadges;
  public PngImage[] specialWeaponIcons;
  /**
   * One frame array per sprite kind; an empty array means not yet loaded, and loadLevel() loads
   * only the kinds its spawn points need.
   */
  public PngImage[][] spriteSheets;
  public PngImage[] tokenFrames;
  public PngImage[] portraitFrames;
  public PngImage[] smallDigitFont;
  public PngImage[] bigDigitFont;
  /**
   * HUD strip composed by loadPanels() from the panel images and both unit portraits.
   */
  public PngImage panelBackground;
  /**
   * Height of the title row of the menu screens: the border height or the font baseline, whichever
   * is larger, plus 2.
   */
  public int hudHeight = 0;
  public PngImage[] screenBorder;
  public PngImage charHolder;
  public PngImage charHolderSmall;
  public PngImage[] iconFrames;
  public PngImage[] weaponFrames;
  public PngImage gridFrame;
  public PngImage gaugeFrame;
  public PngImage selectorSlot;
  public PngImage charSlot;
  public PngImage[] bigPortraits;
  /**
   * Route entry (x, y, layer) for the current routeIndex, used to place both units at level start.
   */
  public static int[] routeCache;
  /**
   * Makes onGameEvent() act on event 19 only once per level; cleared in stage 0.
   */
  public boolean alarmTriggered;
  /**
   * Next number handed out to objects whose typeCode is 19, stored in their triggerRight.
   */
  public int nodeCounter;
  public int routeIndex;
  /**
   * Shake offset added to tiles and sprites while the earthquake effect runs; reset to 0 when it
   * expires.
   */
  public int scrollX;
  public int scrollY;
  public int[] cornerA = new int[2]; // bounding box corners, used for collision detection
  public int[] cornerB = new int[2];
  public int[] cornerC = new int[2];
  public int[] cornerD = new int[2];
  /**
   * Number of toggle nodes loaded in their first state (paramA not 1); the HUD shows it between
   * the two unit panels.
   */
  public int lifeCount;
  /**
   * Effect flags set by triggerSkill(); each lasts effectDuration frames from effectStart, then
   * the battle stage clears all of them together.
   */
  public boolean stunActive;
  public boolean slowActive;
  public boolean earthquakeActive;
  /**
   * Make the unit's token icon blink in the HUD while set; rightEffect takes triggerSkill()'s
   * result.
   */
  public boolean leftEffect;
  public boolean rightEffect;
  public int effectStart;
  public int effectDuration;
  /**
   * When true, the map screen lets the level number be changed and shows it at the bottom.
   */
  public static boolean levelSelectMode = false;
  /**
   * Height of the battle view above the HUD strip: 320 minus the panel height, set in
   * loadPanels().
   */
  public int gameAreaHeight;
  /**
   * Total height of black bars drawn above and below the battle view; loadPanels() sets it to 0.
   */
  private int letterbox;
  /**
   * First object of the depth-sorted draw list linked through nextOrdered; rebuilt every battle
   * frame.
   */
  private StatTrack drawListHead;
  /**
   * Height of the gold and name bar in paintDialog(); -1 until it is first computed there.
   */
  public int messageHeight = -1;
  /**
   * Vertical offset of the outro text; starts at 320 and drops by engine.scrollStep each frame.
   */
  public int outroScroll = 0;
  public int lineSpacing = 4;
  public String[] outroLines = null;
  public PngImage outroImage = null;
  /**
   * Widths of the parent and child HUD panels, used to place the right unit's panel and the life
   * counter.
   */
  private int leftPanelWidth;
  private int rightPanelWidth;
  /**
   * False when no large portrait sheet exists, so the small portraits and the small holder frame
   * are used instead.
   */
  public boolean hasBigPortraits = true;
  /**
   * While true, each battle frame kills objects with animState 1 or 3 whose terrain is below 2;
   * stage 0 clears it.
   */
  public boolean retreatModeFlag = false;

  /**
   * With quickStart the units are created as types 500 and 501, the HUD is built and the level
   * loads at once; otherwise the map screen opens for buying units. loadGameData() runs first in
   * both paths because level loading and unit creation read the tables it fills.
   */
  public LevelScreen( GameScreen engine, boolean quickStart )
  {
    // releaseAll() clears the static engine field, so it has to run before engine is assigned on
    // the next line.
    releaseAll();
    LevelScreen.engine = engine;
    screenMode = 1;
    routeIndex = 0;
    // Published before any StatTrack is created below, so every new object can reach this screen.
    StatTrack.engine = this;
    loadGameData();
    if( quickStart )
    {
      // Quick start: loadPanels() needs both units, since it draws their portraits into the HUD
      // strip.
      LevelScreen.engine.enterLoading();
      leftUnit = new StatTrack( 500, null, null );
      rightUnit = new StatTrack( 501, null, null );
      loadPanels();
      changeStage( 0 );
      return;
    }
    // Normal start goes to the map screen (stage 8) with its images loaded.
    loadMapScreen();
    LevelScreen.engine.soundId = 1;
    changeStage( 8 );
  }

  /**
   * Clears static state and breaks every link between StatTrack objects, then asks for garbage
   * collection, so nothing from a previous battle stays reachable through the static list head or
   * cross references.
   */
  public final void releaseAll()
  {
    turnPhase = 0;
    engine = null;
    routeCache = null;
    StatTrack.nextIdA = 0;
    StatTrack.nextIdB = 0;
    StatTrack.nextIdC = 0;
    StatTrack.nextIdD = 0;
    leftUnit = null;
    rightUnit = null;
    // The next pointer is read before the links are cleared, because clearing unit.next would
    // otherwise end the walk after the first object.
    StatTrack unit = StatTrack.head, next;
    while( unit != null )
    {
      next = unit.next;
      unit.next = null;
      unit.prev = null;
      unit.target = null;
      unit.group = null;
      unit.targetUnit = null;
      unit.lastAttacker = null;
      unit.nextOrdered = null;
      unit = next;
    }
    StatTrack.engine = null;
    StatTrack.clearAll(true);
    System.gc();
  }

  /**
   * Advances the current stage by one frame; keysDown holds the key bits for this frame, while
   * single presses are taken with GameScreen.consumeKey(). Only stages 8, 11 and 12 read keysDown
   * directly besides the battle stages.
   */
  public final void update( int keysDown )
  {
    if( screenMode == 1 )
    {
      switch( stage )
      {
        case 0: // level init
        {
          // Stage 0 runs for one frame: it resets per-level state, loads the level, places the
          // units on the first route entry, points the camera at leftUnit and moves to stage 1.
          routeIndex = 0;
          // Game records are saved when the selected slot's stored kind differs from levelIndex.
          if( engine.slotKinds[engine.selectedSlot] != levelIndex )
          {
            engine.saveGameRecords( "MS_CHAOSENGINE", true );
          }
          StatTrack.nextIdA = 0;
          StatTrack.nextIdB = 0;
          StatTrack.nextIdC = 0;
          StatTrack.nextIdD = 0;
          stunActive = false;
          slowActive = false;
          earthquakeActive = false;
          rightEffect = false;
          leftEffect = false;
          // The previous level's draw list is unlinked before the old objects are dropped, so no
          // nextOrdered link keeps them alive.
          StatTrack node = drawListHead;
          while( node != null )
          {
            StatTrack next = node.nextOrdered;
            node.nextOrdered = null;
            node = next;
          }
          drawListHead = null;
          retreatModeFlag = false;
          loadLevel( levelIndex );
          // Needs the level file to contain at least one route entry; loadLevel() builds
          // StatTrack.routes from them.
          routeCache = StatTrack.routes[routeIndex];
          leftUnit.direction = 2;
          leftUnit.fixed = false;
          rightUnit.ready( true );
          placeOnRoute( routeCache );
          routeIndex = 0;
          // Gold collected during the level starts from zero; stage 7 splits it between the units.
          gold = 0;
          cameraFocus = leftUnit;
          engine.soundId = 2 + terrainType;
          engine.hideOverlay();
          // stageStartTime is set before moveCamera(true), which jumps the view straight to its
          // goal instead of easing.
          stageStartTime = GameScreen.frameCounter;
          alarmTriggered = false;
          moveCamera( true );
          changeStage( 1 );
          break;
        }
        case 1: // level intro
          // Stage 1 shows the level banner for more than 30 frames, then moves to stage 3.
          GameScreen.needsRedraw = true;
          if( GameScreen.frameCounter - stageStartTime > 30 )
          {
            changeStage( 3 );
            stageStartTime = GameScreen.frameCounter;
          }
          inBattle = false;
          break;
        // Stage 3 pans the camera towards leftUnit for more than 25 frames; the units' targets are
        // hidden meanwhile and changeStage() shows them again on leaving.
        case 3:
          if( GameScreen.frameCounter - stageStartTime > 25 )
          {
            changeStage( 4 );
          }
          if( leftUnit.target != null && leftUnit.target.onScreen )
          {
            leftUnit.target.onScreen = false;
          }
          if( rightUnit.target != null && rightUnit.target.onScreen )
          {
            rightUnit.target.onScreen = false;
          }
          inBattle = false;
          moveCamera( false );
          // An ease of 3 moves one eighth of the remaining distance per frame, slower than the
          // halving used in play.
          easeCamera( 3 );
          break;
        case 4:
          // Stage 4 puts leftUnit, and rightUnit when ready(false) allows, into state 12, then
          // play begins in stage 5.
          leftUnit.setState( 12 );
          if( rightUnit.ready( false ) )
          {
            rightUnit.setState( 12 );
          }
          changeStage( 5 );
          inBattle = false;
          break;
        case 9:
          // Stage 9 ends when leftUnit reaches state 99 and rightUnit is in state 99 or 3, dead or
          // retired; until then it falls through and plays like stage 5.
          if( leftUnit.state == 99
          && (rightUnit.state == 99 || rightUnit.state == 3 || rightUnit.dead || rightUnit.retired) )
          {
            engine.enterLoading();
            changeStage( 7 );
            stageStartTime = GameScreen.frameCounter;
            engine.hideOverlay();
            GameScreen.clearKeys();
            break;
          }
          // fall-through
        case 5: // battle
          inBattle = true;
          // State 3 of leftUnit ends play by switching to stage 6.
          if( leftUnit.state == 3 )
          {
            changeStage( 6 );
          }
          else
          {
            // Movement input is read only while leftUnit is alive and not in state 10 or 12.
            if( !leftUnit.dead
            && leftUnit.state != 10
            && leftUnit.state != 12 )
            {
              // Diagonals are tested first: bit 0x400, or bits 2 and 0x10 together, give direction
              // 1; the later tests give 7, 3 and 5 the same way, each the odd direction between
              // the two single-bit directions it combines.
              if( (keysDown & 0x400) == 0
              && ((keysDown & 2) == 0 || (keysDown & 0x10) == 0) )
              {
                if( (keysDown & 0x200) == 0
                && ((keysDown & 2) == 0 || (keysDown & 8) == 0) )
                {
                  if( (keysDown & 0x1000) == 0
                  && ((keysDown & 4) == 0 || (keysDown & 0x10) == 0) )
                  {
                    if( (keysDown & 0x800) == 0
                    && ((keysDown & 4) == 0 || (keysDown & 8) == 0) )
                    {
                      // A single direction bit gives an even direction: 2 gives 0, 4 gives 4, 8
                      // gives 6 and 0x10 gives 2, each with state 1.
                      if( (keysDown & 2) != 0 )
                      {
                        leftUnit.direction = 0;
                        leftUnit.setState( 1 );
                      }
                      else if( (keysDown & 4) != 0 )
                      {
                        leftUnit.direction = 4;
                        leftUnit.setState( 1 );
                      }
                      else if( (keysDown & 8) != 0 )
                      {
                        leftUnit.direction = 6;
                        leftUnit.setState( 1 );
                      }
                      else if( (keysDown & 0x10) != 0 )
                      {
                        leftUnit.direction = 2;
                        leftUnit.setState( 1 );
                      }
                      else if( (keysDown & 0x40) != 0 )
                      {
                        // State 2 is set only when not already active, so holding the key does not
                        // restart it every frame.
                        if( leftUnit.state != 2 )
                        {
                          leftUnit.setState( 2 );
                        }
                      }
                      else if( !noSpecialItems && (keysDown & 0x2000) != 0 )
                      {
                        // As with state 2, state 7 is entered once and not restarted while the key
                        // stays held.
                        if( leftUnit.state != 7 )
                        {
                          leftUnit.setState( 7 );
                        }
                      }
                      else if( keysDown == 0 )
                      {
                        // Only a frame with no keys at all returns leftUnit to state 0; other
                        // unhandled bits keep its current state.
                        leftUnit.setState( 0 );
                      }
                    }
                    else
                    {
                      leftUnit.direction = 5;
                      leftUnit.setState( 1 );
                    }
                  }
                  else
                  {
                    leftUnit.direction = 3;
                    leftUnit.setState( 1 );
                  }
                }
                else
                {
                  leftUnit.direction = 7;
                  leftUnit.setState( 1 );
                }
              }
              else
              {
                leftUnit.direction = 1;
                leftUnit.setState( 1 );
              }
            }
            // Any pending press of bit 16384 is thrown away here.
            GameScreen.consumeKey( 16384 );
            // rightUnit's skill fires on bit 32768 only when it has shots left and is not in state
            // 7, 11 or 3 and not dead; each use costs one shot.
            if( GameScreen.consumeKey( 32768 ) && !noSpecialItems
            && rightUnit.state != 7
            && rightUnit.state != 11
            && rightUnit.state != 3
            && !rightUnit.dead && rightUnit.shots > 0 )
            {
              rightEffect = triggerSkill( rightUnit, rightUnit.variant );
              rightUnit.shots--;
            }
            if( earthquakeActive )
            {
              if( scrollX > 0 )
              {
                scrollX = -2;
              }
              else
              {
                scrollX = 2;
              }
              if( scrollY > 0 )
              {
                scrollY = -2;
              }
              else
              {
                scrollY = 2;
              }
            }
            if( slowActive )
            {
              leftUnit.hp = leftUnit.savedHp;
              rightUnit.hp = rightUnit.savedHp;
            }
            // All effects share one timer: when effectDuration frames have passed since
            // effectStart, every flag is cleared together, and the shake offsets go back to 0.
            if( (stunActive || slowActive || earthquakeActive || leftEffect || rightEffect)
            && GameScreen.frameCounter - effectStart >= effectDuration )
            {
              if( slowActive )
              {
                leftUnit.hp = leftUnit.savedHp;
                rightUnit.hp = rightUnit.savedHp;
              }
              if( earthquakeActive )
              {
                scrollY = 0;
                scrollX = 0;
              }
              stunActive = false;
              slowActive = false;
              earthquakeActive = false;
              rightEffect = false;
              leftEffect = false;
            }
            // The recycle list is emptied before the update loop, so it only holds objects queued
            // for removal during this frame.
            StatTrack.recycleList.removeAllElements();
            // Each object's exceptions are swallowed here, so one failing object does not stop the
            // rest of the list from updating.
            for( StatTrack unit = StatTrack.head; unit != null; unit = unit.next )
            {
              try
              {
                unit.update();
                // During an earthquake each on-screen object with animState 1 loses 20 hp per
                // frame; over the 25 frame effect that is up to 500 hp, plus the 10 taken when the
                // skill fires.
                if( earthquakeActive && unit.onScreen && unit.animState == 1 )
                {
                  unit.hp -= 20;
                  if( unit.hp < 0 )
                  {
                    unit.setState( 3 );
                  }
                }
                else if( retreatModeFlag
                && (unit.animState == 1 || unit.animState == 3)
                && unit.terrain < 2 )
                {
                  unit.hp = 0;
                  unit.setState( 3 );
                }
              }
              catch( Exception e )
              {
              }
            }
            // Queued objects are unlinked only after the loop, so the walk over next pointers
            // above never lands on a removed object.
            Enumeration removals = StatTrack.recycleList.elements();
            while( removals.hasMoreElements() )
            {
              StatTrack removed = (StatTrack)removals.nextElement();
              // Head and tail are patched separately so StatTrack.head and StatTrack.tail stay
              // correct; a node with a missing neighbour that is neither end is left linked but
              // still has its own pointers cleared.
              if( removed == StatTrack.head )
              {
                StatTrack.head = removed.next;
                StatTrack.head.prev = null;
              }
              else if( removed == StatTrack.tail )
              {
                StatTrack.tail = removed.prev;
                StatTrack.tail.next = null;
              }
              else if( removed.prev != null && removed.next != null )
              {
                removed.prev.next = removed.next;
                removed.next.prev = removed.prev;
              }
              removed.next = null;
              removed.prev = null;
              removed.target = null;
              removed.group = null;
              removed.targetUnit = null;
              removed.lastAttacker = null;
            }
            StatTrack.recycleList.removeAllElements();
            moveCamera( false );
            updateCamera();
            // link the visible objects, then radix sort them by vertical position
            StatTrack first = StatTrack.head;
            StatTrack second = null;
            StatTrack next;
            // Each node's nextOrdered is pointed at the next node that is alive, not fixed and on
            // screen, giving a chain of visible objects to sort.
            for( StatTrack current = first; current != null; current = next )
            {
              if( (next = current.next) != null )
              {
                while( (next.dead || next.fixed || !next.onScreen) && (next = next.next) != null )
                {
                }
              }
              current.nextOrdered = next;
            }
            // Binary radix sort on worldY, one bit per pass from bit 0 to bit 30: each pass splits
            // the chain into a zero-bit list and a one-bit list keeping their order, then joins
            // them, so after the last pass the chain runs from smallest to largest worldY.
            for( int bit = 0; bit < 31; bit++ )
            {
              int mask = 1 << bit;
              StatTrack current = first;
              // When the previous pass put every node in the one-bit list, first is empty and the
              // whole chain starts at second.
              if( first == null )
              {
                current = second;
              }
              first = null;
              second = null;
              StatTrack firstTail = null;
              StatTrack secondTail = null;
              StatTrack following;
              for( ; current != null; current = following )
              {
                following = current.nextOrdered;
                current.nextOrdered = null;
                // Objects of type 122 go to the one-bit list on every pass, so after sorting they
                // follow all other objects and are drawn last.
                if( (current.worldY & mask) == 0 && current.type != 122 )
                {
                  if( first == null )
                  {
                    first = current;
                  }
                  else
                  {
                    firstTail.nextOrdered = current;
                  }
                  firstTail = current;
                }
                else
                {
                  if( second == null )
                  {
                    second = current;
                  }
                  else
                  {
                    secondTail.nextOrdered = current;
                  }
                  secondTail = current;
                }
                // The zero-bit list's tail is rejoined to the one-bit list after each node, so the
                // chain is complete whenever the pass ends.
                if( firstTail != null )
                {
                  firstTail.nextOrdered = second;
                }
              }
            }
            // Objects earlier in this list are painted first, so objects lower on screen (larger
            // worldY) cover those above them.
            drawListHead = first;
            if( drawListHead == null )
            {
              drawListHead = second;
            }
          }
          break;
        case 7:
          // During the outro the text scrolls up each frame until key bit 128 is pressed or the
          // offset reaches the value at which the last line has passed the image.
          if( inOutro )
          {
            outroScroll -= engine.scrollStep;
            if( !GameScreen.consumeKey( 128 )
                && outroScroll != 106 - (outroImage.height >> 1)
                    + outroImage.height - BaseCanvas.fontBaseline - outroLines.length
                        * (BaseCanvas.fontBaseline + lineSpacing) )
            {
              break;
            }
            // Leaving the outro drops its image and lines and returns to the plain results view
            // with arrows shown.
            inOutro = false;
            outroImage = null;
            outroLines = null;
            engine.arrowsVisible = true;
            engine.cursorVisible = false;
            engine.soundId = 1;
            break;
          }
          // The arrow timer is restarted at 4 whenever it runs out, so the results screen's arrow
          // keeps blinking.
          if( engine.leftArrowTimer <= 0 )
          {
            engine.leftArrowTimer = 4;
          }
          if( GameScreen.consumeKey( 128 ) )
          {
            // Not game over: the level's objects are cleared, the two units are added back, their
            // shot counters reset, the sprite sheets emptied and levelIndex advanced before
            // choosing the next stage.
            if( !gameOver && !playerLost )
            {
              engine.enterLoading();
              StatTrack.clearAll(false);
              leftUnit.addNode( leftUnit );
              leftUnit.addNode( rightUnit );
              rightUnit.ready( true );
              turnPhase = 0;
              leftUnit.attempts = 0;
              leftUnit.successes = 0;
              rightUnit.attempts = 0;
              rightUnit.successes = 0;
              // Every sprite kind is reset to an empty array, so loadLevel() loads only the sheets
              // the next level's spawn points need.
              int length = spriteSheets.length;
              spriteSheets = null;
              spriteSheets = new PngImage[length][0];
              levelIndex++;
              // levelIndex stays on the last level once the end is reached, so the last level
              // repeats instead of going past levelFiles.
              if( levelIndex >= levelFiles.length )
              {
                levelIndex = (byte)(levelFiles.length - 1);
              }
              tileSprites = null;
              // Every third level raises both units' variantIndex while the stat table has more
              // entries, and stage 12 shows the bonus message; e.g. advancing from index 2 to 3
              // triggers it, since 3 % 3 is 0.
              if( levelIndex % 3 == 0 && leftUnit.variantIndex < StatTrack.unitStatTable[leftUnit.type - 500][4].length - 1 )
              {
                leftUnit.variantIndex++;
                leftUnit.refresh();
                rightUnit.variantIndex++;
                rightUnit.refresh();
                bonusRound = true;
                changeStage( 12 );
              }
              else if( rightUnit.lives < 0 )
              {
                // A negative lives count on rightUnit sends the game to stage 12 to offer reviving
                // it.
                changeStage( 12 );
              }
              else if( levelIndex % 2 == 0 )
              {
                // Even level indices open the upgrade screen first; odd ones go straight to
                // loading the level.
                changeStage( 11 );
              }
              else
              {
                changeStage( 0 );
              }
            }
            else
            {
              // Game end: the two scores are added and, when GameScreen.findHighscoreSlot()
              // returns a slot, name entry opens; otherwise the main menu opens.
              engine.enterLoading();
              combinedPower = leftUnit.score + rightUnit.score;
              engine.hideOverlay();
              if( engine.findHighscoreSlot( combinedPower ) >= 0 )
              {
                engine.openNameEntry();
              }
              else
              {
                engine.openMainMenu( false );
              }
              engine.hideOverlay();
              // Dropping the battle screen from the host and clearing all objects lets everything
              // from this battle be collected.
              engine.battleScreen = null;
              StatTrack.clearAll( true );
            }
          }
          break;
        case 8:
          GameScreen.needsRedraw = true;
          handleMapInput( keysDown );
          break;
        case 10:
          // Stage 10 shows the game over banner for more than 20 frames before the results.
          if( GameScreen.frameCounter - stageStartTime > 20 )
          {
            changeStage( 7 );
          }
          inBattle = false;
          break;
        case 11:
          handleUpgradeInput( keysDown );
          break;
        case 12:
          handleShareInput( keysDown );
          break;
        case 13:
          // Stage 13 only waits: after stageDelay frames it switches to pendingStage and resets
          // the delay.
          if( GameScreen.frameCounter - stageStartTime > stageDelay )
          {
            changeStage( pendingStage );
            stageDelay = 0;
          }
          break;
        case 14:
          // Stage 14 keeps the units' targets hidden and eases the camera; once it has settled,
          // stage 13 takes over to wait stageDelay more frames.
          if( leftUnit.target != null && leftUnit.target.onScreen )
          {
            leftUnit.target.onScreen = false;
          }
          if( rightUnit.target != null && rightUnit.target.onScreen )
          {
            rightUnit.target.onScreen = false;
          }
          inBattle = true;
          moveCamera( false );
          easeCamera( 3 );
          if( cameraSettled )
          {
            waitThenStage( pendingStage, stageDelay );
          }
          break;
        default:
          break;
      }
      // The pause key is only honoured in play stages and while the host shows its arrows.
      if( inBattle && engine.arrowsVisible )
      {
        if( GameScreen.consumeKey( 128 ) )
        {
          engine.openMainMenu( true );
        }
      }
    }
  }

  /**
   * Drives the unit purchase screen in two steps: while planningPhase is true the cursor picks
   * leftPick then rightPick, paying unitCosts from gold; afterwards the confirm key creates both
   * units and starts the level, and the back key undoes the latest step.
   */
  public final void handleMapInput( int keysDown )
  {
    if( !planningPhase && engine.leftArrowTimer <= 0 )
    {
      engine.leftArrowTimer = 4;
    }
    // In level select mode, key bits 2048 and 512 step levelIndex down and up inside 0 to
    // levelFiles.length - 1.
    if( levelSelectMode && GameScreen.consumeKey( 2048 ) )
    {
      if( levelIndex > 0 )
      {
        levelIndex--;
      }
    }
    else if( levelSelectMode && GameScreen.consumeKey( 512 ) && levelIndex < levelFiles.length - 1 )
    {
      levelIndex++;
    }
    // Moving back skips the unit already taken as leftPick; e.g. with leftPick 0 and the cursor on
    // 1, the cursor drops to 0, matches the pick and is pushed forward to 1.
    if( planningPhase && GameScreen.consumeKey( 8 ) )
    {
      if( menuSelection > 0 )
      {
        menuSelection--;
      }
      if( leftPick == menuSelection )
      {
        if( menuSelection == 0 )
        {
          menuSelection = 1;
        }
        else
        {
          menuSelection--;
        }
      }
    }
    else if( planningPhase && GameScreen.consumeKey( 16 ) )
    {
      // Moving forward skips leftPick as well, stepping back to 4 when the pick sits on the last
      // index 5.
      if( menuSelection < menuItemCount - 1 )
      {
        menuSelection++;
      }
      if( leftPick == menuSelection )
      {
        if( menuSelection == 5 )
        {
          menuSelection = 4;
        }
        else
        {
          menuSelection++;
        }
      }
    }
    else if( planningPhase && (GameScreen.consumeKey( 2 )
        || GameScreen.consumeKey( 4 ))
        && leftPick != (menuSelection + (menuItemCount >> 1)) % menuItemCount )
    {
      // Keys 2 and 4 jump by half the item count, switching rows of the grid: with 6 items, index
      // 1 becomes (1 + 3) % 6 = 4; the jump is refused when it would land on leftPick.
      menuSelection = (menuSelection + (menuItemCount >> 1)) % menuItemCount;
    }
    if( GameScreen.consumeKey( 64 ) || GameScreen.consumeKey( 128 ) )
    {
      // Both units are picked: the map images are dropped, the units are created as type 500 plus
      // their pick, each gets half the remaining gold, the HUD is built and the slot is saved with
      // its timestamp before level loading starts.
      if( !planningPhase )
      {
        engine.enterLoading();
        unloadMapScreen();
        leftUnit = new StatTrack( 500 + leftPick, null, null );
        rightUnit = new StatTrack( 500 + rightPick, null, null );
        // Any odd unit of gold is lost in the halving; e.g. 6000 - 2750 - 3000 = 250 leaves 125
        // for each unit.
        leftUnit.gold = gold >> 1;
        rightUnit.gold = gold >> 1;
        loadPanels();
        engine.slotFilled[engine.selectedSlot] = true;
        engine.slotTimestamps[engine.selectedSlot] = System.currentTimeMillis();
        engine.saveGameRecords( "MS_CHAOSENGINE", true );
        changeStage( 0 );
      }
      else if( leftPick < 0 )
      {
        // First pick: its cost is paid and the cursor moves to 0, or to 1 when the pick itself is
        // 0, so it never rests on the taken unit.
        leftPick = menuSelection;
        gold -= unitCosts[menuSelection];
        if( menuSelection != 0 )
        {
          menuSelection = 0;
        }
        else
        {
          menuSelection = 1;
        }
      }
      else if( rightPick < 0 )
      {
        // Second pick: its cost is paid and planning ends, so the next confirm starts the game.
        rightPick = menuSelection;
        gold -= unitCosts[menuSelection];
        planningPhase = false;
        menuSelection = 0;
      }
    }
    else if( GameScreen.consumeKey( 256 ) )
    {
      // Back with nothing picked leaves the map screen for the main menu.
      if( planningPhase && leftPick < 0 )
      {
        engine.enterLoading();
        unloadMapScreen();
        engine.hideOverlay();
        engine.openMainMenu( false );
        engine.hideOverlay();
      }
      else if( !planningPhase && rightPick >= 0 )
      {
        // Back after both picks refunds the second unit and returns to planning with the cursor
        // off leftPick.
        gold += unitCosts[rightPick];
        rightPick = -1;
        if( leftPick != 0 )
        {
          menuSelection = 0;
        }
        else
        {
          menuSelection = 1;
        }
        planningPhase = true;
      }
      else if( planningPhase && leftPick >= 0 )
      {
        // Back with only the first pick refunds it and resets the cursor to 0.
        gold += unitCosts[leftPick];
        leftPick = -1;
        menuSelection = 0;
      }
    }
  }

  /**
   * Handles the upgrade screen: keys 2 and 4 move over rows 0 to 3, confirm buys the row's upgrade
   * for selectedUnit when its gold covers the cost, and row 3 moves from leftUnit to rightUnit and
   * then on to the next level.
   */
  public final void handleUpgradeInput( int keysDown )
  {
    if( GameScreen.consumeKey( 2 ) )
    {
      if( menuSelection > 0 )
      {
        menuSelection--;
      }
    }
    else if( GameScreen.consumeKey( 4 ) )
    {
      if( menuSelection < 3 )
      {
        menuSelection++;
      }
    }
    else if( GameScreen.consumeKey( 64 ) || GameScreen.consumeKey( 128 ) )
    {
      if( canAffordUpgrade )
      {
        switch( menuSelection )
        {
          case 0:
            // Health costs upgradeCosts[0] and adds 15 hp capped at maxHp; e.g. 90 of 100 hp ends
            // at 100, yet still costs the full price. Nothing is bought at full health.
            if( selectedUnit.gold >= upgradeCosts[menuSelection]
            && selectedUnit.hp < selectedUnit.maxHp )
            {
              selectedUnit.hp += 15;
              if( selectedUnit.hp > selectedUnit.maxHp )
              {
                selectedUnit.hp = selectedUnit.maxHp;
              }
              selectedUnit.gold -= upgradeCosts[menuSelection];
            }
            break;
          case 1:
            if( selectedUnit.gold >= upgradeCosts[menuSelection]
            && selectedUnit.shots < 6 )
            {
              selectedUnit.shots++;
              selectedUnit.gold -= upgradeCosts[menuSelection];
            }
            break;
          case 2:
            if( selectedUnit.gold >= upgradeCosts[menuSelection] )
            {
              selectedUnit.lives++;
              selectedUnit.gold -= upgradeCosts[menuSelection];
            }
            break;
          case 3:
            if( selectedUnit == leftUnit && rightUnit.lives >= 0 )
            {
              selectedUnit = rightUnit;
              menuSelection = 0;
              // Each failed check pushes the starting row further down; with costs 150, 325 and
              // 600, gold of 600 or more starts on row 0 and any smaller amount ends on row 3.
              if( selectedUnit.gold < upgradeCosts[0] )
              {
                menuSelection = 1;
              }
              if( selectedUnit.gold < upgradeCosts[1] )
              {
                menuSelection = 2;
              }
              if( selectedUnit.gold < upgradeCosts[2] )
              {
                menuSelection = 3;
              }
            }
            else
            {
              engine.enterLoading();
              loadPanels();
              changeStage( 0 );
            }
            break;
          default:
            break;
        }
      }
    }
    // Recomputed after every input so the selector colour matches the row now under the cursor.
    if( menuSelection == 3 )
    {
      canAffordUpgrade = true;
    }
    else if( selectedUnit.gold < upgradeCosts[menuSelection] )
    {
      canAffordUpgrade = false;
    }
    else
    {
      canAffordUpgrade = true;
    }
  }

  /**
   * Handles the confirm key on the stage 12 message: when a revive is offered and affordable it
   * brings rightUnit back at full health, otherwise it goes on to the upgrade screen or the next
   * level.
   */
  public final void handleShareInput( int keysDown )
  {
    if( GameScreen.consumeKey( 64 ) || GameScreen.consumeKey( 128 ) )
    {
      engine.enterLoading();
      boolean changed = false;
      // The revive is offered only outside a bonus round, once per visit, when the two units
      // together hold 400 gold and rightUnit's lives count is negative.
      if( !bonusRound && !sharedGoldTaken && canShareGold && rightUnit.lives < 0 )
      {
        rightUnit.lives++;
        // rightUnit pays first and leftUnit covers the rest; e.g. with 150 gold on rightUnit,
        // leftUnit pays 250 and rightUnit is left with 0.
        if( rightUnit.gold >= 400 )
        {
          rightUnit.gold -= 400;
        }
        else
        {
          leftUnit.gold -= 400 - rightUnit.gold;
          rightUnit.gold = 0;
        }
        sharedGoldTaken = true;
        changed = true;
        // The revived unit returns to state 0 with full hp and is no longer retired.
        rightUnit.setState( 0 );
        rightUnit.hp = rightUnit.maxHp;
        rightUnit.retired = false;
      }
      // After a revive, or in a bonus round while rightUnit is still down, stage 12 is entered
      // again to show the next message; otherwise the game moves on as the results screen would.
      if( bonusRound && rightUnit.lives < 0 || changed )
      {
        changeStage( 12 );
      }
      else
      {
        if( levelIndex % 2 == 0 )
        {
          changeStage( 11 );
        }
        else
        {
          changeStage( 0 );
        }
        sharedGoldTaken = false;
      }
    }
  }

  /**
   * Draws the current stage; stages 1, 3 and 10 add the banner over the battle view, and stages 7,
   * 8, 11 and 12 use their own screens.
   */
  public final void paint( Graphics g )
  {
    // Exceptions from drawing are swallowed so a missing image does not end the frame.
    try
    {
      if( screenMode == 1 )
      {
        switch( stage )
        {
          case 0:
            // Stage 0 paints a black screen with the banner and the loading display while the
            // level loads.
            BaseCanvas.setGraphicsColor( g, 0 );
            g.fillRect( 0, 0, 240, 320 );
            engine.drawTitleBanner( g, statusText, engine.menuX );
            engine.drawLoading( g );
            break;
          case 1:
          case 3:
          case 10:
          {
            paintBattle( g );
            // Centres the banner in the battle view: half the view height minus half the banner
            // height, which is two border frames plus a line of text.
            int hcenter = (gameAreaHeight >> 1)
                - ((engine.menuBorder[0].height << 1) + engine.lineHeight >> 1);
            engine.drawTitleBanner( g, statusText, hcenter + (letterbox >> 1) );
            break;
          }
          case 4:
          case 5:
          case 9:
          case 13:
          case 14:
            paintBattle( g );
            break;
          case 7:
            paintResults( g );
            break;
          case 8:
            paintWorldMap( g );
            break;
          case 11:
            paintUnitUpgrade( g );
            break;
          case 12:
            paintMessage( g );
            break;
          default:
            break;
        }
      }
    }
    catch( Exception ex )
    {
    }
  }

  /**
   * Draws tiles, then the sorted objects, the HUD strip at gameAreaHeight and the pause arrow; a
   * nonzero letterbox shifts everything down by half and then masks the top and bottom with black
   * bars.
   */
  public final void paintBattle( Graphics g )
  {
    if( letterbox != 0 )
    {
      g.translate( 0, letterbox >> 1 );
    }
    paintTerrain( g );
    for( StatTrack sprite = drawListHead; sprite != null; sprite = sprite.nextOrdered )
    {
      sprite.paintSprite( g, scrollX, scrollY );
    }
    if( showDebug )
    {
      g.setColor( 12978727 );
      g.fillRect( (rightUnit.targetX >> 8) - viewX - 2,
          (rightUnit.targetY >> 8) - viewY - 2, 4, 4 );
    }
    paintHud( g, 0, gameAreaHeight );
    if( inBattle && engine.screenState == 4 )
    {
      engine.drawArrow( g, engine.swapKeys ? 226 : 4,
          gameAreaHeight - 4 - 4, 7, 2 );
    }
    if( letterbox != 0 )
    {
      // An odd letterbox gives both bars the extra pixel; e.g. 5 shifts by 2 and draws bars 3
      // tall.
      int bar = (letterbox >> 1) + (letterbox & 1);
      g.translate( 0, -(letterbox >> 1) );
      g.setColor( 0 );
      g.fillRect( 0, 0, 240, bar );
      g.fillRect( 0, 320 - bar, 240, bar );
    }
  }

  public final void paintTerrain( Graphics g )
  {
    // Visible tile range with one tile of margin, clamped to the map; e.g. viewX 100 covers
    // columns 2 to 10, since 100 / 32 - 1 = 2 and 340 / 32 + 1 = 11 is exclusive.
    int startTileX = viewX / 32 - 1;
    int startTileY = viewY / 32 - 1;
    int endTileX = (Math.abs( viewX ) + 240) / 32 + 1;
    int endTileY = (Math.abs( viewY ) + gameAreaHeight) / 32 + 1;
    if( endTileX > mapWidth )
    {
      endTileX = mapWidth;
    }
    if( endTileY > mapHeight )
    {
      endTileY = mapHeight;
    }
    if( startTileX < 0 )
    {
      startTileX = 0;
    }
    if( startTileY < 0 )
    {
      startTileY = 0;
    }
    BaseCanvas.setGraphicsColor( g, backgroundColor );
    g.fillRect( 0, 0, 240, gameAreaHeight );
    for( int tileX = startTileX; tileX < endTileX; tileX++ )
    {
      for( int tileY = startTileY; tileY < endTileY; tileY++ )
      {
        int tileIndex;
        // The blocked bit is masked off before the lookup, so objects marked on a tile do not
        // change how it is drawn.
        if( (tileIndex = tileIds[tileX][tileY] & 0xfff) >= 0
        && tileSpriteIndex[tileIndex] != emptyTile )
        {
          tileSprites[tileSpriteIndex[tileIndex]]
              .draw( g, tileX * 32 - viewX + scrollX,
                  tileY * 32 - viewY + scrollY );
        }
      }
    }
  }

  /**
   * The composed strip is drawn once, then each unit's numbers over its own panel and the life
   * counter over the middle panel.
   */
  private final void paintHud( Graphics g, int x, int y )
  {
    panelBackground.draw( g, x, y );
    paintUnitHud( g, leftUnit, x, y, leftEffect );
    paintUnitHud( g, rightUnit, x + leftPanelWidth + rightPanelWidth, y,
        rightEffect );
    paintNumber( g, lifeCount, x + 12 + leftPanelWidth, y + 6, 2, false );
  }

  /**
   * Draws one unit's score, lives, token icon, health bar and shot pips at the panel's offsets.
   */
  private final void paintUnitHud( Graphics g, StatTrack unit, int x, int y,
      boolean flash )
  {
    paintNumber( g, unit.score, x + 43, y + 6, 5, false );
    // A negative lives count is shown as 0.
    paintNumber( g, unit.lives > 0 ? unit.lives : 0L, x + 20, y + 6, 2, false );
    // While flashing, the token shows only on frames whose counter bit 4 is set, so it blinks on
    // and off every 4 frames.
    if( !flash || flash && (GameScreen.frameCounter & 4) != 0 )
    {
      tokenFrames[unit.tokenIcon].draw( g, x + 82, y + 4 );
    }
    // leftUnit's bar is always drawn; rightUnit's is hidden while it is in state 3.
    if( unit == leftUnit || unit == rightUnit && unit.state != 3 )
    {
      paintHealthBar( g, unit, x + 24, y + 19 );
    }
    // One two-colour pip per remaining shot, stacked upward 3 pixels apart.
    for( int i = 0; i < unit.shots; i++ )
    {
      int offset = 3 * i;
      BaseCanvas.setGraphicsColor( g, 14192712 );
      g.fillRect( x + 101, y + 19 - offset, 4, 2 );
      BaseCanvas.setGraphicsColor( g, 16308368 );
      g.fillRect( x + 101, y + 19 - offset + 1, 4, 2 );
    }
  }

  /**
   * Splits maxHp into three thirds, each shown as a 16 pixel segment in its own colour; a partial
   * third gets a width scaled by 48 / maxHp, as unitWidth carries 8 fractional bits. E.g. maxHp 90
   * and hp 50: the first segment is full, the second gets 20 * 136 >> 8 = 10 pixels, the third
   * nothing.
   */
  public final void paintHealthBar( Graphics g, StatTrack unit, int x, int y )
  {
    // Retired units have no bar.
    if( unit.retired )
    {
      return;
    }
    int third = unit.maxHp / 3;
    BaseCanvas.setGraphicsColor( g, 33280 );
    // While slowed, the first segment uses the saved hp, the value that update() keeps writing
    // back.
    int hp1 = slowActive ? unit.savedHp : unit.hp;
    int unitWidth = 12288 / unit.maxHp;
    if( hp1 >= third )
    {
      g.fillRect( x, y, 16, 5 );
    }
    else if( hp1 > 0 )
    {
      g.fillRect( x, y, hp1 * unitWidth >> 8, 5 );
    }
    BaseCanvas.setGraphicsColor( g, 16755200 );
    int hp2 = unit.hp - third;
    if( hp2 >= third )
    {
      g.fillRect( x + 16, y, 16, 5 );
    }
    else if( hp2 > 0 )
    {
      g.fillRect( x + 16, y, hp2 * unitWidth >> 8, 5 );
    }
    BaseCanvas.setGraphicsColor( g, 16719360 );
    int hp3 = hp2 - third;
    if( hp3 >= third )
    {
      g.fillRect( x + 32, y, 16, 5 );
    }
    else if( hp3 > 0 )
    {
      g.fillRect( x + 32, y, hp3 * unitWidth >> 8, 5 );
    }
  }

  public final void paintWorldMap( Graphics g )
  {
    // BaseCanvas.gameActionMap, when present, maps the cursor to another index for the unit name
    // string.
    int unitIndex = BaseCanvas.gameActionMap == null ? menuSelection
        : BaseCanvas.gameActionMap[menuSelection];
    paintDialog( g, AppMidlet.getString( 48 ), true,
        AppMidlet.getString( 57 + unitIndex ), gold );
    int hudTop = hudHeight;
    int listY = hudTop + (messageHeight + 3);
    paintUpgradeList( g, listY, menuSelection, false, true );
    int gridY = listY + (charHolder.height + 3);
    engine.drawButton( g, 46, gridY, 148, gridFrame.height * 2 + 6, true );
    iconFrames[4].draw( g, 49, gridY + 2 );
    int weaponX = 194 - (gridFrame.width << 1) - 5 - weaponFrames[menuSelection].width - 5;
    weaponFrames[menuSelection].draw( g, weaponX, gridY + 2 );
    // Six empty shot pips are drawn as a fixed row beside the weapon frame.
    for( int i = 0; i < 6; i++ )
    {
      int left = weaponX + i * 9;
      int top = gridY + 2 + iconFrames[5].height + 2 + (iconFrames[5].height >> 1) - 4;
      BaseCanvas.setGraphicsColor( g, 13470464 );
      g.fillRect( left, top, 7, 8 );
      BaseCanvas.setGraphicsColor( g, 7618304 );
      g.fillRect( left, top, 6, 7 );
    }
    int gridX = 194 - gridFrame.width - 3;
    gridFrame.draw( g, gridX, gridY + 2 );
    PngImage weaponImage = null;
    // The token shown in the grid is chosen by the first entry of StatTrack.unitPairs for the
    // selected unit; unknown values leave the cell empty.
    switch( StatTrack.unitPairs[menuSelection][0] )
    {
      case 0:
        weaponImage = tokenFrames[1];
        break;
      case 1:
        weaponImage = tokenFrames[3];
        break;
      case 2:
        weaponImage = tokenFrames[4];
        break;
      case 3:
        weaponImage = tokenFrames[5];
        break;
      case 4:
        weaponImage = tokenFrames[7];
        break;
      case 5:
        weaponImage = tokenFrames[10];
        break;
      case 6:
        weaponImage = tokenFrames[17];
        break;
      default:
        break;
    }
    if( weaponImage != null )
    {
      weaponImage.draw( g,
          gridX + (gridFrame.width >> 1) - (weaponImage.width >> 1),
          gridY + 2 + (gridFrame.height >> 1) - (weaponImage.height >> 1) );
    }
    gridFrame.draw( g, 194 - (gridFrame.width << 1) - 5, gridY + 2 );
    gridFrame.draw( g, gridX, gridY + 2 + gridFrame.height + 2 );
    gridFrame.draw( g, 194 - (gridFrame.width << 1) - 5, gridY + 2 + gridFrame.height + 2 );
    // Picker grid of unit slots in rows of three, each with its portrait unless already picked,
    // and the selector over the cursor while planning.
    int slotsHeight = charSlot.height * 3 + 6;
    int slotsY = gridY + (gridFrame.height * 2 + 6 + 3);
    engine.drawButton( g, 46, slotsY, 148, slotsHeight, true );
    int costX = 120 - (iconFrames[6].width + 4 * bigDigitFont[0].width >> 1);
    iconFrames[6].draw( g, costX, slotsY + 1 );
    BaseCanvas.setGraphicsColor( g, 0 );
    g.fillRect( costX + iconFrames[7].width + 3, slotsY + 2,
        4 * bigDigitFont[0].width + 2, bigDigitFont[0].height + 2 );
    paintNumber( g, unitCosts[menuSelection],
        costX + iconFrames[7].width + 3 + 1, slotsY + 3, 4, true );
    int stencil = (selectorSlot.width >> 1) + 3;
    int stencilHeight = (selectorSlot.height >> 1) + 2;
    int rowOffset = charSlot.height - 2;
    // Left inset that centres three slot columns inside the 148 pixel panel.
    int pickOffsetX = 148 - (selectorSlot.width - stencil + charSlot.width) * 3 >> 1;
    for( int i = 0; i < menuItemCount; i++ )
    {
      // The column is i % 3; after the third slot the row offset is doubled plus 2, which moves
      // the following slots to the second row.
      int pickX = 46 + pickOffsetX + i % 3 * (stencil + charSlot.width);
      charSlot.draw( g, pickX, slotsY + rowOffset );
      selectorSlot.draw( g, pickX - stencil, slotsY + rowOffset - stencilHeight );
      // Picked units leave an empty slot, so each unit can be taken only once.
      if( leftPick != i && rightPick != i )
      {
        portraitFrames[i].draw( g,
            pickX + (charSlot.width >> 1) - (portraitFrames[i].width >> 1),
            slotsY + rowOffset + (charSlot.height >> 1) - (portraitFrames[i].height >> 1) );
      }
      if( planningPhase && i == menuSelection )
      {
        engine.selectaImage.draw( g, pickX - stencil + 4,
            slotsY + rowOffset - stencilHeight + 5 );
      }
      if( i == 2 )
      {
        rowOffset = (rowOffset << 1) + 2;
      }
    }
    // "Level:" plus the one-based level number, anchored by its horizontal centre and bottom (65).
    if( levelSelectMode )
    {
      GameScreen.drawShadowText( g, "Level: " + (levelIndex + 1), 120, 318, 65 );
    }
  }

  /**
   * Draws a unit's portrait in its holder and four stat bars from StatTrack.unitStatTable;
   * showUnitDiff shows the portrait even outside planning, and isScreenTwo adds the two small
   * portraits of the picks on the right.
   */
  public final void paintUpgradeList( Graphics g, int y, int unitIndex,
      boolean showUnitDiff, boolean isScreenTwo )
  {
    if( hasBigPortraits )
    {
      engine.drawButton( g, 46 + charHolder.width / 4, y,
          148 - charHolder.width / 4, charHolder.height, true );
      charHolder.draw( g, 46 + charHolder.width / 4 - (charHolder.width >> 1), y );
    }
    else
    {
      engine.drawButton( g, 46, y, 148, charHolderSmall.height << 1, true );
      charHolderSmall.draw( g, 83 - (charHolderSmall.width >> 1),
          y + charHolderSmall.height - (charHolderSmall.height >> 1) );
    }
    // On the map screen the large portrait is shown only while planning.
    if( !showUnitDiff )
    {
      if( planningPhase )
      {
        if( hasBigPortraits )
        {
          int portraitX = 46 + charHolder.width / 4 - (bigPortraits[unitIndex].width >> 1);
          int portraitY = y + (charHolder.height >> 1) - (bigPortraits[unitIndex].width >> 1) + 2;
          bigPortraits[unitIndex].draw( g, portraitX, portraitY );
        }
        else
        {
          int portraitX = 83 - (bigPortraits[unitIndex].width >> 1);
          int portraitY = y + charHolderSmall.height - (bigPortraits[unitIndex].height >> 1);
          bigPortraits[unitIndex].draw( g, portraitX, portraitY );
        }
      }
    }
    else if( hasBigPortraits )
    {
      bigPortraits[unitIndex].draw( g,
          46 + charHolder.width / 4 - (bigPortraits[unitIndex].width >> 1),
          y + (charHolder.height >> 1) - (bigPortraits[unitIndex].width >> 1) + 2 );
    }
    else
    {
      bigPortraits[unitIndex].draw( g,
          83 - (bigPortraits[unitIndex].width >> 1),
          y + charHolderSmall.height - (bigPortraits[unitIndex].height >> 1) + 2 );
    }
    // Each stat row draws an icon, the gauge frame, an empty three-band bar 48 pixels wide, then
    // the filled part in brighter bands.
    int startY = y;
    int barX = (iconFrames[0].width >> 1) + 1 + 7;
    int barY = (iconFrames[0].height >> 1) - (gaugeFrame.height >> 1) + 2;
    for( int i = 0; i < 4; i++ )
    {
      iconFrames[i].draw( g, 120 - (iconFrames[0].width >> 1), y );
      gaugeFrame.draw( g, 120 + (iconFrames[0].width >> 1) + 1,
          y + (iconFrames[0].height >> 1) - (gaugeFrame.height >> 1) );
      BaseCanvas.setGraphicsColor( g, 5548749 );
      g.fillRect( 120 + barX, y + barY, 48, 10 );
      BaseCanvas.setGraphicsColor( g, 35003 );
      g.fillRect( 120 + barX, y + barY + 3, 48, 4 );
      BaseCanvas.setGraphicsColor( g, 21670 );
      g.fillRect( 120 + barX, y + barY + 6, 48, 3 );
      int maxValue = 0;
      int baseValue = 0;
      // The rows read stat lists 2, 4, 1 and 3 of unitStatTable; list 1 holds values shifted left
      // by 8 and is shifted back. Each bar compares the first entry with the last.
      if( i == 0 )
      {
        maxValue = StatTrack.unitStatTable[unitIndex][2][StatTrack.unitStatTable[unitIndex][2].length - 1];
        baseValue = StatTrack.unitStatTable[unitIndex][2][0];
      }
      else if( i == 1 )
      {
        maxValue = StatTrack.unitStatTable[unitIndex][4][StatTrack.unitStatTable[unitIndex][4].length - 1];
        baseValue = StatTrack.unitStatTable[unitIndex][4][0];
      }
      else if( i == 2 )
      {
        maxValue = StatTrack.unitStatTable[unitIndex][1][StatTrack.unitStatTable[unitIndex][1].length - 1] >> 8;
        baseValue = StatTrack.unitStatTable[unitIndex][1][0] >> 8;
      }
      else if( i == 3 )
      {
        maxValue = StatTrack.unitStatTable[unitIndex][3][StatTrack.unitStatTable[unitIndex][3].length - 1];
        baseValue = StatTrack.unitStatTable[unitIndex][3][0];
      }
      // The fill is base / max of 48 pixels using 8 fractional bits; e.g. base 5 and max 10 give
      // 12288 / 10 = 1228, then 5 * 1228 >> 8 = 23 pixels.
      int filled = baseValue * (12288 / maxValue) >> 8;
      BaseCanvas.setGraphicsColor( g, 12568576 );
      g.fillRect( 120 + barX, y + barY, filled, 10 );
      BaseCanvas.setGraphicsColor( g, 47872 );
      g.fillRect( 120 + barX, y + barY + 3, filled, 4 );
      BaseCanvas.setGraphicsColor( g, 1673250 );
      g.fillRect( 120 + barX, y + barY + 6, filled, 3 );
      y += iconFrames[0].height;
    }
    // The right column shows the two chosen units in small holders, one above the other.
    if( isScreenTwo )
    {
      charHolderSmall.draw( g, 197, startY );
      if( leftPick >= 0 )
      {
        portraitFrames[leftPick].draw( g,
            197 + (charHolderSmall.width >> 1) - (portraitFrames[0].width >> 1),
            startY + (charHolderSmall.height >> 1) - (portraitFrames[0].height >> 1) );
      }
      charHolderSmall.draw( g, 197, startY + charHolderSmall.height - 1 );
      if( rightPick >= 0 )
      {
        portraitFrames[rightPick].draw( g,
            197 + (charHolderSmall.width >> 1) - (portraitFrames[0].width >> 1),
            startY + charHolderSmall.height - 1 + (charHolderSmall.height >> 1)
                - (portraitFrames[0].height >> 1) );
      }
    }
  }

  /**
   * Draws the upgrade screen for selectedUnit: header with its gold, stat list, cost box, then the
   * health, shots, extra life and done rows with the selector on menuSelection.
   */
  public final void paintUnitUpgrade( Graphics g )
  {
    int unitIndex = BaseCanvas.gameActionMap == null ? selectedUnit.type - 500
        : BaseCanvas.gameActionMap[selectedUnit.type - 500];
    paintDialog( g, AppMidlet.getString( 49 ), true,
        AppMidlet.getString( 57 + unitIndex ), selectedUnit.gold );
    int hudTop = hudHeight;
    int listY = hudTop + (messageHeight + 3);
    paintUpgradeList( g, listY, unitIndex, true, false );
    int panelY = listY + (charHolder.height + 3);
    engine.drawButton( g, 46, panelY, 148, charSlot.height * 3 + 9, true );
    int costX = 120 - (iconFrames[6].width + 4 * bigDigitFont[0].width >> 1);
    iconFrames[6].draw( g, costX, panelY + 1 );
    BaseCanvas.setGraphicsColor( g, 0 );
    g.fillRect( costX + iconFrames[7].width + 3, panelY + 2,
        4 * bigDigitFont[0].width + 2, bigDigitFont[0].height + 2 );
    // Row 3 has no cost, so the cost box stays empty there.
    if( menuSelection < 3 )
    {
      paintNumber( g, upgradeCosts[menuSelection],
          costX + iconFrames[7].width + 3 + 1, panelY + 3, 4, true );
    }
    int rowY = panelY + (2 + bigDigitFont[0].height + 2 + 2);
    int rowWidth = iconFrames[1].width + gaugeFrame.width + selectorSlot.width + 3;
    int rowStep = (iconFrames[0].height >> 1) - (gaugeFrame.height >> 1) + gaugeFrame.height + 2;

    // health
    int rowX = 120 - (rowWidth >> 1);
    selectorSlot.draw( g, rowX, rowY + 1 );
    if( 0 == menuSelection )
    {
      (canAffordUpgrade ? engine.selectaImage : engine.selectaRedImage)
          .draw( g, rowX + 4, rowY + 1 + 5 );
    }
    int iconX = rowX + (selectorSlot.width + 1);
    iconFrames[1].draw( g, iconX, rowY + 1 );
    int gaugeX = iconX + iconFrames[0].width + 1;
    int gaugeY = rowY + (iconFrames[0].height >> 1) - (gaugeFrame.height >> 1);
    gaugeFrame.draw( g, gaugeX, gaugeY );
    BaseCanvas.setGraphicsColor( g, 5548749 );
    g.fillRect( gaugeX + 7, gaugeY + 1 + 2, 48, 10 );
    BaseCanvas.setGraphicsColor( g, 35003 );
    g.fillRect( gaugeX + 7, gaugeY + 2 + 3, 48, 4 );
    BaseCanvas.setGraphicsColor( g, 21670 );
    g.fillRect( gaugeX + 1 + 7, gaugeY + 2 + 6, 48, 3 );
    // The health gauge fills hp / maxHp of 48 pixels, the same scaling as the HUD bar.
    int unitWidth = 12288 / selectedUnit.maxHp;
    int filled = selectedUnit.hp * unitWidth >> 8;
    BaseCanvas.setGraphicsColor( g, 12568576 );
    g.fillRect( gaugeX + 7, gaugeY + 2, filled, 10 );
    BaseCanvas.setGraphicsColor( g, 47872 );
    g.fillRect( gaugeX + 7, gaugeY + 2 + 3, filled, 4 );
    BaseCanvas.setGraphicsColor( g, 1673250 );
    g.fillRect( gaugeX + 7, gaugeY + 2 + 6, filled, 3 );
    rowY += rowStep;

    // ammo
    rowX = 120 - (rowWidth >> 1);
    selectorSlot.draw( g, rowX, rowY + 1 );
    if( 1 == menuSelection )
    {
      (canAffordUpgrade ? engine.selectaImage : engine.selectaRedImage)
          .draw( g, rowX + 4, rowY + 1 + 5 );
    }
    iconX = rowX + (selectorSlot.width + 1);
    iconFrames[4].draw( g, iconX, rowY + 1 );
    int ammoX = iconX + (gaugeFrame.width - 45 >> 1);
    // Six pips, lit for each shot the unit holds.
    for( int i = 0; i < 6; i++ )
    {
      int left = ammoX + iconFrames[0].width + i * 9;
      int top = rowY + (iconFrames[5].height >> 1) - 4;
      BaseCanvas.setGraphicsColor( g, i < selectedUnit.shots ? 16308368 : 13470464 );
      g.fillRect( left, top, 7, 8 );
      BaseCanvas.setGraphicsColor( g, i < selectedUnit.shots ? 14192712 : 7618304 );
      g.fillRect( left, top, 6, 7 );
    }
    rowY += rowStep;

    // extra life
    rowX = 120 - (rowWidth >> 1);
    selectorSlot.draw( g, rowX, rowY + 1 );
    if( 2 == menuSelection )
    {
      (canAffordUpgrade ? engine.selectaImage : engine.selectaRedImage)
          .draw( g, rowX + 4, rowY + 1 + 5 );
    }
    iconX = rowX + (selectorSlot.width + 1);
    iconFrames[12].draw( g, iconX, rowY + 1 );
    int livesX = iconX + (gaugeFrame.width - 45 >> 1);
    BaseCanvas.setGraphicsColor( g, 0 );
    g.fillRect( livesX + iconFrames[7].width + 3, rowY + 1,
        2 * bigDigitFont[0].width + 2, bigDigitFont[0].height + 2 );
    paintNumber( g, selectedUnit.lives, livesX + iconFrames[7].width + 3 + 1,
        rowY + 2, 2, true );
    rowY += rowStep;
    rowY += 2;
    BaseCanvas.setGraphicsColor( g, 7618304 );
    g.drawLine( 49, rowY, 191, rowY );
    rowY++;
    BaseCanvas.setGraphicsColor( g, 13470464 );
    g.drawLine( 49, rowY, 191, rowY );
    rowY += 2;

    // done
    rowX = 120 - (rowWidth >> 1);
    selectorSlot.draw( g, rowX, rowY + 1 );
    if( 3 == menuSelection )
    {
      engine.selectaImage.draw( g, rowX + 4, rowY + 1 + 5 );
    }
    iconX = rowX + (selectorSlot.width + 1);
    iconFrames[11].draw( g, iconX, rowY + 1 );
  }

  public final void paintMessage( Graphics g )
  {
    // Title string depends on the message case: bonus round, revive offered, or revive not
    // affordable.
    paintDialog( g, AppMidlet.getString( bonusRound ? 52 : (canShareGold ? 50 : 51) ), false, null, -1 );
    int hudTop = hudHeight;
    int lineHeight = BaseCanvas.fontBaseline + 2;
    int blockHeight = (messageLines.length + 1) * lineHeight + 6;
    // The box is cut short so it stays between the title row and the bottom of the 320 pixel
    // screen.
    if( hudTop + 4 + blockHeight >= 320 )
    {
      blockHeight = 320 - hudTop - 4;
    }
    engine.drawButton( g, 10, 160 - (blockHeight >> 1), 220, blockHeight, true );
    BaseCanvas.setGraphicsColor( g, 16777215 );
    g.setFont( BaseCanvas.smallFont );
    // Lines are centred vertically around y 160 and horizontally at x 120 (anchor 17, top centre).
    int lineY = 160 - (messageLines.length * lineHeight >> 1);
    for( int i = 0; i < messageLines.length; i++ )
    {
      GameScreen.drawShadowText( g, messageLines[i], 120, lineY, 17 );
      lineY += lineHeight;
    }
  }

  /**
   * Paints the shared menu background: fill, corner borders and the centred title, and with
   * showBottomRow a bar holding nameText and the gold amount in the big digit font.
   */
  public final void paintDialog( Graphics g, String topText,
      boolean showBottomRow, String nameText, int goldAmount )
  {
    BaseCanvas.setGraphicsColor( g, 3888640 );
    g.fillRect( 0, 0, 240, 320 );
    screenBorder[0].draw( g, 0, 0 );
    screenBorder[1].draw( g, 240 - screenBorder[1].width, 0 );
    int titleHeight;
    // The title row is as tall as the border frame or the font baseline, whichever is larger, plus
    // 2.
    int barY = titleHeight = (BaseCanvas.fontBaseline < screenBorder[0].height
        ? screenBorder[0].height + 2 : BaseCanvas.fontBaseline + 2);
    if( showBottomRow )
    {
      // Computed on first use from the larger of the font baseline and the digit height, plus
      // padding.
      if( messageHeight < 0 )
      {
        messageHeight = (BaseCanvas.fontBaseline < bigDigitFont[0].height + 2
            ? bigDigitFont[0].height + 2 : BaseCanvas.fontBaseline + 2) + 4;
      }
      engine.drawButton( g, -2, barY, 244, messageHeight, true );
      int nameY = barY + ((messageHeight >> 1) - (BaseCanvas.fontBaseline >> 1));
      BaseCanvas.setGraphicsColor( g, 0 );
      g.setFont( BaseCanvas.smallFont );
      g.drawString( nameText, 180, nameY, 17 );
      int centerY = titleHeight + (messageHeight >> 1);
      int goldX = 60 - (iconFrames[7].width + 4 * bigDigitFont[0].width >> 1);
      iconFrames[6].draw( g, goldX, centerY - (iconFrames[7].height >> 1) );
      BaseCanvas.setGraphicsColor( g, 0 );
      g.fillRect( goldX + iconFrames[7].width + 3,
          centerY - (bigDigitFont[0].height >> 1) - 1, 4 * bigDigitFont[0].width + 2,
          bigDigitFont[0].height + 2 );
      paintNumber( g, goldAmount, goldX + iconFrames[7].width + 3 + 1,
          centerY - (bigDigitFont[0].height >> 1), 4, true );
    }
    GameScreen.drawShadowText( g, topText, 120, BaseCanvas.fontBaseline + 1 + 0, 65 );
  }

  /**
   * Draws the outro when inOutro is set; otherwise the results table with both portraits and six
   * rows of left and right values, a sum column for some rows, and a total at the bottom.
   */
  public final void paintResults( Graphics g )
  {
    if( inOutro )
    {
      BaseCanvas.setGraphicsColor( g, 0 );
      g.fillRect( 0, 0, 240, 320 );
      int imageY = 106 - (outroImage.height >> 1);
      engine.drawScrollLines( g, outroScroll, imageY + outroImage.height );
      if( (GameScreen.frameCounter & 4) != 0 )
      {
        engine.drawArrow( g, engine.swapKeys ? 232 : 5, 306, 8, 1 );
      }
      outroImage.draw( g, 120 - (outroImage.width >> 1), imageY );
      return;
    }
    paintDialog( g, AppMidlet.getString( !gameOver ? 46 : 47 ), false,
        null, -1 );
    int hudTop = hudHeight;
    int boxWidth = iconFrames[0].width + 3
        + (bigDigitFont[0].width * 5 + 2)
        + 2 * (3 + bigDigitFont[0].width * 5 + 2) + 4;
    int boxLeft = 120 - (boxWidth >> 1);
    int boxRight = 120 + (boxWidth >> 1);
    int slotX = boxRight - 10 - (charSlot.width << 1) - 5;
    int boxHeight = 200 - hudTop > 320 ? 318 : 200;
    // Two extra pixels are added when either score needs more than five digits.
    if( rightUnit.score > 99999 || leftUnit.score > 99999 )
    {
      boxHeight += 2;
    }
    int boxTop = hudTop + (320 - hudTop - boxHeight >> 1);
    engine.drawButton( g, boxLeft, boxTop, boxWidth, boxHeight, true );
    charSlot.draw( g, slotX + charSlot.width + 5, boxTop + 15 );
    portraitFrames[rightPick].draw( g,
        slotX + charSlot.width + 5 + (charSlot.width - portraitFrames[rightPick].width >> 1),
        boxTop + 15 + (charSlot.height - portraitFrames[rightPick].height >> 1) );
    charSlot.draw( g, slotX, boxTop + 15 );
    portraitFrames[leftPick].draw( g,
        slotX + (charSlot.width - portraitFrames[rightPick].width >> 1),
        boxTop + 15 + (charSlot.height - portraitFrames[rightPick].height >> 1) );
    int rowY = boxTop + (charSlot.height + 15 + 2);
    try
    {
      BaseCanvas.setGraphicsColor( g, 0 );
      long statsL = 0L;
      long statsR = 0L;
      long sum = 0L;
      int statIcon = 0;
      boolean largeText = false;
      int digitCount = 5;
      // Rows in order: attempts, successes, success percentage, kills, gold and score.
      for( int i = 0; i < 6; i++ )
      {
        int x = boxLeft + 3;
        switch( i )
        {
          case 0:
            statsL = leftUnit.attempts;
            statsR = rightUnit.attempts;
            statIcon = 9;
            break;
          case 1:
            statsL = leftUnit.successes;
            statsR = rightUnit.successes;
            statIcon = 10;
            break;
          case 2:
            // Percentage of successes, 0 with no attempts; e.g. 3 of 4 gives 75.
            statsL = leftUnit.attempts <= 0 ? 0L
                : leftUnit.successes * 100 / leftUnit.attempts;
            statsR = rightUnit.attempts <= 0 ? 0L
                : rightUnit.successes * 100 / rightUnit.attempts;
            statIcon = 8;
            break;
          case 3:
            statsL = leftUnit.kills;
            statsR = rightUnit.kills;
            statIcon = 5;
            break;
          case 4:
            statsL = leftUnit.gold;
            statsR = rightUnit.gold;
            statIcon = 6;
            break;
          case 5:
            statsL = leftUnit.score;
            statsR = rightUnit.score;
            statIcon = 7;
            rowY += 2;
            BaseCanvas.setGraphicsColor( g, 7618304 );
            g.drawLine( boxLeft + 3, rowY, boxRight - 3, rowY );
            rowY++;
            BaseCanvas.setGraphicsColor( g, 13470464 );
            g.drawLine( boxLeft + 3, rowY, boxRight - 3, rowY );
            rowY += 5;
            BaseCanvas.setGraphicsColor( g, 0 );
            // Only the score row can switch to wide numbers, since largeText starts false and only
            // this case sets it.
            largeText = !(statsR <= 99999L && statsL <= 99999L);
            break;
          default:
            break;
        }
        iconFrames[statIcon].draw( g, x,
            rowY + ((largeText ? bigDigitFont[0].height : bigDigitFont[0].height >> 1) + 1)
                - (iconFrames[statIcon].height >> 1) );
        int sumX = x + (iconFrames[0].width + 2);
        // The sum box is drawn only for attempts, successes and kills.
        sum = statIcon == 8 ? 0L : statsL + statsR;
        if( statIcon != 8 && i != 4 && statIcon != 7 )
        {
          g.fillRect( sumX, rowY, bigDigitFont[0].width * 5 + 2,
              bigDigitFont[0].height + 2 );
          paintNumber( g, sum, sumX + 1, rowY + 1, 5, true );
        }
        int leftX = sumX + (bigDigitFont[0].width * 5 + 4);
        // Wide numbers use 6 digits, or 7 when the value passes 999999.
        if( largeText )
        {
          digitCount = 6;
          if( statsL > 999999L )
          {
            digitCount++;
          }
        }
        g.fillRect( leftX, rowY, bigDigitFont[0].width * digitCount + 2,
            bigDigitFont[0].height + 2 );
        paintNumber( g, statsL, leftX + 1, rowY + 1, digitCount, true );
        int rightX = leftX + (bigDigitFont[0].width * digitCount + 4);
        // A wide right value moves to its own line under the left one, shifted left to fit its
        // extra digits.
        if( largeText )
        {
          // wide numbers move the right column to its own line
          rowY += bigDigitFont[0].height + 2 + 2;
          rightX -= 4;
          rightX -= bigDigitFont[0].width;
          digitCount = 6;
          if( statsR > 999999L )
          {
            digitCount++;
          }
        }
        g.fillRect( rightX - (digitCount - 5) * bigDigitFont[0].width, rowY,
            bigDigitFont[0].width * digitCount + 2, bigDigitFont[0].height + 2 );
        paintNumber( g, statsR, rightX + 1 - (digitCount - 5) * bigDigitFont[0].width,
            rowY + 1, digitCount, true );
        rowY += bigDigitFont[0].height + 2 + 2;
      }
      // After the loop, sum holds the last row's total, the two scores added, shown in a centred
      // seven-digit box.
      rowY += 2;
      BaseCanvas.setGraphicsColor( g, 7618304 );
      g.drawLine( boxLeft + 3, rowY, boxRight - 3, rowY );
      rowY++;
      BaseCanvas.setGraphicsColor( g, 13470464 );
      g.drawLine( boxLeft + 3, rowY, boxRight - 3, rowY );
      rowY += 5;
      BaseCanvas.setGraphicsColor( g, 0 );
      g.fillRect( 120 - (bigDigitFont[0].width * 7 + 2 >> 1), rowY,
          bigDigitFont[0].width * 7 + 2, bigDigitFont[0].height + 2 );
      paintNumber( g, sum, 120 - (bigDigitFont[0].width * 7 + 2 >> 1) + 1,
          rowY + 1, 7, true );
    }
    catch( Exception ex )
    {
    }
  }

  /**
   * Draws value right-aligned in a field of nCount digits, starting from the last digit at the
   * right end; e.g. 42 with nCount 4 puts '2' at x + 3 widths and '4' at x + 2 widths.
   */
  public final void paintNumber( Graphics g, long value, int x, int y,
      int nCount, boolean isBig )
  {
    // A negative value is shown as 99999999.
    if( value < 0L )
    {
      value = 99999999L;
    }
    PngImage[] digits = isBig ? bigDigitFont : smallDigitFont;
    char[] chars = Long.toString( value ).toCharArray();
    int drawX = x + digits[0].width * (nCount - 1);
    for( int i = Math.min( chars.length - 1, nCount ); i > -1; i-- )
    {
      // The digit character minus '0' (48) gives the frame index in the font.
      int index = chars[i] - 48;
      digits[index].draw( g, drawX, y );
      drawX -= digits[index].width;
    }
  }

  /**
   * Loads one level: picks the terrain colours and tile sheet, loads the shared sheets that are
   * still missing, reads the map and its objects into tileIds and StatTrack, then loads the sprite
   * sheet of each kind the spawn points need.
   */
  public final void loadLevel( int level )
  {
    terrainType = levelWorldOf[level];
    if( terrainType == 0 )
    {
      emptyTile = 0;
      backgroundColor = 7759184;
    }
    else if( terrainType == 1 )
    {
      emptyTile = -1;
      backgroundColor = 7759184;
    }
    else if( terrainType == 2 )
    {
      emptyTile = 0;
      backgroundColor = 4742996;
    }
    // The terrain tile sheet is reloaded for every level; the shared effect sheets below are
    // loaded only while still null.
    GameScreen.loadResourceIndex( "/res_2.bin" );
    tileSprites = new PngImage( tileSheetNames[terrainType] ).split( 32, 32 );
    if( selectorFrames == null || explosionFrames == null )
    {
      selectorFrames = new PngImage( StatTrack.spriteSheet ).split( 8, 8 );
      PngImage[] tempImages = new PngImage( "badGuyAmmo.png" ).split( 16, 16 );
      ammoFramesA = new PngImage[4];
      ammoFramesB = new PngImage[4];
      ammoFramesC = new PngImage[4];
      ammoFramesD = new PngImage[4];
      ammoFramesE = new PngImage[4];
      System.arraycopy( tempImages, 0, ammoFramesA, 0, 4 );
      System.arraycopy( tempImages, 4, ammoFramesB, 0, 4 );
      System.arraycopy( tempImages, 8, ammoFramesC, 0, 4 );
      System.arraycopy( tempImages, 12, ammoFramesD, 0, 4 );
      System.arraycopy( tempImages, 16, ammoFramesE, 0, 4 );
      explosionFrames = new PngImage( "explosion.png" ).split( 32, 32 );
    }
    if( nodeFrames == null || specialWeaponIcons == null )
    {
      nodeFrames = new PngImage( "node.png" ).split( 16, 48 );
      rockPoleFrames = new PngImage( "rockPole.png" ).split( 16, 32 );
      PngImage[] tempImages = new PngImage( "specialWeapons.png" ).split( 16, 16 );
      specialWeaponIcons = new PngImage[10];
      specialWeaponBadges = new PngImage[8];
      System.arraycopy( tempImages, 0, specialWeaponIcons, 0, 10 );
      System.arraycopy( tempImages, 10, specialWeaponBadges, 0, 8 );
    }
    if( tokenFrames == null )
    {
      tokenFrames = new PngImage( "tokens.png" ).split( 16, 16 );
    }
    GameScreen.closeResource( true );
    // Counts toggle nodes as they are read below.
    lifeCount = 0;
    try
    {
      DataInputStream stream = new DataInputStream( GameScreen.openResource( levelFiles[level] ) );
      // map data
      int xSize = stream.readInt();
      int ySize = stream.readInt();
      // Map cells are stored column by column: all y values of column 0, then column 1, and so on.
      tileIds = new short[xSize][ySize];
      for( int x = 0; x < xSize; x++ )
      {
        for( int y = 0; y < ySize; y++ )
        {
          tileIds[x][y] = stream.readShort();
        }
      }
      // mapHeight comes from the first column, so the file must have at least one column.
      mapWidth = tileIds.length;
      mapHeight = tileIds[0].length;
      // entity data
      stream.skip( stream.readInt() * 4 );
      // A block of readInt() * 4 bytes is skipped before the object count.
      int count = stream.readInt();
      // Routes are rebuilt from this level's route entries only.
      StatTrack.routes = null;
      // Sprite names of the kinds needed but not yet loaded, kept as keys so each kind is loaded
      // once.
      Hashtable nameLookup = new Hashtable();
      StatTrack obj = null;
      for( int i = 0; i < count; i++ )
      {
        // The host's loading display advances once every 20 objects.
        if( i % 20 == 0 )
        {
          engine.nextPage();
        }
        // Every object starts with one byte and eleven shorts; some kinds read extra fields after
        // them.
        byte id = stream.readByte();
        short eventId = stream.readShort();
        short x = (short)GameScreen.clampToMinOne( stream.readShort() );
        short y = (short)GameScreen.clampToMinOne( stream.readShort() );
        short layer = stream.readShort();
        short groupId = stream.readShort();
        short areaWidth = stream.readShort();
        short areaHeight = stream.readShort();
        short typeCode = stream.readShort();
        short enabled = stream.readShort();
        short paramA = stream.readShort();
        short paramB = stream.readShort();
        // The id picks the object kind and its sprite frames; x, y, layer, groupId and the other
        // header values are applied after the switch.
        switch( id )
        {
          case 0:
            obj = new StatTrack( 64, new PngImage[] { tokenFrames[6] }, null );
            break;
          case 1:
            obj = new StatTrack( 30, null, null );
            obj.triggerLeft = paramA;
            obj.triggerRight = paramB;
            break;
          case 2:
          case 26: // spawn point
          {
            // Spawn points read two more shorts: a delay and a direction.
            obj = new StatTrack( 35, null, null );
            short spawnDelay = stream.readShort();
            short spawnDirection = stream.readShort();
            // paramA is a slot in this level's spawn table, which gives the sprite kind to spawn.
            obj.spriteKind = levelSpawnTable[levelIndex][paramA];
            if( spriteSheets[obj.spriteKind] == null
                || spriteSheets[obj.spriteKind].length < 1 )
            {
              nameLookup.put( StatTrack.spriteNames[obj.spriteKind],
                  new Integer( obj.spriteKind ) );
            }
            obj.maxCount = paramB;
            // For kind 4 the delay is read as a range in tiles, converted to pixels by times 32.
            if( obj.spriteKind == 4 )
            {
              obj.attackRange = spawnDelay * 32;
            }
            else
            {
              obj.spawnInterval = spawnDelay;
            }
            // Only directions 0 to 7 are accepted; others keep the default.
            if( spawnDirection > -1 && spawnDirection < 8 )
            {
              obj.direction = spawnDirection;
            }
            // Id 26 spawn points keep their spawned objects in a group array sized by maxCount.
            if( id == 26 )
            {
              obj.hasGroup = true;
              obj.group = new StatTrack[obj.maxCount];
            }
            break;
          }
          case 3: // area
            // Area boxes are centred on the object: offsets are minus half the width and height.
            obj = new StatTrack( 29, null, null );
            obj.boxW = (short)GameScreen.clampToMinOne( paramA );
            obj.boxH = (short)GameScreen.clampToMinOne( paramB );
            obj.boxX = -(obj.boxW >> 1);
            obj.boxY = -(obj.boxH >> 1);
            // Areas with typeCode 14 or 15 get triggerLeft 1.
            if( typeCode != 14 && typeCode != 15 )
            {
              break;
            }
            obj.triggerLeft = 1;
            break;
          case 4: // route
          {
            // Route entries create no object; each adds an (x, y, layer) row to StatTrack.routes.
            obj = null;
            if( StatTrack.routes == null )
            {
              StatTrack.routes = new int[][] { { x, y, layer } };
              break;
            }
            // The array grows by one row per entry, copying the earlier rows.
            int[][] newRoutes = new int[StatTrack.routes.length + 1][3];
            for( int j = 0; j < StatTrack.routes.length; j++ )
            {
              newRoutes[j][0] = StatTrack.routes[j][0];
              newRoutes[j][1] = StatTrack.routes[j][1];
              newRoutes[j][2] = StatTrack.routes[j][2];
            }
            newRoutes[newRoutes.length - 1][0] = x;
            newRoutes[newRoutes.length - 1][1] = y;
            newRoutes[newRoutes.length - 1][2] = layer;
            StatTrack.routes = newRoutes;
            break;
          }
          case 5:
            obj = new StatTrack( 65, new PngImage[] { tokenFrames[15] }, null );
            // A paramA of -1 or below takes the default rate; otherwise paramA is used, with one
            // listed value replaced by another.
            if( paramA > -1 )
            {
              obj.rateA = paramA == 5 ? 10 : paramA;
              break;
            }
            obj.rateA = 1;
            break;
          case 6:
            obj = new StatTrack( 65, new PngImage[] { tokenFrames[16] }, null );
            if( paramA > -1 )
            {
              obj.rateA = paramA == 15 ? 50 : paramA;
              break;
            }
            obj.rateA = 3;
            break;
          case 7:
            obj = new StatTrack( 65, new PngImage[] { tokenFrames[0] }, null );
            if( paramA > -1 )
            {
              obj.rateA = paramA;
              break;
            }
            obj.rateA = 2;
            break;
          case 8:
            obj = new StatTrack( 65, new PngImage[] { tokenFrames[18] }, null );
            if( paramA > -1 )
            {
              obj.rateA = paramA;
              break;
            }
            obj.rateA = 6;
            break;
          case 9:
            obj = new StatTrack( 65, new PngImage[] { tokenFrames[19] }, null );
            obj.rateA = 0;
            obj.hasGroup = true;
            break;
          case 10:
            obj = new StatTrack( 66, new PngImage[] { tokenFrames[13] }, null );
            if( paramA > -1 )
            {
              obj.rateA = paramA == 20 ? 5 : paramA;
              break;
            }
            obj.rateA = 5;
            break;
          case 11:
            obj = new StatTrack( 66, new PngImage[] { tokenFrames[14] }, null );
            if( paramA > -1 )
            {
              obj.rateA = paramA == 50 ? 15 : paramA;
              break;
            }
            obj.rateA = 8;
            break;
          case 12:
            obj = new StatTrack( 36, new PngImage[] { tokenFrames[2] }, null );
            break;
          case 13:
            obj = new StatTrack( 64, new PngImage[] { tokenFrames[8] }, null );
            break;
          case 14:
            obj = new StatTrack( 67, new PngImage[] { tokenFrames[11] }, null );
            break;
          case 15:
            obj = new StatTrack( 20, new PngImage[] { tokenFrames[1] }, null );
            break;
          case 16:
            obj = new StatTrack( 21, new PngImage[] { tokenFrames[3] }, null );
            break;
          case 17:
            obj = new StatTrack( 22, new PngImage[] { tokenFrames[4] }, null );
            break;
          case 18:
            obj = new StatTrack( 23, new PngImage[] { tokenFrames[5] }, null );
            break;
          case 19:
            obj = new StatTrack( 24, new PngImage[] { tokenFrames[7] }, null );
            break;
          case 20:
            obj = new StatTrack( 68, new PngImage[] { tokenFrames[9] }, null );
            break;
          case 21:
            obj = new StatTrack( 25, new PngImage[] { tokenFrames[10] }, null );
            break;
          case 22:
            obj = new StatTrack( 69, new PngImage[] { tokenFrames[12] }, null );
            break;
          case 23:
            obj = new StatTrack( 26, new PngImage[] { tokenFrames[17] }, null );
            break;
          case 24: // toggle node
            // Nodes with paramA 1 start in state 1; all others count towards lifeCount.
            obj = new StatTrack( 63, nodeFrames, null );
            if( paramA == 1 )
            {
              obj.setState( 1 );
              break;
            }
            lifeCount++;
            break;
          case 25: // rock pole
            obj = new StatTrack( 62, rockPoleFrames, null );
            // A paramA of 0 or less starts the pole in state 5, and a paramB of 0 or more sets its
            // hp.
            if( paramA <= 0 )
            {
              obj.setState( 5 );
            }
            if( paramB > -1 )
            {
              obj.hp = paramB;
            }
            // Four extra bytes follow this kind's header.
            stream.skip( 4L );
            break;
          case 27:
            obj = new StatTrack( 40, null, null );
            obj.progress = paramA;
            obj.targetProgress = paramB;
            stream.skip( 4L );
            break;
          case 28:
            // Kind 28 sets its box from the header width and height, then the header fields are
            // set to -1 so the shared code below stores -1 in switchA, switchB and triggerId.
            obj = new StatTrack( 41, null, null );
            obj.initialProgress = paramA;
            obj.boxW = (short)GameScreen.clampToMinOne( areaWidth );
            obj.boxH = (short)GameScreen.clampToMinOne( areaHeight );
            obj.boxX = -(obj.boxW >> 1);
            obj.boxY = -(obj.boxH >> 1);
            obj.sfxArg = typeCode;
            obj.flag = paramA;
            obj.initialProgress = paramB;
            areaWidth = -1;
            areaHeight = -1;
            typeCode = -1;
            stream.skip( 4L );
            break;
          case 29:
            obj = new StatTrack( 42, null, null );
            obj.boxW = (short)GameScreen.clampToMinOne( paramA );
            obj.boxH = (short)GameScreen.clampToMinOne( paramB );
            obj.boxX = -(obj.boxW >> 1);
            obj.boxY = -(obj.boxH >> 1);
            obj.targetProgress = stream.readShort();
            stream.skip( 2L );
            break;
          case 30: // door
            // The door is placed before its two child objects are created with it as parent; the
            // shared code below places it again.
            obj = new StatTrack( 43, null, null );
            obj.terrain = layer;
            obj.moveTo( x + obj.halfWidth, y + obj.halfHeight, false, layer );
            obj.boxW = (short)GameScreen.clampToMinOne( paramA );
            obj.boxH = (short)GameScreen.clampToMinOne( paramB );
            obj.boxX = -(obj.boxW >> 1);
            obj.boxY = -(obj.boxH >> 1);
            stream.skip( 4L );
            obj.group = new StatTrack[2];
            obj.group[0] = new StatTrack( 44, ammoFramesD, obj );
            // The children face opposite ways, along the door's longer side: 6 and 2 when it is at
            // least as wide as tall, otherwise 0 and 4.
            obj.group[0].direction = obj.boxW >= obj.boxH ? 6 : 0;
            obj.group[1] = new StatTrack( 44, ammoFramesD, obj );
            obj.group[1].direction = obj.boxW >= obj.boxH ? 2 : 4;
            break;
          case 31:
            obj = new StatTrack( 29, null, null );
            obj.boxW = (short)GameScreen.clampToMinOne( paramA );
            obj.boxH = (short)GameScreen.clampToMinOne( paramB );
            obj.boxX = -(obj.boxW >> 1);
            obj.boxY = -(obj.boxH >> 1);
            // Four more bytes give the trigger values.
            obj.triggerLeft = stream.readShort();
            obj.triggerRight = stream.readShort();
            break;
          default:
            break;
        }
        // Shared setup for every created object: state 99 when disabled, event id, layer, position
        // offset by half the size, group id and the switch and trigger fields, and visibility.
        if( obj != null )
        {
          if( enabled == 0 )
          {
            obj.setState( 99 );
          }
          obj.lastFrame = eventId;
          obj.terrain = layer;
          obj.moveTo( x + obj.halfWidth, y + obj.halfHeight, false, layer );
          obj.lastAnim = groupId;
          obj.switchA = areaWidth;
          obj.switchB = areaHeight;
          obj.triggerId = typeCode;
          // Objects with typeCode 19 get consecutive numbers in triggerRight, counted across
          // levels by nodeCounter.
          if( typeCode == 19 )
          {
            obj.triggerRight = nodeCounter++;
          }
          obj.onScreen = true;
          // Objects with animState 6 mark the tile under their box's bottom centre as blocked;
          // e.g. a bottom centre at pixel (70, 100) marks tile (2, 3).
          if( obj.animState == 6 )
          {
            // mark the tile under the object as blocked
            int centerX = obj.pixelX - obj.halfWidth + obj.boxX + (obj.boxW >> 1);
            int bottomY = obj.pixelY - obj.halfHeight + obj.boxY + obj.boxH;
            int tileX = centerX / 32;
            int tileY = bottomY / 32;
            tileIds[tileX][tileY] |= 0x1000;
          }
        }
      }
      stream.close();
      // The needed sprite names are collected from the table and sorted by name before loading.
      String[] nameList = new String[nameLookup.size()];
      Enumeration keys = nameLookup.keys();
      int nameCount = 0;
      while( keys.hasMoreElements() )
      {
        nameList[nameCount++] = (String)keys.nextElement();
      }
      // bubble sort 'nameList'
      for( int k = 0; k < nameList.length - 1; k++ )
      {
        for( int h = 0; h < nameList.length - 1; h++ )
        {
          if( nameList[h].compareTo( nameList[h + 1] ) > 0 )
          {
            String placeHolder = nameList[h];
            nameList[h] = nameList[h + 1];
            nameList[h + 1] = placeHolder;
          }
        }
      }
      // Sheets come from a different resource index than the tiles; a kind is loaded with its
      // frame size from frameSizes.
      GameScreen.loadResourceIndex( "/res_1.bin" );
      for( int k = 0; k < nameList.length; k++ )
      {
        int kind = ((Integer)nameLookup.get( nameList[k] )).intValue();
        if( spriteSheets[kind] == null || spriteSheets[kind].length < 1 )
        {
          spriteSheets[kind] = new PngImage( StatTrack.spriteNames[kind] )
              .split( frameSizes[kind][0], frameSizes[kind][1] );
        }
      }
    }
    catch( Exception e )
    {
      // A failing read prints its trace and leaves the level partly loaded; the resource is closed
      // below either way.
      e.printStackTrace();
    }
    GameScreen.closeResource( true );
  }

  /**
   * Builds the HUD strip: loads the digit font and portraits, draws parent panel with leftUnit's
   * portrait, child panel, and parent panel with rightUnit's portrait into one image, then frees
   * the portraits. Both units must exist before it is called.
   */
  public final void loadPanels()
  {
    GameScreen.loadResourceIndex( "/res_2.bin" );
    if( smallDigitFont == null )
    {
      smallDigitFont = new PngImage( "goldFont.png" ).split( 5, 6 );
    }
    if( portraitFrames == null )
    {
      portraitFrames = new PngImage( "portraits.png" ).split( 16, 26 );
    }
    PngImage childPanel = new PngImage( "uiNodePanel.png" );
    PngImage parentPanel = new PngImage( "uiPanel.png" );
    GameScreen.closeResource( true );
    leftPanelWidth = parentPanel.width;
    rightPanelWidth = childPanel.width;
    // The battle view takes whatever height the panel leaves of the 320 pixel screen.
    gameAreaHeight = 320 - parentPanel.height;
    letterbox = 0;
    Image image = Image.createImage( (parentPanel.width << 1) + childPanel.width,
        childPanel.height );
    Graphics g = image.getGraphics();
    parentPanel.draw( g, 0, 0 );
    portraitFrames[leftUnit.type - 500].draw( g, 1, 0 );
    childPanel.draw( g, parentPanel.width, 0 );
    parentPanel.draw( g, parentPanel.width + childPanel.width, 0 );
    portraitFrames[rightUnit.type - 500]
        .draw( g, parentPanel.width + childPanel.width + 1, 0 );
    panelBackground = new PngImage( image );
    // Small portraits are dropped after composing; screens that show them load them again.
    portraitFrames = null;
  }

  /**
   * Drops the images of the menu screens when leaving results or messages for battle.
   */
  public final void releaseFonts()
  {
    bigDigitFont = null;
    bigPortraits = null;
    screenBorder = null;
    charSlot = null;
    iconFrames = null;
  }

  /**
   * Loads the map screen images that are still missing and sets menuItemCount; errors are
   * swallowed so a missing image leaves its field null.
   */
  public final void loadMapScreen()
  {
    GameScreen.loadResourceIndex( "/res_2.bin" );
    try
    {
      if( bigDigitFont == null )
      {
        bigDigitFont = new PngImage( "bigGoldFont.png" ).split( 10, 13 );
      }
      if( portraitFrames == null )
      {
        portraitFrames = new PngImage( "portraits.png" ).split( 16, 26 );
      }
      if( bigPortraits == null )
      {
        byte[] data;
        // Without a large portrait sheet the small portraits stand in and hasBigPortraits turns
        // false.
        if( (data = GameScreen.readResource( "portraitsBig.png" )) != null )
        {
          bigPortraits = new PngImage( data ).split( 48, 48 );
        }
        else
        {
          bigPortraits = portraitFrames;
          hasBigPortraits = false;
        }
      }
      if( tokenFrames == null )
      {
        tokenFrames = new PngImage( "tokens.png" ).split( 16, 16 );
      }
      if( screenBorder == null )
      {
        screenBorder = new PngImage( "uiScreenBorder.png" ).split( 16, 17 );
        // The title row height depends on the loaded border, so it is set here.
        hudHeight = (BaseCanvas.fontBaseline < screenBorder[0].height ? screenBorder[0].height + 2
            : BaseCanvas.fontBaseline + 2);
        charHolder = new PngImage( "uiScreenCharHolder.png" );
        charHolderSmall = new PngImage( "uiScreenCharHolderSmall.png" );
        charSlot = new PngImage( "uiScreenCharSlot.png" );
        iconFrames = new PngImage( "uiScreenIcons.png" ).split( 16, 20 );
        gaugeFrame = new PngImage( "uiScreenGauge.png" );
        gridFrame = new PngImage( "uiScreenGrid.png" );
        selectorSlot = new PngImage( "uiScreenSelectorSlot.png" );
        weaponFrames = new PngImage( "uiScreenWeapons.png" ).split( 72, 24 );
      }
    }
    catch( Exception e )
    {
    }
    GameScreen.closeResource( true );
    // With a game action map the picker shows one entry per mapped action.
    if( BaseCanvas.gameActionMap != null )
    {
      menuItemCount = BaseCanvas.gameActionMap.length;
    }
    else
    {
      menuItemCount = 6;
    }
    engine.soundId = 1;
  }

  /**
   * Drops the map screen images once the units are chosen or the screen is left.
   */
  public final void unloadMapScreen()
  {
    bigDigitFont = null;
    bigPortraits = null;
    screenBorder = null;
    charHolder = null;
    charHolderSmall = null;
    charSlot = null;
    iconFrames = null;
    gaugeFrame = null;
    gridFrame = null;
    selectorSlot = null;
    weaponFrames = null;
  }

  /**
   * Loads the upgrade screen images; the small holder is needed only when there are no large
   * portraits.
   */
  public final void loadUpgradeScreen()
  {
    GameScreen.loadResourceIndex( "/res_2.bin" );
    try
    {
      if( bigDigitFont == null )
      {
        bigDigitFont = new PngImage( "bigGoldFont.png" ).split( 10, 13 );
      }
      if( bigPortraits == null )
      {
        byte[] data;
        if( (data = GameScreen.readResource( "portraitsBig.png" )) != null )
        {
          bigPortraits = new PngImage( data ).split( 48, 48 );
        }
        else
        {
          // Small portraits are read only when still missing, then used in place of the large
          // ones.
          if( portraitFrames == null )
          {
            byte[] smallData = GameScreen.readResource( "portraits.png" );
            portraitFrames = new PngImage( smallData ).split( 16, 26 );
          }
          bigPortraits = portraitFrames;
          hasBigPortraits = false;
        }
      }
      if( screenBorder == null || charHolder == null )
      {
        screenBorder = new PngImage( "uiScreenBorder.png" ).split( 16, 17 );
        hudHeight = (BaseCanvas.fontBaseline < screenBorder[0].height ? screenBorder[0].height + 2
            : BaseCanvas.fontBaseline + 2);
        charHolder = new PngImage( "uiScreenCharHolder.png" );
        if( !hasBigPortraits )
        {
          charHolderSmall = new PngImage( "uiScreenCharHolderSmall.png" );
        }
        charSlot = new PngImage( "uiScreenCharSlot.png" );
        iconFrames = new PngImage( "uiScreenIcons.png" ).split( 16, 20 );
        gaugeFrame = new PngImage( "uiScreenGauge.png" );
        selectorSlot = new PngImage( "uiScreenSelectorSlot.png" );
      }
    }
    catch( Exception e )
    {
    }
    GameScreen.closeResource( true );
    engine.soundId = 1;
  }

  /**
   * Drops the upgrade screen images when leaving stage 11.
   */
  public final void unloadUpgradeScreen()
  {
    bigDigitFont = null;
    bigPortraits = null;
    screenBorder = null;
    charHolder = null;
    iconFrames = null;
    gaugeFrame = null;
    selectorSlot = null;
    portraitFrames = null;
    charSlot = null;
  }

  /**
   * Loads the images for the results table; portraits, border, slot and icons are always reloaded.
   */
  public final void loadResultScreen()
  {
    GameScreen.loadResourceIndex( "/res_2.bin" );
    try
    {
      if( bigDigitFont == null )
      {
        bigDigitFont = new PngImage( "bigGoldFont.png" ).split( 10, 13 );
      }
      portraitFrames = new PngImage( "portraits.png" ).split( 16, 26 );
      screenBorder = new PngImage( "uiScreenBorder.png" ).split( 16, 17 );
      hudHeight = (BaseCanvas.fontBaseline < screenBorder[0].height ? screenBorder[0].height + 2
          : BaseCanvas.fontBaseline + 2);
      charSlot = new PngImage( "uiScreenCharSlot.png" );
      iconFrames = new PngImage( "uiScreenIcons.png" ).split( 16, 20 );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    GameScreen.closeResource( true );
  }

  /**
   * Reads game.desc in order: terrain and level tables, sprite kinds, playable units, then
   * animations, filling StatTrack's static tables and this screen's level tables. Any read error
   * prints its trace and leaves the rest unset.
   */
  public final void loadGameData()
  {
    try
    {
      DataInputStream stream = new DataInputStream( GameScreen.openResource( "game.desc" ) );
      // The two counts size every table below; terrains and levels are numbered from 1 in the
      // file.
      byte terrainCount = stream.readByte();
      byte levelCount = stream.readByte();
      stageUnitCounts = new byte[terrainCount];
      tileSheetNames = new String[terrainCount];
      levelSpawnTable = new byte[levelCount][0];
      levelWorldOf = new byte[levelCount];
      levelFiles = new String[levelCount];
      tileFlags = new byte[terrainCount][0];
      engine.nextPage();
      // terrains and their levels
      for( int p = 0; p < terrainCount; p++ )
      {
        // Each terrain block holds its number, level count, tile sheet name, tiles per row, the
        // walkable, slope and blocker tile lists, then its levels.
        byte terrain = stream.readByte();
        byte terrainLevels = stream.readByte();
        tileSheetNames[terrain - 1] = stream.readUTF();
        byte tilesPerRow = stream.readByte();
        engine.nextPage();
        // Tile sheets have four rows of tilesPerRow tiles; the row sets the height bits below.
        int tileCount = tilesPerRow * 4;
        tileSpriteIndex = new byte[tileCount];
        for( int q = 0; q < tileCount; q++ )
        {
          tileSpriteIndex[q] = (byte)(q % tilesPerRow);
        }
        tileFlags[terrain - 1] = new byte[tileCount];
        // Row 0 is height 0, row 1 sets 0x04 (height 1), row 2 sets 0x08 (height 2) and row 3 sets
        // both (height 3).
        for( int q = 0; q < tileFlags[terrain - 1].length; q++ )
        {
          tileFlags[terrain - 1][q] = 0;
          if( q / tilesPerRow == 0 )
          {
            tileFlags[terrain - 1][q] |= 0;
            tileFlags[terrain - 1][q] |= 0;
          }
          else if( q / tilesPerRow == 1 )
          {
            tileFlags[terrain - 1][q] |= 4;
            tileFlags[terrain - 1][q] |= 0;
          }
          if( q / tilesPerRow == 2 )
          {
            tileFlags[terrain - 1][q] |= 0;
            tileFlags[terrain - 1][q] |= 8;
          }
          else if( q / tilesPerRow == 3 )
          {
            tileFlags[terrain - 1][q] |= 4;
            tileFlags[terrain - 1][q] |= 8;
          }
        }
        // Each listed tile is a column: the flag is set in all four rows; e.g. with 8 per row,
        // tile 3 marks 3, 11, 19 and 27.
        byte walkableCount = stream.readByte();
        for( int q = 0; q < walkableCount; q++ )
        {
          byte tile = stream.readByte();
          tileFlags[terrain - 1][tile] |= 2;
          tileFlags[terrain - 1][tile + tilesPerRow] |= 2;
          tileFlags[terrain - 1][tile + tilesPerRow * 2] |= 2;
          tileFlags[terrain - 1][tile + tilesPerRow * 3] |= 2;
        }
        // Slope tiles get 0x10, which getTileFlag() reads as slope 1.
        byte slopeCount = stream.readByte();
        for( int q = 0; q < slopeCount; q++ )
        {
          byte tile = stream.readByte();
          tileFlags[terrain - 1][tile] |= 0x10;
          tileFlags[terrain - 1][tile + tilesPerRow] |= 0x10;
          tileFlags[terrain - 1][tile + tilesPerRow * 2] |= 0x10;
          tileFlags[terrain - 1][tile + tilesPerRow * 3] |= 0x10;
        }
        // Blocker tiles get 0x40, which stops flying objects.
        byte blockerCount = stream.readByte();
        for( int q = 0; q < blockerCount; q++ )
        {
          byte tile = stream.readByte();
          tileFlags[terrain - 1][tile] |= 0x40;
          tileFlags[terrain - 1][tile + tilesPerRow] |= 0x40;
          tileFlags[terrain - 1][tile + tilesPerRow * 2] |= 0x40;
          tileFlags[terrain - 1][tile + tilesPerRow * 3] |= 0x40;
        }
        stageUnitCounts[terrain - 1] = terrainLevels;
        for( int q = terrainLevels; q > 0; q-- )
        {
          byte levelNumber = stream.readByte();
          String fileName = stream.readUTF();
          byte spawnCount = stream.readByte();
          // Level numbers are 1-based in the file and give the level's terrain, file name and
          // spawn table.
          levelWorldOf[levelNumber - 1] = (byte)(terrain - 1);
          levelFiles[levelNumber - 1] = fileName;
          levelSpawnTable[levelNumber - 1] = new byte[spawnCount];
          for( int a = 0; a < spawnCount; a++ )
          {
            byte slot = stream.readByte();
            byte kind = stream.readByte();
            // Spawn entries map a slot to a sprite kind; slots must be below spawnCount.
            levelSpawnTable[levelNumber - 1][slot] = kind;
          }
        }
      }
      // sprite kinds
      byte kindCount = stream.readByte();
      // Each sprite kind has a name, two frame lists, a walk frame list, eight stats, a four-byte
      // hit box and a frame size.
      StatTrack.spriteNames = new String[kindCount];
      StatTrack.hitBoxes = new byte[kindCount][4];
      StatTrack.stats = new int[kindCount][8];
      StatTrack.frameSets = new byte[kindCount][2][0];
      StatTrack.walkFrameSets = new byte[kindCount][0];
      spriteSheets = new PngImage[kindCount][0];
      frameSizes = new byte[kindCount][2];
      for( int p = 0; p < kindCount; p++ )
      {
        byte kind = stream.readByte();
        StatTrack.spriteNames[kind] = stream.readUTF();
        byte pathLength = stream.readByte();
        StatTrack.frameSets[kind][0] = new byte[pathLength];
        for( int a = 0; a < pathLength; a++ )
        {
          StatTrack.frameSets[kind][0][a] = stream.readByte();
        }
        pathLength = stream.readByte();
        StatTrack.frameSets[kind][1] = new byte[pathLength];
        for( int a = 0; a < pathLength; a++ )
        {
          StatTrack.frameSets[kind][1][a] = stream.readByte();
        }
        byte targetCount = stream.readByte();
        StatTrack.walkFrameSets[kind] = new byte[targetCount];
        for( int a = 0; a < targetCount; a++ )
        {
          StatTrack.walkFrameSets[kind][a] = stream.readByte();
        }
        StatTrack.stats[kind][6] = stream.readByte();
        StatTrack.stats[kind][7] = stream.readByte();
        StatTrack.hitBoxes[kind][0] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        StatTrack.hitBoxes[kind][1] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        StatTrack.hitBoxes[kind][2] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        StatTrack.hitBoxes[kind][3] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        // Stat 0 is the read value divided by 10, shifted left by 8, before
        // GameScreen.clampToMinOne().
        StatTrack.stats[kind][0] = GameScreen.clampToMinOne( stream.readByte() / 10 << 8 );
        StatTrack.stats[kind][1] = stream.readByte();
        StatTrack.stats[kind][2] = stream.readByte();
        StatTrack.stats[kind][3] = stream.readByte();
        StatTrack.stats[kind][4] = stream.readByte();
        StatTrack.stats[kind][5] = stream.readByte();
        frameSizes[kind][0] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        frameSizes[kind][1] = (byte)GameScreen.clampToMinOne( stream.readByte() );
      }
      engine.nextPage();
      // playable units
      byte unitCount = stream.readByte();
      // Each playable unit has a resource name, a base value, three frame lists, a four-byte spawn
      // box, five stat lists, a pair list and two unit stats.
      StatTrack.resourceNames = new String[unitCount];
      StatTrack.spawnBoxes = new byte[unitCount][4];
      StatTrack.unitStatTable = new int[unitCount][7][0];
      StatTrack.spawnFrames = new byte[unitCount][2][0];
      StatTrack.spawnWalkFrames = new byte[unitCount][0];
      StatTrack.unitPairs = new byte[unitCount][0];
      unitStats = new byte[unitCount][2];
      for( int p = 0; p < unitCount; p++ )
      {
        byte unit = stream.readByte();
        StatTrack.resourceNames[unit] = stream.readUTF();
        byte baseValue = stream.readByte();
        byte length = stream.readByte();
        StatTrack.spawnFrames[unit][0] = new byte[length];
        for( int a = 0; a < length; a++ )
        {
          StatTrack.spawnFrames[unit][0][a] = stream.readByte();
        }
        length = stream.readByte();
        StatTrack.spawnFrames[unit][1] = new byte[length];
        for( int a = 0; a < length; a++ )
        {
          StatTrack.spawnFrames[unit][1][a] = stream.readByte();
        }
        length = stream.readByte();
        StatTrack.spawnWalkFrames[unit] = new byte[length];
        for( int a = 0; a < length; a++ )
        {
          StatTrack.spawnWalkFrames[unit][a] = stream.readByte();
        }
        // Slot 6 of the stat table holds a single value read here; slot 5 gets the base value
        // after the stat lists.
        StatTrack.unitStatTable[unit][6] = new int[] { stream.readByte() };
        StatTrack.spawnBoxes[unit][0] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        StatTrack.spawnBoxes[unit][1] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        StatTrack.spawnBoxes[unit][2] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        StatTrack.spawnBoxes[unit][3] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        // The five stat lists can differ in length; list 1 is stored shifted left by 8.
        for( int a = 0; a < 5; a++ )
        {
          byte valueCount = stream.readByte();
          StatTrack.unitStatTable[unit][a] = new int[valueCount];
          for( int b = 0; b < valueCount; b++ )
          {
            int value = stream.readByte();
            if( a == 1 )
            {
              value = GameScreen.clampToMinOne( value << 8 );
            }
            StatTrack.unitStatTable[unit][a][b] = value;
          }
        }
        StatTrack.unitStatTable[unit][5] = new int[] { baseValue };
        byte pairCount = stream.readByte();
        StatTrack.unitPairs[unit] = new byte[pairCount];
        for( int a = 0; a < pairCount; a++ )
        {
          StatTrack.unitPairs[unit][a] = stream.readByte();
        }
        unitStats[unit][0] = (byte)GameScreen.clampToMinOne( stream.readByte() );
        unitStats[unit][1] = (byte)GameScreen.clampToMinOne( stream.readByte() );
      }
      engine.nextPage();
      // animations
      StatTrack.spriteSheet = stream.readUTF();
      // Each animation entry has two bytes, the second being its frame count, followed by four
      // bytes per frame.
      byte animCount = stream.readByte();
      StatTrack.animTable = new byte[animCount][2];
      StatTrack.animFrames = new byte[animCount][0][0];
      for( int p = 0; p < animCount; p++ )
      {
        byte anim = stream.readByte();
        StatTrack.animTable[anim][0] = stream.readByte();
        StatTrack.animTable[anim][1] = stream.readByte();
        StatTrack.animFrames[anim] = new byte[StatTrack.animTable[anim][1]][4];
        for( int a = 0; a < StatTrack.animTable[anim][1]; a++ )
        {
          byte frame = stream.readByte();
          StatTrack.animFrames[anim][frame][0] = stream.readByte();
          StatTrack.animFrames[anim][frame][1] = stream.readByte();
          StatTrack.animFrames[anim][frame][2] = stream.readByte();
          StatTrack.animFrames[anim][frame][3] = stream.readByte();
        }
      }
      stream.close();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  public final void moveCamera( boolean instant )
  {
    // The goal puts the focus object at the centre of the view: 30720 is 120 shifted left by 8,
    // half the 240 pixel width, and gameAreaHeight << 7 is half the view height in the same units.
    cameraTargetX = cameraFocus.worldX - 30720;
    cameraTargetY = cameraFocus.worldY - (gameAreaHeight << 7);
    if( instant )
    {
      viewX = cameraTargetX >> 8;
      viewY = cameraTargetY >> 8;
      // Instant moves clamp to the map; e.g. a 20 tile wide map limits viewX to 640 - 240 = 400.
      if( viewX > mapWidth * 32 - 240 )
      {
        viewX = mapWidth * 32 - 240;
      }
      if( viewX < 0 )
      {
        viewX = 0;
      }
      if( viewY > mapHeight * 32 - gameAreaHeight )
      {
        viewY = mapHeight * 32 - gameAreaHeight;
      }
      if( viewY < 0 )
      {
        viewY = 0;
      }
      StatTrack.cameraX = viewX;
      StatTrack.cameraY = viewY;
      cameraSettled = true;
      return;
    }
    // A non-instant move only clears cameraSettled; the easing happens in easeCamera().
    cameraSettled = false;
  }

  public final void updateCamera()
  {
    easeCamera( 1 );
  }

  /**
   * Moves the view a fraction 1 / 2^ease of the remaining distance each call, clamps it to the map
   * and sets cameraSettled once the goal, an edge or a zero step is reached; e.g. from 0 towards
   * 100 with ease 3 the steps are 12, 11, 9 and so on.
   */
  public final void easeCamera( int ease )
  {
    if( !cameraSettled )
    {
      int targetX = cameraTargetX >> 8;
      int targetY = cameraTargetY >> 8;
      boolean limitReachedX = false;
      boolean limitReachedY = false;
      if( viewX != targetX || viewY != targetY )
      {
        // The arithmetic shift rounds down, so a small negative distance still steps by -1 while a
        // small positive one gives 0 and ends the easing.
        int diffX = targetX - viewX >> ease;
        int diffY = targetY - viewY >> ease;
        viewX += diffX;
        viewY += diffY;
        if( viewX > mapWidth * 32 - 240 )
        {
          viewX = mapWidth * 32 - 240;
          limitReachedX = true;
        }
        if( viewX < 0 )
        {
          viewX = 0;
          limitReachedX = true;
        }
        if( viewY > mapHeight * 32 - gameAreaHeight )
        {
          viewY = mapHeight * 32 - gameAreaHeight;
          limitReachedY = true;
        }
        if( viewY < 0 )
        {
          viewY = 0;
          limitReachedY = true;
        }
        StatTrack.cameraX = viewX;
        StatTrack.cameraY = viewY;
        if( (viewX == targetX || limitReachedX || diffX == 0)
        && (viewY == targetY || limitReachedY || diffY == 0) )
        {
          cameraSettled = true;
        }
        return;
      }
      cameraSettled = true;
    }
  }

  /**
   * Returns the tile's height level 0 to 3, or -1 on a slope tile.
   */
  public final int tileHeightAt( int x, int y )
  {
    int height = getTileFlag( x, y, 1 );
    if( getTileFlag( x, y, 2 ) != 0 )
    {
      height = -1;
    }
    return height;
  }

  /**
   * Converts a pixel position to its tile; the tile must be walkable and its height must match
   * currentDepth, unless either is -1 (no depth given or a slope).
   */
  public final boolean canWalkOnTile( int x0, int y0, int currentDepth )
  {
    int x = x0 / 32;
    int y = y0 / 32;
    int tileDepth = tileHeightAt( x, y );
    if( getTileFlag( x, y, 0 ) != 0
        && (currentDepth == -1 || tileDepth == -1 || tileDepth == currentDepth) )
    {
      return true;
    }
    return false;
  }

  /**
   * Returns a bit per box corner that blocks: 1 top-left, 2 top-right, 4 bottom-left, 8
   * bottom-right. Ground objects are blocked by tiles that are not walkable or at another height;
   * flying objects get a bit only for tiles that are not walkable, have no 0x40 blocker and are at
   * least currentDepth high.
   */
  public final byte getCollisionMask( int x, int y, int width,
      int height, boolean flying, int currentDepth, int z )
  {
    byte output = 0;
    cornerA[0] = x / 32;
    cornerA[1] = y / 32;
    cornerB[0] = (x + width) / 32;
    cornerB[1] = y / 32;
    // The bottom corners use x and x + width again, the same columns as the top corners.
    cornerC[0] = (x + width - width) / 32;
    cornerC[1] = (y + height) / 32;
    cornerD[0] = (x + width - width + width) / 32;
    cornerD[1] = (y + height) / 32;
    if( !flying )
    {
      if( getTileFlag( cornerA[0], cornerA[1], 0 ) == 0
          || getTileFlag( cornerA[0], cornerA[1], 1 ) != currentDepth )
      {
        output = 1;
      }
      if( getTileFlag( cornerB[0], cornerB[1], 0 ) == 0
          || getTileFlag( cornerB[0], cornerB[1], 1 ) != currentDepth )
      {
        output |= 2;
      }
      if( getTileFlag( cornerC[0], cornerC[1], 0 ) == 0
          || getTileFlag( cornerC[0], cornerC[1], 1 ) != currentDepth )
      {
        output |= 4;
      }
      if( getTileFlag( cornerD[0], cornerD[1], 0 ) == 0
          || getTileFlag( cornerD[0], cornerD[1], 1 ) != currentDepth )
      {
        output |= 8;
      }
    }
    else
    {
      if( getTileFlag( cornerA[0], cornerA[1], 0 ) == 0
      && getTileFlag( cornerA[0], cornerA[1], 3 ) == 0
      && getTileFlag( cornerA[0], cornerA[1], 1 ) >= currentDepth )
      {
        output = 1;
      }
      if( getTileFlag( cornerB[0], cornerB[1], 0 ) == 0
      && getTileFlag( cornerB[0], cornerB[1], 3 ) == 0
      && getTileFlag( cornerB[0], cornerB[1], 1 ) >= currentDepth )
      {
        output |= 2;
      }
      if( getTileFlag( cornerC[0], cornerC[1], 0 ) == 0
      && getTileFlag( cornerC[0], cornerC[1], 3 ) == 0
      && getTileFlag( cornerC[0], cornerC[1], 1 ) >= currentDepth )
      {
        output |= 4;
      }
      if( getTileFlag( cornerD[0], cornerD[1], 0 ) == 0
      && getTileFlag( cornerD[0], cornerD[1], 3 ) == 0
      && getTileFlag( cornerD[0], cornerD[1], 1 ) >= currentDepth )
      {
        output |= 8;
      }
    }
    return output;
  }

  public final byte getEntityCollisionMask( StatTrack me )
  {
    // The box's pixel corner: the position in world units shifted right by 8, minus half the size,
    // plus the box offset.
    int x = (me.worldX >> 8) - me.halfWidth + me.boxX;
    int y = (me.worldY >> 8) - me.halfHeight + me.boxY;
    byte interFlags = 0;
    cornerA[0] = x / 32;
    cornerA[1] = y / 32;
    cornerB[0] = (x + me.boxW) / 32;
    cornerB[1] = y / 32;
    cornerC[0] = (x + me.boxW - me.boxW) / 32;
    cornerC[1] = (y + me.boxH) / 32;
    cornerD[0] = (x + me.boxW - me.boxW + me.boxW) / 32;
    cornerD[1] = (y + me.boxH) / 32;

    // Non-attackers are first blocked by any corner on a tile that is not walkable; attackers use
    // the flying rule of getCollisionMask() with their own terrain.
    if( !me.isAttacker )
    {
      if( getTileFlag( cornerA[0], cornerA[1], 0 ) == 0 )
      {
        interFlags = 1;
      }
      if( getTileFlag( cornerB[0], cornerB[1], 0 ) == 0 )
      {
        interFlags |= 2;
      }
      if( getTileFlag( cornerC[0], cornerC[1], 0 ) == 0 )
      {
        interFlags |= 4;
      }
      if( getTileFlag( cornerD[0], cornerD[1], 0 ) == 0 )
      {
        interFlags |= 8;
      }
    }
    else
    {
      if( getTileFlag( cornerA[0], cornerA[1], 0 ) == 0
      && getTileFlag( cornerA[0], cornerA[1], 3 ) == 0
      && getTileFlag( cornerA[0], cornerA[1], 1 ) >= me.terrain )
      {
        interFlags = 1;
      }
      if( getTileFlag( cornerB[0], cornerB[1], 0 ) == 0
      && getTileFlag( cornerB[0], cornerB[1], 3 ) == 0
      && getTileFlag( cornerB[0], cornerB[1], 1 ) >= me.terrain )
      {
        interFlags |= 2;
      }
      if( getTileFlag( cornerC[0], cornerC[1], 0 ) == 0
      && getTileFlag( cornerC[0], cornerC[1], 3 ) == 0
      && getTileFlag( cornerC[0], cornerC[1], 1 ) >= me.terrain )
      {
        interFlags |= 4;
      }
      if( getTileFlag( cornerD[0], cornerD[1], 0 ) == 0
      && getTileFlag( cornerD[0], cornerD[1], 3 ) == 0
      && getTileFlag( cornerD[0], cornerD[1], 1 ) >= me.terrain )
      {
        interFlags |= 8;
      }
    }

    // When no corner is blocked, height changes are checked next; a move in direction 0 or 4 by a
    // new object may adopt a new height over a slope instead of being blocked.
    if( interFlags == 0 )
    {
      // Moving in direction 0: a top corner at another height changes me.terrain to that height
      // when the bottom corner on the same side is a slope, otherwise that top corner's bit is
      // set.
      if( me.direction == 0 && me.isNew )
      {
        if( getTileFlag( cornerB[0], cornerB[1], 1 ) != me.terrain )
        {
          if( getTileFlag( cornerD[0], cornerD[1], 2 ) != 0 )
          {
            me.terrain = getTileFlag( cornerB[0], cornerB[1], 1 );
          }
          else
          {
            interFlags |= 2;
          }
        }
        else if( getTileFlag( cornerA[0], cornerA[1], 1 ) != me.terrain )
        {
          if( getTileFlag( cornerC[0], cornerC[1], 2 ) != 0 )
          {
            me.terrain = getTileFlag( cornerA[0], cornerA[1], 1 );
          }
          else
          {
            interFlags |= 1;
          }
        }
      }
      else if( me.direction == 4 && me.isNew )
      {
        // Moving in direction 4: a bottom corner at another height changes terrain only when it is
        // a slope and the top corner above is also at another height; a bottom corner that is not
        // a slope sets its bit.
        if( getTileFlag( cornerD[0], cornerD[1], 1 ) != me.terrain )
        {
          if( getTileFlag( cornerD[0], cornerD[1], 2 ) != 0 )
          {
            if( getTileFlag( cornerB[0], cornerB[1], 1 ) != me.terrain )
            {
              me.terrain = getTileFlag( cornerD[0], cornerD[1], 1 );
            }
          }
          else
          {
            interFlags |= 8;
          }
        }
        else if( getTileFlag( cornerC[0], cornerC[1], 1 ) != me.terrain )
        {
          if( getTileFlag( cornerC[0], cornerC[1], 2 ) != 0 )
          {
            if( getTileFlag( cornerA[0], cornerA[1], 1 ) != me.terrain )
            {
              me.terrain = getTileFlag( cornerC[0], cornerC[1], 1 );
            }
          }
          else
          {
            interFlags |= 4;
          }
        }
      }
      else if( me.isAttacker )
      {
        // Other attackers get a bit for corners whose tile is higher than their terrain.
        if( getTileFlag( cornerB[0], cornerB[1], 1 ) > me.terrain )
        {
          interFlags |= 0x1;
        }
        if( getTileFlag( cornerA[0], cornerA[1], 1 ) > me.terrain )
        {
          interFlags |= 0x2;
        }
        if( getTileFlag( cornerD[0], cornerD[1], 1 ) > me.terrain )
        {
          interFlags |= 0x4;
        }
        if( getTileFlag( cornerC[0], cornerC[1], 1 ) > me.terrain )
        {
          interFlags |= 0x8;
        }
      }
      else
      {
        // Other objects get a bit for each corner at any height different from their terrain.
        if( getTileFlag( cornerA[0], cornerA[1], 1 ) != me.terrain )
        {
          interFlags |= 0x1;
        }
        if( getTileFlag( cornerB[0], cornerB[1], 1 ) != me.terrain )
        {
          interFlags |= 0x2;
        }
        if( getTileFlag( cornerC[0], cornerC[1], 1 ) != me.terrain )
        {
          interFlags |= 0x4;
        }
        if( getTileFlag( cornerD[0], cornerD[1], 1 ) != me.terrain )
        {
          interFlags |= 0x8;
        }
      }
    }
    return interFlags;
  }

  /**
   * Replaces a cell's tile index while keeping its blocked bit, so objects that marked the cell
   * still block it.
   */
  public final void setTile( int x, int y, byte tile )
  {
    int blocked = 0;
    if( (tileIds[x][y] & 0x1000) != 0 )
    {
      blocked = 1;
    }
    tileIds[x][y] = (short)tile;
    if( blocked != 0 )
    {
      tileIds[x][y] |= 0x1000;
    }
  }

  /**
   * Returns one property of tile (x, y): 0 walkable (0 when blocked), 1 height level, 2 slope as
   * 1, -1 or 0, 3 the flying blocker bit (64 when blocked). Cells outside the map return 0 for
   * every type.
   */
  public final int getTileFlag( int x, int y, int type )
  {
    int col = 0;
    if( x < 0 || y < 0 || x > mapWidth - 1 || y > mapHeight - 1 )
    {
      return 0;
    }
    // The blocked bit is masked off so the index stays within the terrain's flag table.
    byte index = tileFlags[terrainType][tileIds[x][y] & 0xfff];
    switch( type )
    {
      case 0: // walkable
        col = index & 0x02;
        if( (tileIds[x][y] & 0x1000) != 0 )
        {
          col = 0;
        }
        break;
      case 1: // height level
        // Height is the two bits read as a number: 0x08 counts 2 and 0x04 counts 1, so a flag with
        // both gives 3.
        col = ((index & 0x08) != 0 ? 1 : 0) * 2 + ((index & 0x04) != 0 ? 1 : 0);
        break;
      case 2: // slope
        col = (index & 0x10) > 0 ? 1 : (index & 0x20) > 0 ? -1 : 0;
        break;
      case 3: // blocks flying objects
        col = index & 0x40;
        if( (tileIds[x][y] & 0x1000) != 0 )
        {
          col = 64;
        }
        break;
      default:
        break;
    }
    return col;
  }

  /**
   * Routes game events: type 18 goes to objects whose group id matches, 19 starts the alarm
   * sequence once, 23 moves both units to (w0, w1), 24 changes the sound, and any other type goes
   * to objects whose event id or group id matches. Always returns 0.
   */
  public final int onGameEvent( int type, int code, int w0, int w1 )
  {
    switch( type )
    {
      case 18:
        for( StatTrack temp = StatTrack.head; temp != null; temp = temp.next )
        {
          if( temp.lastAnim == code )
          {
            temp.onEvent( type, code, w0, w1 );
          }
        }
        break;
      case 19:
        // The alarm hides and fixes leftUnit in state 10 and switches to stage 9, which waits for
        // both units to finish before the results; w1 becomes the route index.
        if( !alarmTriggered )
        {
          routeIndex = w1;
          leftUnit.setState( 10 );
          leftUnit.onScreen = false;
          leftUnit.fixed = true;
          changeStage( 9 );
          alarmTriggered = true;
        }
        break;
      case 23:
        // Both units move to the given point at that tile's height, rightUnit only when
        // ready(false) allows.
        leftUnit.setState( 12 );
        leftUnit.onScreen = true;
        leftUnit.moveTo( w0, w1, true, getTileFlag( w0, w1, 1 ) );
        leftUnit.setState( 12 );
        if( rightUnit.ready( false ) )
        {
          leftUnit.setState( 12 );
          rightUnit.onScreen = true;
          rightUnit.moveTo( w0, w1, true, getTileFlag( w0, w1, 1 ) );
          rightUnit.setState( 12 );
        }
        // The camera settles on the new position before stage 3 pans on.
        settleThenStage( 3, 0 );
        break;
      case 24:
        engine.soundId = 5;
        break;
      default:
        for( StatTrack temp = StatTrack.head; temp != null; temp = temp.next )
        {
          if( temp.lastFrame == code || temp.lastAnim == code )
          {
            temp.onEvent( type, code, w0, w1 );
          }
        }
        break;
    }
    return 0;
  }

  /**
   * The only place stage changes: exit work for the current stage runs first, stage is set, entry
   * work for the new stage runs, then stageStartTime is restarted and any open overlay in host
   * state 4 is hidden.
   */
  public final void changeStage( int pendingStage )
  {
    // Leaving stage 3 shows the units' targets again and clears pending keys before falling into
    // the banner clearing of stages 0, 1 and 10.
    switch( stage )
    {
      case 3:
        if( leftUnit.target != null && !leftUnit.target.onScreen )
        {
          leftUnit.target.onScreen = true;
        }
        if( rightUnit.target != null && !rightUnit.target.onScreen )
        {
          rightUnit.target.onScreen = true;
        }
        GameScreen.clearKeys();
        // fall-through
      case 0:
      case 1:
      case 10:
        statusText = null;
        break;
      // Leaving results or messages frees the menu images unless stage 12 follows, which still
      // draws with them.
      case 7:
        engine.enterLoading();
        engine.arrowsVisible = false;
        if( pendingStage != 12 )
        {
          releaseFonts();
        }
        break;
      case 8:
        engine.arrowsVisible = false;
        engine.cursorVisible = false;
        break;
      case 11:
        engine.arrowsVisible = false;
        unloadUpgradeScreen();
        break;
      case 12:
        bonusRound = false;
        engine.arrowsVisible = false;
        if( pendingStage != 12 )
        {
          releaseFonts();
        }
        break;
      default:
        break;
    }
    stage = pendingStage;
    // Entry work for the new stage.
    switch( pendingStage )
    {
      case 0:
        statusText = AppMidlet.getString( 34 );
        break;
      case 1:
        // Banner with the one-based level number; index 0 shows 1.
        statusText = AppMidlet.formatString( 69, new String[] { "" + (levelIndex + 1) } );
        break;
      case 3:
        statusText = AppMidlet.getString( 70 );
        break;
      case 5:
      case 9:
        engine.arrowsVisible = true;
        break;
      case 7:
        // Picks are reset from the unit types so the results table shows the units actually in
        // play.
        leftPick = leftUnit.type - 500;
        rightPick = rightUnit.type - 500;
        loadResultScreen();
        // With the outro, its image and wrapped text are loaded and the scroll starts at the
        // bottom of the screen.
        if( inOutro )
        {
          GameScreen.loadResourceIndex( "/res_2.bin" );
          outroImage = new PngImage( "outro1.png" );
          GameScreen.closeResource( true );
          outroLines = GameScreen.wrapText( AppMidlet.getString( 42 ), 216,
              BaseCanvas.smallFont );
          engine.arrowsVisible = false;
          engine.cursorVisible = false;
          outroScroll = 320;
          engine.setScrollLines( outroLines );
          break;
        }
        engine.arrowsVisible = true;
        engine.cursorVisible = false;
        engine.soundId = 1;
        // Level gold is split between the units with the odd unit going to leftUnit; e.g. 7 gold
        // gives 3 each and 1 more to leftUnit.
        leftUnit.gold += gold >> 1;
        rightUnit.gold += gold >> 1;
        if( gold % 2 != 0 )
        {
          leftUnit.gold++;
        }
        gold = 0;
        break;
      case 10:
        gameOver = true;
        statusText = AppMidlet.getString( 47 );
        break;
      case 11:
        // The upgrade screen starts on leftUnit with the cursor placed by the same gold checks as
        // row 3 uses.
        loadUpgradeScreen();
        selectedUnit = leftUnit;
        engine.arrowsVisible = true;
        menuSelection = 0;
        if( selectedUnit.gold < upgradeCosts[0] )
        {
          menuSelection = 1;
        }
        if( selectedUnit.gold < upgradeCosts[1] )
        {
          menuSelection = 2;
        }
        if( selectedUnit.gold < upgradeCosts[2] )
        {
          menuSelection = 3;
        }
        break;
      case 12:
      {
        engine.arrowsVisible = true;
        int unitIndex = BaseCanvas.gameActionMap == null ? rightUnit.type - 500
            : BaseCanvas.gameActionMap[rightUnit.type - 500];
        // First visit offers the revive, or says it is not affordable; after a paid revive the
        // follow-up message names the unit; a bonus round shows its own text.
        if( !bonusRound && !sharedGoldTaken )
        {
          canShareGold = leftUnit.gold + rightUnit.gold >= 400;
          messageLines = GameScreen.wrapText( AppMidlet.formatString( canShareGold ? 53 : 54,
              new String[] { AppMidlet.getString( 63 + unitIndex ) } ), 208,
              BaseCanvas.smallFont );
        }
        else if( sharedGoldTaken )
        {
          messageLines = GameScreen.wrapText( AppMidlet.formatString( 55,
              new String[] { AppMidlet.getString( 63 + unitIndex ) } ), 208,
              BaseCanvas.smallFont );
        }
        else
        {
          messageLines = GameScreen.wrapText( AppMidlet.getString( 56 ), 214,
              BaseCanvas.smallFont );
          sharedGoldTaken = false;
        }
        break;
      }
      default:
        break;
    }
    // Every stage change restarts the timer, so timed stages count from their own start.
    stageStartTime = GameScreen.frameCounter;
    if( engine.screenState == 4 && engine.overlayShown )
    {
      engine.hideOverlay();
    }
  }

  public final void waitThenStage( int pendingStage, int delay )
  {
    // changeStage() runs first because it resets stageStartTime and its parameter hides the field
    // of the same name; the goal stage and delay are stored after it.
    changeStage( 13 );
    this.pendingStage = pendingStage;
    stageDelay = delay;
    stageStartTime = GameScreen.frameCounter;
  }

  public final void settleThenStage( int pendingStage, int delay )
  {
    // Like waitThenStage(), but stage 14 first waits for the camera to settle.
    changeStage( 14 );
    this.pendingStage = pendingStage;
    stageDelay = delay;
    stageStartTime = GameScreen.frameCounter;
  }

  public final void placeOnRoute( int[] routeData )
  {
    // A route entry holds x, y and layer; rightUnit follows only when ready(false) allows.
    leftUnit.moveTo( routeData[0], routeData[1], false, routeData[2] );
    leftUnit.setState( 12 );
    if( rightUnit.ready( false ) )
    {
      rightUnit.moveTo( routeData[0], routeData[1], false, routeData[2] );
      rightUnit.setState( 12 );
    }
  }

  /**
   * Applies a unit's skill by type, where types below 20 are moved up by 20: 20 and 24 shake and
   * damage, 21 and 25 fire in eight directions, 22 freezes both units' hp, 23 stuns, 26 fully
   * heals both units. Returns true only for the types that start a timed effect or heal.
   */
  public final boolean triggerSkill( StatTrack me, int type )
  {
    boolean usedSkill = false;
    if( type < 20 )
    {
      type += 20;
    }
    switch( type )
    {
      case 20:
      case 24:
        // Starts a 25 frame earthquake and takes 10 hp from every on-screen object with animState
        // 1, switching those at 0 or below to state 3.
        earthquakeActive = true;
        effectStart = GameScreen.frameCounter;
        usedSkill = true;
        effectDuration = 25;
        for( StatTrack temp = StatTrack.head; temp != null; temp = temp.next )
        {
          if( temp.onScreen && temp.animState == 1 )
          {
            temp.hp -= 10;
            if( temp.hp <= 0 )
            {
              temp.setState( 3 );
            }
          }
        }
        break;
      case 21:
      {
        // Switches to animation step 3 so damage and range come from that frame, fires a type 106
        // shot in each of the eight directions, then restores step, direction, damage and range.
        int originalStep = me.animStep;
        int originalDirection = me.direction;
        me.animStep = 3;
        me.damage = StatTrack.animFrames[me.typeIndex][me.animStep][0];
        me.attackRange = StatTrack.animFrames[me.typeIndex][me.animStep][1] * 32;
        for( int dir = 0; dir < 8; dir++ )
        {
          me.direction = dir;
          new StatTrack( 106, ammoFramesE, me );
        }
        me.direction = originalDirection;
        me.animStep = originalStep;
        me.damage = StatTrack.animFrames[me.typeIndex][me.animStep][0];
        me.attackRange = StatTrack.animFrames[me.typeIndex][me.animStep][1] * 32;
        break;
      }
      case 22:
        // Saves both units' hp so the battle stage can hold it there for 50 frames.
        slowActive = true;
        leftUnit.savedHp = leftUnit.hp;
        rightUnit.savedHp = rightUnit.hp;
        effectStart = GameScreen.frameCounter;
        usedSkill = true;
        effectDuration = 50;
        break;
      case 23:
        // Stun lasts 50 frames from effectStart; the battle stage clears it together with the
        // other effects.
        stunActive = true;
        effectStart = GameScreen.frameCounter;
        usedSkill = true;
        effectDuration = 50;
        break;
      case 25:
      {
        // Same as type 21 but also swaps the shot pattern and fires the unit's own shot type with
        // the selector frames.
        int originalStep = me.animStep;
        int originalDirection = me.direction;
        me.animStep = 3;
        me.damage = StatTrack.animFrames[me.typeIndex][me.animStep][0];
        me.attackRange = StatTrack.animFrames[me.typeIndex][me.animStep][1] * 32;
        me.shotPattern = StatTrack.animFrames[me.typeIndex][me.animStep][2];
        for( int dir = 0; dir < 8; dir++ )
        {
          me.direction = dir;
          new StatTrack( me.shotType, selectorFrames, me );
        }
        me.direction = originalDirection;
        me.animStep = originalStep;
        me.damage = StatTrack.animFrames[me.typeIndex][me.animStep][0];
        me.attackRange = StatTrack.animFrames[me.typeIndex][me.animStep][1] * 32;
        me.shotPattern = StatTrack.animFrames[me.typeIndex][me.animStep][2];
        break;
      }
      case 26:
        // Both units go back to full hp at once; no timer is started.
        leftUnit.hp = leftUnit.maxHp;
        rightUnit.hp = rightUnit.maxHp;
        usedSkill = true;
        break;
      default:
        break;
    }
    return usedSkill;
  }
}
