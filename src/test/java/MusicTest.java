/*
 * Turns the music off from the main menu: the row's label changes, the theme stops, the first byte
 * of record 1 becomes 0, and a second JVM sharing the records starts with Music: Off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicTest {
    @Test
    public void musicOffIsShownSavedInRecordOneAndBackAfterARestart() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.toMainMenu();
        Emulator.waitFor("the theme", () -> BaseCanvas.isMusicPlaying(), 5);
        Emulator.choose("Music: On");
        assertEquals("Music: Off", screen.mainMenu[2]);
        Emulator.waitFor("the music to stop", () -> !BaseCanvas.isMusicPlaying(), 5);
        assertEquals(0, Emulator.record(1)[0]);
        assertTrue(Emulator.restart(), Emulator.restart().contains("menu Play|Scores|Music: Off|Help|About|Quit"));
    }
}
