// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth, not served
// here). The stand-in GoogleAuthUtil never throws it; it exists for the callers' catch blocks.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
