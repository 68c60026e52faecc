/*
 * Checks that Home, after the sign-in in @Before, fills in the nickname and the profile picture
 * and makes the ad view visible. It also checks that a paid flag stored earlier is overwritten by
 * the server's unpaid answer. The user JSON returned by signIn supplies the number from which the
 * per-user paid preference key is built.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: Home shows the user's nickname and picture, checks the paid state, and shows the ad to a free user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject user;

    @Before
    public void signedIn() throws Exception {
        StandInServers.pointAppAt(app);
        user = StandInSession.signIn(app, "google", "Erin@example.com"); // nickname "Erin", from the email
    }

    @Test
    public void showsUserAndAdToFreeUser() throws Exception {
        // a paid state stored earlier gives way to the server's answer (unpaid)
        String paidKey = "tv.streamon.preference.KEY_PEM" + user.getString("no");
        // Stored as true first, and read back with a default of true, so the final assertFalse
        // fails both if the flag stays true and if it is simply removed.
        TrayPreferenceUtils.setBoolean(app, paidKey, true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView nickname = home.findViewById(R.id.activity_main_nickname);
        ImageView picture = home.findViewById(R.id.activity_main_thumbnail);
        View ad = home.findViewById(R.id.activity_main_adview);
        // The picture counts as loaded only once its bitmap is a different object from this
        // launcher icon bitmap.
        Bitmap layoutIcon = ((BitmapDrawable) app.getDrawable(R.mipmap.ic_launcher)).getBitmap();

        // The three conditions are polled together rather than asserted one by one, so the test
        // does not depend on the order in which they are filled in.
        StandInSession.waitUntil(() -> "Erin".contentEquals(nickname.getText()) && ad.getVisibility() == View.VISIBLE
                && picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != layoutIcon);
        assertFalse(TrayPreferenceUtils.getBoolean(app, paidKey, true));
    }
}
