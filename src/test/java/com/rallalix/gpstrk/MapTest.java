/*
 * open builds a MapActivity for a track, usually sampleTrack's three points, settles, and finds
 * the TrackMapFragment by tag; tests then read the fragment's polylines, markers and camera and
 * the activity's views and playback fields. Tile tests start a TileServer and route HTTP through
 * it as a proxy, which stopTiles undoes.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.rallalix.gpstrkmini_android.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

import tiles.TileServer;

/** The map screen: the track drawn, playback and stepping, the chart, its settings and sharing. */
public class MapTest extends AppTest {
    ActivityController<MapActivity> controller;
    MapActivity activity;
    TrackMapFragment map;
    TileServer tiles;

    void open() throws Exception {
        open(sampleTrack());
    }

    void open(long trackId) throws Exception {
        controller = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("trackId", trackId)).setup();
        activity = controller.get();
        settle();
        map = (TrackMapFragment) activity.getSupportFragmentManager().findFragmentByTag("MapFragmentTag");
    }

    @After
    public void stopTiles() {
        if (tiles != null) {
            tiles.stop();
            // The proxy properties are cleared with the server, or later HTTP from the same JVM
            // would still be sent to it.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    void press(int id) throws Exception {
        View button = activity.findViewById(id);
        // A down and an up touch event go through dispatchTouchEvent rather than performClick,
        // then the screen settles.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    /** Picks a choice in the map settings dialog, through the dialog's own view. */
    View settingsDialog() throws Exception {
        activity.findViewById(R.id.settingsBtn).performClick();
        settle();
        // The dialog's toolbar is found first and its root view returned, so the caller can find
        // any control in the dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.toolbar).getRootView();
    }

    @Test
    public void drawsTheTrackWithItsPoiAndFitsTheCamera() throws Exception {
        open();
        assertTrue(map.cameraInitialized);
        // Coloured by speed, 2, 3 and 4 m/s fall in the low, middle and high thirds.
        assertEquals(3, map.polylines.size());
        assertEquals(0xff00cc00, map.polylines.get(0).getColor());
        assertEquals(android.graphics.Color.YELLOW, map.polylines.get(1).getColor());
        assertEquals(android.graphics.Color.RED, map.polylines.get(2).getColor());
        // The last polyline joins two points.
        assertEquals(2, map.polylines.get(2).getPoints().size());
        assertEquals(1, map.poiMarkers.size());
        assertNotNull(map.startMarker);
        assertNotNull(map.directionMarker);
        // The points head north, so the direction marker's rotation is 0.
        assertEquals(0, map.directionMarker.getRotation(), 1e-3);
        // The camera centres on 35.001, midway between the first and last latitudes.
        assertEquals(35.001, map.map.getCameraPosition().target.latitude, 1e-4);
        // From the first point to the third is 120 s, shown as 0:02:00.
        assertEquals("0:02:00", ((TextView) activity.findViewById(R.id.durationTxt)).getText().toString());
    }

    /** The top speed band starts below the highest one percent of the values, wherever it lies. */
    @Test
    public void colourBandsLeaveOutTheHighestPercent() throws Exception {
        double[] speeds = new double[50];
        speeds[0] = 30;
        speeds[1] = 3;
        open(sampleTrack(speeds));
        // 30 is the top percent, so 3 is high too.
        assertEquals(android.graphics.Color.RED, map.polylines.get(0).getColor());
        // The first polyline, from the point at speed 30 to the one at 3, holds two points; the
        // other 48 speeds are 0.
        assertEquals(2, map.polylines.get(0).getPoints().size());
    }

    @Test
    public void playsBackEveryPointAndEnds() throws Exception {
        open();
        activity.findViewById(R.id.playBtn).performClick();
        assertNotNull(activity.playbackTimer);
        // Leaving the screen stops the playback; back on it, Play starts it again.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playBtn).getVisibility());
        activity.findViewById(R.id.playBtn).performClick();
        settleUntil(() -> activity.playbackTimer == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playBtn).getVisibility());
        // At the end playbackIndex is 3, one past the last of the three points, and no marker
        // stays selected.
        assertEquals(3, activity.playbackIndex);
        assertNull(map.selectedMarker);
    }

    @Test
    public void chartSelectionAndPrevNextStepThroughPoints() throws Exception {
        open();
        CombinedChart chart = activity.findViewById(R.id.chart);
        // Three bar entries, one per point; the line entry at index 2 is 12, the third point's
        // altitude (10 + 2).
        assertEquals(3, chart.getData().getBarData().getDataSets().get(0).getEntries().size());
        assertEquals(12, chart.getData().getLineData().getDataSets().get(0).getEntries().get(2).getY(), 1e-3);
        // Highlighting x 1 in the first data set selects the second point; marker titles count
        // from 1 while playbackIndex counts from 0.
        chart.highlightValue(1, 0);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextBtn).getVisibility());
        assertTrue(map.selectedMarker.getTitle().startsWith("2   "));
        press(R.id.nextBtn);
        assertTrue(map.selectedMarker.getTitle().startsWith("3   "));
        press(R.id.prevBtn);
        // Two presses back from the third point reach the first.
        press(R.id.prevBtn);
        assertEquals(0, activity.playbackIndex);
        assertTrue(map.selectedMarker.getTitle().startsWith("1   "));
    }

    @Test
    public void settingsChangeTheMapTypeTrackColourAndChart() throws Exception {
        tiles = TileServer.start(0);
        // Tile requests then go through the local TileServer as a proxy.
        tiles.useProxy();
        open();
        View dialog = settingsDialog();
        dialog.findViewById(R.id.osmBtn).performClick();
        dialog.findViewById(R.id.noColorBtn).performClick();
        dialog.findViewById(R.id.chartBtn).performClick();
        settle();
        assertEquals("osm", manager().prefs.getString("MapType", ""));
        // With osm chosen the Google base map type is 0, MAP_TYPE_NONE, and the tiles come from a
        // tile overlay instead.
        assertEquals(0, map.map.getMapType());
        assertNotNull(map.tileOverlay);
        assertEquals("none", manager().prefs.getString("MapTrackColor", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.chart).getVisibility());

        View view = map.getView();
        // Drawing the map view onto a bitmap makes the overlay request tiles, which land in the
        // cache folder with the osm_ prefix.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        File cache = new File(app.getCacheDir(), "tiles");
        settleUntil(() -> cache.list().length > 0);
        assertTrue(cache.list()[0].startsWith("osm_"));
        assertTrue(tiles.served.get() > 0);
    }

    @Test
    public void tileCacheTrimsTheOldestTilesPastItsSize() throws Exception {
        tiles = TileServer.start(0);
        tiles.useProxy();
        // The cache limit is set to 3, and four old tiles are planted below.
        manager().prefs.edit().putInt("MapCacheSize", 3).commit();
        TileCache cache = new TileCache();
        cache.setup("gsi", 256, 256);
        for (int i = 0; i < 4; i++) {
            File old = new File(cache.cacheDir, "gsi_10_" + i + "_0");
            old.createNewFile();
            // 400L keeps the product in long: 400 days is 34,560,000,000 ms, past the int range.
            old.setLastModified(System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000);
        }
        assertTrue(cache.getTile(900, 400, 10).data.length > 100);
        settleUntil(() -> !cache.cleaning && cache.cacheDir.listFiles().length == 1);
        // getTile(900, 400, 10) is stored as gsi_10_900_400, the last argument first; after
        // cleaning it is the only file left.
        assertTrue(new File(cache.cacheDir, "gsi_10_900_400").exists());
        assertEquals(1, tiles.served.get());
        cache.getTile(900, 400, 10);
        // The second request for the same tile is answered from the cache, so served stays 1.
        assertEquals(1, tiles.served.get());
    }

    @Test
    public void sharesASnapshotOfTheMap() throws Exception {
        open();
        View dialog = settingsDialog();
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share sits on the dialog toolbar's menu; the snapshot arrives as a PNG behind a content
        // URI that must be readable.
        settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/png", share.getType());
        try (InputStream in = app.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(in.read() >= 0);
        }
    }
}
