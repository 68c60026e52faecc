package lab.ggoma.chat.twitch;

// Stands in for the Twitch chat bot library's chat user type (see TwitchBot); toString gives the nick.
public class User {

    private final String mName;

    public User(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
