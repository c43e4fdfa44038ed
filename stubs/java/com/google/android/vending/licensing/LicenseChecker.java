/*
 * Stand-in for the licence verification library's LicenseChecker (not served by any registry).
 * It asks no licence server and always answers "not licensed", so the app's licence check
 * stays in force.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The library's Policy.NOT_LICENSED reason code. */
    static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread; the library's checker, unless its policy already
        // allows access, answers later through its own handler.
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
