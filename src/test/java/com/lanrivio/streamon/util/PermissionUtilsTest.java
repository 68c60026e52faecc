/*
 * Checks PermissionUtils' two outcomes. With permissions missing, it returns false without calling
 * the listener and starts a request screen. With all permissions granted, it returns true and
 * calls onPermissionGranted at once without starting anything. The request screen depends on the
 * context: from an Activity it is TedPermission's own activity, and from the Application, as a
 * service would call it, it is ScreenRecordPermissionActivity.
 */
package com.lanrivio.streamon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gun0912.tedpermission.PermissionListener;
import com.lanrivio.streamon.activity.ScreenRecordPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    /**
     * Count of onPermissionGranted calls; each test gets a fresh instance, so it starts at zero.
     */
    private int granted;

    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            granted++;
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    @Test
    public void missingPermissionsAreAskedForFromActivityOrService() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(PermissionUtils.requestRecordScreenPermission(activity, listener));
        assertEquals(0, granted);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertTrue(asked.getComponent().getClassName().endsWith("TedPermissionActivity"));

        assertFalse(PermissionUtils.requestRecordVoicePermission(app, listener));
        // Started on the application, so it is read from the application's shadow rather than the
        // activity's.
        Intent fromService = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenRecordPermissionActivity.class.getName(), fromService.getComponent().getClassName());
    }

    @Test
    public void grantedPermissionsReachTheListenerAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With these five granted on the application, requestRecordScreenPermission finds nothing
        // to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);

        assertTrue(PermissionUtils.requestRecordScreenPermission(activity, listener));
        assertEquals(1, granted);
        // No request screen was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
