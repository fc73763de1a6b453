/*
 * Stand-in for Firebase's (old) FirebaseInstanceId: the push token of this install. No push
 * service runs here, so the token is made here, once, from a random UUID, and kept in the
 * application's shared preferences, so the same install always gets the same token.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public synchronized String getToken() {
        // The SDK finds the application through its FirebaseApp; the framework's current
        // application stands in for that here.
        Application application = ActivityThread.currentApplication();
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, "");
        if (token.length() == 0) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
