/*
 * Maps notification action intents to music service calls. NEXT and PREVIOUS skip radio stations,
 * PAUSE toggles the radio and STOP stops the service. Actions are compared case-insensitively, and
 * unknown actions do nothing. Exceptions thrown inside the try, such as one from a null action,
 * are logged.
 */
package com.galronor.radiovietnamonline.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galronor.radiovietnamonline.Common;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application must be a Common. This cast sits outside the try, so a mismatch is not
        // caught by it.
        app = ((Common) context.getApplicationContext());
        try {
            String action = intent.getAction();
            if(action.equalsIgnoreCase("com.galronor.radiovietnamonline.tools.NEXT")) {
                app.getMusicService().skipToNextRadio();
            } else if(action.equalsIgnoreCase("com.galronor.radiovietnamonline.tools.PAUSE")) {
                app.getMusicService().toggleRadio();
            } else if(action.equalsIgnoreCase("com.galronor.radiovietnamonline.tools.PREVIOUS")) {
                app.getMusicService().skipToPreviousRadio();
            } else if(action.equalsIgnoreCase("com.galronor.radiovietnamonline.tools.STOP")) {
                app.getMusicService().stopSelf();
            }

        } catch (Exception e) {
            Log.e("onReceive", e.getMessage());
        }
    }
}
