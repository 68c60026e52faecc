// Stand-in for the app's own chat server (chat.service.example:8252), which lab.ggoma.chat.GGomaChatClient reaches
// with Socket.IO 2 / Engine.IO 3 (io.socket:socket.io-client 1.0.2); served here by netty-socketio.
// JOIN {user_id, auth_key, room} is checked against the sessions the API server stand-in announced through
// expect() (each signed-in session, from each device that used it; logout forgets it); the key is hashed exactly as
// GGomaChatStatusStore.getAuthKey does. A joined socket gets HELO, the room gets JOIN, and MESG, RELY, ROKT and
// ITEM (gifts) are relayed to everybody in the room (sender included) in the shapes GGomaChatPacket and
// MediaController read.
// The room's first member is its broadcaster (role "b"), the others are viewers ("g"); a socket that goes away is
// announced with QUIT. viewers() counts a room's viewers for the API server stand-in's /api/post/post_yt_user.
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static stubs.server.ApiHttp.obj;

public final class ChatServer {
    /** GGomaEngineCommand.ticket() in this build: the original engine kept the value out of the source. */
    static final String TICKET = "";
    private static final int MAX_MSG = 256; // GGomaChatClient cuts MESG text to this length too

    /** auth_key -> the signed-in user it stands for, filled by the API server stand-in. Shared by all instances. */
    private static final Map<String, Map<String, Object>> EXPECTED = new ConcurrentHashMap<>();
    /** The chat servers running in this JVM. */
    private static final List<ChatServer> RUNNING = new CopyOnWriteArrayList<>();

    private static final class Room {
        String owner; // userno of the first member: the broadcaster
        long upcount;
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>(); // userno -> JOIN payload
        final Map<String, Integer> sockets = new HashMap<>();                 // userno -> joined sockets
    }

    private final SocketIOServer server;
    private final int port;
    private final Map<String, Room> rooms = new HashMap<>();

    /**
     * The API server stand-in calls this for a signed-in session: a later JOIN whose auth_key is
     * md5(userId|sessionKey|deviceId|ticket) in hex is let in as this user.
     */
    public static void expect(String userId, String sessionKey, String deviceId, String userNo, String nick, String thumb) {
        EXPECTED.put(authKey(userId, sessionKey, deviceId),
                obj("user_id", userId, "userno", userNo, "usernick", nick, "thumburl", thumb, "key", sessionKey));
    }

    /** The session was signed out: its keys let nobody in any more. */
    public static void forget(String sessionKey) {
        EXPECTED.values().removeIf(u -> u.get("key").equals(sessionKey));
    }

    /** The members of this room, its broadcaster aside, on the chat servers of this JVM. */
    static int viewers(String room) {
        int n = 0;
        for (ChatServer chat : RUNNING) {
            synchronized (chat) {
                Room r = chat.rooms.get(room);
                if (r != null) n += r.users.size() - (r.users.containsKey(r.owner) ? 1 : 0);
            }
        }
        return n;
    }

    /** Same text, digest and hex as GGomaChatStatusStore.getAuthKey. */
    static String authKey(String userId, String sessionKey, String deviceId) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((userId + "|" + sessionKey + "|" + deviceId + "|" + TICKET)
                    .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private ChatServer(String host, int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("JOIN", Map.class, (c, data, ack) -> join(c, data));
        server.addEventListener("MESG", Map.class, (c, data, ack) -> mesg(c, data));
        server.addEventListener("RELY", Map.class, (c, data, ack) -> rely(c, data));
        server.addEventListener("ROKT", Map.class, (c, data, ack) -> rokt(c, data));
        server.addEventListener("ITEM", Map.class, (c, data, ack) -> item(c, data));
        server.addDisconnectListener(this::leave);
    }

    /** Starts the stand-in on host:port (0 = a free port) and returns it. */
    public static ChatServer start(String host, int port) throws IOException {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        ChatServer chat = new ChatServer(host, port);
        chat.server.start();
        RUNNING.add(chat);
        System.out.println("[chat] stand-in chat server (Socket.IO) on http://" + host + ":" + port);
        return chat;
    }

    public int port() {
        return port;
    }

    public void stop() {
        RUNNING.remove(this);
        server.stop();
    }

    private static String str(Map<?, ?> data, String name) {
        Object v = data == null ? null : data.get(name);
        return v == null ? "" : v.toString();
    }

    private synchronized void join(SocketIOClient c, Map<?, ?> data) {
        String room = str(data, "room");
        Map<String, Object> user = EXPECTED.get(str(data, "auth_key"));
        if (user == null || !user.get("user_id").equals(str(data, "user_id")) || room.isEmpty()) {
            c.sendEvent("EROR", obj("type", "JOIN", "code", 401, "msg", room.isEmpty() ? "no room" : "auth_key does not match a session"));
            System.out.println("[chat] JOIN refused user_id=" + str(data, "user_id") + " room=" + room);
            return;
        }
        leave(c); // a second JOIN on the same socket moves it
        Room r = rooms.computeIfAbsent(room, k -> new Room());
        String userNo = (String) user.get("userno");
        if (r.owner == null) r.owner = userNo;
        Map<String, Object> member = obj("userno", userNo, "usernick", user.get("usernick"),
                "thumburl", user.get("thumburl"), "role", userNo.equals(r.owner) ? "b" : "g");
        r.users.put(userNo, member);
        r.sockets.merge(userNo, 1, Integer::sum);
        c.set("room", room);
        c.set("userno", userNo);
        c.joinRoom(room);
        c.sendEvent("HELO", obj("room", room, "upcount", String.valueOf(r.upcount), "users", new ArrayList<>(r.users.values()), "attr", ""));
        server.getRoomOperations(room).sendEvent("JOIN", member);
        System.out.println("[chat] JOIN room=" + room + " userno=" + userNo + " role=" + member.get("role"));
    }

    private synchronized void leave(SocketIOClient c) {
        String room = c.get("room"), userNo = c.get("userno");
        if (room == null) return;
        c.del("room");
        c.del("userno");
        c.leaveRoom(room);
        Room r = rooms.get(room);
        if (r == null || r.sockets.merge(userNo, -1, Integer::sum) > 0) return;
        r.sockets.remove(userNo);
        r.users.remove(userNo);
        server.getRoomOperations(room).sendEvent("QUIT", obj("userno", userNo));
        System.out.println("[chat] QUIT room=" + room + " userno=" + userNo);
    }

    private synchronized void mesg(SocketIOClient c, Map<?, ?> data) {
        String room = c.get("room");
        if (room == null) return;
        String msg = str(data, "msg");
        if (msg.length() > MAX_MSG) msg = msg.substring(0, MAX_MSG);
        server.getRoomOperations(room).sendEvent("MESG", obj("userno", c.get("userno"), "msg", msg, "date", System.currentTimeMillis()));
    }

    /** The app relays YouTube/Twitch chat lines; the room gets them under "data", as MediaController reads RELY. */
    private synchronized void rely(SocketIOClient c, Map<?, ?> data) {
        String room = c.get("room");
        if (room == null) return;
        server.getRoomOperations(room).sendEvent("RELY", obj("data", data, "date", System.currentTimeMillis()));
    }

    /** Rockets add to the room's up-count; everybody gets the new total. */
    private synchronized void rokt(SocketIOClient c, Map<?, ?> data) {
        String room = c.get("room");
        if (room == null) return;
        long count;
        try {
            count = Long.parseLong(str(data, "count").trim());
        } catch (NumberFormatException e) {
            return;
        }
        Room r = rooms.get(room);
        r.upcount += Math.max(0, count);
        server.getRoomOperations(room).sendEvent("ROKT", obj("count", String.valueOf(r.upcount), "userno", c.get("userno")));
    }

    /** A gift {type: "candy", data: {count, candy_msg, ...}}: the room gets it with the sender's userno and a date in data. */
    @SuppressWarnings("unchecked")
    private synchronized void item(SocketIOClient c, Map<?, ?> data) {
        String room = c.get("room");
        if (room == null || !(data.get("data") instanceof Map)) return;
        Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) data.get("data"));
        d.put("userno", c.get("userno"));
        d.put("date", System.currentTimeMillis());
        server.getRoomOperations(room).sendEvent("ITEM", obj("type", str(data, "type"), "data", d));
    }
}
