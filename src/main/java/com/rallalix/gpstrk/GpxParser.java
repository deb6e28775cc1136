/*
 * Streams a GPX document through an XmlPullParser and writes it to the track database. It produces
 * one track, a POI for each waypoint, a segment for each trkseg and a point for each trkpt. parse
 * wraps the whole run in one database transaction, marked successful only when readGpx returns an
 * id. readGpx descends through readTrack, readTrackSegment and readTrackPoint, or readWaypoint;
 * each starts on its own START_TAG and returns on its END_TAG, so the caller's loop resumes in
 * step. The element being filled sits in the track, segment, waypoint and trackPoint fields, which
 * nested readers use for parent ids and write values into, while unknown elements are skipped
 * whole.
 */
package com.rallalix.gpstrk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class GpxParser
{
    // We don't use namespaces.
    private static final String NAMESPACE                   = null;

    GpxParser()
            throws XmlPullParserException
    {
        manager = TrackManager.getInstance();
        parser = Xml.newPullParser();
        // With namespace processing off, names are matched exactly as written, prefix included; an
        // element named gpx:trkpt would not match "trkpt" and would be skipped.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    }

    long parse(InputStream is)
            throws IOException, XmlPullParserException
    {
        // Every insert and update made by the readers falls inside this transaction. If readGpx
        // throws, the finally ends the transaction without success, so rows written so far roll
        // back, and the exception still reaches the caller.
        manager.database.database.beginTransaction();
        long trackId = -1;
        try {
            // A null encoding lets the parser take it from the XML declaration or detect it from
            // the stream.
            parser.setInput(is, null);
            // nextTag skips leading whitespace to reach the root START_TAG; a root other than gpx
            // then fails the require in readGpx.
            parser.nextTag();
            TrackUtils.discardMessage(describeEvent());
            trackId = readGpx();
            if (0 <= trackId) {
                manager.database.database.setTransactionSuccessful();
            }
        }
        finally {
            manager.database.database.endTransaction();
        }
        return trackId;
    }

    /** describeEvent

        @return  short description of current event
        @throws  XmlPullParserException at the end of a cut-off document, which every
                 read loop would otherwise wait on for its end tag
    */
    String describeEvent()
            throws XmlPullParserException
    {
        String message = null;
        switch (parser.getEventType()) {
            case XmlPullParser.END_DOCUMENT:
                throw new XmlPullParserException("Unexpected end of document");
            case XmlPullParser.START_TAG:
                message = String.format("<%s>", parser.getName());
                break;
            case XmlPullParser.END_TAG:
                message = String.format("</%s>", parser.getName());
                break;
            case XmlPullParser.TEXT:
                message = String.format("\"%s\"", parser.getText());
                break;
            default:
                message = String.format("%d %s", parser.getEventType(), parser.getName());
                break;
        }
        return message;
    }

    /** skipElement

        Skip over an element.

        @pre     Current event is a START_TAG.
        @post    Current event is an END_TAG.
    */
    void skipElement()
            throws IOException, XmlPullParserException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting. On <a><b/></a>, depth is 1 at <a>, 2 at <b>, 1 at </b> and 0 at </a>,
        // leaving the parser on </a>. Text events leave depth unchanged.
        int depth = 1;
        while (depth != 0) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
            }
        }
    }

    /** readText

        Read the text of an element.

        @pre     Current event is a START_TAG.
        @post    Current event is an END_TAG.
    */
    String readText()
            throws IOException, XmlPullParserException
    {
        String result = null;
        parser.next();
        TrackUtils.discardMessage(describeEvent());
        // For an empty element such as <name/>, the next event is already the END_TAG. null is
        // then returned, and the postcondition holds without a further step.
        if (parser.getEventType() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves from the text to the closing tag; it throws if a child element follows
            // the text inside this element.
            parser.nextTag();
            TrackUtils.discardMessage(describeEvent());
        }
        return result;
    }

    double readDouble()
            throws IOException, XmlPullParserException
    {
        // NaN is returned for an empty element; otherwise the text is converted with
        // TrackUtils.parseDoubleOrNaN.
        double result = Double.NaN;
        parser.next();
        TrackUtils.discardMessage(describeEvent());
        if (parser.getEventType() == XmlPullParser.TEXT) {
            result = TrackUtils.parseDoubleOrNaN(parser.getText());
            parser.nextTag();
            TrackUtils.discardMessage(describeEvent());
        }
        return result;
    }

    /** readGpx

        @pre     Current event is a START_TAG.
        @post    Current event is an END_TAG.
    */
    long readGpx()
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "gpx");
        track = new Track();
        try {
            // The track row is inserted before any child is read, so waypoints and segments can
            // take track.id as their parent id.
            if (!manager.database.insertTrack(track)) {
                throw new IOException();
            }
            while (true) {
                parser.next();
                TrackUtils.discardMessage(describeEvent());
                switch (parser.getEventType()) {
                    case XmlPullParser.END_TAG:
                        // The END_TAG here can only be </gpx>, because every child reader consumes
                        // its own end tag. The flag bit is set, and the track is written again
                        // with the name, description and first timestamp gathered on the way,
                        // before the loop ends.
                        track.flags |= 0x10;
                        TrackUtils.discardMessage(track.toJson().toString());
                        if (!manager.database.updateTrack(track, false)) {
                            throw new IOException();
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case "wpt":
                                readWaypoint();
                                break;
                            case "trk":
                                readTrack();
                                break;
                            default:
                                skipElement();
                                break;
                        }
                        // continue keeps the loop going after a child; only the END_TAG case
                        // reaches the break below that leaves the loop.
                        continue;
                    default:
                        continue;
                }
                break;
            }
        }
        catch (Exception e) {
            // The row is deleted only if it got a positive id. The same exception is then
            // rethrown, so parse ends the transaction unsuccessfully.
            if (0 < track.id) {
                manager.database.deleteTrack(track.id);
            }
            throw e;
        }
        // Reached only after the final update succeeded, so the cache receives the finished track.
        manager.trackCache.addTrack(track);
        return ((track != null) ? track.id : -1);
    }

    /** readWaypoint

        Read a waypoint.

        @pre     Current event is a START_TAG (wpt).
        @post    Current event is an END_TAG.
    */
    void readWaypoint()
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "wpt");
        waypoint = new Poi();
        // Waypoints take the track's id, so a wpt placed before or after trk belongs to the same
        // track. A missing lat or lon attribute passes null into TrackUtils.parseDoubleOrNaN.
        waypoint.trackId = track.id;
        waypoint.latitude = TrackUtils.parseDoubleOrNaN(parser.getAttributeValue(null, "lat"));
        waypoint.longitude = TrackUtils.parseDoubleOrNaN(parser.getAttributeValue(null, "lon"));
        while (true) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                // The POI is inserted only at </wpt>, after all of its children have set its
                // fields.
                case XmlPullParser.END_TAG:
                    TrackUtils.discardMessage(waypoint.toJson().toString());
                    if (!manager.database.insertPoi(waypoint)) {
                        throw new IOException();
                    }
                    break;
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "ele":
                            waypoint.altitude = readDouble();
                            break;
                        case "time":
                            // A time that parseIsoTime turns into NaN leaves the existing
                            // timestamp in place instead of overwriting it.
                            double timestamp = TrackUtils.parseIsoTime(readText());
                            if (!Double.isNaN(timestamp)) {
                                waypoint.timestamp = timestamp;
                            }
                            break;
                        case "name":
                            waypoint.name = readText();
                            break;
                        case "desc":
                            waypoint.description = readText();
                            break;
                        case "extensions":
                            readWaypointExtensions();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    continue;
                default:
                    continue;
            }
            break;
        }
    }

    /** readWaypointExtensions

        Read waypoint extensions.

        @pre     Current event is a START_TAG (extensions).
        @post    Current event is an END_TAG.
    */
    void readWaypointExtensions()
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "extensions");
        // Here the inner switch's break leaves only that switch, so the loop keeps reading. The
        // return on END_TAG is the sole exit, and it meets </extensions> because each child reader
        // consumes its own end tag.
        while (true) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    return;
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "hacc":
                            waypoint.horizontalAccuracy = readDouble();
                            break;
                        case "vacc":
                            waypoint.verticalAccuracy = readDouble();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** readTrack

        @pre     Current event is a START_TAG (trk).
        @post    Current event is an END_TAG.
    */
    void readTrack()
            throws IOException, XmlPullParserException
    {
        // name and desc overwrite the track's fields, so with several trk elements the last values
        // win, while all their segments join the same track.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "trk");
        while (true) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    return;
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "name":
                            track.name = readText();
                            break;
                        case "desc":
                            track.description = readText();
                            break;
                        case "trkseg":
                            readTrackSegment();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** readTrackSegment

        Parse a track segment.

        @pre     Current event is a START_TAG (trkseg).
        @post    Current event is an END_TAG.
    */
    void readTrackSegment()
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "trkseg");
        // The segment row is inserted before its points so that each point can carry segment.id;
        // the row is updated again at </trkseg>.
        segment = new Segment();
        segment.trackId = track.id;
        if (!manager.database.insertSegment(segment)) {
            throw new IOException();
        }
        while (true) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    TrackUtils.discardMessage(segment.toJSONObject().toString());
                    if (!manager.database.updateSegment(segment)) {
                        throw new IOException();
                    }
                    break;
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "trkpt":
                            readTrackPoint();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    continue;
                default:
                    continue;
            }
            break;
        }
    }

    /** readTrackPoint

        Read a trackpoint.

        @pre     Current event is a START_TAG (trkpt).
        @post    Current event is an END_TAG.
    */
    void readTrackPoint()
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "trkpt");
        trackPoint = new TrackPoint();
        // segment must already have been set by readTrackSegment; the point itself is inserted at
        // </trkpt>.
        trackPoint.segmentId = segment.id;
        trackPoint.latitude = TrackUtils.parseDoubleOrNaN(parser.getAttributeValue(null, "lat"));
        trackPoint.longitude = TrackUtils.parseDoubleOrNaN(parser.getAttributeValue(null, "lon"));
        while (true) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    TrackUtils.discardMessage(trackPoint.toJSONObject().toString());
                    if (!manager.database.insertPoint(trackPoint)) {
                        throw new IOException();
                    }
                    break;
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "ele":
                            trackPoint.altitude = readDouble();
                            break;
                        case "time":
                            double timestamp = TrackUtils.parseIsoTime(readText());
                            if (!Double.isNaN(timestamp)) {
                                // track.timestamp takes the first valid point time in document
                                // order, across all segments, while it is still NaN; later points
                                // never change it.
                                if (Double.isNaN(track.timestamp)) {
                                    track.timestamp = timestamp;
                                }
                                trackPoint.timestamp = timestamp;
                            }
                            break;
                        case "extensions":
                            readTrackPointExtensions();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    continue;
                default:
                    continue;
            }
            break;
        }
    }

    /** readTrackPointExtensions

        Read trackpoint extensions.

        @pre     Current event is a START_TAG (extensions).
        @post    Current event is an END_TAG.
    */
    void readTrackPointExtensions()
            throws IOException, XmlPullParserException
    {
        // Mirrors readWaypointExtensions, but fills course, speed and accuracy on the current
        // trackPoint; unknown children are skipped whole.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "extensions");
        while (true) {
            parser.next();
            TrackUtils.discardMessage(describeEvent());
            switch (parser.getEventType()) {
                case XmlPullParser.END_TAG:
                    return;
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "course":
                            trackPoint.course = readDouble();
                            break;
                        case "speed":
                            trackPoint.speed = readDouble();
                            break;
                        case "hacc":
                            trackPoint.horizontalAccuracy = readDouble();
                            break;
                        case "vacc":
                            trackPoint.verticalAccuracy = readDouble();
                            break;
                        default:
                            skipElement();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    TrackManager manager;
    XmlPullParser parser;
    /**
     * Set in readGpx and kept after parse, so its id remains available.
     */
    Track track;
    /**
     * The waypoint, segment and point currently being filled; each reader replaces its field on
     * entry, and its children write into that object.
     */
    Poi waypoint;
    Segment segment;
    TrackPoint trackPoint;
}
