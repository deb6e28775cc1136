package com.rallalix.gpstrk;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A segment's id, the id of its track, its start time and its points.
 */
class Track2 implements Serializable {

    long id;
    long trackId;
    long startTime;
    ArrayList<TrackPoint> points;

    /**
     * The list is made once here, and reset clears it rather than replacing it.
     */
    Track2() {
        points = new ArrayList<>();
        reset();
    }

    void reset() {
        id = 0;
        trackId = 0;
        startTime = 0;
        points.clear();
    }

    Track2 copy() {
        Track2 twinTrack = new Track2();

        twinTrack.id = id;
        twinTrack.trackId = trackId;
        twinTrack.startTime = startTime;
        for (TrackPoint point : points)
            twinTrack.points.add(point.copy());

        return twinTrack;
    }

    JSONObject toJSONObject() {
        return new JSONObject();
    }
}
