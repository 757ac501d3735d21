/*
 * Builds the list from the stored favourites and keeps a count label in step with the adapter's
 * callback. The adapter owns the working set of favourites. Nothing is written until Done, so
 * leaving the screen any other way drops the changes. Search queries swap the adapter's filter,
 * and clearing the search only hides the search bar.
 */
package com.telnono.voicepop.locale;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.telnono.voicepop.R;
import com.telnono.voicepop.dialogs.BottomLocaleSelectionDialog;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.FlagResourceUtils;
import com.telnono.voicepop.utils.RxUtils;
import com.telnono.voicepop.utils.ToolbarSearchView;

import io.reactivex.disposables.Disposable;

import java.util.HashSet;
import java.util.List;

/**
 * Every supported language with the favourites first; search filters by English name. Done stores
 * the favourites under "LOCALES" as the locale sheet does and returns RESULT_OK.
 */
public class LocaleListFragment extends Fragment {

    /**
     * Both are disposed in onDestroyView, since each onCreateView subscribes again to a new search
     * view.
     */
    private Disposable searchDisposable;
    private Disposable clearDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_locale_list, container, false);
        TextView textCount = view.findViewById(R.id.text_count);
        ToolbarSearchView searchView = view.findViewById(R.id.search_view);
        RecyclerView listView = view.findViewById(R.id.list_locale);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        List<SupportedLocale> favorites = FlagResourceUtils.getFavoriteLocales(getContext());
        // The label starts from the stored count; the adapter's callback updates it on each
        // toggle.
        textCount.setText(getString(R.string.locale_count, favorites.size()));
        // The adapter copies this set, so its toggles never touch the favorites list here.
        LocaleListRecycleAdapter adapter = new LocaleListRecycleAdapter(getContext(), new HashSet<>(favorites),
                favoriteLocales -> textCount.setText(getString(R.string.locale_count, favoriteLocales.size())));
        listView.setAdapter(adapter);
        adapter.replaceModels(BottomLocaleSelectionDialog.getLocaleList(getContext(), favorites));

        view.findViewById(R.id.text_search).setOnClickListener(v -> searchView.setVisibility(View.VISIBLE));
        searchDisposable = searchView.observeQuery()
                .subscribe(s -> adapter.enableFilter(locale -> locale.getEnglishLanguageName().toLowerCase().contains(s.toLowerCase())));
        clearDisposable = searchView.observeCleared()
                .subscribe(cleared -> searchView.setVisibility(View.GONE));

        view.findViewById(R.id.text_done).setOnClickListener(v -> {
            Gson gson = new Gson();
            // Each favourite is stored as its own Gson JSON string in a string set, and a set
            // keeps no order.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putStringSet("LOCALES", FluentIterable.from(adapter.getFavoriteLocales())
                            .transform(gson::toJson)
                            .toSet())
                    .apply();
            AnalyticsManager.logUserFavoriteLocales(adapter.getFavoriteLocales());

            // RESULT_OK tells the caller that the favourites were saved.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RxUtils.dispose(searchDisposable, clearDisposable);
    }
}
