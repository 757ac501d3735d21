/*
 * Looks up the subscription button and count text in DialogBuySubscription's inflated layout and
 * assigns them to its fields, then clears those fields on unbind. findRequiredViewAsType throws if
 * a view is missing or of the wrong type, so the layout must contain both ids.
 */
package com.telnono.voicepop.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.voicepop.R;

public class DialogBuySubscription_ViewBinding implements Unbinder {
  private DialogBuySubscription target;

  @UiThread
  public DialogBuySubscription_ViewBinding(DialogBuySubscription target, View source) {
    this.target = target;

    target.subscriptionButton = Utils.findRequiredViewAsType(source, R.id.button_subscription, "field 'subscriptionButton'", Button.class);
    target.countSubscriptionText = Utils.findRequiredViewAsType(source, R.id.text_subscriptions_count, "field 'countSubscriptionText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogBuySubscription target = this.target;
    // Nulling target makes a second unbind fail fast instead of silently clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.subscriptionButton = null;
    target.countSubscriptionText = null;
  }
}
