/*
 * Draws one track on a Google map as polylines, a start dot, a heading arrow, POI markers and
 * optional text labels at track points, and keeps that drawing in step with local broadcasts about
 * settings, the live position and edits to POIs, segments and points. onCreate loads the track
 * into the shared cache, builds the icon bitmaps and receivers, then requests the map; onMapReady
 * installs the map listeners and calls refreshMap, which redraws through drawTrack and
 * drawPointLabels and fits the camera once through fitCameraToTrack. Fitting needs both the map
 * and a non-zero view size, so the layout listener and refreshMap each try it, and setMapType
 * holds back type and tile changes until that first fit has happened. onStart registers the
 * receivers and redraws; onStop removes the overlays and unregisters. POI markers are kept in the
 * same order as the cache's POI list, so a marker's list index is also its POI index for info
 * windows and clicks.
 */
package com.rallalix.gpstrk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Map fragment showing the current track with its POIs and point labels.
 */
public class TrackMapFragment extends MapFragmentBase
        implements com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Shared instance from TrackManager.initInstance; its trackCache, prefs, database and
     * localBroadcastManager are used by nearly every method here.
     */
    TrackManager app;

    /**
     * The cache's current track object after onCreate; its id filters every incoming broadcast,
     * and its flags and thumbnail are rewritten after the map loads.
     */
    Track track;
    /**
     * Map type key such as "normal", "satellite", "hybrid", "terrain", "osm" or "gsi"; setMapType
     * stores it even while the map or camera is not ready, so the later call from fitCameraToTrack
     * applies it.
     */
    String mapType;

    /**
     * Null until onMapReady; most methods return early while it is null.
     */
    com.google.android.gms.maps.GoogleMap map;
    /**
     * Set by the layout listener and zero until the first layout; fitCameraToTrack does nothing
     * unless both width and height are positive.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Present only for the "osm" and "gsi" types; setMapType removes it before applying any type.
     */
    com.google.android.gms.maps.model.TileOverlay tileOverlay;
    TileCache tileProvider;

    /**
     * Becomes true only in fitCameraToTrack after a camera update is applied; nothing in this
     * class sets it back to false, so the track is fitted at most once per fragment instance.
     */
    boolean cameraInitialized;
    /**
     * Bounds used for the first camera fit: either the result of the first drawTrack that returns
     * non-null, or a one-point bounds built from the live position in currentPointReceiver.
     */
    LatLngBounds trackBounds;
    /**
     * Camera restored from saved state; when non-null, fitCameraToTrack uses it instead of
     * trackBounds.
     */
    CameraPosition cameraPosition;
    /**
     * Markers added in the same order as app.trackCache.pois, so indexOfMarker's result can index
     * that list directly.
     */
    ArrayList<com.google.android.gms.maps.model.Marker> poiMarkers;
    /**
     * Point label markers; cleared by clearInfoMarkers, not by clearTrackOverlays.
     */
    ArrayList<com.google.android.gms.maps.model.Marker> infoMarkers;
    /**
     * Every polyline drawTrack adds, including the connectors between segments; in the uncolored
     * mode addPoint extends the last one in place.
     */
    ArrayList<com.google.android.gms.maps.model.Polyline> polylines;
    com.google.android.gms.maps.model.Marker startMarker;
    com.google.android.gms.maps.model.Marker directionMarker;
    com.google.android.gms.maps.model.Marker selectedMarker;
    /**
     * Plus-shaped marker for a live position that belongs to a different track; refreshMap removes
     * it and the next currentPoint broadcast recreates it.
     */
    com.google.android.gms.maps.model.Marker currentPointMarker;
    /**
     * Accuracy circle for the live position on this track; removed by refreshMap, addPoint and
     * onStop.
     */
    com.google.android.gms.maps.model.Circle pointCircle;
    /**
     * firstPoint is the first track point; prevPoint and lastPoint are the last two distinct
     * points, and the heading arrow is computed from prevPoint to lastPoint. A repeated position
     * does not shift them.
     */
    LatLng firstPoint;
    LatLng prevPoint;
    LatLng lastPoint;
    /**
     * Heading from prevPoint to lastPoint as computed by TrackUtils.headingBetween; kept so the
     * arrow can be re-rotated whenever the camera bearing changes.
     */
    float bearing;
    /**
     * Integer part of the camera zoom at the last label redraw; starts at 0, so the first camera
     * change redraws the labels.
     */
    int zoomLevel;
    /**
     * Position of the most recently drawn point label; addPoint tests a new label for overlap only
     * against this one, and clearInfoMarkers resets it.
     */
    LatLng lastLabelPos;

    /**
     * Scratch drawable reassigned for each icon built in onCreate; only the bitmaps made from it
     * are kept.
     */
    Drawable iconDrawable;
    Bitmap startIcon;
    Bitmap arrowIcon;
    Bitmap rectIcon;
    Bitmap selectedIcon;
    Bitmap currentIcon;

    /**
     * Receivers created in onCreate, registered in onStart and unregistered in onStop.
     */
    BroadcastReceiver settingsReceiver;
    BroadcastReceiver currentPointReceiver;
    BroadcastReceiver poiAddedReceiver;
    BroadcastReceiver poiModifiedReceiver;
    BroadcastReceiver poiDeletedReceiver;
    BroadcastReceiver segmentAddedReceiver;
    BroadcastReceiver segmentModifiedReceiver;
    BroadcastReceiver segmentDeletedReceiver;
    BroadcastReceiver pointAddedReceiver;
    BroadcastReceiver pointModifiedReceiver;
    BroadcastReceiver pointDeletedReceiver;

    @Override
    public void onResume() {
        super.onResume();
        TrackUtils.noOp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackUtils.noOp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

        // The map view comes from the base class; a layout listener is added because
        // newLatLngBounds with explicit width and height needs the real view size.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TrackUtils.noOp();

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom,
                                       int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                TrackUtils.discardMessage(String.format("onLayoutChange %s new=(%d %d %d %d) old=(%d %d %d %d)", map, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

                    // Size is taken from the new bounds on every layout change, for example left 0
                    // and right 1080 give a width of 1080.
                    viewWidth = right - left;
                    viewHeight = bottom - top;

                // The fit is retried on every layout until it succeeds; if the map is not ready
                // yet it returns at once, and the refreshMap in onMapReady tries again.
                if(cameraInitialized == false) fitCameraToTrack();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything else here, since the cache, prefs and broadcast manager all
        // hang off this instance.
        app = TrackManager.initInstance(getActivity().getApplicationContext());

        long trackId;
        // On first creation the arguments supply trackId and mapType. After recreation the saved
        // bundle also carries the camera, written by onSaveInstanceState under the same keys.
        if(savedInstanceState == null) {
            Bundle extras = getArguments();
            trackId = extras.getLong("trackId");
            mapType = extras.getString("mapType");
        } else {
            trackId = savedInstanceState.getLong("trackId");
            mapType = savedInstanceState.getString("mapType");
            cameraPosition = savedInstanceState.getParcelable("CameraPosition");
        }

        TrackUtils.discardMessage("trackId=" + trackId);

        // The track is reloaded only when the cache holds none or a different one, so coming back
        // to the same track reuses the cached segments, points and POIs.
        if((app.trackCache.currentTrack == null) || (app.trackCache.currentTrack.id != trackId)) {
            app.trackCache.loadCurrentTrack(trackId);
        }

        // Holds the cache's own object, so the flag and thumbnail changes made after the map loads
        // are made on that shared track.
        track = app.trackCache.currentTrack;

        // Created before the map exists so clearTrackOverlays and clearInfoMarkers can always
        // iterate them, even when onStop runs before onMapReady.
        poiMarkers = new ArrayList<>();
        infoMarkers = new ArrayList<>();
        polylines = new ArrayList<>();

        // start icon
        iconDrawable = new IconDrawable(getActivity(), MaterialIcons.md_brightness_1)
                .sizeDp(20)
                .color(Color.RED);
        // 20dp red dot placed at the first track point by drawTrack and addPoint.
        startIcon = TrackUtils.drawableToBitmap(iconDrawable);

        // arrow icon
        Bitmap arrowBm = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
        // Arrow bitmap is scaled to about twice as wide as it is tall; if dpToPx(22) yields 44 px,
        // the result is 44 by (44+4)/2 = 24 px.
        int imageSize = (int)TrackUtils.dpToPx(22);
        arrowIcon = Bitmap.createScaledBitmap(arrowBm, imageSize, (imageSize+4)/2, true);

        // rect icon
        Bitmap rectBm = BitmapFactory.decodeResource(getResources(), R.drawable.rect);
        int rectSize = (int)TrackUtils.dpToPx(15);
        // Square icon used for POI markers without a photo.
        rectIcon = Bitmap.createScaledBitmap(rectBm, rectSize, rectSize, true);

        // selected point icon
        iconDrawable = new IconDrawable(getActivity(), MaterialIcons.md_brightness_1)
                .sizeDp(20)
                .color(Color.YELLOW);
        // Yellow dot used by selectedMarker in animatePoint and selectPoint.
        selectedIcon = TrackUtils.drawableToBitmap(iconDrawable);

        // current point icon
        iconDrawable = new IconDrawable(getActivity(), MaterialIcons.md_add)
                .sizeDp(48)
                .color(Color.RED);
        // 48dp red plus shown by currentPointReceiver when the live position belongs to a
        // different track.
        currentIcon = TrackUtils.drawableToBitmap(iconDrawable);

        // Reacts to "SettingsChanged": applies a new map type, redraws with the current color,
        // label and text color prefs, and resets the bearing unless auto-move follows direction.
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackUtils.noOp();
                String mapTypeValue = app.prefs.getString("MapType", "normal");
                // Only called when the key changed, which avoids removing and re-adding the tile
                // overlay on every settings broadcast.
                if(!mapTypeValue.equals(mapType)) setMapType(mapTypeValue);

                refreshMap();

                if(map != null) {
                    String autoMove = app.prefs.getString("MapAutoMove", "none");
                    // "none" and "north" both turn the camera back to north; "direction" and any
                    // other value keep the current bearing.
                    switch(autoMove) {
                        case "none":
                        case "north": {
                            com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(map.getCameraPosition()).bearing(0).build());
                            map.moveCamera(update);
                            break;
                        }
                    }
                }
            }
        };

        // Reacts to "currentPoint" broadcasts carrying a serialized TrackPoint: fits the camera on
        // first use, follows the position per MapAutoMove, and shows either a plus marker or an
        // accuracy circle.
        currentPointReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to -1 when the intent has no trackId, which sends it down the
                // accuracy-circle branch below.
                long trackId = intent.getLongExtra("trackId", -1);
                TrackPoint p = (TrackPoint) intent.getSerializableExtra("point");
                LatLng currentPos = new LatLng(p.latitude, p.longitude);

                String s = String.format("%s %f %f %f %f", DateFormat.getDateTimeInstance().format(p.timestamp * 1000.0), p.latitude, p.longitude, p.speed, p.altitude);
                TrackUtils.discardMessage(s);

                // Nothing is drawn or moved until onMapReady has stored the map.
                if(map == null) return;

                // Before the first fit the bounds hold only this one position; fitCameraToTrack
                // then caps the zoom at 18 so the camera does not zoom fully in on a single point.
                if(cameraInitialized == false) {
                    LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    boundsBuilder.include(currentPos);
                    trackBounds = boundsBuilder.build();
                    fitCameraToTrack();
                }

                String v = app.prefs.getString("MapAutoMove", "none");
                // "north" recenters with bearing 0; "direction" recenters with the point's course
                // as bearing; other values leave the camera where it is.
                switch(v) {
                    case "north":
                        moveCamera(currentPos.latitude, currentPos.longitude, 0);
                        break;
                    case "direction":
                        moveCamera(currentPos.latitude, currentPos.longitude, p.course);
                        break;
                }

                // A non-negative id of another track gets the plus marker; a missing id or this
                // track's id gets the accuracy circle.
                if((0 <= trackId) && (trackId != track.id)) {
                    if(currentPointMarker == null) {
                        com.google.android.gms.maps.model.MarkerOptions markerOpt =
                                new com.google.android.gms.maps.model.MarkerOptions().
                                        position(currentPos).
                                        anchor(0.5f, 0.5f).
                                        icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(currentIcon));
                        currentPointMarker = map.addMarker(markerOpt);
                    } else {
                        currentPointMarker.setPosition(currentPos);
                    }
                } else {
                    // Circle radius is in meters in the Maps API; zIndex 200 keeps it above the
                    // track lines, which use 100. Later updates move and resize the existing
                    // circle.
                    if(pointCircle == null) {
                        com.google.android.gms.maps.model.CircleOptions circleOpt =
                                new com.google.android.gms.maps.model.CircleOptions().
                                        center(currentPos).
                                        radius(p.horizontalAccuracy).
                                        strokeColor(getResources().getColor(R.color.accentColor2)).
                                        strokeWidth(TrackUtils.dpToPx(3)).
                                        zIndex(200.0f);
                        pointCircle = map.addCircle(circleOpt);
                    } else {
                        pointCircle.setCenter(currentPos);
                        pointCircle.setRadius(p.horizontalAccuracy);
                    }
                }
            }
        };

        // This and the five receivers after it differ only in action name; each fully redraws only
        // when the broadcast's trackId equals the shown track's id, and a missing id reads as -1.
        poiAddedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        poiModifiedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        poiDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        segmentAddedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        segmentModifiedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        segmentDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        // Unlike the other edit receivers, a new point is drawn incrementally through addPoint
        // rather than with a full refresh.
        pointAddedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                long pointId = intent.getLongExtra("pointId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    // Looks the point up in the cache by pointId, so the cache must already hold
                    // the new point when this broadcast arrives.
                    TrackPoint last = app.trackCache.findPoint(pointId);
                    addPoint(last);
                }
            }
        };
        pointModifiedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };
        pointDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                long trackId = intent.getLongExtra("trackId", -1);
                TrackUtils.discardMessage(String.format("trackId=%d", trackId));

                if (trackId == track.id) {

                    refreshMap();
                }
            }
        };

        // onMapReady is called later with the map; until then map stays null.
        getMapAsync(this);
    }

    // map ready
    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
        // Stores the map, sets UI options, installs the load, click, camera, marker and info
        // window listeners, then draws everything through refreshMap.
        TrackUtils.discardMessage(String.format("isInitialCameraSet=%b w=%d h=%d", cameraInitialized, viewWidth, viewHeight));
        // Assigned first because the methods called below, and every receiver, check map for null.
        map = googleMap;

        //기존 type을 None으로 세팅해줌
        map.setMapType(0);

        // Rotate and tilt gestures are off, so the bearing changes only through code such as
        // moveCamera and the settings receiver; the compass appears when the map is rotated.
        com.google.android.gms.maps.UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);

        // Maps type
        setMapType(mapType);

        // add map listener
        map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // 0x10: track thumbnail needs to be regenerated
                boolean dirty = ((track.flags & 0x10) != 0);
                TrackUtils.discardMessage("onMapLoaded dirty=" + dirty);
                // Only a flagged track gets a snapshot, taken after onMapLoaded reports the
                // visible map rendered, so the thumbnail shows the drawn track.
                if(dirty) {
                    map.snapshot(new com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bm) {

                            // Snapshot is center-cropped to a 160-pixel square for the thumbnail.
                            Bitmap croppedBm = TrackUtils.centerCropSquare(bm, 160);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 90 has no effect on the
                            // output.
                            croppedBm.compress(Bitmap.CompressFormat.PNG, 90, baos);
                            track.thumbnail = baos.toByteArray();
                            // The flag is cleared before the database write; if the write fails,
                            // the method logs and returns without broadcasting, and the in-memory
                            // track keeps the cleared flag.
                            track.flags &= ~0x10;
                            if (!app.database.updateTrack(track, true)) {
                                TrackUtils.logError("onMapLoaded Failed to updateTrack.");
                                return;
                            }

                            // Broadcasts "TrackModified" with the track id so receivers elsewhere
                            // can reload the new thumbnail.
                            Intent broadcastIntent = new Intent("TrackModified");
                            broadcastIntent.putExtra("trackId", track.id);
                            app.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    });
                }
            }
        });
        map.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                TrackUtils.discardMessage("mapClick");
                // A tap on empty map drops the selection marker and broadcasts "MapDeselected".
                if(selectedMarker != null) {
                    selectedMarker.remove();
                    selectedMarker= null;
                }
                Intent intent = new Intent("MapDeselected");
                app.localBroadcastManager.sendBroadcast(intent);
            }
        });
        map.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                TrackUtils.discardMessage(String.format("onCameraChange zoom=%f bearing=%f", cameraPosition.zoom, cameraPosition.bearing));
                // limit zoom and update arrow orientation
                float zm = zoomForMapType(mapType);
                // Caps zoom at the limit for the current map type; with "osm" the cap is 19, so a
                // zoom of 19.5 is animated back to 19 over 100 ms.
                if(zm < cameraPosition.zoom) {
                    com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zm);
                    map.animateCamera(update, 100, null);
                }

                if(directionMarker != null) {
                    // Subtracting the camera bearing turns the compass heading into an on-screen
                    // angle: a heading of 90 under a camera bearing of 30 gives a rotation of 60.
                    directionMarker.setRotation(bearing - cameraPosition.bearing);
                }

                // Labels are redrawn only when the integer zoom changes, since overlap depends on
                // screen distances: 14.2 to 14.8 keeps them, 14.8 to 15.1 redraws them.
                if(zoomLevel != (int)cameraPosition.zoom) {
                    drawPointLabels();
                    zoomLevel = (int)cameraPosition.zoom;
                }
            }
        });

        map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                // The start dot and heading arrow sit on track points and can cover a POI;
                // markerAt looks for a POI within 26dp and shows its info window instead. Both
                // branches return true, which stops the default camera move and info window.
                if(marker.equals(startMarker) || marker.equals(directionMarker)) {
                    TrackUtils.discardMessage("onMarkerClick non-POI");
                    marker = markerAt(marker.getPosition());
                    // marker could be changed
                    if(marker != null) marker.showInfoWindow();
                    return true;
                }
                // Because true is returned, the info window has to be shown here for POI and
                // selection markers.
                marker.showInfoWindow();

                return true;
            }
        });
        map.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                // default info window frame
                return null;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                // Markers not in poiMarkers return null, so the default contents with title and
                // snippet are used; this is how the selectPoint marker shows its time, speed and
                // altitude.
                int index = indexOfMarker(marker);
                if(index < 0) return null;

                View customView = getActivity().getLayoutInflater().inflate(R.layout.infowindow_poi, null);

                ImageView img = (ImageView)customView.findViewById(R.id.photoImg);
                TextView txt = (TextView)customView.findViewById(R.id.descriptionTxt);

                // The index is valid for pois because drawTrack adds POI markers in the same order
                // as the list.
                Poi poi = app.trackCache.pois.get(index);
                // With a photo the text shows only a non-empty description; without a photo the
                // image is hidden and the text shows the description or the NoDescription string.
                if((poi.photo != null) && (poi.photo.length > 0)) {
                    Bitmap bm = BitmapFactory.decodeByteArray(poi.photo, 0, poi.photo.length);
                    img.setImageBitmap(bm);

                    if((poi.description != null) && (poi.description.length() > 0)) {
                        txt.setText(poi.description);
                    } else {
                        txt.setVisibility(View.GONE);
                    }
                } else {
                    img.setVisibility(View.GONE);
                    if((poi.description != null) && (poi.description.length() > 0)) {
                        txt.setText(poi.description);
                    } else {
                        txt.setText(getResources().getString(R.string.NoDescription));
                    }
                }

                return customView;
            }
        });
        map.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                // open fragment or activity
                int index = indexOfMarker(marker);
                // Clicks on info windows of non-POI markers get -1 here and do nothing.
                if(0 <= index) {
                    Poi poi = app.trackCache.pois.get(index);
                    // Screens at least 600dp on their smallest side show the POI as a dialog
                    // fragment; smaller screens open PoiActivity. Both receive trackId and poiId.
                    if(600 <= getResources().getConfiguration().smallestScreenWidthDp) {
                        android.support.v4.app.DialogFragment fragment = new POIFragment();
                        Bundle extras = new Bundle();
                        extras.putLong("trackId", track.id);
                        extras.putLong("poiId", poi.id);
                        fragment.setArguments(extras);
                        fragment.show(getActivity().getSupportFragmentManager(), "poi");
                    } else {
                        Intent intent = new Intent(getActivity(), PoiActivity.class);
                        intent.putExtra("trackId", track.id);
                        intent.putExtra("poiId", poi.id);
                        TrackMapFragment.this.startActivity(intent);
                    }
                }
            }
        });

        // Track
        refreshMap();
    }

    /**
     * Linear search of poiMarkers; returns the position of the equal marker, or -1 when the marker
     * is not a POI marker.
     */
    int indexOfMarker(com.google.android.gms.maps.model.Marker marker) {
        for(int i = 0; i < poiMarkers.size(); i++) {
            com.google.android.gms.maps.model.Marker m = poiMarkers.get(i);
            if(m.equals(marker)) return i;
        }

        return -1;
    }

    com.google.android.gms.maps.model.Marker markerAt(LatLng pos) {
        // Compares screen positions rather than coordinates, so the hit area stays 26dp on each
        // side of the given point at every zoom level.
        android.graphics.Point centerPoint = map.getProjection().toScreenLocation(pos);
        float minimumDistance = TrackUtils.dpToPx(26);
        for(int i = 0; i < poiMarkers.size(); i++) {
            com.google.android.gms.maps.model.Marker m = poiMarkers.get(i);
            android.graphics.Point poiPoint = map.getProjection().toScreenLocation(m.getPosition());
            // A square test on x and y separately, returning the first POI in list order that
            // falls inside, not the nearest one.
            if((Math.abs(poiPoint.x - centerPoint.x) < minimumDistance)
                    && (Math.abs(poiPoint.y - centerPoint.y) < minimumDistance)) {
                return m;
            }
        }

        return null;
    }

    /**
     * Highest zoom allowed per map type: 19 for "osm", 18 for "gsi", 21 for every other key
     * including "normal".
     */
    static float zoomForMapType(String mapType) {
        float zm;
        switch(mapType) {

            default: zm = 21; break;
            case "osm": zm = 19; break;
            case "gsi": zm = 18; break;
        }

        return zm;
    }

    /**
     * Builds a label from the MapPointInfo bit flags: 0x01 index, 0x02 time of day, 0x04 speed,
     * 0x08 altitude, in that order and joined by two spaces. With flags 0x05 the label is the
     * index, two spaces, then the speed.
     */
    CharSequence pointLabel(int pointIndex, TrackPoint p) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Read on every call, so a settings change applies to the next label drawn.
        int flags = app.prefs.getInt("MapPointInfo", 0);
        if((flags & 0x01) != 0) {
            if(0 < sb.length()) sb.append("  ");
            sb.append(String.format("%d", pointIndex));
        }
        if((flags & 0x02) != 0) {
            if(0 < sb.length()) sb.append("  ");
            sb.append(TrackUtils.formatTimeOfDay(p.timestamp, "--:--:--"));
        }
        if((flags & 0x04) != 0) {
            if(0 < sb.length()) sb.append("  ");
            FormattedValue v = TrackUtils.formatSpeed(p.speed, "--");
            // Speed and altitude pass through styleUnitSpan with a 0.8 factor for their unit part;
            // "--" is the placeholder text passed for missing values.
            sb.append(TrackUtils.styleUnitSpan(v, 0.8f));
        }
        if((flags & 0x08) != 0) {
            if(0 < sb.length()) sb.append("  ");
            FormattedValue v = TrackUtils.formatAltitude(p.altitude, "--");
            sb.append(TrackUtils.styleUnitSpan(v, 0.8f));
        }

        return sb;
    }

    // movement
    public void moveCamera(double lat, double lng, double bearing) {
        // Starts from the current camera so zoom and tilt are kept; a NaN bearing also keeps the
        // current bearing. The move is immediate, not animated.
        if(map == null) return;

        CameraPosition.Builder builder;
        if(Double.isNaN(bearing)) {
            builder =
                    new CameraPosition.Builder(
                            map.getCameraPosition()).target(new LatLng(lat, lng));
        } else {
            builder =
                    new CameraPosition.Builder(
                        map.getCameraPosition()).target(new LatLng(lat, lng)).bearing((float)bearing);
        }

        com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(builder.build());
        map.moveCamera(update);
    }

    @Override
    void animatePoint(long pointId) {
        // Moves the yellow selection marker to a point without showing details; a negative id
        // removes the marker.
        TrackUtils.discardMessage(String.format("animatePoint %d", pointId));

        if(pointId < 0) {
            if(selectedMarker != null) {
                selectedMarker.remove();
                selectedMarker = null;
            }

            return;
        }

        // point
        TrackPoint p = app.trackCache.findPoint(pointId);
        // The point must be in the cache, since its coordinates are read without a check.
        LatLng pos = new LatLng(p.latitude, p.longitude);
        if(selectedMarker == null) {
            // create
            com.google.android.gms.maps.model.MarkerOptions markerOpt =
                    new com.google.android.gms.maps.model.MarkerOptions().
                            position(pos).
                            anchor(0.5f, 0.5f).
                            icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(selectedIcon));
            selectedMarker = map.addMarker(markerOpt);
        } else {
            // The info window is hidden so a title from an earlier selectPoint is not left open at
            // the new position.
            selectedMarker.hideInfoWindow();
            selectedMarker.setPosition(pos);
        }
    }

    @Override
    void selectPoint(long pointId) {
        // Replaces the selection marker with one that carries the point's ordinal, time, speed and
        // altitude, then opens its info window; a negative id removes it.
        TrackUtils.discardMessage(String.format("selectPoint %d", pointId));

        if(pointId < 0) {
            if(selectedMarker != null) {
                selectedMarker.remove();
                selectedMarker = null;
            }

            return;
        }

        // point
        TrackPoint p = app.trackCache.findPoint(pointId);
        // findPointOrdinal is given the point id, and 1 is added for display, so the first point
        // shows as 1; "N/A" stands in for a missing time.
        String time = String.format("%d   %s",
                TrackUtils.findPointOrdinal(pointId) + 1, TrackUtils.formatTimeOfDay(p.timestamp, "N/A"));
        FormattedValue speedVal = TrackUtils.formatSpeed(p.speed, "N/A");
        FormattedValue altVal = TrackUtils.formatAltitude(p.altitude, "N/A");
        String additional = String.format("%s %s   %s %s",
                speedVal.text, speedVal.unit, altVal.text, altVal.unit);

        // The old marker is removed and a new one built with the new title and snippet.
        if(selectedMarker != null) selectedMarker.remove();
        LatLng pos = new LatLng(p.latitude, p.longitude);
        com.google.android.gms.maps.model.MarkerOptions markerOpt =
                new com.google.android.gms.maps.model.MarkerOptions().
                        position(pos).
                        anchor(0.5f, 0.5f).
                        icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(selectedIcon)).
                        title(time).snippet(additional);
        selectedMarker = map.addMarker(markerOpt);
        // getInfoContents returns null for this marker, so the default window displays the title
        // and snippet.
        selectedMarker.showInfoWindow();
    }

    @Override
    void snapshot(final MapFragmentBase.SnapshotCallback callback) {
        // Without a map the callback gets null at once; otherwise it is called asynchronously with
        // the map's snapshot.
        if(map == null) {

            callback.onSnapshot(null);
            return;
        }

        map.snapshot(new com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                callback.onSnapshot(bitmap);
            }
        });
    }

    /**
     * Draws one newly recorded point: extends the last polyline in the uncolored mode or redraws
     * everything, adds a label if it does not overlap the previous one, and recenters the camera
     * per MapAutoMove.
     */
    public void addPoint(TrackPoint p) {
        if(map == null) return;

        // The live accuracy circle is dropped; the next currentPoint broadcast recreates it.
        if(pointCircle != null) {
            pointCircle.remove();
            pointCircle = null;
        }

        // Only the uncolored mode is extended in place; speed and altitude colors depend on the
        // minimum and the upper band of all points, so a new point may shift every threshold and
        // needs a full drawTrack.
        if(app.prefs.getString("MapTrackColor", "none").equals("none") && 0 < polylines.size()) {
            com.google.android.gms.maps.model.Polyline polyline = polylines.get(polylines.size() - 1);
            List<LatLng> points = polyline.getPoints();
            LatLng newPoint = new LatLng(p.latitude, p.longitude);
            // The point list is read, extended by the new position and written back with
            // setPoints.
            points.add(newPoint); polyline.setPoints(points);

            if(firstPoint == null) {
                firstPoint = newPoint;
            }
            // lastPoint moves only when the position differs, so points A, B, B leave prevPoint at
            // A and lastPoint at B, keeping the heading of A to B.
            if(lastPoint != null) {
                if(lastPoint.equals(newPoint) == false) {
                    prevPoint = lastPoint;
                    lastPoint = newPoint;
                }
            } else {
                lastPoint = newPoint;
            }

            // The start dot is created once; later points leave it at firstPoint.
            if(startMarker == null) {
                if(firstPoint != null) {
                    com.google.android.gms.maps.model.MarkerOptions markerOpt =
                            new com.google.android.gms.maps.model.MarkerOptions().
                                position(firstPoint).
                                anchor(0.5f, 0.5f).
                            icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(startIcon));
                    startMarker = map.addMarker(markerOpt);
                }
            }
            // The arrow needs two distinct points; its rotation is offset by the camera bearing as
            // in onCameraChange.
            if(prevPoint != null && lastPoint != null) {
                bearing = (float) TrackUtils.headingBetween(prevPoint, lastPoint);
                if(directionMarker == null) {
                    com.google.android.gms.maps.model.MarkerOptions markerOpt =
                            new com.google.android.gms.maps.model.MarkerOptions().
                                    position(lastPoint).
                                    anchor(0.5f, 1.0f).
                                    rotation(bearing - map.getCameraPosition().bearing).
                                    icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(arrowIcon));
                    directionMarker = map.addMarker(markerOpt);
                } else {
                    directionMarker.setPosition(lastPoint);
                    directionMarker.setRotation(bearing - map.getCameraPosition().bearing);
                }
            }
        } else {
            drawTrack();
        }

        // point label
        int showPointLabels = app.prefs.getInt("MapPointInfo", 0);
        // Labels are drawn when any MapPointInfo flag is set; each is a 64 by 24 dp box to the
        // right of the point.
        if(showPointLabels != 0) {
            com.google.maps.android.ui.IconGenerator iconGen = new com.google.maps.android.ui.IconGenerator(app.appContext);
            iconGen.setBackground((Drawable) null);

            String mapTypeValue = app.prefs.getString("MapType", "normal");
            int textColor;
            switch(mapTypeValue) {
                case "hybrid":
                case "satellite":
                    textColor = getResources().getColor(R.color.accentColor5);
                    break;

                default:
                    textColor = getResources().getColor(R.color.accentColor);
                    break;
            }
            Rect lastLabelRect = null;
            // The last label's box is rebuilt from its map position because the camera may have
            // moved since it was drawn.
            if(lastLabelPos != null) {
                android.graphics.Point lastLabelPt = map.getProjection().toScreenLocation(lastLabelPos);
                int labelWidth = (int)TrackUtils.dpToPx(64);
                int labelHeight = (int)TrackUtils.dpToPx(24);
                lastLabelRect = new Rect(lastLabelPt.x, lastLabelPt.y, lastLabelPt.x+labelWidth, lastLabelPt.y+labelHeight);
            }

            // check label overlap
            LatLng pos = new LatLng(p.latitude, p.longitude);
            android.graphics.Point point = map.getProjection().toScreenLocation(pos);
            int labelWidth = (int)TrackUtils.dpToPx(64);
            int labelHeight = (int)TrackUtils.dpToPx(24);
            Rect labelRect = new Rect(point.x, point.y, point.x+labelWidth, point.y+labelHeight);
            boolean draw = true;
            if(lastLabelRect != null) {
                // Rect.intersects needs strict overlap, so a box that only touches the last one on
                // an edge is still drawn.
                if(Rect.intersects(lastLabelRect, labelRect)) draw = false;
            }

            if(draw) {
                View customView = getActivity().getLayoutInflater().inflate(R.layout.marker_point, null, false);
                TextView txt = (TextView)customView.findViewById(R.id.text);
                // The ordinal is looked up from p.sequence, not from a running count as in
                // drawPointLabels.
                txt.setText(pointLabel(TrackUtils.findPointOrdinal(p.sequence), p));
                txt.setTextColor(textColor);
                iconGen.setContentView(customView);
                Bitmap bm = iconGen.makeIcon();
                com.google.android.gms.maps.model.MarkerOptions markerOpt =
                        new com.google.android.gms.maps.model.MarkerOptions().
                                position(pos).
                                anchor(0, 0.5f).
                                icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bm));
                com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOpt);
                infoMarkers.add(marker);
                // Updated only when a label is drawn, so skipped points are checked against the
                // last label actually shown.
                lastLabelPos = pos;
            }
        }

        // "north" recenters with bearing 0, "direction" recenters with the course, and any other
        // value returns before moving the camera.
        String v = app.prefs.getString("MapAutoMove", "none");
        double lat, lng, courseAng = Double.NaN;
        switch(v) {
            case "north":
                lat = p.latitude;
                lng = p.longitude;
                courseAng = 0;
                break;
            case "direction":
                // 1 km/h is 1 / 3.6, about 0.278 in the speed's unit; below it, or with no speed,
                // the NaN course makes moveCamera keep the current bearing.
                courseAng = p.course;
                // course only from 1 km/h
                if(Double.isNaN(p.speed) || (p.speed < 1.0 / 3.6)) courseAng = Double.NaN;
                lat = p.latitude;
                lng = p.longitude;
                break;
            default:
                return;
        }

        moveCamera(lat, lng, courseAng);
    }

    /**
     * Removes the polylines, POI markers, start dot, arrow and selection marker and resets the
     * point state; labels, the live circle and the plus marker are left to their own clear paths.
     */
    synchronized void clearTrackOverlays() {
        TrackUtils.noOp();
        // Lists and references are reset below even when the map is null, so a later draw starts
        // empty.
        if(map != null) {
            // Markers
            for (com.google.android.gms.maps.model.Marker marker : poiMarkers) {
                marker.remove();
            }
            for (com.google.android.gms.maps.model.Polyline p : polylines) {
                p.remove();
            }
            if (startMarker != null) startMarker.remove();
            if (directionMarker != null) directionMarker.remove();
            if (selectedMarker != null) selectedMarker.remove();
        }

        poiMarkers.clear();
        polylines.clear();
        firstPoint = null;
        prevPoint = null;
        lastPoint = null;
        startMarker = null;
        directionMarker = null;
        selectedMarker = null;
        // Reset so a stale heading is not applied in onCameraChange before the next draw sets it.
        bearing = 0.0f;
    }

    /**
     * Removes all label markers and forgets the last label position, so the next label is not
     * tested against a removed one.
     */
    synchronized void clearInfoMarkers() {
        TrackUtils.noOp();
        if(map != null) {
            for (com.google.android.gms.maps.model.Marker marker : infoMarkers) {
                marker.remove();
            }
        }
        infoMarkers.clear();
        lastLabelPos = null;
    }

    /**
     * Rebuilds all point labels at the current zoom, walking every point of every segment and
     * skipping any label whose box overlaps the last drawn one.
     */
    synchronized void drawPointLabels() {
        TrackUtils.noOp();
        clearInfoMarkers();
        int showPointLabels = app.prefs.getInt("MapPointInfo", 0);
        // With every MapPointInfo flag off, labels are only cleared.
        if(showPointLabels == 0) return;

        // marker
        com.google.maps.android.ui.IconGenerator iconGen = new com.google.maps.android.ui.IconGenerator(app.appContext);
        iconGen.setBackground((Drawable) null);

        // One inflated view is reused for every label; makeIcon renders its current text into a
        // new bitmap each time.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.marker_point, null, false);
        TextView txt = (TextView)customView.findViewById(R.id.text);

        String mapTypeValue = app.prefs.getString("MapType", "normal");
        int textColor;
        switch(mapTypeValue) {
            case "hybrid":
            case "satellite":
                textColor = getResources().getColor(R.color.accentColor5);
                break;

            default:
                textColor = getResources().getColor(R.color.accentColor);
                break;
        }

        // Zero-based running count across all segments, passed to pointLabel as the index.
        int pointIndex = 0;
        Rect lastLabelRect = null;
        int labelWidth = (int)TrackUtils.dpToPx(64);
        int labelHeight = (int)TrackUtils.dpToPx(24);
        for(int i = 0; i < app.trackCache.segments.size(); i++) {
            Segment segment = app.trackCache.segments.get(i);

            for (int j = 0; j < segment.points.size(); j++) {

                TrackPoint curPt = segment.points.get(j);

                // check label overlap
                LatLng pos = new LatLng(curPt.latitude, curPt.longitude);
                // Needs the map's projection, so this runs only once the map exists.
                android.graphics.Point point = map.getProjection().toScreenLocation(pos);

                Rect labelRect = new Rect(point.x, point.y, point.x+labelWidth, point.y+labelHeight);
                boolean draw = true;
                // Example with 128 by 48 px boxes: a label at (100,100) is drawn; one at (150,120)
                // overlaps and is skipped; one at (240,100) starts past the right edge at 228 and
                // is drawn.
                if(lastLabelRect != null) {
                    if(Rect.intersects(lastLabelRect, labelRect)) draw = false;
                }

                if(draw) {
                    txt.setText(pointLabel(pointIndex, curPt));
                    txt.setTextColor(textColor);
                    iconGen.setContentView(customView);
                    Bitmap bm = iconGen.makeIcon();
                    com.google.android.gms.maps.model.MarkerOptions markerOpt =
                            new com.google.android.gms.maps.model.MarkerOptions().
                                    position(pos).
                                    anchor(0, 0.5f).
                                    icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bm));
                    com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOpt);
                    infoMarkers.add(marker);
                    // The last drawn box is kept in its own Rect and overwritten on each drawn
                    // label.
                    if (lastLabelRect == null) {
                        lastLabelRect = new Rect(labelRect);
                    } else {
                        lastLabelRect.set(labelRect);
                    }
                    lastLabelPos = pos;
                }

                // Counted for every point, drawn or not, so a label shows the point's place in the
                // whole track.
                pointIndex++;
            }
        }
    }

    /**
     * Redraws the whole track: colored polylines per segment, faint connectors between segments,
     * POI markers, start dot and arrow. Returns bounds covering all points and POIs, or null when
     * there are none.
     */
    synchronized LatLngBounds drawTrack() {
        TrackUtils.noOp();
        if(map == null) {
            TrackUtils.discardMessage("MapActivity.createTrack gmap is null.");
            return null;
        }

        // All previous overlays are cleared first, so repeated calls do not stack duplicates.
        clearTrackOverlays();

        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        String trackColor = app.prefs.getString("MapTrackColor", "none");
        // 3.4dp lines in the plain red mode, 4dp when colored by speed or altitude.
        float lineWidth = trackColor.equals("none") ? TrackUtils.dpToPx(3.4f) : TrackUtils.dpToPx(4);
        // Two thresholds split values into three bands: below the first uses colors[0], below the
        // second uses colors[1], anything else uses colors[2].
        double[] dividerVal = new double[2];
        int[] colorsNone    = {      Color.RED, Color.RED,    Color.RED};
        int[] colorsSpeed   = {     0xff00cc00, Color.YELLOW,  Color.RED};
        int[] colorsAltitude= {    Color.BLUE, Color.MAGENTA,  Color.RED};
        int[] colors = colorsNone;

        // Rebuilt while the points are walked below, since the start dot and arrow come from
        // these.
        firstPoint = null;
        prevPoint = null;
        lastPoint = null;

        // Unknown color keys fall to the plain red colors.
        switch(trackColor) {
            default:
            case "none": colors = colorsNone; break;
            case "speed": colors = colorsSpeed; break;
            case "altitude": colors = colorsAltitude; break;
        }

        // thresholds between the minimum and the 1% high value
        if(trackColor.equals("none") == false) {
            // Counts every point, NaN values included, to size the upper band: highValueCount =
            // (int)(0.01 * n + 1.5), so 250 points give 4, 100 give 2 and 10 give 1.
            int pointCount = 0;
            for (int i = 0; i < app.trackCache.segments.size(); i++) {
                Segment segment = app.trackCache.segments.get(i);
                pointCount += segment.points.size();
            }

            // 1% upper band
            int highValueCount = (int)((0.01 * pointCount) + 1 + 0.5);

            // First iteration
            SortedSet<Double> highValues = new TreeSet<>();
            double minv = Double.NaN;
            for(int i = 0; i < app.trackCache.segments.size(); i++) {
                Segment segment = app.trackCache.segments.get(i);
                for(int j = 0; j < segment.points.size(); j++) {
                    TrackPoint curPt = segment.points.get(j);
                    // get attribute value
                    double v = Double.NaN;
                    switch(trackColor) {
                        case "speed": v = curPt.speed; break;
                        case "altitude": v = curPt.altitude; break;
                    }

                    // Points with no value for the chosen attribute take no part in the minimum or
                    // the upper band.
                    if(Double.isNaN(v) == false) {

                        // 1% high value
                        if ((highValues.size() < highValueCount) || (highValues.first() < v)) {
                            // The sorted set keeps at most highValueCount of the largest distinct
                            // values seen; equal values share one entry, and first() is the
                            // smallest value kept.
                            highValues.add(v);
                            while (highValueCount < highValues.size()) {
                                highValues.remove(highValues.first());
                            }
                        }
                        // minv is the smallest non-NaN value over all points.
                        if((Double.isNaN(minv)) || (v < minv)) minv = v;
                    }
                }
            }

            // get max value
            double maxv = Double.NaN;
            // maxv is the smallest of the kept top values, so a few outliers do not stretch the
            // range: with 250 points and top values 40, 12, 11 and 10, maxv is 10.
            if(0 < highValues.size()) {
                maxv = highValues.first();
            }
            if(Double.isNaN(minv) == false && Double.isNaN(maxv) == false) {
                // The range is split into thirds: min 0 and max 9 give dividers 3 and 6.
                double vr = maxv - minv;
                for(int i = 0; i < dividerVal.length; i++) {
                    dividerVal[i] = minv + ((i + 1.0) * vr / 3.0);
                }
            } else {
                for(int i = 0; i < dividerVal.length; i++)
                    dividerVal[i] = 0;
                dividerVal[dividerVal.length-1] = (1<<23) - 1;
            }
        }

        // False for the first segment; set after each segment so the next one starts with a
        // connector.
        boolean separateSegment = false;
        for(int i = 0; i < app.trackCache.segments.size(); i++) {
            Segment segment = app.trackCache.segments.get(i);

            // Per segment; lets a new color piece start at the previous point so pieces join
            // without a gap.
            LatLng previousPoint = null;
            com.google.android.gms.maps.model.PolylineOptions polylineOpt = null;
            for (int j = 0; j < segment.points.size(); j++) {

                // In the colored modes black marks a point still to be classified; a point with a
                // NaN value stays black.
                int curColor = Color.RED;
                double v = Double.NaN;
                TrackPoint curPt = segment.points.get(j);
                switch(trackColor) {
                    case "none": curColor = Color.RED; break;
                    case "speed": curColor = Color.BLACK; v = curPt.speed; break;
                    case "altitude": curColor = Color.BLACK; v = curPt.altitude; break;
                }
                // With dividers 3 and 6: 2 gives colors[0]; 4 fails the first test and passes the
                // second, giving colors[1]; 7 fails both, k ends at 2 and gives colors[2].
                if(curColor == Color.BLACK && Double.isNaN(v) == false) {
                    int k;
                    for (k = 0; k < 2; k++) {
                        if (v < dividerVal[k]) {
                            curColor = colors[k];
                            break;
                        }
                    }
                    if (2 <= k) curColor = colors[2];
                }

                LatLng currentPoint = new LatLng(curPt.latitude, curPt.longitude);
                // Joins the previous segments' last distinct point to this segment's first point
                // with a semi-transparent red line, once per segment change.
                if((separateSegment != false) && (lastPoint != null)) {
                    com.google.android.gms.maps.model.PolylineOptions lineItem =
                            new com.google.android.gms.maps.model.PolylineOptions().
                                    width(lineWidth).
                                    color(0x66ff0000).
                                    zIndex(100.f).
                                    add(lastPoint, currentPoint);
                    com.google.android.gms.maps.model.Polyline p = map.addPolyline(lineItem);
                    polylines.add(p);
                    separateSegment = false;
                }
                // A segment's first point opens a piece in its own color.
                if(polylineOpt == null) {
                    polylineOpt =
                            new com.google.android.gms.maps.model.PolylineOptions().
                                    width(lineWidth).
                                    color(curColor).
                                    zIndex(100.f).
                                    add(currentPoint);
                } else {
                    // check color tone
                    if ((curColor == Color.BLACK) || (polylineOpt.getColor() == curColor)) {
                        // A black point joins whatever piece is open, as does a point of the
                        // piece's color.
                        polylineOpt.add(currentPoint);
                    } else {
                        // On a color change the open piece is drawn, turning red if it is still
                        // black, that is, if it began with a point that has no value.
                        if (0 < polylineOpt.getPoints().size()) {
                            if(polylineOpt.getColor() == Color.BLACK) polylineOpt.color(Color.RED);
                            com.google.android.gms.maps.model.Polyline polyline = map.addPolyline(polylineOpt);
                            polylines.add(polyline);
                        }
                        // Start new polyline
                        polylineOpt =
                                new com.google.android.gms.maps.model.PolylineOptions().
                                        width(lineWidth).
                                        color(curColor).
                                        zIndex(100.f);
                        // Points A and B green then C yellow give a green piece A to B and a
                        // yellow piece B to C.
                        if (previousPoint != null) polylineOpt.add(previousPoint);
                        polylineOpt.add(currentPoint);
                    }
                }

                // extend bounds
                boundsBuilder.include(currentPoint);
                // These track points across all segments, so lastPoint and prevPoint end at the
                // last two distinct points of the whole track.
                if(firstPoint == null) {
                    firstPoint = currentPoint;
                }
                if(lastPoint != null) {
                    if(lastPoint.equals(currentPoint) == false) {
                        prevPoint = lastPoint;
                        lastPoint = currentPoint;
                    }
                } else {
                    lastPoint = currentPoint;
                }
                previousPoint = currentPoint;
            }
            // The last open piece of each segment is drawn here, with black again shown as red.
            if(polylineOpt != null && 0 < polylineOpt.getPoints().size()) {
                if (polylineOpt.getColor() == Color.BLACK) polylineOpt.color(Color.RED);
                com.google.android.gms.maps.model.Polyline polyline = map.addPolyline(polylineOpt);
                polylines.add(polyline);
            }

            // Set after every segment, including an empty one.
            separateSegment = true;
        }

        // marker
        com.google.maps.android.ui.IconGenerator iconGen = new com.google.maps.android.ui.IconGenerator(app.appContext);
        // Without a background only the inflated marker view is rendered into the icon.
        iconGen.setBackground((Drawable) null);

        // Accent color 5 on satellite and hybrid imagery, the normal accent color on every other
        // type; the same choice is made in addPoint and drawPointLabels.
        String mapTypeValue = app.prefs.getString("MapType", "normal");
        int textColor;
        switch(mapTypeValue) {
            case "hybrid":
            case "satellite":
                textColor = getResources().getColor(R.color.accentColor5);
                break;

            default:
                textColor = getResources().getColor(R.color.accentColor);
                break;
        }
        // Markers are appended in pois order, which keeps poiMarkers parallel to the cache list
        // for indexOfMarker.
        for(int i = 0; i < app.trackCache.pois.size(); i++) {
            Poi poi = app.trackCache.pois.get(i);

            View customView; ImageView img; TextView txt;
            // A photo is decoded, center-cropped to a 26dp square and given a 1dp white border;
            // POIs without a photo use rectIcon.
            if((poi.photo != null) && (poi.photo.length > 0)) {
                customView = getActivity().getLayoutInflater().inflate(R.layout.marker_poi_photo, null, false);
                img = (ImageView)customView.findViewById(R.id.img);
                txt = (TextView)customView.findViewById(R.id.text);

                Bitmap bm = BitmapFactory.decodeByteArray(poi.photo, 0, poi.photo.length);
                int size = (int)TrackUtils.dpToPx(26);
                bm = TrackUtils.centerCropSquare(bm, size);
                img.setImageBitmap(TrackUtils.addBorder(bm, (int)TrackUtils.dpToPx(1), Color.WHITE));

                txt.setText(poi.name);
                txt.setTextColor(textColor);
            } else {
                customView = getActivity().getLayoutInflater().inflate(R.layout.marker_poi, null, false);
                img = (ImageView)customView.findViewById(R.id.img);
                txt = (TextView)customView.findViewById(R.id.text);

                img.setImageBitmap(rectIcon);
                txt.setText(poi.name);
                txt.setTextColor(textColor);
            }

            iconGen.setContentView(customView);
            Bitmap bm = iconGen.makeIcon();
            // Half the image width as a fraction of the view width; an image 30 px wide in a view
            // 120 px wide gives 30 / 240 = 0.125.
            float anchorX = (float)img.getWidth() / (float)(customView.getWidth() * 2);
            LatLng pos = new LatLng(poi.latitude, poi.longitude);
            // The marker is anchored at that horizontal fraction and mid-height, and its info
            // window opens above the same horizontal spot.
            com.google.android.gms.maps.model.MarkerOptions markerOpt =
                    new com.google.android.gms.maps.model.MarkerOptions().
                            position(pos).
                            anchor(anchorX, 0.5f).infoWindowAnchor(anchorX, 0).
                            icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bm));
            com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOpt);
            poiMarkers.add(marker);
            // POIs are included in the bounds so the first camera fit shows them with the track.
            boundsBuilder.include(pos);
        }
        if(firstPoint != null) {
            com.google.android.gms.maps.model.MarkerOptions markerOpt =
                    new com.google.android.gms.maps.model.MarkerOptions().
                        position(firstPoint).
                        anchor(0.5f, 0.5f).
                        icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(startIcon));
            startMarker = map.addMarker(markerOpt);
        }
        // The arrow stands with its bottom center on the last point, rotated like the one in
        // addPoint.
        if(prevPoint != null && lastPoint != null) {
            bearing = (float) TrackUtils.headingBetween(prevPoint, lastPoint);
            com.google.android.gms.maps.model.MarkerOptions markerOpt =
                    new com.google.android.gms.maps.model.MarkerOptions().
                            position(lastPoint).
                            anchor(0.5f, 1.0f).
                            rotation(bearing - map.getCameraPosition().bearing).
                            icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(arrowIcon));
            directionMarker = map.addMarker(markerOpt);
        }

        LatLngBounds bounds = null;
        try {
            // The builder throws IllegalStateException when nothing was included, so a track with
            // no points and no POIs returns null.
            bounds = boundsBuilder.build();
        } catch(IllegalStateException ex) {
            TrackUtils.discardMessage("boundsBuilder exception " + ex);
        }


        return bounds;
    }

    /**
     * Applies the first camera position once the map and view size exist, then applies the map
     * type that setMapType held back.
     */
    void fitCameraToTrack() {
        TrackUtils.noOp();
        if((map == null) || (viewWidth <= 0) || (viewHeight <= 0)) return;

        com.google.android.gms.maps.CameraUpdate update = null;
        // A restored camera takes precedence over the track bounds.
        if(cameraPosition != null) {
            update = com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition);
        } else if(trackBounds != null) {
            // Bounds are fitted into the measured view with 50dp padding on each side.
            update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(trackBounds, viewWidth, viewHeight, (int)TrackUtils.dpToPx(50));
        }

        if(update != null) {

            map.moveCamera(update);

            // Caps the zoom at 18 so a very short track or a single point is not shown at the
            // closest zoom.
            if (18 < map.getCameraPosition().zoom) map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(18.0f));

            cameraInitialized = true;

            // setMapType returns early until cameraInitialized is set, so this is the first point
            // where the type and tile overlay take effect.
            setMapType(mapType);
        }
    }

    /**
     * Clears the live position overlays, redraws the track and labels, and fits the camera if that
     * has not happened yet.
     */
    public void refreshMap() {
        TrackUtils.noOp();

        if(map == null) return;
        // Both live position overlays go; the next currentPoint broadcast recreates whichever
        // applies.
        if(pointCircle != null) {

            pointCircle.remove();
            pointCircle = null;
        }
        if(currentPointMarker != null) {

            currentPointMarker.remove();
            currentPointMarker = null;
        }
        // Bounds are taken only while none are stored, so later redraws keep the first bounds; a
        // null result from an empty track is retried on the next refresh.
        if(trackBounds == null)
            trackBounds = drawTrack();
        else
            drawTrack();

        if(cameraInitialized == false) fitCameraToTrack();
        // Labels are rebuilt after the track so each refresh reflects the current label flags and
        // text color.
        drawPointLabels();
    }

    @Override
    public void zoomOut() {
        // Zooms out one level immediately, without animation.
        if(map == null) return;

        com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.zoomOut();

        map.moveCamera(update);
    }

    /**
     * Applies a map type: built-in types map to the Maps API constants, and "osm" and "gsi" turn
     * the base map off and add a tile overlay. Afterwards the zoom is capped for that type.
     */
    public void setMapType(String mapType) {
        this.mapType = mapType;
        if(map == null) return;

        // requires the initial camera to be set
        if(cameraInitialized == false) return;

        com.google.android.gms.maps.UiSettings settings = map.getUiSettings();
        // Any earlier tile overlay is removed so switching between "osm", "gsi" and the built-in
        // types never stacks overlays.
        if(tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }

        switch (mapType) {
            case "normal":
            default:
                // Maps API constants: 1 normal, 2 satellite, 4 hybrid, 3 terrain, and 0 none for
                // the tile-based types; unknown keys are treated as normal.
                map.setMapType(1);
                settings.setIndoorLevelPickerEnabled(true);
                break;

            case "satellite":
                map.setMapType(2);
                settings.setIndoorLevelPickerEnabled(true);
                break;

            case "hybrid":
                map.setMapType(4);
                settings.setIndoorLevelPickerEnabled(true);
                break;

            case "terrain":
                map.setMapType(3);
                settings.setIndoorLevelPickerEnabled(true);
                break;

            case "osm":
                // The base map is turned off so only the tile overlay shows; the indoor level
                // picker is disabled.
                map.setMapType(0);
                settings.setIndoorLevelPickerEnabled(false);
                if(tileProvider == null)
                    tileProvider = new TileCache();
                // Both tile types share one TileCache, reconfigured with the type name and
                // 256 x 256 tiles.
                tileProvider.setup(mapType, 256, 256);
                com.google.android.gms.maps.model.TileOverlayOptions tileOpt = new com.google.android.gms.maps.model.TileOverlayOptions();
                tileOpt =
                        tileOpt.tileProvider(tileProvider).
                            zIndex(0.f).
                            fadeIn(false);
                // Tiles are drawn at zIndex 0 without fade-in, below the track lines at 100.
                tileOverlay = map.addTileOverlay(tileOpt);
                break;

            case "gsi":
                map.setMapType(0);
                settings.setIndoorLevelPickerEnabled(false);
                if(tileProvider == null)
                    tileProvider = new TileCache();
                tileProvider.setup(mapType, 256, 256);
                com.google.android.gms.maps.model.TileOverlayOptions tileOpt0 = new com.google.android.gms.maps.model.TileOverlayOptions();
                tileOpt0 =
                        tileOpt0.
                            tileProvider(tileProvider).
                            zIndex(0.f).
                            fadeIn(false);
                tileOverlay = map.addTileOverlay(tileOpt0);
                break;
        }

        // check zoom level
        float zm = zoomForMapType(mapType);
        // Zoom is capped immediately for the new type, for example from 20 down to 18 when
        // switching to "gsi".
        if(zm < map.getCameraPosition().zoom) {
            com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zm);
            map.moveCamera(update);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TrackUtils.noOp();

        // These keys match those read back in onCreate: "trackId", "mapType" and
        // "CameraPosition".
        outState.putLong("trackId", track.id);
        outState.putString("mapType", mapType);
        // The camera is saved only when the map exists; without it, a recreated fragment fits to
        // the track bounds instead.
        if(map != null) {
            outState.putParcelable("CameraPosition", map.getCameraPosition());
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        TrackUtils.noOp();

        // onStop unregisters the same receivers, so each registration here needs its match there.
        app.localBroadcastManager.registerReceiver(settingsReceiver, new IntentFilter("SettingsChanged"));
        app.localBroadcastManager.registerReceiver(currentPointReceiver, new IntentFilter("currentPoint"));
        app.localBroadcastManager.registerReceiver(poiAddedReceiver, new IntentFilter("POIAdded"));
        app.localBroadcastManager.registerReceiver(poiModifiedReceiver, new IntentFilter("POIModified"));
        app.localBroadcastManager.registerReceiver(poiDeletedReceiver, new IntentFilter("POIDeleted"));
        app.localBroadcastManager.registerReceiver(segmentAddedReceiver, new IntentFilter("SegmentAdded"));
        app.localBroadcastManager.registerReceiver(segmentModifiedReceiver, new IntentFilter("SegmentModified"));
        app.localBroadcastManager.registerReceiver(segmentDeletedReceiver, new IntentFilter("SegmentDeleted"));
        app.localBroadcastManager.registerReceiver(pointAddedReceiver, new IntentFilter("PointAdded"));
        app.localBroadcastManager.registerReceiver(pointModifiedReceiver, new IntentFilter("PointModified"));
        app.localBroadcastManager.registerReceiver(pointDeletedReceiver, new IntentFilter("PointDeleted"));

        // Redraws overlays removed by onStop; on the first start the map is usually still null, so
        // drawing waits for onMapReady.
        refreshMap();
    }

    @Override
    public void onStop() {

        super.onStop();
        TrackUtils.noOp();
        // The live accuracy circle goes here too, since clearTrackOverlays does not touch it.
        if(pointCircle != null) {

            pointCircle.remove();
            pointCircle = null;
        }

        // All overlays are removed here; refreshMap in onStart rebuilds them.
        clearTrackOverlays();
        clearInfoMarkers();

        // Unregistering stops the receivers from touching the map while the fragment is stopped.
        app.localBroadcastManager.unregisterReceiver(settingsReceiver);
        app.localBroadcastManager.unregisterReceiver(currentPointReceiver);
        app.localBroadcastManager.unregisterReceiver(poiAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(poiModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(poiDeletedReceiver);
        app.localBroadcastManager.unregisterReceiver(segmentAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(segmentModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(segmentDeletedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointAddedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointModifiedReceiver);
        app.localBroadcastManager.unregisterReceiver(pointDeletedReceiver);
    }
}
