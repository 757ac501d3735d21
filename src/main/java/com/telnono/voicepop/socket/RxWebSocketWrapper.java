/*
 * Wraps one OkHttp WebSocket as an RxJava stream. The constructor opens the socket at once. Its
 * listener turns each text message and each failure into a SocketResponse and pushes it into a
 * shared PublishSubject, which observeWebSocket hands out. The subject never completes or errors,
 * so a failure reaches observers as an ordinary item and the stream outlives a reconnect, which
 * swaps in a new socket bound to the same listener. close and reconnect both synchronize on the
 * wrapper, and after close the socket reference stays null.
 */
package com.telnono.voicepop.socket;

import androidx.annotation.CheckResult;
import androidx.annotation.VisibleForTesting;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import timber.log.Timber;

public class RxWebSocketWrapper implements Closeable {

    public final static int DEFAULT_CLOSE_CODE = 1000;

    /**
     * A PublishSubject does not replay, so an observer only receives events that arrive after it
     * subscribes.
     */
    private PublishSubject<SocketResponse> eventsSubject = PublishSubject.create();
    private OkHttpClient client;
    private WebSocket webSocket;
    private Request ws_request;
    private RxSocketListener listener;

    public RxWebSocketWrapper(OkHttpClient client, String webSocketUrl) {
        this.client = client;
        Timber.d("WebSocket wrapper created for %s", webSocketUrl);
        this.ws_request = new Request.Builder().url(webSocketUrl).build();
        this.listener = new RxSocketListener(webSocketUrl, eventsSubject);
        // The listener is kept in a field so reconnect can attach it to the replacement socket.
        this.webSocket = client.newWebSocket(ws_request, listener);
    }

    @CheckResult
    public Observable<SocketResponse> observeWebSocket() {
        return eventsSubject;
    }

    /**
     * Reports only whether close has been called; a socket that failed but was never closed still
     * counts as active.
     */
    public boolean isActive(){
        return webSocket != null;
    }

    /**
     * Blocks the calling thread for 5 seconds before reconnecting; the same listener is reused, so
     * events keep flowing to the same subject. A wrapper closed meanwhile stays closed.
     */
    public void reconnect() {
        try {
            TimeUnit.SECONDS.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            // close sets webSocket to null, and then there is nothing to reconnect.
            if (webSocket == null) {
                return;
            }
            webSocket.cancel();
            webSocket = client.newWebSocket(ws_request, listener);
        }
    }

    @Override
    public void close() {
        close(DEFAULT_CLOSE_CODE);
    }

    /**
     * Codes at or below 1000 are replaced by 1000, so close(0) sends 1000 while close(4001) sends
     * 4001. A second call does nothing, because the reference is already null.
     */
    public synchronized void close(int code) {
        Timber.d("WebSocket wrapper closing %d", code);
        if(webSocket!=null) {
            webSocket.close(code > DEFAULT_CLOSE_CODE ? code : DEFAULT_CLOSE_CODE, "Wrapper close");
            webSocket = null;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public void echo(String msg) {
        // Messages sent after close are dropped without any error.
        if (webSocket != null) {
            webSocket.send(msg);
        }
    }

    /**
     * Exactly one field is set, depending on which constructor is used; consumers recognize a
     * failure by its null response.
     */
    public static class SocketResponse {
        String response;
        Throwable error;

        public SocketResponse(String response) {
            this.response = response;
        }
        public SocketResponse(Throwable error) {
            this.error = error;
        }

        public String getResponse() {
            return response;
        }

        public Throwable getError() {
            return error;
        }
    }

    private static class RxSocketListener extends WebSocketListener {

        private final String webSocketUrl;
        private final PublishSubject<SocketResponse> eventsSubject;

        RxSocketListener(String webSocketUrl, PublishSubject<SocketResponse> eventsSubject) {
            Timber.d("WebSocket listener created for %s", webSocketUrl);
            this.webSocketUrl = webSocketUrl;
            this.eventsSubject = eventsSubject;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Timber.d("WS opened %s", webSocketUrl);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            eventsSubject.onNext(new SocketResponse(text));
            Timber.d("WS message %s from %s", text, webSocketUrl);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            throw new UnsupportedOperationException("Can't decode bytes");
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Timber.d("WS closed code=%d reason=%s url=%s", code, reason, webSocketUrl);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            // Failures go through onNext rather than onError, so the subject stays open for the
            // reconnected socket.
            eventsSubject.onNext(new SocketResponse(t));
            Timber.e(t, "WS failure %s", webSocketUrl);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Timber.w("WS closing %s = code=%d reasoin=%s",  webSocketUrl, code, reason);
        }
    }
}
