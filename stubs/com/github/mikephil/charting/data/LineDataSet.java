/*
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served by a registry here).
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /**
     * Ignored here; in MPAndroidChart this turns the circles drawn at each point on or off.
     */
    public void setDrawCircles(boolean enabled) {
    }
}
