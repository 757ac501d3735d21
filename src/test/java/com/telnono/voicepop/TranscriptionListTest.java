/*
 * Exercises the launcher's list, details screen, player, search, deletion, retry, invite sheet and
 * language change on rows inserted straight into the app's Room database. row() builds a
 * Transcription and, when asked, writes a sine WAV where FileManager keeps media files. store()
 * inserts rows in order, so the last one is the newest. start() builds TranscriberActivity and
 * waits until the adapter holds the rows plus one more item, which the tests call the invite row.
 * rowView() then reaches rows by adapter position. Player checks go through playUntil, which
 * advances the main looper 1 ms at a time, and socket events are pushed onto App.SOCKET_BUS
 * through socketEvent().
 */
package com.telnono.voicepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telnono.voicepop.details.TranscriptionDetailsFragment;
import com.telnono.voicepop.files.FileManager;
import com.telnono.voicepop.media.PlayerEvent;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.socket.WebSocketEvent;
import com.telnono.voicepop.subscription.SubscriptionListFragment;
import com.telnono.voicepop.utils.AudioVisualizeProgressView;
import com.telnono.voicepop.utils.AudioWaveUtils;
import com.telnono.voicepop.utils.FlagResourceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.Completable;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher's list, details and language change, on stored rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class TranscriptionListTest {

    /**
     * row() asserts that the default locale JSON carries this tag, which the language-change test
     * relies on for the English row.
     */
    private static final String EN = "en-US";

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void listShowsStoredRowsNewestFirst() throws Exception {
        // "older words" is inserted first, so it must appear below "newer words".
        store(row("older words", false), row("newer words", false));
        TranscriberActivity activity = start(2);

        assertEquals("newer words", text(rowView(activity, 0), R.id.text_transcription));
        assertEquals("older words", text(rowView(activity, 1), R.id.text_transcription));
        assertFalse(activity.findViewById(R.id.layout_empty_state).isShown());
        // The quota title lives outside the list, so it is searched from the window's decor view.
        TestBackend.waitFor(() -> text(activity.getWindow().getDecorView(), R.id.title).startsWith("10/10 free messages left"));
    }

    @Test
    public void detailsShowTextAccuracyDateAndPlayState() throws Exception {
        // With a file, the row gets a one-second WAV and a duration of 1000 ms.
        Transcription stored = row("details words", true);
        store(stored);
        TranscriberActivity activity = start(1);
        rowView(activity, 0).findViewById(R.id.text_transcription).performClick();
        // Tapping the text opens the details fragment in the container.
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TranscriptionDetailsFragment);
        View details = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();

        assertEquals("details words", text(details, R.id.text_transcription));
        // 87 is the accuracy every row() passes to the Transcription constructor.
        assertEquals("87% accuracy", text(details, R.id.text_status));
        assertEquals(new SimpleDateFormat("MMM dd, HH:mm").format(new Date(stored.date)), text(details, R.id.text_date));
        // A duration of 1000 ms shows as 00:01.
        assertEquals("00:01", text(details, R.id.text_duration));
        ImageView play = details.findViewById(R.id.image_play);
        // getCreatedFromResId tells which drawable resource the icon was inflated from.
        assertEquals(R.drawable.ic_play_arrow, shadowOf(play.getDrawable()).getCreatedFromResId());

        playThenPause(activity, play);

        // This time the file plays to its end.
        play.performClick();
        // The shared player reports its position while playing, and STOP at the file's end.
        playUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_white);
        // Progress is read from the wave view, which must move above zero while the clip plays.
        playUntil(() -> ((AudioVisualizeProgressView) details.findViewById(R.id.ap_waves)).getProgress() > 0);
        playUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow);

        // Back from the language picker, the screen's new view follows the player too.
        activity.findViewById(R.id.text_language).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoriteLanguageDialog);
        activity.onBackPressed();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TranscriptionDetailsFragment);
        // The view is looked up again because the details fragment made a new one after returning.
        playThenPause(activity, activity.findViewById(R.id.image_play));
    }

    @Test
    public void languageChangeSendsAgainAndRemovesOldRow() throws Exception {
        SupportedLocale german = new SupportedLocale("de-DE", "Deutsch (Deutschland)", "German (Germany)");
        HashSet<String> favourites = new HashSet<>();
        // Favourites are kept as a string set of Gson JSON locales under "LOCALES": the default
        // one and German.
        favourites.add(new Gson().toJson(FlagResourceUtils.getDefaultSupportedLocale(RuntimeEnvironment.getApplication())));
        favourites.add(new Gson().toJson(german));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putStringSet("LOCALES", favourites).commit();
        Transcription old = row("english words", true);
        store(old);
        TranscriberActivity activity = start(1);

        rowView(activity, 0).findViewById(R.id.text_transcription).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TranscriptionDetailsFragment);
        activity.findViewById(R.id.text_language).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoriteLanguageDialog);
        ViewGroup favouriteRows = activity.findViewById(R.id.layout_favorites);
        View englishRow = favouriteRows.getChildAt(0);
        View germanRow = favouriteRows.getChildAt(1);
        // English is the row's language, so only its current marker shows; German's is INVISIBLE.
        assertEquals(View.VISIBLE, englishRow.findViewById(R.id.text_current).getVisibility());
        assertEquals(View.INVISIBLE, germanRow.findViewById(R.id.text_current).getVisibility());
        germanRow.performClick();

        // Back in the list, the file goes to the backend again in German; the English row is gone.
        TestBackend.waitFor(() -> {
            List<Transcription> rows = all();
            return rows.size() == 1 && rows.get(0).localeGson.contains("de-DE") && rows.get(0).transcriptionId > 0
                    && !rows.get(0).isTranscribing && !rows.get(0).isError;
        });
        // The same audio file is reused for the new row.
        assertEquals(old.fileName, all().get(0).fileName);
        // Two items are the one row plus the invite row; the label must read German and the audio
        // controls must show.
        TestBackend.waitFor(() -> recycler(activity).getAdapter().getItemCount() == 2
                && rowView(activity, 0) != null && "German (Germany)".equals(text(rowView(activity, 0), R.id.tv_language))
                && rowView(activity, 0).findViewById(R.id.layout_audio).getVisibility() == View.VISIBLE);
    }

    @Test
    public void listPlaysPausesAndTheSpeedWrapsAfterTwo() throws Exception {
        // Five seconds, so the clip is still playing when pause is pressed.
        store(row("played words", 5));
        TranscriberActivity activity = start(1);
        View row = rowView(activity, 0);
        ImageView play = row.findViewById(R.id.image_play);

        playThenPause(activity, play);

        TextView speed = row.findViewById(R.id.iv_player_speed_text);
        // String.format uses the default locale, so the expected labels are built the same way as
        // the app's.
        assertEquals(String.format("%.1fX", 1.0f), speed.getText().toString());
        // "%.1f" turns 1.24f into 1.2, so four clicks expect 1.2X, 1.5X, 2.0X and then 1.0X again.
        String[] next = {String.format("%.1fX", 1.24f), String.format("%.1fX", 1.5f), String.format("%.1fX", 2.0f), String.format("%.1fX", 1.0f)};
        for (String expected : next) {
            speed.performClick();
            TestBackend.waitFor(() -> expected.equals(speed.getText().toString()));
        }
        // The -1 default would fail the check if nothing had been stored; after the wrap the
        // stored index is 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SPEED", -1));
    }

    @Test
    public void swipeAndMenuDeleteRemoveTheRowAndItsFile() throws Exception {
        Transcription swiped = row("swiped words", true);
        Transcription menu = row("menu words", true);
        // "menu" is inserted last, so it is at position 0 and "swiped" at position 1.
        store(swiped, menu);
        TranscriberActivity activity = start(2);

        swipe(rowView(activity, 1));
        // One stored row left, shown with the invite row.
        TestBackend.waitFor(() -> all().size() == 1 && recycler(activity).getAdapter().getItemCount() == 2);
        // Deleting a row also deletes its media file.
        assertFalse(FileManager.getMediaFile(activity, swiped.fileName).exists());

        rowView(activity, 0).findViewById(R.id.image_more).performClick();
        // The more button opens a dialog, taken from ShadowDialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ((View) TestBackend.findText(sheet.getWindow().getDecorView(), "Delete message").getParent()).performClick();
        // With both rows gone, the empty state shows.
        TestBackend.waitFor(() -> all().isEmpty() && activity.findViewById(R.id.layout_empty_state).isShown());
        assertFalse(FileManager.getMediaFile(activity, menu.fileName).exists());
    }

    @Test
    public void retryingAFailedRowSendsItAgain() throws Exception {
        // An empty text with an error flag gives a failed row that still has a file to resend.
        Transcription failed = row("", true);
        failed.isError = true;
        store(failed);
        TranscriberActivity activity = start(1);
        View refresh = rowView(activity, 0).findViewById(R.id.image_refresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        // A retry succeeds once the row has a backend id and neither flag is set.
        TestBackend.waitFor(() -> {
            List<Transcription> rows = all();
            return rows.size() == 1 && rows.get(0).transcriptionId > 0 && !rows.get(0).isError && !rows.get(0).isTranscribing;
        });
        // The refresh icon hides once the row has been redrawn after success.
        TestBackend.waitFor(() -> rowView(activity, 0).findViewById(R.id.image_refresh).getVisibility() == View.GONE);
    }

    @Test
    public void searchFiltersRowsAndHidesTheInviteRowUntilCleared() throws Exception {
        // The newest row has no text yet.
        store(row("apple pie", false), row("Banana split", false), row(null, false));
        TranscriberActivity activity = start(3);
        RecyclerView recycler = recycler(activity);
        EditText search = activity.findViewById(R.id.edit_search);

        // Matching ignores case: "banana" finds "Banana split".
        search.setText("banana");
        // The match plus the invite row, which stays in the adapter but is GONE while filtering.
        TestBackend.waitFor(() -> recycler.getAdapter().getItemCount() == 2 && rowView(activity, 1) != null
                && rowView(activity, 1).getVisibility() == View.GONE);
        // The other rows are filtered out, including the one with null text.
        assertEquals("Banana split", text(rowView(activity, 0), R.id.text_transcription));

        activity.findViewById(R.id.image_close_search).performClick();
        // Clearing brings back all three rows and shows the invite row again.
        TestBackend.waitFor(() -> recycler.getAdapter().getItemCount() == 4 && rowView(activity, 3) != null
                && rowView(activity, 3).getVisibility() == View.VISIBLE);

        // Typed a letter at a time, the filter follows each letter.
        for (char letter : "app".toCharArray()) {
            // Each letter is given 50 ms of looper time before the next.
            search.getText().append(letter);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // "app" leaves only "apple pie" and the invite row.
        TestBackend.waitFor(() -> recycler.getAdapter().getItemCount() == 2 && rowView(activity, 0) != null
                && "apple pie".equals(text(rowView(activity, 0), R.id.text_transcription)));
    }

    @Test
    public void socketEventsWithoutANumericIdLeaveTheRowFollowingItsOwn() throws Exception {
        Transcription waiting = row("", true);
        // 777 is the id the socket events must match to update this row.
        waiting.transcriptionId = 777;
        waiting.isTranscribing = true;
        store(waiting);
        TranscriberActivity activity = start(1);

        // "abc" is not a number and "" is empty, so neither event may touch the row.
        socketEvent("transcription_complete", "{\"transcriptionId\":\"abc\"}");
        socketEvent("transcription_result", "{\"transcriptionId\":\"\"}");
        // A result with no text yet rebinds the row.
        socketEvent("transcription_result", "{\"transcriptionId\":\"777\"}");
        // Only the event with the row's own id fills in the text, both on screen and in the
        // database.
        socketEvent("transcription_complete", "{\"transcriptionId\":\"777\",\"transcript\":\"finished words\"}");
        TestBackend.waitFor(() -> "finished words".equals(text(rowView(activity, 0), R.id.text_transcription)));
        assertEquals("finished words", all().get(0).transcription);
    }

    @Test
    public void inviteSheetStartsThePickedAppAndBackClosesIt() throws Exception {
        // Registers a "Messenger" app for plain-text sends so the invite sheet has one entry.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Share";
        messenger.nonLocalizedLabel = "Messenger";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(share, messenger);
        TranscriberActivity activity = start(0);
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_empty_state).isShown());

        // No WhatsApp package is registered, so this button only shows a toast.
        activity.findViewById(R.id.whats_app_button).performClick();
        assertEquals("WhatsApp isn't installed on your phone.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_invite_friends).performClick();
        // The sheet view is kept so its contents can be searched after it closes.
        View bottomSheet = activity.findViewById(R.id.bottomsheet);
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.layout_empty_state).isShown());
        // findText skips views that are not shown, so null means the sheet is closed.
        assertEquals(null, TestBackend.findText(bottomSheet, "Messenger"));

        activity.findViewById(R.id.button_invite_friends).performClick();
        // Picking the app closes the sheet and starts the app.
        TestBackend.findText(bottomSheet, "Messenger").performClick();
        Intent started;
        // Launches from the first open come before the share; they are drained until the messenger
        // intent is found.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null && started.getComponent() != null
                && !started.getComponent().getPackageName().equals("org.example.messenger")) {
            // the first launch's tutorial and language screens
        }
        assertEquals("org.example.messenger.Share", started.getComponent().getClassName());
        // The started intent carries the invite text as EXTRA_TEXT.
        assertEquals(activity.getString(R.string.invite_text), started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(null, TestBackend.findText(bottomSheet, "Messenger"));
    }

    @Test
    public void launcherStartsTheFirstOpenScreensOnceAndTheSubscriptionActionOpensPlans() throws Exception {
        // Binds the store so the first launch does not fail on the billing connection.
        TestBackend.bindStore();
        TranscriberActivity first = start(0);
        List<String> started = new java.util.ArrayList<>();
        for (Intent intent; (intent = shadowOf(first).getNextStartedActivity()) != null; ) {
            // Each started screen is recorded by short class name, with FIRST_OPEN added when that
            // extra is true.
            started.add(intent.getComponent().getShortClassName() + (intent.getBooleanExtra("FIRST_OPEN", false) ? " FIRST_OPEN" : ""));
        }
        // On a failure, the message lists everything that was started.
        assertTrue(started.toString(), started.contains(".tutorial.TutorialActivity FIRST_OPEN") && started.contains(".LocaleActivity"));

        Intent subscription = new Intent(RuntimeEnvironment.getApplication(), TranscriberActivity.class).setAction("Subscription");
        TranscriberActivity second = Robolectric.buildActivity(TranscriberActivity.class, subscription).setup().get();
        // A second launch starts no first-open screens.
        assertEquals(null, shadowOf(second).getNextStartedActivity());
        // The "Subscription" action opens the plan list in the container directly.
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SubscriptionListFragment);
        second.onBackPressed();
        // Back returns from the plans to the main list fragment.
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.telnono.voicepop.transcriber.TranscriberFragment);
    }

    // --- helpers ---

    /** A transcription row; with a file, a one-second (or longer) 8 kHz sine WAV is written for it. */
    private static Transcription row(String text, boolean withFile) throws IOException {
        // true gives a one-second file, false gives none.
        return row(text, withFile ? 1 : 0);
    }

    private static Transcription row(String text, int seconds) throws IOException {
        // A random name, so rows from earlier tests never share a file.
        String fileName = UUID.randomUUID().toString();
        // With zero seconds no file is written, though the row still names one.
        if (seconds > 0) {
            writeWav(FileManager.getMediaFile(RuntimeEnvironment.getApplication(), fileName), seconds);
        }
        String locale = new Gson().toJson(FlagResourceUtils.getDefaultSupportedLocale(RuntimeEnvironment.getApplication()));
        Transcription row = new Transcription(fileName, 0, UUID.randomUUID().toString(), null, System.currentTimeMillis(),
                locale, text, AudioWaveUtils.generateWave(), 87);
        // Stored in ms and at least 1000, so a row without a file still claims one second.
        row.duration = String.valueOf(Math.max(seconds, 1) * 1000);
        assertTrue(locale.contains(EN));
        return row;
    }

    private static void writeWav(File file, int seconds) throws IOException {
        // 8000 Hz mono 16-bit: one second is 8000 samples and 16000 data bytes, so the RIFF size
        // field is 16036.
        int rate = 8000;
        int samples = rate * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each field is byte-reversed to give WAV's
            // little-endian order.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // A 440 Hz sine at amplitude 8000, well inside the 16-bit range of ±32767.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
    }

    private static void socketEvent(String event, String data) {
        // Wraps the data JSON in an envelope of event and data, as the socket would send it.
        App.SOCKET_BUS.accept(new Gson().fromJson("{\"event\":\"" + event + "\",\"data\":" + data + "}", WebSocketEvent.class));
        // Runs the bus handlers on the main looper before the next event or check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the rows one after another, so the last is the newest. */
    private static void store(Transcription... rows) {
        // Room refuses main-thread writes by default, so the inserts run on the io scheduler and
        // the caller blocks until all are done.
        Completable.fromRunnable(() -> {
            for (Transcription row : rows) {
                dao().insert(row);
            }
        }).subscribeOn(Schedulers.io()).blockingAwait();
    }

    private static List<Transcription> all() {
        // Read on the io scheduler for the same reason; the list comes from the database, not from
        // the adapter.
        return dao().getAll().subscribeOn(Schedulers.io()).blockingGet();
    }

    private static com.telnono.voicepop.storage.TranscriptionDao dao() {
        return ((App) RuntimeEnvironment.getApplication()).getDatabase().transcriptionDao();
    }

    /** Plays, sees the pause icon, pauses: the player reports PAUSE and the play icon is back. */
    private static void playThenPause(TranscriberActivity activity, ImageView play) throws InterruptedException {
        // Subscribing before the click records the PAUSE event that the second click causes.
        TestObserver<PlayerEvent.Event> events = ((App) activity.getApplication()).getMediaPlayer().getEventObservable()
                .map(PlayerEvent::getEvent).test();
        play.performClick();
        // The pause icon shows that playback started before pause is pressed.
        playUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_white);
        play.performClick();
        // Both the player's PAUSE event and the play icon must be seen, since either can come
        // first.
        playUntil(() -> events.values().contains(PlayerEvent.Event.PAUSE)
                && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow);
    }

    /**
     * Lets the player run. The host plays a file far faster than real time, so its clock moves in
     * small steps while the player's progress ticker (real time) reports.
     */
    private static void playUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Fails after 30 s of wall-clock time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 1 ms steps keep the host's fast playback from reaching the end before progress is
            // seen.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
            // The 20 ms sleep gives the real-time progress ticker time to report.
            Thread.sleep(20);
        }
    }

    /** Starts the launcher and waits until its list holds the rows (and the invite row). */
    private static TranscriberActivity start(int rows) throws InterruptedException {
        TranscriberActivity activity = Robolectric.buildActivity(TranscriberActivity.class).setup().get();
        // The adapter has one item more than the rows; with rows present, the last row's holder
        // must also be bound.
        TestBackend.waitFor(() -> recycler(activity).getAdapter().getItemCount() == rows + 1
                && (rows == 0 || rowView(activity, rows - 1) != null));
        return activity;
    }

    private static RecyclerView recycler(TranscriberActivity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static View rowView(TranscriberActivity activity, int position) {
        RecyclerView.ViewHolder holder = recycler(activity).findViewHolderForAdapterPosition(position);
        // Null when the position has not been laid out, so callers poll instead of failing.
        return holder == null ? null : holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drags the row to the left across the screen, as a finger would. */
    private static void swipe(View row) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) row.getParent();
        long down = SystemClock.uptimeMillis();
        // The touch stays at the row's vertical centre throughout.
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 10 px inside the right edge.
        float x = recycler.getWidth() - 10;
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of the width each end the drag 10 px past the left edge.
            x -= recycler.getWidth() / 10f;
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The drag ends 110 ms after touch-down, having moved every 10 ms.
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y, 0));
    }
}
