// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served here): the user that the
// stand-in FirebaseAuth made from what it was given (see FirebaseAuth).
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String mUid;
    private final String mEmail;
    private final String mDisplayName;
    private final Uri mPhotoUrl;
    private final boolean mEmailVerified;

    FirebaseUser(String uid, String email, String displayName, Uri photoUrl, boolean emailVerified) {
        mUid = uid;
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
        mEmailVerified = emailVerified;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }
}
