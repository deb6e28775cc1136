/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook sign-in can't be reached here).
 */
package com.facebook;

public final class AccessToken {
    final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
