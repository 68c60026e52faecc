/*
 * Fetches the signed-in user's own live broadcasts on a background thread and reports them to a
 * listener. doInBackground asks the YouTube API for broadcast ids with setMine(true). It retries
 * only when an exception's text contains "timeout". On an authorization error it launches the
 * consent intent through the supplied activity and cancels itself. onPostExecute calls onError
 * when an error string was recorded, and otherwise onLiveStreamList with the result, which may be
 * null.
 */
package lab.ggoma.external.youtube;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.lanrivio.streamon.util.LogUtils;

import java.util.List;

public class YouTubeLiveList extends AsyncTask<Void, Integer, List<LiveBroadcast>> {
	
	/** TAG */
	private static final String TAG = "GGOMA_TAG";
	
	public interface IYoutubeAsynLiveList {
		public void onLiveStreamList(List<LiveBroadcast> list);
		public void onError(String error);
	};
	
	/** Activity */
	private Activity mAct = null;
	/** Youtube */
	private YouTube mYoutube = null;
	/** Interface */
	private IYoutubeAsynLiveList mYoutubeAsynLiveListInterface = null;
	
	/** error */
	private String mErrorString = "";
	/** 생성자 */
	public YouTubeLiveList(Activity act, YouTube youtube, IYoutubeAsynLiveList intf) {
		mAct = act;
		mYoutube = youtube;
		mErrorString = "";
		mYoutubeAsynLiveListInterface = intf;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected final List<LiveBroadcast> doInBackground(Void... params) {
		int index = 0;
		while(true) {
			LogUtils.v(TAG, "YouTubeLiveList doInBackground IN : " + index);
			// index is compared before it is incremented: 0, 1 and 2 pass and 3 breaks, so at most
			// three requests are made. After three timeouts mErrorString is still empty, so the
			// listener receives onLiveStreamList(null) rather than onError.
			if(index++ > 2)
				break;
			try {
				// Request the user's own broadcasts
				LiveBroadcastListResponse broadcastResponse = mYoutube.liveBroadcasts()
						.list("id").setMine(true).execute();
				
				return broadcastResponse.getItems();
			} catch (GoogleJsonResponseException jsonException) {
				LogUtils.d(TAG, "GoogleJsonResponseException  : " + jsonException);
				// The error is recorded and control falls to the break below, so this kind of
				// failure is never retried and ends in onError.
				mErrorString = jsonException.toString();
			} catch (UserRecoverableAuthIOException userException) {
				// We have to allow the user to authorize this application to use their account.
				LogUtils.d(TAG, "UserRecoverableAuthIOException  IN : " + userException.toString());
				// Request code 1003 is the one YouTubeRecoverableActivity.onActivityResult
				// handles. The task is cancelled, so the listener hears nothing while the user
				// decides; the activity asks again once authorized.
				mAct.startActivityForResult(userException.getIntent(), 1003);
				cancel(false);
			} catch (Exception e) {
				LogUtils.d(TAG, e.toString());
				String errorMsg = e.toString();
				if(errorMsg.contains("timeout")) {
					/** retry */
					continue;
				} else {
					mErrorString = e.toString();
					return null;
				}
			}
			// Reached only from the JSON-error and authorization catches; a timeout skips it
			// through continue.
			break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<LiveBroadcast> liveBroadCast) {
		super.onPostExecute(liveBroadCast);
		
		if (mYoutubeAsynLiveListInterface != null) {
			// An empty string covers both a successful request and exhausted timeouts.
			if(!mErrorString.isEmpty()) {
				mYoutubeAsynLiveListInterface.onError(mErrorString);
			} else {
				mYoutubeAsynLiveListInterface.onLiveStreamList(liveBroadCast);
			}
		}
	}
	
}
