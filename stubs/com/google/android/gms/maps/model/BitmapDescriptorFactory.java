/*
 * Stand-in for the Google Maps API's BitmapDescriptorFactory (the map renderer lives in Google Play
 * services, which can't run here).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Works before any map exists, unlike the real factory, which throws until the Maps API is
        // initialised.
        return new BitmapDescriptor(image);
    }
}
