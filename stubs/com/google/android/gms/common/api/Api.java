/*
 * Stand-in for Google Play services' Api handle (Play services can't run here): an API that a
 * GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
