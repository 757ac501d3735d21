/*
 * Wraps a single ExoPlayer instance to play local audio files and republishes what happens as
 * PlayerEvent values on a relay. play() prepares a new file or resumes the one already loaded, and
 * pause() and setSpeed() adjust the player. The inner listener starts a 64 ms progress ticker once
 * the player is READY with playWhenReady set, disposes the ticker when playWhenReady drops, and
 * rewinds at the end. playingFile is the shared state that tags each event with its file.
 */
package com.telnono.voicepop.media;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Preconditions;
import com.jakewharton.rxrelay2.PublishRelay;
import com.telnono.voicepop.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MediaPlayer {

    /**
     * Milliseconds between CHANGE_PROGRESS events while playing.
     */
    private static final int PLAYER_UPDATE_PERIOD = 64;

    private final DataSource.Factory dataSourceFactory;
    /**
     * Relays hold no value and never terminate, so subscribers see only events emitted after they
     * subscribe.
     */
    private final PublishRelay<PlayerEvent> eventObservable = PublishRelay.create();
    private final PublishRelay<Float> speedChangedObservable = PublishRelay.create();


    private final SimpleExoPlayer player;

    /**
     * Null until the first play(), so a pause() before that emits an event with a null file; once
     * set, only another play() replaces it.
     */
    private File playingFile;
    private Disposable progressDisposable;


    public MediaPlayer(Context context) {
        dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, context.getPackageName()));
        player = ExoPlayerFactory.newSimpleInstance(context);
        player.addListener(new EventListener());
    }


    public void play(File file) {
        // Throws IllegalArgumentException for a missing file before any state changes.
        Preconditions.checkArgument(file.exists(), String.format("No file found: %s", file));

        // Matching is by path string: the same path resumes from the current position without
        // preparing again, as after pause().
        if (playingFile != null && file.toString().equals(playingFile.toString())) {
            startPlaying();
            return;
        }

        // Emits STOP for the previous file before playingFile is replaced, so that event names the
        // old file.
        if (playingFile != null) stopPlaying();
        playingFile = file;

        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.fromFile(playingFile));
        // The START event below can arrive before the player reaches READY, but progress ticks
        // begin only at READY.
        player.prepare(mediaSource);

        startPlaying();
    }

    public void pause() {
        player.setPlayWhenReady(false);
        eventObservable.accept(new PlayerEvent(PlayerEvent.Event.PAUSE, playingFile));
    }

    public void setSpeed(float speed) {
        player.setPlaybackParameters(new PlaybackParameters(speed));

        speedChangedObservable.accept(speed);
    }

    public Observable<Float> getSpeedChangedObservable() {
        return speedChangedObservable;
    }

    public Observable<PlayerEvent> getEventObservable() {
        return eventObservable;
    }


    private void startPlaying() {
        player.setPlayWhenReady(true);
        eventObservable.accept(new PlayerEvent(PlayerEvent.Event.START, playingFile));
    }

    private void stopPlaying() {
        player.setPlayWhenReady(false);
        eventObservable.accept(new PlayerEvent(PlayerEvent.Event.STOP, playingFile));
    }

    private void startProgressNotifying() {
        // Ticks every 64 ms on the main thread. An earlier ticker is disposed first, so a return to
        // READY after buffering while playing keeps a single ticker.
        stopProgressNotifying();
        progressDisposable = Observable.interval(PLAYER_UPDATE_PERIOD, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> eventObservable.accept(
                        new PlayerEvent(PlayerEvent.Event.CHANGE_PROGRESS, playingFile, player.getCurrentPosition(), player.getDuration()))
                );
    }

    private void stopProgressNotifying() {
        RxUtils.dispose(progressDisposable);
    }


    public class EventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // pause() and stopPlaying() set playWhenReady false; the player reports that change
            // here, and the ticker is disposed whatever the playback state.
            if (!playWhenReady) stopProgressNotifying();
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    break;
                case Player.STATE_READY:
                    if (playWhenReady) startProgressNotifying();
                    break;
                case Player.STATE_ENDED:
                    // Emits STOP for the finished file and clears playWhenReady, so a later play()
                    // of the same path restarts through startPlaying().
                    stopPlaying();
                    // rewind so the next play starts from the beginning
                    player.seekTo(0);
                    break;
                default:
                    break;
            }
        }
    }
}
