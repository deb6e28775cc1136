/*
 * Binder stub for the cancelable-callback descriptor. Code 1 calls a(), code 2 calls b(), and any
 * other code returns false with no reply.
 */
package com.google.android.gms.maps.a;

import android.os.Parcel;

public abstract class z extends com.google.android.gms.c.b.j implements
		y {

	public z() {
		super("com.google.android.gms.maps.internal.ICancelableCallback");
	}

	@Override
	protected final boolean a(int code, Parcel in, Parcel out, int flags) {
		switch (code) {
		case 1:
			a();
			break;
		case 2:
			b();
			break;
		default:
			return false;
		}
		out.writeNoException();
		return true;
	}

}
