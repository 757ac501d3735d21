/*
 * Shows one saved transcription full screen: its text, accuracy, date, language flag, a waveform
 * with play/pause, and a playback-speed toggle, plus a notice for recordings of two minutes or
 * more. The transcription arrives through the fragment arguments built by newInstance and is read
 * back in onCreate, together with the saved speed index and the app-wide media player and
 * subscription repository. onCreateView fills the views, wires the click handlers and subscribes
 * to the shared player's events, so playback started elsewhere is reflected here too.
 * onDestroyView drops those subscriptions before the views are released, and the speed index is
 * shared with the preferences and TranscriberFragment.AVAILABLE_SPEED.
 */
package com.telnono.voicepop.details;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.telnono.voicepop.App;
import com.telnono.voicepop.R;
import com.telnono.voicepop.TranscriberActivity;
import com.telnono.voicepop.files.FileManager;
import com.telnono.voicepop.media.MediaPlayer;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.settings.SettingsFragment;
import com.telnono.voicepop.subscription.SubscriptionListFragment;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.transcriber.TranscriberFragment;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.AudioVisualizeProgressView;
import com.telnono.voicepop.utils.AudioWaveUtils;
import com.telnono.voicepop.utils.FlagResourceUtils;
import com.telnono.voicepop.utils.RxUtils;
import com.telnono.voicepop.utils.TimeUtils;
import com.uxcam.UXCam;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TranscriptionDetailsFragment extends Fragment {
    private static final String KEY_TRANSCRIPTION = "TRANSCRIPTION_KEY";

    @BindView(R.id.text_status)
    TextView statusText;

    @BindView(R.id.text_transcription)
    TextView transcriptionText;

    @BindView(R.id.image_play)
    ImageView playImage;

    @BindView(R.id.ap_waves)
    AudioVisualizeProgressView wavesProgress;
    @BindView(R.id.text_duration)
    TextView durationText;
    @BindView(R.id.iv_player_speed_text)
    TextView speedText;
    @BindView(R.id.image_locale)
    ImageView localeImage;
    @BindView(R.id.text_date)
    TextView dateText;
    @BindView(R.id.text_language)
    TextView localeText;
    @BindView(R.id.shadow_max_height)
    View restrictionShadow;
    @BindView(R.id.text_transcription_restriction)
    TextView restrictionText;
    @BindView(R.id.button_subscription)
    Button subscriptionButton;
    @BindView(R.id.text_scroll)
    View textScroll;

    /**
     * Obtained from App, so the same player and its event stream are shared with the rest of the
     * app.
     */
    private MediaPlayer mediaPlayer;
    private SharedPreferences preferences;
    private Unbinder unbinder;
    private Transcription transcription;
    /**
     * Holds the player-event subscription of the current view; it is cleared, not disposed, so it
     * can take the subscription of a recreated view.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    private SubscriptionRepository subscriptionRepository;
    /**
     * Recording length parsed from the transcription; it scales progress events into a 0–100
     * percentage and decides whether the two-minute notice shows.
     */
    private int duration;
    /**
     * Index into TranscriberFragment.AVAILABLE_SPEED, persisted under "SPEED" and wrapped back to
     * 0 by setPlayingSpeed.
     */
    private int speed;

    public TranscriptionDetailsFragment() {
    }

    /**
     * The transcription travels as a Parcelable argument, so the fragment can be rebuilt from its
     * arguments; onCreate expects this key to be present.
     */
    public static TranscriptionDetailsFragment newInstance(Transcription transcription) {
        final Bundle args = new Bundle();
        args.putParcelable(KEY_TRANSCRIPTION, transcription);
        final TranscriptionDetailsFragment transcriptionDetailsFragment = new TranscriptionDetailsFragment();
        transcriptionDetailsFragment.setArguments(args);
        return transcriptionDetailsFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transcription = getArguments().getParcelable(KEY_TRANSCRIPTION);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Index 0 is used until the user has changed the speed once.
        speed = preferences.getInt("SPEED", 0);
        this.mediaPlayer = ((App) getActivity().getApplication()).getMediaPlayer();
        this.subscriptionRepository = ((App) getActivity().getApplication()).getSubscriptionRepository();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_transcription_detaiils, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Logs the event, swaps the container for the subscription list on the back stack, then
        // calls the activity's back handling in that order.
        subscriptionButton.setOnClickListener(v->{
            AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_OPENED_FROM_FULL_SCREEN);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SubscriptionListFragment())
                    .addToBackStack(SettingsFragment.class.getName())
                    .commit();
            getActivity().onBackPressed();
        });
        // An accuracy of 87 prints as "87% accuracy"; %% is the literal percent sign.
        statusText.setText(String.format("%d%% accuracy", transcription.accuracy));
        transcriptionText.setText(transcription.transcription);
        UXCam.occludeSensitiveView(transcriptionText);
        final Date date = new Date(transcription.date);
        // HH is the 0-23 hour, so midnight prints as 00.
        dateText.setText(new SimpleDateFormat("MMM dd, HH:mm").format(date));
        // The locale is stored as JSON inside the transcription and decoded here to pick the flag
        // and the short name.
        final SupportedLocale locale = new Gson().fromJson(transcription.localeGson, SupportedLocale.class);
        // Throws NumberFormatException if the stored duration is not a plain integer string.
        duration = Integer.parseInt(transcription.duration);
        Glide.with(getContext())
                .load(FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, getContext()))
                .into(localeImage);
        localeText.setText(locale.getShortEnglishName());
        localeText.setOnClickListener(v -> showLocaleDialog());
        localeImage.setOnClickListener(v -> showLocaleDialog());
        // While playing, the elapsed position is shown; otherwise the full length, matching what
        // the STOP event later restores.
        durationText.setText(TimeUtils.getDurationTimeString(transcription.isPlaying ? transcription.playingPosition : duration));
        wavesProgress.setAmplitudes(AudioWaveUtils.unpackWave(transcription.wave));
        speedText.setOnClickListener(v -> {
            // Steps to the next speed; setPlayingSpeed wraps an index past the end back to 0, e.g.
            // with four speeds, index 3 becomes 4 and then 0.
            saveSpeed(speed + 1);
            setPlayingSpeed();
        });
        speedText.setText(TimeUtils.floatToStringSpeed(TranscriberFragment.AVAILABLE_SPEED[speed]));
        playImage.setOnClickListener(v -> {
            // transcription.isPlaying starts as the state copied into the arguments and follows
            // the player's events; it decides between pause and play.
            if (transcription.isPlaying) {
                mediaPlayer.pause();
            } else {
                final File file = FileManager.getMediaFile(getContext(), transcription.fileName);
                if (!file.exists()) {
                    Toast.makeText(getContext(), "Audio file was deleted", Toast.LENGTH_SHORT).show();
                    return;
                }
                mediaPlayer.play(file);
            }
        });
        playImage.setImageResource(transcription.isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow);
        // Progress is a percentage: position 30000 with duration 120000 gives 25.
        wavesProgress.setProgress(transcription.isPlaying ? (transcription.playingPosition * 1f / duration) * 100 : 0f);
        // Subscribing before returning means events from a player that is already running update
        // the new views.
        subscribeToPlayerEvents();
        setRestrictionTextIfNeeded();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing before unbinding stops player events from reaching views that unbind is about
        // to null out; a cleared list still takes the subscriptions of a recreated view.
        disposable.clear();
        unbinder.unbind();
    }

    private void showLocaleDialog() {
        ((TranscriberActivity) getActivity()).showLanguageDialog(transcription);
    }

    /**
     * Events are moved to the main thread because every branch touches views; each branch also
     * updates transcription.isPlaying, which the play button reads.
     */
    private void subscribeToPlayerEvents() {
        disposable.add(mediaPlayer.getEventObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    switch (event.getEvent()) {
                        case START:
                            transcription.isPlaying = true;
                            playImage.setImageResource(R.drawable.ic_pause_white);
                            break;
                        case PAUSE:
                            transcription.isPlaying = false;
                            playImage.setImageResource(R.drawable.ic_play_arrow);
                            break;
                        case STOP:
                            transcription.isPlaying = false;
                            playImage.setImageResource(R.drawable.ic_play_arrow);
                            // On stop the timer goes back to the full length instead of the last
                            // position.
                            durationText.setText(TimeUtils.getDurationTimeString(duration));
                            break;
                        case CHANGE_PROGRESS:
                            durationText.setText(TimeUtils.getDurationTimeString(event.getProgress()));
                            // Same percentage as in onCreateView, e.g. progress 60000 of 120000
                            // gives 50.
                            wavesProgress.setProgress((event.getProgress() * 1f / duration) * 100);
                            break;
                        default:
                            break;
                    }
                }));
    }

    /**
     * Under 120000 hides the notice, the shadow and the button. From 120000 upward the notice and
     * shadow show; subscribers see the length limit with no button only when strictly above
     * 120000. Everyone else, including a subscriber at exactly 120000, gets the trial text in
     * black and the button.
     */
    private void setRestrictionTextIfNeeded() {
        // 120000 ms = 2 minutes
        if (duration < 120000) {
            restrictionText.setVisibility(View.GONE);
            subscriptionButton.setVisibility(View.GONE);
            restrictionShadow.setVisibility(View.GONE);
            return;
        }
        restrictionText.setVisibility(View.VISIBLE);
        restrictionShadow.setVisibility(View.VISIBLE);
        if (subscriptionRepository.hasSubscriptions() && duration > 120000) {
            restrictionText.setText("Oops! We can only transcribe\n" +
                    "messages up to 2 mins long");
            subscriptionButton.setVisibility(View.GONE);
        } else {
            subscriptionButton.setVisibility(View.VISIBLE);
            restrictionText.setText("Your free trial limit is\n" +
                    "2 minutes per message");
            restrictionText.setTextColor(Color.BLACK);
        }

    }

    /**
     * Updates the field and the stored preference together; apply writes to disk in the
     * background.
     */
    private void saveSpeed(final int speed) {
        this.speed = speed;
        preferences.edit().putInt("SPEED", speed).apply();
    }

    /**
     * Wraps before indexing so the array read below stays within bounds, then applies the speed to
     * the player and refreshes the label.
     */
    private void setPlayingSpeed() {
        if (speed >= TranscriberFragment.AVAILABLE_SPEED.length) {
            saveSpeed(0);
        }
        mediaPlayer.setSpeed(TranscriberFragment.AVAILABLE_SPEED[speed]);
        speedText.setText(TimeUtils.floatToStringSpeed(TranscriberFragment.AVAILABLE_SPEED[speed]));
    }
}
