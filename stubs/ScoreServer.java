/*
 * Stand-in for the game's online score server (a game's server, not rebuilt here): a small HTTP
 * server on this machine that speaks the protocol GameScreen.sendHighscore/uploadHighscore use.
 * It keeps the submitted names and scores in memory while it runs, and starts with none.
 *
 * Request (POST body): int type (1 submit, 2 fetch), UTF portal code, UTF game code, then UTF
 * key/value pairs XOR'd byte by byte with the key the game names, at each byte's absolute index.
 * Reply: long 0, int status 1, int rank of the submitted score (-1 for a fetch), UTF "", int
 * count (the best ten at most), then a UTF name and a UTF score per entry, best first.
 *
 * Run: java stubs/ScoreServer.java [port]   (default 8123; the game's URL is http://localhost:PORT/scores)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

public class ScoreServer {
    static final byte[] KEY = "UPLOAD_KEY_PLACEHOLDER".getBytes();
    static final List<Object[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scores", exchange -> {
            byte[] reply = answer(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("score server on http://localhost:" + port + "/scores");
    }

    static synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(body));
        int type = header.readInt();
        header.readUTF();
        header.readUTF();
        int start = body.length - header.available();
        for (int i = start; i < body.length; i++) body[i] ^= KEY[i % KEY.length];
        DataInputStream pairs = new DataInputStream(new ByteArrayInputStream(body, start, body.length - start));
        Map<String, String> fields = new HashMap<>();
        while (pairs.available() > 0) fields.put(pairs.readUTF(), pairs.readUTF());
        int rank = -1;
        if (type == 1) {
            Object[] entry = { fields.get("playerName"), Integer.valueOf(fields.get("score")) };
            scores.add(entry);
            scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
            rank = scores.indexOf(entry) + 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(out);
        reply.writeLong(0);
        reply.writeInt(1);
        reply.writeInt(rank);
        reply.writeUTF("");
        int count = Math.min(10, scores.size());
        reply.writeInt(count);
        for (int i = 0; i < count; i++) {
            reply.writeUTF((String) scores.get(i)[0]);
            reply.writeUTF(String.valueOf(scores.get(i)[1]));
        }
        return out.toByteArray();
    }
}
