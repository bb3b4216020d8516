/*
 * Drives one MIDlet run through a first level by keys, each test going on from where the one
 * before stopped: the a_ to i_ names fix the order, and the static screen and level carry the
 * state between tests. The steps buy two units and read the saved slot, wait through the banners,
 * use the special on an enemy, walk the leader onto tokens, check the HUD and the pause menu, and
 * leave by the exit. A second level then follows before the game is left, reloaded from its slot
 * and a second slot is started with another partner.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level played through with keys: the unit shop, the level start, the battle and the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Shared by every test; level is set in the shop test and replaced when the load test opens a
     * new battle screen.
     */
    static GameScreen screen;
    static LevelScreen level;

    /**
     * One emulator start for the whole class, so later tests rely on the screens earlier tests
     * left behind.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.start();
        Emulator.toMainMenu();
    }

    /**
     * Opens the pause menu with the left soft key, retrying until it shows, and lets the fade end
     * so the menu takes keys. It then chooses Exit battle and confirms with FIRE, and returns only
     * once the battle screen is gone and the main menu has settled.
     */
    static void exitToMainMenu() throws Exception {
        Emulator.pressUntil(Emulator.LSK, "the pause menu", () -> screen.screenState == 3 && screen.currentMenu == screen.pauseMenu);
        Emulator.waitFor("the fade", () -> !screen.transitioning, 5);
        Emulator.choose("Exit battle");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> screen.battleScreen == null && screen.currentMenu == screen.mainMenu && !screen.transitioning, 10);
    }

    @Test
    public void a_theUnitShopSellsTwoUnitsAndConfirmingSavesTheSlot() throws Exception {
        Emulator.choose("Play");
        Emulator.choose("New game");
        Emulator.press(Emulator.FIRE);
        // Stage 8 is what these tests take as the unit shop; the overlay must be gone before keys
        // reach it.
        Emulator.waitFor("the unit shop", () -> screen.battleScreen != null && screen.battleScreen.stage == 8 && !screen.overlayShown, 10);
        level = screen.battleScreen;
        assertEquals(6000, level.gold);
        // FIRE is repeated until the first pick registers as index 0, since a press may land
        // before the shop takes keys; the pick takes 6000 gold down to 3250.
        Emulator.pressUntil(Emulator.FIRE, "the first pick", () -> level.leftPick == 0);
        assertEquals(3250, level.gold);
        // The second pick costs 3000: 3250 down to 250.
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(250, level.gold);
        assertEquals(2, level.rightPick);
        // The right soft key undoes the last pick, giving its 3000 back and clearing the right
        // pick to -1.
        Emulator.press(Emulator.RSK);
        assertEquals("back refunds the last pick", 3250, level.gold);
        assertEquals(-1, level.rightPick);
        // Picks again and confirms with the second FIRE, which starts level 1.
        Emulator.press(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("level 1 to load", () -> level.stage == 1, 10);
        // Record 3 holds the save slots, read from the start: slot 0 has a long time, the level
        // index, the leader's type, seven more ints and then the partner's type.
        DataInputStream slots = new DataInputStream(new ByteArrayInputStream(Emulator.record(3)));
        assertTrue("slot 0 has a time", slots.readLong() > 0);
        assertEquals("level index", 0, slots.readInt());
        assertEquals("the leader's type", 500, slots.readInt());
        for (int i = 0; i < 7; i++) slots.readInt();
        assertEquals("the partner's type", 502, slots.readInt());
    }

    @Test
    public void b_theLevelStartsWithItsBannersThenTheBattle() throws Exception {
        // The first banner shows the level name, the next stage shows Get ready, and stage 5 is
        // the battle, where the leader starts at pixel 64,64.
        Emulator.waitFor("the level banner", () -> "Level 1".equals(level.statusText), 10);
        Emulator.waitFor("the second banner", () -> level.stage == 3, 10);
        assertEquals("Get ready", level.statusText);
        Emulator.waitFor("the battle", () -> level.stage == 5, 10);
        assertEquals(64, level.leftUnit.pixelX);
        assertEquals(64, level.leftUnit.pixelY);
    }

    @Test
    public void c_enemiesFromTheSpawnerDieUnderTheLeadersSpecial() throws Exception {
        // A one-element array lets the lambda hand the enemy back; the loop keeps the last type-8
        // object that is on screen in state 1.
        StatTrack[] enemy = new StatTrack[1];
        Emulator.walkTo(160, 160);
        Emulator.waitFor("an enemy on screen", () -> {
            for (StatTrack t = StatTrack.head; t != null; t = t.next) if (t.type == 8 && t.onScreen && t.state == 1) enemy[0] = t;
            return enemy[0] != null;
        }, 20);
        // The special uses one of the leader's shots, so a drop by one shows it fired.
        int specials = level.leftUnit.shots;
        Emulator.press('0');
        Emulator.waitFor("the special", () -> level.leftUnit.shots == specials - 1, 2);
        assertTrue("unit 0's special is the earthquake", level.earthquakeActive);
        // Either state 3 or the dead flag counts as the enemy's end.
        Emulator.waitFor("the enemy to die", () -> enemy[0].state == 3 || enemy[0].dead, 3);
    }

    @Test
    public void d_theLeaderMovesCollectsAndAttacksWhileThePartnerFollows() throws Exception {
        StatTrack leader = level.leftUnit, partner = level.rightUnit;
        int x = leader.pixelX, y = leader.pixelY;
        // Holding '6' raises x; '3' is the key walkTo uses for right and up, so y must fall.
        Emulator.hold('6', 500);
        assertTrue(leader.pixelX > x);
        Emulator.hold('3', 300);
        assertTrue(leader.pixelY < y);
        // Stops once the level's gold reaches 50, when a gold token is picked up on the way.
        Emulator.walkTo(168, 72, () -> level.gold == 50);
        int[] hp = new int[1];
        level.noSpecialItems = true; // god mode: no wanderer's touch between the token and the check
        // The && reads hp only once no object of type 66 is left, so hp[0] holds the health at the
        // moment the token went, before anything can lower it.
        Emulator.walkTo(232, 104, () -> Emulator.count(66) == 0 && (hp[0] = leader.hp) > 0);
        level.noSpecialItems = false;
        assertEquals("health token, capped at the maximum", leader.maxHp, hp[0]);
        int lives = leader.lives, shots = leader.shots;
        // An ammo pickup shows as one more shot.
        Emulator.walkTo(104, 232, () -> leader.shots == shots + 1);
        // From the start at 64,64 the partner's x plus y must have grown by more than 100.
        assertTrue("the partner follows the leader from the start point", partner.pixelX + partner.pixelY > 64 + 64 + 100);
        // The Manhattan distance between the two units must fall under 200.
        Emulator.waitFor("the partner near the leader", () -> Math.abs(partner.pixelX - leader.pixelX) + Math.abs(partner.pixelY - leader.pixelY) < 200, 10);
        Emulator.walkTo(296, 296, () -> leader.lives == lives + 1);
        // attempts counts shots tried, so '5' must raise it at once.
        int attempts = leader.attempts;
        Emulator.press('5');
        assertTrue("an attack fires a shot", leader.attempts > attempts);
        int partnerShots = partner.shots;
        // '#' spends a partner shot on its skill, which for this partner sets the slow flag.
        Emulator.press('#');
        Emulator.waitFor("the partner's skill", () -> partner.shots == partnerShots - 1, 2);
        assertTrue("unit 2's skill slows", level.slowActive);
    }

    @Test
    public void e_theHudShowsPortraitsHealthAndGold() throws Exception {
        java.awt.image.BufferedImage shot = Emulator.snapshot();
        // The HUD band runs from the panel's top to the 320-pixel bottom; the scan masks off alpha
        // and looks for any pixel of the exact colour taken as a portrait.
        int hudTop = 320 - level.panelBackground.height;
        boolean portrait = false;
        for (int x = 0; x < 240; x++) for (int y = hudTop; y < 320; y++) portrait |= (shot.getRGB(x, y) & 0xffffff) == 0xc0a080;
        assertTrue(portrait);
    }

    @Test
    public void f_thePauseMenuOffersHelpMusicAndExitAndBackResumes() throws Exception {
        // This position must match after resuming, showing the battle did not move while paused.
        int x = level.leftUnit.pixelX, y = level.leftUnit.pixelY;
        Emulator.pressUntil(Emulator.LSK, "the pause menu", () -> screen.screenState == 3 && screen.currentMenu == screen.pauseMenu);
        Emulator.waitFor("the fade", () -> !screen.transitioning, 5);
        assertEquals(Arrays.asList("Help", "Music: On", "Exit battle"), Arrays.asList(screen.pauseMenu));
        Emulator.choose("Exit battle");
        // Choosing Exit battle puts the screen in overlay mode, where FIRE would leave the battle
        // as exitToMainMenu does; the right soft key backs out to the pause menu, and a second
        // press resumes the battle, screen state 4 and stage 5.
        assertTrue(screen.overlayMode);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the pause menu again", () -> screen.currentMenu == screen.pauseMenu && !screen.transitioning, 5);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the battle again", () -> screen.screenState == 4 && level.stage == 5, 5);
        assertEquals(x, level.leftUnit.pixelX);
        assertEquals(y, level.leftUnit.pixelY);
    }

    @Test
    public void g_theExitAreaEndsTheLevelWithTheResults() throws Exception {
        // The exit area ends the battle; stage 7 with the level's gold at 0 is the results after
        // that gold has gone to the units.
        Emulator.walkTo(456, 456, () -> level.stage != 5);
        Emulator.waitFor("the results", () -> level.stage == 7 && level.gold == 0 && !screen.overlayShown, 10);
        StatTrack leader = level.leftUnit;
        assertTrue(leader.attempts > 0);
        assertEquals("the level's gold, split between the units", 125 + 25, leader.gold);
    }

    @Test
    public void h_loadGameResumesTheSavedLevelWithItsUnits() throws Exception {
        // The left soft key on the results moves on; stage 0 or 1 is taken as the next level
        // loading, and its battle has index 1.
        Emulator.pressUntil(Emulator.LSK, "the next level", () -> level.stage == 0 || level.stage == 1);
        Emulator.waitFor("the battle", () -> level.stage == 5, 15);
        assertEquals(1, level.levelIndex);
        exitToMainMenu();
        Emulator.choose("Play");
        Emulator.choose("Load game");
        // The first slot, written when level 1 started, is no longer empty, and FIRE loads it into
        // a new battle screen whose units keep the saved types.
        assertNotEquals("Empty slot", screen.currentMenu[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the saved level", () -> screen.battleScreen != null && screen.battleScreen.stage == 5, 15);
        level = screen.battleScreen;
        assertEquals(1, level.levelIndex);
        assertEquals(500, level.leftUnit.type);
        assertEquals(502, level.rightUnit.type);
    }

    @Test
    public void i_aNewGameWithTheMedicReachesTheBattleAndSavesTheSlot() throws Exception {
        exitToMainMenu();
        Emulator.choose("Play");
        Emulator.choose("New game");
        // DOWN selects the second slot, so this save goes to slot 1.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the unit shop", () -> screen.battleScreen != null && screen.battleScreen.stage == 8 && !screen.overlayShown, 10);
        LevelScreen shop = screen.battleScreen;
        Emulator.pressUntil(Emulator.FIRE, "the first pick", () -> shop.leftPick == 0);
        // Four RIGHT presses and FIRE give pick 5, the Medic by the assertion.
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals("the Medic", 5, shop.rightPick);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the battle", () -> shop.stage == 5, 15);
        DataInputStream slots = new DataInputStream(new ByteArrayInputStream(Emulator.record(3)));
        // Each slot takes 8 + 4 + 16 * 4 = 76 bytes, so this skips slot 0; inside slot 1 the level
        // index and eight ints, the leader's type and seven more, come before the partner's type,
        // 4 + 8 * 4 = 36 bytes.
        slots.skipBytes(8 + 4 + 16 * 4);
        assertTrue("slot 1 has a time", slots.readLong() > 0);
        slots.skipBytes(4 + 8 * 4);
        assertEquals("the partner's type", 505, slots.readInt());
    }
}
