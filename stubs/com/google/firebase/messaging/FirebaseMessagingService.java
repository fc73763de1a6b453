/*
 * Stand-in for Firebase's FirebaseMessagingService: the Android service that push messages and
 * new tokens are handed to. No push service runs here; the host hands a push over with
 * deliverMessage (not in the SDK), which, as Firebase does, calls onMessageReceived on a
 * background thread, and returns when it is done.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /** Hands a push to this service as the push service would. */
    public void deliverMessage(final RemoteMessage message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
            }
        }, "Firebase-Messaging-Intent-Handle");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
