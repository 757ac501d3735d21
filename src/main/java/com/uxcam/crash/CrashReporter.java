/*
 * Uncaught-exception handler that captures the crashing throwable's stack trace as text, reports
 * it as a tracked event and a log entry, then hands the crash on to the handler it replaced.
 */
package com.uxcam.crash;

import com.uxcam.UxLogger;
import com.uxcam.logging.DebugLog;
import com.uxcam.core.AppContextHolder;
import com.uxcam.core.EventTracker;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "b";

    private Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //Get the stack trace for the crash
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Caps the captured trace at the stream's byte limit, so a huge or deeply chained trace
        // cannot grow the buffer without bound.
        final OutputStream limitedOut = new LimitedOutputStream(errors);
        final PrintStream ps = new PrintStream(limitedOut , true);
        e.printStackTrace(ps);
        ps.flush();

        final String stackTrace = errors.toString();
        DebugLog.log(TAG);
        DebugLog.log(TAG);

        // Tracking failures are swallowed so that the log write and the delegation below still
        // run.
        try {
            Map map = new HashMap<String, Throwable>();
            map.put("exception",e);
            EventTracker.trackEvent(AppContextHolder.getContext(), "UnCaughtExceptionHandled",map);
        } catch (Exception exc) {}
        DebugLog.log(TAG);

        //Store the crash info
        UxLogger.getInstance().log(AppContextHolder.getContext(), "UXCam 3.0.9" + stackTrace);

        //Let hosting app handle the crash.
        previousHandler.uncaughtException(t, e);
    }
}
