/*
 * Keeps TranscriberFragment as the root of R.id.container and swaps the details, plans and
 * language screens over it through the back stack, so popping the whole stack returns to the list.
 * Intents carrying a Subscription or Home action, at start or later through onNewIntent, reset the
 * stack first. Changing a transcription's language is a three-step hand-off. showLanguageDialog
 * remembers the row, and onLocalePicked deletes it from the database and returns to the list. A
 * one-shot adapter observer then resends the audio once the list has reloaded.
 */
package com.telnono.voicepop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telnono.voicepop.details.TranscriptionDetailsFragment;
import com.telnono.voicepop.files.AudioFile;
import com.telnono.voicepop.files.FileManager;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.subscription.SubscriptionListFragment;
import com.telnono.voicepop.subscription.SubscriptionRepository;
import com.telnono.voicepop.transcriber.TranscriberFragment;
import com.telnono.voicepop.tutorial.TutorialActivity;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.BackPressed;
import com.telnono.voicepop.utils.RxUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The launcher: hosts the list of transcriptions and the screens opened from it.
 */
public class TranscriberActivity extends AppCompatActivity implements FavoriteLanguageDialog.LocalePicker {

    /**
     * Set by showLanguageDialog and cleared as soon as a language is picked. It is not saved, so
     * after recreation a pick finds null and just returns to the list.
     */
    private Transcription languageChangeTranscription;
    /**
     * Released in onDestroy, which also ends the store connection through doFinally if it is still
     * open.
     */
    private Disposable storeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transcriber);
        // The plan prices come from the store: connect, read them, let go. The binding is
        // made from the application, so letting go leaves the screens' own bindings alone.
        SubscriptionRepository subscriptionRepository = ((App) getApplication()).getSubscriptionRepository();
        storeDisposable = subscriptionRepository.connectToPurchaseServer(getApplication())
                .doFinally(() -> subscriptionRepository.disconnectFromPurchaseServer(getApplication()))
                .subscribe(service -> {
                }, throwable -> Timber.e(throwable, "No plan prices from the store"));

        // Only on a fresh start: after recreation the fragment manager restores the container's
        // fragments, and the launching intent has already been handled.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new TranscriberFragment()).commit();
            handleAction(getIntent());

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key reads as true, and the flag is cleared before the activities start, so
            // they open only on the first launch.
            if (preferences.getBoolean("FIRST_LAUNCH", true)) {
                preferences.edit().putBoolean("FIRST_LAUNCH", false).apply();
                // The tutorial shows first; the favourite languages preview waits below it.
                startActivities(new Intent[]{
                        new Intent(this, LocaleActivity.class),
                        new Intent(this, TutorialActivity.class).putExtra("FIRST_OPEN", true)});
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAction(intent);
    }

    /**
     * "Subscription" opens the plans over the list; "Home" shows the list.
     */
    private void handleAction(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, leaving the root list
        // fragment in the container.
        if ("Subscription".equals(action) || "Home".equals(action)) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if ("Subscription".equals(action)) {
            // Its back stack entry makes Back return to the list.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SubscriptionListFragment())
                    .addToBackStack(TranscriberFragment.class.getName()).commit();
        }
    }

    public void onTranscriptionClicked(Transcription transcription) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, TranscriptionDetailsFragment.newInstance(transcription))
                .addToBackStack(TranscriptionDetailsFragment.class.getName()).commit();
    }

    /**
     * Opens the language picker with the transcription's language marked; a pick sends its file
     * again in the new language.
     */
    public void showLanguageDialog(Transcription transcription) {
        languageChangeTranscription = transcription;
        // The transcription stores its language as Gson JSON; only its locale code is passed on,
        // to mark the current row.
        String locale = new Gson().fromJson(transcription.localeGson, SupportedLocale.class).getLocale();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoriteLanguageDialog.newInstance(locale))
                .addToBackStack(FavoriteLanguageDialog.class.getName()).commit();
    }

    @Override
    public void onLocalePicked(SupportedLocale locale) {
        // Taking and clearing the field first means a second pick without a new showLanguageDialog
        // only pops back and sends nothing.
        Transcription transcription = languageChangeTranscription;
        languageChangeTranscription = null;
        if (transcription == null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        // The audio is rebuilt from the row's file name, duration and wave before the row is
        // deleted.
        AudioFile audioFile = new AudioFile(FileManager.getMediaFile(this, transcription.fileName).getPath(),
                transcription.duration, transcription.wave);
        // The delete runs on the io scheduler, and the follow-up returns to the main thread, where
        // fragment transactions and adapter observers belong.
        Completable.fromRunnable(() -> ((App) getApplication()).getDatabase().transcriptionDao().delete(transcription))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // The list comes back without the old row. Its reload replaces every row of its
                    // new adapter, so the file is sent again only once that reload has arrived.
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // With the stack popped, the container holds the root TranscriberFragment
                    // again.
                    TranscriberFragment fragment = (TranscriberFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                    RecyclerView.Adapter<?> adapter = ((RecyclerView) findViewById(R.id.recycler)).getAdapter();
                    adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            // Unregistering first makes the observer one-shot, so later reloads do
                            // not resend the file.
                            adapter.unregisterAdapterDataObserver(this);
                            // scheduleDirect posts the send to run after the current change
                            // notification finishes, rather than inside it.
                            AndroidSchedulers.mainThread().scheduleDirect(() -> fragment.sendFile(audioFile, locale));
                            AnalyticsManager.log(AnalyticsManager.EventType.TRANSCRIPTION_LANGUAGE_CHANGED,
                                    new Pair<>("chosenLanguage", locale.getLocale()));
                        }
                    });
                }, throwable -> Timber.e(throwable, "Can't change the language"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxUtils.dispose(storeDisposable);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The visible fragment gets Back first; if it returns true it has handled Back, and the
        // activity does nothing more.
        if (fragment instanceof BackPressed && ((BackPressed) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
