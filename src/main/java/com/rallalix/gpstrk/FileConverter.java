/*
 * Turns a stored track into GPX text, plain KML text or KML that uses the gx extension namespace,
 * and can pack either KML form with the POI photos into a .kmz zip in the app's external cache
 * directory. Each exporter gets the track through the TrackManager singleton's database and
 * returns null when the id is unknown. It then walks the POIs, the segments and each segment's
 * points through visitor callbacks that append to one shared StringBuffer. Readings that are not
 * known are stored as NaN and are either left out or written as empty text. The KMZ path first
 * builds the KML with photo links, then buildZipFile writes it as doc.kml plus images/N.jpg
 * entries whose numbers must match those links.
 */
package com.rallalix.gpstrk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Has no fields; each exporter reads what it needs from the database at call time, so repeated
 * calls reflect the track's current contents.
 */
class FileConverter {

    /**
     * Returns the written .kmz file, or null when the track is missing or any write fails. The KML
     * goes in first as doc.kml, then each POI photo as images/N.jpg. N counts every POI visited,
     * with or without a photo, so it matches the img links that the KML builders produce from
     * their own per-POI count, provided both walks see the POIs in the same order.
     */
    private static File buildZipFile(long trackId, String kml) {
        Track track;
        // Mutable holder that the anonymous visitor can update, since it may only capture
        // effectively final locals; it carries the running POI index and any IOException out of
        // visit, which cannot throw a checked exception.
        class IndexCounter {
            int index;
            IOException error;
            IndexCounter() { index = 0; }
        }

        // The singleton supplies both the database and the app context whose cache directory
        // receives the archive.
        final TrackManager manager = TrackManager.getInstance();
        try {
            track = manager.database.getTrack(trackId);
            if (track == null) {
                return null;
            }

            // The file name is derived from the track, so exporting the same track again reuses
            // the same path, and FileOutputStream truncates the earlier archive.
            final File kmzFile = new File(manager.appContext.getExternalCacheDir(), TrackUtils.buildFileName(track) + ".kmz");
            final ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(kmzFile)));
            final IndexCounter counter = new IndexCounter();

            try {
                // Write the track portion into the .kmz.
                zip.putNextEntry(new ZipEntry("doc.kml"));
                // Encoding explicitly as UTF-8 matches the encoding declared in the KML prolog.
                zip.write(kml.getBytes("UTF-8"));
                zip.closeEntry();

                // Write the photos into the .kmz.
                manager.database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
                    @Override
                    public boolean visit(Poi poi) {
                        // A POI without photo bytes gets no entry but still advances the index
                        // below, which leaves gaps: photos on the first and third POI become
                        // images/0.jpg and images/2.jpg.
                        if (poi.photo != null && poi.photo.length > 0) {
                            ZipEntry ze = new ZipEntry(String.format("images/%d.jpg", counter.index));
                            try {
                                zip.putNextEntry(ze);
                                zip.write(poi.photo);
                                zip.closeEntry();
                            } catch (IOException e) {
                                // The archive is incomplete, so the whole file fails.
                                counter.error = e;
                                return false;
                            }
                        }

                        counter.index += 1;
                        return true;
                    }
                });
                // The visitor cannot throw, so the saved error is rethrown here; the finally below
                // closes the stream before the catch handles it.
                if (counter.error != null)
                    throw counter.error;
            } finally {
                // Closing writes the zip's central directory and flushes the buffered stream,
                // without which the archive would be unreadable; it also runs on the error path so
                // the file handle is released.
                zip.close();
            }

            return kmzFile;
        } catch (IOException e) {
            TrackUtils.logError("Failed to create file from track." + e);
            return null;
        }
    }

    /**
     * Used by every Point, LineString and gx:Track so altitudes are read as absolute heights
     * rather than clamped to the ground.
     */
    static String altitudeModeElement() {
        return "<altitudeMode>absolute</altitudeMode>\n";
    }

    /**
     * Renders a reading for comma- or space-separated KML lists: NaN becomes an empty string so
     * the field stays blank, anything else uses %f, which gives six decimals. Locale.US keeps the
     * decimal point a period; a comma would split one value into two list fields. Example: 12.5
     * gives "12.500000", NaN gives "".
     */
    static String formatOptionalDouble(double value) {
        if (Double.isNaN(value))
            return "";
        return String.format(Locale.US, "%f", value);
    }

    /**
     * Returns a GPX 1.0 document, or null for an unknown track id. All POIs come first as wpt
     * elements, then one trk holding the track's name, description and one trkseg per stored
     * segment. A NaN reading is left out entirely rather than written empty.
     */
    static String toGpxString(long trackId) {
        final TrackManager manager = TrackManager.getInstance();
        final Track track = manager.database.getTrack(trackId);

        if (track == null) {
            TrackUtils.discardMessage("FileConverter.GPXStringFromTrack invalid trackId=" + trackId);
            return null;
        }

        // The same buffer is appended to by the outer code and the nested visitors, so output
        // order follows call order.
        final StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n");

        // Waypoints
        manager.database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
            @Override
            public boolean visit(Poi poi) {
                // Six decimals with Locale.US keep the period as the decimal separator in the
                // attribute values.
                sb.append(String.format(Locale.US, "<wpt lat=\"%.6f\" lon=\"%.6f\">\n", poi.latitude, poi.longitude));
                if (!Double.isNaN(poi.altitude)) {
                    sb.append(String.format(Locale.US, "<ele>%f</ele>\n", poi.altitude));
                }

                if (!Double.isNaN(poi.timestamp)) {
                    sb.append("<time>").append(TrackUtils.formatIso8601(poi.timestamp, "")).append("</time>\n");
                }

                // The extensions wrapper appears only when at least one accuracy is known, so a
                // waypoint with neither gets no empty element.
                if (!Double.isNaN(poi.horizontalAccuracy) || !Double.isNaN(poi.verticalAccuracy)) {
                    sb.append("<extensions>");
                    if (!Double.isNaN(poi.horizontalAccuracy)) {
                        sb.append(String.format(Locale.US, "<hacc>%.6f</hacc>", poi.horizontalAccuracy));
                    }
                    if (!Double.isNaN(poi.verticalAccuracy)) {
                        sb.append(String.format(Locale.US, "<vacc>%.6f</vacc>", poi.verticalAccuracy));
                    }
                    sb.append("</extensions>\n");
                }

                // Names and descriptions go through escapeXml because they are element text; an
                // empty string is skipped like null.
                if (poi.name != null && poi.name.length() > 0) {
                    sb.append("<name>").append(TrackUtils.escapeXml(poi.name)).append("</name>\n");
                }

                if (poi.description != null && poi.description.length() > 0) {
                    sb.append("<desc>").append(TrackUtils.escapeXml(poi.description)).append("</desc>\n");
                }

                sb.append("</wpt>\n");
                return true;
            }
        });
        // Waypoints are finished before the trk opens, because GPX places wpt elements ahead of
        // trk.
        sb.append("<trk>\n");

        // Track name and description
        if (track.name != null && track.name.length() > 0) {
            sb.append("<name>");
            sb.append( TrackUtils.escapeXml(track.name) );
            sb.append("</name>\n");
        }
        if (track.description != null && track.description.length() > 0) {
            sb.append("<desc>");
            sb.append( TrackUtils.escapeXml(track.description) );
            sb.append("</desc>\n");
        }

        // Track segments
        manager.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
            @Override
            public boolean visit(Segment s) {
                // Each stored segment becomes one trkseg; a segment with no points yields an empty
                // trkseg.
                sb.append("<trkseg>\n");

                manager.database.forEachPoint(s.id, new TrackDatabase.PointVisitor() {
                    @Override
                    public boolean visit(TrackPoint point) {
                        sb.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\">\n", point.latitude, point.longitude));
                        if (!Double.isNaN(point.altitude)) {
                            sb.append(String.format(Locale.US, "<ele>%f</ele>\n", point.altitude));
                        }

                        if (!Double.isNaN(point.timestamp)) {
                            sb.append("<time>").append(TrackUtils.formatIso8601(point.timestamp, "")).append("</time>\n");
                        }

                        // The block is opened only if any of the four readings is known, and then
                        // holds just the known ones.
                        if (!Double.isNaN(point.horizontalAccuracy) || !Double.isNaN(point.verticalAccuracy) ||
                                !Double.isNaN(point.speed) || !Double.isNaN(point.course)) {
                            sb.append("<extensions>\n");

                            if (!Double.isNaN(point.horizontalAccuracy)) {
                                sb.append(String.format(Locale.US, "<hacc>%f</hacc>\n", point.horizontalAccuracy));
                            }
                            if (!Double.isNaN(point.verticalAccuracy)) {
                                sb.append(String.format(Locale.US, "<vacc>%f</vacc>\n", point.verticalAccuracy));
                            }
                            if (!Double.isNaN(point.speed)) {
                                sb.append(String.format(Locale.US, "<speed>%f</speed>\n", point.speed));
                            }
                            if (!Double.isNaN(point.course)) {
                                sb.append(String.format(Locale.US, "<course>%f</course>\n", point.course));
                            }

                            sb.append("</extensions>\n");
                        }
                        sb.append("</trkpt>\n");

                        return true;
                    }
                });

                sb.append("</trkseg>\n");
                return true;
            }
        });

        sb.append("</trk>\n</gpx>\n");
        return sb.toString();
    }

    /**
     * Returns plain KML, or null for an unknown track id. POIs become point Placemarks and each
     * segment its own LineString Placemark. Per-point time, accuracy, speed and course, which a
     * LineString cannot carry, go in a gpstrk:attrs block with one comma-separated line per
     * coordinate line. includePhotos adds img links for the .kmz export.
     */
    static String toKmlString(long trackId, final boolean includePhotos) {
        // Scratch state shared by the visitors: count numbers POIs for photo links, and the other
        // fields gather one segment at a time before it is written out.
        class KmlState {
            int count;
            double minTime;
            double maxTime;
            StringBuffer coords;
            StringBuffer attrs;

            KmlState()
            {
                coords = new StringBuffer();
                attrs = new StringBuffer();
                reset();
            }

            /**
             * Clears the per-segment buffers and the time range so one segment's points and times
             * do not carry into the next; it also zeroes count.
             */
            void reset()
            {
                count = 0;
                coords.delete(0, coords.length());
                attrs.delete(0, attrs.length());

                // NaN marks that no timed point has been seen yet; if it is still NaN after the
                // segment, the TimeSpan is skipped.
                minTime = Double.NaN;
                maxTime = Double.NaN;
            }
        }

        final TrackManager manager = TrackManager.getInstance();
        Track track = manager.database.getTrack(trackId);

        if (track == null) {
            TrackUtils.discardMessage("FileConverter.KMLStringFromTrack invalid trackId=" + trackId);
            return null;
        }

        final StringBuffer sb = new StringBuffer();
        final KmlState state = new KmlState();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                "<Document>\n");

        // Track name and description
        if (track.name != null && track.name.length() > 0) {
            sb.append("<name>");
            sb.append( TrackUtils.escapeXml(track.name) );
            sb.append("</name>\n");
        }
        if (track.description != null && track.description.length() > 0) {
            sb.append("<description>");
            sb.append( TrackUtils.escapeXml(track.description) );
            sb.append("</description>\n");
        }

        // Styles
        sb.append("<Style id=\"poiStyle\">\n<IconStyle><color>ff0000ff</color><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-none.png</href></Icon></IconStyle>\n</Style>\n" +
                "<Style id=\"trackStyle\">\n<LineStyle><color>ff0000ff</color><width>4</width></LineStyle>\n</Style>\n");

        // Waypoints
        manager.database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
            @Override
            public boolean visit(Poi poi) {

                // Each POI becomes a Placemark that references poiStyle and carries lon,lat or
                // lon,lat,alt coordinates.
                sb.append("<Placemark>\n");


                if (poi.name != null && poi.name.length() > 0) {
                    sb.append("<name>").append(TrackUtils.escapeXml(poi.name)).append("</name>\n");
                }

                // Photo links appear only when requested; a POI that has a photo while
                // includePhotos is false still gets a description if it has text.
                boolean havePhoto = includePhotos && poi.photo != null && poi.photo.length > 0;
                if (havePhoto || (poi.description != null && poi.description.length() > 0)) {
                    sb.append("<description><![CDATA[");
                    if (havePhoto) {
                        // state.count is the POI's position in the walk, not a count of photos,
                        // matching the index buildZipFile uses for the same POI; the third POI
                        // links images/2.jpg.
                        sb.append(String.format("<img src=\"images/%d.jpg\" /><br />", state.count));
                    }

                    // Inside CDATA the description goes in as raw text, so any HTML in it is kept,
                    // and only the section terminator needs handling.
                    if (poi.description != null && poi.description.length() > 0) {
                        // "]]>" would end the section early, so it is split across two.
                        sb.append(poi.description.replace("]]>", "]]]]><![CDATA[>"));
                    }
                    sb.append("]]></description>\n");
                }

                if (!Double.isNaN(poi.timestamp)) {
                    sb.append("<TimeStamp><when>").append(TrackUtils.formatIso8601(poi.timestamp, "")).append("</when></TimeStamp>\n");
                }
                sb.append("<styleUrl>#poiStyle</styleUrl>\n");

                // Time, horizontal and vertical accuracy on one comma-separated line; an unknown
                // accuracy leaves an empty field, so a POI with only horizontal accuracy 3 ends in
                // "3.000000,".
                sb.append(String.format("<ExtendedData xmlns:gpstrk=\"http://www.rallalix.com/gpstrk/1.0\">\n<gpstrk:attrs>%s,%s,%s</gpstrk:attrs>\n</ExtendedData>\n",
                        TrackUtils.formatIso8601(poi.timestamp, ""),
                        formatOptionalDouble(poi.horizontalAccuracy), formatOptionalDouble(poi.verticalAccuracy)));

                sb.append("<Point>\n").append(altitudeModeElement());
                // KML lists longitude before latitude; when altitude is unknown the third value is
                // dropped rather than written empty.
                if (Double.isNaN(poi.altitude))
                    sb.append(String.format("<coordinates>%s,%s</coordinates>\n",
                            formatOptionalDouble(poi.longitude), formatOptionalDouble(poi.latitude)));
                else
                    sb.append(String.format("<coordinates>%s,%s,%s</coordinates>\n",
                            formatOptionalDouble(poi.longitude), formatOptionalDouble(poi.latitude), formatOptionalDouble(poi.altitude)));
                sb.append("</Point>\n");

                sb.append("</Placemark>\n");
                // Advanced for every POI, with or without a photo, to stay in step with
                // buildZipFile's index.
                state.count += 1;

                return true;
            }
        });

        manager.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
            @Override
            public boolean visit(Segment s) {
                // Starting each segment from empty buffers keeps every LineString from repeating
                // earlier segments' points.
                state.reset();

                manager.database.forEachPoint(s.id, new TrackDatabase.PointVisitor() {
                    @Override
                    public boolean visit(TrackPoint point) {
                        if (Double.isNaN(point.altitude))
                            state.coords.append(String.format("%s,%s\n", formatOptionalDouble(point.longitude), formatOptionalDouble(point.latitude)));
                        else
                            state.coords.append(String.format("%s,%s,%s\n", formatOptionalDouble(point.longitude), formatOptionalDouble(point.latitude), formatOptionalDouble(point.altitude)));

                        // One attrs line per point, in the same order as the coordinate lines, so
                        // the nth line describes the nth coordinate. Example: horizontal accuracy
                        // 5 and speed 1.5, others NaN, give the time followed by
                        // ",5.000000,,1.500000,".
                        state.attrs.append(String.format("%s,%s,%s,%s,%s\n",
                                TrackUtils.formatIso8601(point.timestamp, ""),
                                formatOptionalDouble(point.horizontalAccuracy), formatOptionalDouble(point.verticalAccuracy),
                                formatOptionalDouble(point.speed), formatOptionalDouble(point.course)));

                        // minTime takes the first timed point and maxTime the last one visited, so
                        // the span is right when points arrive in time order; untimed points are
                        // ignored. Example: timestamps NaN, 100, 160 give begin 100 and end 160.
                        if (!Double.isNaN(point.timestamp)) {
                            if (Double.isNaN(state.minTime)) {
                                state.minTime = point.timestamp;
                            }
                            state.maxTime = point.timestamp;
                        }

                        return true;
                    }
                });

                // Every segment gets its own Placemark, even one with no points, which then has an
                // empty coordinates list.
                sb.append("<Placemark>\n");

                if (!Double.isNaN(state.minTime) && !Double.isNaN(state.maxTime)) {
                    sb.append(String.format("<TimeSpan>\n<begin>%s</begin>\n<end>%s</end>\n</TimeSpan>\n",
                            TrackUtils.formatIso8601(state.minTime, ""), TrackUtils.formatIso8601(state.maxTime, "")));
                }

                sb.append("<styleUrl>#trackStyle</styleUrl>\n" +
                        "<LineString>\n");
                sb.append(altitudeModeElement());

                sb.append("<coordinates>\n");
                sb.append(state.coords);
                sb.append("</coordinates>\n</LineString>\n");
                sb.append("<ExtendedData xmlns:gpstrk=\"http://www.rallalix.com/gpstrk/1.0\">\n<gpstrk:attrs>\n");
                sb.append(state.attrs);
                sb.append("</gpstrk:attrs>\n</ExtendedData>\n");
                sb.append("</Placemark>\n");

                return true;
            }
        });

        sb.append("</Document>\n</kml>\n");

        return sb.toString();
    }

    /**
     * Builds the KML with photo links and zips it; a missing track yields null without
     * buildZipFile being called.
     */
    static File toKmzFile(long trackId) {
        String kmlString = toKmlString(trackId, true);
        return (kmlString != null) ? buildZipFile(trackId, kmlString) : null;
    }

    /**
     * Returns KML using the gx extension namespace, or null for an unknown track id. POIs are
     * Placemarks as in toKmlString, but their accuracies use a typed Schema. All segments go into
     * one Placemark as a gx:MultiTrack with one gx:Track each, whose when, coord, angles and
     * array-value lists must each have one entry per point.
     */
    static String toExtendedKmlString(long trackId, final boolean includePhotos) {
        // Same role as KmlState: count numbers POIs for photo links, and the six buffers hold one
        // segment's parallel per-point lists.
        class ExtTrackState {
            int count;
            StringBuffer whens;
            StringBuffer coords;
            StringBuffer angles;
            StringBuffer horizAcc;
            StringBuffer vertAcc;
            StringBuffer speeds;

            ExtTrackState()
            {
                whens = new StringBuffer();
                coords = new StringBuffer();
                angles = new StringBuffer();
                horizAcc = new StringBuffer();
                vertAcc = new StringBuffer();
                speeds = new StringBuffer();
                reset();
            }

            /**
             * Empties all six lists together; gx:Track pairs entries by position, so the lists
             * must be reset as a set.
             */
            void reset()
            {
                count = 0;
                whens.delete(0, whens.length());
                coords.delete(0, coords.length());
                angles.delete(0, angles.length());
                horizAcc.delete(0, horizAcc.length());
                vertAcc.delete(0, vertAcc.length());
                speeds.delete(0, speeds.length());
            }
        }

        final TrackManager manager = TrackManager.getInstance();
        Track track = manager.database.getTrack(trackId);

        if (track == null) {
            TrackUtils.discardMessage("FileConverter.KMLExtStringFromTrack invalid trackId=" + trackId);
            return null;
        }

        final StringBuffer sb = new StringBuffer();
        final ExtTrackState state = new ExtTrackState();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n" +
                "<Document>\n");

        // Track name and description
        if (track.name != null && track.name.length() > 0) {
            sb.append( "<name>" );
            sb.append( TrackUtils.escapeXml(track.name) );
            sb.append( "</name>\n" );
        }
        if (track.description != null && track.description.length() > 0) {
            sb.append( "<description>" );
            sb.append( TrackUtils.escapeXml(track.description) );
            sb.append( "</description>\n" );
        }

        // Styles
        sb.append("<Style id=\"poiStyle\">\n" +
                "<IconStyle><color>ff0000ff</color><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-none.png</href></Icon></IconStyle>\n" +
                "</Style>\n" +
                "<Style id=\"trackStyle\">\n" +
                "<IconStyle><Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon></IconStyle>\n" +
                "<LineStyle><color>ff0000ff</color><width>4</width></LineStyle>\n" +
                "</Style>\n");
        // The field names declared here must equal the name attributes used by SimpleData and
        // SimpleArrayData below; that match is how values are tied to their display names.
        sb.append("<Schema id=\"poiSchema\">\n" +
                "<SimpleField name=\"horiz_acc\" type=\"double\"><displayName>Horiz Accuracy</displayName></SimpleField>\n" +
                "<SimpleField name=\"vert_acc\" type=\"double\"><displayName>Vert Accuracy</displayName></SimpleField>\n" +
                "</Schema>\n" +
                "<Schema id=\"trackSchema\">\n" +
                "<gx:SimpleArrayField name=\"horiz_acc\" type=\"double\"><displayName>Horiz Accuracy</displayName></gx:SimpleArrayField>\n" +
                "<gx:SimpleArrayField name=\"vert_acc\" type=\"double\"><displayName>Vert Accuracy</displayName></gx:SimpleArrayField>\n" +
                "<gx:SimpleArrayField name=\"speed\" type=\"double\"><displayName>Speed</displayName></gx:SimpleArrayField>\n" +
                "</Schema>\n");

        // POIs
        manager.database.forEachPoi(trackId, new TrackDatabase.PoiVisitor() {
            @Override
            public boolean visit(Poi poi) {

                sb.append("<Placemark>\n");

                if (poi.name != null && poi.name.length() > 0) {
                    sb.append("<name>").append(TrackUtils.escapeXml(poi.name)).append("</name>\n");
                }

                boolean havePhoto = includePhotos && poi.photo != null && poi.photo.length > 0;
                if (havePhoto || (poi.description != null && poi.description.length() > 0)) {
                    sb.append("<description><![CDATA[");
                    if (havePhoto) {
                        sb.append(String.format("<img src=\"images/%d.jpg\" /><br />", state.count));
                    }

                    if (poi.description != null && poi.description.length() > 0) {
                        // "]]>" would end the section early, so it is split across two.
                        sb.append(poi.description.replace("]]>", "]]]]><![CDATA[>"));
                    }
                    sb.append("]]></description>\n");
                }

                if (!Double.isNaN(poi.timestamp)) {
                    sb.append("<TimeStamp><when>").append(TrackUtils.formatIso8601(poi.timestamp, "")).append("</when></TimeStamp>\n");
                }
                sb.append("<styleUrl>#poiStyle</styleUrl>\n");

                // %2$s and %3$s pick the two accuracy arguments by position; an unknown accuracy
                // leaves its SimpleData empty.
                sb.append(String.format("<ExtendedData>\n<SchemaData schemaUrl=\"#poiSchema\">\n<SimpleData name=\"horiz_acc\">%2$s</SimpleData>\n<SimpleData name=\"vert_acc\">%3$s</SimpleData>\n</SchemaData>\n</ExtendedData>\n",
                        TrackUtils.formatIso8601(poi.timestamp, ""),
                        formatOptionalDouble(poi.horizontalAccuracy), formatOptionalDouble(poi.verticalAccuracy)));

                sb.append("<Point>\n").append(altitudeModeElement());
                if (Double.isNaN(poi.altitude))
                    sb.append(String.format("<coordinates>%s,%s</coordinates>\n",
                            formatOptionalDouble(poi.longitude), formatOptionalDouble(poi.latitude)));
                else
                    sb.append(String.format("<coordinates>%s,%s,%s</coordinates>\n",
                            formatOptionalDouble(poi.longitude), formatOptionalDouble(poi.latitude), formatOptionalDouble(poi.altitude)));
                sb.append("</Point>\n");

                sb.append("</Placemark>\n");
                // Counts every POI so image numbers agree with buildZipFile.
                state.count += 1;

                return true;
            }
        });

        // Opened once before the segments and closed after them, so the whole track is a single
        // Placemark whatever the segment count.
        sb.append("<Placemark>\n");
        sb.append("<styleUrl>#trackStyle</styleUrl>\n" +
                  "<gx:MultiTrack>\n");

        manager.database.forEachSegment(trackId, new TrackDatabase.SegmentVisitor() {
            @Override
            public boolean visit(Segment s) {
                // Drops the previous segment's lists before this segment's points are collected.
                state.reset();

                manager.database.forEachPoint(s.id, new TrackDatabase.PointVisitor() {
                    @Override
                    public boolean visit(TrackPoint point) {
                        // A when is written for every point, even an untimed one, so this list
                        // keeps the same length as the others.
                        state.whens.append("<when>").append(TrackUtils.formatIso8601(point.timestamp, "")).append("</when>\n");

                        // gx:coord separates values with spaces, longitude first, and leaves
                        // altitude out when it is unknown.
                        if (Double.isNaN(point.altitude)) {
                            state.coords.append("<gx:coord>");
                            state.coords.append(String.format("%s %s", formatOptionalDouble(point.longitude), formatOptionalDouble(point.latitude)));
                        } else {
                            state.coords.append("<gx:coord>");
                            state.coords.append(String.format("%s %s %s", formatOptionalDouble(point.longitude), formatOptionalDouble(point.latitude), formatOptionalDouble(point.altitude)));
                        }
                        state.coords.append("</gx:coord>\n");

                        // An unknown course still gets an empty gx:angles so the angles stay
                        // aligned with the coordinates; a known course becomes the heading with
                        // tilt and roll 0, so course 90 gives "90.000000 0 0".
                        if (Double.isNaN(point.course)) {
                            state.angles.append("<gx:angles></gx:angles>\n");
                        } else {
                            state.angles.append("<gx:angles>");
                            state.angles.append(String.format("%s 0 0", formatOptionalDouble(point.course)));
                            state.angles.append("</gx:angles>\n");
                        }

                        // Each array gets one gx:value per point, empty for NaN, which keeps index
                        // n tied to the nth coordinate.
                        state.horizAcc.append("<gx:value>").append(formatOptionalDouble(point.horizontalAccuracy)).append("</gx:value>\n");
                        state.vertAcc.append("<gx:value>").append(formatOptionalDouble(point.verticalAccuracy)).append("</gx:value>\n");
                        state.speeds.append("<gx:value>").append(formatOptionalDouble(point.speed)).append("</gx:value>\n");

                        return true;
                    }
                });

                // The gx:Track content follows a fixed order: altitudeMode, then all whens, coords
                // and angles, then the ExtendedData arrays.
                sb.append("<gx:Track>\n");
                sb.append(altitudeModeElement());
                sb.append(state.whens);
                sb.append(state.coords);
                sb.append(state.angles);
                sb.append("<ExtendedData>\n<SchemaData schemaUrl=\"#trackSchema\">\n" +
                        "<gx:SimpleArrayData name=\"horiz_acc\">\n");
                sb.append(state.horizAcc);
                sb.append("</gx:SimpleArrayData>\n" +
                        "<gx:SimpleArrayData name=\"vert_acc\">\n");
                sb.append(state.vertAcc);
                sb.append("</gx:SimpleArrayData>\n" +
                        "<gx:SimpleArrayData name=\"speed\">\n");
                sb.append(state.speeds);
                sb.append("</gx:SimpleArrayData>\n" +
                        "</SchemaData>\n</ExtendedData>\n");
                sb.append("</gx:Track>\n");

                return true;
            }
        });

        // Closes the MultiTrack and the single Placemark opened before the segment walk, then the
        // document.
        sb.append(
                "</gx:MultiTrack>\n" +
                "</Placemark>\n" +
                "</Document>\n</kml>\n");

        return sb.toString();
    }

    /**
     * Same as toKmzFile but with the gx-extended KML as doc.kml; the photo numbering is the same.
     */
    static File toExtendedKmzFile(long trackId) {
        String kmlString = toExtendedKmlString(trackId, true);
        return (kmlString != null) ? buildZipFile(trackId, kmlString) : null;
    }
}
