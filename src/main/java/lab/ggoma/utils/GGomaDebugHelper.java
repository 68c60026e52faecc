/*
 * Enriches a JSON error report with device, app, account, locale and time fields and posts it
 * asynchronously through the app's Retrofit API client. errorDataReport reads account values from
 * tray preferences and adds an email_null reason when a signed-in user has no usable email. The
 * report object is changed in place before it is serialized. bytesToHex is a separate helper that
 * turns a byte array into uppercase hex text.
 */
package lab.ggoma.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GGomaDebugHelper {

    private static final String TAG = "GGomaDebugHelper";

    /**
     * Adds device, app, account, locale and time fields to report, then posts it as the
     * "data" field of a log request. A null report sends nothing. Any exception before enqueue is
     * only logged, and nothing is sent.
     */
    public static void errorDataReport(Context context, JSONObject report) {
        if (report == null)
            return;

        try {
            String model = Build.MODEL;
            // Build.MODEL can be empty, so "unknown" keeps the field present.
            if (model == null || model.length() <= 0) {
                model = "unknown";
            }
            report.put("model", model);

            String version = String.valueOf(Build.VERSION.SDK_INT);
            if (version == null || version.length() <= 0) {
                version = "0";
            }
            report.put("version", version);

            String appversion = DeviceUtils.getAppVersion(context);
            if (appversion == null || appversion.length() <= 0) {
                appversion = "0.0.0";
            }
            report.put("appversion", appversion);

            // Missing preference values come back as "", so userno, email and accounttype are
            // always written, possibly empty.
            String userNo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_NO", "");

            report.put("userno", userNo);

            String email = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", "");
            report.put("email", email);

            String type = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE", "");
            report.put("accounttype", type);

            Configuration config = context.getResources().getConfiguration();
            String language = config.locale.toString();
            report.put("language", language);

            report.put("timezone", TimeZone.getDefault().getID());
            // The datetime is formatted in the default time zone with English-locale digits; the
            // time zone ID goes out as its own field just above.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            Date nowDate = new Date();
            nowDate.setTime(System.currentTimeMillis());
            String nowDateStr = dateFormat.format(nowDate);
            report.put("datetime", nowDateStr);

            // Example: userno "123" with email "null" and accounttype "facebook", no hidden email
            // and no param_email gives no reason field. With accounttype "google" instead, it adds
            // reason "email_null" and hidden_email "". If param_email is also "x", hidden_email
            // becomes "x".
            if (!TextUtils.isEmpty(userNo) && (TextUtils.isEmpty(email) || TextUtils.equals(email, "null"))) {
                String hiddenemail = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_HIDDEN_EMAIL_ADDRESS", "");
                if (report.has("param_email")
                        || !TextUtils.isEmpty(hiddenemail)
                        || !TextUtils.equals(type, "facebook")) {
                    report.put("reason", "email_null");
                    report.put("hidden_email", hiddenemail);
                    if (TextUtils.isEmpty(hiddenemail) && report.has("param_email")) {
                        report.put("hidden_email", report.optString("param_email"));
                    }
                }
            }

            // The report travels as a JSON string under "data", alongside the common request
            // fields.
            HashMap<String, Object> map = APIClient.getCommonRequest(context);
            map.put("data", report.toString());

            final APIController controller = APIClient.getClient().create(APIController.class);
            Call<Void> call = controller.sendLog(map);
            // Both callbacks are empty, so the request's outcome is never seen; only exceptions
            // thrown before enqueue reach the catch.
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {

                }
            });
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. For example, byte -1
     * masks to 0xFF and gives "FF", and 0x0A gives "0A", so output length is twice the input
     * length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
