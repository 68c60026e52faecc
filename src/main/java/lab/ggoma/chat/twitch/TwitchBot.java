package lab.ggoma.chat.twitch;

// Stands in for the Twitch chat bot library the code was written against (TwitchBot, User,
// Channel): a minimal Twitch IRC client with only the members GGomaTwitchChatBot and
// GGomaTwitchCaster use.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TwitchBot {

    private String mUsername;
    private String mOauthKey;
    private String mClientID;

    private Socket mSocket;
    private BufferedReader mReader;
    private Writer mWriter;

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setOauth_Key(String oauthKey) {
        mOauthKey = oauthKey;
    }

    public void setClientID(String clientID) {
        mClientID = clientID;
    }

    /**
     * Opens the chat connection and logs in with the oauth key and user name.
     */
    public void connect() throws IOException {
        String host = System.getProperty("twitch.irc.host", "irc.chat.twitch.tv");
        int port = Integer.getInteger("twitch.irc.port", 6667);
        mSocket = new Socket(host, port);
        mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
        mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
        send("PASS " + mOauthKey);
        send("NICK " + mUsername);
    }

    /**
     * Sends JOIN; returns null when not connected or the send fails.
     */
    public Channel joinChannel(String channel) {
        try {
            send("JOIN " + channel);
            return new Channel(channel);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads chat lines until the connection ends: answers PING and passes each PRIVMSG to
     * onMessage. Blocks the calling thread.
     */
    public void start() throws IOException {
        String line;
        while ((line = mReader.readLine()) != null) {
            if (line.startsWith("PING")) {
                send("PONG" + line.substring(4));
                continue;
            }
            // :nick!nick@nick.tmi.twitch.tv PRIVMSG #channel :message
            String[] parts = line.split(" ", 4);
            if (parts.length == 4 && parts[1].equals("PRIVMSG") && parts[0].startsWith(":")) {
                String nick = parts[0].substring(1).split("!")[0];
                String message = parts[3].startsWith(":") ? parts[3].substring(1) : parts[3];
                onMessage(new User(nick), new Channel(parts[2]), message);
            }
        }
    }

    public void stop() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
        }
    }

    public void onMessage(User sender, Channel channel, String message) {
    }

    private synchronized void send(String line) throws IOException {
        mWriter.write(line + "\r\n");
        mWriter.flush();
    }
}
