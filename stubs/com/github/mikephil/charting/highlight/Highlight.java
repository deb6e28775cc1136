/*
 * Stand-in for MPAndroidChart's Highlight (the library is not served by a registry here): a selected x in a data set.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    final float x;
    final float y;
    final int dataSetIndex;
    int dataIndex = -1;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + x + ", y: " + y + ", dataSetIndex: " + dataSetIndex + ", dataIndex: " + dataIndex;
    }
}
