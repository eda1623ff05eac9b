/*
 * Stand-in for the game's score server (not rebuilt): a small HTTP server on loopback that takes
 * what ScoreUploader sends, keeps each game's entries in memory, highest score first, adds the
 * entry on mode 1, and answers with the top ten in the form BirdGame.onData reads (a byte count,
 * then per entry a UTF name, an int score and a UTF extra).
 * Start: java -cp target/classes ScoreServer PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {
    private static class Entry {
        String name;
        int score;
        String extra;
    }

    private final Map<String, List<Entry>> tables = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("score server on " + server.getAddress());
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readUTF();
            String gameCode = in.readUTF();
            Entry entry = new Entry();
            entry.name = in.readUTF();
            entry.extra = in.readUTF();
            entry.score = in.readInt();
            int gameId = in.readInt();
            int mode = in.readInt();
            reply = answer(gameCode + "/" + gameId, mode == 1 ? entry : null);
        } catch (IOException exc) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private synchronized byte[] answer(String game, Entry added) throws IOException {
        List<Entry> table = tables.computeIfAbsent(game, key -> new ArrayList<>());
        if (added != null) {
            int at = 0;
            while (at < table.size() && table.get(at).score >= added.score) {
                at++;
            }
            table.add(at, added);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = Math.min(10, table.size());
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(table.get(i).name);
            out.writeInt(table.get(i).score);
            out.writeUTF(table.get(i).extra);
        }
        return bytes.toByteArray();
    }
}
