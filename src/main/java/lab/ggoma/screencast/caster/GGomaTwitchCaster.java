/*
 * Runs a caster for Twitch. standby() builds the broad ID and publish URL from stored Twitch
 * account JSON and an optional stored server-URL template, then passes them to setCasterInfo to
 * start the base wait timer. When that timer calls action(), the caster posts a "start"
 * transition, goes on air, starts a periodic thumbnail trigger and, if the config enables it, a
 * chat bot whose messages are relayed as chat events. cut() and ng() tear down the thumbnail timer
 * and the chat bot, stopping the bot on a separate thread.
 */
package lab.ggoma.screencast.caster;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import lab.ggoma.chat.twitch.GGomaTwitchChatBot;
import lab.ggoma.config.GGomaBroadConfig;
import lab.ggoma.config.GGomaConfig;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GGomaTwitchCaster extends GGomaCaster {
    private static final String TWITCH_CLIENT_ID = "TWITCH_CLIENT_ID_PLACEHOLDER";

    // Twitch Thumnail Gen trigger delay & interval
    private static final int TWITCH_MAKE_THUMNAIL_PERFORM_DELAY = 1000 * 60;
    /**
     * The first trigger fires 60 000 ms after going on air, then every 300 000 ms (5 minutes).
     */
    private static final int TWITCH_MAKE_THUMNAIL_INTERVAL = 1000 * 60 * 5;

    private GGomaTwitchChatBot mTwitchChatBot = null;
    private Timer pollThumnailTimer = null;

    public GGomaTwitchCaster(Context context) {
        super(context);
        casterType = CasterType.TWITCH_CASTER;
        mConfigKey = GGomaTwitchCaster.class.getSimpleName();
    }

    @Override
    public void standby(GGomaConfig config) {
        super.standby(config);

        // The broad config must be registered under mConfigKey before setCasterInfo writes into
        // it.
        GGomaBroadConfig broadConfig = new GGomaBroadConfig();
        broadConfig.mBroadTitle = config.mBroadTitle;
        broadConfig.mBroadDesc = config.mBroadDesc;
        config.addBroadConfig(mConfigKey, broadConfig);

        String broadID;
        String publishURL;

        String twitch = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_TWITCH_INFO");
        String publishServerURL = TrayPreferenceUtils.getString( mContext, "tv.streamon.preference.KEY_TWITCH_SERVER_URL", "" );
        String thumbURL;

        // With no stored account info the caster ends with ng() and no wait timer starts.
        if (twitch == null || twitch.isEmpty()) {
            ng();
            return;
        }

        try {
            JSONObject twitchObject = new JSONObject(twitch);

            // Example: name "abc" gives "abc||" followed by the current epoch milliseconds, so
            // each standby gets a distinct ID.
            broadID = twitchObject.optString("name") + "||" + System.currentTimeMillis();

            String streamKey = twitchObject.optString("stream_key");
            // With no stored template, the account's stream_url is used; if it is empty or the
            // literal "null", a fixed ingest URL plus the stream key is used instead.
            if( TextUtils.isEmpty( publishServerURL )) {
                publishURL = twitchObject.optString("stream_url");
                if( TextUtils.isEmpty(publishURL) || TextUtils.equals(publishURL,"null") )
                    publishURL = "rtmp://live-sel.twitch.tv/app/" + streamKey;
            } else {
                // Example: template "a/{stream_key}" with key "k1" gives "a/k1".
                publishURL = publishServerURL.replace("{stream_key}", streamKey);
            }

            thumbURL = twitchObject.optString("thum");

            if (publishURL.isEmpty()) {
                ng();
                return;
            }
            // The literal "undefined" in the URL is replaced by the stream key.
            if (publishURL.contains("undefined")) {
                publishURL = publishURL.replace("undefined", streamKey);
            }

        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
            ng();
            return;
        }

        // The same URL serves as both the primary and the backup publish URL.
        setCasterInfo(broadID, publishURL, publishURL, thumbURL);
    }

    @Override
    protected void action() {
        super.action();

        // The "start" transition carries the broad ID and an empty key, and is posted before the
        // caster is marked on air.
        postTransition("start", mConfig.getBroadConfig(mConfigKey).mBroadBroadID, "");

	    setTransitionStart();

        triggerTwitchThumnailGenerate();

        if (mConfig.mIsTwitchChatEnable) {
            twitchChatProcess();
        }
    }

    @Override
    public void ng() {
        // Cancelled first so that no thumbnail trigger fires after the failure.
        if(pollThumnailTimer != null) {
            pollThumnailTimer.cancel();
            pollThumnailTimer = null;
        }

        // The bot is stopped only when chat is enabled, on a minimum-priority thread started from
        // the AsyncTask executor, so ng() does not wait for it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if(mConfig.mIsTwitchChatEnable) {
                    Thread twitchTerminate = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if(mTwitchChatBot != null) {
                                    mTwitchChatBot.stop();
                                    mTwitchChatBot = null;
                                }
                            } catch (Exception e) {
                                LogUtils.d( TAG, e.toString());
                            }
                        }
                    };
                    twitchTerminate.setPriority(Thread.MIN_PRIORITY);
                    twitchTerminate.start();
                }
            }
        });

        // The super.ng() guard on mIsNG does not cover the cleanup above, which runs on every
        // call.
        super.ng();
    }

    @Override
    public void cut() {
        // Only an on-air broadcast is cut and posts "stop", which carries the key set through
        // setBroadKey(). One still in standby ends its wait for air here.
        if (!mIsOnAir) {
            if (mIsStandBy && mActionTimer != null) {
                mActionTimer.cancel();
            }
            mIsStandBy = false;
            return;
        }

        // The flags are cleared before super.cut() posts OFFAIR. The "stop" transition follows
        // that event.
        mIsOnAir = false;
        mIsStandBy = false;

        super.cut();

        postTransition("stop", mConfig.getBroadConfig(mConfigKey).mBroadBroadID, mConfig.getBroadConfig(mConfigKey).mBroadBroadKey);

        if(pollThumnailTimer != null) {
            pollThumnailTimer.cancel();
            pollThumnailTimer = null;
        }

        // Unlike in ng(), the bot is stopped whether or not chat is enabled.
        Thread twitchTerminate = new Thread() {
            @Override
            public void run() {
                try {
                    if(mTwitchChatBot != null) {
                        mTwitchChatBot.stop();
                        mTwitchChatBot = null;
                    }
                } catch (Exception e) {
                    LogUtils.d( TAG, e.toString());
                }
            }
        };
        twitchTerminate.start();
    }

    private void triggerTwitchThumnailGenerate() {
        // Cancels any earlier timer so that only one trigger schedule runs.
        if(pollThumnailTimer != null) {
            pollThumnailTimer.cancel();
            pollThumnailTimer.purge();
            pollThumnailTimer = null;
        }

        pollThumnailTimer = new Timer();
        pollThumnailTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once off air, the timer cancels itself on its next tick.
                if(!mIsOnAir && pollThumnailTimer != null) {
                    pollThumnailTimer.cancel();
                    return;
                }

                String postNo = mConfig.mBroadPostNo;
                // Without a post number this tick is skipped, but the timer keeps running.
                if(postNo == null || postNo.isEmpty()) return;

                APIController apiController = APIClient.getClient().create(APIController.class);
                HashMap<String, Object> commonRequest = APIClient.getCommonRequest(mContext);
                commonRequest.put("post_no", postNo);
                Call<Void> call = apiController.postThumnailGenTrigger(commonRequest);
                // The request is sent asynchronously, and both its response and any failure are
                // ignored.
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {}

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {}});
            }
        }, TWITCH_MAKE_THUMNAIL_PERFORM_DELAY, TWITCH_MAKE_THUMNAIL_INTERVAL);
    }

    private void twitchChatProcess() {
        // Example: name "abc" with token "t" gives nickname "abc", channel "#abc" and credential
        // "oauth:t".
        String twitch = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_TWITCH_INFO");

        String twitchToken;
        String twitchNickname;
        String twitchChannel;

        try {
            JSONObject twitchObject = new JSONObject(twitch);
            twitchToken = "oauth:" + twitchObject.optString("token");
            twitchNickname = twitchObject.optString("name");
            twitchChannel = "#" + twitchObject.optString("name");
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
            return;
        }

        if (twitchToken == null) return;
        // An empty name means no bot is created.
        if (twitchNickname == null || twitchNickname.isEmpty()) return;

        // Any previous bot is stopped first, so at most one bot is held.
        if (mTwitchChatBot != null) {
            mTwitchChatBot.stop();
            mTwitchChatBot = null;
        }

        LogUtils.d(TAG,"GGomaTwitchCaster GGomaTwitchChatBot : " + twitchNickname + " channel : " + twitchChannel);
        // Each non-empty message becomes a JSON object in which the user name serves as both
        // userno and usernick, with an empty thumbnail and the current epoch milliseconds. It is
        // relayed through messageRealy.
        mTwitchChatBot = new GGomaTwitchChatBot(twitchNickname, twitchToken, TWITCH_CLIENT_ID, new GGomaTwitchChatBot.ITwitchChatBot() {
            @Override
            public void onMessage(String user, String message) {
                LogUtils.d(TAG, "GGomaTwitchCaster onMessage username : " + user + " message : " + message);
                if (user == null || user.isEmpty()) return;
                if (message == null || message.isEmpty()) return;

                try {
                    JSONObject object = new JSONObject();
                    object.put("type", "twitch");
                    object.put("userno", user);
                    object.put("usernick", user);
                    object.put("thumburl", "");
                    object.put("msg", message);
                    object.put("date", System.currentTimeMillis());
                    messageRealy(object);
                } catch (Exception e) {
                    LogUtils.v(TAG, e.toString());
                }
            }
        });

        try {
            // The bot starts only if joinChannel returns non-null. Failures are only logged, and
            // the bot reference is kept for a later stop.
            mTwitchChatBot.connect();

            if (mTwitchChatBot.joinChannel(twitchChannel) != null)
                mTwitchChatBot.start();
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

}
