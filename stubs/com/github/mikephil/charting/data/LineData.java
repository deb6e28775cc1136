/*
 * Stand-in for MPAndroidChart's LineData (the library is not served by a registry here).
 */
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... sets) {
        super(sets);
    }
}
