/*
 * An OkHttp interceptor that reads the stored token on every call, so requests start carrying it
 * as soon as registration saves one.
 */
package com.telnono.voicepop.socket;

import com.telnono.voicepop.App;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device's token, once it has one, to every request.
 */
class AddTokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String token = App.getToken();
        if (token != null) {
            // header() replaces any Authorization header already set on the request.
            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
        }
        return chain.proceed(request);
    }
}
