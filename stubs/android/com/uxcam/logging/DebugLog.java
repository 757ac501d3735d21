// Stand-in for com.uxcam.logging.DebugLog (UXCam SDK internal): writes to the Android log.
package com.uxcam.logging;

import android.util.Log;

public final class DebugLog {

    private static final String TAG = "UXCam";

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
