/*
 * Stand-in for Google Play services' ConnectionResult (Play services can't run here): the outcome
 * of a failed connection attempt, which never comes here because connecting always succeeds.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
