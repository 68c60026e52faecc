/*
 * Subscribes the user to a channel or deletes a subscription on a background thread, depending on
 * the insert flag, and reports success or failure to a listener. An insert builds a Subscription
 * whose snippet holds a resource id of kind youtube#channel for the given id, and keeps the
 * returned Subscription for the success callback. A delete passes the same id to
 * subscriptions().delete, which the YouTube API treats as a subscription id, not a channel id. A
 * null client or any exception ends in onSubcriptionsFail.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.lanrivio.streamon.util.LogUtils;

public class YouTubeSubcriptions extends AsyncTask<Void, Integer, Boolean> {
	
	/** TAG */
	private static final String TAG = "GGOMA_TAG";
	
	public interface IYoutubeAsyncSubcriptions {
		public void onSubcriptionsSuccess(Object obj);
		public void onSubcriptionsFail();
	};
	
	/** Youtube */
	private final YouTube mYoutube;
	/** Interface */
	private IYoutubeAsyncSubcriptions mInterface = null;
	/**
	 * A channel id when inserting, and the id given to the delete call when deleting.
	 */
	private String mForChannelId;
	private Subscription returnedInsert = null;
	private boolean mIsInsert = true;
	
	public YouTubeSubcriptions(Context ctx, YouTube youtube, String forChannelId, boolean insert, IYoutubeAsyncSubcriptions intf) {
		mYoutube = youtube;
		mForChannelId = forChannelId;
		mIsInsert = insert;
		mInterface = intf;
		
		returnedInsert = null;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		if(mYoutube == null)
			return false;
		
		return subcriptions();
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if (mInterface != null) {
			if(result) {
				// After a delete returnedInsert is still null, so success is reported with a null
				// object.
				mInterface.onSubcriptionsSuccess(returnedInsert);
			} else {
				mInterface.onSubcriptionsFail();
			}
		}
	}
	
	private boolean subcriptions() {
		LogUtils.d(TAG, "subscriptions mIsInsert : " + mIsInsert
				+ " mForChannelId : " + mForChannelId) ;
		boolean result = false;
		try {
			if(mIsInsert) {
				ResourceId resourceId = new ResourceId();
				resourceId.setChannelId(mForChannelId);
				resourceId.setKind("youtube#channel");
				SubscriptionSnippet snippet = new SubscriptionSnippet();
				snippet.setResourceId(resourceId);
				Subscription subscription = new Subscription();
				subscription.setSnippet(snippet);
				LogUtils.d(TAG, "\n==================  Subscription insert in ==================\n") ;
				
				// The "snippet" part selects both what is written and what the returned
				// Subscription contains.
				returnedInsert = mYoutube.subscriptions().insert("snippet", subscription).execute();
				LogUtils.d(TAG, "  - Id: " + returnedInsert.getId());
				LogUtils.d(TAG, returnedInsert.toPrettyString());
				LogUtils.d(TAG, "\n==================  Subscription insert out ==================\n") ;
			} else {
				LogUtils.d(TAG, "\n==================  Subscription delete in ==================\n") ;
				
				// Delete a subscription.
				YouTube.Subscriptions.Delete subscriptionDelete = 
						mYoutube.subscriptions().delete(mForChannelId);
				subscriptionDelete.set("id", mForChannelId);
				subscriptionDelete.execute();
				
				LogUtils.d(TAG, "\n==================  Subscription delete out ==================\n") ;
			}
			// Reached only when execute did not throw.
			result = true;
		} catch (Exception e) {
			LogUtils.d(TAG, e.toString());
			result = false;
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
	}
	
}
