/*
 * Binds DialogVideoPlayLimit's subscription button from its inflated layout, throwing if the view
 * is missing or not a Button, and clears the field on unbind.
 */
package com.telnono.voicepop.dialogs;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.voicepop.R;

public class DialogVideoPlayLimit_ViewBinding implements Unbinder {
  private DialogVideoPlayLimit target;

  @UiThread
  public DialogVideoPlayLimit_ViewBinding(DialogVideoPlayLimit target, View source) {
    this.target = target;

    target.subscriptionButton = Utils.findRequiredViewAsType(source, R.id.button_subscription, "field 'subscriptionButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DialogVideoPlayLimit target = this.target;
    // A second unbind throws, because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.subscriptionButton = null;
  }
}
