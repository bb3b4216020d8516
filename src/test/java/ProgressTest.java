/*
 * Plays one game from the second level to the end in one MIDlet run, each test going on from the
 * last in name order through the shared screen and level. A key sequence typed on the About text
 * turns on level select, and the same sequence on a help page during a battle unlocks keys that
 * add lives and gold. Levels end through finishLevel; between them come the upgrade shop, a bonus
 * round with a paid revival of the partner, and the last level's boss, after which the score is
 * entered and checked in its record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from the second level to the end: cheats, upgrades, the partner's revival, the boss and the scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    /**
     * The sequence typed on About and on the Controls page; press() sends each element as one key.
     */
    static final int[] CHEAT = { '7', '4', '6', '7', '6', '3' };
    static GameScreen screen;
    static LevelScreen level;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.start();
        Emulator.toMainMenu();
    }

    /**
     * Walks to the exit column x 456 at the given y until the battle stage ends, then waits for
     * the results; a timeout is rethrown with the stage and both units' states, to show why the
     * level did not end.
     */
    static void finishLevel(int exitY) throws Exception {
        Emulator.walkTo(456, exitY, () -> level.stage != 5);
        try {
            Emulator.waitFor("the results", () -> level.stage == 7 && !screen.overlayShown, 15);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": stage " + level.stage + " leader " + level.leftUnit.state + " partner " + level.rightUnit.state + " " + level.rightUnit.dead + " " + level.rightUnit.retired + " overlay " + screen.overlayShown);
        }
    }

    static void openPauseMenu() throws Exception {
        Emulator.pressUntil(Emulator.LSK, "the pause menu", () -> screen.screenState == 3 && screen.currentMenu == screen.pauseMenu);
        Emulator.waitFor("the fade", () -> !screen.transitioning, 5);
    }

    @Test
    public void a_theKeysOnTheAboutTextTurnOnLevelSelect() throws Exception {
        Emulator.choose("About");
        Emulator.press(CHEAT);
        // levelSelectMode is static, so it still holds in the next test's shop.
        assertTrue(LevelScreen.levelSelectMode);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the main menu", () -> screen.currentMenu == screen.mainMenu && !screen.transitioning, 5);
    }

    @Test
    public void b_theUnitShopThenChangesTheLevelWithSevenAndOne() throws Exception {
        Emulator.choose("Play");
        Emulator.choose("New game");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the unit shop", () -> screen.battleScreen != null && screen.battleScreen.stage == 8 && !screen.overlayShown, 10);
        level = screen.battleScreen;
        // With level select on, '1' in the shop is expected to reach index 1; one more '1' and a
        // '7' must leave it there, and the battle that follows keeps that index.
        Emulator.pressUntil('1', "level 2", () -> level.levelIndex == 1);
        Emulator.press('1', '7');
        assertEquals(1, level.levelIndex);
        Emulator.pressUntil(Emulator.FIRE, "the first pick", () -> level.leftPick == 0);
        Emulator.press(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor("the battle of level 2", () -> level.stage == 5, 15);
        assertEquals(1, level.levelIndex);
    }

    @Test
    public void c_theKeysOnHelpDuringABattleBoostTheUnits() throws Exception {
        StatTrack leader = level.leftUnit, partner = level.rightUnit;
        int lives = leader.lives, gold = leader.gold, partnerLives = partner.lives, partnerGold = partner.gold;
        openPauseMenu();
        Emulator.choose("Help");
        Emulator.choose("Controls");
        Emulator.press(CHEAT);
        // After the sequence on the Controls page, '1' and '3' together give one life each to the
        // leader and the partner.
        Emulator.press('1', '3');
        assertEquals(lives + 1, leader.lives);
        assertEquals(partnerLives + 1, partner.lives);
        // '7' is pressed, up to 20 times, until the leader has 1400 more gold; the exact equality
        // then shows no press went past it.
        for (int i = 0; i < 20 && leader.gold < gold + 1400; i++) Emulator.press('7');
        assertEquals("gold for the leader", gold + 1400, leader.gold);
        Emulator.pressUntil('9', "gold for the partner", () -> partner.gold == partnerGold + 200);
        Emulator.pressUntil(Emulator.RSK, "the battle", () -> screen.screenState == 4);
    }

    @Test
    public void d_afterAnEvenLevelTheUpgradeShopSellsHealthAmmoAndLives() throws Exception {
        StatTrack leader = level.leftUnit;
        // Level index 1 ends here, and the upgrade shop, stage 11, opens with the leader selected.
        finishLevel(456);
        Emulator.pressUntil(Emulator.LSK, "the next stage", () -> level.stage != 7);
        Emulator.waitFor("the upgrade shop", () -> level.stage == 11 && !screen.overlayShown, 10);
        assertSame(leader, level.selectedUnit);
        int gold = leader.gold, shots = leader.shots, lives = leader.lives;
        while (leader.hp < leader.maxHp) {
            // Each health buy costs 150 and adds 15 up to the maximum: at 80 of 100 with 1000 gold
            // one buy gives 95 and 850, the next 100 and 700; gold is lowered in the same step so
            // the wait checks the new amount.
            int hp = leader.hp, paid = gold -= 150;
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("health", () -> leader.hp == Math.min(hp + 15, leader.maxHp) && leader.gold == paid, 2);
        }
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals("full health buys nothing", gold, leader.gold);
        // Ammo, one row down, costs 325 for one shot, and a life, the row below it, costs 600.
        int afterAmmo = gold - 325, afterLife = afterAmmo - 600;
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("ammo", () -> leader.shots == shots + 1 && leader.gold == afterAmmo, 2);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("a life", () -> leader.lives == lives + 1 && leader.gold == afterLife, 2);
        // Lives are bought while 600 or more gold is left; below that the selector must show the
        // row cannot be afforded, and FIRE changes nothing.
        while (leader.gold >= 600) {
            int more = leader.lives + 1;
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("another life", () -> leader.lives == more, 2);
        }
        int bought = leader.lives;
        Emulator.waitFor("the red selector", () -> !level.canAffordUpgrade, 2);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals("unaffordable", bought, leader.lives);
        // Done, the row after the life, hands the shop to the partner and keeps the selection on
        // Done at 3, so FIRE again leaves the shop for level index 2.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("Done to go to the partner", () -> level.selectedUnit == level.rightUnit, 2);
        assertEquals(3, level.menuSelection);
        Emulator.pressUntil(Emulator.FIRE, "level 3", () -> level.stage != 11);
        Emulator.waitFor("level 3", () -> level.levelIndex == 2 && level.stage == 5, 15);
    }

    @Test
    public void e_aBonusRoundRaisesTheUnitsAndTheirPairRevivesAFallenPartner() throws Exception {
        StatTrack leader = level.leftUnit, partner = level.rightUnit;
        openPauseMenu();
        Emulator.choose("Help");
        Emulator.choose("Controls");
        // '9' is pressed until the two units together hold the 400 gold the revival costs.
        Emulator.pressUntil('9', "the gold for a revival", () -> leader.gold + partner.gold >= 400);
        Emulator.pressUntil(Emulator.RSK, "the battle", () -> screen.screenState == 4);
        partner.lives = 0;
        // setState(3) on a unit with no lives takes its lives to -1, which the assertion expects;
        // the share screen later offers its revival.
        partner.setState(3);
        assertEquals(-1, partner.lives);
        int speed = leader.speed;
        finishLevel(456);
        Emulator.pressUntil(Emulator.LSK, "the next stage", () -> level.stage != 7);
        Emulator.waitFor("the bonus round", () -> level.stage == 12 && !screen.overlayShown, 10);
        // The bonus round raises both units' variant to 1, and the leader's speed is taken from
        // the stat table at that new level.
        assertEquals(1, leader.variantIndex);
        assertEquals(1, partner.variantIndex);
        assertEquals("the stats of the next upgrade level", StatTrack.unitStatTable[0][1][1], leader.speed);
        assertEquals("Bonus round: your units reach a new level and grow stronger.", String.join(" ", level.messageLines));
        // FIRE ends the bonus round; the share screen then offers the partner's revival, naming it
        // Gunner.
        Emulator.pressUntil(Emulator.FIRE, "the share screen", () -> level.stage == 12 && !level.bonusRound);
        Emulator.waitFor("the share screen", () -> level.canShareGold && !screen.overlayShown, 10);
        assertEquals("Gunner is down. Pay 400 gold to bring it back.", String.join(" ", level.messageLines));
        int gold = leader.gold + partner.gold;
        // FIRE pays: the units' combined gold falls by exactly 400 and the partner's lives go from
        // -1 to 0.
        Emulator.pressUntil(Emulator.FIRE, "the revival", () -> level.sharedGoldTaken);
        Emulator.waitFor("the revival", () -> !screen.overlayShown, 10);
        assertEquals("Gunner is back in the fight.", String.join(" ", level.messageLines));
        assertEquals(0, partner.lives);
        assertEquals(gold - 400, leader.gold + partner.gold);
        Emulator.pressUntil(Emulator.FIRE, "the last level", () -> level.stage != 12);
        Emulator.waitFor("the last level", () -> level.levelIndex == 3 && level.stage == 5, 15);
    }

    @Test
    public void f_theBossOfTheLastLevelEndsTheGameWithTheOutroAndTheNameEntry() throws Exception {
        StatTrack leader = level.leftUnit;
        // Type 19 is waited for as the boss, and the leader is walked to 80 pixels left of it.
        Emulator.waitFor("the boss", () -> Emulator.count(19) == 1, 10);
        StatTrack boss = null;
        for (StatTrack t = StatTrack.head; t != null; t = t.next) if (t.type == 19) boss = t;
        final StatTrack target = boss;
        Emulator.walkTo(target.pixelX - 80, target.pixelY);
        // Coming near switches the music to track 5, and the boss turns to the leader's side
        // before it shoots.
        Emulator.waitFor("the boss track", () -> BaseCanvas.currentTrack == 5, 2);
        Emulator.waitFor("the boss facing left, the leader's side", () -> target.direction == 6 && target.frameIndex == 0, 2);
        StatTrack[] hazard = new StatTrack[1];
        Emulator.waitFor("the boss's hazard shot", () -> {
            // The hazard shot is a type-120 object using the level's ammoFramesC frames, whose
            // move frames must run 0, 1, 2 and on in turn.
            for (StatTrack t = StatTrack.head; t != null; t = t.next) if (t.type == 120 && t.frames == level.ammoFramesC) hazard[0] = t;
            return hazard[0] != null;
        }, 6);
        for (int i = 0; i < hazard[0].moveFrames.length; i++) assertEquals("the shot's frames in turn", i, hazard[0].moveFrames[i]);
        Emulator.hold('6', 40);
        java.awt.image.BufferedImage shot = Emulator.snapshot();
        boolean drawn = false;
        // The boss counts as drawn when any pixel of the painted screen, alpha masked off, is pure
        // red.
        for (int x = 0; x < 240; x++) for (int y = 0; y < 320; y++) drawn |= (shot.getRGB(x, y) & 0xffffff) == 0xff0000;
        assertTrue("the boss is drawn", drawn);
        // Up to 60 attacks, stopping as soon as the boss is in state 3 or dead.
        for (int i = 0; i < 60 && target.state != 3 && !target.dead; i++) Emulator.press('5');
        assertTrue("the boss dies", target.state == 3 || target.dead);
        Emulator.waitFor("the game to end", () -> level.inOutro && level.playerLost, 10);
        // The boss's death starts the outro; this level's exit lies at y 968, and the left soft
        // key then leaves the outro for the results.
        finishLevel(968);
        assertNotNull(level.outroLines);
        Emulator.pressUntil(Emulator.LSK, "the results after the outro", () -> !level.inOutro);
        Emulator.waitFor("the results after the outro", () -> level.stage == 7 && !screen.overlayShown, 10);
        // The total adds both units' scores and must reach the local table.
        int total = leader.score + level.rightUnit.score;
        assertTrue(total > 0);
        Emulator.pressUntil(Emulator.LSK, "the name entry", () -> screen.screenState == 7);
        Emulator.waitFor("the name entry", () -> !screen.transitioning, 10);
        // By the name entry, the battle screen has been dropped.
        assertNull("nothing of the battle stays", screen.battleScreen);
        // UP, RIGHT and DOWN edit the name before FIRE keeps it, so the first row's name need not
        // be the default.
        Emulator.press(Emulator.UP, Emulator.RIGHT, Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the table", () -> screen.screenState == 3 && screen.currentMenu == screen.emptyMenu && !screen.transitioning, 10);
        assertEquals("Local scores", screen.menuTitle);
        String first = Emulator.message().split("\n")[0];
        assertTrue(first, first.endsWith(": " + total));
        // Record 2 starts with a boolean, an int and two strings, then the first entry's score and
        // name, matched against the table's first line, whose name lies between the rank's space
        // and the colon.
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(Emulator.record(2)));
        scores.readBoolean();
        scores.readInt();
        scores.readUTF();
        scores.readUTF();
        assertEquals(total, scores.readInt());
        assertEquals(first.substring(first.indexOf(' ') + 1, first.indexOf(':')), scores.readUTF());
    }
}
