/*
 * Shows a web page in a fixed floating window that takes neither focus nor touches, so input
 * passes through to whatever lies below. Its position and size come from a stored string, or
 * default to 240 by 120 dp at the top-left corner. show() adds the window and hide() destroys it.
 * changeScreen() rereads the stored layout for the current orientation and either moves the window
 * or removes it when none is stored.
 */
package com.lanrivio.streamon.record.aot.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

public class AotOverlayWebviewBlock {

    private static final String TAG = "GGOMA_TAG_" + AotOverlayWebviewBlock.class.getSimpleName();

    private WindowManager mWindowManager;
    private RelativeLayout mLayoutContainer;
    private WebView mWebview;
    /**
     * Stays null when the constructor is given an empty url.
     */
    private String mCurrentURL;
    private WindowManager.LayoutParams wmLayoutParams;
    private AotOverlayManager.AotOverlayCallback overlayCallback;
    private String mType;
    private String mPosition;

    /**
     * Not focusable and not touchable, so the overlay only displays content; it may also extend
     * past the screen edges.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    private Context mContext;

    /**
     * The layout is built here, and the window appears only after show().
     */
    public AotOverlayWebviewBlock(Context context, WindowManager wm, String url, AotOverlayManager.AotOverlayCallback callback, String type, String position) {
        mContext = context;
        overlayCallback = callback;
        mWindowManager = wm;
        if (!TextUtils.isEmpty(url)) {
            mCurrentURL = url;
        }
        mPosition = position;
        mType = type;
        setupUI(context);
    }

    public void setupUI(Context context) {
        mLayoutContainer = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.aot_overlay_webview_block_layout, null);
        wmLayoutParams = getWindowLayoutParams();
        wmLayoutParams.gravity = Gravity.TOP | Gravity.START;

        /* 컨텐츠 설정 */
        mWebview = mLayoutContainer.findViewById(R.id.container);
        mWebview.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = mWebview.getSettings();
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
        // A plain WebViewClient keeps navigation inside this WebView.
        mWebview.setWebViewClient(new WebViewClient());
    }

    /**
     * x and y are parsed as floats and truncated, while width and height must be integers:
     * "12.7,40,300,200" gives x 12, y 40 and a size of 300 by 200 px. A string with fewer than
     * four parts, or with parts that aren't numbers, throws.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {
        int overlayType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, mContext.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, mContext.getResources().getDisplayMetrics());

        /* 저장된 위치 형식: "x,y,width,height" */
        if (!TextUtils.isEmpty(mPosition)) {
            String[] datas = mPosition.split(",");
            return new WindowManager.LayoutParams(Integer.valueOf(datas[2])
                    , Integer.valueOf(datas[3])
                    , Float.valueOf(datas[0]).intValue()
                    , Float.valueOf(datas[1]).intValue()
                    , overlayType
                    , FLAG_LAYOUT_PARAMS_IN_SCREEN
                    , PixelFormat.TRANSLUCENT);
        }

        return new WindowManager.LayoutParams(width
                , height
                , 0
                , 0
                , overlayType
                , FLAG_LAYOUT_PARAMS_IN_SCREEN
                , PixelFormat.TRANSLUCENT);
    }

    public void show() {
        if (mWindowManager == null) return;
        try {
            // A failed addView is logged, not thrown.
            mWindowManager.addView(mLayoutContainer, wmLayoutParams);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void hide() {
        if (mLayoutContainer != null) {
            mLayoutContainer.removeAllViews();
            // Nulling the container below makes a repeated hide() do nothing.
            mWebview.destroy();
            try {
                mWindowManager.removeViewImmediate(mLayoutContainer);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            mLayoutContainer = null;
        }
    }

    /**
     * The key is the prefix, then LANDSCAPE or PORTRAIT, then mType, so each type keeps one stored
     * layout per orientation.
     */
    public void changeScreen(){
        String key = "KEY_TOONATION_SCREEN_";
        String orientation = "";
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientation = "LANDSCAPE";
        }else{
            orientation = "PORTRAIT";
        }

        key += orientation;

        mPosition = TrayPreferenceUtils.getString(mContext, key+mType, "");

        if (TextUtils.isEmpty(mPosition)) {

            // With no stored layout for this orientation, the overlay is removed, and its
            // destroyed WebView is not rebuilt.
            hide();
            return;
        }

        // Gravity has to be set again because getWindowLayoutParams returns a new object.
        wmLayoutParams = getWindowLayoutParams();
        wmLayoutParams.gravity = Gravity.TOP | Gravity.START;

        if (mWindowManager == null) return;
        try {


            mWindowManager.updateViewLayout(mLayoutContainer, wmLayoutParams);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }
}
