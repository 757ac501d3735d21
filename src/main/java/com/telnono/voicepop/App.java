/*
 * Sets up the process-wide services once, when the process starts, and keeps the device's backend
 * identity. onCreate builds the preferences, the Room database, the network service, the
 * subscription repository and the media player. registerDevice then runs off the main thread: it
 * reuses the stored token or registers the installation id, stores TOKEN and USER_ID, and loads
 * the user's allowance. Screens ask for the socket through connectToSocket. If no token exists
 * yet, the socketRequested flag lets the end of registration open it instead.
 */
package com.telnono.voicepop;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.room.Room;

import com.google.gson.Gson;
import com.jakewharton.rxrelay2.PublishRelay;
import com.telnono.voicepop.media.MediaPlayer;
import com.telnono.voicepop.socket.NetworkService;
import com.telnono.voicepop.socket.RestApi;
import com.telnono.voicepop.socket.WebSocketDataProvider;
import com.telnono.voicepop.socket.WebSocketEvent;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.transcriber.AppDatabase;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.uxcam.core.AppContextHolder;
import com.uxcam.crash.CrashReporter;

import java.util.UUID;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import timber.log.Timber;

public class App extends Application {

    /**
     * Every event that arrives over the backend's socket.
     */
    public static final PublishRelay<WebSocketEvent> SOCKET_BUS = PublishRelay.create();

    private static App instance;

    /**
     * The last transcription_complete event, so a list that was not showing can still finish its
     * row.
     */
    public WebSocketEvent lastCompletedEvent;

    private SharedPreferences preferences;
    private AppDatabase database;
    private NetworkService networkService;
    private SubscriptionRepository subscriptionRepository;
    private MediaPlayer mediaPlayer;
    private WebSocketDataProvider webSocketDataProvider;
    /**
     * Set by connectToSocket and read when registration succeeds, so a socket asked for before a
     * token existed still opens.
     */
    private boolean socketRequested;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Timber's trees are process-wide, so planting only when none exists keeps each log line
        // from printing twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        AppContextHolder.setContext(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler()));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = Room.databaseBuilder(this, AppDatabase.class, "voicepop").build();
        networkService = RestApi.createNetworkService();
        subscriptionRepository = new SubscriptionRepository(this, networkService);
        mediaPlayer = new MediaPlayer(this);

        // Runs last because it needs networkService, subscriptionRepository and preferences to be
        // set.
        registerDevice();
    }

    public static String getToken() {
        // Null before onCreate or before the first registration has stored a token;
        // AddTokenInterceptor reads it on every request.
        return instance == null ? null : instance.preferences.getString("TOKEN", null);
    }

    /**
     * The backend's address: the system property backend.url, else the production address.
     */
    public static String getBackendUrl() {
        return System.getProperty("backend.url", "https://backend.example:6000");
    }

    /**
     * Registers the device once and keeps its token; then loads the user's allowance.
     */
    private void registerDevice() {
        // A stored token skips the network. Otherwise the backend issues one for this
        // installation, and both the token and the numeric user id are persisted before the token
        // is passed on.
        Single<String> token = getToken() != null
                ? Single.just(getToken())
                : networkService.registerUser(new NetworkService.RegisterUserRequest(getInstallationId()))
                .map(response -> {
                    preferences.edit()
                            .putString("TOKEN", response.getToken())
                            .putString("USER_ID", String.valueOf(response.getUserId()))
                            .apply();
                    return response.getToken();
                });
        // Analytics gets the user id only once a token exists, then the allowance is fetched; the
        // whole chain runs on the io scheduler, and a failure at any step is only logged.
        token.doOnSuccess(t -> AnalyticsManager.setUser(getBackendUserId()))
                .flatMap(t -> subscriptionRepository.updateUserInformation())
                .subscribeOn(Schedulers.io())
                .subscribe(info -> {
                    // A screen may have called connectToSocket while registration was still
                    // running; this opens the socket for it.
                    if (socketRequested) {
                        subscribeToSocket();
                    }
                }, throwable -> Timber.e(throwable, "Registration failed"));
    }

    private String getInstallationId() {
        // Generated once as a random UUID and persisted, so every registration from this
        // installation sends the same id.
        String deviceId = preferences.getString("DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("DEVICE_ID", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Opens the socket once; every event goes onto SOCKET_BUS. Before the device has a token the
     * socket opens as soon as registration ends.
     */
    public synchronized void connectToSocket() {
        // The flag is set before the token check so that, without a token, the registration
        // callback opens the socket later.
        socketRequested = true;
        if (webSocketDataProvider == null && getToken() != null) {
            subscribeToSocket();
        }
    }

    private synchronized void subscribeToSocket() {
        // Both connectToSocket and the registration callback can reach here; this check, under the
        // shared instance lock, keeps a single provider and connection.
        if (webSocketDataProvider != null) {
            return;
        }
        webSocketDataProvider = new WebSocketDataProvider(new OkHttpClient(), new Gson());
        webSocketDataProvider.observeWebSocketEventPublish().subscribe(event -> {
            // The event is stored before it is published, so a subscriber reacting to it already
            // finds it in lastCompletedEvent.
            if ("transcription_complete".equals(event.getEvent())) {
                lastCompletedEvent = event;
            }
            SOCKET_BUS.accept(event);
        });
        webSocketDataProvider.subscribe(getBackendUrl().replaceFirst("^http", "ws") + "/socket?token=" + getToken());
    }

    public String getBackendUserId() {
        // Empty until registration has stored an id, which registerDevice saves as the number's
        // string form.
        return preferences.getString("USER_ID", "");
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    public SubscriptionRepository getSubscriptionRepository() {
        return subscriptionRepository;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
