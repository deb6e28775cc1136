/*
 * Checks helpers and storage directly, without the UI. It covers TrackUtils formatting under each
 * unit setting, ISO time and KML value parsing, how TrackDatabase keeps unset values and deletes
 * whole tracks, the mapping between flat point ordinals and segment positions, and the
 * ExportService's incremental upload. Unit choices are written to the manager's prefs before each
 * formatting call reads them. The ordinal test loads the track into trackCache first, and the
 * export test follows the saved upload index through a failed run and a later successful one.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens and the upload rest on: formatting, parsing, storage, ordinals, export. */
public class RulesTest extends AppTest {
    /**
     * commit() writes synchronously, so the formatting calls that follow already read the new
     * units.
     */
    void units(String length, String altitude, String speed, String coordinate) {
        manager().prefs.edit().putString("LengthUnit", length).putString("AltitudeUnit", altitude)
                .putString("SpeedUnit", speed).putString("CoordinateUnit", coordinate).commit();
    }

    /**
     * Joins the text and the unit the way the console shows them: "12.3" and "km" become "12.3
     * km".
     */
    static String shown(FormattedValue s) {
        return s.text + " " + s.unit;
    }

    @Test
    public void formatsInTheChosenUnits() {
        // 3725 s = 1 h + 2 min + 5 s, shown as 1:02:05 with two-digit minutes and seconds.
        assertEquals("1:02:05", TrackUtils.formatDuration(3725, ""));
        units("m", "m", "km/h", "D");
        // The verbose form leaves out zero parts: 3605 s is 1 h and 5 s, with no minutes; zero
        // still shows "0 sec".
        assertEquals("1 h 5 sec", TrackUtils.formatDurationVerbose(3605, "--"));
        assertEquals("0 sec", TrackUtils.formatDurationVerbose(0, "--"));
        // 12345 m is shown to one decimal in km. 3 m/s × 3.6 = 10.8 km/h. A NaN speed shows the
        // placeholder.
        assertEquals("12.3 km", shown(TrackUtils.formatDistanceLong(12345, "--")));
        assertEquals("10.8 km/h", shown(TrackUtils.formatSpeed(3, "--")));
        assertEquals("-- km/h", shown(TrackUtils.formatSpeed(Double.NaN, "--")));
        // Decimal degrees use six decimals and a hemisphere letter; a negative longitude gets W.
        assertEquals("35.500000°N", TrackUtils.formatLatitude(35.5, ""));
        assertEquals("139.250000°W", TrackUtils.formatLongitude(-139.25, ""));

        units("ft", "ft", "min/km", "DMS");
        // 12345 m / 1609.344 ≈ 7.67, shown as 7.7 mi. 100 m / 0.3048 ≈ 328 ft. The pace is 1000 /
        // 3 ≈ 333 s per km, shown as 5:33. A zero speed has no pace, so it shows the placeholder.
        assertEquals("7.7 mi", shown(TrackUtils.formatDistanceLong(12345, "--")));
        assertEquals("328 ft", shown(TrackUtils.formatAltitude(100, "--")));
        assertEquals("5:33 min/km", shown(TrackUtils.formatSpeed(3, "--")));
        assertEquals("-- min/km", shown(TrackUtils.formatSpeed(0, "--")));
        // DMS: 0.51° × 60 = 30.6′, which gives 30′, and 0.6′ × 60 = 36.0″. The negative latitude
        // gets S.
        assertEquals("35°30′36.0″S", TrackUtils.formatLatitude(-35.51, ""));

        units("nm", "m", "kts", "DM");
        // 12345 / 1852 ≈ 6.67, shown as 6.7 nm. 3 m/s × 3600 / 1852 ≈ 5.83, shown as 5.8 kts. DM
        // turns 0.51° into 30.600′.
        assertEquals("6.7 nm", shown(TrackUtils.formatDistanceLong(12345, "--")));
        assertEquals("5.8 kts", shown(TrackUtils.formatSpeed(3, "--")));
        assertEquals("35°30.600′N", TrackUtils.formatLatitude(35.51, ""));
    }

    @Test
    public void parsesTimesAndKmlValueLines() {
        assertEquals(1588327200.0, TrackUtils.parseIsoTime("2020-05-01T10:00:00Z"), 0);
        // The +09:00 offset puts the same wall-clock time 9 h, or 32400 s, earlier.
        assertEquals(1588294800.0, TrackUtils.parseIsoTime("2020-05-01T10:00:00+09:00"), 0);
        // Unparseable and empty strings give NaN rather than throwing.
        assertTrue(Double.isNaN(TrackUtils.parseIsoTime("yesterday")));
        assertTrue(Double.isNaN(TrackUtils.parseIsoTime("")));

        // Empty fields come back as NaN, not zero, so missing values stay unknown.
        PointAttributes attrs = KmlParser.parseAttributes("2020-05-01T10:00:00Z,4.5,,,");
        assertEquals(1588327200.0, attrs.timestamp, 0);
        assertEquals(4.5, attrs.horizontalAccuracy, 0);
        assertTrue(Double.isNaN(attrs.verticalAccuracy) && Double.isNaN(attrs.speed) && Double.isNaN(attrs.course));
        // The longitude comes first, spaces around the comma are ignored, and a missing altitude
        // is NaN.
        Coordinate c = KmlParser.parseCoordinates("8.5 , 47.3");
        assertEquals(47.3, c.latitude, 0);
        assertTrue(Double.isNaN(c.altitude));
        // All four characters are escaped, the ampersand included.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", TrackUtils.escapeXml("a <b> & \"c\""));
    }

    @Test
    public void storageKeepsUnknownValuesAndDeletesWholeTracks() {
        long trackId = sampleTrack();
        TrackDatabase db = manager().database;
        Track second = new Track();
        db.insertTrack(second);
        // A new track's index is one past the existing track's.
        assertEquals(db.getTrack(trackId).index + 1, second.index);
        // A timestamp that was never set reads back as NaN.
        assertTrue(Double.isNaN(db.getTrack(second.id).timestamp));
        final TrackPoint[] first = {null};
        // The visitor keeps a copy of the point it is given and returns false, so only one point
        // is taken.
        db.forEachPoint(segments(trackId).get(0).id, 2, new TrackDatabase.PointVisitor() {
            @Override
            public boolean visit(TrackPoint p) {
                first[0] = p.copy();
                return false;
            }
        });
        assertEquals(12, first[0].altitude, 0);
        // The unset course reads back as NaN, not 0.
        assertTrue(Double.isNaN(first[0].course));

        db.deleteTrack(trackId);
        assertNull(db.getTrack(trackId));
        // Deleting the track also removes its points and POIs, and leaves the other track in
        // place.
        assertEquals(0, TrackUtils.countPoisAndPoints(trackId));
        assertTrue(db.getTrack(second.id) != null);
    }

    @Test
    public void pointOrdinalsRunAcrossSegments() {
        long trackId = sampleTrack();
        Segment segment = new Segment();
        segment.trackId = trackId;
        manager().database.insertSegment(segment);
        TrackPoint p = new TrackPoint();
        p.segmentId = segment.id;
        p.latitude = 35.01;
        p.longitude = 139.01;
        manager().database.insertPoint(p);
        // Loading puts the new segment into trackCache, which the ordinal helpers below read.
        manager().trackCache.loadCurrentTrack(trackId);

        // The sample's three points plus this one make 4. Ordinals start at 0 and run across
        // segments.
        assertEquals(4, TrackUtils.totalPointCount());
        assertEquals(3, TrackUtils.findPointOrdinal(p.sequence));
        // Ordinal 3 is point 0 of segment 1, and flatIndexOf turns that pair back into 3.
        IntPair index = TrackUtils.indexOfOrdinal(3);
        assertEquals(1, index.first);
        assertEquals(0, index.second);
        assertEquals(3, TrackUtils.flatIndexOf(index));
        assertEquals(p.sequence, TrackUtils.pointIdAtOrdinal(3));
        // Ordinal 4 is past the last point, so the result is -1.
        assertEquals(-1, TrackUtils.pointIdAtOrdinal(4));
        assertEquals(35.01, TrackUtils.pointAtOrdinal(3).latitude, 0);
    }

    void export(long trackId) throws Exception {
        // The incremental export is a service command; runServices() runs it before the checks.
        app.startService(new Intent(app, ExportService.class).putExtra("Cmd", "incrementalExport").putExtra("trackId", trackId));
        runServices();
    }

    JSONArray uploadedPoints(String token) throws Exception {
        JSONObject track = new JSONArray(call("GET", "/tracks", null, token)).getJSONObject(0);
        return track.getJSONArray("segments").getJSONObject(0).getJSONArray("points");
    }

    @Test
    public void exportSendsOnlyNewPointsAndResumesAfterAFailure() throws Exception {
        signIn();
        SharedPreferences prefs = manager().prefs;
        String token = prefs.getString("ServerAccessToken", null);
        // Cleared so that no saved upload position carries over into this track.
        manager().exporter.clearProgress();
        long trackId = sampleTrack();
        export(trackId);
        assertEquals(3, uploadedPoints(token).length());
        // After three points the saved index is 2, the last point sent.
        assertEquals(2, prefs.getInt("CurrentServerSegmentPointIdx", -1));

        Segment segment = segments(trackId).get(0);
        for (int i = 0; i < 2; i++) {
            TrackPoint p = new TrackPoint();
            p.segmentId = segment.id;
            p.latitude = 35.1 + i;
            manager().database.insertPoint(p);
        }
        // The server rejects this token, so the next export fails.
        prefs.edit().putString("ServerAccessToken", "expired").commit();
        export(trackId);
        settle();
        assertEquals("Failed to export the track. It will be tried again later.", ShadowToast.getTextOfLatestToast());
        // The failure leaves the index at 2, so the next run carries on from there.
        assertEquals(2, prefs.getInt("CurrentServerSegmentPointIdx", -1));

        prefs.edit().putString("ServerAccessToken", token).commit();
        export(trackId);
        JSONArray points = uploadedPoints(token);
        // Only the two new points are added, 3 + 2 = 5; the last has idx 4 and latitude 35.1 + 1 =
        // 36.1.
        assertEquals(5, points.length());
        assertEquals(4, points.getJSONObject(4).getInt("idx"));
        assertEquals(36.1, points.getJSONObject(4).getDouble("latitude"), 1e-9);
        // The sample track's single POI is on the server once.
        assertEquals(1, new JSONArray(call("GET", "/tracks", null, token)).getJSONObject(0).getJSONArray("pois").length());
    }
}
