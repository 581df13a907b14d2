/*
 * Every read and write goes to the same private preferences file, reached through the application
 * context so any activity or service sees the same values. Writes use apply, which updates memory
 * at once and saves to disk in the background.
 */
package com.altavo.ssra1_us.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small key/value store (one SharedPreferences file). Missing keys read as "", 0 or
 * false.
 */
public class SpUtils {
    private static final String NAME = "config";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void saveLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return sp(context).getLong(key, 0L);
    }

    public static void saveInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // Same as getInt with a default of 0, so a stored 0 and a missing key read alike. Pass a
        // default to tell them apart.
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    /**
     * After a key is removed, its getter returns the default again.
     */
    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
