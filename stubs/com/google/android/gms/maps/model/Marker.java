/*
 * Stand-in for the Google Maps API's Marker (the map renderer lives in Google Play services,
 * which can't run here): an icon drawn at a position, anchored and rotated as its options say; a
 * default dot when it has no icon. Markers are equal only to themselves.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

public final class Marker extends MapObject {
    /** Tells the stand-in's map which marker shows its info window. */
    public interface InfoWindowHost extends Host {
        void showInfoWindow(Marker marker, boolean shown);
    }

    final MarkerOptions options;
    LatLng position;
    float rotation;

    public Marker(InfoWindowHost host, MarkerOptions options) {
        // Every marker has zIndex 0 here; the real class takes it from MarkerOptions.zIndex.
        super(host, 0f);
        this.options = options;
        position = options.position;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        host.changed();
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        ((InfoWindowHost) host).showInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        ((InfoWindowHost) host).showInfoWindow(this, false);
    }

    float width(Projection projection) {
        return options.icon != null ? options.icon.bitmap.getWidth() : 20f * projection.density();
    }

    float height(Projection projection) {
        return options.icon != null ? options.icon.bitmap.getHeight() : 20f * projection.density();
    }

    /** The icon's box on screen, before rotation. */
    public RectF bounds(Projection projection) {
        Point p = projection.toScreenLocation(position);
        float w = width(projection), h = height(projection);
        float left = p.x - options.anchorU * w, top = p.y - options.anchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    /** Where the info window's bottom centre sits on screen. */
    public Point infoWindowAnchor(Projection projection) {
        RectF b = bounds(projection);
        return new Point((int) (b.left + options.infoWindowAnchorU * b.width()), (int) (b.top + options.infoWindowAnchorV * b.height()));
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (position == null) return;
        Point p = projection.toScreenLocation(position);
        RectF b = bounds(projection);
        canvas.save();
        canvas.rotate(rotation, p.x, p.y);
        Bitmap icon = options.icon != null ? options.icon.bitmap : null;
        if (icon != null) {
            canvas.drawBitmap(icon, b.left, b.top, null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffe53935);
            canvas.drawCircle(b.centerX(), b.centerY(), b.width() / 2, paint);
        }
        canvas.restore();
    }
}
