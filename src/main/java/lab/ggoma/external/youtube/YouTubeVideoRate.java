/*
 * Sends one rating for one YouTube video through the YouTube Data API's videos.rate call on a
 * background thread. The result reaches the listener only on success. A missing client, empty
 * inputs or an exception each give false, and then no callback is made.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.services.youtube.YouTube;
import com.lanrivio.streamon.util.LogUtils;

public class YouTubeVideoRate extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "GGOMA_TAG";

    private IYoutubeAsyncVideoRate mInterface = null;
    private final YouTube mYoutube;
    private String mVideoId;
    private String mRating;

    public YouTubeVideoRate(Context context, YouTube youtube, String videoId, String rating, IYoutubeAsyncVideoRate listener) {
        this.mYoutube = youtube;
        this.mVideoId = videoId;
        this.mRating = rating;
        this.mInterface = listener;
    }

    @Override
    protected void onPreExecute() {
        LogUtils.d(TAG, "YouTubeVideoRate mVideoId : "+ mVideoId + " mRating : "+mRating );
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if(mYoutube == null) {
            //  활성화 되어 있지 않으면 종료
            return false;
        }

        return rating();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mInterface == null) return;

        if(result) {
            // The rate call's response is not kept, so null is passed as the data.
            mInterface.onVideoRateSuccess(null);
        }
    }

    private boolean rating() {
        // This returns false only when both the video id and the rating are empty; if just one is
        // empty, the request is still sent.
        if(TextUtils.isEmpty(mVideoId) && TextUtils.isEmpty(mRating)) {
            return false;
        }

        try {
            mYoutube.videos().rate(mVideoId, mRating).execute();

            return true;
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
            return false;
        }

    }

    public interface IYoutubeAsyncVideoRate {
        void onVideoRateSuccess(Object data);
    }
}
