// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served here). No Firebase server is
// asked; every sign-in succeeds at once and the user is made from what was given:
// - signInWithCredential(GoogleAuthProvider credential): when the ID token (else the access token) is a JWT,
//   its payload claims give uid ("sub"), e-mail ("email"), display name ("name"), photo URL ("picture") and
//   "email_verified"; any other token string becomes the uid itself, with no profile.
// - signInWithCustomToken(token): uid is the "uid" claim when the token is a JWT (as Firebase custom tokens
//   are), else the token string itself. When that uid is the current user's, the user keeps its profile
//   (the same Firebase account); otherwise it has none. An empty token throws IllegalArgumentException, as the
//   real one does.
// The returned Task is the real play-services-tasks one, already successful, so its listeners run on the main
// thread. Auth state listeners are told on the main thread when added and whenever the user changes
// (sign-in, sign-out). The signed-in user lives as long as the FirebaseApp (one per Application).
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth sInstance;

    private final FirebaseApp mApp;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser mCurrentUser;

    private FirebaseAuth(FirebaseApp app) {
        mApp = app;
    }

    /** Throws IllegalStateException before FirebaseApp.initializeApp, as the real one. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseAuth(app);
        }
        return sInstance;
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        mListeners.add(listener);
        mMainHandler.post(() -> {
            if (mListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        String token = credential.mIdToken != null ? credential.mIdToken : credential.mAccessToken;
        JSONObject claims = jwtClaims(token);
        FirebaseUser user;
        if (claims != null && !TextUtils.isEmpty(claims.optString("sub"))) {
            String picture = claims.optString("picture", null);
            user = new FirebaseUser(claims.optString("sub"), claims.optString("email", null),
                    claims.optString("name", null), picture == null ? null : Uri.parse(picture),
                    claims.optBoolean("email_verified", false));
        } else {
            user = new FirebaseUser(token, null, null, null, false);
        }
        return signIn(user);
    }

    public Task<AuthResult> signInWithCustomToken(@NonNull String token) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        JSONObject claims = jwtClaims(token);
        String uid = claims != null && !TextUtils.isEmpty(claims.optString("uid")) ? claims.optString("uid") : token;
        FirebaseUser current = mCurrentUser;
        FirebaseUser user = current != null && uid.equals(current.getUid())
                ? current : new FirebaseUser(uid, null, null, null, false);
        return signIn(user);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult() {
        });
    }

    private void setCurrentUser(FirebaseUser user) {
        FirebaseUser old = mCurrentUser;
        mCurrentUser = user;
        if (old != user) {
            for (final AuthStateListener listener : mListeners) {
                mMainHandler.post(() -> {
                    if (mListeners.contains(listener)) {
                        listener.onAuthStateChanged(this);
                    }
                });
            }
        }
    }

    /** The payload of a JWT (header.payload.signature, base64url), or null when token is not one. */
    private static JSONObject jwtClaims(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.", -1); // keeps an empty signature part (unsigned JWT)
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
