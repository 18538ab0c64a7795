/*
 * Holds shared formatting state and helpers. loadTypefaces() must run before formatDate() is used,
 * since it creates the date format and loads every font face from assets into a static map. The
 * duration helpers turn milliseconds into clock strings, and getSortKey() reduces a tag name to a
 * one-character index bucket.
 */
package com.sysatra.lithiumplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class FormatUtils {
    /**
     * Keys into the typeface map; loadTypefaces() loads each constant from one asset file.
     */
    public enum FontFace {
        ROBOTO_THIN,
        ROBOTO_LIGHT,
        ROBOTO_BLACK,
        ROBOTO_BOLD,
        ROBOTO_REGULAR,
        ROBOTO_CONDENSED_LIGHT,
        ROBOTO_CONDENSED_BOLD,
        PANDORA;
    }

    private static SimpleDateFormat dateFormat;
    private static HashMap<FontFace, Typeface> typefaces;

    @SuppressLint("SimpleDateFormat")
    public static void loadTypefaces(Context context) {
        typefaces = new HashMap<FontFace, Typeface>();
        // Roboto
        typefaces.put(FontFace.ROBOTO_THIN, Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf"));
        typefaces.put(FontFace.ROBOTO_LIGHT, Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf"));
        typefaces.put(FontFace.ROBOTO_BLACK, Typeface.createFromAsset(context.getAssets(), "Roboto-Black.ttf"));
        typefaces.put(FontFace.ROBOTO_BOLD, Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf"));
        typefaces.put(FontFace.ROBOTO_REGULAR, Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
        typefaces.put(FontFace.ROBOTO_CONDENSED_LIGHT, Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Light.ttf"));
        typefaces.put(FontFace.ROBOTO_CONDENSED_BOLD, Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Bold.ttf"));

        // Pandora
        typefaces.put(FontFace.PANDORA, Typeface.createFromAsset(context.getAssets(), "pandoralimiter_Teabeer.ttf"));

        // The pattern gives a short day name, day, short month name, year and 24-hour time in the
        // default locale.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
    }

    public static String formatDate(long timeMillis) {
        return dateFormat.format(new Date(timeMillis));
    }

    /**
     * Zero-padded minutes and seconds below one hour, with hours added from one hour up: 125000 ms
     * gives 02:05, and 3725000 ms gives 01:02:05.
     */
    public static String formatDuration(long durationMillis) {
        String ret;

        if (durationMillis >= TimeUnit.HOURS.toMillis(1)) {
            ret = String.format(
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(durationMillis),
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis) %
                            TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) %
                            TimeUnit.MINUTES.toSeconds(1)
            );
        } else {
            ret = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) %
                            TimeUnit.MINUTES.toSeconds(1)
            );
        }

        return ret;
    }

    /**
     * Same split with an unpadded leading field: 125000 ms gives 2:05, and 3725000 ms gives
     * 1:02:05.
     */
    public static String formatDurationShort(long durationMillis) {
        String ret;

        if (durationMillis >= TimeUnit.HOURS.toMillis(1)) {
            ret = String.format(
                    "%d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(durationMillis),
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis) %
                            TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) %
                            TimeUnit.MINUTES.toSeconds(1)
            );
        } else {
            ret = String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) %
                            TimeUnit.MINUTES.toSeconds(1)
            );
        }

        return ret;
    }

    /**
     * Adds a three-digit millisecond field: 125042 ms gives 2:05:042, and 3725042 ms gives
     * 1:02:05:042.
     */
    public static String formatDurationMillis(long durationMillis) {
        String ret;

        if (durationMillis >= TimeUnit.HOURS.toMillis(1)) {
            ret = String.format(
                    "%d:%02d:%02d:%03d",
                    TimeUnit.MILLISECONDS.toHours(durationMillis),
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis) %
                            TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) %
                            TimeUnit.MINUTES.toSeconds(1),
                    durationMillis % 1000
            );
        } else {
            ret = String.format("%d:%02d:%03d",
                    TimeUnit.MILLISECONDS.toMinutes(durationMillis) %
                            TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(durationMillis) %
                            TimeUnit.MINUTES.toSeconds(1),
                    durationMillis % 1000
            );
        }

        return ret;
    }

    /**
     * Does nothing for a null view or before loadTypefaces() has run.
     */
    public static void setTypeface(TextView textView, FontFace fontFace) {
        if (textView != null && typefaces != null) {
            textView.setTypeface(typefaces.get(fontFace));
        }
    }

    /**
     * Returns null until loadTypefaces() has run.
     */
    public static Typeface getTypeface(FontFace fontFace) {
        return typefaces == null ? null : typefaces.get(fontFace);
    }

    /**
     * Upper-cases the name, collapses double spaces and trims it, then keeps one bucket character.
     * A leading "THE " or "A " is dropped first, so "The Road" gives R. Otherwise "42 Steps" gives
     * 0-9, "(live)" gives *, a first character after Z such as an accented letter gives #, and
     * null or empty input gives -.
     */
    public static String getSortKey(String ID3Name) {
        String sortKey = "";

        if (!TextUtils.isEmpty(ID3Name)) {
            sortKey = ID3Name.toUpperCase().replace("  ", " ").trim();

            // Input made only of spaces trims to empty and is filed under *.
            if (TextUtils.isEmpty(sortKey))
                return "*";

            if (!TextUtils.isEmpty(sortKey)) {
                if (sortKey.startsWith("THE ")) {
                    sortKey = sortKey.substring(4, sortKey.length());
                } else if (sortKey.startsWith("A ")) {
                    sortKey = sortKey.substring(2, sortKey.length());
                } else if ("0123456789".contains(String.format("%s", sortKey.charAt(0)))) {
                    return "0-9";
                } else if (sortKey.charAt(0) < 'A') {
                    return "*";
                } else if (sortKey.charAt(0) > 'Z') {
                    return "#";
                }

                sortKey = String.format("%s", sortKey.charAt(0));
            } else {
                sortKey = "-";
            }

        }

        if (TextUtils.isEmpty(sortKey))
            sortKey = "-";

        return sortKey;
    }
}
