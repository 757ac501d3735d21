/*
 * Scaling happens in the holder's constructor, so it runs once for each inflated card and a
 * recycled card is not scaled again. Binding only sets texts, visibilities and the tap listener
 * for the plan at that position.
 */
package com.telnono.voicepop.subscription;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnono.voicepop.R;
import com.telnono.voicepop.utils.Callback;

import java.util.List;

/**
 * The plan cards, side by side; each card's size and text are multiplied by the scale so short
 * screens still fit a whole card. A tap on a card hands its plan to the subscribe callback.
 */
public class SubscriptionRecyclerAdapter extends RecyclerView.Adapter<SubscriptionRecyclerAdapter.SubscriptionViewHolder> {
    /**
     * Held as passed in, not copied. RecyclerView shows a change to it only after the adapter is
     * notified.
     */
    private final List<SubscriptionDetails> list;
    private final float scale;
    /**
     * Stays null until set, and taps are ignored while it is null. The listener reads it at tap
     * time, so setting it after binding still takes effect.
     */
    private Callback<SubscriptionDetails> onClickSubscribe;

    public SubscriptionRecyclerAdapter(List<SubscriptionDetails> list, float scale) {
        this.list = list;
        this.scale = scale;
    }

    public void setOnClickSubscribe(Callback<SubscriptionDetails> onClickSubscribe) {
        this.onClickSubscribe = onClickSubscribe;
    }

    @NonNull
    @Override
    public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the card layout params from the parent;
        // the holder's constructor reads and rescales those params, which would be absent without
        // a root.
        return new SubscriptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionViewHolder holder, int position) {
        SubscriptionDetails details = list.get(position);
        holder.textDuration.setText(details.getDuration());
        holder.textPrice.setText(details.getPrice());
        holder.textPriceDetails.setText(details.getPriceDetails());
        // INVISIBLE rather than GONE keeps the row's space, so cards with and without details keep
        // the same layout. A null detail string would throw here.
        holder.textPriceDetails.setVisibility(details.getPriceDetails().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // The discount text is formatted even when the next line hides it.
        holder.textDiscount.setText(holder.itemView.getContext().getString(R.string.subscription_discount, details.getDiscountPercent()));
        holder.textDiscount.setVisibility(details.isHasDiscount() ? View.VISIBLE : View.INVISIBLE);
        holder.textActive.setVisibility(details.isActive() ? View.VISIBLE : View.INVISIBLE);
        // The listener is replaced on every bind and captures this position's plan, so a recycled
        // card hands on the plan it was last bound to.
        holder.itemView.setOnClickListener(v -> {
            if (onClickSubscribe != null) {
                onClickSubscribe.callback(details);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        TextView textDuration;
        TextView textPrice;
        TextView textPriceDetails;
        TextView textDiscount;
        TextView textActive;

        public SubscriptionViewHolder(@NonNull View itemView) {
            super(itemView);
            textDuration = itemView.findViewById(R.id.text_duration);
            textPrice = itemView.findViewById(R.id.text_price);
            textPriceDetails = itemView.findViewById(R.id.text_price_details);
            textDiscount = itemView.findViewById(R.id.text_discount);
            textActive = itemView.findViewById(R.id.text_active);

            // Works on the card's fixed size in pixels; the int cast truncates, e.g. width 301 at
            // scale 0.8 gives 240.8, stored as 240.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) (params.width * scale);
            params.height = (int) (params.height * scale);
            for (TextView text : new TextView[]{textDuration, textPrice, textPriceDetails, textDiscount, textActive,
                    itemView.findViewById(R.id.button_subscribe)}) {
                // getTextSize returns pixels, so the new size is set in pixels to avoid converting
                // twice; e.g. 32px at scale 0.75 becomes 24px.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
            }
        }
    }
}
