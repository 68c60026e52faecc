/*
 * Builds Retrofit clients for the app server and assembles the form fields common to every
 * request. getClient chooses the base URL through serverUrl, which prefers a test-server address
 * stored in preferences once init has supplied a context. Every client parses JSON leniently with
 * Gson and delivers callbacks on the main looper. getCommonRequest reads the user and session ids
 * from preferences and adds device, app version and locale fields.
 */
package com.lanrivio.streamon.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {

    /**
     * Overwritten by each getClient call, which always builds a new client, so callers get a fresh
     * instance rather than a shared one.
     */
    private static Retrofit mRetrofit = null;
    /**
     * Holds the application context, not the caller's, so an Activity is not kept alive. Until
     * init runs, serverUrl ignores the test override.
     */
    private static Context sContext = null;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    // Settings' test-server dialog stores another address of the app's own server under KEY_TEST_SERVER_URL
    public static String serverUrl(String url) {
        String testUrl = sContext == null ? "" : TrayPreferenceUtils.getString(sContext, "tv.streamon.preference.KEY_TEST_SERVER_URL");
        return TextUtils.isEmpty(testUrl) ? url : testUrl;
    }

    // Callbacks run on the main thread, as Retrofit itself arranges only when it detects Android (by java.vm.name).
    public static Retrofit getClient() {
        // Lenient parsing accepts JSON that strict Gson would reject, such as unquoted names or
        // single-quoted strings.
        Gson gson = new GsonBuilder().setLenient().create();

        OkHttpClient client = new OkHttpClient.Builder().build();

        mRetrofit = new Retrofit.Builder()
                .baseUrl(serverUrl(APIController.URL))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        return mRetrofit;
    }

    /**
     * Uses the given URL as is, bypassing the test-server override applied by getClient().
     */
    public static Retrofit getClient(String url) {
        Gson gson = new GsonBuilder().setLenient().create();

        OkHttpClient client = new OkHttpClient.Builder().build();

        mRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        return mRetrofit;
    }

    /**
     * user_id and key are added only as a pair. For example, a stored user number with an empty
     * session key adds neither. device_id is omitted when empty. The version and origin values are
     * fixed, and lang and country come from the default locale, for example "ko" and "KR".
     */
    public static HashMap<String, Object> getCommonRequest(Context context) {
        HashMap<String, Object> commonReq = new HashMap<>();
        //유저고유번호
        String userNo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_UNIQUE_ID", "");
        //세션키
        String userSessionKey = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_SESSION_KEY", "");
        //디바이스 고유번호
        String deviceNo = DeviceUtils.getAndroidId(context, true);

        if (!TextUtils.isEmpty(userNo) && !TextUtils.isEmpty(userSessionKey)) {
            commonReq.put("user_id", userNo);
            commonReq.put("key", userSessionKey);
        }
        if (!TextUtils.isEmpty(deviceNo)) {
            commonReq.put("device_id", deviceNo);
        }

        commonReq.put("app_version_name", "1.2.9");
        commonReq.put("app_version_code", String.valueOf(31));
        commonReq.put("lang", Locale.getDefault().getLanguage());
        commonReq.put("country", Locale.getDefault().getCountry());
        commonReq.put("from_app", "sglite");

        return commonReq;
    }
}
