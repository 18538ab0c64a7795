package com.google.android.vending.licensing;

/**
 * Stand-in for the callback interface of the Google Play licensing library (LVL), which no
 * registry serves. The names are those the app's code calls: a = allow, b = don't allow,
 * c = application error; each gets the reason or error code.
 */
public interface LicenseCheckerCallback {

    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
