/*
 * Checks on a background thread whether the user is subscribed to one channel, by listing their
 * own subscriptions filtered by forChannelId and asking only for ids. The listener receives the
 * whole SubscriptionListResponse on success, null when the request throws, and an empty string
 * when no YouTube client was given. Callers therefore have to check the runtime type before
 * reading items.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.lanrivio.streamon.util.LogUtils;

public class YouTubeSubcriptionsCheck extends AsyncTask<Void, Integer, Object> {
	
	/** TAG */
	private static final String TAG = "GGOMA_TAG";
	
	public interface IYoutubeAsyncSubcriptionsCheck {
		public void onSubcriptionsCheckEvent(Object result);
	};
	
	/** Youtube */
	private final YouTube mYoutube;
	/** Interface */
	private IYoutubeAsyncSubcriptionsCheck mInterface = null;
	private String mForChannelId;
	
	public YouTubeSubcriptionsCheck(Context ctx, YouTube youtube, 
									String forChannelId, 
									IYoutubeAsyncSubcriptionsCheck intf) {
		mYoutube = youtube;
		mForChannelId = forChannelId;
		mInterface = intf;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		if(mYoutube == null)
			return "";
		
		return list();
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		if (mInterface != null) {
			mInterface.onSubcriptionsCheckEvent(result);
		}
	}
	
	private Object list() {
		try {
			LogUtils.d(TAG, "\n================== subscriptions list reqeust Broadcast ================== IN \n") ;
			
			YouTube.Subscriptions.List subscriptions = mYoutube.subscriptions().list("id");
			subscriptions.setMine(true);
			subscriptions.setForChannelId(mForChannelId);
			
			SubscriptionListResponse returnValue = subscriptions.execute();
			returnValue.getItems();
			
			LogUtils.d(TAG, "subscriptions list getItems : " + returnValue.toPrettyString());
			LogUtils.d(TAG, "\n================== subscriptions list reqeust Broadcast ================== OUT \n") ;
			
			// Returned even when its item list is empty, which means no matching subscription was
			// found.
			return returnValue;
		} catch (Exception e) {
			LogUtils.d(TAG, e.toString());
		}
		
		return null;
	}

	@Override
	protected void onPreExecute() {
	}
	
}
