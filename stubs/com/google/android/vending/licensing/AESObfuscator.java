/*
 * Stand-in for the Google Play licensing library's AESObfuscator (the licence server can't be
 * reached here): it keeps the values it is made with and obfuscates nothing, since no licence
 * response is ever stored.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
