/*
 * Stand-in for the Google Maps API's GoogleMap (the map renderer lives in Google Play services,
 * which can't run here): it keeps the camera, map type, markers, circles, polylines, tile overlays
 * and listeners as plain state and draws them into its fragment's view. Map types 1 to 4 have no
 * imagery here, only a background; type 0 shows just the tile overlays. Listeners run on the main
 * thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap implements Marker.InfoWindowHost {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    static final int[] BACKGROUNDS = {0xffdddddd, 0xfff2efe9, 0xff2e3b2e, 0xffe8e0c8, 0xff394b39};

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final UiSettings uiSettings = new UiSettings();
    final List<MapObject> objects = new CopyOnWriteArrayList<>();
    View view;
    int mapType = 1;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    boolean cameraChangePending;
    boolean loaded;
    OnMapLoadedCallback mapLoadedCallback;
    OnMapClickListener mapClickListener;
    OnCameraChangeListener cameraChangeListener;
    OnMarkerClickListener markerClickListener;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener infoWindowClickListener;
    Marker infoWindowMarker;
    View infoWindow;
    Rect infoWindowRect;

    GoogleMap(Context context) {
        this.context = context;
    }

    float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(), density());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition c = update.change.apply(camera, density());
        camera = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)), c.tilt, c.bearing);
        changed();
        if (cameraChangePending) return;
        cameraChangePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The camera jumps at once here, and the callback gets neither onFinish nor onCancel; Play
        // services animates over durationMs and then calls onFinish.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(this, options));
    }

    <T extends MapObject> T add(T object) {
        objects.add(object);
        changed();
        return object;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) deliverLoaded();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Draws the map view as it stands into a bitmap, on the main thread; null before the view has a size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
                    callback.onSnapshotReady(null);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    @Override
    public void changed() {
        if (view != null) view.postInvalidate();
    }

    @Override
    public void removed(MapObject object) {
        objects.remove(object);
        if (object == infoWindowMarker) showInfoWindow(infoWindowMarker, false);
        changed();
    }

    @Override
    public void showInfoWindow(Marker marker, boolean shown) {
        if (shown) {
            infoWindowMarker = marker;
            infoWindow = infoWindowView(marker);
        } else if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
        changed();
    }

    /** The adapter's window, else a white frame around its contents, else the title and snippet. */
    View infoWindowView(Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null && marker.getTitle() == null) return null;
            LinearLayout frame = new LinearLayout(context);
            frame.setOrientation(LinearLayout.VERTICAL);
            frame.setBackgroundColor(Color.WHITE);
            int pad = (int) (8 * density());
            frame.setPadding(pad, pad, pad, pad);
            if (contents != null) {
                frame.addView(contents);
            } else {
                TextView title = new TextView(context);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(Color.BLACK);
                title.setText(marker.getTitle());
                frame.addView(title);
                if (marker.getSnippet() != null) {
                    TextView snippet = new TextView(context);
                    snippet.setTextColor(Color.DKGRAY);
                    snippet.setText(marker.getSnippet());
                    frame.addView(snippet);
                }
            }
            window = frame;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        return window;
    }

    void laidOut() {
        if (loaded) return;
        loaded = true;
        if (mapLoadedCallback != null) deliverLoaded();
    }

    void deliverLoaded() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUNDS[Math.max(0, Math.min(4, mapType))]);
        Projection projection = getProjection();
        List<MapObject> sorted = new ArrayList<>(objects);
        Collections.sort(sorted, new Comparator<MapObject>() {
            int layer(MapObject o) {
                return o instanceof TileOverlay ? 0 : o instanceof Marker ? 2 : 1;
            }

            @Override
            public int compare(MapObject a, MapObject b) {
                int c = Integer.compare(layer(a), layer(b));
                return c != 0 ? c : Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (MapObject o : sorted) o.draw(canvas, projection);
        infoWindowRect = null;
        if (infoWindowMarker != null && infoWindow != null) {
            Point anchor = infoWindowMarker.infoWindowAnchor(projection);
            int left = anchor.x - infoWindow.getWidth() / 2, top = anchor.y - infoWindow.getHeight();
            infoWindowRect = new Rect(left, top, left + infoWindow.getWidth(), anchor.y);
            canvas.save();
            canvas.translate(left, top);
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap on the info window, a marker or the map, as the real map reports them. */
    void tap(float x, float y) {
        if (infoWindowRect != null && infoWindowRect.contains((int) x, (int) y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            return;
        }
        Projection projection = getProjection();
        for (int i = objects.size() - 1; 0 <= i; i--) {
            if (!(objects.get(i) instanceof Marker)) continue;
            Marker marker = (Marker) objects.get(i);
            RectF box = marker.bounds(projection);
            if (!box.contains(x, y)) continue;
            // Only the info window opens here when there is no listener or it returns false; Play
            // services also moves the camera so the marker is centred.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
            return;
        }
        if (infoWindowMarker != null) infoWindowMarker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }
}
