/*
 * Every field starts as NaN rather than 0, so an unset value differs from a real zero reading;
 * test fields with Double.isNaN, since NaN never equals itself.
 */
package com.rallalix.gpstrk;

class PointAttributes
{
    PointAttributes()
    {
        this.course = Double.NaN;
        this.speed = Double.NaN;
        this.ele = Double.NaN;
        this.lon = Double.NaN;
        this.lat = Double.NaN;
        this.timestamp = Double.NaN;
        this.horizontalAccuracy = Double.NaN;
        this.verticalAccuracy = Double.NaN;
    }

    double course;
    double speed;
    double ele;
    double lon;
    double lat;
    // attributes of a point: timestamp, accuracies, speed and course
    double timestamp, horizontalAccuracy, verticalAccuracy;
}
