package com.telnono.voicepop.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.telnono.voicepop.R;
import com.telnono.voicepop.TestBackend;
import com.telnono.voicepop.utils.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void firstOpenUnlocksCloseAsTheVideoEndsAndCloseStoresTheFlag() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("FIRST_OPEN", true)).create();
        TutorialActivity activity = controller.get();
        assertFalse(activity.findViewById(R.id.close_guide_button).isEnabled());
        assertFalse(activity.findViewById(R.id.whats_app_button).isEnabled());

        // The slide's player starts on resume; the buttons unlock from its position and duration
        // (the placeholder clip is shorter than the last 4 s that unlock them).
        controller.start().resume().visible();
        TestBackend.waitFor(() -> activity.findViewById(R.id.close_guide_button).isEnabled());
        assertTrue(activity.findViewById(R.id.whats_app_button).isEnabled());

        preferences.edit().putBoolean("SHOULD_SHOW_TUTORIAL", true).commit();
        activity.findViewById(R.id.close_guide_button).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(preferences.getBoolean("SHOULD_SHOW_TUTORIAL", true));
    }

    @Test
    public void showBringsAScaledDownViewBackToFullSizeAndCallsBack() {
        View view = new View(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        List<View> calledBack = new ArrayList<>();
        Animation animation = Animation.builder().setScale(0.5f).setCallback(calledBack::add).build();

        animation.hide(view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, view.getVisibility());
        animation.show(view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getScaleX(), 0f);
        assertEquals(Arrays.asList(view, view), calledBack);
    }

    @Test
    public void backStoresTheFlag() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putBoolean("SHOULD_SHOW_TUTORIAL", true).commit();
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertFalse(preferences.getBoolean("SHOULD_SHOW_TUTORIAL", true));
    }
}
