/*
 * Stand-in for the Google Maps API's UiSettings (the map renderer lives in Google Play services,
 * which can't run here): the stand-in's map has no gestures or controls, so it only keeps the
 * settings.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled = true;
    boolean indoorLevelPickerEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean rotateGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
