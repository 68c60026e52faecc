package com.lanrivio.streamon.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.IntroActivity;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lab.ggoma.service.GGomaMediaService;

/** Job 17: the floating menu's chat settings, portrait/landscape toggle, back to the app, and finish. */
@RunWith(RobolectricTestRunner.class)
public class FloatingMenuJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chatSettingsScreenModeBackToAppAndFinish() throws Exception {
        Aot.homeWithFloatingMenu(app, R.id.activity_main_live);
        GGomaMediaService service = Aot.service();

        // Chat settings: the speech switch is stored, the quick chat size is kept by the quick chat view.
        Aot.clickMenuItem(Aot.viewOf("AotMenuPopupView"), app.getString(R.string.menu_record_chat_msg));
        View settings = Aot.viewOf("AotChatSettingPopupView");
        settings.findViewById(R.id.aot_setting_quickview_chat_maxsize_usercount_switch).performClick();
        sizeBar(settings).setProgress(2);
        assertTrue(TrayPreferenceUtils.getBoolean(app, "tv.streamon.preference.KEY_LIVE_CHAT_TTS", false));
        settings.findViewById(R.id.aot_setting_quickview_chat_background).performClick();
        assertNull(Aot.viewOf("AotChatSettingPopupView"));
        Aot.clickMenuItem(Aot.viewOf("AotMenuPopupView"), app.getString(R.string.menu_record_chat_msg));
        assertEquals(2, sizeBar(Aot.viewOf("AotChatSettingPopupView")).getProgress());
        Aot.viewOf("AotChatSettingPopupView").findViewById(R.id.aot_setting_quickview_chat_background).performClick();

        // Portrait/landscape.
        Aot.clickMenuItem(Aot.viewOf("AotMenuPopupView"), app.getString(R.string.screen));
        assertTrue(TrayPreferenceUtils.getBoolean(app, "tv.streamon.preference.KEY_VERTICAL_MODE", false));

        // Back to the app: its launcher screen opens and the menu closes.
        Aot.clickMenuItem(Aot.viewOf("AotMenuPopupView"), app.getString(R.string.menu_record_back_stgamer));
        assertEquals(IntroActivity.class.getName(), Aot.nextStartedActivity(app, IntroActivity.class).getComponent().getClassName());
        assertNull(Aot.viewOf("AotMenuPopupView"));
        // So does a tap on the service's notification.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(IntroActivity.class.getName(), Aot.nextStartedActivity(app, IntroActivity.class).getComponent().getClassName());

        // Finish: the floating windows go and the service stops.
        Aot.viewOf("AotMenuView").performClick();
        Aot.viewOf("AotMenuPopupView").findViewById(R.id.btn_aot_menu_finish).performClick();
        Aot.until(() -> Aot.viewOf("AotMenuView") == null);
        assertNull(Aot.viewOf("AotMenuPopupView"));
        assertNull(Aot.viewOf("AotLiveChatQuickView"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(app.getString(R.string.toast_message_finish_recorder), Aot.lastToast());
        // the engine's "on air" for a custom RTMP cast, arriving after the windows went, is let go
        GGomaMediaService.IMediaService events = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(service, "mServiceMessageHandler"), "mMediaServiceInterface");
        events.onBroadCastEvent(3004);
    }

    private static SeekBar sizeBar(View settings) {
        return (SeekBar) ((LinearLayout) settings.findViewById(R.id.aot_setting_quickview_chat_maxsize_seekbar)).getChildAt(1);
    }
}
