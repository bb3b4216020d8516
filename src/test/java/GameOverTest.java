/*
 * Plays into a game over: a new game starts, the first wandering enemy is moved onto a leader with
 * no lives and little health, and the test follows the game-over banner and the results, then
 * takes the left soft key back to the main menu, where the object list must be empty.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void anEnemyRunningIntoALeaderWithNoLivesLeftEndsTheGameAndANilTotalReturnsToTheMainMenu() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.toMainMenu();
        LevelScreen level = Emulator.newGame();
        StatTrack leader = level.leftUnit;
        StatTrack[] enemy = new StatTrack[1];
        Emulator.waitFor("a wandering enemy", () -> {
            for (StatTrack t = StatTrack.head; t != null; t = t.next) if (t.type == 8 && t.state == 1) enemy[0] = t;
            return enemy[0] != null;
        }, 20);
        // No lives and 5 health, so the enemy's touch is expected to end the game rather than cost
        // a life.
        leader.lives = 0;
        leader.hp = 5;
        enemy[0].worldX = leader.worldX;
        enemy[0].worldY = leader.worldY;
        Emulator.waitFor("the enemy's touch to end the leader", () -> leader.state == 3 || level.stage == 10, 5);
        Emulator.waitFor("the game-over banner", () -> level.stage == 10 && "Game over".equals(level.statusText), 10);
        Emulator.waitFor("the results", () -> level.stage == 7 && level.gameOver && !screen.overlayShown, 10);
        Emulator.pressUntil(Emulator.LSK, "the main menu", () -> screen.battleScreen == null);
        Emulator.waitFor("the main menu", () -> screen.currentMenu == screen.mainMenu && screen.screenState == 3, 5);
        assertNull(StatTrack.head);
    }
}
