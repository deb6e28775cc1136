/*
 * Stand-in for MPAndroidChart's CombinedData (the library is not served by a registry here): bar and line data drawn in one chart.
 */
package com.github.mikephil.charting.data;

public class CombinedData {
    BarData barData;
    LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }

    /**
     * Does nothing here, whereas MPAndroidChart recomputes the data's bounds.
     */
    public void notifyDataChanged() {
    }
}
