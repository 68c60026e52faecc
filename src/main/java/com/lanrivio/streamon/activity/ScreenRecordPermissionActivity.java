/*
 * Activity with no content view that asks only for the screen-recording permission and finishes
 * whatever the outcome: a grant, a denial, and a permission result delivered to
 * onRequestPermissionsResult each call finish. It extends the plain platform Activity rather than
 * BaseActivity.
 */
package com.lanrivio.streamon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.PermissionUtils;

import java.util.ArrayList;

/**
 * 화면 녹화 권한만 요청하고, 결과와 상관없이 종료되는 Activity
 */
public class ScreenRecordPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = "GGOMA_TAG_" + ScreenRecordPermissionActivity.class.getSimpleName();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtils.d(TAG, "onCreate");
    // Removes the title bar; the platform requires this request before any content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    PermissionUtils.requestRecordScreenPermission(this, new PermissionListener() {
      @Override
      public void onPermissionGranted() {
        LogUtils.d(TAG, "onPermissionGranted");

        finish();
      }

      @Override
      public void onPermissionDenied(final ArrayList<String> deniedPermissions) {
        LogUtils.d(TAG, "onPermissionDenied");
        finish();
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
      final String[] permissions,
      final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    LogUtils.d(TAG, "onRequestPermissionsResult");

    // Finishing here as well means the activity closes even when the result arrives through this
    // platform callback.
    finish();
  }
}
