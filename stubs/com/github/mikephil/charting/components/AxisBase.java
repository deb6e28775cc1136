/*
 * Stand-in for MPAndroidChart's AxisBase (the library is not served by a registry here): an axis' labels and range.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    float textSize = 10f;
    boolean drawLabels = true;
    float axisMinimum = Float.NaN;
    IAxisValueFormatter valueFormatter;

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Granularity, grid lines and label count are ignored in this stub, while MPAndroidChart uses
     * them to place labels and lines.
     */
    public void setGranularity(float granularity) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setLabelCount(int count, boolean force) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The label at value, from the formatter when one is set. */
    public String label(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
