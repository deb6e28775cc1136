/*
 * Stand-in for MPAndroidChart's DataSet (the library is not served by a registry here): a labelled list of entries with how it is drawn.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    final List<T> entries;
    YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    boolean visible = true;
    int color = 0xff8cead4;
    int highLightColor = 0xffbb73;

    DataSet(List<T> entries, String label) {
        // The label is dropped in this stub, while MPAndroidChart keeps it for the legend.
        this.entries = entries;
    }

    public List<T> getEntries() {
        return entries;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getColor() {
        return color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    /**
     * Ignored here; MPAndroidChart draws value labels when this is on.
     */
    public void setDrawValues(boolean enabled) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean addEntry(T e) {
        return entries.add(e);
    }
}
