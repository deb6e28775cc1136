/*
 * Stand-in for the Google Play licensing library's AESObfuscator (the licence server can't be
 * reached here): it obfuscates nothing, since no licence response is ever stored.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
