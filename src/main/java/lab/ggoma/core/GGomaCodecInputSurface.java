/*
 * Wraps a Surface in an EGL14 display, an OpenGL ES 2 context and a window surface, so GL drawing
 * lands in that Surface. eglSetup must run first; makeCurrent then binds the context on the
 * calling thread, setPresentationTime stamps the pending frame and swapBuffers submits it. release
 * tears down the EGL objects, releases the Surface and resets the handles to their EGL "no"
 * values.
 */
package lab.ggoma.core;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.lanrivio.streamon.util.LogUtils;

public class GGomaCodecInputSurface {
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;
    private static final String TAG = "GGOMA_TAG_Video_" + GGomaCodecInputSurface.class.getSimpleName();
    /**
     * Attribute key for the Android recordable extension. It is set to 1 in the config list so the
     * chosen config can render into a surface that a video encoder consumes.
     */
    private static final int EGL_RECORDABLE_ANDROID = 12610;

    public GGomaCodecInputSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * Returns false without creating anything when no Surface was given, or when the display
     * cannot be obtained or initialized. Otherwise it takes the first config matching 8-bit RGB,
     * ES 2 and recordable, and builds the context and window surface from that config.
     */
    public boolean eglSetup() {
        if (mSurface == null) {
            return false;
        }
        mEGLDisplay = EGL14.eglGetDisplay(0);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            LogUtils.e(TAG, "unable to get EGL14 display");
            return false;
        }

        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            LogUtils.e(TAG, "unable to initialize EGL14");
            return false;
        }
        int[] attribList = new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};

        EGLConfig[] configs = new EGLConfig[1];
        int[] numconfig = new int[1];
        EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numconfig, 0);
        LogUtils.v(TAG, "eglCreateContext RGB888+recordable ES2");
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);

        LogUtils.v(TAG, "eglCreateContext");
        int[] attribList2 = new int[]{EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface, attribList2, 0);

        LogUtils.v(TAG, "eglCreateWindowSurface");
        return true;
    }

    /**
     * Unbinds the current context before destroying the surface and context, then terminates the
     * display. The EGL steps are skipped when setup never obtained a display, but the Surface is
     * still released.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }

        mSurface.release();
        mSurface = null;
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(this.mEGLDisplay, this.mEGLSurface, this.mEGLSurface, this.mEGLContext);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(this.mEGLDisplay, this.mEGLSurface);
    }

    /**
     * Timestamp in nanoseconds, applied to the next buffer that swapBuffers sends.
     */
    public void setPresentationTime(long presentationTimeNsec) {
        EGLExt.eglPresentationTimeANDROID(this.mEGLDisplay, this.mEGLSurface, presentationTimeNsec);
    }
}
