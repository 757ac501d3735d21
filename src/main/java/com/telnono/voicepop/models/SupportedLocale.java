/*
 * Describes a locale the app offers, with its native and English language names. Gson reads it
 * from the keys "lang" and "lang_en", and it is passed between Android components as a Parcelable.
 * Identity rests on the locale code alone: equals and hashCode ignore the names and the icon.
 * getShortEnglishName derives a compact label from the English name.
 */
package com.telnono.voicepop.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class SupportedLocale implements Parcelable {
    /**
     * Shared placeholder with an empty locale code; it equals every instance whose locale code is
     * also empty, because equals compares only that field.
     */
    public static final SupportedLocale EMPTY = new SupportedLocale();

    /**
     * These defaults keep the fields non-null when Gson finds no key for them or when the
     * no-argument constructor is used.
     */
    private String locale = "";
    private String icon;
    @SerializedName("lang")
    private String languageName = "";
    @SerializedName("lang_en")
    private String englishLanguageName = "";

    public SupportedLocale() {

    }

    public SupportedLocale(String locale, String languageName, String englishLanguageName) {
        this.locale = locale;
        this.languageName = languageName;
        this.englishLanguageName = englishLanguageName;
    }

    public String getLocale() {
        return locale;
    }

    public String getIcon() {
        return icon;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getEnglishLanguageName() {
        return englishLanguageName;
    }

    /**
     * Takes the text before the first space and strips commas. For example, "Chinese, Mandarin"
     * becomes "Chinese," and then "Chinese". A name with no space is returned whole.
     */
    public String getShortEnglishName() {
        String result = englishLanguageName;
        if (result.contains(" ")) {
            result = result.substring(0, result.indexOf(" "))
                    .replaceAll("\\,", "")
                    .trim();
        }
        return result;
    }

    public void setEnglishLanguageName(String englishLanguageName) {
        this.englishLanguageName = englishLanguageName;
    }

    @Override
    public String toString() {
        return "SupportedLocale{" +
                "locale='" + locale + '\'' +
                ", languageName='" + languageName + '\'' +
                ", englishLanguageName='" + englishLanguageName + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SupportedLocale that = (SupportedLocale) o;
        return Objects.equals(locale, that.locale);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locale);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor, field for field.
        dest.writeString(this.locale);
        dest.writeString(this.languageName);
        dest.writeString(this.englishLanguageName);
    }

    protected SupportedLocale(Parcel in) {
        this.locale = in.readString();
        this.languageName = in.readString();
        this.englishLanguageName = in.readString();
    }

    /**
     * Android needs this to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls.
     */
    public static final Parcelable.Creator<SupportedLocale> CREATOR = new Parcelable.Creator<SupportedLocale>() {
        @Override
        public SupportedLocale createFromParcel(Parcel source) {
            return new SupportedLocale(source);
        }

        @Override
        public SupportedLocale[] newArray(int size) {
            return new SupportedLocale[size];
        }
    };
}
