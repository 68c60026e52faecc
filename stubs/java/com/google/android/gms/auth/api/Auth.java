// Stand-in for com.google.android.gms.auth.api.Auth (Google Play services auth, not served here): the sign-in
// API token for GoogleApiClient.Builder.addApi, and the stand-in sign-in API described in GoogleSignInApi.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new SignInApiStandIn();

    private Auth() {
    }

    private static final class SignInApiStandIn implements GoogleSignInApi {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(final ResultCallback<? super Status> callback) {
                    // Unlike the real signOut, no account is cleared; only the callback runs.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(Status.RESULT_SUCCESS));
                }
            };
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            String id = data.getStringExtra(EXTRA_ID);
            String email = data.getStringExtra(EXTRA_EMAIL);
            if (id == null && email == null) {
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            }
            GoogleSignInAccount account = new GoogleSignInAccount(id, email, data.getStringExtra(EXTRA_ID_TOKEN));
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }
    }
}
