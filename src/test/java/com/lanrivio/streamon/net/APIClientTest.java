/*
 * Checks that APIClient.getCommonRequest adds user_id and key only when both the unique id and the
 * session key are stored, while from_app and the version code are present as shown. Preferences
 * persist within the test, so the second call sees both stored values.
 */
package com.lanrivio.streamon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionFieldsGoOnlyWithBothUserAndKey() {
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_UNIQUE_ID", "u1");
        HashMap<String, Object> withoutKey = APIClient.getCommonRequest(context);
        assertFalse(withoutKey.containsKey("user_id"));
        assertFalse(withoutKey.containsKey("key"));
        assertEquals("sglite", withoutKey.get("from_app"));

        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_SESSION_KEY", "s1");
        HashMap<String, Object> signedIn = APIClient.getCommonRequest(context);
        assertEquals("u1", signedIn.get("user_id"));
        assertEquals("s1", signedIn.get("key"));
        assertEquals("31", signedIn.get("app_version_code"));
    }
}
