/*
 * Part of the Google Maps API stand-in (the map renderer lives in Google Play services, which
 * can't run here): what the stand-in's GoogleMap keeps and draws, in zIndex order, and tells to
 * redraw or forget.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import com.google.android.gms.maps.Projection;

public abstract class MapObject {
    public interface Host {
        void changed();

        void removed(MapObject object);
    }

    final Host host;
    final float zIndex;

    MapObject(Host host, float zIndex) {
        this.host = host;
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        host.removed(this);
    }

    /** Draws the object in view pixels; the stand-in's map view calls this. */
    public abstract void draw(Canvas canvas, Projection projection);
}
