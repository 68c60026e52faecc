// Stand-in launcher: starts, on this machine, the stand-ins for the outside servers the app talks to:
// the app's own API server (ApiServer: api.service.example, ssl.service.example, toon.at) with the Twitch API v5
// channel update on the same port (TwitchApiServer), the YouTube Data API v3 (YouTubeServer), the app's chat
// server (ChatServer, Socket.IO) and Twitch chat over IRC (IrcServer). All listen on 127.0.0.1.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

public final class StandIns {
    private StandIns() {}

    public static void main(String[] args) throws Exception {
        // API server stand-in: port from -Dapi.port (default 8090), bound to 127.0.0.1.
        int apiPort = Integer.getInteger("api.port", 8090);
        HttpServer api = ApiServer.start(apiPort);
        // Twitch API v5 (api.twitch.tv/v5/channels/<id>): on the API server's port.
        TwitchApiServer.register(api);

        // YouTube Data API v3 stand-in: -Dyoutube.port (default 8091).
        HttpServer youtube = YouTubeServer.start(Integer.getInteger("youtube.port", 8091));

        // Chat server stand-in (Socket.IO): -Dchat.host/-Dchat.port (default 127.0.0.1:8252), which the API server's
        // /api/live/transit_live hands out; the actual port is written back for it when 0 was asked for.
        ChatServer chat = ChatServer.start(System.getProperty("chat.host", "127.0.0.1"), Integer.getInteger("chat.port", 8252));
        System.setProperty("chat.port", String.valueOf(chat.port()));

        // Twitch IRC stand-in: -Dirc.port (default 6667); the app's TwitchBot reads -Dtwitch.irc.host/-Dtwitch.irc.port.
        IrcServer irc = IrcServer.start(Integer.getInteger("irc.port", 6667));

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            irc.stop();
            chat.stop();
            youtube.stop(0);
            api.stop(0);
        }));
        System.out.println("[stand-ins] running; Ctrl-C to stop");
        Thread.currentThread().join(); // stay in the foreground
    }
}
