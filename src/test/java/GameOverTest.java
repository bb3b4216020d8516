import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void aLeaderWithNoLivesLeftEndsTheGameAndANilTotalReturnsToTheMainMenu() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.toMainMenu();
        LevelScreen level = Emulator.newGame();
        level.leftUnit.lives = 0;
        level.leftUnit.setState(3);
        Emulator.waitFor("the game-over banner", () -> level.stage == 10 && "Game over".equals(level.statusText), 10);
        Emulator.waitFor("the results", () -> level.stage == 7 && level.gameOver && !screen.overlayShown, 10);
        Emulator.pressUntil(Emulator.LSK, "the main menu", () -> screen.battleScreen == null);
        Emulator.waitFor("the main menu", () -> screen.currentMenu == screen.mainMenu && screen.screenState == 3, 5);
        assertNull(StatTrack.head);
    }
}
