/*
 * A BaseWebView that routes page events to an optional WebviewCallback, shows and hides a shared
 * progress dialog around page loads, and replaces JavaScript alert, confirm and prompt boxes and
 * location requests with MaterialDialog prompts. Every constructor ends in init, which installs
 * the inner chrome client and either the caller's WebViewClient or the inner one. The inner
 * clients read the outer view's context, isShowProgress and webviewCallback fields, so
 * setShowProgress and setOnWebviewCallback take effect from the next event after they are called.
 */
package com.lanrivio.streamon.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.UIUtils;

public class StGamerWebview extends BaseWebView {

    private static final String TAG = "GGOMA_TAG_" + StGamerWebview.class.getSimpleName();

    /**
     * Set only by the constructor that takes a WebViewClient; Java runs this null initializer
     * before that constructor body assigns it, so init still sees the caller's client.
     */
    private WebViewClient mWebViewClient = null;

    private MyWebChromeClient mWebChromeClient;

    private Context context;

    /**
     * Read by onPageStarted on each page load; true by default.
     */
    private boolean isShowProgress = true;

    private WebviewCallback webviewCallback;

    public StGamerWebview(Context context) {
        super(context);
        init(context);
    }

    public StGamerWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StGamerWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public StGamerWebview(Context context, WebViewClient webViewClient) {
        super(context);
        this.mWebViewClient = webViewClient;
        init(context);
    }

    public void setShowProgress(boolean isShowProgress){
        this.isShowProgress = isShowProgress;
    }

    public void setOnWebviewCallback(WebviewCallback webviewCallback){
        this.webviewCallback = webviewCallback;
    }

    /**
     * When a caller's WebViewClient is installed, none of MyWebViewClient's progress dialog, URL
     * routing or page callbacks run, but the chrome client's dialogs and onReceivedTitle still do.
     */
    private void init(Context context) {
        this.context = context;

        mWebChromeClient =  new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        if (mWebViewClient != null) {
            setWebViewClient(mWebViewClient);
        }else{
            setWebViewClient(new MyWebViewClient());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                requestFocus();
                break;
        }
        return super.onTouchEvent(event);
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never follows a link on its own. Web URLs are
         * reloaded in this view, two fixed addresses are special-cased, and any other scheme, such
         * as tel:123, is sent as a browsable ACTION_VIEW intent.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {

            LogUtils.d(TAG, "overrideUrl : " + overrideUrl);

            // Reaching the channel_creation_done prefix ends the flow: the callback's onFinish
            // fires and the page is not loaded.
            if (overrideUrl.startsWith("https://m.youtube.com/channel_creation_done")){
                if (webviewCallback != null)	webviewCallback.onFinish();
                return true;
            }

            // Only this exact string matches; the page is loaded instead from the host without the
            // m. prefix.
            if (TextUtils.equals(overrideUrl, "https://m.youtube.com/features?client=mv-google")){
                loadUrl("https://youtube.com/features?client=mv-google");
                return true;
            }

            if (overrideUrl.startsWith("http://") || overrideUrl.startsWith("https://")) {
                loadUrl(overrideUrl);
            }else{
                Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (overrideUrl));
                intent.addCategory (Intent.CATEGORY_BROWSABLE);
                // Tags the intent with this app's package name.
                intent.putExtra (Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                try {
                    // Any failure here, such as no app handling the scheme, falls back to sending
                    // the same intent as a broadcast.
                    context.startActivity (intent);
                }catch (Exception e){
                    LogUtils.d(TAG, "ActivityNotFoundException : ", e);
                    context.sendBroadcast(intent);
                }
            }
            return true;

        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            LogUtils.d(TAG, "onScaleChanged : " + oldScale + " newScale : " + newScale);

            if (view != null) {
                // Forces a redraw at the new zoom scale.
                view.invalidate();
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            LogUtils.d(TAG, "onFormResubmission ");
            if (resend != null){
                LogUtils.d(TAG, "onFormResubmission resend : " + resend.toString());
            }
            if (resend != null) {
                LogUtils.d(TAG, "onFormResubmission dontResend : " + dontResend.toString());
            }

            // Always resends the form data without asking the user.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.d(TAG, "onPageFinished : url : " + url);
            // Closes the dialog that onPageStarted may have opened, before the caller hears about
            // the finished page.
            UIUtils.dismissProgressDialog(context);
                                
            if (webviewCallback != null)    webviewCallback.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.d(TAG, "onPageStarted : url : " + url);

            if (webviewCallback != null)    webviewCallback.onPageStarted(view, url, favicon);

            // Each load start opens the dialog when isShowProgress is set; onPageFinished or
            // either onReceivedError closes it.
            if (isShowProgress) UIUtils.showProgressDialog(context, true);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            UIUtils.dismissProgressDialog(context);

            StringBuilder sb = new StringBuilder();
            sb.append("onReceivedError!! : ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append(request.getUrl().toString());

                if (error != null){
                    sb.append(" : description : ");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sb.append(error.getDescription().toString());
                        sb.append(" : Code : ").append(error.getErrorCode());
                    }
                }
            }
            LogUtils.n(TAG, sb.toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.d(TAG, "!!onReceivedError : errorCode : " + errorCode + " : failingUrl : " + failingUrl);
            UIUtils.dismissProgressDialog(context);
            view.loadUrl("about:blank");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // Passes every request through unchanged, so the WebView loads resources itself.
            return super.shouldInterceptRequest(view, url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;


        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("consoleMessage : ").append(consoleMessage.message()).append(" -- ");
                sb.append("From line ");
                sb.append(consoleMessage.lineNumber());
                sb.append(" of ");
                sb.append(consoleMessage.sourceId());
                LogUtils.n(TAG, sb.toString());
            }
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded once on first request and reused for later videos.
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(),
                        android.R.drawable.ic_media_play);
            }
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (webviewCallback != null)   webviewCallback.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            // WebView progress runs 0 to 100 while Activity.setProgress expects 0 to 10000, so 45
            // becomes 4500; with a non-Activity context the progress is ignored.
            if (context != null && context instanceof Activity){
                ((Activity)context).setProgress(progress * 100);
            }
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            LogUtils.d(TAG, "onGeolocationPermissionsShowPrompt : " + origin);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .content("Allow " + origin + " to access your location?")
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .negativeText(android.R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            callback.invoke(origin, false, false);
                        }
                    });

            UIUtils.showMaterialDialog(context, builder);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            LogUtils.d(TAG, "onJsAlert : " + message);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                            .content(message)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    result.confirm();
                                }
                            });

            UIUtils.showMaterialDialog(context, builder);
            return true;
        };

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            LogUtils.d(TAG, "onJsConfirm : " + message);

             MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                .content(message)
                                .positiveText(android.R.string.ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        result.confirm();
                                    }
                                })
                                .negativeText(android.R.string.cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        result.cancel();
                                    }
                                });

            UIUtils.showMaterialDialog(context, builder);
            return true;

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue,
                                                       final JsPromptResult result) {

            LogUtils.d(TAG, "onJsPrompt : " + message);

            View dialogView = LayoutInflater.from(context).inflate(R.layout.p_prompt, null);
            final TextView title = dialogView.findViewById(R.id.p_prompt_title);
            title.setText(message);
            final EditText input = dialogView.findViewById(R.id.p_prompt_input);
            input.setText(defaultValue);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .customView(dialogView, false)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            result.confirm(input.getText().toString());
                        }
                    })
                    .negativeText(android.R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            result.cancel();
                        }
                    });

            UIUtils.showMaterialDialog(context, builder);
            return true;
        }
    }

    /**
     * Hooks for the page owner. onFinish fires only when the channel_creation_done URL is
     * intercepted; the page start and finish hooks come from MyWebViewClient, so they stop when a
     * caller's client is installed, while onReceivedTitle comes from the chrome client.
     */
    public interface WebviewCallback{
        void onFinish();

        void onPageFinished(WebView view, String url);
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onReceivedTitle(WebView view, String title);
    }
}
