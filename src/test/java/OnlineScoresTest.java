/*
 * Runs the score server from stubs/ as its own process on a free port and points the game's JAD at
 * it, so the online table goes over HTTP. The tests run in name order and share that server, so
 * the empty tables of a_ and b_ come before the upload of c_. gameOverWith forces a game over with
 * a chosen total and stops at the upload prompt, where b_ backs out and c_ confirms.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online scores against the stand-in score server of stubs/, started on a free local port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {
    static Process server;
    static GameScreen screen;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Waits for the server's first line of output before the game is started against it.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        screen = Emulator.start("ms-highscoreUpload: 1", "ProvisionX-Highscore-Url: http://localhost:" + port + "/scores",
            "ProvisionX-Highscore-gameCode: unitbattle", "ProvisionX-Highscore-portalCode: local");
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static void onlineTable() throws Exception {
        Emulator.choose("Scores");
        Emulator.choose("Online scores");
        // The waiting message going away marks the reply, whatever it says.
        Emulator.waitFor("the reply", () -> !screen.messageShown, 10);
    }

    static void back() throws Exception {
        for (int i = 0; i < 5 && screen.currentMenu != screen.mainMenu; i++) {
            Emulator.press(Emulator.RSK);
            Emulator.waitFor("the fade", () -> !screen.transitioning, 5);
        }
    }

    /** Plays a game that ends at once with the given total, up to the name entry. */
    static void gameOverWith(int total) throws Exception {
        LevelScreen level = Emulator.newGame();
        // Setting the score and no lives, then state 3, ends the game at once with this total.
        level.leftUnit.score = total;
        level.leftUnit.lives = 0;
        level.leftUnit.setState(3);
        Emulator.waitFor("the results", () -> level.stage == 7 && !screen.overlayShown, 15);
        // Screen state 7 is the name entry; FIRE there keeps the name and leads to the upload
        // prompt.
        Emulator.pressUntil(Emulator.LSK, "the name entry", () -> screen.screenState == 7);
        Emulator.waitFor("the name entry", () -> !screen.transitioning, 10);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the upload prompt", () -> screen.currentMenu == screen.highscoreMenu && !screen.transitioning, 10);
        assertEquals("Upload", screen.menuTitle);
    }

    @Test
    public void a_theOnlineTableStartsEmpty() throws Exception {
        assertTrue(screen.mainMenu[1].equals("Scores"));
        onlineTable();
        assertEquals("No scores yet.", Emulator.message());
        back();
    }

    @Test
    public void b_backAtTheUploadPromptSkipsTheUpload() throws Exception {
        gameOverWith(150);
        Emulator.press(Emulator.RSK);
        // Back at the prompt goes straight to the local table, so nothing reaches the server and
        // the online table stays empty.
        Emulator.waitFor("the local table", () -> screen.currentMenu == screen.emptyMenu && !screen.transitioning, 10);
        assertEquals("Local scores", screen.menuTitle);
        back();
        onlineTable();
        assertEquals("No scores yet.", Emulator.message());
        back();
    }

    @Test
    public void c_confirmingSendsTheScoreAndShowsTheRankAndTable() throws Exception {
        gameOverWith(240);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the reply", () -> !screen.messageShown && !screen.transitioning, 10);
        assertEquals("Online scores", screen.menuTitle);
        // The reply gives the rank and the table, with the default name shown as AAAAA; the score
        // stays on the server for the table read next.
        assertEquals("Your rank: 1\n\n1. AAAAA 240", Emulator.message());
        back();
        onlineTable();
        assertEquals("1. AAAAA 240", Emulator.message());
    }
}
