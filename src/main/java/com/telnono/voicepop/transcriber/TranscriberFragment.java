/*
 * Shows the user's voice-message transcriptions as a list and keeps it in sync with the app
 * database, the upload service and the app-wide socket bus. New or resumed transcriptions go
 * through sendFile, which uploads audio and waits on the bus for their id, while the bus
 * subscription in onCreateView writes finished results into rows and the database. The fragment
 * also drives playback on the shared media player with a speed index stored in preferences, plus a
 * debounced search filter, swipe-to-delete and a header that collapses with the scroll offset. Rx
 * subscriptions go into one CompositeDisposable that onCreateView creates and onDestroyView
 * disposes; adapter, layoutManager and preferences set in onCreateView are used by the other
 * methods.
 */
package com.telnono.voicepop.transcriber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.telnono.voicepop.App;
import com.telnono.voicepop.R;
import com.telnono.voicepop.TranscriberActivity;
import com.telnono.voicepop.TranscriptionRecycleAdapter;
import com.telnono.voicepop.dialogs.BottomMenuDialog;
import com.telnono.voicepop.files.AudioFile;
import com.telnono.voicepop.files.FileManager;
import com.telnono.voicepop.media.MediaPlayer;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.recycler.SwipeController;
import com.telnono.voicepop.recycler.SwipeControllerActions;
import com.telnono.voicepop.settings.SettingsFragment;
import com.telnono.voicepop.socket.NetworkService;
import com.telnono.voicepop.socket.ProgressRequestBody;
import com.telnono.voicepop.socket.WebSocketEvent;
import com.telnono.voicepop.subscription.SubscriptionListFragment;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.tutorial.TutorialActivity;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.AndroidUtils;
import com.telnono.voicepop.utils.BackPressed;
import com.telnono.voicepop.utils.CustomPathColorBackground;
import com.telnono.voicepop.utils.HttpUtils;
import com.telnono.voicepop.utils.LinearLayoutManagerWithAccurateOffset;
import com.telnono.voicepop.utils.RxUtils;
import com.telnono.voicepop.utils.TimeUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import timber.log.Timber;

/**
 * Back presses are consumed only while the share bottom sheet is open; otherwise the host handles
 * them.
 */
public class TranscriberFragment extends Fragment implements BackPressed {

    @BindView(R.id.recycler)
    RecyclerView recyclerView;
    @BindView(R.id.bottomsheet)
    BottomSheetLayout bottomSheetLayout;
    @BindView(R.id.edit_search)
    EditText searchEditText;
    @BindView(R.id.search_cancel)
    TextView cancelSearchText;
    @BindView(R.id.title)
    TextView titleText;
    @BindView(R.id.image_close_search)
    View closeSearchButton;
    @BindView(R.id.image_search)
    ImageView searchImage;
    @BindView(R.id.search_layout)
    View searchLayout;
    @BindView(R.id.whats_app_button)
    View whatsAppButton;
    @BindView(R.id.layout_toolbar)
    View toolbarLayout;
    @BindView(R.id.image_settings)
    ImageView settingsImage;
    @BindView(R.id.button_tutorial)
    View tutorialButton;
    @BindView(R.id.layout_empty_state)
    View emptyStateLayout;
    @BindView(R.id.button_invite_friends)
    Button inviteFriendsButton;
    @BindView(R.id.button_subscription)
    Button subscriptionButton;

    @BindView(R.id.triangle)
    CustomPathColorBackground triangle;

    private TranscriptionRecycleAdapter adapter;
    /**
     * Latest upload subscription; it is also added to disposable, so every upload started while
     * the view exists is cancelled with it.
     */
    private Disposable sendFileDisposable;
    /**
     * Created anew in each onCreateView, because a CompositeDisposable that has been disposed
     * drops anything added to it afterwards.
     */
    private CompositeDisposable disposable;
    private SubscriptionRepository subscriptionRepository;
    private LinearLayoutManager layoutManager;
    private SharedPreferences preferences;
    private MediaPlayer mediaPlayer;
    /**
     * Index into AVAILABLE_SPEED, not a rate; persisted under "SPEED" and wrapped back to 0 by
     * setPlayingSpeed once it passes the last entry.
     */
    private int speed;
    private int state;
    /**
     * Random id made by sendFile(AudioFile, SupportedLocale) for the newest recording and passed
     * into its Transcription.
     */
    private String uuid;

    /**
     * Scroll distance over which the search bar collapses, from 35 dp; setScrollCollapsing divides
     * the translation by it.
     */
    private float searchScrollOffset;

    private Unbinder unbinder;

    /**
     * Builds and wires the whole screen; the order matters only in that views are bound and the
     * adapter, player and preferences exist before any listener or subscription can fire.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transcriber, container, false);
        // Binding must come first because every @BindView field below is null until it runs;
        // onDestroyView releases it through unbinder.
        unbinder = ButterKnife.bind(this, view);

        subscriptionRepository = ((App) getActivity().getApplication()).getSubscriptionRepository();

        searchScrollOffset = AndroidUtils.pxFromDp(getContext(), 35);

        adapter = new TranscriptionRecycleAdapter();
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference gives index 0, the first entry (1.0f).
        speed = preferences.getInt("SPEED", 0);
        layoutManager = new LinearLayoutManagerWithAccurateOffset(getContext());

        mediaPlayer = ((App) getActivity().getApplication()).getMediaPlayer();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Any touch on the list hides the soft keyboard; returning false leaves the touch to the
        // RecyclerView so scrolling and swiping still work.
        recyclerView.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Called on each scroll step so the header position tracks the current offset.
                setScrollCollapsing();
            }
        });
        // With no item animator, notifyItemChanged rebinds rows in place without change
        // animations.
        recyclerView.setItemAnimator(null);
        adapter.setPlayingSpeed(AVAILABLE_SPEED[speed], layoutManager);
        // Settings replaces this fragment in R.id.container and is put on the back stack, so going
        // back rebuilds this view through onCreateView.
        settingsImage.setOnClickListener(v -> getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).addToBackStack(TranscriberFragment.class.getName()).commit());
        tutorialButton.setOnClickListener(v -> this.startActivity(new Intent(this.getContext(), TutorialActivity.class)));
        inviteFriendsButton.setOnClickListener(v -> inviteUsers());
        // The WhatsApp check runs once per view creation, so the button's behaviour is fixed until
        // the view is rebuilt.
        boolean isWhatsappInstalled = isAppInstalledOrNot("com.whatsapp");
        whatsAppButton.setOnClickListener(v -> {
            if (isWhatsappInstalled) {
                AnalyticsManager.log(AnalyticsManager.EventType.WHATS_APP_BUTTON_CLICKED_EMPTY_STATE);
                Intent sendIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                // The launch intent can still be null or fail to start, and any exception here
                // gives the same toast as a missing app.
                try {
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "WhatsApp isn't installed on your phone.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "WhatsApp isn't installed on your phone.", Toast.LENGTH_SHORT).show();
            }
        });

        disposable = new CompositeDisposable();

        setUpSearch();
        // The row's isPlaying flag picks pause or play; playing first checks that the audio file
        // is still on disk.
        adapter.setOnPlayClickedListener(model -> {
            if (model.isPlaying) {
                AnalyticsManager.log(AnalyticsManager.EventType.PLAYBACK_PAUSE);
                mediaPlayer.pause();
            } else {
                AnalyticsManager.log(AnalyticsManager.EventType.PLAYBACK_PLAY);
                File file = FileManager.getMediaFile(getContext(), model.fileName);
                if (!file.exists()) {
                    Toast.makeText(getContext(), "Audio file was deleted", Toast.LENGTH_SHORT).show();
                } else {
                    mediaPlayer.play(file);
                }
            }
        });
        adapter.setOnInviteClick(() -> inviteUsers());
        // Each tap moves one step through AVAILABLE_SPEED: from index 3 (2.0f) it becomes 4, which
        // setPlayingSpeed resets to 0 (1.0f).
        adapter.setOnSpeedClickedListener(() -> {
            AnalyticsManager.log(AnalyticsManager.EventType.PLAYBACK_SPEED);
            saveSpeed(speed + 1);
            setPlayingSpeed();
        });
        // Player events are routed to the adapter before the first speed is applied.
        subscribeToPlayerEvents();
        setPlayingSpeed();

        disposable.add(mediaPlayer.getSpeedChangedObservable().doOnNext(s -> speed++).subscribe(aFloat -> {
            // binarySearch needs AVAILABLE_SPEED in ascending order; for example 1.5f maps to
            // index 2, and a match with the current index changes nothing.
            int binarySearch = Arrays.binarySearch(AVAILABLE_SPEED, aFloat);
            if (binarySearch == speed) {
                return;
            }
            speed = binarySearch;
            adapter.setPlayingSpeed(AVAILABLE_SPEED[speed], layoutManager);
        }));

        // Retry clears the error, shows the row as transcribing, gives it a fresh audioUUID and
        // uploads the audio again.
        adapter.setOnRefreshImageClick(model -> {
            model.isError = false;
            model.isTranscribing = true;
            adapter.notifyItemChanged(model);
            model.audioUUID = UUID.randomUUID().toString();
            sendFile(model, true);
        });

        adapter.setOnLanguageClick(transcription -> ((TranscriberActivity) getActivity()).showLanguageDialog(transcription));

        adapter.setOnItemClick(transcription -> ((TranscriberActivity) getActivity()).onTranscriptionClicked(transcription));

        // The menu ids 1 and 2 passed to addItem are the values the listener's switch receives.
        adapter.setOnMoreClick(transcription -> {
            new BottomMenuDialog.Builder()
                    .addItem(1, 0, "Change language")
                    .addItem(2, 0, "Delete message")
                    .withListener(which -> {
                        switch (which) {
                            case 1:
                                ((TranscriberActivity) getActivity()).showLanguageDialog(transcription);
                                break;
                            case 2:
                                deleteTranscription(transcription);
                                break;
                        }
                    })
                    .build(getContext());
        });

        // Events without data or with an id that is not a number are dropped, so the id parsing
        // below cannot end this subscription.
        disposable.add(App.SOCKET_BUS
                .filter(WebSocketEvent::hasNumericTranscriptionId)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            // Completion events finish the row and its database entry; result events hand the
            // partial data to the adapter; other event names are ignored.
            if (event.getEvent().equals("transcription_complete")) {
                Log.d("DDDD", "DDDD");
                completeTranscription(event);
            } else if (event.getEvent().equals("transcription_result")) {
                Log.d("DDDD", "DDDD1");
                adapter.updateTranscription(event, layoutManager);
            }
        }, e -> Log.d("DDDDDD", "DD " + e.getMessage())));

        // A subscription change redraws the header, since its text and layout depend on days left.
        disposable.add(SubscriptionRepository.SUBSCRIPTION_CHANGED_BUS.observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> setTranscriptionLeftCount()));

        // Both swipe directions delete the row at the swiped position.
        final SwipeController swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                Log.d("DDDD", "Pos " + position);
                deleteTranscription(adapter.getModel(position));
            }

            @Override
            public void onLeftClicked(int position) {
                Log.d("DDDD", "Pos " + position);
                deleteTranscription(adapter.getModel(position));
            }
        }, getContext());

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The decoration lets the swipe controller draw its buttons on every list redraw.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });

        // Opens the subscription list in the same container, with a back-stack entry so back
        // returns here.
        subscriptionButton.setOnClickListener(v -> {
            AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_OPENED_FROM_APP);
            getFragmentManager().beginTransaction().replace(R.id.container, new SubscriptionListFragment()).addToBackStack(TranscriberFragment.class.getName()).commit();
        });

        return view;
    }

    /**
     * AppsFlyer event name logged when the user picks a share target.
     */
    public static final String AF_INVITE = "af_invite";

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller the press was handled by closing the sheet.
        if (bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
            return true;
        }
        return false;
    }

    /**
     * Offers the invite text through a share chooser in the bottom sheet, then starts the picked
     * app and logs its package name to both analytics services.
     */
    private void inviteUsers() {
        AnalyticsManager.log(AnalyticsManager.EventType.EMPTY_STATE_INVITE_CLICK);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
        shareIntent.setType("text/plain");

        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(getActivity(), shareIntent, "Share with...", activityInfo -> {
            // When an app is clicked, dismiss the sheet
            bottomSheetLayout.dismissSheet();
            // ... and launch the app that was clicked
            startActivity(activityInfo.getConcreteIntent(shareIntent));
            // The picked app's package name is what both analytics calls report as the sharing
            // method.
            String key = activityInfo.componentName.getPackageName();
            AnalyticsManager.log(AnalyticsManager.EventType.EMPTY_STATE_INVITE_SELECTED,
                    new Pair<>("sharingMethod", key));

            AppsFlyerLib.getInstance().trackEvent(getContext(), AF_INVITE, ImmutableMap.of(
                    "app", key));

            Timber.d("Share method selected: %s", key);
        });

        bottomSheetLayout.showWithSheetView(intentPickerSheet);
    }

    @Override
    public void onResume() {
        // The list is reloaded from the database on each resume, so rows changed while another
        // screen was shown appear here.
        super.onResume();
        getTranscriptions();
        // "SCROLL_UP" is a one-shot flag: it is acted on once and cleared straight away.
        if (preferences.getBoolean("SCROLL_UP", false)) {
            recyclerView.smoothScrollToPosition(0);
            preferences.edit().putBoolean("SCROLL_UP", false).apply();
        }
        setTranscriptionLeftCount();
    }

    /**
     * Deletes the database row on the io thread, then the audio file and an analytics event; the
     * row leaves the adapter only after all three succeed, and any failure is only logged.
     */
    private void deleteTranscription(Transcription transcription) {
        disposable.add(Completable.fromRunnable(() -> ((App) getActivity().getApplication()).getDatabase().transcriptionDao().delete(transcription))
                .doOnComplete(() -> {
                    File file = FileManager.getMediaFile(getContext(), transcription.fileName);
                    // The delete result is ignored, so an already missing file does not stop the
                    // chain.
                    file.delete();
                })
                .doOnComplete(() -> AnalyticsManager.log(AnalyticsManager.EventType.TRANSCRIPTION_DELETED))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    adapter.removeTranscription(transcription);
                    // After 400 ms the list is nudged up by one pixel and the header recomputed,
                    // so the collapsed state fits the shorter list.
                    recyclerView.postDelayed(() -> {
                        recyclerView.smoothScrollBy(0, -1);
                        setScrollCollapsing();
                    }, 400);
                    setScreenState();
                }, e -> Log.d("DDDD", "DDD " + e.getMessage())));
    }

    /**
     * Loads every row off the main thread, shows them and restarts listening for rows that were
     * still transcribing.
     */
    private void getTranscriptions() {
        // The DAO list is reversed, so the last row it returns is shown at position 0.
        disposable.add(((App) getActivity().getApplication()).getDatabase().transcriptionDao().getAll()
                .doOnSuccess(Collections::reverse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    adapter.replaceModels(list);
                    recyclerView.scrollToPosition(0);
                    setScreenState();

                    // The list fades in from alpha 0 over the default animation.
                    recyclerView.setAlpha(0f);
                    recyclerView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                    recyclerView.animate().alpha(1f);

                    // A completion that arrived while this view was not listening is kept in App
                    // as lastCompletedEvent and applied here to the matching row.
                    WebSocketEvent lastCompletedEvent = ((App) getActivity().getApplication()).lastCompletedEvent;
                    for (Transcription model : list) {
                        if (model.isTranscribing) {
                            // Short-circuiting keeps parseLong away from a null event or a
                            // non-numeric id; rows without a match only re-subscribe to the bus,
                            // without uploading again.
                            if (lastCompletedEvent == null || !lastCompletedEvent.hasNumericTranscriptionId()
                                    || Long.parseLong(lastCompletedEvent.getData().getTranscriptionId()) != model.transcriptionId) {
                                sendFile(model, false);
                            } else {
                                completeTranscription(lastCompletedEvent);
                            }
                        }
                    }
                }, e -> {
                    setScreenState();
                    Timber.d("Error 1" + e.getMessage());
                }));
    }

    /**
     * Decrements the free-message count for each completion, then, off the main thread, loads the
     * row by id, logs analytics, stores transcript and confidence and updates the database before
     * redrawing it.
     */
    private void completeTranscription(WebSocketEvent event) {
        ((App) getActivity().getApplication()).getSubscriptionRepository().decreaseTranscriptionLeft();
        // The row is updated while the fragment is resumed or when the adapter already holds that
        // id; otherwise only the count changes.
        if (isResumed() || adapter.getTranscriptionPosition(Long.parseLong(event.getData().getTranscriptionId())) != -1) {
            disposable.add(((App) getActivity().getApplication()).getDatabase().transcriptionDao().getByTranscriptionId(Long.parseLong(event.getData().getTranscriptionId()))
                    .map(model -> {
                        AnalyticsManager.log(AnalyticsManager.EventType.TRANSCRIPTION_COMPLETED,
                                new Pair<>("messageLength", model.duration),
                                new Pair<>("chosenLanguage", event.getData().getLanguage()));
                        AppsFlyerLib.getInstance().trackEvent(getContext(), AF_TRANSCRIPTION_DONE, ImmutableMap.of(
                                "length", model.duration
                        ));
                        AppsFlyerLib.getInstance().trackEvent(getContext(), AF_TRANSCRIPTION_LENGTH, ImmutableMap.of(
                                "length", model.duration
                        ));

                        // duration is a string of milliseconds; integer division drops the
                        // remainder, so "4500" adds 4 if MILLISECONDS_IN_A_SECOND is 1000.
                        Identify identify = new Identify()
                                .add(AnalyticsManager.EventType.TOTAL_TRANSCRIPTION_LENGTH.toString(), Integer.parseInt(model.duration) / TimeUtils.MILLISECONDS_IN_A_SECOND)
                                .add(AnalyticsManager.EventType.TOTAL_TRANSCRIPTION_COUNT.toString(), 1);
                        Amplitude.getInstance().identify(identify);

                        model.isError = false;
                        model.isTranscribing = false;
                        model.transcription = event.getData().getTranscript();
                        // Confidence is scaled to a percentage and truncated: 0.876 becomes 87.
                        model.accuracy = (int) (event.getData().getConfidence() * 100);
                        ((App) getActivity().getApplication()).getDatabase().transcriptionDao().update(model);
                        return model;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(model -> {
                        Log.d("DDDDDD", "DD " + model.isTranscribing);
                        Log.d("DDDDDD", "DD " + model.isError);
                        adapter.notifyItemChanged(model);
                        setScreenState();
                    }, e -> Log.d("DDDDDD5", "DD " + e.getMessage())));
        }
    }

    /**
     * Inserts a row on the io thread with no main-thread callback; sendFile and its error paths
     * call it again for rows that may already be stored.
     */
    private void addTranscription(Transcription transcription) {
        disposable.add(Completable.fromRunnable(() -> ((App) getActivity().getApplication()).getDatabase().transcriptionDao().insert(transcription))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                }, e -> Log.d("DDDD", "DDD " + e.getMessage())));
    }

    /**
     * AppsFlyer event names used by completeTranscription.
     */
    public static final String AF_TRANSCRIPTION_DONE = "af_transcription_done";
    public static final String AF_TRANSCRIPTION_LENGTH = "af_transcription_length";

    /**
     * Wraps an index past the end back to 0, then applies the rate to both player and adapter.
     */
    private void setPlayingSpeed() {
        if (speed >= AVAILABLE_SPEED.length) {
            saveSpeed(0);
        }
        mediaPlayer.setSpeed(AVAILABLE_SPEED[speed]);
        adapter.setPlayingSpeed(AVAILABLE_SPEED[speed], layoutManager);
    }

    /**
     * Field and preference change together, so the index survives the view being rebuilt.
     */
    private void saveSpeed(int newSpeed) {
        speed = newSpeed;
        preferences.edit().putInt("SPEED", newSpeed).apply();
    }

    /**
     * Must stay ascending for the binarySearch in onCreateView.
     */
    public static final float[] AVAILABLE_SPEED = new float[]{1.0f, 1.24f, 1.5f, 2.0f};

    /**
     * Player events are delivered on the main thread because the adapter updates views.
     */
    private void subscribeToPlayerEvents() {
        disposable.add(mediaPlayer.getEventObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> adapter.applyPlayerEvent(event, layoutManager)));
    }

    /**
     * Builds a new row from a recording: only the file name is kept, the locale is stored as JSON
     * and the row starts as transcribing.
     */
    public void sendFile(AudioFile audioFile, SupportedLocale supportedLocale) {
        uuid = UUID.randomUUID().toString();
        Transcription model = new Transcription(new File(audioFile.getFilePath()).getName(), 0, uuid, audioFile.getDuration(),
                System.currentTimeMillis(), new Gson().toJson(supportedLocale), "", audioFile.getWave(), 0);
        model.isTranscribing = true;
        // Called before the row is added to the adapter, which still works because the upload
        // callback runs later on the main thread and finds the row by audioUUID.
        sendFile(model, true);
        adapter.addTranscription(model);
        setScreenState();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Redraws a row changed elsewhere and scrolls to it; -1 means the adapter does not hold it, so
     * nothing scrolls.
     */
    public void updateTranscription(Transcription transcription) {
        adapter.notifyItemChanged(transcription);
        int transcriptionPosition = adapter.getTranscriptionPosition(transcription);
        if (transcriptionPosition != -1) {
            recyclerView.smoothScrollToPosition(transcriptionPosition);
            setScrollCollapsing();

        }
    }

    /**
     * Saves a failed copy first, then waits on the socket bus for this row's id with a 20-second
     * timeout and, when needSendFile is true, uploads the audio.
     */
    public void sendFile(Transcription transcription, boolean needSendFile) {
        // Stored as failed up front so an interrupted transcription shows as an error
        Transcription transcriptionToUpdate = transcription.cloneClass();
        transcriptionToUpdate.isError = true;
        transcriptionToUpdate.isTranscribing = false;
        addTranscription(transcriptionToUpdate);

        // Wraps the bus into a per-row stream that completes on "transcription_complete" and emits
        // other events; the id filter reads transcription.transcriptionId each time, so it matches
        // once the upload response has set it.
        Disposable disposable = Observable.create(subscriber -> {
            Disposable busDisposable = App.SOCKET_BUS
                    .doOnNext(event -> {
                        // Ids that are not all digits are reported and then dropped by the next
                        // filter, as are empty ones, so Long.parseLong below never sees them.
                        if (!TextUtils.isDigitsOnly(event.getData().getTranscriptionId())) {
                            Crashlytics.logException(new RuntimeException("Transcription id must contains only digits"));
                        }
                    })
                    .filter(WebSocketEvent::hasNumericTranscriptionId)
                    .filter(event -> Long.parseLong(event.getData().getTranscriptionId()) == transcription.transcriptionId)
                    .subscribe(event -> {
                        if (event.getEvent().equals("transcription_complete")) {
                            subscriber.onComplete();
                        } else {
                            subscriber.onNext(event);
                        }
                    });
            // Disposing this stream, through timeout or the fragment, also ends its bus
            // subscription.
            subscriber.setCancellable(busDisposable::dispose);
        }).timeout(20, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                }, e -> {
                    // A timeout (no matching event within 20 seconds of subscribing or of the
                    // previous one) or another error marks the row failed on screen and in the
                    // database.
                    Timber.e(e);
                    adapter.setTranscriptionError(transcription);
                    transcription.isError = true;
                    transcription.isTranscribing = false;
                    addTranscription(transcription);
                });

        // This local disposable shadows the field; it joins the fragment's list so it ends with
        // the view.
        this.disposable.add(disposable);
        NetworkService networkService = ((App) getActivity().getApplication()).getNetworkService();
        ((App) getActivity().getApplication()).connectToSocket();
        SupportedLocale locale = new Gson().fromJson(transcription.localeGson, SupportedLocale.class);
        // When false the audio was uploaded before, as for rows resumed by getTranscriptions, and
        // only the listener above is set up.
        if (needSendFile) {
            // Each form field is sent as plain text, and the audio file is sent with a progress
            // callback that does nothing.
            sendFileDisposable = networkService.sendAudioFileForTranscription(
                    RequestBody.create(MediaType.parse("text/plain"), transcription.audioUUID),
                    RequestBody.create(MediaType.parse("text/plain"), transcription.duration),
                    RequestBody.create(MediaType.parse("text/plain"), locale.getLocale()),
                    RequestBody.create(MediaType.parse("text/plain"), ((App) getActivity().getApplication()).getBackendUserId()),
                    new ProgressRequestBody(FileManager.getMediaFile(getContext(), transcription.fileName), "audio/*", value -> {
                    }))
                    .doOnSuccess(response -> {
                        // On the io thread the server id goes onto the live row, which the bus
                        // filter reads, and onto the failed copy; the live row, still
                        // transcribing, is then inserted.
                        transcription.transcriptionId = response.getTranscriptionId();
                        transcriptionToUpdate.transcriptionId = response.getTranscriptionId();
                        ((App) getActivity().getApplication()).getDatabase().transcriptionDao().insert(transcription);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // The adapter row is found by audioUUID and given the id too; -1 means it
                        // was removed meanwhile.
                        int transcriptionPosition = adapter.getTranscriptionPosition(transcriptionToUpdate.audioUUID);
                        if (transcriptionPosition != -1) {
                            Transcription model = adapter.getModel(transcriptionPosition);
                            model.transcriptionId = response.getTranscriptionId();
                        }
                        Log.d("DDDD", "File sent");
                    }, e -> {
                        Log.d("DDDD", "Error");
                        Timber.e(e);
                        adapter.setTranscriptionError(transcription);
                        transcription.isError = true;
                        transcription.isTranscribing = false;
                        addTranscription(transcription);
                        // An upload failure also stops the bus listener, so a late timeout cannot
                        // mark the row again.
                        RxUtils.dispose(disposable);

                        // HttpUtils decides whether the error means the app must be updated; only
                        // then is the dialog shown.
                        if (HttpUtils.isNeedToUpdateError(e)) {
                            showUpdateDialog();
                        }
                    });
            // Each upload also joins the list, so an earlier one still running is disposed with
            // the view too.
            this.disposable.add(sendFileDisposable);
        }
    }

    /**
     * Blocks on a dialog whose button opens this package's Play Store page.
     */
    private void showUpdateDialog() {
        new MaterialDialog.Builder(getContext())
                .title("Voicepop Needs To Be Updated")
                .content("We've made important changes. Please update Voicepop to continue using.")
                .positiveText(getString(R.string.open_google_play))
                .onPositive((dialog, which) -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    dialog.dismiss();
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        // Subscriptions are disposed before the views are unbound so no callback reaches released
        // views.
        RxUtils.dispose(sendFileDisposable, disposable);
        super.onDestroyView();
        unbinder.unbind();
    }

    private void setUpSearch() {
        // Every event holds the field's one Editable, so repeats are compared by the text itself.
        disposable.add(RxTextView.afterTextChangeEvents(searchEditText)
                .map(event -> event.editable().toString())
                .distinctUntilChanged()
                .doOnNext(s -> {
                    // The clear button updates on every distinct change, before the debounce.
                    closeSearchButton.setVisibility(s.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                })
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        text -> {
                            // Empty text removes the filter; otherwise rows match on a
                            // case-insensitive substring of the transcript, and a null transcript
                            // is treated as empty so it never matches.
                            if (text.isEmpty()) {
                                adapter.disableFilter();
                            } else {
                                // Only the debounced query, after 200 ms without typing, is
                                // logged.
                                AppsFlyerLib.getInstance().trackEvent(getContext(), "af_search", ImmutableMap.of(
                                        "af_search_string", text));
                                adapter.enableFilter(transcription -> Strings.nullToEmpty(transcription.transcription).toLowerCase()
                                        .contains(text.toLowerCase()));
                            }
                        })
        );
        // Clearing the text runs through the search stream above and removes the filter.
        cancelSearchText.setOnClickListener(v -> {
            searchEditText.setText("");
            searchEditText.clearFocus();
            AndroidUtils.closeKeyboard(searchEditText, getActivity());
        });
        closeSearchButton.setOnClickListener(v -> searchEditText.setText(""));
        // The cancel label shows only while the field has focus; the final subscribe only keeps
        // the side effect running.
        disposable.add(RxView.focusChanges(searchEditText)
                .doOnNext(focused -> {
                    cancelSearchText.setVisibility(focused ? View.VISIBLE : View.GONE);
                })
                .filter(focused -> focused)
                .subscribe(focused -> {
                })
        );
        searchEditText.clearFocus();
    }

    /**
     * Uses the unfiltered models, so a search with no hits does not show the empty state; the
     * subscription button needs rows and no days left.
     */
    private void setScreenState() {
        boolean hasTranscriptions = !adapter.getNotFilteredModels().isEmpty();

        emptyStateLayout.setVisibility(hasTranscriptions ? View.GONE : View.VISIBLE);
        subscriptionButton.setVisibility(hasTranscriptions && subscriptionRepository.getDaysLeft() <= 0 ? View.VISIBLE : View.GONE);

        triangle.setVisibility(hasTranscriptions ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(hasTranscriptions ? View.VISIBLE : View.GONE);
        searchLayout.setVisibility(hasTranscriptions ? View.VISIBLE : View.GONE);
        searchLayout.clearFocus();
        // The settings icon is tinted white when rows exist and basic_green on the empty state.
        settingsImage.setColorFilter(ContextCompat.getColor(getContext(), hasTranscriptions ? android.R.color.white : R.color.basic_green), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Moves the search bar up at two thirds of the scroll speed and fades it. With
     * searchScrollOffset 105 and offset 63: translation -42, progress 0.6, toolbar -42+105 clamped
     * to 0. With offset 210: translation -140, progress about -0.33, toolbar -35.
     */
    private void setScrollCollapsing() {
        float translation = -recyclerView.computeVerticalScrollOffset() / 1.5f;
        float collapseProgress = 1.0f - Math.abs(translation / searchScrollOffset);
        Log.d("DDDD", "DDDD: " + collapseProgress);
        // With a single item the header is reset and left in place.
        if (adapter.getItemCount() == 1) {
            searchLayout.setAlpha(1);
            cancelSearchText.setAlpha(1);
            searchLayout.setTranslationY(0);
            cancelSearchText.setTranslationY(0);

            toolbarLayout.setTranslationY(0);
            triangle.setTranslationY(0);
            return;
        }
        // The first time progress reaches 0 with the bar fully opaque, only its alpha changes, to
        // 0.99, so later calls skip both checks.
        if (collapseProgress <= 0 && searchLayout.getAlpha() == 1.0f) {
            searchLayout.setAlpha(0.99f);
            return;
        }
        // Past half collapsed while the bar is still fully opaque, the list scrolls back to the
        // top instead of collapsing.
        if (collapseProgress <= 0.5f && searchLayout.getAlpha() == 1.0f) {
            recyclerView.smoothScrollToPosition(0);
            return;
        }

        searchLayout.setAlpha(collapseProgress);
        // The subscription button fades at twice the rate, reaching full alpha at progress 0.5.
        subscriptionButton.setAlpha(collapseProgress * 2);
        cancelSearchText.setAlpha(collapseProgress);
        searchLayout.setTranslationY(translation);
        cancelSearchText.setTranslationY(translation);

        // The toolbar starts moving only after the search bar has moved a full searchScrollOffset,
        // and is never pushed below its place.
        translation = translation + searchScrollOffset;
        if (translation > 0) {
            translation = 0;
        }
        toolbarLayout.setTranslationY(translation);
        triangle.setTranslationY(translation);
    }

    private boolean isAppInstalledOrNot(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            // NameNotFoundException is the only sign here that the package is not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Lays out the header for the subscription state: with days left a short title; otherwise the
     * free-message counter, where everything sits 70 dp lower (padding 160 to 230, search margin
     * 112 to 182).
     */
    private void setTranscriptionLeftCount() {
        if (subscriptionRepository.getDaysLeft() > 0) {
            subscriptionButton.setVisibility(View.GONE);
            titleText.setText("Your messages");
            titleText.setTextSize(34);
            triangle.setBottomLeft(AndroidUtils.pxFromDp(getContext(), 210));
            triangle.setBottomRight(AndroidUtils.pxFromDp(getContext(), 250));
            recyclerView.setPadding(recyclerView.getPaddingLeft(), (int) AndroidUtils.pxFromDp(getContext(), 160), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            setSearchViewMarginTop((int) AndroidUtils.pxFromDp(getContext(), 112));
        } else {
            subscriptionButton.setVisibility(adapter.getNotFilteredModels().isEmpty() ? View.GONE : View.VISIBLE);
            subscriptionButton.setText(String.format("Get unlimited for %s / month", subscriptionRepository.getMonthPrice()));
            titleText.setTextSize(22);
            // The limit is fixed at 10, so 3 remaining messages gives "3/10 free messages left."
            // on its own line.
            String beginText = String.format("%d/%d free messages left.\n", subscriptionRepository.getTranscriptionsLeft(), 10);
            String endText = "Subscribe to enjoy unlimited experience";
            SpannableString spannableString = new SpannableString(beginText + endText);
            // Only the text after beginText is drawn in translucent white.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#aaffffff")), beginText.length(), spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            titleText.setText(spannableString);
            triangle.setBottomLeft(AndroidUtils.pxFromDp(getContext(), 280));
            triangle.setBottomRight(AndroidUtils.pxFromDp(getContext(), 330));
            recyclerView.setPadding(recyclerView.getPaddingLeft(), (int) AndroidUtils.pxFromDp(getContext(), 230), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            setSearchViewMarginTop((int) AndroidUtils.pxFromDp(getContext(), 182));
        }
    }

    private void setSearchViewMarginTop(int value) {
        // The cast needs the search layout's parent to be a RelativeLayout; setLayoutParams is
        // what applies the new margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchLayout.getLayoutParams();
        layoutParams.topMargin = value;
        searchLayout.setLayoutParams(layoutParams);
    }
}
