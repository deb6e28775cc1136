package com.rallalix.gpstrk;

// attributes of a point: timestamp, accuracies, speed and course
class Coordinates2 {
    /**
     * Fields default to 0.0, not NaN, so missing trailing attributes read as 0.0.
     */
    double timestamp, horizontalAccuracy, verticalAccuracy, speed, course;
}
