/*
 * Fills the four view fields of MainActivity with views found by id, and clears them again on
 * unbind. Construction and unbinding run on the UI thread.
 */
package com.telnono.voicepop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // This constructor searches the activity's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Throws when the id is missing or has the wrong view type. The description string names the
    // field in that error.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootLayout'", ViewGroup.class);
    target.fragmentLayout = Utils.findRequiredViewAsType(source, R.id.container, "field 'fragmentLayout'", ViewGroup.class);
    target.textCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'textCancel'", TextView.class);
    target.scrollableLayout = Utils.findRequiredViewAsType(source, R.id.scrollable, "field 'scrollableLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Unbinding works only once: a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.fragmentLayout = null;
    target.textCancel = null;
    target.scrollableLayout = null;
  }
}
