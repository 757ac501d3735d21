// Stand-in for com.uxcam.core.EventTracker (UXCam SDK internal): records the event name and its
// properties (a Throwable as its stack trace) in the crash file through UxLogger.
package com.uxcam.core;

import android.content.Context;
import android.util.Log;

import com.uxcam.UxLogger;

import java.util.Map;

public final class EventTracker {

    private EventTracker() {
    }

    public static void trackEvent(Context context, String eventName, Map properties) {
        StringBuilder text = new StringBuilder("Event: ").append(eventName);
        for (Object entry : properties.entrySet()) {
            Map.Entry property = (Map.Entry) entry;
            Object value = property.getValue();
            text.append('\n').append(property.getKey()).append(": ")
                    .append(value instanceof Throwable ? Log.getStackTraceString((Throwable) value) : value);
        }
        UxLogger.getInstance().log(context, text.toString());
    }
}
