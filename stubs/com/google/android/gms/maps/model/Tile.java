/*
 * Stand-in for the Google Maps API's Tile (the map renderer lives in Google Play services, which
 * can't run here): one encoded image of a tile overlay.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
