/*
 * Checks whether the account can live stream by inserting a throwaway unlisted broadcast. A
 * successful insert yields true and queues a delete of that broadcast through SGRGoogle. A JSON
 * error with the reason liveStreamingNotEnabled, or any other failure, yields false. The boolean
 * reaches the listener's onResult on the main thread.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.utils.GGomaYouTubeHelper;

public class YouTubeLiveEnabledCheck extends AsyncTask<Void, Integer, Boolean>{
	private static final String TAG = "GGOMA_TAG";
	private IYouTubeLiveEnabledCheck mInterface = null;
	private final YouTube mYoutube;
	private Context mContext = null;
	/**
	 * 생성자
	 */
	public YouTubeLiveEnabledCheck(final Context context, final YouTube youtube, final IYouTubeLiveEnabledCheck listener){

		mYoutube = youtube;
		mContext = context;
		mInterface = listener;
	}
	

	
	@Override
	protected Boolean doInBackground(final Void... none) {
		// Without a client no test broadcast is inserted, and the listener gets false.
		if(null == mYoutube){
			return false;
		}
		
		return check();
	}
	
	@Override
	protected final void onPostExecute(Boolean result){
		super.onPostExecute(result);
		if(null != mInterface){
			// The Boolean is unboxed here. It is never null, because doInBackground returns either
			// a literal or check()'s primitive.
			mInterface.onResult(result);
		}
	}
	

	@Override
	protected void onPreExecute() {
		
	}
	
	public interface IYouTubeLiveEnabledCheck{
		void onResult(boolean enable);
	}
	
	private boolean check(){
		LogUtils.d(TAG, "check");

		boolean enable = false;

		// 테스트 방송을 등록해 보고, liveStreamingNotEnabled 로 실패하면 라이브 스트리밍 불가로 판단한다.
		try
		{
			LiveBroadcast returnedBroadcast;
			LiveBroadcastSnippet liveBroadcastSnippet = new LiveBroadcastSnippet();

			String userNo = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_USER_NO");
			TrayPreferenceUtils.getBoolean(mContext, "tv.streamon.preference.KEY_PEM" + userNo, false);

			// The title is the prefix resource plus a trailing space; unlike the real event, no
			// end time, latency or auto-start flag is set.
			liveBroadcastSnippet.setTitle(mContext.getString(R.string.prefix_youtube_live) + " " );
			liveBroadcastSnippet.setDescription(mContext.getString(R.string.msg_description_youtube_live));

			// 방송시작 타임
			SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date dateStart = new Date();
			// Same 15-second lead as the real event: for example, 09:30:00Z now gives a start of
			// 09:30:15Z.
			long startMillis = dateStart.getTime() + 15000L;
			dateStart.setTime(startMillis);

			liveBroadcastSnippet.setScheduledStartTime(new DateTime(iso8601Format.format(dateStart)));

			LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();

			MonitorStreamInfo monitorStream = new MonitorStreamInfo();
			monitorStream.setEnableMonitorStream(false);
			contentDetails.setMonitorStream(monitorStream);

			// privacyStatus = public, private, unlisted
			LiveBroadcastStatus liveBroadcastStatus = new LiveBroadcastStatus();
			// Unlisted, so the test broadcast is not publicly listed while it exists.
			liveBroadcastStatus.setPrivacyStatus("unlisted");

			LiveBroadcast liveBroadcast = new LiveBroadcast();
			liveBroadcast.setKind("youtube#liveBroadcast");
			liveBroadcast.setSnippet(liveBroadcastSnippet);
			liveBroadcast.setStatus(liveBroadcastStatus);
			liveBroadcast.setContentDetails(contentDetails);

			// Call the API to insert the broadcast.
			LogUtils.d(TAG,
					"================== YouTubeLiveEnabledCheck liveBroadcasts.insert.test.execute ==================");
			YouTube.LiveBroadcasts.Insert liveBroadcastInsert =
					mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", liveBroadcast);

			returnedBroadcast = liveBroadcastInsert.execute();

			// Print information from the API response.
			LogUtils.d(TAG,
					"================== YouTubeLiveEnabledCheck liveBroadcasts.returnedBroadcast\n"
							+ returnedBroadcast.toPrettyString());
			// Set before the delete is queued, so an exception while requesting the delete is
			// caught below with enable already true.
			enable = true;

			final String deleteId = returnedBroadcast.getId();

			LogUtils.d(TAG,
					"================== liveBroadcasts.delete.test.execute.001 ==================");

			// The delete runs as its own task and this method does not wait for it. A failed
			// delete reaches nothing here, because that task calls back only on success.
			SGRGoogle.getInstance().youtubeDeleteEvent(mContext, deleteId, new YouTubeDeleteLiveEvent.IYoutubeAsyncDeleteLiveEvnet() {
				@Override
				public void onSuccessDeleteYoutubeLiveEvent() {
					LogUtils.d(TAG,
							"================== liveBroadcasts.insert.test.execute.delete ==================");
					LogUtils.d(TAG,"deleteId : " + deleteId);
				}
			});

		}
		catch (GoogleJsonResponseException e) {
			LogUtils.d(TAG,"GoogleJsonResponseException : " + e);

			String reason = GGomaYouTubeHelper.getGoogleJsonResponsReason(e);
			// Only this reason is checked by name; every other API error also leaves enable false,
			// its initial value.
			if(reason.equalsIgnoreCase("liveStreamingNotEnabled")){
				enable = false;
			}
		}
		catch(Exception e)
		{
			LogUtils.d(TAG, e.toString());
		}

		return enable;		
	}
	
}
