/*
 * Stand-in for the Google Maps API's UiSettings (the map renderer lives in Google Play services,
 * which can't run here): the stand-in's map has no gestures or controls, so the settings change
 * nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
