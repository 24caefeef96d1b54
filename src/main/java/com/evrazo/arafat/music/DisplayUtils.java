/*
 * Supplies the adaptive grid's two inputs: whether the user setting is on, and the width a grid
 * aims for.
 */
package com.evrazo.arafat.music;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * What the adaptive grid needs to know of the display and the app's settings.
 */
public final class DisplayUtils {
    // The app's setting, a boolean in the default SharedPreferences.
    static final String PREF_ADAPTIVE_GRID = "adaptive_grid";

    private DisplayUtils() {
    }

    static boolean isAdaptiveGridEnabled(Context context) {
        // The setting defaults to true, so the grid is adaptive until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_GRID, true);
    }

    // The display's narrower side, so that a wider view keeps the portrait column width by taking
    // more columns.
    static int getGridTargetWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
