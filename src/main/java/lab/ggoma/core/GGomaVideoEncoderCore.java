/*
 * Sets up an H.264 MediaCodec encoder that takes its frames from an input Surface instead of byte
 * buffers, and builds on the shared GGomaEncoderCore fields. init configures the codec and creates
 * the surface, which must happen between configure and start. startEncoder then starts the codec.
 * getGGomaCodecInputSurface lazily wraps the surface in an EGL-backed GGomaCodecInputSurface so
 * frames can be drawn into it.
 */
package lab.ggoma.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.lanrivio.streamon.util.LogUtils;

public class GGomaVideoEncoderCore extends GGomaEncoderCore {

    private static final String TAG = "GGOMA_TAG_Video_" + GGomaVideoEncoderCore.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc"; 	// H.264 Advanced Video

    private Surface     mInputSurface = null;
    private GGomaCodecInputSurface mGGomaCodecInputSurface = null;

    private static final int FRAME_RATE = 30; 				// 30fps
    /**
     * With 30 fps and a 1-second interval the encoder emits a key frame about every 30 frames.
     */
    private static final int IFRAME_INTERVAL = 1; 			// 1.seconds between I-frames

    public boolean init(int width, int height, int bitRate, String identityName)
    {
        try
        {
            mIdentityName = identityName;

            mBufferInfo = new MediaCodec.BufferInfo();

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

            // COLOR_FormatSurface tells the codec that input comes through createInputSurface
            // rather than through input buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

            LogUtils.v(TAG ,"\n\n\ncreateEncoderByType: " + format + "\n\n\n" );

            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // createInputSurface is only valid after configure and before start, which is why it
            // is called here rather than in startEncoder.
            mInputSurface = mEncoder.createInputSurface();
        } catch (Exception e)
        {
            LogUtils.v(TAG, e.toString());
            // Any failure while building the format, creating, configuring or making the surface
            // makes init return false, leaving mEncoder possibly null.
            return false;
        }

        Bundle params = new Bundle();
        // Asks the codec for an immediate sync frame so that the first output can serve as the key
        // frame the muxer waits for.
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mEncoder.setParameters(params); 					// request I-Frame

        // -1 marks the track as not yet added to a muxer; the shared state is reset so a fresh
        // init starts from no frames and no codec config seen.
        mTrackIndex = -1;
        videoFrameCount = 0;
        isVideokeyFrameOut = false;
        mIsCodecConfigInit = false;

        LogUtils.v(TAG ,"\n\n\nformat: 16843013\n\n\n");

        return true;
    }

    @Override
    protected boolean isSurfaceInputEncoder()
    {
        return true;
    }

    public void startEncoder()
    {
        if ( mEncoder != null)
        {
            // The run flag is set before the codec starts, and nothing happens when init failed
            // and left mEncoder null.
            mIsEnCoderRun = true;
            mEncoder.start();
        }
    }

    public GGomaCodecInputSurface getGGomaCodecInputSurface()
    {
        try
        {
            if ( mInputSurface == null )
            {
                mInputSurface = mEncoder.createInputSurface();
            }

            if ( mGGomaCodecInputSurface == null )
            {
                mGGomaCodecInputSurface = new GGomaCodecInputSurface(mInputSurface);
                // If EGL setup fails the wrapper is discarded, so the next call builds a new one
                // instead of returning a broken surface.
                if ( !mGGomaCodecInputSurface.eglSetup() )
                {
                    mGGomaCodecInputSurface = null;
                    return null;
                }
            }
        } catch (Exception e)
        {
            LogUtils.e(TAG, e.toString());
            return null;
        }

        return mGGomaCodecInputSurface;
    }

    public Surface getInputSurface()
    {
        return mInputSurface;
    }


    public MediaCodec getMediaCodec()
    {
        return mEncoder;
    }
}
