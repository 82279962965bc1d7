/*
 * Watches the whole system settings tree through one ContentObserver. On any change there, it
 * reads the chosen stream's current and maximum volume from AudioManager and passes both to the
 * listener. Only one observer exists at a time: register drops the previous one. The callbacks
 * keep coming until unregister is called.
 */
package com.galronor.radiovietnamonline.tools;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Tells a listener, on the main thread, the volume of one stream each time the system volume
 * settings change.
 */
public class VolumeMonitor {
    private final Context context;
    private final AudioManager audioManager;
    private ContentObserver observer;

    public VolumeMonitor(Context context) {
        // Keeping the application context means the registration holds no reference to an activity
        // passed in.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Replaces any listener registered before.
     */
    public void register(final int streamType, final VolumeChangeListener listener) {
        unregister();
        // A main-looper Handler makes onChange, and so the listener, run on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                listener.onVolumeChanged(audioManager.getStreamVolume(streamType),
                        audioManager.getStreamMaxVolume(streamType));
            }
        };
        // true also reports changes to URIs below CONTENT_URI, so a change to any system setting
        // calls onChange, and the listener may then receive an unchanged volume.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void unregister() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
