/*
 * Stand-in for MPAndroidChart's XAxis (the library is not served by a registry here).
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    /**
     * The position is ignored here and labels always go below the plot, whereas MPAndroidChart
     * puts them on the given side.
     */
    public void setPosition(XAxisPosition position) {
    }
}
