/*
 * Hosts a sign-in web page, whose start URL comes in the "sb" intent extra, and turns the page's
 * JavaScript result into an app session. The page calls resultJSON on the "JSInterface" bridge
 * with account JSON, which fills the user fields and signs in to Firebase with the custom token it
 * carries. 500 ms after a successful Firebase sign-in, requestSignIn posts those fields to the app
 * server. A reply with a next-step URL opens an agreement dialog, whose page calls confirm or
 * cancel on the same bridge; any other reply goes to completeLogin, which saves the session to
 * tray preferences and opens the next screen. The notMain extra chooses between returning to
 * settings and going to the main flow.
 */
package com.lanrivio.streamon.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.youtube.model.Channel;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.SignInData;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.PermissionUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.UIUtils;
import com.lanrivio.streamon.util.Utils;
import com.lanrivio.streamon.widget.StGamerWebview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.youtube.YouTubeChannelInfo;
import lab.ggoma.utils.GGomaDebugHelper;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitchLoginWebViewActivty extends AppCompatActivity {

    private Context context;
    /**
     * Log tag used by every LogUtils and Log call in this activity, including the inner classes.
     */
    private String TAG = "tiger";

    private AppCompatActivity mAct;

    /**
     * Source-only marker that limits mType to these string constants; the chosen value is sent to
     * the server as the "service" parameter.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String TWITCH = "twitch";
        String GOOGLE = "google";
    }

    @BindView(R.id.webview_twitch)
    WebView mWebview;
    @BindView(R.id.twitch_toolbar)
    Toolbar mToolbar;


    /**
     * Target for page events from both clients; every forward checks it for null, so nothing is
     * forwarded while it is unset.
     */
    private StGamerWebview.WebviewCallback webviewCallback;//인터페이스

    Intent intent;
    private FirebaseAuth mAuth;
    private APIController mAPIController;
    /**
     * Server reply kept between requestSignIn and the agreement page's confirm() call, which hands
     * it to completeLogin.
     */
    private SignInData mLoginResult;
    private MaterialDialog mAgreementDialog;


    /**
     * Sent as "service" in requestSignIn; resultJSON sets it to TWITCH before each sign-in.
     */
    private @Type
    String mType = Type.TWITCH;
    /**
     * The four user fields below are filled by resultJSON and serve as fallbacks in requestSignIn
     * when the Firebase user lacks a value.
     */
    private String mUserId = "";
    private String mUserEmail = "";
    private String mUserName = "";
    private String mUserPoster = "";
    /**
     * Null until resultJSON runs; requestSignIn adds these two only when they are non-empty.
     */
    private String mTwitchRealname = null;
    private String mTwitchToken = null;

    /**
     * Bound to the main looper because bridge methods are called on a WebView background thread,
     * so cancel() posts its screen change here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * While true, each page start shows the progress dialog that onPageFinished and
     * onReceivedError dismiss.
     */
    private boolean isShowProgress = true; // 로딩 프로그래스바 표시를 위한



    /**
     * "Y" means the screen was opened from settings and success returns there; any other value
     * follows the main flow.
     */
    String notMain = "N";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitch_login_web_view_activty);
        ButterKnife.bind(this);
        intent = getIntent();
        mAct = this;

        mAuth = FirebaseAuth.getInstance(); // 인스턴스를 가져옴


        // Retrofit service used for both the sign-in call and the channel info call.
        mAPIController = APIClient.getClient(APIClient.serverUrl("https://api.service.example")).create(APIController.class);

        // Runs after ButterKnife.bind because init uses the bound toolbar and web view.
        init();
    }


    private void init() {
        context = this;
        intent = getIntent();
        setSupportActionBar(mToolbar);

        // getSupportActionBar can return null; any exception in this block falls back to notMain
        // "N", the main flow.
        try {
            // 설정화면에서 들어온 경우 "notMain" 값이 "Y"로 전달됨
            if (getIntent().getStringExtra("notMain") != null) {
                notMain = getIntent().getStringExtra("notMain");
            }
            // notMain is never null here, because it is only replaced by a non-null extra.
            if (notMain.equals("Y")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);//백버튼제거
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);//백버튼나타내기
            }

            getSupportActionBar().setTitle(getString(R.string.title_twitch_login));
        } catch (Exception ex) {
            notMain = "N";
        }

        // DOM storage and JavaScript are needed for the sign-in page's scripts and for its calls
        // into the JSInterface bridge.
        mWebview.getSettings().setDomStorageEnabled(true);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.setWebChromeClient(new MyWebChromeClient());
        mWebview.setWebViewClient(new MyWebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, http resources are allowed inside https pages.
            mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebview.getSettings().setUseWideViewPort(true);


        // The same "sb" URL later supplies the host that shouldOverrideUrlLoading keeps inside
        // this web view.
        String url = getIntent().getStringExtra("sb");
        // The page reaches WebAppInterface as window.JSInterface; resultJSON is the call that
        // starts the sign-in chain.
        mWebview.addJavascriptInterface(new WebAppInterface(mAct), "JSInterface");
        mWebview.loadUrl(url);


    }

    /**
     * Firebase login
     *
     * @param customToken
     */

    private void signInCustomToken(String customToken) {

        // Registering with the activity ties the listener to its lifecycle and delivers the result
        // on the main thread.
        mAuth.signInWithCustomToken(customToken).addOnCompleteListener(mAct, mSignInTokenOnCompleteListener);
    }

    /**
     * Call SignIn API
     */

    private void requestSignIn() {

        // 1. check auth status
        FirebaseUser user = getCurrentUser();
        // Without a Firebase user the server call is skipped and the user goes back to
        // LoginActivity.
        if (user == null) {
            startActivity(new Intent(TwitchLoginWebViewActivty.this, LoginActivity.class));
            finish();
            return;
        }
        // 2. get fcm token
        String token = FirebaseInstanceId.getInstance().getToken();
        LogUtils.n(TAG, "token : " + token);
        // 3. request sign in

        HashMap<String, Object> param = APIClient.getCommonRequest(mAct);
        param.put("service", mType);
        param.put("uid", user.getUid());
        param.put("id", mUserId);
        param.put("email", TextUtils.isEmpty(user.getEmail()) ? mUserEmail : user.getEmail());
        param.put("name", TextUtils.isEmpty(mUserName) ? user.getDisplayName() : mUserName);
        param.put("profile_image", user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : mUserPoster);
        param.put("fcm", token);
        param.put("email_auth", String.valueOf(user.isEmailVerified()));
        param.put("from", "sglite");
        param.put("res_type", "json");

        // Twitch-only values are added just when present, so a reply without them omits the keys.
        if (!TextUtils.isEmpty(mTwitchRealname)) {
            param.put("real_name", mTwitchRealname);
        }
        if (!TextUtils.isEmpty(mTwitchToken)) {
            param.put("token", mTwitchToken);
        }

        mAPIController.postSignIn(param).enqueue(new Callback<SignInData>() {
            @Override
            public void onResponse(Call<SignInData> call, Response<SignInData> response) {
                // An unsuccessful reply, an empty body or a body without a result returns here
                // without changing the screen.
                if (!response.isSuccessful() || response.body() == null || response.body().getResult() == null) {
                    return;
                }
                SignInData data = response.body();
                // With false, showProgress only hides the keyboard.
                if (!isFinishing()) {
                    showProgress(false);
                }
                // A non-empty next-step URL defers completion: the result is stored and
                // completeLogin runs later from the agreement page's confirm().
                if (!TextUtils.isEmpty(data.getResult().getNext_step_url())) {
                    mLoginResult = data;
                    showAgreementAlert();
                    return;
                }
                completeLogin(data);

            }

            @Override
            public void onFailure(Call<SignInData> call, Throwable t) {
                showProgress(false);

                // With false, showLoginForm does nothing, so the user stays on this page after the
                // failure toast.
                showLoginForm(false);
                UIUtils.showToast(mAct, R.string.msg_Failure);

                // Builds a diagnostic report from the request values; any exception while building
                // or sending it is swallowed so the callback cannot throw.
                try {
                    JSONObject jObject = new JSONObject();
                    jObject.put("reason", "signError");
                    jObject.put("message", t.getMessage());
                    jObject.put("param_type", mType);
                    jObject.put("param_id", mUserId);
                    jObject.put("param_email", mUserEmail);
                    jObject.put("param_token", token);
                    if (user != null) {
                        jObject.put("param_photourl", user.getPhotoUrl());
                        jObject.put("param_uid", user.getUid());
                        jObject.put("param_emailauth", String.valueOf(user.isEmailVerified()));
                    }
                    GGomaDebugHelper.errorDataReport(mAct, jObject);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Only success acts: it opens settings or main according to notMain and finishes this
     * activity.
     */
    private void showLoginForm(boolean success) {

        if (success) {
            if (notMain.equals("Y")) {
                Log.d("tiger","sLF: "+notMain);
                startActivity(new Intent(TwitchLoginWebViewActivty.this, SettingActivity.class));
            } else {
                startActivity(new Intent(TwitchLoginWebViewActivty.this, MainActivity.class));
            }

            finish();
        }
    }

    /**
     * Shows the server's next-step page in a dialog so the user can accept or decline before the
     * login completes.
     */
    private void showAgreementAlert() {
        if (mLoginResult == null) {
            return;
        }
        try {
            // The dialog is built once and reused, so a later call shows the web view still
            // holding the first next-step URL.
            if (mAgreementDialog != null) {
                mAgreementDialog.hide();
            }

            if (mAgreementDialog == null) {
                LogUtils.n(TAG, "nextStepUrl : " + mLoginResult.getResult().getNext_step_url());
                // A second web view with the same bridge lets the agreement page call confirm() or
                // cancel().
                StGamerWebview wv = new StGamerWebview(mAct);
                wv.addJavascriptInterface(new WebAppInterface(mAct), "JSInterface");
                wv.loadUrl(mLoginResult.getResult().getNext_step_url());
                ContextThemeWrapper ctw = new ContextThemeWrapper(mAct, R.style.Theme_AppCompat_DayNight_Dialog);
                // Back presses and outside touches cannot close it, so the answer comes through
                // the page's confirm() or cancel().
                mAgreementDialog = new MaterialDialog.Builder(ctw).customView(wv, false).cancelable(false).canceledOnTouchOutside(false).build();
            }
            mAgreementDialog.show();
        } catch (Exception ex) {
            LogUtils.d(TAG, ex.toString());
        }

    }

    /**
     * Saves the session from the server result, refreshes channel data, then routes to settings,
     * main or the permission screen; a null result only shows a failure toast.
     */
    private void completeLogin(SignInData data) {
        if (data == null) {
            UIUtils.showToast(mAct, R.string.msg_Failure);
            return;
        }

        // Only the exact string "Y" makes the user an admin.
        final boolean isAdmin = TextUtils.equals(data.getResult().getAdmin(), "Y");

        // save preferences
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_UNIQUE_ID", data.getResult().getId());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_SESSION_KEY", data.getResult().getKey());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NAME", data.getResult().getNickname());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NO", data.getResult().getNo());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_THUMB_URL", data.getResult().getProfile_image_url());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", data.getResult().getEmail());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE", data.getResult().getService());
        // The extra YouTube account entry is reset to empty on every login.
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", "");
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_LEVEL", data.getResult().getLevel());
        TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_IS_ADMIN", isAdmin);

        // Google accounts refetch their YouTube channel; both callbacks are empty, so this
        // activity does not act on the result.
        if (TextUtils.equals(data.getResult().getService(), "google")) {  // 채널정보 다시 가져오기
            SGRGoogle.getInstance().youtubeChannelInfo(mAct, new YouTubeChannelInfo.IYoutubeAsyncChannelInfo() {
                @Override
                public void onChannelInfoData(Channel channel) {

                }

                @Override
                public void onFailureChannelInfoData(String errMsg) {

                }
            });
        }
        // When Utils.isTwitchLogin is false, the Twitch channel info for this user number is
        // fetched and its "result" object stored as KEY_TWITCH_INFO.
        if (!Utils.isTwitchLogin(mAct)) {
            HashMap<String, Object> param = APIClient.getCommonRequest(mAct);
            param.put("user_no", data.getResult().getNo());
            mAPIController.getTwitchChannelInfo(param).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                    if (!response.isSuccessful()) {
                        return;
                    }

                    try {
                        ResponseBody body = response.body();
                        // Any failure while reading or parsing the body lands in the catch, is
                        // logged and leaves the stored value unchanged.
                        if (!isFinishing()) {
                            showProgress(false);
                        }

                        if (body != null) {
                            JSONObject json = new JSONObject(body.string());
                            json = json.optJSONObject("result");
                            String raw = json.toString();
                            if (!TextUtils.isEmpty(raw)) {
                                TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO", raw);
                            }
                        }
                    } catch (Exception ex) {
                        LogUtils.d(TAG, ex.toString());
                    }


                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }

        // Camera, storage and audio permissions decide, in the main flow, between MainActivity and
        // PermissionActivity.
        final String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
        };
        boolean granted = PermissionUtils.checkPermission(mAct, permissions);

        // finish only takes effect after this method returns, so the startActivity calls below
        // still run.
        finish();


        // The settings flow returns to SettingActivity whether or not the permissions are granted.
        if (notMain.equals("Y")) {
            finish();
            startActivity(new Intent(TwitchLoginWebViewActivty.this, SettingActivity.class));
        } else {
            if (granted) {
                startActivity(new Intent(TwitchLoginWebViewActivty.this, MainActivity.class));
            } else {
                startActivity(new Intent(TwitchLoginWebViewActivty.this, PermissionActivity.class));
            }
        }

    }

    /**
     * Firebase 에러메세지 처리
     *
     * @param task
     */

    private void failedFirebaseAuth(Task<AuthResult> task) {
        // Any Firebase sign-in failure is logged and sends the user back to LoginActivity.
        Exception ex = task.getException();
        Log.e(TAG, "exception : ", ex);
        startActivity(new Intent(TwitchLoginWebViewActivty.this, LoginActivity.class));
        finish();

    }


    /**
     * Hides the keyboard; only when show is true does it also open settings or main. Every call in
     * this file passes false.
     */
    private void showProgress(boolean show) {
        DeviceUtils.hideKeyboard(mAct);
        if (show) {
            if (notMain.equals("Y")) {
                Log.d("tiger","sP: "+notMain);
                startActivity(new Intent(TwitchLoginWebViewActivty.this, SettingActivity.class));
            } else {
                startActivity(new Intent(TwitchLoginWebViewActivty.this, MainActivity.class));
            }
        }

    }

    /**
     * Returns the signed-in Firebase user, or null when no one is signed in.
     */
    private FirebaseUser getCurrentUser() {

        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            String name = user.getDisplayName();
            String email = user.getEmail();
            Uri photoUrl = user.getPhotoUrl();
            String uid =user.getUid();
        }

        return user;
    }



    // --------------------------------------------------------------------------
    // Event
    // --------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow leaves for LoginActivity instead of the previous screen.
            case android.R.id.home:
                startActivity(new Intent(TwitchLoginWebViewActivty.this, LoginActivity.class));//로그인페이지이동
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // --------------------------------------------------------------------------
    // Firebase OK
    // --------------------------------------------------------------------------

    private OnCompleteListener<AuthResult> mSignInTokenOnCompleteListener = new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(Task<AuthResult> task) {
            // Created on the thread running onComplete, which is the main thread because the
            // listener was registered with the activity.
            final Handler h = new Handler();
            LogUtils.n(TAG, ">>mSignInTokenOnCompleteListener : " + "onComplete:" + task.isSuccessful());
            if (!task.isSuccessful()) {
                Log.e(TAG, "mSignInTokenOnCompleteListener : fail : ", task.getException());
                failedFirebaseAuth(task);
                return;
            }

            // requestSignIn runs 500 ms after a successful Firebase sign-in, on that same thread.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestSignIn();
                }
            }, 500);
        }
    };



    /**
     * Logs the page console, supplies a play-icon video poster and shows the page's alert, confirm
     * and prompt calls as material dialogs.
     */
    private class MyWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                LogUtils.n(TAG, "consoleMessage : " + consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
            }
            // Returning true marks the console message as handled here.
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {

            // Decoded on first request and cached for later calls.
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(
                        getResources(), android.R.drawable.ic_media_play);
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
        public void onReceivedTitle(WebView view, String title) {
            if (webviewCallback != null) {
                webviewCallback.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView progress runs 0 to 100 while Activity.setProgress expects 0 to 10000, hence
            // times 100: 45 percent becomes 4500.
            if (context != null && context instanceof Activity) {
                ((Activity) context).setProgress(newProgress * 100);
            }
        }

        /**
         * Both custom-view overrides are empty, so full-screen views from the page are not shown.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)  {
        }

        @Override
        public void onHideCustomView() {
        }

        // provide custom jsalert dialog.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            LogUtils.d(TAG, "onJsAlert : " + message);
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .content(message)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Confirming the result releases the page's blocked alert(); returning
                            // true tells WebView the dialog is shown here.
                            result.confirm();
                        }
                    });
            UIUtils.showMaterialDialog(context, builder);
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Each origin's location request is allowed for the current session only; false for
            // retain means it is not remembered.
            callback.invoke(origin, true, false);
        }

        // provide custom jsconfirm dialog.
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            LogUtils.d(TAG, "onJsConfirm : " + message);
            final MaterialDialog.Builder b = new MaterialDialog.Builder(context)
                    .content(message)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            result.confirm();
                        }
                    })
                    .negativeText(android.R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Cancelling makes the page's confirm() return false, confirming makes
                            // it return true.
                            result.cancel();
                        }
                    });
            UIUtils.showMaterialDialog(context, b);
            return true;
        }

        // provide custom jsprompt dialog.
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            LogUtils.d(TAG, "onJsPrompt : " + message);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The prompt layout shows the message as its title and fills the input with the page's
            // default value.
            View root = inflater.inflate(R.layout.p_prompt, null);
            final TextView title = root.findViewById(R.id.p_prompt_title);
            title.setText(message);
            final EditText input = root.findViewById(R.id.p_prompt_input);
            input.setText(defaultValue);

            MaterialDialog.Builder b = new MaterialDialog.Builder(context)
                    .customView(root, false)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            String val = input.getText().toString();
                            // OK returns the typed text as the page's prompt() value; cancel makes
                            // prompt() return null.
                            result.confirm(val);
                        }
                    }).negativeText(android.R.string.cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            result.cancel();
                        }
                    });
            UIUtils.showMaterialDialog(context, b);
            return true;
        }



    }

    /**
     * WebViewClient subclass loads all hyperlinks in the existing WebView
     */

    private class MyWebViewClient extends WebViewClient {
        /**
         * Every request goes to default handling; nothing is intercepted.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "overrideUrl : " + url);
            // The channel-creation-done page ends the flow through the callback and is never
            // loaded.
            if (url.startsWith("https://m.youtube.com/channel_creation_done")) {
                if (webviewCallback != null) {
                    webviewCallback.onFinish();
                }
                return true;
            }
            // support mobile change
            else if (TextUtils.equals(url, "https://m.youtube.com/features?client=mv-google")) {
                // This exact mobile features URL is reloaded on the non-mobile host.
                mWebview.loadUrl("https://youtube.com/features?client=mv-google");
                return true;
            } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // Non-http schemes go to other apps as a browsable VIEW intent;
                // EXTRA_APPLICATION_ID lets a browser reuse one window for this app. If no
                // activity can start it, the intent is broadcast instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    LogUtils.d(TAG, "ActivityNotFoundException : ", e);
                    // try launch intent
                    context.sendBroadcast(intent);
                }
                return true;
            } else {
                // The sign-in bridge stays with the app server's and Twitch's pages; other sites open in the browser.
                String host = Uri.parse(url).getHost();
                // A host matches if it equals the "sb" URL's host, is twitch.tv, or ends with
                // ".twitch.tv": id.twitch.tv stays here, while nottwitch.tv opens outside because
                // of the leading dot.
                if (host != null && (host.equals(Uri.parse(getIntent().getStringExtra("sb")).getHost())
                        || host.equals("twitch.tv") || host.endsWith(".twitch.tv"))) {
                    mWebview.loadUrl(url);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            LogUtils.d(TAG, "onScaleChanged : " + oldScale + " newScale : " + newScale);
            if (view != null) {
                // Redraws the view after a zoom change.
                view.invalidate();
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            LogUtils.d(TAG, "onFormResubmission ");
            if (resend != null) {
                LogUtils.d(TAG, "onFormResubmission resend : " + resend.toString());
            }
            if (resend != null) {
                LogUtils.d(TAG, "onFormResubmission dontResend : " + dontResend.toString());
            }
            // The form is always resent, so the page reloads with its posted data.
            resend.sendToTarget();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.d(TAG, "onPageFinished : url : " + url);

            // Pairs with the dialog shown in onPageStarted, closing it once the page has loaded.
            UIUtils.dismissProgressDialog(context);

            if (webviewCallback != null) {
                webviewCallback.onPageFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.d(TAG, "onPageStarted : " + "url : " + url);
            if (webviewCallback != null) {
                webviewCallback.onPageStarted(view, url, favicon);
            }
            if (isShowProgress) {
                UIUtils.showProgressDialog(context, true);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Closes the progress dialog so a failed load does not leave it on screen.
            UIUtils.dismissProgressDialog(context);

            StringBuilder sb = new StringBuilder();
            sb.append("onReceivedError!! : ");
            // The URL is logged only from Lollipop on, and the description and code only from
            // Marshmallow on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sb.append(request.getUrl().toString());
                if (error != null) {
                    sb.append(" : description : ");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sb.append(error.getDescription().toString());
                        sb.append(" : ");
                        sb.append("Code : ");
                        sb.append(error.getErrorCode());
                    }
                }
            }
            LogUtils.n(TAG, sb.toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.d(TAG, "!!onReceivedError : errorCode : " + errorCode + " : failingUrl : " + failingUrl);
            UIUtils.dismissProgressDialog(context);

            // On the older error path the failed page is replaced with a blank page.
            view.loadUrl("about:blank");
        }
    }


    /**
     * Methods the sign-in and agreement pages call through window.JSInterface; each runs on a
     * WebView background thread.
     */
    private class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */

        @JavascriptInterface
        public void showToast(String toast) {
            UIUtils.showToast(mContext, toast);
        }


        @JavascriptInterface
        public void adgame_cart_add_callback(String msg) {
            // Empty messages are ignored; any other message is parsed only to be logged.
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(msg);
                LogUtils.n(TAG, "adgame_cart_add_callback : " + json.toString());
            } catch (Exception e) {
                LogUtils.d(TAG, e.toString());
            }

        }

        @JavascriptInterface
        public void confirm() {
            // Finishes the login with the stored server result; if none is stored, completeLogin
            // shows the failure toast.
            completeLogin(mLoginResult);
        }

        @JavascriptInterface
        public void cancel() {
            // Closes the agreement dialog, then posts the move to LoginActivity to the main
            // thread; this activity itself is not finished here.
            if (mAgreementDialog != null) {
                mAgreementDialog.dismiss();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(TwitchLoginWebViewActivty.this, LoginActivity.class));
                }
            });
        }

        @JavascriptInterface
        public void resultJSON(String ns_caller, String msg) {
            // ns_caller is not read; only msg drives the sign-in.
            LogUtils.debug("Response received");
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(msg);
                mType = Type.TWITCH;
                mUserEmail = json.optString("email");
                // The id is read as an int and stored as text: {"id":123} and {"id":"123"} both
                // give "123", while a missing or non-numeric id gives "0".
                mUserId = String.valueOf(json.optInt("id", 0));
                mUserName = json.optString("name");
                mUserPoster = json.optString("profile_image");
                // twitch
                mTwitchRealname = json.optString("real_name");
                mTwitchToken = json.optString("token");
                // fb token
                String fbToken = json.optString("firebase_custom_token");
                // The raw message and the custom token are stored before the Firebase sign-in
                // starts.
                TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO", msg);
                TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.FB_CUSTOM_TOKEN", fbToken);
                signInCustomToken(fbToken);
            } catch (JSONException e) {
                // Malformed JSON is only printed, and no sign-in starts.
                e.printStackTrace();
            }
        }
    }
}
