/*
 * Stand-in for Google Play services' object wrapper interface (Play services can't run here).
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

public interface b extends IInterface {
    final class a_2 {
        private a_2() {
        }

        public static b a(final IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (local instanceof b) return (b) local;
            return new b() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
