package lab.ggoma.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import com.lanrivio.streamon.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import lab.ggoma.config.GGomaAudioConfig;
import lab.ggoma.config.GGomaConfig;

/**
 * Records 16-bit PCM from the microphone and feeds it to an AAC GGomaAudioEncoderCore. The
 * encoder's output goes to the muxer (record) or to its IGGomaEncoderCore listener (live). While
 * muted, silence of the same length is fed instead.
 */
public class GGomaMicrophoneEncoderCore implements Runnable {
    private static final String TAG = "GGOMA_TAG_Audio_" + GGomaMicrophoneEncoderCore.class.getSimpleName();
    private static final int TIMEOUT_USEC = 10000;

    private GGomaAudioEncoderCore mEncoderCore = null;
    private AudioRecord mAudioRecord = null;
    private GGomaAudioConfig mAudioConfig = null;
    private volatile boolean mIsMute = false;

    private boolean mThreadReady;
    private final Object mReadyFence = new Object();
    private boolean mThreadRunning;
    private volatile boolean mRecordingRequested;

    public GGomaMicrophoneEncoderCore() {
    }

    /**
     * Opens the microphone for the given format and checks that it can record. Returns false when
     * another app holds it or the format is refused; the microphone is then not kept.
     */
    public boolean createMicRecord(GGomaAudioConfig audioConfig) {
        releaseMicRecord();
        mAudioConfig = audioConfig;
        try {
            int channelConfig = audioConfig.mNumChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minBufferSize = AudioRecord.getMinBufferSize(audioConfig.mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0) {
                LogUtils.v(TAG, "getMinBufferSize failed : " + minBufferSize);
                return false;
            }
            int bufferSize = Math.max(minBufferSize, audioConfig.mSamplePerFrame) * 2;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioConfig.mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return false;
            }
            // A microphone held elsewhere fails here: recording does not start.
            audioRecord.startRecording();
            boolean recording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            audioRecord.stop();
            if (!recording) {
                audioRecord.release();
                return false;
            }
            mAudioRecord = audioRecord;
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Sets up the AAC encoder from the config's audio settings. The microphone is opened here if
     * createMicRecord was not called first.
     */
    public boolean init(GGomaConfig config, Context context, boolean liveMode) {
        mThreadReady = false;
        mThreadRunning = false;
        mRecordingRequested = false;

        GGomaAudioConfig audioConfig = config.getAudioConfig();
        if (mAudioRecord == null && !createMicRecord(audioConfig)) {
            return false;
        }
        mAudioConfig = audioConfig;

        mEncoderCore = new GGomaAudioEncoderCore();
        mEncoderCore.setLiveMode(liveMode);
        if (!mEncoderCore.init(audioConfig.mNumChannels, audioConfig.mBitrate, audioConfig.mSampleRate, audioConfig.mSamplePerFrame, "MicrophoneEncoderCore")) {
            mEncoderCore = null;
            return false;
        }
        mEncoderCore.mIsEnCoderRun = true;
        return true;
    }

    public GGomaEncoderCore getEncodeCore() {
        return mEncoderCore;
    }

    public void setMuxer(GGomaMuxer muxer) {
        if (mEncoderCore != null) {
            mEncoderCore.mMuxer = muxer;
        }
    }

    public void setMute(boolean mute) {
        mIsMute = mute;
    }

    /**
     * Starts the recording thread once; a second call while it runs does nothing.
     */
    public void startProcessing() {
        synchronized (mReadyFence) {
            if (mThreadRunning) {
                LogUtils.v(TAG, "Audio thread running when start requested");
                return;
            }
            mThreadRunning = true;
            mRecordingRequested = true;
            Thread t = new Thread(this, "GGomaMicEnc");
            t.start();
            while (!mThreadReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Does not wait: the thread ends the stream, releases the encoder and the microphone on its
     * own, after the read in progress.
     */
    public void stopProcessing() {
        mRecordingRequested = false;
    }

    @Override
    public void run() {
        synchronized (mReadyFence) {
            mThreadReady = true;
            mReadyFence.notify();
        }

        GGomaAudioEncoderCore encoderCore = mEncoderCore;
        AudioRecord audioRecord = mAudioRecord;
        try {
            if (encoderCore != null && audioRecord != null) {
                int frameBytes = mAudioConfig.mSamplePerFrame > 0 ? mAudioConfig.mSamplePerFrame : 2048;
                byte[] pcm = new byte[frameBytes];
                audioRecord.startRecording();
                while (mRecordingRequested) {
                    int inputBufferIndex = encoderCore.mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = encoderCore.mEncoder.getInputBuffer(inputBufferIndex);
                        int want = Math.min(pcm.length, inputBuffer.remaining());
                        int read = audioRecord.read(pcm, 0, want);
                        if (read < 0) {
                            LogUtils.v(TAG, "AudioRecord read error : " + read);
                            read = 0;
                        }
                        if (mIsMute) {
                            Arrays.fill(pcm, 0, read, (byte) 0);
                        }
                        inputBuffer.put(pcm, 0, read);
                        encoderCore.mEncoder.queueInputBuffer(inputBufferIndex, 0, read, System.nanoTime() / 1000, 0);
                    }
                    encoderCore.drainEncoder(false);
                }
                // An empty end-of-stream buffer, so the muxer learns the audio track has ended.
                int inputBufferIndex = encoderCore.mEncoder.dequeueInputBuffer(TIMEOUT_USEC * 10);
                if (inputBufferIndex >= 0) {
                    encoderCore.mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                encoderCore.drainEncoder(true);
            }
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
        }

        if (encoderCore != null) {
            encoderCore.release();
        }
        if (mEncoderCore == encoderCore) {
            mEncoderCore = null;
        }
        releaseMicRecord();
        synchronized (mReadyFence) {
            mThreadRunning = false;
            mThreadReady = false;
        }
    }

    private void releaseMicRecord() {
        if (mAudioRecord != null) {
            try {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
                mAudioRecord.release();
            } catch (Exception e) {
                LogUtils.v(TAG, e.toString());
            }
            mAudioRecord = null;
        }
    }
}
