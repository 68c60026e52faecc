// Stand-in for com.gun0912.tedpermission.TedPermissionActivity (TedPermission 2.x, not served here): a
// content-less activity that asks for the missing permissions (ActivityCompat.requestPermissions), tells the
// listener held statically by start() the outcome (a permission is denied when its grant result is not
// PERMISSION_GRANTED; the denied message, if any, is shown as a Toast first), and finishes.
// Manifest: <activity android:name="com.gun0912.tedpermission.TedPermissionActivity"
//     android:theme="@android:style/Theme.Translucent.NoTitleBar" android:exported="false"/>
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class TedPermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_DENIED_MESSAGE = "denied_message";
    private static final int REQUEST_CODE = 10;

    private static PermissionListener sListener;

    static void start(Context context, String[] permissions, CharSequence deniedMessage,
                      PermissionListener listener) {
        sListener = listener;
        Intent intent = new Intent(context, TedPermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_DENIED_MESSAGE, deniedMessage);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the request is open: its answer still comes to onRequestPermissionsResult.
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        ArrayList<String> missing = TedPermission.deniedPermissions(this, permissions);
        if (missing.isEmpty()) {
            report(missing);
            return;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        if (permissions.length == 0) {
            // The request was interrupted: whatever is still missing counts as denied.
            denied = TedPermission.deniedPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS));
        }
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (!denied.isEmpty()) {
            CharSequence deniedMessage = getIntent().getCharSequenceExtra(EXTRA_DENIED_MESSAGE);
            if (!TextUtils.isEmpty(deniedMessage)) {
                Toast.makeText(this, deniedMessage, Toast.LENGTH_LONG).show();
            }
        }
        report(denied);
    }

    private void report(ArrayList<String> denied) {
        PermissionListener listener = sListener;
        sListener = null;
        finish();
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
