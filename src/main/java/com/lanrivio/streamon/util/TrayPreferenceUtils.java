package com.lanrivio.streamon.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store shared by the activities and the media service. The name comes from the Tray
 * multi-process preference library; both run in one process here, so one SharedPreferences file
 * of the application context holds everything. Writes use apply(): the in-memory value changes at
 * once for every caller, and the disk write follows in the background.
 */
public class TrayPreferenceUtils {

    private static final String PREF_NAME = "tray_preferences";

    private static SharedPreferences getPref(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a missing key, never null.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String def) {
        return getPref(context).getString(key, def);
    }

    /**
     * A null value removes the key, so later reads give their default.
     */
    public static void setString(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    /**
     * Returns false for a missing key.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPref(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return getPref(context).getInt(key, def);
    }

    public static void setInt(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return getPref(context).getLong(key, def);
    }

    public static void setLong(Context context, String key, long value) {
        getPref(context).edit().putLong(key, value).apply();
    }
}
