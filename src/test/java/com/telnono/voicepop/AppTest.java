/*
 * These Robolectric tests drive the real App, or one of its parts, against a TestBackend that is
 * started once for the class. They poll conditions through TestBackend.waitFor rather than
 * sleeping. They check what reaches the socket bus, which HTTP error comes back, and what the
 * crash handler writes and passes on.
 */
package com.telnono.voicepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;
import com.telnono.voicepop.socket.RxWebSocketWrapper;
import com.telnono.voicepop.socket.WebSocketEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Collects every throwable given to the handler installed below. A thread-safe list is used
     * because a handler can be called on any thread.
     */
    private static final List<Throwable> handedOn = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void backend() throws Exception {
        // Started once, so every test in the class reaches the same backend.
        TestBackend.start();
        // The handler in place before the App starts, which CrashReporter hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    }

    private static RequestBody text(String value) {
        // Multipart form fields are sent as plain-text bodies.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    @Test
    public void registersAndSocketEventsReachTheBus() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Registration is complete once a token exists.
        TestBackend.waitFor(() -> App.getToken() != null && app.getSubscriptionRepository().getTranscriptionsLeft() == 10);
        assertFalse(app.getBackendUserId().isEmpty());

        List<WebSocketEvent> events = new CopyOnWriteArrayList<>();
        // Subscribing before connecting means events sent right after the connection are caught.
        App.SOCKET_BUS.subscribe(events::add);
        app.connectToSocket();

        File wav = new File(app.getCacheDir(), "hello.wav");
        // The host must have espeak-ng. It speaks "hello world" into a WAV file, and exit code 0
        // means the file was written.
        Process espeak = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), "hello world").start();
        assertEquals(0, espeak.waitFor());
        // The returned transcription id is what the socket event must carry back.
        long id = app.getNetworkService().sendAudioFileForTranscription(text("uuid"), text("1000"), text("en-US"),
                text(app.getBackendUserId()), RequestBody.create(MediaType.parse("audio/*"), Files.readAllBytes(wav.toPath())))
                .blockingGet().getTranscriptionId();

        TestBackend.waitFor(() -> app.lastCompletedEvent != null);
        WebSocketEvent complete = app.lastCompletedEvent;
        assertEquals(String.valueOf(id), complete.getData().getTranscriptionId());
        assertFalse(complete.getData().getTranscript().isEmpty());
        assertEquals("en-US", complete.getData().getLanguage());
        assertTrue(complete.getData().getConfidence() > 0 && complete.getData().getConfidence() <= 1);
        // The bus must deliver the very object the App recorded, not a copy.
        assertSame(complete, events.get(events.size() - 1));
    }

    @Test
    public void aSocketClosedWhileWaitingToReconnectStaysClosed() throws Exception {
        RxWebSocketWrapper wrapper = new RxWebSocketWrapper(new OkHttpClient(),
                System.getProperty("backend.url").replaceFirst("^http", "ws") + "/socket?token=none");
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread reconnecting = new Thread(wrapper::reconnect);
        // A throwable from the reconnect thread would escape it, so it is caught here and checked
        // after join.
        reconnecting.setUncaughtExceptionHandler((thread, throwable) -> errors.add(throwable));
        reconnecting.start();

        // Closing while reconnect is in its wait must leave the wrapper inactive.
        wrapper.close();
        // Cuts the five-second wait short.
        reconnecting.interrupt();
        reconnecting.join();
        assertTrue(errors.toString(), errors.isEmpty());
        assertFalse(wrapper.isActive());
    }

    @Test
    public void anUnknownTokenIsRefused() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        TestBackend.waitFor(() -> App.getToken() != null);
        // commit writes synchronously, so the stored token is already replaced when the request
        // below is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TOKEN", "unknown").commit();

        // materialize turns the failure into a notification, so blockingGet returns it instead of
        // throwing.
        Throwable error = app.getNetworkService().getUserInformation().materialize().blockingGet().getError();
        assertEquals(401, ((HttpException) error).code());
    }

    @Test
    public void aCrashIsRecordedAndHandedOn() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        RuntimeException crash = new RuntimeException("boom");

        // Calls whatever default handler is now in place, as a crashing thread would. It must both
        // write the crash log and pass the same throwable on to the handler set in backend().
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertTrue(handedOn.contains(crash));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "uxcam/crash.log").toPath()));
        assertTrue(log.contains("java.lang.RuntimeException: boom"));
    }
}
