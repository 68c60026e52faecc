/*
 * Shows the intro screen, fetches a push token off the main thread, then one second later sends it
 * with the common request fields to the intro endpoint. The response's broadcast time limit and
 * version data are saved to tray preferences, and the required minimum version code is compared
 * with the installed one. An older install gets an update dialog; otherwise the screen moves on.
 * Without fresh version data, or when the call fails, the stored values decide instead. An
 * exception in either path skips the check and moves on, finishing this screen and opening the
 * main or login screen by login state.
 */
package com.lanrivio.streamon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.IntroData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @FileName IntroActivity
 * @brief 앱 최초 실행시 보여지는 Intro 화면 activity.
 */
public class IntroActivity extends BaseActivity {

    private final String TAG = "GGOMA_TAG_" + IntroActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        startIntro();
    }

    private void requestIntroInfo(String fcm) {
        HashMap<String, Object> param = APIClient.getCommonRequest(this);

        // A missing token, or one holding the literal text "null", is sent as an empty regid
        // rather than omitted.
        if(TextUtils.isEmpty(fcm) || TextUtils.equals(fcm, "null")) {
            fcm = "";
        }

        param.put("regid", fcm);

        Log.d(TAG, "requestIntroInfo: " + DeviceUtils.getDeviceId(mAct));

        APIClient.getClient().create(APIController.class).getIntroInfo(param).enqueue(new Callback<IntroData>() {
            @Override
            public void onResponse(Call<IntroData> call, Response<IntroData> response) {
                try {
                    if(response.isSuccessful()) {
                        IntroData data = response.body();
                        if(data != null && data.getResult() != null) {
                            // The time limit is saved whenever a result exists, even when its
                            // version data is absent.
                            TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_LIMIT_BROADCAST_TIME", data.getResult().getTimeLimit());
                        }

                        if(data != null
                                && data.getResult() != null
                                && data.getResult().getVersion() != null) {
                            checkVersionDialog(data.getResult().getVersion());
                            // Returning here keeps the stored-value check below from running a
                            // second time for the same response.
                            return;
                        }
                    }

                    // No fresh version info: fall back to the stored values
                    checkVersionDialog();
                } catch (Exception e) {
                    // Any exception, such as a non-numeric version string failing Integer.parseInt
                    // in checkVersionDialog, skips the version check and proceeds straight to the
                    // next screen.
                    nextStep();
                }
            }

            @Override
            public void onFailure(Call<IntroData> call, Throwable t) {
                try {
                    checkVersionDialog();
                } catch (Exception e) {
                    nextStep();
                }
            }
        });
    }

    private void startIntro(final String fcmToken) {
        // The token is normalized inside the posted task, so the request goes out 1000 ms after
        // the token arrives.
        mHandler.postDelayed(() -> {
            String fcm = fcmToken;

            if(TextUtils.isEmpty(fcm)
                    || TextUtils.equals(fcm, "null")) {
                fcm = "";
            }

            requestIntroInfo(fcm);
        }, 1000);
    }

    private void startIntro() {
        // The request starts once the token callback fires, or without a token when fetching it fails.
        new Thread(() -> {
            try {
                Utils.getFCMToken(fcmToken -> {
                    startIntro(fcmToken);
                });
            } catch (Exception e) {
                startIntro("");
            }
        }).start();
    }

    private void checkVersionDialog(IntroData.VersionData versionData) {
        // All four values are stored before the comparison, so a later launch whose request fails
        // can still enforce this minimum through the no-argument overload.
        int minUpdateVersionCode = Integer.parseInt(versionData.getMinVersion());
        TrayPreferenceUtils.setInt(mAct, "tv.streamon.preference.KEY_MIN_VERSION_CODE", minUpdateVersionCode);

        String updateVersionNewName = versionData.getName();
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_UPDATE_NEW_VERSION_NAME", updateVersionNewName);

        int updateVersionCode = Integer.parseInt(versionData.getCode());
        TrayPreferenceUtils.setInt(mAct, "tv.streamon.preference.KEY_UPDATE_NEW_VERSION_CODE", updateVersionCode);

        String updateVersionUrl = versionData.getUrl();
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_NEW_VERSION_URL", updateVersionUrl);

        int deviceVersionCode = DeviceUtils.getVersionCode(mAct);
        LogUtils.n(TAG, "version : " + updateVersionNewName
                + " : " + updateVersionCode
                + " : " + updateVersionUrl
                + " : minUpdateVersionCode : " + minUpdateVersionCode
                + " : deviceVersionCode : " + deviceVersionCode);

        // The check is inclusive: with minimum 12 and installed 12 the app proceeds, while minimum
        // 12 and installed 11 shows the dialog.
        if (minUpdateVersionCode <= deviceVersionCode) {
            nextStep();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
            builder.setMessage(String.format(mAct.getString(R.string.dialog_msg_update_app), updateVersionNewName));
            // The only button opens the update URL and never calls nextStep, so an outdated
            // install stays on this screen.
            builder.setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> Utils.openBrowser(mAct, updateVersionUrl));
            UIUtils.showAlertDialog(mAct, builder);
        }
    }

    private void checkVersionDialog() {
        // When nothing has been stored, the default of 0 lets any installed version code of 0 or
        // more pass.
        int minUpdateVersionCode = TrayPreferenceUtils.getInt(mAct, "tv.streamon.preference.KEY_MIN_VERSION_CODE", 0);
        int deviceVersionCode = DeviceUtils.getVersionCode(mAct);
        String updateVersionNewName = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_UPDATE_NEW_VERSION_NAME", "");
        String updateVersionUrl = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_NEW_VERSION_URL", "");

        if (minUpdateVersionCode <= deviceVersionCode) {
            nextStep();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
            // The stored name and URL default to empty strings, so the message and link can be
            // blank if only the minimum code was saved.
            builder.setMessage(String.format(mAct.getString(R.string.dialog_msg_update_app), updateVersionNewName));
            builder.setPositiveButton(R.string.confirm, (DialogInterface dialog, int which) -> Utils.openBrowser(mAct, updateVersionUrl));
            UIUtils.showAlertDialog(mAct, builder);
        }
    }

    /**
     * Both branches finish this activity before starting the next one, which takes the intro
     * screen out of the back stack.
     */
    private void nextStep() {
        if (Utils.isLogin(mAct)) {
            finish();
            startActivity(new Intent(mAct, MainActivity.class));
        } else {
            finish();
            startActivity(new Intent(mAct, LoginActivity.class));
        }
    }
}
