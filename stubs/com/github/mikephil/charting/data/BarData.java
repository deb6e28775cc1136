/*
 * Stand-in for MPAndroidChart's BarData (the library is not served by a registry here).
 */
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet... sets) {
        super(sets);
    }
}
