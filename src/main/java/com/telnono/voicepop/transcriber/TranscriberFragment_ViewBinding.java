/*
 * Looks up sixteen views by id in the transcriber fragment's inflated layout and stores them in
 * the fragment's fields. unbind nulls every one of those fields, so the fragment holds no view
 * references once its view is gone. Because the target is cleared before the fields are nulled, a
 * second unbind call throws IllegalStateException.
 */
package com.telnono.voicepop.transcriber;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.CustomPathColorBackground;

public class TranscriberFragment_ViewBinding implements Unbinder {
  private TranscriberFragment target;

  @UiThread
  public TranscriberFragment_ViewBinding(TranscriberFragment target, View source) {
    this.target = target;

    // Typed lookups cast to the given class. A missing view, or one of another type, fails right
    // away with a message naming the field.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.cancelSearchText = Utils.findRequiredViewAsType(source, R.id.search_cancel, "field 'cancelSearchText'", TextView.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
    target.searchImage = Utils.findRequiredViewAsType(source, R.id.image_search, "field 'searchImage'", ImageView.class);
    target.settingsImage = Utils.findRequiredViewAsType(source, R.id.image_settings, "field 'settingsImage'", ImageView.class);
    // Fields declared as plain View use the untyped lookup, because no cast is needed.
    target.emptyStateLayout = Utils.findRequiredView(source, R.id.layout_empty_state, "field 'emptyStateLayout'");
    target.tutorialButton = Utils.findRequiredView(source, R.id.button_tutorial, "field 'tutorialButton'");
    target.toolbarLayout = Utils.findRequiredView(source, R.id.layout_toolbar, "field 'toolbarLayout'");
    // The triangle must be the custom CustomPathColorBackground view in the layout, or binding
    // fails.
    target.triangle = Utils.findRequiredViewAsType(source, R.id.triangle, "field 'triangle'", CustomPathColorBackground.class);
    target.inviteFriendsButton = Utils.findRequiredViewAsType(source, R.id.button_invite_friends, "field 'inviteFriendsButton'", Button.class);
    target.searchLayout = Utils.findRequiredView(source, R.id.search_layout, "field 'searchLayout'");
    target.searchEditText = Utils.findRequiredViewAsType(source, R.id.edit_search, "field 'searchEditText'", EditText.class);
    target.closeSearchButton = Utils.findRequiredView(source, R.id.image_close_search, "field 'closeSearchButton'");
    // The bottom sheet must be a BottomSheetLayout, because the fragment uses its library-specific
    // type.
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomSheetLayout'", BottomSheetLayout.class);
    target.whatsAppButton = Utils.findRequiredView(source, R.id.whats_app_button, "field 'whatsAppButton'");
    target.subscriptionButton = Utils.findRequiredViewAsType(source, R.id.button_subscription, "field 'subscriptionButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TranscriberFragment target = this.target;
    // Clearing target first is what lets a repeated unbind be detected here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field bound in the constructor is nulled here; a new binding needs the same line in
    // both places.
    target.recyclerView = null;
    target.cancelSearchText = null;
    target.titleText = null;
    target.searchImage = null;
    target.settingsImage = null;
    target.emptyStateLayout = null;
    target.tutorialButton = null;
    target.toolbarLayout = null;
    target.triangle = null;
    target.inviteFriendsButton = null;
    target.searchLayout = null;
    target.searchEditText = null;
    target.closeSearchButton = null;
    target.bottomSheetLayout = null;
    target.whatsAppButton = null;
    target.subscriptionButton = null;
  }
}
