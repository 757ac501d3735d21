/*
 * Builds one row per favourite language into a plain layout and rebuilds the rows whenever the
 * favourites may have changed. The current locale code travels in the fragment arguments, and only
 * the row whose code matches it shows its marker. The choose-other link opens the full locale
 * sheet, whose callback re-reads the stored favourites and redraws.
 */
package com.telnono.voicepop;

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

import com.telnono.voicepop.dialogs.BottomLocaleSelectionDialog;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.utils.FlagResourceUtils;

import java.util.List;

/**
 * Lists the favourite languages (the default one when none are stored); a tap hands the language
 * to the host activity, which must implement {@link LocalePicker}.
 */
public class FavoriteLanguageDialog extends Fragment {

    private static final String KEY_LOCALE = "KEY_LOCALE";

    public interface LocalePicker {
        void onLocalePicked(SupportedLocale locale);
    }

    private LinearLayout favoritesLayout;

    /**
     * @param locale the locale code of the current language, which is marked in the list
     */
    public static FavoriteLanguageDialog newInstance(String locale) {
        // Kept in the arguments Bundle, which the framework restores with the fragment, rather
        // than in a field.
        FavoriteLanguageDialog dialog = new FavoriteLanguageDialog();
        Bundle args = new Bundle();
        args.putString(KEY_LOCALE, locale);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_language, container, false);
        favoritesLayout = view.findViewById(R.id.layout_favorites);
        // The locales the sheet passes back are ignored; showFavorites reads the stored favourites
        // again instead.
        view.findViewById(R.id.text_choose_other).setOnClickListener(v ->
                new BottomLocaleSelectionDialog(getActivity(), FlagResourceUtils.getFavoriteLocales(getContext()),
                        locales -> showFavorites()).show());
        showFavorites();
        return view;
    }

    private void showFavorites() {
        // Null without arguments, and then no row is marked.
        String current = getArguments() == null ? null : getArguments().getString(KEY_LOCALE);
        List<SupportedLocale> locales = FlagResourceUtils.getFavoriteLocales(getContext());

        // Clearing first keeps repeated calls from stacking duplicate rows.
        favoritesLayout.removeAllViews();
        for (SupportedLocale locale : locales) {
            View row = getLayoutInflater().inflate(R.layout.item_favorite_language, favoritesLayout, false);
            ((ImageView) row.findViewById(R.id.image_flag)).setImageResource(FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, getContext()));
            ((TextView) row.findViewById(R.id.text_language)).setText(locale.getLanguageName());
            ((TextView) row.findViewById(R.id.text_english_language)).setText(locale.getEnglishLanguageName());
            // INVISIBLE rather than GONE keeps the marker's space, so marked and unmarked rows
            // share one layout.
            row.findViewById(R.id.text_current).setVisibility(locale.getLocale().equals(current) ? View.VISIBLE : View.INVISIBLE);
            // getActivity() is cast only at tap time; a host that does not implement LocalePicker
            // throws ClassCastException here.
            row.setOnClickListener(v -> ((LocalePicker) getActivity()).onLocalePicked(locale));
            favoritesLayout.addView(row);
        }
    }
}
