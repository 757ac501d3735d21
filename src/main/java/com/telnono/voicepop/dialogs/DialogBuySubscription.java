/*
 * Fragment offering a subscription: it shows the monthly price from the app's
 * SubscriptionRepository and a fixed message count. Its button sets a SCROLL_UP flag in default
 * preferences, finishes the host activity and starts TranscriberActivity with the action
 * "Subscription". Views are bound in onCreateView and released in onDestroyView.
 */
package com.telnono.voicepop.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telnono.voicepop.App;
import com.telnono.voicepop.R;
import com.telnono.voicepop.TranscriberActivity;
import com.telnono.voicepop.subscription.SubscriptionRepository;

public class DialogBuySubscription extends Fragment {

    @BindView(R.id.button_subscription)
    Button subscriptionButton;
    @BindView(R.id.text_subscriptions_count)
    TextView countSubscriptionText;

    private Unbinder unbinder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_buy_subscription, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The host activity's Application must be App, or this cast throws.
        SubscriptionRepository subscriptionRepository = ((App) getActivity().getApplication()).getSubscriptionRepository();
        subscriptionButton.setText(String.format("Get unlimited for %s / month", subscriptionRepository.getMonthPrice()));
        // The count is constant, so the text always reads "0/10 free messages left." followed by a
        // newline.
        countSubscriptionText.setText(String.format(
                "0/%d free messages left.\n", 10));
        subscriptionButton.setOnClickListener(v -> {
            // apply updates the in-memory preferences at once, so the activity started below can
            // read the flag even before it reaches disk.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean("SCROLL_UP", true)
                    .apply();
            getActivity().finish();
            Intent intent = new Intent(getActivity(), TranscriberActivity.class);
            intent.setAction("Subscription");
            startActivity(intent);
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields; calling unbind a second time throws.
        unbinder.unbind();
    }
}
