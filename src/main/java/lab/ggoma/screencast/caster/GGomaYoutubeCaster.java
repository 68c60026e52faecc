/*
 * Runs a YouTube live broadcast through the caster lifecycle it inherits from GGomaCaster. standby
 * registers this caster's broadcast config and asks SGRGoogle to create a live event. When the
 * result carries an ingestion address, ID and thumbnail, it stores the event data and starts a
 * timer that polls the bound stream's status. When a poll, or the inherited action cycle, sees the
 * stream "active", youtubeStartLiveEvent posts a "start" transition once, optionally starts chat
 * polling, and saves the broadcast ID in tray preferences. cut posts "stop" and then retries
 * completing the event with that saved ID; ng deletes the event if it never went on air.
 */
package lab.ggoma.screencast.caster;

import android.content.Context;

import com.google.api.services.youtube.model.LiveStream;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lab.ggoma.chat.youtube.GGomaYouTubeChatPoll;
import lab.ggoma.config.GGomaBroadConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.data.GGomaYoutubeEventData;
import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.youtube.YouTubeCompleteLiveEvent;
import lab.ggoma.external.youtube.YouTubeCreateLiveEvent;
import lab.ggoma.external.youtube.YouTubeDeleteLiveEvent;
import lab.ggoma.external.youtube.YouTubeLiveStatus;
import lab.ggoma.external.youtube.YouTubeUpdateLiveEvent;
import lab.ggoma.utils.GGomaYouTubeHelper;

public class GGomaYoutubeCaster extends GGomaCaster{
    /**
     * Set only after a create result whose address, ID and thumbnail are all non-empty; while
     * null, setSGRVideoDataUpdate does nothing.
     */
    private GGomaYoutubeEventData mEventData = null;
    /**
     * Latest first stream reported by the status poller; stays null until a poll returns a
     * non-empty list.
     */
    private LiveStream mCurrentLiveStream = null;
    /**
     * Becomes true once a start is attempted, which makes action return early and the status
     * poller cancel itself; standby and startStreamStatusChecker reset it to false.
     */
    private boolean statusQuickActive = false;
    /**
     * Private and only ever set to true, so one instance posts at most one "start" transition.
     */
    private boolean tryStartEvent = false;

    public GGomaYoutubeCaster(Context c) {
        super(c);
        statusQuickActive = false;
        this.casterType = CasterType.YOUTUBE_CASTER;
        // The simple class name is the key under which this caster's broadcast config is stored in
        // and read back from the shared GGomaConfig.
        mConfigKey = GGomaYoutubeCaster.class.getSimpleName();
        mCurrentLiveStream = null;
    }

    @Override
    public void standby(GGomaConfig config) {
        super.standby(config);

        statusQuickActive = false;

        // The config must be registered under mConfigKey before the event exists, because later
        // steps read it back with getBroadConfig(mConfigKey).
        GGomaBroadConfig broadConfig = new GGomaBroadConfig();
        broadConfig.mBroadTitle = config.mBroadTitle;
        broadConfig.mBroadDesc = config.mBroadDesc;
        config.addBroadConfig(mConfigKey, broadConfig);

        SGRGoogle.getInstance().youtubeCreateLiveEvent(mContext, config, new YouTubeCreateLiveEvent.IYoutubeAsyncCreateLiveEvent() {
            @Override
            public void onSuccessCreateYoutubeLiveEvent(GGomaYoutubeEventData data) {
                String publishUrl = data.getIngestionAddress();
                String backupPublishUrl = data.getBackupIngestionAddress();
                String broadID = data.getId();
                String thumUri = data.getThumburl();

                // The checks run in order and stop at the first missing value, so only that value
                // is logged; any failure reports an accident and no status poller starts.
                boolean isError = false;
                if (publishUrl == null || publishUrl.length() <= 0) {
                    LogUtils.v("GGOMA_TAG","youtubePublishUrl error : " + publishUrl + " backup : " + backupPublishUrl);
                    isError = true;
                }

                if (!isError) {
                    if (broadID == null || broadID.length() <= 0) {
                        LogUtils.v("GGOMA_TAG","broadID error : " + broadID);
                        isError = true;
                    }
                }

                if (!isError) {
                    if (thumUri == null || thumUri.length() <= 0) {
                        LogUtils.v("GGOMA_TAG","thumbUri error : " + thumUri);
                        isError = true;
                    }
                }

                if (isError) {
                    broadAccident(3200);
                } else {
                    mEventData = data;
                    setCasterInfo(broadID, publishUrl, backupPublishUrl, thumUri);
                    startStreamStatusChecker();
                }
            }

            @Override
            public void onFailCreateYoutubeLiveEvent(String errorString) {
                // A null or empty error string returns without reporting an accident, so no poller
                // starts and no accident code is raised.
                if (errorString == null || errorString.isEmpty()) return;

                // Otherwise the helper maps the YouTube error text to the code passed to
                // broadAccident.
                int errorCode = GGomaYouTubeHelper.getYouTubeErrorType(errorString);
                broadAccident(errorCode);
            }
        });
    }

    private void youtubeStartLiveEvent() {
        if (mConfig.getBroadConfig(mConfigKey).mBroadBroadID.length() <= 0) return;
        if (tryStartEvent) {
            LogUtils.v("GGOMA_TAG", "#### youtubeStartLiveEvent  tryStartEvent return");
            return;
        }

        // Both flags are set before posting, so later poll callbacks and action calls stop trying;
        // they stay set even if the NG/on-air check below skips the post, so there is no retry.
        tryStartEvent = true;
        statusQuickActive = true;

        if (!mIsNG && !mIsOnAir) {
            postTransition("start", mConfig.getBroadConfig(mConfigKey).mBroadBroadID, "");
            if (mConfig.mIsYouTubeChatEnable) {
                // The chat ID comes from the stored event data, and the new poller is given a 1000
                // ms interval.
                mConfig.mYouTubeChatId = mEventData.getLiveChatId();
                new GGomaYouTubeChatPoll(this, SGRGoogle.getInstance().getYoutube(mContext), mConfig.mYouTubeChatId, 1000L);
            }

            // cut's completion timer reads this key to know which broadcast to complete, and
            // clears it once completion succeeds.
            TrayPreferenceUtils.setString(mContext, "tv.streamon.preference.KEY_YOUTUBE_CHANNEL_ID", mConfig.getBroadConfig(mConfigKey).mBroadBroadID);

        } else {
            LogUtils.v("GGOMA_TAG", "startBroadcastTransition return  ng : " +mIsNG + " onAir : " + mIsOnAir);
        }
    }

    @Override
    protected void action() {
        // Once a start has been attempted, both the inherited action and the stream check are
        // skipped.
        if (statusQuickActive) return;
        super.action();

        try {
            if (mCurrentLiveStream == null) return;
            if (mCurrentLiveStream.getStatus() != null && mCurrentLiveStream.getStatus().getStreamStatus() != null) {
                // The comparison ignores case; any other status leaves the broadcast waiting for a
                // later poll.
                if (mCurrentLiveStream.getStatus().getStreamStatus().equalsIgnoreCase("active")) {
                    youtubeStartLiveEvent();
                }
            }
        } catch (Exception e) {
            LogUtils.v("GGOMA_TAG", e.toString());
        }
    }

    @Override
    public synchronized void setSGRVideoDataUpdate(VideoData videoData) {
        super.setSGRVideoDataUpdate(videoData);
        // The base class runs first; nothing is sent until an event exists and the inherited
        // mVideoData is set.
        if (mEventData == null || mVideoData == null) return;

        try {
            boolean isUpdate = false;
            // Only the adjusted title is compared, so when it equals the event's current title no
            // update request is made.
            String title = GGomaYouTubeHelper.adjustTitleforYoutube(mContext, videoData.getResult().getTitle());

            if (!mEventData.getTitle().equals(title)) {
                mEventData.setTitle(title);
                isUpdate = true;
            }

            if (!isUpdate) return;

            SGRGoogle.getInstance().youtubeUpdateEvent(mContext, mConfig, mEventData,
                    new YouTubeUpdateLiveEvent.IYoutubeAsyncUpdateLiveEvent() {
                        @Override
                        public void onSuccessUpdateYoutubeLiveEvent() {
                            // Success shows a toast; a failed update is ignored.
                            UIUtils.showToast(mContext, String.format(mContext.getString(R.string.msg_success_update), "Youtube"));
                        }

                        @Override
                        public void onFailUpdateYoutubeLiveEvent(String errorString) {
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.v("GGOMA_TAG", e.toString());
        }
    }

    @Override
    public void ng() {

        String broadID = mConfig.getBroadConfig(mConfigKey).mBroadBroadID;
        LogUtils.d("GGOMA_TAG", "GGomaYoutubeCaster ng IN " + broadID + " mIsOnAir : " + mIsOnAir);

        // An on-air broadcast is stopped through cut. Otherwise the never-started event is deleted
        // if an ID exists. super.ng runs in every case.
        if (mIsOnAir) {
            cut();

        } else if (broadID != null && !broadID.isEmpty()){
            SGRGoogle.getInstance().youtubeDeleteEvent(mContext, broadID, new YouTubeDeleteLiveEvent.IYoutubeAsyncDeleteLiveEvnet() {
                @Override
                public void onSuccessDeleteYoutubeLiveEvent() {
                    LogUtils.v("GGOMA_TAG", "onSuccessDeleteYoutubeLiveEvent IN ");
                }
            });

        }

        super.ng();
    }

    @Override
    public void cut() {
        // Runs once per broadcast: the flags are cleared before super.cut, so a repeated cut
        // returns here.
        if(!mIsOnAir) return;

        mIsOnAir = false;
        mIsStandBy = false;

        super.cut();

        postTransition("stop", mConfig.getBroadConfig(mConfigKey).mBroadBroadID, mConfig.getBroadConfig(mConfigKey).mBroadBroadKey);

        // YoutubeCompleteLiveEvent -----Start
        final Timer ytCompleteTime = new Timer();
        // The task first runs after 1 s, then every 15 s. Runs with loopCount 0 to 180 each send a
        // completion request (181 attempts). The run that sees 181 cancels, at about 1 + 181 × 15
        // = 2716 s.
        TimerTask ytCompleteTask = new TimerTask() {
            private int loopCount = 0;
            private final int MAX_RETRY_COUNT = 180;

            @Override
            public void run() {
                if(loopCount++ > MAX_RETRY_COUNT) {
                    ytCompleteTime.cancel();
                    return;
                }

                String channelId = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_YOUTUBE_CHANNEL_ID");
                // An empty key means a previous success already cleared it, so there is nothing
                // left to complete.
                if (channelId == null || channelId.isEmpty()) {
                    ytCompleteTime.cancel(); return;
                }
                SGRGoogle.getInstance().youtubeCompleteLiveEvent(mContext, channelId, new YouTubeCompleteLiveEvent.IYoutubeAsyncCompleteLiveEvent() {
                    @Override
                    public void onSuccessCompleteLiveEvent(String result) {
                        LogUtils.v("GGOMA_TAG", "onSuccessCompleteLiveEvent result : " +result);
                        // Only the exact string "success" clears the saved ID and stops the timer;
                        // any other result is retried on the next tick.
                        if (result != null && result.equals("success")) {
                            TrayPreferenceUtils.setString(mContext, "tv.streamon.preference.KEY_YOUTUBE_CHANNEL_ID", "");
                            ytCompleteTime.cancel();
                        }
                    }
                });
            }
        };

        ytCompleteTime.schedule(ytCompleteTask, 1000, 15000);
    }

    private void startStreamStatusChecker() {
        // Cleared so the first poll passes the check in run.
        statusQuickActive = false;
        Timer streamStatusTimer = new Timer();
        TimerTask streamStatusTask = new TimerTask() {
            private int loopCount = 0;

            @Override
            public void run() {
                LogUtils.v("GGOMA_TAG", "loopCount : " + loopCount);
                // Polling stops as soon as a start is attempted, the caster is NG, or it is on
                // air.
                if (!statusQuickActive && !mIsNG && !mIsOnAir) {
                    // loopCount values 0 to 15 each send a request, so there are 16 polls, first
                    // after 1 s and then every 3 s. The 17th run, at about 49 s, cancels.
                    if (loopCount++ <= 15) {
                        SGRGoogle.getInstance().youtubeLiveStatusInfo(mContext, mConfig, mEventData.getBounceId(),
                                new YouTubeLiveStatus.IYoutubeAsyncLiveStatus() {
                                    @Override
                                    public void onLiveStreamStatus(List<LiveStream> liveStreams) {
                                        if (liveStreams == null) return;
                                        // State is checked again because it can change between
                                        // sending the status request and receiving the reply.
                                        if (mIsNG || (mIsOnAir && statusQuickActive)) {
                                            LogUtils.v("GGOMA_TAG", "mIsNG return ng : " + mIsNG + " onAir : " + mIsOnAir +  " : Active : " + statusQuickActive);
                                            return;
                                        }

                                        if (liveStreams.size() > 0 ) {
                                            // Only the first returned stream is examined and kept
                                            // for action.
                                            LiveStream liveStream = liveStreams.get(0);
                                            mCurrentLiveStream = liveStream;
                                            if (liveStream.getStatus() != null && liveStream.getStatus().getStreamStatus() != null)
                                            {
                                                if (liveStream.getStatus().getStreamStatus().equalsIgnoreCase("active")) {
                                                    youtubeStartLiveEvent();
                                                }
                                            }
                                        }
                                    }
                                });

                    } else {
                        LogUtils.v("GGOMA_TAG", "loopCount max task cancel");
                        streamStatusTimer.cancel();
                    }
                } else {
                    // Reached by the stop conditions above rather than the poll limit, though the
                    // log text is the same.
                    LogUtils.v("GGOMA_TAG", "loopCount max task cancel");
                    streamStatusTimer.cancel();
                }
            }
        };
        streamStatusTimer.schedule(streamStatusTask, 1000, 3000);
    }
}
