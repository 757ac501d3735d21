/*
 * Connects each annotated view field of TranscriptionDetailsFragment to the view with its id
 * inside the inflated layout, and releases those references when unbind is called. The constructor
 * looks every view up in turn and assigns it to the fragment, and unbind sets the same fields back
 * to null. It may unbind only once: its held target marks whether bindings are still live.
 */
package com.telnono.voicepop.details;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.AudioVisualizeProgressView;

public class TranscriptionDetailsFragment_ViewBinding implements Unbinder {
    /**
     * Non-null while bindings are live; unbind sets it to null so a second call can be detected.
     */
    private TranscriptionDetailsFragment target;

    @UiThread
    public TranscriptionDetailsFragment_ViewBinding(TranscriptionDetailsFragment target, View source) {
        this.target = target;

        // Each lookup fails with an exception naming the field if the layout lacks the id or the
        // view has another type, so a layout change that drops one of these ids breaks
        // onCreateView.
        target.statusText = Utils.findRequiredViewAsType(source, R.id.text_status, "field 'statusText'", TextView.class);
        target.transcriptionText = Utils.findRequiredViewAsType(source, R.id.text_transcription, "field 'transcriptionText'", TextView.class);
        target.playImage = Utils.findRequiredViewAsType(source, R.id.image_play, "field 'playImage'", ImageView.class);
        target.wavesProgress = Utils.findRequiredViewAsType(source, R.id.ap_waves, "field 'wavesProgress'", AudioVisualizeProgressView.class);
        target.durationText = Utils.findRequiredViewAsType(source, R.id.text_duration, "field 'durationText'", TextView.class);
        target.speedText = Utils.findRequiredViewAsType(source, R.id.iv_player_speed_text, "field 'speedText'", TextView.class);
        target.localeImage = Utils.findRequiredViewAsType(source, R.id.image_locale, "field 'localeImage'", ImageView.class);
        target.dateText = Utils.findRequiredViewAsType(source, R.id.text_date, "field 'dateText'", TextView.class);
        target.localeText = Utils.findRequiredViewAsType(source, R.id.text_language, "field 'localeText'", TextView.class);
        target.restrictionText = Utils.findRequiredViewAsType(source, R.id.text_transcription_restriction, "field 'restrictionText'", TextView.class);
        // These two fields are plain View, so only presence is checked and no cast is needed.
        target.restrictionShadow = Utils.findRequiredView(source, R.id.shadow_max_height, "field 'restrictionShadow'");
        target.textScroll = Utils.findRequiredView(source, R.id.text_scroll, "field 'textScroll'");
        target.subscriptionButton = Utils.findRequiredViewAsType(source, R.id.button_subscription, "field 'subscriptionButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TranscriptionDetailsFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped first, and the fields below are then nulled so the fragment
        // holds no views once its view is destroyed.
        this.target = null;

        target.statusText = null;
        target.transcriptionText = null;
        target.playImage = null;
        target.wavesProgress = null;
        target.durationText = null;
        target.speedText = null;
        target.localeImage = null;
        target.dateText = null;
        target.localeText = null;
        target.restrictionText = null;
        target.restrictionShadow = null;
        target.textScroll = null;
        target.subscriptionButton = null;
    }
}
