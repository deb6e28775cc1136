/*
 * Imports one KML document into the track database. A pull parser walks the XML, and the element
 * readers each start on their element's start tag and return with the cursor on its end tag, so
 * every caller can keep looping at its own level. parse opens a database transaction and readKml
 * finds each Document. readDocument inserts a Track and hands each Placemark to readPlacemark,
 * which builds a POI, a LineString segment or gx:Track segments. The fields track, poi, segment
 * and points carry the objects being built between these methods, and readPlacemark clears poi,
 * segment and points at each Placemark end. ExtendedData readers fill attributes into whichever of
 * these objects already exist, so the result depends on the order of elements in the file.
 */
package com.rallalix.gpstrk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// reader for track in KML format

class KmlParser {

    /**
     * Passed to require() so that only the event type and the name are checked. With namespace
     * processing switched off, prefixed names such as "gx:Track" are matched as plain strings.
     */
    static private final String NO_NAMESPACE = null;

    /**
     * Gives access to the database used for all inserts, updates and deletes here, and to the
     * track cache that receives each completed track.
     */
    TrackManager manager = TrackManager.getInstance();

    /**
     * The parser's cursor position is the state that all read methods share, so one KmlParser
     * reads one document at a time.
     */
    XmlPullParser parser = Xml.newPullParser();

    /**
     * Track of the Document being read. POIs and segments take track.id from it, and the gx:Track
     * and attrs readers may set its timestamp.
     */
    Track track;
    /**
     * POI of the current Placemark. It is created on the first name, description, TimeStamp or
     * Point child, and it is null between Placemarks.
     */
    Poi poi;
    /**
     * Segment of the most recent LineString or gx:Track in the current Placemark; points holds
     * that segment's points in file order.
     */
    Segment segment;
    ArrayList<TrackPoint> points;

    /**
     * Per gx:Track counters of the when, gx:coord and gx:angles elements read so far, minus one.
     * Each list fills points by position, so the n-th when, the n-th coord and the n-th angles end
     * up on the same point.
     */
    int timeIndex, coordIndex, angleIndex;

    // whether the kml element declares the gx namespace
    boolean gxNamespace;

    /**
     * Splits on commas with any surrounding whitespace and reads KML's longitude, latitude,
     * altitude order. For "8.5, 47.3,410" the parts are "8.5", "47.3" and "410", giving longitude
     * 8.5, latitude 47.3 and altitude 410. With only two parts, altitude stays as a new Coordinate
     * has it.
     */
    static Coordinate parseCoordinates(String text) {
        Coordinate c = new Coordinate();
        String[] strCoords = text.split("\\s*,\\s*");
        if (1 <= strCoords.length)
            c.longitude = TrackUtils.parseDoubleOrNaN(strCoords[0]);
        if (2 <= strCoords.length)
            c.latitude = TrackUtils.parseDoubleOrNaN(strCoords[1]);
        if (3 <= strCoords.length)
            c.altitude = TrackUtils.parseDoubleOrNaN(strCoords[2]);
        return c;
    }

    /**
     * Field order is timestamp, horizontal accuracy, vertical accuracy, speed, course. Missing
     * trailing fields, such as speed and course on a line with three fields, keep the
     * PointAttributes defaults of NaN.
     */
    static PointAttributes parseAttributes(String text) {
        PointAttributes c = new PointAttributes();
        // String.split drops trailing empty strings, so "a,b,," gives two parts. An empty interior
        // field, as in "a,,c", is still passed on as an empty string.
        String[] parts = text.split("\\s*,\\s*");
        if (1 <= parts.length)
            c.timestamp = TrackUtils.parseIsoTime(parts[0]);
        if (2 <= parts.length)
            c.horizontalAccuracy = TrackUtils.parseDoubleOrNaN(parts[1]);
        if (3 <= parts.length)
            c.verticalAccuracy = TrackUtils.parseDoubleOrNaN(parts[2]);
        if (4 <= parts.length)
            c.speed = TrackUtils.parseDoubleOrNaN(parts[3]);
        if (5 <= parts.length)
            c.course = TrackUtils.parseDoubleOrNaN(parts[4]);
        return c;
    }

    // descriptions may contain an image followed by a line break
    // these are not supported and are just stripped off
    // returns null for a missing or empty description
    static String stripHtml(String description) {

        if (description != null && description.length() > 0) {
            // Removes an image tag, any whitespace, then a self-closed line break. For "<img
            // src='a'> <br/>Trail head" the result is "Trail head".
            return description.replaceAll("<img.*>\\s*<br.*/>", "");
        }
        return null;
    }

    KmlParser() throws XmlPullParserException {
        // With namespace processing off, getName() returns prefixed names like "gx:Track" and
        // xmlns declarations are ordinary attributes. readKml and the element switches compare
        // against exactly these forms.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    }

    // returns -1 on error, track-id otherwise
    long parse(InputStream in) throws IOException, XmlPullParserException {

        // (we modify the database so care about errors...)
        manager.database.database.beginTransaction();
        // The transaction is marked successful only when readKml returns a non-negative id. On -1
        // or any exception, endTransaction in the finally block closes it without that mark, so
        // partial inserts are not kept.
        try {
            // A null encoding lets the parser determine the input encoding itself.
            parser.setInput(in, null);
            // Skips the prolog and whitespace to the first start tag, which readKml then requires
            // to be <kml>.
            parser.nextTag();
            TrackUtils.discardMessage(describeEvent());

            long trackId = readKml();
            if (trackId >= 0)
                manager.database.database.setTransactionSuccessful();
            return trackId;

        } finally {
            manager.database.database.endTransaction();
        }

    }

    /**
     * Text form of the current event, e.g. "<Placemark>", "</Placemark>" or quoted text. Other
     * event types give the numeric type and the name. Every read loop calls it after next(), so
     * the end of a cut-off document throws here instead of leaving a loop waiting for its end tag.
     */
    String describeEvent() throws XmlPullParserException {
        String buffer;
        switch (parser.getEventType()) {
            case XmlPullParser.END_DOCUMENT:
                throw new XmlPullParserException("Unexpected end of document");
            case XmlPullParser.START_TAG:
                buffer = String.format("<%s>", parser.getName());
                break;
            case XmlPullParser.END_TAG:
                buffer = String.format("</%s>", parser.getName());
                break;
            case XmlPullParser.TEXT:
                buffer = String.format("\"%s\"", parser.getText());
                break;
            default:
                buffer = String.format("%d %s", parser.getEventType(), parser.getName());
                break;
        }
        return buffer;
    }

    /**
     * Consumes the current element and all its descendants by counting start and end tags, leaving
     * the cursor on its end tag. For <a><b/></a> starting at <a>, depth is 1; <b> makes it 2, the
     * empty tag's end event 1, and </a> 0. It throws IllegalStateException when not called on a
     * start tag.
     */
    void skipElement() throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // assumes text is expected
    // cursor must be on opening tag
    // reads text and returns to closing tag
    // return NULL if no text element is found
    String readText() throws IOException, XmlPullParserException {

        parser.next(); // text or end-tag
        TrackUtils.discardMessage(describeEvent());
        // On an empty element the next event is already its end tag, so null comes back with the
        // cursor where callers expect it.
        if (parser.getEventType() == XmlPullParser.TEXT) {
            String text = parser.getText();
            parser.nextTag(); // end-tag
            TrackUtils.discardMessage(describeEvent());
            return text;
        } else {
            return null;
        }

    }

    /**
     * Same cursor handling as readText, but parses the text. An empty element gives NaN.
     */
    double readDouble() throws IOException, XmlPullParserException {

        double x = Double.NaN;

        parser.next(); // text or end-tag
        TrackUtils.discardMessage(describeEvent());
        if (parser.getEventType() == XmlPullParser.TEXT) {
            x = TrackUtils.parseDoubleOrNaN(parser.getText());
            parser.nextTag(); // end-tag
            TrackUtils.discardMessage(describeEvent());
        }

        return x;
    }

    /**
     * Returns a fresh Coordinate when the element is empty, otherwise parseCoordinates of its
     * text, with the cursor on the end tag in both cases.
     */
    Coordinate readCoordinate() throws IOException, XmlPullParserException {

        Coordinate coord = new Coordinate();

        parser.next(); // text or end-tag
        TrackUtils.discardMessage(describeEvent());
        if (parser.getEventType() == XmlPullParser.TEXT) {
            coord = parseCoordinates(parser.getText());
            parser.nextTag(); // end-tag
            TrackUtils.discardMessage(describeEvent());
        }

        return coord;
    }

    /**
     * gx:coord uses the same longitude, latitude, altitude order as coordinates, so "8.5 47.3 410"
     * gives longitude 8.5, latitude 47.3 and altitude 410.
     */
    Coordinate readGxCoord() throws IOException, XmlPullParserException {
        Coordinate c = new Coordinate();
        parser.next(); // text or end-tag
        TrackUtils.discardMessage(describeEvent());
        if (parser.getEventType() == XmlPullParser.TEXT) {
            // (can't use parseCoordinates(), white-space-separated instead of comma-separated)
            String text = parser.getText();
            String[] strCoords = text.split("\\s+");
            if (1 <= strCoords.length)
                c.longitude = TrackUtils.parseDoubleOrNaN(strCoords[0]);
            if (2 <= strCoords.length)
                c.latitude = TrackUtils.parseDoubleOrNaN(strCoords[1]);
            if (3 <= strCoords.length)
                c.altitude = TrackUtils.parseDoubleOrNaN(strCoords[2]);
            parser.nextTag(); // end-tag
            TrackUtils.discardMessage(describeEvent());
        }
        return c;
    }

    /**
     * Reads heading, tilt and roll from space-separated gx:angles text. readTrack keeps only the
     * heading, as the point's course.
     */
    Coordinates readGxAngles() throws IOException, XmlPullParserException {
        Coordinates c = new Coordinates();
        parser.next(); // text or end-tag
        TrackUtils.discardMessage(describeEvent());
        if (parser.getEventType() == XmlPullParser.TEXT) {
            String text = parser.getText();
            String[] strCoords = text.split("\\s+");
            if (1 <= strCoords.length)
                c.heading = TrackUtils.parseDoubleOrNaN(strCoords[0]);
            if (2 <= strCoords.length)
                c.tilt = TrackUtils.parseDoubleOrNaN(strCoords[1]);
            if (3 <= strCoords.length)
                c.roll = TrackUtils.parseDoubleOrNaN(strCoords[2]);
            parser.nextTag(); // end-tag
            TrackUtils.discardMessage(describeEvent());
        }
        return c;
    }

    // parse KML-element
    // return track-id or -1 on error
    long readKml() throws IOException, XmlPullParserException {

        // Stays -1 when no Document is present. With several Documents each one is imported, and
        // the id of the last one is returned.
        long trackId = -1;
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "kml");

        // check for gx-namespace definition
        String gxns = parser.getAttributeValue(null, "xmlns:gx");
        // Exact string comparison, so a missing or different URI leaves gxNamespace false.
        gxNamespace = (gxns != null && gxns.equals("http://www.google.com/kml/ext/2.2"));

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "Document":
                            trackId = readDocument();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                // The only end tag reached at this level is </kml>, because child elements are
                // consumed by their own readers.
                case XmlPullParser.END_TAG:
                    return trackId;
                default:
                    break;
            }
        }
    }

    /**
     * The track is inserted before its content is read so that track.id exists for POIs and
     * segments. It is updated at </Document> with the name, description and timestamp gathered
     * while reading.
     */
    long readDocument() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Document");

        // A new Track per Document. readPlacemark and its helpers take track.id and update the
        // timestamp through this field.
        track = new Track();

        try {

            // insert track into database
            if (!manager.database.insertTrack(track))
                throw new IOException();

            readLoop:
            for (;;) {
                parser.next();
                TrackUtils.discardMessage(describeEvent());
                switch (parser.getEventType()) {

                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case "name":
                                // Document-level name and description belong to the track; those
                                // inside a Placemark go to its POI instead.
                                track.name = readText();
                                break;
                            case "description":
                                track.description = readText();
                                break;
                            case "Placemark":
                                readPlacemark();
                                break;
                            default:
                                skipElement();
                                break;
                        }
                        break;

                    // The only end tag reached here is </Document>. The flag bit is set before
                    // updateTrack writes the name, description and timestamp gathered while
                    // reading. A false result throws into the catch below, which removes the track
                    // again.
                    case XmlPullParser.END_TAG:
                        // flag track and save to database
                        track.flags |= 0x10;
                        TrackUtils.discardMessage(track.toJson().toString());
                        if (!manager.database.updateTrack(track, false))
                            throw new IOException();
                        break readLoop;
                    default:
                        break;
                }
            }

        }
        catch (Exception ex) {
            // delete partly imported track from database
            if (track.id > 0)
                manager.database.deleteTrack(track.id);
            // After cleanup the original exception propagates, so parse ends its transaction
            // without marking it successful.
            throw ex;
        }

        // Only completed Documents reach the cache; any exception above skips this line.
        manager.trackCache.addTrack(track);

        return (track == null) ? -1 : track.id;
    }

    void readPlacemark() throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Placemark");
        // Set by a LineString so that its buffered points are inserted at </Placemark>. gx:Track
        // inserts its own points and does not set this flag.
        boolean hasLineString = false;

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        // Any of these four children creates the POI on demand, so a Placemark
                        // holding only a LineString or gx:Track produces no POI.
                        case "name":
                            if (poi == null)
                                poi = new Poi();
                            poi.name = readText();
                            break;
                        case "description":
                            if (poi == null)
                                poi = new Poi();
                            poi.description = stripHtml(readText());
                            break;
                        case "TimeStamp":
                            if (poi == null)
                                poi = new Poi();
                            readTimeStamp();
                            break;
                        case "Point":
                            if (poi == null)
                                poi = new Poi();
                            readPoint();
                            break;
                        // ExtendedData applies to whatever poi, segment and points exist when it
                        // is reached, so its position among the children decides what it fills.
                        case "ExtendedData":
                            readExtendedData();
                            break;
                        case "LineString":
                            hasLineString = true;
                            readLineString();
                            break;
                        case "gx:MultiTrack":
                            readMultiTrack();
                            break;
                        case "gx:Track":
                            readTrack();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:

                    // POIs and line-string points are stored as separate objects
                    if (poi != null && !Double.isNaN(poi.latitude) && !Double.isNaN(poi.longitude)) {
                        poi.trackId = track.id;
                        if (!manager.database.insertPoi(poi))
                            throw new IOException();
                    }
                    // LineString points are not filtered for NaN positions, unlike gx:Track
                    // points; each buffered point is inserted.
                    if (hasLineString && segment != null && points != null) {
                        for (TrackPoint point : points)
                            if (!manager.database.insertPoint(point))
                                throw new IOException();
                    }
                    // Clearing these keeps the next Placemark from writing into, or inserting
                    // again, this Placemark's objects.
                    poi = null;
                    segment = null;
                    points = null;
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Sets poi.timestamp from the <when> child and skips other children. It expects poi to exist,
     * which readPlacemark ensures before calling.
     */
    void readTimeStamp() throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "TimeStamp");

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "when":
                            poi.timestamp = TrackUtils.parseIsoTime(readText());
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Copies latitude, longitude and altitude from <coordinates> into poi, which readPlacemark
     * creates before calling. An empty coordinates element copies a new Coordinate's values.
     */
    void readPoint() throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Point");

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "coordinates":
                            Coordinate coord = readCoordinate();
                            poi.latitude = coord.latitude;
                            poi.longitude = coord.longitude;
                            poi.altitude = coord.altitude;
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * The segment is inserted before its points are read. Each point takes segment.id as it
     * stands after insertSegment.
     */
    void readLineString() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "LineString");

        // Replaces any segment and points left from an earlier LineString or gx:Track in the same
        // Placemark.
        segment = new Segment();
        segment.trackId = track.id;
        points = new ArrayList<TrackPoint>();

        // save segment to database
        if (!manager.database.insertSegment(segment))
            throw new IOException();

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "coordinates":
                            String strText = readText();
                            // An empty coordinates element gives no points.
                            if (strText == null)
                                break;
                            // Splits on newlines, absorbing the whitespace before each one, and
                            // skips empty lines. For example, "8.5,47.3,410\n8.6,47.4,411" yields
                            // two points in file order.
                            String[] strCoords = strText.split("\\s*\\n");
                            for (String strCoord : strCoords) {
                                if (strCoord != null && strCoord.length() > 0) {
                                    Coordinate coord = parseCoordinates(strCoord);
                                    TrackPoint point = new TrackPoint();
                                    point.segmentId = segment.id;
                                    point.latitude = coord.latitude;
                                    point.longitude = coord.longitude;
                                    point.altitude = coord.altitude;
                                    points.add(point);
                                }
                            }
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // (note, that points were aggregated, but are not inserted to database yet)
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Each gx:Track child is read by readTrack, which creates and stores its own segment, so one
     * MultiTrack gives one segment per track.
     */
    void readMultiTrack() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "gx:MultiTrack");

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "gx:Track":
                            readTrack();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    return;
                default:
                    break;
            }
        }
    }

    void readTrack() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "gx:Track");

        // A new segment per gx:Track, inserted before its children are read so that each point can
        // take segment.id.
        segment = new Segment();
        segment.trackId = track.id;
        points = new ArrayList<TrackPoint>();
        // The counters restart so that element lists are matched by position within this gx:Track
        // only.
        timeIndex = coordIndex = angleIndex = -1;

        // save segment to database
        if (!manager.database.insertSegment(segment))
            throw new IOException();

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "when":
                            TrackPoint point;
                            // The n-th <when> fills points[n], creating that point if no coord or
                            // angles has yet. For example, with two when followed by two gx:coord,
                            // the whens create points 0 and 1 and the coords fill them.
                            if (++timeIndex < points.size()) {
                                point = points.get(timeIndex);
                            } else {
                                point = new TrackPoint();
                                point.segmentId = segment.id;
                                points.add(point);
                            }
                            double when = TrackUtils.parseIsoTime(readText());
                            // An unparsable time leaves the point's timestamp unchanged. The first
                            // valid time in the Document sets track.timestamp, and later segments
                            // never change it.
                            if (!Double.isNaN(when)) {
                                if (Double.isNaN(track.timestamp))
                                    track.timestamp = when;
                                point.timestamp = when;
                            }
                            break;
                        case "gx:coord":
                            // Same positional matching as when. If coords outnumber whens, the
                            // extra points get a position but no timestamp.
                            ++coordIndex;
                            if (coordIndex < points.size()) {
                                point = points.get(coordIndex);
                            } else {
                                point = new TrackPoint();
                                point.segmentId = segment.id;
                                points.add(point);
                            }
                            Coordinate coord = readGxCoord();
                            point.latitude = coord.latitude;
                            point.longitude = coord.longitude;
                            point.altitude = coord.altitude;
                            break;
                        case "gx:angles":
                            ++angleIndex;
                            if (angleIndex < points.size()) {
                                point = points.get(angleIndex);
                            } else {
                                point = new TrackPoint();
                                point.segmentId = segment.id;
                                points.add(point);
                            }
                            // Only the heading is kept, stored as course; tilt and roll are
                            // dropped.
                            point.course = readGxAngles().heading;
                            break;
                        // ExtendedData here sees this gx:Track's segment and points, so attrs
                        // lines and SimpleArrayData values are matched to its points by index
                        // before the points are stored.
                        case "ExtendedData":
                            readExtendedData();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                // </gx:Track>. Points are inserted only now, after all parallel lists and
                // ExtendedData have been merged into them.
                case XmlPullParser.END_TAG:
                    // save segment to database
                    TrackUtils.discardMessage(segment.toJSONObject().toString());
                    if (!manager.database.updateSegment(segment))
                        throw new IOException();

                    // save points with a position to database
                    for (TrackPoint tp : points) {
                        TrackUtils.discardMessage(tp.toJSONObject().toString());
                        // Points with a NaN latitude or longitude are left out, while the segment
                        // row stays in the database.
                        if (!Double.isNaN(tp.latitude) && !Double.isNaN(tp.longitude)) {
                            if (!manager.database.insertPoint(tp))
                                throw new IOException();
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    void readExtendedData() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "ExtendedData");

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "gpstrk:attrs":
                            String strAttrs = readText();
                            // An empty attrs element sets nothing.
                            if (strAttrs == null)
                                break;
                            // For a POI, parseAttributes runs on the whole text, so it takes the
                            // first three comma-separated fields. For a one-line attrs element
                            // these are that line's timestamp and accuracies.
                            if (poi != null) {
                                PointAttributes attrs = parseAttributes(strAttrs);
                                poi.timestamp = attrs.timestamp;
                                poi.horizontalAccuracy = attrs.horizontalAccuracy;
                                poi.verticalAccuracy = attrs.verticalAccuracy;
                            }
                            if (segment != null && points != null) {
                                // set point attributes
                                String[] lines = strAttrs.split("\\s*\\n");
                                int index = -1;
                                for (String line : lines) {
                                    if (line == null || line.length() == 0)
                                        continue;
                                    PointAttributes c = parseAttributes(line);
                                    // Lines past the segment's last point are ignored.
                                    TrackPoint point = ++index < points.size() ? points.get(index) : null;
                                    if (point != null) {
                                        point.timestamp = c.timestamp;
                                        point.horizontalAccuracy = c.horizontalAccuracy;
                                        point.verticalAccuracy = c.verticalAccuracy;
                                        point.speed = c.speed;
                                        point.course = c.course;
                                        // The first valid point time fills track.timestamp, but
                                        // only if no earlier time has set it.
                                        if (Double.isNaN(track.timestamp) && !Double.isNaN(point.timestamp))
                                            track.timestamp = point.timestamp;
                                    }
                                }
                            }
                            break;
                        case "SchemaData":
                            readSchemaData();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches SimpleData, which sets POI accuracies, and gx:SimpleArrayData, which sets
     * per-point arrays; other children are skipped.
     */
    void readSchemaData() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "SchemaData");
        parser.getAttributeValue(null, "schemaUrl");

        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "SimpleData":
                            readSimpleData();
                            break;
                        case "gx:SimpleArrayData":
                            readSimpleArrayData();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    return;
                default:
                    break;
            }
        }
    }

    void readSimpleData() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "SimpleData");
        String name = parser.getAttributeValue(null, "name");

        // readDouble and skipElement both leave the cursor on </SimpleData>, so readSchemaData's
        // loop continues with either branch. The accuracy values go to poi.
        switch (name) {
            case "horiz_acc":
                poi.horizontalAccuracy = readDouble();
                break;
            case "vert_acc":
                poi.verticalAccuracy = readDouble();
                break;
            default:
                skipElement();
        }

    }

    void readSimpleArrayData() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "gx:SimpleArrayData");
        String name = parser.getAttributeValue(null, "name");

        // Only these three arrays are read; any other name skips the whole element and returns.
        switch (name) {
            case "horiz_acc":
            case "vert_acc":
            case "speed":
                break;
            default:
                skipElement();
                return;
        }

        // index counts gx:value elements, so the n-th value goes to points[n]. Values past the
        // last point are read and dropped; for example, three speed values for two points set
        // speed on points 0 and 1 only.
        int index = -1;
        for (;;) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {

                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "gx:value":
                            double value = readDouble();
                            if (++index < points.size()) {
                                TrackPoint point = points.get(index);
                                switch (name) {
                                    case "horiz_acc":
                                        point.horizontalAccuracy = value;
                                        break;
                                    case "vert_acc":
                                        point.verticalAccuracy = value;
                                        break;
                                    case "speed":
                                        point.speed = value;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    return;
                default:
                    break;
            }
        }
    }

}
