// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, not served here): holds what
// GoogleAuthProvider.getCredential was given.
package com.google.firebase.auth;

public class AuthCredential {
    final String mIdToken;
    final String mAccessToken;

    AuthCredential(String idToken, String accessToken) {
        mIdToken = idToken;
        mAccessToken = accessToken;
    }
}
