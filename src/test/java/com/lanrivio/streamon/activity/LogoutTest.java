/*
 * Drives logout twice in one test, first from MainActivity's logout view and then from
 * SettingActivity's Google login row, with a new sign-in before each. Both paths share
 * confirmAndWaitForLogin and assertSessionEnded. confirmAndWaitForLogin waits for the AlertDialog,
 * presses its positive button, and expects LoginActivity to be started while the current activity
 * finishes. assertSessionEnded checks that the local login flag is cleared and that the server
 * rejects the old id and key. Each check uses the user JSON returned by the signIn just before it,
 * so the second signIn must follow the first check.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: log out from Home and from Settings. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logoutFromHomeAndFromSettingsEndsTheSession() throws Exception {
        // Called before signIn and before any activity is built, so everything after it is set up
        // from StandInServers.
        StandInServers.pointAppAt(app);

        JSONObject user = StandInSession.signIn(app, "google", "home-logout@example.com");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.activity_main_logout).performClick();
        confirmAndWaitForLogin(home);
        assertSessionEnded(user);

        user = StandInSession.signIn(app, "google", "settings-logout@example.com");
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.f_setting_google_login).performClick();
        confirmAndWaitForLogin(settings);
        assertSessionEnded(user);
    }

    private void confirmAndWaitForLogin(Activity activity) throws Exception {
        StandInSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the polling lambda below store the Intent, since a lambda may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the value is kept in the array
        // rather than read a second time.
        StandInSession.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void assertSessionEnded(JSONObject user) throws Exception {
        assertFalse(Utils.isLogin(app));
        // the stand-in no longer knows the old session key
        assertEquals(401, StandInSession.post("/api/user/info", "user_id", user.getString("id"),
                "key", user.getString("key")).getInt("code"));
    }
}
