/*
 * Captures the device screen into a video encoder. init builds and starts a GGomaVideoEncoderCore,
 * then points a MediaProjection virtual display at the encoder's input surface, so frames reach
 * the encoder without passing through this class. createMediaProjection must run before init,
 * because init uses the stored result code and intent. startProcessing spawns a worker that drains
 * encoder output every 30 ms until stopProcessing clears the request flag, and pause switches the
 * loop to a one-second idle. On exit the worker drains one last time, releases the encoder and
 * posts the virtual display teardown to the handler made in the constructor.
 */
package lab.ggoma.core;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.StaticHandlerFactory;

import lab.ggoma.config.GGomaConfig;
import lab.ggoma.config.GGomaVideoConfig;
import lab.ggoma.utils.GGomaMediaServiceUtil;

/**
 * 화면을 캡쳐하여 인코딩하는 GGoma Core 클레스
 */
public class GGomaDisplayEncoderCore implements Runnable {
	private static final String TAG = "GGOMA_TAG_Video_" + GGomaDisplayEncoderCore.class.getSimpleName();
	private GGomaVideoEncoderCore mEncoderCore = null;
	private MediaProjection mMediaProjection = null;
	private VirtualDisplay mVirtualDisplay = null;
	private MediaProjectionManager mediaProjectionMgr = null;
	private Intent projectionIntent = null;
	private Handler mHandler = null;
	private Context mContext = null;
	private int mWidth = -1;
	private int mHeight = -1;
	private int projectionResultCode = 0 ;
	private boolean isLiveMode = false;
	private volatile boolean isOnPause = false;

	/**
	 * MediaProjection 를 생성을 위한 파라미터 setup.
	 *
	 * @param projectionMgr MediaProjectionManager
	 * @param resultCode    MediaProjectionManager call back code
	 * @param data          MediaProjectionManager Intent
	 */
	public void createMediaProjection(MediaProjectionManager projectionMgr, int resultCode, Intent data) {
		mediaProjectionMgr = projectionMgr;
		// Keeps a copy of the permission result intent, which virtualDisplayStart reads later.
		projectionIntent = (Intent) data.clone();
		projectionResultCode = resultCode;
	}

	/**
	 * Creates the projection and display only while mVirtualDisplay is null, so repeated calls
	 * return true without rebuilding. The display uses the configured encoder size but the default
	 * screen's density.
	 */
	private boolean virtualDisplayStart() {
		DisplayMetrics metrics;
		WindowManager wm;

		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		if (mVirtualDisplay == null) {
			mediaProjectionMgr = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mMediaProjection = mediaProjectionMgr.getMediaProjection(projectionResultCode, projectionIntent);
			// From targetSdk 34 createVirtualDisplay throws unless a callback is registered first.
			mMediaProjection.registerCallback(new MediaProjection.Callback() {}, mHandler);
			mVirtualDisplay = mMediaProjection.createVirtualDisplay("GGomaScreenSharing", mWidth, mHeight, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mEncoderCore.getInputSurface(), null, null);
			if (mVirtualDisplay != null){
				LogUtils.v(TAG, "VirtualDisplay create flag 16 mWidth  " + mWidth + " mHeight : " + mHeight + " dip" + metrics.densityDpi);
			}else{
				return false;
			}
		}
		return true;
	}

	private void virtualDisplayStop() {
		if (mMediaProjection != null) {
			mMediaProjection.stop();
		}
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
			mVirtualDisplay = null;
		}
	}

	/**
	 * Empty message handler. The Handler built from it only hosts the projection callback and the
	 * posted teardown.
	 */
	private StaticHandlerFactory.IStaticHandler newHandler = new StaticHandlerFactory.IStaticHandler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};


    /**
     * 생성자
     */
    public GGomaDisplayEncoderCore() {
        mHandler = StaticHandlerFactory.create(newHandler);
    }

	/**
	 * 화면 캡처 인코더 init.
	 *
	 * @param config    GGoma Config 정보를 담은 object
	 * @param context   context
	 * @param livemode  livemode 설정
	 * @return init 결과
	 */
	public boolean init(GGomaConfig config, Context context, boolean livemode) {
		try {
			mContext = context;
			isLiveMode = livemode;
			isOnPause = false;
			mThreadReady = false;
			mThreadRunning = false;
			mRecordingRequested = false;

			GGomaVideoConfig videoConfig = config.getVideoConfig();

			//인코딩 설정
			mEncoderCore = new GGomaVideoEncoderCore();
			mEncoderCore.setLiveMode(isLiveMode);
			// The encoder must be initialized and started before the virtual display exists,
			// because the display renders into the encoder's input surface.
			if (!mEncoderCore.init(videoConfig.mWidth, videoConfig.mHeight, videoConfig.mBitRate, "DisplayEncoderCore")) {
				return false;
			}
			mEncoderCore.startEncoder();
			mWidth = videoConfig.mWidth;
			mHeight = videoConfig.mHeight;
			if ( !virtualDisplayStart()){
				return false;
			}
			} catch (Exception e) {
				LogUtils.v(TAG, e.toString());
				return false;
		}
		return true;
	}

	public GGomaEncoderCore getEncodeCore() {
		return mEncoderCore;
	}

	/**
	 * mp4 muxer 세팅
	 *
	 * @param muxer Mp4Muxer
	 */
	public void setMuxer(GGomaMuxer muxer) {
		if (mEncoderCore != null) {
			mEncoderCore.mMuxer = muxer;
		}
	}


	/**
	 * mReadyFence guards the start handshake: prepare waits until run sets mThreadReady, and
	 * mThreadRunning stops a second worker from starting. mRecordingFence holds the worker until
	 * mRecordingRequested turns true.
	 */
	private boolean mThreadReady;
	private final Object mReadyFence = new Object();
	private boolean mThreadRunning;
	private volatile boolean mRecordingRequested;
	private final Object mRecordingFence = new Object();

	/**
	 * 캡처 프로세스 시작
	 */
	public void startProcessing() {
		// The flag is set under the fence before notifying. Because the worker rechecks the flag
		// in a loop, the request still holds if it arrives before the worker begins waiting.
		prepare();
		synchronized (mRecordingFence) {
			mRecordingRequested = true;
			mRecordingFence.notify();
		}
	}

	/**
	 * 인코딩 encoder stop.
	 */
	public void stopProcessing() {
		synchronized (mRecordingFence) {
			// Only clears the flag. The worker sees it on its next pass, within about 30 ms, or
			// one second when paused, and then runs teardown.
			mRecordingRequested = false;
		}
	}

	/**
	 * 인코딩 pause 처리
	 */
	public void pause() {
		isOnPause = true;
		// The local copy makes the null check and the write use the same reference, since run sets
		// mEncoderCore to null during teardown.
		GGomaVideoEncoderCore encoderCore = mEncoderCore;
		if (encoderCore != null) {
			encoderCore.mIspause = true;
		}
	}

	/**
	 * 인코딩 pause 에서 Resume
	 * VideoThread 에서 대기처리 중인 encoder thread resume
	 */
	public void resume() {
		isOnPause = false;
		if (mEncoderCore != null) {
			mEncoderCore.mIspause = false;
		}
	}

	/**
	 * 화면 캡처 Thread 설정
	 */
	private void prepare() {
		synchronized (mReadyFence) {
			if (mThreadRunning) {
				LogUtils.v(TAG, "Video thread running when start requested");
				return;
			}
			mThreadRunning = true;
			Thread t = new Thread(this, "GGomaDisEnc");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			while (!mThreadReady) {
				try {
					mReadyFence.wait();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	@Override
	public void run() {
		synchronized (mReadyFence) {
			mThreadReady = true;
			mReadyFence.notify();
		}

		synchronized (mRecordingFence) {
			while (!mRecordingRequested) {
				try {
					mRecordingFence.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		// Waits one second after recording is requested before the first drain.
		GGomaMediaServiceUtil.sleep(1000);
		if (mEncoderCore != null && mEncoderCore.mEncoder != null) {
			LogUtils.v(TAG, "Begin Video transmission to encoder. encoder : " + mEncoderCore.mEncoder);
		}

		// Each unpaused pass calls drainEncoder(false) and sleeps 30 ms. A paused pass only sleeps
		// one second, so output stays in the encoder until resume.
		while (mRecordingRequested) {
			if (!isOnPause) {
				if (mEncoderCore != null) {
					mEncoderCore.drainEncoder(false);
				}
				GGomaMediaServiceUtil.sleep(30);
			} else {
				GGomaMediaServiceUtil.sleep(1000);
			}
		}
		////////////////////
		// Teardown
		// 비디오 인코딩 종료 처리

		if (mEncoderCore != null) {
			// The only drainEncoder(true) call. It runs once, after the loop, before the encoder
			// is released and dropped.
			mEncoderCore.drainEncoder(true);
			mEncoderCore.release();
			mEncoderCore = null;
		}
		// 스레드 상태값 초기화
		mThreadRunning = false;
		try {
			// VirtualDisplay 정리는 Handler 스레드에서 처리
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					virtualDisplayStop();
				}
			});
		} catch (Exception exception) {
			LogUtils.v(TAG, exception.toString());
		}
	}
}
