/*
 * Shows a web page in a small floating window added through WindowManager over other apps. It has
 * a drag bar to move the window, a corner button to resize it, a close button, and a popup menu
 * that loads other pages or asks for a URL. The constructor inflates the layout and builds the
 * window parameters, but nothing appears until show() adds the container; hide() destroys it.
 * Dragging and resizing both edit the shared wmLayoutParams and post updateViewLayout to the
 * container's message queue. Touches on the bar, the resize button or the page call
 * performHideMenu, which hides the bar and resize button four seconds later unless a move is still
 * under way.
 */
package com.lanrivio.streamon.record.aot.overlay;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;

public class AotOverlayWebview {

    private static final String TAG = "GGOMA_TAG_" + AotOverlayWebview.class.getSimpleName();

    private WindowManager mWindowManager;
    private RelativeLayout mLayoutContainer;
    private View mTopBar;
    private WebView mWebview;
    /**
     * Starts as the built-in page. The constructor replaces it only with a non-empty url, and the
     * URL dialog replaces it with whatever text is confirmed.
     */
    private String mCurrentURL = AOT_OVERLAY_WEBVIEW_DEFAULT_PAGE;
    private WindowManager.LayoutParams wmLayoutParams;
    private AotOverlayManager.AotOverlayCallback overlayCallback;

    /**
     * Window height saved before the URL dialog shrinks the overlay, and restored when either
     * dialog button is pressed.
     */
    private int mLayoutHeight = 0;
    private static final String AOT_OVERLAY_WEBVIEW_DEFAULT_PAGE = "http://overlay.example/n_web/rocketbanner";

    /**
     * Touches outside the window go to the windows behind it. The window may be placed partly off
     * screen, and it is told about touches outside its bounds.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

    private Context mContext;

    /* webview 이동 */
    private boolean mIsMoving = false;
    /**
     * Drag handler for the top bar. ACTION_DOWN records the window origin and the raw touch point,
     * and each ACTION_MOVE sets the origin to the start origin plus the finger's travel: origin x
     * 100 with a touch going from raw 300 to 350 gives x 150. Every case returns false, so the
     * event still reaches the bar's own handling.
     */
    private View.OnTouchListener mOnMoveTouchListener = new View.OnTouchListener() {
        private float initTouchX, initTouchY;
        private float initWmX, initWmY;
        // While the raw touch point lies within this many pixels of a screen edge, that axis stops
        // following the finger, so the window can't be dragged fully out of reach.
        private final float MIN_SHOWING_SIZE = 80.0f;
        // Distance in pixels from the start origin that must be exceeded before the window is
        // actually laid out again.
        private final float DEFAULT_SAFE_CLICK_VALUE = 10.0f;
        private float deviceSizeX, deviceSizeY;
        private boolean isMove = false;

        // Screen size in pixels, from display.getSize on newer API levels and from the deprecated
        // width and height calls before them.
        public Point getSize(Context c) {
            WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point outSize = new Point();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(outSize);
            } else {
                outSize.x = display.getWidth();
                outSize.y = display.getHeight();
            }
            return outSize;
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    initWmX = wmLayoutParams.x;
                    initWmY = wmLayoutParams.y;
                    initTouchX = e.getRawX();
                    initTouchY = e.getRawY();
                    // Screen size is read at the start of each gesture, so a rotation between
                    // drags is picked up.
                    deviceSizeX = getSize(mContext).x;
                    deviceSizeY = getSize(mContext).y;
                    return false;

                case MotionEvent.ACTION_MOVE:
                    mIsMoving = true;
                    // A touch at raw x 50 is under 80, so x keeps its last value while y may still
                    // follow the finger.
                    if (!(e.getRawX() < MIN_SHOWING_SIZE) && !(e.getRawX() > deviceSizeX - MIN_SHOWING_SIZE))
                        wmLayoutParams.x = (int) (initWmX + (e.getRawX() - initTouchX));
                    if (!(e.getRawY() < MIN_SHOWING_SIZE) && !(e.getRawY() > deviceSizeY - MIN_SHOWING_SIZE))
                        wmLayoutParams.y = (int) (initWmY + (e.getRawY() - initTouchY));

                    // Jitter of 10 px or less on both axes leaves the window where it is on
                    // screen. wmLayoutParams has still changed, though, and the next update uses
                    // it.
                    if (Math.abs(initWmX - wmLayoutParams.x) > DEFAULT_SAFE_CLICK_VALUE ||
                            Math.abs(initWmY - wmLayoutParams.y) > DEFAULT_SAFE_CLICK_VALUE) {
                        // The window update is posted to the container rather than made inside the
                        // touch callback. Any exception is logged and ignored.
                        mLayoutContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mWindowManager != null)
                                        mWindowManager.updateViewLayout(mLayoutContainer, wmLayoutParams);
                                } catch (Exception ee) {
                                    Log.e(TAG, ee.toString());
                                }
                            }
                        });
                        isMove = true;
                    }
                    return false;

                // Releasing the bar ends the move and schedules the controls to auto-hide.
                case MotionEvent.ACTION_UP:
                    mIsMoving = false;
                    performHideMenu();
                    return false;
            }
            return false;
        }
    };

    /**
     * An empty or null url keeps the default page. The layout and window parameters are built
     * here, but the window is added only by show().
     */
    public AotOverlayWebview(Context context, WindowManager wm, String url, AotOverlayManager.AotOverlayCallback callback) {
        mContext = context;
        overlayCallback = callback;
        mWindowManager = wm;
        if (!TextUtils.isEmpty(url)) {
            mCurrentURL = url;
        }
        setupUI(context);
    }

    /**
     * Inflates the layout with no parent, so the container has no layout params until
     * WindowManager adds it. Then it wires the bar, the buttons and the WebView.
     */
    public void setupUI(Context context) {
        mLayoutContainer = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.aot_overlay_webview_layout, null);
        wmLayoutParams = getWindowLayoutParams();
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // arithmetic relies on.
        wmLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        /* 상단 drag bar 영역 */
        mTopBar = mLayoutContainer.findViewById(R.id.topbar);
        mTopBar.setOnTouchListener(mOnMoveTouchListener);

        /* webview 종료 버튼 */
        final AppCompatImageButton btnClose = mLayoutContainer.findViewById(R.id.btnOverlayWebviewClose);
        // With a callback, the owner decides how to remove this overlay; without one, the overlay
        // removes itself.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayCallback != null) {
                    // self is assigned by a field initializer, which runs before the constructor
                    // body, so it already holds this instance here.
                    overlayCallback.onRemoveWebview(self);
                } else {
                    AotOverlayWebview.this.hide();
                }
            }
        });

        /* 팝업메뉴 */
        AppCompatImageButton btnOverlayWebviewEditUrl = mLayoutContainer.findViewById(R.id.btnOverlayWebviewEditUrl);
        btnOverlayWebviewEditUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ContextThemeWrapper popupContext = new ContextThemeWrapper(mContext, R.style.MyPopupMenu);
                // The menu is anchored to the close button, not to the button that opened it.
                PopupMenu popupMenu = new PopupMenu(popupContext, btnClose, Gravity.CENTER);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_aot_overlay_sticker_setting, popupMenu.getMenu());
                // Three items are forced visible. The bring-to-front item keeps whatever
                // visibility the menu resource gives it.
                popupMenu.getMenu().findItem(R.id.menu_action_overlay_input_url).setVisible(true);
                popupMenu.getMenu().findItem(R.id.menu_action_overlay_naver_url).setVisible(true);
                popupMenu.getMenu().findItem(R.id.menu_action_overlay_google_url).setVisible(true);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_action_overlay_input_url:
                                showURLInputDialog();
                                break;

                            case R.id.menu_action_overlay_naver_url:
                                // The load is posted to the container, so it runs after the menu
                                // click handler returns.
                                mLayoutContainer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebview.loadUrl("https://www.naver.com");
                                    }
                                });
                                break;

                            case R.id.menu_action_overlay_google_url:
                                mLayoutContainer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebview.loadUrl("https://www.google.com");
                                    }
                                });
                                break;

                            case R.id.menu_action_overlay_bringfront:
                                // Re-adding the same view makes it the newest overlay window,
                                // stacked above those added before it.
                                mWindowManager.removeView(mLayoutContainer);
                                mWindowManager.addView(mLayoutContainer, wmLayoutParams);
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        /* webview resize 버튼 */
        AppCompatImageButton btnOverlayWebviewScale = mLayoutContainer.findViewById(R.id.btnOverlayWebviewScale);
        // bringToFront keeps the resize handle drawn above the WebView inside the RelativeLayout.
        btnOverlayWebviewScale.setOnTouchListener(stretchBtnTouchListener);
        btnOverlayWebviewScale.bringToFront();

        /* 컨텐츠 설정 */
        mWebview = mLayoutContainer.findViewById(R.id.container);
        mWebview.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = mWebview.getSettings();
        // Pages may play media without a tap. Caching, DOM storage and app cache are off, so each
        // load fetches fresh content.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAppCacheEnabled(false);
        mWebview.loadUrl(mCurrentURL);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the page brings back the bar and resize button if they were hidden.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mWebview.requestFocus();
                    if (mTopBar.getVisibility() == View.GONE) {
                        mTopBar.setVisibility(View.VISIBLE);
                        mLayoutContainer.findViewById(R.id.btnOverlayWebviewScale).setVisibility(View.VISIBLE);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mIsMoving = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mIsMoving = false;
                    mWebview.requestFocus();
                    performHideMenu();
                }
                // Returning false leaves scrolling and clicks to the WebView itself.
                return false;
            }
        });
        mIsMoving = false;
        // Schedules the first auto-hide, so the controls disappear four seconds after creation
        // unless a move is under way then.
        performHideMenu();
    }

    /**
     * Builds a window of 240 by 120 dp in pixels at origin 0,0, for example 720 by 360 at density
     * 3.0. Below API 26 the type is TYPE_PHONE; from API 26 it is TYPE_APPLICATION_OVERLAY, the
     * type apps must use from that level.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {
        int overlayType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, mContext.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, mContext.getResources().getDisplayMetrics());
        return new WindowManager.LayoutParams(width
                , height
                , 0
                , 0
                , overlayType
                , FLAG_LAYOUT_PARAMS_IN_SCREEN
                , PixelFormat.TRANSLUCENT);
    }

    /**
     * Only changes the stored parameters. The window picks them up when show() adds it or when a
     * drag or resize next calls updateViewLayout.
     */
    public void setSize(int w, int h) {
        wmLayoutParams.width = w;
        wmLayoutParams.height = h;
    }

    /**
     * A failed addView is logged, not thrown, and the overlay simply stays off screen.
     */
    public void show() {
        if (mWindowManager == null) return;
        try {
            mWindowManager.addView(mLayoutContainer, wmLayoutParams);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * After destroy() the WebView must not be used again. Nulling the container makes any later
     * call do nothing.
     */
    public void hide() {
        if (mLayoutContainer != null) {
            mLayoutContainer.removeAllViews();
            mWebview.destroy();
            try {
                mWindowManager.removeViewImmediate(mLayoutContainer);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            mLayoutContainer = null;
        }
    }

    private AotOverlayWebview self = this;

    /* webview 리사이징. */
    private View.OnTouchListener stretchBtnTouchListener = new View.OnTouchListener() {
        private int initWidth, initHeight;
        private float initTouchX, initTouchY;
        private final int MOVE_MIN_VALUE = 10;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initTouchX = e.getRawX();
                    initTouchY = e.getRawY();
                    initWidth = mLayoutContainer.getWidth();
                    initHeight = mLayoutContainer.getHeight();
                    return true;

                case MotionEvent.ACTION_UP:
                    mIsMoving = false;
                    performHideMenu();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    mIsMoving = true;
                    int offsetX = (int) (e.getRawX() - initTouchX);
                    int offsetY = (int) (e.getRawY() - initTouchY);

                    int newWidth = initWidth + (int) (offsetX / 1.2);
                    int newHeight = initHeight + (int) (offsetY / 1.2);
                    // Changes under 10 px on both axes are ignored; for example, a 6 px drag gives
                    // 5 px.
                    if (Math.abs(newHeight - initHeight) < MOVE_MIN_VALUE
                            && Math.abs(newWidth - initWidth) < MOVE_MIN_VALUE) return true;
                    // Heights of 150 px or less are refused, which keeps the window from
                    // collapsing while it is resized.
                    if (newHeight <= 150) return true;
                    // The container has no layout params until it is added to a window, so a
                    // resize before show() is skipped.
                    if (mLayoutContainer != null && mLayoutContainer.getLayoutParams() != null) {
                        wmLayoutParams.width = newWidth;
                        wmLayoutParams.height = newHeight;
                        mLayoutContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mWindowManager != null) {
                                        // Both the container's own params and the window params
                                        // get the new size, so the inner layout and the window
                                        // agree.
                                        ViewGroup.LayoutParams param = mLayoutContainer.getLayoutParams();
                                        param.width = wmLayoutParams.width;
                                        param.height = wmLayoutParams.height;
                                        mLayoutContainer.setLayoutParams(param);
                                        mWindowManager.updateViewLayout(mLayoutContainer, wmLayoutParams);
                                    }
                                } catch (Exception e) {
                                    LogUtils.d(TAG, e.toString());
                                }
                            }
                        });
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Posts a change of only the container's height, then reapplies the window params. The URL
     * dialog uses it to shrink the overlay to 1 px and to restore it afterwards.
     */
    private void updateContainerHeight(final int height) {
        mLayoutContainer.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams param = mLayoutContainer.getLayoutParams();
                param.height = height;
                mLayoutContainer.setLayoutParams(param);
                mWindowManager.updateViewLayout(mLayoutContainer, wmLayoutParams);
            }
        });
    }

    /* 작업표시줄 팝업메뉴 이벤트 : URL 입력 다이얼로그. */
    private void showURLInputDialog() {
        // The current window height is saved and the overlay shrunk to 1 px so it doesn't sit over
        // the dialog. The dialog can't be cancelled by back or by tapping outside it, so one of
        // the two buttons, each of which restores the height, must be pressed.
        mLayoutHeight = wmLayoutParams.height;
        updateContainerHeight(1);
        ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, R.style.MaterialBaseTheme_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("URL");
        builder.setCancelable(false);

        final EditText et = new EditText(ctw);
        et.setSingleLine(true);
        et.setText(mCurrentURL);
        builder.setView(et);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String value = et.getText().toString();
                Log.v(TAG, value);
                dialog.dismiss();
                updateContainerHeight(mLayoutHeight);
                // The new URL is stored when the page is loaded, so the next dialog opens with it.
                mLayoutContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentURL = value;
                        mWebview.loadUrl(mCurrentURL);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updateContainerHeight(mLayoutHeight);
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog belongs to no activity, so its window needs an overlay type:
        // TYPE_SYSTEM_ALERT before API 26 and TYPE_APPLICATION_OVERLAY from then on.
        int overlayType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.getWindow().setType(overlayType);
        dialog.show();
    }

    /**
     * True while a hide is pending. Calls during the 4 s wait are dropped, so the delay counts
     * from the first call, not from the latest touch.
     */
    private boolean isPerformEnable = false;

    private void performHideMenu() {
        if (isPerformEnable)
            return;
        isPerformEnable = true;
        mLayoutContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                isPerformEnable = false;
                if(mTopBar==null || mLayoutContainer==null) {
                    return;
                }

                try {
                    // If a move is under way at the deadline, the controls stay shown until the
                    // next release schedules another hide.
                    if (!mIsMoving && mTopBar.getVisibility() == View.VISIBLE) {
                        mTopBar.setVisibility(View.GONE);
                        mLayoutContainer.findViewById(R.id.btnOverlayWebviewScale).setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        }, 4000);
    }


}
