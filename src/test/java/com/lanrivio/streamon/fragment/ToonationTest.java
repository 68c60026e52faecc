/*
 * Drives the Toonation setup through real activities and fragments in the Korean locale. A
 * signed-in user opens the alert-box list, taps the Toonation entry, enters a token and saves. The
 * two widget addresses, built from the API base and the token, are then stored, and the setting
 * button appears. That button starts the panel editor, where the chat panel is added, dragged and
 * saved, and a new editor instance reads it back. The steps must run in this order because each
 * one reads what the previous one stored.
 */
package com.lanrivio.streamon.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.activity.AlertBoxActivity;
import com.lanrivio.streamon.activity.ToonationSettingActivity;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 9: Toonation: the widget addresses for a token from toon.at, then arranging and saving the widget panels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR") // the Toonation entry is shown in the Korean app only
public class ToonationTest {
    /**
     * The same Application the activities run in, so values stored through TrayPreferenceUtils by
     * the app can be read back here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenFetchesWidgetsThenPanelsAreArrangedAndSaved() throws Exception {
        // Called before sign-in and before any activity is built; apiUrl() later supplies the
        // prefix of the expected widget addresses.
        StandInServers.pointAppAt(app);
        StandInSession.signIn(app, "google", "toon@example.com");
        AlertBoxActivity alerts = Robolectric.buildActivity(AlertBoxActivity.class).setup().get();
        FragmentManager fm = alerts.getSupportFragmentManager();
        // Fragment transactions complete asynchronously, so the tag is polled rather than read
        // right after setup.
        StandInSession.waitUntil(() -> fm.findFragmentByTag("ALERTBOX_MAIN") != null);
        View entry = fm.findFragmentByTag("ALERTBOX_MAIN").getView().findViewById(R.id.f_alertbox_toonation);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        StandInSession.waitUntil(() -> fm.findFragmentByTag("ALERTBOX_TOONATION") != null);
        Fragment toon = fm.findFragmentByTag("ALERTBOX_TOONATION");
        assertTrue(toon.getView().isClickable() && toon.getView().getBackground() != null); // covers the list
        View settingButton = toon.getView().findViewById(R.id.f_toonation_detail_setting_btn);
        assertEquals(View.GONE, settingButton.getVisibility());

        ((EditText) toon.getView().findViewById(R.id.f_toonation_detail_alert_token_input)).setText("tok-123");
        toon.getView().findViewById(R.id.f_toonation_detail_save_btn).performClick();
        String ok = app.getString(R.string.toonation_connection_success);
        // The toast is awaited before checking preferences because the stored addresses come from
        // the asynchronous save. For token tok-123 they are apiUrl + "/toon/tok-123/alertbox" and
        // apiUrl + "/toon/tok-123/accumulation".
        StandInSession.waitUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        // The key string must match the app's spelling exactly, or the lookup misses.
        assertEquals(StandInServers.apiUrl() + "/toon/tok-123/alertbox", TrayPreferenceUtils.getString(app, "KEY_TOONATION_ALERBOX_URL"));
        assertEquals(StandInServers.apiUrl() + "/toon/tok-123/accumulation", TrayPreferenceUtils.getString(app, "KEY_TOONATION_HISTORY_URL"));
        assertEquals(View.VISIBLE, settingButton.getVisibility());

        settingButton.performClick();
        Intent editor = shadowOf(alerts).getNextStartedActivity();
        assertEquals(ToonationSettingActivity.class.getName(), editor.getComponent().getClassName());
        Activity panels = Robolectric.buildActivity(ToonationSettingActivity.class, editor).setup().get();
        panels.findViewById(R.id.f_toonation_setting_add_btn).performClick();
        StandInSession.idle();
        panels.findViewById(R.id.f_toonation_setting_chat_btn).performClick();
        View chat = panels.findViewById(R.id.f_toonation_setting_chat);
        // The panel must be laid out first, because whether it moves depends on its width.
        StandInSession.waitUntil(() -> chat.getWidth() > 0);
        // drag the chat panel by its middle: it moves once the finger has gone half its width
        touch(chat, MotionEvent.ACTION_DOWN, 20, 20);
        // The finger ends 200 px right of and 200 px below where it pressed, which gives the
        // 200.0,200.0 expected in the saved position.
        touch(chat, MotionEvent.ACTION_MOVE, 120, 20);
        touch(chat, MotionEvent.ACTION_MOVE, 220, 20);
        touch(chat, MotionEvent.ACTION_MOVE, 220, 220);
        touch(chat, MotionEvent.ACTION_UP, 220, 220);
        StandInSession.idle();
        panels.findViewById(R.id.f_toonation_setting_save_btn).performClick();
        String prefix = "KEY_TOONATION_SCREEN_PORTRAIT";
        // Saved as x,y,width,height, with x and y printed as floats and the size as the view's
        // integer pixels.
        assertEquals("200.0,200.0," + chat.getWidth() + "," + chat.getHeight(),
                TrayPreferenceUtils.getString(app, prefix + "KEY_TOONATION_CHAT_POSITION"));
        // Only the chat panel was placed, so no alert position exists and the null default comes
        // back.
        assertNull(TrayPreferenceUtils.getString(app, prefix + "KEY_TOONATION_ALERT_POSITION", null));

        // opened again, the editor shows the chat panel where it was saved
        View again = Robolectric.buildActivity(ToonationSettingActivity.class).setup().get()
                .findViewById(R.id.f_toonation_setting_chat);
        // This editor is built without the earlier intent, so the position can only come from the
        // saved preference.
        assertEquals(View.VISIBLE, again.getVisibility());
        assertEquals(200f, again.getX(), 0f);
        assertEquals(200f, again.getY(), 0f);

        // back from the detail, the alert-box list is built again
        View list = fm.findFragmentByTag("ALERTBOX_MAIN").getView();
        // Popping is asynchronous; the next line waits until the detail fragment is gone.
        fm.popBackStack();
        StandInSession.waitUntil(() -> fm.findFragmentByTag("ALERTBOX_TOONATION") == null);
        // A different view object shows the list fragment built its view again rather than reusing
        // the one captured before the pop.
        assertNotSame(list, fm.findFragmentByTag("ALERTBOX_MAIN").getView());
        assertNotNull(fm.findFragmentByTag("ALERTBOX_MAIN").getView());
    }

    /**
     * Sends one synthetic touch straight to the view, with down time and event time both now and
     * no meta state; the event is recycled because obtain() takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
