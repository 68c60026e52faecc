package com.lanrivio.streamon;

import android.content.Context;

import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import stubs.server.ApiServer;
import stubs.server.ChatServer;
import stubs.server.IrcServer;
import stubs.server.TwitchApiServer;
import stubs.server.YouTubeServer;

/** Starts the stand-in servers of stubs/server once in the test JVM and points the app at them by its settings. */
public final class StandInServers {
    private static HttpServer api;
    private static HttpServer youtube;
    private static File recordDir;

    public static synchronized String apiUrl() {
        if (api == null) {
            try {
                api = ApiServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    /** The test-server setting of Settings' hidden dialog, and toon.at's address. */
    public static void pointAppAt(Context context) {
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_TEST_SERVER_URL", apiUrl());
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_TOONATION_URL", apiUrl());
    }

    /**
     * For live: the RTMP ingest (nginx from stubs/nginx/nginx.conf, on a free port with a temp record folder), the
     * YouTube Data API, the chat server the API server hands out, Twitch IRC and the Twitch API; the app's settings
     * for YouTube's and Twitch's addresses and the Twitch server point at them. Returns the record folder.
     */
    public static synchronized File pointLiveAt(Context context) throws Exception {
        pointAppAt(context);
        if (youtube == null) {
            int rtmp = freePort();
            File prefix = Files.createTempDirectory("ggoma-rtmp").toFile();
            recordDir = new File(prefix, "record");
            new File(prefix, "logs").mkdirs();
            recordDir.mkdirs();
            File conf = new File(prefix, "nginx.conf");
            Files.writeString(conf.toPath(), Files.readString(new File("stubs/nginx/nginx.conf").toPath())
                    .replace("127.0.0.1:1935", "127.0.0.1:" + rtmp).replace("/tmp/ggoma-rtmp/record", recordDir.getPath()));
            Process nginx = new ProcessBuilder("/usr/sbin/nginx", "-c", conf.getPath(), "-p", prefix + "/", "-e", "logs/error.log")
                    .redirectErrorStream(true).redirectOutput(new File(prefix, "logs/stdout.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(nginx::destroy));
            for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("127.0.0.1", rtmp), 200);
                    break;
                } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
            System.setProperty("rtmp.port", String.valueOf(rtmp));
            System.setProperty("rtmp.record.dir", recordDir.getPath());
            youtube = YouTubeServer.start(0);
            TwitchApiServer.register(api);
            System.setProperty("chat.port", String.valueOf(ChatServer.start("127.0.0.1", 0).port()));
            System.setProperty("twitch.irc.host", "127.0.0.1");
            System.setProperty("twitch.irc.port", String.valueOf(IrcServer.start(0).port()));
        }
        String p = "tv.streamon.preference.";
        TrayPreferenceUtils.setString(context, p + "KEY_YOUTUBE_API_URL", youtubeUrl());
        TrayPreferenceUtils.setString(context, p + "KEY_TWITCH_API_URL", apiUrl() + "/");
        TrayPreferenceUtils.setString(context, p + "KEY_TWITCH_SERVER_URL",
                "rtmp://127.0.0.1:" + System.getProperty("rtmp.port") + "/app/{stream_key}");
        return recordDir;
    }

    /** A server of the test's own that answers every request with body, its status chosen by the path; stop it after. */
    public static HttpServer answering(String body, java.util.function.ToIntFunction<String> statusOfPath) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(statusOfPath.applyAsInt(ex.getRequestURI().getPath()), bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    public static String youtubeUrl() {
        return "http://127.0.0.1:" + youtube.getAddress().getPort() + "/";
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private StandInServers() {
    }
}
