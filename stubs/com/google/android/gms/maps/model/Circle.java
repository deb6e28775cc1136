/*
 * Stand-in for the Google Maps API's Circle (the map renderer lives in Google Play services,
 * which can't run here): a ring of a radius in metres around its centre; a NaN radius draws
 * nothing.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

public final class Circle extends MapObject {
    final CircleOptions options;
    LatLng center;
    double radius;

    public Circle(Host host, CircleOptions options) {
        super(host, options.zIndex);
        this.options = options;
        center = options.center;
        radius = options.radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        host.changed();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        host.changed();
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (center == null || Double.isNaN(radius)) return;
        Point c = projection.toScreenLocation(center);
        // One metre north is 1 / 111320 of a degree of latitude.
        Point n = projection.toScreenLocation(new LatLng(center.latitude + radius / 111320.0, center.longitude));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.strokeColor);
        paint.setStrokeWidth(options.strokeWidth);
        canvas.drawCircle(c.x, c.y, (float) Math.hypot(n.x - c.x, n.y - c.y), paint);
    }
}
