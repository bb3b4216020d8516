/*
 * Checks each main menu entry in one MIDlet run. Every test first calls backToMainMenu, which
 * presses the right soft key up to five times, waiting out each fade, until the main menu is
 * current and fails if it is not, so no test depends on where the one before stopped. Quit runs
 * last by its z_ name, since it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What each main menu entry does, in one MIDlet run; each test starts from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.start();
        Emulator.toMainMenu();
    }

    static void backToMainMenu() throws Exception {
        for (int i = 0; i < 5 && screen.currentMenu != screen.mainMenu; i++) {
            Emulator.press(Emulator.RSK);
            Emulator.waitFor("the fade", () -> !screen.transitioning, 5);
        }
        assertSame(screen.mainMenu, screen.currentMenu);
    }

    @Test
    public void a_newGameListsTheSlotsAndAnEmptySlotOpensTheUnitShop() throws Exception {
        backToMainMenu();
        Emulator.choose("Play");
        assertEquals(Arrays.asList("New game", "Load game"), Arrays.asList(screen.currentMenu));
        Emulator.choose("New game");
        // All three slots are expected empty; FIRE on the first opens the unit shop, and the right
        // soft key from the shop returns to the slot list.
        assertEquals(Arrays.asList("Empty slot", "Empty slot", "Empty slot"), Arrays.asList(screen.currentMenu));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the unit shop", () -> screen.battleScreen != null && screen.battleScreen.stage == 8 && !screen.overlayShown, 10);
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the slot list again", () -> screen.currentMenu == screen.slotListMenu && screen.screenState == 3, 10);
    }

    @Test
    public void b_loadGameOnAnEmptySlotSaysItIsEmpty() throws Exception {
        backToMainMenu();
        Emulator.choose("Play");
        Emulator.choose("Load game");
        Emulator.choose("Empty slot");
        // message() joins the canvas's message lines with newlines.
        assertEquals("This slot is empty.", Emulator.message());
    }

    @Test
    public void c_scoresShowTheLocalTable() throws Exception {
        backToMainMenu();
        Emulator.choose("Scores");
        String[] lines = Emulator.message().split("\n");
        // The local table has ten rows, numbered 1 to 10, each AAA with 0 at first.
        assertEquals(10, lines.length);
        assertEquals("1 AAA: 0", lines[0]);
        assertEquals("10 AAA: 0", lines[9]);
    }

    @Test
    public void d_helpHasThreePagesAndTheFirstEndsWithTheControls() throws Exception {
        backToMainMenu();
        Emulator.choose("Help");
        assertEquals(Arrays.asList("Controls", "Units", "Items"), Arrays.asList(screen.currentMenu));
        Emulator.choose("Controls");
        // A help page shows its entry as the title and its text as the message; the right soft key
        // goes back to the help list.
        assertEquals("Controls", screen.menuTitle);
        String page = Emulator.message();
        assertTrue(page, page.startsWith("Move your leader"));
        assertTrue(page, page.endsWith("5: attack\n0: special item\n#: partner skill\nSelect soft key: menu"));
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the help list", () -> screen.currentMenu == screen.helpMenu && !screen.transitioning, 5);
        Emulator.choose("Items");
        assertTrue(Emulator.message().startsWith("Walk over tokens"));
    }

    @Test
    public void e_aboutShowsTheMidletVersion() throws Exception {
        backToMainMenu();
        Emulator.choose("About");
        assertTrue(Emulator.message(), Emulator.message().contains("version 1.0.0."));
    }

    @Test
    public void z_quitAsksFirstThenEndsTheMidlet() throws Exception {
        backToMainMenu();
        Emulator.choose("Quit");
        // Quit first shows a question as the menu; back keeps the MIDlet running, while FIRE on
        // the question ends it.
        assertEquals("Are you sure you want to quit?", String.join(" ", screen.currentMenu));
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the main menu", () -> screen.currentMenu == screen.mainMenu && !screen.transitioning, 5);
        assertTrue(screen.running);
        Emulator.choose("Quit");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> !screen.running, 5);
    }
}
