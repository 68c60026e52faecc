// Stand-in for com.google.firebase.FirebaseApp (Firebase, not served here). It only keeps the application
// context for the other Firebase stand-ins. A new Application (a new process; under Robolectric, each test)
// gets a new FirebaseApp, and with it a new FirebaseAuth and FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mApplicationContext != applicationContext) {
            sInstance = new FirebaseApp(applicationContext);
        }
        return sInstance;
    }

    /** As the real one: throws IllegalStateException before initializeApp. */
    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
