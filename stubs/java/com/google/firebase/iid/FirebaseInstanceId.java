// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id, not served here). The token
// is a random UUID made once per install and kept in the app's SharedPreferences file
// "com.google.firebase.iid.stand-in" under "token"; getToken() and getInstanceId() both answer it. Task and
// Tasks are the real play-services-tasks.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    /** Throws IllegalStateException before FirebaseApp.initializeApp, as the real one. */
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseInstanceId(app);
        }
        return sInstance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = mApp.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
