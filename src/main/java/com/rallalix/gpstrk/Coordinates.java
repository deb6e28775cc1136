/*
 * Groups a position and an orientation as plain fields, each starting as NaN until it is assigned.
 */
package com.rallalix.gpstrk;

class Coordinates {
    double longitude = Double.NaN;
    double latitude = Double.NaN;
    double altitude = Double.NaN;
    double heading = Double.NaN;
    double tilt = Double.NaN;
    double roll = Double.NaN;
}
