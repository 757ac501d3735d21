/*
 * Connects each SettingsFragment view field to its view in the inflated layout and later clears
 * those fields. The constructor looks up every field by resource id, and the typed lookups cast to
 * the declared class. unbind reverses this once, dropping the fragment reference and nulling the
 * same fields so the views are no longer held.
 */
package com.telnono.voicepop.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.telnono.voicepop.R;

/**
 * Unbinder for SettingsFragment; one instance serves one bind and one unbind.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are set; it is null after unbind, which marks the binding as spent.
   */
  private SettingsFragment target;

  @UiThread
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    // Fields declared as plain View use the untyped lookup; the others use findRequiredViewAsType
    // with their declared class.
    target.backImage = Utils.findRequiredView(source, R.id.image_back, "field 'backImage'");
    target.backText = Utils.findRequiredView(source, R.id.text_back, "field 'backText'");
    target.termsLayout = Utils.findRequiredView(source, R.id.text_terms, "field 'termsLayout'");
    target.helpLayout = Utils.findRequiredView(source, R.id.text_help, "field 'helpLayout'");
    target.feedbackLayout = Utils.findRequiredView(source, R.id.text_send_feedback, "field 'feedbackLayout'");
    target.deleteMessagesText = Utils.findRequiredViewAsType(source, R.id.text_delete_messages, "field 'deleteMessagesText'", TextView.class);
    target.privacyLayout = Utils.findRequiredView(source, R.id.text_privacy, "field 'privacyLayout'");
    target.subscriptionButton = Utils.findRequiredViewAsType(source, R.id.button_subscription, "field 'subscriptionButton'", Button.class);
    target.tutorialText = Utils.findRequiredViewAsType(source, R.id.text_replay_tutorial, "field 'tutorialText'", TextView.class);
    target.tellFriendText = Utils.findRequiredViewAsType(source, R.id.text_tell_friend, "field 'tellFriendText'", TextView.class);
    target.transcriptionCountLeftText = Utils.findRequiredViewAsType(source, R.id.text_transcription_count_left, "field 'transcriptionCountLeftText'", TextView.class);
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomSheetLayout'", BottomSheetLayout.class);
    target.localesList = Utils.findRequiredViewAsType(source, R.id.locales_list, "field 'localesList'", LinearLayout.class);
    target.localesLayout = Utils.findRequiredViewAsType(source, R.id.layout_locales, "field 'localesLayout'", ViewGroup.class);
    target.restorePurchasesText = Utils.findRequiredViewAsType(source, R.id.text_restore_purchases, "field 'restorePurchasesText'", TextView.class);
    target.restorePurchasesArrow = Utils.findRequiredView(source, R.id.arrow_restore_purchases, "field 'restorePurchasesArrow'");
    target.restorePurchasesDivider = Utils.findRequiredView(source, R.id.divider_restore_purchases, "field 'restorePurchasesDivider'");
    target.appVersionText = Utils.findRequiredViewAsType(source, R.id.text_app_version, "field 'appVersionText'", TextView.class);
    target.userIdText = Utils.findRequiredViewAsType(source, R.id.text_user_id, "field 'userIdText'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the same nineteen fields that the constructor set.
    target.backImage = null;
    target.backText = null;
    target.termsLayout = null;
    target.helpLayout = null;
    target.feedbackLayout = null;
    target.deleteMessagesText = null;
    target.privacyLayout = null;
    target.subscriptionButton = null;
    target.tutorialText = null;
    target.tellFriendText = null;
    target.transcriptionCountLeftText = null;
    target.bottomSheetLayout = null;
    target.localesList = null;
    target.localesLayout = null;
    target.restorePurchasesText = null;
    target.restorePurchasesArrow = null;
    target.restorePurchasesDivider = null;
    target.appVersionText = null;
    target.userIdText = null;
  }
}
