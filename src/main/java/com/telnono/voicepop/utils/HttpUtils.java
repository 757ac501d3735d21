package com.telnono.voicepop.utils;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

public class HttpUtils {

    /**
     * HTTP 426 Upgrade Required: the backend no longer accepts this version of the app.
     */
    public static final int UPGRADE_REQUIRED = 426;

    /**
     * Only an HTTP error from the Retrofit adapter counts; network failures and other codes give
     * false.
     */
    public static boolean isNeedToUpdateError(Throwable throwable) {
        return throwable instanceof HttpException
                && ((HttpException) throwable).code() == UPGRADE_REQUIRED;
    }
}
