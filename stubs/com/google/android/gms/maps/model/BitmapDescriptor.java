/*
 * Stand-in for the Google Maps API's BitmapDescriptor (the map renderer lives in Google Play
 * services, which can't run here): the image a marker is drawn with.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
