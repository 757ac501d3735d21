package com.telnono.voicepop.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.core.os.ConfigurationCompat;

import com.google.gson.Gson;
import com.telnono.voicepop.R;
import com.telnono.voicepop.dialogs.BottomLocaleSelectionDialog;
import com.telnono.voicepop.models.SupportedLocale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Flags and defaults for the locales listed in raw/supported_locales.json.
 */
public class FlagResourceUtils {

    /**
     * The drawable named by the locale's icon. A locale rebuilt from a Parcel has no icon, so the
     * icon is then looked up by locale code in the supported list; the plain flag is the last
     * resort.
     */
    public static int getFlagDrawableResourceFromLocale(SupportedLocale locale, Context context) {
        String icon = locale.getIcon();
        if (icon == null) {
            for (SupportedLocale supported : BottomLocaleSelectionDialog.getLocaleListFromString(context, null)) {
                if (supported.getLocale().equals(locale.getLocale())) {
                    icon = supported.getIcon();
                    break;
                }
            }
        }
        // getIdentifier returns 0 when no such drawable exists; a null icon and an unknown name
        // both get the plain flag.
        int id = icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_default;
    }

    /**
     * The supported locale with the device's language and country, else the first one with its
     * language, else the first supported locale.
     */
    public static SupportedLocale getDefaultSupportedLocale(Context context) {
        // The first of the configuration's locales, the user's top choice.
        Locale device = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        List<SupportedLocale> supportedLocales = BottomLocaleSelectionDialog.getLocaleListFromString(context, null);
        SupportedLocale sameLanguage = null;
        for (SupportedLocale supported : supportedLocales) {
            // Supported locales are language tags; e.g. "en-US" gives language "en" and country
            // "US".
            Locale locale = Locale.forLanguageTag(supported.getLocale());
            if (locale.getLanguage().equals(device.getLanguage())) {
                if (locale.getCountry().equals(device.getCountry())) {
                    return supported;
                }
                if (sameLanguage == null) {
                    sameLanguage = supported;
                }
            }
        }
        // The supported list must not be empty, or get(0) throws.
        return sameLanguage != null ? sameLanguage : supportedLocales.get(0);
    }

    /**
     * The favourite locales stored under "LOCALES", sorted by English name; the default locale
     * alone when none are stored. The stored set itself is not changed.
     */
    public static List<SupportedLocale> getFavoriteLocales(Context context) {
        Gson gson = new Gson();
        // The set from getStringSet must not be modified; it is only read here.
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("LOCALES", Collections.emptySet());
        List<SupportedLocale> locales = new ArrayList<>();
        // A set has no order, hence the sort below.
        for (String json : set) {
            locales.add(gson.fromJson(json, SupportedLocale.class));
        }
        if (locales.isEmpty()) {
            locales.add(getDefaultSupportedLocale(context));
        }
        // Plain String order: case-sensitive and not locale-aware.
        Collections.sort(locales, (a, b) -> a.getEnglishLanguageName().compareTo(b.getEnglishLanguageName()));
        return locales;
    }
}
