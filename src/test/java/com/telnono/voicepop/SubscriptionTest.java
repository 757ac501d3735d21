/*
 * Covers the plan list, buying, restoring and the free quota, with a fresh StoreStandIn bound
 * before each test and the shared local backend. The store reports prices and purchases to the
 * app's SubscriptionRepository. The repository in turn sends receipts to the backend, which
 * records the ones it refuses in refusedReceipts. Tests reach the settings screen through
 * openSettings(), or reach the purchase sheet through a MainActivity share built by share() and
 * wav(). Screens update asynchronously, so each check polls with TestBackend.waitFor, and toasts
 * are read from ShadowToast.
 */
package com.telnono.voicepop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StoreStandIn;
import com.telnono.voicepop.dialogs.DialogBuySubscription;
import com.telnono.voicepop.subscription.SubscriptionRepository;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plans and the free quota, with the store stand-in bound and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscriptionTest {

    /**
     * Monthly product id that the store is told to grant in the restore test.
     */
    private static final String MONTH_SKU = "voice_pop_monthly_subscription_9";

    private StoreStandIn store;
    private SubscriptionRepository repository;

    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void store() {
        // The backend persists across tests and classes, so every test starts from ten free
        // transcriptions.
        TestBackend.backend.setAllowance(10, 0);
        // Binding a new store each time means no purchase granted in one test is seen by the next.
        store = TestBackend.bindStore();
        // The repository belongs to the application, so the tests observe the same state the
        // screens use.
        repository = ((App) RuntimeEnvironment.getApplication()).getSubscriptionRepository();
    }

    @Test
    public void plansShowTheStorePricesAndABuyEndsUnpaid() throws Exception {
        TranscriberActivity activity = openSettings();
        TextView button = activity.findViewById(R.id.button_subscription);
        // The price comes from the store asynchronously, so the label is polled until it carries
        // the monthly price.
        TestBackend.waitFor(() -> button.getText().toString().equals("Get unlimited for $9.99 / month"));

        button.performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 2);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals("Annual $99.99", card(recycler, 0));
        assertEquals("Monthly $9.99", card(recycler, 1));

        // The refused-receipt count is taken before buying, to show that an unpaid buy sends no
        // receipt.
        int receipts = TestBackend.backend.refusedReceipts.size();
        recycler.getChildAt(1).performClick();
        // The bound store does not complete the purchase, so the app reports an error and no plan
        // is granted.
        TestBackend.waitFor(() -> "Error occurred while purchasing".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(repository.hasSubscriptions());
        assertEquals(receipts, TestBackend.backend.refusedReceipts.size());
    }

    @Test
    public void afterTheTenFreeTranscriptionsAShareShowsThePurchaseScreen() throws Exception {
        // The allowance is known only after the user information has loaded, which sets a non-zero
        // user id.
        TestBackend.waitFor(() -> repository.getUserId() != 0);
        assertEquals(10, repository.getTranscriptionsLeft());
        // Each finished transcription counts one off, in the app and at the backend.
        TestBackend.backend.setAllowance(0, 0);
        // canTranscript stays true for each of the ten decrements and turns false only after the
        // tenth.
        for (int i = 0; i < 10; i++) {
            assertTrue(repository.canTranscript());
            repository.decreaseTranscriptionLeft();
        }
        assertFalse(repository.canTranscript());

        // commit() writes synchronously, so the flag is stored before the activity reads it;
        // unlike the share tests in MainActivityTest, no language is picked before the purchase
        // sheet is expected.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(MainActivity.SHOULD_SHOW_LOCALES, false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share(wav())).setup().get();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DialogBuySubscription);
        TestBackend.waitFor(() -> activity.findViewById(R.id.button_subscription) != null);
        // The count text ends in a newline, so the comparison includes it.
        assertEquals("0/10 free messages left.\n", ((TextView) activity.findViewById(R.id.text_subscriptions_count)).getText().toString());
        TextView button = activity.findViewById(R.id.button_subscription);
        assertEquals("Get unlimited for $9.99 / month", button.getText().toString());

        button.performClick();
        // The button does not open plans in place; it starts TranscriberActivity with the
        // "Subscription" action.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TranscriberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Subscription", next.getAction());
        // The started intent is built into a real activity to check that it reaches the two plan
        // cards.
        TranscriberActivity plans = Robolectric.buildActivity(TranscriberActivity.class, next).setup().get();
        TestBackend.waitFor(() -> plans.findViewById(R.id.recycler) != null
                && ((RecyclerView) plans.findViewById(R.id.recycler)).getChildCount() == 2);
        // Reaching the plan list buys nothing, so the app still may not transcribe.
        assertFalse(repository.canTranscript());
    }

    @Test
    public void restorePurchasesEndsWithItsToastAndAGrantedPurchaseIsRefused() throws Exception {
        TranscriberActivity activity = openSettings();
        View restore = activity.findViewById(R.id.text_restore_purchases);
        restore.performClick();
        // With nothing owned, restoring ends with the success toast.
        TestBackend.waitFor(() -> "Purchases was restored".equals(ShadowToast.getTextOfLatestToast()));

        // The store now reports an owned monthly purchase, which restoring sends to the backend.
        store.grantPurchaseForTest(MONTH_SKU);
        restore.performClick();
        TestBackend.waitFor(() -> "Error was occurred".equals(ShadowToast.getTextOfLatestToast()));
        // The backend refused that receipt, and the last refused entry is the SKU just granted.
        assertEquals(MONTH_SKU, TestBackend.backend.refusedReceipts.get(TestBackend.backend.refusedReceipts.size() - 1));
        assertFalse(repository.hasSubscriptions());
        // A refused restore leaves the free quota untouched at 10/10.
        assertTrue(((TextView) activity.findViewById(R.id.text_transcription_count_left)).getText().toString()
                .startsWith("10/10 free messages left."));
    }

    private TranscriberActivity openSettings() throws InterruptedException {
        TranscriberActivity activity = Robolectric.buildActivity(TranscriberActivity.class).setup().get();
        // The settings icon shows the screen with the restore link and the plan button.
        activity.findViewById(R.id.image_settings).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.text_restore_purchases) != null);
        return activity;
    }

    private static String card(RecyclerView recycler, int position) {
        View card = recycler.getChildAt(position);
        // Joins a card's duration and price labels with a space, as in "Monthly $9.99".
        return ((TextView) card.findViewById(R.id.text_duration)).getText() + " "
                + ((TextView) card.findViewById(R.id.text_price)).getText();
    }

    /** ACTION_SEND of the file, whose duration the host's media framework knows. */
    private static Intent share(File file) {
        Uri uri = Uri.fromFile(file);
        // The app reads the duration through MediaMetadataRetriever; registering 1000 ms for this
        // Uri matches the one-second file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_SEND)
                .setType("audio/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    /** One second of 8 kHz 16-bit mono silence. */
    private static File wav() throws Exception {
        // 8000 samples per second at 2 bytes each gives 16000 data bytes for one second.
        int dataSize = 16000;
        // WAV header fields are little-endian; the standard PCM header is 44 bytes.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data, then a 16-byte fmt chunk: PCM format 1, 1 channel, 8000
        // Hz, 16000 bytes per second, 2-byte frames, 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        File file = File.createTempFile("voice", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // A zero-filled array is the silence.
            out.write(new byte[dataSize]);
        }
        return file;
    }
}
