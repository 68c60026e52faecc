/*
 * Wraps Android's MediaMuxer to write encoded audio and video samples into an MPEG-4 file, on top
 * of the GGomaMuxer base. addTrack registers each encoder's format and starts the muxer once the
 * required tracks are present: the first track if audio is disabled, otherwise when
 * allTracksAdded() reports all of them. writeSampleData drops codec-config and empty buffers and
 * holds back every sample until the first video key frame after start. It rebases timestamps
 * through getNextRelativePts and always returns the encoder's output buffer, except when the track
 * index is -1. stop completes the file only when all tracks are finished and then notifies the
 * listener.
 */
package lab.ggoma.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lanrivio.streamon.util.LogUtils;

import java.nio.ByteBuffer;

public class GGomaStreamMuxerCore extends GGomaMuxer
{
    private static final String TAG = "GGOMA_TAG";

    private IGGomaStreamMuxerCore mInterface = null;     // record 인터페이스
    /**
     * False when the MediaMuxer could not be created; callers check it through getIsInit before
     * using the instance.
     */
    private boolean mInit = false;

    private MediaMuxer	mMuxer = null;
    private boolean enableAudio = true;

    /**
     * Becomes true at the first video key frame written after start and is never reset, so the
     * file never opens with frames that cannot be decoded on their own.
     */
    private boolean vodModeFirstVideoKeyFrameEnable = false;

    public static GGomaStreamMuxerCore create(String outputFile, FORMAT format, boolean audioEnable)
    {
        return new GGomaStreamMuxerCore(outputFile, format, audioEnable);
    }

    private GGomaStreamMuxerCore(String outputFile, FORMAT format, boolean audioEnable)
    {
        super(outputFile, format);

        mStarted = false;
        vodModeFirstVideoKeyFrameEnable = false;
        enableAudio = audioEnable;
        mInit = true;

        try
        {
            // MPEG4 is the only supported format; any other value throws inside the try, so the
            // constructor returns normally with mInit false.
            switch (format)
            {
                case MPEG4:
                    LogUtils.v(TAG, "create in case MPEG4 : " + outputFile);
                    mMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                break;
                default:
                    throw new IllegalArgumentException("Unrecognized format!");
            }
        } catch (Exception e)
        {
            mInit = false;
            LogUtils.v(TAG, e.toString());
        }
    }

    public boolean getIsInit()
    {
        return mInit;
    }

    public void setInterface(IGGomaStreamMuxerCore listener)
    {
        this.mInterface = listener;
    }

    @Override
    public int addTrack(MediaFormat mediaFormat)
    {
        LogUtils.v(TAG, "addTrack in : " + mediaFormat.toString());

        super.addTrack(mediaFormat);

        // Stays -1 when MediaMuxer.addTrack throws, for example because the muxer is missing or
        // was already started.
        int result = -1;

        try
        {
            result = mMuxer.addTrack(mediaFormat);

            if ( !enableAudio )
            {
                // With audio disabled the muxer starts as soon as the first track is added, so any
                // later addTrack hits a started muxer and returns -1.
                start();
            }else {
                if ( allTracksAdded() )
                {
                    LogUtils.v(TAG, "allTracksAdded" );
                    start();
                }
            }
        } catch (Exception e)
        {
            LogUtils.v(TAG, e.toString());
        }

        return result;
    }

    protected void start()
    {
        try
        {
            // Guards against a second MediaMuxer.start. mStarted is set before the call, so a
            // start that throws still counts as started.
            if ( mStarted )
            {
                return;
            }
            mStarted = true;
            mMuxer.start();
        } catch (Exception e)
        {
            LogUtils.v(TAG, e.toString());
        }
    }

    protected void stop()
    {
        // Both guards must pass: all tracks finished and the muxer started. Calls made before that
        // return early and do nothing.
        if ( !allTracksFinished() )
        {
            LogUtils.v(TAG, "stop allTracksFinished false return");
            return;
        }

        if ( !mStarted )
        {
            LogUtils.v(TAG, "stop in mStarted != true return");
            return;
        }
        // Cleared before MediaMuxer.stop, so a stop that throws is not tried again, and the
        // completion callback is skipped in that case.
        mStarted = false;

        try
        {
            mMuxer.stop();

            if ( mInterface != null )
            {
                mInterface.onMuxCompleted();
            }
        } catch (Exception e)
        {
            LogUtils.v(TAG, e.toString());
        }
    }

    public interface IGGomaStreamMuxerCore
    {
        public void onMuxCompleted();
    }

    @Override
    public void release()
    {
        LogUtils.v(TAG , "release");
        super.release();
        mMuxer.release();
    }

    @Override
    public boolean isStarted()
    {
        return mStarted;
    }

    @Override
    public void writeSampleData(MediaCodec encoder, boolean isVideo, int trackIndex, int chunkIdx, ByteBuffer encodeData, MediaCodec.BufferInfo bufferInfo)
    {
        // Returns before the base call and without releasing chunkIdx, so the caller keeps
        // ownership of the buffer when the track was never added.
        if ( trackIndex == -1 )
        {
            return;
        }

        super.writeSampleData(encoder, isVideo, trackIndex, chunkIdx, encodeData, bufferInfo);

        if ( (encodeData == null) || (bufferInfo == null) )
        {
            return;
        }

        // Codec-config buffers hold codec setup data rather than frames; MediaMuxer takes that
        // data from the track format given to addTrack, so these buffers are released unwritten.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
        {
            LogUtils.v(TAG , "trackIndex : " + trackIndex + " BUFFER_FLAG_CODEC_CONFIG IN");
            encoder.releaseOutputBuffer(chunkIdx, false);
            return;
        }

        if( bufferInfo.size == 0 )
        {
            encoder.releaseOutputBuffer(chunkIdx, false);
            return;
        }

        if ( (mStarted) && (!vodModeFirstVideoKeyFrameEnable) && (isVideo) )
        {
            // Only video samples can trigger the first write. Until a video key frame arrives,
            // audio samples fall through to the release-and-drop branch below.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 1)
            {
                LogUtils.v(TAG , "vodModeFirstVideoKeyFrameEnable enable");
                vodModeFirstVideoKeyFrameEnable = true;
            }
        }

        if ( (mStarted) && (vodModeFirstVideoKeyFrameEnable) )
        {
            // The encoder's timestamp is replaced with the value from getNextRelativePts for this
            // track before writing, so the muxer receives the rebased timeline.
            bufferInfo.presentationTimeUs = getNextRelativePts(bufferInfo.presentationTimeUs, trackIndex);
            try
            {
                mMuxer.writeSampleData(trackIndex, encodeData, bufferInfo);
                // Every write path that reaches here releases the buffer exactly once after
                // writing; a failed write releases it too.
                encoder.releaseOutputBuffer(chunkIdx, false);
            } catch (Exception e)
            {
                LogUtils.v(TAG, e.toString());
                encoder.releaseOutputBuffer(chunkIdx, false);
            }
        }else {

            LogUtils.v(TAG, "writeSampleData called before muxer started. Ignoring packet. Track index: " + trackIndex + " tracks added: " + mNumTracks + " mStarted : " + mStarted + " key : " + vodModeFirstVideoKeyFrameEnable);

            encoder.releaseOutputBuffer(chunkIdx, false);
        }
    }

    @Override
    public void forceStop()
    {
        stop();
    }
}
