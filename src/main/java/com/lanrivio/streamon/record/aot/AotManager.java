/*
 * Manages the floating controls a media service draws over other apps while recording or
 * streaming: a menu button, its popup menu, the live-setting popup, two chat quick views, the full
 * chat list, a chat-setting popup, overlay widgets and a watermark. Each view lives in a nullable
 * field that also serves as its "shown" flag; most show methods first hide the previous instance,
 * each hide method removes the views and nulls the field, and release() walks through all of them.
 * Chat messages passed to addChatDataList collect in capped lists that the full chat view is built
 * from. A one-second Timer drives the elapsed-time display and the broadcast time limit, and a
 * one-minute Timer polls viewer counts during a live broadcast. Menu choices either act on the
 * service directly or go to the owner through the Callback interface.
 */
package com.lanrivio.streamon.record.aot;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.ADActivity;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.data.MenuData;
import com.lanrivio.streamon.data.TwitchStreamKeyData;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.data.WatchUserData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.record.aot.overlay.AotOverlayManager;
import com.lanrivio.streamon.record.aot.overlay.AotWaterMark;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.PermissionUtils;
import com.lanrivio.streamon.util.TextToSpeechHelper;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;
import com.lanrivio.streamon.widget.ItemClickSupport;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import lab.ggoma.chat.GGomaChatClient;
import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.youtube.YouTubeLiveEnabledCheck;
import lab.ggoma.service.GGomaMediaService;
import lab.ggoma.utils.GGomaBroadCastHelper;

import net.danlew.android.joda.DateUtils;

import org.joda.time.Duration;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AotManager {
    final static String TAG = "GGOMA_TAG_" + AotManager.class.getSimpleName();
    /**
     * Created lazily by addOverlayView or addToonationOverlayView and set back to null by
     * hideMenuView after all its overlays are removed, so pickPhoto needs one of those menus to
     * have been opened first.
     */
    private AotOverlayManager aotOverlayManager;
    private AotMenuView aotMenuView;
    private AotMenuPopupView aotMenuPopupView;
    private AotLiveChatQuickView aotLiveChatQuickView = null;
    private AotLiveChatQuickEventView aotLiveChatQuickEventView = null;
    private AotChatSettingPopupView mAotChatSettingPopupView;
    private AotLiveChatAllView aotLiveChatAllView;
    /**
     * History of accepted chat messages. It is passed to the full chat view when that view is
     * built, and addChatDataList keeps it to at most 201 entries by dropping the oldest.
     */
    private ArrayList<LiveChatData> liveChatDataArrayList = new ArrayList<>();
    /**
     * One copied entry per gift event, in arrival order. Its size is the total gift count shown in
     * the full chat view, and it is emptied only by clearChatDataList.
     */
    private ArrayList<LiveChatData> liveChatGiftArrayList = new ArrayList<>();
    /**
     * Maps a sender's user number to a copy of that sender's first gift. Each later gift from the
     * same sender adds its count to that copy, so the map size is the number of distinct gift
     * senders.
     */
    private HashMap<String, LiveChatData> liveChatGiftUserDataMap = new HashMap<>();
    private HashSet<String> gamemasterHashSet;
    private HashSet<String> managerHashSet;

    /**
     * Holds the 10-second timeout posted while a YouTube live-event check is pending. Every
     * YouTube toggle clears this handler's whole queue before it does anything else, so at most
     * one timeout is waiting at a time.
     */
    Handler mYoutubeTimeout = new Handler();

    //유저번호
    private String myUserNo = "";
    private Callback callback;
    private WindowManager windowManager;
    /**
     * Rebuilt on every showMenuPopupView call from the service's current state, so the popup
     * always opens with fresh flags.
     */
    private HashMap<String, Boolean> menuStateMap;
    /**
     * Text shown in the menu button's state view on every timer tick. "REC" is replaced by the
     * localized rec string in startRecord, or by the live string plus a trailing space in
     * startLive.
     */
    private String mRecordTimePrefix = "REC";
    /**
     * Boxed flag. Its current value is handed to the chat-setting popup and put into the menu
     * state map under is_frozen_chat.
     */
    private Boolean frozenChat = false;
    /**
     * Wall-clock start of the current recording or broadcast in milliseconds, set by startTimer
     * and subtracted on each tick to get the elapsed time.
     */
    private long startRecordTime = 0;
    /**
     * Time of the last accepted call to isFrozenUse. Together with FROZEN_CHAT_INTERVAL it
     * throttles that call to once per five seconds.
     */
    private long frozenChatLastTime = 0;
    private int userCnt = 0, userTotalCnt = 0;
    /**
     * Handler supplied by the owner. It is passed on to the menu and chat views and used to post
     * adapter refreshes after menu toggles.
     */
    private Handler mHandler;
    /**
     * Runs the one-second elapsed-time task. stopTimer cancels it, and a cancelled Timer cannot
     * take new tasks, so startTimer always creates a new one.
     */
    private Timer recordTimer;
    private AotLivePopupView aotLivePopupView;
    GGomaMediaService mService;

    private static final long FROZEN_CHAT_INTERVAL = 5000;
    /**
     * Gate checked by speakTTS together with TextToSpeechHelper.isInit(); speech is skipped when
     * either is false.
     */
    private boolean mIsEnableTTSOutput = true;
    /**
     * Loaded from KEY_LIVE_CHAT_TTS in showMenuView, changed and saved by the user-count switch in
     * the chat-setting popup, and reported through IsEnableTTS.
     */
    private boolean mIsEnableUserCountMinTTSOutput = false;
    /**
     * Channels chosen so far in the live-setting popup. Both are reset when the LIVE item opens
     * the settings, and IsFreeMode reads them to stop a user without the KEY_PEM flag from picking
     * a second channel.
     */
    boolean mIsYoutubeCast, mIsTwitchCast;

    /**
     * Viewer-count polling period in milliseconds. The first poll also waits this long, so counts
     * first appear one minute after the live broadcast starts.
     */
    private static final long GET_WATCH_USER_INTERVAL = 60000;

    private Timer mWatchUserTimer;
    private TimerTask mWatchUserTimerTask;
    /**
     * Last viewer-count result. It is applied to the full chat list when that list is opened
     * later, so the list does not have to wait for the next poll.
     */
    private WatchUserData.Result mWatchData;
    private AotWaterMark mWatermarkView;

    private RequestManager mGlideRequestManager;

    /**
     * Leaves mService, windowManager and mHandler null, so any method here that uses them needs an
     * instance built with the four-argument constructor.
     */
    public AotManager() {

    }

    /**
     * Keeps the service, window manager, handler and user number that all the popup views are
     * built with, and binds a Glide request manager to the service.
     */
    public AotManager(GGomaMediaService service, WindowManager windowManager, Handler handler, String userNo) {
        this.windowManager = windowManager;
        this.mService = service;
        mHandler = handler;
        myUserNo = userNo;
        mGlideRequestManager = Glide.with(service);
    }

    public HashSet<String> getManagerHashSet() {
        return managerHashSet;
    }

    public HashSet<String> getGameMasterHashSet() {
        return gamemasterHashSet;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Opens the floating menu button and then its popup. Both overlay permission and screen-record
     * permission must be granted, or the method returns without changing anything.
     */
    public void showMenuView(boolean isClickStart) {

        //권한 체크
        if (!PermissionUtils.requestOverlayDrawPermission(mService)) {
            return;
        }
        if (!PermissionUtils.requestRecordScreenPermission(mService, null)) {
            return;
        }

        // hideMenuView also removes every overlay, the watermark, the popup and all chat views, so
        // showing the menu again starts from an empty screen.
        if (aotMenuView != null) {
            hideMenuView();
        }

        aotMenuView = new AotMenuView(mService, mHandler);
        aotMenuView.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenuPopupView();
            }
        });

        // 유료 체크
        String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");
        // The flag key is the KEY_PEM prefix plus the stored user number; for example, user number
        // 42 reads "tv.streamon.preference.KEY_PEM42". When the flag is false, the watermark view
        // is created and shown.
        if (!TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false)) {
            mWatermarkView = new AotWaterMark(mService, windowManager, this);
            mWatermarkView.show();
        }

        mIsEnableUserCountMinTTSOutput = TrayPreferenceUtils.getBoolean(mService,
                "tv.streamon.preference.KEY_LIVE_CHAT_TTS",
                false);

        // The button is shown before showMenuPopupView runs because that method checks aotMenuView
        // for a visible progress indicator.
        aotMenuView.show(windowManager);

        //메뉴창 오픈
        showMenuPopupView();

    }

    /**
     * Tears down, in order, the menu button, every overlay (the removeToonationAll set first, then
     * all the rest), the watermark, the menu popup, the full chat list and both quick chat views.
     * Each step is guarded, so a repeat call does nothing.
     */
    public void hideMenuView() {

        if (aotMenuView != null) {
            aotMenuView.hide();
            aotMenuView.removeAllViews();
            aotMenuView = null;
        }
        if (aotOverlayManager != null) {
            aotOverlayManager.removeToonationAll();
            aotOverlayManager.removeAll();
            aotOverlayManager = null;
        }
        if (mWatermarkView != null) {
            mWatermarkView.hide();
            mWatermarkView = null;
        }

        hideMenuPopupView();
        hideAllChatListView();
        finishChatMsgView();
    }

    /**
     * Shows a popup menu anchored to v for adding overlays. The manager is created on first use,
     * because the click handlers below call into it without a null check.
     */
    public void addOverlayView(View v) {

        if (aotOverlayManager == null) {
            aotOverlayManager = new AotOverlayManager(mService, windowManager);
        }

        Context wrapper = new ContextThemeWrapper(mService, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_aot_overlay_list_popup, popup.getMenu());

        // Each URL is stored under a key suffixed with myUserNo and defaults to the empty string,
        // which hides the matching menu item.
        final String twipUrl = TrayPreferenceUtils.getString(mService, "KEY_TWIP_ALERT_URL" + myUserNo, "");
        final String toonationUrl = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_ALERT_URL" + myUserNo, "");
        final String afreecaAlertUrl = TrayPreferenceUtils.getString(mService, "KEY_AFREECA_ALERT_URL" + myUserNo, "");
        final String afreecaChatUrl = TrayPreferenceUtils.getString(mService, "KEY_AFREECA_CHAT_URL" + myUserNo, "");

        // A URL-backed item stays only when its URL is non-empty and Utils.isKoreaApp() is true;
        // otherwise it is removed before the menu is shown.
        if (TextUtils.isEmpty(twipUrl) || !Utils.isKoreaApp()) {
            popup.getMenu().removeItem(R.id.menu_action_overlay_twip);
        }
        if (TextUtils.isEmpty(toonationUrl) || !Utils.isKoreaApp()) {
            popup.getMenu().removeItem(R.id.menu_action_overlay_toonation);
        }
        if (TextUtils.isEmpty(afreecaAlertUrl) || !Utils.isKoreaApp()) {
            popup.getMenu().removeItem(R.id.menu_action_overlay_afreeca_alert);
        }
        if (TextUtils.isEmpty(afreecaChatUrl) || !Utils.isKoreaApp()) {
            popup.getMenu().removeItem(R.id.menu_action_overlay_afreeca_chat);
        }

        //유료 사용자만
        if (TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + myUserNo)) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_action_overlay_twip: {
                            aotOverlayManager.addWebviewOverlay(twipUrl);
                            break;
                        }
                        case R.id.menu_action_overlay_toonation: {
                            aotOverlayManager.addWebviewOverlay(toonationUrl);
                            break;
                        }
                        case R.id.menu_action_overlay_afreeca_alert: {
                            aotOverlayManager.addWebviewOverlay(afreecaAlertUrl);
                            break;
                        }
                        case R.id.menu_action_overlay_afreeca_chat: {
                            aotOverlayManager.addWebviewOverlay(afreecaChatUrl);
                            break;
                        }
                        case R.id.menu_action_overlay_image: {
                            aotOverlayManager.addOverlay(AotOverlayManager.OVERLAY_TYPE_IMAGE);
                            break;
                        }
                        case R.id.menu_action_overlay_text: {
                            aotOverlayManager.addOverlay(AotOverlayManager.OVERLAY_TYPE_TEXT);
                            break;
                        }
                        case R.id.menu_action_overlay_webview: {
                            aotOverlayManager.addOverlay(AotOverlayManager.OVERLAY_TYPE_WEBVIEW);
                            break;
                        }
                        case R.id.menu_action_overlay_camera: {
                            aotOverlayManager.addOverlay(AotOverlayManager.OVERLAY_TYPE_CAMERA);
                            break;
                        }
                        // Besides removing all overlays, this item also closes the full chat list.
                        case R.id.menu_action_overlay_removeall: {
                            aotOverlayManager.removeAll();
                            hideAllChatListView();
                            break;
                        }
                    }
                    // Runs for every item, including any id not matched above, so any choice
                    // closes the main menu popup.
                    hideMenuPopupView();
                    return true;
                }
            });
        } else {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    UIUtils.showAlertDialogSelectDefault1(mService, "", mService.getString(R.string.need_upgrade));
                    return true;
                }
            });
        }
        popup.show();

    }


    /**
     * Forwards a picked-image result to the overlay manager. It needs aotOverlayManager to exist,
     * which addOverlayView or addToonationOverlayView ensures.
     */
    public void pickPhoto(Intent data) {
        aotOverlayManager.pickPhoto(data);
    }

    public int getUserCnt() {
        return userCnt;
    }

    /**
     * Both progress overloads and hideProgressMenu do nothing while the menu button is not shown.
     */
    public void showProgressMenu() {
        if (aotMenuView != null) {
            aotMenuView.showProgress();
        }
    }

    public void showProgressMenu(int progress, int totalStep) {
        if (aotMenuView != null) {
            aotMenuView.showProgress(progress, totalStep);
        }
    }

    public void hideProgressMenu() {
        if (aotMenuView != null) {
            aotMenuView.hideProgress();
        }
    }

    /**
     * Only closes the live-setting popup; the other views stay as they are.
     */
    public void allCloseMenu() {
        hideLiveSettingPopupView();
    }

    public boolean isShownMenuView() {
        return aotMenuView != null;
    }

    private void toggleMenuPopupView() {
        if (aotMenuPopupView != null) {
            hideMenuPopupView();
        } else {
            showMenuPopupView();
        }
    }

    /**
     * Builds the main menu popup and wires its item and button clicks. The popup's checked states
     * come from menuStateMap, which is built from the service's current run state.
     */
    private void showMenuPopupView() {

        if (!PermissionUtils.requestOverlayDrawPermission(mService)) {
            return;
        }

        // Any existing popup is removed before the checks below, so a failed check leaves no popup
        // on screen.
        if (aotMenuPopupView != null) {
            hideMenuPopupView();
        }

        // While the menu button shows progress, the popup is not reopened; only a loading toast
        // appears.
        if (aotMenuView != null && aotMenuView.isShownProgress()) {
            UIUtils.showToast(mService, R.string.msg_loading);
            return;
        }

        if (!PermissionUtils.requestRecordScreenPermission(mService, null)) {
            return;
        }

        //메뉴 팝업 생성
        aotMenuPopupView = new AotMenuPopupView(mService);
        //메뉴 팝업 클릭 이벤트 등록
        aotMenuPopupView.setOnMenuListItemClickListener(new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {

                if (v != null) {

                    // Each menu row's text view carries its MenuData under the tag_info tag. A row
                    // without that tag is ignored.
                    TextView textView = v.findViewById(R.id.chktxtview_aot_menu);
                    AotMenuPopupView.RecyclerViewMenuAdapter adapter = (AotMenuPopupView.RecyclerViewMenuAdapter) recyclerView.getAdapter();

                    if (textView != null) {
                        MenuData menuData = (MenuData) textView.getTag(R.string.tag_info);
                        if (menuData == null) {
                            return;
                        }
                        switch (menuData.getAction()) {
                            // Free users go through the ad screen first; checkAD later restores
                            // the hidden views and opens the live settings when told to.
                            case MenuData.ACTION.LIVE: {
                                //라이브 시작, 방송 중이면 중지 메뉴
                                if (mService != null && mService.isRun()) {
                                    showStopPausePopupMenu(v, menuData.getAction());
                                } else {

                                    //유료 사용자는 바로 라이브 설정, 무료 사용자는 광고 시청
                                    String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");
                                    boolean isPem = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false);
                                    TrayPreferenceUtils.getLong(mService, "tv.streamon.preference.KEY_AD_TIME", 0);

                                    // Clearing both channel flags here means IsFreeMode starts
                                    // counting picks from zero each time the settings are opened
                                    // from this item.
                                    mIsYoutubeCast = false;
                                    mIsTwitchCast = false;


                                    if (isPem) {
                                        hideMenuPopupView();
                                        showLiveSettingPopupView();
                                    } else {
                                        // The ad activity is only started while the app is in the
                                        // foreground; otherwise a broadcast is sent to bring it
                                        // forward, and the user has to tap the item again.
                                        if (!Utils.isAppIsInBackground(mService)) {
                                            showAd();
                                        } else {
                                            GGomaBroadCastHelper.broadCastForground(mService);

                                        }
                                    }
                                }
                                break;
                            }
                            // The RECORD item has three cases: during a live broadcast it shows a
                            // toast and stops, during a recording it offers the stop choice, and
                            // when idle it asks to confirm before the service starts recording.
                            case MenuData.ACTION.RECORD: {
                                //녹화 시작, 녹화 중이면 중지 메뉴
                                if (mService == null) return;
                                if (mService.isRun() && !mService.isRecordMode()) {
                                    UIUtils.showToast(mService, R.string.toast_message_broadcast_runnig);
                                    return;
                                }
                                if (mService.isRun() && mService.isRecordMode()) {
                                    showStopPausePopupMenu(v, menuData.getAction());
                                    break;
                                }
                                // The popup is hidden right after the dialog is shown, without
                                // waiting for the answer. Only the positive button starts
                                // recording.
                                UIUtils.showMaterialDialog(mService, new MaterialDialog.Builder(mService).negativeText(R.string.cancel).positiveText(R.string.confirm)
                                        .content(R.string.msg_start_record_confirm).onPositive((dialog, which) -> {
                                                    mService.recordStartEvent();
                                                }
                                        ));
                                hideMenuPopupView();
                                break;
                            }
                            case MenuData.ACTION.OVERLAY: {
                                //오버레이
                                addOverlayView(v);
                                break;
                            }
                            case MenuData.ACTION.CHAT_MSG: {
                                //채팅 설정
                                toggleEnableShowChatMessage(textView);
                                break;
                            }
                            case MenuData.ACTION.SHARE: {
                                //라이브 공유
                                if (mService != null && mService.isRun() && !mService.isRecordMode()) {
                                    startShareLiveActivity();
                                }
                                hideMenuPopupView();
                                break;
                            }
                            case MenuData.ACTION.MUTE: {
                                //오디오 음소거
                                if (adapter != null) {

                                    // The toggle rows share one pattern: flip the row's checked
                                    // state, store it in a preference, tell the service, then
                                    // redraw only that row.
                                    MenuData _item = adapter.getItem(position);
                                    boolean isCheck = !_item.isCheck();
                                    adapter.getItem(position).setIsCheck(isCheck);
                                    TrayPreferenceUtils.setBoolean(mService, "tv.streamon.preference.KEY_RECORD_MUTE", isCheck);

                                    // The new mute value is written to KEY_RECORD_MUTE before the
                                    // mute broadcast is sent.
                                    mService.sendBroadcast(new Intent("tv.streetgamer.intent.action.ACTION_AUDIO_INPUT_MUTE"));
                                    if (recyclerView.getAdapter() != null) {
                                        // Posted through mHandler so the row is redrawn after the
                                        // current click dispatch has finished, not while the
                                        // RecyclerView is still handling the touch.
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                recyclerView.getAdapter().notifyItemChanged(position);
                                            }
                                        });
                                    }

                                }
                                break;
                            }
                            case MenuData.ACTION.PAUSE: {
                                //일시 정지
                                if (adapter != null) {

                                    MenuData _item = adapter.getItem(position);
                                    boolean isCheck = !_item.isCheck();
                                    adapter.getItem(position).setIsCheck(isCheck);
                                    TrayPreferenceUtils.setBoolean(mService, "tv.streamon.preference.KEY_RECORD_PAUSE", isCheck);

                                    // KEY_RECORD_PAUSE is saved first, and then the service sends
                                    // its pause event.
                                    mService.broadCastPauseEvent();

                                    if (recyclerView.getAdapter() != null) {
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                recyclerView.getAdapter().notifyItemChanged(position);
                                            }
                                        });
                                    }
                                }
                                break;
                            }
                            case MenuData.ACTION.CHAT: {
                                //전체 채팅 목록
                                showAllChatList();
                                hideMenuPopupView();
                                break;
                            }
                            // Only the stored KEY_VERTICAL_MODE flag changes here. Its value picks
                            // the PORTRAIT or LANDSCAPE position keys in addToonationOverlayView.
                            case MenuData.ACTION.SCREEN: {
                                //세로 모드
                                if (adapter != null) {

                                    MenuData _item = adapter.getItem(position);
                                    boolean isCheck = !_item.isCheck();
                                    adapter.getItem(position).setIsCheck(isCheck);
                                    TrayPreferenceUtils.setBoolean(mService, "tv.streamon.preference.KEY_VERTICAL_MODE", isCheck);


                                    if (recyclerView.getAdapter() != null) {
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                recyclerView.getAdapter().notifyItemChanged(position);
                                            }
                                        });
                                    }

                                }
                                break;
                            }
                            case MenuData.ACTION.TOONATION: {
                                //투네이션 오버레이
                                addToonationOverlayView(v);
                                break;
                            }
                            case MenuData.ACTION.BACKTOGAMER: {
                                //앱으로 돌아가기
                                if (mService == null) return;
                                mService.backButtonEvent();
                                hideMenuPopupView();
                                break;
                            }

                        }
                        // Logs the label of each handled row, including rows whose action matched
                        // no case.
                        LogUtils.n(TAG, "onItemClick : " + textView.getText().toString());
                    }
                }
            }
        });


        aotMenuPopupView.setOnMenuClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The root area and the hide button close the popup, the finish button asks by
                // broadcast for the menu button to be hidden, and the extra button opens the
                // position-based overlay menu.
                switch (v.getId()) {
                    case R.id.layout_aot_menu_popup_root:
                    case R.id.btn_aot_menu_hide:
                        hideMenuPopupView();
                        break;
                    case R.id.btn_aot_menu_finish: {
                        mService.sendBroadcast(new Intent("tv.streetgamer.intent.action.ACTION_HIDE_AOT_MENU_BUTTON"));
                        break;
                    }
                    case R.id.btn_aot_menu_toonation: {
                        addToonationOverlayView(v);
                        break;
                    }
                }
            }
        });
        // When the service is not running, every run-dependent flag is false. For example, a
        // running recording gives is_rec true and is_live false.
        menuStateMap = new HashMap<>();
        menuStateMap.put("is_custom_rtmp_only", mService.isRun() ? mService.getCurrentConfig().mIsOnlyCustomRtmpCast : false);
        menuStateMap.put("is_rec", mService.isRun() ? mService.isRecordMode() : false);
        menuStateMap.put("is_live", mService.isRun() ? !mService.isRecordMode() : false);
        menuStateMap.put("is_frozen_chat", isFrozenChat());
        menuStateMap.put("is_streaming_menu", mService.IsStreamingMenu());

        aotMenuPopupView.show(windowManager, menuStateMap);
    }

    /**
     * Closes the menu popup and asks to confirm before the service stops recording. Cancelling
     * leaves the recording running.
     */
    public void showRecordStopDialog() {
        hideMenuPopupView();
        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
        UIUtils.showMaterialDialog(_context, new MaterialDialog.Builder(_context)
                .content(mService.getResources().getString(R.string.msg_finish_record_confirm))
                .negativeText(R.string.cancel)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mService != null) {
                            mService.recordStopEvent();
                        }

                    }
                }));
    }

    /**
     * On Lollipop and later, LIVE gets a small popup with stop and edit-title choices. RECORD
     * always goes straight to the stop dialog, and on older systems LIVE goes straight to the live
     * stop dialog.
     */
    private void showStopPausePopupMenu(View v, int action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && action != MenuData.ACTION.RECORD) {

            Context wrapper = new ContextThemeWrapper(mService, R.style.MyPopupMenu);
            PopupMenu popup = new PopupMenu(wrapper, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_aot_record_stop_popup, popup.getMenu());

            //커스텀 RTMP 전용이면 제목 수정 숨김
            if (mService.getCurrentConfig().mIsOnlyCustomRtmpCast) {
                popup.getMenu().findItem(R.id.menu_action_live_edit_title).setVisible(false);
            }

            popup.setOnMenuItemClickListener(item -> {

                switch (item.getItemId()) {
                    case R.id.menu_action_live_stop:
                        //라이브 중지
                        showLiveStopDialog();
                        hideMenuPopupView();
                        break;
                    case R.id.menu_action_live_edit_title:
                        showUpdateVideoInfoDialog();
                        break;

                }
                return true;
            });
            popup.show();
        } else if (action == MenuData.ACTION.RECORD) {
            showRecordStopDialog();
        } else if (action == MenuData.ACTION.LIVE) {
            showLiveStopDialog();
        }
    }

    /**
     * Removes the child views before hiding the window and then clears the field, which is what
     * isShownMenuPopupView and toggleMenuPopupView check.
     */
    public void hideMenuPopupView() {
        if (aotMenuPopupView != null) {
            aotMenuPopupView.removeAllViews();
            aotMenuPopupView.hide();
            aotMenuPopupView = null;
        }
    }

    /**
     * Allows one call per FROZEN_CHAT_INTERVAL. For example, with the last accepted call at 10,000
     * ms, a call at 14,000 ms returns false and leaves the time unchanged, while a call at 15,001
     * ms returns true and records 15,001.
     */
    private boolean isFrozenUse() {

        long curTime = System.currentTimeMillis();

        if (curTime - frozenChatLastTime <= FROZEN_CHAT_INTERVAL) {
            return false;
        }
        frozenChatLastTime = curTime;
        return true;
    }

    /**
     * Builds and shows the chat-setting popup. It starts from the quick view's current maximum
     * message count (0 when there is no quick view) and from the frozenChat flag.
     */
    private void toggleEnableShowChatMessage(View v) {

        int chatMaxSize = 0;

        if (aotLiveChatQuickView != null) {
            chatMaxSize = aotLiveChatQuickView.getMaxSizeShowChat();
        }

        mAotChatSettingPopupView = new AotChatSettingPopupView(mService,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the user-count switch is handled: its value is kept in the field
                        // and saved to KEY_LIVE_CHAT_TTS.
                        switch (buttonView.getId()) {
                            case R.id.aot_setting_quickview_chat_maxsize_usercount_switch: {
                                mIsEnableUserCountMinTTSOutput = isChecked;
                                TrayPreferenceUtils.setBoolean(mService, "tv.streamon.preference.KEY_LIVE_CHAT_TTS", mIsEnableUserCountMinTTSOutput);
                                break;
                            }
                        }

                    }
                },
                new AotChatSettingPopupView.ChatSettingSeekbarCallback() {
                    @Override
                    public void onChangeChatCount(int count) {
                        // Slider changes go straight to the quick view. With no quick view open,
                        // the change is dropped.
                        if (aotLiveChatQuickView != null) {
                            aotLiveChatQuickView.setMaxSizeShowChat(count);
                        }
                    }
                },
                frozenChat,
                chatMaxSize);

        mAotChatSettingPopupView.show(windowManager);


    }

    public void hideChatSettingPopupView() {
        if (mAotChatSettingPopupView != null) {
            mAotChatSettingPopupView.removeAllViews();
            mAotChatSettingPopupView.hide();
            mAotChatSettingPopupView = null;
        }
    }

    public boolean isShownMenuPopupView() {
        return aotMenuPopupView != null;
    }

    /**
     * Shows the live-setting popup with three listeners: button clicks, channel switches (used
     * with the KEY_PEM flag), and channel radio buttons (used without it). Both channel paths
     * check YouTube readiness or fetch a Twitch stream key asynchronously before marking the
     * channel as chosen.
     */
    public void showLiveSettingPopupView() {

        if (aotLivePopupView != null) {
            hideLiveSettingPopupView();
        }

        aotLivePopupView = new AotLivePopupView(mService, view -> {
            switch (view.getId()) {
                case R.id.v_streaming_setting_close:
                    hideLiveSettingPopupView();
                    break;
                case R.id.v_streaming_setting_confirm:
                    // A title made only of whitespace counts as empty and keeps the popup open
                    // with a toast.
                    String liveTitle = aotLivePopupView.getInputTitle().getText().toString();
                    if (TextUtils.isEmpty(liveTitle.trim())) {
                        UIUtils.showToast(mService, mService.getResources().getString(R.string.msg_input_live_title));
                        break;
                    }
                    // The popup saves its own inputs first, and then the description and title are
                    // copied into the service's current config.
                    aotLivePopupView.save();
                    mService.getCurrentConfig().mBroadDesc = aotLivePopupView.getInputDesc().getText().toString();
                    mService.getCurrentConfig().mBroadTitle = liveTitle;

                    String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");

                    // With the KEY_PEM flag both channels can be on together through the switches;
                    // without it the radio buttons allow one.
                    if (TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false)) {
                        mService.getCurrentConfig().mEnableYouTubeCast = aotLivePopupView.getYoutubeLiveSwitch().isChecked();
                        mService.getCurrentConfig().mEnableTwitchCast = aotLivePopupView.getTwitchLiveSwitch().isChecked();
                    } else {
                        mService.getCurrentConfig().mEnableYouTubeCast = aotLivePopupView.getYoutubeLiveRadio().isChecked();
                        mService.getCurrentConfig().mEnableTwitchCast = aotLivePopupView.getTwitchLiveRadio().isChecked();

                    }

                    // Choosing no channel shows a toast and keeps the popup open. Otherwise an
                    // enabled but unregistered YouTube setup needs one more confirmation before
                    // the owner's callback runs.
                    if (!mService.getCurrentConfig().mEnableYouTubeCast && !mService.getCurrentConfig().mEnableTwitchCast) {
                        UIUtils.showToast(mService, mService.getResources().getString(R.string.select_borad_channel));
                        break;
                    } else if (mService.getCurrentConfig().mIsEnableYouTube && mService.getCurrentConfig().mIsYouTubeUnregistered) {
                        final String _title = liveTitle;
                        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
                        UIUtils.showMaterialDialog(_context, new MaterialDialog.Builder(_context).content(R.string.youtube_unregist_warn)
                                .negativeText(R.string.cancel)
                                .positiveText(R.string.confirm)
                                .onPositive((dialog, which) -> {
                                    if (callback != null) {
                                        TrayPreferenceUtils.setString(mService, "tv.streamon.preference.KEY_LIVE_TITLE_BEFORE", _title);
                                        // Sends the title to the Twitch channel in the background
                                        // with no completion handler. The callback then starts the
                                        // live flow with the confirm view.
                                        setTwitchTitle(_title, null);
                                        callback.onClickSettingLiveButton(view);
                                    }
                                    hideMenuPopupView();
                                }));
                        break;
                    } else if (callback != null) {
                        TrayPreferenceUtils.setString(mService, "tv.streamon.preference.KEY_LIVE_TITLE_BEFORE", liveTitle);
                        setTwitchTitle(liveTitle, null);
                        callback.onClickSettingLiveButton(view);
                        hideMenuPopupView();
                    }
                    // Reached by every confirm path that has a channel chosen. In the warning
                    // case, this closes the menu popup before the user answers the dialog.
                    hideMenuPopupView();
                    break;
                case R.id.v_streaming_setting_upgrade:
                    startUpgradePage();
                    break;
                // Any other clickable view in the popup is passed to the owner's callback
                // unchanged.
                default:
                    if (callback != null) {
                        callback.onClickSettingLiveButton(view);
                    }
                    break;

            }

        }, (buttonView, isChecked) -> {
            // For users without the KEY_PEM flag, turning on a second channel is rejected by
            // IsFreeMode, which sends control to the else branch at the end.
            if (!IsFreeMode(isChecked)) {
                switch (buttonView.getId()) {
                    case R.id.v_streaming_setting_switch_youtube: {

                        LogUtils.n(TAG, "isChecked : " + isChecked);

                        mYoutubeTimeout.removeCallbacksAndMessages(null);

                        if (isChecked) {
                            mIsYoutubeCast = true;

                            // If the YouTube check has not answered within 10 seconds, the switch
                            // is turned off and a disconnect toast is shown.
                            mYoutubeTimeout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mIsYoutubeCast = false;
                                    UIUtils.showToast(mService,R.string.dialog_disconnect_msg);
                                    buttonView.setChecked(false);
                                    setCheckYoutubeLive(false);
                                }
                            }, 10000);

                            SGRGoogle.getInstance().youtubeCreateLiveEvent(mService, new YouTubeLiveEnabledCheck.IYouTubeLiveEnabledCheck() {
                                @Override
                                public void onResult(boolean result) {

                                    // An answer cancels the pending timeout, and the result is
                                    // stored as mIsEnableYouTube for the confirm step to read.
                                    mYoutubeTimeout.removeCallbacksAndMessages(null);
                                    LogUtils.n(TAG, "youtubeCreateLiveEvent onResult : " + result);

                                    mService.getCurrentConfig().mIsEnableYouTube = result;

                                    if (buttonView.isChecked() && !mService.getCurrentConfig().mIsEnableYouTube) {
                                        mIsYoutubeCast = false;
                                        // setChecked(false) calls this listener again with
                                        // isChecked false, which clears mIsYoutubeCast and the
                                        // popup's YouTube state before the settings dialog opens.
                                        buttonView.setChecked(false);
                                        showNeedYoutueSettingDialog();
                                    } else {
                                        setCheckYoutubeLive(buttonView.isChecked());
                                    }
                                }
                            });
                        } else {
                            mIsYoutubeCast = false;
                            setCheckYoutubeLive(false);
                        }

                        break;
                    }
                    case R.id.v_streaming_setting_switch_twitch: {
                        LogUtils.n(TAG, "isChecked : " + isChecked);
                        // Without a Twitch login, the switch is turned off right away and a dialog
                        // offers the login page.
                        if (isChecked && !Utils.isTwitchLogin(mService)) {
                            mIsTwitchCast = false;
                            buttonView.setChecked(false);
                            startTwitchLoginPage();
                        } else if (isChecked) {
                            mIsTwitchCast = true;

                            APIClient.getClient().create(APIController.class).getTwitchKey(APIClient.getCommonRequest(mService))
                                    .enqueue(new retrofit2.Callback<TwitchStreamKeyData>() {
                                        @Override
                                        public void onResponse(Call<TwitchStreamKeyData> call, Response<TwitchStreamKeyData> response) {
                                            if (response.isSuccessful()) {
                                                TwitchStreamKeyData data = response.body();
                                                if (data != null) {
                                                    String key = data.getResult().getKey();
                                                    // A missing key or the literal text "null" counts as
                                                    // no stream key. The switch is turned off and the
                                                    // user is sent toward key registration.
                                                    if (TextUtils.isEmpty(key) || TextUtils.equals("null", key)) {
                                                        showNeedTwitchSettingDialog();
                                                        buttonView.setChecked(false);
                                                    } else {
                                                        setCheckTwitchLive(buttonView.isChecked());
                                                        // The new key is merged into the stored Twitch info
                                                        // JSON. If that text does not parse, the key is not
                                                        // saved, and the error is ignored.
                                                        try {
                                                            String twitData = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_TWITCH_INFO");
                                                            JSONObject jsonObject = new JSONObject(twitData);
                                                            jsonObject.put("stream_key", data.getResult().getKey());
                                                            TrayPreferenceUtils.setString(mService, "tv.streamon.preference.KEY_TWITCH_INFO", jsonObject.toString());
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<TwitchStreamKeyData> call, Throwable t) {
                                            showNeedTwitchSettingDialog();
                                            buttonView.setChecked(false);
                                        }
                                    });

                        } else {
                            mIsTwitchCast = false;
                            setCheckTwitchLive(false);
                        }

                        break;
                    }
                }
            } else {
                // The reset calls this listener again with isChecked false, and IsFreeMode(false)
                // returns false, so the first branch then clears that channel's flag and popup
                // state.
                buttonView.setChecked(false);
                switch (buttonView.getId()) {
                    case R.id.v_streaming_setting_switch_youtube: {

                        LogUtils.n(TAG, "isChecked : " + buttonView.isChecked());
                        setCheckYoutubeLive(false);
                        break;
                    }
                    case R.id.v_streaming_setting_switch_twitch: {
                        LogUtils.n(TAG, "isChecked : " + buttonView.isChecked());
                        setCheckTwitchLive(false);
                        break;
                    }
                }
            }

        }, (group, checkedId) -> {

            // Both buttons are looked up in the group because the branches below read their
            // checked state after the change.
            RadioButton twitchRadioButton = group.findViewById(R.id.v_streaming_setting_radio_twitch);
            RadioButton youtubeRadioButton = group.findViewById(R.id.v_streaming_setting_radio_youtube);

            switch (checkedId) {
                case R.id.v_streaming_setting_radio_twitch: {

                    Log.d("tiger", "onCheckedChanged: " + group.getCheckedRadioButtonId());
                    Log.d("tiger", "onCheckedChanged: " + twitchRadioButton.isChecked());
                    // Mirrors the switch path for Twitch. Without a login, the radio is cleared
                    // and a login dialog is offered; with a login, the stream key is fetched
                    // first.
                    if (twitchRadioButton.isChecked() && !Utils.isTwitchLogin(mService)) {
                        mIsTwitchCast = false;
                        setCheckRadioTwitchLive(false);
                        startTwitchLoginPage();
                    } else if (twitchRadioButton.isChecked()) {
                        APIClient.getClient().create(APIController.class).getTwitchKey(APIClient.getCommonRequest(mService))
                                .enqueue(new retrofit2.Callback<TwitchStreamKeyData>() {
                                    @Override
                                    public void onResponse(Call<TwitchStreamKeyData> call, Response<TwitchStreamKeyData> response) {
                                        if (response.isSuccessful()) {
                                            TwitchStreamKeyData data = response.body();
                                            if (data != null) {
                                                String key = data.getResult().getKey();
                                                // As in the switch path, an empty or "null" key
                                                // keeps Twitch unselected and offers key
                                                // registration.
                                                if (TextUtils.isEmpty(key) || TextUtils.equals("null", key)) {
                                                    showNeedTwitchSettingDialog();
                                                    setCheckRadioTwitchLive(false);
                                                } else {

                                                    try {
                                                        setCheckRadioTwitchLive(true);
                                                        String twitData = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_TWITCH_INFO");
                                                        JSONObject jsonObject = new JSONObject(twitData);

                                                        jsonObject.put("stream_key", data.getResult().getKey());
                                                        TrayPreferenceUtils.setString(mService, "tv.streamon.preference.KEY_TWITCH_INFO", jsonObject.toString());
                                                    } catch (Exception e) {
                                                        UIUtils.showToast(mService, mService.getString(R.string.md_error_label));
                                                        setCheckRadioTwitchLive(false);
                                                    }

                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<TwitchStreamKeyData> call, Throwable t) {
                                        showNeedTwitchSettingDialog();
                                        setCheckRadioTwitchLive(false);
                                    }
                                });
                    } else {
                        mIsTwitchCast = false;
                        setCheckRadioTwitchLive(false);
                    }

                    break;
                }
                case R.id.v_streaming_setting_radio_youtube: {

                    // Any pending YouTube timeout is dropped before a new check starts or the
                    // radio is cleared.
                    mYoutubeTimeout.removeCallbacksAndMessages(null);

                    if (youtubeRadioButton.isChecked()) {
                        // Same 10-second timeout as the switch path: without an answer, YouTube is
                        // cleared and a disconnect toast is shown.
                        mYoutubeTimeout.postDelayed(() -> {
                            mIsYoutubeCast = false;
                            UIUtils.showToast(mService, R.string.dialog_disconnect_msg);
                            setCheckRadioYoutubeLive(false);
                        }, 10000);

                        SGRGoogle.getInstance().youtubeCreateLiveEvent(mService, new YouTubeLiveEnabledCheck.IYouTubeLiveEnabledCheck() {
                            @Override
                            public void onResult(boolean result) {

                                mYoutubeTimeout.removeCallbacksAndMessages(null);
                                LogUtils.n(TAG, "youtubeCreateLiveEvent onResult : " + result);

                                mService.getCurrentConfig().mIsEnableYouTube = result;

                                // If the radio is still checked but YouTube live is not enabled,
                                // the choice is cleared and the settings dialog opens; in every
                                // other case the YouTube radio is marked as chosen.
                                if (youtubeRadioButton.isChecked() && !mService.getCurrentConfig().mIsEnableYouTube) {
                                    mIsYoutubeCast = false;
                                    setCheckRadioYoutubeLive(false);
                                    showNeedYoutueSettingDialog();
                                } else {
                                    setCheckRadioYoutubeLive(true);
                                }
                            }
                        });
                    } else {
                        mIsYoutubeCast = false;
                        youtubeRadioButton.setChecked(false);
                        setCheckRadioYoutubeLive(false);
                    }
                    break;
                }
            }
        });

        // The advanced settings are loaded into the config after the popup is shown. Each boolean
        // falls back to the config's current value, the latency falls back to "low" and the
        // quality to "720p".
        aotLivePopupView.show(windowManager);

        mService.getCurrentConfig().mIsYouTubeUnregistered = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_ADVANCED_YT_UNREGISTERED", mService.getCurrentConfig().mIsYouTubeUnregistered);
        mService.getCurrentConfig().mIsYouTubeChatEnable = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_ADVANCED_YT_CHAT", mService.getCurrentConfig().mIsYouTubeChatEnable);
        mService.getCurrentConfig().mIsTwitchChatEnable = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_ADVANCED_TWITCH_CHAT", mService.getCurrentConfig().mIsTwitchChatEnable);
        mService.getCurrentConfig().mYouTubeLatencyProfile = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_ADVANCED_YT_LATENCY", "low");
        mService.getCurrentConfig().mQualityFormat = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_LIVE_QUALITY_FOMART", "720p");


    }

    /**
     * Closes the live settings before leaving for the upgrade page, so the popup is not left over
     * the new screen.
     */
    private void startUpgradePage() {
        hideLiveSettingPopupView();
        Utils.upgradeMove(mService);
    }

    /**
     * Asks whether to log in to Twitch. Only the positive button closes the live settings and
     * starts the login; cancelling does nothing.
     */
    private void startTwitchLoginPage() {
        String msg = mService.getResources().getString(R.string.msg_need_twitch_login);
        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
        UIUtils.showMaterialDialog(_context, new MaterialDialog.Builder(_context).content(msg)
                .negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .positiveText(R.string.title_twitch_login)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mService != null) {
                            hideLiveSettingPopupView();
                            Utils.loginTwitch(mService);
                        }
                    }
                }));
    }

    /**
     * Explains that YouTube live is not enabled and offers its settings screen. The live-setting
     * popup is closed only when the user goes there.
     */
    final void showNeedYoutueSettingDialog() {

        String msg = mService.getResources().getString(R.string.msg_live_need_enable);
        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
        UIUtils.showMaterialDialog(_context, new MaterialDialog.Builder(_context).content(msg)
                .negativeText(R.string.cancel)
                .positiveText(R.string.menu_setting)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mService != null) {
                            hideLiveSettingPopupView();
                            Utils.startYoutubeDetailSettingActivity(mService);
                        }

                    }
                }));
    }

    /**
     * Explains that a Twitch stream key is needed and offers the Twitch settings screen, closing
     * the live-setting popup on the way.
     */
    final void showNeedTwitchSettingDialog() {

        String msg = mService.getResources().getString(R.string.need_twitch_key);
        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
        UIUtils.showMaterialDialog(_context, new MaterialDialog.Builder(_context).content(msg)
                .negativeText(R.string.cancel)
                .positiveText(R.string.regist)
                .onPositive((dialog, which) -> {
                    if (mService != null) {
                        hideLiveSettingPopupView();
                        Utils.startTwitchSettingActivity(mService);
                    }
                }));
    }

    /**
     * After this, the setCheck methods below do nothing until the popup is shown again.
     */
    public void hideLiveSettingPopupView() {
        if (aotLivePopupView != null) {
            aotLivePopupView.removeAllViews();
            aotLivePopupView.hide();
            aotLivePopupView = null;
        }
    }

    /**
     * The four setCheck methods forward to the live-setting popup and do nothing while it is
     * closed, so late network answers cannot reach a removed view.
     */
    public void setCheckTwitchLive(boolean isChecked) {
        if (aotLivePopupView != null) {
            aotLivePopupView.setCheckTwitchLive(isChecked);
        }
    }

    public void setCheckYoutubeLive(boolean isChecked) {
        if (aotLivePopupView != null) {
            aotLivePopupView.setCheckYoutubeLive(isChecked);
        }
    }

    public void setCheckRadioYoutubeLive(boolean isChecked) {
        if (aotLivePopupView != null) {
            aotLivePopupView.setCheckRadioYoutubeLive(isChecked);
        }
    }

    public void setCheckRadioTwitchLive(boolean isChecked) {
        if (aotLivePopupView != null) {
            aotLivePopupView.setCheckRadioTwitchLive(isChecked);
        }
    }

    public boolean isShownLivePopupView() {
        return aotLivePopupView != null;
    }

    /**
     * Sets the recording prefix and starts the one-second timer. Unlike startLive, it starts no
     * viewer-count polling.
     */
    public void startRecord() {

        mRecordTimePrefix = mService.getString(R.string.rec);
        startTimer();
    }

    public void stopRecordTimer() {
        stopTimer();
    }

    /**
     * Resets the start time, clears the menu button's viewer counts, and runs a task every second
     * that updates the elapsed time and enforces the broadcast limit. It must be called on a
     * thread with a Looper, because it creates a Handler.
     */
    private void startTimer() {

        startRecordTime = System.currentTimeMillis();

        if (aotMenuView != null) {
            aotMenuView.setUserCnt("0", "0");
            aotMenuView.showRecordingState(true);
        }

        // The timer task runs on the Timer's own thread, so closing the popup is sent through this
        // handler to run on the thread that called startTimer.
        Handler popupHandler = new Handler() {
            public void handleMessage(Message msg) {
                hideMenuPopupView();
            }
        };

        // The limit is stored as a string of seconds. A missing or unparsable value leaves 0,
        // which means no limit.
        int limitBroadCastTime = 0;
        try {
            limitBroadCastTime = Integer.parseInt(TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_LIMIT_BROADCAST_TIME", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int finalLimitBroadCastTime = limitBroadCastTime;
        TimerTask recordMenuIconHideTask = new TimerTask() {
            @Override
            public void run() {

                String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");
                boolean isPem = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false);
                boolean isFree = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_FREE_STATUS", false);

                // Elapsed milliseconds since startTimer; for example, 95,400 ms gives curSecond 95
                // and the text 1:35.
                long curTime = System.currentTimeMillis() - startRecordTime;
                long curSecond = curTime / 1000;

                // True on seconds 0, 30, 60 and so on. It drives the profile-icon change and the
                // pause reminder.
                boolean isDivide = (Math.abs(curSecond) % 30 == 0);
                String formatted = DateUtils.formatElapsedTime(Duration.millis(curTime));

                // Only applies without the KEY_PEM flag and with a limit set. For example, with a
                // 3600-second limit the warning shows at exactly second 3300, and the broadcast
                // stops once curSecond passes 3600, or at once while KEY_FREE_STATUS is true.
                if (!isPem && finalLimitBroadCastTime != 0) {
                    if (curSecond == finalLimitBroadCastTime - 300) {
                        UIUtils.showAlertDialogSelectDefault1(mService, "", mService.getString(R.string.upgrade_5minute));

                    } else if (curSecond > finalLimitBroadCastTime || isFree) {
                        //제한 시간 초과 시 방송 종료
                        stopRecordTimer();
                        mService.broadCastStopEvent();
                        Message msg = popupHandler.obtainMessage();
                        popupHandler.sendMessage(msg);
                        UIUtils.showToast(mService, mService.getString(R.string.msg_finished_broadcast));
                        return;
                    }
                }

                if (aotMenuView != null) {
                    try {

                        if (isDivide) {
                            aotMenuView.changeProfileIcon();
                        }

                        String msg = mRecordTimePrefix;
                        // While the broadcast is paused, the prefix is toasted as a reminder every
                        // 30 seconds.
                        if (mService.isBroadCastPause() && isDivide) {
                            UIUtils.showToast(mService, msg);
                        }
                        aotMenuView.showRecordingState(formatted, mService.isMute());
                        aotMenuView.showStateView(msg);
                    } catch (Exception e) {
                        LogUtils.w(TAG, e.toString());
                    }
                }


            }
        };

        recordTimer = new Timer();
        // The first tick runs at once, so the display starts at 0:00 and then updates every 1000
        // ms.
        recordTimer.schedule(recordMenuIconHideTask, 0, 1000);
    }

    /**
     * Cancels the timer and clears the recording state on the menu button; calling it again does
     * no harm.
     */
    private void stopTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        if (aotMenuView != null) {
            aotMenuView.showRecordingState(false);
        }
    }

    /**
     * Stores the video data in the service when given, clears any stored pause flag so a new
     * broadcast does not start paused, and starts both the elapsed-time timer and the viewer-count
     * polling.
     */
    public void startLive(VideoData m) {

        if (m != null) {
            mService.setCurrentVideoData(m);
        }

        mRecordTimePrefix = mService.getString(R.string.live) + " ";

        TrayPreferenceUtils.setBoolean(mService, "tv.streamon.preference.KEY_RECORD_PAUSE", false);

        startTimer();
        startGetWatchUser();
    }

    /**
     * Zero or negative amounts are ignored; otherwise the amount is sent as a ROKT event through
     * the service's chat connector.
     */
    public void fireRewardRocket(int amount) {
        if (amount <= 0) return;
        mService.getChatServiceConnector().sendEvent(GGomaChatClient.EventType.ROKT, amount);
    }

    /**
     * Clears the service's current video data, which also makes showUpdateVideoInfoDialog return
     * early, and stops both timers.
     */
    public void stopLiveTimer() {
        mService.setCurrentVideoData(null);
        stopTimer();
        stopGetWatchUser();
    }

    public Boolean isFrozenChat() {
        return frozenChat;
    }

    public void setFrozenChat(Boolean frozenChat) {
        this.frozenChat = frozenChat;
    }

    /**
     * Any existing quick views are removed first, so calling this twice leaves one pair on screen.
     * The message view and the event view are separate windows.
     */
    public void initChatMsgView() {
        finishChatMsgView();
        aotLiveChatQuickView = new AotLiveChatQuickView(mService, this, mHandler);
        aotLiveChatQuickView.show(windowManager);

        aotLiveChatQuickEventView = new AotLiveChatQuickEventView(mService, this, mHandler);
        aotLiveChatQuickEventView.show(windowManager);
    }

    public void finishChatMsgView() {
        if (aotLiveChatQuickView != null) {
            aotLiveChatQuickView.removeAllViews();
            aotLiveChatQuickView.hide();
            aotLiveChatQuickView = null;
        }

        if (aotLiveChatQuickEventView != null) {
            aotLiveChatQuickEventView.removeAllViews();
            aotLiveChatQuickEventView.hide();
            aotLiveChatQuickEventView = null;
        }
    }

    public boolean isShownChatMsgView() {
        return aotLiveChatQuickView != null;
    }

    /**
     * Null data is ignored, and so is any message that arrives while the quick view is closed.
     */
    public void showChatMsgView(LiveChatData liveChatData) {
        if (liveChatData == null) return;

        if (aotLiveChatQuickView != null)
            aotLiveChatQuickView.showMsg(liveChatData);
    }

    public void showChatMsgEventView(LiveChatData liveChatData) {
        if (liveChatData == null) return;

        if (aotLiveChatQuickEventView != null)
            aotLiveChatQuickEventView.showMsg(liveChatData);
    }

    /**
     * Rebuilds the full chat list from the current message list and the service's channel choices.
     * The last viewer counts are applied at once when a poll has already returned.
     */
    public void showAllChatList() {
        hideAllChatListView();
        aotLiveChatAllView = new AotLiveChatAllView(mService, liveChatDataArrayList, mHandler, myUserNo
                , mService.getCurrentConfig().mEnableYouTubeCast
                , mService.getCurrentConfig().mEnableTwitchCast);
        if (mWatchData != null) {
            aotLiveChatAllView.setWatchUser(mWatchData.getYoutubeUser(), mWatchData.getTwitchUser());
        }
        // Gift figures are the number of distinct senders (map size) and the number of gift events
        // (list size).
        aotLiveChatAllView.setGiftUserCnt(liveChatGiftUserDataMap.size(), liveChatGiftArrayList.size());
        aotLiveChatAllView.setOnMenuClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {

                    case R.id.btn_aot_close:

                        hideAllChatListView();
                        break;
                }
            }
        });
        aotLiveChatAllView.show(windowManager);
    }

    public void hideAllChatListView() {
        if (aotLiveChatAllView != null) {
            aotLiveChatAllView.removeAllViews();
            aotLiveChatAllView.hide();
            aotLiveChatAllView = null;
        }
    }

    public boolean isShownAllChatList() {
        return aotLiveChatAllView != null;
    }

    public void refreshChatList() {
        if (aotLiveChatAllView != null) {
            aotLiveChatAllView.refresh();
        }
    }


    public ArrayList<LiveChatData> getLiveChatDataArrayList() {
        return liveChatDataArrayList;
    }

    /**
     * Clears messages, gift events and per-sender gift totals together, so the gift counts shown
     * stay consistent with each other.
     */
    public void clearChatDataList() {
        if (liveChatDataArrayList != null) {
            liveChatDataArrayList.clear();
        }
        if (liveChatGiftUserDataMap != null) {
            liveChatGiftUserDataMap.clear();
        }
        if (liveChatGiftArrayList != null) {
            liveChatGiftArrayList.clear();
        }

    }

    /**
     * Keeps a message only when it has a user number or is of type CHAT_BOT, and when its type is
     * CHAT_SUPER_YOUTUBE, CHAT_YOUTUBE, CHAT_TWITCH or GIFT. Anything else, and null, is dropped.
     */
    public void addChatDataList(LiveChatData data) {
        if (data == null || liveChatDataArrayList == null) {
            return;
        }

        if (!(data.getUserNo() != null || data.getType() == LiveChatData.TYPE.CHAT_BOT)
                || (data.getType() != LiveChatData.TYPE.CHAT_SUPER_YOUTUBE &&
                data.getType() != LiveChatData.TYPE.CHAT_YOUTUBE &&
                data.getType() != LiveChatData.TYPE.CHAT_TWITCH &&
                data.getType() != LiveChatData.TYPE.GIFT)) {
            return;
        }
        try {
            // Removes one oldest entry once the size is above 200, so the list holds at most 201;
            // for example, 201 entries become 200 and then 201 again after the add.
            if (liveChatDataArrayList.size() > 200) {
                liveChatDataArrayList.remove(0);
            }
            liveChatDataArrayList.add(data);

            //선물 이벤트는 사용자별로 따로 집계
            if (data.getType() == LiveChatData.TYPE.GIFT) {
                // The gift is copied through a Parcel write and read, so the stored copies are
                // separate objects from the one added to the chat list.
                Parcel parcel = Parcel.obtain();
                parcel.writeValue(data);
                parcel.setDataPosition(0);
                LiveChatData liveChatData = (LiveChatData) parcel.readValue(LiveChatData.class.getClassLoader());
                parcel.recycle();
                liveChatGiftArrayList.add(liveChatData);

                // Later gifts from the same sender add to the stored copy; for example, gifts of 3
                // and then 5 from one user leave a total of 8 in the map and two entries in the
                // gift list.
                if (liveChatGiftUserDataMap.containsKey(data.getUserNo())) {
                    int giftCnt = liveChatGiftUserDataMap.get(data.getUserNo()).getGiftCnt();
                    giftCnt += data.getGiftCnt();
                    liveChatGiftUserDataMap.get(data.getUserNo()).setGiftCnt(giftCnt);
                } else {
                    // The first gift from a sender is stored as its own copy, so raising its count
                    // later leaves the chat-list entry unchanged.
                    Parcel parcelLiveChatUser = Parcel.obtain();
                    parcelLiveChatUser.writeValue(data);
                    parcelLiveChatUser.setDataPosition(0);
                    LiveChatData liveChatUser = (LiveChatData) parcelLiveChatUser.readValue(LiveChatData.class.getClassLoader());
                    parcelLiveChatUser.recycle();
                    liveChatGiftUserDataMap.put(data.getUserNo(), liveChatUser);
                }

                if (aotLiveChatAllView != null) {
                    aotLiveChatAllView.setGiftUserCnt(liveChatGiftUserDataMap.size(), liveChatGiftArrayList.size());
                }
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception  : ", e);
        }
    }

    /**
     * Speaks the text only when TTS output is enabled here and the helper has finished
     * initializing; otherwise the call is silently dropped.
     */
    public void speakTTS(Context context, String result) {
        if (!mIsEnableTTSOutput || !TextToSpeechHelper.isInit()) return;
        TextToSpeechHelper.speak(context, result);
    }


    /**
     * Closes every view this manager may have opened and stops both timers. Each step checks its
     * own state, so release can follow a partial teardown.
     */
    public void release() {

        if (isShownMenuView()) {
            hideMenuView();
        }

        if (isShownMenuPopupView()) {
            hideMenuPopupView();
        }

        if (isShownLivePopupView()) {
            hideLiveSettingPopupView();
        }

        if (isShownAllChatList()) {
            hideAllChatListView();
        }
        if (isShownChatMsgView()) {
            finishChatMsgView();
        }

        if (mWatermarkView != null) {
            mWatermarkView.hide();
            mWatermarkView = null;
        }

        hideChatSettingPopupView();
        stopTimer();
        stopGetWatchUser();
    }

    public void startShareLiveActivity() {

        mService.getCurrentVideoData();
    }

    /**
     * Closes the menu popup and asks to confirm. On confirm, the menu button shows progress and
     * the service is told to stop the broadcast.
     */
    public void showLiveStopDialog() {

        hideMenuPopupView();

        if (mService.getCurrentConfig().mIsOnlyCustomRtmpCast) {
            UIUtils.showMaterialDialog(mService, new MaterialDialog.Builder(mService)
                    .content(mService.getResources().getString(R.string.msg_finish_live_confirm))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.confirm)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            showProgressMenu();
                            if (mService != null) {
                                mService.broadCastStopEvent();
                            }
                        }
                    }));
        } else {
            UIUtils.showMaterialDialog(mService, new MaterialDialog.Builder(mService)
                    .content(mService.getResources().getString(R.string.msg_finish_live_confirm))
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.confirm)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            showProgressMenu();
                            if (mService != null) {
                                mService.broadCastStopEvent();
                            }
                        }
                    }));
        }
    }


    /**
     * Lets the user edit the current video's title. It does nothing when there is no current video
     * data.
     */
    public void showUpdateVideoInfoDialog() {
        if (mService.getCurrentVideoData() == null) return;

        hideMenuPopupView();

        LayoutInflater li = (LayoutInflater) mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.view_aot_modify_videoinfo, null);
        final EditText edittxtTitle = promptsView.findViewById(R.id.edittxt_videoinfo_video_title);
        edittxtTitle.setText(mService.getCurrentVideoData().getResult().getTitle());
        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
        UIUtils.showMaterialDialog(_context, new MaterialDialog.Builder(_context).customView(promptsView, true)
                .negativeText(R.string.cancel)
                .positiveText(R.string.confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Checked again when the user confirms, because the live broadcast may
                        // have stopped and cleared the video data while the dialog was open.
                        if (mService.getCurrentVideoData() == null || mService.getCurrentVideoData().getResult() == null)
                            return;

                        String videoTitle = edittxtTitle.getText().toString();

                        if (mService != null) {
                            mService.getCurrentVideoData().getResult().setTitle(videoTitle);
                            mService.updateVideoInfo();

                            // When Twitch is one of the channels, the Twitch title is also
                            // updated, and a success toast is shown through a handler on this
                            // thread when the request completes.
                            if (mService.getCurrentConfig().mEnableTwitchCast) {
                                setTwitchTitle(videoTitle, new Handler(msg -> {
                                    UIUtils.showToast(mService, String.format(mService.getString(R.string.msg_success_update), "Twitch"));
                                    return false;
                                }));
                            }
                        }


                    }
                }));

    }

    /**
     * Shows a one-button message dialog; the positive action is attached only when one is given.
     */
    public void showLiveErrorDialog(String msg, MaterialDialog.SingleButtonCallback onPositive) {

        Context _context = new ContextThemeWrapper(mService, R.style.MaterialBaseTheme_Light_Dialog);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(_context).content(msg)
                .positiveText(R.string.confirm);
        if (onPositive != null) {
            builder.onPositive(onPositive);
        }
        UIUtils.showMaterialDialog(_context, builder);
    }

    /**
     * Restores the watermark, menu popup and menu button that showAd hid. When isShow is true, it
     * also swaps the menu popup for the live-setting popup.
     */
    public void checkAD(boolean isShow) {

        if (mWatermarkView != null) {
            mWatermarkView.showWaterMark();
        }
        if (aotMenuPopupView != null) {
            aotMenuPopupView.setVisibility(View.VISIBLE);
        }
        if (aotMenuView != null) {
            aotMenuView.setVisibility(View.VISIBLE);
        }
        if (isShow) {

            hideMenuPopupView();
            showLiveSettingPopupView();
        }
    }

    public boolean IsEnableTTS() {
        return mIsEnableUserCountMinTTSOutput;
    }

    public void changeScreenMode() {
        if (aotOverlayManager != null) {
            aotOverlayManager.changeScreenMode();
        }
    }

    /**
     * Hides the watermark and floating views so they do not cover the ad activity, which is
     * started as a new task because the context is a service.
     */
    private void showAd() {

        if (mWatermarkView != null) {
            mWatermarkView.hideWaterMark();
        }
        if (aotMenuPopupView != null) {
            aotMenuPopupView.setVisibility(View.INVISIBLE);
        }
        if (aotMenuView != null) {
            aotMenuView.setVisibility(View.INVISIBLE);
        }

        mService.startActivity(new Intent(mService, ADActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Returns true only when a channel is being turned on, the user lacks the KEY_PEM flag, and a
     * channel is already chosen. It then clears both choices and shows a toast; for example,
     * turning on Twitch while YouTube is chosen gives true.
     */
    private boolean IsFreeMode(boolean isChecked) {
        if (!isChecked) return false;

        String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");
        boolean isPem = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false);


        if (!isPem && (mIsTwitchCast || mIsYoutubeCast)) {
            mIsTwitchCast = false;
            mIsYoutubeCast = false;
            UIUtils.showToast(mService, R.string.free_version_no_duplicate);
            return true;
        }

        return false;
    }


    /**
     * Implemented by the owner to start the live flow from the live-setting popup's confirm view,
     * and to receive any other popup clicks not handled here.
     */
    public interface Callback {
        void onClickSettingLiveButton(View v);
    }

    /**
     * Replaces any running poller with a new Timer that asks the server for viewer counts of the
     * current broadcast every minute.
     */
    private void startGetWatchUser() {
        stopGetWatchUser();
        mWatchUserTimer = new Timer();

        mWatchUserTimerTask = new TimerTask() {
            @Override
            public void run() {
                HashMap<String, Object> params = APIClient.getCommonRequest(mService);
                // Counts are requested for the broadcast post number held in the service's current
                // config.
                params.put("post_no", mService.getCurrentConfig().mBroadPostNo);
                APIClient.getClient().create(APIController.class).getWatchUserCount(params)
                        .enqueue(new retrofit2.Callback<WatchUserData>() {
                            @Override
                            public void onResponse(Call<WatchUserData> call, Response<WatchUserData> response) {
                                if (response.isSuccessful()) {
                                    WatchUserData data = response.body();
                                    if (data != null) {
                                        // The last good result is kept and pushed to whichever of
                                        // the full chat list and the menu button is open. Failures
                                        // and empty bodies leave the previous counts in place.
                                        mWatchData = data.getResult();
                                        if (mWatchData != null) {
                                            if (aotLiveChatAllView != null) {
                                                aotLiveChatAllView.setWatchUser(mWatchData.getYoutubeUser(), mWatchData.getTwitchUser());
                                            }
                                            if (aotMenuView != null) {
                                                aotMenuView.setUserCnt(mWatchData.getYoutubeUser(), mWatchData.getTwitchUser());
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<WatchUserData> call, Throwable t) {

                            }
                        });
            }
        };


        mWatchUserTimer.schedule(mWatchUserTimerTask, GET_WATCH_USER_INTERVAL, GET_WATCH_USER_INTERVAL);
    }

    /**
     * Cancels the task and then the Timer, and clears both fields so a later startGetWatchUser
     * starts clean.
     */
    private void stopGetWatchUser() {
        if (mWatchUserTimerTask != null) {
            mWatchUserTimerTask.cancel();
            mWatchUserTimerTask = null;
        }
        if (mWatchUserTimer != null) {
            mWatchUserTimer.cancel();
            mWatchUserTimer.purge();
            mWatchUserTimer = null;
        }
    }

    /**
     * Starts a background request to set the Twitch channel title; h, when not null, gets an empty
     * message after a completed request.
     */
    private void setTwitchTitle(String title, Handler h) {
        new TwitchTitleChangeTask(h).execute(new String[]{title});
    }

    /**
     * Sets the Twitch channel status with an HTTP PUT off the main thread. Its Boolean result is
     * set but not read by anything shown here.
     */
    private class TwitchTitleChangeTask extends AsyncTask<String, Void, Boolean> {

        private Handler mCallback;

        public TwitchTitleChangeTask(Handler callback) {
            this.mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;

            try {

                String twitchInfo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_TWITCH_INFO");
                JSONObject twitchData = new JSONObject(twitchInfo);

                String channelId = twitchData.optString("id");
                String token = twitchData.optString("token");
                String twitch = "";
                String userNo = TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_USER_NO");

                if (TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_PEM" + userNo, false)) {
                    // Without the KEY_PEM flag, the title is prefixed with the prefix_youtube_live
                    // string and a space; for example, "Speedrun" becomes that prefix followed by
                    // " Speedrun".
                    twitch = args[0];
                } else {
                    twitch = mService.getString(R.string.prefix_youtube_live) + " " + args[0];
                }

                // Falls back to the twitch_id field when the stored info has no id.
                if (TextUtils.isEmpty(channelId)) {
                    channelId = twitchData.optString("twitch_id");
                }

                URL url = new URL(TrayPreferenceUtils.getString(mService, "tv.streamon.preference.KEY_TWITCH_API_URL", "https://api.twitch.tv/") + "v5/channels/" + channelId + "?oauth_token=" + token);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setRequestProperty("Client-ID", "YOUR_TWITCH_CLIENT_ID");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", token);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());

                JSONObject body = new JSONObject();
                body.put("channel", new JSONObject().put("status", twitch));
                writer.write(body.toString());
                writer.close();
                // HttpURLConnection throws when the input stream is opened on an error status, so
                // the callback below is reached only after a successful response.
                conn.getInputStream().close();

                if (mCallback != null) {
                    mCallback.sendEmptyMessage(0);
                }

                result = conn.getResponseCode() == HttpsURLConnection.HTTP_OK;
                conn.disconnect();
            } catch (java.lang.Exception ex) {
            }
            return result;
        }
    }

    /**
     * Shows a menu of position-based overlays. An item stays only when a position has been saved
     * for it under the current orientation's key prefix.
     */
    public void addToonationOverlayView(View v) {

        if (aotOverlayManager == null) {
            aotOverlayManager = new AotOverlayManager(mService, windowManager);
        }

        // For example, in vertical mode the alert position key is "KEY_TOONATION_SCREEN_PORTRAIT"
        // followed by "KEY_TOONATION_ALERT_POSITION".
        String prefix = "KEY_TOONATION_SCREEN_";
        boolean isPortrate = TrayPreferenceUtils.getBoolean(mService, "tv.streamon.preference.KEY_VERTICAL_MODE", false);
        if (isPortrate) {
            prefix += "PORTRAIT";
        } else {
            prefix += "LANDSCAPE";
        }

        String alertPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_ALERT_POSITION");
        String chatPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_CHAT_POSITION");
        String donationGoalPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_DONATION_GOAL_POSITION");
        String donationTickerPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_DONATION_TICKER_POSITION");
        String eventBoxPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_EVENTBOX_POSITION");
        String miniDonationPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_MINI_DONATION_POSITION");
        String rankingPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_RANKING_POSITION");
        String wishListPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_WISHLIST_POSITION");
        String votingPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_VOTING_POSITION");
        String accumulationPosition = TrayPreferenceUtils.getString(mService, prefix + "KEY_TOONATION_HISTORY_POSITION");

        Context wrapper = new ContextThemeWrapper(mService, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_aot_toonation_overlay, popup.getMenu());

        if (TextUtils.isEmpty(alertPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_alert);
        }
        if (TextUtils.isEmpty(chatPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_chat);
        }
        if (TextUtils.isEmpty(donationGoalPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_donation_goal);
        }
        if (TextUtils.isEmpty(donationTickerPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_donation_ticker);
        }
        if (TextUtils.isEmpty(eventBoxPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_eventbox);
        }
        if (TextUtils.isEmpty(miniDonationPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_mini_donation);
        }
        if (TextUtils.isEmpty(rankingPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_ranking);
        }
        if (TextUtils.isEmpty(wishListPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_wishlist);
        }
        if (TextUtils.isEmpty(votingPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_voting);
        }
        if (TextUtils.isEmpty(accumulationPosition)) {
            popup.getMenu().removeItem(R.id.menu_action_toonation_accumulation);
        }

        // Each item reads its URL from an unprefixed key and passes that position's key name and
        // stored value to the overlay manager. The controller item, which is not filtered by
        // position, opens as a plain web overlay.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_action_toonation_accumulation: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_HISTORY_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_HISTORY_POSITION", accumulationPosition);
                    break;
                }
                case R.id.menu_action_toonation_alert: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_ALERBOX_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_ALERT_POSITION", alertPosition);
                    break;
                }
                case R.id.menu_action_toonation_chat: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_CHATBOX_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_CHAT_POSITION", chatPosition);
                    break;
                }
                case R.id.menu_action_toonation_controller: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_CONTROLLER_URL", "");
                    aotOverlayManager.addWebviewOverlay(url);
                    break;
                }
                case R.id.menu_action_toonation_donation_goal: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_DONATION_GOAL_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_DONATION_GOAL_POSITION", donationGoalPosition);
                    break;
                }
                case R.id.menu_action_toonation_donation_ticker: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_DONATION_TICKER_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_DONATION_TICKER_POSITION", donationTickerPosition);
                    break;
                }
                case R.id.menu_action_toonation_eventbox: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_EVENTBOX_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_EVENTBOX_POSITION", eventBoxPosition);
                    break;
                }
                case R.id.menu_action_toonation_mini_donation: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_MINI_DONATION_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_MINI_DONATION_POSITION", miniDonationPosition);
                    break;
                }
                case R.id.menu_action_toonation_ranking: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_RANKING_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_RANKING_POSITION", rankingPosition);
                    break;
                }
                case R.id.menu_action_toonation_removeall: {
                    aotOverlayManager.removeToonationAll();
                    break;
                }
                case R.id.menu_action_toonation_voting: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_VOTING_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_VOTING_POSITION", votingPosition);
                    break;
                }
                case R.id.menu_action_toonation_wishlist: {
                    String url = TrayPreferenceUtils.getString(mService, "KEY_TOONATION_WISHLIST_URL", "");
                    aotOverlayManager.addToonationOverlay(url, "KEY_TOONATION_WISHLIST_POSITION", wishListPosition);
                    break;
                }
            }
            // Every choice here also closes the main menu popup.
            hideMenuPopupView();
            return true;
        });
        popup.show();

    }


}
