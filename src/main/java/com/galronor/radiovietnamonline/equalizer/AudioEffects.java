/*
 * Creates the platform audio effects the device offers for one audio session and keeps the user's
 * equalizer settings next to them. The constructor scans the installed effect descriptors and
 * builds an Equalizer, BassBoost, Virtualizer or LoudnessEnhancer for each type it recognises. It
 * then loads cached settings from the EqualizerPreferences instance. Getters hand out the effect
 * objects and the cached values. Setters update the cached value and write it straight through to
 * the preferences, and nothing in this class applies those values to the effects.
 */
package com.galronor.radiovietnamonline.equalizer;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import java.util.UUID;

public class AudioEffects {
    /**
     * These type UUIDs are compared with each descriptor's type to decide which effect class to
     * construct.
     */
    private static final UUID equalizerType = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");
    private static final UUID bassBoostType = UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b");
    private static final UUID virtualizerType = UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b");
    private static UUID loudnessType;

    static {
        // loudnessType is assigned only on KitKat and later, and on older releases it keeps its
        // default null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                loudnessType = UUID.fromString("fe3199be-aed0-413f-87bb-11260eb63cf1");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Used as the priority for the Equalizer, BassBoost and Virtualizer constructors, while
     * LoudnessEnhancer is built without a priority.
     */
    int priority = Integer.MAX_VALUE;

    private EqualizerPreferences preferences;

    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private int[] bandLevels;
    private Integer bassStrength;
    private Integer virtualizerStrength;
    private int currentPreset;
    private Boolean equalizerEnabled;
    private Float loudnessGain;
    private Boolean loudnessEnabled;
    private LoudnessEnhancer loudnessEnhancer;

    public AudioEffects(int audioSessionId, Context context) {
        preferences = EqualizerPreferences.getInstance(context);
        AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        // Each descriptor is handled in its own try block, so a failed creation is logged and
        // leaves that effect field null without stopping the others.
        for (AudioEffect.Descriptor d : descriptors) {
            try {
                if (equalizerType.equals(d.type)) {
                    equalizer = new Equalizer(priority, audioSessionId);
                } else if (bassBoostType.equals(d.type)) {
                    bassBoost = new BassBoost(priority, audioSessionId);
                } else if (virtualizerType.equals(d.type)) {
                    virtualizer = new Virtualizer(priority, audioSessionId);
                } else if (loudnessType.equals(d.type)) {
                    try {
                        loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
                    } catch (Exception ignored) {
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Five bands are loaded, indices 0 to 4, so getBandLevel and setBandLevel accept only
        // those indices and any other index throws ArrayIndexOutOfBoundsException.
        bandLevels = new int[5];
        for (int i = 0; i < 5; i++) {
            bandLevels[i] = preferences.getBandLevel(i);
        }
        virtualizerStrength = preferences.getVirtualizerStrength();
        bassStrength = preferences.getBassStrength();
        loudnessGain = preferences.getLoudnessGain();
        currentPreset = preferences.getCurrentPreset();
        equalizerEnabled = preferences.isEqualizerEnabled();
        loudnessEnabled = preferences.isLoudnessEnabled();
    }

    public int getBassStrength() {
        return bassStrength;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    public boolean isLoudnessEnabled() {
        return loudnessEnabled;
    }

    public LoudnessEnhancer getLoudnessEnhancer() {
        return loudnessEnhancer;
    }

    public int getBandLevel(int i) {
        return bandLevels[i];
    }

    public int getCurrentPreset() {
        return currentPreset;
    }

    public int getVirtualizerStrength() {
        return virtualizerStrength;
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public void setBassStrength(int bassStrength) {
        this.bassStrength = bassStrength;
        preferences.setBassStrength(bassStrength);
    }

    public void setEqualizerEnabled(boolean equalizerEnabled) {
        this.equalizerEnabled = equalizerEnabled;
        preferences.setEqualizerEnabled(equalizerEnabled);
    }

    public void setLoudnessEnabled(boolean loudnessEnabled) {
        this.loudnessEnabled = loudnessEnabled;
        preferences.setLoudnessEnabled(loudnessEnabled);
    }

    /**
     * The level comes first and the band index second, which is the reverse of getBandLevel's
     * single index argument.
     */
    public void setBandLevel(int bandLevel, int band) {
        bandLevels[band] = bandLevel;
        preferences.setBandLevel(bandLevel, band);
    }

    public void setCurrentPreset(int currentPreset) {
        this.currentPreset = currentPreset;
        preferences.setCurrentPreset(currentPreset);
    }

    public void setVirtualizerStrength(int virtualizerStrength) {
        this.virtualizerStrength = virtualizerStrength;
        preferences.setVirtualizerStrength(virtualizerStrength);
    }

}
