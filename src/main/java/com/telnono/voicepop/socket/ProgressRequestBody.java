/*
 * Streams a file as an OkHttp request body and reports upload progress as a fraction between 0 and
 * 1. writeTo copies the file to the network sink in chunks of at most 8192 bytes. After each chunk
 * it posts a ProgressUpdater to the main looper, which calls the optional listener there.
 */
package com.telnono.voicepop.socket;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private final File file;
    private final String mediaType;
    private final UploadCallbacks listener;

    public ProgressRequestBody(final File file, String mediaType, final UploadCallbacks listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    /**
     * Reporting the file size lets OkHttp send a Content-Length header instead of treating the
     * length as unknown.
     */
    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        // Example: a 20000-byte file read in full 8192-byte chunks reports about 0.41 and 0.82,
        // then 1.0 after the final 3616 bytes.
        final long length = file.length();
        long uploaded = 0;
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        final FileInputStream inputStream = new FileInputStream(file);
        try {
            // progress is reported on the main thread
            final Handler handler = new Handler(Looper.getMainLooper());

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                uploaded += read;
                sink.write(buffer, 0, read);
                // Posted after this chunk is counted and written, so the last chunk reports 1.0.
                handler.post(new ProgressUpdater(uploaded, length));
            }
        } finally {
            inputStream.close();
        }
    }

    private class ProgressUpdater implements Runnable {
        private long uploaded;
        private long total;

        ProgressUpdater(long uploaded, long total) {
            this.uploaded = uploaded;
            this.total = total;
        }

        @Override
        public void run() {
            // total is never 0 here, because an empty file ends the loop before any update is
            // posted.
            float progress = ((float) uploaded) / total;
            if (listener != null) {
                listener.onProgressUpdate(progress);
            }
        }
    }

    public interface UploadCallbacks {
        void onProgressUpdate(float fraction);
    }
}
