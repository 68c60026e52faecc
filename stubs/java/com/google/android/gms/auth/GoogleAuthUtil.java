// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth, not served here).
// It talks to no Google service: getToken answers "token-" + the account name for any scope (consent is
// taken as given, so UserRecoverableAuthException is never thrown), and clearToken forgets nothing.
// Called by the app (AuthGoogle) and by google-api-client-android's GoogleAccountCredential.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** Prefix of every token this stand-in hands out; the rest is the account name. */
    private static final String TOKEN_PREFIX = "token-";

    private GoogleAuthUtil() {
    }

    /** Like the real one, an empty or null account name throws IllegalArgumentException (from Account). */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account account = new Account(accountName, "com.google");
        return TOKEN_PREFIX + account.name;
    }

    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
