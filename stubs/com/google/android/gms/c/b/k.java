/*
 * Stand-in for Google Play services' Parcel codec (Play services can't run here).
 */
package com.google.android.gms.c.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class k {
    private k() {
    }

    public static <T extends Parcelable> T a(Parcel in, Parcelable.Creator<T> creator) {
        return in.readInt() == 0 ? null : creator.createFromParcel(in);
    }

    public static void a(Parcel out, boolean value) {
        out.writeInt(value ? 1 : 0);
    }
}
