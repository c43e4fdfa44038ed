/*
 * Stand-in for the licence verification library's AESObfuscator (not served by any registry).
 * The stand-in checker never stores a licence response, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
