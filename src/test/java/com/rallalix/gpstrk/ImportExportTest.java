/*
 * Two paths are checked: open hands a file to MainActivity in a VIEW or SEND intent and returns
 * the newest track if the count grew, while exportsReadBackInEveryFormat passes FileConverter
 * output straight to ImportHelper and compares fields. GPX and KML are small documents that
 * DropboxTest reuses; points and the shared pois helper read what was stored.
 */
package com.rallalix.gpstrk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** GPX, KML and KMZ: files opened with the app, and the app's own exports read back. */
public class ImportExportTest extends AppTest {
    /**
     * One waypoint and one track of two points one minute apart, at 100 and 120 m; the import
     * takes the track's name and its first point's time.
     */
    static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.0\" creator=\"t\">\n"
            + "<wpt lat=\"35.1\" lon=\"139.1\"><name>Hut</name></wpt>\n"
            + "<trk><name>Ridge</name><trkseg>\n"
            + "<trkpt lat=\"35.0\" lon=\"139.0\"><ele>100</ele><time>2020-05-01T10:00:00Z</time></trkpt>\n"
            + "<trkpt lat=\"35.01\" lon=\"139.0\"><ele>120</ele><time>2020-05-01T10:01:00Z</time></trkpt>\n"
            + "</trkseg></trk>\n</gpx>\n";
    /**
     * KML coordinates run longitude, latitude, altitude, so the line's second point has altitude
     * 412, which the test checks; the Pier placemark gives the POI.
     */
    static final String KML = "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Lake</name>\n"
            + "<Placemark><name>Pier</name><Point><coordinates>8.5,47.3</coordinates></Point></Placemark>\n"
            + "<Placemark><LineString><coordinates>\n8.5,47.3,410\n8.51,47.31,412\n8.52,47.32,415\n</coordinates></LineString></Placemark>\n"
            + "</Document></kml>\n";

    /** A file the user opens with the app, outside the temporary folder. */
    File userFile(String name, byte[] content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    Track open(File file) throws Exception {
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    /** Opens the file with MainActivity as a VIEW or SEND intent would, and returns the imported track. */
    Track open(Intent intent) throws Exception {
        int before = manager().trackCache.tracks.size();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        List<Track> tracks = manager().trackCache.tracks;
        // A failed or refused import adds no track, so the size is unchanged and null is returned.
        return tracks.size() > before ? tracks.get(tracks.size() - 1) : null;
    }

    static byte[] kmz(String kml, byte[] photo) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A KMZ is a zip whose doc.kml is the document; the photo goes in as images/0.jpg and
            // must come back as the first POI's photo.
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("images/0.jpg"));
            zip.write(photo);
        }
        return bytes.toByteArray();
    }

    List<TrackPoint> points(long trackId) {
        List<TrackPoint> list = new ArrayList<>();
        // Points from all segments are gathered in visit order, each copied; callers index them by
        // position.
        manager().database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
            @Override
            public boolean visit(Segment s) {
                manager().database.forEachPoint(s.id, new TrackDatabase.PointVisitor() {
                    @Override
                    public boolean visit(TrackPoint p) {
                        list.add(p.copy());
                        return true;
                    }
                });
                return true;
            }
        });
        return list;
    }

    @Test
    public void importsGpxKmlAndKmzOpenedWithTheApp() throws Exception {
        File gpx = userFile("ridge.gpx", GPX.getBytes(StandardCharsets.UTF_8));
        Track track = open(gpx);
        assertEquals("Ridge", track.name);
        // The track timestamp is the first trkpt's time in epoch seconds.
        assertEquals(1588327200.0, track.timestamp, 0);
        assertEquals(2, points(track.id).size());
        assertEquals("Hut", pois(track.id).get(0).name);
        assertEquals("Imported.\nridge.gpx", ShadowToast.getTextOfLatestToast());
        // Importing must leave the user's own file in place.
        assertTrue(gpx.exists());

        track = open(userFile("lake.kml", KML.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Lake", track.name);
        assertEquals(412, points(track.id).get(1).altitude, 0);

        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // A SEND intent with the file in EXTRA_STREAM is accepted too; the POI photo must match
        // images/0.jpg byte for byte.
        track = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(userFile("lake.kmz", kmz(KML, photo)))));
        assertArrayEquals(photo, pois(track.id).get(0).photo);
    }

    @Test
    public void otherFilesAreNotImported() throws Exception {
        // Neither a text file nor an XML file that is not GPX or KML is taken as a track.
        assertNull(open(userFile("notes.txt", "just text".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Unsupported file format.", ShadowToast.getTextOfLatestToast());
        assertNull(open(userFile("page.xml", "<html><body/></html>".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Unsupported file format.", ShadowToast.getTextOfLatestToast());
        // Truncated GPX and KML are recognised but fail to parse, which gives a different toast
        // naming the file, and no partial track reaches the cache.
        assertNull(open(userFile("cut.gpx", GPX.substring(0, GPX.indexOf("</trkseg>")).getBytes(StandardCharsets.UTF_8))));
        assertEquals("Failed to import cut.gpx.", ShadowToast.getTextOfLatestToast());
        assertNull(open(userFile("cut.kml", KML.substring(0, KML.indexOf("</Placemark>")).getBytes(StandardCharsets.UTF_8))));
        assertEquals("Failed to import cut.kml.", ShadowToast.getTextOfLatestToast());
    }

    /** A recorded track with what a recording leaves unknown, exported and imported again. */
    @Test
    public void exportsReadBackInEveryFormat() throws Exception {
        TrackManager m = manager();
        Track track = new Track();
        track.timestamp = 1600000000;
        // The ampersand has to survive XML escaping in every format and appear as is in the KMZ
        // file name.
        track.name = "Loop & back";
        m.database.insertTrack(track);
        Poi poi = new Poi();
        poi.trackId = track.id;
        poi.timestamp = 1600000100;
        poi.latitude = 35.5;
        poi.longitude = 139.5;
        poi.horizontalAccuracy = 4.5;
        poi.name = "Shrine";
        poi.photo = new byte[]{(byte) 0xff, (byte) 0xd8, 9};
        m.database.insertPoi(poi);
        Segment segment = new Segment();
        segment.trackId = track.id;
        m.database.insertSegment(segment);
        for (int i = 0; i < 2; i++) {
            TrackPoint p = new TrackPoint();
            p.segmentId = segment.id;
            p.timestamp = 1600000000 + 60 * i;
            // 35.25, 139.125 and 12.5 are exact in binary; the second latitude, 35.26, is compared
            // within 1e-6.
            p.latitude = 35.25 + i / 100.0;
            p.longitude = 139.125;
            p.altitude = 12.5;
            // The second point's speed is NaN and must stay NaN after every round trip, not turn
            // into 0.
            p.speed = i == 0 ? 1.25 : Double.NaN;
            p.horizontalAccuracy = 3;
            m.database.insertPoint(p);
        }
        // Under the German locale a default number format writes 35,25 for 35.25, so this catches
        // exports whose numbers follow the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            for (String format : new String[]{"gpx", "kml", "ekml", "kmz", "ekmz"}) {
                long id;
                switch (format) {
                    case "gpx":
                        // gpx, kml and ekml are turned into strings and parsed from memory; kmz
                        // and ekmz are written as files and imported.
                        id = ImportHelper.parseGpx(new ByteArrayInputStream(FileConverter.toGpxString(track.id).getBytes(StandardCharsets.UTF_8)));
                        break;
                    case "kml":
                        id = ImportHelper.parseKml(new ByteArrayInputStream(FileConverter.toKmlString(track.id, false).getBytes(StandardCharsets.UTF_8)));
                        break;
                    case "ekml":
                        id = ImportHelper.parseKml(new ByteArrayInputStream(FileConverter.toExtendedKmlString(track.id, false).getBytes(StandardCharsets.UTF_8)));
                        break;
                    default:
                        File file = format.equals("kmz") ? FileConverter.toKmzFile(track.id) : FileConverter.toExtendedKmzFile(track.id);
                        assertTrue(file.getName().endsWith("_Loop & back.kmz"));
                        id = ImportHelper.importKmz(new FileInputStream(file));
                        // Only the KMZ formats bundle the photo, so it is compared just here.
                        assertArrayEquals(format, poi.photo, pois(id).get(0).photo);
                }
                Track copy = m.database.getTrack(id);
                assertEquals(format, "Loop & back", copy.name);
                Poi poiCopy = pois(id).get(0);
                assertEquals(format, "Shrine", poiCopy.name);
                assertEquals(format, 35.5, poiCopy.latitude, 1e-6);
                assertEquals(format, 1600000100, poiCopy.timestamp, 0);
                assertEquals(format, 4.5, poiCopy.horizontalAccuracy, 1e-6);
                List<TrackPoint> points = points(id);
                assertEquals(format, 2, points.size());
                assertEquals(format, 35.26, points.get(1).latitude, 1e-6);
                assertEquals(format, 12.5, points.get(0).altitude, 1e-6);
                assertEquals(format, 1600000060, points.get(1).timestamp, 0);
                assertEquals(format, 1600000000, copy.timestamp, 0);
                assertEquals(format, 1.25, points.get(0).speed, 1e-6);
                assertTrue(format, Double.isNaN(points.get(1).speed));
            }
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
