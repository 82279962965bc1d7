/*
 * Overrides no callback, so every DefaultLifecycleObserver method runs its empty default; the
 * application passed in is not kept.
 */
package com.galronor.radiovietnamonline.tools;

import android.app.Application;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * Observes the whole process going to the foreground and the background. Nothing in the app acts
 * on those changes, so it keeps no state.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {

    public AppLifecycleObserver(Application application) {
    }
}
