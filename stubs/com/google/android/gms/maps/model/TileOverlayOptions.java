/*
 * Stand-in for the Google Maps API's TileOverlayOptions (the map renderer lives in Google Play
 * services, which can't run here).
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileOverlayOptions fadeIn(boolean fadeIn) {
        // Ignored here; the real option fades tiles in as they arrive.
        return this;
    }
}
