/*
 * Stand-in for MPAndroidChart's Description (the library is not served by a registry here): the chart's caption, which the stand-in does not draw.
 */
package com.github.mikephil.charting.components;

public class Description {
    /**
     * The text is dropped here, unlike MPAndroidChart, which keeps it for drawing.
     */
    public void setText(String text) {
    }
}
