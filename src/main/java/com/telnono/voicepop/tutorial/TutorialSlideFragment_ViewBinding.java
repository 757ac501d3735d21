/*
 * Binds the five TutorialSlideFragment view fields from the slide view handed in by onCreateView,
 * using ButterKnife's Utils lookups, and clears them in unbind. Unlike the activity binding, it
 * has only the constructor that takes an explicit root view. A missing id or a wrong view type
 * makes the lookup throw, naming the field in its message.
 */
package com.telnono.voicepop.tutorial;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;
import com.telnono.voicepop.R;

public class TutorialSlideFragment_ViewBinding implements Unbinder {
    private TutorialSlideFragment target;

    @UiThread
    public TutorialSlideFragment_ViewBinding(TutorialSlideFragment target, View source) {
        this.target = target;

        // All five ids must be present in the inflated slide layout, or construction throws.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
        target.playerView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'playerView'", PlayerView.class);
        target.playerPreview = Utils.findRequiredViewAsType(source, R.id.video_preview, "field 'playerPreview'", ImageView.class);
        target.textTime = Utils.findRequiredViewAsType(source, R.id.text_time_bar, "field 'textTime'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TutorialSlideFragment target = this.target;
        // target is nulled right after this check, so a second unbind throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.description = null;
        target.playerView = null;
        target.playerPreview = null;
        target.textTime = null;
    }
}
