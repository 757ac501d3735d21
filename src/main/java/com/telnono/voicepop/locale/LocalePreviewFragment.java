/*
 * Reads the stored favourites once while building its view and adds one read-only row per
 * language, with no current-language marker and no tap action. Edit replaces this fragment in the
 * container with LocaleListFragment and records the step on the back stack. Back therefore returns
 * to this preview, which rebuilds its rows from storage.
 */
package com.telnono.voicepop.locale;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telnono.voicepop.R;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.utils.FlagResourceUtils;

/**
 * The favourite languages at a glance; the edit button moves on to the full list.
 */
public class LocalePreviewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locale_preview, container, false);
        LinearLayout favoritesLayout = view.findViewById(R.id.layout_favorites);

        // The rows reflect storage at the moment the view is built; toggles made in the list are
        // saved only on its Done.
        for (SupportedLocale locale : FlagResourceUtils.getFavoriteLocales(getContext())) {
            View row = inflater.inflate(R.layout.item_favorite_language, favoritesLayout, false);
            ((ImageView) row.findViewById(R.id.image_flag)).setImageResource(FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, getContext()));
            ((TextView) row.findViewById(R.id.text_language)).setText(locale.getLanguageName());
            ((TextView) row.findViewById(R.id.text_english_language)).setText(locale.getEnglishLanguageName());
            favoritesLayout.addView(row);
        }

        view.findViewById(R.id.button_edit).setOnClickListener(v -> getFragmentManager().beginTransaction()
                .replace(R.id.container, new LocaleListFragment())
                .addToBackStack(LocalePreviewFragment.class.getName())
                .commit());
        return view;
    }
}
