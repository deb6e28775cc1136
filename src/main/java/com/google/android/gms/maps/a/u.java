/*
 * Receives Binder transactions for the snapshot-ready callback interface and routes them to the a
 * overloads that a subclass implements.
 */
package com.google.android.gms.maps.a;

import android.graphics.Bitmap;
import android.os.Parcel;

public abstract class u extends com.google.android.gms.c.b.j implements t {

    public u() {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback");
    }

    @Override
    protected final boolean a(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
        case 1:
            a(com.google.android.gms.c.b.k.a(in, Bitmap.CREATOR));
            break;
        case 2:
            a(com.google.android.gms.b.b.a_2.a(in.readStrongBinder()));
            break;
        // An unknown code returns false without writing a reply; a handled code writes a
        // no-exception header after the call.
        default:
            return false;
        }
        out.writeNoException();
        return true;
    }

}
