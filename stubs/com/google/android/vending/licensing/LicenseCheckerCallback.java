/*
 * Stand-in for the Google Play licensing library's LicenseCheckerCallback (the licence server
 * can't be reached here).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
