/*
 * Checks and requests Android runtime permissions, along with the overlay and write-settings
 * access that is granted from system settings screens. Requests made with an Activity go through
 * TedPermission, which shows its own dialog and reports to a PermissionListener. From a
 * non-Activity context, the record helpers instead launch ScreenRecordPermissionActivity in a new
 * task when something is missing. Boolean results reflect the state at call time, so false means a
 * request or settings screen was started and the real answer comes later.
 */
package com.lanrivio.streamon.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.ScreenRecordPermissionActivity;

public class PermissionUtils {

    private static final String TAG = "GGOMA_TAG_" + PermissionUtils.class.getSimpleName();

    /**
     * Five permissions for screen recording; the storage set below holds only the two storage
     * permissions.
     */
    private static final String[] PERMISSION_RECORD_SCREEN = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS
    };

    private static final String[] PERMISSION_USE_EXTERNAL_STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean requestRecordScreenPermission(Context context, PermissionListener permissionListener) {
        String[] permissions = PERMISSION_RECORD_SCREEN;

        // Captured before any request is made: on a first launch with CAMERA missing this returns
        // false while the dialog is still showing.
        boolean isPermitted = checkPermission(context, permissions);
        // With an Activity the TedPermission flow runs even when everything is already granted,
        // and the listener reports the outcome.
        if ( context instanceof Activity) {
            requestPermission(context, permissionListener, permissions);
        } else {
            if (!isPermitted) {
                Intent intent = new Intent(context, ScreenRecordPermissionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }


        return isPermitted;
    }

    /**
     * Same flow as the screen-record request, limited to RECORD_AUDIO and WRITE_EXTERNAL_STORAGE,
     * and it falls back to the same ScreenRecordPermissionActivity.
     */
    public static boolean requestRecordVoicePermission(Context context, PermissionListener permissionListener) {
        String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO
                , Manifest.permission.WRITE_EXTERNAL_STORAGE };

        boolean isPermitted = checkPermission(context, permissions);
        if( context instanceof Activity) {
            requestPermission( context, permissionListener, permissions);
        } else {
            if ( !isPermitted ) {
                Intent intent = new Intent( context, ScreenRecordPermissionActivity.class);
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        return isPermitted;
    }

    public static void requestExternalStoragePermission(Activity activity, PermissionListener permissionListener) {
        requestPermission(activity, permissionListener, PERMISSION_USE_EXTERNAL_STORAGE);
    }

    /**
     * The denial text comes from R.string.msg_request_permission_alert; check() starts the flow
     * and the result reaches permissionListener.
     */
    public static void requestPermission(Context context, PermissionListener permissionListener, String... permissions) {
        TedPermission.with(context).setPermissionListener(permissionListener)
                .setDeniedMessage(context.getString(R.string.msg_request_permission_alert))
                .setPermissions(permissions).check();
    }

    /**
     * Only reports the current state; never prompts.
     */
    public static boolean checkReadPhoneStatePermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean requestOverlayDrawPermission(Context context) {
        // Below Android 6.0 (API 23) this access is granted at install, so true is returned
        // without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The "package:" URI opens the settings page for this app, and FLAG_ACTIVITY_NEW_TASK
            // allows starting it from a non-Activity context.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If no activity can handle the intent, the failure is only logged and false is still
            // returned.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                LogUtils.d(TAG, "error starting permission intent", e);
            }

            return false;
        }

        return true;
    }


    /**
     * Same pattern as the overlay request, but for the system write-settings page.
     */
    public static boolean requestWriteSettingsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                LogUtils.d(TAG, "error starting permission intent", e);
            }

            return false;
        }

        return true;
    }

    /**
     * Single-permission form; the user's answer arrives in the activity's
     * onRequestPermissionsResult under requestCode.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(activity,
                permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission);

        ActivityCompat.requestPermissions(activity,
                new String[]{permission}, requestCode);

        return false;
    }

    public static boolean requestPermission(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // If any one permission is missing, the whole array is requested again, including those
        // already granted.
        if (!checkPermission(activity, permissions)) {
            ActivityCompat.requestPermissions(activity,
                    permissions, requestCode);

            return false;
        } else {
            return true;
        }
    }


    /**
     * Stops at the first permission not granted: with CAMERA granted and READ_EXTERNAL_STORAGE
     * denied, it logs READ_EXTERNAL_STORAGE and returns false without checking the rest; an empty
     * array returns true.
     */
    public static boolean checkPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.n(TAG, "checkSelfPermission : denied : " + permission);
                return false;
            }
        }

        return true;
    }

}
