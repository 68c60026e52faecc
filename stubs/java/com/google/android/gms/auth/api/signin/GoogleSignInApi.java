// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Play services auth, not served
// here); Auth.GoogleSignInApi is its one instance.
//
// No Google sign-in happens. getSignInIntent gives an Intent with action ACTION_SIGN_IN and no target, which
// the caller starts for a result. Whoever plays the sign-in screen (on this host, the test) answers with a
// result Intent carrying the account as string extras:
//   EXTRA_ID       "id"       the Google account id        -> GoogleSignInAccount.getId()
//   EXTRA_EMAIL    "email"    the account's e-mail address -> GoogleSignInAccount.getEmail()
//   EXTRA_ID_TOKEN "idToken"  the ID token                 -> GoogleSignInAccount.getIdToken()
// getSignInResultFromIntent: null Intent -> null (as the real one); an Intent with "id" or "email" -> a
// successful result with that account; any other Intent -> a failed result (no account,
// Status.RESULT_CANCELED).
// signOut answers Status.RESULT_SUCCESS through the PendingResult, on the main thread.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    String EXTRA_ID = "id";
    String EXTRA_EMAIL = "email";
    String EXTRA_ID_TOKEN = "idToken";

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
