/*
 * Reacts to Bluetooth ACL broadcasts by pausing the shared music service when a device link drops.
 */
package com.galronor.radiovietnamonline.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.radiovietnamonline.Common;

/**
 * The Bluetooth counterpart of HeadsetPlugReceiver: a device's disconnect pauses playback, with
 * auto-play on. Unlike the headset plug, a connect is not announced again to a new receiver, so
 * none is waited for.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Common app = (Common) context.getApplicationContext();
        String action = intent.getAction();
        // Both the disconnect request and the disconnect itself match, so one drop can pause
        // twice.
        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // With auto-play off, a disconnect leaves playback running.
            if (app.getAutoPlay()) {
                app.getMusicService().pausePlayback();
            }
        }
    }
}
