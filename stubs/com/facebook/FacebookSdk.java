/*
 * Stand-in for the Facebook SDK's FacebookSdk (Facebook sign-in can't be reached here).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Does nothing in this stub, unlike the Facebook SDK, which sets itself up for the given
     * context.
     */
    public static synchronized void sdkInitialize(Context context) {
    }
}
