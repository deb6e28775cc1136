/*
 * Stand-in for the Google Play licensing library's LicenseChecker (the licence server can't be
 * reached here): every check is refused, as an unlicensed copy would be.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread, where the real checker answers later on a
        // background thread.
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
