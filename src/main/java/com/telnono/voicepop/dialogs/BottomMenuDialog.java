/*
 * Shows a bottom-sheet menu assembled through Builder. Each added item becomes a row with an
 * optional icon and with text taken from either a string resource or a plain string. Tapping a row
 * reports the item's id to the listener and dismisses the sheet. build creates the dialog and
 * shows it at once.
 */
package com.telnono.voicepop.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telnono.voicepop.R;

import java.util.ArrayList;
import java.util.List;

public final class BottomMenuDialog extends BottomSheetDialog {

    /**
     * Called without a null check on every row tap, so withListener must be set before build.
     */
    private final SelectionListener callback;
    private final List<Item> items;

    private BottomMenuDialog(@NonNull Context context, List<Item> items, SelectionListener callback) {
        super(context);
        this.items = items;
        this.callback = callback;
        init(context);
    }

    private void init(Context context) {
        final ViewGroup selectionView = (ViewGroup) View.inflate(context, R.layout.dialog_menu_base, null);

        // Rows appear in the order items were added to the Builder.
        for (final Item item : items) {
            // Inflating against selectionView without attaching gives the row its parent's layout
            // params; it is added explicitly at the end of the loop.
            final View view = getLayoutInflater().inflate(R.layout.dialog_menu_item, selectionView, false);
            ImageView imageView = view.findViewById(R.id.image_icon);
            // An icon of 0 means no icon, so the image view is removed from layout with GONE.
            if(item.getIcon() != 0) {
                imageView.setImageResource(item.getIcon());
            } else {
                imageView.setVisibility(View.GONE);
            }
            TextView textView = view.findViewById(R.id.text_title);
            // A textRes of 0 means the item was built with a plain string, which is used instead.
            if(item.getTextRes() != 0) {
                textView.setText(item.getTextRes());
            } else {
                textView.setText(item.getText());
            }

            view.setOnClickListener(v -> {
                callback.onSelected(item.getId());
                dismiss();
            });
            selectionView.addView(view);
        }

        setContentView(selectionView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Each Item has text set through exactly one constructor: either text, with textRes 0, or
     * textRes, with text null.
     */
    private static class Item {
        private final int id;
        private final int icon;
        @Nullable
        private final String text;
        private final int textRes;

        Item(int id, int icon, String text) {
            this.id = id;
            this.icon = icon;
            this.text = text;
            this.textRes = 0;
        }

        Item(int id, int icon, int textRes) {
            this.id = id;
            this.icon = icon;
            this.text = null;
            this.textRes = textRes;
        }

        public int getId() {
            return id;
        }

        public int getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public int getTextRes() {
            return this.textRes;
        }

    }

    public interface SelectionListener {

        void onSelected(int id);

    }

    public static class Builder {

        private List<Item> items = new ArrayList<>();
        private SelectionListener listener;

        public Builder addItem(int id, int icon, String text) {
            items.add(new Item(id, icon, text));
            return this;
        }

        /**
         * This overload treats the int as a string resource id.
         */
        public Builder addItem(int id, int icon, int text) {
            items.add(new Item(id, icon, text));
            return this;
        }

        public Builder withListener(SelectionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The dialog receives the Builder's own items list, not a copy; build also calls show, so
         * callers need not.
         */
        public BottomMenuDialog build(Context context) {
            BottomMenuDialog dialog = new BottomMenuDialog(context, items, listener);
            dialog.show();
            return dialog;
        }

    }
}
