/*
 * Gathers app-wide helpers: login and Twitch state read from and cleared in TrayPreferenceUtils
 * keys, launchers for the login, web view, purchase, settings, browser and gallery screens, and
 * device checks for the camera, locale, foreground state and push token. Login state depends on
 * three stored keys that logout blanks. The Twitch info key holds JSON text whose stream_key
 * decides isTwitchKey. Most screen launches add FLAG_ACTIVITY_NEW_TASK, so they also work from a
 * non-Activity Context. The login and picture paths ask for runtime permissions first and go on
 * only in the granted callback.
 */
package com.lanrivio.streamon.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.CommonWebViewActivity;
import com.lanrivio.streamon.activity.LoginActivity;
import com.lanrivio.streamon.activity.PurchaseWebViewActivity;
import com.lanrivio.streamon.activity.SettingActivity;
import com.lanrivio.streamon.activity.TwitchLoginWebViewActivty;
import com.lanrivio.streamon.net.APIClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Utils {

    private static final String TAG = "GGOMA_TAG_" + Utils.class.getSimpleName();

    /**
     * Keeps only Hangul syllables U+AC00–U+D7A3, ASCII letters, digits and whitespace. For
     * example, "안녕!@ hi_1" becomes "안녕 hi1". A null text throws.
     */
    public static String specialStringReplace(String text) {
        return text.replaceAll("[^\uac00-\ud7a3xfe0-9a-zA-Z\\s]", "").replaceAll("!\"#[$]%&\\(\\)\\{\\}@`[*]:[+];-.<>,\\^~|'\\[\\]",
                "");
    }

    /**
     * Logged in only when unique id, session key and user number are all non-empty and the number
     * parses to a positive int; for example "0" or "-3" gives false, while a non-numeric value
     * makes Integer.valueOf throw NumberFormatException.
     */
    public static boolean isLogin(final Context context) {
        String uniqueId = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_UNIQUE_ID");
        String sessionKey = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_SESSION_KEY");
        String userNo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_NO");


        return !(TextUtils.isEmpty(uniqueId) || TextUtils.isEmpty(sessionKey)
                || TextUtils.isEmpty(userNo) || Integer.valueOf(userNo) <= 0);
    }

    /**
     * -1 selects plain startActivity in the overload below.
     */
    public static boolean login(Activity activity) {
        return login(activity, -1);
    }

    /**
     * Returns the state at call time. When it is false, the login screen opens later and only if
     * all three permissions are granted; a denial leaves the user on the current screen after
     * TedPermission shows the configured denied message.
     */
    public static boolean login(final Activity activity, final int requestCode) {
        boolean isLogin = isLogin(activity);
        if(!isLogin) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // A positive requestCode sends the result back to this activity's
                    // onActivityResult; zero or a negative code starts the screen without a
                    // result.
                    if(requestCode > 0) {
                        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);

                    } else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                    activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                }

                @Override
                public void onPermissionDenied(ArrayList<String> arrayList) {

                }
            };
            TedPermission.with(activity)
                    .setPermissionListener(permissionListener)
                    .setDeniedMessage(activity.getString(R.string.msg_request_permission_alert))
                    .setPermissions(Manifest.permission.GET_ACCOUNTS
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).check();
        }
        return isLogin;
    }

    /**
     * Only tests that some Twitch info is stored; isTwitchKey also looks inside it for a
     * stream_key.
     */
    public static boolean isTwitchLogin(final Context context) {
        String twitchInfo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_TWITCH_INFO");
        return !TextUtils.isEmpty(twitchInfo);
    }

    /**
     * The picker opens only after the storage permission is granted, and the chosen image comes
     * back to activity.onActivityResult under requestCode.
     */
    public static void startGetPic(final Activity activity, final int requestCode) {
        PermissionUtils.requestExternalStoragePermission(activity, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                final Intent intent = new Intent();
                // call android default gallery
                intent.setType("vnd.android.cursor.dir/image");
                // Before KitKat a generic GET_CONTENT is used; from KitKat on the action is PICK
                // over the MediaStore external images, limited to local items.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                } else {
                    intent.setAction(Intent.ACTION_PICK);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.setType("image/*");
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.action_select_picture)), requestCode);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {

            }
        });
    }

    /**
     * The three login keys are blanked first, so isLogin returns false afterwards; profile,
     * channel and admin values and the Twitch info follow. The header-view flag goes back to true
     * rather than being cleared.
     */
    public static void logout(Context context) {
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_UNIQUE_ID", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_SESSION_KEY", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_NO", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_NAME", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_THUMB_URL", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_LEVEL", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE", "");
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", "");

        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_TODAY_GAMER_LIST", "");
        TrayPreferenceUtils.setBoolean(context, "tv.streamon.preference.KEY_IS_VISIBLE_HEADERVIEW_MY_RECORDED_LIST", true);
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_ID", "");
        TrayPreferenceUtils.setBoolean(context, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_ENABLE", false);
        TrayPreferenceUtils.setBoolean(context, "tv.streamon.preference.KEY_USER_YOUTUBE_CHANNEL_LIVE_SHARE_ENABLE", false);

        TrayPreferenceUtils.setBoolean(context, "tv.streamon.preference.KEY_USER_IS_ADMIN", false);
        logoutTwitch(context);
    }

    public static void loginTwitch(Context context) {
        loginTwitch(context, null);
    }

    /**
     * Opens the Twitch OAuth web view with NEW_TASK so that any Context works; sb carries the
     * server URL from APIClient.serverUrl plus the same path, and notMain is always Y.
     */
    public static void loginTwitch(Context context, Fragment fragment) {
        final Intent intent = new Intent(context, TwitchLoginWebViewActivty.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE", context.getString(R.string.title_twitch_login));
        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL", "https://api.streaming-service.example/twitch/oauth_gogo");
        intent.putExtra("notMain", "Y");
        intent.putExtra("sb", APIClient.serverUrl("https://api.streaming-service.example") + "/twitch/oauth_gogo");

        context.startActivity(intent);
    }

    public static void upgradeMove(Context context) {
        upgradeMove(context, null);
    }

    /**
     * The result comes back under request code 3002 to the fragment when one is given, else to the
     * Activity; a plain Context starts the screen without any result.
     */
    public static void upgradeMove(Context context, Fragment fragment) {
        final Intent intent = new Intent(context, PurchaseWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE", context.getString(R.string.upgrade));
        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL", "https://studio-store.example/store/studio");
        if(fragment != null) {
            fragment.startActivityForResult(intent, 3002);
        } else {
            if(context instanceof Activity) {
                ((Activity)context).startActivityForResult(intent, 3002);
            } else {
                context.startActivity(intent);
            }
        }

    }

    /**
     * True only when the stored JSON has a non-empty stream_key. An empty or unparsable value
     * makes the JSONObject constructor throw, which is caught and leaves false; optString gives an
     * empty string for a missing key, so that also yields false.
     */
    public static boolean isTwitchKey(Context context) {
        boolean result = false;
        String twitchInfo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_TWITCH_INFO");
        try {
            JSONObject twitchJson = new JSONObject(twitchInfo);
            String key = twitchJson.optString("stream_key");
            result = !key.isEmpty();
        } catch (Exception e) {
        }

        return result;
    }

    public static void logoutTwitch(Context context) {
        TrayPreferenceUtils.setString(context, "tv.streamon.preference.KEY_TWITCH_INFO", "");
    }

    /**
     * Upgrades http image URLs of three hosts to https on API 21 and up; on API 20 and below the
     * URL is returned unchanged. A URL containing https anywhere returns at once. replace swaps
     * every occurrence of http, so a matching URL gets an https scheme, and any later http in it
     * changes too.
     */
    public static String convertUrlHTTPtoHTTP2(String orgUrl) {
        String url = orgUrl;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            return url;
        }
        if(url.contains("https")) {
            return orgUrl;
        }
        if(url.contains("ytimg.com") || url.contains("img.media-host.example") || url.contains(".googleusercontent.com")) {
            url = url.replace("http", "https");
        }

        return url;
    }

    /**
     * The browser application-id extra, set to this package, lets a browser reuse one window for
     * all links from the app. A missing browser raises ActivityNotFoundException, which is only
     * logged.
     */
    public static void openBrowser(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("com.android.browser.application_id", context.getPackageName());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.d(TAG, "ActivityNotFoundException : ", e);
        }
    }

    /**
     * Reads the email stored at login; logout blanks it.
     */
    public static String getYouTubeEmail(Context context) {
        return TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS");
    }

    /**
     * Returns without opening anything only when both title and url are empty; either one alone is
     * enough to launch.
     */
    public static void startCommonWebViewActivity(Context context, final String title, final String url) {
        if(TextUtils.isEmpty(title) && TextUtils.isEmpty(url)) {
            return;
        }
        final Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE", title);
        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL", url);
        context.startActivity(intent);
    }

    /**
     * Uses the same guard and extras as startCommonWebViewActivity, but opens the purchase screen
     * and logs the url.
     */
    public static void startPurchaseWebViewActivity(Context context, final String title, final String url) {
        if(TextUtils.isEmpty(title) && TextUtils.isEmpty(url)) {
            return;
        }

        final Intent intent = new Intent(context, PurchaseWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE", title);
        intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL", url);
        Log.d("tiger", "startPurchaseWebViewActivity: " + url);
        context.startActivity(intent);
    }

    /**
     * Tries to open the front camera and releases it right away in finally. Returns true when a
     * camera was opened, and also when open returns null; false only when open throws, for example
     * while another app holds the camera.
     */
    public static boolean checkCameraOpenAvailable() {
        boolean result = false;
        Camera cam = null;
        try {
            cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);

            if(cam == null) {
                result = true;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "Exception " + e);
        } finally {
            if(cam != null) {
                LogUtils.d(TAG, "checkCameraOpenAvailable finally release");
                cam.release();
                result = true;
            }
        }

        return result;
    }

    /**
     * NEW_TASK with CLEAR_TASK clears the existing task before SettingActivity starts; the action
     * string is the only difference from startTwitchSettingActivity.
     */
    public static void startYoutubeDetailSettingActivity(Context context) {
        final Intent intent = new Intent(context, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("tv.streetgamer.intent.action.ACTION_START_YOUTUBE_DETAIL_SETTING_FRAGMENT");
        context.startActivity(intent);
    }

    public static void startTwitchSettingActivity(Context context) {
        final Intent intent = new Intent(context, SettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("tv.streetgamer.intent.action.ACTION_START_TWITCH_SETTING_FRAGMENT");
        context.startActivity(intent);
    }

    /**
     * Puts the text on the clipboard as plain text labelled text, then confirms with a toast.
     */
    public static void copyClipboard(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", text);
        clipboardManager.setPrimaryClip(clipData);
        UIUtils.showToast(context, R.string.copy_to_clipboard);
    }

    /**
     * From Lollipop on, the system draws small notification icons as a white silhouette, so a
     * white status-bar icon is used; older versions get the launcher icon.
     */
    public static int getNotiSamllIcon() {
        boolean lOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        int drIcon = (lOrHigher) ? R.drawable.ic_launcher_statusbar_white : R.mipmap.ic_launcher;

        return drIcon;
    }

    /**
     * Locale.KOREAN is language ko with no country and Locale.KOREA is ko_KR, so only those two
     * match; ko with any other country does not.
     */
    public static boolean isKoreaApp() {
        return Locale.getDefault().equals(Locale.KOREAN) || Locale.getDefault().equals(Locale.KOREA);
    }

    // FCM 토큰 받아오는 함수
    public static void getFCMToken(OnGetFCMToken listener) {
        // A cached token is handed over at once. Otherwise one is fetched asynchronously and
        // delivered on success with a non-null result. On failure the listener gets null, so the
        // caller goes on without a token.
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    listener.onRefresh(null);
                    return;
                }

                // Get new Instance ID token
                InstanceIdResult result = task.getResult();
                // A successful task with a null result calls no listener method.
                if(result != null)
                    listener.onRefresh(result.getToken());
            });
        } else {
            listener.onRefresh(token);
        }

    }

    // 앱이 백그라운드 상태인지 체크하는 함수
    public static boolean isAppIsInBackground(Context context) {
        // Starts as background and changes only when a process of foreground importance lists this
        // package; lower levels such as visible do not count.
        boolean isBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for(String activeProcess : processInfo.pkgList) {
                    if(activeProcess.equals(context.getPackageName())) {
                        isBackground = false;
                    }
                }
            }
        }
        return isBackground;
    }

    // Fcm 토큰 리스너
    public interface OnGetFCMToken {
        /**
         * Receives the token, or null when fetching it failed.
         */
        void onRefresh(String refreshedToken);
    }

}
