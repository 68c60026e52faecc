/*
 * Runs IntroActivity against the local API server and checks which values it stores from the
 * /api/intro answer and which screen it routes to. The first test expects the values the server
 * answers by default and then signs in to show the route changes to MainActivity. The second sets
 * a system property that the server, running in this same JVM, uses as its minimum version, and
 * checks that the app shows an update dialog and stays put.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start screen asks /api/intro, stores its values and routes. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private static final String P = "tv.streamon.preference.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandIn() {
        StandInServers.pointAppAt(app);
    }

    @Test
    public void storesLimitAndVersionThenOpensLoginOrHome() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup();
        // Routing happens only after the intro answer is handled, so once the next activity
        // appears the stored values can be checked.
        assertEquals(LoginActivity.class.getName(), StandInSession.nextStartedActivity().getComponent().getClassName());
        assertEquals("3600", TrayPreferenceUtils.getString(app, P + "KEY_LIMIT_BROADCAST_TIME"));
        assertEquals(1, TrayPreferenceUtils.getInt(app, P + "KEY_MIN_VERSION_CODE", -1));
        assertEquals(31, TrayPreferenceUtils.getInt(app, P + "KEY_UPDATE_NEW_VERSION_CODE", -1));
        assertEquals("1.2.9", TrayPreferenceUtils.getString(app, P + "KEY_UPDATE_NEW_VERSION_NAME"));

        // signIn writes the session preferences, so a second IntroActivity must route to
        // MainActivity instead of LoginActivity.
        StandInSession.signIn(app, "google", "carol@example.com");
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(MainActivity.class.getName(), StandInSession.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void minimumVersionAboveInstalledShowsUpdateDialogAndStays() throws Exception {
        // The raised minimum applies to this test only; the finally block clears the property so
        // later tests in the JVM get the default answer of 1.
        System.setProperty("intro.min_version", "32");
        try {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            StandInSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1.2.9"));
            assertEquals(32, TrayPreferenceUtils.getInt(app, P + "KEY_MIN_VERSION_CODE", -1));
            // No screen may be started and the intro must not finish: the update dialog keeps the
            // user here.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(intro.isFinishing());
        } finally {
            System.clearProperty("intro.min_version");
        }
    }
}
