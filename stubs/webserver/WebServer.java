// Stand-in for the web app's server, for the tests and the start command: on 127.0.0.1 it answers
// api.php?action=check_user_notifications from notifications.json in the folder it serves, read
// anew on each request, and serves any other path as a file of that folder.
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServer {
    private final Path folder;
    private final HttpServer server;

    // port 0: a free one
    public WebServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        if (path.endsWith("/api.php")) {
            body = api(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The user's notifications (and those for everyone) newer than last_check, all when it is empty
    private JSONObject api(Map<String, String> query) {
        JSONObject reply = new JSONObject();
        try {
            if (!"check_user_notifications".equals(query.get("action"))) {
                return reply.put("success", false).put("message", "unknown action");
            }
            String lastCheck = query.getOrDefault("last_check", "");
            JSONArray all = new JSONArray(Files.readString(folder.resolve("notifications.json")));
            JSONArray found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject n = all.getJSONObject(i);
                String userId = n.optString("user_id");
                boolean forUser = userId.isEmpty() || userId.equals(query.get("google_id")) || userId.equals(query.get("telegram_id"));
                if (forUser && (lastCheck.isEmpty() || n.getString("time").compareTo(lastCheck) > 0)) {
                    String image = n.optString("image_url");
                    found.put(new JSONObject().put("id", n.optString("id")).put("title", n.optString("title"))
                            .put("body", n.optString("body"))
                            .put("image_url", image.isEmpty() ? "" : URI.create(url()).resolve(image).toString()));
                }
            }
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            JSONObject data = new JSONObject().put("has_notifications", found.length() > 0)
                    .put("current_time", now).put("notifications", found);
            return reply.put("success", true).put("data", data);
        } catch (Exception e) {
            return new JSONObject(Map.of("success", false, "message", String.valueOf(e)));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
