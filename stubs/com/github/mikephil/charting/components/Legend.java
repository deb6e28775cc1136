/*
 * Stand-in for MPAndroidChart's Legend (the library is not served by a registry here).
 */
package com.github.mikephil.charting.components;

public class Legend {
    /**
     * Ignored in this stub; MPAndroidChart shows or hides the legend with it.
     */
    public void setEnabled(boolean enabled) {
    }
}
