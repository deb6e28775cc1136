/*
 * Stand-in for the Google Play licensing library's ServerManagedPolicy (the licence server can't
 * be reached here): no response is ever allowed, so it holds no state.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
