/*
 * Called by VolumeMonitor on the main thread with volume values it has just read.
 */
package com.galronor.radiovietnamonline.tools;

public interface VolumeChangeListener {
    /**
     * The stream's new volume and its maximum (above 0).
     */
    void onVolumeChanged(int volume, int maxVolume);
}
