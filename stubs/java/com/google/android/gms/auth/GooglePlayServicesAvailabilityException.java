// Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException (Google Play services auth,
// not served here). The stand-in GoogleAuthUtil never throws it; it exists for the callers' catch blocks.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
