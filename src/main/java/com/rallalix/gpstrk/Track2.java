package com.rallalix.gpstrk;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A track's id, its start time and its points.
 */
class Track2 implements Serializable {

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
        trackId = 0;
        startTime = 0;
        points.clear();
    }

    Track2 copy() {
        Track2 twinTrack = new Track2();

        twinTrack.trackId = trackId;
        twinTrack.startTime = startTime;

        return twinTrack;
    }

    JSONObject toJSONObject() {
        return new JSONObject();
    }
}
