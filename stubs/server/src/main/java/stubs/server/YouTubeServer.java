// Stand-in for the YouTube Data API v3 (https://www.googleapis.com/youtube/v3/) as the app calls it through
// google-api-services-youtube v3-rev20200423-1.30.9: channels.list, liveBroadcasts insert/update/bind/list/
// transition/delete, liveStreams insert/list, liveChatMessages list/insert (insert lets a test or viewer post
// chat). JSON field names are those of the client's model classes; errors are Google JSON errors
// ({"error":{"errors":[{"domain","reason","message"}],"code","message"}}). State lives in memory.
//
// Accounts: "Authorization: Bearer token-<account email>" (the token the Google auth stand-in hands out) names
// the caller; each account has one channel, made on first use. A stream's ingestion address is
// rtmp://<rtmp.host>:<rtmp.port>/live with a fresh stream key; its status is "active" while the RTMP ingest
// stand-in (stubs/nginx/nginx.conf) records that key, i.e. <rtmp.record.dir>/<key>.flv exists and was
// written within the last ACTIVE_MS, else "ready". A broadcast with enableAutoStart goes live by itself once
// its bound stream is active (the app relies on this); transition to "live"/"testing" needs an active stream.
//
// System properties (read on each request): rtmp.host (127.0.0.1), rtmp.port (1935), rtmp.record.dir
// (/tmp/ggoma-rtmp/record, as in stubs/nginx/nginx.conf), youtube.base.url (http://127.0.0.1:<port>, for
// thumbnail links), youtube.live.disabled (comma-separated account emails whose channels are not enabled
// for live streaming: inserts answer 403 liveStreamingNotEnabled).
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Serves every request through handle, which takes the method from X-HTTP-Method-Override when
 * present, parses the query and the JSON body (gzipped or not), and dispatches in route. The
 * caller's account is resolved and route runs inside synchronized(this), because the channel,
 * broadcast, stream and chat maps are shared by the four executor threads. Any YtError thrown
 * along the way becomes a Google JSON error with its code, and other failures become a plain 500.
 * Reads go through refresh and streamStatus, which check the recording file again each time, so
 * the state a reply shows is recomputed at that request. Inserting a broadcast creates its chat
 * list under chat_<id>, and deleting the broadcast drops that list.
 */
public final class YouTubeServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final String V3 = "/youtube/v3/";
    private static final long ACTIVE_MS = 5000;
    private static final long POLLING_MS = 2000;

    /** A Google JSON error reply. */
    private static final class YtError extends RuntimeException {
        final int code;
        final String domain, reason;

        YtError(int code, String domain, String reason, String message) {
            super(message);
            this.code = code;
            this.domain = domain;
            this.reason = reason;
        }
    }

    private final int port;
    private final Map<String, ObjectNode> channels = new HashMap<>();         // by account email
    private final Map<String, ObjectNode> broadcasts = new LinkedHashMap<>(); // by id, oldest first
    private final Map<String, ObjectNode> streams = new LinkedHashMap<>();    // by id, oldest first
    private final Map<String, List<ObjectNode>> chats = new HashMap<>();      // liveChatId -> messages

    private YouTubeServer(int port) {
        this.port = port;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        YouTubeServer yt = new YouTubeServer(server.getAddress().getPort());
        server.createContext("/", yt::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "youtube-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("[youtube] stand-in YouTube Data API on http://127.0.0.1:" + yt.port + V3);
        return server;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonNode body = body(ex);
            if (method.equals("GET") && path.startsWith("/img/")) {
                ApiHttp.send(ex, 200, "image/png", ApiHttp.solidPng(path.contains("/ch/") ? 88 : 120, path.contains("/ch/") ? 88 : 90, path));
                status = 200;
            } else if (!path.startsWith(V3)) {
                throw new YtError(404, "global", "notFound", "Not Found");
            } else {
                Object reply;
                synchronized (this) {
                    reply = route(method, path.substring(V3.length()), q, body, account(ex));
                }
                if (reply == null) {
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                    status = 204;
                } else {
                    ApiHttp.send(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(reply));
                    status = 200;
                }
            }
        } catch (YtError e) {
            status = e.code;
            ObjectNode err = JSON.createObjectNode();
            ObjectNode inner = err.putObject("error");
            inner.putArray("errors").addObject().put("domain", e.domain).put("reason", e.reason).put("message", e.getMessage());
            inner.put("code", e.code).put("message", e.getMessage());
            ApiHttp.send(ex, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(err));
        } catch (RuntimeException | IOException e) {
            status = 500;
            ApiHttp.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[youtube] " + Instant.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " " + ex.getRequestURI() + " -> " + status);
    }

    private Object route(String method, String res, Map<String, String> q, JsonNode body, String account) {
        ObjectNode ch = channel(account);
        String part = q.getOrDefault("part", "");
        switch (method + " " + res) {
            case "GET channels":
                // The mine, id and other filters are ignored: the caller's own channel is always
                // the only item, whereas YouTube filters channels.list by the given parameters.
                return list("youtube#channelListResponse", List.of(ch), part);
            case "POST liveBroadcasts":
                return parts(insertBroadcast(account, ch, obj(body)), part);
            case "PUT liveBroadcasts":
                return parts(updateBroadcast(ch, obj(body), part), part);
            case "GET liveBroadcasts": {
                List<ObjectNode> items = new ArrayList<>();
                for (ObjectNode b : ids(broadcasts, q, ch)) items.add(refresh(b));
                return list("youtube#liveBroadcastListResponse", items, part);
            }
            case "DELETE liveBroadcasts": {
                ObjectNode b = broadcast(ch, q.get("id"));
                broadcasts.remove(b.get("id").asText());
                chats.remove(b.path("snippet").path("liveChatId").asText());
                return null;
            }
            case "POST liveBroadcasts/bind":
                return parts(bind(broadcast(ch, q.get("id")), ch, q.get("streamId")), part);
            case "POST liveBroadcasts/transition":
                return parts(transition(broadcast(ch, q.get("id")), q.getOrDefault("broadcastStatus", "")), part);
            case "POST liveStreams":
                return parts(insertStream(account, ch, obj(body)), part);
            case "GET liveStreams": {
                List<ObjectNode> items = new ArrayList<>();
                // No filter (the app's now-streaming path lists "cdn" with a null id): no items.
                for (ObjectNode s : ids(streams, q, ch)) items.add(streamStatus(s));
                return list("youtube#liveStreamListResponse", items, part);
            }
            case "GET liveChat/messages":
                return chatList(q, part);
            case "POST liveChat/messages":
                return parts(chatInsert(ch, obj(body)), part);
            default:
                throw new YtError(404, "global", "notFound", "Not Found: " + method + " " + V3 + res);
        }
    }

    // ------------------------------------------------------------------ request helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The JSON body (the client gzips request content), or null when there is none. */
    private static JsonNode body(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        if (raw.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(raw))) {
                raw = in.readAllBytes();
            }
        }
        if (raw.length == 0) return null;
        try {
            return JSON.readTree(raw);
        } catch (IOException e) {
            throw new YtError(400, "global", "parseError", "Parse Error");
        }
    }

    private static ObjectNode obj(JsonNode body) {
        if (body instanceof ObjectNode o) return o;
        throw new YtError(400, "global", "required", "A resource body is required");
    }

    private static String account(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isBlank()) throw new YtError(401, "global", "required", "Login Required");
        String token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth.trim();
        // Any token of the form token-<email> is taken as that account without a check, while
        // Google validates OAuth access tokens and answers 401 with authError for invalid ones.
        if (!token.startsWith("token-") || token.length() == 6) throw new YtError(401, "global", "authError", "Invalid Credentials");
        return token.substring(6);
    }

    private static String randomId(int n) {
        return random(ID_CHARS, n);
    }

    private static String random(String chars, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private String base() {
        String v = System.getProperty("youtube.base.url");
        return v == null || v.isEmpty() ? "http://127.0.0.1:" + port : v;
    }

    private static void checkLiveEnabled(String account) {
        String off = System.getProperty("youtube.live.disabled", "");
        if (Arrays.asList(off.split(",")).contains(account)) {
            throw new YtError(403, "youtube.liveBroadcast", "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
        }
    }

    /** kind, etag, id and the named parts (part="snippet, status" etc.) of a resource. */
    private static ObjectNode parts(ObjectNode res, String part) {
        ObjectNode out = JSON.createObjectNode();
        for (String f : new String[] {"kind", "etag", "id"}) if (res.has(f)) out.set(f, res.get(f));
        for (String p : part.split(",")) {
            p = p.trim();
            if (res.has(p) && !p.equals("id")) out.set(p, res.get(p).deepCopy());
        }
        return out;
    }

    private static ObjectNode list(String kind, List<ObjectNode> items, String part) {
        ObjectNode out = JSON.createObjectNode().put("kind", kind).put("etag", randomId(27));
        out.putObject("pageInfo").put("totalResults", items.size()).put("resultsPerPage", Math.max(5, items.size()));
        ArrayNode arr = out.putArray("items");
        for (ObjectNode i : items) arr.add(parts(i, part));
        return out;
    }

    /** The resources of this channel a list call names by id=a,b or mine=true, newest first. */
    private static List<ObjectNode> ids(Map<String, ObjectNode> all, Map<String, String> q, ObjectNode ch) {
        List<ObjectNode> out = new ArrayList<>();
        String chId = ch.get("id").asText();
        if (q.containsKey("id")) {
            for (String id : q.get("id").split(",")) {
                ObjectNode r = all.get(id.trim());
                if (r != null && r.path("snippet").path("channelId").asText().equals(chId)) out.add(r);
            }
        } else if ("true".equals(q.get("mine"))) {
            for (ObjectNode r : all.values()) if (r.path("snippet").path("channelId").asText().equals(chId)) out.add(0, r);
        }
        return out;
    }

    // ------------------------------------------------------------------ channels

    private ObjectNode channel(String account) {
        return channels.computeIfAbsent(account, a -> {
            String id;
            try {
                byte[] h = MessageDigest.getInstance("SHA-256").digest(a.getBytes(StandardCharsets.UTF_8));
                id = "UC" + Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 22);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            ObjectNode c = JSON.createObjectNode().put("kind", "youtube#channel").put("etag", randomId(27)).put("id", id);
            ObjectNode sn = c.putObject("snippet").put("title", a.contains("@") ? a.substring(0, a.indexOf('@')) : a)
                    .put("description", "").put("publishedAt", now());
            sn.putObject("thumbnails").putObject("default").put("url", base() + "/img/ch/" + id + ".png").put("width", 88).put("height", 88);
            sn.putObject("localized").put("title", sn.get("title").asText()).put("description", "");
            c.putObject("status").put("privacyStatus", "public").put("isLinked", true).put("longUploadsStatus", "allowed");
            return c;
        });
    }

    // ------------------------------------------------------------------ live broadcasts

    private ObjectNode broadcast(ObjectNode ch, String id) {
        ObjectNode b = id == null ? null : broadcasts.get(id);
        if (b == null || !b.path("snippet").path("channelId").asText().equals(ch.get("id").asText())) {
            throw new YtError(404, "youtube.liveBroadcast", "liveBroadcastNotFound", "Broadcast not found");
        }
        return refresh(b);
    }

    private ObjectNode insertBroadcast(String account, ObjectNode ch, ObjectNode body) {
        checkLiveEnabled(account);
        String id = randomId(11);
        ObjectNode b = JSON.createObjectNode().put("kind", "youtube#liveBroadcast").put("etag", randomId(27)).put("id", id);
        ObjectNode sn = b.putObject("snippet");
        sn.put("title", "").put("description", "");
        sn.setAll(body.path("snippet") instanceof ObjectNode s ? s : JSON.createObjectNode());
        sn.put("publishedAt", now()).put("channelId", ch.get("id").asText());
        ObjectNode th = JSON.createObjectNode();
        th.putObject("default").put("url", base() + "/img/vi/" + id + "/default_live.png").put("width", 120).put("height", 90);
        th.putObject("medium").put("url", base() + "/img/vi/" + id + "/mqdefault_live.png").put("width", 320).put("height", 180);
        th.putObject("high").put("url", base() + "/img/vi/" + id + "/hqdefault_live.png").put("width", 480).put("height", 360);
        sn.set("thumbnails", th);
        sn.put("liveChatId", "chat_" + id).put("isDefaultBroadcast", false);
        ObjectNode st = b.putObject("status").put("privacyStatus", "private");
        st.setAll(body.path("status") instanceof ObjectNode s ? s : JSON.createObjectNode());
        st.put("lifeCycleStatus", "created").put("recordingStatus", "notRecording").put("madeForKids", false).put("selfDeclaredMadeForKids", false);
        ObjectNode cd = b.putObject("contentDetails");
        cd.putObject("monitorStream").put("enableMonitorStream", true).put("broadcastStreamDelayMs", 0);
        cd.put("enableEmbed", true).put("enableDvr", true).put("enableContentEncryption", false).put("startWithSlate", false)
                .put("recordFromStart", true).put("enableClosedCaptions", false).put("closedCaptionsType", "closedCaptionsDisabled")
                .put("enableLowLatency", false).put("latencyPreference", "normal").put("projection", "rectangular")
                .put("enableAutoStart", false).put("enableAutoStop", false);
        cd.setAll(body.path("contentDetails") instanceof ObjectNode c ? c : JSON.createObjectNode());
        cd.remove(List.of("boundStreamId", "boundStreamLastUpdateTimeMs"));
        broadcasts.put(id, b);
        chats.put("chat_" + id, new ArrayList<>());
        // The channel's default stream (snippet.isDefaultStream), if it has one, feeds a new broadcast.
        ObjectNode def = null;
        for (ObjectNode s : streams.values()) {
            if (s.path("snippet").path("channelId").asText().equals(ch.get("id").asText()) && s.path("snippet").path("isDefaultStream").asBoolean()) def = s;
        }
        if (def != null) bind(b, ch, def.get("id").asText());
        return b;
    }

    /** PUT: the named parts are replaced by the body's, except the fields YouTube manages itself. */
    private ObjectNode updateBroadcast(ObjectNode ch, ObjectNode body, String part) {
        ObjectNode b = broadcast(ch, body.path("id").asText(null));
        Map<String, List<String>> kept = Map.of(
                "snippet", List.of("publishedAt", "channelId", "thumbnails", "liveChatId", "actualStartTime", "actualEndTime", "isDefaultBroadcast"),
                "status", List.of("lifeCycleStatus", "recordingStatus"),
                "contentDetails", List.of("boundStreamId", "boundStreamLastUpdateTimeMs"));
        for (String p : part.split(",")) {
            p = p.trim();
            if (!kept.containsKey(p) || !(body.get(p) instanceof ObjectNode given)) continue;
            ObjectNode old = (ObjectNode) b.get(p), merged = given.deepCopy();
            merged.remove(kept.get(p));
            for (String k : kept.get(p)) if (old.has(k)) merged.set(k, old.get(k));
            b.set(p, merged);
        }
        b.put("etag", randomId(27));
        return refresh(b);
    }

    private ObjectNode bind(ObjectNode b, ObjectNode ch, String streamId) {
        ObjectNode cd = (ObjectNode) b.get("contentDetails"), st = (ObjectNode) b.get("status");
        String life = st.get("lifeCycleStatus").asText();
        if (streamId == null || streamId.isEmpty()) {
            cd.remove("boundStreamId");
            if (life.equals("ready")) st.put("lifeCycleStatus", "created");
            return b;
        }
        stream(ch, streamId);
        cd.put("boundStreamId", streamId).put("boundStreamLastUpdateTimeMs", now());
        if (life.equals("created")) st.put("lifeCycleStatus", "ready");
        return refresh(b);
    }

    private ObjectNode transition(ObjectNode b, String to) {
        ObjectNode st = (ObjectNode) b.get("status");
        String life = st.get("lifeCycleStatus").asText();
        if (!List.of("testing", "live", "complete").contains(to)) {
            throw new YtError(400, "youtube.liveBroadcast", "invalidTransition", "Invalid broadcastStatus: " + to);
        }
        if (life.equals(to)) throw new YtError(403, "youtube.liveBroadcast", "redundantTransition", "Redundant transition");
        boolean ok = switch (to) {
            case "testing" -> life.equals("ready") && b.path("contentDetails").path("monitorStream").path("enableMonitorStream").asBoolean();
            case "live" -> life.equals("testing") || (life.equals("ready") && !b.path("contentDetails").path("monitorStream").path("enableMonitorStream").asBoolean());
            default -> life.equals("testing") || life.equals("live");
        };
        if (!ok) throw new YtError(403, "youtube.liveBroadcast", "invalidTransition", "Invalid transition from " + life + " to " + to);
        if (!to.equals("complete") && !active(streams.get(b.path("contentDetails").path("boundStreamId").asText()))) {
            throw new YtError(403, "youtube.liveBroadcast", "errorStreamInactive", "Stream is inactive");
        }
        goTo(b, to);
        return b;
    }

    private static void goTo(ObjectNode b, String to) {
        ((ObjectNode) b.get("status")).put("lifeCycleStatus", to).put("recordingStatus", to.equals("complete") ? "recorded" : "recording");
        if (to.equals("live")) ((ObjectNode) b.get("snippet")).put("actualStartTime", now());
        if (to.equals("complete")) ((ObjectNode) b.get("snippet")).put("actualEndTime", now());
        b.put("etag", randomId(27));
    }

    /** enableAutoStart: a ready or testing broadcast goes live once its bound stream is active. */
    private ObjectNode refresh(ObjectNode b) {
        String life = b.path("status").path("lifeCycleStatus").asText();
        // YouTube starts an enableAutoStart broadcast on its own once its stream goes active, but
        // here the switch to live happens only when a request reads, updates or binds the
        // broadcast.
        if (b.path("contentDetails").path("enableAutoStart").asBoolean() && (life.equals("ready") || life.equals("testing"))
                && active(streams.get(b.path("contentDetails").path("boundStreamId").asText()))) {
            goTo(b, "live");
        }
        return b;
    }

    // ------------------------------------------------------------------ live streams

    private ObjectNode stream(ObjectNode ch, String id) {
        ObjectNode s = streams.get(id);
        if (s == null || !s.path("snippet").path("channelId").asText().equals(ch.get("id").asText())) {
            throw new YtError(404, "youtube.liveStream", "liveStreamNotFound", "Stream not found");
        }
        return streamStatus(s);
    }

    private ObjectNode insertStream(String account, ObjectNode ch, ObjectNode body) {
        checkLiveEnabled(account);
        String chId = ch.get("id").asText(), id = chId.substring(2) + randomId(13);
        ObjectNode s = JSON.createObjectNode().put("kind", "youtube#liveStream").put("etag", randomId(27)).put("id", id);
        ObjectNode sn = s.putObject("snippet").put("publishedAt", now()).put("channelId", chId).put("title", "").put("description", "")
                .put("isDefaultStream", false);
        sn.setAll(body.path("snippet") instanceof ObjectNode x ? x : JSON.createObjectNode());
        sn.put("channelId", chId);
        ObjectNode cdn = s.putObject("cdn").put("ingestionType", "rtmp").put("resolution", "variable").put("frameRate", "variable").put("format", "");
        cdn.setAll(body.path("cdn") instanceof ObjectNode x ? x : JSON.createObjectNode());
        String address = "rtmp://" + System.getProperty("rtmp.host", "127.0.0.1") + ":" + System.getProperty("rtmp.port", "1935") + "/live";
        String k = random("abcdefghijklmnopqrstuvwxyz0123456789", 16);
        String key = k.substring(0, 4) + "-" + k.substring(4, 8) + "-" + k.substring(8, 12) + "-" + k.substring(12);
        cdn.putObject("ingestionInfo").put("streamName", key).put("ingestionAddress", address).put("backupIngestionAddress", address + "?backup=1");
        s.putObject("contentDetails").put("isReusable", true);
        streams.put(id, s);
        // A new default stream feeds the channel's broadcasts that have none yet.
        if (sn.path("isDefaultStream").asBoolean()) {
            for (ObjectNode b : broadcasts.values()) {
                if (b.path("snippet").path("channelId").asText().equals(chId) && b.path("status").path("lifeCycleStatus").asText().equals("created")) {
                    bind(b, ch, id);
                }
            }
        }
        return streamStatus(s);
    }

    /** Whether the RTMP ingest is recording this stream's key right now. */
    private static boolean active(ObjectNode s) {
        if (s == null) return false;
        Path flv = Path.of(System.getProperty("rtmp.record.dir", "/tmp/ggoma-rtmp/record"),
                s.path("cdn").path("ingestionInfo").path("streamName").asText() + ".flv");
        try {
            return Files.size(flv) > 0 && System.currentTimeMillis() - Files.getLastModifiedTime(flv).toMillis() < ACTIVE_MS;
        } catch (IOException e) {
            return false;
        }
    }

    private static ObjectNode streamStatus(ObjectNode s) {
        boolean on = active(s);
        ObjectNode st = s.putObject("status").put("streamStatus", on ? "active" : "ready");
        st.putObject("healthStatus").put("status", on ? "good" : "noData");
        return s;
    }

    // ------------------------------------------------------------------ live chat

    private List<ObjectNode> chat(String liveChatId) {
        List<ObjectNode> messages = liveChatId == null ? null : chats.get(liveChatId);
        if (messages == null) throw new YtError(404, "youtube.liveChat", "liveChatNotFound", "The live chat that you are trying to retrieve cannot be found.");
        ObjectNode b = broadcasts.get(liveChatId.substring("chat_".length()));
        if (b != null && b.path("status").path("lifeCycleStatus").asText().equals("complete")) {
            throw new YtError(403, "youtube.liveChat", "liveChatEnded", "The live chat is no longer live.");
        }
        return messages;
    }

    /** No pageToken starts at 0; "p<n>" (a nextPageToken this server gave) continues after message n; any other is refused. */
    private ObjectNode chatList(Map<String, String> q, String part) {
        List<ObjectNode> messages = chat(q.get("liveChatId"));
        String token = q.getOrDefault("pageToken", "");
        int from = 0;
        if (token.matches("p\\d{1,9}")) from = Math.min(Integer.parseInt(token.substring(1)), messages.size());
        else if (!token.isEmpty()) throw new YtError(400, "youtube.liveChat", "pageTokenInvalid", "The request specifies an invalid page token.");
        int max = 500;
        try {
            max = Math.max(1, Math.min(2000, Integer.parseInt(q.getOrDefault("maxResults", "500"))));
        } catch (NumberFormatException ignored) {
        }
        int to = Math.min(messages.size(), from + max);
        ObjectNode out = list("youtube#liveChatMessageListResponse", messages.subList(from, to), part);
        out.put("nextPageToken", "p" + to).put("pollingIntervalMillis", POLLING_MS);
        return out;
    }

    /** A text message from the caller's channel; a snippet.superChatDetails in the body is kept (a test's Super Chat). */
    private ObjectNode chatInsert(ObjectNode ch, ObjectNode body) {
        // A snippet.superChatDetails in the body is stored as a superChatEvent, whereas the
        // YouTube API lets clients insert only text messages.
        JsonNode given = body.path("snippet");
        String liveChatId = given.path("liveChatId").asText(null);
        List<ObjectNode> messages = chat(liveChatId);
        String text = given.path("textMessageDetails").path("messageText").asText("");
        if (text.isEmpty() && !given.has("superChatDetails")) {
            throw new YtError(400, "youtube.liveChatMessage", "messageTextMissing", "The message text is missing.");
        }
        String chId = ch.get("id").asText();
        ObjectNode m = JSON.createObjectNode().put("kind", "youtube#liveChatMessage").put("etag", randomId(27)).put("id", randomId(40));
        ObjectNode sn = m.putObject("snippet").put("type", given.has("superChatDetails") ? "superChatEvent" : "textMessageEvent")
                .put("liveChatId", liveChatId).put("authorChannelId", chId).put("publishedAt", now())
                .put("hasDisplayContent", true).put("displayMessage", text);
        if (given.has("superChatDetails")) sn.set("superChatDetails", given.get("superChatDetails"));
        else sn.putObject("textMessageDetails").put("messageText", text);
        ObjectNode b = broadcasts.get(liveChatId.substring("chat_".length()));
        m.putObject("authorDetails").put("channelId", chId).put("channelUrl", "http://www.youtube.com/channel/" + chId)
                .put("displayName", ch.path("snippet").path("title").asText())
                .put("profileImageUrl", ch.path("snippet").path("thumbnails").path("default").path("url").asText())
                .put("isVerified", false).put("isChatOwner", b != null && b.path("snippet").path("channelId").asText().equals(chId))
                .put("isChatSponsor", false).put("isChatModerator", false);
        messages.add(m);
        return m;
    }
}
