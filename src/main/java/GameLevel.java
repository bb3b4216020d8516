/*
 * Runs one play session of a two-unit tile game. It reads the game.desc tables once, then drives a
 * state machine whose value lives in state and changes only through setState, which first tears
 * down the state being left and then sets up the new one. tick advances the current state each
 * frame and renderLevel draws it; both do nothing unless phase is 1. The usual path runs from the
 * unit selection screen (8) through level loading (0), an intro with a camera scroll (1, 3, 4) and
 * play (5, 9) to the results screen (7), then on to the upgrade (11) or summary (12) screens
 * before the next load. During play, key bits steer leftUnit, every actor in the Actor.current
 * list is updated, queued removals are unlinked, and a draw list sorted by worldY is rebuilt
 * through the actors' homeTarget links; tile queries such as tileProperty and the collision masks
 * read tileMap codes through the per-world tileFlags table.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor and unload rebind the static engine, placements and Actor.engine fields, so
 * constructing a new level replaces whatever an earlier instance had stored there.
 */
public final class GameLevel {

	//--------------------------------------------------------------------------
	//- properties
	//--------------------------------------------------------------------------

	public static boolean debugMode = false;

	/**
	 * Reset to zero by unload and when the results screen moves on to the next level.
	 */
	public static int tickCounter = 0;
	/**
	 * Static link to the running engine. The constructor sets it after unload has nulled it, and
	 * it is used by every method that calls sound, batching, HUD or resource helpers.
	 */
	public static Engine engine;

	//-------------------------------------------------------------------------- state values
	public int phase = -1;	//< current logic phase
	/**
	 * Current screen and logic state that tick and renderLevel switch on. Change it through
	 * setState so that the exit handling of the old value and the entry handling of the new one
	 * both run.
	 */
	public int state = -1;	//< current state
	/**
	 * Target state for the timed states 13 and 14. State 13 switches to it after stateDelay
	 * frames; state 14 first lets the camera finish scrolling and then hands it to state 13.
	 */
	public int pendingState = -1;
	/**
	 * Number of frames state 13 waits, measured from stateStartTick; it is reset to zero once the
	 * pending state is entered.
	 */
	public int stateDelay;
	/**
	 * Set on entering state 10. In state 7 it makes the confirm key save the score instead of
	 * loading the next level, and it selects text 47 instead of 46 as the results title.
	 */
	public boolean isRetrying;
	/**
	 * Like isRetrying, it blocks the next-level branch of state 7 so that the confirm key goes to
	 * score saving instead.
	 */
	public boolean isQuitting;
	/**
	 * While true, state 7 shows the scrolling outro text and image instead of the results table,
	 * and the confirm key ends the outro.
	 */
	public boolean isOutro;
	/**
	 * When true, the play loop ignores key bit 8192 for leftUnit and key 32768 for the right
	 * unit's ability.
	 */
	public boolean powerLocked = false;
	/**
	 * Text drawn by renderLevel in states 0, 1, 3 and 10. setState fills it on entering those
	 * states and nulls it on leaving them.
	 */
	public String message = "";
	/**
	 * Engine.frameCounter at the moment the current state began. Every timed state measures its
	 * delay as the difference from this value.
	 */
	public int stateStartTick = -1;	//< tick for current state

	//-------------------------------------------------------------------------- loaded image data
	public Sprite[] tileImages;

	//-------------------------------------------------------------------------- loaded level data
	public byte worldType;	//< current world type (taken from levelIndex)
	/**
	 * Index into levelFiles, levelWorldOf and levelSlotMap for the level being played. The results
	 * screen increments it and clamps it to the last level index.
	 */
	public byte levelIndex;	//< current level index

	/**
	 * Indexed [column][row]. The low 12 bits of an entry select a tile code for tileFlags and
	 * tileVariant. Bit 0x1000 marks a cell taken by a mode-6 actor, which tileProperty reports as
	 * not enterable.
	 */
	public short[][] tileMap;

	/**
	 * One flag byte per tile code for each world. Bit 2 lets ground movement enter (property 0),
	 * bits 4 and 8 form the two-bit layer, bits 16 and 32 give the sign reported as property 2,
	 * and bit 64 is property 3.
	 */
	public byte[][] tileFlags;			//< tile flags info
	/**
	 * Maps a tile code to its image index in tileImages. loadGameDesc fills it with code %
	 * tileCount, so the four layer blocks of a tile share one image.
	 */
	public byte[] tileVariant;			//< tile variants
	/**
	 * renderTileLayer fills tiles whose image index equals this value with emptyTileColor instead
	 * of an image. loadLevel sets it to 0 for worlds 0 and 2 and to -1 for world 1.
	 */
	public int emptyTileId = -1;
	public int emptyTileColor;

	/**
	 * Number of levels in each world, as read from game.desc.
	 */
	public byte[] worldLevelCounts;
	/**
	 * Maps each object slot number from a level's file to an actor type index for that level. Kind
	 * 2 and 26 objects use it.
	 */
	public byte[][] levelSlotMap;

	/**
	 * Zero-based world of each level; loadLevel copies it into worldType.
	 */
	public byte[] levelWorldOf;
	public String[] levelFiles;
	/**
	 * Tile sheet image name of each world, which loadLevel slices with the 24-pixel tile size.
	 */
	public String[] worldNames;

	/**
	 * Dimensions of tileMap. tileProperty returns 0 outside them, and the camera clamps its scroll
	 * to 24 times them minus the view size.
	 */
	public int mapCols, mapRows;

	//-------------------------------------------------------------------------- camera
	public int scrollX, scrollY;
	/**
	 * Scroll goal in 8.8 fixed point, the same units as an actor's worldX and worldY, while
	 * scrollX and scrollY are whole pixels. scrollCamera shifts the goal right by 8 before
	 * comparing.
	 */
	public int targetScrollX, targetScrollY;
	/**
	 * True once the camera has reached, been clamped on, or can no longer step toward its goal.
	 * State 14 waits for it.
	 */
	public boolean scrollDone;

	//-------------------------------------------------------------------------- selection screen
	public int menuIndex, menuCount;
	/**
	 * True while the two unit slots are being picked on the selection screen. It turns false once
	 * both are picked; the confirm key then starts the game and the back key reopens the second
	 * pick.
	 */
	public boolean selectingLevel = true;
	/**
	 * Whether the upgrade row under the cursor can be paid with the selected unit's gold. It gates
	 * the confirm key and chooses between the lit and the dim cursor.
	 */
	public boolean canAfford = true;
	/**
	 * Unit whose gold and stats the upgrade screen edits. It starts as leftUnit and moves to
	 * rightUnit through the continue row.
	 */
	public Actor selectedNode;
	/**
	 * Price of each of the six selectable units. It is taken from budget when a slot is picked and
	 * given back when the pick is undone.
	 */
	public int[] upgradeCosts = new int[]{2750, 3000, 3000, 2750, 2500, 2500};
	/**
	 * Upgrade prices for the health, ammo and rescue rows, indexed by menuIndex 0 to 2.
	 */
	public int[] upgradeStepCosts = new int[]{150, 325, 600};
	/**
	 * Set when the results screen advances to a level index that is a multiple of 3. Leaving state
	 * 12 clears it.
	 */
	public boolean isWon;
	/**
	 * Whether the two units together hold at least 400 gold. It is computed on entering the
	 * summary and enables the paid rescue of the right unit.
	 */
	public boolean hasEnoughGold;
	/**
	 * Records that the 400-gold rescue was bought, so the summary shows the rescued text and no
	 * second rescue is offered. handleResultInput and the winning summary reset it.
	 */
	public boolean rescueUsed;
	/**
	 * Summary text that setState wraps to 150 pixels on entering state 12.
	 */
	public String[] summaryLines;

	/**
	 * Starts at 6000. Each picked unit subtracts its price, and what remains is split between the
	 * two units as gold. Example: picks costing 2750 and 3000 leave 250, so each unit starts with
	 * 125.
	 */
	public int budget = 6000;
	/**
	 * Sum of both units' reward. It is computed when the results are confirmed while retrying or
	 * quitting, and passed to engine.findSlot.
	 */
	public int totalScore;

	//-------------------------------------------------------------------------- state variables
	public boolean inPlay = false;	//< true if we are in active playing state
	//--- matchup data
	public int leftSlot = -1;
	/**
	 * leftSlot and rightSlot hold the unit index 0 to 5 picked for each side, or -1 while
	 * unpicked. The actors are created with type 500 plus the slot, and setState derives the slots
	 * back from the types on entering state 7.
	 */
	public int rightSlot = -1;
	/**
	 * Unit steered by the key bits passed to tick; the camera follows it.
	 */
	public Actor leftUnit;
	/**
	 * Second unit. Key 32768 fires its ability while it has ammo, and several steps check
	 * isActive(false) before moving or restating it.
	 */
	public Actor rightUnit;
	/**
	 * Actor that updateCamera centres the view on; it is set to leftUnit when a level starts.
	 */
	public Actor cameraTarget;

	/**
	 * Two scaled bytes per unit type, read from game.desc.
	 */
	public byte[][] levelStats;
	/**
	 * Frame width and height per actor type, used to slice its image sheet in loadLevel.
	 */
	public byte[][] imageSizes;

	//-------------------------------------------------------------------------- image assets
	public Sprite[] explosionSprites;

	/**
	 * Loaded together with the ammo sets the first time a level loads. triggerAbility also uses
	 * them as the shot images for ability 25.
	 */
	public Sprite[] cursorSprites;
	/**
	 * Five four-frame sets cut in order from one badGuyAmmo sheet. Set D goes to the two child
	 * actors of kind 30 objects and set E to the eight shots of ability 21.
	 */
	public Sprite[] ammoSpritesA;	//< various sets
	public Sprite[] ammoSpritesB;	//< various sets
	public Sprite[] ammoSpritesC;	//< various sets
	public Sprite[] ammoSpritesD;	//< various sets
	public Sprite[] ammoSpritesE;	//< various sets

	/**
	 * Frames of kind 24 node actors, sliced 12 by 36.
	 */
	public Sprite[] nodeSprites;
	/**
	 * Frames of kind 25 actors, sliced 12 by 24.
	 */
	public Sprite[] rockPoleSprites;
	public Sprite[] secondarySpecialSprites;
	/**
	 * The first ten frames of the specialWeapons sheet; secondarySpecialSprites holds the next
	 * eight.
	 */
	public Sprite[] primarySpecialSprites;
	/**
	 * Sliced frames of each actor type. loadLevel fills only the types the level needs, and a null
	 * or empty array marks a type not loaded yet.
	 */
	public Sprite[][] levelImages;
	/**
	 * Twelve-pixel token images, indexed by a unit's appearance in the HUD and by fixed indices
	 * for the pickups created in loadLevel.
	 */
	public Sprite[] tokenSprites;

	/**
	 * uiPanel image. It forms each unit's half of the HUD strip built by loadPanels, and its
	 * height sets bottomPanelY.
	 */
	public Sprite panelBackground;
	/**
	 * Middle piece of the HUD strip between the two unit halves; when it is loaded, renderHud
	 * draws iconCount on it.
	 */
	public Sprite nodePanel;
	/**
	 * Small unit portraits indexed by unit slot.
	 */
	public Sprite[] portraitSprites;
	/**
	 * Small gold font glyphs, indexed by digit value in renderNumber.
	 */
	public Sprite[] smallFontSprites;
	/**
	 * Big gold font glyphs, indexed by digit value in renderNumber; its glyph width also sizes the
	 * black number boxes on the dialog screens.
	 */
	public Sprite[] bigFontSprites;

	/**
	 * HUD strip composed once by loadPanels from the panel pieces and both portraits, then painted
	 * at bottomPanelY every play frame.
	 */
	public Sprite panelImage;
	/**
	 * Y just below the screen border, where the dialog screens start their panels.
	 */
	public int headerHeight = 0;	//< header height
	public Sprite[] borderSprites;
	public Sprite charHolderSprite, charHolderSmallSprite;
	/**
	 * uiScreenIcons frames. The screens use fixed indices, such as 0 to 3 for the stat rows, 6
	 * beside prices and amounts, and 11 and 12 for the continue and rescue rows.
	 */
	public Sprite[] iconSprites;	//< list of icons
	public Sprite[] weaponSprites;
	public Sprite gridSprite;
	public Sprite gaugeSprite;
	public Sprite selectorSprite;
	public Sprite charSlotSprite;
	public Sprite[] bigPortraitSprites;	//< list of big portraits

	//-------------------------------------------------------------------------- gameplay values
	public static int[] placements;		//< current unit spawn point
	/**
	 * Lets event 19 act only once per level; it is reset when a level is loaded.
	 */
	public boolean bossSpawned;

	/**
	 * Counter handed out as paramB to each loaded actor with objectCode 19, which gives each of
	 * them a distinct number.
	 */
	public int sequenceId;
	/**
	 * Index into Actor.spawnPoints for the units' start. It is set to 0 at level start and to the
	 * event's y by event 19.
	 */
	public int selectedSlot;
	/**
	 * While bounceActive is set, the play loop flips each of these between 2 and -2 every frame.
	 * Tile and actor painting add them to the screen positions.
	 */
	public int offsetX, offsetY;					//< camera offsets (used during shake)
	/**
	 * Scratch tile coordinates (column, row) of the four box corners. Every collisionMask and
	 * unitCollisionMask call rewrites them, so read them before the next call.
	 */
	public int[] cornerTopLeft = new int[2];		//< top-left
	public int[] cornerTopRight = new int[2];		//< top-right
	public int[] cornerBottomLeft = new int[2];		//< bottom-left
	public int[] cornerBottomRight = new int[2];	//< bottom-right
	/**
	 * Number of kind 24 node actors that did not start in state 1; it is shown in the middle of
	 * the HUD.
	 */
	public int iconCount;

	/**
	 * Effect flag set by ability 23. Like the four flags below, it is cleared when the shared
	 * effect timer runs out.
	 */
	public boolean spawnPending;
	/**
	 * Set by ability 22. Each play frame restores both units' hp to the hpBackup saved when the
	 * boost started, and the health bar shows hpBackup.
	 */
	public boolean boostActive;
	/**
	 * Set by ability 20 or 24. It shakes the view and drains 20 hp per frame from visible mode-1
	 * actors.
	 */
	public boolean bounceActive;
	/**
	 * While true, the left unit's HUD token blinks.
	 */
	public boolean flashActive;
	/**
	 * Holds the return value of the last triggerAbility call; while it is true, the right unit's
	 * HUD token blinks.
	 */
	public boolean flashRequested;

	/**
	 * One timer shared by all effects. A new ability restarts it, and every effect is cleared once
	 * effectDuration frames have passed since effectStartTick.
	 */
	public int effectStartTick;
	public int effectDuration;

	/**
	 * Enables changing levelIndex with key bits 2048 and 512 on the selection screen, and shows
	 * the level number there.
	 */
	public static boolean levelSelectEnabled = false;
	/**
	 * Screen y where the HUD strip starts, 220 minus the panel height. It is also the height of
	 * the playfield view used for camera clamping and tile culling.
	 */
	public int bottomPanelY;
	/**
	 * Head of the draw list, linked through each actor's homeTarget field and rebuilt every play
	 * frame in worldY order.
	 */
	private Actor unitListHead;
	/**
	 * Height of the price panel on the dialog screens; it stays -1 until renderDialog first
	 * computes it.
	 */
	public int panelHeight = -1;
	/**
	 * Vertical offset of the scrolling outro text. It starts at 220 and shrinks by
	 * engine.scrollStep each frame.
	 */
	public int outroScrollY = 0;
	/**
	 * Extra pixels between outro lines, added to the font height when the end of the scroll is
	 * computed.
	 */
	public int lineSpacing = 4;
	public String[] outroLines = null;
	public Sprite outroImage = null;
	/**
	 * Offscreen image in which loadPanels composes the HUD strip; bufferGraphics draws into it.
	 */
	public Image bufferImage = null;
	public Graphics bufferGraphics = null;

	//--------------------------------------------------------------------------
	//- methods
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	// $ GameLevel
	//--------------------------------------------------------------------------
	public GameLevel(Engine engine, boolean skipSelection) {
		// Clears the static state of any earlier level first. unload sets engine to null, so the
		// assignment below must come after it.
		this.unload();
		GameLevel.engine = engine;
		// tick and renderLevel do nothing unless phase is 1.
		this.phase = 1;
		this.selectedSlot = 0;
		// Gives actors a link back to this level before any Actor is constructed below.
		Actor.engine = this;
		// Reads the world, level, type and unit tables. It calls engine.keepAlive, so engine must
		// already be set.
		this.loadGameDesc();

		// Skipping selection creates units of type 500 and 501 (slots 0 and 1) and goes straight
		// to loading. The beginBatch here is closed by the endBatch in state 0 of tick.
		if(skipSelection) {
			GameLevel.engine.beginBatch();
			this.leftUnit = new Actor(500, null, null);
			this.rightUnit = new Actor(501, null, null);
			this.loadPanels();
			this.setState(0);
			return;
		}
		// Otherwise the unit selection screen, state 8, is shown.
		this.loadSelectImages();
		GameLevel.engine.screen = 1;
		this.setState(8);
	}

	//--------------------------------------------------------------------------
	// $ unload
	//--------------------------------------------------------------------------
	public final void unload() {
		// Resets the shared static counters and references so a new level does not see values left
		// by the previous one.
		tickCounter = 0;
		GameLevel.engine = null;
		placements = null;
		Actor.countA = 0;
		Actor.countB = 0;
		Actor.countC = 0;
		Actor.countD = 0;
		this.leftUnit = null;
		this.rightUnit = null;

		Actor nextNode;
		// Saves next before nulling it, because nulling the link first would end the walk. Every
		// listed reference of every actor is nulled so that no actor keeps another one reachable.
		for(Actor node = Actor.current; node != null; node = nextNode) {
			nextNode = node.next;
			node.next = null;
			node.prev = null;
			node.target = null;
			node.pathNodes = null;
			node.nearestEnemy = null;
			node.lastHitter = null;
			node.homeTarget = null;
		}

		Actor.engine = null;
		Actor.clearAll();
		System.gc();
	}

	//--------------------------------------------------------------------------
	// $ tick
	//--------------------------------------------------------------------------
	public final void tick(int keys) {
		// All state handling below runs only while phase is 1.
		if(this.phase == 1) {
			switch(this.state) {
				// State 0 loads the level for levelIndex and places both units. It runs for one
				// frame and moves on to state 1.
				case 0: {
					this.selectedSlot = 0;
					// The music starts unless the slot progress already equals this level index.
					if(engine.slotProgress[engine.currentSlot] != this.levelIndex) {
						engine.playSound("MS_CHAOSENGINE", true);
					}
					Actor.countA = 0;
					Actor.countB = 0;
					Actor.countC = 0;
					Actor.countD = 0;
					this.spawnPending = false;
					this.boostActive = false;
					this.bounceActive = false;
					this.flashRequested = false;
					this.flashActive = false;
					// clear the draw order links
					Actor nextNode;
					// homeTarget doubles as the draw-list link, so the links left by the previous
					// level's draw list are cleared before the level reloads.
					for(Actor node = this.unitListHead; node != null; node = nextNode) {
						nextNode = node.homeTarget;
						node.homeTarget = null;
					}
					this.loadLevel(this.levelIndex);
					// The units start at the first spawn point, so the level file must contain at
					// least one kind 4 object or placements is null.
					placements = Actor.spawnPoints[this.selectedSlot];
					this.leftUnit.dir = 2;
					this.leftUnit.immobile = false;
					this.rightUnit.isActive(true);
					this.placeUnits(placements);
					this.selectedSlot = 0;
					// The budget was already handed out as gold, so it is zeroed before play.
					this.budget = 0;
					this.cameraTarget = this.leftUnit;
					// The screen id follows the world type, so world 0 gives screen 2.
					engine.screen = 2 + this.worldType;
					// Closes the batch opened by whatever set state 0: the constructor, the
					// selection or upgrade screens, or the results screen.
					engine.endBatch();
					this.stateStartTick = Engine.frameCounter;
					this.bossSpawned = false;
					// Snaps the view onto leftUnit so the level does not open with a scroll.
					this.updateCamera(true);
					this.setState(0x01);
					break;
				}
				// State 1 shows the level-number message for 30 frames, then moves on to state 3
				// with a fresh start tick.
				case 1:
					if(Engine.frameCounter - this.stateStartTick > 30) {
						this.setState(0x03);
						this.stateStartTick = Engine.frameCounter;
					}
					this.inPlay = false;
					break;
				// State 3 keeps both units' targets hidden and eases the camera an eighth of the
				// remaining distance per frame (shift 3) for 25 frames before play. Example: 80
				// pixels away gives a 10-pixel step.
				case 3:
					if(Engine.frameCounter - this.stateStartTick > 25) this.setState(0x04);
					if(this.leftUnit.target != null && this.leftUnit.target.visible) {
						this.leftUnit.target.visible = false;
					}
					if(this.rightUnit.target != null && this.rightUnit.target.visible) {
						this.rightUnit.target.visible = false;
					}
					this.inPlay = false;
					this.updateCamera(false);
					this.scrollCamera(0x03);
					break;
				// State 4 puts both units into state 12 and starts play in state 5.
				case 4:
					this.leftUnit.setState(0x0C);
					if(this.rightUnit.isActive(false)) this.rightUnit.setState(0x0C);
					this.setState(0x05);
					this.inPlay = false;
					break;
				// State 9 waits until leftUnit is in state 99 and the right unit is in state 99 or
				// 3, dead or retreating, then shows the results. Until then it falls through and
				// runs the normal play frame of state 5.
				case 9:
					if(this.leftUnit.state == 99 && (this.rightUnit.state == 99 || this.rightUnit.state == 3 || this.rightUnit.dead || this.rightUnit.retreating)) {
						engine.beginBatch();
						this.setState(0x07);
						this.stateStartTick = Engine.frameCounter;
						engine.endBatch();
						Engine.clearInput();
						break;
					}
				// State 5 is the play frame. A left unit in state 3 ends play through state 6, and
				// no actor is updated in that frame.
				case 5:
					this.inPlay = true;
					if(this.leftUnit.state == 0x03) {
						this.setState(0x06);
					} else {
						// Diagonals are tested first. Bit 1024, or bits 2 and 16 together, gives
						// dir 1; 512, or 2 and 8, gives dir 7; 4096, or 4 and 16, gives dir 3;
						// 2048, or 4 and 8, gives dir 5. Each lies between the dirs of its two
						// single bits (2 is dir 0, 16 dir 2, 4 dir 4, 8 dir 6). A unit that is
						// dead or in state 10 or 12 gets no input.
						if(!this.leftUnit.dead) if(this.leftUnit.state != 0x0A) if(this.leftUnit.state != 0x0C) if((keys & 1024) == 0 && ((keys & 2) == 0 || (keys & 16) == 0)) {
							if((keys & 512) == 0 && ((keys & 2) == 0 || (keys & 8) == 0)) {
								if((keys & 4096) == 0 && ((keys & 4) == 0 || (keys & 16) == 0)) {
									if((keys & 2048) == 0 && ((keys & 4) == 0 || (keys & 8) == 0)) {
										if((keys & 2) != 0) {
											this.leftUnit.dir = 0;
											this.leftUnit.setState(0x01);
										} else if((keys & 4) != 0) {
											this.leftUnit.dir = 4;
											this.leftUnit.setState(0x01);
										} else if((keys & 8) != 0) {
											this.leftUnit.dir = 6;
											this.leftUnit.setState(0x01);
										} else if((keys & 16) != 0) {
											this.leftUnit.dir = 2;
											this.leftUnit.setState(0x01);
										} else if((keys & 64) != 0) {
											// Bit 64 starts leftUnit's state 2 without restarting
											// it while it is held. Only a frame with no bits at
											// all returns leftUnit to state 0; other combinations
											// leave its state as it is.
											if(this.leftUnit.state != 0x02) this.leftUnit.setState(0x02);
										} else if(!this.powerLocked && (keys & 8192) != 0) {
											if(this.leftUnit.state != 0x07) this.leftUnit.setState(0x07);
										} else if(keys == 0) this.leftUnit.setState(0x00);
									} else {
										this.leftUnit.dir = 5;
										this.leftUnit.setState(0x01);
									}
								} else {
									this.leftUnit.dir = 3;
									this.leftUnit.setState(0x01);
								}
							} else {
								this.leftUnit.dir = 7;
								this.leftUnit.setState(0x01);
							}
						} else {
							this.leftUnit.dir = 1;
							this.leftUnit.setState(0x01);
						}
						Engine.keyDown(16384);
						// Key 32768 fires the right unit's ability when powers are not locked, the
						// unit is not in state 7, 11 or 3, is alive and holds ammo. One ammo is
						// spent whatever triggerAbility returns.
						if(Engine.keyDown(32768) && !this.powerLocked && this.rightUnit.state != 7 && this.rightUnit.state != 11 && this.rightUnit.state != 3 && !this.rightUnit.dead && this.rightUnit.ammo > 0) {
							this.flashRequested = this.triggerAbility(this.rightUnit, this.rightUnit.weaponType);
							--this.rightUnit.ammo;
						}
						// The shake alternates each frame: a positive offset becomes -2 and
						// anything else becomes 2, so from 0 the sequence is 2, -2, 2.
						if(this.bounceActive) {
							if(this.offsetX > 0) {
								this.offsetX = -2;
							} else this.offsetX = 2;
							if(this.offsetY > 0) {
								this.offsetY = -2;
							} else this.offsetY = 2;
						}
						// During the boost, both units' hp is put back to the saved value before
						// the actors update.
						if(this.boostActive) {
							this.leftUnit.hp = this.leftUnit.hpBackup;
							this.rightUnit.hp = this.rightUnit.hpBackup;
						}
						//-------------------------------------------------------------
						if((this.spawnPending || this.boostActive || this.bounceActive || this.flashActive || this.flashRequested) && Engine.frameCounter - this.effectStartTick >= this.effectDuration) {
							// The code around here runs once effectDuration frames have passed
							// since effectStartTick: it resets all five effect flags and the shake
							// offsets. Example: a bounce started at frame 100 with duration 25
							// ends on the first frame counted 125 or later.
							if(this.boostActive) {
								this.leftUnit.hp = this.leftUnit.hpBackup;
								this.rightUnit.hp = this.rightUnit.hpBackup;
							}
							if(this.bounceActive) {
								this.offsetY = 0;
								this.offsetX = 0;
							}
							this.spawnPending = this.boostActive = this.bounceActive = this.flashRequested = this.flashActive = false;
						}
						// Removals queued before this point are dropped, so only those queued by
						// this frame's updates are unlinked below.
						Actor.pendingRemovals.removeAllElements();

						//------------------------------------------------------------------------------- main update loop
						for(Actor node = Actor.current; node != null; node = node.next) {
							// Each actor's exception is swallowed so that one failing actor does
							// not stop the rest from updating.
							try {
								node.update();
								//------------------------------------------------------------- bounce effect
								if(this.bounceActive && node.visible && node.mode == 1) {
									// While shaking, visible mode-1 actors lose 20 hp per frame
									// and enter state 3 once their hp is below 0.
									node.hp -= 20;
									if(node.hp < 0) node.setState(3);
								}
							} catch(Exception ex) {
							}
						}

						//------------------------------------------------------------------------------- remove pending elements
						Enumeration removals = Actor.pendingRemovals.elements();
						// Unlinks each queued actor. The head and tail cases move Actor.current or
						// Actor.last, and a middle actor joins its two neighbours; the actor's own
						// links and target references are then nulled.
						while(removals.hasMoreElements()) {
							Actor removed;
							if((removed = (Actor)removals.nextElement()) == Actor.current) {
								Actor.current = removed.next;
								Actor.current.prev = null;
							} else if(removed == Actor.last) {
								Actor.last = removed.prev;
								Actor.last.next = null;
							} else if(removed.prev != null && removed.next != null) {
								removed.prev.next = removed.next;
								removed.next.prev = removed.prev;
							}

							removed.next = null;
							removed.prev = null;
							removed.target = null;
							removed.pathNodes = null;
							removed.nearestEnemy = null;
							removed.lastHitter = null;
						}

						Actor.pendingRemovals.removeAllElements();
						// updateCamera(false) only sets the goal; centerCamera then moves half the
						// remaining distance each frame.
						this.updateCamera(false);
						this.centerCamera();

						//------------------------------------------------------------------------------- link drawable actors
						Actor zeroHead = Actor.current;
						Actor oneHead = null;
						Actor nextVisible;
						// Links each actor through homeTarget to the next following actor that is
						// alive, not immobile and visible. The first actor of the list is linked
						// in whatever its flags, since only successors are skipped.
						for(Actor node = zeroHead; node != null; node = nextVisible) {
							if((nextVisible = node.next) != null) {
								while((nextVisible.dead || nextVisible.immobile || !nextVisible.visible) && (nextVisible = nextVisible.next) != null) {
								}
							}
							node.homeTarget = nextVisible;
						}

						//------------------------------------------------------------------------------- radix sort of the draw list by worldY
						for(int bit = 0; bit < 31; ++bit) {
							// Least-significant-digit binary radix sort on bits 0 to 30 of worldY.
							// Each pass splits the list in order into a zero and a one bucket and
							// joins them zero first, which keeps the sort stable, so afterwards
							// actors run in ascending worldY and later-painted ones cover earlier
							// ones. Type 122 actors always go to the one bucket and end last.
							// Example: worldY 5 and 2 become [2,5] after bit 0, [5,2] after bit 1
							// and [2,5] after bit 2.
							int mask = 1 << bit;
							Actor node = zeroHead;
							// If the previous pass left no zero bucket, the whole joined list
							// starts at the one bucket.
							if(zeroHead == null) {
								node = oneHead;
							}
							zeroHead = null;
							oneHead = null;
							Actor zeroTail = null;
							Actor oneTail = null;
							Actor nextNode;
							for(; node != null; node = nextNode) {
								nextNode = node.homeTarget;
								node.homeTarget = null;
								if((node.worldY & mask) == 0 && node.type != 122) {
									if(zeroHead == null) {
										zeroHead = node;
									} else {
										zeroTail.homeTarget = node;
									}
									zeroTail = node;
								} else {
									if(oneHead == null) {
										oneHead = node;
									} else {
										oneTail.homeTarget = node;
									}
									oneTail = node;
								}
								// After every node, the zero bucket's tail points at the one
								// bucket's head, so the joined list is complete whenever the pass
								// ends.
								if(zeroTail != null) {
									zeroTail.homeTarget = oneHead;
								}
							}
						}

						// The sorted list begins at the zero bucket, or at the one bucket when
						// every actor fell there.
						this.unitListHead = zeroHead;
						if(this.unitListHead == null) {
							this.unitListHead = oneHead;
						}
					}
					break;
				// State 7 shows either the outro or the results table.
				case 7:
					if(this.isOutro) {
						this.outroScrollY -= engine.scrollStep;
						// The outro ends on Engine.keyDown(128) or when the scroll reaches exactly
						// the value below. Example: an image 40 high with fontHeight 12,
						// lineSpacing 4 and 10 lines gives 73 - 20 + 40 - 12 - 160 = -79.
						if(!Engine.keyDown(128) && this.outroScrollY != 73 - (this.outroImage.height >> 1) + this.outroImage.height - Display2.fontHeight - this.outroLines.length * (Display2.fontHeight + this.lineSpacing)) break;
						this.isOutro = false;
						this.outroImage = null;
						this.outroLines = null;
						engine.spawnPending = true;
						engine.dialogOpen = false;
						engine.screen = 1;
						break;
					}

					if(engine.repeatTimer <= 0) engine.repeatTimer = 4;
					// Confirm on the results screen: unless the player is retrying or quitting,
					// the next level is prepared.
					if(Engine.keyDown(128)) {
						if(!this.isRetrying && !this.isQuitting) {
							engine.beginBatch();
							Actor.clearAll();
							this.leftUnit.restore(this.leftUnit);
							this.leftUnit.restore(this.rightUnit);
							this.rightUnit.isActive(true);
							tickCounter = 0;
							this.leftUnit.kills = 0;
							this.leftUnit.hits = 0;
							this.rightUnit.kills = 0;
							this.rightUnit.hits = 0;
							// levelImages is replaced by empty arrays of the same type count, so
							// loadLevel reloads what the next level needs.
							int typeCount = this.levelImages.length;
							this.levelImages = (Sprite[][]) null;
							this.levelImages = new Sprite[typeCount][0];
							// The index advances and is clamped to the last level index.
							++this.levelIndex;
							if(this.levelIndex >= this.levelFiles.length) {
								this.levelIndex = (byte)(this.levelFiles.length - 1);
							}
							this.tileImages = null;
							// Branches on the new index. A multiple of 3 marks a win and shows the
							// summary (12); a right unit with rescues below 0 shows the summary
							// without a win; an even index opens the upgrade screen (11); anything
							// else loads the level at once. Example: finishing index 1 gives 2,
							// which goes to the upgrade screen; index 2 gives 3 and the winning
							// summary.
							if(this.levelIndex % 3 == 0) {
								this.leftUnit.refresh();
								this.rightUnit.refresh();
								this.isWon = true;
								this.setState(12);
								break;
							}
							if(this.rightUnit.rescues < 0) {
								this.setState(12);
								break;
							}
							if(this.levelIndex % 2 == 0) {
								this.setState(11);
								break;
							}
							this.setState(0);
							break;
						}
						// Retrying or quitting: the score is the sum of both rewards and the level
						// resources are dropped. engine.commitSlot is called when engine.findSlot
						// returns 0 or more; otherwise engine.setHud(false) is called.
						engine.beginBatch();
						this.totalScore = this.leftUnit.reward + this.rightUnit.reward;
						Actor.clearAll();
						this.unloadLevelImages();
						this.tileImages = null;
						this.levelImages = (Sprite[][]) null;
						engine.resetSlot();
						if(engine.findSlot(this.totalScore) >= 0) {
							engine.commitSlot();
						} else {
							engine.setHud(false);
						}
						engine.endBatch();
					}
					break;
				case 0x08:
					this.handleMenuInput(keys);
					break;
				// State 10 shows the retry message for 20 frames, then the results.
				case 0x0A:
					if(Engine.frameCounter - this.stateStartTick > 20) this.setState(0x07);
					this.inPlay = false;
					break;
				case 0x0B:
					this.handleUpgradeInput(keys);
					break;
				case 0x0C:
					this.handleResultInput(keys);
					break;
				// State 13 waits stateDelay frames, then enters pendingState.
				case 0x0D:
					if(Engine.frameCounter - this.stateStartTick > this.stateDelay) {
						this.setState(this.pendingState);
						this.stateDelay = 0;
					}
					break;
				// State 14 hides the targets and eases the camera. Once it arrives, it hands
				// pendingState and stateDelay on to state 13.
				case 0x0E:
					if(this.leftUnit.target != null && this.leftUnit.target.visible) {
						this.leftUnit.target.visible = false;
					}

					if(this.rightUnit.target != null && this.rightUnit.target.visible) {
						this.rightUnit.target.visible = false;
					}

					this.inPlay = true;
					this.updateCamera(false);
					this.scrollCamera(0x03);
					if(this.scrollDone) {
						this.setDelayedState(this.pendingState, this.stateDelay);
					}
					break;
				default:
					break;
			}
			// During play, Engine.keyDown(128) while engine.spawnPending is set calls
			// engine.setHud(true).
			if(this.inPlay && engine.spawnPending && Engine.keyDown(128)) {
				engine.setHud(true);
			}
		}
	}

	//--------------------------------------------------------------------------
	// $ handleMenuInput
	//--------------------------------------------------------------------------
	public final void handleMenuInput(int keys) {
		// While the second step of the selection screen is open, the engine's repeat timer is
		// re-armed to 4.
		if(!this.selectingLevel && engine.repeatTimer <= 0)
			engine.repeatTimer = 4;

		// With levelSelectEnabled, bits 2048 and 512 step levelIndex down or up within 0 and the
		// last level.
		if(levelSelectEnabled && Engine.keyDown(2048)) {
			if(this.levelIndex > 0) {
				--this.levelIndex;
			}
		} else if(levelSelectEnabled && Engine.keyDown(512) && this.levelIndex < this.levelFiles.length - 1) {
			++this.levelIndex;
		}

		// Key 8 moves the cursor back and key 16 moves it forward, skipping the slot already taken
		// as leftSlot. Example: cursor 2 with leftSlot 1 steps to 1, which is taken, so it lands
		// on 0; at 0 with leftSlot 0 it moves to 1.
		if(this.selectingLevel && Engine.keyDown(8)) {
			if(this.menuIndex > 0) --this.menuIndex;
			if(this.leftSlot == this.menuIndex) {
				if(this.menuIndex == 0) this.menuIndex = 1; else --this.menuIndex;
			}
		} else if(this.selectingLevel && Engine.keyDown(16)) {
			if(this.menuIndex < this.menuCount - 1) ++this.menuIndex;
			// At index 5 the forward skip steps back to 4, since no slot follows the last of the
			// six.
			if(this.leftSlot == this.menuIndex) {
				if(this.menuIndex == 5) this.menuIndex = 4; else ++this.menuIndex;
			}
		} else if(this.selectingLevel && (Engine.keyDown(2) || Engine.keyDown(4))
				&& this.leftSlot != (this.menuIndex + (this.menuCount >> 1)) % this.menuCount) {	//< press LEFT or RIGHT
			// Keys 2 and 4 jump to the same column in the other row: index plus half the count,
			// modulo the count. With six slots, 1 and 4 swap. The jump is refused when it would
			// land on leftSlot.
			this.menuIndex = (this.menuIndex + (this.menuCount >> 1)) % this.menuCount;
		}

		// Neither confirm bit (64 or 128) is down, so key 256 steps back.
		if(!Engine.keyDown(64) && !Engine.keyDown(128)) {
			if(Engine.keyDown(256)) {
				// With nothing picked, going back leaves the selection screen entirely.
				if(this.selectingLevel && this.leftSlot < 0) {
					engine.beginBatch();
					this.unloadSelectImages();
					engine.resetSlot();
					engine.setHud(false);
					engine.endBatch();
					return;
				}

				// Undoing the second pick refunds its price and returns the cursor to the first
				// free slot of 0 and 1.
				if(!this.selectingLevel && this.rightSlot >= 0) {
					this.budget += this.upgradeCosts[this.rightSlot];
					this.rightSlot = -1;
					if(this.leftSlot != 0) this.menuIndex = 0; else this.menuIndex = 1;
					this.selectingLevel = true;
					return;
				}

				// Undoing the first pick refunds its price and moves the cursor to 0.
				if(this.selectingLevel && this.leftSlot >= 0) {
					this.budget += this.upgradeCosts[this.leftSlot];
					this.leftSlot = -1;
					this.menuIndex = 0;
				}
			}
		} else {
			// Both slots are picked. The units are built as type 500 plus their slot, each
			// receives budget >> 1 as gold (a budget of 251 gives 125 each), the HUD is built and
			// state 0 loads the level.
			if(!this.selectingLevel) {
				engine.beginBatch();
				this.unloadSelectImages();
				this.leftUnit = new Actor(500 + this.leftSlot, (Sprite[]) null,
						(Actor) null);
				this.rightUnit = new Actor(500 + this.rightSlot, (Sprite[]) null,
						(Actor) null);
				this.leftUnit.gold = this.budget >> 1;
				this.rightUnit.gold = this.budget >> 1;
				this.loadPanels();
				// Marks engine.slotCompleted for engine.currentSlot and stores the current
				// System.currentTimeMillis value in slotTimes.
				engine.slotCompleted[engine.currentSlot] = true;
				engine.slotTimes[engine.currentSlot] = System.currentTimeMillis();
				engine.playSound("MS_CHAOSENGINE", true);
				this.setState(0);
				return;
			}

			// First pick: the slot is stored and paid for, then the cursor moves to slot 0, or to
			// 1 if 0 was just taken.
			if(this.leftSlot < 0) {
				this.leftSlot = this.menuIndex;
				this.budget -= this.upgradeCosts[this.menuIndex];
				if(this.menuIndex != 0) {
					this.menuIndex = 0;
					return;
				}

				this.menuIndex = 1;
				return;
			}

			// Second pick: the slot is paid for and picking ends; the cursor resets to row 0 for
			// the confirm step.
			if(this.rightSlot < 0) {
				this.rightSlot = this.menuIndex;
				this.budget -= this.upgradeCosts[this.menuIndex];
				this.selectingLevel = false;
				this.menuIndex = 0;
				return;
			}
		}
	}

	//--------------------------------------------------------------------------
	// $ handleUpgradeInput
	//--------------------------------------------------------------------------
	public final void handleUpgradeInput(int keys) {
		// Keys 2 and 4 move the cursor among the four rows, 0 to 3.
		if(Engine.keyDown(2)) {
			if(this.menuIndex > 0) --this.menuIndex;
		} else if(Engine.keyDown(4)) {
			if(this.menuIndex < 3) ++this.menuIndex;
		} else if((Engine.keyDown(64) || Engine.keyDown(128)) && this.canAfford) {
			// Confirm acts only while canAfford is true.
			switch(this.menuIndex) {
				case 0:
					// Health: 150 gold restores 15 hp, capped at maxHp, and only while the unit is
					// below maxHp. Example: 90 of 100 hp becomes 100 and costs 150.
					if(this.selectedNode.gold >= this.upgradeStepCosts[this.menuIndex] && this.selectedNode.hp < this.selectedNode.maxHp) {
						this.selectedNode.hp += 15;
						if(this.selectedNode.hp > this.selectedNode.maxHp) this.selectedNode.hp = this.selectedNode.maxHp;
						this.selectedNode.gold -= this.upgradeStepCosts[this.menuIndex];
					}
					break;
				case 1:
					// Ammo: 325 gold adds one shot, up to 6.
					if(this.selectedNode.gold >= this.upgradeStepCosts[this.menuIndex] && this.selectedNode.ammo < 6) {
						++this.selectedNode.ammo;
						this.selectedNode.gold -= this.upgradeStepCosts[this.menuIndex];
					}
					break;
				case 2:
					// Rescue: 600 gold adds one rescue, with no cap.
					if(this.selectedNode.gold >= this.upgradeStepCosts[this.menuIndex]) {
						++this.selectedNode.rescues;
						this.selectedNode.gold -= this.upgradeStepCosts[this.menuIndex];
					}
					break;
				case 3:
					// Continue moves to the right unit when its rescues are 0 or more; otherwise
					// it starts the next level. The starting row for the right unit is chosen as
					// in setState: since the prices rise, gold below 600 puts the cursor on
					// continue (3), and 600 or more puts it on health (0).
					if(this.selectedNode == this.leftUnit && this.rightUnit.rescues >= 0) {
						this.selectedNode = this.rightUnit;
						this.menuIndex = 0;
						if(this.selectedNode.gold < this.upgradeStepCosts[0]) this.menuIndex = 1;
						if(this.selectedNode.gold < this.upgradeStepCosts[1]) this.menuIndex = 2;
						if(this.selectedNode.gold < this.upgradeStepCosts[2]) this.menuIndex = 3;
					} else {
						engine.beginBatch();
						this.loadPanels();
						this.setState(0);
					}
					break;
				default:
					break;
			}
		}

		// Recomputed after every input. The continue row is always affordable; the others compare
		// the unit's gold with the row's price.
		if(this.menuIndex == 3) {
			this.canAfford = true;
		} else if(this.selectedNode.gold < this.upgradeStepCosts[this.menuIndex]) {
			this.canAfford = false;
		} else {
			this.canAfford = true;
		}
	}

	//--------------------------------------------------------------------------
	// $ handleResultInput
	//--------------------------------------------------------------------------
	public final void handleResultInput(int keys) {
		if(Engine.keyDown(64) || Engine.keyDown(128)) {
			engine.beginBatch();
			boolean rescued = false;
			// A one-time rescue, offered when the level was not won, no rescue has been bought,
			// the two units hold 400 gold together and the right unit's rescues are below 0. The
			// right unit pays first and the left unit covers the rest. Example: right 150 and left
			// 300 leave right 0 and left 50. The right unit is then revived at full hp.
			if(!this.isWon && !this.rescueUsed && this.hasEnoughGold && this.rightUnit.rescues < 0) {
				++this.rightUnit.rescues;
				if(this.rightUnit.gold >= 400) {
					this.rightUnit.gold -= 400;
				} else {
					this.leftUnit.gold -= 400 - this.rightUnit.gold;
					this.rightUnit.gold = 0;
				}

				this.rescueUsed = true;
				rescued = true;
				this.rightUnit.setState(0);
				this.rightUnit.hp = this.rightUnit.maxHp;
				this.rightUnit.retreating = false;
			}

			// After a rescue, or after a win with the right unit's rescues below 0, the summary is
			// entered again. Leaving state 12 clears isWon, so after a win the re-entry shows the
			// rescue offer, and after a rescue it shows the rescued text.
			if(this.isWon && this.rightUnit.rescues < 0 || rescued) {
				this.setState(0xc);
				return;
			}
			// Otherwise an even level index opens the upgrade screen and an odd one loads the
			// level.
			if(this.levelIndex % 2 == 0) {
				this.setState(0xb);
			} else {
				this.setState(0);
			}

			this.rescueUsed = false;
		}
	}

	//--------------------------------------------------------------------------
	// $ renderLevel
	//--------------------------------------------------------------------------
	public final void renderLevel(Graphics graphics) {
		// Any drawing exception is swallowed, which ends this frame's drawing without propagating.
		try {
			if(this.phase == 1) {
				switch(this.state) {
					case 0:
						Display2.setColor(graphics, 0);
						// Clears the 176 by 220 screen that all layout in this class assumes.
						graphics.fillRect(0, 0, 176, 220);
						engine.drawText(graphics, this.message, engine.dialogAnchor);
						engine.drawOverlay(graphics);
						break;
					case 1:
					case 3:
					case 10: {
						this.renderTiles(graphics);
						// Centres the two-line message in the playfield above the HUD: half of
						// bottomPanelY minus half of two dialog sprite heights plus the gap.
						int textY = (this.bottomPanelY >> 1) - ((engine.dialogSprites[0].height << 1) + engine.gapWidth >> 1);
						engine.drawText(graphics, this.message, textY);
						break;
					}
					case 4:
					case 5:
					case 9:
					case 13:
					case 14:
						this.renderTiles(graphics);
						break;
					case 7:
						this.renderOutro(graphics);
						break;
					case 8:
						this.renderWeaponSelect(graphics);
						break;
					case 11:
						this.renderUpgradeScreen(graphics);
						break;
					case 12:
						this.renderSummary(graphics);
						break;
					default:
						break;
				}
			}
		} catch(Exception ex) {
		}
	}

	//--------------------------------------------------------------------------
	// $ renderTiles
	//--------------------------------------------------------------------------
	public final void renderTiles(Graphics graphics) {
		try {
			this.renderTileLayer(graphics);
			// Paints actors in draw-list order, so those with larger worldY are painted later.
			for(Actor node = this.unitListHead; node != null; node = node.homeTarget) {
				node.paint(graphics, this.offsetX, this.offsetY);
			}
			if(debugMode) {
				// Debug marker at the right unit's goal, converted from 8.8 fixed point to screen
				// pixels.
				graphics.setColor(12978727);
				graphics.fillRect((this.rightUnit.goalX >> 8) - this.scrollX - 2, (this.rightUnit.goalY >> 8) - this.scrollY - 2, 4, 4);
			}

			this.renderHud(graphics);
		} catch(Exception ex) {
		}
	}

	//--------------------------------------------------------------------------
	// $ renderTileLayer
	//--------------------------------------------------------------------------
	public final void renderTileLayer(Graphics graphics) {
		// Draws only the columns and rows inside the view plus one tile of margin, clipped to the
		// map. Example: scrollX 100 gives columns from 3 up to but not including 12.
		int startCol = this.scrollX / 24 - 1;
		int startRow = this.scrollY / 24 - 1;
		int endCol = (Math.abs(this.scrollX) + 176) / 24 + 1;
		int endRow = (Math.abs(this.scrollY) + this.bottomPanelY) / 24 + 1;
		if(endCol > this.mapCols)
			endCol = this.mapCols;

		if(endRow > this.mapRows)
			endRow = this.mapRows;

		if(startCol < 0)
			startCol = 0;

		if(startRow < 0)
			startRow = 0;

		for(int col = startCol; col < endCol; ++col) {
			for(int row = startRow; row < endRow; ++row) {
				int tile;
				// The mask drops the 0x1000 occupied bit, so flagged cells still draw their tile.
				if((tile = this.tileMap[col][row] & 4095) >= 0) {
					// Tiles whose image index equals emptyTileId get a solid emptyTileColor square
					// instead of an image.
					if(this.tileVariant[tile] != this.emptyTileId) {
						this.tileImages[this.tileVariant[tile]].paint(
								graphics,
								col * 24 - this.scrollX + this.offsetX,
								row * 24 - this.scrollY + this.offsetY);
					} else {
						Display2.setColor(graphics, this.emptyTileColor);
						graphics.fillRect(col * 24 - this.scrollX + this.offsetX, row * 24 - this.scrollY + this.offsetY, 24, 24);
					}
				}
			}
		}
	}

	//-------------------------------------------------------------------------- renderHud
	public final void renderHud(Graphics graphics) {
		// Left unit half: score, rescues, health, token and ammo. The right half is drawn the same
		// way further along the strip.
		int panelY = this.bottomPanelY;
		this.panelImage.paint(graphics, 0, panelY);
		this.renderNumber(graphics, this.leftUnit.reward, 24, panelY + 4, false, 5, false);
		// A negative rescue count is drawn as 0.
		this.renderNumber(graphics, this.leftUnit.rescues > 0 ? this.leftUnit.rescues : 0L, 11, panelY + 4, true, 2, false);
		this.renderHealthBar(graphics, this.leftUnit, 13, panelY + 14);
		// While flashing, the token shows when bit 4 of the frame counter is set, which gives four
		// frames on and four off.
		if(!this.flashActive || this.flashActive && (Engine.frameCounter & 4) != 0) {
			this.tokenSprites[this.leftUnit.appearance].paint(graphics, 58, panelY + 4);
		}

		// One two-colour pip per shot, stacked upward 3 pixels apart.
		for(int shot = 0; shot < this.leftUnit.ammo; ++shot) {
			Display2.setColor(graphics, 14192712);
			graphics.fillRect(72, panelY + 15 - shot * 3, 3, 2);
			Display2.setColor(graphics, 16308368);
			graphics.fillRect(72, panelY + 15 - shot * 3 + 1, 3, 2);
		}

		// The right half starts after the first panel piece, and after the node panel too when
		// that is loaded.
		int x = 0 + this.panelBackground.width;
		if(this.nodePanel != null) {
			this.renderNumber(graphics, this.iconCount, x + 10, panelY + 4, this.iconCount < 10, 2, false);
			x += this.nodePanel.width;
		}

		this.renderNumber(graphics, this.rightUnit.reward, x + 24, panelY + 4, false, 5, false);
		this.renderNumber(graphics, this.rightUnit.rescues > 0 ? this.rightUnit.rescues : 0L, x + 11, panelY + 4, true, 2, false);
		// The right unit's health bar is hidden while it is in state 3.
		if(this.rightUnit.state != 3) {
			this.renderHealthBar(graphics, this.rightUnit, x + 13, panelY + 14);
		}

		if(!this.flashRequested || this.flashRequested && (Engine.frameCounter & 4) != 0) {
			this.tokenSprites[this.rightUnit.appearance].paint(graphics, x + 58, panelY + 4);
		}

		for(int shot = 0; shot < this.rightUnit.ammo; ++shot) {
			Display2.setColor(graphics, 14192712);
			graphics.fillRect(x + 72, panelY + 15 - shot * 3, 3, 2);
			Display2.setColor(graphics, 16308368);
			graphics.fillRect(x + 72, panelY + 15 - shot * 3 + 1, 3, 2);
		}

		// While playing in engine state 4, an icon is drawn at the left or right edge depending on
		// engine.mirrored.
		if(this.inPlay && engine.engineState == 4) {
			engine.drawIcon(graphics, engine.mirrored ? 162 : 4, this.bottomPanelY - 4 - 4, 7, 2);
		}
	}

	//--------------------------------------------------------------------------- renderHealthBar
	public final void renderHealthBar(Graphics graphics, Actor unit, int x, int y) {
		// Three 13-pixel segments, each standing for a third of maxHp. scale is 41 pixels per
		// maxHp in 8.8 form (10496 is 41 times 256). Example: maxHp 90 gives a third of 30 and
		// scale 116; hp 50 fills the first segment and 20 times 116 >> 8 = 9 pixels of the second.
		int third = unit.maxHp / 3;
		Engine.tint(graphics, 33280);
		// During the boost, the first segment shows the saved hpBackup.
		int shown = this.boostActive ? unit.hpBackup : unit.hp;
		int scale = 10496 / unit.maxHp;
		if(shown >= third) {
			graphics.fillRect(x, y, 13, 4);
		} else if(shown > 0) {
			graphics.fillRect(x, y, shown * scale >> 8, 4);
		}

		Engine.tint(graphics, 16755200);
		int rest;
		// rest is the hp left after the first third. A full third fills the next segment and less
		// draws part of it; the same step repeats for the last segment.
		if((rest = unit.hp - third) >= third) {
			graphics.fillRect(x + 13, y, 13, 4);
		} else if(rest > 0) {
			graphics.fillRect(x + 13, y, rest * scale >> 8, 4);
		}

		Engine.tint(graphics, 16719360);
		if((rest -= third) >= third) {
			graphics.fillRect(x + 26, y, 13, 4);
			return;
		}
		if(rest > 0) {
			graphics.fillRect(x + 26, y, rest * scale >> 8, 4);
		}
	}

	//--------------------------------------------------------------------------- renderWeaponSelect
	public final void renderWeaponSelect(Graphics graphics) {
		// When Display2.menuOrder is present, it maps the cursor position to the index used for
		// the unit's name text.
		int nameIndex = Display2.menuOrder == null ? this.menuIndex : Display2.menuOrder[this.menuIndex];
		// Header with title text 48, the unit name (text 57 plus its index) and the remaining
		// budget.
		this.renderDialog(graphics, Main.getText(48), true, Main.getText(57 + nameIndex), this.budget);
		int top = this.headerHeight;
		int y = top + (this.panelHeight + 3 + 0);

		this.renderUnitStats(graphics, y, this.menuIndex, false, true);
		y += this.charHolderSprite.height + 3 + 0;
		engine.drawPanel(graphics, 33, y, 111, this.gridSprite.height * 1 + 6, true);
		this.iconSprites[4].paint(graphics, 36, y + 2);
		this.weaponSprites[this.menuIndex].paint(graphics, 143 - (this.gridSprite.width << 1) - 5 - this.weaponSprites[this.menuIndex].width - 5, y + 2);
		this.gridSprite.paint(graphics, 143 - this.gridSprite.width - 3, y + 2 + 0);
		Sprite token = null;
		// The token drawn in the second grid cell follows the first unitSpawn byte of the
		// highlighted unit.
		switch(Actor.unitSpawn[this.menuIndex][0]) {
			case 0:
				token = this.tokenSprites[1];
				break;
			case 1:
				token = this.tokenSprites[3];
				break;
			case 2:
				token = this.tokenSprites[4];
				break;
			case 3:
				token = this.tokenSprites[5];
				break;
			case 4:
				token = this.tokenSprites[7];
				break;
			case 5:
				token = this.tokenSprites[10];
				break;
			case 6:
				token = this.tokenSprites[17];
				break;
			default:
				break;
		}

		if(token != null) {
			token.paint(graphics, 143 - this.gridSprite.width - 3 + (this.gridSprite.width >> 1) - (token.width >> 1), y + 2 + (this.gridSprite.height >> 1) - (token.height >> 1));
		}

		this.gridSprite.paint(graphics, 143 - (this.gridSprite.width << 1) - 5, y + 2);
		int panelH = this.charSlotSprite.height * 3 + 6 + 0;
		y += this.gridSprite.height * 1 + 6 + 3 + 0;
		engine.drawPanel(graphics, 33, y, 111, panelH, true);
		// Price row: an icon, a black box four big digits wide, and the price of the highlighted
		// unit.
		int costX = 88 - (this.iconSprites[6].width + 4 * this.bigFontSprites[0].width >> 1);
		this.iconSprites[6].paint(graphics, costX, y + 1);
		Display2.setColor(graphics, 0);
		graphics.fillRect(costX + this.iconSprites[7].width + 3, y + 2, 4 * this.bigFontSprites[0].width + 2, this.bigFontSprites[0].height + 2);
		this.renderNumber(graphics, this.upgradeCosts[this.menuIndex], costX + this.iconSprites[7].width + 3 + 1, y + 3, false, 4, true);
		int selectorOffX = (this.selectorSprite.width >> 1) + 3;
		int selectorOffY = (this.selectorSprite.height >> 1) + 2;
		int rowY = this.charSlotSprite.height - 2;
		// Slots sit in two rows of three, centred in the 111-pixel panel.
		int startX = 111 - (this.selectorSprite.width - selectorOffX + this.charSlotSprite.width) * 3 >> 1;

		for(int slot = 0; slot < this.menuCount; ++slot) {
			// slot % 3 gives the column; after slot 2, rowY moves down to the second row.
			int slotX = 33 + startX + slot % 3 * (selectorOffX + this.charSlotSprite.width);
			this.charSlotSprite.paint(graphics, slotX, y + rowY);
			this.selectorSprite.paint(graphics, slotX - selectorOffX, y + rowY - selectorOffY);
			// Picked slots show an empty frame with no portrait.
			if(this.leftSlot != slot && this.rightSlot != slot) {
				this.portraitSprites[slot].paint(graphics, slotX + (this.charSlotSprite.width >> 1) - (this.portraitSprites[slot].width >> 1),
						y + rowY + (this.charSlotSprite.height >> 1) - (this.portraitSprites[slot].height >> 1));
			}

			// The cursor is shown only while picking.
			if(this.selectingLevel && slot == this.menuIndex) {
				engine.cursorOn.paint(graphics, slotX - selectorOffX + 4, y + rowY - selectorOffY + 3);
			}

			if(slot == 2) {
				rowY = (rowY << 1) + 2;
			}
		}

		if(levelSelectEnabled) {
			Engine.drawString(graphics, "Level: " + (this.levelIndex + 1), 88, 218, 65);
		}
	}

	//--------------------------------------------------------------------------- renderUnitStats
	public final void renderUnitStats(Graphics graphics, int y, int unitIndex, boolean upgradeMode, boolean showSlots) {
		// Panel with the character holder straddling its left edge, a quarter of the holder's
		// width inside.
		engine.drawPanel(graphics, 33 + this.charHolderSprite.width / 4, y, 111 - this.charHolderSprite.width / 4, this.charHolderSprite.height, true);
		this.charHolderSprite.paint(graphics, 33 + this.charHolderSprite.width / 4 - (this.charHolderSprite.width >> 1), y);
		if(!upgradeMode) {
			// While picking, the highlighted unit's portrait is drawn; in upgrade mode the
			// portrait follows selectedNode's type instead.
			if(this.selectingLevel) {
				int portraitX = 33 + this.charHolderSprite.width / 4 - (this.bigPortraitSprites[unitIndex].width >> 1);
				int portraitY = y + (this.charHolderSprite.height >> 1) - (this.bigPortraitSprites[unitIndex].width >> 1) + 2;
				this.bigPortraitSprites[unitIndex].paint(graphics, portraitX, portraitY);
			}
		} else {
			this.bigPortraitSprites[this.selectedNode.type - 500].paint(graphics, 33 + this.charHolderSprite.width / 4 - (this.bigPortraitSprites[this.selectedNode.type - 500].width >> 1), y + (this.charHolderSprite.height >> 1) - (this.bigPortraitSprites[this.selectedNode.type - 500].width >> 1) + 2);
		}

		int top = y;
		int barX = (this.iconSprites[0].width >> 1) + 1 + 5;
		int barY = (this.iconSprites[0].height >> 1) - (this.gaugeSprite.height >> 1) + 1;

		// Four stat rows from Actor.unitTables, reading tables 2, 4, 1 and 3; each row shows the
		// table's first entry against its last. Table 1 was stored shifted left by 8, so both of
		// its values are shifted back.
		for(int stat = 0; stat < 4; ++stat) {
			this.iconSprites[stat].paint(graphics, 88 - (this.iconSprites[0].width >> 1), y);
			this.gaugeSprite.paint(graphics, 88 + (this.iconSprites[0].width >> 1) + 1, y + (this.iconSprites[0].height >> 1) - (this.gaugeSprite.height >> 1));
			Display2.setColor(graphics, 5548749);
			graphics.fillRect(88 + barX, y + barY, 36, 8);
			Display2.setColor(graphics, 35003);
			graphics.fillRect(88 + barX, y + barY + 2, 36, 3);
			Display2.setColor(graphics, 21670);
			graphics.fillRect(88 + barX, y + barY + 4, 36, 2);
			int maxValue = 0;
			int value = 0;
			if(stat == 0) {
				maxValue = Actor.unitTables[unitIndex][2][Actor.unitTables[unitIndex][2].length - 1];
				value = Actor.unitTables[unitIndex][2][0];
			} else if(stat == 1) {
				maxValue = Actor.unitTables[unitIndex][4][Actor.unitTables[unitIndex][4].length - 1];
				value = Actor.unitTables[unitIndex][4][0];
			} else if(stat == 2) {
				maxValue = Actor.unitTables[unitIndex][1][Actor.unitTables[unitIndex][1].length - 1] >> 8;
				value = Actor.unitTables[unitIndex][1][0] >> 8;
			} else if(stat == 3) {
				maxValue = Actor.unitTables[unitIndex][3][Actor.unitTables[unitIndex][3].length - 1];
				value = Actor.unitTables[unitIndex][3][0];
			}

			// The bar is 36 pixels at the maximum, since 9216 is 36 times 256. Example: value 4 of
			// 10 gives 921 times 4 >> 8 = 14 pixels.
			int barWidth = value * (9216 / maxValue) >> 8;
			Display2.setColor(graphics, 12568576);
			graphics.fillRect(88 + barX, y + barY, barWidth, 8);
			Display2.setColor(graphics, 47872);
			graphics.fillRect(88 + barX, y + barY + 2, barWidth, 3);
			Display2.setColor(graphics, 1673250);
			graphics.fillRect(88 + barX, y + barY + 4, barWidth, 2);
			y += this.iconSprites[0].height;
		}

		// Two small holders on the right show the portraits picked so far.
		if(showSlots) {
			this.charHolderSmallSprite.paint(graphics, 146, top);
			if(this.leftSlot >= 0) {
				this.portraitSprites[this.leftSlot].paint(graphics, 146 + (this.charHolderSmallSprite.width >> 1) - (this.portraitSprites[0].width >> 1), top + (this.charHolderSmallSprite.height >> 1) - (this.portraitSprites[0].height >> 1));
			}

			this.charHolderSmallSprite.paint(graphics, 146, top + this.charHolderSmallSprite.height - 1);
			if(this.rightSlot >= 0) {
				this.portraitSprites[this.rightSlot].paint(graphics, 146 + (this.charHolderSmallSprite.width >> 1) - (this.portraitSprites[0].width >> 1),
						top + this.charHolderSmallSprite.height - 1 + (this.charHolderSmallSprite.height >> 1) - (this.portraitSprites[0].height >> 1));
			}
		}
	}

	//--------------------------------------------------------------------------- renderUpgradeScreen
	public final void renderUpgradeScreen(Graphics graphics) {
		// The type minus 500 gives the unit index used for stats, portrait and name.
		int unitIndex = this.selectedNode.type - 500;
		this.renderDialog(graphics, Main.getText(49), true, Main.getText(57 + unitIndex), this.selectedNode.gold);
		int top = this.headerHeight;
		int y = top + (this.panelHeight + 3);
		this.renderUnitStats(graphics, y, unitIndex, true, false);
		y += this.charHolderSprite.height + 3;
		engine.drawPanel(graphics, 33, y, 111, this.charSlotSprite.height * 3 + 9, true);
		int costX = 88 - (this.iconSprites[6].width + 4 * this.bigFontSprites[0].width >> 1);
		this.iconSprites[6].paint(graphics, costX, y + 1);
		Display2.setColor(graphics, 0);
		graphics.fillRect(costX + this.iconSprites[7].width + 3, y + 2, 4 * this.bigFontSprites[0].width + 2, this.bigFontSprites[0].height + 2);
		// The continue row shows no price.
		if(this.menuIndex < 3) {
			this.renderNumber(graphics, this.upgradeStepCosts[this.menuIndex], costX + this.iconSprites[7].width + 3 + 1, y + 3, false, 4, true);
		}

		y += 2 + this.bigFontSprites[0].height + 2 + 2;
		int rowWidth = this.iconSprites[1].width + this.gaugeSprite.width + this.selectorSprite.width + 3;
		int gaugeOffY = (this.iconSprites[0].height >> 1) - (this.gaugeSprite.height >> 1);

		//--- health row
		int x = 88 - (rowWidth >> 1);
		this.selectorSprite.paint(graphics, x, y + 1);
		if(0 == this.menuIndex) {
			(this.canAfford ? engine.cursorOn : engine.cursorOff).paint(graphics, x + 4, y + 1 + 3);
		}

		x += this.selectorSprite.width + 1;
		this.iconSprites[1].paint(graphics, x, y + 1);
		this.gaugeSprite.paint(graphics, x + this.iconSprites[0].width + 1, y + gaugeOffY);
		Display2.setColor(graphics, 5548749);
		graphics.fillRect(x + this.iconSprites[0].width + 1 + 5, y + gaugeOffY + 1 + 1, 36, 8);
		Display2.setColor(graphics, 35003);
		graphics.fillRect(x + this.iconSprites[0].width + 1 + 5, y + gaugeOffY + 1 + 2, 36, 3);
		Display2.setColor(graphics, 21670);
		graphics.fillRect(x + this.iconSprites[0].width + 1 + 1 + 5, y + gaugeOffY + 1 + 4, 36, 2);
		// The same 36-pixel bar as the stat rows, filled by current hp over maxHp.
		int scale = 9216 / this.selectedNode.maxHp;
		int barWidth = this.selectedNode.hp * scale >> 8;
		Display2.setColor(graphics, 12568576);
		graphics.fillRect(x + this.iconSprites[0].width + 1 + 5, y + gaugeOffY + 1, barWidth, 8);
		Display2.setColor(graphics, 47872);
		graphics.fillRect(x + this.iconSprites[0].width + 1 + 5, y + gaugeOffY + 1 + 2, barWidth, 3);
		Display2.setColor(graphics, 1673250);
		graphics.fillRect(x + this.iconSprites[0].width + 1 + 5, y + gaugeOffY + 1 + 4, barWidth, 2);
		y += gaugeOffY + this.gaugeSprite.height + 2;

		//--- ammo row
		x = 88 - (rowWidth >> 1);
		this.selectorSprite.paint(graphics, x, y + 1);
		if(1 == this.menuIndex) {
			(this.canAfford ? engine.cursorOn : engine.cursorOff).paint(graphics, x + 4, y + 1 + 3);
		}

		x += this.selectorSprite.width + 1;
		this.iconSprites[4].paint(graphics, x, y + 1);
		int ammoX = x + (this.gaugeSprite.width - 45 >> 1);

		// Six ammo boxes, bright for the shots owned and dark for the rest.
		for(int shot = 0; shot < 6; ++shot) {
			int shotX = ammoX + this.iconSprites[0].width + shot * 9;
			int shotY = y + (this.iconSprites[5].height >> 1) - 4;
			Display2.setColor(graphics, shot < this.selectedNode.ammo ? 16308368 : 13470464);
			graphics.fillRect(shotX, shotY, 7, 8);
			Display2.setColor(graphics, shot < this.selectedNode.ammo ? 14192712 : 7618304);
			graphics.fillRect(shotX, shotY, 6, 7);
		}

		y += gaugeOffY + this.gaugeSprite.height + 2;

		//--- rescue row
		x = 88 - (rowWidth >> 1);
		this.selectorSprite.paint(graphics, x, y + 1);
		if(2 == this.menuIndex) {
			(this.canAfford ? engine.cursorOn : engine.cursorOff).paint(graphics, x + 4, y + 1 + 3);
		}

		x += this.selectorSprite.width + 1;
		this.iconSprites[12].paint(graphics, x, y + 1);
		int countX = x + (this.gaugeSprite.width - 45 >> 1);
		Display2.setColor(graphics, 0);
		graphics.fillRect(countX + this.iconSprites[7].width + 3, y + 1, 2 * this.bigFontSprites[0].width + 2, this.bigFontSprites[0].height + 2);
		this.renderNumber(graphics, this.selectedNode.rescues, countX + this.iconSprites[7].width + 3 + 1, y + 2, false, 2, true);
		y += gaugeOffY + this.gaugeSprite.height + 2;
		y += 2;
		Display2.setColor(graphics, 7618304);
		graphics.drawLine(36, y, 140, y);
		++y;
		Display2.setColor(graphics, 13470464);
		graphics.drawLine(36, y, 140, y);
		y += 2;

		//--- continue row
		x = 88 - (rowWidth >> 1);
		this.selectorSprite.paint(graphics, x, y + 1);
		// The continue row always uses the lit cursor, since canAfford is always true there.
		if(3 == this.menuIndex) {
			engine.cursorOn.paint(graphics, x + 4, y + 1 + 3);
		}

		x += this.selectorSprite.width + 1;
		this.iconSprites[11].paint(graphics, x, y + 1);
	}

	//--------------------------------------------------------------------------- renderSummary
	public final void renderSummary(Graphics graphics) {
		// Title text 52 after a win; otherwise 50 when the rescue is affordable and 51 when it is
		// not.
		this.renderDialog(graphics, Main.getText(this.isWon ? 52 : (this.hasEnoughGold ? 50 : 51)), false, null, -1);
		int top = this.headerHeight;
		// The panel fits the lines plus one, capped so that it ends within the 220-pixel screen.
		int panelH = (this.summaryLines.length + 1) * (Display2.fontHeight + 2) + 6;
		if(top + 4 + panelH >= 220) {
			panelH = 220 - top - 4;
		}

		engine.drawPanel(graphics, 10, 110 - (panelH >> 1), 156, panelH, true);
		Display2.setColor(graphics, 16777215);
		graphics.setFont(Display2.font);
		// The lines are centred vertically on y 110.
		int lineY = 110 - (this.summaryLines.length * (Display2.fontHeight + 2) >> 1);

		for(int line = 0; line < this.summaryLines.length; ++line) {
			Engine.drawString(graphics, this.summaryLines[line], 88, lineY, 17);
			lineY += Display2.fontHeight + 2;
		}
	}

	//--------------------------------------------------------------------------- renderDialog
	public final void renderDialog(Graphics graphics, String title, boolean showCost, String name, int cost) {
		Display2.setColor(graphics, 3888640);
		graphics.fillRect(0, 0, 176, 220);
		this.borderSprites[0].paint(graphics, 0, 0);
		this.borderSprites[1].paint(graphics, 176 - this.borderSprites[1].width, 0);
		int panelTop;
		// Panels start just below the border sprite or below Engine.screenHeight, whichever is
		// taller.
		int y = panelTop = (Engine.screenHeight < this.borderSprites[0].height
						? this.borderSprites[0].height + 2
						: Engine.screenHeight + 2) + 0;
		if(showCost) {
			// The price panel's height is computed on first use and kept in panelHeight.
			if(this.panelHeight < 0) {
				this.panelHeight = (Engine.screenHeight < this.bigFontSprites[0].height + 2
						? this.bigFontSprites[0].height + 2
						: Engine.screenHeight + 2) + 4;
			}

			engine.drawPanel(graphics, -2, y, 180, this.panelHeight, true);
			int nameY = y + ((this.panelHeight >> 1) - (Engine.screenHeight >> 1));
			Display2.setColor(graphics, 0);
			graphics.setFont(Display2.font);
			graphics.drawString(name, 132, nameY, 17);
			int centerY = panelTop + (this.panelHeight >> 1);
			// The price is centred around x 44 and the name at x 132.
			int costX = 44 - (this.iconSprites[7].width + 4 * this.bigFontSprites[0].width >> 1) + 0;
			this.iconSprites[6].paint(graphics, costX, centerY - (this.iconSprites[7].height >> 1));
			Display2.setColor(graphics, 0);
			graphics.fillRect(costX + this.iconSprites[7].width + 3, centerY - (this.bigFontSprites[0].height >> 1) - 1, 4 * this.bigFontSprites[0].width + 2, this.bigFontSprites[0].height + 2);
			this.renderNumber(graphics, cost, costX + this.iconSprites[7].width + 3 + 1, centerY - (this.bigFontSprites[0].height >> 1), false, 4, true);
		}

		Engine.drawString(graphics, title, 88, Display2.fontHeight + 1 - 3, 65);
	}

	//--------------------------------------------------------------------------- renderOutro
	public final void renderOutro(Graphics graphics) {
		// Outro: black screen, scrolling text, an icon blinking every four frames, and the image
		// at its fixed position.
		if(this.isOutro) {
			Display2.setColor(graphics, 0);
			graphics.fillRect(0, 0, 176, 220);
			int imageY = 73 - (this.outroImage.height >> 1);
			engine.drawScroll(graphics, this.outroScrollY, imageY + this.outroImage.height);
			if((Engine.frameCounter & 4) != 0) {
				engine.drawIcon(graphics, engine.mirrored ? 168 : 5, 206, 8, 1);
			}

			this.outroImage.paint(graphics, 88 - (this.outroImage.width >> 1), imageY);
			return;
		}

		// Results table, titled with text 46, or 47 when retrying.
		this.renderDialog(graphics, Main.getText(!this.isRetrying ? 46 : 47), false, null, -1);
		int top = this.headerHeight;
		// The width fits an icon, a five-digit total column and two five-digit value columns.
		int panelW = this.iconSprites[0].width + 3 + (this.bigFontSprites[0].width * 5 + 2) + 2 * (3 + this.bigFontSprites[0].width * 5 + 2) + 4;
		int left = 88 - (panelW >> 1);
		int right = 88 + (panelW >> 1);
		int slotX = right - 10 - (this.charSlotSprite.width << 1) - 5;
		int panelH = 155 - top > 220 ? 218 : 155;
		// A reward above 99999 takes a second line, so the panel grows.
		if(this.rightUnit.reward > 99999 || this.leftUnit.reward > 99999) {
			panelH += 2;
		}

		int panelY = top + (220 - top - panelH >> 1);
		engine.drawPanel(graphics, left, panelY, panelW, panelH, true);
		this.charSlotSprite.paint(graphics, slotX + this.charSlotSprite.width + 5, panelY + 5);
		this.portraitSprites[this.rightSlot].paint(graphics, slotX + this.charSlotSprite.width + 5 + (this.charSlotSprite.width - this.portraitSprites[this.rightSlot].width >> 1), panelY + 5 + (this.charSlotSprite.height - this.portraitSprites[this.rightSlot].height >> 1));
		this.charSlotSprite.paint(graphics, slotX, panelY + 5);
		this.portraitSprites[this.leftSlot].paint(graphics, slotX + (this.charSlotSprite.width - this.portraitSprites[this.rightSlot].width >> 1), panelY + 5 + (this.charSlotSprite.height - this.portraitSprites[this.rightSlot].height >> 1));
		int y = panelY + (this.charSlotSprite.height + 5 + 2);

		try {
			Display2.setColor(graphics, 0);
			long leftValue = 0L;
			long rightValue = 0L;
			long total = 0L;
			int icon = 0;
			int wide = 0;
			int digits = 5;

			// Six rows: kills, hits, hits times 100 over kills (0 with no kills), collected, gold
			// and reward. Example: 30 hits over 20 kills shows 150.
			for(int row = 0; row < 6; ++row) {
				int x = left + 3;
				switch(row) {
					case 0:
						leftValue = this.leftUnit.kills;
						rightValue = this.rightUnit.kills;
						icon = 9;
						break;
					case 1:
						leftValue = this.leftUnit.hits;
						rightValue = this.rightUnit.hits;
						icon = 10;
						break;
					case 2:
						leftValue = this.leftUnit.kills <= 0 ? 0L : this.leftUnit.hits * 100 / this.leftUnit.kills;
						rightValue = this.rightUnit.kills <= 0 ? 0L : this.rightUnit.hits * 100 / this.rightUnit.kills;
						icon = 8;
						break;
					case 3:
						leftValue = this.leftUnit.collected;
						rightValue = this.rightUnit.collected;
						icon = 5;
						break;
					case 4:
						leftValue = this.leftUnit.gold;
						rightValue = this.rightUnit.gold;
						icon = 6;
						break;
					// The reward row is set off by a two-tone separator, and switches to the wide
					// layout when either reward exceeds 99999.
					case 5:
						leftValue = this.leftUnit.reward;
						rightValue = this.rightUnit.reward;
						icon = 7;
						y += 2;
						Display2.setColor(graphics, 7618304);
						graphics.drawLine(left + 3, y, right - 3, y);
						++y;
						Display2.setColor(graphics, 13470464);
						graphics.drawLine(left + 3, y, right - 3, y);
						y += 5;
						Display2.setColor(graphics, 0);
						wide = rightValue <= 99999L && leftValue <= 99999L ? 0 : 1;
						break;
					default:
						break;
				}

				this.iconSprites[icon].paint(graphics, x, y + ((wide != 0 ? (int)this.bigFontSprites[0].height : this.bigFontSprites[0].height >> 1) + 1) - (this.iconSprites[icon].height >> 1));
				x += this.iconSprites[0].width + 2;
				// The total column shows left plus right for rows 0, 1 and 3; it stays blank for
				// the ratio, gold and reward rows.
				total = icon == 8 ? 0L : leftValue + rightValue;
				if(icon != 8 && row != 4 && icon != 7) {
					graphics.fillRect(x, y, this.bigFontSprites[0].width * 5 + 2, this.bigFontSprites[0].height + 2);
					this.renderNumber(graphics, total, x + 1, y + 1, false, 5, true);
				}

				x += this.bigFontSprites[0].width * 5 + 4;
				// In the wide layout each value gets 6 digits, or 7 past 999999, and the right
				// value moves to the next line.
				if(wide != 0) {
					digits = 6;
					if(leftValue > 999999L) {
						++digits;
					}
				}

				graphics.fillRect(x, y, this.bigFontSprites[0].width * digits + 2, this.bigFontSprites[0].height + 2);
				this.renderNumber(graphics, leftValue, x + 1, y + 1, false, digits, true);
				x += this.bigFontSprites[0].width * digits + 4;
				if(wide != 0) {
					y += this.bigFontSprites[0].height + 2 + 2;
					x -= 4;
					x -= this.bigFontSprites[0].width;
					digits = 6;
					if(rightValue > 999999L) {
						++digits;
					}
				}

				graphics.fillRect(x - (digits - 5) * this.bigFontSprites[0].width, y, this.bigFontSprites[0].width * digits + 2, this.bigFontSprites[0].height + 2);
				this.renderNumber(graphics, rightValue, x + 1 - (digits - 5) * this.bigFontSprites[0].width, y + 1, false, digits, true);
				y += this.bigFontSprites[0].height + 2 + 2;
			}

			// After the loop, total holds the last row's sum, the two rewards, which is drawn as
			// the seven-digit grand total.
			y += 2;
			Display2.setColor(graphics, 7618304);
			graphics.drawLine(left + 3, y, right - 3, y);
			++y;
			Display2.setColor(graphics, 13470464);
			graphics.drawLine(left + 3, y, right - 3, y);
			y += 5;
			Display2.setColor(graphics, 0);
			graphics.fillRect(88 - (this.bigFontSprites[0].width * 7 + 2 >> 1), y, this.bigFontSprites[0].width * 7 + 2, this.bigFontSprites[0].height + 2);
			this.renderNumber(graphics, total, 88 - (this.bigFontSprites[0].width * 7 + 2 >> 1) + 1, y + 1, false, 7, true);
		} catch(Exception ex) {
		}
	}

	//--------------------------------------------------------------------------------------------------------
	// $P renderNumber
	//--------------------------------------------------------------------------------------------------------
	public final void renderNumber(Graphics graphics, long value, int x, int y, boolean leadingZero, int digits, boolean big) {
		// A negative value is drawn as 99999999.
		if(value < 0L)
			value = 99999999L;

		Sprite[] font = big ? this.bigFontSprites : this.smallFontSprites;
		char[] chars = Long.toString(value).toCharArray();
		// Right-aligned: drawing starts in the last of the digits cells and moves left one glyph
		// width per character. Example: 42 with 5 digits draws 2 in cell 4 and 4 in cell 3.
		int drawX = x + font[0].width * (digits - 1);

		for(int pos = Math.min(chars.length - 1, digits); pos > -1; --pos) {
			// 48 is the character code of 0, so the difference indexes the font directly.
			int digit = chars[pos] - 48;
			font[digit].paint(graphics, drawX, y);
			drawX -= font[digit].width;
		}
	}

	//--------------------------------------------------------------------------------------------------------
	// $P loadLevel
	//--------------------------------------------------------------------------------------------------------
	public final void loadLevel(int index) {
		// The world type picks the empty-tile settings, the tile sheet and later the screen id; a
		// world type other than 0 to 2 keeps the settings of the previous level.
		this.worldType = this.levelWorldOf[index];
		//-----------------------------------------------------------------------------------------------
		//-$ CALCULATE SOME ITEMS BASED ON WORLD TYPE
		if(this.worldType == 0) {
			this.emptyTileId = 0;
			this.emptyTileColor = 7759184;
		} else if(this.worldType == 1) {
			this.emptyTileId = -1;
			this.emptyTileColor = 7759184;
		} else if(this.worldType == 2) {
			this.emptyTileId = 0;
			this.emptyTileColor = 4742996;
		}

		//-----------------------------------------------------------------------------------------------
		//-$ LOAD TILE
		Engine.useBank("/res_2.bin");
		// Tile sheets come from resource bank res_2; actor sheets are read from res_1 further
		// down.
		this.tileImages = (new Sprite(this.worldNames[this.worldType])).slice(24, 24);
		//-----------------------------------------------------------------------------------------------
		//-$ (LOAD A FEW USED IMAGES)
		if(this.cursorSprites == null || this.explosionSprites == null) {
			// Images shared by all levels are loaded once and stay loaded across levels.
			this.cursorSprites = (new Sprite(Actor.cursorImageFile)).slice(6, 6);
			Sprite[] ammo = (new Sprite("badGuyAmmo.png")).slice(12, 12);
			this.ammoSpritesA = new Sprite[4];
			this.ammoSpritesB = new Sprite[4];
			this.ammoSpritesC = new Sprite[4];
			this.ammoSpritesD = new Sprite[4];
			this.ammoSpritesE = new Sprite[4];
			// The sheet is split into five sets of four frames at offsets 0, 4, 8, 12 and 16.
			System.arraycopy(ammo, 0, this.ammoSpritesA, 0, 4);
			System.arraycopy(ammo, 4, this.ammoSpritesB, 0, 4);
			System.arraycopy(ammo, 8, this.ammoSpritesC, 0, 4);
			System.arraycopy(ammo, 12, this.ammoSpritesD, 0, 4);
			System.arraycopy(ammo, 16, this.ammoSpritesE, 0, 4);
			this.explosionSprites = (new Sprite("explosion.png")).slice(24, 24);
		}

		if(this.nodeSprites == null || this.primarySpecialSprites == null) {
			this.nodeSprites        = (new Sprite("node.png"      )).slice(12, 36);
			this.rockPoleSprites    = (new Sprite("rockPole.png"  )).slice(12, 24);
			Sprite[] specials = (new Sprite("specialWeapons.png")).slice(12, 12);
			this.primarySpecialSprites   = new Sprite[10];
			this.secondarySpecialSprites = new Sprite[8];
			// Frames 0 to 9 are primary and frames 10 to 17 secondary.
			System.arraycopy(specials,  0, this.primarySpecialSprites,   0, 10);
			System.arraycopy(specials, 10, this.secondarySpecialSprites, 0,  8);
		}

		if(this.tokenSprites == null) {
			this.tokenSprites = (new Sprite("tokens.png")).slice(12, 12);
		}

		Engine.setBusy(true);
		this.iconCount = 0;

		//-----------------------------------------------------------------------------------------------
		//-$ FIRST PASS: COLLECT THE ACTOR IMAGES THIS LEVEL NEEDS
		try {
			// First pass: reads the level file only to learn which actor type images it needs. It
			// must read each object record exactly as the second pass does (a kind byte, eleven
			// shorts and the kind's extra bytes), or the stream loses alignment.
			DataInputStream stream = new DataInputStream(Engine.openResource(this.levelFiles[index]));
			int cols = stream.readInt();
			int rows = stream.readInt();

			for(int col = 0; col < cols; ++col) {
				for(int row = 0; row < rows; ++row) {
					// Tile data is read and discarded here; the map is stored in the second pass.
					stream.readShort();
				}
			}

			// A block of readInt() four-byte entries is skipped in both passes.
			stream.skip(stream.readInt() * 4);
			int objectCount = stream.readInt();
			Actor.spawnPoints = (int[][]) null;
			Hashtable needed = new Hashtable();

			for(int obj = 0; obj < objectCount; ++obj) {
				// engine.keepAlive is called every 20 objects during the long read.
				if(obj % 20 == 0)
					engine.keepAlive();

				byte kind = stream.readByte();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
				// The tenth short is the slot, the same field the second pass reads as arg1.
				short slot = stream.readShort();
				stream.readShort();
				switch(kind) {
					case 2:
					case 26: {
						stream.readShort();
						stream.readShort();
						byte typeIndex = this.levelSlotMap[this.levelIndex][slot];
						// Types already loaded are skipped; keying by name merges types that share
						// an image name.
						if(this.levelImages[typeIndex] != null && this.levelImages[typeIndex].length >= 1) {
							break;
						}
						needed.put(Actor.typeNames[typeIndex], new Integer(typeIndex));
						break;
					}
					case 25:
					case 27:
					case 28:
					case 30:
						stream.skip(4L);
						break;
					case 29:
						stream.readShort();
						stream.skip(2L);
						break;
					case 31:
						stream.readShort();
						stream.readShort();
						break;
					default:
						break;
				}
			}

			stream.close();
			String[] names = new String[needed.size()];
			Enumeration keys = needed.keys();
			int count = 0;
			while(keys.hasMoreElements()) {
				names[count++] = (String) keys.nextElement();
			}

			// Bubble sort of the names, so images load in alphabetical order whatever the
			// Hashtable order.
			for(int pass = 0; pass < names.length - 1; ++pass) {
				for(int pos = 0; pos < names.length - 1; ++pos) {
					if(names[pos].compareTo(names[pos + 1]) > 0) {
						String swap = names[pos];
						names[pos] = names[pos + 1];
						names[pos + 1] = swap;
					}
				}
			}

			Engine.useBank("/res_1.bin");

			for(int pos = 0; pos < names.length; ++pos) {
				int typeIndex = ((Integer) needed.get(names[pos])).intValue();
				if(this.levelImages[typeIndex] == null || this.levelImages[typeIndex].length < 1) {
					// Each needed type is sliced with its frame size from imageSizes.
					this.levelImages[typeIndex] = (new Sprite(Actor.typeNames[typeIndex])).slice(this.imageSizes[typeIndex][0], this.imageSizes[typeIndex][1]);
				}
			}
		} catch(Exception ex) {
			// A read failure is printed, and loading continues with the second pass.
			ex.printStackTrace();
		}

		Engine.setBusy(true);

		//-----------------------------------------------------------------------------------------------
		//-$ SECOND PASS: READ THE MAP AND CREATE THE ACTORS
		try {
			// Second pass: stores the map and creates an actor for each object record.
			DataInputStream stream = new DataInputStream(Engine.openResource(this.levelFiles[index]));
			int cols = stream.readInt();
			int rows = stream.readInt();
			// Stored column by column, matching tileMap[col][row] indexing.
			this.tileMap = new short[cols][rows];

			for(int col = 0; col < cols; ++col) {
				for(int row = 0; row < rows; ++row) {
					this.tileMap[col][row] = stream.readShort();
				}
			}

			this.mapCols = this.tileMap.length;
			// mapRows is taken from column 0, so the map needs at least one column.
			this.mapRows = this.tileMap[0].length;
			stream.skip(stream.readInt() * 4);
			int objectCount = stream.readInt();
			Actor.spawnPoints = (int[][]) null;
			new Hashtable();
			Actor actor = null;

			for(int obj = 0; obj < objectCount; ++obj) {
				if(obj % 20 == 0)
					engine.keepAlive();

				byte kind = stream.readByte();
				short objectId = stream.readShort();
				// Positions pass through Engine.scaleCoord, like the other map sizes.
				short objectX = (short) Engine.scaleCoord(stream.readShort());
				short objectY = (short) Engine.scaleCoord(stream.readShort());
				short objectLayer = stream.readShort();
				short linkId = stream.readShort();
				short valueC = stream.readShort();
				short valueD = stream.readShort();
				short objectCode = stream.readShort();
				short enabled = stream.readShort();
				short arg1 = stream.readShort();
				short arg2 = stream.readShort();
				switch(kind) {
					case 0:
						actor = new Actor(64, new Sprite[]{ this.tokenSprites[6] }, null);
						break;
					// Kind 1 is type 30, with arg1 and arg2 as paramA and paramB.
					case 1:
						(actor = new Actor(30, null, null)).paramA = arg1;
						actor.paramB = arg2;
						break;
					// Kinds 2 and 26 are type 35, whose sub-type comes from the level slot map via
					// arg1. Sub-type 4 reads the extra short as a range in tiles, others as a
					// group size. A start dir of 0 to 7 replaces the default, and kind 26 gets a
					// path array of pathLength entries.
					case 2:
					case 26: {
						actor = new Actor(35, null, null);
						short extra = stream.readShort();
						short startDir = stream.readShort();
						actor.subType = this.levelSlotMap[this.levelIndex][arg1];
						actor.pathLength = arg2;
						if(actor.subType == 4) {
							actor.range = extra * 24;
						} else {
							actor.groupSize = extra;
						}

						if(startDir > -1 && startDir < 8) {
							actor.dir = startDir;
						}

						if(kind == 26) {
							actor.pathDone = true;
							actor.pathNodes = new Actor[actor.pathLength];
						}
						break;
					}
					// Kind 3 is type 29 with a box centred on its position; object codes 14 and 15
					// set paramA to 1.
					case 3:
						(actor = new Actor(29, null, null)).boxW = (short) Engine.scaleCoord(arg1);
						actor.boxH = (short) Engine.scaleCoord(arg2);
						actor.offX = -(actor.boxW >> 1);
						actor.offY = -(actor.boxH >> 1);
						if(objectCode != 14 && objectCode != 15) {
							break;
						}
						actor.paramA = 1;
						break;
					// Kind 4 creates no actor. It appends a spawn point (x, y, layer), growing the
					// array by one and copying the old entries, so the points keep file order and
					// index 0 is the first one.
					case 4: {
						actor = null;
						if(Actor.spawnPoints == null) {
							Actor.spawnPoints = new int[][]{{objectX, objectY, objectLayer}};
							break;
						}
						int[][] points = new int[Actor.spawnPoints.length + 1][3];

						for(int point = 0; point < Actor.spawnPoints.length; ++point) {
							points[point][0] = Actor.spawnPoints[point][0];
							points[point][1] = Actor.spawnPoints[point][1];
							points[point][2] = Actor.spawnPoints[point][2];
						}

						points[points.length - 1][0] = objectX;
						points[points.length - 1][1] = objectY;
						points[points.length - 1][2] = objectLayer;
						Actor.spawnPoints = points;
						break;
					}
					// Kinds 5 to 9 are type 65 with different tokens. An arg1 of -1 or below
					// selects the default spawnTimer, and some values are remapped: 5 becomes 10
					// for kind 5, and 15 becomes 50 for kind 6.
					case 5:
						actor = new Actor(65, new Sprite[]{ this.tokenSprites[15] }, null);
						if(arg1 > -1) {
							actor.spawnTimer = arg1 == 5 ? 10 : (int) arg1;
							break;
						}
						actor.spawnTimer = 1;
						break;
					case 6:
						actor = new Actor(65, new Sprite[]{ this.tokenSprites[16] }, null);
						if(arg1 > -1) {
							actor.spawnTimer = arg1 == 15 ? 50 : (int) arg1;
							break;
						}
						actor.spawnTimer = 3;
						break;
					case 7:
						actor = new Actor(65, new Sprite[]{ this.tokenSprites[0] }, null);
						if(arg1 > -1) {
							actor.spawnTimer = arg1;
							break;
						}
						actor.spawnTimer = 2;
						break;
					case 8:
						actor = new Actor(65, new Sprite[]{ this.tokenSprites[18] }, null);
						if(arg1 > -1) {
							actor.spawnTimer = arg1;
							break;
						}
						actor.spawnTimer = 6;
						break;
					case 9:
						(actor = new Actor(65, new Sprite[]{ this.tokenSprites[19] }, null)).spawnTimer = 0;
						actor.pathDone = true;
						break;
					// Kinds 10 and 11 are type 66 with a cooldown, remapping 20 to 5 and 50 to 15;
					// -1 or below gives 5 or 8.
					case 10:
						actor = new Actor(66, new Sprite[]{ this.tokenSprites[13] }, null);
						if(arg1 > -1) {
							actor.cooldown = arg1 == 20 ? 5 : (int) arg1;
							break;
						}
						actor.cooldown = 5;
						break;
					case 11:
						actor = new Actor(66, new Sprite[]{ this.tokenSprites[14] }, null);
						if(arg1 > -1) {
							actor.cooldown = arg1 == 50 ? 15 : (int) arg1;
							break;
						}
						actor.cooldown = 8;
						break;
					// Kinds 12 to 23 map to fixed actor types, each with a single token image.
					case 12:
						actor = new Actor(36, new Sprite[]{ this.tokenSprites[2] }, null);
						break;
					case 13:
						actor = new Actor(64, new Sprite[]{ this.tokenSprites[8] }, null);
						break;
					case 14:
						actor = new Actor(67, new Sprite[]{ this.tokenSprites[11] }, null);
						break;
					case 15:
						actor = new Actor(20, new Sprite[]{ this.tokenSprites[1] }, null);
						break;
					case 16:
						actor = new Actor(21, new Sprite[]{ this.tokenSprites[3] }, null);
						break;
					case 17:
						actor = new Actor(22, new Sprite[]{ this.tokenSprites[4] }, null);
						break;
					case 18:
						actor = new Actor(23, new Sprite[]{ this.tokenSprites[5] }, null);
						break;
					case 19:
						actor = new Actor(24, new Sprite[]{ this.tokenSprites[7] }, null);
						break;
					case 20:
						actor = new Actor(68, new Sprite[]{ this.tokenSprites[9] }, null);
						break;
					case 21:
						actor = new Actor(25, new Sprite[]{ this.tokenSprites[10] }, null);
						break;
					case 22:
						actor = new Actor(69, new Sprite[]{ this.tokenSprites[12] }, null);
						break;
					case 23:
						actor = new Actor(26, new Sprite[]{ this.tokenSprites[17] }, null);
						break;
					// Kind 24 is a node that starts in state 1 when arg1 is 1; the others are
					// counted in iconCount for the HUD.
					case 24:
						actor = new Actor(63, this.nodeSprites, null);
						if(arg1 == 1) {
							actor.setState(1);
							break;
						}
						++this.iconCount;
						break;
					// Kind 25: an arg1 of 0 or less starts it in state 5, an arg2 above -1 sets
					// its hp, and four extra bytes follow.
					case 25:
						actor = new Actor(62, this.rockPoleSprites, null);
						if(arg1 <= 0) {
							actor.setState(5);
						}

						if(arg2 > -1) {
							actor.hp = arg2;
						}

						stream.skip(4L);
						break;
					// Kind 27 is type 40 with arg1 and arg2 as argC and argD, followed by four
					// extra bytes.
					case 27:
						(actor = new Actor(40, null, null)).argC = arg1;
						actor.argD = arg2;
						stream.skip(4L);
						break;
					// Kind 28: argE takes arg1 and is then overwritten with arg2, while argF keeps
					// arg1. valueC, valueD and objectCode are set to -1, so the shared block below
					// stores -1 in paramC, paramD and typeCode.
					case 28:
						(actor = new Actor(41, null, null)).argE = arg1;
						actor.boxW = (short) Engine.scaleCoord(valueC);
						actor.boxH = (short) Engine.scaleCoord(valueD);
						actor.offX = -(actor.boxW >> 1);
						actor.offY = -(actor.boxH >> 1);
						actor.flags = objectCode;
						actor.argF = arg1;
						actor.argE = arg2;
						valueC = -1;
						valueD = -1;
						objectCode = -1;
						stream.skip(4L);
						break;
					// Kind 29 is type 42 with a centred box, and argD comes from an extra short.
					case 29:
						(actor = new Actor(42, null, null)).boxW = (short) Engine.scaleCoord(arg1);
						actor.boxH = (short) Engine.scaleCoord(arg2);
						actor.offX = -(actor.boxW >> 1);
						actor.offY = -(actor.boxH >> 1);
						actor.argD = stream.readShort();
						stream.skip(2L);
						break;
					// Kind 30 is placed before its two type-44 children are created with it as
					// parent. A wide box gives the children dirs 6 and 2, a tall one 0 and 4.
					case 30:
						(actor = new Actor(43, null, null)).layer = objectLayer;
						actor.setPosition(objectX + actor.halfW, objectY + actor.halfH, false, objectLayer);
						actor.boxW = (short) Engine.scaleCoord(arg1);
						actor.boxH = (short) Engine.scaleCoord(arg2);
						actor.offX = -(actor.boxW >> 1);
						actor.offY = -(actor.boxH >> 1);
						stream.skip(4L);
						actor.pathNodes = new Actor[2];
						actor.pathNodes[0] = new Actor(44, this.ammoSpritesD, actor);
						actor.pathNodes[0].dir = actor.boxW >= actor.boxH ? 6 : 0;
						actor.pathNodes[1] = new Actor(44, this.ammoSpritesD, actor);
						actor.pathNodes[1].dir = actor.boxW >= actor.boxH ? 2 : 4;
						break;
					// Kind 31 is like kind 3, but paramA and paramB come from two extra shorts.
					case 31:
						(actor = new Actor(29, null, null)).boxW = (short) Engine.scaleCoord(arg1);
						actor.boxH = (short) Engine.scaleCoord(arg2);
						actor.offX = -(actor.boxW >> 1);
						actor.offY = -(actor.boxH >> 1);
						actor.paramA = stream.readShort();
						actor.paramB = stream.readShort();
						break;
					default:
						break;
				}

				// Shared setup: disabled objects go to state 99; the object id, layer, position,
				// link id and the two values are stored, and the actor is made visible.
				if(actor != null) {
					if(enabled == 0)
						actor.setState(99);

					actor.spriteIndex = objectId;
					actor.layer = objectLayer;
					actor.setPosition(objectX + actor.halfW, objectY + actor.halfH, false, objectLayer);
					actor.spriteMax = linkId;
					actor.paramC = valueC;
					actor.paramD = valueD;
					actor.typeCode = objectCode;
					// Each code-19 actor gets the next sequence number.
					if(objectCode == 19)
						actor.paramB = this.sequenceId++;

					actor.visible = true;
					// Mode-6 actors mark the tile under the bottom centre of their box as
					// occupied. Example: a bottom centre at pixel (60, 95) flags column 2, row 3.
					if(actor.mode == 6) {
						// mark the tile under the actor's base as blocked
						int baseX = actor.pixelX - actor.halfW + actor.offX + (actor.boxW >> 1);
						int baseY = actor.pixelY - actor.halfH + actor.offY + actor.boxH;
						int tileCol = baseX / 24;
						int tileRow = baseY / 24;
						this.tileMap[tileCol][tileRow] |= 0x1000;
					}
				}
			}

			stream.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		Engine.setBusy(true);
	}

	/**
	 * Loads the HUD pieces not loaded yet and composes the strip as panel, node panel, panel, with
	 * each unit's portrait at the left of its panel. leftUnit and rightUnit must exist, since
	 * their type minus 500 picks the portraits.
	 */
	public final void loadPanels() {
		Engine.useBank("/res_2.bin");
		try {
			if(this.smallFontSprites == null) {
				this.smallFontSprites = (new Sprite("goldFont.png")).slice(5, 5);
			}

			if(this.portraitSprites == null) {
				this.portraitSprites = (new Sprite("portraits.png")).slice(10, 17);
			}

			if(this.nodePanel == null) {
				this.nodePanel = new Sprite("uiNodePanel.png");
			}

			if(this.panelBackground == null) {
				this.panelBackground = new Sprite("uiPanel.png");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		Engine.setBusy(true);
		// bottomPanelY follows from the panel height on the 220-pixel screen.
		this.bottomPanelY = 220 - this.panelBackground.height;
		// The strip is two panel widths plus the node panel, and as high as the node panel.
		this.bufferImage = Image.createImage((this.panelBackground.width << 1) + this.nodePanel.width, this.nodePanel.height);
		this.bufferGraphics = this.bufferImage.getGraphics();
		this.panelBackground.paint(this.bufferGraphics, 0, 0);
		this.portraitSprites[this.leftUnit.type - 500].paint(this.bufferGraphics, 0, 1);
		this.nodePanel.paint(this.bufferGraphics, this.panelBackground.width, 0);
		this.panelBackground.paint(this.bufferGraphics, this.panelBackground.width + this.nodePanel.width, 0);
		this.portraitSprites[this.rightUnit.type - 500].paint(this.bufferGraphics, this.panelBackground.width + this.nodePanel.width + 0, 1);
		this.panelImage = new Sprite(this.bufferImage);
	}

	/**
	 * Drops the dialog screen images; the select, upgrade and result loaders reload them when
	 * needed.
	 */
	public final void unloadLevelImages() {
		this.bigFontSprites = null;
		this.bigPortraitSprites = null;
		this.borderSprites = null;
		this.charSlotSprite = null;
		this.iconSprites = null;
	}

	/**
	 * Loads the selection screen images not loaded yet, sets headerHeight from the border, and
	 * takes menuCount from Display2.menuOrder, or 6 without one.
	 */
	public final void loadSelectImages() {
		Engine.useBank("/res_2.bin");
		try {
			if(this.bigFontSprites == null) {
				this.bigFontSprites = (new Sprite("bigGoldFont.png")).slice(7, 10);
			}

			if(this.portraitSprites == null) {
				this.portraitSprites = (new Sprite("portraits.png")).slice(10, 17);
			}

			if(this.bigPortraitSprites == null) {
				this.bigPortraitSprites = (new Sprite("portraitsBig.png")).slice(36, 36);
			}

			if(this.tokenSprites == null) {
				this.tokenSprites = (new Sprite("tokens.png")).slice(12, 12);
			}

			if(this.borderSprites == null) {
				this.borderSprites = (new Sprite("uiScreenBorder.png")).slice(12, 13);
				this.headerHeight = (Engine.screenHeight < this.borderSprites[0].height
						? this.borderSprites[0].height + 2
						: Engine.screenHeight + 2) + 0;
				this.charHolderSprite = new Sprite("uiScreenCharHolder.png");
				this.charHolderSmallSprite = new Sprite("uiScreenCharHolderSmall.png");
				this.charSlotSprite = new Sprite("uiScreenCharSlot.png");
				this.iconSprites = (new Sprite("uiScreenIcons.png")).slice(12, 15);
				this.gaugeSprite = new Sprite("uiScreenGauge.png");
				this.gridSprite = new Sprite("uiScreenGrid.png");
				this.selectorSprite = new Sprite("uiScreenSelectorSlot.png");
				this.weaponSprites = (new Sprite("uiScreenWeapons.png")).slice(54, 18);
			}
		} catch(Exception ex) {
		}

		Engine.setBusy(true);
		if(Display2.menuOrder != null) {
			this.menuCount = Display2.menuOrder.length;
		} else {
			this.menuCount = 6;
		}
		engine.screen = 1;
	}

	/**
	 * Drops every image loadSelectImages may have loaded except portraits and tokens, which the
	 * HUD also uses.
	 */
	public final void unloadSelectImages() {
		this.bigFontSprites = null;
		this.bigPortraitSprites = null;
		this.borderSprites = null;
		this.charHolderSprite = null;
		this.charHolderSmallSprite = null;
		this.charSlotSprite = null;
		this.iconSprites = null;
		this.gaugeSprite = null;
		this.gridSprite = null;
		this.selectorSprite = null;
		this.weaponSprites = null;
	}

	/**
	 * Like loadSelectImages, but without the small holder, grid, weapons and tokens, which the
	 * upgrade screen does not draw.
	 */
	public final void loadUpgradeImages() {
		Engine.useBank("/res_2.bin");
		try {
			if(this.bigFontSprites == null) {
				this.bigFontSprites = (new Sprite("bigGoldFont.png")).slice(7, 10);
			}

			if(this.bigPortraitSprites == null) {
				this.bigPortraitSprites = (new Sprite("portraitsBig.png")).slice(36, 36);
			}

			if(this.borderSprites == null || this.charHolderSprite == null) {
				this.borderSprites = (new Sprite("uiScreenBorder.png")).slice(12, 13);
				this.headerHeight = (Engine.screenHeight < this.borderSprites[0].height ? this.borderSprites[0].height + 2 : Engine.screenHeight + 2) + 0;
				this.charHolderSprite = new Sprite("uiScreenCharHolder.png");
				this.charSlotSprite = new Sprite("uiScreenCharSlot.png");
				this.iconSprites = (new Sprite("uiScreenIcons.png")).slice(12, 15);
				this.gaugeSprite = new Sprite("uiScreenGauge.png");
				this.selectorSprite = new Sprite("uiScreenSelectorSlot.png");
			}
		} catch(Exception ex) {
		}

		Engine.setBusy(true);
		engine.screen = 1;
	}

	/**
	 * Also drops portraitSprites, which loadPanels and loadResultImages reload.
	 */
	public final void unloadUpgradeImages() {
		this.bigFontSprites = null;
		this.bigPortraitSprites = null;
		this.borderSprites = null;
		this.charHolderSprite = null;
		this.iconSprites = null;
		this.gaugeSprite = null;
		this.selectorSprite = null;
		this.portraitSprites = null;
		this.charSlotSprite = null;
	}

	/**
	 * Reloads the portraits, border, slot and icon images on every call; only the big font is kept
	 * when already present.
	 */
	public final void loadResultImages() {
		Engine.useBank("/res_2.bin");
		try {
			if(this.bigFontSprites == null) {
				this.bigFontSprites = (new Sprite("bigGoldFont.png")).slice(7, 10);
			}

			this.portraitSprites = (new Sprite("portraits.png")).slice(10, 17);
			this.borderSprites = (new Sprite("uiScreenBorder.png")).slice(12, 13);
			this.headerHeight = (Engine.screenHeight < this.borderSprites[0].height
					? this.borderSprites[0].height + 2
					: Engine.screenHeight + 2) + 0;
			this.charSlotSprite = new Sprite("uiScreenCharSlot.png");
			this.iconSprites = (new Sprite("uiScreenIcons.png")).slice(12, 15);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		Engine.setBusy(true);
	}

	/**
	 * Reads game.desc: a world count and a level count, one block per world with its tiles and
	 * levels, then the actor type table, the unit table, the cursor image name and the grid table.
	 * Ids in the file are used directly as array indices (worlds and levels 1-based), so they must
	 * lie within the declared counts.
	 */
	public final void loadGameDesc() {
		try {
			DataInputStream stream = new DataInputStream(Engine.openResource("game.desc"));
			byte worldCount = stream.readByte();
			byte levelCount = stream.readByte();
			this.worldLevelCounts = new byte[worldCount];
			this.worldNames = new String[worldCount];
			this.levelSlotMap = new byte[levelCount][0];
			this.levelWorldOf = new byte[levelCount];
			this.levelFiles = new String[levelCount];
			this.tileFlags = new byte[worldCount][0];
			engine.keepAlive();

			for(int w = 0; w < worldCount; ++w) {
				byte world = stream.readByte();
				byte worldLevels = stream.readByte();
				this.worldNames[world - 1] = stream.readUTF();
				byte tileCount = stream.readByte();
				engine.keepAlive();
				// Each world has four blocks of tileCount codes, one per layer.
				int total = tileCount * 4;
				this.tileVariant = new byte[total];

				for(int tile = 0; tile < total; ++tile) {
					// All four blocks share images through code % tileCount.
					this.tileVariant[tile] = (byte)(tile % tileCount);
				}

				this.tileFlags[world - 1] = new byte[total];

				// each block of tiles gets its height bits
				for(int tile = 0; tile < this.tileFlags[world - 1].length; ++tile) {
					// Block 0 gets layer 0, block 1 bit 4, block 2 bit 8 and block 3 both, so
					// tileProperty reads a code's layer as its block. Example: with 10 tiles, code
					// 25 lies in block 2 and reads layer 2.
					this.tileFlags[world - 1][tile] = 0;
					if(tile / tileCount == 0) {
						this.tileFlags[world - 1][tile] |= 0;
						this.tileFlags[world - 1][tile] |= 0;
					} else if(tile / tileCount == 1) {
						this.tileFlags[world - 1][tile] |= 4;
						this.tileFlags[world - 1][tile] |= 0;
					}

					if(tile / tileCount == 2) {
						this.tileFlags[world - 1][tile] |= 0;
						this.tileFlags[world - 1][tile] |= 8;
					} else if(tile / tileCount == 3) {
						this.tileFlags[world - 1][tile] |= 4;
						this.tileFlags[world - 1][tile] |= 8;
					}
				}

				// Three lists of tile ids follow; their ids get bit 2, then 0x10, then 0x40, set
				// in all four blocks.
				byte flagged = stream.readByte();

				for(int n = 0; n < flagged; ++n) {
					byte tile = stream.readByte();
					this.tileFlags[world - 1][tile] |= 2;
					this.tileFlags[world - 1][tile + tileCount] |= 2;
					this.tileFlags[world - 1][tile + tileCount * 2] |= 2;
					this.tileFlags[world - 1][tile + tileCount * 3] |= 2;
				}

				flagged = stream.readByte();

				for(int n = 0; n < flagged; ++n) {
					byte tile = stream.readByte();
					this.tileFlags[world - 1][tile] |= 0x10;
					this.tileFlags[world - 1][tile + tileCount] |= 0x10;
					this.tileFlags[world - 1][tile + tileCount * 2] |= 0x10;
					this.tileFlags[world - 1][tile + tileCount * 3] |= 0x10;
				}

				flagged = stream.readByte();

				for(int n = 0; n < flagged; ++n) {
					byte tile = stream.readByte();
					this.tileFlags[world - 1][tile] |= 0x40;
					this.tileFlags[world - 1][tile + tileCount] |= 0x40;
					this.tileFlags[world - 1][tile + tileCount * 2] |= 0x40;
					this.tileFlags[world - 1][tile + tileCount * 3] |= 0x40;
				}

				this.worldLevelCounts[world - 1] = worldLevels;

				// Per level: an id, a file name and slot-to-type pairs for levelSlotMap.
				for(int n = worldLevels; n > 0; --n) {
					byte level = stream.readByte();
					String file = stream.readUTF();
					byte slotCount = stream.readByte();
					this.levelWorldOf[level - 1] = (byte)(world - 1);
					this.levelFiles[level - 1] = file;
					this.levelSlotMap[level - 1] = new byte[slotCount];

					for(int slot = 0; slot < slotCount; ++slot) {
						byte slotIndex = stream.readByte();
						byte typeIndex = stream.readByte();
						this.levelSlotMap[level - 1][slotIndex] = typeIndex;
					}
				}
			}

			byte typeCount;
			// Actor types: a name, two animation lists, a byte list, eight values and four scaled
			// stats, then the image frame size.
			Actor.typeNames = new String[typeCount = stream.readByte()];
			Actor.typeStats = new byte[typeCount][4];
			Actor.typeValues = new int[typeCount][8];
			Actor.typeAnims = new byte[typeCount][2][0];
			Actor.typeList = new byte[typeCount][0];
			this.levelImages = new Sprite[typeCount][0];
			this.imageSizes = new byte[typeCount][2];

			for(int t = 0; t < typeCount; ++t) {
				byte type = stream.readByte();
				Actor.typeNames[type] = stream.readUTF();
				byte length = stream.readByte();
				Actor.typeAnims[type][0] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.typeAnims[type][0][n] = stream.readByte();
				}

				length = stream.readByte();
				Actor.typeAnims[type][1] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.typeAnims[type][1][n] = stream.readByte();
				}

				length = stream.readByte();
				Actor.typeList[type] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.typeList[type][n] = stream.readByte();
				}

				Actor.typeValues[type][6] = stream.readByte();
				Actor.typeValues[type][7] = stream.readByte();
				Actor.typeStats[type][0] = (byte)Engine.scaleCoord(stream.readByte());
				Actor.typeStats[type][1] = (byte)Engine.scaleCoord(stream.readByte());
				Actor.typeStats[type][2] = (byte)Engine.scaleCoord(stream.readByte());
				Actor.typeStats[type][3] = (byte)Engine.scaleCoord(stream.readByte());
				// Value 0 is divided by ten before being put in 8.8 form, which drops the
				// remainder: a byte of 25 becomes 2 << 8 = 512 before scaling.
				Actor.typeValues[type][0] = Engine.scaleCoord(stream.readByte() / 10 << 8);
				Actor.typeValues[type][1] = stream.readByte();
				Actor.typeValues[type][2] = stream.readByte();
				Actor.typeValues[type][3] = stream.readByte();
				Actor.typeValues[type][4] = stream.readByte();
				Actor.typeValues[type][5] = stream.readByte();
				this.imageSizes[type][0] = (byte)Engine.scaleCoord(stream.readByte());
				this.imageSizes[type][1] = (byte)Engine.scaleCoord(stream.readByte());
			}

			engine.keepAlive();
			byte unitCount;
			// Units: a name, a byte kept for table 5, two sequence lists, a walk list, a value for
			// table 6, four scaled stats, tables 0 to 4, a spawn list and two scaled level stats.
			Actor.unitNames = new String[unitCount = stream.readByte()];
			Actor.unitStats = new byte[unitCount][4];
			Actor.unitTables = new int[unitCount][7][0];
			Actor.unitSeqs = new byte[unitCount][2][0];
			Actor.unitWalk = new byte[unitCount][0];
			Actor.unitSpawn = new byte[unitCount][0];
			this.levelStats = new byte[unitCount][2];

			for(int u = 0; u < unitCount; ++u) {
				byte unit = stream.readByte();
				Actor.unitNames[unit] = stream.readUTF();
				byte tableFive = stream.readByte();
				byte length = stream.readByte();
				Actor.unitSeqs[unit][0] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.unitSeqs[unit][0][n] = stream.readByte();
				}

				length = stream.readByte();
				Actor.unitSeqs[unit][1] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.unitSeqs[unit][1][n] = stream.readByte();
				}

				length = stream.readByte();
				Actor.unitWalk[unit] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.unitWalk[unit][n] = stream.readByte();
				}

				Actor.unitTables[unit][6] = new int[]{ stream.readByte() };
				Actor.unitStats[unit][0] = (byte)Engine.scaleCoord(stream.readByte());
				Actor.unitStats[unit][1] = (byte)Engine.scaleCoord(stream.readByte());
				Actor.unitStats[unit][2] = (byte)Engine.scaleCoord(stream.readByte());
				Actor.unitStats[unit][3] = (byte)Engine.scaleCoord(stream.readByte());

				for(int table = 0; table < 5; ++table) {
					byte entries = stream.readByte();
					Actor.unitTables[unit][table] = new int[entries];

					for(int n = 0; n < entries; ++n) {
						int value = stream.readByte();
						// Table 1 entries are stored in 8.8 form, which renderUnitStats shifts
						// back.
						if(table == 1) {
							value = Engine.scaleCoord(value << 8);
						}
						Actor.unitTables[unit][table][n] = value;
					}
				}

				Actor.unitTables[unit][5] = new int[]{ tableFive };
				length = stream.readByte();
				Actor.unitSpawn[unit] = new byte[length];

				for(int n = 0; n < length; ++n) {
					Actor.unitSpawn[unit][n] = stream.readByte();
				}

				this.levelStats[unit][0] = (byte)Engine.scaleCoord(stream.readByte());
				this.levelStats[unit][1] = (byte)Engine.scaleCoord(stream.readByte());
			}

			engine.keepAlive();
			Actor.cursorImageFile = stream.readUTF();
			byte gridCount;
			// Grids: each has a pair of sizes and, for each of the second size's cells, four bytes
			// that triggerAbility reads as damage, range in tiles and variant.
			Actor.gridSizes = new byte[gridCount = stream.readByte()][2];
			Actor.gridCellData = new byte[gridCount][0][0];

			for(int g = 0; g < gridCount; ++g) {
				byte grid = stream.readByte();
				Actor.gridSizes[grid][0] = stream.readByte();
				Actor.gridSizes[grid][1] = stream.readByte();
				Actor.gridCellData[grid] = new byte[Actor.gridSizes[grid][1]][4];

				for(int n = 0; n < Actor.gridSizes[grid][1]; ++n) {
					byte cell = stream.readByte();
					Actor.gridCellData[grid][cell][0] = stream.readByte();
					Actor.gridCellData[grid][cell][1] = stream.readByte();
					Actor.gridCellData[grid][cell][2] = stream.readByte();
					Actor.gridCellData[grid][cell][3] = stream.readByte();
				}
			}

			stream.close();
		} catch(Exception ex) {
			// A read error is printed and leaves the tables that follow unset.
			ex.printStackTrace();
		}
	}

	/**
	 * Aims the view so that cameraTarget is centred. 22528 is 88 << 8, half the 176-pixel width,
	 * and bottomPanelY << 7 is half the view height in 8.8. Example: a worldX of 300 << 8 gives a
	 * goal of 212 pixels.
	 */
	public final void updateCamera(boolean snap) {
		this.targetScrollX = this.cameraTarget.worldX - 22528;
		this.targetScrollY = this.cameraTarget.worldY - (this.bottomPanelY << 7);
		// A snap jumps to the goal at once, clamped to the map edges, and publishes the view to
		// Actor. Otherwise scrollDone is cleared so that scrollCamera moves toward the goal.
		if(snap) {
			this.scrollX = this.targetScrollX >> 8;
			this.scrollY = this.targetScrollY >> 8;
			if(this.scrollX > this.mapCols * 24 - 176)
				this.scrollX = this.mapCols * 24 - 176;

			if(this.scrollX < 0)
				this.scrollX = 0;

			if(this.scrollY > this.mapRows * 24 - this.bottomPanelY) {
				this.scrollY = this.mapRows * 24 - this.bottomPanelY;
			}

			if(this.scrollY < 0) {
				this.scrollY = 0;
			}

			Actor.viewX = this.scrollX;
			Actor.viewY = this.scrollY;
			this.scrollDone = true;
			return;
		}
		this.scrollDone = false;
	}

	/**
	 * Half the remaining distance per call.
	 */
	public final void centerCamera() {
		this.scrollCamera(1);
	}

	/**
	 * Moves 1 / 2^shift of the remaining distance per call, clamped to the map. Arithmetic shifts
	 * round toward minus infinity, so a positive gap below 2^shift gives a step of 0 and ends the
	 * scroll short of the goal, while a negative gap moves at least one pixel. Example: a gap of 5
	 * with shift 3 gives step 0; a gap of -5 gives -1.
	 */
	public final void scrollCamera(int shift) {
		if(!this.scrollDone) {
			int goalX = this.targetScrollX >> 8;
			int goalY = this.targetScrollY >> 8;
			boolean clampedX = false;
			boolean clampedY = false;
			if(this.scrollX == goalX && this.scrollY == goalY) {
				this.scrollDone = true;
			} else {
				int stepX = goalX - this.scrollX >> shift;
				int stepY = goalY - this.scrollY >> shift;
				this.scrollX += stepX;
				this.scrollY += stepY;
				if(this.scrollX > this.mapCols * 24 - 176) {
					this.scrollX = this.mapCols * 24 - 176;
					clampedX = true;
				}

				if(this.scrollX < 0) {
					this.scrollX = 0;
					clampedX = true;
				}

				if(this.scrollY > this.mapRows * 24 - this.bottomPanelY) {
					this.scrollY = this.mapRows * 24 - this.bottomPanelY;
					clampedY = true;
				}

				if(this.scrollY < 0) {
					this.scrollY = 0;
					clampedY = true;
				}

				Actor.viewX = this.scrollX;
				Actor.viewY = this.scrollY;
				// Each axis counts as done when it reached the goal, was clamped, or could not
				// step.
				if((this.scrollX == goalX || clampedX || stepX == 0)
						&& (this.scrollY == goalY || clampedY || stepY == 0)) {
					this.scrollDone = true;
				}
			}
		}
	}

	/**
	 * Returns the tile's layer, or -1 when property 2 gives it a sign.
	 */
	public final int tileType(int x, int y) {
		int v = this.tileProperty(x, y, 1);
		if(this.tileProperty(x, y, 2) != 0) {
			v = -1;
		}

		return v;
	}

	/**
	 * Converts a pixel position to a tile. Returns false when the tile cannot be entered;
	 * otherwise true when type is -1, the tile's kind is -1, or its layer equals type.
	 */
	public final boolean canOccupy(int x, int y, int type) {
		int col = x / 24;
		int row = y / 24;
		int kind = tileType(col, row);
		if(tileProperty(col, row, 0) == 0) return false;

		if(type == -1 || kind == -1 || kind == type) return true;

		return false;
	}

	/**
	 * Returns a mask of the box corners that block, 1 top left, 2 top right, 4 bottom left and 8
	 * bottom right, and leaves their tile coordinates in the corner arrays.
	 */
	public final byte collisionMask(int x, int y, int width, int height, boolean flying, int layer, int flags) {
		byte mask = 0;
		cornerTopLeft[0] = x / 24;
		cornerTopLeft[1] = y / 24;
		x += width;
		cornerTopRight[0] = x / 24;
		cornerTopRight[1] = y / 24;
		x -= width;
		y += height;
		cornerBottomLeft[0] = x / 24;
		cornerBottomLeft[1] = y / 24;

		cornerBottomRight[0] = (x + width) / 24;
		cornerBottomRight[1] = y / 24;

		// A ground box is blocked by a corner tile it cannot enter or one on another layer. Off
		// the map every property is 0, so ground boxes are blocked there.
		if(!flying) {
			if(tileProperty(cornerTopLeft[0], cornerTopLeft[1], 0) == 0 || tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) != layer) mask = 1;
			if(tileProperty(cornerTopRight[0], cornerTopRight[1], 0) == 0 || tileProperty(cornerTopRight[0], cornerTopRight[1], 1) != layer) mask |= 2;
			if(tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 0) == 0 || tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1) != layer) mask |= 4;
			if(tileProperty(cornerBottomRight[0], cornerBottomRight[1], 0) == 0 || tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1) != layer) mask |= 8;
		} else {
			// A flying box is blocked only by a tile that cannot be entered, lacks bit 64 and lies
			// at or above its layer. Off the map that holds only for layers of 0 or below.
			if(tileProperty(cornerTopLeft[0], cornerTopLeft[1], 0) == 0 && tileProperty(cornerTopLeft[0], cornerTopLeft[1], 3) == 0
				&& tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) >= layer) mask = 1;
			if(tileProperty(cornerTopRight[0], cornerTopRight[1], 0) == 0 && tileProperty(cornerTopRight[0], cornerTopRight[1], 3) == 0
				&& tileProperty(cornerTopRight[0], cornerTopRight[1], 1) >= layer) mask |= 2;
			if(tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 0) == 0 && tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 3) == 0
				&& tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1) >= layer) mask |= 4;
			if(tileProperty(cornerBottomRight[0], cornerBottomRight[1], 0) == 0 && tileProperty(cornerBottomRight[0], cornerBottomRight[1], 3) == 0
				&& tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1) >= layer) mask |= 8;
		}

		return mask;
	}

	/**
	 * Same corner scheme for an actor's box in pixels, taken from its 8.8 world position, with
	 * moved in place of flying and the actor's own layer.
	 */
	public final byte unitCollisionMask(Actor a) {
		int left = (a.worldX >> 8) - a.halfW + a.offX;
		int top = (a.worldY >> 8) - a.halfH + a.offY;
		byte mask = 0;

		cornerTopLeft[0] = left / 24;
		cornerTopLeft[1] = top / 24;

		left += a.boxW;

		cornerTopRight[0] = left / 24;
		cornerTopRight[1] = top / 24;
		left -= a.boxW;
		top += a.boxH;
		cornerBottomLeft[0] = left / 24;
		cornerBottomLeft[1] = top / 24;
		left += a.boxW;
		cornerBottomRight[0] = left / 24;
		cornerBottomRight[1] = top / 24;

		if (!a.moved) {
			if (tileProperty(cornerTopLeft[0], cornerTopLeft[1], 0) == 0) mask  = 1;
			if (tileProperty(cornerTopRight[0], cornerTopRight[1], 0) == 0) mask  |= 2;
			if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 0) == 0) mask  |= 4;
			if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 0) == 0) mask  |= 8;
		} else {
			if (tileProperty(cornerTopLeft[0], cornerTopLeft[1], 0) == 0 && tileProperty(cornerTopLeft[0], cornerTopLeft[1], 3) == 0 && tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) >= a.layer) mask  = 1;
			if (tileProperty(cornerTopRight[0], cornerTopRight[1], 0) == 0 && tileProperty(cornerTopRight[0], cornerTopRight[1], 3) == 0 && tileProperty(cornerTopRight[0], cornerTopRight[1], 1) >= a.layer) mask  |= 2;
			if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 0) == 0 && tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 3) == 0 && tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1) >= a.layer) mask  |= 4;
			if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 0) == 0 && tileProperty(cornerBottomRight[0], cornerBottomRight[1], 3) == 0 && tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1) >= a.layer) mask  |= 8;
		}

		// With no corner blocked, layer changes are checked. A stopped actor facing dir 0 takes a
		// top corner's differing layer when the bottom corner below it has property 2, and is
		// blocked otherwise; dir 4 checks the bottom corners the same way. Another moved actor is
		// blocked by higher layers, any other actor by a differing one.
		if (mask == 0) {
			if (a.dir == 0 && a.stopped) {
				if (tileProperty(cornerTopRight[0], cornerTopRight[1], 1) != a.layer) {
					if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 2) != 0) {
						a.layer = tileProperty(cornerTopRight[0], cornerTopRight[1], 1);
					} else mask  |= 2;
				} else if (tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) != a.layer) {
					if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 2) != 0) {
						a.layer = tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1);
					} else {
						mask  |= 1;
					}
				}
			} else if (a.dir == 4 && a.stopped) {
				if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1) != a.layer) {
					if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 2) != 0) {
						if (tileProperty(cornerTopRight[0], cornerTopRight[1], 1) != a.layer) a.layer = tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1);
					} else mask  |= 8;
				} else if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1) != a.layer) {
					if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 2) != 0) {
						if (tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) != a.layer) a.layer = tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1);
					} else mask  |= 4;
				}
			} else if (a.moved) {
				if (tileProperty(cornerTopRight[0], cornerTopRight[1], 1) > a.layer) mask  |= 1;
				if (tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) > a.layer) mask  |= 2;
				if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1) > a.layer) mask  |= 4;
				if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1) > a.layer) mask  |= 8;
			} else {
				if (tileProperty(cornerTopLeft[0], cornerTopLeft[1], 1) != a.layer) mask  |= 1;
				if (tileProperty(cornerTopRight[0], cornerTopRight[1], 1) != a.layer) mask  |= 2;
				if (tileProperty(cornerBottomLeft[0], cornerBottomLeft[1], 1) != a.layer) mask  |= 4;
				if (tileProperty(cornerBottomRight[0], cornerBottomRight[1], 1) != a.layer) mask  |= 8;
			}
		}

		return mask;
	}

	/**
	 * Replaces a cell's tile code but keeps its 0x1000 occupied bit.
	 */
	public final void setTile(int x, int y, byte tile) {
		boolean blocked = false;
		if((this.tileMap[x][y] & 0x1000) != 0) {
			blocked = true;
		}

		this.tileMap[x][y] = (short)tile;
		if(blocked) {
			this.tileMap[x][y] |= 0x1000;
		}
	}

	/**
	 * Looks up a cell's flags in the current world. Property 0 is bit 2 unless the cell is
	 * occupied; 1 is the layer 0 to 3 from bits 8 and 4; 2 is +1 for bit 16, -1 for bit 32, else
	 * 0; 3 is 64 for bit 64 or an occupied cell. Cells outside the map give 0. Example: flags 12
	 * give layer 3.
	 */
	public final int tileProperty(int x, int y, int flag) {
		int a = 0;
		if(x < 0 || y < 0 || x > this.mapCols - 1 || y > this.mapRows - 1) return 0;

		byte flags = this.tileFlags[this.worldType][this.tileMap[x][y] & 4095];
		switch(flag) {
			case 0:
				a = flags & 2;
				if((this.tileMap[x][y] & 4096) != 0) a = 0;
				break;
			case 1:
				a = ((flags & 8) != 0 ? 1 : 0) * 2 + ((flags & 4) != 0 ? 1 : 0);
				break;
			case 2:
				a = (flags & 16) > 0 ? 1 : (flags & 32) > 0 ? -1 : 0;
				break;
			case 3:
				a = flags & 64;
				if((this.tileMap[x][y] & 4096) != 0) a = 64;
				break;
			default:
				break;
		}

		return a;
	}

	/**
	 * Dispatches map events and always returns 0.
	 */
	public final int handleEvent(int eventId, int target, int x, int y) {
		switch(eventId) {
			// Event 18 goes to actors whose link id (spriteMax) matches the target.
			case 18:
				for(Actor node = Actor.current; node != null; node = node.next) {
					if(node.spriteMax == target) {
						node.onEvent(eventId, target, x, y);
					}
				}
				break;
			// Event 19 acts once per level: it stores y as the spawn index, hides and freezes
			// leftUnit in state 10, and enters state 9, which waits for both units to finish.
			case 19:
				if(!this.bossSpawned) {
					this.selectedSlot = y;
					this.leftUnit.setState(10);
					this.leftUnit.visible = false;
					this.leftUnit.immobile = true;
					this.setState(9);
					this.bossSpawned = true;
				}
				break;
			// Event 23 moves both units to (x, y) in state 12, with the layer tileProperty reports
			// there, then goes through state 14, which scrolls the camera, to state 3.
			case 23:
				this.leftUnit.setState(0x0C);
				this.leftUnit.visible = true;
				this.leftUnit.setPosition(x, y, true, this.tileProperty(x, y, 1));
				this.leftUnit.setState(0x0C);
				if(this.rightUnit.isActive(false)) {
					this.leftUnit.setState(0x0C);
					this.rightUnit.visible = true;
					this.rightUnit.setPosition(x, y, true, this.tileProperty(x, y, 1));
					this.rightUnit.setState(0x0C);
				}

				this.setDelayedResult(0x03, 0);
				break;
			// Event 24 switches the engine to screen 5.
			case 24: //exit
				engine.screen = 5;
				break;
			// Any other event goes to actors whose object id or link id matches.
			default:
				for(Actor node = Actor.current; node != null; node = node.next) {
					if(node.spriteIndex == target || node.spriteMax == target) {
						node.onEvent(eventId, target, x, y);
					}
				}
				break;
		}

		return 0;
	}

	//--------------------------------------------------------------------------------------------------------
	// $P setState
	//--------------------------------------------------------------------------------------------------------
	public final void setState(int newState) {

		//-------------------------------------------------------------------------------------------------------------------
		//-$ LEAVE THE PREVIOUS STATE
		switch(this.state) {
			// Leaving state 3 shows the targets it hid and clears input, then falls through to
			// clear the message.
			case 3:
				if(this.leftUnit.target != null && !this.leftUnit.target.visible) this.leftUnit.target.visible = true;
				if(this.rightUnit.target != null && !this.rightUnit.target.visible) this.rightUnit.target.visible = true;
				Engine.clearInput();
			case 0:
			case 1:
			case 10:
				this.message = null;
				break;
			// Leaving state 7 opens a batch, and keeps the dialog images when the summary, state
			// 12, comes next.
			case 7:
				engine.beginBatch();
				engine.spawnPending = false;
				if(newState != 12)
					this.unloadLevelImages();
				break;
			case 8:
				engine.spawnPending = false;
				engine.dialogOpen = false;
				break;
			case 11:
				engine.spawnPending = false;
				this.unloadUpgradeImages();
				break;
			// Leaving state 12 clears isWon, which handleResultInput relies on when it re-enters
			// state 12.
			case 12:
				this.isWon = false;
				engine.spawnPending = false;
				if(newState != 12) {
					this.unloadLevelImages();
				}
				break;
			default:
				break;
		}

		// Stored between the exit and entry steps, so the entry code sees the new state.
		this.state = newState;

		//-------------------------------------------------------------------------------------------------------------------
		//-$ ENTER THE NEW STATE
		switch(newState) {
			case 0:
				this.message = Main.getText(34);
				break;
			// Text 69 with the one-based level number.
			case 1:
				this.message = Main.getText(69, new String[]{
						String.valueOf(this.levelIndex + 1)});
				break;
			case 3:
				this.message = Main.getText(70);
				break;
			case 5:
			case 9:
				engine.spawnPending = true;
				break;
			// Entering state 7 takes the slots from the unit types for the portraits and loads the
			// result images. The outro wraps its text at 159 pixels and starts scrolling from y
			// 220; otherwise the leftover budget is split, with an odd unit going to the left
			// unit. Example: 251 gives left 126 and right 125.
			case 7:
				this.leftSlot = this.leftUnit.type - 500;
				this.rightSlot = this.rightUnit.type - 500;
				this.loadResultImages();
				if(this.isOutro) {
					Engine.useBank("/res_2.bin");
					this.outroImage = new Sprite("outro1.png");
					Engine.setBusy(true);
					this.outroLines = Engine.wrapText(Main.getText(42), 159, Display2.font);
					engine.spawnPending = false;
					engine.dialogOpen = false;
					this.outroScrollY = 220;
					engine.setPanelText(this.outroLines);
					break;
				}
				engine.spawnPending = true;
				engine.dialogOpen = false;
				engine.screen = 1;
				this.leftUnit.gold += this.budget >> 1;
				this.rightUnit.gold += this.budget >> 1;
				if(this.budget % 2 != 0) this.leftUnit.gold++;
				this.budget = 0;
				break;
			case 10:
				this.isRetrying = true;
				this.message = Main.getText(47);
				break;
			// Entering state 11 starts with leftUnit. The cursor checks run in order of rising
			// price, so gold below 600 lands on continue (3), and 600 or more on health (0).
			case 11:
				this.loadUpgradeImages();
				this.selectedNode = this.leftUnit;
				engine.spawnPending = true;
				this.menuIndex = 0;
				if(this.selectedNode.gold < this.upgradeStepCosts[0]) this.menuIndex = 1;
				if(this.selectedNode.gold < this.upgradeStepCosts[1]) this.menuIndex = 2;
				if(this.selectedNode.gold < this.upgradeStepCosts[2]) this.menuIndex = 3;
				break;
			// Entering state 12 picks the text. No win and no rescue offers the rescue (53 if the
			// units hold 400 gold, else 54), naming the right unit with text 63 plus its slot; a
			// bought rescue shows 55; a win shows 56 and resets rescueUsed.
			case 12:
				engine.spawnPending = true;
				if(!this.isWon && !this.rescueUsed) {
					this.hasEnoughGold = this.leftUnit.gold + this.rightUnit.gold >= 400;
					this.summaryLines = Engine.wrapText(Main.getText(this.hasEnoughGold ? 53 : 54, new String[]{
							Main.getText(63 + (this.rightUnit.type - 500))}), 150, Display2.font);
					break;
				}
				if(this.rescueUsed) {
					this.summaryLines = Engine.wrapText(Main.getText(55,
							new String[]{Main.getText(63 + (this.rightUnit.type - 500))}), 150, Display2.font);
					break;
				}
				this.summaryLines = Engine.wrapText(Main.getText(56), 150, Display2.font);
				this.rescueUsed = false;
				break;
			default:
				break;
		}

		// Every state change restarts the state timer. engine.endBatch is called when the engine
		// is in state 4 and needsRefresh is set.
		this.stateStartTick = Engine.frameCounter;
		if(engine.engineState == 4 && engine.needsRefresh) {
			engine.endBatch();
		}
	}

	/**
	 * Enters state 13, then stores the target and delay and restarts the timer that setState just
	 * set.
	 */
	public final void setDelayedState(int targetState, int delay) {
		this.setState(13);
		this.pendingState = targetState;
		this.stateDelay = delay;
		this.stateStartTick = Engine.frameCounter;
	}

	/**
	 * Same as setDelayedState, but through state 14, which waits for the camera first.
	 */
	public final void setDelayedResult(int resultType, int delay) {
		this.setState(14);
		this.pendingState = resultType;
		this.stateDelay = delay;
		this.stateStartTick = Engine.frameCounter;
	}

	/**
	 * Puts both units at the same spawn point (x, y, layer) in state 12; the right unit only when
	 * isActive(false) returns true.
	 */
	public final void placeUnits(int[] position) {
		this.leftUnit.setPosition(position[0], position[1], false, position[2]);
		this.leftUnit.setState(12);
		if(this.rightUnit.isActive(false)) {
			this.rightUnit.setPosition(position[0], position[1], false, position[2]);
			this.rightUnit.setState(12);
		}
	}

	/**
	 * Ids below 20 are raised by 20, so 0 and 20 fire the same ability. It returns true for the
	 * timed effects and the full heal, and false for the two shot bursts.
	 */
	public final boolean triggerAbility(Actor unit, int ability) {
		boolean triggered = false;
		if(ability < 20) {
			ability += 20;
		}

		switch(ability) {
			// Abilities 20 and 24: 25 frames of shake, taking 10 hp now and 20 per frame
			// afterwards from every visible mode-1 actor.
			case 20:
			case 24:
				this.bounceActive = true;
				this.effectStartTick = Engine.frameCounter;
				triggered = true;
				this.effectDuration = 25;
				if(Engine.vibrate) {
					Display2.vibrate(2000);
				}

				for(Actor node = Actor.current; node != null; node = node.next) {
					if(node.visible && node.mode == 1) {
						node.hp -= 10;
						if(node.hp <= 0) {
							node.setState(3);
						}
					}
				}
				break;
			// Ability 21 fires eight shots, one per dir, with the level 3 stats from gridCellData.
			// It then restores the unit's level, dir, damage and range.
			case 21: {
				int savedLevel = unit.level;
				int savedDir = unit.dir;
				unit.level = 3;
				unit.damage = Actor.gridCellData[unit.weaponGrid][unit.level][0];
				unit.range = Actor.gridCellData[unit.weaponGrid][unit.level][1] * 24;
				if(Engine.vibrate) {
					Display2.vibrate(700);
				}

				// fire one shot in each of the eight directions
				for(int dir = 0; dir < 8; ++dir) {
					unit.dir = dir;
					new Actor(106, this.ammoSpritesE, unit);
				}

				unit.dir = savedDir;
				unit.level = savedLevel;
				unit.damage = Actor.gridCellData[unit.weaponGrid][unit.level][0];
				unit.range = Actor.gridCellData[unit.weaponGrid][unit.level][1] * 24;
				break;
			}
			// Ability 22 saves both units' hp and holds it for 50 frames.
			case 22:
				this.boostActive = true;
				this.leftUnit.hpBackup = this.leftUnit.hp;
				this.rightUnit.hpBackup = this.rightUnit.hp;
				this.effectStartTick = Engine.frameCounter;
				triggered = true;
				this.effectDuration = 50;
				break;
			// Ability 23 sets spawnPending for 50 frames.
			case 23:
				this.spawnPending = true;
				this.effectStartTick = Engine.frameCounter;
				triggered = true;
				this.effectDuration = 50;
				break;
			// Ability 25 is like 21, but the shots are the unit's spawnKind with cursorSprites,
			// and variant is swapped and restored as well.
			case 25: {
				int savedLevel = unit.level;
				int savedDir = unit.dir;
				unit.level = 3;
				unit.damage = Actor.gridCellData[unit.weaponGrid][unit.level][0];
				unit.range = Actor.gridCellData[unit.weaponGrid][unit.level][1] * 24;
				unit.variant = Actor.gridCellData[unit.weaponGrid][unit.level][2];
				if(Engine.vibrate) {
					Display2.vibrate(700);
				}

				// fire one shot in each of the eight directions
				for(int dir = 0; dir < 8; ++dir) {
					unit.dir = dir;
					new Actor(unit.spawnKind, this.cursorSprites, unit);
				}

				unit.dir = savedDir;
				unit.level = savedLevel;
				unit.damage = Actor.gridCellData[unit.weaponGrid][unit.level][0];
				unit.range = Actor.gridCellData[unit.weaponGrid][unit.level][1] * 24;
				unit.variant = Actor.gridCellData[unit.weaponGrid][unit.level][2];
				break;
			}
			// Ability 26 heals both units to full at once, without touching the effect timer.
			case 26:
				this.leftUnit.hp = this.leftUnit.maxHp;
				this.rightUnit.hp = this.rightUnit.maxHp;
				triggered = true;
				break;
			default:
				break;
		}

		return triggered;
	}
}
