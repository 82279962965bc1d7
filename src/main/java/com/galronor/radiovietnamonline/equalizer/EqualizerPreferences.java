/*
 * Wraps one SharedPreferences file in typed getters and setters, with one key per setting and one
 * per equalizer band, shared as a single process-wide instance.
 */
package com.galronor.radiovietnamonline.equalizer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The equalizer settings, kept in the app's settings file. Levels are in millibels, strengths
 * 0..19; everything defaults to 0 or false.
 */
public class EqualizerPreferences {
    private static EqualizerPreferences instance;
    private final SharedPreferences settings;

    private EqualizerPreferences(Context context) {
        // Mode 0 is MODE_PRIVATE.
        settings = context.getSharedPreferences("RadioVietNamOnline", 0);
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized EqualizerPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to the activity
            // that first asked for it.
            instance = new EqualizerPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public int getBandLevel(int band) {
        // Each band has its own key: band 3 reads "EqBandLevel3".
        return settings.getInt("EqBandLevel" + band, 0);
    }

    public int getVirtualizerStrength() {
        return settings.getInt("EqVirtualizerStrength", 0);
    }

    public int getBassStrength() {
        return settings.getInt("EqBassStrength", 0);
    }

    public float getLoudnessGain() {
        return settings.getFloat("EqLoudnessGain", 0f);
    }

    public int getCurrentPreset() {
        return settings.getInt("EqCurrentPreset", 0);
    }

    public boolean isEqualizerEnabled() {
        return settings.getBoolean("EqEnabled", false);
    }

    public boolean isLoudnessEnabled() {
        return settings.getBoolean("EqLoudnessEnabled", false);
    }

    /**
     * The order is level first, band second.
     */
    public void setBandLevel(int level, int band) {
        // apply writes in the background; the new value is readable at once through getBandLevel.
        settings.edit().putInt("EqBandLevel" + band, level).apply();
    }

    public void setVirtualizerStrength(int strength) {
        settings.edit().putInt("EqVirtualizerStrength", strength).apply();
    }

    public void setBassStrength(int strength) {
        settings.edit().putInt("EqBassStrength", strength).apply();
    }

    public void setCurrentPreset(int preset) {
        settings.edit().putInt("EqCurrentPreset", preset).apply();
    }

    public void setEqualizerEnabled(boolean enabled) {
        settings.edit().putBoolean("EqEnabled", enabled).apply();
    }

    public void setLoudnessEnabled(boolean enabled) {
        settings.edit().putBoolean("EqLoudnessEnabled", enabled).apply();
    }
}
