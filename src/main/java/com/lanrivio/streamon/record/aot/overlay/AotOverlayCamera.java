package com.lanrivio.streamon.record.aot.overlay;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanrivio.streamon.util.DeviceUtils;

import lab.ggoma.service.GGomaMediaService;

/**
 * Floating window with the front camera preview and a close button in its top right corner.
 * The camera is opened by show() and released by hide().
 */
public class AotOverlayCamera {

    private static final String TAG = "GGOMA_TAG_" + AotOverlayCamera.class.getSimpleName();

    /**
     * The same camera id Utils.checkCameraOpenAvailable() opened.
     */
    private static final int CAMERA_ID = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private WindowManager mWindowManager;
    private FrameLayout mLayoutContainer;
    private WindowManager.LayoutParams wmLayoutParams;
    private AotOverlayManager.AotOverlayCallback overlayCallback;
    private Camera mCamera;

    public AotOverlayCamera(GGomaMediaService service, WindowManager wm, AotOverlayManager.AotOverlayCallback callback) {
        mWindowManager = wm;
        overlayCallback = callback;

        mLayoutContainer = new FrameLayout(service);
        SurfaceView surfaceView = new SurfaceView(service);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mCamera == null) return;
                try {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mCamera != null) mCamera.stopPreview();
            }
        });
        mLayoutContainer.addView(surfaceView);

        ImageView btnClose = new ImageView(service);
        btnClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayCallback != null) {
                    overlayCallback.onRemoveCamera(AotOverlayCamera.this);
                } else {
                    hide();
                }
            }
        });
        mLayoutContainer.addView(btnClose, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        // Same window type split as the other overlays; 120 x 160 dp, not focusable so keys stay
        // with the app below.
        int overlayType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        int width = DeviceUtils.dpToPx(service, 120);
        int height = DeviceUtils.dpToPx(service, 160);
        wmLayoutParams = new WindowManager.LayoutParams(width, height, overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        wmLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    }

    /**
     * Opens the camera and adds the window. Failures are logged; the window is still added when
     * only the camera fails, so it can be closed.
     */
    public void show() {
        if (mWindowManager == null) return;
        try {
            mCamera = Camera.open(CAMERA_ID);
            // Front camera preview rotation for the current display rotation (mirrored).
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(CAMERA_ID, info);
            int degrees = mWindowManager.getDefaultDisplay().getRotation() * 90;
            mCamera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        try {
            mWindowManager.addView(mLayoutContainer, wmLayoutParams);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Releases the camera and removes the window; this instance cannot be shown again.
     */
    public void hide() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mLayoutContainer != null) {
            try {
                mWindowManager.removeViewImmediate(mLayoutContainer);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            mLayoutContainer = null;
        }
    }
}
