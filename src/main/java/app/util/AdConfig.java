/*
 * Static helpers for spotting HTML tags and formatting string resources, plus getters that return
 * ad unit IDs and fixed configuration version strings.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdConfig {
    /**
     * When true, every ad unit getter returns the first of its two strings.
     */
    public static boolean testMode;

    public static boolean containsHtmlTag(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Any bracketed run of at least one non-'>' character counts, e.g. "a<b>c" gives true,
        // while "a < b" with no closing bracket gives false; empty or null input gives false.
        String regex = "<[^>]+>";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(str);
        return m.find();
    }

    public static String formatString(Context context, int id, Object... args) {
        // The resource's placeholders are filled from args in order by String.format with the
        // default locale.
        return String.format(context.getResources().getString(id), args);
    }

    public static String getFeedAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/6300978111" : "YOUR_FEED_AD_UNIT_ID";
    }

    public static String getSplashAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/6300978111" : "YOUR_SPLASH_AD_UNIT_ID";
    }

    public static String getResultAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/6300978111" : "YOUR_RESULT_AD_UNIT_ID";
    }

    public static String getDetailAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/1033173712" : "YOUR_DETAIL_AD_UNIT_ID";
    }

    public static String getAlbumAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/1033173712" : "YOUR_ALBUM_AD_UNIT_ID";
    }

    public static String getExitAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/5224354917" : "YOUR_EXIT_AD_UNIT_ID";
    }

    public static String getBannerAdUnitId() {
        return testMode ? "ca-app-pub-3940256099942544/6300978111" : "YOUR_BANNER_AD_UNIT_ID";
    }

    /**
     * PremiumStatus uses the Old and Mid values as preference keys.
     */
    public static String getConfigVersionNew() {
        return "2021091302";
    }

    public static String getConfigVersionOld() {
        return "2020052409";
    }

    public static String getConfigVersionMid() {
        return "2021091301";
    }
}
