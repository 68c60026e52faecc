/*
 * Runs the app's sign-in screen for Google and Twitch. In the Google path, the Google Sign-In
 * account is exchanged for a Firebase credential, the backend swaps the Firebase uid for a custom
 * token, and the app signs in to Firebase again with that token before posting the profile to the
 * backend sign-in endpoint. The Twitch path hands off to a web login activity, and a page can feed
 * its result back through the JavaScript bridge into the same custom-token sign-in. A successful
 * backend response is stored in Tray preferences, possibly after an agreement web page is
 * confirmed, and the next screen is chosen by permission state. The profile fields and mType are
 * shared state, and each async callback moves the flow to its next step.
 */
package com.lanrivio.streamon.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.youtube.model.Channel;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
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
import java.util.Locale;

import lab.ggoma.external.SGRGoogle;
import lab.ggoma.external.youtube.YouTubeChannelInfo;
import lab.ggoma.utils.GGomaDebugHelper;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A login screen that offers login via Google or Twitch.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "GGOMA_TAG_" + LoginActivity.class.getSimpleName();

    // UI references.
    @BindView(R.id.rootview)
    View mRootView;
    /**
     * Bound by ButterKnife; showLoginForm null-checks it and toggles it opposite to mProgressView.
     */
    @BindView(R.id.sign_in_form)
    View mLoginFormView;
    @BindView(R.id.login_progress)
    View mProgressView;

    /**
     * Built once on the first showAgreementAlert call and reused afterwards; confirm and cancel
     * from the page act on it.
     */
    private MaterialDialog mAgreementDialog;

    /**
     * The activity itself, used as the Context for preferences, API helpers and dialogs, including
     * from callbacks and the JavaScript bridge.
     */
    private AppCompatActivity mAct;

    /**
     * Replaced with the instance passed to the auth state listener each time auth state changes.
     */
    private FirebaseAuth mAuth;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google sign-in intent; onActivityResult treats every other request code
     * as Twitch.
     */
    private static final int RC_SIGN_IN_GOOGLE = 1001;

    /**
     * Sent as the "service" parameter of the sign-in request. onActivityResult sets it for either
     * provider, and resultJSON sets it to Twitch.
     */
    private String mType = Type.GOOGLE;

    /**
     * The next four fields are reset to empty in onCreate. firebaseAuthWithGoogle fills the id and
     * email, and resultJSON fills all four. requestSignIn uses them only where the Firebase user
     * lacks a value, except mUserName, which wins when it is not empty.
     */
    private String mUserId;
    private String mUserEmail;
    private String mUserName;
    private String mUserPoster;

    /**
     * Created in onCreate, so any request method must run after onCreate.
     */
    private APIController mAPIController;

    //for twich info
    private String mTwitchRealname = null;
    /**
     * Set only by resultJSON, and added to the sign-in request only when not empty.
     */
    private String mTwitchToken = null;

    /**
     * Registered with enableAutoManage; connection errors therefore leave the login form as it is.
     */
    private GoogleApiClient.OnConnectionFailedListener mGoogleApiClientFailedListener = new GoogleApiClient.OnConnectionFailedListener(){
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Connection failures are ignored.
        }
    };

    /**
     * ButterKnife.bind must run before showLoginForm, because showLoginForm touches the bound
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        mAct = LoginActivity.this;

        mUserId = "";
        mUserEmail = "";
        mUserName = "";
        mUserPoster = "";

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // The same controller serves the custom-token, sign-in and Twitch channel requests.
        mAPIController = APIClient.getClient(APIClient.serverUrl("https://ssl.service.example")).create(APIController.class);

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, mGoogleApiClientFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // The screen starts with the form visible and the progress view hidden.
        showLoginForm(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop. The listener only logs and refreshes mAuth; it does
        // not drive the login flow.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Posted with a delay after the custom-token sign-in succeeds, so requestSignIn runs later on
     * mHandler.
     */
    private Runnable mFbAuthOnCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            requestSignIn();
        }
    };

    /**
     * Completes the second Firebase sign-in, the one done with a custom token, in both flows. On
     * success it waits 500 ms before requestSignIn reads the current Firebase user; on failure the
     * form is shown again.
     */
    private OnCompleteListener mSignInTokenOnCompleteListener = new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            LogUtils.n(TAG, ">>mSignInTokenOnCompleteListener : onComplete:" + task.isSuccessful());

            if (!task.isSuccessful()) {
                Log.e(TAG, "mSignInTokenOnCompleteListener : fail : ", task.getException());
                failedFirebaseAuth(task);
            }
            else {
                mHandler.postDelayed(mFbAuthOnCompleteRunnable, 500L);
            }
        }
    };

    /**
     * Completes the first Firebase sign-in, the one made from the Google ID token. Success
     * continues with requestGetCustomToken, which needs the Firebase user it just created.
     */
    private OnCompleteListener mFbAuthOnCompleteListener = new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
            LogUtils.n(TAG, ">>mFbAuthOnCompleteListener : onComplete:" + task.isSuccessful());

            showProgress(false);

            if (!task.isSuccessful()) {
                failedFirebaseAuth(task);
            }
            else {
                //custom token 요청
                requestGetCustomToken();
            }
        }
    };

    /**
     * Only logs the signed-in uid or the signed-out state.
     */
    private FirebaseAuth.AuthStateListener mAuthListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            mAuth = firebaseAuth;
            FirebaseUser user = mAuth.getCurrentUser();

            //log user information
            if (user != null) {
                // User is signed in
                LogUtils.n(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            }
            else {
                // User is signed out
                LogUtils.n(TAG, "onAuthStateChanged:signed_out");
            }
        }
    };
    /**
     * Keeps the sign-in response while the agreement page is open, so confirm can finish the login
     * with it.
     */
    private SignInData mLoginResult;

    /**
     * Posts the signed-in Firebase user's profile to the backend. With no current user it just
     * restores the form. Success either opens the agreement dialog when next_step_url is set, or
     * completes the login at once.
     */
    private void requestSignIn() {
        final FirebaseUser fbU = getCurrentUser();
        if(fbU == null){
            showProgress(false);
            showLoginForm(true);
            return;
        }

        // Read at call time; it can be null and is then sent and reported as such.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        LogUtils.n(TAG, "token : " + fcmToken);

        HashMap<String, Object> params = APIClient.getCommonRequest(mAct);

        params.put("service", mType);
        params.put("uid", fbU.getUid());

        params.put("id", mUserId);
        // Example: if the Firebase user has no email, the one saved from the Google account or the
        // Twitch response is sent instead.
        params.put("email", TextUtils.isEmpty(fbU.getEmail()) ? mUserEmail : fbU.getEmail());
        // Unlike email and photo, the stored name takes priority; the Firebase display name is
        // used only when mUserName is empty.
        params.put("name", TextUtils.isEmpty(mUserName) ? fbU.getDisplayName() : mUserName);
        params.put("profile_image", fbU.getPhotoUrl() != null ? fbU.getPhotoUrl().toString() : mUserPoster);
        params.put("fcm", fcmToken);
        // Sent as the text "true" or "false".
        String emailVailidate = String.valueOf(fbU.isEmailVerified());
        params.put("email_auth", emailVailidate);
        params.put("from", "sglite");
        params.put("res_type", "json");
        if(!TextUtils.isEmpty(mTwitchRealname)){
            params.put("real_name", mTwitchRealname);
        }
        if(!TextUtils.isEmpty(mTwitchToken)){
            params.put("token", mTwitchToken);
        }

        // Only the parameter keys are logged, not their values.
        Log.d(TAG, "requestSignIn: " + params.keySet());

        //submitQuery
        mAPIController.postSignIn(params).enqueue(new Callback<SignInData>() {
            @Override
            public void onResponse(Call<SignInData> call, Response<SignInData> response) {
                // An HTTP error, an empty body or a missing result all fall through to showing the
                // form again.
                if (response.isSuccessful()) {
                    SignInData data = response.body();
                    if((data != null) && (data.getResult() != null)){
                        // Skips the UI update when the activity is already finishing.
                        if(!isFinishing()){
                            showProgress(false);
                        }

                        // A non-empty next_step_url means the user must first accept a page;
                        // completeLogin then runs from the page's confirm call.
                        if(!TextUtils.isEmpty(data.getResult().getNext_step_url())){
                            mLoginResult = data;
                            showAgreementAlert();
                        }else {
                            completeLogin(data);
                        }
                        return;
                    }
                }
                showLoginForm(true);
            }

            @Override
            public void onFailure(Call<SignInData> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t);

                showProgress(false);
                showLoginForm(true);

                // Sends a diagnostic report with the request values; any error while building or
                // sending it is ignored.
                try {
                    JSONObject objReport = new JSONObject();
                    objReport.put("reason", "signError");
                    objReport.put("message", t.getMessage());
                    objReport.put("param_type", mType);
                    objReport.put("param_id", mUserId);
                    objReport.put("param_email", mUserEmail);
                    objReport.put("param_token", fcmToken);

                    if (fbU != null) {
                        objReport.put("param_photourl", fbU.getPhotoUrl());
                        objReport.put("param_uid", fbU.getUid());
                        objReport.put("param_emailauth", String.valueOf(fbU.isEmailVerified()));
                    }

                    GGomaDebugHelper.errorDataReport(mAct, objReport);
                }
                catch (Exception e){}
            }
        });
    }

    /**
     * Asks the backend for a Firebase custom token for the current uid. This is called only after
     * the Google credential sign-in succeeds, so a current user is expected.
     */
    private void requestGetCustomToken() {
        final FirebaseUser fbU = getCurrentUser();

        HashMap<String, Object> params = APIClient.getCommonRequest(mAct);
        String uid = fbU.getUid();
        params.put("uid", uid);

        mAPIController.getCustomToken(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                showProgress(false);
                ResponseBody resBody = response.body();
                if(resBody != null){
                    try {
                        // The body is read once as a JSON object, and the token is expected under
                        // result.custom_token.
                        JSONObject jRes = new JSONObject(resBody.string());

                        // If "result" is absent, jO is null, and the exception thrown on the next
                        // line is caught below, so the form is shown again.
                        JSONObject jO = jRes.optJSONObject("result");
                        String customToken = jO.optString("custom_token");

                        if (!TextUtils.isEmpty(customToken)) {
                            // The token is saved before the second sign-in starts, whether or not
                            // that sign-in succeeds.
                            TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.FB_CUSTOM_TOKEN", customToken);

                            //다시 로그인
                            signInCustomToken(customToken);
                            return;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                showLoginForm(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showProgress(false);
                showLoginForm(true);
            }
        });
    }

    /**
     * Hides the keyboard and, when isProgress is true, shows the progress UI instead of the login form.
     */
    private void showProgress(final boolean isProgress) {
        DeviceUtils.hideKeyboard(mAct);

        // With false, nothing is made visible, so callers that want the form back also call
        // showLoginForm(true).
        if(isProgress){
            showLoginForm(false);
        }
    }

    /**
     * The result comes back in onActivityResult with RC_SIGN_IN_GOOGLE.
     */
    private void signInGoogle(){
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
    }

    private void signInCustomToken(String token){
        // Bound to the activity, so the listener is called only while the activity is started.
        mAuth.signInWithCustomToken(token).addOnCompleteListener(mAct, mSignInTokenOnCompleteListener);
    }

    /**
     * Returns the current Firebase user or null; the values read inside the block do not affect
     * the result.
     */
    private FirebaseUser getCurrentUser(){
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            String name = user.getDisplayName();
            String email = user.getEmail();
            Uri photoUrl = user.getPhotoUrl();
            String uid = user.getUid();
        }

        return user;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google SignIn Result
        if (requestCode == RC_SIGN_IN_GOOGLE) {
            // Set before the result is checked, so a cancelled Google sign-in still leaves the
            // type as Google.
            mType = Type.GOOGLE;

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result != null) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    String email = acct.getEmail();
                    // The account email is saved as soon as an account is present, before
                    // handleSignInResult checks for success.
                    TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_HIDDEN_EMAIL_ADDRESS", email);
                }
            }
            // Called even when result is null; handleSignInResult restores the form in that case.
            handleSignInResult(result);
        }
        else {
            // Any other request code switches the service type to Twitch.
            mType = Type.TWITCH;
        }
    }

    /**
     * A non-null result that is not a success changes nothing here, so the view stays as it was.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result == null) {
            showProgress(false);
            showLoginForm(true);
            return;
        }

        if (result.isSuccess()) {
            // Hides the form and shows the progress view while the Firebase sign-in runs.
            showProgress(true);

            GoogleSignInAccount acct = result.getSignInAccount();
            firebaseAuthWithGoogle(acct);

        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Saved for requestSignIn, which sends the Google id and uses this email only if Firebase
        // has none.
        mUserId = acct.getId();
        mUserEmail = acct.getEmail();
        // Only the ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(LoginActivity.this, mFbAuthOnCompleteListener);
    }

    /**
     * The form and the progress view are always toggled together, so exactly one of them is shown.
     */
    private void showLoginForm(final boolean show) {
        if(mLoginFormView != null){
            mLoginFormView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        mProgressView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void failedFirebaseAuth(Task<AuthResult> task){
        Exception e = task.getException();
        Log.e(TAG, "exception : ", e);

        showProgress(false);
        showLoginForm(true);
    }


    public void signOut() {
        // Signs out of Firebase only; the Google client is signed out separately in onClick.
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Saves the backend session and profile to Tray preferences and starts follow-up fetches. It
     * then finishes this screen and opens the main screen, or the permission screen if any listed
     * permission is missing. A null response only shows a failure toast.
     */
    private void completeLogin(SignInData data){
        if(data == null){
            UIUtils.showToast(mAct, R.string.msg_Failure);
            return;
        }

        // Admin status is true only for the exact value "Y".
        boolean isAdmin = TextUtils.equals(data.getResult().getAdmin(), "Y");

        Log.d(TAG, "completeLogin: " + data.getResult().getNo());

        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_UNIQUE_ID", data.getResult().getId());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_SESSION_KEY", data.getResult().getKey());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NAME", data.getResult().getNickname());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NO", data.getResult().getNo());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_THUMB_URL", data.getResult().getProfile_image_url());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", data.getResult().getEmail());
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_ACCOUNT_SERVICE_TYPE", data.getResult().getService());
        // Cleared on every login.
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_NON_GOOGLE_EXTRA_YOUTUBE_ACCOUNT", "");
        TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_USER_LEVEL", data.getResult().getLevel());
        TrayPreferenceUtils.setBoolean(mAct, "tv.streamon.preference.KEY_USER_IS_ADMIN", isAdmin);

        // The channel info is requested only for Google accounts; both callbacks ignore the
        // result.
        if(TextUtils.equals(data.getResult().getService(), Type.GOOGLE)){
            SGRGoogle.getInstance().youtubeChannelInfo(mAct, new YouTubeChannelInfo.IYoutubeAsyncChannelInfo() {
                @Override
                public void onChannelInfoData(Channel ch) {
                }
                @Override
                public void onFailureChannelInfoData(String errMsg) {
                }
            });
        }

        // Runs only when Utils.isTwitchLogin reports false; the result object is stored as the
        // Twitch info JSON.
        if(!Utils.isTwitchLogin(mAct)){
            HashMap<String, Object> params = APIClient.getCommonRequest(mAct);
            params.put("user_no", data.getResult().getNo());

            mAPIController.getTwitchChannelInfo(params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            ResponseBody body = response.body();

                            if(!isFinishing()){
                                showProgress(false);
                            }

                            if(body != null){
                                JSONObject result = new JSONObject(body.string());
                                // If the response has no "result" object, the null is caught below
                                // and only logged.
                                String info = result.optJSONObject("result").toString();

                                if(!TextUtils.isEmpty(info)){
                                    TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO", info);
                                }
                            }
                        }
                        catch (Exception e){
                            LogUtils.d(TAG, e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {}
            });
        }

        String[] permissions = new String[] {
                "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO"
        };

        // True means all four permissions are already granted, so the permission screen can be
        // skipped.
        boolean isPermission = PermissionUtils.checkPermission(mAct, permissions);

        // finish only schedules the close, so the startActivity calls below still run from this
        // activity.
        finish();

        if(isPermission){
            startActivity(new Intent(this, MainActivity.class));
        }
        else {
            startActivity(new Intent(this, PermissionActivity.class));
        }
    }

    private void showAgreementAlert() {
        if(mLoginResult == null){
            return;
        }

        try {
            // 이전에 생성한 다이얼로그가 있을경우 일단 다이얼로그창을 뷰에서 제거
            if(mAgreementDialog != null) {
                // A previous dialog is hidden and then shown again below, reusing the same web
                // view without reloading the URL.
                mAgreementDialog.hide();
            }

            if(mAgreementDialog == null) {
                LogUtils.n(TAG, "nextStepUrl : " + mLoginResult.getResult().getNext_step_url());

                StGamerWebview wvAgreement = new StGamerWebview(mAct);
                // Lets the agreement page call the WebAppInterface methods through the name
                // JSInterface.
                wvAgreement.addJavascriptInterface(new WebAppInterface(mAct), "JSInterface");
                wvAgreement.loadUrl(mLoginResult.getResult().getNext_step_url());

                ContextThemeWrapper contextThemeWrapper;
                contextThemeWrapper = new ContextThemeWrapper(mAct, R.style.Theme_AppCompat_DayNight_Dialog);

                mAgreementDialog = new MaterialDialog.Builder(contextThemeWrapper)
                        .customView(wvAgreement, false)
                        // Never allow the user to cancel the dialog
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .build();
            }

            mAgreementDialog.show();
        } catch (Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

    @OnClick({R.id.google_sign_in_button, R.id.twitch_sign_in_button})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.google_sign_in_button :
                if(mGoogleApiClient != null) {
                    try {
                        // The previous Google session is signed out first, and the sign-in intent
                        // is started only in the callback, after sign-out completes.
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                                .setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        signInGoogle();
                                    }
                                });
                    }
                    catch (Exception e){
                        Log.e(TAG, e.toString());
                    }
                }

                break;
            case R.id.twitch_sign_in_button :
                StGamerWebview wbTwitch = new StGamerWebview(mAct);

                String androidId = DeviceUtils.getAndroidId(mAct, true);
                String regid = FirebaseInstanceId.getInstance().getToken();

                // A missing token, or one that reads "null", is sent as an empty value.
                if(TextUtils.isEmpty(regid) || TextUtils.equals(regid, "null")){
                    regid = "";
                }

                String os = "android";
                String device_type = "android";
                String country = Locale.getDefault().getCountry();
                String lang = Locale.getDefault().getLanguage();

                // The session key saved by an earlier completeLogin is passed as the key
                // parameter.
                String firebaseAuthToken = TrayPreferenceUtils.getString(mAct, "tv.streamon.preference.KEY_SESSION_KEY");

                // Every value is appended to the query string as it is.
                String url = APIClient.serverUrl("https://api.service.example") + "/twitch/oauth_gogo?"
                        + "device_id=" + androidId
                        + "&fcm=" + regid
                        + "&regid=" + regid
                        + "&os=" + os
                        + "&device_type=" + device_type
                        + "&country=" + country
                        + "&lang=" + lang
                        + "&key=" + firebaseAuthToken;

                // The URL travels in the "sb" extra. Finishing here closes the login screen while
                // the Twitch web login runs.
                Intent i = new Intent(this, TwitchLoginWebViewActivty.class);
                i.putExtra("sb", url);

                startActivity(i);
                finish();

                break;
        }
    }


    /**
     * Bridge for pages in the agreement web view. Its methods are called from the page, so shown
     * UI work goes through mHandler or completeLogin.
     */
    private class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context ct) {
            mContext = ct;
        }

        @JavascriptInterface
        public void showToast(String message) {
            UIUtils.showToast(mContext, message);
        }

        @JavascriptInterface
        public void adgame_cart_add_callback(String result) {
            if(!TextUtils.isEmpty(result)){
                try {
                    JSONObject jO = new JSONObject(result);

                    LogUtils.n(TAG, "adgame_cart_add_callback : " + jO.toString());
                }
                catch (Exception e){
                    LogUtils.d(TAG, e.toString());
                }
            }
        }

        @JavascriptInterface
        public void confirm() {
            // Finishes the login with the response kept by requestSignIn.
            completeLogin(mLoginResult);
        }

        @JavascriptInterface
        public void cancel() {
            if(mAgreementDialog != null){
                mAgreementDialog.dismiss();
            }
            // Posted to mHandler so that the view change runs through the handler instead of
            // directly on the bridge's calling thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showLoginForm(true);
                }
            });
        }

        @JavascriptInterface
        public void resultJSON(String status, String response) {
            LogUtils.debug("Response status : " + status);

            if(!TextUtils.isEmpty(response)){
                try {
                    JSONObject jO = new JSONObject(response);

                    mType = Type.TWITCH;
                    mUserEmail = jO.optString("email");
                    // An id that is missing or not numeric becomes "0".
                    mUserId = String.valueOf(jO.optInt("id", 0));
                    mUserName = jO.optString("name");
                    mUserPoster = jO.optString("profile_image");

                    mTwitchRealname = jO.optString("real_name");
                    mTwitchToken = jO.optString("token");

                    String firebaseToken = jO.optString("firebase_custom_token");

                    // The raw response is stored as the Twitch info before the sign-in is
                    // attempted.
                    TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.KEY_TWITCH_INFO", response);

                    TrayPreferenceUtils.setString(mAct, "tv.streamon.preference.FB_CUSTOM_TOKEN", firebaseToken);
                    signInCustomToken(firebaseToken);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * String constants used as the service type values; the annotation is kept only in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        String TWITCH = "twitch";
        String GOOGLE = "google";
    }
}
