/*
 * Holds the state, drawing and per-frame behaviour shared by map objects, from collision boxes and
 * animation to spawners, counters, doors and triggers. Every constructed sprite appends itself to
 * a static doubly linked list through addNode, and clearAll empties that list and the recycle
 * queue. Sprites start in state 99 (dead), and initByType revives the types it knows with
 * setState(0). update runs the type's logic and then refreshes pixel, tile and on-screen values
 * from the fixed-point world position. onEvent reacts to numbered events, notifyLink passes events
 * on through engine.onGameEvent, and sprites leave through addToRecycle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base object on the map. All objects are kept in a doubly linked list;
 * world coordinates are fixed-point with 8 fractional bits.
 */
public class GameSprite {
    public static LevelScreen engine;
    /**
     * Neighbours in the global list; next is null at the tail and prev is null at the head.
     */
    public StatTrack next;
    public StatTrack prev;
    /**
     * Ends of that list; both are null when it is empty, and addNode appends after tail.
     */
    public static StatTrack tail;
    public static StatTrack head;
    /**
     * Sprites queued by addToRecycle; clearAll empties it and swaps in a new Vector.
     */
    public static Vector recycleList = new Vector();
    public short type;
    /**
     * Selects per-type handling: 5 and 6 let update refresh the position, and 6 also makes onEvent
     * clear the high bits of the tile under the bottom centre of the box.
     */
    public byte animState;
    /**
     * True while any part of the frame box lies in the view; set by the constructor and update,
     * and cleared on entering state 99.
     */
    public boolean onScreen;
    /**
     * Mirrors state 99: set on entering it and cleared, with onScreen set, when setState leaves
     * it.
     */
    public boolean dead;
    public StatTrack nextOrdered = null;
    /**
     * Updates that a spawner of type-19 actors has waited after all its children died, up to 5.
     */
    public int extraRounds;

    public short state;
    public boolean fixed;
    public boolean visible;
    /**
     * Pixel position of the centre, worldX >> 8; frames are drawn from pixelX - halfWidth.
     */
    public int pixelX;
    public int pixelY;
    public int worldX;
    public int worldY;
    public short frameWidth;
    public short frameHeight;
    /**
     * Half the frame size, used to turn the centre into the top-left corner for drawing and for
     * the collision box.
     */
    public short halfWidth;
    public short halfHeight;
    /**
     * Top-left of the view in pixels, shared by all sprites for drawing and the on-screen test.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Index into frames, or into frameSequence for type 63.
     */
    public int frameIndex;
    /**
     * Tile under the centre, the pixel position divided by 32.
     */
    public short tileCol;
    public short tileRow;
    /**
     * Stored as a byte by moveTo; a negative value passed to moveTo makes it read flag 1 of the
     * new tile instead.
     */
    public int terrain;
    public PngImage[] frames;
    public byte[] frameSequence;
    /**
     * Event sent by notifyLink, with triggerLeft and triggerRight as its extra arguments; events 1
     * to 4 also write triggerLeft or triggerRight into this sprite's tile. A value of -1 stops
     * notifyLink.
     */
    public int triggerId;
    public int triggerLeft;
    public int triggerRight;
    /**
     * Link targets: notifyLink prefers switchB whenever it is not negative.
     */
    public int switchA;
    public int switchB;
    /**
     * Index into kindTypes that chooses what a spawner (type 35) creates.
     */
    public int spriteKind;
    /**
     * Spawn limit; -1 means unlimited, so the spawner never ends through its count.
     */
    public int maxCount;
    public int count;
    /**
     * Frames between spawns, compared against GameScreen.frameCounter minus lastFrameTime.
     */
    public int spawnInterval;
    public int lastFrameTime;
    public int hp, score;
    /**
     * Set from the start of a spawn until the actor appears.
     */
    public boolean spawning;
    public boolean hasGroup;
    /**
     * Spawner children or door parts; a spawner stores its child number n at index n.
     */
    public StatTrack[] group;
    public int stunTimer;
    /**
     * Collision box relative to the frame's top-left corner: it spans from pixelX - halfWidth +
     * boxX for boxW pixels, and likewise vertically.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    /**
     * Countdown for type 63, starting at 3.
     */
    public int phase;
    public int rateA;
    /**
     * For a spawner, the arrival effect sprite it is waiting on.
     */
    public StatTrack target;
    public int direction;
    /**
     * Counter changed by events 14, 15 and 20 and by type 42's pulses; reaching targetProgress
     * notifies the link.
     */
    public short progress;
    public short targetProgress;
    public short initialProgress;
    /**
     * Non-zero makes type 41 send event 15 instead of 14.
     */
    public short flag;
    /**
     * Sent by type 41 as the first argument after the event code.
     */
    public int sfxArg;
    /**
     * Pulse flag for types 41 and 42, consumed and cleared by update.
     */
    public boolean ready;
    /**
     * When false, clearAll treats the node as a StatTrack and drops its actor references.
     */
    public boolean keepAlive;
    /**
     * Set by the first trigger event, so that the next one queues the sprite for recycling.
     */
    public boolean triggered;
    public short lastFrame;
    public short lastAnim;
    public static int[][] routes;
    // The actor type each sprite kind of the level data spawns: kinds 2 to 6 are types 8, 11, 13, 18, 19.
    public static final short[] kindTypes = { 0, 1, 8, 11, 13, 18, 19 };

    /**
     * Builds a sprite with its first frame's size, or with sizes of -1 when frames is null, and
     * tests it against the view.
     */
    public GameSprite(int type, PngImage[] frames, boolean initPhysics) {
        this.nextOrdered = null;
        this.type = (short) type;
        this.visible = true;
        this.frameWidth = -1;
        this.frameHeight = -1;
        this.halfWidth = -1;
        this.halfHeight = -1;
        this.triggerId = -1;
        this.triggerLeft = -1;
        this.triggerRight = -1;
        this.spriteKind = -1;
        this.maxCount = -1;
        this.count = -1;
        this.spawnInterval = -1;
        this.hasGroup = false;
        this.keepAlive = true;
        this.triggered = false;
        this.animState = -1;
        // State is forced to -1 first so that setState(99) is not skipped by its same-state check.
        // A new sprite therefore starts dead until some setState moves it out of 99. setState
        // reads engine.leftUnit, so engine must be set before any sprite is built.
        this.state = -1;
        this.setState(99);

        if (frames != null) {
            this.frames = frames;
            this.frameWidth = this.frames[0].width;
            this.frameHeight = this.frames[0].height;
            this.halfWidth = (short) (this.frameWidth >> 1);
            this.halfHeight = (short) (this.frameHeight >> 1);
        }
        this.frameIndex = 0;
        // Appending here puts every sprite in the global list from birth; the cast means the
        // object must be a StatTrack.
        this.addNode((StatTrack) this);
        if (initPhysics) {
            // Without initPhysics the sprite keeps the defaults and stays dead in state 99.
            this.initByType();
        }
        this.lastFrame = -1;
        this.lastAnim = -1;
        this.pixelX = this.worldX >> 8;
        this.pixelY = this.worldY >> 8;

        // The view is 240 pixels wide and engine.gameAreaHeight tall. A sprite counts as on screen when
        // any part of its frame box touches the view. For example, pixelX 244 with halfWidth 8 and
        // cameraX 0 passes because 236 <= 240. This overrides the false set by setState(99).
        if (this.pixelX + this.halfWidth >= cameraX
                && this.pixelY + this.halfHeight >= cameraY
                && this.pixelX - this.halfWidth <= cameraX + 240
                && this.pixelY - this.halfHeight <= cameraY + engine.gameAreaHeight) {
            this.onScreen = true;
        } else {
            this.onScreen = false;
        }
    }

    /**
     * Gives each listed type its box, flags and animState and revives it with setState(0); other
     * types keep the constructor's defaults and stay dead.
     */
    public final void initByType() {
        switch (this.type) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 68:
            case 36:
            case 64:
            case 65:
            case 66:
            case 67:
            case 69: {
                // The box covers the middle half of the frame: a 32 by 32 frame gives halfWidth
                // 16, so the box starts 8 pixels in and is 16 wide, ending at 24.
                this.boxX = this.halfWidth >> 1;
                this.boxY = this.halfHeight >> 1;
                this.boxW = this.halfWidth;
                this.boxH = this.halfHeight;
                this.stunTimer = 50;
                // The world position starts at 0 until something moves the sprite.
                this.worldX = 0;
                this.worldY = 0;
                this.setState(0);
                this.phase = 0;
                this.animState = 5;
                break;
            }
            case 29: {
                this.fixed = true;
                // These triggers have no frames and are never drawn, but keep a 16-pixel box built
                // with clampToMinOne.
                this.frames = null;
                this.frameWidth = (short) GameScreen.clampToMinOne(16);
                this.frameHeight = (short) GameScreen.clampToMinOne(16);
                this.halfWidth = (short) (this.frameWidth >> 1);
                this.halfHeight = (short) (this.frameHeight >> 1);
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = GameScreen.clampToMinOne(16);
                this.boxH = GameScreen.clampToMinOne(16);
                this.direction = 0;
                this.setState(0);
                this.phase = 0;
                this.animState = 5;
                break;
            }
            case 40: {
                this.fixed = true;
                this.frames = null;
                this.frameWidth = (short) GameScreen.clampToMinOne(16);
                this.frameHeight = (short) GameScreen.clampToMinOne(16);
                this.halfWidth = (short) (this.frameWidth >> 1);
                this.halfHeight = (short) (this.frameHeight >> 1);
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = GameScreen.clampToMinOne(16);
                this.boxH = GameScreen.clampToMinOne(16);
                this.direction = 0;
                this.setState(0);
                this.phase = 0;
                this.visible = false;
                this.animState = 4;
                break;
            }
            case 30: {
                this.fixed = true;
                this.frames = null;
                this.frameWidth = (short) GameScreen.clampToMinOne(32);
                this.frameHeight = (short) GameScreen.clampToMinOne(32);
                this.halfWidth = (short) (this.frameWidth >> 1);
                this.halfHeight = (short) (this.frameHeight >> 1);
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = 32;
                this.boxH = 32;
                this.direction = 0;
                this.worldX = 0;
                this.worldY = 0;
                this.setState(0);
                this.phase = 1;
                this.animState = 5;
                this.visible = false;
                break;
            }
            case 42: {
                this.fixed = true;
                this.frames = null;
                this.frameWidth = (short) GameScreen.clampToMinOne(16);
                this.frameHeight = (short) GameScreen.clampToMinOne(16);
                this.halfWidth = (short) (this.frameWidth >> 1);
                this.halfHeight = (short) (this.frameHeight >> 1);
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = GameScreen.clampToMinOne(16);
                this.boxH = GameScreen.clampToMinOne(16);
                this.direction = 0;
                this.setState(0);
                this.phase = 0;
                this.animState = 7;
                break;
            }
            case 41: {
                this.fixed = true;
                this.frames = null;
                this.frameWidth = (short) GameScreen.clampToMinOne(16);
                this.frameHeight = (short) GameScreen.clampToMinOne(16);
                this.halfWidth = (short) (this.frameWidth >> 1);
                this.halfHeight = (short) (this.frameHeight >> 1);
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = GameScreen.clampToMinOne(16);
                this.boxH = GameScreen.clampToMinOne(16);
                this.direction = 0;
                this.setState(0);
                this.phase = 0;
                this.animState = 7;
                break;
            }
            case 35: {
                this.fixed = true;
                this.lastFrameTime = 0;
                // A spawner has no box, starts its timer at frame 0 and counts its spawns from 0.
                this.count = 0;
                this.setState(0);
                this.animState = 5;
                this.boxX = 0;
                this.boxY = 0;
                this.boxW = 0;
                this.boxH = 0;
                this.direction = -1;
                break;
            }
            case 43:
            case 44:
            case 62: {
                // The door (43) and the rock pole (62) block with their boxes, which the level
                // loader sets for the door; the door's two parts (44) are only drawn at its ends.
                this.fixed = this.type == 43;
                this.boxW = this.type == 62 ? this.frameWidth : 0;
                this.boxH = this.type == 62 ? this.frameHeight : 0;
                this.setState(0);
                this.animState = (byte) (this.type == 44 ? 4 : 6);
                break;
            }
            case 63: {
                this.boxX = 0;
                // The box covers the lower three quarters of the frame: a 32-pixel frame gives
                // boxY 8 and boxH 24.
                this.boxY = this.frameHeight / 4;
                this.boxW = this.frameWidth;
                this.boxH = this.frameHeight - this.frameHeight / 4;
                this.stunTimer = 50;
                this.direction = 0;
                this.worldX = 0;
                this.worldY = 0;
                this.setState(0);
                // phase is the countdown that update lowers once event 22 has set hasGroup.
                this.phase = 3;
                this.animState = 6;
            }
        }
    }

    /**
     * Changes state and applies the type's entry actions; asking for the current state does
     * nothing, so frame and timer resets happen only on a real change.
     */
    public void setState(int newState) {
        if (newState == this.state) {
            return;
        }
        // While leftUnit is in state 10 it can only move to 99; other requests are ignored.
        if (this == engine.leftUnit && this.state == 10 && newState != 99) {
            return;
        }
        this.state = (short) newState;
        if (this.state == 99) {
            this.dead = true;
            this.onScreen = false;
            return;
        }
        // Leaving 99 revives the sprite and marks it on screen until the next visibility check.
        if (this.dead) {
            this.dead = false;
            this.onScreen = true;
        }
        switch (this.type) {
            case 20: {
                this.frameIndex = 0;
                break;
            }
            case 36: break;
            case 63: {
                if (this.state == 0) {
                    // frameSequence lists frame indices: state 0 shows 0 and 1, state 5 holds
                    // frame 2 and state 1 alternates 2 and 3; lastFrameTime is stamped so timing
                    // counts from entry.
                    this.frameSequence = new byte[] { 0, 1 };
                } else if (this.state == 5) {
                    this.frameSequence = new byte[] { 2 };
                } else if (this.state == 1) {
                    this.frameSequence = new byte[] { 2, 3 };
                    this.notifyLink();
                }
                this.frameIndex = 0;
                this.lastFrameTime = GameScreen.frameCounter;
                break;
            }
            case 64:
            case 65:
            case 66:
            case 67:
            case 69: {
                this.frameIndex = 0;
                break;
            }
            case 30: {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Draws the current frame with its top-left at the centre minus the half sizes, shifted by the
     * camera and the offset: pixel (100, 60) with halves of 16 and camera (40, 0) draws at (44,
     * 44) plus offset.
     */
    public void paintSprite(Graphics g, int offsetX, int offsetY) {
        // Any exception, such as an index outside frames, only skips this sprite's drawing.
        try {
            if (this.dead) {
                return;
            }
            switch (this.type) {
                case 29:
                case 30:
                case 35:
                case 40:
                case 41:
                case 42: {
                    // these types are not drawn
                    break;
                }
                case 63: {
                    this.frames[this.frameSequence[this.frameIndex]].draw(g, this.pixelX - this.halfWidth - cameraX + offsetX, this.pixelY - this.halfHeight - cameraY + offsetY);
                    // In state 5, and only on even frame counts, three more frames are stacked
                    // above, each one frame height higher and shifted down by clampToMinOne(16).
                    if (this.state != 5 || GameScreen.frameCounter % 2 != 0) break;
                    this.frames[5].draw(g, this.pixelX - this.halfWidth - cameraX + offsetX, this.pixelY - this.halfHeight - cameraY + offsetY - this.frameHeight + GameScreen.clampToMinOne(16));
                    this.frames[4].draw(g, this.pixelX - this.halfWidth - cameraX + offsetX, this.pixelY - this.halfHeight - cameraY + offsetY - (this.frameHeight << 1) + GameScreen.clampToMinOne(16));
                    this.frames[4].draw(g, this.pixelX - this.halfWidth - cameraX + offsetX, this.pixelY - this.halfHeight - cameraY + offsetY - (this.frameHeight << 1) - this.frameHeight + GameScreen.clampToMinOne(16));
                    break;
                }
                default: {
                    this.frames[this.frameIndex].draw(g, this.pixelX - this.halfWidth - cameraX + offsetX, this.pixelY - this.halfHeight - cameraY + offsetY);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Runs one frame of type logic and then refreshes the derived position; sprites in state 99
     * are skipped entirely.
     */
    public void update() throws Exception {
        if (this.state == 99) {
            return;
        }
        // The old world position is kept so that pixel and tile values are recomputed only after a
        // move.
        int prevX = this.worldX;
        int prevY = this.worldY;
        switch (this.type) {
            case 41: {
                // Each pulse sends one event, 14 normally or 15 when flag is set, with sfxArg and
                // initialProgress as its first two arguments.
                if (this.ready) {
                    engine.onGameEvent(this.flag != 0 ? 15 : 14, this.sfxArg, this.initialProgress, this.triggerRight);
                    this.ready = false;
                }
                break;
            }
            case 42: {
                // Counts pulses: with targetProgress 3, the third pulse notifies the link, kills
                // the counter and queues it for recycling. A targetProgress of 0 or less never
                // fires.
                if (this.ready) {
                    ++this.progress;
                    this.ready = false;
                    if (this.targetProgress > 0 && this.progress >= this.targetProgress) {
                        this.notifyLink();
                        this.setState(99);
                        this.addToRecycle(this);
                        break;
                    }
                }
                break;
            }
            case 35: {
                // While stunActive is set, the spawner neither spawns nor checks whether it is
                // done.
                if (engine.stunActive) {
                    break;
                }
                // A spawn starts when none is pending, spawnInterval frames have passed since the
                // last start and the limit allows it: with maxCount 3 and count 3 nothing more
                // starts, while maxCount -1 never stops.
                if (!this.spawning && GameScreen.frameCounter - this.lastFrameTime >= this.spawnInterval && (this.count < this.maxCount || this.maxCount == -1)) {
                    this.target = new StatTrack(96, engine.explosionFrames, this);
                    this.lastFrameTime = GameScreen.frameCounter;
                    this.spawning = true;
                }
                // The actor appears once the arrival effect is null or has left state 98, so the
                // effect delays it.
                if (this.spawning && (this.target == null || ((GameSprite) this.target).state != 98)) {
                    ++LevelScreen.turnPhase;
                    // kindTypes maps spriteKind to the actor type; the spawner's own terrain is
                    // passed for every nudge below.
                    StatTrack spawned = new StatTrack(0 + kindTypes[this.spriteKind], null, this);
                    int loops = 0;
                    byte dir;
                    // push the new actor pixel by pixel until it no longer collides
                    while ((dir = engine.getEntityCollisionMask(spawned)) != 0 && loops < 100) {
                        loops++;
                        int moved = 0;
                        // Bit 1 pairs with bits 2 and 4 to move down or right; failing that, bit 8
                        // pairs with them to move left or up. Mask 3 moves down one pixel, while
                        // mask 9 matches neither pair and goes to the single-bit moves below.
                        if ((dir & 1) != 0) {
                            if ((dir & 2) != 0) {
                                spawned.moveTo(spawned.pixelX, spawned.pixelY + 1, false, this.terrain);
                                moved = 1;
                            }
                            if ((dir & 4) != 0) {
                                spawned.moveTo(spawned.pixelX + 1, spawned.pixelY, false, this.terrain);
                                moved = 1;
                            }
                        }
                        if (moved == 0 && (dir & 8) != 0) {
                            if ((dir & 2) != 0) {
                                spawned.moveTo(spawned.pixelX - 1, spawned.pixelY, false, this.terrain);
                                moved = 1;
                            }
                            if ((dir & 4) != 0) {
                                spawned.moveTo(spawned.pixelX, spawned.pixelY - 1, false, this.terrain);
                                moved = 1;
                            }
                        }
                        if (moved != 0) continue;
                        if ((dir & 1) != 0) {
                            // A tie between axes is broken by where the spawner sits inside its
                            // 32-pixel tile. At pixel (3, 10), 3 < 10, so the first move is taken.
                            if (this.pixelX % 32 < this.pixelY % 32) {
                                spawned.moveTo(spawned.pixelX, spawned.pixelY + 1, false, this.terrain);
                                continue;
                            }
                            spawned.moveTo(spawned.pixelX + 1, spawned.pixelY, false, this.terrain);
                            continue;
                        }
                        if ((dir & 2) != 0) {
                            if (this.pixelX % 32 < this.pixelY % 32) {
                                spawned.moveTo(spawned.pixelX - 1, spawned.pixelY, false, this.terrain);
                                continue;
                            }
                            spawned.moveTo(spawned.pixelX, spawned.pixelY + 1, false, this.terrain);
                            continue;
                        }
                        if ((dir & 4) != 0) {
                            if (this.pixelX % 32 < this.pixelY % 32) {
                                spawned.moveTo(spawned.pixelX, spawned.pixelY - 1, false, this.terrain);
                                continue;
                            }
                            spawned.moveTo(spawned.pixelX + 1, spawned.pixelY, false, this.terrain);
                            continue;
                        }
                        if ((dir & 8) != 0) {
                            if (this.pixelX % 32 < this.pixelY % 32) {
                                spawned.moveTo(spawned.pixelX - 1, spawned.pixelY, false, this.terrain);
                                continue;
                            }
                            spawned.moveTo(spawned.pixelX, spawned.pixelY - 1, false, this.terrain);
                        }
                    }
                    if (this.hasGroup) {
                        this.group[this.count] = spawned;
                    }
                    ++this.count;
                    this.spawning = false;
                }
                boolean dying = false;
                // With a group, the spawner ends only when every stored child is null or dead
                // after the limit is reached; without one, it ends as soon as count reaches
                // maxCount.
                if (this.hasGroup && this.count >= this.maxCount && this.maxCount != -1) {
                    dying = true;
                    int i = 0;
                    while (i < this.group.length) {
                        if (this.group[i] != null && !this.group[i].dead) {
                            dying = false;
                            break;
                        }
                        ++i;
                    }
                    // For type-19 children it waits five more updates: extraRounds climbs from 0
                    // to 5 on the next five all-dead checks, and the sixth check ends it.
                    if (dying && kindTypes[this.spriteKind] == 19) {
                        if (this.extraRounds < 5) {
                            ++this.extraRounds;
                            dying = false;
                        } else {
                            dying = true;
                        }
                    }
                } else if (this.maxCount != -1 && !this.hasGroup && this.count >= this.maxCount) {
                    dying = true;
                }
                // Ending queues the spawner for recycling and notifies its link.
                if (dying) {
                    this.addToRecycle(this);
                    this.notifyLink();
                }
                break;
            }
            case 43: {
                // The parts follow the door's ends on the sides their directions name.
                for (int i = 0; i < this.group.length; ++i) {
                    StatTrack part = this.group[i];
                    // With boxW 64, a part facing 2 sits 32 pixels right of the door's centre and
                    // one facing 6 sits 32 pixels left; directions 4 and 0 use half of boxH,
                    // downward and upward.
                    part.moveTo(this.pixelX + (part.direction == 2 ? this.boxW >> 1 : part.direction == 6 ? -(this.boxW >> 1) : 0), this.pixelY + (part.direction == 4 ? this.boxH >> 1 : part.direction == 0 ? -(this.boxH >> 1) : 0), false, this.terrain);
                }
                break;
            }
            case 62: {
                // A pole worn down by shots breaks like a triggered object.
                if (this.state == 0 && this.hp <= 0) {
                    this.onEvent(0, 0, 0, 0);
                }
                break;
            }
            case 63: {
                if (this.state == 0) {
                    // Once event 22 sets hasGroup, phase drops by one every 3 frames, so from 3 it
                    // reaches 0 after three steps of at least 3 frames each; frame 0 shows only at
                    // phase 3.
                    if (this.hasGroup && GameScreen.frameCounter - this.lastFrameTime >= 3) {
                        --this.phase;
                        this.lastFrameTime = GameScreen.frameCounter;
                        this.ready = false;
                    }
                    this.frameIndex = this.phase == 3 ? 0 : 1;
                    // At 0 the sprite enters state 5, lowers engine.lifeCount and starts a
                    // 12-frame hold.
                    if (this.phase <= 0) {
                        this.setState(5);
                        this.lastFrameTime = GameScreen.frameCounter;
                        engine.lifeCount--;
                        break;
                    }
                    break;
                }
                if (this.state == 5) {
                    if (GameScreen.frameCounter - this.lastFrameTime >= 12) {
                        // Entering state 1 also notifies the link through setState.
                        this.setState(1);
                        this.lastFrameTime = GameScreen.frameCounter;
                    }
                    break;
                }
                if (this.state != 1 || GameScreen.frameCounter % 2 != 0) break;
                // State 1 advances through the sequence on even frame counts only, alternating
                // frames 2 and 3.
                this.frameIndex = (this.frameIndex + 1) % this.frameSequence.length;
                break;
            }
        }
        // Fixed sprites and these types keep their pixel and tile position. Pixel and tile values
        // are refreshed only when the world position changed. Tiles are 32 pixels, so worldX 10240
        // is pixel 40 and tile column 1.
        if (!this.fixed && this.type != 35 && this.type != 29 && this.type != 42 && this.type != 40 && this.type != 41) {
            // Recomputing also needs animState 5 or 6, state 0 or 1, or type 63; the on-screen
            // test then runs every frame, even when the sprite did not move.
            boolean recompute = this.animState == 5 || this.animState == 6 || this.state == 0 || this.state == 1 || this.type == 63;
            if (recompute) {
                if (this.worldX != prevX || this.worldY != prevY) {
                    this.pixelX = this.worldX >> 8;
                    this.pixelY = this.worldY >> 8;
                    this.tileCol = (short) (this.pixelX / 32);
                    this.tileRow = (short) (this.pixelY / 32);
                }
                if (this.pixelX + this.halfWidth >= cameraX && this.pixelY + this.halfHeight >= cameraY && this.pixelX - this.halfWidth <= cameraX + 240 && this.pixelY - this.halfHeight <= cameraY + engine.gameAreaHeight) {
                    this.onScreen = true;
                } else {
                    this.onScreen = false;
                }
            }
        }
    }

    public final void moveTo(int x, int y, boolean instant, int terrain) {
        if (instant) {
            // With instant set, x and y are tile coordinates and the sprite is centred in that
            // tile: tile (2, 3) gives pixel (80, 112) and world (20480, 28672). Otherwise x and y
            // are pixels.
            int centreX = x * 32 + 16;
            int centreY = y * 32 + 16;
            this.pixelX = centreX;
            this.pixelY = centreY;
            this.worldX = centreX << 8;
            this.worldY = centreY << 8;
            this.tileCol = (short) x;
            this.tileRow = (short) y;
            this.terrain = (byte) terrain;
        } else {
            this.pixelX = x;
            this.pixelY = y;
            this.worldX = x << 8;
            this.worldY = y << 8;
            this.tileCol = (short) (this.pixelX / 32);
            this.tileRow = (short) (this.pixelY / 32);
            this.terrain = (byte) terrain;
        }
        // A negative terrain means a lookup: flag 1 of the tile just computed replaces it.
        if (terrain < 0) {
            this.terrain = (byte) engine.getTileFlag(this.tileCol, this.tileRow, 1);
        }
    }

    /**
     * Sends triggerId with switchB as target, or switchA when switchB is negative, plus
     * triggerLeft and triggerRight. With switchA 4 and switchB -1 the target is 4; with triggerId
     * -1 nothing is sent.
     */
    public final void notifyLink() {
        if ((this.switchA > -1 || this.switchB > -1) && this.triggerId > -1) {
            int target = this.switchB > -1 ? this.switchB : this.switchA;
            engine.onGameEvent(this.triggerId, target, this.triggerLeft, this.triggerRight);
        }
    }

    /**
     * Dispatches on eventCode; codes not handled here and type mismatches are ignored.
     */
    public final void onEvent(int eventCode, int arg1, int arg2, int arg3) {
        if (eventCode == 0 || eventCode == 18 || this.type == 29 && eventCode == 22) {
            // A dead sprite is revived instead of being triggered.
            if (this.state == 99 || this.dead) {
                this.setState(0);
            } else {
                // The first trigger creates a type-98 sprite from specialWeaponIcons, except for
                // types 29 and 35, which are only queued for recycling; either way the link fires
                // once. A second trigger queues the sprite without notifying.
                if (!this.triggered) {
                    this.triggered = true;
                    if (this.type != 29 && this.type != 35) {
                        new StatTrack(98, engine.specialWeaponIcons, this);
                    } else {
                        this.addToRecycle(this);
                    }
                    this.notifyLink();
                } else {
                    this.addToRecycle(this);
                }
                // For animState 6, the top 4 bits of the tile id under the bottom centre of the
                // box are cleared, keeping the low 12. At pixel (100, 200), with halves of 16 and
                // box (0, 8, 32, 24), that point is (100, 216), tile (3, 6).
                if (this.animState == 6) {
                    int px = this.pixelX - this.halfWidth + this.boxX + (this.boxW >> 1);
                    int py = this.pixelY - this.halfHeight + this.boxY + this.boxH;
                    int tx = px / 32;
                    int ty = py / 32;
                    engine.tileIds[tx][ty] = (short)(engine.tileIds[tx][ty] & 4095);
                }
            }
        } else if (eventCode == 3 || eventCode == 1) {
            // Events 1 and 3 write triggerLeft into this sprite's tile, and 2 and 4 write
            // triggerRight; if rightUnit stands within one tile, attackTarget may move it.
            engine.setTile(this.tileCol, this.tileRow, (byte)this.triggerLeft);
            if (this.isNearTarget()) {
                this.attackTarget();
            }
            this.notifyLink();
        } else if (eventCode == 4 || eventCode == 2) {
            engine.setTile(this.tileCol, this.tileRow, (byte)this.triggerRight);
            if (this.isNearTarget()) {
                this.attackTarget();
            }
            this.notifyLink();
        } else if (eventCode == 14) {
            if (this.dead) return;
            // Only an exact hit notifies: progress 2 plus 1 with targetProgress 3 fires, but 2
            // plus 2 passes it silently.
            this.progress = (short)(this.progress + arg2);
            if (this.progress != this.targetProgress) return;
            this.notifyLink();
        } else if (eventCode == 15) {
            if (this.dead) return;
            this.progress = (short)(this.progress - arg2);
            if (this.progress != this.targetProgress) return;
            this.notifyLink();
        } else if (eventCode == 20) {
            this.progress = this.initialProgress;
        } else if (eventCode == 21) {
            // This toggles flag, so the counter's next pulses send the other event.
            this.flag = this.flag != 0 ? (short)0 : 1;
        } else if (eventCode == 8) {
            // Event 8 removes the group members and then the sprite itself, clearing the same tile
            // bits as the trigger path.
            if (this.group != null) {
                int i = 0;
                while (i < this.group.length) {
                    if (this.group[i] != null) {
                        this.group[i].setState(99);
                        this.addToRecycle(this.group[i]);
                    }
                    ++i;
                }
            }
            if (this.animState == 6) {
                int footX = this.pixelX - this.halfWidth + this.boxX + (this.boxW >> 1);
                int footY = this.pixelY - this.halfHeight + this.boxY + this.boxH;
                int tx = footX / 32;
                int ty = footY / 32;
                engine.tileIds[tx][ty] = (short)(engine.tileIds[tx][ty] & 4095);
            }
            this.setState(99);
            this.addToRecycle(this);
        } else if (eventCode == 9) {
            // Event 9 moves the sprite to the centre of tile (arg2, arg3), using that tile's flag
            // 1 as terrain.
            this.moveTo(arg2, arg3, true, engine.getTileFlag(arg2, arg3, 1));
        } else if (eventCode == 22 && this.type == 63) {
            // This starts type 63's countdown in update.
            this.hasGroup = true;
        }
    }

    /**
     * True when rightUnit exists, is not retired and stands in the 3 by 3 block of tiles around
     * this one: from tile (5, 5), a unit at (6, 4) counts and one at (7, 5) does not.
     */
    private final boolean isNearTarget() {
        StatTrack dude;
        if ((dude = engine.rightUnit) == null) {
            return false;
        }
        if (dude.retired) {
            return false;
        }
        if ((dude.tileCol == this.tileCol - 1 && dude.tileRow == this.tileRow - 1) || (dude.tileCol == this.tileCol && dude.tileRow == this.tileRow - 1) || (dude.tileCol == this.tileCol + 1 && dude.tileRow == this.tileRow - 1) || (dude.tileCol == this.tileCol - 1 && dude.tileRow == this.tileRow) || (dude.tileCol == this.tileCol && dude.tileRow == this.tileRow) || (dude.tileCol == this.tileCol + 1 && dude.tileRow == this.tileRow) || (dude.tileCol == this.tileCol - 1 && dude.tileRow == this.tileRow + 1) || (dude.tileCol == this.tileCol && dude.tileRow == this.tileRow + 1) || (dude.tileCol == this.tileCol + 1 && dude.tileRow == this.tileRow + 1)) return true;
        return false;
    }

    /**
     * Called only after isNearTarget succeeds, so rightUnit is not null here. On overlap the unit
     * is placed with placeNearTarget, keeps its own lastDirection, is hidden, moves to leftUnit's
     * pixel position and enters state 12.
     */
    private void attackTarget() {
        StatTrack dude = engine.rightUnit;
        // This acts only when the follower's collision box overlaps this 32-pixel tile. Terrain -1
        // makes moveTo look up the terrain at the player's tile.
        if (StatTrack.overlaps((dude.worldX >> 8) - ((GameSprite) dude).halfWidth + dude.boxX, (dude.worldY >> 8) - ((GameSprite) dude).halfHeight + dude.boxY, dude.boxW, dude.boxH, this.tileCol * 32, this.tileRow * 32, 32, 32)) {
            dude.placeNearTarget(true);
            dude.direction = engine.rightUnit.lastDirection;
            ((GameSprite) dude).onScreen = false;
            dude.moveTo(engine.leftUnit.pixelX, engine.leftUnit.pixelY, false, -1);
            dude.setState(12);
        }
    }

    public static final void clearAll(boolean flush) {
        try {
            // Every node is unlinked and stripped of its references. flush also drops frames and,
            // for actors, the shot and spawn sprites. A node with keepAlive false is cast to
            // StatTrack, so only actors may clear that flag. Any exception stops the walk before head
            // and tail are reset.
            GameSprite node = head;
            GameSprite next = null;
            while (node != null) {
                next = node.next;
                if (node == head) {
                    head.prev = null;
                    head = node.next;
                } else if (node == tail) {
                    tail.next = null;
                    tail = node.prev;
                } else {
                    if (node.prev != null && node.next != null) {
                        node.prev.next = node.next;
                        node.next.prev = node.prev;
                    }
                }
                node.next = null;
                node.prev = null;
                node.nextOrdered = null;
                node.target = null;
                node.group = null;
                if (flush) {
                    node.frames = null;
                }
                if (!node.keepAlive) {
                    ((StatTrack) node).targetUnit = null;
                    ((StatTrack) node).lastAttacker = null;
                    if (flush) {
                        ((StatTrack) node).shotSprites = null;
                        ((StatTrack) node).spawnSprites = null;
                    }
                }
                node = next;
            }
            // The queue is emptied and replaced and head and tail are reset, so sprites built
            // afterwards start a fresh list; System.gc is only a request.
            recycleList.removeAllElements();
            recycleList = new Vector();
            head = null;
            tail = null;
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends at tail in constant time, so the list runs in creation order.
     */
    public final void addNode(StatTrack node) {
        if (head == null) {
            head = node;
            tail = node;
            node.next = null;
            node.prev = null;
        } else {
            tail.next = node;
            node.prev = tail;
            tail = node;
            node.next = null;
        }
    }

    /**
     * Null is ignored, and duplicates are not checked, so a sprite queued twice appears twice.
     */
    public final void addToRecycle(GameSprite sprite) {
        if (sprite == null) {
            return;
        }
        recycleList.addElement(sprite);
    }
}
