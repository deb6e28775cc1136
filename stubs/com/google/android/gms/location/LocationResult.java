/*
 * Stand-in for Google Play services' LocationResult (Play services can't run here): the fixes that
 * FusedLocationProviderApi delivers to a PendingIntent as an extra.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult implements Parcelable {
    static final String EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    /**
     * The public class builds results with LocationResult.create(List) rather than this
     * package-level constructor.
     */
    final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static LocationResult extractResult(Intent intent) {
        return hasResult(intent) ? (LocationResult) intent.getParcelableExtra(EXTRA) : null;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only the typed location list, not the Play services safe-parcel layout the public
        // class uses, so the writer and the reader must both be this stub.
        out.writeTypedList(locations);
    }

    public static final Creator<LocationResult> CREATOR = new Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel in) {
            ArrayList<Location> list = new ArrayList<>();
            in.readTypedList(list, Location.CREATOR);
            return new LocationResult(list);
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
}
