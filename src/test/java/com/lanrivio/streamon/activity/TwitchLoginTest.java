/*
 * Exercises Twitch sign-in from LoginActivity, which finishes and passes the sign-in URL to
 * TwitchLoginWebViewActivty in the "sb" extra. The page activity loads that URL, keeps Twitch
 * pages inside its WebView, and sends other hosts to the browser. The test then does what the
 * page's script would: it reads the JSON embedded in the page and passes it to the bridge's
 * resultJSON. On success, Home opens, the service type, user name and session are stored, and the
 * server has the Twitch id tied to that session. When the server cannot be reached, a failure
 * toast appears and nothing is started, finished or signed in.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Job 3: Twitch sign-in through the app server's sign-in page to Home. */
@RunWith(RobolectricTestRunner.class)
public class TwitchLoginTest {
    /**
     * Prefix shared by every preference key that the tests read or write.
     */
    private static final String P = "tv.streamon.preference.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandIn() {
        StandInServers.pointAppAt(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void twitchPageResultSignsInAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.twitch_sign_in_button).performClick();
        Intent toTwitch = StandInSession.nextStartedActivity();
        assertTrue(login.isFinishing());
        // The prefix check confirms that the URL targets the server's oauth_gogo path and carries
        // a query string.
        String url = toTwitch.getStringExtra("sb");
        assertTrue(url, url.startsWith(StandInServers.apiUrl() + "/twitch/oauth_gogo?"));

        TwitchLoginWebViewActivty twitch = Robolectric.buildActivity(TwitchLoginWebViewActivty.class, toTwitch).setup().get();
        WebView web = twitch.findViewById(R.id.webview_twitch);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Twitch's pages load here, beside the bridge; a link to another site opens in the browser
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://id.twitch.tv/oauth2/authorize");
        // A Twitch host is loaded inside this WebView, so it becomes the last loaded URL.
        assertEquals("https://id.twitch.tv/oauth2/authorize", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/help");
        // The URL is unchanged because the foreign link was not loaded here; it went out as the
        // ACTION_VIEW intent checked next.
        assertEquals("https://id.twitch.tv/oauth2/authorize", shadowOf(web).getLastLoadedUrl());
        Intent browser = StandInSession.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/help", browser.getDataString());
        // The page JSON is kept in a variable so the same value can be compared with the server's
        // record below.
        String json = pageResult(url);
        StandInSession.pageCalls(shadowOf(web).getJavascriptInterface("JSInterface"), "resultJSON", "success", json);

        assertEquals(MainActivity.class.getName(), StandInSession.nextStartedActivity().getComponent().getClassName());
        assertEquals("twitch", TrayPreferenceUtils.getString(app, P + "KEY_USER_ACCOUNT_SERVICE_TYPE"));
        assertEquals("streamon_tester", TrayPreferenceUtils.getString(app, P + "KEY_USER_NAME"));
        // the server joined the Twitch account to the session the app stored
        JSONObject info = StandInSession.post("/api/user/get_twitch_info", "user_id", TrayPreferenceUtils.getString(app, P + "KEY_UNIQUE_ID"),
                "key", TrayPreferenceUtils.getString(app, P + "KEY_SESSION_KEY")).getJSONObject("result");
        // The Twitch id in the page JSON must equal the one the server returns for the stored user
        // id and session key, which shows the account was attached to that session.
        assertEquals(new JSONObject(json).getInt("id"), info.getInt("id"));
    }

    @Test
    public void signInThatCannotReachTheServerStaysOnThePage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.twitch_sign_in_button).performClick();
        Intent toTwitch = StandInSession.nextStartedActivity();
        String json = pageResult(toTwitch.getStringExtra("sb"));
        // Set after the sign-in URL was read and the page fetched, and before the page activity is
        // built, so only the work that follows sees the unreachable address.
        TrayPreferenceUtils.setString(app, P + "KEY_TEST_SERVER_URL", "http://127.0.0.1:1"); // nothing listens there

        TwitchLoginWebViewActivty twitch = Robolectric.buildActivity(TwitchLoginWebViewActivty.class, toTwitch).setup().get();
        WebView web = twitch.findViewById(R.id.webview_twitch);
        StandInSession.pageCalls(shadowOf(web).getJavascriptInterface("JSInterface"), "resultJSON", "success", json);

        StandInSession.waitUntil(() -> app.getString(R.string.msg_Failure).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(twitch.isFinishing());
        assertFalse(Utils.isLogin(app));
    }

    /** What the sign-in page's script hands to the bridge. */
    private static String pageResult(String url) throws Exception {
        String page = new String(StandInSession.get(url), StandardCharsets.UTF_8);
        String marker = "<script type=\"application/json\" id=\"result\">";
        // indexOf finds the first closing script tag, so the result script must come before any
        // other script block on the page.
        return page.substring(page.indexOf(marker) + marker.length(), page.indexOf("</script>"));
    }
}
