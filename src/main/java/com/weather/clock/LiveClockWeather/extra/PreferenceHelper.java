package com.weather.clock.LiveClockWeather.extra;

import android.content.Context;

/**
 * Keeps string settings, such as the city's time zone id, in the app's shared preferences.
 */
public class PreferenceHelper {
    /**
     * Every setting shares this one file, so renaming it loses the values saved.
     */
    private static final String PREFS_NAME = "LiveClockWeather";

    public static void setValue(Context context, String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Returns null while nothing is saved under the key.
     */
    public static String getFromUserDefaults(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
