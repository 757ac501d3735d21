/*
 * Fragment shown when a video play limit is reached. It binds a single button that sets the
 * SCROLL_UP preference flag, finishes the host activity and starts TranscriberActivity with the
 * action "Subscription"; the binding is released in onDestroyView.
 */
package com.telnono.voicepop.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telnono.voicepop.R;
import com.telnono.voicepop.TranscriberActivity;

public class DialogVideoPlayLimit extends Fragment {

    @BindView(R.id.button_subscription)
    Button subscriptionButton;

    private Unbinder unbinder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_video_play_limit, container, false);
        unbinder = ButterKnife.bind(this, view);
        subscriptionButton.setOnClickListener(v -> {
            // The flag is written before the activity switch, so TranscriberActivity can see it
            // when it starts.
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
        unbinder.unbind();
    }
}
