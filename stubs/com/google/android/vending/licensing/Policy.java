/*
 * Stand-in for the Google Play licensing library's Policy (the licence server can't be reached
 * here).
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
