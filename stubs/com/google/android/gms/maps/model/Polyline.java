/*
 * Stand-in for the Google Maps API's Polyline (the map renderer lives in Google Play services,
 * which can't run here): a line through its points in one colour and width.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {
    final PolylineOptions options;
    List<LatLng> points;

    public Polyline(Host host, PolylineOptions options) {
        super(host, options.zIndex);
        this.options = options;
        points = new ArrayList<>(options.points);
    }

    /** A copy: changes show only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        host.changed();
    }

    public int getColor() {
        return options.color;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Round ends here, where the real polyline's default cap is a butt cap.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(options.color);
        paint.setStrokeWidth(options.width);
        Point last = null;
        for (LatLng p : points) {
            Point s = projection.toScreenLocation(p);
            if (last != null) canvas.drawLine(last.x, last.y, s.x, s.y, paint);
            last = s;
        }
    }
}
