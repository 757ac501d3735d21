/*
 * Binds each locale's flag, names and checkbox; the checkbox state comes from the adapter's own
 * favourite set rather than from the model. A tap toggles membership, redraws that row and reports
 * the live set to the count callback, then to the optional change listener. LocaleListFragment
 * saves this working set when the user taps Done.
 */
package com.telnono.voicepop.locale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnono.voicepop.R;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.utils.AdvancedArrayAdapter;
import com.telnono.voicepop.utils.Callback;
import com.telnono.voicepop.utils.FlagResourceUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Every supported locale with a favourite toggle; at most MAX_FAVORITES can be favourites at once.
 */
public class LocaleListRecycleAdapter extends AdvancedArrayAdapter<LocaleListRecycleAdapter.ViewHolder, SupportedLocale> {

    /**
     * Only adding is capped. Removing always works, and initial favourites above the cap are kept.
     */
    public static final int MAX_FAVORITES = 3;

    private final Context context;
    /**
     * Membership uses SupportedLocale's equals and hashCode; the LinkedHashSet keeps insertion
     * order.
     */
    private final Set<SupportedLocale> favoriteLocales;
    private final Callback<Set<SupportedLocale>> onCountChanged;
    /**
     * Optional; toggleFavorite skips it when it is null.
     */
    private Runnable onFavoriteLocalesChanged;

    public LocaleListRecycleAdapter(Context context, Set<SupportedLocale> initialFavorites, Callback<Set<SupportedLocale>> onCountChanged) {
        this.context = context;
        this.favoriteLocales = new LinkedHashSet<>(initialFavorites);
        this.onCountChanged = onCountChanged;
    }

    public void setOnFavoriteLocalesChanged(Runnable onFavoriteLocalesChanged) {
        this.onFavoriteLocalesChanged = onFavoriteLocalesChanged;
    }

    /**
     * The live set of favourites, in the order they were chosen.
     */
    public Set<SupportedLocale> getFavoriteLocales() {
        // Returns the set itself, not a copy, so callers see later toggles.
        return favoriteLocales;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_locale, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SupportedLocale locale = getModel(position);
        holder.imageFlag.setImageResource(FlagResourceUtils.getFlagDrawableResourceFromLocale(locale, context));
        holder.textLanguage.setText(locale.getLanguageName());
        holder.textEnglishLanguage.setText(locale.getEnglishLanguageName());
        // The checked state is read from the set on every bind, so a recycled row never keeps
        // another locale's tick.
        holder.checkFavorite.setChecked(favoriteLocales.contains(locale));
        // The position is read at tap time, so it still matches the row after earlier rows have
        // moved.
        holder.itemView.setOnClickListener(v -> toggleFavorite(locale, holder.getAdapterPosition()));
    }

    private void toggleFavorite(SupportedLocale locale, int position) {
        // A remove that returns true means the locale was a favourite, so the tap unchecks it.
        if (!favoriteLocales.remove(locale)) {
            // Example: with three favourites, tapping a fourth shows the toast and returns before
            // any redraw or callback.
            if (favoriteLocales.size() >= MAX_FAVORITES) {
                Toast.makeText(context, R.string.locale_max_favorites, Toast.LENGTH_SHORT).show();
                return;
            }
            favoriteLocales.add(locale);
        }
        // Only the tapped row is rebound, to show its new state.
        notifyItemChanged(position);
        onCountChanged.callback(favoriteLocales);
        if (onFavoriteLocalesChanged != null) {
            onFavoriteLocalesChanged.run();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageFlag;
        final TextView textLanguage;
        final TextView textEnglishLanguage;
        final CheckBox checkFavorite;

        ViewHolder(View itemView) {
            super(itemView);
            imageFlag = itemView.findViewById(R.id.image_flag);
            textLanguage = itemView.findViewById(R.id.text_language);
            textEnglishLanguage = itemView.findViewById(R.id.text_english_language);
            checkFavorite = itemView.findViewById(R.id.check_favorite);
        }
    }
}
