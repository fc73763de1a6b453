/*
 * Stand-in for Firebase's FirebaseMessaging: keeps the topics this install subscribed to
 * (getTopics is for the host, not in the SDK). The SDK returns a Task the app doesn't use.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public void subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
    }

    public Set<String> getTopics() {
        synchronized (topics) {
            return new LinkedHashSet<>(topics);
        }
    }
}
