/*
 * Plays the tutorial slides (one video slide, built from the parallel TITLES, VIDEOS and PREVIEWS
 * arrays) in a ViewPager, starting playback on the selected slide's fragment and stopping it on
 * the one left behind. On a first open, passed as the "FIRST_OPEN" extra, the close and WhatsApp
 * buttons start dimmed and disabled, and the slide fragment later unlocks them by calling
 * setVideoProgress. Closing or pressing back stores SHOULD_SHOW_TUTORIAL as false in the default
 * shared preferences before the activity ends, and analytics events are logged along the way.
 */
package com.telnono.voicepop.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.appsflyer.AppsFlyerLib;
import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.Animation;
import com.telnono.voicepop.utils.SimpleProgressView;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    @BindView(R.id.guide_view_pager)
    ViewPager guideViewPager;
    @BindView(R.id.close_guide_button)
    Button closeButton;
    @BindView(R.id.whats_app_button)
    Button whatsAppButton;
    @BindView(R.id.progress_video)
    SimpleProgressView progressVideo;

    /**
     * TITLES, PREVIEWS and VIDEOS are read together by index in createSlides, so PREVIEWS and
     * VIDEOS need at least as many entries as TITLES or slide creation throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TITLES = {
            R.string.first_slide_title
    };

    private static final int[] PREVIEWS = {
            R.drawable.tutorial_video_preview
    };

    private static final String[] VIDEOS = {
            "tutorial.mp4"
    };

    private TutorialPagerAdapter tutorialPagerAdapter;
    private boolean firstOpen;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        final TutorialActivity activity = TutorialActivity.this;
        // Binding has to follow setContentView so the ids can be found; the bound fields are null
        // until then.
        ButterKnife.bind(this);
        AnalyticsManager.log(AnalyticsManager.EventType.TUTORIAL_SCREEN_SHOWN);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // getItem returns entries of this list, so the page listener and onResume call
        // startPlaying and stopPlaying on these same fragment instances.
        tutorialPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), createSlides());
        guideViewPager.setAdapter(tutorialPagerAdapter);
        guideViewPager.setOffscreenPageLimit(3);
        guideViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Starts at 0 to match the pager's initial page; the old page is stopped before the
            // new one starts, so only one slide keeps a player, and reselecting the same page
            // stops and then restarts it.
            private int prevActivePosition = 0;

            @Override
            public void onPageSelected(int position) {
                ((TutorialSlideFragment) tutorialPagerAdapter.getItem(prevActivePosition)).stopPlaying();
                ((TutorialSlideFragment) tutorialPagerAdapter.getItem(position)).startPlaying();
                prevActivePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // A missing intent or a missing extra both count as not a first open.
        firstOpen = getIntent() != null && getIntent().getBooleanExtra("FIRST_OPEN", false);
        // Checked once at creation, so installing or removing WhatsApp while this screen is open
        // is not noticed until the activity is created again.
        final boolean appInstalledOrNot = isAppInstalledOrNot("com.whatsapp");
        whatsAppButton.setOnClickListener(v -> {
            if(appInstalledOrNot){
                AnalyticsManager.log(AnalyticsManager.EventType.WHATS_APP_BUTTON_CLICKED_TUTORIAL);
                Intent resultIntent = activity.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                // Any exception thrown while starting the launch intent is caught and shows the
                // same toast as the not-installed branch.
                try {
                    activity.startActivity(resultIntent);
                } catch (Exception e) {
                    Toast.makeText(activity, "WhatsApp isn't installed on your phone.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "WhatsApp isn't installed on your phone.", Toast.LENGTH_SHORT).show();
            }
        });
        closeButton.setOnClickListener(v -> {
            // commit writes synchronously, so the flag is stored before finish ends the activity.
            activity.preferences.edit().putBoolean("SHOULD_SHOW_TUTORIAL", false).commit();
            activity.finish();
            AnalyticsManager.log(AnalyticsManager.EventType.TUTORIAL_COMPLETED);
            AppsFlyerLib.getInstance().trackEvent(activity, "af_tutorial_completed", null);
        });

        // On a first open, the two Amplitude user properties are reset to 0 and both buttons stay
        // half transparent and disabled until setVideoProgress enables them.
        if (firstOpen) {
            Amplitude.getInstance().identify(new Identify()
                    .set(AnalyticsManager.EventType.TOTAL_TRANSCRIPTION_LENGTH.toString(), 0)
                    .set(AnalyticsManager.EventType.TOTAL_TRANSCRIPTION_COUNT.toString(), 0));
            closeButton.setAlpha(0.5f);
            closeButton.setEnabled(false);
            whatsAppButton.setAlpha(0.5f);
            whatsAppButton.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting defers the call until the pager's queued work has run; startPlaying does nothing
        // when the fragment has no context yet.
        guideViewPager.post(() -> ((TutorialSlideFragment) tutorialPagerAdapter.getItem(guideViewPager.getCurrentItem())).startPlaying());
        // The stored flag defaults to false when it is absent, so this finish only happens on a
        // first open when true was written earlier.
        if (firstOpen && preferences.getBoolean("SHOULD_SHOW_TUTORIAL", false)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Same preference write as the close button, but with no analytics events.
        preferences.edit().putBoolean("SHOULD_SHOW_TUTORIAL", false).commit();
        super.onBackPressed();
    }

    /**
     * Ignored unless this is a first open. Example: the first call with 1F sets the bar, passes
     * the 0.98 test, slides the bar down and shows and enables both buttons; later calls return at
     * the first check once the view reports more than 0.98, so the animations run once.
     */
    public void setVideoProgress(float progress) {
        if (!firstOpen || progressVideo.getProgress() > 0.98F) {
            return;
        }
        progressVideo.setProgress(progress);

        if (progress > 0.98F) {
            Animation.builder()
                    .setTranslate(true)
                    .setTranslateSide(Animation.Side.DOWN)
                    .build()
                    .hide(progressVideo);

            Animation.builder()
                    .build()
                    .show(closeButton);

            closeButton.setEnabled(true);

            Animation.builder()
                    .build()
                    .show(whatsAppButton);
            whatsAppButton.setEnabled(true);
        }
    }

    private List<TutorialSlideFragment> createSlides() {
        List<TutorialSlideFragment> fragments = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            fragments.add(TutorialSlideFragment.newInstance(TITLES[i], VIDEOS[i], PREVIEWS[i]));
        }
        return fragments;
    }

    /**
     * NameNotFoundException is the only signal used for "not installed".
     */
    private boolean isAppInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // The returned info is not used; only whether the lookup throws decides the result.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
