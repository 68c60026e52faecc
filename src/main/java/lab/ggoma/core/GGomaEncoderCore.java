package lab.ggoma.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import com.lanrivio.streamon.util.LogUtils;

import java.nio.ByteBuffer;

/**
 * Base of the audio and video encoders. drainEncoder() takes what the codec has produced: in live
 * mode the codec config and the frames go to the IGGomaEncoderCore listener, in record mode they
 * go to the muxer, whose track is added when the codec reports its output format.
 */
public abstract class GGomaEncoderCore {
    private static final String TAG = "GGOMA_TAG_" + GGomaEncoderCore.class.getSimpleName();

    // Stream indices given to the listener: 0 is audio, 1 is video.
    private static final int STREAM_INDEX_AUDIO = 0;
    private static final int STREAM_INDEX_VIDEO = 1;
    private static final int TIMEOUT_USEC = 10000;
    // How many empty 10 ms polls an end-of-stream drain waits for the codec's last buffer.
    private static final int EOS_MAX_EMPTY_POLLS = 100;

    protected MediaCodec mEncoder = null;
    protected MediaCodec.BufferInfo mBufferInfo = null;
    protected String mIdentityName = "";
    protected int mTrackIndex = -1;
    protected boolean mIsCodecConfigInit = false;
    protected long videoFrameCount = 0;
    protected boolean isVideokeyFrameOut = false;
    protected boolean mIsEnCoderRun = false;
    protected GGomaMuxer mMuxer = null;
    protected volatile boolean mIspause = false;

    private boolean mIsLiveMode = false;
    // Set by a drain that ran while paused, so the next one after it waits for a key frame.
    private boolean mWasPaused = false;
    private IGGomaEncoderCore mInterface = null;

    /**
     * True when the codec takes its input from a Surface (video), false for byte buffers (audio).
     */
    protected abstract boolean isSurfaceInputEncoder();

    public void setLiveMode(boolean liveMode) {
        mIsLiveMode = liveMode;
    }

    public void setInterface(IGGomaEncoderCore listener) {
        mInterface = listener;
    }

    /**
     * Takes every buffer the codec has ready. With endOfStream a Surface encoder is told the input
     * has ended and the call waits, about one second at most, for the codec's end-of-stream
     * buffer. While paused the frames taken are dropped (codec config is still handed on), and
     * after a pause video waits for a new key frame.
     */
    public void drainEncoder(boolean endOfStream) {
        if (mEncoder == null) {
            return;
        }
        final boolean isVideo = isSurfaceInputEncoder();
        final boolean dropFrames = mIspause && !endOfStream;
        if (dropFrames) {
            mWasPaused = true;
        } else if (mWasPaused) {
            mWasPaused = false;
            if (isVideo) {
                isVideokeyFrameOut = false;
                requestKeyFrame();
            }
        }

        try {
            if (endOfStream && isVideo) {
                mEncoder.signalEndOfInputStream();
            }

            int emptyPolls = 0;
            while (true) {
                int outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++emptyPolls > EOS_MAX_EMPTY_POLLS) {
                        break;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    LogUtils.v(TAG, mIdentityName + " output format changed : " + newFormat);
                    if (!mIsLiveMode && mMuxer != null && mTrackIndex == -1) {
                        // The audio and video threads share the muxer.
                        synchronized (mMuxer) {
                            mTrackIndex = mMuxer.addTrack(newFormat);
                        }
                    }
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer encodedData = mEncoder.getOutputBuffer(outputBufferIndex);
                    if (encodedData != null) {
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    }
                    if (!mIsLiveMode && !dropFrames && mMuxer != null && mTrackIndex != -1 && encodedData != null) {
                        // The muxer releases the buffer.
                        synchronized (mMuxer) {
                            mMuxer.writeSampleData(mEncoder, isVideo, mTrackIndex, outputBufferIndex, encodedData, mBufferInfo);
                        }
                    } else {
                        if (mIsLiveMode && encodedData != null) {
                            sendToListener(isVideo, encodedData, dropFrames);
                        }
                        mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        LogUtils.v(TAG, mIdentityName + " end of stream reached");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.v(TAG, mIdentityName + " drainEncoder : " + e.toString());
        }
    }

    private void sendToListener(boolean isVideo, ByteBuffer encodedData, boolean dropFrames) {
        final int streamIndex = isVideo ? STREAM_INDEX_VIDEO : STREAM_INDEX_AUDIO;
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (mBufferInfo.size > 0 && mInterface != null) {
                mInterface.onMediaConfigData(streamIndex, mBufferInfo.flags, encodedData);
            }
            mIsCodecConfigInit = true;
            return;
        }
        if (dropFrames || mBufferInfo.size == 0 || !mIsCodecConfigInit) {
            return;
        }
        if (isVideo) {
            if (!isVideokeyFrameOut) {
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                    return;
                }
                isVideokeyFrameOut = true;
            }
            videoFrameCount++;
        }
        if (mInterface != null) {
            mInterface.onMediaFrameData(streamIndex, mBufferInfo.flags, mBufferInfo.presentationTimeUs, encodedData);
        }
    }

    private void requestKeyFrame() {
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(params);
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
        }
    }

    /**
     * Stops and releases the codec. The muxer is left to the caller.
     */
    public void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                LogUtils.v(TAG, mIdentityName + " stop : " + e.toString());
            }
            try {
                mEncoder.release();
            } catch (Exception e) {
                LogUtils.v(TAG, mIdentityName + " release : " + e.toString());
            }
            mEncoder = null;
        }
        mIsEnCoderRun = false;
    }

    /**
     * Receives what the encoders produce in live mode. streamIndex 0 is audio and 1 is video.
     * contentType and flag are the codec's buffer flags.
     */
    public interface IGGomaEncoderCore {
        void onMediaConfigData(int streamIndex, int contentType, ByteBuffer data);

        void onMediaFrameData(int streamIndex, int flag, long timestamp, ByteBuffer data);
    }
}
