/*
 * Exercises SettingActivity's rows after a sign-in done by open, which must run before click, text
 * or toast because all three use the settings field. click performs a click and then idles so the
 * next click is accepted. text reads a TextView's label, and toast polls until the latest toast
 * matches a string resource. The tests cover the version, open-source and permission rows, and
 * linking a device Google account to a Twitch user followed by the YouTube detail screen. They
 * also cover Twitch sign-in, choosing an RTMP server, entering a stream key, signing out, and
 * uploading and resetting the pause image.
 */
package com.lanrivio.streamon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.activity.SettingActivity;
import com.lanrivio.streamon.activity.TwitchLoginWebViewActivty;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;
import com.lanrivio.streamon.widget.GProgressDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Job 10: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private static final String P = "tv.streamon.preference.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and replaced in the Twitch test when SettingActivity is rebuilt from the
     * returned intent; it is null until open runs.
     */
    private SettingActivity settings;

    private void open(String service, String email) throws Exception {
        StandInServers.pointAppAt(app);
        StandInSession.signIn(app, service, email);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void click(int id) throws Exception {
        settings.findViewById(id).performClick();
        StandInSession.idle(); // the view takes clicks again once the looper ran
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void toast(int message) throws Exception {
        String expected = app.getString(message);
        // Polls rather than asserting at once, and compares only against the latest toast.
        StandInSession.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void versionRowOpenSourceListAndPermissionPage() throws Exception {
        open("google", "rows@example.com");
        // Only the leading app-version label is checked, not the version number after it.
        assertTrue(text(R.id.f_setting_version).startsWith(app.getString(R.string.setting_app_version)));
        click(R.id.f_setting_version);
        // With no newer version code stored, the row only shows the latest-version toast.
        toast(R.string.latest_version);
        // the intro stored a newer version: the row opens the store
        TrayPreferenceUtils.setInt(app, P + "KEY_UPDATE_NEW_VERSION_CODE", DeviceUtils.getVersionCode(app) + 1);
        click(R.id.f_setting_version);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()),
                shadowOf(settings).getNextStartedActivity().getData());

        click(R.id.f_setting_open_source);
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.opensource_list), list.getContentView().getText().toString());

        click(R.id.f_setting_permission);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.service.example/n_web/app_permission", page.getDataString());
    }

    @Test
    public void twitchAccountLinksAGoogleAccountThenOpensYouTubeDetails() throws Exception {
        StandInServers.pointLiveAt(app); // with the YouTube Data API's address
        shadowOf(AccountManager.get(app)).addAccount(new Account("linked@gmail.com", "com.google")); // on the device
        open("twitch", "linker@twitch.example");
        assertEquals(app.getString(R.string.setting_youtube_signin), text(R.id.f_setting_youtube_setup_title));
        click(R.id.f_setting_youtube_setup);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());

        // receiveResult answers the very intent that was captured, so the result goes back to the
        // request that started the picker.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "linked@gmail.com"));
        // Polled because the subtitle changes only after the account result is handled; the name
        // is also stored under the non-Google extra YouTube account key.
        StandInSession.waitUntil(() -> text(R.id.f_setting_youtube_setup_subtitle).equals("linked@gmail.com"));
        assertEquals("linked@gmail.com", TrayPreferenceUtils.getString(app, P + "KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT"));
        assertEquals(app.getString(R.string.setting_youtube_detail_setting), text(R.id.f_setting_youtube_setup_title));

        // now the row opens the YouTube details of the linked account's channel
        click(R.id.f_setting_youtube_setup);
        // Looked up by the fragment's class name in the framework FragmentManager, not the support
        // manager used later.
        PreferenceFragment details = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag(SettingYoutubeDetailFragment.class.getName());
        CheckBoxPreference live = (CheckBoxPreference) details.findPreference(app.getString(R.string.key_pref_settings_youtube_is_live_event));
        CheckBoxPreference share = (CheckBoxPreference) details.findPreference(app.getString(R.string.key_pref_settings_youtube_is_share_live));
        StandInSession.waitUntil(() -> live.isChecked() && share.isChecked()); // the stand-in's channel can go live
        assertTrue(details.findPreference("setting_youtube_detail_setting_category_id").getTitle().toString().startsWith("linked "));
    }

    @Test
    public void twitchSignInServerListStreamKeyAndSignOut() throws Exception {
        open("google", "streamer@example.com");
        assertEquals(app.getString(R.string.title_twitch_account_connect), text(R.id.f_setting_twitch_login_title));
        click(R.id.f_setting_twitch_login);
        // The connect row starts TwitchLoginWebViewActivty, which the test then builds from that
        // same intent.
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        TwitchLoginWebViewActivty page = Robolectric.buildActivity(TwitchLoginWebViewActivty.class, signIn).setup().get();
        WebView webView = page.findViewById(R.id.webview_twitch);
        String url = shadowOf(webView).getLastLoadedUrl();
        // An exact match: this path carries no query string, unlike the sign-in started from the
        // login screen.
        assertEquals(StandInServers.apiUrl() + "/twitch/oauth_gogo", url);
        // what the sign-in page's script does: hand its result to the app's bridge
        Matcher result = Pattern.compile("id=\"result\">(.*?)</script>")
                .matcher(new String(StandInSession.get(url), StandardCharsets.UTF_8));
        // The lazy group stops at the first closing script tag after id="result">, which gives the
        // JSON the page passes to resultJSON.
        assertTrue(result.find());
        Object bridge = shadowOf(webView).getJavascriptInterface("JSInterface");
        StandInSession.pageCalls(bridge, "resultJSON", "success", result.group(1));
        // An array cell lets the polling lambda keep the intent that getNextStartedActivity
        // removes from the queue.
        Intent[] back = new Intent[1];
        StandInSession.waitUntil(() -> (back[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(SettingActivity.class.getName(), back[0].getComponent().getClassName());

        // A new SettingActivity is built from the intent the page started, so the checks below run
        // on the screen the user returns to.
        settings = Robolectric.buildActivity(SettingActivity.class, back[0]).setup().get();
        // The real_name from the page JSON is the text the Twitch row's subtitle must show once
        // signed in.
        String channel = new JSONObject(result.group(1)).getString("real_name");
        StandInSession.waitUntil(() -> text(R.id.f_setting_twitch_login_subtitle).equals(channel));
        assertEquals(app.getString(R.string.setting_twitch_account_info), text(R.id.f_setting_twitch_login_title));

        click(R.id.f_setting_twitch_setup);
        // Waits until the server list dialog has at least one laid-out row before clicking the
        // first one.
        StandInSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView() != null
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildCount() > 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(0).performClick();
        // The first entry of the server's RTMP list is the one clicked, so its url must be stored
        // and its name shown.
        JSONObject server = StandInSession.post("/api/twitch_rtmp").getJSONArray("result").getJSONObject(0);
        assertEquals(server.getString("url"), TrayPreferenceUtils.getString(app, P + "KEY_TWITCH_SERVER_URL"));
        assertEquals(server.getString("name"), text(R.id.f_setting_twitch_setup_subtitle));

        // Alternating names and values, passed to post as varargs.
        String[] session = {"user_id", TrayPreferenceUtils.getString(app, P + "KEY_UNIQUE_ID"),
                "key", TrayPreferenceUtils.getString(app, P + "KEY_SESSION_KEY")};
        // A key is stored on the server first, so the form can be checked to show it.
        StandInSession.post("/twitch/set_stream_key", session[0], session[1], session[2], session[3], "skey", "old_key");
        click(R.id.f_setting_twitch_key);
        StandInSession.waitUntil(() -> settings.findViewById(R.id.f_regist_twitch_key_input) != null);
        EditText key = settings.findViewById(R.id.f_regist_twitch_key_input);
        StandInSession.waitUntil(() -> key.getText().toString().equals("old_key")); // the server's key is shown
        // An empty key must be rejected with the null-key toast before a real key is saved.
        key.setText("");
        settings.findViewById(R.id.f_regist_twitch_key_btn).performClick();
        toast(R.string.twitch_stream_key_null);
        // Idles between the two presses so the button accepts the second click.
        StandInSession.idle();
        key.setText("live_abc");
        settings.findViewById(R.id.f_regist_twitch_key_btn).performClick();
        toast(R.string.twitch_key_regist);
        // Both the local flag and the server's copy must hold the new key.
        assertTrue(Utils.isTwitchKey(app));
        assertEquals("live_abc", StandInSession.post("/twitch/get_stream_key", session)
                .getJSONObject("result").getString("key"));

        // Pops the key form off the support back stack so the Twitch login row can be clicked
        // again.
        settings.getSupportFragmentManager().popBackStack();
        click(R.id.f_setting_twitch_login);
        // Clicking the row while signed in now asks for confirmation through an AlertDialog
        // instead of opening the sign-in page.
        StandInSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String connect = app.getString(R.string.title_twitch_account_connect);
        StandInSession.waitUntil(() -> connect.equals(text(R.id.f_setting_twitch_login_title)));
        assertTrue(!Utils.isTwitchLogin(app));
    }

    @Test
    public void pauseImageIsUploadedAndReset() throws Exception {
        // Storage permissions are granted before the screen opens, ahead of picking the image.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("google", "pauser@example.com");
        String userNo = TrayPreferenceUtils.getString(app, P + "KEY_USER_NO");
        TrayPreferenceUtils.setBoolean(app, P + "KEY_PEM" + userNo, true); // a paid user
        // URL of the user's pause image on the server, built from the stored user number; both the
        // dialog's WebView and the checks below use it.
        String image = StandInServers.apiUrl() + "/api/r/user_stop_img/" + userNo;

        click(R.id.f_setting_change_pause_image);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(image, shadowOf((WebView) dialog.getCustomView()).getLastLoadedUrl());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // A chooser is expected, and receiveResult answers it with a file Uri.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File picked = new File(app.getCacheDir(), "picked.png");
        // A 4 by 3 PNG whose width of 4 is later read back from the server to show that this file
        // was uploaded.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        toast(R.string.setting_success_update_pause_image);
        // Every GProgressDialog that was shown must be closed once the success toast is up.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("the upload's progress dialog is gone", shown instanceof GProgressDialog && shown.isShowing());
        }
        assertEquals(4, ImageIO.read(new ByteArrayInputStream(StandInSession.get(image))).getWidth());

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        toast(R.string.setting_success_update_default_pause_image);
        // The default image is 1280 pixels wide, which tells it apart from the 4-pixel upload.
        assertEquals(1280, ImageIO.read(new ByteArrayInputStream(StandInSession.get(image))).getWidth());
    }
}
