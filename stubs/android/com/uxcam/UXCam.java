// Stand-in for com.uxcam.UXCam (UXCam session-recording SDK 3.x, not on Maven Central).
// Nothing is recorded here, so there is nothing to hide and no recording links.
package com.uxcam;

import android.view.View;

public final class UXCam {

    private UXCam() {
    }

    /** No recording runs, so no view needs hiding. */
    public static void occludeSensitiveView(View view) {
    }

    /** No session is recorded: null, so JSONObject.put leaves the link out. */
    public static String urlForCurrentSession() {
        return null;
    }

    /** No user is recorded: null, so JSONObject.put leaves the link out. */
    public static String urlForCurrentUser() {
        return null;
    }
}
