/*
 * Shows the live transcription of the audio file held by the hosting MainActivity. On view
 * creation it uploads that file under a fresh uuid, then matches events from the app-wide socket
 * bus against the server id returned by the upload. Partial "transcription_result" events update
 * the text. A "transcription_complete" event finalizes the text, logs analytics and decrements the
 * free count. The upload start, its response, each result and each failure are saved to a database
 * row keyed by the uuid. Upload errors, socket handling errors or 20 seconds without a matching
 * event show a retry button that resends the same file.
 */
package com.telnono.voicepop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.telnono.voicepop.files.AudioFile;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.socket.NetworkService;
import com.telnono.voicepop.socket.ProgressRequestBody;
import com.telnono.voicepop.socket.WebSocketEvent;
import com.telnono.voicepop.storage.TranscriptionDao;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.AndroidUtils;
import com.telnono.voicepop.utils.FlagResourceUtils;
import com.telnono.voicepop.utils.HttpUtils;
import com.telnono.voicepop.utils.RxUtils;
import com.telnono.voicepop.utils.TimeUtils;
import com.uxcam.UXCam;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import timber.log.Timber;

/**
 * Must be hosted by MainActivity, because onCreateView casts getActivity() to it. The locale row
 * works only if the activity also implements ChangeLocale.
 */
public class TranscriptionDialog extends Fragment {
  public static final String AF_TRANSCRIPTION_DONE = "af_transcription_done";
  public static final String AF_TRANSCRIPTION_LENGTH = "af_transcription_length";
  @BindView(R.id.layout_locale) ViewGroup localeLayout;
  @BindView(R.id.layout_bottom) ViewGroup bottomLayout;

  /**
   * Server id from the upload response, 0 until then. Both processSocketEvent and the timeout
   * filter read it when each event arrives, so they see the latest value.
   */
  long transcriptionId;
  @BindView(R.id.text_transcription_restriction) TextView restrictionText;
  @BindView(R.id.layout_subscription) View subscriptionLayout;
  @BindView(R.id.text_transcription_count_left) TextView transcriptionCountLeftText;
  @BindView(R.id.progress_bar) ProgressBar progressBar;
  @BindView(R.id.image_locale) ImageView localeImage;
  @BindView(R.id.text_language) TextView localeText;
  @BindView(R.id.text_open_app) TextView openAppText;
  @BindView(R.id.text_transcription) TextView transcriptionText;
  @BindView(R.id.text_status) TextView statusText;
  @BindView(R.id.image_refresh) ImageView refreshImage;
  @BindView(R.id.shadow_max_height) View restrictionShadow;
  @BindView(R.id.text_scroll) View textScroll;
  @BindView(R.id.button_subscription) Button subscriptionButton;

  /**
   * Set only by the success callback of saveTranscriptionToDatabase, on the single scheduler's
   * thread. Until it is set, tapping the locale row does nothing.
   */
  Transcription currentTranscription;
  Disposable disposable;
  Disposable socketDisposable;
  Disposable subscriptionCountDisposable;
  Disposable waitingDisposable;
  /**
   * Created once per view and reused by every retry, so retries update the same database row and
   * resend the same uuid to the server.
   */
  String uuid;
  AudioFile audioFile;
  SupportedLocale locale;
  private static final String KEY_LOCALE = "KEY_LOCALE";
  SharedPreferences preferences;
  private Unbinder unbinder;
  SubscriptionRepository subscriptionRepository;

  public interface ChangeLocale {
    void onChangeLocale(Transcription transcription);
  }

  /**
   * The locale travels in the fragment arguments, which onCreateView reads back with the same key.
   */
  public static TranscriptionDialog newInstance(SupportedLocale locale) {
    Bundle args = new Bundle();
    args.putParcelable(KEY_LOCALE, locale);
    TranscriptionDialog fragment = new TranscriptionDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_transription, container, false);
    unbinder = ButterKnife.bind(this, view);
    subscriptionRepository = ((App) getActivity().getApplication()).getSubscriptionRepository();
    openAppText.setOnClickListener(v -> openTranscriberActivity());
    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    locale = getArguments().getParcelable(KEY_LOCALE);
    int flag = FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, getContext());
    Glide.with(getContext())
      .load(flag)
      .into(localeImage);
    Timber.d("Locale: %s", locale.toString());
    localeText.setText(locale.getShortEnglishName());

    // Without an audio file the fragment backs out and returns early, so no upload starts and none
    // of the listeners or subscriptions below are registered.
    audioFile = ((MainActivity) getActivity()).getAudioFile();
    if (audioFile == null) {
      getActivity().onBackPressed();
      return view;
    }
    Log.d("DDDD", audioFile.toString());
    uuid = UUID.randomUUID().toString();
    progressBar.setVisibility(View.VISIBLE);
    sendFile(audioFile, locale);

    refreshImage.setOnClickListener(v -> {
      refreshImage.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      sendFile(audioFile, locale);
    });

    subscriptionButton.setOnClickListener(v -> openSubscriptionFragment());
    subscriptionLayout.setOnClickListener(v -> openSubscriptionFragment());

    UXCam.occludeSensitiveView(transcriptionText);

    // onErrorReturn turns a bus error into one default-constructed event followed by completion.
    // The error callback therefore receives exceptions thrown inside processSocketEvent, which in
    // RxJava 2 also end this subscription.
    socketDisposable = App.SOCKET_BUS
      .doOnNext(webSocketEvent -> Log.d("PPPP2", webSocketEvent.toString()))
      .doOnNext(webSocketEvent -> Log.d("PPPP4", webSocketEvent.toString()))
      .onErrorReturn(throwable -> new WebSocketEvent())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(this::processSocketEvent, throwable -> {
        Log.d("PPPP3", throwable.toString());
        Timber.e(throwable);
        statusText.setText("Transcribing failed");
        transcriptionText.setText("");
        refreshImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        saveTranscriptionToDatabase("", 0, true, false, 0);
      });

    // A subscription change refreshes the free-message counter and the subscription banner.
    subscriptionCountDisposable = SubscriptionRepository.SUBSCRIPTION_CHANGED_BUS
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(b -> setTranscriptionLayout());

    localeLayout.setOnClickListener(v -> {
      // The socket subscription is disposed before handing off, so this fragment stops reacting to
      // events for the transcription it passed on.
      if (currentTranscription != null && getActivity() instanceof ChangeLocale) {
        socketDisposable.dispose();
        ((ChangeLocale) getActivity()).onChangeLocale(currentTranscription);
      }
    });

    // Adds the navigation bar height to the padding from the freshly inflated layout, keeping the
    // bottom controls above the system bar.
    bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(),
      bottomLayout.getPaddingRight(), bottomLayout.getPaddingBottom() +
        AndroidUtils.getNavigationBarHeight(getContext()));
    setTranscriptionLayout();
    return view;
  }

  /**
   * Sets the SCROLL_UP preference, finishes the host activity and starts TranscriberActivity with
   * the action "Subscription".
   */
  private void openSubscriptionFragment() {
    AnalyticsManager.log(AnalyticsManager.EventType.SUBSCRIPTIONS_OPENED_FROM_EXTENSION);
    PreferenceManager.getDefaultSharedPreferences(getContext())
      .edit()
      .putBoolean("SCROLL_UP", true)
      .apply();
    getActivity().finish();
    Intent intent = new Intent(getActivity(), TranscriberActivity.class);
    intent.setAction("Subscription");
    startActivity(intent);
  }

  private void setTranscriptionLayout() {
    // The total is a fixed 10. The banner is hidden while the repository reports more than 0
    // subscription days left.
    transcriptionCountLeftText.setText(String.format("%d/%d free messages left",
      subscriptionRepository.getTranscriptionsLeft(), 10));
    subscriptionLayout.setVisibility(subscriptionRepository.getDaysLeft() > 0
      ? View.GONE
      : View.VISIBLE
    );
  }

  /**
   * Connects the socket first, then saves a placeholder row, then uploads the uuid, the duration,
   * the locale code, the backend user id and the audio file. doOnSuccess saves the server id on
   * the io thread, before the main-thread callback starts the timeout and stores transcriptionId.
   */
  private void sendFile(AudioFile audioFile, SupportedLocale locale) {
    NetworkService networkService = ((App) getActivity().getApplication()).getNetworkService();
    ((App) getActivity().getApplication()).connectToSocket();
    // Passing id 0 keeps any id already stored on the row, because the update path skips zero ids.
    // A retry therefore does not erase the earlier server id.
    saveTranscriptionToDatabase("", 0, false, true, 0);
    disposable = networkService.sendAudioFileForTranscription(
      RequestBody.create(MediaType.parse("text/plain"), uuid),
      RequestBody.create(MediaType.parse("text/plain"), audioFile.getDuration()),
      RequestBody.create(MediaType.parse("text/plain"), locale.getLocale()),
      RequestBody.create(MediaType.parse("text/plain"), ((App) getActivity().getApplication()).getBackendUserId()),
      new ProgressRequestBody(new File(audioFile.getFilePath()), "audio/*", progress -> {
      }))
      .doOnSuccess(response -> {
        saveTranscriptionToDatabase("", 0, false, true, response.getTranscriptionId());
      })
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(response -> {
        startWaitingForResult();
        transcriptionId = response.getTranscriptionId();
      }, throwable -> {
        statusText.setText("Transcribing failed");
        transcriptionText.setText("");
        refreshImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        saveTranscriptionToDatabase("", 0, true, false, 0);
        // The update dialog appears only for errors that HttpUtils classifies as needing an app
        // update. Other errors just show the retry button.
        if (HttpUtils.isNeedToUpdateError(throwable)) {
          showUpdateDialog();
        }
      });
  }

  // Fails the transcription if the completion event doesn't arrive within 20 seconds
  private void startWaitingForResult() {
    // The timeout measures the gap between items, not the total time. A matching partial event
    // every 5 seconds keeps it alive, while 20 seconds with no matching event raises a
    // TimeoutException into the error callback.
    waitingDisposable = Observable.create((ObservableEmitter<WebSocketEvent> emitter) -> {
      Disposable disposable = App.SOCKET_BUS
        .filter(WebSocketEvent::hasNumericTranscriptionId)
        .filter(webSocketEvent -> Long.parseLong(webSocketEvent.getData().getTranscriptionId()) == transcriptionId)
        .subscribe(webSocketEvent -> {
          if (webSocketEvent.getEvent().equals("transcription_complete")) {
            emitter.onComplete();
          } else {
            emitter.onNext(webSocketEvent);
          }
        });
      // Disposing the outer stream, or its completion on "transcription_complete", also disposes
      // the inner bus subscription.
      emitter.setCancellable(disposable::dispose);
    }).timeout(20, TimeUnit.SECONDS)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(webSocketEvent -> {

      }, throwable -> {
        Timber.e(throwable);
        statusText.setText("Transcribing failed");
        transcriptionText.setText("");
        refreshImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        saveTranscriptionToDatabase("", 0, true, false, 0);
      });
  }

  /**
   * The positive button opens the store page built from this app's package name, then dismisses
   * the dialog.
   */
  private void showUpdateDialog() {
    new MaterialDialog.Builder(getContext())
      .title("Voicepop Needs To Be Updated")
      .content("We've made important changes. Please update Voicepop to continue using.")
      .positiveText(getString(R.string.open_google_play))
      .onPositive((dialog, which) -> {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
          "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        dialog.dismiss();
      })
      .show();
  }

  /**
   * Runs on the main thread for each bus event. Checks run in order: a numeric id, a match with
   * transcriptionId, then the event name. Events with other names only pass the progress check.
   */
  private void processSocketEvent(WebSocketEvent webSocketEvent) {
    Log.d("PPPP5", "PPP5");
    Timber.d("WS string in dialog: %s", webSocketEvent.toString());
    // Events without data, or with an id that is empty or not purely digits, are rejected here
    // because Long.parseLong below would throw.
    if (!webSocketEvent.hasNumericTranscriptionId()) {
      Timber.e("WebSocket event doesn't have data or has letters in id: %s", webSocketEvent.toString());
      return;
    }
    if (Long.parseLong(webSocketEvent.getData().getTranscriptionId()) != transcriptionId) {
      return;
    }
    // The spinner hides on the first non-empty partial transcript, not only on completion.
    if (!Strings.isNullOrEmpty(webSocketEvent.getData().getTranscript())) {
      progressBar.setVisibility(View.GONE);
    }

    if (webSocketEvent.getEvent().equals("transcription_complete")) {
      // The timeout is disposed first, so it cannot mark a finished transcription as failed.
      RxUtils.dispose(waitingDisposable);
      transcriptionText.setText(webSocketEvent.getData().getTranscript());
      ((App) getActivity().getApplication()).getSubscriptionRepository().decreaseTranscriptionLeft();

      AnalyticsManager.log(AnalyticsManager.EventType.TRANSCRIPTION_COMPLETED,
        new Pair<String, Object>("messageLength", audioFile.getDuration()),
        new Pair<String, Object>("chosenLanguage", webSocketEvent.getData().getLanguage()));

      AppsFlyerLib.getInstance()
        .trackEvent(getContext(), AF_TRANSCRIPTION_DONE,
          ImmutableMap.of("length", audioFile.getDuration()));

      AppsFlyerLib.getInstance()
        .trackEvent(getContext(), AF_TRANSCRIPTION_LENGTH,
          ImmutableMap.of("length", audioFile.getDuration()));

      // Increments Amplitude user properties by the duration in whole seconds, using integer
      // division. For example, "95500" becomes 95. A duration that is not an integer string throws
      // here, which ends the socket subscription through its error callback.
      Identify identify = new Identify()
        .add(AnalyticsManager.EventType.TOTAL_TRANSCRIPTION_LENGTH.toString(),
          Integer.parseInt(audioFile.getDuration()) / TimeUtils.MILLISECONDS_IN_A_SECOND)
        .add(AnalyticsManager.EventType.TOTAL_TRANSCRIPTION_COUNT.toString(), 1);
      Amplitude.getInstance().identify(identify);

      // The cast truncates, so a confidence of 0.876 shows "87% accuracy". The same truncated
      // value is stored.
      statusText.setText(String.format("%d%% accuracy", (int) (webSocketEvent.getData().getConfidence() * 100)));
      progressBar.setVisibility(View.GONE);
      // The final save clears isTranscribing and passes id 0, so the stored server id is kept.
      saveTranscriptionToDatabase(webSocketEvent.getData().getTranscript(),
        (int) (webSocketEvent.getData().getConfidence() * 100), false, false, 0);
      // After the first completed transcription, the tutorial flag is turned off.
      preferences.edit().putBoolean("SHOULD_SHOW_TUTORIAL", false).apply();
      setRestrictionTextIfNeeded();
    } else if (webSocketEvent.getEvent().equals("transcription_result")) {
      transcriptionText.setText(webSocketEvent.getData().getTranscript());
      statusText.setText("Transcribing...");
      // Partial results are saved with isTranscribing still true, so the row reflects the latest
      // partial text.
      saveTranscriptionToDatabase(webSocketEvent.getData().getTranscript(),
        (int) (webSocketEvent.getData().getConfidence() * 100), false, true, 0);
    }
  }

  // Updates the stored transcription for this uuid, or inserts a new one if none exists yet
  private void saveTranscriptionToDatabase(String transcription, int accuracy,
                                           boolean isError, boolean isTranscribing,
                                           long transcriptionId) {
    // The success callback receives the row after doOnSuccess has updated it. On the insert path
    // the lookup error continues downstream after the insert, so only the error log runs and
    // currentTranscription is not set by that save.
    TranscriptionDao dao = ((App) getActivity().getApplication()).getDatabase().transcriptionDao();

    // One save at a time, in call order: on parallel threads the first insert could land after
    // the upload's save and replace the row without its server id.
    dao.getByUUID(uuid).doOnSuccess(storedTranscription -> {
      storedTranscription.transcription = transcription;
      storedTranscription.accuracy = accuracy;
      storedTranscription.isError = isError;
      storedTranscription.isTranscribing = isTranscribing;
      // A zero id means the caller has no new server id, so the stored id is left unchanged.
      if (transcriptionId != 0) storedTranscription.transcriptionId = transcriptionId;
      dao.update(storedTranscription);
    }).doOnError(throwable -> {
      // A new row takes the file name from the audio path, the current time as its timestamp and
      // the locale serialized to JSON with Gson.
      Transcription transcriptionObj = new Transcription(new File(audioFile.getFilePath()).getName(), transcriptionId,
        uuid, audioFile.getDuration(), System.currentTimeMillis(),
        new Gson().toJson(locale), transcription, audioFile.getWave(), accuracy);
      transcriptionObj.isError = isError;
      transcriptionObj.isTranscribing = isTranscribing;
      dao.insert(transcriptionObj);
    }).subscribeOn(Schedulers.single()).subscribe(savedTranscription -> {
      currentTranscription = savedTranscription;
      Timber.d("Saved");
    }, throwable -> Timber.d("Error " + throwable.getMessage()));
  }

  /**
   * Same flow as openSubscriptionFragment, but with the action "Home" and no analytics event.
   */
  private void openTranscriberActivity() {
    PreferenceManager.getDefaultSharedPreferences(getContext())
      .edit()
      .putBoolean("SCROLL_UP", true)
      .apply();
    getActivity().finish();
    Intent intent = new Intent(getActivity(), TranscriberActivity.class);
    intent.setAction("Home");
    startActivity(intent);
  }

  /**
   * Durations are in milliseconds, and 120000 is two minutes. For example, 90000 hides the
   * restriction views and resets the scroll padding. At exactly 120000 the strict "greater than"
   * test fails, so the else branch runs even with subscriptions.
   */
  private void setRestrictionTextIfNeeded() {
    long duration = Long.valueOf(audioFile.getDuration());
    if (duration < 120_000) {
      restrictionText.setVisibility(View.GONE);
      subscriptionButton.setVisibility(View.GONE);
      restrictionShadow.setVisibility(View.GONE);
      textScroll.setPadding(0, 0, 0, 0);
      return;
    }
    restrictionText.setVisibility(View.VISIBLE);
    restrictionShadow.setVisibility(View.VISIBLE);
    if (subscriptionRepository.hasSubscriptions() && duration > 120_000) {
      restrictionText.setText("Oops! We can only transcribe\nmessages up to 2 mins long");
      subscriptionButton.setVisibility(View.GONE);
    } else {
      subscriptionButton.setVisibility(View.VISIBLE);
      restrictionText.setText("Your free trial limit is\n2 minutes per message");
      restrictionText.setTextColor(Color.BLACK);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unbinding nulls every view field, so all four subscriptions are disposed right after it to
    // stop later callbacks from reaching those fields.
    unbinder.unbind();
    RxUtils.dispose(subscriptionCountDisposable, disposable, socketDisposable, waitingDisposable);
  }
}
