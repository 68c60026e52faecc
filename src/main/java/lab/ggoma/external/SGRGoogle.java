/*
 * Builds authorized YouTube Data API clients and starts the YouTube task objects with them,
 * through one shared, lazily created instance. Each task method first calls getYoutube, which
 * chooses an account name from stored preferences and creates a fresh credential and client, then
 * passes that client to a task that runs in the background and reports back through its callback.
 * Sign-in is delegated to a single AuthGoogle object that lives as long as this instance. Callers
 * register its listener, start account selection with authGoogleAccount, and relay activity
 * results to handleAuthorizeResult.
 */
package lab.ggoma.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.lanrivio.streamon.data.ConstantData;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import io.quamedor.fabloading.R;

import java.util.Arrays;
import java.util.List;

import lab.ggoma.config.GGomaConfig;
import lab.ggoma.data.GGomaYoutubeEventData;
import lab.ggoma.external.auth.AuthGoogle;
import lab.ggoma.external.youtube.YouTubeChannelInfo;
import lab.ggoma.external.youtube.YouTubeCompleteLiveEvent;
import lab.ggoma.external.youtube.YouTubeCreateLiveEvent;
import lab.ggoma.external.youtube.YouTubeDeleteLiveEvent;
import lab.ggoma.external.youtube.YouTubeLiveChatBans;
import lab.ggoma.external.youtube.YouTubeLiveEnabledCheck;
import lab.ggoma.external.youtube.YouTubeLiveList;
import lab.ggoma.external.youtube.YouTubeLiveStatus;
import lab.ggoma.external.youtube.YouTubeSubcriptions;
import lab.ggoma.external.youtube.YouTubeSubcriptionsCheck;
import lab.ggoma.external.youtube.YouTubeUpLoad;
import lab.ggoma.external.youtube.YouTubeUpdateLiveEvent;
import lab.ggoma.external.youtube.YouTubeVideoRate;

/**
 * Holds no per-request state beyond the last credential, so every public task method can be called
 * repeatedly on the shared instance.
 */
public class SGRGoogle {
    private static final String TAG = "GGOMA_TAG";
    /**
     * Replaced on every getYoutube call; clients built earlier keep the credential they were
     * given, so a later call does not change their account.
     */
    private GoogleAccountCredential credential = null;
    /** Global instance of the HTTP transport. */
    private final HttpTransport transport =
            AndroidHttp.newCompatibleTransport();
    /** Global instance of the JSON factory. */
    private final JsonFactory jsonFactory = new GsonFactory();

    /**
     * Created once per singleton, so the activity, device id, listener and chosen email stored in
     * it carry over from one sign-in call to the next.
     */
    private AuthGoogle mAutheGoogle = new AuthGoogle();


    /**
     * Volatile makes a fully constructed instance visible to other threads in the double-checked
     * locking below.
     */
    private static volatile SGRGoogle uniqueInstance;

    private SGRGoogle() {
    }

    /**
     * The unlocked check skips synchronization after the first creation; the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static SGRGoogle getInstance() {
        if (uniqueInstance == null) {
            synchronized (SGRGoogle.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new SGRGoogle();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Resolves the account, then builds a new client on every call; it never returns null.
     */
    public YouTube getYoutube(Context context) {
        String AppName = context.getResources().getString(R.string.app_name);
        String userAccountName;

        // Any service type other than "google", including a missing value (default ""), uses the
        // separate YouTube account stored for non-Google users.
        if(!TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE", "").equals("google")) {
            userAccountName = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", "");
        } else {
            // Fallback order for Google users: primary email, then hidden email, then the account
            // key; if all three are empty the selected name is an empty string.
            userAccountName = TrayPreferenceUtils.getString(context.getApplicationContext(), "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", "");
            if(TextUtils.isEmpty(userAccountName)) { //Hidden 사용자
                userAccountName = TrayPreferenceUtils.getString(context.getApplicationContext(), "tv.streamon.preference.KEY_USER_HIDDEN_EMAIL_ADDRESS", "");
            }

            if(TextUtils.isEmpty(userAccountName)){
                userAccountName = TrayPreferenceUtils.getString(context.getApplicationContext(), "com.lanrivio.streetgamer.accountkey", "");
            }

        }

        // Scopes come from ConstantData rather than from AuthGoogle's request string.
        credential = GoogleAccountCredential.usingOAuth2(
                context.getApplicationContext(), Arrays.asList(ConstantData.GGOMA.YOUTUBE_SCOPES));
        // The credential waits with exponential back-off between retries when fetching a token
        // fails with an I/O error.
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(userAccountName);

        LogUtils.d(TAG, "getYoutube setSelectedAccountName " + userAccountName );

        // The root URL can be overridden through preferences and otherwise defaults to the public
        // Google APIs host.
        return new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(AppName)
                .setRootUrl(TrayPreferenceUtils.getString(context.getApplicationContext(), "tv.streamon.preference.KEY_YOUTUBE_API_URL", "https://www.googleapis.com/"))
                .build();
    }


    /***************************************************************************************
     *  Youtube Live Event
     *
     * ************************************************************************************/

    public void youtubeCreateLiveEvent(Context context, YouTubeLiveEnabledCheck.IYouTubeLiveEnabledCheck callback) {
        // Despite the method name, this overload only runs the live-enabled check; the overload
        // taking a GGomaConfig creates the event.
        YouTube youtube = getYoutube(context);
        YouTubeLiveEnabledCheck youtubelieEventEnalbed = new YouTubeLiveEnabledCheck(context, youtube, callback);
        // The thread pool executor lets this check run alongside other tasks instead of waiting
        // behind the serial queue.
        youtubelieEventEnalbed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void youtubeCreateLiveEvent(Context context, GGomaConfig streamingData, YouTubeCreateLiveEvent.IYoutubeAsyncCreateLiveEvent callback) {

        YouTube youtube = getYoutube(context);
        YouTubeCreateLiveEvent youTubeCreateLiveEvent = new YouTubeCreateLiveEvent(context, youtube, streamingData, callback);
        youTubeCreateLiveEvent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void youtubeDeleteEvent(Context context, String deleteVideoId, YouTubeDeleteLiveEvent.IYoutubeAsyncDeleteLiveEvnet callback) {
        YouTube youtube = getYoutube(context);
        YouTubeDeleteLiveEvent youTubeDeleteLiveEvent = new YouTubeDeleteLiveEvent(context, youtube, deleteVideoId, callback);
        // Plain execute() uses AsyncTask's default executor, which is serial on current Android,
        // so this task waits for any earlier serially queued task.
        youTubeDeleteLiveEvent.execute();
    }
    public void youtubeUpdateEvent(Context context, GGomaConfig streamingData, GGomaYoutubeEventData youtubeEventData, YouTubeUpdateLiveEvent.IYoutubeAsyncUpdateLiveEvent callback) {

        YouTube youtube = getYoutube(context);
        YouTubeUpdateLiveEvent youTubeUpdateLiveEvent = new YouTubeUpdateLiveEvent(context, youtube, streamingData, youtubeEventData, callback);
        youTubeUpdateLiveEvent.execute();
    }

    /********** Youtube End Live Event******************************************/
    public void youtubeCompleteLiveEvent(Context context, String completeEventID, YouTubeCompleteLiveEvent.IYoutubeAsyncCompleteLiveEvent callback) {

        YouTube youtube = getYoutube(context);
        YouTubeCompleteLiveEvent youTubeCompleteLiveEvent = new YouTubeCompleteLiveEvent(context, youtube, completeEventID, callback);
        // Ends the broadcast identified by completeEventID; the callback receives the outcome.
        youTubeCompleteLiveEvent.execute();
    }
    /***************************************************************************************
     *  Youtube Live Stream
     *
     * ************************************************************************************/
    public void youtubeListStreamList(Activity activity, YouTubeLiveList.IYoutubeAsynLiveList callback) {

        // An Activity is passed where only a Context is needed, so a caller without an activity
        // cannot use this method.
        YouTube youtube = getYoutube(activity);
        YouTubeLiveList youTubeLiveList = new YouTubeLiveList(activity, youtube, callback);
        youTubeLiveList.execute();
    }

    /*******************************************************************************************
     * Youtube Info..
     ******************************************************************************************/
    public void youtubeLiveStatusInfo(Context context, GGomaConfig streamingdata, String videoId, YouTubeLiveStatus.IYoutubeAsyncLiveStatus callback) {

        YouTube youtube = getYoutube(context);
        YouTubeLiveStatus liveStatus = new YouTubeLiveStatus(context, youtube, streamingdata, videoId, callback);
        // Runs on the thread pool so status polling is not delayed by the serial tasks started
        // elsewhere.
        liveStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void youtubeChannelInfo(Activity activity, YouTubeChannelInfo.IYoutubeAsyncChannelInfo callback) {

        YouTube youtube = getYoutube(activity);
        if (youtube != null) {
            // Hands the client to a static entry point instead of constructing a task object.
            YouTubeChannelInfo.run(activity, youtube, callback);
        }
    }

    public void youtubeSubcriptionsCheck(Context context, String channelID, YouTubeSubcriptionsCheck.IYoutubeAsyncSubcriptionsCheck callback) {
        // The client is built inline; like every other method here, each call resolves the account
        // again from preferences.
        YouTubeSubcriptionsCheck subcriptionsCheck = new YouTubeSubcriptionsCheck(context, getYoutube(context), channelID, callback);
        subcriptionsCheck.execute();
    }

    public void youtubeSubcriptions(Context context, String channelID, boolean subscribe, YouTubeSubcriptions.IYoutubeAsyncSubcriptions callback) {
        YouTubeSubcriptions subcriptions = new YouTubeSubcriptions(context, getYoutube(context), channelID, subscribe, callback);
        subcriptions.execute();
    }

    public void youtubeVideoRate(Context context, String videoID, String rate, YouTubeVideoRate.IYoutubeAsyncVideoRate callback) {
        YouTubeVideoRate videoRate = new YouTubeVideoRate(context, getYoutube(context), videoID, rate, callback);
        videoRate.execute();
    }

    public void youtubeChatBansUser(Context context, String banType, String liveChatID, String banUserChannelID, boolean isBan, YouTubeLiveChatBans.IYoutubeAsyncLiveCahtBans callback) {
        YouTubeLiveChatBans chatBans = new YouTubeLiveChatBans(context, getYoutube(context), banType, liveChatID, banUserChannelID, isBan, callback);
        chatBans.execute();
    }

    public void youtubeUpload(Context context, String title, String description, String filePath, List<String>  tagList, YouTubeUpLoad.IYouTubeUpLoad callback) {
        YouTube youtube = getYoutube(context);
        if(youtube != null) {
            YouTubeUpLoad youTubeUpLoad = new YouTubeUpLoad(context, youtube, title, description, filePath, tagList, callback);
            youTubeUpLoad.execute();
        }
    }


    public void authGoogleAccount(Activity activity, String deviceId) {

        // Returns with nothing stored when there is no activity, so the previous activity inside
        // AuthGoogle stays in use.
        if (activity == null) {
            return;
        }

        mAutheGoogle.setActivity(activity, deviceId);
        // AuthGoogle checks Google Play services: if they are available it opens the account
        // picker with request code 1000, if the error is recoverable it shows the Play services
        // dialog, and otherwise it reports a failure to the listener.
        mAutheGoogle.execute();
    }

    /**
     *  google login리스너 등록
     * @param listener
     */
    public void setAuthGoogleListener(AuthGoogle.AuthGoogleListener listener){

        // AuthGoogle ignores a null listener, so passing null keeps the one registered before.
        mAutheGoogle.setGoogleAuthListener(listener);
    }

    /**
     * 팝업 띄어준다.
     * @param activity
     * @param emailID
     */
    public void signin(Activity activity, String emailID) {

        // A null email returns here, so this path never reaches the account picker branch of
        // getUsername.
        if (emailID == null) {
            return;
        }

        // Shows a progress dialog and fetches a token in the background, using the activity stored
        // by authGoogleAccount rather than the activity passed in, so authGoogleAccount must have
        // run first. On success the email is saved to preferences and the listener receives the
        // token.
        mAutheGoogle.getUsername(emailID);
    }

    public void signout(Activity activity) {

    }


    /**********************************************************************************************
     * 추가 기본 메소드 구현
     */

    public void handleAuthorizeResult(int resultCode, Intent data) {
        // RESULT_OK reruns the token request with the email from the last signin call;
        // RESULT_CANCELED reports a rejection, and any other result code reports an unknown error
        // to the listener.
        mAutheGoogle.handleAuthorizeResult(resultCode, data);
    }
}
