/*
 * Declares two argument-free callbacks, a and b, which z dispatches.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;

public interface y extends IInterface {
    void a();

    void b();
}
