/*
 * Drives MainActivity as the target of an ACTION_SEND share, against the one local backend that
 * TestBackend keeps for the whole run. Each test builds its share with share(), which also
 * registers the clip's duration with the metadata shadow. It then picks the first favourite
 * language and polls with TestBackend.waitFor until the status line reads an accuracy. Stored rows
 * are read back from the app's Room database on the io scheduler. The backend's allowance and
 * subscription carry over between tests, so they are reset after each one. The video and PCM
 * helpers need the sox command on the host.
 */
package com.telnono.voicepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.telnono.voicepop.dialogs.DialogBuySubscription;
import com.telnono.voicepop.dialogs.DialogVideoPlayLimit;
import com.telnono.voicepop.files.LowLevelUtils;
import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.socket.WebSocketEvent;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sharing a voice message or a video to MainActivity (the share sheet), against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Product id sent to the backend as the active plan; the video test needs a plan before the
     * share is accepted.
     */
    private static final String MONTHLY_PLAN = "voice_pop_monthly_subscription_9";

    /**
     * Robolectric gives each test a fresh application, and this field is set again for every test
     * instance.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        // start() creates the backend only on its first call in the JVM; later classes reuse it,
        // and each call sets the allowance back to 10.
        TestBackend.start();
    }

    @After
    public void resetBackend() {
        // The backend object outlives this test, so a lowered allowance or a granted plan would
        // leak into the next test or class.
        TestBackend.backend.setAllowance(10, 0);
        TestBackend.backend.setSubscription(null);
    }

    @Test
    public void sharedVoiceIsTranscribedAndSaved() throws Exception {
        MainActivity activity = share("audio/*");
        pickFirstLanguage(activity);
        String transcript = waitForTranscript(activity);

        // The row is saved first and completed later, so this waits until the single row has
        // stopped transcribing before reading it.
        TestBackend.waitFor(() -> rows().size() == 1 && !rows().get(0).isTranscribing);
        // The socket is shared: an event with an empty id, for no transcription, changes nothing.
        App.SOCKET_BUS.accept(new Gson().fromJson("{\"event\":\"transcription_result\",\"data\":{\"transcriptionId\":\"\"}}", WebSocketEvent.class));
        // Bus events are delivered on the main looper; idling runs the handler before the status
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // endsWith instead of the full pattern, since this only checks that the stray event left
        // the finished status alone.
        assertTrue(((TextView) activity.findViewById(R.id.text_status)).getText().toString().endsWith("% accuracy"));
        Transcription row = rows().get(0);
        assertEquals(transcript, row.transcription);
        assertTrue(row.accuracy > 0 && !row.isError);
        activity.findViewById(R.id.text_open_app).performClick();
        // The open-app link starts an intent whose action is "Home" rather than a component, so
        // the action is what is compared.
        assertEquals("Home", shadowOf(activity).getNextStartedActivity().getAction());

        // With one favourite after the first use, the next share goes straight to the transcript.
        MainActivity second = share("audio/*");
        // No picker step here: the status view appears directly because only one favourite is
        // stored.
        TestBackend.waitFor(() -> second.findViewById(R.id.text_status) != null);
        assertNull(second.findViewById(R.id.layout_favorites));
        waitForTranscript(second);
        second.findViewById(R.id.layout_subscription).performClick();
        assertEquals("Subscription", shadowOf(second).getNextStartedActivity().getAction());
    }

    @Test
    public void sharedVideoWithAPlanIsConvertedToMp3AndTranscribed() throws Exception {
        TestBackend.backend.setSubscription(MONTHLY_PLAN);
        // The user information call below needs a token, which the app fetches from the backend in
        // the background.
        TestBackend.waitFor(() -> App.getToken() != null);
        // blockingGet makes the app know about the plan before the share is handled; without it
        // the video would meet the play-limit sheet instead.
        app.getSubscriptionRepository().updateUserInformation().blockingGet();

        // The device's extractor finds the audio track and then a video track; its codec passes
        // the track's PCM (the file's samples at 48 kHz stereo) through.
        Uri uri = Uri.fromFile(voice());
        // ShadowMediaExtractor looks tracks up by DataSource, so it is built from the same file
        // Uri the share carries, with no headers.
        DataSource source = DataSource.toDataSource(app, uri, new HashMap<>());
        // The track's sample data is the voice resampled by sox to 48 kHz stereo; with the raw
        // MIME type the codec hands it on unchanged.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2), pcm(48000, 2));
        // An empty video track after the audio one, so the converter has to skip a track that is
        // not audio.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), new byte[0]);
        MainActivity activity = share("video/mp4");
        pickFirstLanguage(activity);
        waitForTranscript(activity);

        // After conversion the activity's audio file points at the encoded output, not at the
        // shared video.
        File mp3 = new File(activity.getAudioFile().getFilePath());
        byte[] head = Files.readAllBytes(mp3.toPath());
        // An MPEG audio frame header (11 sync bits) or an ID3 tag opens an MP3.
        assertTrue((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0 || new String(head, 0, 3).equals("ID3"));
        // Encoded at the track's rate and channels, it lasts as long as the voice, in stereo.
        File named = new File(mp3.getPath() + ".mp3");
        Files.copy(mp3.toPath(), named.toPath());
        // 44.1 kHz 16-bit mono is 88200 bytes per second, so the byte count gives the voice's
        // length; for example 88200 bytes is 1.0 s, compared to sox's reading within 0.1 s.
        assertEquals(pcm(44100, 1).length / 88200.0, Double.parseDouble(soxInfo("-D", named)), 0.1);
        assertEquals("2", soxInfo("-c", named));
        // No raw PCM file is left beside the MP3 once encoding ends.
        assertFalse(new File(mp3.getPath() + ".pcm").exists());
    }

    @Test
    public void changingTheLanguageDeletesTheOldRowAndSendsTheFileAgain() throws Exception {
        MainActivity activity = share("audio/*");
        pickFirstLanguage(activity);
        waitForTranscript(activity);
        // transcriptionId becomes non-zero only once the backend has accepted the upload; the old
        // id is kept for the final comparison.
        TestBackend.waitFor(() -> rows().size() == 1 && rows().get(0).transcriptionId != 0);
        Transcription old = rows().get(0);

        // Tapping the locale reopens the favourites list for this transcript.
        activity.findViewById(R.id.layout_locale).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_favorites) != null);
        ViewGroup favorites = activity.findViewById(R.id.layout_favorites);
        // The first favourite is the language in use, so its current marker shows.
        assertEquals(View.VISIBLE, favorites.getChildAt(0).findViewById(R.id.text_current).getVisibility());
        pickFirstLanguage(activity);
        waitForTranscript(activity);

        // Still one row, but with a new id: the old row was deleted, not updated.
        TestBackend.waitFor(() -> rows().size() == 1 && rows().get(0).id != old.id && !rows().get(0).isTranscribing);
        // A new backend id shows the file was uploaded a second time.
        assertNotEquals(old.transcriptionId, rows().get(0).transcriptionId);
    }

    @Test
    public void aRefusedUploadFailsAndTheRefreshIconSendsAgain() throws Exception {
        MainActivity activity = share("audio/*");
        // The app has read its allowance; then the backend stops taking uploads.
        TestBackend.waitFor(() -> app.getSubscriptionRepository().getUserId() != 0);
        TestBackend.backend.setAllowance(0, 0);
        pickFirstLanguage(activity);

        TextView status = activity.findViewById(R.id.text_status);
        View refresh = activity.findViewById(R.id.image_refresh);
        // A refused upload ends in this status and shows the refresh icon.
        TestBackend.waitFor(() -> status.getText().toString().equals("Transcribing failed"));
        assertTrue(refresh.isShown());

        // With the allowance back, the refresh icon alone must send the file again.
        TestBackend.backend.setAllowance(10, 0);
        refresh.performClick();
        waitForTranscript(activity);
    }

    @Test
    public void withoutAllowanceThePurchaseScreenShows() throws Exception {
        TestBackend.backend.setAllowance(0, 0);
        // The app reads the empty allowance before the share, so it knows no transcriptions are
        // left.
        TestBackend.waitFor(() -> App.getToken() != null);
        app.getSubscriptionRepository().updateUserInformation().blockingGet();
        MainActivity activity = share("audio/*");
        pickFirstLanguage(activity);
        // The purchase dialog is placed in the container as a fragment, which sheet() reads.
        TestBackend.waitFor(() -> sheet(activity) instanceof DialogBuySubscription);
    }

    @Test
    public void aVideoWithoutAPlanOrAnotherShareIsNotTranscribed() throws Exception {
        // No plan is set here (the reset after each test clears it), so a video share shows the
        // play-limit sheet straight away.
        assertTrue(sheet(share("video/mp4")) instanceof DialogVideoPlayLimit);

        MainActivity other = share("text/plain");
        // One second of main-looper time gives any delayed work a chance to show a sheet.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNull(sheet(other));
        // A text share adds nothing to the container.
        assertEquals(0, ((ViewGroup) other.findViewById(R.id.container)).getChildCount());

        // An audio share that carries no file closes the sheet.
        Intent noStream = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("audio/*");
        // setup() runs create through resume; the activity must already be finishing by then.
        assertTrue(Robolectric.buildActivity(MainActivity.class, noStream).setup().get().isFinishing());
    }

    private MainActivity share(String type) throws Exception {
        // Every share sends the same WAV resource from the test classpath.
        Uri uri = Uri.fromFile(voice());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(pcm(44100, 1).length / 88));
        Intent intent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri);
        // The activity is returned after setup(), so the share intent has already been read.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void pickFirstLanguage(MainActivity activity) throws InterruptedException {
        // The favourites list is shown only after the app's start-up work, hence the wait.
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_favorites) != null);
        ((ViewGroup) activity.findViewById(R.id.layout_favorites)).getChildAt(0).performClick();
        // Runs the click's posted work before the caller starts polling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for "NN% accuracy" and returns the transcript shown above it. */
    private static String waitForTranscript(MainActivity activity) throws InterruptedException {
        // matches() must fit the whole text, so a status like "Transcribing failed" is never taken
        // for a result.
        TestBackend.waitFor(() -> activity.findViewById(R.id.text_status) != null
                && ((TextView) activity.findViewById(R.id.text_status)).getText().toString().matches("\\d+% accuracy"));
        String transcript = ((TextView) activity.findViewById(R.id.text_transcription)).getText().toString();
        assertFalse(transcript.isEmpty());
        return transcript;
    }

    private static Fragment sheet(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<Transcription> rows() {
        // Room refuses queries on the main thread by default, so the read runs on the io scheduler
        // and blocks until the list arrives.
        return app.getDatabase().transcriptionDao().getAll().subscribeOn(Schedulers.io()).blockingGet();
    }

    private static File voice() throws Exception {
        // The resource sits beside this class in the test resources.
        return new File(MainActivityTest.class.getResource("hello.wav").toURI());
    }

    private static String soxInfo(String option, File file) throws Exception {
        // sox --i prints one fact about the file (duration with -D, channels with -c) on standard
        // output.
        Process sox = new ProcessBuilder("sox", "--i", option, file.getPath()).start();
        try (InputStream in = sox.getInputStream()) {
            // trim() drops the trailing newline so the value can be compared or parsed.
            return new String(LowLevelUtils.getBytes(in)).trim();
        }
    }

    /** The voice as 16-bit PCM at that rate and channel count, as the device's decoder gives it. */
    private static byte[] pcm(int rate, int channels) throws Exception {
        // Converts the voice to headerless signed 16-bit little-endian samples on standard output
        // ("-").
        Process sox = new ProcessBuilder("sox", voice().getPath(), "-t", "raw", "-r", String.valueOf(rate), "-c", String.valueOf(channels),
                "-b", "16", "-e", "signed", "-L", "-").start();
        try (InputStream in = sox.getInputStream()) {
            byte[] pcm = LowLevelUtils.getBytes(in);
            // The exit code is checked only after all output is read; waiting first could stall
            // sox on a full pipe.
            assertEquals(0, sox.waitFor());
            return pcm;
        }
    }
}
