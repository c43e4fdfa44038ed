/*
 * Stand-in for the licence verification library's ServerManagedPolicy (not served by any
 * registry). The stand-in checker asks no server, so the policy keeps no response.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
