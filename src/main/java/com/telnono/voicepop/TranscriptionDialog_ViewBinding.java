/*
 * Binds each view field of TranscriptionDialog to the view with the matching id in the inflated
 * layout. The Utils helpers throw if a required view is absent or has the wrong type. unbind
 * clears the fields again, and the binding can be cleared only once.
 */
package com.telnono.voicepop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Returned by ButterKnife.bind in TranscriptionDialog.onCreateView and kept there as its Unbinder.
 */
public class TranscriptionDialog_ViewBinding implements Unbinder {

  /**
   * Set to null by unbind, which marks the binding as cleared.
   */
  private TranscriptionDialog target;

  @UiThread
  public TranscriptionDialog_ViewBinding(TranscriptionDialog target, View source) {
    this.target = target;

    target.localeImage =
      Utils.findRequiredViewAsType(source, R.id.image_locale, "field 'localeImage'", ImageView.class);
    target.localeText =
      Utils.findRequiredViewAsType(source, R.id.text_language, "field 'localeText'", TextView.class);
    target.openAppText =
      Utils.findRequiredViewAsType(source, R.id.text_open_app, "field 'openAppText'", TextView.class);
    target.transcriptionText =
      Utils.findRequiredViewAsType(source, R.id.text_transcription, "field 'transcriptionText'", TextView.class);
    target.statusText =
      Utils.findRequiredViewAsType(source, R.id.text_status, "field 'statusText'", TextView.class);
    target.progressBar =
      Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.refreshImage =
      Utils.findRequiredViewAsType(source, R.id.image_refresh, "field 'refreshImage'", ImageView.class);
    target.localeLayout =
      Utils.findRequiredViewAsType(source, R.id.layout_locale, "field 'localeLayout'", ViewGroup.class);
    target.bottomLayout =
      Utils.findRequiredViewAsType(source, R.id.layout_bottom, "field 'bottomLayout'", ViewGroup.class);
    target.transcriptionCountLeftText =
      Utils.findRequiredViewAsType(source, R.id.text_transcription_count_left, "field 'transcriptionCountLeftText'", TextView.class);
    // No type cast is needed, because this field is declared as a plain View. The same holds for
    // restrictionShadow and textScroll.
    target.subscriptionLayout =
      Utils.findRequiredView(source, R.id.layout_subscription, "field 'subscriptionLayout'");
    target.restrictionText =
      Utils.findRequiredViewAsType(source, R.id.text_transcription_restriction, "field 'restrictionText'", TextView.class);
    target.restrictionShadow =
      Utils.findRequiredView(source, R.id.shadow_max_height, "field 'restrictionShadow'");
    target.textScroll =
      Utils.findRequiredView(source, R.id.text_scroll, "field 'textScroll'");
    target.subscriptionButton =
      Utils.findRequiredViewAsType(source, R.id.button_subscription, "field 'subscriptionButton'", Button.class);

  }

  @Override
  @CallSuper
  public void unbind() {
    TranscriptionDialog target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the fragment's references to views from the destroyed layout.
    target.localeImage = null;
    target.localeText = null;
    target.openAppText = null;
    target.transcriptionText = null;
    target.statusText = null;
    target.progressBar = null;
    target.refreshImage = null;
    target.localeLayout = null;
    target.bottomLayout = null;
    target.transcriptionCountLeftText = null;
    target.subscriptionLayout = null;
    target.restrictionText = null;
    target.restrictionShadow = null;
    target.textScroll = null;
    target.subscriptionButton = null;

  }
}
