/*
 * Stand-in for the Google Maps API's OnMapReadyCallback (the map renderer lives in Google Play
 * services, which can't run here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
