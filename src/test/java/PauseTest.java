/*
 * Covers the canvas with an alert, as an incoming call would, which should set paused; showing the
 * canvas again brings up the pause screen, and any key, here DOWN, resumes on the same menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingTheCanvasShowsThePauseScreenAndAnyKeyResumes() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.toMainMenu();
        Display display = Display.getDisplay(AppMidlet.instance);
        display.setCurrent(new Alert("Incoming call"));
        Emulator.waitFor("the canvas to hide", () -> screen.paused, 5);
        display.setCurrent(screen);
        Emulator.waitFor("the pause screen", () -> screen.loadingVisible, 5);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the game to resume", () -> !screen.loadingVisible && !screen.paused, 5);
        assertSame(screen.mainMenu, screen.currentMenu);
    }
}
