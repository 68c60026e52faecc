/*
 * Deletes one YouTube live broadcast by id on a background thread. On the main thread it tells the
 * listener only when the delete call returned without throwing; a failure is just logged and
 * produces no callback.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.services.youtube.YouTube;
import com.lanrivio.streamon.util.LogUtils;

public class YouTubeDeleteLiveEvent extends AsyncTask<Void, Integer, String>{
	private static final String TAG = "GGOMA_TAG";

	private String mBroadID;
	private IYoutubeAsyncDeleteLiveEvnet mDeleteLiveEventInterface = null;
	private Context mContext = null;

	private final YouTube mYoutube;

	public YouTubeDeleteLiveEvent(final Context context, final YouTube youtube, final String broadID, final IYoutubeAsyncDeleteLiveEvnet listener) {
		mDeleteLiveEventInterface = listener;
		mBroadID  = broadID;
		mContext = context;

		mYoutube = youtube;
	}

	@Override
	protected void onPreExecute() {
		LogUtils.d(TAG, "YouTubeDeleteLiveEvent mBroadID : " + mBroadID);
	}
	
	@Override
	protected String doInBackground(final Void... none) {
		try
		{
			// Any exception here, including the one a null client causes, is caught below and
			// turns the result into "fail".
			YouTube.LiveBroadcasts.Delete liveBroadcastDelete = mYoutube.liveBroadcasts().delete(mBroadID);
			liveBroadcastDelete.execute();
			int statuscode = liveBroadcastDelete.getLastStatusCode();
			LogUtils.d(TAG, "liveBroadcastDelete : " + liveBroadcastDelete.toString() + " statuscode : " + statuscode);

			return "success";
		}
		catch(Exception e)
		{
			LogUtils.d(TAG, e.toString());
		}

		return "fail";
	}
	
	@Override
	protected final void onPostExecute(String result){
		// Compares with the literal returned by doInBackground; a "fail" result ends here with no
		// callback.
		if(result.equals("success")){
			if(null != mDeleteLiveEventInterface){
				mDeleteLiveEventInterface.onSuccessDeleteYoutubeLiveEvent();				
			}

		}
	}
	
	public interface IYoutubeAsyncDeleteLiveEvnet{
		void onSuccessDeleteYoutubeLiveEvent();
	}

}
