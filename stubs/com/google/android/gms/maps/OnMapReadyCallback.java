/*
 * Stand-in for Google Maps SDK's OnMapReadyCallback: told when MapFragment's map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
