/*
 * Pushes edited settings for an existing YouTube live broadcast back through the YouTube Data API
 * on a background thread. The caller supplies event data that holds the broadcast resource and the
 * wanted title, plus a config whose flag picks public or unlisted visibility. doInBackground sets
 * these values on that broadcast, sends it with liveBroadcasts.update and reduces the outcome to
 * the string "success" or "fail". onPostExecute then turns that string into one of the two
 * listener callbacks and passes along any exception text from the background step.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.lanrivio.streamon.util.LogUtils;

import lab.ggoma.config.GGomaConfig;
import lab.ggoma.data.GGomaYoutubeEventData;

public class YouTubeUpdateLiveEvent extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "GGOMA_TAG";

    private Context mContext;
    private IYoutubeAsyncUpdateLiveEvent mInterface = null;
    private final YouTube mYoutube;
    private GGomaConfig mConfig;
    private GGomaYoutubeEventData mEventData;
    /**
     * Holds the toString of the exception caught in doInBackground; it stays empty on the
     * null-input early exit, so the failure callback then gets an empty string.
     */
    private String mErrorString = "";

    public YouTubeUpdateLiveEvent(Context context, YouTube youtube, GGomaConfig config, GGomaYoutubeEventData data, IYoutubeAsyncUpdateLiveEvent youtubeAsyncInterface) {
        this.mContext = context;
        this.mEventData = data;
        this.mConfig = config;
        this.mYoutube = youtube;
        this.mInterface = youtubeAsyncInterface;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... params) {
        if(mYoutube == null || mEventData == null) {
            //  활성화 되어 있지 않으면 종료
            return "fail";
        }

        try {
            // Set the broadcast to be publicly visible. This is the default
            // setting. Other supporting settings are "unlisted" and "private."
            LiveBroadcastStatus status = new LiveBroadcastStatus();
            // Public is the starting value, and only a true config flag changes it to unlisted.
            status.setPrivacyStatus("public");

            // 설정값에 따라 일부 공개로 설정한다
            if(mConfig.mIsYouTubeUnregistered) {
                status.setPrivacyStatus("unlisted");
            }

            // The update sends the whole broadcast resource, so status and snippet title are set
            // on it before the request.
            mEventData.getBroadcastData().setStatus(status);
            mEventData.getBroadcastData().getSnippet().setTitle(mEventData.getTitle());

            LogUtils.d(TAG, "================== liveBroadcasts.update.execute ==================");

            // The part list names the resource sections the request writes, so contentDetails goes
            // out as it is already held in the event data.
            LiveBroadcast returnedBroadcast = mYoutube.liveBroadcasts().update("snippet,status,contentDetails", mEventData.getBroadcastData()).execute();

            if(returnedBroadcast != null) {
                LogUtils.d(TAG, "" + returnedBroadcast.toPrettyString());
            }

            LogUtils.d(TAG, "================== liveBroadcasts.update.execute OUT ==================");
            return "success";
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
            mErrorString = e.toString();
            return "fail";
        }

    }

    @Override
    protected final void onPostExecute(String result) {
        super.onPostExecute(result);

        if (mInterface == null) return;

        // Any value other than "success", including the "fail" from the null-input exit, takes the
        // failure branch.
        if(result.equals("success")) {
            mInterface.onSuccessUpdateYoutubeLiveEvent();
        } else {
            mInterface.onFailUpdateYoutubeLiveEvent(mErrorString);
            // Cleared once it has been handed to the listener.
            mErrorString = "";
        }
    }

    public interface IYoutubeAsyncUpdateLiveEvent {
        void onSuccessUpdateYoutubeLiveEvent();
        void onFailUpdateYoutubeLiveEvent(String errorMessage);
    }
}
