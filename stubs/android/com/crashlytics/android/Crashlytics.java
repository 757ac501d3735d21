// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics 2.x, not on Maven Central):
// reported exceptions go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
