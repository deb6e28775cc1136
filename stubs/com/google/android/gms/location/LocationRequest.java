/*
 * Stand-in for Google Play services' LocationRequest (Play services can't run here): the request
 * settings that FusedLocationProviderApi passes on to the platform LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long expirationDuration = Long.MAX_VALUE;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Ignored here, as are setMaxWaitTime and setPriority; Play services applies each.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
