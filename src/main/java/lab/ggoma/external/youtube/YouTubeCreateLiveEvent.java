/*
 * Creates a YouTube live event on a background thread. It inserts a broadcast built from the
 * GGomaConfig settings and then an RTMP stream. It then either binds that stream to the broadcast
 * or, in now-streaming mode, looks up the stream the broadcast is already bound to and updates the
 * broadcast. The resulting GGomaYoutubeEventData (broadcast, ids, chat id, thumbnail and ingestion
 * info) reaches the listener's success callback on the main thread. A null result is a failure,
 * reported with the stored GoogleJsonResponseException or error text; as with any AsyncTask, an
 * instance can be executed only once.
 */
package lab.ggoma.external.youtube;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.lanrivio.streamon.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lab.ggoma.config.GGomaConfig;
import lab.ggoma.data.GGomaYoutubeEventData;
import lab.ggoma.utils.GGomaYouTubeHelper;

public class YouTubeCreateLiveEvent extends AsyncTask<Void, Integer, GGomaYoutubeEventData> {
    private static final String TAG = "GGOMA_TAG";

    /**
     * Lead time for the scheduled start: the broadcast starts 15,000 ms after doInBackground reads
     * the clock.
     */
    private static final int FUTURE_DATE_OFFSET_MILLIS = 15 * 1000; // 15초
    /**
     * Offset for the scheduled end: 24 × 3,600 × 1,000 = 86,400,000 ms, which still fits in an
     * int.
     */
    private static final int FUTURE_DATE_1DAY_MILLIS = 24 * 3600 * 1000; // 1일

    /**
     * Sent as the CDN ingestion type of the inserted stream.
     */
    private static final String PUBLISH_VIDEO_PROTOCOL = "rtmp";

    private GGomaConfig mConfig = null;
    private String mTitle;
    private String mDescription;
    /**
     * Default only: the constructor overwrites it with mConfig.mQualityFormat, and it becomes the
     * stream's CDN resolution.
     */
    private String mPublishVideoQuality = "480p";
    private Context mContext = null;

    private IYoutubeAsyncCreateLiveEvent mCreateLiveEventInterface = null;

    /**
     * Set only when an API call fails with a JSON error response; onPostExecute reports it ahead
     * of mErrorText.
     */
    private GoogleJsonResponseException mErrorResponse = null;
    /** Why nothing was created when no API error says it. */
    private String mErrorText = null;

    /**
     * Scratch holder for the formatted start time and then the end time; the end value overwrites
     * the start.
     */
    private String futureDateSring;

    private final YouTube mYoutube;

    /**
     * 생성자
     * @param context
     * @param youtube
     */
    public YouTubeCreateLiveEvent(final Context context, final YouTube youtube, GGomaConfig cfg, IYoutubeAsyncCreateLiveEvent listener){
        // cfg must be non-null, since its first broadcast config supplies the title here. Its
        // description, latency, privacy and streaming flags are read again in doInBackground.
        mConfig = cfg;

        mTitle = mConfig.getFirstBroadConfig().mBroadTitle;
        mDescription = "";
        futureDateSring = "";

        mPublishVideoQuality = mConfig.mQualityFormat;

        mYoutube = youtube;
        mContext = context;

        mCreateLiveEventInterface = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the main thread and makes the API calls in order: broadcast insert, stream insert,
     * then bind or list-and-update. Any exception before the final return leaves the result null.
     * Only the update in the now-streaming branch has its own catch, so a failed update still
     * returns the data.
     */
    @Override
    protected final GGomaYoutubeEventData doInBackground(final Void... none){
        // Returning null reports a failure: the API error, or mErrorText.
        if(null == mYoutube){
            mErrorText = "noYouTubeClient";
            return null;
        }

        // An empty title skips every API call.
        if(mTitle == null || mTitle.length() <= 0){
            mErrorText = "invalidTitle";
            return null;
        }

        try {
            LiveBroadcastSnippet liveBroadcastSnippet = new LiveBroadcastSnippet();

            // The helper's adjusted title is used for the broadcast, for the stream and, through
            // mTitle, for the later update.
            final String title = GGomaYouTubeHelper.adjustTitleforYoutube(mContext, mTitle);
            liveBroadcastSnippet.setTitle(title);

            // 기본 Description 설정 (config)
            if(mConfig.mYouTubeDescription != null && mConfig.mYouTubeDescription.length() > 0){
                mDescription = mConfig.mYouTubeDescription;
            }
            else{
                mDescription = GGomaYouTubeHelper.getYouTubeDescription(mContext, null);
            }

            liveBroadcastSnippet.setDescription(mDescription);

            /*
             * In this example the end time is set for 1 day in the
             * future.
             */

            // 방송시작 타임
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dateStart = new Date();
            long startMillis = dateStart.getTime() + FUTURE_DATE_OFFSET_MILLIS;
            dateStart.setTime(startMillis);

            futureDateSring = iso8601Format.format(dateStart);

            liveBroadcastSnippet.setScheduledStartTime(new DateTime(futureDateSring));

            // 방송 종료 타임
            Date dateEnd = new Date();
            // The end comes from a fresh clock reading, not from the start: about 24 hours after
            // now, so roughly 23 h 59 m 45 s after the scheduled start.
            long endMillis = dateEnd.getTime() + FUTURE_DATE_1DAY_MILLIS;
            dateEnd.setTime(endMillis);

            futureDateSring = iso8601Format.format(dateEnd);
            liveBroadcastSnippet.setScheduledEndTime(new DateTime(futureDateSring));

            liveBroadcastSnippet.setIsDefaultBroadcast(false /*isDefault*/);

            LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
            // With auto start on, the broadcast can go live when data arrives on its bound stream,
            // without a separate transition call.
            contentDetails.setEnableAutoStart(true);

            MonitorStreamInfo monitorStream = new MonitorStreamInfo();
            monitorStream.setEnableMonitorStream(false);
            contentDetails.setMonitorStream(monitorStream);
            // The profile picks the flags: "ultraLow" turns DVR off and leaves the low-latency
            // flag unset; "low" turns low latency and DVR on; any other value turns low latency
            // off and DVR on. mYouTubeLatencyProfile must be non-null, or equals throws into the
            // generic catch below.
            contentDetails.setLatencyPreference(mConfig.mYouTubeLatencyProfile);
            if (mConfig.mYouTubeLatencyProfile.equals("ultraLow")) {
                contentDetails.setEnableDvr(false);
            } else if(mConfig.mYouTubeLatencyProfile.equals("low")){
                contentDetails.setEnableLowLatency(true);
                contentDetails.setEnableDvr(true);
            } else {
                contentDetails.setEnableLowLatency(false);
                contentDetails.setEnableDvr(true);
            }
            // privacyStatus = public, private, unlisted
            LiveBroadcastStatus liveBroadcastStatus = new LiveBroadcastStatus();
            // Public unless mIsYouTubeUnregistered is set, in which case the next step makes it
            // unlisted.
            liveBroadcastStatus.setPrivacyStatus("public");

            if(mConfig.mIsYouTubeUnregistered) {
                liveBroadcastStatus.setPrivacyStatus("unlisted");
            }

            LiveBroadcast liveBroadcast = new LiveBroadcast();
            liveBroadcast.setKind("youtube#liveBroadcast");
            liveBroadcast.setSnippet(liveBroadcastSnippet);
            liveBroadcast.setStatus(liveBroadcastStatus);
            liveBroadcast.setContentDetails(contentDetails);

            // Call the API to insert the broadcast.
            LogUtils.d(TAG,
                    "================== liveBroadcasts.insert.execute ==================");
            // The part list names every section filled above, so all of them are written and
            // returned.
            YouTube.LiveBroadcasts.Insert liveBroadcastInsert =
                    mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", liveBroadcast);

            // First network call; if it throws, the stream insert is never attempted.
            LiveBroadcast returnedBroadcast = liveBroadcastInsert.execute();

            // Print information from the API response.
            LogUtils.d(TAG,
                    "================== liveBroadcasts.returnedBroadcast\n"
                            + returnedBroadcast.toPrettyString());

            LiveStreamSnippet liveStreamSnippet = new LiveStreamSnippet();

            // In now-streaming mode the new stream is marked as the default stream.
            if(mConfig.mIsYouTubeNowStreaming == true) {
                liveStreamSnippet.setIsDefaultStream(true);
            }

            liveStreamSnippet.setTitle(title);
            // Stored so that the update in the now-streaming branch reuses the adjusted title.
            mTitle = title;

            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setIngestionType(PUBLISH_VIDEO_PROTOCOL); // RTMP
            // Frame rate is fixed at 30fps; only the resolution comes from the config.
            cdnSettings.setFrameRate("30fps");
            cdnSettings.setResolution(mPublishVideoQuality);

            LogUtils.d(TAG,
                    "mPublishVideoQuality : " + mPublishVideoQuality);

            LiveStream liveStream = new LiveStream();
            liveStream.setKind("youtube#liveStream");
            liveStream.setSnippet(liveStreamSnippet);
            liveStream.setCdn(cdnSettings);

            // Create a request to insert the live stream, specifying that the response
            // should include the stream ID and title, the ingestion address and the stream's
            // CDN settings.
            LogUtils.d(TAG,
                    "================== liveStreams.insert.execute ==================");

            // Second network call, made only after the broadcast insert has returned.
            YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams()
                    .insert("snippet,cdn", liveStream);

            // Call the API to insert the stream.
            LiveStream returnedStream = liveStreamInsert.execute();

            // Print information from the API response.
            LogUtils.d(TAG,
                    "================== liveStreams.returnedStream\n"
                            + returnedStream.toPrettyString());

            // Print information from the API response.
            LogUtils.d(TAG,
                    "\n================== Returned Stream ==================\n");

            LogUtils.d(TAG, "  - Id: " + returnedStream.getId());
            LogUtils.d(TAG, "  - Title: " + returnedStream.getSnippet().getTitle());
            LogUtils.d(TAG,
                    "  - Description: " + returnedStream.getSnippet().getDescription());
            LogUtils.d(TAG,
                    "  - Published At: " + returnedStream.getSnippet().getPublishedAt());
            LogUtils.d(TAG,
                    "  - returnedStream.toString(): " + returnedStream.toString());

            // Filled from both insert responses before the branch below. The now-streaming branch
            // may overwrite the ingestion addresses and set the bounce id; the bind branch keeps
            // these values. Primary and backup addresses both take the new stream's ingestion
            // info.
            GGomaYoutubeEventData outputvalue = new GGomaYoutubeEventData();
            outputvalue.setBroadcastData(returnedBroadcast);
            outputvalue.setThumburl(returnedBroadcast.getSnippet().getThumbnails().getDefault().getUrl());
            outputvalue.setEnableEmbed(returnedBroadcast.getContentDetails().getEnableEmbed());
            outputvalue.setId(returnedBroadcast.getId());
            outputvalue.setLiveChatId(returnedBroadcast.getSnippet().getLiveChatId());
            outputvalue.setTitle(returnedStream.getSnippet().getTitle());
            outputvalue.setIngestionAddress(returnedStream.getCdn().getIngestionInfo());
            outputvalue.setBackupIngestionAddress(returnedStream.getCdn().getIngestionInfo());

            if(mConfig.mIsYouTubeNowStreaming == true) {
                LogUtils.d(TAG,
                        "================== liveBroadcasts.now.streaming ==================");

                // Looks up by id the stream the inserted broadcast is already bound to, requesting
                // only its cdn part.
                YouTube.LiveStreams.List liveStreamList = mYoutube.liveStreams().list("cdn");
                liveStreamList.setId(returnedBroadcast.getContentDetails().getBoundStreamId());
                LiveStreamListResponse liveStreamListResponse = liveStreamList.execute();

                List<LiveStream> returnedStreamList = liveStreamListResponse.getItems();
                // With an empty list, the ingestion info from the newly inserted stream stays and
                // no bounce id is set.
                if (!returnedStreamList.isEmpty()) {
                    LogUtils.d(TAG,"\n" + returnedStreamList.get(0).toPrettyString());
                    outputvalue.setBounceId(returnedStreamList.get(0).getId());
                    outputvalue.setIngestionAddress(returnedStreamList.get(0).getCdn().getIngestionInfo());
                    outputvalue.setBackupIngestionAddress(returnedStreamList.get(0).getCdn().getIngestionInfo());
                }

                LogUtils.d(TAG,
                        "================== liveBroadcasts.update.execute ================== ");

                // If this update fails, the error is only logged, returnedBroadcast stays as the
                // insert response, and the data is still returned.
                try {
                    // Edits the object the insert returned and sends it back with the same part
                    // list, setting the title, description and unlisted status again alongside the
                    // latency flags.
                    returnedBroadcast.getContentDetails().setLatencyPreference(mConfig.mYouTubeLatencyProfile);
                    // Low latency only for the "low" profile, as on insert.
                    if (mConfig.mYouTubeLatencyProfile.equals("ultraLow")) {
                        returnedBroadcast.getContentDetails().setEnableDvr(false);
                    } else{
                        returnedBroadcast.getContentDetails().setEnableLowLatency(mConfig.mYouTubeLatencyProfile.equals("low"));
                        returnedBroadcast.getContentDetails().setEnableDvr(true);
                    }
                    // 이름 수정
                    returnedBroadcast.getSnippet().setTitle(mTitle);

                    returnedBroadcast.getSnippet().setDescription(mDescription);

                    // Only switches to unlisted; otherwise the privacy status from the insert
                    // response is sent unchanged.
                    if(mConfig.mIsYouTubeUnregistered == true){
                        returnedBroadcast.getStatus().setPrivacyStatus("unlisted");
                    }

                    YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("snippet,status,contentDetails", returnedBroadcast);
                    returnedBroadcast = liveBroadcastUpdate.execute();
                    LogUtils.d(TAG, "" + returnedBroadcast.toPrettyString());
                } catch (Exception e) {
                    LogUtils.d(TAG, "liveBroadcasts.update.execute Exception " + e);
                }
            }
            else {
                LogUtils.d(TAG,
                        "================== liveBroadcasts.bind.execute ==================");

                // Binds the newly inserted stream to the broadcast; the response carries the id
                // and contentDetails parts, which the embed flag below reads.
                YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(returnedBroadcast.getId(), "id, contentDetails");
                liveBroadcastBind.setStreamId(returnedStream.getId());
                returnedBroadcast = liveBroadcastBind.execute();

                // Print information from the API response.
                LogUtils.d(TAG,
                        "================== liveBroadcastBind.bind\n"
                                + returnedBroadcast.toPrettyString());

                LogUtils.d(TAG,
                        "\n================== Returned Bound Broadcast ==================\n");
                LogUtils.d(TAG, "  - Broadcast Id: " + returnedBroadcast.getId());
                LogUtils.d(TAG, "  - Bound Stream Id: "
                        + returnedBroadcast.getContentDetails().getBoundStreamId());
                LogUtils.d(TAG,
                        "  - returnedBroadcast.toString(): " + returnedBroadcast.toString());
            }

            // Reads the bind or update response, or the insert response if the update failed, and
            // stores the embed flag in the shared config.
            mConfig.mIsYouTubeEmbeddable = returnedBroadcast.getContentDetails().getEnableEmbed();

            LogUtils.d(TAG, "\n================== StreetGamer Live Event Info ==================\n");

            // Reached only when every call outside the update's own try has succeeded.
            return outputvalue;
        }
        catch (GoogleJsonResponseException e) {
            LogUtils.d(TAG, "YouTubeCreateLiveEvent GoogleJsonResponseException : " + e.toString());
            mErrorResponse = e;
        }
        catch (Exception e) {
            LogUtils.d(TAG, e.toString());
            mErrorText = e.toString();
        }

        return null;
    }

    /**
     * Runs on the main thread, and does nothing without a listener. A non-null result goes to the
     * success callback. A null result sends mErrorResponse's text if it is set, else mErrorText;
     * every null return in doInBackground sets one of them.
     */
    @Override
    protected final void onPostExecute(GGomaYoutubeEventData result){
        super.onPostExecute(result);

        if(null != mCreateLiveEventInterface){
            if(null != result){
                mCreateLiveEventInterface.onSuccessCreateYoutubeLiveEvent(result);
            }
            else {
                if(null != mErrorResponse){
                    mCreateLiveEventInterface.onFailCreateYoutubeLiveEvent(mErrorResponse.toString());
                } else if(null != mErrorText){
                    mCreateLiveEventInterface.onFailCreateYoutubeLiveEvent(mErrorText);
                }
            }
        }
    }

    /**
     * The listener gets one of these two calls per completed run: success with the event data, or
     * failure with an error string.
     */
    public interface IYoutubeAsyncCreateLiveEvent {
        void onSuccessCreateYoutubeLiveEvent(GGomaYoutubeEventData result);
        void onFailCreateYoutubeLiveEvent(String errorString);
    }
}
