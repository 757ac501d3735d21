package com.telnono.voicepop.utils;

import android.os.HandlerThread;

/**
 * A named background thread with its own looper.
 */
public class DispatchQueue extends HandlerThread {

    public DispatchQueue(String name) {
        super(name);
        // Started at once, so getLooper can be called right after construction; it waits for the
        // looper.
        start();
    }
}
