// Stand-in for com.uxcam.UxLogger (UXCam SDK internal): logs the text and appends it to the crash
// file filesDir/uxcam/crash.log of the given context.
package com.uxcam;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class UxLogger {

    private static final String TAG = "UXCam";
    private static final UxLogger INSTANCE = new UxLogger();

    private UxLogger() {
    }

    public static UxLogger getInstance() {
        return INSTANCE;
    }

    // The crash file of the app, in its files dir.
    private static File crashFile(Context context) {
        return new File(new File(context.getFilesDir(), "uxcam"), "crash.log");
    }

    /** Logs the text and appends it, with a line break, to the crash file. */
    public synchronized void log(Context context, String text) {
        Log.e(TAG, text);
        File file = crashFile(context);
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(text);
            writer.write('\n');
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + file, e);
        }
    }
}
