/*
 * Stand-in for MPAndroidChart's Entry (the library is not served by a registry here): one point of a data set, at x with value y.
 */
package com.github.mikephil.charting.data;

public class Entry {
    /**
     * Final here, unlike MPAndroidChart, where setX and setY change the point.
     */
    final float x;
    final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
