/*
 * Looks up the back image, back text, progress bar and list by id in the fragment's inflated view
 * and stores them in its fields. unbind nulls those fields so the fragment stops holding view
 * references. Because the target is cleared first, a second unbind throws.
 */
package com.telnono.voicepop.subscription;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnono.voicepop.R;

public class SubscriptionListFragment_ViewBinding implements Unbinder {
  private SubscriptionListFragment target;

  @UiThread
  public SubscriptionListFragment_ViewBinding(SubscriptionListFragment target, View source) {
    this.target = target;

    target.backImage = Utils.findRequiredView(source, R.id.image_back, "field 'backImage'");
    target.backText = Utils.findRequiredView(source, R.id.text_back, "field 'backText'");
    // The typed lookup also casts to the requested class, so a layout whose view has the wrong
    // type fails here rather than at first use.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SubscriptionListFragment target = this.target;
    // Clearing target before nulling the fields is what makes a repeated unbind detectable.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backImage = null;
    target.backText = null;
    target.progressBar = null;
    target.recyclerView = null;
  }
}
