/*
 * Builds a fresh Retrofit client for NetworkService on every call, with the token interceptor, a
 * 20-second connect timeout, Gson conversion and RxJava 2 call adapters.
 */
package com.telnono.voicepop.socket;

import android.util.Log;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.telnono.voicepop.App;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestApi {

    public static NetworkService createNetworkService() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(new AddTokenInterceptor());
        httpClient.connectTimeout(20, TimeUnit.SECONDS);

        // The call adapter subscribes each returned Single on the io scheduler, so requests do not
        // run on the subscribing thread, and results arrive there unless the caller switches
        // threads.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.getBackendUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient.build())
                .build();
        return retrofit.create(NetworkService.class);
    }

    private static void logOkHttpMessage(String msg) {
        Log.d(RestApi.class.getName(), "OkHttp: " + msg);
    }


}
