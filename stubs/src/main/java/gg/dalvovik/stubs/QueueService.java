package gg.dalvovik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote command-queue service (a server that commands other machines, not
 * rebuilt here). Serves the queue protocol on loopback: each line read from stdin is queued as a
 * command with the next id; every pull, done and fail is printed. It keeps serving after stdin ends.
 * Usage: java -cp stubs/target/dalvovik-stubs.jar gg.dalvovik.stubs.QueueService PORT TOKEN
 */
public final class QueueService {
    private final String token;
    private final PrintStream out;
    private final HttpServer server;
    private final ArrayDeque<Map.Entry<Long, String>> queued = new ArrayDeque<>();
    /** Handed out and not yet settled, by id. */
    private final Map<Long, String> handedOut = new HashMap<>();
    private long nextId = 1;

    public QueueService(int port, String token, PrintStream out) throws IOException {
        this.token = token;
        this.out = out;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pull", this::pull);
        server.createContext("/commands/", this::settle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: QueueService PORT TOKEN");
            System.exit(2);
        }
        QueueService queue = new QueueService(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("queue service on http://127.0.0.1:" + queue.port() + " (type a command per line)");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                queue.enqueue(line);
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized long enqueue(String command) {
        long id = nextId++;
        queued.add(Map.entry(id, command));
        out.println("queued #" + id + ": " + command);
        return id;
    }

    public void stop() {
        server.stop(0);
    }

    private void pull(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        JsonObject body = JsonParser.parseString(read(exchange)).getAsJsonObject();
        Map.Entry<Long, String> command;
        synchronized (this) {
            command = queued.poll();
            if (command != null) {
                handedOut.put(command.getKey(), command.getValue());
            }
        }
        out.println("pull from " + exchange.getRequestHeaders().getFirst("User-Agent")
                + " online=" + body.get("onlineIdentifiers")
                + " -> " + (command == null ? "idle" : "#" + command.getKey() + " " + command.getValue()));
        if (command == null) {
            reply(exchange, 204, null);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", command.getKey());
        answer.addProperty("command", command.getValue());
        reply(exchange, 200, new Gson().toJson(answer));
    }

    /** POST /commands/ID/done or /commands/ID/fail with {"reason":...}. */
    private void settle(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = read(exchange);
        if (parts.length != 4 || !(parts[3].equals("done") || parts[3].equals("fail")) || !parts[2].matches("\\d{1,18}")) {
            reply(exchange, 404, null);
            return;
        }
        long id = Long.parseLong(parts[2]);
        String command;
        synchronized (this) {
            command = handedOut.remove(id);
        }
        String reason = parts[3].equals("fail") ? " reason=" + JsonParser.parseString(body).getAsJsonObject().get("reason") : "";
        out.println(parts[3] + " #" + id + (command == null ? " (not outstanding: 409)" : " " + command) + reason);
        reply(exchange, command == null ? 409 : 204, null);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        out.println("refused " + exchange.getRequestURI().getPath() + ": bad token (401)");
        reply(exchange, 401, null);
        return false;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
