package com.telnono.voicepop.utils;

import io.reactivex.disposables.Disposable;

public class RxUtils {

    /**
     * Disposes every non-null disposable; fields that were never started may be passed as null.
     */
    public static void dispose(Disposable... disposables) {
        // With no arguments, nothing happens.
        for (Disposable disposable : disposables) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }
}
