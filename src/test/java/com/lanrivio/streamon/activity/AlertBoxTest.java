/*
 * Drives the alert-box screens against the local API server: a user is signed in, two widget
 * records are seeded by direct POSTs, then the list fragment is opened, a detail is opened from
 * it, edited and saved, and the save is checked both in the app's preferences and in the server's
 * /api/widgets/info answer. Fragments are found by their FragmentManager tags, and each step runs
 * the main looper until the wanted fragment has a view, because the app shows them only after its
 * HTTP callbacks. The list's loaded map is read by reflection, so the test can tell when a fresh
 * server answer has replaced it.
 */
package com.lanrivio.streamon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 8: alert boxes: the list from the server, a detail filled from it, save, and the sgether switch. */
@RunWith(RobolectricTestRunner.class)
public class AlertBoxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlertBoxActivity activity;

    @Test
    public void listDetailSaveAndSgetherSwitch() throws Exception {
        StandInServers.pointAppAt(app);
        JSONObject user = StandInSession.signIn(app, "google", "alerts@example.com");
        // id and key are the session the server handed out; every direct /api/widgets call below
        // passes both as the user_id and key fields.
        String id = user.getString("id"), key = user.getString("key");
        // saved earlier (another device): the list must bring it into the detail
        StandInSession.post("/api/widgets/set/afreehp", "user_id", id, "key", key,
                "url1", "http://afreehp.kr/alert/old", "url2", "http://afreehp.kr/chat/old");
        // The switch record starts at "N", so the switch must open unchecked and the first click
        // must store "Y".
        StandInSession.post("/api/widgets/set/sgether", "user_id", id, "key", key, "url1", "N");

        activity = Robolectric.buildActivity(AlertBoxActivity.class).setup().get();
        Fragment list = open("ALERTBOX_MAIN", null);
        // The list map stays empty until the widget list arrives from the server, so no detail is
        // opened before then.
        StandInSession.waitUntil(() -> !listed(list).isEmpty());
        View detail = open("ALERTBOX_AFREECA", list.getView().findViewById(R.id.f_alertbox_afreeca)).getView();
        // opaque, and taps on it stay off the list under it
        assertTrue(detail.isClickable() && detail.getBackground() != null);
        EditText alertUrl = detail.findViewById(R.id.f_alertbox_detail_alert_url_input);
        // These "old" values exist only in the seeded server record, so seeing them here proves
        // the list fed the detail.
        assertEquals("http://afreehp.kr/alert/old", alertUrl.getText().toString());
        assertEquals("http://afreehp.kr/chat/old",
                ((EditText) detail.findViewById(R.id.f_alertbox_detail_link_input)).getText().toString());

        alertUrl.setText("http://afreehp.kr/alert/new");
        detail.findViewById(R.id.f_alertbox_detail_save_btn).performClick();
        String saved = app.getString(R.string.save_complete);
        // The save-complete toast shows that the save callback ran; checking the preference before
        // it would race the app's write.
        StandInSession.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // The preference key is KEY_AFREECA_ALERT_URL with the user's number appended (for user
        // number 7, KEY_AFREECA_ALERT_URL7), so the value is kept per user.
        assertEquals("http://afreehp.kr/alert/new", TrayPreferenceUtils.getString(app,
                "KEY_AFREECA_ALERT_URL" + user.getString("no")));
        assertEquals("http://afreehp.kr/alert/new", widgets(id, key).get("afreehp").getString("alert_url"));

        // back on the list, it reads the server again: the same entry opens with what was saved
        Map<String, ?> before = listed(list);
        back();
        // The reference comparison holds only once the fragment has assigned a new map object, so
        // this waits for a fresh server read instead of accepting the old map; the emptiness check
        // rejects a new map that is not yet filled.
        StandInSession.waitUntil(() -> listed(list) != before && !listed(list).isEmpty());
        detail = open("ALERTBOX_AFREECA", list.getView().findViewById(R.id.f_alertbox_afreeca)).getView();
        assertEquals("http://afreehp.kr/alert/new",
                ((EditText) detail.findViewById(R.id.f_alertbox_detail_alert_url_input)).getText().toString());

        back();
        View sgether = open("ALERTBOX_SGETHER", list.getView().findViewById(R.id.f_alertbox_sgether)).getView();
        CompoundButton on = sgether.findViewById(R.id.f_alertbox_detail_segether_switch);
        assertFalse(on.isChecked());
        // Clears the earlier save toast; without it the wait below would pass at once on the stale
        // text.
        ShadowToast.reset();
        on.performClick();
        StandInSession.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Y", widgets(id, key).get("sgether").getString("alert_url"));
        // and off again on the same screen
        ShadowToast.reset();
        // A second click on the same switch must store "N" again, so both directions are saved
        // from one screen.
        on.performClick();
        StandInSession.waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("N", widgets(id, key).get("sgether").getString("alert_url"));
    }

    /**
     * Pops the detail and waits until the list's view is back and no ALERTBOX_AFREECA fragment is
     * left.
     */
    private void back() throws Exception {
        activity.getSupportFragmentManager().popBackStack();
        StandInSession.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ALERTBOX_MAIN").getView() != null
                && activity.getSupportFragmentManager().findFragmentByTag("ALERTBOX_AFREECA") == null);
    }

    /** Clicks the entry (if any) and waits for the fragment the app shows under that tag. */
    private Fragment open(String tag, View entry) throws Exception {
        if (entry != null) entry.performClick();
        // A one-element array lets the lambda keep the fragment it found, since a lambda cannot
        // assign a local variable.
        Fragment[] f = new Fragment[1];
        StandInSession.waitUntil(() -> (f[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getView() != null);
        return f[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> listed(Fragment list) {
        try {
            // mAlertBoxList is read by name; if the field is renamed or missing, the test fails
            // with an AssertionError instead of continuing on null.
            java.lang.reflect.Field f = list.getClass().getDeclaredField("mAlertBoxList");
            f.setAccessible(true);
            return (Map<String, ?>) f.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, JSONObject> widgets(String id, String key) throws Exception {
        // The info answer is an array of widget records, keyed here by their "type" field; a later
        // record of the same type replaces an earlier one.
        JSONArray all = StandInSession.post("/api/widgets/info", "user_id", id, "key", key).getJSONArray("result");
        Map<String, JSONObject> byType = new java.util.HashMap<>();
        for (int i = 0; i < all.length(); i++) byType.put(all.getJSONObject(i).getString("type"), all.getJSONObject(i));
        return byType;
    }
}
