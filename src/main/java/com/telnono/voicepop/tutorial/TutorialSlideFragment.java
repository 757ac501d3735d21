/*
 * One tutorial slide: a title, a preview image and a looping asset video with a remaining-time
 * label. newInstance stores the resources in the arguments; startPlaying creates an ExoPlayer on
 * first use, plays it, and polls every 20 ms on the main thread to update the label and report
 * progress to TutorialActivity. stopPlaying releases the player and ends the polling. The player
 * is also released in onPause (API 23 and lower) or onStop (higher), which is why the activity
 * calls startPlaying again from onResume.
 */
package com.telnono.voicepop.tutorial;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;
import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.Animation;
import com.telnono.voicepop.utils.RxUtils;
import com.telnono.voicepop.utils.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class TutorialSlideFragment extends Fragment {

    /**
     * Argument keys; newInstance writes them and onCreateView and initializePlayer read them.
     */
    private static final String TITLE_TEXT_RES = "TITLE_TEXT_RES";
    private static final String VIDEO_RES = "VIDEO_RES";
    private static final String VIDEO_PREVIEW_RES = "VIDEO_PREVIEW_RES";

    private Unbinder unbinder;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.description)
    TextView description;

    @BindView(R.id.video_view)
    PlayerView playerView;

    @BindView(R.id.video_preview)
    ImageView playerPreview;

    @BindView(R.id.text_time_bar)
    TextView textTime;


    /**
     * Null while nothing plays: initializePlayer sets it and releasePlayer clears it.
     */
    private SimpleExoPlayer player;

    /**
     * Values go through the arguments Bundle so they are still there when the framework recreates
     * the fragment.
     */
    public static TutorialSlideFragment newInstance(@StringRes int titleTextRes, String videoRes, @DrawableRes int previewRes) {
        final TutorialSlideFragment fragment = new TutorialSlideFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_TEXT_RES, titleTextRes);
        args.putInt(VIDEO_PREVIEW_RES, previewRes);
        args.putString(VIDEO_RES, videoRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View itemView = inflater.inflate(R.layout.fragment_tutorial_slide, container, false);
        unbinder = ButterKnife.bind(this, itemView);
        playerView.setUseController(false);
        this.title.setText(getArguments().getInt(TITLE_TEXT_RES));
        Glide.with(getContext()).load(getArguments().getInt(VIDEO_PREVIEW_RES)).into(playerPreview);
        this.playerPreview.setImageResource(getArguments().getInt(VIDEO_PREVIEW_RES));
        // The video and the timer stay hidden until the ready listener in initializePlayer reveals
        // them.
        playerView.setVisibility(View.GONE);
        textTime.setVisibility(View.GONE);
        return itemView;
    }

    /**
     * Handle for the 20 ms poll; each startPlaying call stores a new one.
     */
    private Disposable disposable;

    public void startPlaying() {
        if (this.player == null) {
            initializePlayer();
        }
        // initializePlayer leaves player null when the fragment has no context, so the second
        // check skips playing.
        if (this.player != null) {
            this.player.setPlayWhenReady(true);
            final TutorialSlideFragment fragment = TutorialSlideFragment.this;
            // Ticks switch to the main thread, skip while there is no player or no known duration,
            // and map to remaining ms. Example: a 15000 ms video at 11500 ms gives 3500, under
            // 4000, so the activity gets 1F; at 14600 ms it gives 400, under 500, so polling stops
            // and the label hides.
            disposable = Observable.interval(20, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(tick -> fragment.player != null)
                    .filter(tick -> fragment.player.getDuration() > 0)
                    .map(tick -> fragment.player.getDuration() - fragment.player.getCurrentPosition())
                    .doOnNext(remainingMs -> {
                        // The cast requires the host activity to be a TutorialActivity.
                        if (remainingMs < 4000L) {
                            ((TutorialActivity) fragment.getActivity()).setVideoProgress(1F);
                        }
                        if (remainingMs < 500L) {
                            // Disposing here stops later ticks, so the hidden label is no longer
                            // updated.
                            fragment.disposable.dispose();
                            Animation.builder().build().hide(fragment.textTime);
                            ((TutorialActivity) fragment.getActivity()).setVideoProgress(1F);
                        }
                    })
                    .subscribe(remainingMs -> {
                        fragment.textTime.setText(TimeUtils.getDurationShortTimeString(remainingMs));
                    });
        }
    }

    public void stopPlaying() {
        // releasePlayer checks its views and the player for null, so it also works when nothing is
        // playing.
        releasePlayer();
        RxUtils.dispose(disposable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // From API 24 a paused activity can stay visible in multi-window mode, so there the player
        // is kept until onStop; older versions release on pause.
        if (Util.SDK_INT <= MARSHMALLOW_API_NUMBER) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > MARSHMALLOW_API_NUMBER) {
            releasePlayer();
        }
    }

    /**
     * Fades the video out over 100 ms before hiding it; the end action checks playerView again
     * because unbinding can null it before the fade finishes.
     */
    private void releasePlayer() {
        if (playerView != null) {
            playerView.setAlpha(1);
            final TutorialSlideFragment fragment = this;
            playerView.animate()
                    .setDuration(100)
                    .withEndAction(() -> {
                        if (fragment.playerView != null) {
                            fragment.playerView.setVisibility(View.GONE);
                        }
                    })
                    .alpha(0)
                    .start();
        }
        if (player != null) {
            player.release();
            player = null;
        }

    }

    private static final int MARSHMALLOW_API_NUMBER = 23;

    private void initializePlayer() {
        if (player != null) {
            return;
        }
        // With no context (fragment not attached) no player is built and startPlaying then does
        // nothing.
        if (getContext() == null) {
            return;
        }
        player = ExoPlayerFactory.newSimpleInstance(getContext());

        // The true argument lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build(), true);

        // Seeks may land within 10 microseconds either side of the target.
        player.setSeekParameters(new SeekParameters(SEEK_PARAMETERS_TOLERANCE, SEEK_PARAMETERS_TOLERANCE));
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Whenever playback is paused the position goes back to the start, so the next
                // play begins from 0.
                if (!playWhenReady) {
                    player.seekTo(0);
                }
            }
        });

        playerView.setPlayer(player);
        player.setPlayWhenReady(false);
        MediaSource source = prepareMediaSource(getArguments().getString(VIDEO_RES));
        // The asset repeats without end, so the position wraps on each pass and the remaining time
        // counts down again.
        MediaSource loopSource = new LoopingMediaSource(source);
        // Prepared with position reset and state kept.
        player.prepare(loopSource, true, false);

        // Starts transparent so the ready listener can fade it in.
        playerView.setAlpha(0);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only when playing and ready: the view is shown, the label starts at the full
                // duration, and the view fades to alpha 1 over DURATION ms after START_DELAY ms.
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    if (playerView != null) {
                        playerView.setVisibility(View.VISIBLE);
                        textTime.setText(TimeUtils.getDurationShortTimeString(player.getDuration()));
                        textTime.setVisibility(View.VISIBLE);
                        playerView.animate()
                                .setStartDelay(START_DELAY)
                                .setDuration(DURATION)
                                .alpha(1)
                                .start();
                    }
                }
            }
        });

    }

    private static final int SEEK_PARAMETERS_TOLERANCE = 10;
    public static final int DURATION = 100;
    public static final int START_DELAY = 200;

    private MediaSource prepareMediaSource(String assetName) {
        DataSpec dataSpec = new DataSpec(Uri.parse("asset:///" + assetName));
        final AssetDataSource assetDataSource = new AssetDataSource(getContext());
        try {
            // Opened early to check the asset, then closed, so the extractor's own open holds the
            // only stream; a failed open is only printed and the source is still built.
            assetDataSource.open(dataSpec);
            assetDataSource.close();
        } catch (AssetDataSource.AssetDataSourceException e) {
            e.printStackTrace();
        }
        // The factory returns the same data source instance for every request.
        return new ExtractorMediaSource.Factory(() -> assetDataSource).createMediaSource(dataSpec.uri);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the views, which the release fade and the ready listener check for;
        // disposing stops ticks that would otherwise touch textTime.
        unbinder.unbind();
        RxUtils.dispose(disposable);
    }
}
