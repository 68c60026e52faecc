package com.lanrivio.streamon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * A user made at the app-server stand-in by a plain HTTP call to its sign-in endpoint, with the
 * session settings the app's sign-in stores (LoginActivity.completeLogin); plain calls to the
 * stand-in for reading what it ends with; waiting for the app's callbacks on the main looper and for the next
 * screen started; and a page's calls to its JavaScript bridge.
 */
public final class StandInSession {

    /** Signs in at the stand-in as a new user of that service and stores the session as the app does. */
    public static JSONObject signIn(Context context, String service, String email) throws Exception {
        JSONObject r = post("/sign/firebase_auth", "uid", service + ":" + email, "email", email,
                "service", service).getJSONObject("result");
        String p = "tv.streamon.preference.";
        TrayPreferenceUtils.setString(context, p + "KEY_UNIQUE_ID", r.getString("id"));
        TrayPreferenceUtils.setString(context, p + "KEY_SESSION_KEY", r.getString("key"));
        TrayPreferenceUtils.setString(context, p + "KEY_USER_NAME", r.getString("nickname"));
        TrayPreferenceUtils.setString(context, p + "KEY_USER_NO", r.getString("no"));
        TrayPreferenceUtils.setString(context, p + "KEY_USER_THUMB_URL", r.getString("profile_image_url"));
        TrayPreferenceUtils.setString(context, p + "KEY_USER_EMAIL_ADDRESS", r.getString("email"));
        TrayPreferenceUtils.setString(context, p + "KEY_USER_ACCOUNT_SERVICE_TYPE", r.getString("service"));
        TrayPreferenceUtils.setString(context, p + "KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", "");
        TrayPreferenceUtils.setString(context, p + "KEY_USER_LEVEL", r.getString("level"));
        TrayPreferenceUtils.setBoolean(context, p + "KEY_USER_IS_ADMIN", false);
        return r;
    }

    /** A form POST to the stand-in (fields as name, value pairs); its JSON answer, errors included. */
    public static JSONObject post(String path, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServers.apiUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            return new JSONObject(new String(read(c), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** A GET from the stand-in (a page, an image); its body. */
    public static byte[] get(String pathOrUrl) throws IOException {
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : StandInServers.apiUrl() + pathOrUrl;
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStream body = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = body.read(buf)) > 0; ) bytes.write(buf, 0, n);
            return bytes.toByteArray();
        }
    }

    /** Runs the main looper (its clock included) until the condition holds (the app's HTTP callbacks arrive there), at most 5 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(5, condition);
    }

    /** The same, at most the given seconds (live steps poll at the stand-ins every few seconds). */
    public static void waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not met within " + seconds + " s");
    }

    /** Runs the main looper a little: posted work (a view's click re-enabling, a dialog, a toast) happens. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The next activity any screen starts, waited for as above. */
    public static Intent nextStartedActivity() throws InterruptedException {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Calls a method of a page's JavaScript bridge object (String arguments), as the page's script does. */
    public static void pageCalls(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private StandInSession() {
    }
}
