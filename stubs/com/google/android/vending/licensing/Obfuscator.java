/*
 * Stand-in for the Google Play licensing library's Obfuscator (the licence server can't be reached
 * here).
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
