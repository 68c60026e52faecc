/*
 * Configures a TwitchBot with a username, OAuth key and client ID, then logs each received chat
 * message and hands its sender and text to an optional listener.
 */
package lab.ggoma.chat.twitch;

import com.lanrivio.streamon.util.LogUtils;

public class GGomaTwitchChatBot extends TwitchBot {

    public interface ITwitchChatBot {
        void onMessage(String user, String message);
    }

    /**
     * When this is null, messages are only logged; the channel is never passed on.
     */
    private ITwitchChatBot mInterface = null;

    public GGomaTwitchChatBot(String user, String key, String clientId, ITwitchChatBot receiver) {
        setUsername(user);
        setOauth_Key(key);
        setClientID(clientId);
        mInterface = receiver;
    }

    @Override
    public void onMessage(User sender, Channel channel, String command) {
        LogUtils.v("GGOMA", "onMessage user : "+sender.toString()+" channel : "+channel.toString()+" command : "+command);
        if ( mInterface != null ) {
            mInterface.onMessage(sender.toString(), command);
        }
    }
}
