/*
 * Splits a coordinate's absolute value into whole degrees and decimal minutes, or into whole
 * degrees, whole minutes and decimal seconds, dropping the sign.
 */
package com.rallalix.gpstrk;

class Dms {
	double degrees, minutes, seconds;
	static Dms toDegMinutes(double coordinate) {
		double value = Math.abs(coordinate);
		Dms result = new Dms();
		result.degrees = (int) (value);
		// For 35.5: degrees 35, minutes 30.0, seconds 0.
		result.minutes = (value - result.degrees) * 60.0;
		result.seconds = 0.0;
		return result;
	}
	static Dms toDegMinSec(double coordinate) {
		final double value = Math.abs(coordinate);
		final Dms result = new Dms();
		result.degrees = (int)(value);
		// For 35.5125: degrees 35, m is 30.75, minutes 30, seconds 45.
		double m = (value - result.degrees) * 60.0;
		result.minutes = (int) m;
		result.seconds = (m - result.minutes) * 60.0;
		return result;
	}
}
