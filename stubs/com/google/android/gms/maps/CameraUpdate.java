/*
 * Stand-in for the Google Maps API's CameraUpdate (the map renderer lives in Google Play services,
 * which can't run here): how a camera move changes the current camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
