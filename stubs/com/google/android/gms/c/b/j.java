/*
 * Stand-in for Google Play services' Binder stub base (Play services can't run here): the local
 * side of a binder interface, which hands each incoming transaction to a(...).
 */
package com.google.android.gms.c.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class j extends Binder implements IInterface {
    protected j(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) return super.onTransact(code, in, out, flags);
        in.enforceInterface(getInterfaceDescriptor());
        return a(code, in, out, flags);
    }

    protected boolean a(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        return false;
    }
}
