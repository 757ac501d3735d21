/*
 * Turns a WebSocket URL into a stream of parsed WebSocketEvent objects. Each URL passed to
 * subscribe goes through a relay into a switchMap, which opens a new RxWebSocketWrapper. The
 * switch disposes the previous inner stream, and its doOnDispose closes the old socket.
 * unsubscribe sends an empty URL, which closes the current socket and opens none. Text frames are
 * parsed with Gson on the io scheduler and republished on a lazily created subject that observers
 * get from observeWebSocketEventPublish.
 */
package com.telnono.voicepop.socket;

import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class WebSocketDataProvider {

    public static final String DEBUG_NOTE_TITLE = "WS Data provider";
    public static final int DEBUG_NOTE_ID = 75000;

    private final Gson gson;
    private PublishRelay<String> socketUriRelay = PublishRelay.create();

    private final OkHttpClient client;

    private PublishSubject<WebSocketEvent> webSocketEventPublish;

    public WebSocketDataProvider(OkHttpClient client, Gson gson) {
        this.client = client;
        this.gson = gson;

        // an empty URL closes the current socket, a new one replaces it
        socketUriRelay
                .observeOn(Schedulers.io())
                .switchMap(uri -> {
                    if (Strings.isNullOrEmpty(uri)) {
                        return Observable.empty();
                    }
                    // The subject must exist before the subscriber below pushes any parsed event
                    // to it.
                    initIfEmpty();
                    Timber.d("New local WebSocket URL received %s", uri);
                    RxWebSocketWrapper socketWrapper = getRxWebSocketWrapper(uri);
                    // A failure is mapped to an empty string, and a stream error ends in one empty
                    // string too; the subscriber skips both, so only real messages get parsed.
                    return socketWrapper
                            .observeWebSocket()
                            .doOnNext(socketResponse -> {
                                if (socketResponse.response == null) {
                                    Timber.e(socketResponse.error, "Error with data provider");
                                    // reconnect blocks this io thread for five seconds before it
                                    // reopens the socket.
                                    socketWrapper.reconnect();
                                }
                            })
                            .map(socketResponse -> (socketResponse.response == null) ? "" : socketResponse.response)
                            .doOnDispose(socketWrapper::close)
                            .onErrorReturnItem("");
                })
                .subscribe(string -> {
                    if (Strings.isNullOrEmpty(string)) return;
                    Timber.d("WS string received: %s", string);
                    try {
                        // A message that is not valid JSON for WebSocketEvent is caught and
                        // logged, so one bad frame does not stop the stream.
                        WebSocketEvent event = gson.fromJson(string, WebSocketEvent.class);
                        Timber.d("WS string parced: %s", event.toString());
                        Timber.d("WS string parced2: %s", event.toString());
                        webSocketEventPublish.onNext(event);
                    } catch (Exception e) {
                        Log.e("PPPP", e.toString());
                        Timber.e(e, "Failed sending a web-socket message");
                    }

                });
    }

    /**
     * Shared by the socket pipeline and observeWebSocketEventPublish, so observers who ask before
     * the first URL arrives get the same subject that events will later go to.
     */
    private void initIfEmpty() {
        if (webSocketEventPublish == null) {
            webSocketEventPublish = PublishSubject.create();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @NonNull
    protected RxWebSocketWrapper getRxWebSocketWrapper(String webSocketUrl) {
        return new RxWebSocketWrapper(client, webSocketUrl);
    }

    public void subscribe(String webSocketUrl) {
        Timber.d("Initializing socket manager with URL %s", webSocketUrl);
        socketUriRelay.accept(webSocketUrl);
    }

    @CheckResult
    public Observable<WebSocketEvent> observeWebSocketEventPublish() {
        Timber.d("Returned publish relay");
        initIfEmpty();
        return webSocketEventPublish;
    }


    public void unsubscribe() {
        Timber.d("Unsubscribe WebSocket URL received");
        socketUriRelay.accept("");
    }
}
