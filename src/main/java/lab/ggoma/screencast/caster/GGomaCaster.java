/*
 * Manages one live-broadcast destination through a shared lifecycle: standby() stores the config,
 * and setCasterInfo() fills this caster's broad config and starts a one-second wait timer. The
 * timer thread reports progress, calls the subclass hook action() to try going on air, and calls
 * ng() when retries run out or standby is cleared. setTransitionStart(), cut(), ng() and
 * broadAccident() move the state flags and report each step to one IGGomaCaster listener. Calls
 * must follow the order standby, setCasterInfo, then the timer-driven hooks, because the broad
 * config is read through mConfig and mConfigKey.
 */
package lab.ggoma.screencast.caster;

import android.content.Context;

import com.lanrivio.streamon.data.VideoData;

import java.util.Timer;
import java.util.TimerTask;

import lab.ggoma.config.GGomaConfig;

import org.json.JSONObject;

/*
 *  GGomaCaster.class
 *  Caster 기본 동작을 정의하는 최상위 Class
 *  YoutubeCaster, AfreecaCaster 등 중계 계열 래핑
 * */

public class GGomaCaster {

    protected static final String TAG = "GGOMA_TAG";

    /**
     * The progress pair sent with PREPARE events: 0 of 17 at standby, the tick count while
     * waiting, and 17 of 17 once on air.
     */
    public final static int LIVE_STATUS_ZERO = 0;
    public final static int LIVE_STATUS_MAX = 17;
    /**
     * Ticks 1 to 15 only report progress; the tick after that is when action() is retried or the
     * timer stops.
     */
    public final static int LIVE_TRANSITION_BUFFER_MAX = 15;

    /**
     * Created in setCasterInfo; cancelled and set to null once on air or when retries run out.
     */
    protected Timer mActionTimer = null;

    /**
     * Every event checks this for null, so a caster with no listener runs without reporting
     * anything.
     */
    protected IGGomaCaster mCasterInterface = null;
    protected Context mContext = null;
    protected GGomaConfig mConfig = null;
    protected CasterType casterType = CasterType.YOUTUBE_CASTER;
    /**
     * Key of this caster's entry in the shared GGomaConfig; each subclass sets it to its class's
     * simple name.
     */
    protected String mConfigKey = "";
    private int mTimeTaskCheckCount = 0;
    private int mTransitionRetryCount = 0;
    protected VideoData mVideoData;

    /**
     * Written both by callers and by the timer thread.
     */
    protected boolean mIsStandBy = false;
    protected boolean mIsOnAir = false;
    protected boolean mIsNG = false;

    /**
     * Payloads: PREPARE carries (current, max), ACCIDENT carries an int code, TRANSIT carries
     * (status, broad ID, broad key), and CHAT_REALY carries a JSONObject.
     */
    public static enum CasterEventType {
        CASTER_EVENT_PREPARE,
        CASTER_EVENT_STANDBY,
        CASTER_EVENT_ONAIR,
        CASTER_EVENT_OFFAIR,
        CASTER_EVENT_TRANSIT,
        CASTER_EVENT_ACCIDENT,
        CASTER_EVENT_CHAT_REALY
    }

    public static enum CasterType {
        YOUTUBE_CASTER,
        TWITCH_CASTER,
        AFREECATV_CASTER,
        CUSTOM_RTMP_CASTER
    }

    /**
     * Hook that the timer calls on its own thread to try going on air; the base class does
     * nothing.
     */
    protected void action() {}

    protected void postTransition(String status, String broadID, String broadKey) {
        if (mCasterInterface != null) {
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_TRANSIT, this, status, broadID, broadKey);
        }
    }

    public interface IGGomaCaster {
        void onCasterEvent(CasterEventType casterEventType, GGomaCaster ggomaCaster, Object... object);
    }

    public GGomaCaster(Context context) {
        mContext = context;
        mIsStandBy = false;
        mIsOnAir = false;
        mIsNG = false;
    }

    public CasterType getCasterType() {
        return casterType;
    }

    /**
     * Needs standby() to have set mConfig and a broad config registered under mConfigKey.
     */
    public String getBroadId() {
        return mConfig.getBroadConfig(mConfigKey).mBroadBroadID;
    }

    public String getConfigKey() {
        return mConfigKey;
    }

    public void setBroadKey(String value) {
        mConfig.getBroadConfig(mConfigKey).mBroadBroadKey = value;
    }

    public void setInterface (IGGomaCaster interfaceClass) {
        mCasterInterface = interfaceClass;
    }

    /**
     * Subclasses call this first and register their broad config afterwards, so this PREPARE event
     * fires before that entry exists.
     */
    public void standby(GGomaConfig config) {
        mConfig = config;
        mIsStandBy = true;

        if (mCasterInterface != null)
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_PREPARE, this, LIVE_STATUS_ZERO, LIVE_STATUS_MAX);
    }

    public boolean getIsStandBy() {
        return mIsStandBy;
    }

    public boolean getIsOnAir() {
        return mIsOnAir;
    }

    public void setCasterInfo(String broadID, String publishURL, String publishBackupURL, String broadThumbURL) {
        // Broad ID and publish URL must both be non-empty; the thumbnail and backup URLs are
        // stored even when null.
        boolean isInvalidCasterInfo = !(broadID != null && broadID.length() > 0 && publishURL != null && publishURL.length() > 0);
        if (isInvalidCasterInfo) {
            if (mCasterInterface != null)
                mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_ACCIDENT, this, 3202);
            return;
        }

        // setting config >> 전문세팅
        mConfig.getBroadConfig(mConfigKey).mBroadBroadID = broadID;
        mConfig.getBroadConfig(mConfigKey).mBroadPublishURL = publishURL;
        mConfig.getBroadConfig(mConfigKey).mBroadPublishBackupURL = publishBackupURL;

        mConfig.getBroadConfig(mConfigKey).mBroadThumbURL = broadThumbURL;

        if (mCasterInterface != null)
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_STANDBY, this);

        // Resets the result flags and counters so a caster can run the wait sequence again.
        mIsNG = false;
        mIsOnAir = false;
        mTransitionRetryCount = 0;
        mTimeTaskCheckCount = 0;
        final GGomaCaster self = this;

        TimerTask actionTimerTask = new TimerTask() {
            @Override
            public void run() {
                mTimeTaskCheckCount += 1;

                // Example: ticks 1 to 15 report progress. Tick 16 sets retry 1 and calls action().
                // Ticks 27, 38 and 49 set retries 2 to 4. Tick 60 sets retry 5, stops the timer
                // and calls ng().
                if (mTimeTaskCheckCount > LIVE_TRANSITION_BUFFER_MAX) {
                    if (!mIsOnAir) {
                        // Resetting to 5 rather than 0 makes each later retry come 11 ticks apart
                        // instead of 16.
                        mTimeTaskCheckCount = 5;
                        mTransitionRetryCount = mTransitionRetryCount + 1;

                        if (mTransitionRetryCount > 4) {
                            mActionTimer.cancel();
                            mActionTimer = null;

                            ng();
                        } else {
                            action();
                        }

                    } else {
                        // Already on air: the timer only stops and reports nothing.
                        mActionTimer.cancel();
                        mActionTimer = null;

                    }
                    return;
                }
                // During a retry cycle, progress restarts at 6.
                if (mCasterInterface != null)
                    mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_PREPARE, self, mTimeTaskCheckCount + LIVE_STATUS_ZERO, LIVE_STATUS_MAX);
                // Standby cleared, for example by broadAccident(), ends the wait with ng().
                if (!mIsStandBy) {
                    mActionTimer.cancel();
                    ng(); // standby 가 해제된 경우 >> NG
                }
            }
        };
        mActionTimer = new Timer();
        // First tick after 1000 ms, then every 1000 ms.
        mActionTimer.schedule(actionTimerTask, 1000, 1000);
    }

    /**
     * Synchronized and a no-op when already on air, so the timer thread and callers go on air only
     * once. It also stops the wait timer.
     */
    public synchronized void setTransitionStart() {
        if (mIsOnAir) return;

        mIsOnAir = true;

        if (mActionTimer != null) {
            // 중계 시작 & 타이머 끝
            mActionTimer.cancel();
            mActionTimer = null;
        }

        if (mCasterInterface != null) {
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_PREPARE, this, LIVE_STATUS_MAX, LIVE_STATUS_MAX);
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_ONAIR, this);
        }
    }

    public synchronized void setSGRVideoDataUpdate(VideoData videoData) {
        mVideoData = videoData;
    }

    /**
     * Acts only while in standby. Clearing the flag makes the next non-overflow timer tick call
     * ng().
     */
    public synchronized void broadAccident(int code) {
        if (!mIsStandBy) return;

        mIsStandBy = false;

        if (mCasterInterface != null) {
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_ACCIDENT, this, code);
        }
    }

    /**
     * The base version only reports; the subclasses clear the flags themselves before calling it.
     */
    public void cut() {
        if (mCasterInterface != null)
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_OFFAIR, this);
    }

    public void ng() {
        // Runs once per setCasterInfo run, since mIsNG is reset there. It posts OFFAIR and then
        // ACCIDENT with code 3201.
        if (mIsNG) return;
        mIsNG = true;
        mIsStandBy = false;
        mIsOnAir = false;

        if (mCasterInterface != null)
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_OFFAIR, this);
        if (!mIsOnAir && mCasterInterface != null)
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_ACCIDENT, this, 3201);
    }

    public void messageRealy(JSONObject object) {
        if (mCasterInterface != null)
            mCasterInterface.onCasterEvent(CasterEventType.CASTER_EVENT_CHAT_REALY, this, object);
    }
}
