package com.galronor.radiovietnamonline.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galronor.radiovietnamonline.Common;

/**
 * The Bluetooth counterpart of HeadsetPlugReceiver: connected starts false and is never reset. A
 * disconnect pauses only if this instance has seen a connect, and only with auto-play on.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private boolean connected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Common app = (Common) context.getApplicationContext();
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            connected = true;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (connected && app.getAutoPlay()) {
                app.getMusicService().pausePlayback();
            }
        }
    }
}
