/*
 * Walks PermissionActivity's single button through two stages. Without the draw-over-apps
 * permission, the button starts the system overlay settings screen and the activity stays open.
 * Once ShadowSettings reports that permission, the button starts TedPermissionActivity for the
 * runtime permissions. The test builds that activity from the captured intent, grants everything
 * it requested, and feeds a granted result back. PermissionActivity is then expected to start
 * MainActivity and finish.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Job 4: the permission screen asks for drawing over apps, then the runtime permissions, then opens Home. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        StandInServers.pointAppAt(app);
        StandInSession.signIn(app, "google", "dave@example.com");
    }

    @Test
    public void overlayThenRuntimePermissionsOpenHome() throws Exception {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        screen.findViewById(R.id.activity_permission_btn).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, StandInSession.nextStartedActivity().getAction());
        // The screen stays open so that the same button can be pressed again after the overlay
        // grant.
        assertFalse(screen.isFinishing());

        // Without this, the second click would take the overlay branch again instead of asking for
        // runtime permissions.
        ShadowSettings.setCanDrawOverlays(true);
        screen.findViewById(R.id.activity_permission_btn).performClick();
        Intent ask = StandInSession.nextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        TedPermissionActivity dialog = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        // Grants in the shadow application as well as reporting GRANTED below, so a later
        // permission check agrees with the result that is passed in.
        shadowOf(app).grantPermissions(asked);
        // One PERMISSION_GRANTED entry per requested permission, in the same order; for example,
        // four permissions asked give four entries.
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Called directly, because Robolectric does not deliver permission results to the activity
        // on its own.
        dialog.onRequestPermissionsResult(request.requestCode, asked, granted);

        assertEquals(MainActivity.class.getName(), StandInSession.nextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
