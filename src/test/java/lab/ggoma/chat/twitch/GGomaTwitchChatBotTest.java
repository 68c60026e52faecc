package lab.ggoma.chat.twitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class GGomaTwitchChatBotTest {

    @Test
    public void logsInJoinsAnswersPingAndHandsOnEachChatLine() throws Exception {
        List<String> fromBot = new ArrayList<>();
        BlockingQueue<String> heard = new ArrayBlockingQueue<>(4);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("twitch.irc.host", "127.0.0.1");
            System.setProperty("twitch.irc.port", String.valueOf(server.getLocalPort()));
            GGomaTwitchChatBot bot = new GGomaTwitchChatBot("gamer", "oauth:tok", "cid", (user, message) -> heard.add(user + ":" + message));
            bot.connect();
            assertNotNull(bot.joinChannel("#gamer"));
            Thread reader = new Thread(() -> {
                try {
                    bot.start();
                } catch (Exception ignored) {
                }
            });
            reader.start();

            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                for (int i = 0; i < 3; i++) {
                    fromBot.add(in.readLine());
                }
                out.print("PING :tmi.twitch.tv\r\n:viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #gamer :hello there\r\n");
                out.flush();
                assertEquals("PONG :tmi.twitch.tv", in.readLine());
                assertEquals("viewer:hello there", heard.poll(5, TimeUnit.SECONDS));
            }
            bot.stop();
            reader.join(5000);
        } finally {
            System.clearProperty("twitch.irc.host");
            System.clearProperty("twitch.irc.port");
        }
        assertEquals("PASS oauth:tok", fromBot.get(0));
        assertEquals("NICK gamer", fromBot.get(1));
        assertTrue(fromBot.get(2).startsWith("JOIN #gamer"));
    }
}
