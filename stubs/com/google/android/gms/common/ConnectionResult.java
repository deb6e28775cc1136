/*
 * Stand-in for Google Play services' ConnectionResult (Play services can't run here): the outcome
 * of a connection attempt, only printed by the app.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
