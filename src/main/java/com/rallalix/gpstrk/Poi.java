package com.rallalix.gpstrk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * POI to describe a specific place on a track.
 * It may have a name and description text as well as some more.
 */

class Poi implements Serializable
{
    /**
     * Reset to 0; the parser never sets it.
     */
    long id;                    // database index
    long trackId;               // track this POI belongs to
    double timestamp;           // NaN if unknown

    /**
     * NaN means unknown. The parser stores a POI only when latitude and longitude are both not
     * NaN.
     */
    double latitude, longitude, altitude;
    double horizontalAccuracy, verticalAccuracy;

    String name, description;
    /**
     * transient: left out of Java serialization, so a deserialized Poi has photo == null.
     */
    transient byte[] photo;

    Poi() {
        reset();
    }

    void reset()
    {
        id = 0;
        trackId = 0;
        timestamp = Double.NaN;
        latitude = longitude = altitude = Double.NaN;
        horizontalAccuracy = verticalAccuracy = Double.NaN;
        name = description = null;
        photo = null;
    }

    /**
     * Shallow copy: photo refers to the same array as the original.
     */
    Poi copy()
    {
        Poi cp = new Poi();
        cp.id = id;
        cp.trackId = trackId;
        cp.timestamp = timestamp;
        cp.latitude = latitude;
        cp.longitude = longitude;
        cp.altitude = altitude;
        cp.horizontalAccuracy = horizontalAccuracy;
        cp.verticalAccuracy = verticalAccuracy;
        cp.name = name;
        cp.description = description;
        cp.photo = photo;
        return cp;
    }

    /**
     * NaN values are written as JSON null, because JSONObject.put rejects NaN with a
     * JSONException.
     */
    JSONObject toJson()
    {
        JSONObject o = new JSONObject();
        try {
            if (Double.isNaN(timestamp))
                o.put("timestamp", JSONObject.NULL);
            else
                o.put("timestamp", timestamp);

            if (Double.isNaN(latitude))
                o.put("latitude", JSONObject.NULL);
            else
                o.put("latitude", latitude);

            if (Double.isNaN(longitude))
                o.put("longitude", JSONObject.NULL);
            else
                o.put("longitude", longitude);

            if (Double.isNaN(altitude))
                o.put("altitude", JSONObject.NULL);
            else
                o.put("altitude", altitude);

            if (Double.isNaN(horizontalAccuracy))
                o.put("horizontalAccuracy", JSONObject.NULL);
            else
                o.put("horizontalAccuracy", horizontalAccuracy);

            if (Double.isNaN(verticalAccuracy))
                o.put("verticalAccuracy", JSONObject.NULL);
            else
                o.put("verticalAccuracy", verticalAccuracy);

            // put with a null value removes the key, so a missing name or description is absent
            // from the output rather than null.
            o.put("name", name);
            o.put("description", description);
        }
        catch (JSONException ex) {
            // On failure the object holds whatever was added before the exception.
            TrackUtils.logError(String.format("Failed in POI.toJSONObject. %s", ex));
        }
        return o;
    }

}
