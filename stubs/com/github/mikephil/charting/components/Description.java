/*
 * Stand-in for MPAndroidChart's Description (the library is not served by a registry here): the chart's caption.
 */
package com.github.mikephil.charting.components;

public class Description {
    String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
