/*
 * Stand-in for the Google Play licensing library's Policy (the licence server can't be reached
 * here).
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
