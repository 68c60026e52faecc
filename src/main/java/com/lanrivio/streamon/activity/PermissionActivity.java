/*
 * Permission screen whose single button first requires the overlay-draw permission, then calls
 * Utils.login, then asks for the screen-recording permission. Once that permission is granted, the
 * activity replaces itself with MainActivity.
 */
package com.lanrivio.streamon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gun0912.tedpermission.PermissionListener;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.PermissionUtils;
import com.lanrivio.streamon.util.Utils;

import java.util.ArrayList;

public class PermissionActivity extends BaseActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_permission);
    ButterKnife.bind(this);

  }

  @OnClick(R.id.activity_permission_btn)
  public void onClick(View view) {
    // If the overlay permission is not yet available, the click stops here and another tap is
    // needed to continue.
    if (!PermissionUtils.requestOverlayDrawPermission(mAct)) {
      return;
    }

    // The return value of Utils.login is ignored here, so the permission request follows either
    // way.
    Utils.login(this);

    PermissionUtils.requestRecordScreenPermission(mAct, new PermissionListener() {
      @Override
      public void onPermissionGranted() {

        finish();
        startActivity(new Intent(mAct, MainActivity.class));
      }

      // A denial does nothing, leaving the user on this screen to tap again.
      @Override
      public void onPermissionDenied(final ArrayList<String> deniedPermissions) {
      }
    });
  }
}
