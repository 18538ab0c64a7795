package com.google.android.vending.licensing;

/**
 * Stand-in for the licence checker of the Google Play licensing library (LVL), which no registry
 * serves. There is no licensing server to ask here, so every check is refused: the callback gets
 * don't-allow with reason 561 (not licensed), from another thread as the real checker answers.
 */
public class LicenseChecker {

    /** Reason given to the callback when the application is not licensed. */
    public static final int NOT_LICENSED = 561;

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new RefuseRunnable(callback), "LicenseChecker").start();
    }

    private static class RefuseRunnable implements Runnable {
        private final LicenseCheckerCallback callback;

        RefuseRunnable(LicenseCheckerCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.b(NOT_LICENSED);
        }
    }
}
