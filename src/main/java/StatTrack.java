import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A game sprite whose behaviour is chosen by its numeric type. Known types are 0, 8, 11, 13, 18
 * and 19 (actors), 96-99 (one-shot effects), 100-107 and 120-121 (shots and trails), and 500-505
 * (the six playable units, two at a time: the player and companion). Positions in worldX/worldY and speeds are fixed point with 8
 * fraction bits, so 256 is one pixel. Directions run 0 up, 2 right, 4 down, 6 left, with odd
 * values as the diagonals between them.
 */
public final class StatTrack extends GameSprite {
    /**
     * Shot volleys fired by a unit, counted in setState when state 2 is entered and the cooldown
     * has passed.
     */
    public int attempts = 0;
    /**
     * Hits landed, counted on the shooter by its shots in update, because a shot's target field
     * holds its owner.
     */
    public int successes = 0;
    /**
     * Enemies destroyed: counted on the shooter when a shot takes an actor's hp to zero or below,
     * and on a unit that runs into a roaming actor in updateMovement.
     */
    public int kills = 0;
    /**
     * Set on knock-out in setState; ready(true) and entering state 12 clear it again.
     */
    public boolean retired;          // knocked out until revived
    public boolean isNew = true;
    public boolean isAttacker;
    public boolean isFriendly;
    /**
     * World position before this update's step; updateMovement and updateWander move the sprite
     * back here when another sprite blocks the way.
     */
    public int prevX;
    public int prevY;
    /**
     * Frames that must pass since lastActionTime before another shot is fired or before state 2
     * drops back to idle; units keep the default of 4, actors load theirs from stats.
     */
    public int cooldown = 4;
    /**
     * Frames per facing in a directional sheet; paintSprite picks frame direction * framesPerDir +
     * sequence entry, so a unit with 3 facing right (2) starts at frame 6.
     */
    public int framesPerDir = 6;
    /**
     * frameCounter value when the last shot or skill went off; the cooldown, the skill debounce in
     * state 7 and the spawner's aimed shots all measure from it.
     */
    public int lastActionTime;
    /**
     * frameCounter of the spawner's last ring volley; the next ring goes out 20 frames later.
     */
    public int lastSpawnTime;
    /**
     * Raised on the companion when the leader leaves state 10; while the alarm is on, chaseTarget
     * puts the companion into state 10 once 50 frames have passed since lastAlertTime.
     */
    public boolean flagged;
    public int lastAlertTime;
    /**
     * Frames between animation steps for actors in updateWander and for moving shots in update;
     * units load it from unitStatTable row 6.
     */
    public int fireInterval = 4;
    public int speed;  // sub-pixel fixed point (<<8)
    /**
     * Half of speed, set in initSprite once initFromOwner has set speed; shots probe this far
     * ahead for blockers, and a hit actor is knocked back by its own halfSpeed.
     */
    public int halfSpeed;
    /**
     * speed in whole pixels, used for the tile-walkability probes in steerTowardTarget.
     */
    public int speedPixels;
    /**
     * Pixel a shot stood on when distX and distY were last updated; stays -1 until initFromOwner
     * seeds it with the shot's start pixel.
     */
    public short prevScreenX = -1;
    public short prevScreenY = -1;
    /**
     * Pixels a shot has covered on each axis, summed per update; when either reaches attackRange
     * the shot ends.
     */
    public short distX = -1;
    public short distY = -1;
    /**
     * Sequences setState installs: idle for state 0, attack for state 2, walking for states 1 and
     * 5.
     */
    public byte[] idleFrames;
    public byte[] attackFrames;
    public byte[] moveFrames;
    /**
     * Frames given to the effect spawned when this sprite is destroyed or a shot ends; for shots a
     * null value skips the impact effect.
     */
    public PngImage[] spawnSprites;
    /**
     * Sprite this one tracks: an enemy found by isNearTarget or, for the companion, the leader.
     */
    public StatTrack targetUnit;
    /**
     * Leader position and facing at the last re-plan; chaseTarget plans again once the leader has
     * moved more than 10240 world units (40 pixels) or turned.
     */
    public int lastTargetX = -1;
    public int lastTargetY = -1;
    public int lastTargetDir = -1;
    /**
     * Companion's off-screen timer: waiting starts when it leaves the view, and after 45 frames
     * chaseTarget sends it to the leader.
     */
    public boolean waiting;
    public int waitStart;
    /**
     * Destination in world units chosen by placeNearTarget and steered to by steerTowardTarget; -1
     * before the first plan.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * frameCounter of the last leader re-plan, limiting re-plans to one per 12 frames.
     */
    public int lastRetargetTime = -1;
    /**
     * Detection radius in pixels for the circleIntersectsBox tests in isNearTarget, findTarget and
     * chaseTarget, taken from GameScreen.clampToMinOne(80); type 18 replaces it with its attack
     * range.
     */
    public short size = (short) GameScreen.clampToMinOne(80);
    /**
     * size in world units and the length of each line tryAttack sweeps; it is computed here from
     * the starting size and recomputed only for type 18.
     */
    public int reachPx = size << 8;
    public static String[] spriteNames;
    /**
     * Actor tables indexed by the kind row chosen in initFromOwner: hitBoxes rows hold box x, y,
     * w, h; stats rows hold speed at 0, hp at 2, damage at 4, range in tiles at 5, animation
     * interval at 6 and cooldown at 7.
     */
    public static byte[][] hitBoxes;
    public static int[][] stats;
    /**
     * Actor frame sequences per kind: frameSets[kind][0] is idle, [1] is attack, and
     * walkFrameSets[kind] is walking.
     */
    public static byte[][][] frameSets;
    public static byte[][] walkFrameSets;
    /**
     * Image resource name per unit, indexed by type - 500 and read in initSprite.
     */
    public static String[] resourceNames;
    /**
     * Unit tables indexed by type - 500: spawnBoxes holds box x, y, w, h;
     * unitStatTable[unit][row][variantIndex] has speed in row 1, max hp in row 4, typeIndex in row
     * 5 and fireInterval in row 6.
     */
    public static byte[][] spawnBoxes;
    public static int[][][] unitStatTable;
    public static int nextIdA, nextIdB, nextIdC, nextIdD;
    /**
     * Unit frame sequences: spawnFrames[unit][0] idle, [1] attack, spawnWalkFrames[unit] walking;
     * unitPairs[unit][0] gives the skill variant.
     */
    public static byte[][][] spawnFrames;
    public static byte[][] spawnWalkFrames;
    public static byte[][] unitPairs;
    /**
     * Skill charges: 3 for a fresh unit, raised by pickup type 67 up to 6, and spent one per use
     * in setState state 7.
     */
    public int shots = 3;
    /**
     * Skill id handed to engine.triggerSkill when a charge is spent.
     */
    public int variant = 3;
    /**
     * Set to 0 for variant 0 and 8 for variant 6; other variants leave the previous value in
     * place.
     */
    public int tokenIcon;
    /**
     * Copy of a unit's hp taken on each update while the spawner's death sequence runs.
     */
    public int savedHp;
    public int maxHp;
    public int gold = 0;
    /**
     * Remaining lives; a knock-out subtracts one, and a value below zero keeps the unit out (state
     * 11, and stage 10 for the leader).
     */
    public int lives = 2;
    /**
     * Column read from the speed and max-hp rows of unitStatTable; initFromOwner starts it at 0.
     */
    public int variantIndex;
    /**
     * Row of animTable and animFrames for a unit's weapon; the unit's shotType is 100 plus this
     * value.
     */
    public int typeIndex;
    /**
     * Type number of the shots this sprite spawns from setState.
     */
    public int shotType;
    public PngImage[] shotSprites;
    /**
     * Weapon level: second index into animFrames, whose entries give damage at 0, range in tiles
     * at 1, pattern at 2 and the shot's frame at 3.
     */
    public int animStep;
    public int damage;
    /**
     * For shots: true when animTable[typeIndex][0] is 1. Such a shot flies on through actors it
     * damages instead of ending, and skips the actor it hit last.
     */
    public boolean isAerial;
    /**
     * On a shot, the actor it last damaged; update checks it so a piercing shot does not damage
     * the same actor on consecutive updates.
     */
    public StatTrack lastAttacker;
    /**
     * Value 2 makes a unit fire two parallel shots instead of one.
     */
    public int shotPattern;
    /**
     * Range in pixels, built as tiles * 32; a shot ends when it has covered this far on either
     * axis.
     */
    public int attackRange = 3;
    public static String spriteSheet;
    /**
     * animTable[typeIndex][0] equal to 1 marks piercing shots; animFrames[typeIndex][animStep]
     * holds the weapon values listed at animStep.
     */
    public static byte[][] animTable;
    public static byte[][][] animFrames;
    /**
     * Start pixel for a shot built with the six-argument constructor; -1 makes initFromOwner start
     * the shot on its owner.
     */
    public int originX = -1;
    public int originY = -1;
    /**
     * Box offset, box size and half frame size in world units (shifted left by 8), filled at the
     * end of initFromOwner so tryAttack can compare boxes against world positions.
     */
    public int boxXPx;
    public int boxYPx;
    public int boxWPx;
    public int boxHPx;
    public int halfWPx = -1;
    public int halfHPx = -1;
    /**
     * Drives the leader's respawn in updateMovement state 11: false while the knock-out effect
     * plays, true once the stage wait has been requested.
     */
    public boolean isWaiting = true;
    /**
     * Length of the active sequence; frameIndex wraps modulo this value, and setState sets it per
     * type.
     */
    public int seqLength = 1;
    /**
     * Pixel step between the four copies a type 101 trail draws, pointing against its flight:
     * facing right (2) gives jitterX -4, so copies sit 0, 4, 8 and 12 pixels behind the head.
     */
    public int jitterX = 0;
    public int jitterY = 0;
    /**
     * Facing at the start of update; steerTowardTarget falls back to it when it chooses no
     * direction.
     */
    public int lastDirection = -1;
    /**
     * Alternates the spawner's ring volley between directions 0, 2, 4, 6 and 1, 3, 5, 7.
     */
    public boolean straightVolley = false;

    /**
     * Types 20 to 95 pass true to the super constructor and skip initSprite, so they get none of
     * this class's setup; every other type is set up with source as its owner.
     */
    public StatTrack(final int type, final PngImage[] frames, final GameSprite source) {
        super(type, frames, type >= 20 && type < 96);
        if (type < 20 || type >= 96) this.initSprite(type, null, source);
    }

    /**
     * Builds a shot that starts at pixel x, y instead of on the actor; originX and originY have to
     * be set before initSprite so initFromOwner sees them.
     */
    public StatTrack(final int type, final PngImage[] frames, final StatTrack actor, final int x, final int y, final int terr) {
        super(type, frames, false);
        this.originX = x;
        this.originY = y;
        this.initSprite(type, null, actor);
    }

    /**
     * Sets up frames, stats and visibility for a new sprite; callers pass null for frames, and it
     * is filled here for units and for actor types 8, 11, 13, 18 and 19.
     */
    public final void initSprite(final int type, PngImage[] frames, final GameSprite source) {
        // State 99 marks the sprite dead first; because it differs from any later state, the
        // setState calls inside initFromOwner count as a change and revive it.
        this.setState(99);
        super.keepAlive = false;
        if (type >= 500 && type <= 505) {
            // Loads the resource index so the PngImage below can read the unit's sheet.
            GameScreen.loadResourceIndex("/res_1.bin");
            // Frame sheets for 500 to 505 come from the resource file and are cut using the
            // engine's spawnTable sizes for that type. The file is closed again right after.
            frames = new PngImage(StatTrack.resourceNames[type - 500]).split(GameSprite.engine.unitStats[type - 500][0], GameSprite.engine.unitStats[type - 500][1]);
            GameScreen.closeResource(true);
        }
        else if (type >= 0 && type <= 19) {
            // Type 0 matches no case and keeps the frames passed to the super constructor.
            switch (type) {
                case 8: {
                    frames = GameSprite.engine.spriteSheets[2];
                    break;
                }
                case 11: {
                    frames = GameSprite.engine.spriteSheets[3];
                    break;
                }
                case 13: {
                    frames = GameSprite.engine.spriteSheets[4];
                    break;
                }
                case 18: {
                    frames = GameSprite.engine.spriteSheets[5];
                    break;
                }
                case 19: {
                    frames = GameSprite.engine.spriteSheets[6];
                    break;
                }
            }
        }
        // The frames parameter only replaces the frames given to the super constructor for the
        // types loaded or picked above. For every other type it is null and the constructor's
        // frames stay.
        if (frames != null) {
            this.frames = frames;
            // Frame size is read from frame 0 and used for the whole sheet; the halves are used to
            // centre the sprite on its position.
            super.frameWidth = this.frames[0].width;
            super.frameHeight = this.frames[0].height;
            super.halfWidth = (short) (super.frameWidth >> 1);
            super.halfHeight = (short) (super.frameHeight >> 1);
        }
        super.frameIndex = 0;
        // initFromOwner sets speed, so halfSpeed can be derived only after it returns.
        this.initFromOwner(source);
        this.halfSpeed = this.speed >> 1;
        super.lastFrame = -1;
        super.lastAnim = -1;
        // Pixel position from the world position set in initFromOwner, needed by the visibility
        // test below.
        super.pixelX = super.worldX >> 8;
        super.pixelY = super.worldY >> 8;
        // This is the same visibility test as in update(). The view is treated as 240 pixels wide
        // and viewHeight tall from the camera origin, and a sprite counts as on screen if any part
        // of its frame is inside.
        if (super.pixelX + super.halfWidth >= GameSprite.cameraX && super.pixelY + super.halfHeight >= GameSprite.cameraY && super.pixelX - super.halfWidth <= GameSprite.cameraX + 240 && super.pixelY - super.halfHeight <= GameSprite.cameraY + GameSprite.engine.gameAreaHeight) {
            super.onScreen = true;
        }
        else {
            super.onScreen = false;
        }
    }

    /**
     * Reloads max hp and speed for the current variantIndex without touching hp, so damage already
     * taken stays.
     */
    public final void refresh() {
        this.maxHp = StatTrack.unitStatTable[super.type - 500][4][this.variantIndex];
        this.speedPixels = (this.speed = StatTrack.unitStatTable[super.type - 500][1][this.variantIndex]) >> 8;
    }

    /**
     * Writes eight ints in the order type, variantIndex, animStep, hp, lives, score, gold, shots
     * and returns the same values; readStats and loadStats rely on this order.
     */
    public final int[] writeStats(final DataOutputStream out) throws IOException {
        final int[] array = new int[8];
        out.writeInt(array[0] = super.type);
        out.writeInt(array[1] = this.variantIndex);
        out.writeInt(array[2] = this.animStep);
        out.writeInt(array[3] = this.hp);
        out.writeInt(array[4] = this.lives);
        out.writeInt(array[5] = super.score);
        out.writeInt(array[6] = this.gold);
        out.writeInt(array[7] = this.shots);
        return array;
    }

    /**
     * Reads the eight ints writeStats wrote, in the same order, without applying them; a stream
     * that ends early raises the IOException from DataInputStream.
     */
    public static final int[] readStats(final DataInputStream in) throws IOException {
        final int[] array = new int[8];
        array[0] = in.readInt();
        array[1] = in.readInt();
        array[2] = in.readInt();
        array[3] = in.readInt();
        array[4] = in.readInt();
        array[5] = in.readInt();
        array[6] = in.readInt();
        array[7] = in.readInt();
        return array;
    }

    /**
     * Applies a readStats record to a unit: table values are looked up for the saved type and
     * variant first, then the saved hp, lives, score, gold and shots overwrite them.
     */
    public final void loadStats(final int[] data) {
        // Type goes first because the unit tables below are indexed by type - 500.
        super.type = (short) data[0];
        this.variantIndex = data[1];
        this.maxHp = this.hp = StatTrack.unitStatTable[super.type - 500][4][this.variantIndex];
        this.speedPixels = (this.speed = StatTrack.unitStatTable[super.type - 500][1][this.variantIndex]) >> 8;
        this.animStep = data[2];
        // These three lookups use typeIndex as it stands before it is reloaded from unitStatTable
        // further down.
        this.damage = StatTrack.animFrames[this.typeIndex][this.animStep][0];
        this.attackRange = StatTrack.animFrames[this.typeIndex][this.animStep][1] * 32;
        this.shotPattern = StatTrack.animFrames[this.typeIndex][this.animStep][2];
        // Saved hp replaces the maximum set above; it is not compared with maxHp here.
        this.hp = data[3];
        this.lives = data[4];
        super.score = data[5];
        this.gold = data[6];
        this.shots = data[7];
        super.boxX = StatTrack.spawnBoxes[super.type - 500][0];
        super.boxY = StatTrack.spawnBoxes[super.type - 500][1];
        super.boxW = StatTrack.spawnBoxes[super.type - 500][2];
        super.boxH = StatTrack.spawnBoxes[super.type - 500][3];
        super.direction = 2;
        // Start position in world units: 20480 >> 8 = 80 and 30720 >> 8 = 120 pixels, facing
        // right.
        super.worldX = 20480;
        super.worldY = 30720;
        this.fireInterval = StatTrack.unitStatTable[super.type - 500][6][0];
        this.isFriendly = true;
        this.typeIndex = StatTrack.unitStatTable[super.type - 500][5][0];
        this.shotType = 100 + this.typeIndex;
        this.variant = StatTrack.unitPairs[super.type - 500][0];
        switch (this.variant) {
            case 0: {
                this.tokenIcon = 0;
                break;
            }
            case 6: {
                this.tokenIcon = 8;
                break;
            }
        }
        super.animState = 0;
        this.idleFrames = StatTrack.spawnFrames[super.type - 500][0];
        this.attackFrames = StatTrack.spawnFrames[super.type - 500][1];
        this.moveFrames = StatTrack.spawnWalkFrames[super.type - 500];
        // A negative life count loads the unit as out for good: state 11, retired, dead, hidden,
        // hp -1, and the final setState(0) is skipped.
        if (this.lives < 0) {
            this.setState(11);
            this.retired = true;
            super.dead = true;
            super.onScreen = false;
            this.hp = -1;
            return;
        }
        this.setState(0);
    }

    /**
     * Seeds a new sprite from the tables and from owner, the sprite that caused it; owner must be
     * non-null for the types handled here, and the shot types cast it to StatTrack.
     */
    public final void initFromOwner(final GameSprite owner) {
        switch (super.type) {
            // Types 0, 8 and 18 are marked friendly and then fall through into the setup shared
            // with 11 and 13.
            case 0:
            case 8:
            case 18: {
                this.isFriendly = true;
            }
            case 11:
            case 13: {
                // kind maps the type to a table row: 8 to 2, 11 to 3, 13 to 4, 18 to 5; type 0
                // keeps row 0.
                short kind = super.type;
                switch (super.type) {
                    case 8: {
                        kind = 2;
                        break;
                    }
                    case 11: {
                        kind = 3;
                        break;
                    }
                    case 13: {
                        kind = 4;
                        break;
                    }
                    case 18: {
                        kind = 5;
                        break;
                    }
                }
                this.speedPixels = (this.speed = StatTrack.stats[kind][0]) >> 8;
                super.boxX = StatTrack.hitBoxes[kind][0];
                super.boxY = StatTrack.hitBoxes[kind][1];
                super.boxW = StatTrack.hitBoxes[kind][2];
                super.boxH = StatTrack.hitBoxes[kind][3];
                super.worldX = owner.worldX;
                super.worldY = owner.worldY;
                super.terrain = owner.terrain;
                this.idleFrames = StatTrack.frameSets[kind][0];
                this.attackFrames = StatTrack.frameSets[kind][1];
                this.moveFrames = StatTrack.walkFrameSets[kind];
                this.framesPerDir = this.moveFrames.length;
                // A negative owner facing gives a random direction from
                // GameScreen.randomNonNegative(8).
                super.direction = ((owner.direction < 0) ? GameScreen.randomNonNegative(8) : owner.direction);
                // Zero or negative table hp becomes -1, which the shot code in update treats as
                // not damageable.
                this.hp = ((StatTrack.stats[kind][2] > 0) ? StatTrack.stats[kind][2] : -1);
                this.damage = StatTrack.stats[kind][4];
                // Range is stored in tiles of 32 pixels, so a table value of 3 gives 96 pixels.
                this.attackRange = StatTrack.stats[kind][5] * 32;
                // Type 18 detects and reaches exactly as far as it shoots.
                if (super.type == 18) {
                    this.size = (short) this.attackRange;
                    this.reachPx = this.size << 8;
                }
                // Friendly actors get ammo frames here; the others keep shotSprites null.
                this.shotType = 120;
                if (this.isFriendly) {
                    this.shotSprites = GameSprite.engine.ammoFramesA;
                }
                this.fireInterval = StatTrack.stats[kind][6];
                this.cooldown = StatTrack.stats[kind][7];
                super.animState = 1;
                // Points that move to whoever destroys this actor.
                if (this.isFriendly) {
                    super.score = 80;
                }
                else {
                    super.score = 60;
                }
                // Frames for the type 99 effect left when this actor is destroyed.
                this.spawnSprites = ((super.type != 13) ? GameSprite.engine.explosionFrames : GameSprite.engine.specialWeaponBadges);
                // Spawned on top of another sprite: a type 99 effect replaces it at once and the
                // actor is marked dead.
                if (this.findBlocker(0, 0, false) != null) {
                    new StatTrack(99, this.spawnSprites, this);
                    this.setState(99);
                }
                else {
                    this.setState(1);
                }
                break;
            }
            case 19: {
                // Type 19 has zero speed and reads row 6 of every actor table.
                this.speedPixels = 0;
                this.speed = 0;
                super.boxX = StatTrack.hitBoxes[6][0];
                super.boxY = StatTrack.hitBoxes[6][1];
                super.boxW = StatTrack.hitBoxes[6][2];
                super.boxH = StatTrack.hitBoxes[6][3];
                super.worldX = owner.worldX;
                super.worldY = owner.worldY;
                super.terrain = owner.terrain;
                this.idleFrames = StatTrack.frameSets[6][0];
                this.attackFrames = StatTrack.frameSets[6][1];
                this.moveFrames = StatTrack.walkFrameSets[6];
                this.framesPerDir = 0;
                super.direction = ((owner.direction < 0) ? GameScreen.randomNonNegative(8) : owner.direction);
                // hp is the table value times 20 ((x << 2) * 5), so a table value of 10 becomes
                // 200.
                this.hp = (StatTrack.stats[6][2] << 2) * 5;
                this.damage = StatTrack.stats[6][4];
                this.attackRange = StatTrack.stats[6][5] * 32;
                this.shotType = 120;
                this.fireInterval = StatTrack.stats[6][6];
                this.cooldown = StatTrack.stats[6][7];
                super.animState = 1;
                this.isFriendly = true;
                super.score = 800;
                this.spawnSprites = GameSprite.engine.explosionFrames;
                if (this.findBlocker(0, 0, false) != null) {
                    new StatTrack(99, this.spawnSprites, this);
                    this.setState(99);
                    break;
                }
                this.setState(0);
                break;
            }
            case 96:
            case 97:
            case 98: {
                // Effects have no box and sit where their owner is; state 98 plays them through
                // once.
                this.speedPixels = 0;
                this.speed = 0;
                super.boxX = 0;
                super.boxY = 0;
                super.boxW = 0;
                super.boxH = 0;
                super.worldX = owner.worldX;
                super.worldY = owner.worldY;
                super.terrain = owner.terrain;
                this.framesPerDir = 0;
                this.setState(98);
                super.direction = 0;
                // Only owners with keepAlive false are cast to StatTrack. Other owners count as not
                // aerial.
                StatTrack sourceActor = !owner.keepAlive ? (StatTrack) owner : null;
                // The owner is recycled unless it is one of the two units, has type 35, or is a
                // StatTrack with isAerial set.
                if (owner != GameSprite.engine.leftUnit && owner != GameSprite.engine.rightUnit && owner.type != 35 && (sourceActor == null || !sourceActor.isAerial)) {
                    addToRecycle(owner);
                }
                // findBlocker skips sprites whose visible flag is false, so effects are not found
                // as blockers.
                super.visible = false;
                super.animState = 4;
                this.isNew = false;
                break;
            }
            case 99: {
                this.speedPixels = 0;
                this.speed = 0;
                super.boxX = 0;
                super.boxY = 0;
                super.boxW = 0;
                super.boxH = 0;
                super.worldX = owner.worldX;
                super.worldY = owner.worldY;
                super.terrain = owner.terrain;
                this.framesPerDir = 0;
                this.setState(98);
                super.direction = 0;
                // Type 99 keeps owners of type 19 and 35; other owners are recycled.
                if (owner.type != 19 && owner.type != 35) {
                    addToRecycle(owner);
                }
                super.visible = false;
                super.animState = 4;
                this.isNew = false;
                break;
            }
            case 100:
            case 102:
            case 103:
            case 104: {
                // Shot speed: speedPixels from GameScreen.clampToMinOne(10), and speed is that
                // value in world units.
                this.speed = (this.speedPixels = GameScreen.clampToMinOne(10)) << 8;
                super.boxX = 0;
                super.boxY = 0;
                super.boxW = GameScreen.clampToMinOne(8);
                super.boxH = GameScreen.clampToMinOne(8);
                // originX of -1 means no explicit start point, so the shot starts on its owner.
                if (this.originX != -1) {
                    super.worldX = this.originX << 8;
                    super.worldY = this.originY << 8;
                }
                else {
                    super.worldX = owner.worldX;
                    super.worldY = owner.worldY;
                }
                // Offsets the start toward the owner's facing by its halfWidth and halfHeight,
                // added to the world coordinates as they are.
                if (owner.direction == 2) {
                    super.worldX += owner.halfWidth;
                }
                else if (owner.direction == 3) {
                    super.worldX += owner.halfWidth;
                    super.worldY += owner.halfHeight;
                }
                else if (owner.direction == 4) {
                    super.worldY += owner.halfHeight;
                }
                else if (owner.direction == 5) {
                    super.worldX -= owner.halfWidth;
                    super.worldY += owner.halfHeight;
                }
                else if (owner.direction == 6) {
                    super.worldX -= owner.halfWidth;
                }
                else if (owner.direction == 7) {
                    super.worldX -= owner.halfWidth;
                    super.worldY -= owner.halfHeight;
                }
                else if (owner.direction == 0) {
                    super.worldY -= owner.halfHeight;
                }
                else if (owner.direction == 1) {
                    super.worldX += owner.halfWidth;
                    super.worldY -= owner.halfHeight;
                }
                // prevScreenX and prevScreenY start equal to the start pixel, so the range count
                // begins at zero.
                this.prevScreenX = (short) (super.pixelX = super.worldX >> 8);
                this.prevScreenY = (short) (super.pixelY = super.worldY >> 8);
                super.tileCol = (short) (super.pixelX / 32);
                super.tileRow = (short) (super.pixelY / 32);
                this.distX = 0;
                this.distY = 0;
                super.terrain = owner.terrain;
                super.direction = owner.direction;
                this.isNew = false;
                this.isAttacker = true;
                // The owner has to be a StatTrack here, since the shot copies its weapon values
                // from it.
                final StatTrack ownerActor = (StatTrack) owner;
                this.damage = ownerActor.damage;
                this.attackRange = ownerActor.attackRange;
                this.animStep = ownerActor.animStep;
                this.shotPattern = ownerActor.shotPattern;
                this.isAerial = (StatTrack.animTable[ownerActor.typeIndex][0] == 1);
                // A one-entry sequence holding the frame named by animFrames entry 3.
                this.moveFrames = new byte[] { StatTrack.animFrames[ownerActor.typeIndex][this.animStep][3] };
                this.framesPerDir = this.moveFrames.length;
                this.setState(1);
                // A shot's target is its owner: the sprite credited with hits and kills, and whose
                // state 3 ends the shot.
                super.target = ownerActor;
                super.visible = false;
                super.animState = 2;
                this.spawnSprites = GameSprite.engine.specialWeaponIcons;
                break;
            }
            case 101: {
                this.speed = (this.speedPixels = GameScreen.clampToMinOne(10)) << 8;
                super.boxX = 0;
                super.boxY = 0;
                super.boxW = GameScreen.clampToMinOne(8);
                super.boxH = GameScreen.clampToMinOne(8);
                if (this.originX != -1) {
                    super.worldX = this.originX << 8;
                    super.worldY = this.originY << 8;
                }
                else {
                    super.worldX = owner.worldX;
                    super.worldY = owner.worldY;
                }
                // Trails start a further 5120 world units (20 pixels) out and set jitter against
                // the facing so the drawn copies trail behind the head.
                if (owner.direction == 2) {
                    super.worldX += owner.halfWidth + 5120;
                    this.jitterX = -4;
                }
                else if (owner.direction == 3) {
                    super.worldX += owner.halfWidth + 5120;
                    super.worldY += owner.halfHeight + 5120;
                    this.jitterX = -4;
                    this.jitterY = -4;
                }
                else if (owner.direction == 4) {
                    super.worldY += owner.halfHeight + 5120;
                    this.jitterY = -4;
                }
                else if (owner.direction == 5) {
                    super.worldX -= owner.halfWidth + 5120;
                    super.worldY += owner.halfHeight + 5120;
                    this.jitterX = 4;
                    this.jitterY = -4;
                }
                else if (owner.direction == 6) {
                    super.worldX -= owner.halfWidth + 5120;
                    this.jitterX = 4;
                }
                else if (owner.direction == 7) {
                    super.worldX -= owner.halfWidth + 5120;
                    super.worldY -= owner.halfHeight + 5120;
                    this.jitterX = 4;
                    this.jitterY = 4;
                }
                else if (owner.direction == 0) {
                    super.worldY -= owner.halfHeight + 5120;
                    this.jitterY = 4;
                }
                else if (owner.direction == 1) {
                    super.worldX += owner.halfWidth + 5120;
                    super.worldY -= owner.halfHeight + 5120;
                    this.jitterX = -4;
                    this.jitterY = 4;
                }
                final StatTrack ownerActor = (StatTrack) owner;
                super.target = ownerActor;
                this.prevScreenX = (short) (super.pixelX = super.worldX >> 8);
                this.prevScreenY = (short) (super.pixelY = super.worldY >> 8);
                super.tileCol = (short) (super.pixelX / 32);
                super.tileRow = (short) (super.pixelY / 32);
                super.terrain = ownerActor.terrain;
                super.direction = ownerActor.direction;
                this.isNew = false;
                this.isAttacker = true;
                this.typeIndex = ownerActor.typeIndex;
                this.damage = ownerActor.damage;
                this.attackRange = ownerActor.attackRange;
                this.animStep = ownerActor.animStep;
                this.shotPattern = ownerActor.shotPattern;
                this.isAerial = (StatTrack.animTable[ownerActor.typeIndex][0] == 1);
                // Shot-frame and effect setup is skipped when the owner is itself type 101.
                if (ownerActor.type != super.type) {
                    this.moveFrames = new byte[] { StatTrack.animFrames[ownerActor.typeIndex][this.animStep][3] };
                    this.spawnSprites = GameSprite.engine.specialWeaponIcons;
                    this.distX = 0;
                    this.distY = 0;
                }
                this.framesPerDir = this.moveFrames.length;
                this.setState(1);
                super.visible = false;
                super.animState = 2;
                break;
            }
            case 106: {
                this.speed = (this.speedPixels = GameScreen.clampToMinOne(10)) << 8;
                super.boxX = 0;
                super.boxY = 0;
                super.boxW = GameScreen.clampToMinOne(8);
                super.boxH = GameScreen.clampToMinOne(8);
                // Start is the owner's position offset toward its facing by its halfWidth and
                // halfHeight in world units; originX is not consulted for this type.
                if (owner.direction == 2) {
                    super.worldX = owner.worldX + owner.halfWidth;
                    super.worldY = owner.worldY;
                }
                else if (owner.direction == 3) {
                    super.worldX = owner.worldX + owner.halfWidth;
                    super.worldY = owner.worldY + owner.halfHeight;
                }
                else if (owner.direction == 4) {
                    super.worldX = owner.worldX;
                    super.worldY = owner.worldY + owner.halfHeight;
                }
                else if (owner.direction == 5) {
                    super.worldX = owner.worldX - owner.halfWidth;
                    super.worldY = owner.worldY + owner.halfHeight;
                }
                else if (owner.direction == 6) {
                    super.worldX = owner.worldX - owner.halfWidth;
                    super.worldY = owner.worldY;
                }
                else if (owner.direction == 7) {
                    super.worldX = owner.worldX - owner.halfWidth;
                    super.worldY = owner.worldY - owner.halfHeight;
                }
                else if (owner.direction == 0) {
                    super.worldX = owner.worldX;
                    super.worldY = owner.worldY - owner.halfHeight;
                }
                else if (owner.direction == 1) {
                    super.worldX = owner.worldX + owner.halfWidth;
                    super.worldY = owner.worldY - owner.halfHeight;
                }
                this.prevScreenX = (short) (super.pixelX = super.worldX >> 8);
                this.prevScreenY = (short) (super.pixelY = super.worldY >> 8);
                super.tileCol = (short) (super.pixelX / 32);
                super.tileRow = (short) (super.pixelY / 32);
                this.distX = (this.distY = 0);
                super.terrain = owner.terrain;
                super.direction = owner.direction;
                this.isNew = false;
                this.isAttacker = true;
                final StatTrack ownerActor = (StatTrack) owner;
                this.damage = ownerActor.damage;
                this.attackRange = ownerActor.attackRange;
                this.animStep = ownerActor.animStep;
                this.isAerial = (StatTrack.animTable[ownerActor.typeIndex][0] == 1);
                // The sequence plays frames 0 to frames.length - 1 in order.
                this.moveFrames = new byte[super.frames.length];
                for (int i = 0; i < this.moveFrames.length; ++i) {
                    this.moveFrames[i] = (byte) i;
                }
                this.framesPerDir = this.moveFrames.length;
                // Animation steps once 2 frames have passed.
                this.fireInterval = 2;
                this.setState(1);
                super.target = ownerActor;
                super.visible = false;
                super.animState = 2;
                this.spawnSprites = GameSprite.engine.specialWeaponBadges;
                break;
            }
            case 120:
            case 121: {
                // Type 120 moves clampToMinOne(4) pixels per step and 121 clampToMinOne(3).
                if (super.type == 120) {
                    this.speed = (this.speedPixels = GameScreen.clampToMinOne(4)) << 8;
                }
                else if (super.type == 121) {
                    this.speed = (this.speedPixels = GameScreen.clampToMinOne(3)) << 8;
                }
                super.boxX = GameScreen.clampToMinOne(7);
                super.boxY = GameScreen.clampToMinOne(3);
                super.boxW = GameScreen.clampToMinOne(8);
                super.boxH = GameScreen.clampToMinOne(8);
                super.worldX = owner.worldX;
                super.worldY = owner.worldY;
                this.prevScreenX = (short) (super.pixelX = super.worldX >> 8);
                this.prevScreenY = (short) (super.pixelY = super.worldY >> 8);
                super.tileCol = (short) (super.pixelX / 32);
                super.tileRow = (short) (super.pixelY / 32);
                this.distX = (this.distY = 0);
                super.terrain = owner.terrain;
                super.direction = owner.direction;
                this.isNew = false;
                this.isAttacker = true;
                this.damage = ((StatTrack) owner).damage;
                this.attackRange = ((StatTrack) owner).attackRange;
                this.moveFrames = new byte[super.frames.length];
                for (int i = 0; i < super.frames.length; ++i) {
                    this.moveFrames[i] = (byte) i;
                }
                this.fireInterval = 2;
                this.setState(1);
                super.visible = true;
                // animState 3 marks an enemy shot: findBlocker matches it against units and their
                // shots, and update sends its hits through the non-player branch.
                super.animState = 3;
                this.spawnSprites = GameSprite.engine.specialWeaponBadges;
                break;
            }
            case 500:
            case 501: case 502: case 503: case 504: case 505: {
                // targetUnit stays null when engine.leftUnit is null at this point.
                if (GameSprite.engine.leftUnit != null) {
                    this.targetUnit = GameSprite.engine.leftUnit;
                }
                this.variantIndex = 0;
                super.score = 0;
                this.speedPixels = (this.speed = StatTrack.unitStatTable[super.type - 500][1][this.variantIndex]) >> 8;
                super.boxX = StatTrack.spawnBoxes[super.type - 500][0];
                super.boxY = StatTrack.spawnBoxes[super.type - 500][1];
                super.boxW = StatTrack.spawnBoxes[super.type - 500][2];
                super.boxH = StatTrack.spawnBoxes[super.type - 500][3];
                super.direction = 2;
                // Same start as loadStats: pixel 80, 120, facing right.
                super.worldX = 20480;
                super.worldY = 30720;
                this.fireInterval = StatTrack.unitStatTable[super.type - 500][6][0];
                this.isFriendly = true;
                this.typeIndex = StatTrack.unitStatTable[super.type - 500][5][0];
                this.shotType = 100 + this.typeIndex;
                this.animStep = 0;
                this.damage = StatTrack.animFrames[this.typeIndex][this.animStep][0];
                this.attackRange = StatTrack.animFrames[this.typeIndex][this.animStep][1] * 32;
                this.shotPattern = StatTrack.animFrames[this.typeIndex][this.animStep][2];
                this.variant = StatTrack.unitPairs[super.type - 500][0];
                // A fresh unit starts with 3 skill charges and weapon level 0.
                this.shots = 3;
                switch (this.variant) {
                    case 0: {
                        this.tokenIcon = 0;
                        break;
                    }
                    case 6: {
                        this.tokenIcon = 8;
                        break;
                    }
                }
                this.maxHp = this.hp = StatTrack.unitStatTable[super.type - 500][4][this.variantIndex];
                super.animState = 0;
                this.idleFrames = StatTrack.spawnFrames[super.type - 500][0];
                this.attackFrames = StatTrack.spawnFrames[super.type - 500][1];
                this.moveFrames = StatTrack.spawnWalkFrames[super.type - 500];
                // Unit sheets hold 3 frames per facing.
                this.framesPerDir = 3;
                this.setState(0);
                break;
            }
        }
        // World-unit copies used by tryAttack, computed after the switch so they match the box
        // just set.
        this.halfWPx = super.halfWidth << 8;
        this.halfHPx = super.halfHeight << 8;
        this.boxXPx = super.boxX << 8;
        this.boxYPx = super.boxY << 8;
        this.boxWPx = super.boxW << 8;
        this.boxHPx = super.boxH << 8;
    }

    /**
     * Draws the current frame centred on pixelX, pixelY, shifted by the camera and the given
     * offset, picking a per-facing frame for directional types.
     */
    public final void paintSprite(final Graphics gfx, final int offsetX, final int offsetY) {
        // keepAlive sprites are drawn by GameSprite.
        if (super.keepAlive) { super.paintSprite(gfx, offsetX, offsetY); return; }
        // An exception while drawing, such as a frame index outside the sheet, is caught and that
        // sprite is skipped for this frame.
        try {
            // Dead sprites are not drawn.
            if (!super.dead) {
                switch (super.type) {
                    case 0:
                    case 8:
                    case 13:
                    case 18:
                    case 96:
                    case 97:
                    case 100:
                    case 102:
                    case 500:
                    case 501: case 502: case 503: case 504: case 505: {
                        // Directional types: frame = direction * framesPerDir + current sequence
                        // entry; a null sequence draws nothing.
                        if (super.frameSequence != null) {
                            super.frames[super.direction * this.framesPerDir + super.frameSequence[super.frameIndex]].draw(gfx, super.pixelX - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY - super.halfHeight - GameSprite.cameraY + offsetY);
                        }
                        break;
                    }
                    case 11:
                    case 19:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 120:
                    case 121: {
                        // Non-directional types index the sheet by the sequence entry alone.
                        if (super.frameSequence != null) {
                            super.frames[super.frameSequence[super.frameIndex]].draw(gfx, super.pixelX - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY - super.halfHeight - GameSprite.cameraY + offsetY);
                        }
                        break;
                    }
                    case 98: {
                        // Effect 98 steps through frames by frameIndex with no sequence and is
                        // placed with a fixed 8-pixel offset instead of the half size.
                        super.frames[super.direction * this.framesPerDir + super.frameIndex].draw(gfx, super.pixelX - 8 - GameSprite.cameraX + offsetX, super.pixelY - 8 - GameSprite.cameraY + offsetY);
                        break;
                    }
                    case 101: {
                        // Type 101 draws four copies, 0 to 3 jitter steps back from the head.
                        if (super.frameSequence != null) {
                            super.frames[super.frameSequence[super.frameIndex]].draw(gfx, super.pixelX - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY - super.halfHeight - GameSprite.cameraY + offsetY);
                            super.frames[super.frameSequence[super.frameIndex]].draw(gfx, super.pixelX + this.jitterX - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY + this.jitterY - super.halfHeight - GameSprite.cameraY + offsetY);
                            super.frames[super.frameSequence[super.frameIndex]].draw(gfx, super.pixelX + (this.jitterX << 1) - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY + (this.jitterY << 1) - super.halfHeight - GameSprite.cameraY + offsetY);
                            super.frames[super.frameSequence[super.frameIndex]].draw(gfx, super.pixelX + this.jitterX * 3 - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY + this.jitterY * 3 - super.halfHeight - GameSprite.cameraY + offsetY);
                        }
                        break;
                    }
                    default: {
                        // Other types index a directional sheet by frameIndex directly.
                        super.frames[super.direction * this.framesPerDir + super.frameIndex].draw(gfx, super.pixelX - super.halfWidth - GameSprite.cameraX + offsetX, super.pixelY - super.halfHeight - GameSprite.cameraY + offsetY);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Per-frame step for this sprite, dispatched on its type, followed by the shared pixel, tile
     * and visibility refresh.
     */
    public final void update() throws Exception {
        // keepAlive sprites run the GameSprite update.
        if (super.keepAlive) { super.update(); return; }
        // State 99 sprites are dead and waiting to be recycled.
        if (super.state == 99) {
            return;
        }
        // Records the starting facing and position; the end block compares against savedX, savedY
        // to decide whether pixel and tile values need recomputing.
        this.lastDirection = super.direction;
        int savedX = super.worldX;
        int savedY = super.worldY;
        switch (super.type) {
            case 0:
            case 8:
            case 11:
            case 13:
            case 18:
            case 19: {
                // While engine.stunActive is set, actors neither plan nor move.
                if (!GameSprite.engine.stunActive) {
                    this.updateBehavior();
                    this.updateAction();
                }
                break;
            }
            case 96:
            case 97:
            case 98:
            case 99: {
                // Effects in state 98 advance a frame once 3 frames have passed and end on any
                // update where frameIndex reads 0 after that step, so a 3-frame effect shows
                // frames 0, 1, 2 before the wrap ends it.
                if (super.state == 98) {
                    if (GameScreen.frameCounter - super.lastFrameTime >= 3) {
                        super.frameIndex = (super.frameIndex + 1) % this.seqLength;
                        super.lastFrameTime = GameScreen.frameCounter;
                    }
                    if (super.frameIndex == 0) {
                        this.setState(99);
                        addToRecycle(this);
                    }
                    break;
                }
                // An effect not in state 98 is removed at once.
                this.setState(99);
                addToRecycle(this);
                break;
            }
            case 101:
            case 105: {
                // Trails: a segment in state 3 ends its whole group; otherwise a segment whose
                // target has the same type copies that target's state.
                if (super.state == 3 && super.group != null) {
                    for (int i = 0; i < super.group.length; ++i) {
                        if (super.group[i] != null) {
                            super.group[i].setState(3);
                        }
                    }
                }
                else if (super.target != null && super.target.type == super.type) {
                    this.setState(super.target.state);
                }
                // A null, ended or dead group member ends this segment too.
                if (super.state != 3 && super.group != null) {
                    for (int i = 0; i < super.group.length; ++i) {
                        if (super.group[i] == null || super.group[i].state == 3 || super.group[i].dead) {
                            this.setState(3);
                            return;
                        }
                    }
                }
            }
            // fall through: trails also end when the level is finishing
            case 120:
            case 121: {
                // The level's retreat mode ends shots of these types.
                if (GameSprite.engine.retreatModeFlag) {
                    this.setState(3);
                }
            }
            case 100:
            case 102:
            case 103:
            case 104:
            case 106: {
                // An ended shot leaves an impact effect when it has effect frames, then removes
                // itself.
                if (super.state == 3) {
                    if (this.spawnSprites != null) {
                        new StatTrack(98, this.spawnSprites, this);
                    }
                    this.setState(99);
                    addToRecycle(this);
                }
                else if (super.state == 1) {
                    savedX = super.worldX;
                    savedY = super.worldY;
                    int nx = super.worldX;
                    int ny = super.worldY;
                    // Adds the pixels moved since the last update to each axis.
                    if (this.prevScreenX != super.pixelX) {
                        this.distX += Math.abs(this.prevScreenX - super.pixelX);
                        this.prevScreenX = (short) super.pixelX;
                    }
                    if (this.prevScreenY != super.pixelY) {
                        this.distY += Math.abs(this.prevScreenY - super.pixelY);
                        this.prevScreenY = (short) super.pixelY;
                    }
                    // The range check runs before this update's move: with attackRange 96 and 10
                    // pixels per step, distX reads 100 on the eleventh update and the shot ends
                    // there.
                    if (this.distX >= this.attackRange || this.distY >= this.attackRange || (super.target != null && super.target.state == 3)) {
                        this.setState(3);
                        return;
                    }
                    // Shots with more than one frame step their sequence once fireInterval frames
                    // have passed.
                    if (this.seqLength > 1 && GameScreen.frameCounter - super.lastFrameTime >= this.fireInterval) {
                        super.frameIndex = (super.frameIndex + 1) % this.seqLength;
                        super.lastFrameTime = GameScreen.frameCounter;
                    }
                    // The shot moves a full step while nx, ny probe half a step from where it
                    // started.
                    switch (super.direction) {
                        case 0: {
                            super.worldY -= this.speed;
                            ny -= this.halfSpeed;
                            break;
                        }
                        case 1: {
                            super.worldX += this.speed;
                            nx += this.halfSpeed;
                            super.worldY -= this.speed;
                            ny -= this.halfSpeed;
                            break;
                        }
                        case 2: {
                            super.worldX += this.speed;
                            nx += this.halfSpeed;
                            break;
                        }
                        case 3: {
                            super.worldX += this.speed;
                            nx += this.halfSpeed;
                            super.worldY += this.speed;
                            ny += this.halfSpeed;
                            break;
                        }
                        case 4: {
                            super.worldY += this.speed;
                            ny += this.halfSpeed;
                            break;
                        }
                        case 5: {
                            super.worldX -= this.speed;
                            nx -= this.halfSpeed;
                            super.worldY += this.speed;
                            ny += this.halfSpeed;
                            break;
                        }
                        case 6: {
                            super.worldX -= this.speed;
                            nx -= this.halfSpeed;
                            break;
                        }
                        case 7: {
                            super.worldX -= this.speed;
                            nx -= this.halfSpeed;
                            super.worldY -= this.speed;
                            ny -= this.halfSpeed;
                            break;
                        }
                    }
                    GameSprite other;
                    // With a speed of 1280 (5 pixels) or more, findBlocker also tests the box at
                    // the half-step point; a wall under the moved box counts as a hit as well.
                    if ((other = this.findBlocker(nx, ny, this.speed >= 1280)) != null || GameSprite.engine.getEntityCollisionMask(this) != 0) {
                        // animState 2 marks a unit's shot; enemy shots take the else branch
                        // further down.
                        if (super.animState == 2) {
                            if (other != null) {
                                // A normal shot ends on the first sprite it hits; a piercing one
                                // carries on.
                                if (!this.isAerial) {
                                    this.setState(3);
                                }
                                // Actors (animState 1) are damaged; a piercing shot skips the
                                // actor it damaged last.
                                if (other.animState == 1 && ((this.isAerial && this.lastAttacker != other) || !this.isAerial)) {
                                    final StatTrack hitUnit = (StatTrack) other;
                                    // hp -1 marks an actor that shots do not damage, though it is
                                    // still pushed back below.
                                    if (other.hp != -1) {
                                        if (this.isAerial && this.spawnSprites != null) {
                                            new StatTrack(98, this.spawnSprites, this);
                                        }
                                        super.target.successes++;
                                        this.lastAttacker = hitUnit;
                                        // Damage is applied, and at zero or below the actor is
                                        // ended and its score moves to the shooter.
                                        other.hp -= this.damage;
                                        if (other.hp <= 0) {
                                            other.setState(3);
                                            super.target.score += other.score;
                                            other.score = 0;
                                            super.target.kills++;
                                        }
                                    }
                                    // Except types 18 and 19, the hit actor is pushed half its own
                                    // speed along the shot's flight and put back if that lands it
                                    // in a wall.
                                    if (other.type != 19 && other.type != 18) {
                                        final int otherX = other.worldX;
                                        final int otherY = other.worldY;
                                        switch (super.direction) {
                                            case 0: {
                                                other.worldY -= hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 1: {
                                                other.worldX += hitUnit.halfSpeed;
                                                other.worldY -= hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 2: {
                                                other.worldX += hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 3: {
                                                other.worldX += hitUnit.halfSpeed;
                                                other.worldY += hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 4: {
                                                other.worldY += hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 5: {
                                                other.worldX -= hitUnit.halfSpeed;
                                                other.worldY += hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 6: {
                                                other.worldX -= hitUnit.halfSpeed;
                                                break;
                                            }
                                            case 7: {
                                                other.worldX -= hitUnit.halfSpeed;
                                                other.worldY -= hitUnit.halfSpeed;
                                                break;
                                            }
                                        }
                                        if (GameSprite.engine.getEntityCollisionMask(hitUnit) != 0) {
                                            other.worldX = otherX;
                                            other.worldY = otherY;
                                        }
                                        other.pixelX = other.worldX >> 8;
                                        other.pixelY = other.worldY >> 8;
                                    }
                                }
                                else if (other.animState == 6) {
                                    // animState 6 objects lose one hp per hit, counted while they
                                    // are in state 0 and this shot's ready flag is clear, and are
                                    // marked ready.
                                    if (other.state == 0 && !super.ready) {
                                        super.target.successes++;
                                        other.hp--;
                                        other.ready = true;
                                        if (other.hp <= 0) {
                                            super.target.score += other.score;
                                            other.score = 0;
                                        }
                                        if (this.isAerial) {
                                            this.setState(3);
                                            if (super.group != null) {
                                                for (int i = 0; i < super.group.length; ++i) {
                                                    super.group[i].setState(3);
                                                }
                                            }
                                        }
                                    }
                                }
                                else if (other.animState == 7) {
                                    // animState 7 objects are marked ready and end the shot and
                                    // its group.
                                    super.target.successes++;
                                    other.ready = true;
                                    this.setState(3);
                                    if (super.group != null) {
                                        for (int i = 0; i < super.group.length; ++i) {
                                            super.group[i].setState(3);
                                        }
                                    }
                                }
                                else if (other.animState == 3) {
                                    // Hitting an enemy shot (animState 3) cancels that shot; this
                                    // one also ends when it is not piercing, from the test above.
                                    other.setState(3);
                                }
                            }
                            else {
                                // No sprite, so a wall was hit: the shot ends.
                                this.setState(3);
                            }
                        }
                        else {
                            // Enemy shots end on any hit. A unit (animState 0) loses damage hp
                            // unless noSpecialItems is set, and a non-piercing player shot is
                            // cancelled.
                            this.setState(3);
                            if (other != null) {
                                if (other.animState == 0) {
                                    if (!GameSprite.engine.noSpecialItems) {
                                        other.hp -= this.damage;
                                    }
                                    if (other.hp <= 0) {
                                        other.setState(3);
                                    }
                                }
                                else if (other.animState == 2 && !((StatTrack) other).isAerial) {
                                    other.setState(3);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 500:
            case 501: case 502: case 503: case 504: case 505: {
                // The companion plans its route first; both units then move.
                if (this != GameSprite.engine.leftUnit) {
                    this.chaseTarget();
                }
                this.updateMovement();
                break;
            }
        }
        // End-of-frame refresh for sprites that moved or are in an active state; sprites with
        // fixed set and types 29, 35, 40, 41 and 42 are left alone.
        if (!super.fixed && (super.worldX != savedX || super.worldY != savedY || super.animState == 5 || super.animState == 6 || super.state == 0 || super.state == 1 || super.type == 18 || super.type == 19 || super.state == 98) && super.type != 35 && super.type != 29 && super.type != 42 && super.type != 40 && super.type != 41) {
            if (super.worldX != savedX || super.worldY != savedY) {
                super.pixelX = super.worldX >> 8;
                super.pixelY = super.worldY >> 8;
                // Tiles are 32 pixels. Pixel 70 falls in column 2.
                super.tileCol = (short) (super.pixelX / 32);
                super.tileRow = (short) (super.pixelY / 32);
            }
            if (super.pixelX + super.halfWidth >= GameSprite.cameraX && super.pixelY + super.halfHeight >= GameSprite.cameraY && super.pixelX - super.halfWidth <= GameSprite.cameraX + 240 && super.pixelY - super.halfHeight <= GameSprite.cameraY + GameSprite.engine.gameAreaHeight) {
                super.onScreen = true;
                return;
            }
            super.onScreen = false;
        }
    }

    /**
     * Moves a unit one step in states 1 and 5 and runs the timers and hand-offs of its other
     * states.
     */
    public final void updateMovement() {
        if (super.state == 0) {
            return;
        }
        if (super.state == 2) {
            // After an attack the unit returns to idle once cooldown frames have passed since the
            // shot.
            if (GameScreen.frameCounter - this.lastActionTime >= this.cooldown) {
                this.setState(0);
                return;
            }
        }
        else if (super.state != 1 && super.state != 5) {
            if (super.state == 10) {
                // State 10 lasts while the target effect is in state 98; when it ends the unit is
                // removed, and a leader leaving this way flags the companion for its own state 10.
                if (super.target == null || super.target.state != 98) {
                    if (this == GameSprite.engine.leftUnit) {
                        GameSprite.engine.rightUnit.flagged = true;
                        GameSprite.engine.rightUnit.lastAlertTime = GameScreen.frameCounter;
                    }
                    super.target = null;
                    this.setState(99);
                    super.fixed = false;
                    return;
                }
            }
            else {
                // A knocked-out unit waits here; clearing isWaiting keeps the leader's respawn
                // sequence in its first phase.
                if (super.state == 3) {
                    this.isWaiting = false;
                    return;
                }
                if (super.state == 11) {
                    if (this == GameSprite.engine.leftUnit) {
                        // Leader respawn: with no lives left the engine goes to stage 10.
                        if (this.lives < 0) {
                            GameSprite.engine.changeStage(10);
                            return;
                        }
                        // Second phase: once the wait has been requested, refill hp, revive the
                        // companion if it has lives, put both on the saved route point and hand
                        // over to engine.settleThenStage(3, 0).
                        if (this.isWaiting) {
                            this.hp = this.maxHp;
                            if (GameSprite.engine.rightUnit.ready(true)) {
                                GameSprite.engine.rightUnit.retired = false;
                            }
                            GameSprite.engine.placeOnRoute(LevelScreen.routeCache);
                            GameSprite.engine.leftUnit.target.onScreen = false;
                            GameSprite.engine.rightUnit.target.onScreen = false;
                            GameSprite.engine.settleThenStage(3, 0);
                        }
                        // First phase (setState clears isWaiting on entering 11): keep the
                        // knock-out effect visible while it plays, then call
                        // engine.waitThenStage(5, 32) and move to the second phase.
                        if (!this.isWaiting) {
                            if (super.target != null && super.target.state == 98) {
                                if (!super.target.onScreen) {
                                    super.target.onScreen = true;
                                }
                            }
                            else {
                                GameSprite.engine.waitThenStage(5, 32);
                                this.isWaiting = true;
                            }
                            super.onScreen = false;
                            return;
                        }
                    }
                }
                else if (super.state == 12) {
                    // State 12 is the companion arriving: once its arrival effect leaves state 98
                    // it shows itself, goes idle and follows the leader again.
                    if (super.target == null || super.target.state != 98) {
                        super.onScreen = true;
                        this.setState(0);
                        this.targetUnit = GameSprite.engine.leftUnit;
                        super.target = null;
                        return;
                    }
                    if (!super.target.onScreen) {
                        super.target.onScreen = true;
                    }
                }
            }
        }
        else {
            // The axes are resolved separately, X moved and checked against walls first, then Y,
            // so a wall on one axis does not stop movement on the other.
            this.prevX = super.worldX;
            this.prevY = super.worldY;
            int nx = super.worldX;
            int ny = super.worldY;
            switch (super.direction) {
                case 0: {
                    ny -= this.speed;
                    break;
                }
                case 1: {
                    nx += this.speed;
                    ny -= this.speed;
                    break;
                }
                case 2: {
                    nx += this.speed;
                    break;
                }
                case 3: {
                    nx += this.speed;
                    ny += this.speed;
                    break;
                }
                case 4: {
                    ny += this.speed;
                    break;
                }
                case 5: {
                    nx -= this.speed;
                    ny += this.speed;
                    break;
                }
                case 6: {
                    nx -= this.speed;
                    break;
                }
                case 7: {
                    nx -= this.speed;
                    ny -= this.speed;
                    break;
                }
            }
            byte mask = 0;
            int nudged = 0;
            super.worldX = nx;
            // Wall bits snap the box to the column the unit stood in before this step (tileCol is
            // refreshed at the end of update): bits 1 and 4 put the box's left edge at the column
            // start, bits 2 and 8 put its right edge on the column's last pixel for an even
            // frameWidth.
            if (this.prevX != super.worldX && (mask = GameSprite.engine.getEntityCollisionMask(this)) != 0) {
                if ((mask & 0x1) != 0x0) {
                    // Corner slide: moving left into bit 1 without bit 4, with the box top 22 or
                    // more pixels into its row, pushes the unit down one pixel (256) so it slips
                    // past the corner; a box top at 150 gives 150 % 32 = 22.
                    if (super.direction == 6 && (mask & 0x4) == 0x0 && ((super.worldY >> 8) - super.halfHeight + super.boxY) % 32 >= 22) {
                        ny += 256;
                        nudged = 1;
                    }
                    super.worldX = super.tileCol * 32 + super.halfWidth - super.boxX << 8;
                }
                else if ((mask & 0x2) != 0x0) {
                    // Same slide when moving right against bit 2 without bit 8.
                    if (super.direction == 2 && (mask & 0x8) == 0x0 && ((super.worldY >> 8) - super.halfHeight + super.boxY) % 32 >= 22) {
                        ny += 256;
                        nudged = 1;
                    }
                    super.worldX = (super.tileCol + 1) * 32 - super.halfWidth + (super.frameWidth - (super.boxX + super.boxW)) - 1 << 8;
                }
                else if ((mask & 0x4) != 0x0) {
                    // Moving left with bit 4 alone and the box bottom 10 or fewer pixels into its
                    // row nudges the unit up a pixel instead.
                    if (super.direction == 6 && (mask & 0x1) == 0x0 && ((super.worldY >> 8) - super.halfHeight + super.boxY + super.boxH) % 32 <= 10) {
                        ny -= 256;
                        nudged = 1;
                    }
                    super.worldX = super.tileCol * 32 + super.halfWidth - super.boxX << 8;
                }
                else if ((mask & 0x8) != 0x0) {
                    // Same upward nudge when moving right against bit 8 without bit 2.
                    if (super.direction == 2 && (mask & 0x2) == 0x0 && ((super.worldY >> 8) - super.halfHeight + super.boxY + super.boxH) % 32 <= 10) {
                        ny -= 256;
                        nudged = 1;
                    }
                    super.worldX = (super.tileCol + 1) * 32 - super.halfWidth + (super.frameWidth - (super.boxX + super.boxW)) - 1 << 8;
                }
            }
            byte mask2 = 0;
            super.worldY = ny;
            // Vertical pass: the same snapping to rows, with sideways one-pixel slides when moving
            // up (0) or down (4).
            if (this.prevY != super.worldY && (mask2 = GameSprite.engine.getEntityCollisionMask(this)) != 0) {
                if ((mask2 & 0x1) != 0x0) {
                    if (super.direction == 0 && (mask2 & 0x2) == 0x0 && ((super.worldX >> 8) - super.halfWidth + super.boxX) % 32 >= 22) {
                        super.worldX += 256;
                        nudged = 1;
                    }
                    super.worldY = super.tileRow * 32 + super.halfWidth - super.boxY << 8;
                }
                else if ((mask2 & 0x2) != 0x0) {
                    if (super.direction == 0 && (mask2 & 0x1) == 0x0 && ((super.worldX >> 8) - super.halfWidth + super.boxX + super.boxW) % 32 <= 10) {
                        super.worldX -= 256;
                        nudged = 1;
                    }
                    super.worldY = super.tileRow * 32 + super.halfWidth - super.boxY << 8;
                }
                else if ((mask2 & 0x4) != 0x0) {
                    if (super.direction == 4 && (mask2 & 0x8) == 0x0 && ((super.worldX >> 8) - super.halfWidth + super.boxX) % 32 >= 22) {
                        super.worldX += 256;
                        nudged = 1;
                    }
                    super.worldY = (super.tileRow + 1) * 32 - super.halfWidth + (super.frameHeight - (super.boxY + super.boxH)) - 1 << 8;
                }
                else if ((mask2 & 0x8) != 0x0) {
                    if (super.direction == 4 && (mask2 & 0x4) == 0x0 && ((super.worldX >> 8) - super.halfWidth + super.boxX + super.boxW) % 32 <= 10) {
                        super.worldX -= 256;
                        nudged = 1;
                    }
                    super.worldY = (super.tileRow + 1) * 32 - super.halfWidth + (super.frameHeight - (super.boxY + super.boxH)) - 1 << 8;
                }
            }
            // checked marks a pickup that must not undo the move further down.
            boolean checked = false;
            GameSprite other;
            // Touches another sprite; the companion ignores type 64.
            if ((other = this.findBlocker(0, 0, false)) != null && (this != GameSprite.engine.rightUnit || other.type != 64)) {
                // Pickups (animState 5): the pickup's score moves to the unit and its effect
                // depends on its type.
                if (other.animState == 5) {
                    GameSprite.engine.onGameEvent(0, other.lastFrame, -1, -1);
                    super.score += other.score;
                    other.score = 0;
                    if (other.type == 65) {
                        // Type 65 adds a life when it has a group, otherwise adds its rateA to the
                        // engine's gold.
                        if (other.hasGroup) {
                            ++this.lives;
                        }
                        else {
                            GameSprite.engine.gold += other.rateA;
                        }
                    }
                    else if (other.type == 66) {
                        // Healing is capped at maxHp.
                        this.hp += other.rateA;
                        if (this.hp > this.maxHp) {
                            this.hp = this.maxHp;
                        }
                    }
                    else if (other.type == 36) {
                        // Type 36 saves a route point (pixel x, y, terrain) used for respawns; a
                        // retired companion with lives left is revived, moved there and put in
                        // arrival state 12.
                        LevelScreen.routeCache[0] = other.pixelX;
                        LevelScreen.routeCache[1] = other.pixelY;
                        LevelScreen.routeCache[2] = other.terrain;
                        if (!GameSprite.engine.rightUnit.ready(false) && GameSprite.engine.rightUnit.ready(true)) {
                            GameSprite.engine.rightUnit.onScreen = false;
                            GameSprite.engine.rightUnit.moveTo(LevelScreen.routeCache[0], LevelScreen.routeCache[1], false, LevelScreen.routeCache[2]);
                            GameSprite.engine.rightUnit.setState(12);
                        }
                    }
                    else if (other.type == 67) {
                        // Skill charges top out at 6.
                        if (this.shots < 6) {
                            ++this.shots;
                        }
                    }
                    else if (other.type >= 20 && other.type <= 26) {
                        GameSprite.engine.triggerSkill(this, other.type);
                    }
                    else if (other.triggerId == 23) {
                        checked = true;
                    }
                }
                else if (other.animState == 1) {
                    // Running into a roaming actor ends it at a cost of 5 hp, except type 19,
                    // which blocks like a wall.
                    if (other.type != 19) {
                        other.setState(3);
                        ++this.kills;
                        this.hp -= 5;
                        if (this.hp <= 0) {
                            this.setState(3);
                        }
                    }
                    else {
                        super.worldX = this.prevX;
                        super.worldY = this.prevY;
                    }
                }
                else {
                    // Other sprites block: the whole step is undone.
                    super.worldX = this.prevX;
                    super.worldY = this.prevY;
                }
            }
            // When a sprite blocks and a wall was also hit on an axis, that axis goes back to its
            // start; wall-only hits were already settled by snapping.
            if ((other != null || ((mask != 0 || mask2 != 0) && nudged == 0)) && !checked) {
                if (other != null && mask != 0) {
                    super.worldX = this.prevX;
                }
                if (other != null && mask2 != 0) {
                    super.worldY = this.prevY;
                }
            }
            // The walking animation advances once 4 frames have passed.
            if (GameScreen.frameCounter - super.lastFrameTime >= 4) {
                super.frameIndex = (super.frameIndex + 1) % this.seqLength;
                super.lastFrameTime = GameScreen.frameCounter;
            }
        }
    }

    /**
     * Companion planning: picks what to follow or fight, sets targetX, targetY through
     * placeNearTarget, chooses a state and steers.
     */
    public final void chaseTarget() {
        // No planning without a target, while ending, knocked out or arriving, or while held in
        // state 10 under the alarm.
        if (this.targetUnit == null || (GameSprite.engine.alarmTriggered && super.state == 10) || super.state == 12 || super.state == 3 || super.state == 11) {
            return;
        }
        if (!GameSprite.engine.alarmTriggered) {
            // Following the leader, the companion switches to the nearest enemy inside its radius
            // when there is one.
            if (this.targetUnit == GameSprite.engine.leftUnit) {
                if ((this.targetUnit = this.isNearTarget()) == null) {
                    this.targetUnit = GameSprite.engine.leftUnit;
                }
            }
            else if (!GameScreen.circleIntersectsBox(this.targetUnit.pixelX - this.targetUnit.halfWidth + this.targetUnit.boxX, this.targetUnit.pixelY - this.targetUnit.halfHeight + this.targetUnit.boxY, this.targetUnit.pixelX - this.targetUnit.halfWidth + this.targetUnit.boxX + this.targetUnit.boxW, this.targetUnit.pixelY - this.targetUnit.halfHeight + this.targetUnit.boxY + this.targetUnit.boxH, super.pixelX, super.pixelY, this.size) || this.targetUnit.dead || this.targetUnit.state == 3) {
                // An enemy that has left the radius, is dead or is ending gives way to the leader
                // again, with a fresh plan.
                this.targetUnit = GameSprite.engine.leftUnit;
                this.placeNearTarget(true);
            }
        }
        else {
            // Under the alarm the companion sticks to the leader.
            this.targetUnit = GameSprite.engine.leftUnit;
        }
        if (this.targetUnit == GameSprite.engine.leftUnit) {
            // With the alarm on, the snapshot is refreshed and a plan made on each update;
            // placeNearTarget then aims straight at the leader's position.
            if (GameSprite.engine.alarmTriggered) {
                this.lastTargetX = this.targetUnit.worldX;
                this.lastTargetY = this.targetUnit.worldY;
                this.lastTargetDir = this.targetUnit.direction;
                this.placeNearTarget(true);
            }
            // Otherwise plan again when the leader has moved more than 10240 world units (40
            // pixels, by approxLength) or turned, at most once per 12 frames.
            if (GameScreen.approxLength(Math.abs(this.lastTargetX - this.targetUnit.worldX), Math.abs(this.lastTargetY - this.targetUnit.worldY)) > 10240 || this.lastTargetDir != this.targetUnit.direction) {
                if (GameScreen.frameCounter - this.lastRetargetTime >= 12) {
                    this.lastRetargetTime = GameScreen.frameCounter;
                    this.lastTargetX = this.targetUnit.worldX;
                    this.lastTargetY = this.targetUnit.worldY;
                    this.lastTargetDir = this.targetUnit.direction;
                    this.placeNearTarget(true);
                }
            }
        }
        else {
            // An enemy is aimed at directly.
            this.lastTargetX = this.targetUnit.worldX;
            this.lastTargetY = this.targetUnit.worldY;
            this.lastTargetDir = this.targetUnit.direction;
            this.placeNearTarget(false);
        }
        int attackResult = 0;
        if (this.targetUnit != GameSprite.engine.leftUnit) {
            // A clear line of fire (1) starts an attack, which fires through setState; otherwise
            // the companion closes in using state 5.
            if ((attackResult = this.tryAttack()) == 1) {
                if (super.state != 2) {
                    this.setState(2);
                }
            }
            else {
                this.setState(5);
            }
        }
        else {
            if (this == GameSprite.engine.rightUnit) {
                // Off-screen timer: after 45 frames out of view the companion is sent to the
                // leader's pixel and enters arrival state 12.
                if (!super.onScreen && !this.waiting) {
                    this.waiting = true;
                    this.waitStart = GameScreen.frameCounter;
                }
                else if (super.onScreen && this.waiting) {
                    this.waiting = false;
                }
                if (this.waiting && GameScreen.frameCounter - this.waitStart >= 45) {
                    this.placeNearTarget(true);
                    super.onScreen = false;
                    this.moveTo(GameSprite.engine.leftUnit.pixelX, GameSprite.engine.leftUnit.pixelY, false, -1);
                    this.setState(12);
                    this.waiting = false;
                    super.onScreen = true;
                }
            }
            this.setState(1);
        }
        this.steerTowardTarget(false);
        // Under the alarm an idle companion, or one flagged 50 or more frames ago, goes to state
        // 10.
        if (GameSprite.engine.alarmTriggered) {
            if (super.state == 0 || (this.flagged && GameScreen.frameCounter - this.lastAlertTime >= 50)) {
                this.setState(10);
                this.flagged = false;
                this.lastAlertTime = 0;
            }
        }
    }

    /**
     * Actor planning: keeps or drops targetUnit by radius, then wanders, closes in or, for type
     * 18, holds and shoots.
     */
    public final void findTarget() {
        if (super.state == 3) {
            return;
        }
        // For actors isNearTarget checks the two units.
        if (this.targetUnit == null) {
            this.targetUnit = this.isNearTarget();
        }
        else if (!GameScreen.circleIntersectsBox(this.targetUnit.pixelX - this.targetUnit.halfWidth + this.targetUnit.boxX, this.targetUnit.pixelY - this.targetUnit.halfHeight + this.targetUnit.boxY, this.targetUnit.pixelX - this.targetUnit.halfWidth + this.targetUnit.boxX + this.targetUnit.boxW, this.targetUnit.pixelY - this.targetUnit.halfHeight + this.targetUnit.boxY + this.targetUnit.boxH, super.pixelX, super.pixelY, this.size) || this.targetUnit.dead || this.targetUnit.state == 3) {
            // A target that left the radius, is dead or is ending is dropped.
            this.targetUnit = null;
        }
        // Type 18 does not ask to move here: it idles, or enters state 2 when it is friendly and
        // tryAttack finds a clear line.
        if (super.type != 18) {
            if (this.targetUnit == null) {
                // No target: wander in state 1.
                this.setState(1);
                return;
            }
            this.lastTargetX = this.targetUnit.worldX;
            this.lastTargetY = this.targetUnit.worldY;
            this.lastTargetDir = this.targetUnit.direction;
            // Aim straight at the target; steerTowardTarget(true) lets a friendly actor shoot when
            // the line is clear.
            this.placeNearTarget(false);
            this.steerTowardTarget(true);
        }
        else if (this.targetUnit == null) {
            if (super.state != 0) {
                this.setState(0);
            }
        }
        else if (this.isFriendly && this.tryAttack() == 1) {
            if (super.state != 2) {
                this.setState(2);
            }
        }
        else if (super.state != 0) {
            this.setState(0);
        }
    }

    /**
     * Moves actors in states 1 and 5 and handles their attack cooldown and removal.
     */
    public final void updateWander() {
        if (super.state == 0) {
            return;
        }
        if (super.state == 2) {
            if (GameScreen.frameCounter - this.lastActionTime >= this.cooldown) {
                this.setState(0);
            }
            return;
        }
        // An ended actor leaves a type 99 effect and is marked dead.
        if (super.state == 3) {
            new StatTrack(99, this.spawnSprites, this);
            this.setState(99);
            return;
        }
        if (super.state == 1 || super.state == 5) {
            this.prevX = super.worldX;
            this.prevY = super.worldY;
            switch (super.direction) {
                case 0: {
                    super.worldY -= this.speed;
                    break;
                }
                case 1: {
                    super.worldX += this.speed;
                    super.worldY -= this.speed;
                    break;
                }
                case 2: {
                    super.worldX += this.speed;
                    break;
                }
                case 3: {
                    super.worldX += this.speed;
                    super.worldY += this.speed;
                    break;
                }
                case 4: {
                    super.worldY += this.speed;
                    break;
                }
                case 5: {
                    super.worldX -= this.speed;
                    super.worldY += this.speed;
                    break;
                }
                case 6: {
                    super.worldX -= this.speed;
                    break;
                }
                case 7: {
                    super.worldX -= this.speed;
                    super.worldY -= this.speed;
                    break;
                }
            }
            GameSprite blocker = null;
            // A wall, or a sprite found by findBlocker, stops the step.
            if (GameSprite.engine.getEntityCollisionMask(this) != 0 || (blocker = this.findBlocker(0, 0, false)) != null) {
                // Running into a unit (animState 0) ends the actor and costs the unit 5 hp unless
                // noSpecialItems is set.
                if (blocker != null && blocker.animState == 0) {
                    this.setState(3);
                    if (!GameSprite.engine.noSpecialItems) {
                        blocker.hp -= 5;
                        if (blocker.hp <= 0) {
                            blocker.setState(3);
                        }
                    }
                }
                else {
                    // Other blocks undo the step; an actor with no target draws random facings
                    // until one differs from its current facing and from the blocker's.
                    super.worldX = this.prevX;
                    super.worldY = this.prevY;
                    if (this.targetUnit == null) {
                        int nd;
                        for (nd = GameScreen.randomNonNegative(8);
                                nd == super.direction || (blocker != null && nd == blocker.direction);
                                nd = GameScreen.randomNonNegative(8)) {
                        }
                        super.direction = nd;
                    }
                }
            }
            // Animation advances once fireInterval frames have passed.
            if (GameScreen.frameCounter - super.lastFrameTime >= this.fireInterval) {
                super.frameIndex = (super.frameIndex + 1) % this.seqLength;
                super.lastFrameTime = GameScreen.frameCounter;
            }
        }
    }

    /**
     * Type 19 faces the leader: it holds state 0, lets tryAttack turn it when a line is clear, and
     * shows frame 1 for up or down, 0 for directions 5 to 7, and 2 for 1 to 3.
     */
    public final void updateAmbush() {
        if (super.state == 3) {
            return;
        }
        if (this.targetUnit == null) {
            this.targetUnit = GameSprite.engine.leftUnit;
        }
        if (super.state != 0) {
            this.setState(0);
        }
        this.tryAttack();
        if (super.direction != 0 && super.direction != 4) {
            if (super.direction != 7 && super.direction != 6 && super.direction != 5) {
                super.frameIndex = 2;
                return;
            }
            super.frameIndex = 0;
            return;
        }
        super.frameIndex = 1;
    }

    /**
     * Type 19's actions: ring and aimed volleys while idle, and a timed death sequence that ends
     * the level once it is in state 3.
     */
    public final void updateSpawner() {
        if (super.state == 0) {
            // Ring volley once 20 frames have passed: shots read their owner's facing, so
            // direction is set to each even or odd value in turn and restored afterwards.
            if (GameScreen.frameCounter - this.lastSpawnTime >= 20) {
                int oldDir = super.direction;
                for (int nd = this.straightVolley ? 0 : 1; nd < 8; nd += 2) {
                    super.direction = nd;
                    new StatTrack(this.shotType, GameSprite.engine.ammoFramesB, this);
                }
                this.straightVolley = !this.straightVolley;
                super.direction = oldDir;
                this.lastSpawnTime = GameScreen.frameCounter;
            }
            else if (this.targetUnit != null && GameScreen.frameCounter - this.lastActionTime == 25) {
                // Aimed shots with a target: one when exactly 25 frames have passed since the last
                // aimed shot, and one at 45 or more that also restarts the timer.
                new StatTrack(this.shotType, GameSprite.engine.ammoFramesC, this);
            }
            if (this.targetUnit != null && GameScreen.frameCounter - this.lastActionTime >= 45) {
                new StatTrack(this.shotType, GameSprite.engine.ammoFramesD, this);
                this.lastActionTime = GameScreen.frameCounter;
            }
        }
        else if (super.state == 3) {
            // While dying, each update spawns an explosion at a random offset from
            // GameScreen.randomMod over the box size plus twice the effect's box, and sets retreat
            // mode, which ends other actors and shots.
            super.target = new StatTrack(99, this.spawnSprites, this);
            final int dx = GameScreen.randomMod(super.boxW + (super.target.boxW << 1));
            final int dy = GameScreen.randomMod(super.boxH + (super.target.boxH << 1));
            super.target.moveTo(super.pixelX + dx, super.pixelY + dy, false, super.terrain + 1);
            final LevelScreen engine = GameSprite.engine;
            GameSprite.engine.noSpecialItems = true;
            engine.retreatModeFlag = true;
            // The units' hp is copied to savedHp on each update of the death sequence.
            GameSprite.engine.leftUnit.savedHp = GameSprite.engine.leftUnit.hp;
            GameSprite.engine.rightUnit.savedHp = GameSprite.engine.rightUnit.hp;
            // Frames 0, 1, 2 show in 20-frame windows counted from entering state 3 (setState
            // stamps lastFrameTime); from 60 to 89 the frame holds, and at 90 the spawner is
            // removed and playerLost and inOutro are set.
            if (GameScreen.frameCounter - super.lastFrameTime < 20) {
                super.frameIndex = 0;
            }
            else if (GameScreen.frameCounter - super.lastFrameTime < 40) {
                super.frameIndex = 1;
            }
            else if (GameScreen.frameCounter - super.lastFrameTime < 60) {
                super.frameIndex = 2;
            }
            else if (GameScreen.frameCounter - super.lastFrameTime >= 90) {
                this.setState(99);
                addToRecycle(this);
                GameSprite.engine.playerLost = true;
                GameSprite.engine.inOutro = true;
            }
        }
    }

    /**
     * Planning step: type 19 uses updateAmbush, other actors findTarget.
     */
    public final void updateBehavior() {
        switch (super.type) {
            case 19: {
                this.updateAmbush();
                break;
            }
            default: {
                this.findTarget();
                break;
            }
        }
    }

    public final void updateAction() {
        // Retreat mode ends every actor except type 19.
        if (GameSprite.engine.retreatModeFlag && super.type != 19) {
            this.setState(3);
        }
        // Action step: type 19 runs the spawner, other actors wander.
        switch (super.type) {
            case 19: {
                this.updateSpawner();
                break;
            }
            default: {
                this.updateWander();
                break;
            }
        }
    }

    /**
     * Turns a moving sprite toward targetX, targetY by testing walkable tiles at its box corners
     * one step ahead; with isTarget true it first decides between attacking and closing in.
     */
    public final void steerTowardTarget(final boolean isTarget) {
        if (isTarget) {
            if (this.targetUnit != null) {
                // Friendly actors attack on a clear line and otherwise close in with state 5;
                // others keep their state.
                if (this.isFriendly) {
                    final int result;
                    if ((result = this.tryAttack()) == 1) {
                        if (super.state != 2) {
                            this.setState(2);
                        }
                    }
                    else {
                        this.setState(5);
                    }
                }
            }
            else {
                // No target means wander.
                this.setState(1);
            }
        }
        int newDir = -1;
        if (super.state == 5 || super.state == 1) {
            // Differences are in world units and compared with speed, so a target within one step
            // on an axis counts as reached on that axis.
            final int xDiff = this.targetX - super.worldX;
            final int yDiff = this.targetY - super.worldY;
            final int px = (super.worldX >> 8) - super.halfWidth + super.boxX;
            final int py = (super.worldY >> 8) - super.halfHeight + super.boxY;
            // Corners are tested in pixels one speedPixels step ahead, passing the tile height
            // under the sprite.
            final int idx = GameSprite.engine.tileHeightAt(super.tileCol, super.tileRow);
            final int step = this.speed;
            // Right when the target is more than a step right and both right corners are walkable,
            // unless moving left while rows differ, which blocks a direct reverse; a diagonal is
            // added when the corners ahead vertically are free too. Speed 512 and xDiff 600 pass
            // the first test.
            if (xDiff > step && GameSprite.engine.canWalkOnTile(px + this.speedPixels + super.boxW, py, idx) && GameSprite.engine.canWalkOnTile(px + this.speedPixels + super.boxW, py + super.boxH, idx) && (super.direction != 6 || (yDiff < step && yDiff > -step))) {
                if (yDiff > step && GameSprite.engine.canWalkOnTile(px + this.speedPixels + super.boxW, py + this.speedPixels + super.boxH, idx) && GameSprite.engine.canWalkOnTile(px + this.speedPixels, py + this.speedPixels + super.boxH, idx)) {
                    newDir = 3;
                }
                else if (yDiff < -step && GameSprite.engine.canWalkOnTile(px + this.speedPixels + super.boxW, py - this.speedPixels, idx) && GameSprite.engine.canWalkOnTile(px + this.speedPixels, py - this.speedPixels, idx)) {
                    newDir = 1;
                }
                else {
                    newDir = 2;
                }
            }
            else if (xDiff < -step && GameSprite.engine.canWalkOnTile(px - this.speedPixels, py, idx) && GameSprite.engine.canWalkOnTile(px - this.speedPixels, py + super.boxH, idx) && (super.direction != 2 || (yDiff < step && yDiff > -step))) {
                // Leftward branch, reached on the same terms to the left and blocked while moving
                // right unless y is within a step.
                if (yDiff > step && GameSprite.engine.canWalkOnTile(px - this.speedPixels, py + this.speedPixels + super.boxH, idx) && GameSprite.engine.canWalkOnTile(px - this.speedPixels + super.boxW, py + this.speedPixels + super.boxH, idx)) {
                    newDir = 5;
                }
                else if (yDiff < -step && GameSprite.engine.canWalkOnTile(px - this.speedPixels, py - this.speedPixels, idx) && GameSprite.engine.canWalkOnTile(px - this.speedPixels + super.boxW, py - this.speedPixels, idx)) {
                    newDir = 7;
                }
                else {
                    newDir = 6;
                }
            }
            else if (yDiff > step && GameSprite.engine.canWalkOnTile(px, py + this.speedPixels + super.boxH, idx) && GameSprite.engine.canWalkOnTile(px + super.boxW, py + this.speedPixels + super.boxH, idx) && (super.direction != 0 || (xDiff < step && xDiff > -step))) {
                // Then straight down, not allowed while facing up unless x is within a step.
                newDir = 4;
            }
            else if (yDiff < -step && GameSprite.engine.canWalkOnTile(px, py - this.speedPixels, idx) && GameSprite.engine.canWalkOnTile(px + super.boxW, py - this.speedPixels, idx) && (super.direction != 4 || (xDiff < step && xDiff > -step))) {
                // Straight up, not allowed while facing down unless x is within a step.
                newDir = 0;
            }
            else if (Math.abs(yDiff) <= step && Math.abs(xDiff) <= step) {
                // Within a step on both axes the sprite has arrived and goes idle.
                this.setState(0);
            }
            else if ((super.direction != 6 || !GameSprite.engine.canWalkOnTile(px - this.speedPixels, py, idx) || !GameSprite.engine.canWalkOnTile(px - this.speedPixels, py + super.boxH, idx)) && (super.direction != 2 || !GameSprite.engine.canWalkOnTile(px + this.speedPixels + super.boxW, py, idx) || !GameSprite.engine.canWalkOnTile(px + this.speedPixels + super.boxW, py + super.boxH, idx)) && (super.direction != 0 || !GameSprite.engine.canWalkOnTile(px, py - this.speedPixels, idx) || !GameSprite.engine.canWalkOnTile(px, py - this.speedPixels, idx)) && (super.direction != 4 || !GameSprite.engine.canWalkOnTile(px, py + this.speedPixels + super.boxH, idx) || !GameSprite.engine.canWalkOnTile(px, py + this.speedPixels + super.boxH, idx))) {
                // Stuck against a wall in its facing: horizontal movers try up, else down;
                // vertical and diagonal movers try left, else right.
                if (super.direction == 6 || super.direction == 2) {
                    if (GameSprite.engine.canWalkOnTile(px, py - this.speedPixels, idx) && GameSprite.engine.canWalkOnTile(px + super.boxW, py - this.speedPixels, idx)) {
                        newDir = 0;
                    }
                    else {
                        newDir = 4;
                    }
                }
                else if (super.direction == 0 || super.direction == 4 || super.direction == 1 || super.direction == 7 || super.direction == 3 || super.direction == 5) {
                    if (GameSprite.engine.canWalkOnTile(px - this.speedPixels, py, idx) && GameSprite.engine.canWalkOnTile(px - this.speedPixels, py + super.boxH, idx)) {
                        newDir = 6;
                    }
                    else {
                        newDir = 2;
                    }
                }
            }
            // -1 means no choice was made, so the facing from the start of update is kept.
            super.direction = newDir;
            if (super.direction < 0) {
                super.direction = this.lastDirection;
            }
            // stepping diagonally off the map falls back to a straight move
            if (idx == -1 || (super.direction == 5 || super.direction == 3) && GameSprite.engine.tileHeightAt(px / 32, py / 32) == -1 && GameSprite.engine.tileHeightAt((px + super.boxW) / 32, py / 32) == -1 || ((super.direction == 7 || super.direction == 1) && GameSprite.engine.tileHeightAt(px / 32, (py + super.boxH) / 32) == -1 && GameSprite.engine.tileHeightAt((px + super.boxW) / 32, (py + super.boxH) / 32) == -1)) {
                // An unknown tile height (-1) under the sprite also turns a diagonal into straight
                // up or down.
                if (super.direction == 7 || super.direction == 1) {
                    super.direction = 0;
                }
                else if (super.direction == 5 || super.direction == 3) {
                    super.direction = 4;
                }
            }
        }
    }

    /**
     * Picks targetX, targetY: the target's own position, or for a leader-follow plan a free spot
     * just behind the target.
     */
    public final void placeNearTarget(final boolean useTargetPos) {
        final int savedX = super.worldX;
        final int savedY = super.worldY;
        final int savedTerrain = super.terrain;
        int x = this.targetUnit.worldX;
        int y = this.targetUnit.worldY;
        final int otherX = x;
        final int otherY = y;
        int i = this.targetUnit.direction;
        final int oldTX = this.targetX;
        final int oldTY = this.targetY;
        // Direct aim when no spot is asked for, under the alarm, or when the target is on another
        // terrain.
        if (!useTargetPos || GameSprite.engine.alarmTriggered) {
            this.targetX = x;
            this.targetY = y;
            return;
        }
        if (this.targetUnit.terrain != super.terrain) {
            this.targetX = x;
            this.targetY = y;
            return;
        }
        // The spot is on the side opposite the target's facing, frameWidth + 5 pixels away (+
        // binds before <<, so the sum is shifted): a 24-pixel-wide target facing right (2) puts it
        // 29 pixels to the left.
        if (i != 1 && i != 2 && i != 3) {
            if (i == 7 || i == 6 || i == 5) {
                x += this.targetUnit.frameWidth + 5 << 8;
            }
        }
        else {
            x -= this.targetUnit.frameWidth + 5 << 8;
        }
        // Vertically the same: facing up puts the spot below, facing down puts it above.
        if (i != 1 && i != 0 && i != 7) {
            if (i == 5 || i == 4 || i == 3) {
                y -= this.targetUnit.frameHeight + 5 << 8;
            }
        }
        else {
            y += this.targetUnit.frameHeight + 5 << 8;
        }
        // The sprite stands there for the wall test and is put back afterwards.
        super.worldX = x;
        super.worldY = y;
        // try the other sides of the target until a free spot is found
        for (int startDir = i; GameSprite.engine.getEntityCollisionMask(this) != 0; super.worldX = x, super.worldY = y) {
            x = otherX;
            y = otherY;
            i = (i + 1) % 8;
            if (i == startDir) {
                break;
            }
            if (i != 1 && i != 2 && i != 3) {
                if (i == 7 || i == 6 || i == 5) {
                    x += this.targetUnit.frameWidth + 5 << 8;
                }
            }
            else {
                x -= this.targetUnit.frameWidth + 5 << 8;
            }
            if (i != 1 && i != 0 && i != 7) {
                if (i == 5 || i == 4 || i == 3) {
                    y -= this.targetUnit.frameHeight + 5 << 8;
                }
            }
            else {
                y += this.targetUnit.frameHeight + 5 << 8;
            }
        }
        // Restores position and terrain; targetX and targetY are the only fields this plan
        // changes, apart from the companion case below.
        super.worldX = savedX;
        super.worldY = savedY;
        super.terrain = savedTerrain;
        this.targetX = x;
        this.targetY = y;
        // A changed plan on the companion clears its facing to -1 and keeps the old facing in
        // lastDirection.
        if (this == GameSprite.engine.rightUnit && (this.targetX != oldTX || this.targetY != oldTY)) {
            this.lastDirection = super.direction;
            super.direction = -1;
        }
    }

    /**
     * Returns the nearest candidate inside size, measured by approxLength, or null.
     */
    public final StatTrack isNearTarget() {
        GameSprite closest = null;
        GameSprite other = GameSprite.head;
        int bestDist = -1;
        // Non-unit sprites check the two units: the loop visits leftUnit, moves to rightUnit and
        // stops after it; a null leftUnit skips both.
        if (super.animState != 0) {
            for (other = GameSprite.engine.leftUnit; other != null; other = GameSprite.engine.rightUnit) {
                if (!other.dead && other.terrain == super.terrain && GameScreen.circleIntersectsBox(other.pixelX - other.halfWidth + other.boxX, other.pixelY - other.halfHeight + other.boxY, other.pixelX - other.halfWidth + other.boxX + other.boxW, other.pixelY - other.halfHeight + other.boxY + other.boxH, super.pixelX, super.pixelY, this.size)) {
                    final int dist = GameScreen.approxLength(Math.abs(super.pixelX - other.pixelX), Math.abs(super.pixelY - other.pixelY));
                    if (closest == null || dist < bestDist) {
                        closest = other;
                        bestDist = dist;
                    }
                }
                if (other == GameSprite.engine.leftUnit) {
                    continue;
                }
                break;
            }
        }
        else {
            // Units scan the whole sprite list for live actors (animState 1) on their terrain that
            // are not ending.
            while (other != null) {
                if (!other.dead && other.animState == 1 && other.terrain == super.terrain && other.state != 3 && GameScreen.circleIntersectsBox(other.pixelX - other.halfWidth + other.boxX, other.pixelY - other.halfHeight + other.boxY, other.pixelX - other.halfWidth + other.boxX + other.boxW, other.pixelY - other.halfHeight + other.boxY + other.boxH, super.pixelX, super.pixelY, this.size)) {
                    final int dist = GameScreen.approxLength(Math.abs(super.pixelX - other.pixelX), Math.abs(super.pixelY - other.pixelY));
                    if (closest == null || dist < bestDist) {
                        closest = other;
                        bestDist = dist;
                    }
                }
                other = other.next;
            }
        }
        if (closest != null) {
            // The result is cast to StatTrack, so candidates have to be StatTrack instances.
            return (StatTrack) closest;
        }
        return null;
    }

    /**
     * Needs targetUnit to be set. It sweeps a reach-length line in the order 6, 7, 5, 0, 2, 1, 3, 4
     * and takes the first direction that meets the target's box. It returns 0 for no line, 1 for a
     * clear shot, and 2 when a wall is in the way. The facing is changed only on 1.
     */
    public final int tryAttack() {
        int result = 0;
        int dir = 0;
        // Lines run from this sprite's world position reachPx out, and the target box is in world
        // units through its Px fields; a direction is tried when the target lies on that side.
        if (this.targetUnit.worldX < super.worldX) {
            if (GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX - this.reachPx, super.worldY, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
                result = 1;
                dir = 6;
            }
            if (result != 1) {
                if (this.targetUnit.worldY < super.worldY) {
                    if (GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX - this.reachPx, super.worldY - this.reachPx, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
                        result = 1;
                        dir = 7;
                    }
                }
                else if (result != 1 && this.targetUnit.worldY > super.worldY && GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX - this.reachPx, super.worldY + this.reachPx, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
                    result = 1;
                    dir = 5;
                }
            }
        }
        if (result != 1 && this.targetUnit.worldY < super.worldY && GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX, super.worldY - this.reachPx, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
            result = 1;
            dir = 0;
        }
        if (result != 1 && this.targetUnit.worldX > super.worldX) {
            if (GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX + this.reachPx, super.worldY, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
                result = 1;
                dir = 2;
            }
            if (result != 1) {
                if (this.targetUnit.worldY < super.worldY) {
                    if (GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX + this.reachPx, super.worldY - this.reachPx, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
                        result = 1;
                        dir = 1;
                    }
                }
                else if (result != 1 && this.targetUnit.worldY > super.worldY && GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX + this.reachPx, super.worldY + this.reachPx, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
                    result = 1;
                    dir = 3;
                }
            }
        }
        if (result != 1 && this.targetUnit.worldY > super.worldY && GameScreen.rectIntersectsLine(super.worldX, super.worldY, super.worldX, super.worldY + this.reachPx, this.targetUnit.worldX - this.targetUnit.halfWPx + this.targetUnit.boxXPx, this.targetUnit.worldY - this.targetUnit.halfHPx + this.targetUnit.boxYPx, this.targetUnit.boxWPx, this.targetUnit.boxHPx)) {
            result = 1;
            dir = 4;
        }
        if (result == 1) {
            // walk the line of fire and give up if a wall is in the way
            int x = super.pixelX;
            int y = super.pixelY;
            int xInc = 0;
            int yInc = 0;
            // The walk takes one pixel per step for dist + 8 steps, dist being approxLength of the
            // pixel offset; a target 50 pixels away allows up to 58 steps.
            final int dist = GameScreen.approxLength((this.targetUnit.pixelX > x) ? (this.targetUnit.pixelX - x) : (x - this.targetUnit.pixelX), (this.targetUnit.pixelY > y) ? (this.targetUnit.pixelY - y) : (y - this.targetUnit.pixelY));
            switch (dir) {
                case 0: {
                    yInc = -1;
                    break;
                }
                case 1: {
                    yInc = -1;
                    xInc = 1;
                    break;
                }
                case 2: {
                    xInc = 1;
                    break;
                }
                case 3: {
                    xInc = 1;
                    yInc = 1;
                    break;
                }
                case 4: {
                    yInc = 1;
                    break;
                }
                case 5: {
                    yInc = 1;
                    xInc = -1;
                    break;
                }
                case 6: {
                    xInc = -1;
                    break;
                }
                case 7: {
                    xInc = -1;
                    yInc = -1;
                    break;
                }
            }
            final int targetLeft = this.targetUnit.pixelX - this.targetUnit.halfWidth + this.targetUnit.boxX;
            final int targetTop = this.targetUnit.pixelY - this.targetUnit.halfHeight + this.targetUnit.boxY;
            final int targetRight = this.targetUnit.boxW + targetLeft;
            final int targetBottom = this.targetUnit.boxH + targetTop;
            for (int i = 0; i < dist + 8; ++i) {
                x += xInc;
                y += yInc;
                // A 16 by 16 probe centred on the point is tested for walls; a hit turns the
                // result into 2.
                if (GameSprite.engine.getCollisionMask(x - 8, y - 8, 16, 16, true, super.terrain, dir) != 0) {
                    result = 2;
                    break;
                }
                final int probeRight = x - 8 + 16;
                final int probeBottom = y - 8 + 16;
                // The walk stops once the probe overlaps the target's box, so walls past the
                // target do not count.
                if ((targetRight < targetLeft || targetRight > x - 8) && (targetBottom < targetTop || targetBottom > y - 8) && (probeRight < x - 8 || probeRight > targetLeft) && (probeBottom < y - 8 || probeBottom > targetTop)) {
                    break;
                }
            }
        }
        if (result == 1) {
            super.direction = dir;
        }
        return result;
    }

    /**
     * Enters a new state and applies its side effects; re-requesting the current state returns at
     * once, so shots and effects tied to a state go off once per entry.
     */
    public final void setState(final int newState) {
        if (super.keepAlive) { super.setState(newState); return; }
        if (newState == super.state) {
            return;
        }
        // A leader in state 10 can leave it only for 99.
        if (this == GameSprite.engine.leftUnit && super.state == 10 && newState != 99) {
            return;
        }
        super.state = (short) newState;
        // 99 marks the sprite dead and hidden.
        if (super.state == 99) {
            super.dead = true;
            super.onScreen = false;
            return;
        }
        // Any other state revives a dead sprite and shows it.
        if (super.dead) {
            super.dead = false;
            super.onScreen = true;
        }
        switch (super.type) {
            case 0:
            case 8:
            case 11:
            case 13: {
                if (super.state == 0) {
                    super.frameSequence = this.idleFrames;
                }
                else if (super.state == 2) {
                    // Entering the attack state fires a shot when the cooldown has passed; the
                    // attack frames show either way.
                    if (GameScreen.frameCounter - this.lastActionTime >= this.cooldown) {
                        new StatTrack(this.shotType, this.shotSprites, this);
                        this.lastActionTime = (super.lastFrameTime = GameScreen.frameCounter);
                    }
                    super.frameSequence = this.attackFrames;
                }
                else if (super.state == 1) {
                    super.frameSequence = this.moveFrames;
                }
                // States without a case here keep the previous sequence; its length and a reset
                // index still apply.
                this.seqLength = super.frameSequence.length;
                super.frameIndex = 0;
                return;
            }
            case 18: {
                if (super.state != 0 && super.state != 1) {
                    if (super.state == 2) {
                        // Type 18 fires two shots at once: a 120 and its own shotType.
                        if (GameScreen.frameCounter - this.lastActionTime >= this.cooldown) {
                            new StatTrack(120, GameSprite.engine.ammoFramesA, this);
                            new StatTrack(this.shotType, this.shotSprites, this);
                            this.lastActionTime = GameScreen.frameCounter;
                        }
                        super.frameSequence = this.attackFrames;
                    }
                }
                else {
                    super.frameSequence = this.idleFrames;
                }
                // Type 18 does not reset frameIndex on a state change.
                this.seqLength = super.frameSequence.length;
                return;
            }
            case 19: {
                if (super.state == 0) {
                    super.frameSequence = this.idleFrames;
                }
                else if (super.state == 1) {
                    super.frameSequence = this.moveFrames;
                }
                else if (super.state == 3) {
                    super.frameSequence = this.moveFrames;
                    super.lastFrameTime = GameScreen.frameCounter;
                }
                // Type 19 uses a length of 3 whatever the state; entering 3 stamps lastFrameTime,
                // which the spawner's death timing counts from.
                this.seqLength = 3;
                return;
            }
            case 96: {
                // Effects 96 and 97 play fixed frame orders; 98 and 99 step frameIndex directly
                // over 4 and 3 frames.
                super.frameSequence = new byte[] { 3, 4, 5 };
                this.seqLength = super.frameSequence.length;
                super.frameIndex = 0;
                return;
            }
            case 97: {
                super.frameSequence = new byte[] { 5, 3, 4 };
                this.seqLength = super.frameSequence.length;
                super.frameIndex = 0;
                return;
            }
            case 98: {
                this.seqLength = 4;
                super.frameIndex = 0;
                return;
            }
            case 99: {
                this.seqLength = 3;
                super.frameIndex = 0;
                return;
            }
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107: {
                if (super.state == 1) {
                    super.frameSequence = this.moveFrames;
                    this.seqLength = super.frameSequence.length;
                    super.frameIndex = 0;
                    return;
                }
                // Ending a shot ends its group; members already in state 3 return at once, which
                // stops the recursion.
                if (super.state == 3 && super.group != null) {
                    for (int i = 0; i < super.group.length; ++i) {
                        if (super.group[i] != null) {
                            super.group[i].setState(3);
                        }
                    }
                }
                break;
            }
            case 120:
            case 121: {
                if (super.state == 1) {
                    super.frameSequence = this.moveFrames;
                    this.seqLength = super.frameSequence.length;
                    super.frameIndex = 0;
                }
                break;
            }
            case 500:
            case 501: case 502: case 503: case 504: case 505: {
                if (super.state == 0) {
                    super.frameSequence = this.idleFrames;
                }
                else if (super.state == 2) {
                    super.frameSequence = this.attackFrames;
                    // Unit fire: attempts counts each volley, and pattern 2 places two shots
                    // either side of the unit across its facing.
                    if (GameScreen.frameCounter - this.lastActionTime >= this.cooldown) {
                        ++this.attempts;
                        int dx = 0;
                        int dy = 0;
                        if (this.shotPattern == 2) {
                            // two parallel shots, offset sideways to the facing direction
                            final int straightOffset = GameScreen.clampToMinOne((this.shotType == 103) ? 3 : 8);
                            final int diagonalOffset = GameScreen.clampToMinOne((this.shotType == 103) ? 2 : 6);
                            if (super.direction != 2 && super.direction != 6) {
                                if (super.direction != 0 && super.direction != 4) {
                                    if (super.direction != 7 && super.direction != 3) {
                                        // Diagonals 1 and 5 place the shots at (+6, +6) and (-6,
                                        // -6) from the unit; 7 and 3 use (+6, -6) and (-6, +6).
                                        if (super.direction == 1 || super.direction == 5) {
                                            this.originX = super.pixelX + diagonalOffset;
                                            this.originY = super.pixelY + diagonalOffset;
                                            new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX, this.originY, super.terrain);
                                            new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX - (diagonalOffset << 1), this.originY - (diagonalOffset << 1), super.terrain);
                                        }
                                    }
                                    else {
                                        this.originX = super.pixelX + diagonalOffset;
                                        this.originY = super.pixelY - diagonalOffset;
                                        new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX, this.originY, super.terrain);
                                        new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX - (diagonalOffset << 1), this.originY + (diagonalOffset << 1), super.terrain);
                                    }
                                }
                                else {
                                    this.originX = super.pixelX - straightOffset;
                                    this.originY = super.pixelY;
                                    new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX, this.originY, super.terrain);
                                    new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX + (straightOffset << 1), this.originY, super.terrain);
                                }
                            }
                            else {
                                this.originX = super.pixelX;
                                this.originY = super.pixelY - straightOffset;
                                new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX, this.originY, super.terrain);
                                new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this, this.originX, this.originY + (straightOffset << 1), super.terrain);
                            }
                        }
                        else {
                            new StatTrack(this.shotType, GameSprite.engine.selectorFrames, this);
                        }
                        // The stamp starts both the cooldown and the attack animation timing.
                        this.lastActionTime = (super.lastFrameTime = GameScreen.frameCounter);
                    }
                }
                else if (super.state != 1 && super.state != 5) {
                    // Skill use: a request within 10 frames of the last action drops back to idle;
                    // otherwise the time is stamped and, with charges left, the skill runs, a
                    // charge is spent and the unit goes idle.
                    if (super.state == 7) {
                        if (GameScreen.frameCounter - this.lastActionTime <= 10) {
                            this.setState(0);
                            return;
                        }
                        this.lastActionTime = GameScreen.frameCounter;
                        if (this.shots > 0) {
                            GameSprite.engine.leftEffect = GameSprite.engine.triggerSkill(this, this.variant);
                            --this.shots;
                            this.setState(0);
                        }
                    }
                    else if (super.state == 10) {
                        // State 10 shows a type 97 effect, hides the unit and sets fixed, so
                        // update's end block no longer refreshes it.
                        super.target = new StatTrack(97, GameSprite.engine.explosionFrames, this);
                        super.onScreen = false;
                        super.fixed = true;
                    }
                    else {
                        // Knock-out: effect, one life less, retired, dead and hidden; the leader
                        // goes on to state 11 while the companion's hp is refilled for its
                        // revival.
                        if (super.state == 3) {
                            super.target = new StatTrack(97, GameSprite.engine.explosionFrames, this);
                            super.target.onScreen = true;
                            --this.lives;
                            this.retired = true;
                            if (this == GameSprite.engine.leftUnit) {
                                this.setState(11);
                            }
                            else {
                                this.hp = this.maxHp;
                            }
                            super.frameSequence = null;
                            super.dead = true;
                            super.onScreen = false;
                            return;
                        }
                        // A leader with lives left starts the respawn sequence by clearing
                        // isWaiting.
                        if (super.state == 11) {
                            if (this != GameSprite.engine.rightUnit) {
                                if (this.lives < 0) {
                                    return;
                                }
                                this.isWaiting = false;
                            }
                            return;
                        }
                        // Arrival: a hidden type 96 effect starts and the unit stays hidden and
                        // un-retired until updateMovement sees the effect end.
                        if (super.state == 12) {
                            super.target = new StatTrack(96, GameSprite.engine.explosionFrames, this);
                            super.target.onScreen = false;
                            super.onScreen = false;
                            super.frameSequence = null;
                            this.retired = false;
                        }
                    }
                }
                else {
                    super.frameSequence = this.moveFrames;
                }
                // No sequence gives a length of 0.
                this.seqLength = ((super.frameSequence != null) ? super.frameSequence.length : 0);
                super.frameIndex = 0;
                return;
            }
        }
    }

    /**
     * Returns the first sprite in list order whose box overlaps this one, filtered by animState:
     * units (0) against same-terrain sprites with the same onScreen value that are not 0, 2 or 7;
     * actors and enemy shots (1, 3) against 0, 2 and 6 on any terrain; unit shots (2) against
     * same-terrain 1, 3, 6 and 7.
     */
    public final GameSprite findBlocker(final int tx, final int ty, final boolean gap) {
        final int px = (super.worldX >> 8) - super.halfWidth + super.boxX;
        final int py = (super.worldY >> 8) - super.halfHeight + super.boxY;
        final int w = super.boxW;
        final int h = super.boxH;
        // A zero or negative box size finds nothing; a sprite whose world position equals tx, ty
        // also gets null.
        if (w <= 0 || h <= 0 || (super.worldX == tx && super.worldY == ty)) {
            return null;
        }
        // Probe box: this box moved to world point tx, ty, tested only when gap is true.
        final int probeLeft = (tx >> 8) - super.halfWidth + super.boxX;
        final int probeTop = (ty >> 8) - super.halfHeight + super.boxY;
        final int right = w + px;
        final int bottom = h + py;
        final int probeRight = w + probeLeft;
        final int probeBottom = h + probeTop;
        for (GameSprite other = GameSprite.head; other != null; other = other.next) {
            final int ow = other.boxW;
            final int oh = other.boxH;
            if (other != this && other.visible && !other.dead && ow != 0 && oh != 0
                    && (super.animState == 0 && other.terrain == super.terrain && super.onScreen == other.onScreen && other.animState != 2 && other.animState != 7 && other.animState != 0
                    || (super.animState == 1 || super.animState == 3) && (other.animState == 0 || other.animState == 2 || other.animState == 6)
                    || super.animState == 2 && other.terrain == super.terrain && (other.animState == 1 || other.animState == 3 || other.animState == 7 || other.animState == 6))) {
                final int ox = other.pixelX - other.halfWidth + other.boxX;
                final int oy = other.pixelY - other.halfHeight + other.boxY;
                final int otherRight = ow + ox;
                final int otherBottom = oh + oy;
                // Overlap when each box's right and bottom edges lie strictly past the other's
                // left and top edges, so touching edges do not count; the < alternatives hold only
                // for negative sizes.
                if ((otherRight < ox || otherRight > px) && (otherBottom < oy || otherBottom > py) && (right < px || right > ox) && (bottom < py || bottom > oy)) {
                    return other;
                }
                if (gap && (otherRight < ox || otherRight > probeLeft) && (otherBottom < oy || otherBottom > probeTop) && (probeRight < probeLeft || probeRight > ox) && (probeBottom < probeTop || probeBottom > oy)) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Unlinks other from the sprite list; units also drop their frame and shot image references.
     */
    public final void release(final StatTrack other) {
        if (other == null) {
            return;
        }
        if (other.type >= 500 && other.type <= 505) {
            other.frames = null;
            other.shotSprites = null;
        }
        // Head and tail move the list ends; a middle node has its neighbours joined across it.
        if (other == GameSprite.head) {
            GameSprite.head = other.next;
            GameSprite.head.prev = null;
        }
        else if (other == GameSprite.tail) {
            GameSprite.tail = other.prev;
            GameSprite.tail.next = null;
        }
        else if (other.prev != null && other.next != null) {
            other.prev.next = other.next;
            other.next.prev = other.prev;
        }
    }

    /**
     * Rectangles given as x, y, width, height overlap when both axis ranges do; ends are
     * inclusive, so x 0 width 10 and x 10 width 10 overlap.
     */
    public static final boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return rangesOverlap(x1, x1 + w1, x2, x2 + w2) && rangesOverlap(y1, y1 + h1, y2, y2 + h2);
    }

    /**
     * Two closed ranges overlap when either start lies inside the other range.
     */
    private static final boolean rangesOverlap(final int a1, final int a2, final int b1, final int b2) {
        return (a1 >= b1 && a1 <= b2) || (b1 >= a1 && b1 <= a2);
    }

    /**
     * Reports whether the unit is in play; with revive true, a retired companion with 0 or more
     * lives is first brought back at full hp.
     */
    public final boolean ready(final boolean revive) {
        if (revive && this == GameSprite.engine.rightUnit && this.retired && this.lives >= 0) {
            this.hp = this.maxHp;
            super.dead = false;
            this.retired = false;
        }
        return !this.retired;
    }
}
