/*
 * Shows a draggable floating button over other apps and reflects recording or streaming state on
 * it: elapsed time, a mute marker, viewer counts, a status text, a profile thumbnail and a
 * copy-progress percentage. The constructor takes the media service, whose current config decides
 * what is shown, and a Handler. Most view updates are posted to that Handler instead of being
 * applied directly. show() adds the window 500 ms later and hide() removes it. The touch listener
 * moves the window while dragging and posts layout updates through the same handler. One
 * WindowManager.LayoutParams object is shared by show(), the drag listener and
 * getWmLayoutParams().
 */
package com.lanrivio.streamon.record.aot;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.customui.RoundedAppCompatImageView;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import lab.ggoma.service.GGomaMediaService;

public class AotMenuView extends FrameLayout {
    private static final String TAG = "GGOMA_TAG_" + AotMenuView.class.getSimpleName();
    /**
     * Same touch behaviour as the popup window, plus FLAG_KEEP_SCREEN_ON, which keeps the screen
     * on while the button is in the window.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    private ImageView imgviewMenuIcon;
    private FrameLayout layoutProgress;
    private RoundedAppCompatImageView imgviewProfile;
    private TextView txtviewProgress;
    private View viewLiveCountContainer;
    private WindowManager.LayoutParams wmLayoutParams;
    private View viewRecordingStateContainer;
    private View viewMuteState;
    private TextView txtviewRecordTime;
    private Handler mHandler;
    private GGomaMediaService mService;
    private WindowManager windowManager;
    private RequestManager mGlideRequestManager;
    private TextView mYoutubeUserCnt;
    private TextView mTwitchUserCnt;
    private TextView mStateView;

    /**
     * Highest percentage shown since the last hideProgress() reset; showProgress(int, int) only
     * ever raises it.
     */
    private int tempPercent = 0;

    /**
     * The handler must be non-null, because init() posts the thumbnail load to it at once.
     */
    public AotMenuView(GGomaMediaService context, Handler handler) {
        super(context);
        this.mService = context;
        this.mHandler = handler;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.aot_menu_button, this);
        setOnTouchListener(menuBtnTouchListener);
        layoutProgress = findViewById(R.id.layout_aot_menu_progress);
        txtviewProgress = findViewById(R.id.txtview_aot_menu_progress);
        txtviewProgress.setVisibility(View.GONE);
        wmLayoutParams = getWindowLayoutParams();
        imgviewMenuIcon = findViewById(R.id.imgview_aot_menu_icon);
        // Binds Glide to the service and disables animation for every load made through this
        // manager.
        mGlideRequestManager = Glide.with(mService)
                .setDefaultRequestOptions(new RequestOptions().dontAnimate());

        // Reads the stored thumbnail URL here; showRecordingState reads and loads it again each
        // time the state is shown.
        String thumbUrl = TrayPreferenceUtils.getString(getContext(), "tv.streamon.preference.KEY_USER_THUMB_URL");
        imgviewProfile = findViewById(R.id.imgview_aot_menu_profile);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGlideRequestManager.load(thumbUrl).into(imgviewProfile);
            }
        });

        viewRecordingStateContainer = findViewById(R.id.layout_aot_menu_rec);
        txtviewRecordTime = findViewById(R.id.txtview_aot_menu_rec);
        viewMuteState = findViewById(R.id.imgview_aot_menu_mute);

        viewLiveCountContainer = findViewById(R.id.aot_menu_live_cnt_container);
        mYoutubeUserCnt = findViewById(R.id.aot_menu_live_youtube_cnt_value);
        mTwitchUserCnt = findViewById(R.id.aot_menu_live_twitch_cnt_value);


        mStateView = findViewById(R.id.aot_menu_button_state);
    }

    public void setOnIconClickListener(OnClickListener onClickListener) {
        setOnClickListener(onClickListener);
    }

    public WindowManager.LayoutParams getWmLayoutParams() {
        return this.wmLayoutParams;
    }

    /**
     * The params are built full-screen (MATCH_PARENT) here; show() changes them to WRAP_CONTENT at
     * the top-left before the window is added.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {
        int windowType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                FLAG_LAYOUT_PARAMS_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Places the button at the default margin from the top-left corner and adds it 500 ms later
     * through the handler. A null WindowManager leaves everything unchanged. A failure in addView
     * is only logged, so the caller is not told when the button failed to appear.
     */
    public void show(WindowManager wm) {
        if (wm == null) {
            return;
        }
        this.windowManager = wm;
        wmLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        wmLayoutParams.y = getContext().getResources().getDimensionPixelOffset(R.dimen.aot_menu_default_margin);
        wmLayoutParams.x = getContext().getResources().getDimensionPixelOffset(R.dimen.aot_menu_default_margin);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    wm.addView(AotMenuView.this, wmLayoutParams);
                } catch (Exception e) {
                    LogUtils.d(TAG, e.toString());
                }
            }
        }, 500);
    }

    /**
     * Any error from removeViewImmediate, such as for a view that is not attached, is logged and
     * not rethrown.
     */
    public void hide() {
        try {
            if (windowManager != null) {
                windowManager.removeViewImmediate(this);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }

    }

    public boolean isShownProgress() {
        return layoutProgress != null && (layoutProgress.getVisibility() == VISIBLE);
    }

    /**
     * Shows the progress area with no number, for when no sizes are known yet.
     */
    public void showProgress() {
        if (txtviewProgress != null) {
            txtviewProgress.setVisibility(View.GONE);
        }
        if (layoutProgress != null) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the caller's thread, unlike hideProgress. Example: 30 of 120 gives 25%. A later call
     * with 20 of 120 computes 16, but 25% stays on screen because tempPercent keeps the maximum.
     * The int cast truncates, so 119 of 120 shows 99%.
     */
    public void showProgress(int copySize, int totalSize) {
        String progressStr;
        int percent = (int) Math.abs(((double)copySize / totalSize) * 100);
        // The shown percentage never goes backwards
        tempPercent = tempPercent >= percent ? tempPercent : percent;
        progressStr = String.valueOf(tempPercent) + "%";
        if (txtviewProgress != null) {
            txtviewProgress.setVisibility(View.VISIBLE);
            txtviewProgress.setText(progressStr);
        }
        if (layoutProgress != null) {
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resetting tempPercent lets the next copy count up from 0%. The reset happens only when the
     * posted task runs, so a showProgress call made before then still compares against the old
     * maximum.
     */
    public void hideProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tempPercent = 0;
                if (layoutProgress != null) {
                    layoutProgress.setVisibility(GONE);
                }
                if (txtviewProgress != null) {
                    txtviewProgress.setText("");
                }
            }
        });
    }

    /**
     * Does nothing in custom-RTMP-only mode. Otherwise it toggles the profile thumbnail between
     * visible and gone, but forces it gone while the menu icon is gone.
     */
    public void changeProfileIcon() {
        if(mService.getCurrentConfig().mIsOnlyCustomRtmpCast){
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imgviewProfile != null) {
                    if (imgviewMenuIcon.getVisibility() == View.GONE) {
                        imgviewProfile.setVisibility(View.GONE);
                    } else {
                        imgviewProfile.setVisibility((imgviewProfile.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shorthand that passes an empty time and mute off; with isShow false, those values are
     * ignored.
     */
    public void showRecordingState(boolean isShow) {
        showRecordingState(isShow, "", false);
    }

    /**
     * Showing makes the time, mute marker, state text and count container visible. It also reloads
     * the thumbnail unless the mode is custom-RTMP-only, and shows each platform's count only when
     * the current config enables that platform. Hiding also hides the profile image and the count
     * container. Both paths run on the handler.
     */
    public void showRecordingState(boolean isShow, String recordTime, boolean isMute) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    txtviewRecordTime.setText(recordTime);
                    viewMuteState.setVisibility(isMute ? VISIBLE : GONE);
                    viewRecordingStateContainer.setVisibility(VISIBLE);
                    mStateView.setVisibility(VISIBLE);
                    viewLiveCountContainer.setVisibility(View.VISIBLE);

                    if(!mService.getCurrentConfig().mIsOnlyCustomRtmpCast) {
                        String thumbUrl = TrayPreferenceUtils.getString(getContext(), "tv.streamon.preference.KEY_USER_THUMB_URL");
                        mGlideRequestManager.load(thumbUrl).into(imgviewProfile);
                    }

                    if (mService.getCurrentConfig().mEnableYouTubeCast) {
                        findViewById(R.id.aot_menu_button_youtube_cnt).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.aot_menu_button_youtube_cnt).setVisibility(View.GONE);
                    }
                    if (mService.getCurrentConfig().mEnableTwitchCast) {
                        findViewById(R.id.aot_menu_button_twitch_cnt).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.aot_menu_button_twitch_cnt).setVisibility(View.GONE);
                    }
                } else {
                    viewLiveCountContainer.setVisibility(View.GONE);
                    imgviewProfile.setVisibility(View.GONE);
                    viewMuteState.setVisibility(View.GONE);
                    viewRecordingStateContainer.setVisibility(View.GONE);
                    mStateView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Updates only the time and the mute marker and leaves the visibility of the state block
     * unchanged.
     */
    public void showRecordingState(String recordTime, boolean isMute) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                txtviewRecordTime.setText(recordTime);
                viewMuteState.setVisibility(isMute ? VISIBLE : GONE);
            }
        });
    }

    public void showStateView(String state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mStateView.setText(state);
            }
        });
    }

    /**
     * Makes the count container visible if it is gone, then writes both counts exactly as given.
     */
    public void setUserCnt(final String youtubeCnt, final String twitchCnt) {
        mHandler.post(() -> {
            if (viewLiveCountContainer.getVisibility() == View.GONE) {
                viewLiveCountContainer.setVisibility(View.VISIBLE);
            }
            mYoutubeUserCnt.setText(youtubeCnt);
            mTwitchUserCnt.setText(twitchCnt);
        });
    }

    /**
     * Distance in pixels, on either axis, that the window must move from where the drag started
     * before the gesture counts as a drag.
     */
    private final float DEFAULT_SAFE_CLICK_VALUE = 10f;
    /**
     * Moves the window with the finger and tells a drag from a tap. The position follows the raw
     * screen delta from the down point. Example: down at raw x 100 with window x 30, then a move
     * to raw x 115 gives x 45. That is 15 px from the start, over the 10 px limit, so a layout
     * update is posted and isMove is set. Returning false for a tap leaves the event to the view,
     * so the listener from setOnIconClickListener fires.
     */
    private OnTouchListener menuBtnTouchListener = new OnTouchListener() {

        private float initWmX;
        private float initWmY;
        private float initTouchX;
        private float initTouchY;
        private boolean isMove = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // isMove is cleared on each down, so a tap after a drag still counts as a
                    // click.
                    isMove = false;
                    initWmX = wmLayoutParams.x;
                    initWmY = wmLayoutParams.y;
                    initTouchX = event.getRawX();
                    initTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The params change on every move, but updateViewLayout is posted only once
                    // the window is past the limit; smaller moves stay unapplied until a later
                    // update.
                    wmLayoutParams.x = (int) (initWmX + (event.getRawX() - initTouchX));
                    wmLayoutParams.y = (int) (initWmY + (event.getRawY() - initTouchY));
                    if ((Math.abs(initWmX - (wmLayoutParams.x)) > DEFAULT_SAFE_CLICK_VALUE) ||
                            (Math.abs(initWmY - (wmLayoutParams.y)) > DEFAULT_SAFE_CLICK_VALUE)) {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            if(windowManager != null) windowManager.updateViewLayout(AotMenuView.this, wmLayoutParams);
                                        }catch (Exception e){
                                            LogUtils.d(TAG, e.toString());
                                        }
                                    }
                                }
                        );
                        isMove = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Consume the up event after a drag so it is not treated as a click
                    consumed = isMove;
                default:
                    break;
            }
            return consumed;
        }
    };
}
