/*
 * Binds the four TutorialActivity view fields through ButterKnife's Utils lookups and clears them
 * again in unbind. The one-argument constructor uses the window's decor view as the root.
 * findRequiredViewAsType throws when an id is missing or the view has another type, naming the
 * field in its message.
 */
package com.telnono.voicepop.tutorial;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.SimpleProgressView;

public class TutorialActivity_ViewBinding implements Unbinder {
    private TutorialActivity target;

    @UiThread
    public TutorialActivity_ViewBinding(TutorialActivity target) {
        // The decor view is the activity's whole window, so it holds every id from the content
        // layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public TutorialActivity_ViewBinding(TutorialActivity target, View source) {
        this.target = target;

        target.guideViewPager = Utils.findRequiredViewAsType(source, R.id.guide_view_pager, "field 'guideViewPager'", ViewPager.class);
        target.closeButton = Utils.findRequiredViewAsType(source, R.id.close_guide_button, "field 'closeButton'", Button.class);
        target.whatsAppButton = Utils.findRequiredViewAsType(source, R.id.whats_app_button, "field 'whatsAppButton'", Button.class);
        target.progressVideo = Utils.findRequiredViewAsType(source, R.id.progress_video, "field 'progressVideo'", SimpleProgressView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TutorialActivity target = this.target;
        // target is nulled right after this check, so a second unbind fails here instead of
        // clearing fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.guideViewPager = null;
        target.closeButton = null;
        target.whatsAppButton = null;
        target.progressVideo = null;
    }
}
