/*
 * Runs one worker thread that owns the encoder's input surface and GL context. startProcessing
 * starts that thread and blocks until run signals mReadyFence; stopProcessing only clears a
 * volatile flag that the loop checks about every 33 ms. The image and flag setters store values in
 * volatile fields, and the loop reads them on every pass to choose what to draw and whether the
 * encoder is paused. init must come first, because run works on the encoder that init created.
 * When the loop ends, run drains the encoder, deletes its GL objects, releases the surface and
 * encoder, and clears the running flags under the fence.
 */
package lab.ggoma.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.lanrivio.streamon.util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import lab.ggoma.config.GGomaConfig;
import lab.ggoma.config.GGomaVideoConfig;
import lab.ggoma.utils.GGomaMediaServiceUtil;

/**
 * The second video path of a live broadcast. While the intro image is shown or the broadcast is
 * paused, it draws that image with GL into its own H.264 encoder, whose frames go to the same
 * listener as the screen capture. The rest of the time it draws nothing and its encoder is
 * paused. With no image set, a black frame is drawn.
 */
public class GGomaGLSurfaceEncoderCore implements Runnable {
    private static final String TAG = "GGOMA_TAG_Video_" + GGomaGLSurfaceEncoderCore.class.getSimpleName();

    // About 30 frames a second, the encoder's frame rate.
    private static final long FRAME_INTERVAL_MS = 33;

    /**
     * No transform matrix is applied, so positions must already be in clip space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    /**
     * sTexture is set to texture unit 0 in drawImage.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // A full-screen triangle strip; the bitmap's first row is at the top.
    private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Vertices run bottom-left, bottom-right, top-left, top-right, and t is flipped against y:
     * (-1,-1) gets (0,1) and (-1,1) gets (0,0).
     */
    private static final float[] QUAD_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * Created in init; run works on a local copy and sets this to null after releasing that copy.
     */
    private GGomaVideoEncoderCore mEncoderCore = null;
    /**
     * Stays -1 until init, and fitToVideo leaves bitmaps unscaled while the size is not positive.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    /**
     * Written by caller threads and read by the GL thread on every pass, hence volatile.
     */
    private volatile Bitmap mPauseImage = null;
    private volatile Bitmap mIntroImage = null;
    private volatile boolean mShowIntro = false;
    private volatile boolean mIsPause = false;

    /**
     * Guarded by mReadyFence together with mThreadRunning.
     */
    private boolean mThreadReady;
    private final Object mReadyFence = new Object();
    private boolean mThreadRunning;
    private volatile boolean mRecordingRequested;

    // GL state, used only on the encoder thread.
    private int mProgram = 0;
    private int mTextureId = 0;
    /**
     * Checked by reference, so a bitmap is uploaded only when a different object appears; pixels
     * changed in place on the same object are not uploaded again.
     */
    private Bitmap mUploadedImage = null;
    private FloatBuffer mPositions;
    private FloatBuffer mTexCoords;

    public GGomaGLSurfaceEncoderCore() {
    }

    /**
     * Sets up and starts an encoder of the configured size and bit rate.
     */
    public boolean init(GGomaConfig config, Context context, boolean livemode) {
        try {
            // Resetting these lets init run again after an earlier stop.
            mThreadReady = false;
            mThreadRunning = false;
            mRecordingRequested = false;
            mShowIntro = false;
            mIsPause = false;

            GGomaVideoConfig videoConfig = config.getVideoConfig();
            mWidth = videoConfig.mWidth;
            mHeight = videoConfig.mHeight;

            mEncoderCore = new GGomaVideoEncoderCore();
            mEncoderCore.setLiveMode(livemode);
            if (!mEncoderCore.init(mWidth, mHeight, videoConfig.mBitRate, "GLSurfaceEncoderCore")) {
                return false;
            }
            mEncoderCore.startEncoder();
            // Nothing is drawn until an image is to be shown.
            mEncoderCore.mIspause = true;
        } catch (Exception e) {
            LogUtils.v(TAG, e.toString());
            return false;
        }
        return true;
    }

    public GGomaEncoderCore getEncodeCore() {
        return mEncoderCore;
    }

    public void startProcessing() {
        synchronized (mReadyFence) {
            // A second start while the thread is alive is ignored.
            if (mThreadRunning) {
                LogUtils.v(TAG, "GL thread running when start requested");
                return;
            }
            mThreadRunning = true;
            // Set before the thread starts, so run's loop does not exit on its first check.
            mRecordingRequested = true;
            Thread t = new Thread(this, "GGomaGLEnc");
            t.start();
            // wait releases the monitor so run can enter the fence and notify; the loop guards
            // against spurious wakeups.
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
     * Does not wait: the thread ends the stream and releases the encoder on its own.
     */
    public void stopProcessing() {
        // The loop sees this within one pass, about 33 ms plus any draw and drain time.
        mRecordingRequested = false;
    }

    public void showIntoImage(boolean show) {
        mShowIntro = show;
    }

    public void pauseImageChange(Bitmap bitmap) {
        // Scaling happens on the caller's thread, so the GL thread only has to upload the result.
        mPauseImage = fitToVideo(bitmap);
    }

    public void introImageChange(Bitmap bitmap) {
        mIntroImage = fitToVideo(bitmap);
    }

    public void introImageDelete() {
        mIntroImage = null;
    }

    public void pause() {
        mIsPause = true;
    }

    public void resume() {
        mIsPause = false;
    }

    /**
     * Returns the input unchanged before init has set a size, or when scaling yields null.
     */
    private Bitmap fitToVideo(Bitmap bitmap) {
        if (bitmap == null || mWidth <= 0 || mHeight <= 0) {
            return bitmap;
        }
        Bitmap fitted = GGomaMediaServiceUtil.scaleCropToFit(bitmap, mWidth, mHeight);
        return fitted != null ? fitted : bitmap;
    }

    @Override
    public void run() {
        synchronized (mReadyFence) {
            mThreadReady = true;
            mReadyFence.notify();
        }

        GGomaVideoEncoderCore encoderCore = mEncoderCore;
        GGomaCodecInputSurface inputSurface = null;
        if (encoderCore != null) {
            inputSurface = encoderCore.getGGomaCodecInputSurface();
            if (inputSurface != null) {
                try {
                    // Binds the GL context to this thread; every later GLES20 call depends on it,
                    // so setup, drawing and deletion all stay on this thread.
                    inputSurface.makeCurrent();
                    setupGl();
                } catch (Exception e) {
                    LogUtils.e(TAG, "GL setup : " + e.toString());
                    // With no surface, the loop still drains the encoder and toggles its pause
                    // flag but never draws.
                    inputSurface = null;
                }
            } else {
                LogUtils.e(TAG, "no input surface, nothing will be drawn");
            }
        }

        while (mRecordingRequested) {
            if (encoderCore != null) {
                // The pause image wins over the intro image when both apply.
                boolean show = mIsPause || mShowIntro;
                if (show && inputSurface != null) {
                    try {
                        drawImage(mIsPause ? mPauseImage : mIntroImage);
                        // The timestamp comes from System.nanoTime, read just before swapBuffers
                        // submits the frame.
                        inputSurface.setPresentationTime(System.nanoTime());
                        inputSurface.swapBuffers();
                    } catch (Exception e) {
                        LogUtils.v(TAG, "draw : " + e.toString());
                    }
                }
                // Set after the draw on the same pass, so the encoder is unpaused only while
                // frames are being drawn.
                encoderCore.mIspause = !show;
                // A non-blocking drain on each pass passes any ready output on.
                encoderCore.drainEncoder(false);
            }
            // The sleep paces the loop, so the frame rate stays at or below about 30 per second,
            // since drawing adds to each pass.
            GGomaMediaServiceUtil.sleep(FRAME_INTERVAL_MS);
        }

        // Teardown
        if (encoderCore != null) {
            encoderCore.drainEncoder(true);
            if (inputSurface != null) {
                try {
                    // These deletes need the context to still be current, so they run before
                    // inputSurface.release.
                    if (mTextureId != 0) {
                        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
                    }
                    if (mProgram != 0) {
                        GLES20.glDeleteProgram(mProgram);
                    }
                } catch (Exception e) {
                    LogUtils.v(TAG, e.toString());
                }
                mTextureId = 0;
                mProgram = 0;
                mUploadedImage = null;
                inputSurface.release();
            }
            encoderCore.release();
        }
        // The field is cleared only if it still holds this thread's encoder.
        if (mEncoderCore == encoderCore) {
            mEncoderCore = null;
        }
        // Both flags are cleared under the fence, so startProcessing sees them change together.
        synchronized (mReadyFence) {
            mThreadRunning = false;
            mThreadReady = false;
        }
    }

    private void setupGl() {
        // loadShader only logs a compile failure, so the program is linked either way.
        mProgram = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        mPositions = toFloatBuffer(QUAD_POSITIONS);
        mTexCoords = toFloatBuffer(QUAD_TEX_COORDS);
        // The viewport matches the encoder size, and bitmaps scaled by fitToVideo to that size
        // fill it exactly.
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    private void drawImage(Bitmap image) {
        // Clearing first means a null or recycled image still produces a black frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (image == null || image.isRecycled()) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        if (image != mUploadedImage) {
            // Level 0, with the internal format and type taken from the bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
            mUploadedImage = image;
        }
        GLES20.glUseProgram(mProgram);
        // Attribute locations are looked up on every frame rather than stored.
        int positionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositions);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        // Four strip vertices make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            LogUtils.e(TAG, "shader compile failed : " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // Four bytes per float, in a direct buffer with native byte order so GL can read the
        // memory; position(0) makes GL start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
