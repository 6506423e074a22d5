/*
 * Wraps the "pref" SharedPreferences in static getters and setters for an assets-copied flag and
 * three rating values. The constructor fills the static fields, so a Prefs must be created before
 * any static method is called. Each setter writes with commit, synchronously.
 */
package com.fensara.teldelix.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public Prefs(Context context) {
        prefs = context.getSharedPreferences(
                "pref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Once set, isAssetsCopied returns true; no shown method resets it.
     */
    public static void setAssetsCopied() {
        editor.putBoolean("isAssets", true);
        editor.commit();
    }

    public static void setRateNever(int count) {
        editor.putInt("rateNever", count);
        editor.commit();
    }

    public static void setNeverRate(boolean value) {
        editor.putBoolean("isNeverRate", value);
        editor.commit();
    }

    public static void setShowRate(int count) {
        editor.putInt("showRate", count);
        editor.commit();
    }

    public static boolean isAssetsCopied() {
        return prefs.getBoolean("isAssets", false);
    }

    public static int getRateNever() {
        return prefs.getInt("rateNever", 0);
    }

    public static int getShowRate() {
        return prefs.getInt("showRate", 0);
    }

    public static boolean isNeverRate() {
        return prefs.getBoolean("isNeverRate", false);
    }
}
