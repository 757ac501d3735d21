// Stand-in for com.uxcam.core.AppContextHolder (UXCam SDK internal): holds the application context.
package com.uxcam.core;

import android.content.Context;

public final class AppContextHolder {

    private static Context context;

    private AppContextHolder() {
    }

    /** Keeps the application context of the given context. */
    public static void setContext(Context context) {
        AppContextHolder.context = context.getApplicationContext();
    }

    /** The application context set last, or null before setContext. */
    public static Context getContext() {
        return context;
    }
}
