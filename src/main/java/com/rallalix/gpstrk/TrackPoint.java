/*
 * Stores one GPS fix with sequence and segment numbers, using NaN to mark any measurement that is
 * absent. A new or reset point has zero counters and all-NaN doubles. copy duplicates every field,
 * and toJSONObject writes the eight measurements, turning NaN into JSON null.
 */
package com.rallalix.gpstrk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class TrackPoint implements Serializable {
    long sequence;
    long segmentId;
    double timestamp;
    double latitude;
    double longitude;
    double altitude;
    double horizontalAccuracy;
    double verticalAccuracy;
    double speed;
    double course;

    TrackPoint() {
        reset();
    }

    /**
     * Restores the same unset state the constructor uses, so a reused object carries no stale
     * values.
     */
    void reset() {
        sequence = 0;
        segmentId = 0;
        timestamp = Double.NaN;
        latitude = Double.NaN;
        longitude = Double.NaN;
        altitude = Double.NaN;
        horizontalAccuracy = Double.NaN;
        verticalAccuracy = Double.NaN;
        speed = Double.NaN;
        course = Double.NaN;
    }

    /**
     * All fields are primitives, so the copy shares nothing with the original.
     */
    TrackPoint copy() {
        TrackPoint copy = new TrackPoint();

        copy.sequence = sequence;
        copy.segmentId = segmentId;
        copy.timestamp = timestamp;
        copy.latitude = latitude;
        copy.longitude = longitude;
        copy.altitude = altitude;
        copy.horizontalAccuracy = horizontalAccuracy;
        copy.verticalAccuracy = verticalAccuracy;
        copy.speed = speed;
        copy.course = course;

        return copy;
    }

    /**
     * Only the eight measured values are written; sequence and segmentId are left out.
     */
    JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();

        try {
            // org.json rejects NaN as a number, so missing values become explicit nulls; e.g. a
            // fix without altitude yields "altitude": null.
            if (Double.isNaN(timestamp)) {
                obj.put("timestamp", JSONObject.NULL);
            }
            else {
                obj.put("timestamp", timestamp);
            }

            if (Double.isNaN(latitude)) {
                obj.put("latitude", JSONObject.NULL);
            }
            else {
                obj.put("latitude", latitude);
            }

            if (Double.isNaN(longitude)) {
                obj.put("longitude", JSONObject.NULL);
            }
            else {
                obj.put("longitude", longitude);
            }

            if (Double.isNaN(altitude)) {
                obj.put("altitude", JSONObject.NULL);
            }
            else {
                obj.put("altitude", altitude);
            }

            if (Double.isNaN(horizontalAccuracy)) {
                obj.put("horizontalAccuracy", JSONObject.NULL);
            }
            else {
                obj.put("horizontalAccuracy", horizontalAccuracy);
            }

            if (Double.isNaN(verticalAccuracy)) {
                obj.put("verticalAccuracy", JSONObject.NULL);
            }
            else {
                obj.put("verticalAccuracy", verticalAccuracy);
            }

            if (Double.isNaN(speed)) {
                obj.put("speed", JSONObject.NULL);
            }
            else {
                obj.put("speed", speed);
            }

            if (Double.isNaN(course)) {
                obj.put("course", JSONObject.NULL);
            }
            else {
                obj.put("course", course);
            }
        }
        catch (JSONException e) {
            // On failure the object is still returned, holding whichever keys were put before the
            // error.
            TrackUtils.logError(String.format("Failed in Point.toJSONObject. %s", e));
        }

        return obj;
    }
}
