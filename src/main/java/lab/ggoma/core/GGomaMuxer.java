package lab.ggoma.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lanrivio.streamon.util.LogUtils;

import java.nio.ByteBuffer;

/**
 * Base of the file muxers. It counts the tracks the encoders add and the tracks that have ended,
 * and rebases sample times. A subclass starts its muxer once allTracksAdded() and stops it once
 * allTracksFinished(); stop() is called here each time a track ends.
 */
public abstract class GGomaMuxer {
    private static final String TAG = "GGOMA_TAG";

    /**
     * Output container formats.
     */
    public enum FORMAT {
        MPEG4
    }

    // Video plus audio.
    private static final int EXPECTED_NUM_TRACKS = 2;

    protected String mOutputPath;
    protected FORMAT mFormat;
    protected boolean mStarted = false;
    // Tracks added so far.
    protected int mNumTracks = 0;
    // Tracks that have delivered their end of stream.
    protected int mNumTracksFinished = 0;

    private long mFirstPts = -1;
    private long[] mLastPts;

    protected GGomaMuxer(String outputFile, FORMAT format) {
        mOutputPath = outputFile;
        mFormat = format;
        mNumTracks = 0;
        mNumTracksFinished = 0;
        mFirstPts = -1;
        mLastPts = new long[EXPECTED_NUM_TRACKS];
        for (int i = 0; i < mLastPts.length; i++) {
            mLastPts[i] = -1;
        }
    }

    /**
     * Counts the track. The subclass adds it to its muxer and returns that track index.
     */
    public int addTrack(MediaFormat trackFormat) {
        mNumTracks++;
        return mNumTracks - 1;
    }

    protected boolean allTracksAdded() {
        return mNumTracks == EXPECTED_NUM_TRACKS;
    }

    /**
     * True once every added track has ended.
     */
    protected boolean allTracksFinished() {
        return mNumTracks > 0 && mNumTracksFinished >= mNumTracks;
    }

    protected abstract void start();

    protected abstract void stop();

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Called by the subclass before it writes. An end-of-stream buffer marks its track finished;
     * when that was the last track the muxer is stopped and released. Releasing the encoder's
     * buffer is left to the subclass.
     */
    public void writeSampleData(MediaCodec encoder, boolean isVideo, int trackIndex, int chunkIdx, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (info != null && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mNumTracksFinished++;
            LogUtils.v(TAG, "track end : " + trackIndex + " video : " + isVideo + " finished " + mNumTracksFinished + "/" + mNumTracks);
            if (allTracksFinished()) {
                stop();
                release();
            }
        }
    }

    /**
     * Stops without waiting for the tracks to end; the subclass decides what that means.
     */
    public void forceStop() {
        stop();
    }

    public void release() {
        mStarted = false;
    }

    /**
     * The first sample of any track becomes time 0 and the rest are offsets from it. Each track's
     * times keep increasing: a time not above that track's last one becomes the last plus 1 us.
     */
    protected long getNextRelativePts(long presentationTimeUs, int trackIndex) {
        if (mFirstPts < 0) {
            mFirstPts = presentationTimeUs;
        }
        long timeUs = presentationTimeUs - mFirstPts;
        if (trackIndex < 0 || trackIndex >= mLastPts.length) {
            return timeUs;
        }
        if (timeUs <= mLastPts[trackIndex]) {
            timeUs = mLastPts[trackIndex] + 1;
        }
        mLastPts[trackIndex] = timeUs;
        return timeUs;
    }
}
