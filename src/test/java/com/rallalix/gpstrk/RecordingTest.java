/*
 * Drives MainActivity through Robolectric, with the AppTest helpers reaching the test server and
 * the database, to check what the console shows and what is stored and uploaded while a track is
 * recorded. Each test builds a fresh activity with start(), clicks views through click(), which
 * settles queued work, and then feeds GPS fixes. record() is the shared path: it signs in with a
 * pass, starts recording, waits for measuringState 1 and leaves a track holding two points.
 * Assertions then read the console's TextViews, the manager's prefs and database, and the server's
 * /tracks listing, so the same track is seen from both sides.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.rallalix.gpstrkmini_android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The console: its tabs, recording from GPS fixes, resume, POIs, the track's name and the upload. */
public class RecordingTest extends AppTest {
    /** The platform geocoder, answering with one address. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setSubLocality("Chiyoda");
            address.setThoroughfare("Marunouchi");
            address.setSubThoroughfare("1");
            return Collections.singletonList(address);
        }
    }

    /**
     * Set by start() and read by click() and text(), so start() must run before either of them.
     */
    MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume so its views exist, and settle()
     * lets the work queued at launch finish before any assertion.
     */
    MainActivity start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Settling after each click lets the handler's queued or background work land before the
     * caller checks the result.
     */
    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Signs in, starts recording and records two points: the first two fixes only find the signal. */
    long record() throws Exception {
        signInWithPass();
        start();
        click(R.id.startBtn);
        // Fixes sent before measuringState turns 1 would not be recorded, so the wait must come
        // first.
        settleUntil(() -> manager().measuringState == 1);
        fix(35.6800, 139.7600);
        fix(35.6800, 139.7600);
        fix(35.6810, 139.7600);
        fix(35.6820, 139.7600);
        settle();
        // Gives -1 when no track is current.
        return manager().prefs.getLong("CurrentTrackId", -1);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the add-POI dialog and confirms it; the app stores the POI 4 s later. */
    void addPoi(String name) throws Exception {
        // The POI dialog is taken as the latest dialog shown, so it must be the last one opened.
        android.support.v7.app.AlertDialog support = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) support.findViewById(R.id.nameEdit)).setText(name);
        support.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The track id is read before the wait. The wait accepts either the cached POI list or the
        // stored one, because either shows that the delayed save has run.
        long trackId = manager().prefs.getLong("CurrentTrackId", -1);
        settleUntil(() -> manager().trackCache.pois.size() > 0 || pois(trackId).size() > 0);
    }

    @Test
    public void launchShowsConsoleAndSettingsTabs() throws Exception {
        start();
        // Two tabs: the console and the settings.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        assertTrue(activity.findViewById(R.id.startBtn).isEnabled());
        // Before any recording the duration reads zero.
        assertEquals("0:00:00", text(R.id.durationTxt));
    }

    @Test
    public void recordsFixesShowsStatsAndStops() throws Exception {
        long trackId = record();
        // Four fixes gave two points, because the first two only find the signal.
        assertEquals(2, TrackUtils.countPoisAndPoints(trackId));
        assertEquals("0.1 km", text(R.id.distanceTxt));
        assertEquals("5.4 km/h", text(R.id.speedTxt));
        assertEquals("0:00:11", text(R.id.durationTxt));
        // Start stays disabled while recording, so a second track can't begin on top of the first.
        assertFalse(activity.findViewById(R.id.startBtn).isEnabled());

        click(R.id.stopBtn);
        assertEquals(0, manager().measuringState);
        assertTrue(activity.findViewById(R.id.resumeBtn).isEnabled());
        // Stopping keeps the track current, which is what Resume later carries on with.
        assertEquals(trackId, manager().prefs.getLong("CurrentTrackId", -1));
    }

    @Test
    public void stopWithoutPointsDeletesTheTrack() throws Exception {
        signInWithPass();
        start();
        click(R.id.startBtn);
        settleUntil(() -> manager().measuringState == 1);
        long trackId = manager().prefs.getLong("CurrentTrackId", -1);
        // Starting already creates the track on the server, before any point exists.
        assertEquals(1, new JSONArray(call("GET", "/tracks", null, manager().prefs.getString("ServerAccessToken", null))).length());
        click(R.id.stopBtn);
        assertEquals(null, manager().database.getTrack(trackId));
        assertEquals(-1, manager().prefs.getLong("CurrentTrackId", -1));
        // A track with no points is removed both locally and on the server, and no track is left
        // current.
        assertEquals(0, new JSONArray(call("GET", "/tracks", null, manager().prefs.getString("ServerAccessToken", null))).length());
    }

    @Test
    public void uploadsTheRecordedTrack() throws Exception {
        record();
        click(R.id.stopBtn);
        JSONArray tracks = new JSONArray(call("GET", "/tracks", null, manager().prefs.getString("ServerAccessToken", null)));
        assertEquals(1, tracks.length());
        // Only the two recorded points are uploaded, in one segment. The second has idx 1, so idx
        // counts from 0, and its latitude is the last fix's.
        JSONArray points = tracks.getJSONObject(0).getJSONArray("segments").getJSONObject(0).getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals(35.682, points.getJSONObject(1).getDouble("latitude"), 1e-9);
        assertEquals(1, points.getJSONObject(1).getInt("idx"));
        // After the stop, the server's current_point object is empty.
        assertEquals(0, tracks.getJSONObject(0).getJSONObject("current_point").length());
    }

    @Test
    public void startWithoutAPassShowsTheServersMessage() throws Exception {
        // signIn() is used here instead of signInWithPass(). The server refuses the start, and its
        // message is shown word for word.
        signIn();
        start();
        click(R.id.startBtn);
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your GPS-Trk Net pass has expired. Buy one on the service screen to report your track.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // A fix that arrives after the refusal must neither start recording nor create a track.
        fix(35.6800, 139.7600);
        settle();
        assertEquals(0, manager().measuringState);
        assertEquals(-1, manager().prefs.getLong("CurrentTrackId", -1));
        assertEquals(0, new JSONArray(call("GET", "/tracks", null, manager().prefs.getString("ServerAccessToken", null))).length());
    }

    @Test
    public void resumeRecordsIntoANewSegment() throws Exception {
        long trackId = record();
        click(R.id.stopBtn);
        click(R.id.resumeBtn);
        settleUntil(() -> manager().measuringState == 1);
        // The fix times run ahead of the clock, so the first one already ends the 20 s window.
        fix(35.6900, 139.7600);
        fix(35.6910, 139.7600);
        settle();
        // Resume opens a second segment in the same track rather than starting a new track.
        assertEquals(2, segments(trackId).size());
        // The two points from record() plus one from the resumed run give 3.
        assertEquals(3, TrackUtils.countPoisAndPoints(trackId));
    }

    @Test
    public void addsAPoiAtTheLastFix() throws Exception {
        long trackId = record();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(R.id.stopBtn);
        // The track is stopped first, so the POI takes the last fix that was kept.
        click(R.id.poiBtn);
        addPoi("Gate");
        Poi poi = pois(trackId).get(0);
        assertEquals("Gate", poi.name);
        // 35.682 is the last fix that record() sent.
        assertEquals(35.682, poi.latitude, 1e-9);
        assertEquals(5, poi.horizontalAccuracy, 1e-9);
    }

    @Test
    public void aPoiWithoutAFixIsDroppedAndItsProgressClosed() throws Exception {
        signInWithPass();
        start();
        click(R.id.startBtn);
        settleUntil(() -> manager().measuringState == 1);
        // No fix has arrived yet, so the POI has no position.
        click(R.id.poiBtn);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Right after confirming, the progress dialog opened for the delayed save is still
        // showing.
        assertNotNull(manager().progressDialog);
        settleUntil(() -> manager().progressDialog == null);
        // Once the dialog closes, nothing has been stored for the current track.
        assertEquals(0, pois(manager().prefs.getLong("CurrentTrackId", -1)).size());
    }

    /**
     * NATIVE graphics mode lets Bitmap.compress below write real JPEG bytes, so the stored photo
     * is not empty.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPoiFromTheCameraResult() throws Exception {
        long trackId = record();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the camera intent resolves and
        // the camera button has something to start.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        cameraApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        cameraApp.activityInfo.applicationInfo.packageName = "com.example.camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        click(R.id.cameraBtn);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request must carry EXTRA_OUTPUT, the place the camera app is to write the photo.
        assertNotNull(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The console is taken as the first fragment, so this relies on the console tab coming
        // first.
        ConsoleFragment console = (ConsoleFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // A camera that saved nothing: no POI dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Request code 1 is delivered straight to the fragment, not through the activity.
        console.onActivityResult(1, Activity.RESULT_OK, null);
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The test plays the camera: it writes a 64×48 JPEG at quality 90 into console.photoFile,
        // then returns RESULT_OK through the activity for the real request.
        try (FileOutputStream out = new FileOutputStream(console.photoFile)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        settle();
        addPoi("View");
        // The photo's bytes end up in the POI, and the file is deleted afterwards.
        assertTrue(pois(trackId).get(0).photo.length > 0);
        assertFalse(console.photoFile.exists());
    }

    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void namesTheTrackFromItsFirstPoint() throws Exception {
        long trackId = record();
        // The name comes from geocoding the first point, and the same name reaches the server.
        assertEquals("Chiyoda Marunouchi 1", manager().database.getTrack(trackId).name);
        JSONObject track = new JSONArray(call("GET", "/tracks", null, manager().prefs.getString("ServerAccessToken", null))).getJSONObject(0);
        assertEquals("Chiyoda Marunouchi 1", track.getString("name"));
    }
}
