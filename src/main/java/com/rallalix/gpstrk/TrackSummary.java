package com.rallalix.gpstrk;

/**
 * Plain holder with no behaviour: name, description and distance.
 */
class TrackSummary {
	String name;
	String description;
	double distance;
}
