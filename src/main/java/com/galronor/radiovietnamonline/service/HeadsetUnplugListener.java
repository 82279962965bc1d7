/*
 * Callback that HeadsetPlugReceiver invokes after pausing playback on a headset unplug.
 */
package com.galronor.radiovietnamonline.service;

public interface HeadsetUnplugListener {
    public void onHeadsetUnplugged();
}
