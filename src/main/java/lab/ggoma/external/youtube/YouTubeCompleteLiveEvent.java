/*
 * Moves a live broadcast to the complete state on a background thread and reports "success" or
 * "fail" to the listener. A missing client or an empty broadcast id gives "fail" without any API
 * call. An API error whose message contains "Redundant" still counts as success.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.lanrivio.streamon.util.LogUtils;

public class YouTubeCompleteLiveEvent extends AsyncTask<Void, Integer, String> {
    public interface IYoutubeAsyncCompleteLiveEvent {
        public void onSuccessCompleteLiveEvent(String ret);
    }

    private static final String TAG = "GGOMA_TAG";
    private final YouTube mYoutube;
    private IYoutubeAsyncCompleteLiveEvent mInterface = null;
    /**
     * Broadcast to transition; null or empty makes the task return "fail" immediately.
     */
    private String mBroadID;

    public YouTubeCompleteLiveEvent(Context ctx, YouTube youTube, String broadID, IYoutubeAsyncCompleteLiveEvent listener) {
        mBroadID = broadID;
        mYoutube = youTube;
        mInterface = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Void... voids) {
        // Default outcome for every path that does not reach the transition call.
        String result = "fail";

        if(mYoutube == null) return result;
        if(mBroadID != null && mBroadID.length() > 0) {
            try {
                // Set before the call so that the Redundant error path keeps the success outcome.
                result = "success";
                LogUtils.d(TAG, "\n================== Transition status completed Broadcast ================== IN \n");
                YouTube.LiveBroadcasts.Transition lbt = mYoutube.liveBroadcasts().transition("complete", mBroadID, "status");
                lbt.execute();
                LogUtils.d(TAG, "\n================== Transition status completed Broadcast ================== OUT \n");
                // Reads back the broadcastStatus parameter set on the request object, not a field
                // of the response.
                String result_str = lbt.getBroadcastStatus();
                if(result_str == null || !result_str.equals("complete")) result = "fail";
            } catch (GoogleJsonResponseException g) {
                String msg = g.getMessage();
                // An error containing "Redundant" is only logged, leaving "success" because the
                // transition counts as already done.
                if(msg.contains("Redundant")) {
                    LogUtils.d(TAG, "Transition complete Redundant");
                } else {
                    result = "fail";
                }
            } catch (Exception e) {
                LogUtils.d(TAG, e.toString());
                result = "fail";
            }
        }

        return result;
    }

    @Override
    protected final void onPostExecute(String ret) {
        super.onPostExecute(ret);
        // Called for both outcomes, so the listener must check the value for "success" or "fail".
        if(mInterface != null) {
            mInterface.onSuccessCompleteLiveEvent(ret);
        }
    }
}
