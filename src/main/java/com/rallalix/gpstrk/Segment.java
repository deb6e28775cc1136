/*
 * A new or reset segment has zero ids and start time and an empty list; copy builds a fresh
 * Segment and fills that segment's own list through TrackPoint.copy, so the copy never shares the
 * original's list.
 */
package com.rallalix.gpstrk;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A segment's id, the id of its track, its start time and its points.
 */
class Segment implements Serializable {

    long id;
    long trackId;
    long startTime;
    ArrayList<TrackPoint> points;

    /**
     * The list is made once here, and reset clears it rather than replacing it.
     */
    Segment() {
        points = new ArrayList<>();
        reset();
    }

    void reset() {
        id = 0;
        trackId = 0;
        startTime = 0;
        // Clearing in place keeps the same list object, so a reference to points taken earlier
        // sees it emptied.
        points.clear();
    }

    Segment copy() {
        Segment copy = new Segment();

        copy.id = id;
        copy.trackId = trackId;
        copy.startTime = startTime;
        for (TrackPoint point : points)
            copy.points.add(point.copy());

        return copy;
    }

    JSONObject toJSONObject() {
        return new JSONObject();
    }
}
