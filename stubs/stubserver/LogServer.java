// Replacement for the log server (outside code that can't be had): takes each POSTed log row and
// keeps it when it is a JSON object with the fields that the app's logger writes.
// Start: see README.md; it listens on this machine only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogServer {

    private static final String[] FIELDS = {"api-key", "timestamp", "serial", "app", "level", "event", "description"};
    private final HttpServer server;
    private final List<JSONObject> rows = new CopyOnWriteArrayList<>();

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<JSONObject> getRows() {
        return rows;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        try {
            JSONObject row = new JSONObject(body);
            boolean complete = "POST".equals(exchange.getRequestMethod());
            for (String field : FIELDS) complete &= row.has(field);
            if (complete) {
                rows.add(row);
                System.out.println("log row: " + row);
                status = 200;
            }
        } catch (JSONException ignored) {
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(Integer.parseInt(args[0]));
        System.out.println("Log server on http://127.0.0.1:" + server.getPort() + "/mobilelog");
    }
}
