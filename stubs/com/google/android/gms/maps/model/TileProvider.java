/*
 * Stand-in for the Google Maps API's TileProvider (the map renderer lives in Google Play services,
 * which can't run here): asked for tiles off the main thread.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
