package ru.eltero.android;

import com.google.android.gms.maps.model.LatLng;

/**
 * Runnable holding eight values captured at construction; when run, it passes them in the same
 * order to MainActivity.saveRoute, so that call can happen later.
 */
public final class SaveRouteTask implements Runnable {
    public final LatLng origin;
    public final LatLng destination;
    public final int om;
    public final int durationInMinutes;
    public final long dist;
    public final String steps;
    public final String startAddress;
    public final String endAddress;

    public SaveRouteTask(LatLng origin, LatLng destination, int om, int durationInMinutes, long dist, String steps, String startAddress, String endAddress) {
        this.origin = origin;
        this.destination = destination;
        this.om = om;
        this.durationInMinutes = durationInMinutes;
        this.dist = dist;
        this.steps = steps;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
    }

    @Override
    public final void run() {
        MainActivity.saveRoute(this.origin, this.destination, this.om, this.durationInMinutes, this.dist, this.steps, this.startAddress, this.endAddress);
    }
}
