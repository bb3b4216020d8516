/*
 * Checks that a failed online-score fetch shows one error message and then lets the player return
 * to the scores menu. It covers two cases: a server that replies with status 0, and no server at
 * all once that server is stopped. The emulator starts with application properties that point the
 * high-score URL at the local port.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class ScoreServerDownTest {
    @Test
    public void aRefusedReplyOrNoServerShowsTheErrorAndTheGameGoesOn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the game's
        // URL.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/scores", exchange -> {
            // In DataInput format, twelve zero bytes read as a long 0 followed by an int status of
            // 0.
            byte[] status0 = new byte[12];
            exchange.sendResponseHeaders(200, status0.length);
            exchange.getResponseBody().write(status0);
            exchange.close();
        });
        refusing.start();
        GameScreen screen = Emulator.start("ms-highscoreUpload: 1", "ProvisionX-Highscore-Url: http://localhost:" + refusing.getAddress().getPort() + "/scores",
            "ProvisionX-Highscore-gameCode: unitbattle", "ProvisionX-Highscore-portalCode: local");
        Emulator.toMainMenu();
        Emulator.choose("Scores");
        Emulator.choose("Online scores");
        Emulator.waitFor("the reply with status 0", () -> !screen.messageShown, 10);
        assertEquals("Could not reach the score server.", Emulator.message().replace('\n', ' '));
        // Once the server is stopped, nothing listens on that port, and the second fetch must give
        // the same message.
        refusing.stop(0);
        Emulator.press(Emulator.RSK);
        // RSK dismisses the message, and the wait also requires the menu transition to finish
        // before the next choice.
        Emulator.waitFor("the scores menu", () -> screen.currentMenu == screen.scoresMenu && !screen.transitioning, 5);
        Emulator.choose("Online scores");
        // The longer timeout allows for the failed connection attempt.
        Emulator.waitFor("no server", () -> !screen.messageShown, 15);
        assertEquals("Could not reach the score server.", Emulator.message().replace('\n', ' '));
        Emulator.press(Emulator.RSK);
        Emulator.waitFor("the scores menu", () -> screen.currentMenu == screen.scoresMenu && !screen.transitioning, 5);
    }
}
