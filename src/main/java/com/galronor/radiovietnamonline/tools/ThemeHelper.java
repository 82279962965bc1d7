/*
 * Maps a theme string onto AppCompat's app-wide night mode. Because the comparison is made on the
 * constant, a null theme falls to light instead of throwing.
 */
package com.galronor.radiovietnamonline.tools;

import androidx.appcompat.app.AppCompatDelegate;

public class ThemeHelper {

    /**
     * Sets the app-wide night mode: on for "dark", off for anything else.
     */
    public static void applyTheme(String theme) {
        AppCompatDelegate.setDefaultNightMode("dark".equals(theme)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
