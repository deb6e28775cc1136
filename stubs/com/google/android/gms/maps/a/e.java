/*
 * Stand-in for Google Play services' map UI settings interface (Play services can't run here).
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface e extends IInterface {
    void a(boolean enabled) throws RemoteException;

    void b(boolean enabled) throws RemoteException;

    void c(boolean enabled) throws RemoteException;

    void d(boolean enabled) throws RemoteException;
}
