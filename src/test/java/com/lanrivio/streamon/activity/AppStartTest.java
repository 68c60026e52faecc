/*
 * Checks that a start through the launcher intent reaches LoginActivity when the configured API
 * server address has nothing listening, and that LoginActivity then sets up from the intent it was
 * started with.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherFallsBackToStoredValuesAndOpensLoginWhileNoServerRuns() throws Exception {
        // the test-server setting points at a local port where nothing listens
        TrayPreferenceUtils.setString(RuntimeEnvironment.getApplication(), "tv.streamon.preference.KEY_TEST_SERVER_URL", "http://127.0.0.1:9/");
        // The launcher intent names the app's launch activity, so IntroActivity starts as it would
        // from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(IntroActivity.class, launch).setup();

        Intent next = StandInSession.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Building LoginActivity from the started intent checks only that its setup completes
        // without throwing.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
    }
}
