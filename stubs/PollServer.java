/*
 * Stand-in for the poll endpoint https://app-host.example/api/staff_push_poll.php, which can't be
 * had here. It serves GET /api/staff_push_poll.php?token=…&after_id=N on 127.0.0.1, on a free
 * port, and answers {"ok":true,"items":[…]} with every message whose id is greater than after_id,
 * in file order; a token other than the one it was given answers {"ok":false}. Messages come from
 * a tab-separated file (id, title, body, link a line), read again on every request, so lines added
 * while it runs are served on the next poll.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PollServer {
    private final HttpServer server;
    /**
     * The query string of every poll, in the order they arrived.
     */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public PollServer(String token, Path messages) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/staff_push_poll.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            Map<String, String> params = new HashMap<>();
            for (String pair : (query == null ? "" : query).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String answer = "{\"ok\":false}";
            if (token.equals(params.get("token"))) {
                long afterId = Long.parseLong(params.getOrDefault("after_id", "0"));
                StringBuilder items = new StringBuilder();
                for (String line : Files.readAllLines(messages, StandardCharsets.UTF_8)) {
                    String[] f = (line + "\t\t\t").split("\t", -1);
                    if (line.isBlank() || Long.parseLong(f[0].trim()) <= afterId) {
                        continue;
                    }
                    items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(f[0].trim())
                            .append(",\"title\":").append(JSONObject.quote(f[1]))
                            .append(",\"body\":").append(JSONObject.quote(f[2]))
                            .append(",\"link\":").append(JSONObject.quote(f[3])).append('}');
                }
                answer = "{\"ok\":true,\"items\":[" + items + "]}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/staff_push_poll.php";
    }

    public void stop() {
        server.stop(0);
    }
}
