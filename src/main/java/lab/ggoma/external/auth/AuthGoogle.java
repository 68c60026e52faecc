package lab.ggoma.external.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.ConstantData;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Runs Google sign-in. It picks or takes an account, fetches an OAuth2 token in the background,
 * and reports success or failure to one listener. setActivity must run first, because dialogs and
 * activity launches use mActivity.
 */
public class AuthGoogle {
    private static final String TAG = "GGOMA_TAG";

    // 실제 요청하는 권한 범위
    public static final String SGR_REQUST_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email"                        //사용자 이름 및 이메일 주소 액세스 할 수 있습니다.(프로필 정보)
            + " https://www.googleapis.com/auth/youtube"                //YouTube 계정 관리
            + " https://www.googleapis.com/auth/youtube.upload"                //YouTube 동영상 관리
            + " https://www.googleapis.com/auth/youtube.force-ssl";

    private Activity mActivity = null;
    private String mDeviceid = null;

    private GoogleAccountCredential credential = null;


    private ProgressDialog mProgressDialog;
    private AuthGoogleListener mGoogleAuthListener;

    /**
     * Set by getUsername. handleAuthorizeResult reuses it to retry, and onPostExecute uses it to
     * save and report. A later getUsername call therefore changes what an earlier task reports.
     */
    private String mEmailId;         //선택한 이메일 ID


    /**
     * Sets the activity and the device id
     *
     * @param activity
     * @param deviceid
     */
    public void setActivity(Activity activity, String deviceid) {
        this.mActivity = activity;
        this.mDeviceid = deviceid;
    }


    //리스너 등록
    public void setGoogleAuthListener(AuthGoogleListener listener) {
        if (listener != null) {
            mGoogleAuthListener = listener;
        }
    }

    //팝업 띄어준다.
    public void getUsername(String emailID) {
        // null opens the account picker. Otherwise the email is kept, the progress dialog is shown
        // and the token fetch starts.
        if (emailID == null) {
            pickUserAccount();
        } else {
            mEmailId = emailID;
            createDialogueBox();
            new GetUserDetailsTask(mEmailId, mActivity, SGR_REQUST_SCOPE).execute();
        }
    }

    private void createDialogueBox() {
        try {
            // A dialog is created only when none is showing, so repeated calls don't stack
            // dialogs. A failure to show it is printed and ignored.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setMessage(mActivity.getString(R.string.dialog_msg_google_auth_signin_processing));
                // Not cancelable: it closes only through dismissDialogueBox, which onPostExecute
                // and setErrorMessage call.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissDialogueBox() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void execute() {
        // On SUCCESS the picker opens. A recoverable status shows Google's fix-up dialog with
        // request code 0 and does not call the listener. Any other status is reported as a failure
        // with the fixed network message.
        int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

        if (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS) {
            getUsername(null);
        } else if (GooglePlayServicesUtil.isUserRecoverableError(isGooglePlayServicesAvailable)) {
            final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
            Dialog googlePlayDialog = GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, mActivity, REQUEST_GOOGLE_PLAY_SERVICES);
            googlePlayDialog.show();
        } else {
            String errorMessage = "No network connection available";
            setErrorMessage(errorMessage);
        }
    }

    private void setErrorMessage(final String errorMessage) {

        // With no activity the error is dropped and the listener is not told.
        if(mActivity ==  null) return;

        // Posted to the UI thread because fetchToken calls this from the background thread, and
        // the dialog and listener are UI work.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogueBox();
                if (getGoogleAuthListener() != null)
                    getGoogleAuthListener().setAuthenticationFailed(errorMessage);
            }
        });
    }


    /**
     * 구글 간편 로그인
     */
    private class GetUserDetailsTask extends AsyncTask<Void, Void, String> {

        private Activity activity;
        private String emailID;
        private String scopes;

        public GetUserDetailsTask(String emailID, Activity activity, String scopes) {
            this.activity = activity;
            this.emailID = emailID;
            this.scopes = scopes;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any exception escaping fetchToken, IOException included, is reported to the listener
            // as a failure and becomes a null token.
            try {
                //인증옵션들은 모두 이곳으로처리
                return fetchToken();

            } catch (Exception ex) {
                setErrorMessage(ex.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);

            // The email is saved and success reported only when a listener is registered. It is
            // stored under the key that SGRGoogle.getYoutube reads first for Google accounts.
            if(token != null) {
                if (getGoogleAuthListener() != null) {
                    TrayPreferenceUtils.setString(mActivity.getApplicationContext(), "tv.streamon.preference.KEY_USER_EMAIL_ADDRESS", mEmailId);
                    getGoogleAuthListener().setAuthenticationSuccess(token, mEmailId, mDeviceid);
                }
            }

            dismissDialogueBox();
        }

        /**
         * Gets an authentication token. If the error is not
         * recoverable then it reports the error message to the listener.
         *
         * @throws IOException
         */

        private String fetchToken() throws IOException{

            // The token comes from GoogleAuthUtil.getToken with SGR_REQUST_SCOPE: an "oauth2:"
            // prefix, then space-separated scope URLs. The credential built here uses the
            // ConstantData scopes and is only kept in the field.
            try {

                //스코프에 대한 접근 요청.
                credential = GoogleAccountCredential.usingOAuth2(
                        mActivity.getApplicationContext(), Arrays.asList(ConstantData.GGOMA.YOUTUBE_SCOPES));
                credential.setBackOff(new ExponentialBackOff());
                credential.setSelectedAccountName(emailID);


                // Retrieve a token for the given account and scopes. Exception
                // upon error.
                return GoogleAuthUtil.getToken(activity, emailID, scopes);

            } catch (UserRecoverableAuthException e) {
                // Consent is needed, so handleException opens Google's consent screen with code
                // 1002. Returning null still lets onPostExecute dismiss the dialog. Approval comes
                // back through handleAuthorizeResult, which retries with mEmailId.
                e.printStackTrace();
                handleException(e);
            } catch (GoogleAuthException ex1) {
                // This is likely unrecoverable.
                ex1.printStackTrace();
                setErrorMessage("Unrecoverable error " + ex1.getMessage());
            }
            return null;
        }
    }


    public void handleException(final Exception exception) {

        // Starting an activity and showing a dialog must happen on the UI thread, and this is
        // called from the background task.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // GooglePlayServicesAvailabilityException extends UserRecoverableAuthException. It
                // must be tested first, or it would fall into the intent branch.
                if (exception instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) exception).getConnectionStatusCode();

                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, mActivity, 1002);
                    dialog.show();
                } else if (exception instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Log.d(TAG, "handleException UserRecoverableAuthException IN");
                    Intent intent = ((UserRecoverableAuthException) exception).getIntent();
                    mActivity.startActivityForResult(intent, 1002);
                }
            }
        });


    }




    /**
     * The chooser lists only "com.google" accounts and always prompts, even when one account
     * exists. It uses request code 1000. The credential built here is only stored in the field.
     */
    private void pickUserAccount() {
        //스코프에 대한 접근 요청.
        credential = GoogleAccountCredential.usingOAuth2(
                mActivity.getApplicationContext(), Arrays.asList(ConstantData.GGOMA.YOUTUBE_SCOPES));
        credential.setBackOff(new ExponentialBackOff());

        //팝업창 생성하기 위해.
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, true, null, null, null, null);
        mActivity.startActivityForResult(intent, 1000);
    }

    public void handleAuthorizeResult(int resultCode, Intent data) {
        // RESULT_OK reruns the token task with the stored mEmailId. RESULT_CANCELED is reported as
        // a user rejection. Every other value reports the same unknown-error message, whether or
        // not data is null.
        if (resultCode == Activity.RESULT_OK) {
            new GetUserDetailsTask(mEmailId, mActivity, SGR_REQUST_SCOPE).execute();
        } else if (resultCode == Activity.RESULT_CANCELED) {  //로그 남겨줘서 사용자가 'cancel'을 했다는것 을 알려야함.
            String msg = "User rejected authorization.";
            setErrorMessage(msg);
        } else {
            if (data == null) {
                setErrorMessage("Unknown error, click the button again");
                return;
            }
            String msg = "Unknown error, click the button again";
            setErrorMessage(msg);
        }
    }


    public AuthGoogleListener getGoogleAuthListener() {
        return mGoogleAuthListener;
    }



    /**
     * Both callbacks arrive on the UI thread: success from onPostExecute, failure through
     * runOnUiThread.
     */
    public interface AuthGoogleListener {

        public void setAuthenticationSuccess(String token, String emailID, String deviceID);

        public void setAuthenticationFailed(String message);
    }


}
