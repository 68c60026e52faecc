// Stand-in for the app's own API server: http(s)://api.service.example and https://ssl.service.example
// (every APIController endpoint the app calls, form POSTs answered as JSON under "result"), the Twitch
// sign-in page /twitch/oauth_gogo, the store page /store/studio, the pause image /api/r/user_stop_img/<no>,
// and toon.at's GET /api/fetch/streamingapp/{token} with the widget pages it points to. State lives in
// memory and every answer is built from what was sent; GET /api/r/broad_keepalive?broad_yt_id= reads back
// a broadcast's status and last keep-alive. Plain JDK (com.sun.net.httpserver).
//
// System properties (read on each request, so a test in the same JVM can change them):
//   api.base.url        base of the links this server hands out (default http://127.0.0.1:<port>)
//   chat.host/chat.port chat server given by /api/live/transit_live (default 127.0.0.1 / 8252)
//   intro.min_version, intro.version_code, intro.version_name, intro.version_url, intro.time_limit
//                       /api/intro (defaults: 1, the app_version_code sent, the app_version_name sent,
//                       the Play store page, 3600 seconds)
//   twitch.rtmp.name, twitch.rtmp.url   the one entry of /api/twitch_rtmp (url holds "{stream_key}")
//   toon.tokens         comma-separated Toonation tokens that are known; unset = any well-formed token
//   sign.agreement      "Y": /sign/firebase_auth answers next_step_url = the agreement page /sign/agreement
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.server.ApiHttp.ApiError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import static stubs.server.ApiHttp.obj;

public final class ApiServer {

    /** Fields every request carries (APIClient.getCommonRequest); left out of the log line. */
    private static final Set<String> COMMON = Set.of("user_id", "key", "device_id", "app_version_name",
            "app_version_code", "lang", "country", "from_app");
    private static final List<String> WIDGET_TYPES = List.of("twip", "afreehp", "toon", "sgether");
    private static final List<String> TOON_WIDGETS = List.of("alert_controller", "alertbox", "chatbox",
            "donation_goal", "donation_ticker", "eventbox", "mini_donation", "ranking", "wishlist", "voting",
            "accumulation");

    static final class User {
        String id, no, uid, service, email, nickname, profileImage, level = "1", admin = "N", created;
        final Map<String, String[]> widgets = new LinkedHashMap<>(); // type -> {alert_url, link_url}
        String twitchStreamKey = "";
        Twitch twitch;
        byte[] stopPic; // null = default image
        int candy;
    }

    static final class Twitch {
        int id;
        String name, realName, email, token, profileImage, created;
    }

    static final class Broadcast {
        String key, userId, ytId, status, started, stopped, keepalive;
    }

    static final class Post {
        int no;
        String userId, lang, created, ended, raidNo, raidUserCount;
        int thumbRequests;
        Map<String, String> fields;
    }

    private final int port;
    private final Map<String, User> users = new LinkedHashMap<>();      // by id (KEY_UNIQUE_ID / user_id)
    private final Map<String, String> sessions = new HashMap<>();       // session key -> user id
    private final Map<Integer, Twitch> twitchById = new HashMap<>();
    private final Map<String, Twitch> twitchByName = new HashMap<>();
    private final Map<String, Broadcast> broadcasts = new LinkedHashMap<>(); // by broad_key
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final List<String> devLogs = new ArrayList<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private int nextUserNo = 1001, nextPostNo = 1, nextTwitchId = 50001;

    private ApiServer(int port) {
        this.port = port;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer api = new ApiServer(server.getAddress().getPort());
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("[api] stand-in API server on http://127.0.0.1:" + api.port);
        return server;
    }

    private String base() {
        return System.getProperty("api.base.url", "http://127.0.0.1:" + port);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = Map.of();
        int status;
        try {
            f = ApiHttp.form(ex);
            synchronized (this) {
                status = route(ex, method, path, f);
            }
        } catch (ApiError e) {
            status = e.status;
            ApiHttp.sendJson(ex, status, obj("result", null, "code", status, "message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            ApiHttp.sendJson(ex, status, obj("result", null, "code", status, "message", String.valueOf(e)));
        }
        log(method, ex.getRequestURI().toString(), status, f);
    }

    private void log(String method, String uri, int status, Map<String, String> f) {
        StringBuilder sb = new StringBuilder("[api] ").append(LocalDateTime.now().withNano(0)).append(' ')
                .append(method).append(' ').append(uri).append(" -> ").append(status);
        if (f.containsKey("user_id")) sb.append(" user_id=").append(f.get("user_id"));
        if (!"GET".equals(method)) {
            for (Map.Entry<String, String> e : f.entrySet()) {
                if (COMMON.contains(e.getKey())) continue;
                String v = e.getValue();
                sb.append(' ').append(e.getKey()).append('=').append(v.length() > 40 ? v.substring(0, 40) + "…" : v);
            }
        }
        System.out.println(sb);
    }

    private int route(HttpExchange ex, String method, String path, Map<String, String> f) throws IOException {
        if ("GET".equals(method) || "HEAD".equals(method)) {
            if (path.equals("/twitch/oauth_gogo")) return twitchSignInPage(ex, f);
            if (path.equals("/sign/agreement")) return agreementPage(ex);
            if (path.equals("/store/studio")) return storePage(ex);
            if (path.startsWith("/api/r/user_stop_img/")) return pauseImage(ex, path.substring("/api/r/user_stop_img/".length()));
            if (path.startsWith("/img/profile/")) return png(ex, ApiHttp.solidPng(256, 256, path));
            if (path.startsWith("/api/fetch/streamingapp/")) return toonation(ex, path.substring("/api/fetch/streamingapp/".length()));
            if (path.startsWith("/toon/")) return toonWidgetPage(ex, path);
            if (path.equals("/api/r/broad_keepalive")) return ok(ex, lastKeepAlive(field(f, "broad_yt_id")));
        }
        if (!"POST".equals(method)) throw new ApiError(path.startsWith("/api/") ? 405 : 404, method + " " + path + " not served");
        if (path.startsWith("/api/widgets/set/")) return ok(ex, setWidget(f, path.substring("/api/widgets/set/".length())));
        Object result = switch (path) {
            case "/api/user/custom_token" -> customToken(f);
            case "/sign/firebase_auth" -> signIn(f);
            case "/api/user/logout" -> logout(f);
            case "/api/intro" -> intro(f);
            case "/api/user/get_twitch_info" -> twitchInfo(target(f, requireUser(f)));
            case "/api/user/stop_pic_reset" -> stopPicReset(f);
            case "/api/user/stop_pic" -> stopPic(requireUser(f), required(f, "stop_pic"));
            case "/api/user/yt_description" -> ytDescription(f);
            case "/api/user/info" -> userInfo(target(f, requireUser(f)));
            case "/api/dev_logs/send" -> devLog(f);
            case "/api/post/end_send" -> endPost(f);
            case "/api/r/make_thum" -> makeThumb(f);
            case "/api/r/broad_keepalive" -> keepAlive(f);
            case "/api/studio_pem" -> pem(f);
            case "/api/live/transit_live" -> transit(f);
            case "/api/post/write" -> writePost(f);
            case "/api/candy/info" -> candy(f);
            case "/api/twitch_rtmp" -> twitchServers();
            case "/twitch/get_stream_key" -> getStreamKey(f);
            case "/twitch/set_stream_key" -> setStreamKey(f);
            case "/api/widgets/info" -> widgets(target(f, requireUser(f)));
            case "/api/post/post_yt_user" -> watchUsers(f);
            case "/api/store/pay_studio" -> payStudio(f);
            default -> throw new ApiError(404, "no endpoint " + path);
        };
        return ok(ex, result);
    }

    private int ok(HttpExchange ex, Object result) throws IOException {
        ApiHttp.sendJson(ex, 200, obj("result", result, "code", 200, "message", "ok"));
        return 200;
    }

    private int png(HttpExchange ex, byte[] png) throws IOException {
        ApiHttp.send(ex, 200, "image/png", png);
        return 200;
    }

    // ------------------------------------------------------------------ request helpers

    private static String field(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? "" : v;
    }

    private static String required(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null || v.isEmpty()) throw new ApiError(400, "missing field " + name);
        return v;
    }

    /** The signed-in user named by user_id whose session is key; 401 otherwise. */
    private User requireUser(Map<String, String> f) {
        String id = f.get("user_id"), key = f.get("key");
        if (id == null || key == null || !id.equals(sessions.get(key)) || !users.containsKey(id)) {
            throw new ApiError(401, "not signed in (user_id/key)");
        }
        User u = users.get(id);
        // The chat server lets this session in from the device it is used on.
        ChatServer.expect(id, key, field(f, "device_id"), u.no, u.nickname, u.profileImage);
        return u;
    }

    /** The user a user_no field asks about, or the caller when none is given. */
    private User target(Map<String, String> f, User caller) {
        String no = field(f, "user_no");
        if (no.isEmpty()) return caller;
        return users.values().stream().filter(u -> u.no.equals(no)).findFirst()
                .orElseThrow(() -> new ApiError(404, "no user " + no));
    }

    private Post requirePost(Map<String, String> f, User user) {
        String no = required(f, "post_no");
        Post p;
        try {
            p = posts.get(Integer.parseInt(no.trim()));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null || !p.userId.equals(user.id)) throw new ApiError(404, "no post " + no);
        return p;
    }

    private static String sysProp(String name, String def) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() ? def : v;
    }

    // ------------------------------------------------------------------ sign-in, users

    private Object customToken(Map<String, String> f) {
        String uid = required(f, "uid");
        User known = users.values().stream().filter(u -> uid.equals(u.uid)).findFirst().orElse(null);
        Map<String, Object> claims = obj("provider", known == null ? "firebase" : known.service);
        return obj("uid", uid, "custom_token", ApiHttp.customToken(uid, claims));
    }

    private Object signIn(Map<String, String> f) {
        String uid = field(f, "uid"), sentId = field(f, "id");
        String id = !sentId.isEmpty() && !sentId.equals("0") ? sentId : uid;
        if (id.isEmpty()) throw new ApiError(400, "missing field uid/id");
        User u = users.get(id);
        if (u == null) {
            u = new User();
            u.id = id;
            u.no = String.valueOf(nextUserNo++);
            u.created = ApiHttp.now();
            users.put(id, u);
        }
        u.uid = uid.isEmpty() ? u.uid : uid;
        u.service = field(f, "service").isEmpty() ? "google" : field(f, "service");
        if (!field(f, "email").isEmpty()) u.email = field(f, "email");
        String name = field(f, "name");
        if (!name.isEmpty() && !name.equals("null")) u.nickname = name;
        if (u.nickname == null) u.nickname = u.email != null && u.email.contains("@") ? u.email.substring(0, u.email.indexOf('@')) : "user" + u.no;
        String image = field(f, "profile_image");
        if (!image.isEmpty() && !image.equals("null")) u.profileImage = image;
        if (u.profileImage == null) u.profileImage = base() + "/img/profile/" + u.no + ".png";
        if (u.service.equals("twitch")) {
            Twitch t = null;
            try {
                t = twitchById.get(Integer.parseInt(sentId));
            } catch (NumberFormatException ignored) {
            }
            if (t == null && !field(f, "token").isEmpty()) { // account made before a restart of this server
                t = newTwitch(name.isEmpty() ? "user" + u.no : name, field(f, "real_name"), u.email);
                t.token = field(f, "token");
            }
            if (t != null) u.twitch = t;
        }
        String key = ApiHttp.randomHex(16);
        sessions.put(key, u.id);
        ChatServer.expect(u.id, key, field(f, "device_id"), u.no, u.nickname, u.profileImage);
        return obj("no", u.no, "id", u.id, "key", key, "nickname", u.nickname, "profile_image_url", u.profileImage,
                "email", u.email == null ? "" : u.email, "service", u.service, "level", u.level, "admin", u.admin,
                "next_step_url", "Y".equals(sysProp("sign.agreement", "")) ? base() + "/sign/agreement" : "");
    }

    private int agreementPage(HttpExchange ex) throws IOException {
        ApiHttp.sendHtml(ex, 200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Terms</title></head>\n<body>\n"
                + "<p>StreamOn terms of service.</p>\n<button onclick=\"JSInterface.confirm()\">Agree</button>\n"
                + "<button onclick=\"JSInterface.cancel()\">Cancel</button>\n</body></html>\n");
        return 200;
    }

    private Object logout(Map<String, String> f) {
        User u = requireUser(f);
        sessions.remove(f.get("key"));
        ChatServer.forget(f.get("key"));
        return obj("user_id", u.id, "logout", "Y");
    }

    private Object userInfo(User u) {
        return obj("no", u.no, "id", u.id, "nickname", u.nickname, "profile_image_url", u.profileImage,
                "email", u.email == null ? "" : u.email, "service", u.service, "level", u.level);
    }

    private Object intro(Map<String, String> f) {
        Map<String, Object> version = obj(
                "min_version", sysProp("intro.min_version", "1"),
                "code", sysProp("intro.version_code", field(f, "app_version_code").isEmpty() ? "1" : field(f, "app_version_code")),
                "name", sysProp("intro.version_name", field(f, "app_version_name")),
                "url", sysProp("intro.version_url", "https://play.google.com/store/apps/details?id=com.lanrivio.streamon"));
        return obj("time_limit", sysProp("intro.time_limit", "3600"), "version", version);
    }

    private Object ytDescription(Map<String, String> f) {
        User u = requireUser(f);
        return obj("description", u.nickname + " is live on StreamOn");
    }

    private Object devLog(Map<String, String> f) {
        devLogs.add(required(f, "data"));
        return obj("count", devLogs.size());
    }

    private Object candy(Map<String, String> f) {
        User u = requireUser(f);
        return obj("user_no", u.no, "candy", String.valueOf(u.candy));
    }

    private Object pem(Map<String, String> f) {
        User u = requireUser(f);
        // Nobody has paid here: the expiry is always yesterday.
        return obj("user_no", u.no, "expire_date", LocalDateTime.now().minusDays(1).format(ApiHttp.DATE_TIME));
    }

    private Object payStudio(Map<String, String> f) {
        User u = requireUser(f);
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("user_id", u.id);
        pay.put("pays", required(f, "pays"));
        pay.put("payload", field(f, "payload"));
        pay.put("created", ApiHttp.now());
        payments.add(pay);
        return obj("user_no", u.no, "count", payments.stream().filter(p -> p.get("user_id").equals(u.id)).count());
    }

    // ------------------------------------------------------------------ pause image

    private Object stopPicReset(Map<String, String> f) {
        User u = requireUser(f);
        u.stopPic = null;
        return obj("user_no", u.no, "stop_pic", "default", "url", base() + "/api/r/user_stop_img/" + u.no);
    }

    private Object stopPic(User u, String value) {
        u.stopPic = ApiHttp.readUploadedImage(value);
        return obj("user_no", u.no, "stop_pic", "custom", "url", base() + "/api/r/user_stop_img/" + u.no);
    }

    private int pauseImage(HttpExchange ex, String userNo) throws IOException {
        byte[] stored = users.values().stream().filter(u -> u.no.equals(userNo) && u.stopPic != null)
                .map(u -> u.stopPic).findFirst().orElse(null);
        return png(ex, stored != null ? stored : ApiHttp.solidPng(1280, 720, "stop:" + userNo));
    }

    // ------------------------------------------------------------------ Twitch

    private Twitch newTwitch(String name, String realName, String email) {
        Twitch t = new Twitch();
        t.id = nextTwitchId++;
        t.name = name;
        t.realName = realName == null || realName.isEmpty() ? name : realName;
        t.email = email == null || email.isEmpty() ? name + "@twitch.example" : email;
        t.token = ApiHttp.randomHex(15);
        t.profileImage = base() + "/img/profile/twitch-" + name + ".png";
        t.created = ApiHttp.now();
        twitchById.put(t.id, t);
        twitchByName.put(name, t);
        return t;
    }

    /**
     * Unlike Twitch's own OAuth sign-in, which makes the user log in and approve the app, this
     * page signs anyone in under the name query field (streamon_tester when it is empty) with no
     * password or consent step, creating the Twitch account on first use and handing back a token
     * this server made up.
     */
    private int twitchSignInPage(HttpExchange ex, Map<String, String> f) throws IOException {
        String name = field(f, "name").isEmpty() ? "streamon_tester" : field(f, "name");
        Twitch t = twitchByName.get(name);
        if (t == null) t = newTwitch(name, field(f, "real_name"), field(f, "email"));
        String owner = sessions.get(field(f, "key")); // signed in already: connect Twitch to that user
        if (owner != null && users.containsKey(owner)) users.get(owner).twitch = t;
        String custom = ApiHttp.customToken("twitch:" + t.id, obj("provider", "twitch", "name", t.name));
        String result = ApiHttp.json(obj("email", t.email, "id", t.id, "name", t.name, "profile_image", t.profileImage,
                "real_name", t.realName, "token", t.token, "firebase_custom_token", custom));
        ApiHttp.sendHtml(ex, 200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Twitch sign-in</title></head>\n<body>\n"
                + "<p>Signed in to Twitch as <b>" + ApiHttp.html(t.name) + "</b>.</p>\n"
                + "<script type=\"application/json\" id=\"result\">" + result + "</script>\n"
                + "<script>\n(function () {\n  var json = document.getElementById('result').textContent;\n"
                + "  if (window.JSInterface && window.JSInterface.resultJSON) {\n"
                + "    window.JSInterface.resultJSON('success', json);\n  }\n})();\n</script>\n</body></html>\n");
        return 200;
    }

    private Object twitchInfo(User u) {
        Twitch t = u.twitch;
        if (t == null) return null; // not connected: the app stores nothing
        String url = u.twitchStreamKey.isEmpty() ? "" : rtmpUrl().replace("{stream_key}", u.twitchStreamKey);
        return obj("user_no", u.no, "id", t.id, "twitch_id", String.valueOf(t.id), "name", t.name,
                "display_name", t.realName, "real_name", t.realName, "email", t.email, "token", t.token,
                "profile_image", t.profileImage, "stream_key", u.twitchStreamKey, "stream_url", url, "stream_url2", url,
                "thum", t.profileImage, "created", t.created);
    }

    private String rtmpUrl() {
        return sysProp("twitch.rtmp.url", "rtmp://127.0.0.1:1935/app/{stream_key}");
    }

    private Object twitchServers() {
        return List.of(obj("name", sysProp("twitch.rtmp.name", "Asia: Seoul, South Korea"), "url", rtmpUrl()));
    }

    private Object getStreamKey(Map<String, String> f) {
        User u = requireUser(f);
        return obj("key", u.twitchStreamKey, "stream_key", u.twitchStreamKey);
    }

    private Object setStreamKey(Map<String, String> f) {
        User u = requireUser(f);
        if (!f.containsKey("skey")) throw new ApiError(400, "missing field skey");
        u.twitchStreamKey = f.get("skey").trim();
        return obj("key", u.twitchStreamKey, "stream_key", u.twitchStreamKey);
    }

    // ------------------------------------------------------------------ alert-box widgets

    private Object widgets(User u) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String[]> e : u.widgets.entrySet()) {
            list.add(obj("type", e.getKey(), "alert_url", e.getValue()[0], "link_url", e.getValue()[1]));
        }
        return list;
    }

    private Object setWidget(Map<String, String> f, String type) {
        User u = requireUser(f);
        if (!WIDGET_TYPES.contains(type)) throw new ApiError(404, "no widget type " + type);
        if (!f.containsKey("url1") && !f.containsKey("url2")) throw new ApiError(400, "missing field url1/url2");
        String[] w = u.widgets.computeIfAbsent(type, t -> new String[] {"", ""});
        if (f.containsKey("url1")) w[0] = f.get("url1");
        if (f.containsKey("url2")) w[1] = f.get("url2");
        return obj("type", type, "alert_url", w[0], "link_url", w[1]);
    }

    // ------------------------------------------------------------------ broadcasts and posts

    private Object transit(Map<String, String> f) {
        User u = requireUser(f);
        String status = required(f, "status").toLowerCase();
        String key = field(f, "broad_key");
        if (key.isEmpty()) key = u.no + "_" + ApiHttp.randomHex(6);
        Broadcast b = broadcasts.get(key);
        if (b == null && !status.equals("start")) throw new ApiError(404, "no broadcast " + key);
        if (b == null) {
            b = new Broadcast();
            b.key = key;
            b.userId = u.id;
            broadcasts.put(key, b);
        } else if (!b.userId.equals(u.id)) {
            throw new ApiError(403, "broad_key belongs to another user");
        }
        b.status = status;
        if (!field(f, "broad_yt_id").isEmpty()) b.ytId = field(f, "broad_yt_id");
        if (status.equals("start")) b.started = ApiHttp.now();
        if (status.equals("stop")) b.stopped = ApiHttp.now();
        return obj("status", status, "broad_key", key, "broad_yt_id", b.ytId == null ? "" : b.ytId,
                "chat_host", sysProp("chat.host", "127.0.0.1"), "chat_port", sysProp("chat.port", "8252"));
    }

    private Object keepAlive(Map<String, String> f) {
        User u = requireUser(f);
        String ytId = required(f, "broad_yt_id");
        Broadcast b = null;
        for (Broadcast x : broadcasts.values()) {
            if (x.userId.equals(u.id) && ytId.equals(x.ytId)) b = x; // latest wins
        }
        if (b == null) throw new ApiError(404, "no broadcast " + ytId);
        b.keepalive = ApiHttp.now();
        return obj("broad_yt_id", ytId, "broad_key", b.key, "status", b.status, "keepalive", b.keepalive);
    }

    private Object lastKeepAlive(String ytId) {
        for (Broadcast b : broadcasts.values()) {
            if (ytId.equals(b.ytId)) return obj("broad_yt_id", ytId, "status", b.status, "keepalive", b.keepalive);
        }
        throw new ApiError(404, "no broadcast " + ytId);
    }

    private static int intOf(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object writePost(Map<String, String> f) {
        User u = requireUser(f);
        Post p = new Post();
        p.no = nextPostNo++;
        p.userId = u.id;
        p.lang = field(f, "lang");
        p.created = ApiHttp.now();
        p.fields = new LinkedHashMap<>(f);
        p.fields.keySet().removeAll(COMMON);
        posts.put(p.no, p);
        return postResult(u, p);
    }

    private Object postResult(User u, Post p) {
        Map<String, String> v = p.fields;
        return obj("item_no", p.no, "user_no", u.no, "type", field(v, "type"),
                "title", field(v, "subject"), "subject", field(v, "subject"), "content", field(v, "content"),
                "live_type", field(v, "live_type"), "game_id", field(v, "game_id"),
                "game_data_name", field(v, "game_data_name"), "thumb_url", field(v, "thumb_url"),
                "video_yt_id", field(v, "video_yt_id"), "video_upload_key", field(v, "video_upload_key"),
                "video_orientation", field(v, "video_orientation"),
                "video_device_model", field(v, "video_device_model"), "video_device_os", intOf(field(v, "video_device_os")),
                "video_device_app", field(v, "video_device_app"), "video_yt_channel_id", field(v, "video_yt_channel_id"),
                "video_yt_account", field(v, "video_yt_account"),
                "video_width", intOf(field(v, "video_width")), "video_height", intOf(field(v, "video_height")),
                "embeddable", field(v, "embeddable"), "tags", field(v, "tags"),
                "extra", field(v, "extra"), "video_yt_extra_info", field(v, "extra"),
                "lang", p.lang, "created", p.created);
    }

    private Object endPost(Map<String, String> f) {
        User u = requireUser(f);
        Post p = requirePost(f, u);
        p.ended = ApiHttp.now();
        p.raidNo = field(f, "raid_no");
        p.raidUserCount = field(f, "raid_user_count");
        return obj("post_no", p.no, "ended", p.ended, "raid_no", p.raidNo, "raid_user_count", p.raidUserCount);
    }

    private Object makeThumb(Map<String, String> f) {
        User u = requireUser(f);
        Post p = requirePost(f, u);
        p.thumbRequests++;
        return obj("post_no", p.no, "thumb_requests", p.thumbRequests);
    }

    private Object watchUsers(Map<String, String> f) {
        User u = requireUser(f);
        Post p = requirePost(f, u);
        // The viewers in the broadcast's chat room (named by the post) and in the Twitch channel, broadcaster and bot aside.
        return obj("post_no", p.no, "youtube_user", String.valueOf(ChatServer.viewers(String.valueOf(p.no))),
                "twitch_user", String.valueOf(u.twitch == null ? 0 : IrcServer.viewers(u.twitch.name)));
    }

    // ------------------------------------------------------------------ store page, Toonation

    /** A product a tap buys: the page calls the app's bridge, purchase(sku, payload). */
    private static String product(String sku, String title) {
        return "<li><button data-sku=\"" + sku + "\" onclick=\"if (window.JSInterface) JSInterface.purchase('"
                + sku + "', 'store:" + sku + "')\">" + title + "</button></li>\n";
    }

    private int storePage(HttpExchange ex) throws IOException {
        ApiHttp.sendHtml(ex, 200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Studio store</title></head>\n<body>\n"
                + "<h1>StreamOn Studio</h1>\n<ul>\n"
                + product("sg_studio_30_1", "Studio Pro, 30 days") + product("sg_studio_365", "Studio Pro, 365 days")
                + "</ul>\n</body></html>\n");
        return 200;
    }

    /**
     * Toonation answers only for tokens it has issued; this stub accepts any token of 4 to 128
     * letters, digits, underscores or hyphens while toon.tokens is unset, and every widget URL it
     * returns points back at this server's /toon/ pages instead of Toonation's own.
     */
    private int toonation(HttpExchange ex, String token) throws IOException {
        String known = System.getProperty("toon.tokens");
        boolean ok = token.matches("[A-Za-z0-9_-]{4,128}")
                && (known == null || Arrays.asList(known.split(",")).contains(token));
        if (!ok) throw new ApiError(404, token.isEmpty() ? "empty token" : "unknown token");
        Map<String, Object> urls = new LinkedHashMap<>();
        for (String w : TOON_WIDGETS) urls.put(w, base() + "/toon/" + token + "/" + w);
        ApiHttp.sendJson(ex, 200, urls);
        return 200;
    }

    private int toonWidgetPage(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/"); // "", "toon", token, widget
        if (parts.length != 4 || !TOON_WIDGETS.contains(parts[3])) throw new ApiError(404, "no widget " + path);
        ApiHttp.sendHtml(ex, 200, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + parts[3]
                + "</title></head>\n<body style=\"background:transparent\"><div class=\"toon-widget\" data-token=\""
                + ApiHttp.html(parts[2]) + "\">" + parts[3] + "</div></body></html>\n");
        return 200;
    }
}
