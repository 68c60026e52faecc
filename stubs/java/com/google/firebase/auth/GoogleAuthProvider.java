// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, not served here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /** As the real one: at least one of the two must be given, else IllegalArgumentException. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(idToken, accessToken);
    }
}
