/*
 * startHost clears static state left by the previous test, starts a GpsTrkNetServer and points the
 * app at it through a system property, then grants permissions and enables GPS. Tests act through
 * fix, sampleTrack or signIn, then call settle or settleUntil, which alternate idling the main
 * looper with running queued service intents. The pois and segments helpers and manager() read
 * back what the app stored, and call talks to the server directly.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.inapp.billing.iab.util.BillingHelper;
import com.inapp.billing.iab.util.BillingPurchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gpstrknet.GpsTrkNetServer;

/**
 * The host side of the app under Robolectric: a fresh app and GPSTrkNet replacement for each test,
 * the services the app starts run as the platform would run them, GPS fixes, and waits for the
 * background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    GpsTrkNetServer server;
    /**
     * Built on the first LocationService start and kept for the rest of the test, so later starts
     * reach the same instance.
     */
    ServiceController<LocationService> locationService;
    /**
     * Time of the latest simulated fix in epoch milliseconds; fix only moves it forward.
     */
    long fixTime;

    @Before
    public void startHost() throws Exception {
        for (Class<?> type : new Class<?>[]{TrackManager.class, LocalBroadcastManager.class}) {
            // TrackManager keeps its singleton in instance and LocalBroadcastManager in mInstance;
            // both are static, hence get and set on null.
            Field field = type.getDeclaredField(type == TrackManager.class ? "instance" : "mInstance");
            field.setAccessible(true);
            // The previous test's manager has its request queue stopped before it is dropped, so
            // its pending requests do not run into this test.
            if (field.get(null) instanceof TrackManager) ((TrackManager) field.get(null)).requestQueue.stop();
            field.set(null, null);
        }
        // FileProvider keeps the folders of the first app it served; each test has its own.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The inventory behind BillingHelper.store is static, so its purchases and skus maps are
        // emptied, or a pass bought in one test would still be owned in the next.
        for (String name : new String[]{"purchases", "skus"}) {
            Field store = com.inapp.billing.iab.util.BillingInventory.class.getDeclaredField(name);
            store.setAccessible(true);
            ((java.util.Map<?, ?>) store.get(com.inapp.billing.iab.util.BillingHelper.store)).clear();
        }
        // Port 0 leaves the choice of port to the server; the app learns the address only through
        // gpstrk.baseUrl, which is set here before anything asks for a TrackManager.
        server = GpsTrkNetServer.start(0);
        System.setProperty("gpstrk.baseUrl", server.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the GPS provider enabled, simulateLocation in fix reaches the app's location
        // listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fixTime = System.currentTimeMillis();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    TrackManager manager() {
        return TrackManager.initInstance(app);
    }

    /** Runs the main looper and the started services until the condition holds, for at most 10 s. */
    void settleUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The first idle runs main-thread work that may start services, runServices runs them,
            // and the second idle handles what they posted back before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after a full round, so even one already true costs one
            // pass through the looper and services.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and the started services for a while, for work that has no visible end. */
    void settle() throws Exception {
        // Because the condition is time alone, this always runs about 300 ms of rounds and never
        // reaches the 10 s timeout.
        long end = System.currentTimeMillis() + 300;
        settleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the services the app started: IntentServices on a worker thread, others on the main thread. */
    void runServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // getNextStartedService removes each intent as it returns it, so services started while
        // earlier ones run are picked up in the same call.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == LocationService.class) {
                // The first intent builds and creates the service; every start, the first
                // included, then goes through startCommand with flags 0 and start id 1.
                if (locationService == null) locationService = Robolectric.buildService(LocationService.class, intent).create();
                locationService.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a newly created instance, and its onHandleIntent
                // is called by reflection on a thread of its own.
                final Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                final Intent work = intent;
                Thread worker = new Thread(() -> {
                    try {
                        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, work);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                worker.start();
                // While the worker runs, the main looper is idled every 5 ms, so work it posts to
                // the main thread runs while it is still busy.
                while (worker.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    worker.join(5);
                }
            }
        }
    }

    /** A GPS fix, 11 s after the one before it and after now, with accuracy, altitude and speed. */
    void fix(double latitude, double longitude) {
        // Each fix lands 11 s after the later of the previous fix and now: with fixTime 1000 and
        // now 500 the fix gets 12000, and an immediate second fix gets 23000.
        fixTime = Math.max(fixTime, System.currentTimeMillis()) + 11000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(40);
        location.setAccuracy(5);
        location.setSpeed(1.5f);
        location.setBearing(90);
        location.setTime(fixTime);
        // Elapsed realtime moves with fixTime, so while elapsedRealtime holds still, two fixes 11
        // s apart differ there by 11,000,000,000 ns.
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime() + fixTime));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A stored track: a POI with a photo, and one segment of three points heading north. */
    long sampleTrack() {
        return sampleTrack(2, 3, 4);
    }

    /** The same track with one point heading north for each of the given speeds. */
    long sampleTrack(double... speeds) {
        TrackDatabase db = manager().database;
        Track track = new Track();
        track.timestamp = 1600000000;
        track.name = "Sample";
        db.insertTrack(track);
        Poi poi = new Poi();
        poi.trackId = track.id;
        poi.latitude = 35.0005;
        poi.longitude = 139.0;
        poi.name = "Shrine";
        poi.description = "Old gate";
        poi.photo = jpeg();
        db.insertPoi(poi);
        Segment segment = new Segment();
        segment.trackId = track.id;
        // insertSegment supplies segment.id, which each point takes as its segmentId, just as
        // insertTrack supplied track.id for the POI and segment.
        db.insertSegment(segment);
        // With the default speeds 2, 3 and 4 the points sit at latitudes 35.000, 35.001 and
        // 35.002, altitudes 10, 11 and 12, and 0, 60 and 120 s after the track timestamp; MapTest
        // relies on these numbers.
        for (int i = 0; i < speeds.length; i++) {
            TrackPoint p = new TrackPoint();
            p.segmentId = segment.id;
            p.timestamp = 1600000000 + 60 * i;
            p.latitude = 35.0 + i / 1000.0;
            p.longitude = 139.0;
            p.altitude = 10 + i;
            p.speed = speeds[i];
            db.insertPoint(p);
        }
        // The rows went straight into the database, so the track cache is reloaded for the app to
        // see the new track.
        manager().trackCache.reload();
        return track.id;
    }

    /** The track's POIs as stored. */
    java.util.List<Poi> pois(long trackId) {
        java.util.List<Poi> list = new java.util.ArrayList<>();
        manager().database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
            @Override
            public boolean visit(Poi p) {
                list.add(p.copy());
                return true;
            }
        });
        return list;
    }

    /** The track's segments as stored. */
    java.util.List<Segment> segments(long trackId) {
        java.util.List<Segment> list = new java.util.ArrayList<>();
        manager().database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
            @Override
            public boolean visit(Segment s) {
                list.add(s.copy());
                return true;
            }
        });
        return list;
    }

    /** A small JPEG image. */
    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ImageIO of the host JVM writes the image, since Robolectric runs off-device; a new
            // BufferedImage is all black, which gives a small JPEG for POI photos.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Registers a user on the GPSTrkNet replacement and stores its session as a signed-in app would. */
    void signIn() throws Exception {
        call("POST", "/users?action=registerUser", "{\"email\":\"rider@example.com\",\"password\":\"secret\",\"username\":\"rider\"}", null);
        JSONObject session = new JSONObject(call("POST", "/session", "{\"grant_type\":\"password\",\"username\":\"rider@example.com\",\"password\":\"secret\"}", null));
        manager().prefs.edit().putString("ServerAccessToken", session.getString("access_token")).commit();
    }

    /** Signs in with a pass, as the app gets one: the test's own purchase, which the app registers and consumes at launch. */
    void signInWithPass() throws Exception {
        signIn();
        // The pass goes into the shared billing inventory; the wait ends once the app has consumed
        // it, which the null lookup shows.
        BillingHelper.store.addPurchase(new BillingPurchase("order-pass", app.getPackageName(), "gpstrknet_1month", 1, 0, "t"));
        settleUntil(() -> BillingHelper.store.getPurchase("gpstrknet_1month") == null);
    }

    /** A request to the GPSTrkNet replacement with the app's token; returns the body. */
    String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Status 400 and above reads the error stream, so a failing request returns the server's
        // error body instead of throwing from getInputStream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
