/*
 * Stand-in for the Google Maps API's TileOverlay (the map renderer lives in Google Play services,
 * which can't run here): it asks its TileProvider, on background threads, for the Web Mercator
 * tiles under the camera at the nearest whole zoom, and draws those that have arrived.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class TileOverlay extends MapObject {
    static final ExecutorService loader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TileOverlay");
            t.setDaemon(true);
            return t;
        }
    });

    final TileProvider provider;
    /** Tiles by "z/x/y"; a key with a null value is still loading or has no image. */
    final Map<String, Bitmap> tiles = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    boolean removed;

    public TileOverlay(Host host, TileOverlayOptions options) {
        super(host, options.zIndex);
        provider = options.tileProvider;
    }

    @Override
    public void remove() {
        removed = true;
        super.remove();
    }

    static double tileX(double lon, int n) {
        return (lon + 180.0) / 360.0 * n;
    }

    static double tileY(double lat, int n) {
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * n;
    }

    static LatLng corner(int x, int y, int n) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / n))));
        return new LatLng(lat, x * 360.0 / n - 180.0);
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        int z = Math.max(0, Math.min(21, Math.round(projection.zoom())));
        int n = 1 << z;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int[][] corners = {{0, 0}, {canvas.getWidth(), 0}, {0, canvas.getHeight()}, {canvas.getWidth(), canvas.getHeight()}};
        for (int[] c : corners) {
            LatLng p = projection.fromScreenLocation(new Point(c[0], c[1]));
            minX = Math.min(minX, tileX(p.longitude, n));
            maxX = Math.max(maxX, tileX(p.longitude, n));
            minY = Math.min(minY, tileY(p.latitude, n));
            maxY = Math.max(maxY, tileY(p.latitude, n));
        }
        for (int y = Math.max(0, (int) Math.floor(minY)); y <= Math.min(n - 1, (int) Math.floor(maxY)); y++) {
            for (int x = Math.max(0, (int) Math.floor(minX)); x <= Math.min(n - 1, (int) Math.floor(maxX)); x++) {
                Bitmap bitmap = tile(x, y, z);
                if (bitmap == null) continue;
                Point nw = projection.toScreenLocation(corner(x, y, n));
                Point ne = projection.toScreenLocation(corner(x + 1, y, n));
                float size = (float) Math.hypot(ne.x - nw.x, ne.y - nw.y);
                canvas.save();
                canvas.translate(nw.x, nw.y);
                canvas.rotate((float) Math.toDegrees(Math.atan2(ne.y - nw.y, ne.x - nw.x)));
                canvas.drawBitmap(bitmap, null, new RectF(0, 0, size, size), null);
                canvas.restore();
            }
        }
    }

    Bitmap tile(final int x, final int y, final int z) {
        final String key = z + "/" + x + "/" + y;
        synchronized (tiles) {
            if (tiles.containsKey(key)) return tiles.get(key);
            tiles.put(key, null);
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                if (removed) return;
                Tile tile = provider.getTile(x, y, z);
                Bitmap bitmap = (tile == null || tile.data == null) ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                // A null result stays cached and is never asked for again, unlike the real
                // overlay, which takes null from getTile as not ready yet and asks later.
                tiles.put(key, bitmap);
                if (bitmap != null && !removed) host.changed();
            }
        });
        return null;
    }
}
