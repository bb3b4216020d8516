/*
 * Runs the game with ms-skPos set to 1 and checks that the left and right soft keys swap roles,
 * first in the menus and then in a battle. Name-ascending order makes the menu test run first.
 * That test ends at the main menu, which is where the second test starts a new game on the shared
 * static screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoftKeySwapTest {
    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.start("ms-skPos: 1");
    }

    @Test
    public void a_withMsSkPosOneTheSoftKeysTradePlaces() throws Exception {
        // As the wait labels name them, state 2 is the splash and state 5 is the intro, and fire
        // moves from one to the other.
        Emulator.waitFor("the splash", () -> screen.screenState == 2, 20);
        Emulator.pressUntil(Emulator.FIRE, "the intro", () -> screen.screenState == 5);
        // The half-second pause gives the intro time to react if LSK were still the forward key.
        Emulator.press(Emulator.LSK);
        Thread.sleep(500);
        assertEquals("the left soft key is back now, which the intro ignores", 5, screen.screenState);
        Emulator.pressUntil(Emulator.RSK, "the main menu", () -> screen.screenState == 3);
        Emulator.waitFor("the main menu", () -> screen.currentMenu == screen.mainMenu && !screen.transitioning, 5);
        // The select hint colour must appear at the right soft key's spot and not at the left one,
        // the reverse of the default layout.
        Emulator.waitFor("the select hint on the right", () -> (Emulator.snapshot().getRGB(198, 292) & 0xffffff) == 0x604030, 3);
        assertNotEquals(0x604030, Emulator.snapshot().getRGB(18, 292) & 0xffffff);
        Emulator.choose("Help");
        // With the swap, LSK acts as back and leaves Help.
        Emulator.press(Emulator.LSK);
        Emulator.waitFor("back to the main menu", () -> screen.currentMenu == screen.mainMenu && !screen.transitioning, 5);
    }

    @Test
    public void b_afterASoftKeyInABattleTheLeaderStillStopsWhenLetGo() throws Exception {
        LevelScreen level = Emulator.newGame();
        int x = level.leftUnit.pixelX;
        // A soft key pressed mid-battle must not leave movement stuck: holding 6 moves the leader
        // right, and after release it has to return to state 0.
        Emulator.press(Emulator.LSK);
        Emulator.hold('6', 300);
        assertTrue(level.leftUnit.pixelX > x);
        Emulator.waitFor("the leader to stand", () -> level.leftUnit.state == 0, 2);
    }
}
