/*
 * Tests LoginActivity's Google sign-in under Robolectric without running the Google sign-in
 * screen: the button is clicked, the started intent is captured, and a made-up result is handed
 * back with receiveResult. One test follows a full sign-in through the agreement dialog to
 * PermissionActivity and confirms with the server that the stored session is valid. Another
 * returns a result with no account and expects the login form to stay. A third points the app at a
 * local server that refuses the sign-in and expects the hidden form to come back.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Job 2: Google sign-in from the Login screen to the permission screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String P = "tv.streamon.preference.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandIn() {
        StandInServers.pointAppAt(app);
    }

    @Test
    public void googleSignInThroughAgreementStoresSessionAndOpensPermissionScreen() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup();
        // Building LoginActivity from the intent IntroActivity started gives the login screen the
        // same start the app gives it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, StandInSession.nextStartedActivity()).setup().get();
        Intent signIn = clickGoogle(login);

        // The property is set only while the result is handled and the agreement dialog is
        // awaited; it is cleared in finally so it cannot leak into other tests in this JVM.
        System.setProperty("sign.agreement", "Y");
        try {
            shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                    .putExtra(GoogleSignInApi.EXTRA_ID, "108000000000000000001")
                    .putExtra(GoogleSignInApi.EXTRA_EMAIL, "alice@example.com")
                    .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken("google-alice", "alice@example.com", "Alice")));
            StandInSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        } finally {
            System.clearProperty("sign.agreement");
        }
        WebView page = (WebView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The dialog's custom view is a WebView on the server's agreement page; calling confirm on
        // its "JSInterface" bridge does what the page's own script would do.
        assertEquals(StandInServers.apiUrl() + "/sign/agreement", shadowOf(page).getLastLoadedUrl());
        StandInSession.pageCalls(shadowOf(page).getJavascriptInterface("JSInterface"), "confirm");

        // Confirming completes the sign-in, so PermissionActivity must open and the session
        // preferences must be filled from the server's answer.
        assertEquals(PermissionActivity.class.getName(), StandInSession.nextStartedActivity().getComponent().getClassName());
        assertTrue(Utils.isLogin(app));
        assertEquals("Alice", TrayPreferenceUtils.getString(app, P + "KEY_USER_NAME"));
        assertEquals("google", TrayPreferenceUtils.getString(app, P + "KEY_USER_ACCOUNT_SERVICE_TYPE"));
        assertEquals("alice@example.com", TrayPreferenceUtils.getString(app, P + "KEY_USER_EMAIL_ADDRESS"));
        // the stored session is the server's: it answers for this user
        JSONObject me = StandInSession.post("/api/user/info", "user_id", TrayPreferenceUtils.getString(app, P + "KEY_UNIQUE_ID"),
                "key", TrayPreferenceUtils.getString(app, P + "KEY_SESSION_KEY")).getJSONObject("result");
        assertEquals("Alice", me.getString("nickname"));
    }

    @Test
    public void signInResultWithoutAccountStaysOnLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent signIn = clickGoogle(login);

        // An empty result carries no account; idling the looper runs any posted work, so a wrongly
        // started screen or finish would show in the checks below.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_form).getVisibility());
        assertFalse(Utils.isLogin(app));
    }

    @Test
    public void signInRefusedByTheServerShowsTheFormAgain() throws Exception {
        // a server that hands out the custom token, then refuses the sign-in
        HttpServer refusing = StandInServers.answering("{\"result\":{\"custom_token\":\"google-bob\"}}",
                path -> path.endsWith("/custom_token") ? 200 : 503);
        try {
            // KEY_TEST_SERVER_URL sends the app's calls to this server instead of the shared one;
            // it answers 200 only on paths ending in /custom_token and 503 on all others.
            TrayPreferenceUtils.setString(app, P + "KEY_TEST_SERVER_URL", "http://127.0.0.1:" + refusing.getAddress().getPort());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent signIn = clickGoogle(login);
            shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                    .putExtra(GoogleSignInApi.EXTRA_ID, "108000000000000000002")
                    .putExtra(GoogleSignInApi.EXTRA_EMAIL, "bob@example.com")
                    .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken("google-bob", "bob@example.com", "Bob")));
            // The form is hidden as soon as the result arrives, while the sign-in calls run; the
            // 503 answer must bring it back.
            assertEquals(View.GONE, login.findViewById(R.id.sign_in_form).getVisibility());

            StandInSession.waitUntil(() -> login.findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE);
            assertFalse(Utils.isLogin(app));
        } finally {
            // Stops the server without a grace period, whether or not an assertion failed.
            refusing.stop(0);
        }
    }

    /**
     * The click must start Google's sign-in activity; its intent is returned so the caller can
     * answer it with receiveResult.
     */
    private static Intent clickGoogle(LoginActivity login) throws Exception {
        login.findViewById(R.id.google_sign_in_button).performClick();
        Intent signIn = StandInSession.nextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        return signIn;
    }

    /** A Google ID token as the sign-in screen hands it over: a JWT naming the account. */
    private static String idToken(String sub, String email, String name) throws Exception {
        // Header and claims are base64url without padding or line wraps, joined by dots with a
        // fixed "sig" part, so the token has a JWT's three-part shape but no real signature.
        String claims = new JSONObject().put("sub", sub).put("email", email).put("name", name)
                .put("email_verified", true).toString();
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes("UTF-8"), flags) + "."
                + Base64.encodeToString(claims.getBytes("UTF-8"), flags) + ".sig";
    }
}
