// Stand-in for Twitch chat over IRC (irc.chat.twitch.tv:6667), which lab.ggoma.chat.twitch.TwitchBot connects to
// (its host/port come from the system properties twitch.irc.host/twitch.irc.port). Plain sockets, one thread per
// connection. PASS must be "oauth:<token>" (or the nick an anonymous "justinfan..."); after NICK the usual
// welcome numerics follow. JOIN answers with the JOIN echo, 353 and 366; PRIVMSG is relayed to the other members
// of the channel as ":nick!nick@nick.tmi.twitch.tv PRIVMSG #chan :text"; PING, PART and QUIT are served.
// viewers() counts a channel's members for the API server stand-in's /api/post/post_yt_user.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a loopback listener whose accept thread starts one daemon thread per socket; each thread
 * reads lines and passes them to command until the client quits, login fails or the socket closes,
 * and then parts every channel the connection joined. The channel map is shared by all connection
 * threads and by the static viewers count, so it is read and changed only under the server's
 * monitor. Sends go to copied member lists outside that lock, and each Conn locks its own writer
 * so that lines from different threads never interleave. A connection must register with NICK,
 * after PASS unless the nick is anonymous, before JOIN, PART or PRIVMSG are served.
 */
public final class IrcServer {
    private static final String HOST = "tmi.twitch.tv";

    /** The IRC servers running in this JVM. */
    private static final List<IrcServer> RUNNING = new CopyOnWriteArrayList<>();

    private final ServerSocket listener;
    private final Map<String, Set<Conn>> channels = new HashMap<>(); // "#chan" -> members

    private final class Conn {
        final Socket socket;
        final Writer out;
        String pass = "", nick;
        boolean registered;
        final Set<String> joined = new LinkedHashSet<>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String line) {
            try {
                synchronized (out) {
                    out.write(line + "\r\n");
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        String prefix() {
            return ":" + nick + "!" + nick + "@" + nick + "." + HOST;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private IrcServer(ServerSocket listener) {
        this.listener = listener;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) and returns it. */
    public static IrcServer start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        IrcServer irc = new IrcServer(ss);
        Thread t = new Thread(irc::acceptLoop, "irc-stand-in");
        t.setDaemon(true);
        t.start();
        RUNNING.add(irc);
        System.out.println("[irc] stand-in Twitch IRC on 127.0.0.1:" + ss.getLocalPort());
        return irc;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void stop() {
        RUNNING.remove(this);
        try {
            listener.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "irc-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) System.out.println("[irc] accept failed: " + e);
            }
        }
    }

    private void serve(Socket s) {
        Conn c;
        try {
            c = new Conn(s);
        } catch (IOException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !s.isClosed()) {
                if (!line.isBlank() && !command(c, line)) break;
            }
        } catch (IOException ignored) {
        } finally {
            quit(c);
            c.close();
        }
    }

    /** Handles one line; false ends the connection. */
    private boolean command(Conn c, String line) {
        String[] p = line.split(" ", 2);
        String cmd = p[0].toUpperCase(Locale.ROOT), arg = p.length > 1 ? p[1].trim() : "";
        switch (cmd) {
            case "PASS" -> c.pass = arg;
            case "NICK" -> {
                c.nick = arg.toLowerCase(Locale.ROOT);
                boolean anonymous = c.nick.startsWith("justinfan");
                // Any text after "oauth:" is accepted as a token here, while Twitch checks that
                // the token is valid and closes the login with this same notice when it is not.
                if (c.nick.isEmpty() || (!anonymous && (!c.pass.startsWith("oauth:") || c.pass.length() == 6))) {
                    c.send(":" + HOST + " NOTICE * :Login authentication failed");
                    return false;
                }
                c.registered = true;
                String n = " " + c.nick + " :";
                c.send(":" + HOST + " 001" + n + "Welcome, GLHF!");
                c.send(":" + HOST + " 002" + n + "Your host is " + HOST);
                c.send(":" + HOST + " 003" + n + "This server is rather new");
                c.send(":" + HOST + " 004" + n + "-");
                c.send(":" + HOST + " 375" + n + "-");
                c.send(":" + HOST + " 372" + n + "You are in a maze of twisty passages, all alike.");
                c.send(":" + HOST + " 376" + n + ">");
                System.out.println("[irc] " + c.nick + " logged in");
            }
            case "PING" -> c.send(":" + HOST + " PONG " + HOST + " " + (arg.startsWith(":") ? arg : ":" + arg));
            // Every requested capability is acknowledged, but no later line ever carries tags,
            // unlike Twitch, which adds tags to messages once the tags capability has been
            // acknowledged.
            case "CAP" -> c.send(":" + HOST + " CAP * " + (arg.toUpperCase(Locale.ROOT).startsWith("REQ") ? "ACK " + arg.substring(3).trim() : "LS :"));
            case "QUIT" -> {
                return false;
            }
            default -> {
                if (!c.registered) {
                    c.send(":" + HOST + " 451 * :You have not registered");
                } else if (cmd.equals("JOIN")) {
                    for (String ch : arg.split(",")) join(c, ch.trim().toLowerCase(Locale.ROOT));
                } else if (cmd.equals("PART")) {
                    for (String ch : arg.split(" ")[0].split(",")) part(c, ch.trim().toLowerCase(Locale.ROOT));
                } else if (cmd.equals("PRIVMSG")) {
                    String[] m = arg.split(" ", 2);
                    if (m.length == 2) privmsg(c, m[0].toLowerCase(Locale.ROOT), m[1].startsWith(":") ? m[1].substring(1) : m[1]);
                } else {
                    c.send(":" + HOST + " 421 " + c.nick + " " + cmd + " :Unknown command");
                }
            }
        }
        return true;
    }

    /**
     * The nicks in a Twitch user's channel, that user aside (the app's chat bot signs in under the broadcaster's name),
     * on the IRC servers of this JVM.
     */
    static int viewers(String name) {
        String own = name.toLowerCase(Locale.ROOT);
        Set<String> nicks = new HashSet<>();
        for (IrcServer irc : RUNNING) {
            synchronized (irc) {
                for (Conn c : irc.channels.getOrDefault("#" + own, Set.of())) nicks.add(c.nick.toLowerCase(Locale.ROOT));
            }
        }
        nicks.remove(own);
        return nicks.size();
    }

    private void join(Conn c, String ch) {
        if (!ch.startsWith("#") || ch.length() < 2) return;
        List<Conn> members;
        synchronized (this) {
            channels.computeIfAbsent(ch, k -> new LinkedHashSet<>()).add(c);
            c.joined.add(ch);
            members = new ArrayList<>(channels.get(ch));
        }
        StringBuilder names = new StringBuilder();
        for (Conn m : members) {
            m.send(c.prefix() + " JOIN " + ch);
            names.append(names.length() == 0 ? "" : " ").append(m.nick);
        }
        c.send(":" + c.nick + "." + HOST + " 353 " + c.nick + " = " + ch + " :" + names);
        c.send(":" + c.nick + "." + HOST + " 366 " + c.nick + " " + ch + " :End of /NAMES list");
        System.out.println("[irc] " + c.nick + " joined " + ch);
    }

    private void part(Conn c, String ch) {
        List<Conn> members;
        synchronized (this) {
            Set<Conn> set = channels.get(ch);
            if (set == null || !set.contains(c)) return;
            members = new ArrayList<>(set);
            set.remove(c);
            c.joined.remove(ch);
            if (set.isEmpty()) channels.remove(ch);
        }
        for (Conn m : members) m.send(c.prefix() + " PART " + ch);
    }

    private void privmsg(Conn c, String ch, String text) {
        List<Conn> members;
        synchronized (this) {
            members = new ArrayList<>(channels.getOrDefault(ch, Set.of()));
        }
        for (Conn m : members) if (m != c) m.send(c.prefix() + " PRIVMSG " + ch + " :" + text);
        System.out.println("[irc] " + c.nick + " -> " + ch + ": " + text);
    }

    private void quit(Conn c) {
        List<String> joined;
        synchronized (this) {
            joined = new ArrayList<>(c.joined);
        }
        for (String ch : joined) part(c, ch);
    }
}
