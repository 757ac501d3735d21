/*
 * Output filter that passes bytes through until a 100000-byte budget is spent, then silently drops
 * the rest, truncating rather than failing.
 */
package com.uxcam.crash;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class LimitedOutputStream extends FilterOutputStream {

    private long bytesLeft = 100000; // 100k limit

    public LimitedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public final void write(int oneByte) throws IOException {
        if (bytesLeft <= 0) {
            return;
        }
        bytesLeft--;
        out.write(oneByte);
    }

    @Override
    public final void write(byte[] bytes) throws IOException {
        // Overridden so that arrays reach the wrapped stream in one call, capped to the remaining
        // budget; a write that straddles the limit keeps only its leading bytes.
        long count = Math.min(bytes.length, bytesLeft);
        if (count <= 0) {
            return;
        }
        bytesLeft -= count;
        out.write(bytes, 0, (int) count);
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        long count = Math.min(length, bytesLeft);
        if (count <= 0) {
            return;
        }
        bytesLeft -= count;
        out.write(bytes, offset, (int) count);
    }
}
