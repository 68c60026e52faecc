/*
 * Shows a full-screen floating overlay where the user flips a switch and picks a chat message
 * count on a six-step seekbar. Each seekbar change updates the title text and is passed to the
 * caller's callback. The constructor inflates the layout, wires the listeners and builds the
 * window parameters. show() stores the WindowManager that hide() later removes the view from, so
 * hide() does nothing before the first show(). A tap on the outer background, or a back or home
 * key press, closes the panel.
 */
package com.lanrivio.streamon.record.aot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.customui.CustomSeekbar;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import lab.ggoma.service.GGomaMediaService;

public class AotChatSettingPopupView extends FrameLayout {

    /**
     * NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
     * WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

    /**
     * Receives each seekbar position, whether or not the user caused the change, because
     * onProgressChanged ignores the fromUser flag.
     */
    public interface ChatSettingSeekbarCallback {
        public void onChangeChatCount(int count);
    }

    private static final String TAG = "GGOMA_TAG_" + AotChatSettingPopupView.class.getSimpleName();

    private WindowManager.LayoutParams wmLayoutParams;
    private WindowManager mWindowManager;
    private ChatSettingSeekbarCallback mCallback;
    /**
     * The starting seekbar position, also used as the number in the title before any change.
     */
    private int seekbarCount;
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
    private GGomaMediaService mService;

    /**
     * On key down for back or home, the children are removed first and then the window, so this
     * instance is left empty; the panel only shows its content again if a new instance is built.
     * The event still goes on to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_HOME:
                    removeAllViews();
                    hide();
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The service is the context for the view and also the source of the tray preference read in
     * init().
     */
    public AotChatSettingPopupView(GGomaMediaService service, CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                   ChatSettingSeekbarCallback callback, boolean isChatCountVisible, int seekbarCount) {
        super(service);
        mService =service;
        this.seekbarCount = seekbarCount;
        mCheckedChangeListener = checkedChangeListener;
        mCallback = callback;
        init();
    }

    public WindowManager.LayoutParams getWmLayoutParams() {
        return wmLayoutParams;
    }

    private void init() {
        // Wraps the context in AppTheme so the inflated views, including SwitchCompat, resolve
        // their attributes from that theme rather than from the service context.
        Context context = new ContextThemeWrapper(getContext(), R.style.AppTheme);
        inflate(context, R.layout.aot_setting_quickview_chat_maxsize, this);
        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.aot_setting_quickview_chat_maxsize_usercount_switch);
        switchCompat.setOnCheckedChangeListener(mCheckedChangeListener);
        // The listener is attached before setChecked, so a stored value of true fires the caller's
        // listener once during construction.
        switchCompat.setChecked(TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_LIVE_CHAT_TTS", false));

        final TextView titleTextView = (TextView) findViewById(R.id.title);
        CustomSeekbar seekbar = new CustomSeekbar(getContext());

        List<String> list = new ArrayList<>();
        // Builds six labels, "0" through "5", one for each seekbar step.
        for (int i=0; i<6; i++) {
            list.add(String.valueOf(i));
        }
        seekbar.setTitleList(list);
        seekbar.addSeekBar((LinearLayout)findViewById(R.id.aot_setting_quickview_chat_maxsize_seekbar));
        seekbar.setSelect(seekbarCount);
        // With seekbarCount 3, the title is the format string with 3 substituted.
        titleTextView.setText(String.format(context.getResources().getString(R.string.setting_live_chatmsg_maxsize), seekbarCount));
        seekbar.setSeekbarSelectionListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                titleTextView.setText(String.format(context.getString(R.string.setting_live_chatmsg_maxsize), progress));
                mCallback.onChangeChatCount(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A tap on the outer background closes the panel.
        findViewById(R.id.aot_setting_quickview_chat_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        findViewById(R.id.aot_setting_quickview_chat_background1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //클릭 background click 방어
            }
        });
        wmLayoutParams = getWindowLayoutParams();
    }

    /**
     * Fills the screen with a translucent window. TYPE_APPLICATION_OVERLAY is used from Android O
     * on, and TYPE_PHONE on older releases.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {

        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                FLAG_LAYOUT_PARAMS_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    public void show(WindowManager windowManager) {
        if (windowManager == null) return;

        mWindowManager = windowManager;
        mWindowManager.addView(this, wmLayoutParams);
    }

    /**
     * removeViewImmediate throws if the view is not attached, and the exception is ignored, so a
     * second hide() or a hide() after a key close has no effect.
     */
    public void hide() {
        if (mWindowManager != null) {
            try {
                mWindowManager.removeViewImmediate(this);
            } catch (Exception e) {
                //DNOTHING
            }
        }
    }
}
