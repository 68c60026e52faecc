/*
 * Shared helpers that let the record tests reach the floating menu. home() stores a session,
 * grants permissions, builds and starts the media service and registers its binder for
 * bindService. homeWithFloatingMenu then taps a Home button, opens the screen-share activity over
 * Home and answers its request with the token from consentGranted. Windows are found through the
 * shadow WindowManager's list of root views, matched by simple class name. The static service is
 * set by home(), so service() is only meaningful after it has run. idle() and until() advance the
 * main looper so that posted work runs.
 */
package com.lanrivio.streamon.record;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.activity.MainActivity;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import lab.ggoma.core.GGomaScreenShareActivity;
import lab.ggoma.service.GGomaMediaService;

/**
 * Drives the floating menu the way a user does: Home's record button, the system's capture consent, then taps on
 * the windows the service adds. Robolectric plays the system: it runs the service the app starts and binds, and the
 * consent screen answers with a projection token.
 */
final class Aot {
    /**
     * Prefix joined with key names to form the preference keys the app reads.
     */
    static final String P = "tv.streamon.preference.";
    static final String USER_NO = "71";
    /**
     * The service built by the latest home() call; service() returns it.
     */
    private static GGomaMediaService service;

    /** A signed-in user on Home who pressed record (or live) and allowed the capture: the floating menu is open. */
    static MainActivity homeWithFloatingMenu(Application app, int homeButton) throws Exception {
        ActivityController<MainActivity> home = home(app);
        home.get().findViewById(homeButton).performClick();
        idle();

        // nextStartedActivity skips any other activities started first and returns the
        // screen-share request.
        Activity shareActivity = consentOver(home, nextStartedActivity(app, GGomaScreenShareActivity.class));
        idle();
        // The share activity asks for the consent screen for a result; that same intent is
        // answered with RESULT_OK and the token.
        Intent asked = shadowOf(shareActivity).getNextStartedActivityForResult().intent;
        shadowOf(shareActivity).receiveResult(asked, Activity.RESULT_OK, consentGranted());
        // Both windows are added by the service, so the wait covers the service's asynchronous
        // work.
        until(() -> viewOf("AotMenuPopupView") != null && viewOf("AotMenuView") != null);
        return home.get();
    }

    /** A signed-in user on Home, the media service ready to be started and bound, the consent screen installed. */
    static ActivityController<MainActivity> home(Application app) throws Exception {
        StandInServers.pointAppAt(app);
        TrayPreferenceUtils.setString(app, P + "KEY_UNIQUE_ID", "rec-user");
        TrayPreferenceUtils.setString(app, P + "KEY_SESSION_KEY", "rec-key");
        TrayPreferenceUtils.setString(app, P + "KEY_USER_NO", USER_NO);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);
        // Lets the service add its floating windows.
        ShadowSettings.setCanDrawOverlays(true);

        // The system side of startService/bindService: the service runs and its binder goes to whoever binds.
        Intent serviceIntent = new Intent(app, GGomaMediaService.class);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        service = Robolectric.buildService(GGomaMediaService.class, serviceIntent).create().startCommand(0, 1).get();
        // Any bindService for this component receives this service's own binder, so the app talks
        // to the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GGomaMediaService.class), service.onBind(serviceIntent));
        // The system's capture consent screen.
        Intent consentScreen = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        // Without this registration the consent intent would not resolve to an activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(consentScreen.getComponent());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The capture consent's activity opens over Home as Android opens it: Home pauses, and stops under an opaque one. */
    static Activity consentOver(ActivityController<? extends Activity> home, Intent share) {
        home.pause();
        Activity shown = Robolectric.buildActivity(GGomaScreenShareActivity.class, share).setup().get();
        // Reads windowIsTranslucent from the shown activity's theme, defaulting to false, so Home
        // is stopped only under an opaque activity.
        android.content.res.TypedArray theme = shown.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        if (!theme.getBoolean(0, false)) {
            home.stop();
        }
        // TypedArrays are pooled and must be recycled after use.
        theme.recycle();
        return shown;
    }

    /** A microphone that hears a steady 0x5A. */
    static void microphone() {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The 5 ms sleep paces reads like a blocking device, and returning the full size
                // reports every read as complete.
                sleep(5);
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x5A);
                return sizeInBytes;
            }
        });
    }

    /** Opens the floating menu from its button when it is closed. */
    static View menuPopup() {
        // Taps only while closed, so calling this with the menu already open leaves it as it is.
        if (viewOf("AotMenuPopupView") == null) {
            viewOf("AotMenuView").performClick();
            idle();
        }
        return viewOf("AotMenuPopupView");
    }

    static GGomaMediaService service() {
        return service;
    }

    /** The consent screen's answer: a projection token, as MediaProjectionManager.getMediaProjection reads it. */
    static Intent consentGranted() throws Exception {
        // The interface is loaded by name, and a dynamic proxy answers the calls listed in the
        // switch.
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        Binder token = new Binder();
        Object impl = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection}, (p, m, a) -> {
            switch (m.getName()) {
                case "asBinder":
                    return token;
                case "isValid":
                case "canProjectVideo":
                case "canProjectAudio":
                    return true;
                case "hashCode":
                    // Identity-based hashCode and equals let the proxy behave consistently in
                    // hashed collections.
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                case "toString":
                    return "IMediaProjection stand-in";
            }
            Class<?> r = m.getReturnType();
            // Any other method gets a default for its return type: 0 for int, false for boolean,
            // 0L for long, otherwise null.
            return r == int.class ? 0 : r == boolean.class ? false : r == long.class ? 0L : null;
        });
        // attachInterface makes the token's local-interface lookup return the proxy itself within
        // the process, instead of a remote stub.
        token.attachInterface((IInterface) impl, projection.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The root views added through WindowManager; floating windows never appear in an
        // activity's own hierarchy.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    /** The window whose view class has this simple name, or null. */
    static View viewOf(String simpleName) {
        // Returns the first match in the window list's order.
        for (View v : windows()) {
            if (v.getClass().getSimpleName().equals(simpleName)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Counts every window with this simple name, so two copies of the same window give 2.
     */
    static int count(String simpleName) {
        int n = 0;
        for (View v : windows()) {
            if (v.getClass().getSimpleName().equals(simpleName)) {
                n++;
            }
        }
        return n;
    }

    /** Taps the floating menu's grid item with this title. */
    static void clickMenuItem(View menuPopup, String title) {
        idle();
        // Only rows currently attached to the RecyclerView are searched, so an item not laid out
        // is reported as missing.
        RecyclerView grid = menuPopup.findViewById(R.id.recyclerview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView text = row.findViewById(R.id.chktxtview_aot_menu);
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        // The message lists the titles that were found, to help diagnose a failed lookup.
        throw new AssertionError("no menu item " + title + " in " + titles(grid));
    }

    private static String titles(ViewGroup grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.chktxtview_aot_menu);
            // "?" marks a row without a title view.
            b.append(t == null ? "?" : t.getText()).append(", ");
        }
        return b.toString();
    }

    /** Taps the item with this id in the pop-up menu (androidx PopupMenu) shown last. */
    static void clickPopupItem(int itemId) {
        idle();
        android.widget.ListView list = null;
        for (View v : windows()) {
            // The loop keeps the last matching window, which is the pop-up shown most recently;
            // the class is matched by name because it is not public.
            if (v.getClass().getName().contains("PopupDecorView")) {
                list = findList(v);
            }
        }
        if (list == null) {
            throw new AssertionError("no pop-up menu shown");
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                // The child index is the adapter position minus the first visible position,
                // because a ListView only holds views for its visible rows.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the pop-up menu");
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The windows holding a view with this id. */
    static List<View> windowsWith(int id) {
        List<View> found = new java.util.ArrayList<>();
        for (View v : windows()) {
            // findViewById also matches the root itself, so a window whose root carries the id
            // counts.
            if (v.findViewById(id) != null) {
                found.add(v);
            }
        }
        return found;
    }

    static void clickDialogButton(boolean positive) {
        idle();
        // The cast fails if the latest dialog is not a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(positive ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        idle();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent nextStartedActivity(Application app, Class<?> activity) {
        // Non-matching activities at the head of the queue are removed so that the wanted one can
        // reach the head. For example, with [Intro, Share] queued and Share wanted, the first poll
        // drops Intro and the next poll finds Share.
        until(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(activity.getName())) {
                shadowOf(app).getNextStartedActivity();
            }
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName());
        });
        // The matching intent is still queued after peek, so this call removes it and returns it.
        return shadowOf(app).getNextStartedActivity();
    }

    static void idle() {
        // Advances main-looper time by 600 ms, running posted tasks and any delayed ones that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void until(BooleanSupplier condition) {
        // A 10 s real-time deadline; each round advances looper time by 100 ms and sleeps 20 ms so
        // that background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption is turned into a test failure rather than being ignored.
            throw new AssertionError(e);
        }
    }

    /**
     * Holds only static helpers; no instances are made.
     */
    private Aot() {
    }
}
