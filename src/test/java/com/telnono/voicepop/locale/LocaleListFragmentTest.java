/*
 * Drives the language picker through Robolectric against a local test backend, checking that
 * favourites are capped at three, saved as JSON in shared preferences and listed in settings, and
 * that search filters the list. Rows are found by the English name on screen, and the main looper
 * is idled before each lookup so pending list updates show first.
 */
package com.telnono.voicepop.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telnono.voicepop.LocaleActivity;
import com.telnono.voicepop.R;
import com.telnono.voicepop.TestBackend;
import com.telnono.voicepop.TranscriberActivity;
import com.telnono.voicepop.models.SupportedLocale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocaleListFragmentTest {

    /**
     * The backend starts once for the class, before any test builds an activity.
     */
    @BeforeClass
    public static void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Builds the picker straight from an intent with the SKIP_PREVIEW extra set to true, skipping
     * the settings screen that the first test uses to open it.
     */
    private static LocaleActivity openList() {
        return Robolectric.buildActivity(LocaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocaleActivity.class).putExtra("SKIP_PREVIEW", true)).setup().get();
    }

    /** The list's row showing this English name (the rows on screen). */
    private static View row(Activity activity, String englishName) {
        // Runs posted main-thread work so clicks and adapter changes are laid out before the
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list_locale);
        // Only attached child views are scanned, so a row scrolled off screen is not found and the
        // test fails here.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_english_language)).getText().toString().equals(englishName)) {
                return row;
            }
        }
        throw new AssertionError(englishName + " not listed");
    }

    private static String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_count)).getText().toString();
    }

    @Test
    public void favouritesChosenInTheListAreSavedAndShownInSettings() throws Exception {
        // Committed before the launcher is built, because setup() runs its creation at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRST_LAUNCH", false).commit();
        TranscriberActivity launcher = Robolectric.buildActivity(TranscriberActivity.class).setup().get();
        launcher.findViewById(R.id.image_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.layout_locales).performClick();
        // Takes the intent the settings row fired, so the picker below gets the same extras as in
        // the app.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        LocaleActivity activity = Robolectric.buildActivity(LocaleActivity.class, started).setup().get();
        // One language is already a favourite here, and tapping two more rows brings the count
        // from 1 to 3.
        assertEquals("1 of 3 languages", count(activity));

        row(activity, "English (United Kingdom)").performClick();
        row(activity, "French (France)").performClick();
        assertTrue(((CheckBox) row(activity, "French (France)").findViewById(R.id.check_favorite)).isChecked());
        assertEquals("3 of 3 languages", count(activity));
        activity.findViewById(R.id.text_done).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Set<String> saved = new HashSet<>();
        // The saved set holds one JSON SupportedLocale per favourite; each is decoded to its
        // locale code, and a missing key makes this loop fail.
        for (String json : PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("LOCALES", null)) {
            saved.add(new Gson().fromJson(json, SupportedLocale.class).getLocale());
        }
        assertEquals(3, saved.size());
        assertTrue(saved.contains("fr-FR"));

        // Hands RESULT_OK back to the launcher so its settings screen rebuilds the favourites
        // list, which is then read after idling.
        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout settingsLocales = launcher.findViewById(R.id.locales_list);
        assertEquals(3, settingsLocales.getChildCount());
    }

    @Test
    public void aFourthFavouriteIsRefused() {
        LocaleActivity activity = openList();
        row(activity, "English (United Kingdom)").performClick();
        row(activity, "Spanish (Spain)").performClick();

        // With English and Spanish added, the count is already 3 of 3, so this third tap must be
        // refused.
        row(activity, "German (Germany)").performClick();

        assertEquals("You can choose up to 3 languages", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) row(activity, "German (Germany)").findViewById(R.id.check_favorite)).isChecked());
        assertEquals("3 of 3 languages", count(activity));
    }

    @Test
    public void searchNarrowsTheList() {
        LocaleActivity activity = openList();
        activity.findViewById(R.id.text_search).performClick();
        assertTrue(activity.findViewById(R.id.search_view).isShown());

        ((EditText) activity.findViewById(R.id.sv_edit_text_input)).setText("span");

        RecyclerView list = activity.findViewById(R.id.list_locale);
        // Typing "span" leaves a single adapter item, and the row lookup then proves it is the
        // Spanish entry.
        assertEquals(1, list.getAdapter().getItemCount());
        row(activity, "Spanish (Spain)");
    }
}
