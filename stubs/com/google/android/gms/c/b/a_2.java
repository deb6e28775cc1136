/*
 * Stand-in for Google Play services' Binder proxy base (Play services can't run here): the remote
 * side of a binder interface, which sends each call as a transaction.
 */
package com.google.android.gms.c.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected a_2(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected Parcel k_() {
        Parcel args = Parcel.obtain();
        args.writeInterfaceToken(descriptor);
        return args;
    }

    protected void b(int code, Parcel args) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, args, reply, 0);
            reply.readException();
        } finally {
            args.recycle();
            reply.recycle();
        }
    }
}
