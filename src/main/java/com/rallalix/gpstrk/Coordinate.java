/*
 * Holds a latitude, longitude and altitude, each NaN until assigned.
 */
package com.rallalix.gpstrk;

class Coordinate {
	double latitude, longitude, altitude;
	Coordinate() {
		latitude = longitude = altitude = Double.NaN;
	}
}
