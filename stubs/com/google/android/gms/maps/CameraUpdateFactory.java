/*
 * Stand-in for the Google Maps API's CameraUpdateFactory (the map renderer lives in Google Play
 * services, which can't run here); a bounds update finds the Web Mercator centre and the largest
 * zoom at which the bounds fit the given size less the padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, float density) {
                return position;
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, float density) {
                return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, float density) {
                return new CameraPosition(c.target, c.zoom - 1f, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, float density) {
                int w = width - 2 * padding, h = height - 2 * padding;
                if (w <= 0 || h <= 0) throw new IllegalStateException("View size too small after padding");
                double x0 = Projection.mercatorX(bounds.southwest.longitude);
                double x1 = Projection.mercatorX(bounds.northeast.longitude);
                if (x1 < x0) x1 += 1.0;
                double y0 = Projection.mercatorY(bounds.northeast.latitude);
                double y1 = Projection.mercatorY(bounds.southwest.latitude);
                LatLng center = Projection.fromMercator((x0 + x1) / 2.0, (y0 + y1) / 2.0);
                double scale = Math.min(w / Math.max(1e-12, x1 - x0), h / Math.max(1e-12, y1 - y0));
                float zoom = (float) (Math.log(scale / Projection.worldSize(0f, density)) / Math.log(2.0));
                return new CameraPosition(center, zoom, 0f, 0f);
            }
        });
    }
}
