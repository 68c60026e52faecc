// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Play services auth, not
// served here). It only records what was asked for; the stand-in sign-in answers with whatever the sign-in
// result Intent carries (see GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    private final boolean mProfile;
    private final boolean mEmail;
    private final String mServerClientId;

    private GoogleSignInOptions(boolean profile, boolean email, String serverClientId) {
        mProfile = profile;
        mEmail = email;
        mServerClientId = serverClientId;
    }

    public static final class Builder {
        private boolean mProfile;
        private boolean mEmail;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mProfile = options.mProfile;
            mEmail = options.mEmail;
            mServerClientId = options.mServerClientId;
        }

        public Builder requestProfile() {
            mProfile = true;
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mProfile, mEmail, mServerClientId);
        }
    }
}
