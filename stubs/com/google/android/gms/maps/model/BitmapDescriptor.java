/*
 * Stand-in for Google Maps SDK's BitmapDescriptor: names a marker image, either an app resource or
 * the default marker in a hue. Nothing is drawn here, so it only keeps what it names; the two
 * getters are for the host's checks (the SDK class has none).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The drawable resource id, or 0 for a default marker. */
    public int getResourceId() {
        return resourceId;
    }

    /** The default marker's hue (0..360), or -1 for a resource image. */
    public float getHue() {
        return hue;
    }
}
