/*
 * Runs as a foreground Android service that drives both screen recording to a file and live screen
 * broadcasting to one or more streaming casters, reporting progress to a shared message handler as
 * numbered messages. Clients reach it through the binder returned by onBind, whose methods forward
 * into this class. Recording begins in recordStartEvent, which checks the app state and microphone
 * before posting message 2000; recordCoreProcessStart then prepares the shared config and starts
 * the recorder. Broadcasting begins in broadCastCreateEvent, which builds one caster per enabled
 * service and puts each on standby; screen capture only starts once the standard caster reports
 * STANDBY to onCasterEvent. Both paths check a static screen-share flag before capturing and
 * mutate the same GGomaConfig in place.
 */
package lab.ggoma.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.record.MediaController;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;

import lab.ggoma.chat.GGomaChatClient;
import lab.ggoma.config.GGomaBroadConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.core.GGomaScreenShareActivity;
import lab.ggoma.screencast.GGomaScreenCast;
import lab.ggoma.screencast.caster.GGomaCaster;
import lab.ggoma.screencast.caster.GGomaCasterList;
import lab.ggoma.screencast.caster.GGomaCustomRTMPCaster;
import lab.ggoma.screencast.caster.GGomaTwitchCaster;
import lab.ggoma.screencast.caster.GGomaYoutubeCaster;
import lab.ggoma.screenrecord.GGomaScreenRecord;
import lab.ggoma.utils.GGomaBroadCastHelper;
import lab.ggoma.utils.GGomaMediaServiceUtil;
import lab.ggoma.utils.GGomaNativeHelper;
import lab.ggoma.utils.GGomaRecordHelper;

/**
 * Implements the caster callback so that every caster created in broadCastCreateEvent, after
 * setInterface(this), reports its lifecycle to onCasterEvent.
 */
public class GGomaMediaService extends Service
        implements GGomaCaster.IGGomaCaster {
    private static final String TAG = "GGOMA_TAG";

    /**
     * Static, so its value is shared by every instance of the service; cleared in onCreate and
     * onDestroy, set only through setScreenShareEnable, and checked by isAvailable,
     * recordCoreProcessStart and broadCastCreateEvent before any capture begins.
     */
    private static boolean mScreenShareEnable = false;
    private Context mContext = null;
    private PhoneStateListener mPhoneStateListener = null;
    private IBinder mBinder = null;
    /**
     * One config object shared by recording and broadcasting and changed in place by both, so
     * settings such as the I-frame interval (5 for recording, 1 for broadcasting) reflect
     * whichever path prepared it last.
     */
    private GGomaConfig mCurrentConfig = null;
    private GGomaMediaServiceMessageHandler mServiceMessageHandler = null;
    private GGomaMediaServiceBroadcastReceiver mBroadcastReceiver = null;
    private GGomaScreenCast mScreencast = null;
    private GGomaCasterList mCasterList = null;
    private GGomaScreenRecord mRecorder = null;
    private GGomaChatClient mChatClient = null;
    private GGomaMediaServiceHTTPRequest mHttpRequest = null;
    /**
     * Set by setCurrentVideoData and pushed to the YouTube caster only when updateVideoInfo is
     * called.
     */
    private VideoData mCurrentVideoData = null;
    private MediaController mMediaController = null;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mIsStreamingMenu = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this);
        mContext = this;
        mScreenShareEnable = false;
        mCurrentConfig = GGomaMediaServiceUtil.createDefaultGGomaConfig(this, "");
        mRecorder = new GGomaScreenRecord(mContext);
        mScreencast = new GGomaScreenCast(mContext);
        mCasterList = new GGomaCasterList();
        mServiceMessageHandler = new GGomaMediaServiceMessageHandler(this);
        mBroadcastReceiver = new GGomaMediaServiceBroadcastReceiver(mContext,this, mServiceMessageHandler);
        mHttpRequest = new GGomaMediaServiceHTTPRequest(mContext, this);
        mMediaController = new MediaController(this);
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The listener instance is kept in a field so onDestroy can unregister this same instance
        // with LISTEN_NONE.
        tm.listen(mPhoneStateListener = new GGomaMediaServicePhoneStateListener(mContext,this), PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver can get the current
        // battery state as soon as it is registered.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("tv.streetgamer.intent.action.ACTION_RECORD_COMPLETE");
        filter.addAction("tv.streetgamer.intent.action.ACTION_AUDIO_INPUT_MUTE");
        filter.addAction("tv.streetgamer.intent.action.ACTION_SCREEN_SHARE_SUCCESS");
        filter.addAction("tv.streetgamer.intent.action.STARTFOREGROUND_ACTION");
        filter.addAction("tv.streetgamer.intent.action.STOPFOREGROUND_ACTION");
        filter.addAction("tv.streetgamer.intent.action.GO_TO_STGAMER");
        filter.addAction("tv.streetgamer.intent.action.ACTION_HIDE_AOT_MENU_BUTTON");
        filter.addAction("tv.streetgamer.intent.action.ACTION_AD_VIDEO_REWARD");
        filter.addAction("tv.streetgamer.intent.action.CLOSE_AD");
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33; it keeps this
        // receiver from getting broadcasts sent by other apps, and older platforms fall back to
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mScreencast.isRun()) {
            broadCastStopEvent();
        }
        if (mRecorder.isRun()) {
            recordStopEvent();
        }
        mScreenShareEnable = false;
        mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 1003, true));
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(mBinder == null) {
            mBinder = new GGomaMediaServiceImpl(this);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not requested when clients bind again after all have
        // unbound.
        super.onUnbind(intent);
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(isRun()) {
            LogUtils.v(TAG, "\n\n\n############### onTrimMemory level : " + level + "\n\n\n");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.v(TAG, "\n\n\n############### onLowMemory \n\n\n");
    }

    public WindowManager getWindowManager() {
        return (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    }

    public void setMediaServiceInterface(GGomaMediaService.IMediaService mediaInterface) {
        // A null interface is ignored, so the one installed earlier stays in effect.
        if(mServiceMessageHandler != null && mediaInterface != null) {
            mServiceMessageHandler.setMediaServiceInterface(mediaInterface);
        }
    }

    public void pickPhoto(Intent resultIntent) {
        if(mMediaController == null) {
            return;
        }
        mMediaController.pickPhoto(resultIntent);
    }

    /**
     * The same permission result goes to both the recorder and the screencast so that either path
     * can capture; the binder version passes a null manager.
     */
    public void createMediaProjection(MediaProjectionManager mediaProjectionManager, int resultCode, Intent resultIntent) {
        if(mRecorder != null) {
            mRecorder.createMediaProjection(mediaProjectionManager, resultCode, resultIntent);
        }
        if(mScreencast != null) {
            mScreencast.createMediaProjection(mediaProjectionManager, resultCode, resultIntent);
        }
    }

    /**
     * Creates the chat client on first use and returns that same client afterwards.
     */
    public GGomaChatClient getChatServiceConnector() {
        if (mChatClient == null) {
            mChatClient = new GGomaChatClient();
        }
        return mChatClient;
    }

    public GGomaScreenCast getScreenCast() {
        return mScreencast;
    }

    public GGomaScreenRecord getScreenRecord() {
        return mRecorder;
    }

    public GGomaMediaServiceMessageHandler getServiceMessageHandler() {
        return mServiceMessageHandler;
    }

    public void setScreenShareEnable(boolean enable) {
        mScreenShareEnable = enable;
    }

    public boolean getScreenShareEnable() {
        return mScreenShareEnable;
    }

    public VideoData getCurrentVideoData() {
        return mCurrentVideoData;
    }

    public void setCurrentVideoData(VideoData data){
        mCurrentVideoData = data;
    }

    public GGomaConfig getCurrentConfig() {
        return mCurrentConfig;
    }

    /**
     * Uses a fixed notification id, so repeated calls replace the same notification rather than
     * adding new ones.
     */
    public void startForeground() {
        startForeground(GGomaMediaServiceUtil.NOTIFICATION_ID.FOREGROUND_SERVICE, GGomaMediaServiceUtil.getServiceNotification(mContext));
    }

    public void updateVideoInfo() {
        // Does nothing unless YouTube casting is enabled in the config and the caster list holds a
        // YouTube caster.
        if(mCurrentConfig.mEnableYouTubeCast && mCasterList.getYoutubeCaster() != null) {
            mCasterList.getYoutubeCaster().setSGRVideoDataUpdate(mCurrentVideoData);
        }
    }

    /**
     * Returns true only when screen-share permission was already granted. Otherwise it returns
     * false at once: on API 20 and below it just returns, since screen capture through
     * MediaProjection needs API 21. On newer platforms it first opens the permission activity, and
     * the result reaches the service later. FLAG_ACTIVITY_NEW_TASK is needed because the activity
     * is started from a service context, and resolveActivity guards against a missing activity.
     */
    public boolean isAvailable() {
        if(mScreenShareEnable)
            return true;
        else {
            if(Build.VERSION.SDK_INT <= 20) {
                return false;
            }
            // Ask for screen capture permission through the screen share activity.
            try {
                Intent intent = new Intent(mContext, GGomaScreenShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("selectGameSendBroadCast", true);
                intent.putExtra("screenShareSuccessBroadCast", false);
                if(intent.resolveActivity(getPackageManager()) != null) {
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                //ignore
            }
            return false;
        }
    }

    public boolean isRecordMode() {
        return mRecorder != null && mRecorder.isRun();
    }

    public void checkRaidMode(Intent intent, String currentPackageName) {
        if(mMediaController == null) {
            return;
        }
        mMediaController.checkRaidMode(intent, currentPackageName);
    }

    /**
     * True when the recorder is running, any caster in the list is running, or the screencast is
     * running.
     */
    public boolean isRun() {
        if(mRecorder != null && mRecorder.isRun()) {
            return true;
        }
        if(mCasterList.isRun() || (mScreencast != null && mScreencast.isRun())) {
            return true;
        }
        return false;
    }

    public boolean isBroadCastPause() {
        // While recording, broadcast pause is always reported as false; otherwise the screencast's
        // pause state is returned.
        if (isRecordMode()) {
            return false;
        }
        return mScreencast.isPause();
    }

    public boolean isMute() {
        // Reports the mute state of whichever capture applies: the recorder while recording,
        // otherwise the screencast.
        if(isRecordMode()) {
            return mRecorder.isMute();
        }
        return mScreencast.isMute();
    }

    /**
     * The package and game names are not used; only the isShowMsg flag is stored and then carried
     * as the object of message 1002.
     */
    public void startRecordTargetGame(String packageName, String gameName, boolean isShowMsg) {
        mIsStreamingMenu = isShowMsg;
        mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 1002, isShowMsg));
    }

    public void backButtonEvent() {
        // Brings this app to the front by passing its own package name to the utility launcher.
        String packageName = getApplicationContext().getPackageName();
        GGomaMediaServiceUtil.startActivity(mContext, packageName);
    }

    /**
     * Checks run in a fixed order and each failure returns early with its own broadcast. If the
     * app is in the background, it broadcasts a request to come to the foreground. A busy
     * microphone, or a mic record that fails to open after the 300 pause, sends the mic-in-use
     * broadcast. The microphone is opened before the running check, so message 2000 is posted only
     * when the recorder is not already running.
     */
    public void recordStartEvent() {
        if(Utils.isAppIsInBackground(mContext)) {
            GGomaBroadCastHelper.broadCastForground(mContext);
            return ;
        }
        if (!GGomaRecordHelper.validateMicAvailability()) {
            GGomaBroadCastHelper.broadCastMicAlreadyInUse(mContext);
            return ;
        }
        GGomaMediaServiceUtil.sleep(300);
        if (!mRecorder.createMicRecord(mCurrentConfig.getAudioConfig())) {
            GGomaBroadCastHelper.broadCastMicAlreadyInUse(mContext);
            return ;
        }
        if (mRecorder != null && mRecorder.isRun()) {
            return;
        }
        mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 2000));
    }

    public void recordStopEvent() {
        // Calling this while nothing is recording posts nothing.
        if (mRecorder != null && mRecorder.isRun()) {
            mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 2001));
        }
    }

    /**
     * Without screen-share permission it opens the share activity, posts 1003 and returns false.
     * Otherwise it sets the I-frame interval to 5 and adjusts the video size for quality and then
     * for display rotation. It stores a record file name built from the config's package name
     * before init, so that init can use it. The result is false if init fails, or else the result
     * of start.
     */
    public boolean recordCoreProcessStart() {
        if (!getScreenShareEnable()) {
            GGomaMediaServiceUtil.lanuchShareScreenShareActivity(mContext);
            mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 1003));
            return false;
        }
        mCurrentConfig.getVideoConfig().mIframInterval = 5;
        Display display = getWindowManager().getDefaultDisplay();
        int displayRotate = display.getRotation();
        GGomaMediaServiceUtil.qualityCheckVideoSize(mCurrentConfig);
        GGomaMediaServiceUtil.swapCheckVideoView(mContext, mCurrentConfig, displayRotate);
        String recordFileName = GGomaRecordHelper.createRecordFileFullName(mCurrentConfig.getPackageName());
        mCurrentConfig.setRecordFileFullName(recordFileName);
        if (mRecorder != null && !mRecorder.init(mCurrentConfig)) {
            return false;
        }
        return mRecorder == null || mRecorder.start();
    }

    public boolean recordCoreProcessStop() {

        // Returns false when the recorder is idle; otherwise it stops the recorder before uninit
        // and reports true.
        if(mRecorder != null && !mRecorder.isRun()) {
            return false;
        }

        mRecorder.stop();
        mRecorder.uninit();
        return true;
    }

    /**
     * Gates run in order: app in foreground, screen-share permission granted, screencast not
     * already running, microphone free and its record opened. At 5% battery or less (5 warns, 6
     * does not) it only warns and carries on; the battery check is skipped on x86. Old casters and
     * broad configs are cleared, images and an optional YouTube description are requested, and
     * video size, I-frame interval 1, orientation and network type are written into the config.
     * The casters are then created. Capture itself does not start here; it starts when the
     * standard caster reports STANDBY.
     */
    public void broadCastCreateEvent() {
        Log.d(TAG, "broadCastCreateEvent: "+Utils.isAppIsInBackground(mContext)+Build.VERSION.SDK_INT);
        if(Utils.isAppIsInBackground(mContext)) {
            GGomaBroadCastHelper.broadCastForground(mContext);
            return ;
        }
        if(!getScreenShareEnable()) {
            GGomaMediaServiceUtil.lanuchShareScreenShareActivity(mContext);
            mServiceMessageHandler.sendMessage(Message.obtain(mServiceMessageHandler, 1003));
            return;
        }
        if(mScreencast.isRun()) {
            return;
        }
        if (!GGomaRecordHelper.validateMicAvailability()) {
            GGomaBroadCastHelper.broadCastMicAlreadyInUse(mContext);
            return ;
        }
        GGomaMediaServiceUtil.sleep(300);
        if (!mScreencast.createMicRecord(mCurrentConfig.getAudioConfig())) {
            GGomaBroadCastHelper.broadCastMicAlreadyInUse(mContext);
            return ;
        }
        if (!GGomaNativeHelper.isX86()) {
            BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
            int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            LogUtils.v(TAG, "broadCastCreateEvent batLevel : " + batLevel);
            if (batLevel <= 5) {
                GGomaBroadCastHelper.broadCastBattaryWanning(mContext, R.string.toast_message_broadcast_battery_capacity);
            }
        }
        // Clearing both lists keeps casters and broad configs from an earlier session out of the
        // new one.
        mCasterList.clearAll();
        mCurrentConfig.clearBroadConfigList();
        String userIDHash = TrayPreferenceUtils.getString(this, "tv.streamon.preference.KEY_USER_NO");
        mHttpRequest.getUserBroadPauseImage(userIDHash, mScreencast);
        mHttpRequest.getIntroImage(userIDHash, mScreencast);
        if(mCurrentConfig.mEnableYouTubeCast) {
            String tokenHash = TrayPreferenceUtils.getString(this, "tv.streamon.preference.KEY_SESSION_KEY");
            mHttpRequest.getUserYouTubeDescription(tokenHash, mCurrentConfig);
        }

        GGomaMediaServiceUtil.qualityCheckVideoSize(mCurrentConfig);
        Display display = getWindowManager().getDefaultDisplay();
        int displayRotate = display.getRotation();
        GGomaMediaServiceUtil.swapCheckVideoView(mContext, mCurrentConfig, displayRotate);
        mCurrentConfig.getVideoConfig().mIframInterval = 1;
        mCurrentConfig.getVideoConfig().mOrientation = mContext.getResources().getConfiguration().orientation;
        mCurrentConfig.mInitNetworkInterfaceType = GGomaMediaServiceUtil.getNetworkType(mContext);
        if(mCurrentConfig.mEnableYouTubeCast) {
            LogUtils.d(TAG, "GGomaYoutubeCaster Create");
            GGomaCaster broadcast = new GGomaYoutubeCaster(mContext);
            mCasterList.addCaster(broadcast);
            broadcast.setInterface(this);
            broadcast.standby(mCurrentConfig);
        }
        if(mCurrentConfig.mEnableTwitchCast) {
            LogUtils.d(TAG, "GGomaTwitchCaster Create");
            GGomaCaster broadcast = new GGomaTwitchCaster(mContext);
            mCasterList.addCaster(broadcast);
            broadcast.setInterface(this);
            broadcast.standby(mCurrentConfig);
        }
        if(mCurrentConfig.mEnableCustomRtmpCast) {
            LogUtils.d(TAG, "GGomaCustomRTMPCaster Create");
            GGomaCaster broadcast = new GGomaCustomRTMPCaster(mContext);
            mCasterList.addCaster(broadcast);
            broadcast.setInterface(this);
            broadcast.standby(mCurrentConfig);
            // For example, with only custom RTMP enabled the flag becomes true, and onCasterEvent
            // then skips the server post on ONAIR and all TRANSIT requests.
            if (!mCurrentConfig.mEnableYouTubeCast && !mCurrentConfig.mEnableTwitchCast) {
                LogUtils.d(TAG, "GGomaCustomRTMPCaster Only Mode");
                mCurrentConfig.mIsOnlyCustomRtmpCast = true;
            }
        }
    }

    public void broadCastStopEvent(String channelUrl) {
        // Shows the given channel URL as a short toast before cutting all casters.
        Toast.makeText(mContext, channelUrl, Toast.LENGTH_SHORT).show();

        mCasterList.cutAll();
    }

    public void broadCastStopEvent() {
        mCasterList.cutAll();
    }

    public void broadCastNGEvent() {
        // Delegates to the caster list's ngAll.
        mCasterList.ngAll();
    }

    public void broadCastPauseEvent() {
        // Pauses only while the screencast is running; otherwise it does nothing.
        if(mScreencast.isRun()) {
            mScreencast.pause();
        }
    }

    public void broadCastSendKeepAlive() {
        // Sends a keep-alive only while the screencast runs and the caster list reports a
        // non-empty current broadcast id.
        if(!mScreencast.isRun())
            return;
        String broadID = mCasterList.getCurrentBroadId();
        if(broadID != null && broadID.length() > 0) {
            mHttpRequest.postBroadCastKeepAlive(broadID);
        }
    }

    /**
     * Returns early if the screencast is missing or already running. An init failure cuts all
     * casters; a start failure only stops the screencast and leaves the casters as they are. The
     * status listener is installed only after a successful start.
     */
    public void broadcastCoreProcessStart() {
        if(mScreencast == null || mScreencast.isRun()) {
            return;
        }
        if (!mScreencast.init(mCurrentConfig)) {
            LogUtils.v(TAG, "ScreenCast init fail");
            mCasterList.cutAll();
        } else {
            if (!mScreencast.start()) {
                LogUtils.v(TAG, "ScreenCast start fail");
                mScreencast.stop();
            } else {
                mScreencast.setInterface(new GGomaScreenCast.IGGomaScreenCast() {
                    @Override
                    public void onCastStatusEvent(int castStatus) {
                        // Codes 3102, 3103 and 3105 are forwarded unchanged, 3106 and 3107 both
                        // become 3108 with arg1 3206, 3110 is forwarded, and any other code
                        // produces no message.
                        Message msg = null;
                        LogUtils.v(TAG, "onCastStatusEvent eventType : " + castStatus);
                        switch (castStatus) {
                            case 3102:
                                msg = Message.obtain(mServiceMessageHandler, castStatus);
                                break;
                            case 3103:
                                msg = Message.obtain(mServiceMessageHandler, castStatus);
                                break;
                            case 3105:
                                msg = Message.obtain(mServiceMessageHandler, castStatus);
                                break;
                            case 3106:
                            case 3107:
                                msg = mServiceMessageHandler.obtainMessage(3108, 3206, 0);
                                break;
                            case 3110:
                                msg = mServiceMessageHandler.obtainMessage(3110);
                                break;
                        }
                        if (msg != null) {
                            mServiceMessageHandler.sendMessage(msg);
                        }
                    }
                });
            }
        }

    }

    public void broadcastCoreProcessStop() {
        // Stops the screencast only while it is running.
        if(!mScreencast.isRun())
            return;
        if(mScreencast != null && mScreencast.isRun()) {
            mScreencast.stop();
        }
    }

    public boolean IsStreamingMenu() {
        return mIsStreamingMenu;
    }

    /**
     * mMediaController is created in onCreate, so this relies on the service having been created.
     */
    public void checkAD(boolean isComplete) {
        mMediaController.checkAD(isComplete);
    }

    @Override
    public void onCasterEvent(GGomaCaster.CasterEventType event, GGomaCaster caster, Object... values) {
        // Casters other than the standard one only relay chat messages.
        if (!mCasterList.isStandardCaster(caster)) {
            if (event == GGomaCaster.CasterEventType.CASTER_EVENT_CHAT_REALY) {
                mServiceMessageHandler.sendMessage(mServiceMessageHandler.obtainMessage(3109, values[0]));
            }
            return ;
        }

        Message msg = null;
        switch (event) {
            case CASTER_EVENT_PREPARE :
                // values[0] is the prepare result and values[1] the error code. A result of 0
                // posts 3000; a non-zero result posts 3101 carrying both values, but only if the
                // caster is in standby, and otherwise nothing is sent.
                int result = (int) values[0];
                int errcode = (int) values[1];
                if(result == 0) {
                    msg = Message.obtain(mServiceMessageHandler, 3000);
                } else {
                    if(caster.getIsStandBy()) {
                        msg = mServiceMessageHandler.obtainMessage(3101, result, errcode);
                    }
                }
                if(msg != null) {
                    mServiceMessageHandler.sendMessage(msg);
                }
                break;

            case CASTER_EVENT_STANDBY :
                // Standby from the standard caster is what starts screen capture, so no capture
                // begins before a caster is ready.
                if(!mScreencast.isRun()) {
                    broadcastCoreProcessStart();
                }
                break;

            case CASTER_EVENT_ONAIR :
                // Going on air without a running screencast is reported as 3108 with arg1 3202;
                // the method returns here, so the intro image is not hidden.
                if(!mScreencast.isRun()) {
                    msg = mServiceMessageHandler.obtainMessage(3108, 3202, 0);
                    mServiceMessageHandler.sendMessage(msg);
                    return;
                }
                // The stream key is the stored session key followed by the current time in
                // milliseconds, e.g. key K at time 1234 gives K1234.
                String streamKey = TrayPreferenceUtils.getString(mContext, "tv.streamon.preference.KEY_SESSION_KEY") + System.currentTimeMillis();
                // Landscape is decided strictly by size, e.g. 1280x720 gives "w", while 720x1280
                // or a square 720x720 gives "h".
                String orientation = mCurrentConfig.getVideoConfig().mWidth > mCurrentConfig.getVideoConfig().mHeight ?  "w" : "h";
                // In custom-RTMP-only mode it posts 3003 and makes no server post; otherwise it
                // posts the broadcast record using this caster's broad config and then sends 3102.
                if(mCurrentConfig.mIsOnlyCustomRtmpCast) {
                    msg = mServiceMessageHandler.obtainMessage();
                    msg.what = 3003;
                    mServiceMessageHandler.sendMessage(msg);
                } else {
                    GGomaBroadConfig broadConfig = mCurrentConfig.getBroadConfig(caster.getConfigKey());
                    if(mHttpRequest != null) {
                        mHttpRequest.postBroadcastPostWrite(caster, mCurrentConfig, broadConfig, orientation, streamKey);
                    }
                    msg = Message.obtain(mServiceMessageHandler, 3102);
                    mServiceMessageHandler.sendMessage(msg);
                }
                // In both cases the intro image is hidden 3000 ms later, on the handler's thread.
                mServiceMessageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScreencast.showIntoImage(false);
                    }
                }, 3000);
                break;

            case CASTER_EVENT_OFFAIR :
                msg = Message.obtain(mServiceMessageHandler, 3002);
                mServiceMessageHandler.sendMessage(msg);
                break;

            case CASTER_EVENT_TRANSIT :
                // values[0..2] are the command, broadcast id and broadcast key as strings; if any
                // of them is null, it logs them and returns without sending a request.
                final String command = (String) values[0];
                final String broadid = (String) values[1];
                final String broadkey = (String) values[2];
                if (command == null || broadid == null || broadkey == null) {
                    LogUtils.d(TAG, "OnBroadcastTransitionEvent null return command : "
                            + command + " broadid : " + broadid + " broadkey : " + broadkey);
                    return;
                }
                // No transition requests are made in custom-RTMP-only mode.
                if(mHttpRequest != null && !mCurrentConfig.mIsOnlyCustomRtmpCast) {
                    // For a stop command the end trigger is sent at once and the transition
                    // request 3000 ms later; any other command sends its transition immediately.
                    if (command.equalsIgnoreCase("stop")) {
                        mServiceMessageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHttpRequest.postBroadcastTransition(caster, command, broadid, broadkey);
                            }
                        }, 3000);
                        mHttpRequest.postBroadcastEndTrigger(mContext, mCurrentConfig.mBroadPostNo, mCurrentConfig.mRaidPostNo, mCurrentConfig.mRaidChatUserCount);
                    } else {
                        mHttpRequest.postBroadcastTransition(caster, command, broadid, broadkey);
                    }
                }
                break;

            case CASTER_EVENT_ACCIDENT :
                // Casters are cut only if the screencast is running; the accident is reported
                // either way as 3108 with the accident type in arg1.
                if(mScreencast.isRun()) {
                    mCasterList.cutAll();
                }
                int accidentType = (int) values[0];
                LogUtils.v(TAG, "CASTER_EVENT_ACCIDENT OUT accidentType : " + accidentType);
                msg = mServiceMessageHandler.obtainMessage(3108, accidentType, 0);
                mServiceMessageHandler.sendMessage(msg);
                // falls through: the accident value is relayed as well

            case CASTER_EVENT_CHAT_REALY :
                // Sends the first value as the object of message 3109, whether it is a chat
                // payload or, when falling through from an accident, the accident type.
                mServiceMessageHandler.sendMessage(mServiceMessageHandler.obtainMessage(3109, values[0]));
                break;
        }
    }

    /**
     * Callback contract installed through setMediaServiceInterface; each method takes a task id
     * plus any extra values.
     */
    public interface IMediaService {
        void onRecordEvent(int taskID, Object... values);
        void onBroadCastEvent(int taskID, Object... values);
        void onAOTEvent(int taskID, Object... values);
    }

    /**
     * Binder stub that forwards to the service. As an inner class it posts to the outer service's
     * message handler directly. Calls from other processes arrive on binder threads, not on the
     * main thread.
     */
    public class GGomaMediaServiceImpl extends IGGomaMediaService.Stub {
        private GGomaMediaService mediaService = null;
        public GGomaMediaServiceImpl(GGomaMediaService service) {
            mediaService = service;
        }

        @Override
        public boolean isAvailable() {
            return mediaService.isAvailable();
        }

        @Override
        public void startRecordTargetGame(String packageName, String className, boolean isShowMsg) {
            mediaService.startRecordTargetGame(packageName, className, isShowMsg);
        }

        @Override
        public void setScreenShareEnable(boolean enable) {
            mediaService.setScreenShareEnable(enable);
        }

        @Override
        public void pickPhoto(Intent resultIntent) {
            mediaService.pickPhoto(resultIntent);
        }

        @Override
        public void createMediaProjection( int resultCode, Intent resultIntent) {
            mediaService.createMediaProjection(null, resultCode, resultIntent);
        }

        @Override
        public boolean isRun() {
            return mediaService.isRun();
        }

        @Override
        public boolean isRecordMode() {
            return mediaService.isRecordMode();
        }

        @Override
        public void checkRaidMode(Intent intent, String currentPackageName) {
            mediaService.checkRaidMode(intent, currentPackageName);
        }

        @Override
        public void checkLiveAvailableResult(int result, boolean ytEnable) {
            Message msg = Message.obtain(mServiceMessageHandler, 3100, result, ytEnable ? 1 : 0);
            mServiceMessageHandler.sendMessage(msg);
            if(result == 1) {
                mediaService.getCurrentConfig().mIsEnableYouTube = ytEnable;
            }
        }
    }
}
