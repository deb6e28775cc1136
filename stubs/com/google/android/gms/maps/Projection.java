/*
 * Stand-in for the Google Maps API's Projection (the map renderer lives in Google Play services,
 * which can't run here): Web Mercator, 256 dp per world at zoom 0, the camera target at the view's
 * centre and its bearing pointing up.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    final CameraPosition camera;
    final int width;
    final int height;
    final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    /** Longitude as a fraction of the world, west edge 0. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world, north edge 0. */
    static double mercatorY(double latitude) {
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0;
    }

    static LatLng fromMercator(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))), x * 360.0 - 180.0);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom, density);
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        dx = (dx - Math.floor(dx + 0.5)) * world;
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * world;
        // Only the bearing turns the offset here and tilt is not used, in fromScreenLocation too;
        // Play services' projection also takes the camera tilt into account.
        double t = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(t) + dy * Math.sin(t);
        double sy = -dx * Math.sin(t) + dy * Math.cos(t);
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom, density);
        double sx = point.x - width / 2.0, sy = point.y - height / 2.0;
        double t = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(t) - sy * Math.sin(t);
        double dy = sx * Math.sin(t) + sy * Math.cos(t);
        return fromMercator(mercatorX(camera.target.longitude) + dx / world, mercatorY(camera.target.latitude) + dy / world);
    }

    /** Pixels per dp of the view, for the stand-in's drawing. */
    public float density() {
        return density;
    }

    /** The camera's zoom, for the stand-in's tile overlays. */
    public float zoom() {
        return camera.zoom;
    }
}
