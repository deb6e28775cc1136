/*
 * Stand-in for Google Play services' FusedLocationProviderApi (Play services can't run here): it
 * asks the platform LocationManager's GPS provider for the fixes. A request for a PendingIntent
 * sends each fix to it as a LocationResult extra; a request for a listener calls it. Both run on
 * the main looper, and a request's expiration duration removes it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    final Map<Object, android.location.LocationListener> requests = new HashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        try {
            // Only the GPS provider's last fix here, and null without location permission; Play
            // services fuses the fixes of all providers.
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final PendingIntent pendingIntent) {
        register(client, request, pendingIntent, new Receiver() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fillIn = new Intent();
                fillIn.putExtra(LocationResult.EXTRA, new LocationResult(Collections.singletonList(location)));
                try {
                    pendingIntent.send(client.getContext(), 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, pendingIntent);
                }
            }
        });
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        register(client, request, listener, new Receiver() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        });
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        remove(client, pendingIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
    }

    synchronized void register(final GoogleApiClient client, LocationRequest request, final Object key, Receiver receiver) {
        remove(client, key);
        try {
            // Only the interval reaches the platform here, with the GPS provider and no minimum
            // distance; the fastest interval, priority and maximum wait, which Play services
            // applies, have no effect.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, receiver, Looper.getMainLooper());
        } catch (SecurityException e) {
            return;
        }
        requests.put(key, receiver);
        if (request.expirationDuration < Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remove(client, key);
                }
            }, request.expirationDuration);
        }
    }

    synchronized void remove(GoogleApiClient client, Object key) {
        android.location.LocationListener receiver = requests.remove(key);
        if (receiver != null) manager(client).removeUpdates(receiver);
    }

    abstract static class Receiver implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
