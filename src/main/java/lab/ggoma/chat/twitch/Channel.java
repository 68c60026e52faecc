package lab.ggoma.chat.twitch;

// Stands in for the Twitch chat bot library's channel type (see TwitchBot); toString gives "#channel".
public class Channel {

    private final String mName;

    public Channel(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
