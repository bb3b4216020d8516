/*
 * Starts with uploads on and a score URL but no game code in the JAD, and expects Online scores to
 * end with the unreachable-server message, newlines read as spaces.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OnlineCodeMissingTest {
    @Test
    public void aJadWithoutTheGameCodeShowsTheErrorInsteadOfWaiting() throws Exception {
        GameScreen screen = Emulator.start("ms-highscoreUpload: 1", "ProvisionX-Highscore-Url: http://localhost:8123/scores");
        Emulator.toMainMenu();
        Emulator.choose("Scores");
        Emulator.choose("Online scores");
        Emulator.waitFor("the error", () -> !screen.messageShown, 10);
        assertEquals("Could not reach the score server.", Emulator.message().replace('\n', ' '));
    }
}
