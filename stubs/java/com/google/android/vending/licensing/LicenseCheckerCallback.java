/*
 * Stand-in for the licence verification library's LicenseCheckerCallback (the library is not
 * served by any registry): the callback the app's licence check reports to.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
