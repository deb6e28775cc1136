/*
 * Stand-in for Google Play services' snapshot callback interface (Play services can't run here).
 */
package com.google.android.gms.maps.a;

import android.graphics.Bitmap;
import android.os.IInterface;

public interface t extends IInterface {
    void a(Bitmap snapshot);

    void a(com.google.android.gms.b.b wrappedSnapshot);
}
