/*
 * Records the screen, and the microphone when audio is enabled, into an MPEG-4 file. init creates
 * a muxer for the config's record file, initialises the display encoder and the microphone encoder
 * if audio is on, and attaches both to that muxer. start and stop drive the encoders' processing.
 * Both read mConfig, so init must run first. When the muxer reports completion, a one-second timer
 * waits for the file to become readable and writable, then broadcasts its path.
 */
package lab.ggoma.screenrecord;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import lab.ggoma.config.GGomaAudioConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.core.GGomaDisplayEncoderCore;
import lab.ggoma.core.GGomaMicrophoneEncoderCore;
import lab.ggoma.core.GGomaMuxer;
import lab.ggoma.core.GGomaStreamMuxerCore;

/**
 * Implements the muxer callback so the muxer can report completion back to this recorder.
 */
public class GGomaScreenRecord implements  GGomaStreamMuxerCore.IGGomaStreamMuxerCore {
	private final static String TAG = "GGOMA_TAG";

    private GGomaDisplayEncoderCore displayEncoderCore = null;
    private GGomaMicrophoneEncoderCore microphoneEncoderCore = null;
	private GGomaStreamMuxerCore streamMuxerCore = null;
	private GGomaConfig mConfig = null;
	private Context mContext = null;
    /**
     * Non-null only while the post-recording file check is polling.
     */
    private Timer mediaFileCheckTimer = null;
    private int mediaFileCheckCount = 0;
    private boolean mIsRun = false;
    private boolean mIsPause = false;
    private boolean mIsMute = false;

    public boolean isRun() {return mIsRun; }
    public GGomaConfig getConfig() { return mConfig; }

	public GGomaScreenRecord(Context c ) {
		mContext = c;

        displayEncoderCore = new GGomaDisplayEncoderCore();
        microphoneEncoderCore = new GGomaMicrophoneEncoderCore();
	}
	
	public void createMediaProjection(MediaProjectionManager projectionManager, int resultCode, Intent intent) {
        if (displayEncoderCore != null) {
            displayEncoderCore.createMediaProjection(projectionManager, resultCode, intent);
        }
    }
	
	public boolean createMicRecord(GGomaAudioConfig audioConfig) {
        return microphoneEncoderCore.createMicRecord(audioConfig);
	}

    public boolean init(GGomaConfig config) {
        mConfig = config;
        mIsRun = false;
        mIsPause = false;
        mIsMute = false;

        // A fresh muxer is created on each init from the record path, MPEG-4 format and the audio
        // flag; if it fails to initialise, init returns false before touching the encoders.
        streamMuxerCore = GGomaStreamMuxerCore.create(config.getRecordFileFullName(), GGomaMuxer.FORMAT.MPEG4, mConfig.getEnableAudio());
        if (!streamMuxerCore.getIsInit()) {
            return false;
        }
        streamMuxerCore.setInterface(this);

        if (!displayEncoderCore.init(config, mContext, false)) {return false;}
        displayEncoderCore.setMuxer(streamMuxerCore);

        // The microphone encoder is attached to the same muxer as the display encoder, so both
        // tracks go into one file.
        if (mConfig.getEnableAudio()) {
            if (!microphoneEncoderCore.init(config, mContext, false)) {return false;}
            microphoneEncoderCore.setMuxer(streamMuxerCore);
        }

        mConfig.mediaInfo();

        // Only the flag is restored from preferences, overriding the reset above; the microphone
        // encoder itself is told only through setMute.
        mIsMute = TrayPreferenceUtils.getBoolean(mContext, "tv.streamon.preference.KEY_RECORD_MUTE", false);

        return true;
    }

    public boolean start() {
        // A second start while running returns false; the microphone starts before the display
        // encoder.
        if (mIsRun) return false;

        if (mConfig.getEnableAudio()) {
            microphoneEncoderCore.startProcessing();
        }
        displayEncoderCore.startProcessing();

        mIsRun = true;
        return true;
    }

    public void pause() {
        // Each call flips the flag, so two calls cancel each other out.
        mIsPause = !mIsPause;
    }

    public void stop() {
        // Clears the running flag unconditionally, then stops the microphone before the display
        // encoder.
        mIsRun = false;
        if (mConfig.getEnableAudio()) {
            microphoneEncoderCore.stopProcessing();
        }
        displayEncoderCore.stopProcessing();
    }

	public void uninit() {
	}

    public boolean isMute() {
        return mIsMute;
    }

    public void setMute(boolean isMute) {
        if (microphoneEncoderCore != null) {
            microphoneEncoderCore.setMute(isMute);
        }

        mIsMute = isMute;
    }

    @Override
    public void onMuxCompleted() {
        mediaFileUpdataBroadcast();
    }

    // Polls until the recorded file is accessible, then announces it by broadcast
    private void mediaFileUpdataBroadcast() {
        mediaFileCheckCount = 0;
        TimerTask mediaFileCheckTask = new TimerTask() {
            @Override
            public void run() {
                // Count values 0 to 60 each check the file once a second, starting after 1 s. The
                // run that sees 61, at about 62 s, cancels without broadcasting.
                if(mediaFileCheckCount++ > 60) {
                    mediaFileCheckTimer.cancel();
                    mediaFileCheckTimer = null;
                    return;
                }

                try {
                    String recordedFile = mConfig.getRecordFileFullName();
                    File inputFile = new File(recordedFile);
                    // A file that is both readable and writable is treated as finished.
                    if(inputFile.canRead() && inputFile.canWrite()) {

                        // The timer is cancelled before broadcasting, so the completion broadcast
                        // is sent at most once per check cycle.
                        mediaFileCheckTimer.cancel();
                        mediaFileCheckTimer = null;

                        String path = mConfig.getRecordFileFullName();
                        Intent intent = new Intent("tv.streetgamer.intent.action.ACTION_RECORD_COMPLETE");
                        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_FILE_PATH", path);
                        mContext.sendBroadcast(intent);

                    }

                } catch (Exception e) {
                    LogUtils.v(TAG, e.toString());
                }
            }
        };

        mediaFileCheckTimer = new Timer();
        mediaFileCheckTimer.schedule(mediaFileCheckTask, 1000, 1000);
    }
}
