package com.rallalix.gpstrk;

class Coordinates2
{
    Coordinates2()
    {
        this.course = Double.NaN;
        this.speed = Double.NaN;
        this.ele = Double.NaN;
        this.lon = Double.NaN;
        this.lat = Double.NaN;
    }

    double course;
    double speed;
    double ele;
    double lon;
    double lat;
}
