// Stand-in for the Twitch API v5 channel resource (https://api.twitch.tv/v5/channels/<id>) the app uses to
// change the stream title (AotManager: PUT ?oauth_token=<token>, JSON {"channel":{"status":<title>}}, headers
// Client-ID and Authorization). Served on the API server stand-in's port under /v5/; titles live in memory and
// GET returns the channel as last updated. Needs a Client-ID header (400 otherwise), and a token for PUT
// (oauth_token, or an Authorization header, with or without "OAuth "; 401 otherwise).
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import static stubs.server.ApiHttp.obj;

/**
 * Keeps the channels of one registered handler in memory, each made on first use of a numeric id,
 * and serves one request at a time under a single lock. Each request is checked for a Client-ID,
 * then the id, then the method and token, and a PUT then merges status and game into the stored
 * channel.
 */
public final class TwitchApiServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PREFIX = "/v5/channels/";

    private final Map<String, Map<String, Object>> channels = new HashMap<>(); // by channel id

    private TwitchApiServer() {}

    /** Adds /v5/channels/ to a running HTTP server (the API server stand-in). */
    public static void register(HttpServer server) {
        server.createContext(PREFIX, new TwitchApiServer()::handle);
        System.out.println("[twitch] stand-in Twitch API v5 on http://127.0.0.1:" + server.getAddress().getPort() + PREFIX + "<id>");
    }

    private synchronized void handle(HttpExchange ex) throws IOException { // few calls: one at a time
        String method = ex.getRequestMethod(), id = ex.getRequestURI().getPath().substring(PREFIX.length());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        int status;
        Object reply;
        String token = "";
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String pair : q.split("&")) if (pair.startsWith("oauth_token=")) token = pair.substring("oauth_token=".length());
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token.isEmpty() && auth != null) token = auth.replaceFirst("(?i)^OAuth\\s+", "").trim();
        String clientId = ex.getRequestHeaders().getFirst("Client-ID");
        if (clientId == null || clientId.isBlank()) {
            status = 400;
            reply = obj("error", "Bad Request", "status", 400, "message", "No client id specified");
        } else if (!id.matches("\\d+")) {
            status = 404;
            reply = obj("error", "Not Found", "status", 404, "message", "Channel '" + id + "' does not exist");
        } else if (method.equals("GET")) {
            status = 200;
            reply = channel(id);
        } else if (!method.equals("PUT")) {
            status = 405;
            reply = obj("error", "Method Not Allowed", "status", 405, "message", method + " not allowed");
        } else if (token.isEmpty()) {
            status = 401;
            reply = obj("error", "Unauthorized", "status", 401, "message", "authentication failed");
        } else {
            JsonNode sent;
            try {
                sent = JSON.readTree(body).path("channel");
            } catch (IOException e) {
                sent = null;
            }
            if (sent == null || !sent.isObject()) {
                status = 422;
                reply = obj("error", "Unprocessable Entity", "status", 422, "message", "a JSON body {\"channel\":{...}} is required");
            } else {
                Map<String, Object> c = channel(id);
                if (sent.has("status")) c.put("status", sent.get("status").asText());
                if (sent.has("game")) c.put("game", sent.get("game").asText());
                c.put("updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                status = 200;
                reply = c;
            }
        }
        ApiHttp.sendJson(ex, status, reply);
        System.out.println("[twitch] " + method + " " + PREFIX + id + " -> " + status + (status == 200 && method.equals("PUT") ? " status=" + channels.get(id).get("status") : ""));
    }

    private Map<String, Object> channel(String id) {
        return channels.computeIfAbsent(id, k -> {
            String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            return obj("mature", false, "status", "", "broadcaster_language", "en", "display_name", "channel" + k,
                    "game", "", "language", "en", "_id", k, "name", "channel" + k, "created_at", now, "updated_at", now,
                    "partner", false, "logo", null, "video_banner", null, "profile_banner", null, "url", "https://www.twitch.tv/channel" + k,
                    "views", 0, "followers", 0);
        });
    }
}
