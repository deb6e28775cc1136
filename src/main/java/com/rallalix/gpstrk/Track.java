package com.rallalix.gpstrk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the parameters of a track.
 */
class Track implements Serializable {

    long id;
    double timestamp;
    String name;
    String description;
    int flags;
    int index;
    /**
     * Transient: the bytes are not kept by Java serialization, so a deserialized track has null
     * thumbnail.
     */
    transient byte[] thumbnail;

    Track(){
        reset();
    }

    void reset() {
        id = 0;
        timestamp = Double.NaN;
        name = null;
        description = null;
        flags = 0;
        index = 0;
        thumbnail = null;
    }

    /**
     * Shallow copy: thumbnail points to the same array, so changes to its bytes show in both tracks.
     */
    Track copy() {
        Track copy = new Track();
        copy.id = id;
        copy.timestamp = timestamp;
        copy.name = name;
        copy.description = description;
        copy.flags = flags;
        copy.index = index;
        copy.thumbnail = thumbnail;
        return copy;
    }

    JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            // org.json refuses NaN as a number, so an unset timestamp is written as JSON null. id,
            // index and thumbnail are never included.
            if ( Double.isNaN( timestamp)) {
                json.put( "timestamp", JSONObject.NULL );
            } else {
                json.put( "timestamp", timestamp);
            }
            json.put( "name", name );
            json.put( "description", description );
            json.put( "flags", flags );
        } catch (JSONException e) {
            TrackUtils.logError( String.format("Failed in Track.toJSONObject. %s", e) );
        }
        return json;
    }

}
