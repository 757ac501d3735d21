/*
 * Handles a shared audio or video item and shows it in a bottom sheet. The shared stream is copied
 * in the background into an AudioFile. The sheet then shows one of three screens: a
 * favourite-language picker, a transcription dialog for a chosen locale, or a purchase dialog when
 * transcription isn't allowed. Favourite locales are kept as a set of JSON strings under "LOCALES"
 * in the default shared preferences. They are read by getLocales and extended when the user picks
 * a locale. The audio file and the id of a transcription being re-done survive recreation through
 * the saved state. Every exit goes through finishWithAnimation, so the sheet slides away before
 * the activity closes.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.telnono.voicepop.dialogs.DialogBuySubscription;
import com.telnono.voicepop.dialogs.DialogVideoPlayLimit;
import com.telnono.voicepop.files.AudioFile;
import com.telnono.voicepop.files.AudioUtils;
import com.telnono.voicepop.locale.LocaleListRecycleAdapter;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.Animation;
import com.telnono.voicepop.utils.FlagResourceUtils;
import com.telnono.voicepop.utils.RxUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements FavoriteLanguageDialog.LocalePicker, TranscriptionDialog.ChangeLocale {
    /**
     * Preference key that defaults to true, so the very first share always shows the language
     * picker.
     */
    public static final String SHOULD_SHOW_LOCALES = "SHOULD_SHOW_LOCALES";
    /**
     * Milliseconds to wait before the shared stream is copied.
     */
    public static final int TEST_DELAY = 100;

    @BindView(R.id.root)
    ViewGroup rootLayout;
    @BindView(R.id.container)
    ViewGroup fragmentLayout;
    @BindView(R.id.tv_cancel)
    TextView textCancel;
    @BindView(R.id.scrollable)
    RelativeLayout scrollableLayout;

    /**
     * Holds the copy pipeline, while subscriptionDisposable holds the billing check; onDestroy
     * disposes both.
     */
    private Disposable disposable;
    private Disposable subscriptionDisposable;
    private SubscriptionRepository subscriptionRepository;
    private SharedPreferences preferences;

    /**
     * Stays null until a copy succeeds or is restored; the saved state only carries it when it is
     * non-null.
     */
    private AudioFile audioFile;
    /**
     * -1 means no transcription is waiting to be replaced. onChangeLocale sets it, and
     * onLocalePicked consumes it.
     */
    private long transcriptionId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the window transition, so the view animations below make up the whole entry
        // effect.
        overridePendingTransition(0,0);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        subscriptionRepository = ((App) getApplication()).getSubscriptionRepository();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        rootLayout.animate().alpha(1f);
        // A tap that reaches the sheet's own view closes the activity just like Back does.
        scrollableLayout.setOnClickListener(view -> finishWithAnimation());
        fragmentLayout.animate().alpha(1f).translationY(0);
        textCancel.animate().alpha(1f).translationY(0);

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(scrollableLayout);
        // The sheet starts expanded and skips the collapsed state, so dragging it down goes
        // straight to STATE_HIDDEN, which the callback turns into a close.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finishWithAnimation();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });


        // A fresh launch reads the share intent. A recreated one restores the audio, and with no
        // audio there is nothing to show, so it closes.
        if (savedInstanceState == null) {
            processSharingIntents();
        } else {
            audioFile = savedInstanceState.getParcelable("AUDIO");
            transcriptionId = savedInstanceState.getLong("TRANSCRIPTION_ID");

            if (audioFile == null) {
                finishWithAnimation();
            }
        }

        // Connects to billing, verifies subscriptions and disconnects on both success and error.
        // The result is ignored and only errors are logged.
        subscriptionDisposable = subscriptionRepository.connectToPurchaseServer(this)
                .flatMap(iInAppBillingService -> subscriptionRepository.verifySubscriptions(iInAppBillingService, this))
                .doOnSuccess(purchasesResult -> subscriptionRepository.disconnectFromPurchaseServer(this))
                .doOnError(throwable -> subscriptionRepository.disconnectFromPurchaseServer(this))
                .subscribe(purchasesResult -> {
                }, throwable -> Log.e("DDDD", throwable.toString()));
    }

    @Override
    public void onLocalePicked(SupportedLocale locale) {
        // When re-doing an existing transcription, the old record is deleted in the background and
        // the id is reset, so a later pick won't delete it again.
        if (transcriptionId != -1) {
            deleteTranscription(transcriptionId);
            transcriptionId = -1;

            AnalyticsManager.log(AnalyticsManager.EventType.TRANSCRIPTION_EXT_LANGUAGE_CHANGED, new Pair<>("chosenLanguage", locale.getLocale()));
        }

        // getLocales puts in the default locale when nothing is stored. So the first pick on a
        // clean install saves two entries, the default and the picked one.
        List<SupportedLocale> supportedLocales = getLocales();

        // Once MAX_FAVORITES are stored the pick isn't saved, but it is still transcribed. The
        // contains check relies on SupportedLocale's equals.
        if (supportedLocales.size() < LocaleListRecycleAdapter.MAX_FAVORITES) {
            if (!supportedLocales.contains(locale)) {
                Gson gson = new Gson();
                supportedLocales.add(locale);
                // The whole list is re-serialised and replaces the stored set.
                preferences.edit().putStringSet("LOCALES", FluentIterable.from(supportedLocales)
                        .transform(gson::toJson)
                        .toSet()).apply();

                AnalyticsManager.logUserFavoriteLocales(supportedLocales);
            }
        }

        transcribeWithLocale(locale);
    }

    private void deleteTranscription(long transcriptionId) {
        // Runs the delete on the io scheduler. It isn't tracked by any disposable, and a failure
        // is only logged.
        Completable.fromRunnable(() -> ((App) getApplication()).getDatabase().transcriptionDao().deleteByTranscriptionId(transcriptionId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, throwable -> Log.d("DDDD", "DDD " + throwable.getMessage()));
    }

    @Override
    public void onChangeLocale(Transcription transcription) {
        this.transcriptionId = transcription.id;
        // Opens the picker with the transcription's locale parsed from its stored JSON.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoriteLanguageDialog.newInstance(new Gson().fromJson(transcription.localeGson, SupportedLocale.class).getLocale())).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.log(AnalyticsManager.EventType.EXTENSION_OPENED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsManager.log(AnalyticsManager.EventType.EXTENSION_CLOSED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        RxUtils.dispose(disposable, subscriptionDisposable);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved only when audio exists, so a restore without audio takes the closing path in
        // onCreate.
        if (audioFile != null) {
            outState.putParcelable("AUDIO", audioFile);
            outState.putLong("TRANSCRIPTION_ID", transcriptionId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    private void openFragment() {
        // The flag is read before it is cleared, so this call still sees true. For example, the
        // first share shows the picker. A later share with exactly one favourite goes straight to
        // transcription, and two or more favourites show the picker again.
        boolean shouldShowLocales = preferences.getBoolean(SHOULD_SHOW_LOCALES, true);

        if (shouldShowLocales) {
            preferences.edit().putBoolean(SHOULD_SHOW_LOCALES, false).apply();
        }

        List<SupportedLocale> localeList = getLocales();

        if (localeList.size() == 1 && !shouldShowLocales) {
            transcribeWithLocale(localeList.get(0));
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FavoriteLanguageDialog()).commit();
        }
    }

    private void transcribeWithLocale(SupportedLocale locale) {
        // The repository decides whether transcription is allowed. Otherwise the purchase dialog
        // takes the container.
        if (!((App) getApplication()).getSubscriptionRepository().canTranscript()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new DialogBuySubscription()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, TranscriptionDialog.newInstance(locale)).commit();
        }
    }

    private List<SupportedLocale> getLocales() {
        Gson gson = new Gson();
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("LOCALES", new HashSet<>());

        // The set is read through a second preferences lookup. Order follows set iteration, not
        // the order in which locales were picked.
        if (set.isEmpty()) {
            set.add(gson.toJson(FlagResourceUtils.getDefaultSupportedLocale(this)));
        }

        List<SupportedLocale> localeList = FluentIterable.from(set)
                .transform(s -> gson.fromJson(s, SupportedLocale.class))
                .toList();

        // Copied into an ArrayList because Guava's toList is immutable, and onLocalePicked adds to
        // the result.
        return new ArrayList<>(localeList);
    }

    private void finishWithAnimation() {
        // The root fades while the cancel text and container slide down. finish() only runs in the
        // container's animation callback, so the activity stays until that slide ends.
        rootLayout.animate().alpha(0f);

        Animation.builder().setTranslate(true).setTranslateSide(Animation.Side.DOWN).setAlphaInvisible(1f).build().hide(textCancel);
        Animation.builder().setTranslate(true).setTranslateSide(Animation.Side.DOWN).setAlphaInvisible(1f).setCallback(view -> finish()).build().hide(fragmentLayout);
    }

    public AudioFile getAudioFile() {
        // Returns null until the copy succeeds or the file is restored.
        return audioFile;
    }

    private void processSharingIntents() {
        boolean audio = false;
        boolean video = false;
        Intent intent = getIntent();

        // Only ACTION_SEND with a MIME type starting "audio/" or "video/" counts. Anything else
        // returns with nothing loaded into the container.
        if (intent != null && !Strings.isNullOrEmpty(intent.getAction())) {
            if (intent.getAction().equals(Intent.ACTION_SEND) && intent.getType() != null) {
                audio = intent.getType().startsWith("audio/");
                video = intent.getType().startsWith("video/");
            }
        }

        if (!audio && !video) {
            return;
        }

        // Video needs an active subscription. Without one the limit dialog is shown and no copy
        // starts.
        if (video && !subscriptionRepository.hasSubscriptions()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new DialogVideoPlayLimit()).commit();
            return;
        }

        // A share without a stream has nothing to copy and closes like a failed copy.
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream == null) {
            finish();
            return;
        }

        // The copy is handed the intent's MIME type, and its result is delivered on the main
        // thread.
        disposable = Observable.just(stream.toString())
                .delay(TEST_DELAY, TimeUnit.MILLISECONDS)
                .flatMap(uri -> AudioUtils.copyAudioFileAndGetInfo(this, uri, intent.getType()).toObservable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(audioFile -> {
                    this.audioFile = audioFile;
                    // An empty duration is reported to Crashlytics and replaced with "0", so later
                    // screens always get a numeric string.
                    if (this.audioFile.getDuration().isEmpty()) {
                        Crashlytics.logException(new RuntimeException("Audio file doesn't have length: " + this.audioFile.toString()));
                        this.audioFile.setDuration("0");
                    }

                    openFragment();
                }, throwable -> {
                    // A failed copy closes at once, without the exit animation.
                    Timber.e(throwable, "Can't copy file");
                    finish();
                });
    }
}
