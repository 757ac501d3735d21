/*
 * Shows a bottom-sheet list of supported locales, read from a raw JSON resource, where the user
 * marks favourites, with the current primary locales ordered first. The constructor builds the
 * ordered list and then runs init. init inflates the layout, wires the adapter, the search field
 * and the buttons, and calls setContentView, whose override takes hold of the sheet's behavior
 * that onStart later expands. Done saves the adapter's favourites to default shared preferences,
 * logs them and passes a copy to the callback. dismiss stops the search subscription and the
 * keyboard helper before closing.
 */
package com.telnono.voicepop.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.telnono.voicepop.R;
import com.telnono.voicepop.locale.LocaleListRecycleAdapter;
import com.telnono.voicepop.models.SupportedLocale;
import com.telnono.voicepop.utils.AnalyticsManager;
import com.telnono.voicepop.utils.AndroidUtils;
import com.telnono.voicepop.utils.Animation;
import com.telnono.voicepop.utils.LowLevelUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class BottomLocaleSelectionDialog extends BottomSheetDialog {

    private final Activity activity;
    private final Animation.Callback<List<SupportedLocale>> selectedLocaleCallback;
    /**
     * Assigned only in the setContentView override and dereferenced in onStart, so setContentView
     * must run before the dialog is shown; init does this from the constructor.
     */
    private BottomSheetBehavior<FrameLayout> mBehavior;
    /**
     * Created and enabled in init, disabled in dismiss.
     */
    KeyboardUtil keyboardUtil;
    /**
     * Full locale list with the primary locales first, built once in the constructor and handed to
     * the adapter.
     */
    private final List<SupportedLocale> items;
    private final List<SupportedLocale> primaryLocales;
    /**
     * Holds the search-field subscription; disposed in dismiss so no filter reaches the adapter
     * after closing.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public BottomLocaleSelectionDialog(@NonNull Activity activity,
                                       List<SupportedLocale> primaryLocales,
                                       @NonNull Animation.Callback<List<SupportedLocale>> selectedLocaleCallback
                                       ) {
        super(activity);
        this.activity = activity;
        this.selectedLocaleCallback = selectedLocaleCallback;
        this.primaryLocales = primaryLocales;
        // Must be computed before init, which passes it to the adapter; primaryLocales must not be
        // null, since init reads its size.
        this.items = getLocaleList(this.activity, primaryLocales);
        init();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Makes the window background transparent and turns off dimming behind the sheet.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0);
        // Forces the expanded state every time the dialog starts, not just on first layout.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Only each locale's code string takes part in the matching done by getLocaleListFromString.
     */
    public static List<SupportedLocale> getLocaleList(Context context, List<SupportedLocale> firstLocales) {
        List<String> favoriteLocales = FluentIterable.from(firstLocales)
                .transform(new Function<SupportedLocale, String>() {
                    @Override
                    public String apply(SupportedLocale input) {
                        return input.getLocale();
                    }
                }).toList();
        return getLocaleListFromString(context, favoriteLocales);
    }


    public static List<SupportedLocale> getLocaleListFromString(Context context, List<String> favoriteLocales) {
        String jsonString = LowLevelUtils.readTextFromRawDirectory(context, R.raw.supported_locales);
        // The TypeToken subclass carries the full generic type, so Gson builds SupportedLocale
        // elements rather than maps.
        List<SupportedLocale> supportedLocales = new Gson().fromJson(jsonString, new SupportedLocalesTypeToken().getType());
        List<SupportedLocale> finalSupportedLocales = new ArrayList<>(supportedLocales.size());

        // Favorite locales come first, followed by all remaining supported locales
        if(favoriteLocales != null && !favoriteLocales.isEmpty()) {
            // Favourites are gathered in the JSON file's order, not in the order of
            // favoriteLocales; for JSON [en, fr, de] and favourites [de, en] the result is [en,
            // de, fr]. The break stops a supported locale from being added twice when
            // favoriteLocales repeats a code.
            for (SupportedLocale supportedLocale : supportedLocales) {
                for (String favoriteLocale : favoriteLocales) {
                    if (supportedLocale.getLocale().equals(favoriteLocale)) {
                        finalSupportedLocales.add(supportedLocale);
                        break;
                    }
                }
            }

            // contains compares against objects taken from the same parsed list, so locales
            // already added as favourites are skipped. Each check scans the growing result, so the
            // cost is quadratic in the list size.
            for (SupportedLocale supportedLocale : supportedLocales) {
                if (!finalSupportedLocales.contains(supportedLocale)) {
                    finalSupportedLocales.add(supportedLocale);
                }
            }
        } else {
            // With a null or empty favourites list the JSON order is returned unchanged.
            finalSupportedLocales.addAll(supportedLocales);
        }
        return finalSupportedLocales;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // design_bottom_sheet is the container BottomSheetDialog wraps the content in; it exists
        // only after super.setContentView. Skipping the collapsed state makes a drag down hide the
        // sheet rather than stopping half open.
        mBehavior = BottomSheetBehavior.from((FrameLayout)getWindow().getDecorView().findViewById(R.id.design_bottom_sheet));
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBehavior.setSkipCollapsed(true);
    }

    private void init() {
        final View view = View.inflate(activity, R.layout.dialog_pick_locale, null);
        keyboardUtil = new KeyboardUtil(activity, view);
        keyboardUtil.enable();
        TextView textCount = view.findViewById(R.id.text_count);
        TextView cancel = view.findViewById(R.id.text_cancel);
        TextView done = view.findViewById(R.id.text_done);

        RecyclerView listView = view.findViewById(R.id.list_locale);
        listView.setLayoutManager(new LinearLayoutManager(activity));

        final BottomLocaleSelectionDialog dialog = this;
        // The limit of 3 is fixed text; two primary locales show "2 of 3 languages", and the
        // adapter's listener rewrites it on each favourite change.
        textCount.setText(String.format("%s of 3 languages", primaryLocales.size()));

        // The adapter gets its own HashSet of the primaries, so toggling favourites does not
        // change primaryLocales.
        LocaleListRecycleAdapter adapter = new LocaleListRecycleAdapter(getContext(), new HashSet<>(primaryLocales),
                favoriteLocales -> textCount.setText(String.format("%s of 3 languages", favoriteLocales.size())));
        adapter.setOnFavoriteLocalesChanged(() -> {

        });
        listView.setAdapter(adapter);
        adapter.replaceModels(this.items);

        // Besides setting the view, this also initialises mBehavior through the override above.
        setContentView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        cancel.setOnClickListener(v -> {
            AndroidUtils.closeKeyboard(cancel, dialog.getWindow());
            dialog.dismiss();
        });

        done.setOnClickListener(v -> {
            // Each favourite is stored under "LOCALES" as its Gson JSON string, so readers must
            // parse every set entry back with Gson; entries with identical JSON collapse into one.
            PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).edit()
                    .putStringSet(
                            "LOCALES",
                            FluentIterable.from(adapter.getFavoriteLocales())
                                    .transform(new Function<SupportedLocale, String>() {
                                        @Override
                                        public String apply(SupportedLocale input) {
                                            return new Gson().toJson(input);
                                        }
                                    })
                                    .toSet())
                    .apply();

            AnalyticsManager.logUserFavoriteLocales(adapter.getFavoriteLocales());
            // The callback gets a new ArrayList rather than the adapter's own collection.
            dialog.selectedLocaleCallback.callback(new ArrayList<>(adapter.getFavoriteLocales()));

            AndroidUtils.closeKeyboard(cancel, dialog.getWindow());
            dialog.dismiss();
        });

        EditText editText = view.findViewById(R.id.et_search);

        View imageClose = view.findViewById(R.id.image_close_search);
        // skip(1) drops the event emitted at subscription with the initial text, and
        // distinctUntilChanged ignores repeats of the same text. doOnNext toggles the clear icon
        // on every change. debounce waits 200 ms after typing stops, and observeOn returns to the
        // main thread, because debounce emits on a background scheduler.
        disposable.add(RxTextView.afterTextChangeEvents(editText)
                .skip(1)
                .distinctUntilChanged()
                .map(changes -> changes.editable().toString())
                .doOnNext(s -> {
                    imageClose.setVisibility(s.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                })
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // Case-insensitive substring match on the English language name; an empty
                    // query matches every locale, since any string contains "".
                    adapter.enableFilter(locale -> locale.getEnglishLanguageName().toLowerCase().contains(s.toLowerCase()));

                }));

        imageClose.setOnClickListener(x -> {
            // Clearing the text feeds the pipeline above, which hides the icon and, after the
            // debounce, reapplies the filter with an empty query so every locale shows again.
            editText.setText("");
        });

    }

    @Override
    public void dismiss() {
        // Disposing first ensures a pending debounced query cannot filter the adapter after the
        // dialog is gone.
        if(disposable != null) {
            disposable.dispose();
        }

        if(keyboardUtil != null) {
            keyboardUtil.disable();
        }

        super.dismiss();
    }

    /**
     * A named subclass keeps the generic argument for Gson at runtime.
     */
    private static class SupportedLocalesTypeToken extends TypeToken<List<SupportedLocale>> {}
}
