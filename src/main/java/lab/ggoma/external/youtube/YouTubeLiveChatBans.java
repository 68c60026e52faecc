/*
 * Adds or removes a YouTube live chat ban on a background thread, depending on the isInsert flag,
 * and reports the outcome to the listener on the main thread. bans() validates the inputs and
 * makes one API call. On insert it records the returned ban, which onPostExecute hands to the
 * success callback. Every validation or API failure ends in the fail callback.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelProfileDetails;
import com.google.api.services.youtube.model.LiveChatBan;
import com.google.api.services.youtube.model.LiveChatBanSnippet;
import com.lanrivio.streamon.util.LogUtils;

public class YouTubeLiveChatBans extends AsyncTask<Void, Integer, Boolean>{
	/**
	 * Values for the ban type passed to the constructor; an insert sends it as the snippet type.
	 */
	public static final String BAN_TYPE_PERMANENT = "permanent";
	public static final String BAN_TYPE_TEMPORARY = "temporary";
	private static final String TAG = "GGOMA_TAG";
	private IYoutubeAsyncLiveCahtBans mInterface = null;
	/**
	 * Filled only by a successful insert; it stays null after a delete, so the success callback
	 * then gets null.
	 */
	private  LiveChatBan returnedInsert= null;
		
	private String mTargetChatId = null;
	private String  mTargetBanType = null;
	private String mTargetBanUserChId  = null;
	private boolean mIsInsert = false;

	private final YouTube mYoutube;

	public YouTubeLiveChatBans(final Context context, final YouTube youtube, final String TargetBanType,  final String TargetChatId, final String TargetBanUserChId, boolean isInsert, final IYoutubeAsyncLiveCahtBans iInterface) {
		mYoutube = youtube;

		mTargetChatId = TargetChatId;
		mTargetBanType = TargetBanType;
		mTargetBanUserChId = TargetBanUserChId;
		mIsInsert = isInsert;

		mInterface = iInterface;

		returnedInsert = null;
	}
	
	@Override
	protected Boolean doInBackground(final Void... none) {
		// A null client is reported through onLiveChatBansFail.
		if(mYoutube == null){
			return false;
		}
		
		return bans();
	}
	
	
	@Override
	protected final void onPostExecute(Boolean result){
		super.onPostExecute(result);

		if(mInterface != null)
		{
			// An insert hands the returned ban (its id is what a later delete needs); a delete hands
			// null.
			if(result.booleanValue() == true){
				mInterface.onLiveChatBansSuccess(returnedInsert);				
			}
			else{
				mInterface.onLiveChatBansFail();				
			}
		}
	}

	@Override
	protected void onPreExecute() {
	}
	
	public interface IYoutubeAsyncLiveCahtBans{
		void onLiveChatBansFail();
		void onLiveChatBansSuccess(Object returnedObject);
	}
	
	/**
	 * All three strings must be non-empty, even for a delete, which uses only the third one.
	 * TextUtils.isEmpty treats null and "" alike, and any empty value returns false without an API
	 * call.
	 */
	private boolean bans(){
		boolean result = false;

		if(TextUtils.isEmpty(mTargetChatId)){
			return result;
		}

		if(TextUtils.isEmpty(mTargetBanType)){
			return result;
		}

		if(TextUtils.isEmpty(mTargetBanUserChId)){
			return result;
		}

		try
		{
			// 등록
			if(mIsInsert == true){
				LogUtils.d(TAG, "\n==================  bans insert in ==================\n");

				LiveChatBanSnippet snippet = new LiveChatBanSnippet();
				snippet.setLiveChatId(mTargetChatId);
				snippet.setType(mTargetBanType); // "temporary", "permanent"
				ChannelProfileDetails banUserDetails = new ChannelProfileDetails().setChannelId(mTargetBanUserChId);
				snippet.setBannedUserDetails(banUserDetails);

				LiveChatBan ban = new LiveChatBan();
				ban.setSnippet(snippet);

				YouTube.LiveChatBans.Insert liveChatBansInsert = mYoutube.liveChatBans().insert("snippet", ban);

				LiveChatBan returnedBan = liveChatBansInsert.execute();
				returnedInsert = returnedBan;

				LogUtils.d(TAG,
						"  - Id: " + returnedBan.getId());

				LogUtils.d(TAG, "" + returnedBan.toPrettyString());
				LogUtils.d(TAG, "\n==================  bans insert out ==================\n");
			}
			// 삭제
			else{
				LogUtils.d(TAG, "\n==================  bans delete in ==================\n");

				// On delete, the third constructor argument is used as the ban id, both as the
				// request argument and as the explicit "id" parameter. Callers therefore pass the
				// id of the ban to remove in that slot.
				YouTube.LiveChatBans.Delete liveChatBanstDelete = mYoutube.liveChatBans().delete(mTargetBanUserChId);
				liveChatBanstDelete.set("id", mTargetBanUserChId);

				liveChatBanstDelete.execute();

				LogUtils.d(TAG, "\n==================  bans delete out ==================\n");
			}

			// Reached only when the call did not throw, so true means the API accepted the
			// request.
			result = true;
		} 
		catch(Exception e)
		{
			LogUtils.d(TAG, e.toString());
		}
		
		return result;		
	}
}
