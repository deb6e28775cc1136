/*
 * Wraps an IBinder under the IUiSettingsDelegate descriptor and exposes four boolean setters. Each
 * setter builds a parcel from k_(), writes its flag into it with k.a, and passes it to b along
 * with a fixed integer code.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class v extends com.google.android.gms.c.b.a_2 implements e {
    /**
     * Package-private, so only code in this package can create the wrapper.
     */
    v(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
    }

    @Override
    public final void a(boolean enabled) throws RemoteException {
        Parcel args = k_();
        com.google.android.gms.c.b.k.a(args, enabled);
        // The four setters differ only in the code they pass to b: 2, 6, 7 and 16.
        b(2, args);
    }

    @Override
    public final void b(boolean enabled) throws RemoteException {
        Parcel args = k_();
        com.google.android.gms.c.b.k.a(args, enabled);
        b(6, args);
    }

    @Override
    public final void c(boolean enabled) throws RemoteException {
        Parcel args = k_();
        com.google.android.gms.c.b.k.a(args, enabled);
        b(7, args);
    }

    @Override
    public final void d(boolean enabled) throws RemoteException {
        Parcel args = k_();
        com.google.android.gms.c.b.k.a(args, enabled);
        b(16, args);
    }

}
