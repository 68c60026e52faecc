/*
 * Builds a full-screen overlay window, run from the media service, in which the user picks Twitch
 * and/or YouTube live targets and sets title, description, quality, latency and chat and privacy
 * switches before starting. The constructor inflates the layout and fills every control from
 * stored preferences, falling back to the service's current config. The caller's listeners receive
 * the clicks and check changes, and the caller reports choices back through the setCheck methods,
 * which update the shared config and restyle the confirm button. show() must come before hide(),
 * because hide() removes the view only through the window manager that show() stored. save()
 * writes the control states both to preferences and to the config.
 */
package com.lanrivio.streamon.record.aot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.google.gson.JsonParser;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.customui.CustomSeekbar;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;

import java.util.Arrays;
import java.util.List;

import lab.ggoma.config.GGomaConfig;
import lab.ggoma.service.GGomaMediaService;

/**
 * 방송 시작시 각각의 라이브를 선택하는 Popup
 */
public class AotLivePopupView extends FrameLayout {
    private static final String TAG = "GGOMA_TAG_" + AotLivePopupView.class.getSimpleName();
    private EditText mInputTitle, mInputDesc;
    private Button mBtnLiveConfirm;
    private View mBtnClose;
    private SwitchCompat mSwitchTwitchLive, mSwitchYoutubeLive, mPrivacy, mYoutubeChat, mTwitchChat, mNowStreaming;
    private RadioGroup mRadioLiveGroup;
    private RadioButton mRadioTwitchLive, mRadioYoutubeLive;
    private TextView mSettingText;
    private TextView mSettingUpgrade;
    private CustomSeekbar mQualitySeekbar;
    private CustomSeekbar mLatencySeekbar;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmLayoutParams;
    /**
     * Not touch-modal, so touches outside this window go to the windows behind it.
     * FLAG_NOT_FOCUSABLE is left out, so the window can take focus, which the text inputs and
     * dispatchKeyEvent need.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN =
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    /**
     * The same service instance is also this view's Context, and it supplies the config object.
     */
    private GGomaMediaService mService;
    /**
     * Shared config object taken from the service. The setters and save() write straight into it,
     * so the service sees the user's choices without any copying step.
     */
    private GGomaConfig mCurrentConfig;

    /**
     * The three listeners belong to the caller and are wired onto the buttons, switches and radio
     * group in init, so this view never decides what a click does.
     */
    public AotLivePopupView(GGomaMediaService context, View.OnClickListener onClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, RadioGroup.OnCheckedChangeListener onCheckedRadioGroup) {
        super(context);
        mService = context;
        mCurrentConfig = context.getCurrentConfig();
        init(onClickListener, onCheckedChangeListener, onCheckedRadioGroup);
    }

    /**
     * Back or Home on key-down removes the inflated children and detaches the window. The event is
     * still passed to the superclass afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_HOME:
                    removeAllViews();
                    hide();
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public WindowManager.LayoutParams getWmLayoutParams() {
        return wmLayoutParams;
    }

    private void init(View.OnClickListener onClickListener, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, RadioGroup.OnCheckedChangeListener onCheckedRadioGroup) {
        // A Service context has no AppCompat theme, and SwitchCompat and the other inflated
        // widgets need one. Wrapping the context in an AppCompat dialog theme gives them that
        // theme.
        final Context context = new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_DayNight_Dialog);
        View v = inflate(context, R.layout.v_streaming_setting, this);

        mInputTitle = v.findViewById(R.id.v_streaming_setting_title_input);
        mInputDesc = v.findViewById(R.id.v_streaming_setting_desc_input);
        mBtnLiveConfirm = v.findViewById(R.id.v_streaming_setting_confirm);
        mBtnClose = v.findViewById(R.id.v_streaming_setting_close);
        mSwitchTwitchLive = v.findViewById(R.id.v_streaming_setting_switch_twitch);
        mSwitchYoutubeLive = v.findViewById(R.id.v_streaming_setting_switch_youtube);
        mRadioLiveGroup = v.findViewById(R.id.v_streaming_setting_radio_group);
        mRadioTwitchLive = v.findViewById(R.id.v_streaming_setting_radio_twitch);
        mRadioYoutubeLive = v.findViewById(R.id.v_streaming_setting_radio_youtube);
        mSettingText = v.findViewById(R.id.v_streaming_setting_txt);
        mSettingUpgrade = v.findViewById(R.id.v_streaming_setting_upgrade);
        View advancedView = v.findViewById(R.id.v_streaming_setting_advenced_setting);
        View imgCaret = v.findViewById(R.id.v_streaming_setting_advenced_setting_indicator);
        final ScrollView scrollView = (ScrollView) v.findViewById(R.id.v_streaming_setting_scrollview);
        mPrivacy = v.findViewById(R.id.v_streaming_setting_switch_youtube_privacy);
        mNowStreaming = v.findViewById(R.id.v_streaming_setting_switch_youtube_now_streaming);
        mYoutubeChat = v.findViewById(R.id.v_streaming_setting_switch_youtube_chat);
        mTwitchChat = v.findViewById(R.id.v_streaming_setting_switch_twitch_chat);
        final Group advencedGroupFinal = v.findViewById(R.id.v_streaming_setting_advenced_group);

        // The window parameters are built once here and reused on every show().
        // getWmLayoutParams() exposes this same object to callers.
        wmLayoutParams = getWindowLayoutParams();
        wmLayoutParams.gravity = Gravity.CENTER;

        final String quality = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_LIVE_QUALITY_FOMART", mCurrentConfig.mQualityFormat);
        final List<String> qualityList = Arrays.asList(context.getResources().getStringArray(R.array.array_setting_record_quality));
        // A stored value that is not in the array, such as an old format name, falls back to index
        // 0, the first entry.
        int qualityIndex = getPostionIndex(qualityList, quality);

        final String latency = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_ADVANCED_YT_LATENCY", mCurrentConfig.mYouTubeLatencyProfile);
        final List<String> latencyList = Arrays.asList(context.getResources().getStringArray(R.array.array_setting_record_laytency));
        int latencyIndex = getPostionIndex(latencyList, latency);

        String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");
        // The flag is stored per user, because the key is the base key with the stored user number
        // appended. A missing flag counts as false.
        final boolean isPEM = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false);
        // The two modes differ in how targets are chosen. Without the flag, a single-choice radio
        // group is shown, with the upgrade text and link. With it, both switches are shown so both
        // targets can be on at once. checkLiveConfirmEnable later branches on which mode is shown,
        // using the group's visibility.
        if(!isPEM) {
            mSettingText.setText(String.format(mService.getString(R.string.require_upgrade_broadcast),"45m"));
            mSettingUpgrade.setOnClickListener(onClickListener);
            v.findViewById(R.id.v_streaming_setting_duplicate).setVisibility(GONE);
            mRadioLiveGroup.setVisibility(VISIBLE);
            mRadioLiveGroup.setOnCheckedChangeListener(onCheckedRadioGroup);
        } else {
            mSettingText.setVisibility(GONE);
            mSettingUpgrade.setVisibility(GONE);
            mSwitchTwitchLive.setVisibility(VISIBLE);
            mSwitchYoutubeLive.setVisibility(VISIBLE);
        }

        mQualitySeekbar = new CustomSeekbar(getContext());
        mLatencySeekbar = new CustomSeekbar(getContext());

        mQualitySeekbar.setTitleList(qualityList);
        mQualitySeekbar.addSeekBar(v.findViewById(R.id.v_streaming_setting_quality));
        mQualitySeekbar.setSelect(qualityIndex);
        // The only limit is on the quality bar. For a user without the flag, position 3 is
        // refused. For example, dragging from 2 to 3 shows the alert, and setProgress(2) snaps the
        // bar back. A flagged user keeps 3.
        mQualitySeekbar.setSeekbarSelectionListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress == 3) {
                    if(!isPEM) {
                        UIUtils.showAlertDialogSelectDefault(getContext(), "", context.getString(R.string.require_upgrade));
                        seekBar.setProgress(2);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mLatencySeekbar.setTitleList(latencyList);
        mLatencySeekbar.addSeekBar(v.findViewById(R.id.v_streaming_setting_latency));
        mLatencySeekbar.setSelect(latencyIndex);

        mBtnClose.setOnClickListener(onClickListener);
        mBtnLiveConfirm.setOnClickListener(onClickListener);

        mSwitchTwitchLive.setOnCheckedChangeListener(onCheckedChangeListener);
        mSwitchYoutubeLive.setOnCheckedChangeListener(onCheckedChangeListener);
        // Each tap on this row toggles the advanced group and turns the caret between 0 and 180
        // degrees.
        advancedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advencedGroupFinal.getVisibility() == View.VISIBLE) {
                    advencedGroupFinal.setVisibility(GONE);
                    imgCaret.setRotation(0);
                } else {
                    advencedGroupFinal.setVisibility(View.VISIBLE);
                    imgCaret.setRotation(180);

                    // The scroll is delayed 100 ms so that the newly visible group has been laid
                    // out first. Scrolling by the whole popup height goes past the content, and
                    // ScrollView clamps it, so the view ends at the bottom and the expanded
                    // options come into view.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollBy(0, getHeight());
                        }
                    }, 100);
                }
            }
        });


        // These three switches use the same keys that save() writes, so each popup opens with the
        // last saved choices. The config values apply only when nothing is stored yet.
        mPrivacy.setChecked(TrayPreferenceUtils.getBoolean(context, "tv.streamon.preference.KEY_ADVANCED_YT_UNREGISTERED", mCurrentConfig.mIsYouTubeUnregistered));
        mYoutubeChat.setChecked(TrayPreferenceUtils.getBoolean(context, "tv.streamon.preference.KEY_ADVANCED_YT_CHAT", mCurrentConfig.mIsYouTubeChatEnable));
        mTwitchChat.setChecked(TrayPreferenceUtils.getBoolean(context, "tv.streamon.preference.KEY_ADVANCED_TWITCH_CHAT", mCurrentConfig.mIsTwitchChatEnable));
    }

    /**
     * TYPE_APPLICATION_OVERLAY is the overlay type for Android O and later. Older releases use
     * TYPE_PHONE. The window fills the screen and has a translucent pixel format.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {
        int windowType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }


        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                FLAG_LAYOUT_PARAMS_IN_SCREEN, PixelFormat.TRANSLUCENT);
    }

    /**
     * With a null manager the method returns before anything is added. Otherwise the title and
     * description saved by save() are restored into the inputs first. Empty saved values leave the
     * inputs as inflated.
     */
    public void show(WindowManager windowManager) {
        if (windowManager == null) {
            return;
        }

        if (mInputTitle != null) {
            String title = TrayPreferenceUtils.getString(getContext(), "KEY_LIVE_TITLE", "");
            // default title param
            if (!TextUtils.isEmpty(title)) {
                mInputTitle.setText(title);
            } else {
                title = String.format(getContext().getString(R.string.default_live_title), "");
            }
        }

        if (mInputDesc != null) {
            String desc = TrayPreferenceUtils.getString(getContext(), "KEY_LIVE_DESC", "");
            if (!TextUtils.isEmpty(desc)) {
                mInputDesc.setText(desc);
            }
        }

        // The manager is kept so that hide() can remove this same view later.
        mWindowManager = windowManager;
        mWindowManager.addView(this, wmLayoutParams);
    }

    /**
     * The keyboard is hidden before the window is removed. Any exception from the removal is
     * caught and dropped, so hide() does not throw when the view is not attached.
     */
    public void hide() {
        if (mInputTitle != null) {
            DeviceUtils.hideKeyboard(getContext(), mInputTitle);
        }

        if (mWindowManager != null) {
            try {
                mWindowManager.removeViewImmediate(this);
            } catch (Exception e) {

            }

        }
    }

    /**
     * When false, clearCheck unchecks the whole group, the Twitch radio as well. When true, no
     * radio is checked here. The method only records the flag in the shared config and refreshes
     * the button.
     */
    public void setCheckRadioYoutubeLive(boolean isCheck) {
        if (mRadioYoutubeLive == null) {
            return;
        }
        if(!isCheck) {
            mRadioLiveGroup.clearCheck();
        }

        mCurrentConfig.mEnableYouTubeCast = isCheck;
        checkLiveConfirmEnable();
    }

    public void setCheckRadioTwitchLive(boolean isCheck) {
        if (mRadioTwitchLive == null) {
            return;
        }

        if(!isCheck) {
            mRadioLiveGroup.clearCheck();
        }

        mCurrentConfig.mEnableTwitchCast = isCheck;
        checkLiveConfirmEnable();
    }

    /**
     * setChecked notifies the switch listener wired in init whenever the checked state actually
     * changes. That listener is the caller's own, so a caller that calls this from the listener
     * sees one more callback only when the state differs.
     */
    public void setCheckYoutubeLive(boolean isCheck) {
        if (mSwitchYoutubeLive == null) {
            return;
        }
        Log.d("tiger", "setCheckYoutubeLive: ");
        mSwitchYoutubeLive.setChecked(isCheck);

        mCurrentConfig.mEnableYouTubeCast = isCheck;
        checkLiveConfirmEnable();
    }

    public void setCheckTwitchLive(boolean isCheck) {
        if (mSwitchTwitchLive == null) {
            return;
        }
        Log.d("tiger", "setCheckTwitchLive: ");
        mSwitchTwitchLive.setChecked(isCheck);

        mCurrentConfig.mEnableTwitchCast = isCheck;
        checkLiveConfirmEnable();
    }

    /**
     * The button first gets the disabled background and then switches to the enabled one if any
     * target is chosen. For example, with the radio group visible and YouTube selected, it ends up
     * with the enabled background. With both switches off in switch mode, it stays disabled. The
     * text colour is the same in every case.
     */
    public void checkLiveConfirmEnable() {
        mBtnLiveConfirm.setBackground(mService.getResources().getDrawable(R.drawable.aot_live_start_bg));
        mBtnLiveConfirm.setTextColor(mService.getResources().getColor(R.color.c_ffffff));

        // The group's visibility tells which mode init chose. A group that is not GONE means the
        // single-choice radio mode.
        if(mRadioLiveGroup.getVisibility() != GONE) {
            if(mRadioYoutubeLive.isChecked() || mRadioTwitchLive.isChecked() ) {
                mBtnLiveConfirm.setBackground(mService.getResources().getDrawable(R.drawable.aot_live_start_bg_enable));
                mBtnLiveConfirm.setTextColor(mService.getResources().getColor(R.color.c_ffffff));
            }
        } else {
            if(mSwitchYoutubeLive.isChecked() || mSwitchTwitchLive.isChecked() ) {
                mBtnLiveConfirm.setBackground(mService.getResources().getDrawable(R.drawable.aot_live_start_bg_enable));
                mBtnLiveConfirm.setTextColor(mService.getResources().getColor(R.color.c_ffffff));
            }else{
                Log.d("tiger", "c :"+mSwitchYoutubeLive.isChecked() + mSwitchTwitchLive.isChecked() );
            }
        }
    }

    public EditText getInputTitle() {
        return mInputTitle;
    }

    public EditText getInputDesc() {
        return mInputDesc;
    }

    public SwitchCompat getYoutubeLiveSwitch() {
        return mSwitchYoutubeLive;
    }

    public SwitchCompat getTwitchLiveSwitch() {
        return mSwitchTwitchLive;
    }

    public RadioButton getYoutubeLiveRadio() {
        return mRadioYoutubeLive;
    }

    public RadioButton getTwitchLiveRadio() {
        return mRadioTwitchLive;
    }

    /**
     * The stored value is read as a JSON array, and its first element is returned as a string.
     * When nothing is stored, a fixed fallback string is returned instead.
     */
    private String getCategoryFirst() {
        final String categoryString = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_POST_CATEGORYS");
        if(!TextUtils.isEmpty(categoryString)) {
            return new JsonParser().parse(categoryString).getAsJsonArray().get(0).getAsString();
        } else {
            return "게임";
        }
    }

    /**
     * 목록에서 key와 같은 문자열의 위치 반환, 없으면 0
     */
    private int getPostionIndex(List<String> list, String key) {
        // Strings are compared with equals, and the first match wins when there are duplicates. A
        // null key matches no item, so it also yields 0. For example, ["a","b","c"] with key "c"
        // gives 2, and with key "x" gives 0.
        int idx=0;
        for(String item: list) {
            if(item.equals(key)) {
                return idx;
            }
            ++idx;
        }
        return 0;
    }

    /**
     * Reads the current widget states and writes them under the same preference keys that init and
     * show() read, so the next popup starts from them. The same values go into the shared config
     * when it exists.
     */
    public void save() {
        boolean isUnregistered = mPrivacy.isChecked();
        boolean isChat = mYoutubeChat.isChecked();
        boolean isTwitchChat = mTwitchChat.isChecked();

        TrayPreferenceUtils.setBoolean(getContext(), "tv.streamon.preference.KEY_ADVANCED_YT_UNREGISTERED", isUnregistered);
        TrayPreferenceUtils.setBoolean(getContext(), "tv.streamon.preference.KEY_ADVANCED_YT_CHAT", isChat);
        TrayPreferenceUtils.setBoolean(getContext(), "tv.streamon.preference.KEY_ADVANCED_TWITCH_CHAT", isTwitchChat);
        // save prev title
        TrayPreferenceUtils.setString(getContext(), "KEY_LIVE_TITLE", mInputTitle.getText().toString());
        TrayPreferenceUtils.setString(getContext(), "KEY_LIVE_DESC", mInputDesc.getText().toString());

        if(mCurrentConfig != null) {
            mCurrentConfig.mIsYouTubeUnregistered = isUnregistered;
            mCurrentConfig.mIsYouTubeChatEnable = isChat;
            mCurrentConfig.mIsTwitchChatEnable = isTwitchChat;
        }

        // getCurrentItem returns the selected title, and the title text is what gets stored. The
        // next init looks up that text with getPostionIndex to place the bar.
        final String qualityCurrentItem = mQualitySeekbar.getCurrentItem();
        TrayPreferenceUtils.setString(getContext(), "tv.streamon.preference.KEY_LIVE_QUALITY_FOMART", qualityCurrentItem);

        if(mCurrentConfig != null) {
            mCurrentConfig.mQualityFormat = qualityCurrentItem;
        }

        final String latencyCurrentItem = mLatencySeekbar.getCurrentItem();
        TrayPreferenceUtils.setString(getContext(), "tv.streamon.preference.KEY_ADVANCED_YT_LATENCY", latencyCurrentItem);

        if(mCurrentConfig != null) {
            mCurrentConfig.mYouTubeLatencyProfile = latencyCurrentItem;
        }
    }
}
