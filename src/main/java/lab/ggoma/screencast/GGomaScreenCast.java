/*
 * Runs a screen-cast broadcast by owning three encoder cores (display capture, GL surface and
 * microphone) and one engine command object that sends encoded data to the configured URLs.
 * Callers create the media projection and mic record, set a listener, call init with a config and
 * then start; stop shuts down the cores and then the engine. The cores call back into this object
 * through the synchronized onMediaConfigData and onMediaFrameData, which share the config flags,
 * the pts counters and one stream buffer handed to the engine. Frames go out only after both audio
 * and video config data have arrived, with pts rebased to the first frame and kept increasing per
 * track, while periodic checks report integer status codes to the listener.
 */
package lab.ggoma.screencast;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.HandlerThread;

import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.nio.ByteBuffer;

import lab.ggoma.config.GGomaAudioConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.core.GGomaDisplayEncoderCore;
import lab.ggoma.core.GGomaEncoderCore;
import lab.ggoma.core.GGomaEngineCommand;
import lab.ggoma.core.GGomaGLSurfaceEncoderCore;
import lab.ggoma.core.GGomaMicrophoneEncoderCore;

/**
 * Registers itself as the callback target of each core's encode core, in init and again in start,
 * so config and frame data from all three cores reach this one instance.
 */
public class GGomaScreenCast implements GGomaEncoderCore.IGGomaEncoderCore
{

    private static final String TAG = "GGOMA_TAG";

    private Context mContext = null;


    private GGomaConfig         mConfig                 = null;
    private IGGomaScreenCast    mScreenCastInterface    = null;
    private GGomaEngineCommand  engineCommand           = null;
    private GGomaMicrophoneEncoderCore microphoneEncoderCore    = null;
    private GGomaDisplayEncoderCore   displayEncoderCore        = null;
    private GGomaGLSurfaceEncoderCore glsurfaceEncoderCore      = null;


    /**
     * Relative pts of the latest video and audio frame given to the engine, and the video pts at
     * the last keep-alive report; init and start reset all three to 0.
     */
    public long lastAudioTimeStamp = 0;
    public long lastVideoTimeStamp = 0;
    public long lastKeepAliveTimeStamp = 0;

    private int testLogCount = 0;
    /**
     * Frame counters for the engine status poll and for the input check window, plus the last
     * queue size returned by the engine's addframe.
     */
    private int checkNativeErrorCount = 0;
    private int checkFrameCount = 0;
    private int lastNativeQsize = 0;


    private boolean mIsRun      = false;
    private boolean mIsPause    = false;
    private boolean mIsMute     = false;

    /**
     * Until the first audio frame passes, video frames are dropped so the stream starts with
     * audio.
     */
    private boolean checkFirstAudioData = false;
    private boolean checkFirstVideoData = false;

    /**
     * Set once addframe reports a queue size above 0; only init clears it.
     */
    private boolean checkNativeQueueInit = false;

    /**
     * Record, per check window, whether each track delivered a frame; checkAVInputEnable turns
     * true once both have.
     */
    private boolean checkAVInputEnable = false;
    private boolean checkAudioInputEnable = false;
    private boolean checkVideoInputEnable = false;

    /**
     * Gate both callbacks: each stream's config is accepted once, and frames are dropped until
     * both configs are in.
     */
    private boolean checkAudioConfigInit = false;
    private boolean checkVideoConfigInit = false;


    /**
     * Shared with the engine through setBuffer; each frame is copied into it before addframe,
     * which gets only the size and pts.
     */
    private byte[] streamBuffer = null;


    /**
     * 2,097,152 bytes is 2 × 1024 × 1024, the starting size; larger frames replace it.
     */
    private  final static int STREAM_BUFFER_SIZE             = 2097152;


    /**
     * Compared against the growth of video pts; with microsecond pts it is 30 seconds between
     * keep-alive reports.
     */
    private static final int BROAD_KEEPALIVE_PERIOD         = 30000000;
    /**
     * The input check fires when the counter's old value exceeds 3000, so once every 3002
     * forwarded frames.
     */
    private static final int AV_INPUT_CHECK_MAX_FRAME_COUNT = 3000;

    private static final int EXPECTED_NUM_TRACKS = 2; // Assuming one audio and one video track
    /**
     * mFirstPts of 0 means no frame has been seen; mLastPts holds one last pts per track, indexed
     * by stream index.
     */
    private long     mFirstPts;
    private long[]   mLastPts;

    /**
     * Any exception is logged and swallowed, so cores not built before it stay null.
     */
    public GGomaScreenCast(Context context) {
        mContext = context;
        try {
            displayEncoderCore      = new GGomaDisplayEncoderCore();
            glsurfaceEncoderCore    = new GGomaGLSurfaceEncoderCore();
            microphoneEncoderCore   = new GGomaMicrophoneEncoderCore();
            engineCommand           = new GGomaEngineCommand();
        } catch (Exception  ex) {
            LogUtils.v(TAG, ex.toString());
        }
    }

    public void createMediaProjection(MediaProjectionManager mediaProjectionManager, int resultCode, Intent data) {
        if(displayEncoderCore != null) {
            displayEncoderCore.createMediaProjection(mediaProjectionManager, resultCode, data);
        }
    }

    public boolean createMicRecord(GGomaAudioConfig audioConf) {
        return  microphoneEncoderCore.createMicRecord(audioConf);
    }

    public void setInterface(IGGomaScreenCast listener) {
        mScreenCastInterface = listener;
    }

    /**
     * Clears run, pause and mute state, then inits the display, GL surface and microphone cores in
     * that order and returns false at the first that fails, leaving later cores uninitialised.
     */
    public boolean init(GGomaConfig broadConf) {
        mConfig = broadConf;

        mIsRun = false;
        mIsPause = false;
        mIsMute  = false;
        checkAudioConfigInit = false;
        checkVideoConfigInit = false;

        if(displayEncoderCore.init(mConfig,mContext,true) == false) {
            return false;
        } else {
            if(displayEncoderCore.getEncodeCore() != null) {
                displayEncoderCore.getEncodeCore().setInterface(this);
            }
        }

        if(glsurfaceEncoderCore.init(mConfig,mContext,true) == false) {
            return false;
        } else {
            if(glsurfaceEncoderCore.getEncodeCore() != null) {
                glsurfaceEncoderCore.getEncodeCore().setInterface(this);
            }
        }

        if(microphoneEncoderCore.init(mConfig,mContext,true) == false) {
            return false;
        } else {
            if(microphoneEncoderCore.getEncodeCore() != null) {
                microphoneEncoderCore.getEncodeCore().setInterface(this);
            }
        }



        lastAudioTimeStamp = 0;
        lastVideoTimeStamp = 0;
        lastKeepAliveTimeStamp = 0;
        testLogCount = 0;
        lastNativeQsize = 0;

        mFirstPts   = 0;
        mLastPts = new long[EXPECTED_NUM_TRACKS];
        for (int i = 0; i < mLastPts.length; i++) {
            mLastPts[i] = 0;
        }

        mIsPause = false;
        // Mute is reloaded from the stored preference, false when the key is absent.
        mIsMute  = TrayPreferenceUtils.getBoolean(mContext,"tv.streamon.preference.KEY_RECORD_MUTE",false);

        checkFrameCount = 0;
        checkNativeErrorCount = 0;

        checkAVInputEnable      = false;
        checkAudioInputEnable   = false;
        checkVideoInputEnable   = false;

        checkFirstAudioData     = false;
        checkFirstVideoData     = false;

        checkNativeQueueInit    = false;

        // Reached only when all three cores initialised; resets and then asks the config for its
        // media info.
        mConfig.mediaInfo();
        return true;
    }



    /**
     * Returns false without changes if already running; otherwise resets the counters, registers
     * the output URLs, starts the engine and then the three cores.
     */
    public boolean start() {
        if(mIsRun == true) {
            return false;
        }

        checkAudioConfigInit = false;
        checkVideoConfigInit = false;

        lastAudioTimeStamp = 0;
        lastVideoTimeStamp = 0;
        lastKeepAliveTimeStamp = 0;
        testLogCount = 0;
        lastNativeQsize = 0;

        mFirstPts   = 0;
        mLastPts = new long[EXPECTED_NUM_TRACKS];
        for (int i = 0; i < mLastPts.length; i++) {
            mLastPts[i] = 0;
        }

        // A fresh buffer is handed to the engine before any frame can be copied into it.
        streamBuffer =  new byte[STREAM_BUFFER_SIZE];
        engineCommand.setBuffer(streamBuffer);

        // index advances only for URLs that reach addOutputUrl: for ["a", "", "in|out"] the calls
        // are (0, "a", "a") and (1, "in", "out").
        int index = 0;
        for(String publishURL : mConfig.getPublishURLArray() ) {
            LogUtils.v(TAG, "getBroadConfig :  index : " + index + " publishURL : " + publishURL);
            if (publishURL == null || publishURL.isEmpty() == true) {
                continue;
            }
            try {
                // "input|publish" pairs are split; otherwise the same URL is used for both
                String inputURL = publishURL;
                int idx = 0;
                if (publishURL.contains("|") == true ) {
                    LogUtils.v(TAG, "GGomaScreenCast url split in " + publishURL);
                    idx     = 0;
                    // Only the first two parts are used, so "a|b|c" gives input a and publish b;
                    // "a|" splits to ["a"] because trailing empty strings are dropped, the second
                    // index throws, and that URL is logged and skipped.
                    inputURL = publishURL.split("\\|")[idx++];
                    publishURL = publishURL.split("\\|")[idx++];


                }
                engineCommand.addOutputUrl(index++, inputURL, publishURL);
            } catch (Exception ex) {
                LogUtils.v(TAG,ex.toString());
            }
        }

        HandlerThread handlerThread = new HandlerThread("aotcontroller");
        handlerThread.start();
        // The 800 ms sleep blocks the calling thread after the engine is started, and an interrupt
        // is ignored.
        engineCommand.onair();
        try {
            Thread.sleep(800);
        } catch (Exception ex) {

        }

        if(microphoneEncoderCore.getEncodeCore() != null) {
            microphoneEncoderCore.getEncodeCore().setInterface(this);
        }
        // The microphone starts first; the display core is started and paused at once while the GL
        // surface shows the intro image, so video comes from the GL surface until
        // showIntoImage(false) resumes the display.
        microphoneEncoderCore.startProcessing();

        if(displayEncoderCore.getEncodeCore() != null) {
            displayEncoderCore.getEncodeCore().setInterface(this);
        }
        displayEncoderCore.startProcessing();
        displayEncoderCore.pause();

        if(glsurfaceEncoderCore.getEncodeCore() != null) {
            glsurfaceEncoderCore.getEncodeCore().setInterface(this);
        }
        glsurfaceEncoderCore.startProcessing();
        glsurfaceEncoderCore.showIntoImage(true);

        mIsRun = true;
        return true;
    }

    public boolean isRun() {
        return mIsRun;
    }

    public boolean isPause() {
        return mIsPause;
    }

    public boolean isMute() { return  mIsMute ;}

    /**
     * Does nothing unless running; clears mIsRun before stopping the cores, and cuts the engine
     * last.
     */
    public void stop() {

        if(mIsRun == false) {
            return;
        }

        mIsRun = false;

        microphoneEncoderCore.stopProcessing();
        displayEncoderCore.stopProcessing();
        glsurfaceEncoderCore.stopProcessing();
        engineCommand.cut();
    }

    public void pauseImageChange(Bitmap bitmap) {
        if(glsurfaceEncoderCore == null) {
            return;
        }
        glsurfaceEncoderCore.pauseImageChange(bitmap);
    }

    public void introImageChange(Bitmap bitmap) {
        if(glsurfaceEncoderCore == null) {
            return;
        }
        glsurfaceEncoderCore.introImageChange(bitmap);
    }
    public void introImageDelete() {
        if(glsurfaceEncoderCore == null) {
            return;
        }
        glsurfaceEncoderCore.introImageDelete();
    }

    /**
     * Toggles: the first call pauses both video cores, the next resumes them.
     */
    public void pause() {

        if(displayEncoderCore == null || glsurfaceEncoderCore == null) {
            return;
        }
        if(mIsPause == false) {
            mIsPause = true;
            displayEncoderCore.pause();
            glsurfaceEncoderCore.pause();

        } else {
            mIsPause = false;
            displayEncoderCore.resume();
            glsurfaceEncoderCore.resume();
        }
    }
    /**
     * Forwards to the microphone core when present; mIsMute is updated even when it is absent.
     */
    public void setMute(boolean val) {

        if(microphoneEncoderCore != null) {
            microphoneEncoderCore.setMute(val);
        }

        mIsMute = val;
    }

    /**
     * Showing the intro image pauses the display core and hiding it resumes it, so only one video
     * source is live at a time.
     */
    public void showIntoImage(boolean showIntoCtrl) {
        if(glsurfaceEncoderCore == null) {
            return;
        }
        glsurfaceEncoderCore.showIntoImage(showIntoCtrl);
        if(showIntoCtrl == true) {
            displayEncoderCore.pause();
        } else {
            displayEncoderCore.resume();
        }
    }

    /**
     * The first call stores its timestamp as the base for all tracks and returns 0; later ones
     * return the offset from it, e.g. base 5,000,000 and incoming 5,033,000 give 33,000, passed
     * through getSafePts.
     */
    private long getNextRelativePts(long presentationTimeUs, int trackIndex){
        // Adjusted way to calculate PTS to ensure it strictly increases
        if (mFirstPts == 0) {
            mFirstPts = presentationTimeUs;
            return 0;
        }
        long timeUs = presentationTimeUs - mFirstPts;
        return getSafePts(timeUs, trackIndex);
    }

    /**
     * Keeps each track's pts strictly increasing. A value not above the last one is replaced by
     * the last plus 9643, e.g. last 100,000 and incoming 99,000 give 109,643. trackIndex must be 0
     * or 1, because mLastPts has EXPECTED_NUM_TRACKS entries.
     */
    private long getSafePts(long timeUs, int trackIndex){
        // Adjust the PTS by a minimal step if it's not strictly increasing
        if (mLastPts[trackIndex] >= timeUs) {
            LogUtils.v(TAG,"#### >= pts IN  Index : " + trackIndex + " pts : " + timeUs + " mLastPts[trackIndex] : " + mLastPts[trackIndex]);
            mLastPts[trackIndex] += 9643;
            return mLastPts[trackIndex];
        }
        mLastPts[trackIndex] = timeUs;
        return timeUs;
    }


    /**
     * Accepts the first config buffer per stream and ignores repeats; any index other than 0
     * counts as video.
     */
    @Override
    public synchronized void onMediaConfigData(int streamIndex, int contentType, ByteBuffer byteBuffer) {
        if(checkAudioConfigInit == true && checkVideoConfigInit == true) {
            LogUtils.v(TAG,"onMediaConfigData already all true return");
            return;
        }
        // stream index 0 is audio, 1 is video
        if(streamIndex == 0 && checkAudioConfigInit == true) {
            LogUtils.v(TAG,"onMediaConfigData checkAudioConfigInit already return");
            return;
        }
        if(streamIndex == 1 && checkVideoConfigInit == true) {
            LogUtils.v(TAG,"onMediaConfigData checkVideoConfigInit already return");
            return;
        }

        if(streamIndex == 0) {
            LogUtils.v(TAG,"onMediaConfigData checkAudioConfigInit true");
            checkAudioConfigInit = true;
        } else {
            LogUtils.v(TAG,"onMediaConfigData checkVideoConfigInit true");
            checkVideoConfigInit = true;
        }

        final int videoWidth = mConfig.getVideoConfig().mWidth;
        final int videoHeight= mConfig.getVideoConfig().mHeight;

        final int audioSample = mConfig.getAudioConfig().mSampleRate;
        final int audioChannelCount = mConfig.getAudioConfig().mNumChannels;
        LogUtils.v(TAG, "########## onMediaConfigData vw : " + videoWidth + " vh : " + videoHeight + " as : " + audioSample + " ac : " + audioChannelCount);

        // Video and audio settings are pushed on each accepted config, so twice per session,
        // before the codec bytes.
        engineCommand.setvideoconfig(videoWidth,videoHeight,0,0,0);
        engineCommand.setaudioconfig(audioSample,audioChannelCount, 0, 0);

        // Copies the remaining bytes, which moves the buffer's position to its limit.
        int totalSize = byteBuffer.remaining();
        byte[] byteData = new byte[totalSize];
        byteBuffer.get(byteData);
        engineCommand.config(streamIndex,contentType,byteData);

    }

    /**
     * Gates frames on config and first audio, runs the periodic checks, rebases the pts, copies
     * the data into the shared buffer and queues it with the engine, then handles keep-alive.
     */
    @Override
    public synchronized void onMediaFrameData(int streamIndex, int flag, long timestamp, ByteBuffer byteBuffer) {
        if(checkAudioConfigInit == false || checkVideoConfigInit == false)  {
            LogUtils.v(TAG, "### onMediaFrameData config init return audio : " + checkAudioConfigInit + " video : " + checkVideoConfigInit);
            return;
        }

        // stream index 0 is audio, 1 is video
        if(checkFirstAudioData == false)  {
            if ( streamIndex == 1) {
                LogUtils.v(TAG, "### onMediaFrameData checkFirstAudioData return");
                return;
            } else if ( streamIndex == 0) {
                checkFirstAudioData = true;
            }
        }
        if(checkFirstVideoData == false)  {
            if ( streamIndex == 1) {
                checkFirstVideoData = true;
            }
        }

        // If a window ends without both tracks having delivered, status 3107 is reported and this
        // frame dropped; the flags are kept, so a window in which only video arrived can still be
        // completed by a later audio frame.
        if (checkFrameCount++ > AV_INPUT_CHECK_MAX_FRAME_COUNT) {
            checkFrameCount = 0;
            if (checkAVInputEnable == false) {
                LogUtils.v(TAG, "\n\n\n########## checkAVInputEnable Error !!!!!! ############");
                LogUtils.v(TAG, "########## checkAVInputEnable Error !!!!!! ############ video :" + checkVideoInputEnable+ " audio :" + checkAudioInputEnable + " lastNativeQsize : " + lastNativeQsize );
                LogUtils.v(TAG, "########## checkAVInputEnable Error !!!!!! ############ lastVideoTimeStamp :" + lastVideoTimeStamp + " lastAudioTimeStamp :" + lastAudioTimeStamp + " lastKeepAliveTimeStamp : " + lastKeepAliveTimeStamp    );
                LogUtils.v(TAG, "########## checkAVInputEnable Error !!!!!! ############\n\n\n");
                if(mScreenCastInterface != null) {
                    mScreenCastInterface.onCastStatusEvent(3107);
                }
                return;
            } else {
                checkAVInputEnable      = false;
                checkVideoInputEnable   = false;
                checkAudioInputEnable   = false;
            }
        }

        // The old counter value must exceed 60, so the engine's last status is polled every 62nd
        // frame; only 100015 and 100016 are mapped, to 3105 and 3106, and other codes are ignored.
        if(checkNativeErrorCount++ > 60) {
            checkNativeErrorCount = 0;
            int lastCode = engineCommand.getLastStatusCode();
            if (lastCode != 0) {
                if (mScreenCastInterface != null) {
                    switch (lastCode) {
                        case 100015:
                            mScreenCastInterface.onCastStatusEvent(3105);
                            break;
                        case 100016:
                            mScreenCastInterface.onCastStatusEvent(3106);
                            break;
                    }
                }
            }
        }

        // Any index other than 1 counts as audio input.
        if ( streamIndex == 1) {
            checkVideoInputEnable = true;
        } else {
            checkAudioInputEnable = true;
        }

        if(checkVideoInputEnable == true && checkAudioInputEnable == true) {
            checkAVInputEnable = true;
        }

        final long present = getNextRelativePts(timestamp, streamIndex);
        final int buffersize = byteBuffer.remaining();

        // When a frame exceeds the buffer, a buffer of exactly that size replaces it and is handed
        // to the engine again, so the engine reads the array the frame is copied into.
        if(streamBuffer.length < buffersize) {
            LogUtils.v(TAG, "########## streamBuffer New !!!!!! ############");
            streamBuffer =  new byte[buffersize];
            engineCommand.setBuffer(streamBuffer);
        }
        // The copy starts at offset 0 and advances the source buffer's position to its limit.
        byteBuffer.get(streamBuffer,0,buffersize);

        lastNativeQsize = engineCommand.addframe(streamIndex, flag, buffersize,present);



        if ( streamIndex == 1) {
            lastVideoTimeStamp = present;
        } else {
            lastAudioTimeStamp = present;
        }

        // Checked on every frame, but only video pts move the mark: with the last report at 0, a
        // video pts of 30,000,001 sends 3102 and stores that pts.
        if( (lastVideoTimeStamp - lastKeepAliveTimeStamp) > BROAD_KEEPALIVE_PERIOD ) {
            lastKeepAliveTimeStamp = lastVideoTimeStamp;

            if (mScreenCastInterface != null) {
                mScreenCastInterface.onCastStatusEvent(3102);
            }

            //check orientation
            final int orientation = mContext.getResources().getConfiguration().orientation;
            if (TrayPreferenceUtils.getBoolean(mContext, "tv.streamon.preference.KEY_VERTICAL_MODE", false) == true) {

                //현재 방송 송출이 landscape 가 아니고 portrait인 경우에 orientation 변경을 한다.
                if (mConfig.getVideoConfig().mOrientation != orientation) {
                    if (mConfig.getVideoConfig().mOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (mScreenCastInterface != null) {
                            mScreenCastInterface.onCastStatusEvent(3103);
                        }
                    }
                }

                if (mScreenCastInterface != null) {
                    mScreenCastInterface.onCastStatusEvent(3110);
                }
            }

        }

        if(checkNativeQueueInit == false && lastNativeQsize > 0) {
            checkNativeQueueInit = true;
        }
    }

    /**
     * Receives integer status codes; calls come from inside onMediaFrameData while this object's
     * lock is held.
     */
    public interface IGGomaScreenCast {

        void onCastStatusEvent(int statusCode);
    }



}
