/*
 * Lists the user's own live streams, with the id, cdn and status parts, on a background thread and
 * hands the list to the listener on the UI thread. Failures are only logged, so the listener
 * cannot tell an error from a missing result: both arrive as null.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.lanrivio.streamon.util.LogUtils;

import java.util.List;

import lab.ggoma.config.GGomaConfig;

public class YouTubeLiveStatus extends AsyncTask<Void, Integer, List<LiveStream>> {

	/** TAG */
	private static final String TAG = "GGOMA_TAG";
	
	public interface IYoutubeAsyncLiveStatus {
		public void onLiveStreamStatus(List<LiveStream> list);
	};
	
	/** Youtube */
	private YouTube mYoutube = null;
	/** Interface */
	private IYoutubeAsyncLiveStatus mYoutubeAsyncLiveStatusInterface = null;
	/** Config */
	private GGomaConfig mConfing = null;
	/** Stream id */
	private String mStreamId = "";
	
	/** 생성자 */
	public YouTubeLiveStatus(Context ctx, YouTube youtube, GGomaConfig config, String streamid, IYoutubeAsyncLiveStatus intf) {
		
		mYoutube = youtube;
		mStreamId = streamid;
		mConfing =  config;
		
		mYoutubeAsyncLiveStatusInterface = intf;
	}
	
	@Override
	protected final List<LiveStream> doInBackground(Void... params) {
		
		// Stays null if execute or anything after it throws.
		List<LiveStream> streamList = null;
		
		try {
			LiveStreamListResponse streamListResponse = mYoutube.liveStreams().list("id,cdn,status").setMine(true).execute();
			
			streamList = streamListResponse.getItems();
			LogUtils.d(TAG, "YouTubeLiveStatus streamList.size() : " + streamList.size());
		} catch (Exception e) {
			LogUtils.d(TAG, e.toString());
		}
		
		return streamList;
	}

	@Override
	protected void onPostExecute(List<LiveStream> streamList) {
		super.onPostExecute(streamList);
		
		if (mYoutubeAsyncLiveStatusInterface != null) {
			// Called on failure too, with a null list.
			mYoutubeAsyncLiveStatusInterface.onLiveStreamStatus(streamList);
		}
	}
	
	@Override
	protected void onPreExecute() {
	}
	
}
