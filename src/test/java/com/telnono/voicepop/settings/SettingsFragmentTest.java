/*
 * Tests the settings screen inside the launcher activity against a local test backend: the
 * favourite languages, user id and message-storage size it shows, and deleting all messages. It
 * also covers the outcome toasts of restoring purchases and the intents sent by the feedback,
 * link, tutorial and invite rows. Each test calls openSettings, which clears the first-launch
 * flag, builds the launcher, waits for the backend to give a user id and taps the settings icon.
 * Backend and database work finishes off the main thread, so results are polled with
 * TestBackend.waitFor rather than read at once.
 */
package com.telnono.voicepop.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.telnono.voicepop.App;
import com.telnono.voicepop.R;
import com.telnono.voicepop.TestBackend;
import com.telnono.voicepop.TranscriberActivity;
import com.telnono.voicepop.files.FileManager;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.tutorial.TutorialActivity;

import io.reactivex.schedulers.Schedulers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Holds the launcher built by openSettings, so each test can read the intents it starts.
     */
    private TranscriberActivity activity;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /** The launcher, registered with the backend, with its settings icon tapped. */
    private SettingsFragment openSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRST_LAUNCH", false).commit();
        activity = Robolectric.buildActivity(TranscriberActivity.class).setup().get();
        App app = (App) activity.getApplication();
        // Blocks until registration has produced a positive user id; the user-id label checked
        // later depends on it.
        TestBackend.waitFor(() -> app.getSubscriptionRepository().getUserId() > 0);
        activity.findViewById(R.id.image_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the fragment in the container is expected to be the settings screen; the
        // cast fails otherwise.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(SettingsFragment settings, int id) {
        return ((TextView) settings.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsFavouritesAndSizeAndDeleteAllEmptiesDatabaseAndMedia() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        // Stores two favourites in the same JSON string-set form the language picker saves, before
        // settings first reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("LOCALES", new HashSet<>(Arrays.asList(
                gson.toJson(new SupportedLocale("fr-FR", "Français (France)", "French (France)")),
                gson.toJson(new SupportedLocale("de-DE", "Deutsch (Deutschland)", "German (Germany)"))))).commit();
        File media = new File(FileManager.getMediaDir(app), "voice.wav");
        try (RandomAccessFile file = new RandomAccessFile(media, "rw")) {
            // A 3 × 1024 × 1024 = 3,145,728 byte file, which the delete row later shows as "3.0
            // mb".
            file.setLength(3 * 1024 * 1024);
        }
        // The insert runs on a worker thread, and join() makes sure the row exists before the
        // settings screen is opened.
        Thread insert = new Thread(() -> app.getDatabase().transcriptionDao().insert(
                new Transcription("voice.wav", 1, "uuid", "1000", 1,
                gson.toJson(new SupportedLocale("fr-FR", "Français (France)", "French (France)")), "hello", "", 90)));
        insert.start();
        insert.join();

        SettingsFragment settings = openSettings();

        LinearLayout locales = settings.getView().findViewById(R.id.locales_list);
        assertEquals(2, locales.getChildCount());
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < locales.getChildCount(); i++) {
            names.add(((TextView) locales.getChildAt(i).findViewById(R.id.locale_language_text)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("French (France)", "German (Germany)")), names);
        assertEquals("User " + app.getSubscriptionRepository().getUserId(), text(settings, R.id.text_user_id));
        // The size label is filled in asynchronously, so it is polled until it shows the media
        // file's size.
        TestBackend.waitFor(() -> text(settings, R.id.text_delete_messages).equals("Delete all messages (3.0 mb)"));

        settings.getView().findViewById(R.id.text_delete_messages).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestBackend.waitFor(() -> text(settings, R.id.text_delete_messages).equals("Delete all messages (0.0 mb)"));

        // Deleting must clear both the media directory and the transcription table, and both are
        // checked along with the toast.
        assertEquals(0, FileManager.getMediaDir(app).listFiles().length);
        assertEquals(0, app.getDatabase().transcriptionDao().getAll().subscribeOn(Schedulers.io()).blockingGet().size());
        assertEquals("All messages were deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restorePurchasesToastsItsOutcome() throws Exception {
        // With the store bound and nothing bought, restoring still succeeds and leaves all ten
        // free messages.
        TestBackend.bindStore();
        SettingsFragment settings = openSettings();

        settings.getView().findViewById(R.id.text_restore_purchases).performClick();
        TestBackend.waitFor(() -> "Purchases was restored".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(settings, R.id.text_transcription_count_left).startsWith("10/10 free messages left."));

        // The store holds a plan; the backend cannot check its receipt and refuses it.
        TestBackend.bindStore().grantPurchaseForTest("voice_pop_monthly_subscription_9");
        settings.getView().findViewById(R.id.text_restore_purchases).performClick();
        TestBackend.waitFor(() -> "Error was occurred".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowsOpenMailLinksInviteSheetAndTutorial() throws Exception {
        SettingsFragment settings = openSettings();

        settings.getView().findViewById(R.id.text_send_feedback).performClick();
        // Feedback opens a chooser that wraps a mailto SENDTO intent, so the mail intent is read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@app-site.example", mail.getData().getSchemeSpecificPart());

        // links[i] pairs with urls[i], so both arrays must stay in the same order.
        int[] links = {R.id.text_terms, R.id.text_help, R.id.text_privacy};
        String[] urls = {"terms-of-use", "help", "privacy-policy"};
        for (int i = 0; i < links.length; i++) {
            settings.getView().findViewById(links[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.app-site.example/" + urls[i] + "/", view.getData().toString());
        }

        settings.getView().findViewById(R.id.text_replay_tutorial).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Tell a friend: the sheet lists the apps that take the invite text; Back closes it.
        ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Share");
        // Registers a fake app that accepts plain-text ACTION_SEND, so the invite sheet has
        // exactly one entry to tap.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        settings.getView().findViewById(R.id.text_tell_friend).performClick();
        assertTrue(settings.bottomSheetLayout.isSheetShowing());
        // Back must close only the sheet; the next check confirms the settings fragment is still
        // in the container.
        activity.onBackPressed();
        assertFalse(settings.bottomSheetLayout.isSheetShowing());
        assertEquals(settings, activity.getSupportFragmentManager().findFragmentById(R.id.container));

        settings.getView().findViewById(R.id.text_tell_friend).performClick();
        // The sheet is the last child added to bottomSheetLayout.
        ViewGroup sheet = (ViewGroup) settings.bottomSheetLayout.getChildAt(settings.bottomSheetLayout.getChildCount() - 1);
        ((ViewGroup) ((ViewGroup) sheet.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(messenger, invite.getComponent());
        assertEquals(activity.getString(R.string.invite_text), invite.getStringExtra(Intent.EXTRA_TEXT));
        // Picking an app sends the invite text to that component and dismisses the sheet.
        assertFalse(settings.bottomSheetLayout.isSheetShowing());
    }
}
