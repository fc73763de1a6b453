/*
 * Stand-in for Firebase's RemoteMessage: a push message with its data map, sent when it is made.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
        this.sentTime = System.currentTimeMillis();
    }

    public Map<String, String> getData() {
        return data;
    }

    /** When the message was sent, in milliseconds since the epoch. */
    public long getSentTime() {
        return sentTime;
    }
}
