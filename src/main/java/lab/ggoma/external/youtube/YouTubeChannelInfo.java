/*
 * Fetches the signed-in account's own YouTube channel on a background thread, saves its id, then
 * probes what the channel may do by inserting throwaway unlisted test broadcasts. liveEnabledcheck
 * runs first; the embed-enabled sharing probe runs only when it succeeds, and each test broadcast
 * that is created is passed to SGRGoogle for deletion. Both capability flags are written to the
 * preference store as false before their probes, so any failure leaves them false. Errors from the
 * channel fetch fill mErrorReportString, which can trigger a JSON error report and is passed to
 * the listener's failure callback from onPostExecute.
 */
package lab.ggoma.external.youtube;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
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
import java.util.List;
import java.util.TimeZone;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.utils.GGomaDebugHelper;
import lab.ggoma.utils.GGomaYouTubeHelper;

import org.json.JSONObject;

/**
 * One-shot AsyncTask: the result is the first channel returned, or null on failure.
 */
public class YouTubeChannelInfo extends AsyncTask<Void, Integer, Channel> {

    private static final String TAG = "GGOMA_TAG";
    private final YouTube mYoutube;
    private Activity mAct = null;
    /**
     * May be null, in which case onPostExecute drops the result silently.
     */
    private IYoutubeAsyncChannelInfo mYoutubeAsyncChannelInfo = null;
    public interface IYoutubeAsyncChannelInfo {
        public void onChannelInfoData(Channel result);
        public void onFailureChannelInfoData(String errorMsg);
    }

    /**
     * Cleared at the start of each background run and filled only by the outer catch blocks, so
     * capability-probe failures never reach it.
     */
    private String mErrorReportString = "";

    public YouTubeChannelInfo(Activity act, YouTube youTube, IYoutubeAsyncChannelInfo youtubeAsyncsetListener) {
        mAct = act;
        mYoutube = youTube;

        this.mYoutubeAsyncChannelInfo = youtubeAsyncsetListener;
    }

    /**
     * A new task is built on every call because an AsyncTask instance can be executed only once.
     */
    public static void run(Activity act, YouTube youtube, final IYoutubeAsyncChannelInfo youtubeAsyncsetListener) {
        YouTubeChannelInfo task = new YouTubeChannelInfo(act, youtube, youtubeAsyncsetListener);
        task.execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Channel doInBackground(Void... none) {
        Channel result = null;

        mErrorReportString = "";

        try {
            // Requests the id, status and snippet parts, and setMine limits the list to channels
            // owned by the authorized account.
            YouTube.Channels.List channelResult = mYoutube.channels().list("id,status,snippet");
            channelResult.setMine(true);
            LogUtils.d(TAG, "channelResult toString : " + channelResult.toString());
            ChannelListResponse response = channelResult.execute();
            LogUtils.d(TAG, "channelResult : " + response.toString());
            List<Channel> channelsList = response.getItems();
            if(channelsList != null) {
                LogUtils.d(TAG, "channelsList size : " + channelsList.size());
                // Only the first channel is used, and its id is persisted for later calls.
                result = channelsList.get(0);
                if(result == null) return result;

                LogUtils.d(TAG, "channel toPrettyString : " + result.toPrettyString());
                TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_ID", result.getId());


            }
            // Also covers a response whose item list is null, where result is still null.
            if(result == null) return result;

            //channel u  리브기능 가능 여부 default false
            TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_ENABLE", false);
            boolean channelStatus = liveEnabledcheck();
            TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_ENABLE", channelStatus);

            try {
                // Reset for the same reason, and left false when live streaming is off because the
                // probe is skipped.
                TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_SHARE_ENABLE", false);
                if(!channelStatus) return result;

                // Insert a test broadcast with embedding enabled to check whether live sharing is allowed
                LiveBroadcastSnippet broadcastSnippetE = new LiveBroadcastSnippet();

                String broadcastName = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
                boolean broadcastNameCheck = TrayPreferenceUtils.getBoolean(mAct, "tv.streamon.preference.KEY_PEM" + broadcastName , false);
                // The title ends up as the localized prefix plus a trailing space, whatever was
                // read from the two preferences above.
                broadcastName = mAct.getString(R.string.prefix_youtube_live) + " ";

                broadcastSnippetE.setTitle(broadcastName);
                broadcastSnippetE.setDescription(mAct.getString(R.string.msg_description_youtube_live));
                //addScheduleStartTime
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The start is scheduled 15000 ms ahead, so a call at 12:00:00 UTC sends a time of
                // 12:00:15 in the 'Z'-suffixed UTC format.
                long nowTime = System.currentTimeMillis() + 15000 ;
                Date startDateTime = new Date();
                startDateTime.setTime(nowTime);
                String date = dateFormat.format(startDateTime);
                broadcastSnippetE.setScheduledStartTime(new DateTime(date));

                LiveBroadcastContentDetails broadcastContentDetails = new LiveBroadcastContentDetails();

                MonitorStreamInfo msInfo = new MonitorStreamInfo();
                msInfo.setEnableMonitorStream(false);
                broadcastContentDetails.setMonitorStream(msInfo);
                broadcastContentDetails.setEnableLowLatency(true);
                broadcastContentDetails.setEnableDvr(true);
                // Embedding is enabled here and not in liveEnabledcheck, so a failure on this
                // insert points at the embed setting rather than at live streaming.
                broadcastContentDetails.setEnableEmbed(true);

                LiveBroadcastStatus statusE = new LiveBroadcastStatus();
                // Unlisted keeps the test broadcast off the public channel listing until it is
                // deleted.
                statusE.setPrivacyStatus("unlisted");

                LiveBroadcast broadcastE = new LiveBroadcast();
                broadcastE.setId(result.getId());
                broadcastE.setKind("youtube#liveBroadcast");
                broadcastE.setSnippet(broadcastSnippetE);
                broadcastE.setStatus(statusE);
                broadcastE.setContentDetails(broadcastContentDetails);

                LogUtils.d(TAG, "================== liveBroadcasts.insert.EnableEmbed.test.execute ==================");
                LiveBroadcast returnedBroadcastE = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", broadcastE).execute();
                LogUtils.d(TAG, "================== liveBroadcasts.returnedBroadcast\n" + returnedBroadcastE.toPrettyString());
                // Set only after the insert returns; the delete then runs asynchronously, and its
                // callback only logs.
                TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_SHARE_ENABLE", true);
                SGRGoogle.getInstance().youtubeDeleteEvent(mAct, returnedBroadcastE.getId(), new YouTubeDeleteLiveEvent.IYoutubeAsyncDeleteLiveEvnet() {
                    @Override
                    public void onSuccessDeleteYoutubeLiveEvent() {
                        LogUtils.d(TAG, "================== liveBroadcasts.insert.test.execute.delete ==================");
                    }
                });
            } catch(Exception e) {
                LogUtils.d(TAG, e.toString());
                // Any other exception also leaves the flag at the false written before the probe,
                // so this branch only repeats that value.
                if(e.toString().contains("invalidEmbedSetting")) {
                    TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_SHARE_ENABLE", false);
                }
            }

        } catch (UserRecoverableAuthIOException e) {
            // The auth-recovery path launches the consent intent and leaves mErrorReportString
            // empty, so no report is sent.
            LogUtils.d(TAG, e.toString());
            mAct.startActivityForResult(e.getIntent(), 1003);
        } catch (GoogleJsonResponseException e_json) {
            LogUtils.d(TAG, e_json.toString());
            // Cleared so that onPostExecute reports failure even if a channel had already been
            // fetched.
            result = null;
            mErrorReportString = e_json.toString();
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
            result = null;
            mErrorReportString = e.toString();
        }

        // A report is sent only when an error was recorded and no account email is stored, with an
        // empty value or the literal text "null" counting as none.
        if (!TextUtils.isEmpty(mErrorReportString)) {
            String account = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", "");
            if (TextUtils.isEmpty(account) || TextUtils.equals(account, "null")) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("reason", "fail_ch_check");
                    obj.put("message", mErrorReportString);

                    // The report carries the hidden address instead of the regular one.
                    account = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_HIDDEN_EMAIL_ADDRESS", "");
                    obj.put("hidden_email", account);

                    GGomaDebugHelper.errorDataReport(mAct, obj);
                } catch (Exception e) {
                    LogUtils.d(TAG, e.toString());
                }
            }
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Channel result) {
        // Runs on the UI thread, so the listener can touch views directly.
        if(mYoutubeAsyncChannelInfo != null) {
            if(result == null) {
                mYoutubeAsyncChannelInfo.onFailureChannelInfoData(mErrorReportString);
            } else {
                mYoutubeAsyncChannelInfo.onChannelInfoData(result);
            }
        }
    }

    // Inserts a test broadcast to check whether live streaming is enabled on the channel
    private boolean liveEnabledcheck() {
        LogUtils.d(TAG, "liveEnabledcheck");
        boolean result = false;
        try{
            LiveBroadcastSnippet broadcastSnippetE = new LiveBroadcastSnippet();

            String broadcastName = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_USER_NO");
            boolean broadcastNameCheck = TrayPreferenceUtils.getBoolean(mAct, "tv.streamon.preference.KEY_PEM" + broadcastName , false);
            broadcastName = mAct.getString(R.string.prefix_youtube_live) + " ";

            broadcastSnippetE.setTitle(broadcastName);
            broadcastSnippetE.setDescription(mAct.getString(R.string.msg_description_youtube_live));
            //addScheduleStartTime
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long nowTime = System.currentTimeMillis() + 15000 ;
            Date startDateTime = new Date();
            startDateTime.setTime(nowTime);
            String date = dateFormat.format(startDateTime);
            broadcastSnippetE.setScheduledStartTime(new DateTime(date));

            LiveBroadcastContentDetails broadcastContentDetails = new LiveBroadcastContentDetails();

            MonitorStreamInfo msInfo = new MonitorStreamInfo();
            msInfo.setEnableMonitorStream(false);
            broadcastContentDetails.setMonitorStream(msInfo);

            LiveBroadcastStatus statusE = new LiveBroadcastStatus();
            statusE.setPrivacyStatus("unlisted");

            LiveBroadcast broadcastE = new LiveBroadcast();
            // Unlike the sharing probe, no id, embed, DVR or low-latency settings are set, so only
            // the channel's basic live permission is tested.
            broadcastE.setKind("youtube#liveBroadcast");
            broadcastE.setSnippet(broadcastSnippetE);
            broadcastE.setStatus(statusE);
            broadcastE.setContentDetails(broadcastContentDetails);

            LogUtils.d(TAG, "================== YouTubeLiveEnabledCheck liveBroadcasts.insert.EnableLive.test.execute ==================");
            LiveBroadcast returnedBroadcastE = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", broadcastE).execute();
            LogUtils.d(TAG, "================== YouTubeLiveEnabledCheck liveBroadcasts.returnedBroadcast\n" + returnedBroadcastE.toPrettyString());
            result = true;
            final String deleteId = returnedBroadcastE.getId();
            SGRGoogle.getInstance().youtubeDeleteEvent(mAct, deleteId, new YouTubeDeleteLiveEvent.IYoutubeAsyncDeleteLiveEvnet() {
                @Override
                public void onSuccessDeleteYoutubeLiveEvent() {
                    LogUtils.d(TAG, "deleteId : "+deleteId);
                }
            });
        } catch(GoogleJsonResponseException exception) {
            LogUtils.d(TAG, "GoogleJsonResponseException : " + exception);
            String reason = GGomaYouTubeHelper.getGoogleJsonResponsReason(exception);
            // This only matches the known reason, and result is already false on every path into
            // this catch.
            if(reason.equalsIgnoreCase("liveStreamingNotEnabled")) {
                result = false;
            }

        } catch(Exception e) {
            LogUtils.d(TAG, e.toString());
        }
        return result;
    }
}
