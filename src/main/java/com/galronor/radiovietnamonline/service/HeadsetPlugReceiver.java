/*
 * Pauses playback when a wired headset is unplugged. This happens only after this receiver
 * instance has seen a plug-in, and only when getAutoPlay is true. A listener, if one is set, is
 * told after the pause.
 */
package com.galronor.radiovietnamonline.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galronor.radiovietnamonline.Common;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    /**
     * Starts false, so an unplug event before any plug event on this instance does nothing.
     */
    private boolean pluggedIn = false;
    private HeadsetUnplugListener listener;
    private Common app;

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (Common) context.getApplicationContext();
        if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // -1 means the extra is absent. That value, and any other value besides 0 or 1, is
            // ignored.
            int state = intent.getIntExtra("state", -1);

            Log.d("PlugReceiver HS", state+"");

            switch(state) {
                case 0:
                    if(pluggedIn && app.getAutoPlay()) {
                            app.getMusicService().pausePlayback();

                        if(listener != null) { listener.onHeadsetUnplugged(); }
                    }
                    break;
                case 1:
                    pluggedIn = true;
                    break;
            }
        }
    }
}
