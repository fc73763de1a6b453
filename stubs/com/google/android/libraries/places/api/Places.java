/*
 * Stand-in for the Places SDK's Places: initialising with an API key. Nothing here talks to
 * Google, so the key is only taken; as in the SDK, a client can only be made once initialised.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean initialized = false;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The SDK returns a PlacesClient; the app keeps none, so nothing is returned here. */
    public static void createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
    }
}
