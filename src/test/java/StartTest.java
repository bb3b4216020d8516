/*
 * Starts the game with default properties and follows the brand screens, splash and intro to the
 * main menu. It then checks the menu's items and title, and that the select hint is drawn at the
 * left soft key position and not at the right one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void brandScreensSplashAndIntroLeadToTheMainMenu() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitFor("the brand screens", () -> screen.screenState == 0, 10);
        Emulator.toMainMenu();
        assertEquals(Arrays.asList("Play", "Scores", "Music: On", "Help", "About", "Quit"), Arrays.asList(screen.mainMenu));
        assertEquals("Main menu", screen.menuTitle);
        Emulator.waitFor("the select hint on the left", () -> (Emulator.snapshot().getRGB(18, 292) & 0xffffff) == 0x604030, 3);
        assertNotEquals(0x604030, Emulator.snapshot().getRGB(198, 292) & 0xffffff);
    }
}
